// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public final class StatusMessage {
    private boolean trafficAvailable;
    public boolean getTrafficAvailable() { return trafficAvailable; }
    public void setTrafficAvailable(boolean v) { trafficAvailable = v; }
    private long uplinkTotal;
    public long getUplinkTotal() { return uplinkTotal; }
    public void setUplinkTotal(long v) { uplinkTotal = v; }
    private long downlinkTotal;
    public long getDownlinkTotal() { return downlinkTotal; }
    public void setDownlinkTotal(long v) { downlinkTotal = v; }
}
