// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    public boolean getAvailable() { return available; }
    public void setAvailable(boolean v) { available = v; }
    private boolean enabled;
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
}
