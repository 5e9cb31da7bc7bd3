// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public final class SetupOptions {
    private String basePath;
    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    private String workingPath;
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    private String tempPath;
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    private boolean fixAndroidStack;
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    private long logMaxLines;
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    private boolean debug;
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
    private String crashReportSource;
    public String getCrashReportSource() { return crashReportSource; }
    public void setCrashReportSource(String v) { crashReportSource = v; }
    private boolean oomKillerEnabled;
    public boolean getOomKillerEnabled() { return oomKillerEnabled; }
    public void setOomKillerEnabled(boolean v) { oomKillerEnabled = v; }
    private boolean oomKillerDisabled;
    public boolean getOomKillerDisabled() { return oomKillerDisabled; }
    public void setOomKillerDisabled(boolean v) { oomKillerDisabled = v; }
}
