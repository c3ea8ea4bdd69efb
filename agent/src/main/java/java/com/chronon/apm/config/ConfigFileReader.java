/*
 * Turns a Java properties file into a new AgentConfig. It returns null, after logging, when the
 * file is missing, cannot be read, or leaves a required key blank. readConfigFile replaces the
 * properties field and then calls helper lookups that all read that field, so the helpers only
 * work during a read and two reads on one instance must not overlap. Every lookup trims the value,
 * falls back to a default, and only then applies the required check. autoAppNaming is read first
 * because it decides whether an app name is required.
 */
package java.com.chronon.apm.config;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class ConfigFileReader {

    /**
     * Loaded anew by each readConfigFile call and read by the lookup helpers.
     */
    private Properties properties;

    @CheckForNull
    public AgentConfig readConfigFile(File configFile) {
        // Returns before the properties field is touched, so a missing file leaves the previous
        // properties in place.
        if (!configFile.exists()) {
            Log.logger.error("Configuration file doesnt exist at location: " + configFile.getAbsolutePath());
            return null;
        }

        // A fresh object ensures that keys from a file read earlier cannot leak into this result.
        properties = new Properties();
        try {
            // try-with-resources closes the stream even when load throws; the IOException then
            // reaches the outer catch and the method returns null.
            try (FileInputStream inputStream = new FileInputStream(configFile)) {
                properties.load(inputStream);
            }

            AgentConfig agentConfig = new AgentConfig();

            agentConfig.setEnableAppAutoName(booleanProperty("autoAppNaming", false));
            boolean appNameRequired = true;
            if (agentConfig.isEnableAppAutoName()) {
                appNameRequired = false;
                Log.info("Using Auto Application Naming");
            }
            // When a name is required and no source supplies one, this throws and the whole read
            // yields null.
            setupAppName(agentConfig, appNameRequired);

            agentConfig.setLicenseKey(getProperty("licenseKey", true));
            agentConfig.setLogLevel(getProperty("logLevel", false, "info"));
            // Unlike the other flags this defaults to true, so SSL is on unless the key is set to
            // something other than "true".
            agentConfig.setUseSSL(booleanProperty("useSSL", true));
            agentConfig.setAuditMode(booleanProperty("auditMode", false));

            // Integer.valueOf throws NumberFormatException on a non-numeric value such as "1s".
            // Neither catch below handles it, so the exception leaves readConfigFile instead of a
            // null result.
            agentConfig.setTraceThreshold(Integer.valueOf(getProperty("traceThreshold", false, "1000")));
            agentConfig.setStackThreshold(Integer.valueOf(getProperty("stackThreshold", false, "500")));

            agentConfig.setProxyHost(getProperty("proxy.host", false));
            agentConfig.setProxyPort(Integer.valueOf(getProperty("proxy.port", false, "0")));
            agentConfig.setAppServerPort(Integer.valueOf(getProperty("appServer.port", false, "0")));
            agentConfig.setProxyUser(getProperty("proxy.user", false));
            agentConfig.setProxyPassword(getProperty("proxy.pass", false));

            agentConfig.setCustomSecurityManager(booleanProperty("customSecurityManager", false));

            agentConfig.setUseUrlsForJaxRSTxns(booleanProperty("jaxrs.txns.urlnames", false));

            agentConfig.setDebug_instantPrintTxnStats(booleanProperty("debug.instantPrintTxnStats", false));
            agentConfig.setDebug_noDataCollection(booleanProperty("debug.noDataCollection", false));
            agentConfig.setDebug_statsInMillis(booleanProperty("debug.statsInMilis", false));

            String ignoredExceptions = getProperty("ignoredExceptions", false);
            // The lookup default is "", so an absent key skips this branch and leaves the config
            // field null.
            if (!ignoredExceptions.isEmpty()) {
                Set<String> exceptionSet = splitToSet(ignoredExceptions);
                agentConfig.setIgnoredExceptions(exceptionSet);
            }

            String ignoredHttpCodes = getProperty("ignoredHttpCodes", false);
            if (!ignoredHttpCodes.isEmpty()) {
                ImmutableList.Builder<Integer> builder = ImmutableList.builder();
                Set<String> strings = splitToSet(ignoredHttpCodes);
                // For example, " 404, 500,,404" becomes the set {"404","500"}, and the list holds
                // 404 and 500 in HashSet iteration order. Any non-numeric entry throws
                // NumberFormatException here.
                for (String code : strings)
                    builder.add(Integer.valueOf(code));
                agentConfig.setIgnoredHttpCodes(builder.build());
            }

            return agentConfig;
        } catch (IOException e) {
            Log.exception(e);
        } catch (RequiredPropertyNotPresentException e) {
            Log.logger.error("No value present for property '" + e.propertyName + "' in configuration file.");
        }
        // Reached only after one of the two caught failures has been logged.
        return null;
    }

    @Nonnull
    private static Set<String> splitToSet(String csv) {
        Set<String> valueSet = new HashSet<String>();
        String[] values = csv.split(",");
        for (String value : values) {
            String trim = value.trim();
            if (!trim.isEmpty())
                valueSet.add(trim);
        }
        return valueSet;
    }

    /**
     * Only when a name is required are the environment variable and system property consulted
     * ahead of the file. Under auto naming, only the appName key is read and it may be empty.
     */
    private void setupAppName(AgentConfig agentConfig, boolean appNameRequired) throws RequiredPropertyNotPresentException {
        if (appNameRequired) {
            // use app name from environment variable
            String appName = System.getenv("DRIPSTAT_APPNAME");
            if (!Strings.isNullOrEmpty(appName)) {
                Log.debug("Setting app name via environment variable: " + appName);
                agentConfig.setAppName(appName);
                return ;
            }

            // use app name from system property
            appName = System.getProperty("dripstat.appname");
            if (!Strings.isNullOrEmpty(appName)) {
                Log.debug("Setting app name via system property: " + appName);
                agentConfig.setAppName(appName);
                return ;
            }
        }

        agentConfig.setAppName(getProperty("appName", appNameRequired));
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case, so values like "yes" or "1"
     * read as false, even when the default is true.
     */
    private Boolean booleanProperty(String propName, Boolean defaultVal) {
        return Boolean.valueOf(properties.getProperty(propName, defaultVal.toString()).trim());
    }


    private String getProperty(String propertyName, boolean required) throws RequiredPropertyNotPresentException {
        return getProperty(propertyName, required, "");
    }

    @Nonnull
    private String getProperty(String propertyName, boolean required, String defaultValue) throws RequiredPropertyNotPresentException {
        String value = properties.getProperty(propertyName, defaultValue).trim();
        if (required && value.isEmpty()) {
            throw new RequiredPropertyNotPresentException(propertyName);
        }
        return value;
    }
}
