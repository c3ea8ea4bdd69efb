/*
 * Builds agent settings for tests by writing a temporary properties file with appName, licenseKey
 * and any extra lines. It reads the file with the agent's own reader and installs the result as
 * the shared AgentConfig.INSTANCE.
 */
package apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.config.ConfigFileReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The agent's settings for tests, read as the agent reads its config.properties.
 */
class Agents {
    static AgentConfig config(String extraLines) throws Exception {
        Path file = Files.createTempFile("config", ".properties");
        Files.write(file, ("appName=test\nlicenseKey=key\n" + extraLines).getBytes());
        AgentConfig config = new ConfigFileReader().readConfigFile(new File(file.toString()));
        // Code that reads AgentConfig.INSTANCE sees this config, and each later call replaces it.
        AgentConfig.INSTANCE = config;
        return config;
    }
}
