/*
 * Immutable set of the license key, the app name and the auto-naming flag, passed along when the
 * agent requests its initial auth token.
 */
package java.com.chronon.apm.connection;

class AppID {
    public final String licenseKey;
    public final String appName;
    public final boolean autoAppNaming;

    public AppID(String licenseKey, String appName, boolean autoAppNaming) {
        this.licenseKey = licenseKey;
        this.appName = appName;
        this.autoAppNaming = autoAppNaming;
    }
}
