// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void exchange(ExchangeContext context, byte[] message) throws Exception;
    void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
