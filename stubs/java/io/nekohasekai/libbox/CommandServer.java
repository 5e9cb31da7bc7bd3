// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun (whose packets it does not carry) and
// serves its mixed inbounds, carrying each HTTP CONNECT straight to its destination.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one service at a time from a checked config: opens the tun through the platform and counts
 * what the tun hands over (read and dropped: no packets are carried), and listens on each mixed
 * inbound's address. CommandClient reads its status.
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
    /** Bytes carried through mixed inbounds by every service of this process, for a run to read. */
    public static final AtomicLong carried = new AtomicLong();
    private final List<Closeable> proxies = new CopyOnWriteArrayList<>();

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
        for (JSONObject inbound : config.mixed) listen(inbound);
        service = config;
    }

    private void listen(JSONObject inbound) throws IOException {
        ServerSocket server = new ServerSocket(inbound.optInt("listen_port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
        proxies.add(server);
        String required = credentials(inbound);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    proxies.add(client);
                    Thread connection = new Thread(() -> connect(client, required), "libbox-mixed");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException ignored) {
                // the inbound closed with the service
            }
        }, "libbox-mixed-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The Proxy-Authorization value the inbound's user sends, or null when it has no user. */
    private static String credentials(JSONObject inbound) {
        JSONArray users = inbound.optJSONArray("users");
        JSONObject user = users == null ? null : users.optJSONObject(0);
        if (user == null) return null;
        String pair = user.optString("username") + ":" + user.optString("password");
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /** One proxied connection: an HTTP CONNECT (with the inbound's user, if it has one), then both ways. */
    private void connect(Socket client, String credentials) {
        Socket target = null;
        try {
            InputStream in = client.getInputStream();
            String request = readLine(in);
            boolean authorized = credentials == null;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).equalsIgnoreCase("Proxy-Authorization")
                    && header.substring(colon + 1).trim().equals(credentials)) authorized = true;
            }
            String[] parts = request.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("CONNECT") || !authorized) {
                out.write((authorized ? "HTTP/1.1 405 Method Not Allowed\r\n\r\n" : "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            int colon = parts[1].lastIndexOf(':');
            target = new Socket(parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1)));
            proxies.add(target);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Socket destination = target;
            Thread up = new Thread(() -> pipe(in, destination, uplink), "libbox-mixed-up");
            up.setDaemon(true);
            up.start();
            pipe(target.getInputStream(), client, downlink);
        } catch (IOException | RuntimeException ignored) {
            // either side closed
        } finally {
            // A finished connection leaves the list the service closes.
            proxies.remove(client);
            proxies.remove(target);
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static void pipe(InputStream from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16384];
        try (Socket closing = to) {
            OutputStream out = to.getOutputStream();
            for (int n = from.read(buffer); n > 0; n = from.read(buffer)) {
                out.write(buffer, 0, n);
                counter.addAndGet(n);
                carried.addAndGet(n);
            }
        } catch (IOException ignored) {
            // either side closed
        }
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
        for (Closeable proxy : proxies) {
            try {
                proxy.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        proxies.clear();
        if (reader != null) reader.interrupt();
        reader = null;
    }

    public synchronized void close() {
        service = null;
        started = false;
        if (running == this) running = null;
    }
}
