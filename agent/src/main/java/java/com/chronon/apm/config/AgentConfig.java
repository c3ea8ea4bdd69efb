/*
 * Mutable holder for the agent's settings. Each field has a public getter and a package-private
 * setter, so only code in this package, such as ConfigFileReader, fills it in, while the rest of
 * the agent only reads it. The reader builds a new instance on each successful read and returns it
 * fully populated. The static volatile INSTANCE slot lets one chosen instance be shared across
 * threads.
 */
package java.com.chronon.apm.config;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.util.Set;

import javax.annotation.Nullable;

public class AgentConfig {

    /**
     * Volatile, so a thread reading this sees the newly assigned reference and every setter call
     * made before the assignment, without locking.
     */
    public static volatile AgentConfig INSTANCE;

    /**
     * A blank or absent licenseKey makes the reader return null, so any config it returns holds a
     * non-empty key.
     */
    private String licenseKey;
    /**
     * May be empty when autoAppNaming is on, because the name is then optional. Otherwise it comes
     * from the DRIPSTAT_APPNAME environment variable, then the dripstat.appname system property,
     * then the appName key, in that order.
     */
    private String appName;
    private String logLevel;
    private boolean useSSL;
    /**
     * When the keys are absent the reader uses 1000 for traceThreshold and 500 for stackThreshold.
     */
    private int traceThreshold;
    private int stackThreshold;
    /**
     * DataSenderService builds a proxy only when this is non-empty and proxyPort is above zero.
     * The reader's default port is 0, so a host alone does not enable a proxy.
     */
    private String proxyHost;
    private int proxyPort;
    private int appServerPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * Stays null when the ignoredExceptions key is absent or blank. Otherwise it holds the trimmed
     * names, and may be an empty set when the value is only commas and spaces.
     */
    private Set<String> ignoredExceptions;
    private boolean enableAppAutoName;
    private boolean customSecurityManager;
    private boolean useUrlsForJaxRSTxns;
    private boolean debug_noDataCollection;
    private boolean debug_instantPrintTxnStats;
    private boolean debug_statsInMillis;
    /**
     * Null when the ignoredHttpCodes key is absent or blank; otherwise the parsed codes with
     * duplicates removed.
     */
    private ImmutableList<Integer> ignoredHttpCodes;
    private boolean auditMode;

    public ImmutableList<Integer> getIgnoredHttpCodes() {
        return ignoredHttpCodes;
    }

    void setIgnoredHttpCodes(ImmutableList<Integer> ignoredHttpCodes) {
        this.ignoredHttpCodes = ignoredHttpCodes;
    }

    public boolean isDebug_statsInMillis() {
        return debug_statsInMillis;
    }

    void setDebug_statsInMillis(boolean debug_statsInMillis) {
        this.debug_statsInMillis = debug_statsInMillis;
    }

    public boolean isDebug_noDataCollection() {
        return debug_noDataCollection;
    }

    void setDebug_noDataCollection(boolean debug_noDataCollection) {
        this.debug_noDataCollection = debug_noDataCollection;
    }

    public boolean isDebug_instantPrintTxnStats() {
        return debug_instantPrintTxnStats;
    }

    void setDebug_instantPrintTxnStats(boolean debug_instantPrintTxnStats) {
        this.debug_instantPrintTxnStats = debug_instantPrintTxnStats;
    }

    public boolean isUseUrlsForJaxRSTxns() {
        return useUrlsForJaxRSTxns;
    }

    void setUseUrlsForJaxRSTxns(boolean useUrlsForJaxRSTxns) {
        this.useUrlsForJaxRSTxns = useUrlsForJaxRSTxns;
    }

    public boolean isCustomSecurityManager() {
        return customSecurityManager;
    }

    void setCustomSecurityManager(boolean customSecurityManager) {
        this.customSecurityManager = customSecurityManager;
    }

    public int getAppServerPort() {
        return appServerPort;
    }

    void setAppServerPort(int appServerPort) {
        this.appServerPort = appServerPort;
    }

    void setEnableAppAutoName(boolean enableAppAutoName) {
        this.enableAppAutoName = enableAppAutoName;
    }

    public boolean isEnableAppAutoName() {
        return enableAppAutoName;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }


    public int getStackThreshold() {
        return stackThreshold;
    }

    void setStackThreshold(int stackThreshold) {
        this.stackThreshold = stackThreshold;
    }

    public int getTraceThreshold() {
        return traceThreshold;
    }

    void setTraceThreshold(int traceThreshold) {
        this.traceThreshold = traceThreshold;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getLogLevel() {
        return logLevel;
    }

    void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isAuditMode() {
        return auditMode;
    }

    void setAuditMode(boolean auditMode) {
        this.auditMode = auditMode;
    }

    void setIgnoredExceptions(Set<String> ignoredExceptions) {
        this.ignoredExceptions = ignoredExceptions;
    }

    /**
     * Callers must handle null, which means the key was absent or blank.
     */
    @Nullable
    public Set<String> getIgnoredExceptions() {
        return ignoredExceptions;
    }

}
