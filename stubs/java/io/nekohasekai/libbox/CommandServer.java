// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one service at a time from a checked config: opens the tun through the platform and counts
 * what the tun hands over (read and dropped: no packets are carried). CommandClient reads its status.
 */
public final class CommandServer {
    static volatile CommandServer running;
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private ServiceConfig service;
    private Thread reader;
    final AtomicLong uplink = new AtomicLong();
    final AtomicLong downlink = new AtomicLong();

    public CommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        this.handler = handler;
        this.platform = platformInterface;
    }

    public synchronized void start() throws Exception {
        if (Libbox.setupOptions == null) throw new Exception("libbox: setup has not run");
        started = true;
        running = this;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server is not started");
        ServiceConfig config = ServiceConfig.parse(configContent);
        closeService();
        if (config.tun != null) {
            int fd = platform.openTun(config.tun);
            if (fd < 0) throw new Exception("open tun: invalid descriptor");
            countTun(fd);
        }
        service = config;
    }

    private void countTun(int fd) {
        ParcelFileDescriptor copy;
        try {
            copy = ParcelFileDescriptor.fromFd(fd);
        } catch (IOException | RuntimeException e) {
            return;
        }
        reader = new Thread(() -> {
            byte[] packet = new byte[65536];
            try (FileInputStream in = new FileInputStream(copy.getFileDescriptor())) {
                int n;
                while ((n = in.read(packet)) > 0) uplink.addAndGet(n);
            } catch (IOException | RuntimeException ignored) {
                // the tun closed: the service is gone or stopping
            }
        }, "libbox-tun");
        reader.setDaemon(true);
        reader.start();
    }

    synchronized boolean serviceRunning() {
        return service != null;
    }

    public synchronized void closeService() throws Exception {
        service = null;
        if (reader != null) reader.interrupt();
        reader = null;
    }

    public synchronized void close() {
        service = null;
        started = false;
        if (running == this) running = null;
    }
}
