package example;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The licence check stays in force: a blank key keeps the agent off, and the collector (its stand-in
 * here) refuses every key, which the agent logs while it keeps retrying and the example runs on.
 */
public class LicenceTest {

    @Test
    public void aBlankLicenceKeyKeepsTheAgentOffAndTheExampleRuns() throws Exception {
        Properties config = AgentRun.config();
        // With the key blank, the agent must stay off, while the example still runs to completion.
        config.setProperty("licenseKey", "");
        AgentRun run = new AgentRun().run(config, "example.ExampleApp");
        assertTrue(run.output, run.output.contains("No value present for property 'licenseKey'"));
        assertTrue(run.output, run.output.contains("example done"));
        // A "noParent" key only appears in printed transaction data, so its absence shows nothing
        // was reported.
        assertFalse(run.output, run.output.contains("{\"noParent\""));
    }

    @Test
    public void theCollectorRefusesTheLicenceKeyAndTheAgentKeepsRetrying() throws Exception {
        AgentRun run = new AgentRun();
        int collectorPort = AgentRun.freePort();
        Path collectorOut = run.dir.resolve("collector.txt");
        Process collector = AgentRun.standIn(collectorPort, collectorOut);
        try {
            Properties config = AgentRun.config();
            // Data collection is switched on so that the agent contacts the collector through the
            // proxy settings.
            config.setProperty("debug.noDataCollection", "false");
            config.setProperty("proxy.host", "localhost");
            config.setProperty("proxy.port", String.valueOf(collectorPort));
            // Staying up 18 s gives the agent time to retry init after the first refusal.
            run.run(config, "example.ExampleApp", "18");
        } finally {
            // The collector is destroyed in finally so that its process does not outlive a failed
            // run.
            collector.destroy();
        }
        String received = new String(Files.readAllBytes(collectorOut));
        // More than 2 parts means the refusal was printed at least twice, so the agent retried at
        // least once.
        assertTrue(received, received.split("init refused licence key test-key").length > 2);
        // the environment sent with the key holds the container's port and server info
        assertTrue(received, received.contains("\"port\":" + run.port));
        assertTrue(received, received.contains("\"appServer\":\"Apache Tomcat\""));
        assertTrue(received, received.contains("\"appServerVersion\":\"9.0.98\""));
        assertTrue(run.output, run.output.contains("/agent/v1/init Licence key refused"));
        assertTrue(run.output, run.output.contains("example done"));
    }
}
