// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

import java.util.Timer;
import java.util.TimerTask;

/** Connects to the running CommandServer and reports its status at the asked interval. */
public final class CommandClient {
    private static final int COMMAND_STATUS = 1;
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private Timer timer;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public synchronized void connect() throws Exception {
        CommandServer server = CommandServer.running;
        if (server == null) throw new Exception("dial command server: connection refused");
        handler.connected();
        if (!options.commands.contains(COMMAND_STATUS)) return;
        long periodMs = Math.max(1L, options.getStatusInterval() / 1_000_000L);
        timer = new Timer("libbox-status", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (CommandServer.running != server) {
                    cancel();
                    handler.disconnected("command server closed");
                    return;
                }
                StatusMessage status = new StatusMessage();
                status.setTrafficAvailable(server.serviceRunning());
                status.setUplinkTotal(server.uplink.get());
                status.setDownlinkTotal(server.downlink.get());
                handler.writeStatus(status);
            }
        }, 0L, periodMs);
    }

    public synchronized void disconnect() throws Exception {
        if (timer != null) timer.cancel();
        timer = null;
    }
}
