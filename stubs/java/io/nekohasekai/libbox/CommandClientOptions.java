// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public final class CommandClientOptions {
    final java.util.List<Integer> commands = new java.util.ArrayList<>();
    public void addCommand(int command) { commands.add(command); }
    private long statusInterval;
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long v) { statusInterval = v; }
}
