package example;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Behind the licence check, with a token of the test's own, the agent drips the example's data to
 * the collector stand-in, which answers ids for the names it received.
 */
public class DripTest {

    private static String collect(String token, int drips, StringBuilder agentOutput) throws Exception {
        AgentRun run = new AgentRun();
        int collectorPort = AgentRun.freePort();
        Path collectorOut = run.dir.resolve("collector.txt");
        Process collector = AgentRun.standIn(collectorPort, collectorOut, "test-token");
        try {
            Properties config = AgentRun.config();
            config.setProperty("proxy.host", "localhost");
            config.setProperty("proxy.port", String.valueOf(collectorPort));
            run.run(config, "example.DripMain", token, String.valueOf(drips));
        } finally {
            // Stopped even if the run fails, and its output file is still read afterwards.
            collector.destroy();
        }
        agentOutput.append(run.output);
        return new String(Files.readAllBytes(collectorOut));
    }

    private static List<JSONObject> received(String collectorOutput, String endpoint) {
        List<JSONObject> bodies = new ArrayList<>();
        for (String line : collectorOutput.split("\n")) {
            // Lines look like "<endpoint> {json}"; e.g. for "v7/data", the JSON starts at 7 + 1 =
            // 8.
            if (line.startsWith(endpoint + " {")) {
                bodies.add((JSONObject) JSONValue.parse(line.substring(endpoint.length() + 1)));
            }
        }
        return bodies;
    }

    private static Set<String> metricNames(JSONObject data) {
        Set<String> names = new HashSet<>();
        for (Object metric : (JSONArray) data.get("metrics")) {
            // Each metric is an array whose element 0 is its name.
            names.add((String) ((JSONArray) metric).get(0));
        }
        return names;
    }

    @Test
    public void dripsDeliverJvmMetricsTransactionsAndModulesAndThenSendIds() throws Exception {
        StringBuilder agentOutput = new StringBuilder();
        String collector = collect("test-token", 2, agentOutput);
        List<JSONObject> drips = received(collector, "v7/data");
        // One body per drip.
        assertEquals(collector, 2, drips.size());

        Set<String> metrics = metricNames(drips.get(0));
        // The JVM metrics are checked across both drips together.
        metrics.addAll(metricNames(drips.get(1)));
        for (String metric : new String[]{"JVM/Processor/CPU", "JVM/Memory/HeapUsed", "JVM/GCPause/Count",
                "JVM/Threads/daemon", "JVM/ClassCount/loaded", "JVM/Hardware/Cores"}) {
            assertTrue(metric, metrics.contains(metric));
        }

        JSONObject app = (JSONObject) ((JSONArray) drips.get(0).get("appMetrics")).get(0);
        assertEquals("example", app.get("appName"));
        JSONObject data = (JSONObject) app.get("metricData");
        assertTrue(((JSONObject) ((JSONObject) data.get("txns")).get("noParent")).containsKey("/hello"));
        assertFalse(((JSONArray) data.get("traces")).isEmpty());
        String errors = data.get("errs").toString();
        assertTrue(errors, errors.contains("\"cl\":\"java.lang.IllegalStateException\""));
        assertTrue(errors, errors.contains("\"cPrms\":{"));
        // SQL traces with their literal values obfuscated
        String sql = data.get("sql").toString();
        assertTrue(sql, sql.contains("select name from items where name = ? and id = ?"));
        assertFalse(sql, sql.contains("'book'"));

        // the second drip names what the collector gave ids for by those ids
        JSONObject second = (JSONObject) ((JSONObject) ((JSONArray) drips.get(1).get("appMetrics")).get(0)).get("metricData");
        Set<String> secondTxns = ((JSONObject) ((JSONObject) second.get("txns")).get("noParent")).keySet();
        // In the second drip, the names the collector answered ids for are sent as digit-only ids.
        assertFalse(secondTxns.toString(), secondTxns.contains("/hello"));
        assertTrue(secondTxns.toString(), secondTxns.stream().anyMatch(name -> name.matches("\\d+")));
        assertFalse(metricNames(drips.get(1)).contains("JVM/Processor/CPU"));

        String jars = received(collector, "moduleUpdate").get(0).get("jars").toString();
        // These versions must match the Tomcat and H2 jars on the classpath.
        assertTrue(jars, jars.contains("{\"name\":\"tomcat-embed-core-9.0.98.jar\",\"version\":\"9.0.98\"}"));
        assertTrue(jars, jars.contains("\"name\":\"h2-2.2.224.jar\""));
        JSONObject env = received(collector, "envUpdate").get(0);
        assertEquals("Apache Tomcat", env.get("appServerName"));
        assertEquals("9.0.98", env.get("appServerVersion"));
        assertTrue(agentOutput.toString(), agentOutput.toString().contains("token after the drips: test-token"));
    }

    @Test
    public void aRefusedTokenIsDroppedAndAuthenticationStartsAgain() throws Exception {
        StringBuilder agentOutput = new StringBuilder();
        String collector = collect("stale-token", 1, agentOutput);
        assertTrue(collector, collector.contains("v7/data refused auth token"));
        // A refused token is dropped, so it prints as null.
        assertTrue(agentOutput.toString(), agentOutput.toString().contains("token after the drips: null"));
    }
}
