package example;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a JVM of its own with the packaged agent attached, as the README does, and a
 * config.properties of the test's own beside a copy of the agent jar.
 */
class AgentRun {
    /**
     * A temp directory per run, holding the agent copy, config.properties and the output files.
     */
    final Path dir = Files.createTempDirectory("agent");
    /**
     * Passed to the child as example.port.
     */
    final int port = freePort();
    String output;

    AgentRun() throws IOException {
        // The system property agent.jar must be set, or construction fails.
        Files.copy(Paths.get(System.getProperty("agent.jar")), dir.resolve("apm-agent.jar"));
    }

    /**
     * The example's settings: stats printed at once, no data sent, every SQL statement kept, 404
     * not an error.
     */
    static Properties config() {
        Properties config = new Properties();
        config.setProperty("appName", "example");
        config.setProperty("licenseKey", "test-key");
        config.setProperty("useSSL", "false");
        config.setProperty("debug.noDataCollection", "true");
        config.setProperty("debug.instantPrintTxnStats", "true");
        config.setProperty("stackThreshold", "0");
        config.setProperty("traceThreshold", "0");
        config.setProperty("ignoredHttpCodes", "404");
        return config;
    }

    /**
     * Rewrites config.properties each call and blocks until the child exits or 240 s pass.
     */
    AgentRun run(Properties config, String mainClass, String... args) throws Exception {
        try (Writer writer = Files.newBufferedWriter(dir.resolve("config.properties"))) {
            config.store(writer, null);
        }
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-javaagent:" + dir.resolve("apm-agent.jar"),
                "-Dexample.port=" + port, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // stderr is merged into out.txt, which is read once the process ends.
        output = new String(start(command, dir.resolve("out.txt").toFile(), 240), StandardCharsets.UTF_8);
        return this;
    }

    /**
     * The transaction stats printed last, which hold every transaction since the agent started.
     */
    JSONObject stats() {
        // The last matching line wins. If none matches, last stays null.
        String last = null;
        for (String line : output.split("\n")) {
            if (line.startsWith("{\"noParent\"")) {
                last = line;
            }
        }
        return (JSONObject) JSONValue.parse(last);
    }

    /**
     * [count, min, max, total, errors] of a transaction, or null when it was not recorded.
     */
    List<Number> txn(String name) {
        return (List<Number>) ((JSONObject) stats().get("noParent")).get(name);
    }

    /**
     * The metrics recorded within a transaction, by name.
     */
    JSONObject scoped(String txnName) {
        return (JSONObject) ((JSONObject) ((JSONObject) stats().get("parent")).get("named")).get(txnName);
    }

    /**
     * Waits up to 100 × 100 ms = 10 s for "listening", and returns the process even if it never
     * appears.
     */
    static Process standIn(int port, Path out, String... tokens) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-jar", System.getProperty("stand-in.jar"), String.valueOf(port)));
        command.addAll(Arrays.asList(tokens));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(out)).contains("listening"); i++) {
            Thread.sleep(100);
        }
        return process;
    }

    private static byte[] start(List<String> command, File out, int timeoutSeconds) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // On timeout the process is killed, and whatever output it wrote is still returned; the
        // exit code is never checked.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return Files.readAllBytes(out.toPath());
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * The socket closes before return, so another process may take the port before it is used.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
