// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private int index;
    public int getIndex() { return index; }
    public void setIndex(int v) { index = v; }
    private int mTU;
    public int getMTU() { return mTU; }
    public void setMTU(int v) { mTU = v; }
    private String name;
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    private StringIterator addresses;
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator v) { addresses = v; }
    private int flags;
    public int getFlags() { return flags; }
    public void setFlags(int v) { flags = v; }
    private int type;
    public int getType() { return type; }
    public void setType(int v) { type = v; }
    private StringIterator dNSServer;
    public StringIterator getDNSServer() { return dNSServer; }
    public void setDNSServer(StringIterator v) { dNSServer = v; }
    private boolean metered;
    public boolean getMetered() { return metered; }
    public void setMetered(boolean v) { metered = v; }
}
