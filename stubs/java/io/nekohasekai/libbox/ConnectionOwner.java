// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId;
    public int getUserId() { return userId; }
    public void setUserId(int v) { userId = v; }
    private String userName;
    public String getUserName() { return userName; }
    public void setUserName(String v) { userName = v; }
    private StringIterator androidPackageNames;
    public StringIterator getAndroidPackageNames() { return androidPackageNames; }
    public void setAndroidPackageNames(StringIterator v) { androidPackageNames = v; }
}
