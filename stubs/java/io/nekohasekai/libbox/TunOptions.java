// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();
    RoutePrefixIterator getInet4Address();
    RoutePrefixIterator getInet6Address();
    boolean getAutoRoute();
    StringBox getDNSMode() throws Exception;
    StringIterator getDNSServerAddress() throws Exception;
    RoutePrefixIterator getInet4RouteRange();
    RoutePrefixIterator getInet6RouteRange();
    StringIterator getIncludePackage();
    StringIterator getExcludePackage();
    boolean isHTTPProxyEnabled();
    String getHTTPProxyServer();
    int getHTTPProxyServerPort();
    StringIterator getHTTPProxyBypassDomain();
}
