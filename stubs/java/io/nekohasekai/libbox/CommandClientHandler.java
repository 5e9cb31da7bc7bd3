// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void clearLogs();
    void writeLogs(LogIterator messages);
    void writeStatus(StatusMessage message);
    void writeGroups(OutboundGroupIterator groups);
    void writeOutbounds(OutboundGroupItemIterator outbounds);
    void initializeClashMode(StringIterator modeList, String currentMode);
    void updateClashMode(String newMode);
    void writeConnectionEvents(ConnectionEvents events);
    void setDefaultLogLevel(int level);
}
