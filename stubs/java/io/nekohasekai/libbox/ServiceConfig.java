// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A checked engine config: its outbounds, the tun inbound, if any, and its mixed (proxy) inbounds. */
final class ServiceConfig {
    final List<String> outboundTags = new ArrayList<>();
    Tun tun;
    final List<JSONObject> mixed = new ArrayList<>();

    /**
     * Only outbounds (their type and unique tags), route.final, and tun and mixed inbounds are
     * checked here; every other section passes unread, whereas sing-box decodes and validates each
     * section before a service can start.
     */
    static ServiceConfig parse(String content) throws Exception {
        ServiceConfig config = new ServiceConfig();
        try {
            JSONObject root = new JSONObject(content);
            JSONArray outbounds = root.optJSONArray("outbounds");
            if (outbounds == null || outbounds.length() == 0) throw new Exception("decode config: missing outbounds");
            Set<String> tags = new HashSet<>();
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.getJSONObject(i);
                if (outbound.optString("type").isEmpty()) throw new Exception("decode config: outbounds[" + i + "]: missing type");
                String tag = outbound.optString("tag", outbound.getString("type"));
                if (!tags.add(tag)) throw new Exception("decode config: duplicate outbound tag: " + tag);
                config.outboundTags.add(tag);
            }
            JSONObject route = root.optJSONObject("route");
            if (route != null && route.has("final") && !tags.contains(route.getString("final"))) {
                throw new Exception("initialize router: final outbound not found: " + route.getString("final"));
            }
            JSONArray inbounds = root.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if ("tun".equals(inbound.optString("type"))) config.tun = new Tun(inbound, root.optJSONObject("dns") != null);
                if ("mixed".equals(inbound.optString("type"))) {
                    if (inbound.optInt("listen_port") <= 0) throw new Exception("decode config: mixed: missing listen_port");
                    config.mixed.add(inbound);
                }
            }
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        return config;
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    static List<RoutePrefix> prefixes(JSONArray array, boolean ipv6) throws Exception {
        List<RoutePrefix> out = new ArrayList<>();
        for (String cidr : strings(array)) {
            int slash = cidr.indexOf('/');
            if (slash < 0) throw new Exception("decode config: bad prefix " + cidr);
            String address = cidr.substring(0, slash);
            if (address.contains(":") == ipv6) out.add(new RoutePrefix(address, Integer.parseInt(cidr.substring(slash + 1))));
        }
        return out;
    }

    static final class Tun implements TunOptions {
        private final int mtu;
        private final boolean autoRoute;
        private final boolean dns;
        private final List<RoutePrefix> inet4;
        private final List<RoutePrefix> inet6;
        private final List<RoutePrefix> route4;
        private final List<RoutePrefix> route6;
        private final List<String> include;
        private final List<String> exclude;
        private final JSONObject httpProxy;

        Tun(JSONObject inbound, boolean dns) throws Exception {
            // A tun inbound without mtu reports 0 here, while sing-box falls back to its default
            // MTU of 9000.
            mtu = inbound.optInt("mtu", 0);
            autoRoute = inbound.optBoolean("auto_route", false);
            this.dns = dns;
            inet4 = prefixes(inbound.optJSONArray("address"), false);
            inet6 = prefixes(inbound.optJSONArray("address"), true);
            if (inet4.isEmpty() && inet6.isEmpty()) throw new Exception("decode config: tun: missing address");
            route4 = prefixes(inbound.optJSONArray("route_address"), false);
            route6 = prefixes(inbound.optJSONArray("route_address"), true);
            include = strings(inbound.optJSONArray("include_package"));
            exclude = strings(inbound.optJSONArray("exclude_package"));
            JSONObject platform = inbound.optJSONObject("platform");
            httpProxy = platform == null ? null : platform.optJSONObject("http_proxy");
        }

        public int getMTU() { return mtu; }
        public RoutePrefixIterator getInet4Address() { return new Prefixes(inet4); }
        public RoutePrefixIterator getInet6Address() { return new Prefixes(inet6); }
        public boolean getAutoRoute() { return autoRoute; }

        public StringBox getDNSMode() {
            StringBox box = new StringBox();
            box.setValue(dns ? "real" : "disabled");
            return box;
        }

        /** The engine answers DNS on the address after the tun's own one. */
        public StringIterator getDNSServerAddress() {
            List<String> servers = new ArrayList<>();
            for (RoutePrefix prefix : inet4) {
                String[] octets = prefix.address().split("\\.");
                octets[3] = String.valueOf(Integer.parseInt(octets[3]) + 1);
                servers.add(String.join(".", octets));
            }
            return new Strings(servers);
        }

        public RoutePrefixIterator getInet4RouteRange() { return new Prefixes(route4); }
        public RoutePrefixIterator getInet6RouteRange() { return new Prefixes(route6); }
        public StringIterator getIncludePackage() { return new Strings(include); }
        public StringIterator getExcludePackage() { return new Strings(exclude); }
        public boolean isHTTPProxyEnabled() { return httpProxy != null && httpProxy.optBoolean("enabled"); }
        public String getHTTPProxyServer() { return httpProxy == null ? "" : httpProxy.optString("server"); }
        public int getHTTPProxyServerPort() { return httpProxy == null ? 0 : httpProxy.optInt("server_port"); }

        public StringIterator getHTTPProxyBypassDomain() {
            try {
                return new Strings(strings(httpProxy == null ? null : httpProxy.optJSONArray("bypass_domain")));
            } catch (JSONException e) {
                return new Strings(new ArrayList<>());
            }
        }
    }

    static final class Strings implements StringIterator {
        private final List<String> values;
        private int next;
        Strings(List<String> values) { this.values = values; }
        public int len() { return values.size(); }
        public boolean hasNext() { return next < values.size(); }
        public String next() { return values.get(next++); }
    }

    static final class Prefixes implements RoutePrefixIterator {
        private final List<RoutePrefix> values;
        private int next;
        Prefixes(List<RoutePrefix> values) { this.values = values; }
        public boolean hasNext() { return next < values.size(); }
        public RoutePrefix next() { return values.get(next++); }
    }
}
