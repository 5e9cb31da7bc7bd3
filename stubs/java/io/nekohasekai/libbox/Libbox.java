// Stand-in for the sing-box engine binding (libbox), which no registry serves: only the members the app
// calls. It checks configs and runs a service that opens the tun; it carries no traffic.
package io.nekohasekai.libbox;

public abstract class Libbox {
    static volatile SetupOptions setupOptions;
    static volatile String locale;

    public static void setup(SetupOptions options) throws Exception {
        if (options.getBasePath() == null || options.getWorkingPath() == null || options.getTempPath() == null) {
            throw new Exception("setup: base, working and temp paths are required");
        }
        setupOptions = options;
    }

    public static void setLocale(String localeId) {
        locale = localeId;
    }

    /** Parses the config and rejects one the service could not start. */
    public static void checkConfig(String configContent) throws Exception {
        ServiceConfig.parse(configContent);
    }
}
