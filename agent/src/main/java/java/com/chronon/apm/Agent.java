/*
 * Starts the agent from the JVM's premain hook: premain sets up logging and lets every boot-layer
 * module read the agent's module, then init loads the configuration, stores it in
 * AgentConfig.INSTANCE, applies the log level and trace thresholds, and starts the services
 * through ServiceManager. After that, init can install a security manager, registers a shutdown
 * hook that stops the services, and starts data sending from a poller unless the configuration
 * turns collection off. A missing or invalid configuration stops init before any service starts.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.config.ConfigFileReader;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.poll.PollerFactory;
import java.com.chronon.apm.txn.TracingService;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Agent {
    public static void premain(String agentArgs, Instrumentation inst) {
        Log.init(false);
        // The boot loader defines the agent in its unnamed module. Instrumented and adapted classes
        // of the JDK's modules call into the agent, so those modules must read it.
        Set<Module> agentModule = Collections.singleton(Agent.class.getModule());
        for (Module module : ModuleLayer.boot().modules()) {
            // Only the set of added reads changes; the empty maps and set leave each module's
            // exports, opens, uses and provides as they were.
            inst.redefineModule(module, agentModule, Collections.<String, Set<Module>>emptyMap(),
                    Collections.<String, Set<Module>>emptyMap(), Collections.<Class<?>>emptySet(),
                    Collections.<Class<?>, List<Class<?>>>emptyMap());
        }
        init(inst);
    }

    public static void init(Instrumentation inst) {
        Log.logger.info("starting DripStat version " + AgentJarFile.getVersion());

        ConfigFileReader configFileReader = new ConfigFileReader();
        AgentConfig agentConfig = configFileReader.readConfigFile(getConfigFileLocation());
        // With no configuration init returns at once, so no service, shutdown hook or sender is
        // created.
        if (agentConfig == null) {
            Log.logger.fatal("Couldn't create valid configuration. Stopping DripStat Agent.");
            return;
        }
        // Must come before ServiceManager.init, because building the environment service reads the
        // application server port from AgentConfig.INSTANCE.
        AgentConfig.INSTANCE = agentConfig;

        Log.setLogLevel(agentConfig.getLogLevel());
        TracingService.setThreshold(agentConfig.getTraceThreshold());
        Transaction.setStackThreshold(agentConfig.getStackThreshold());
        ServiceManager.INSTANCE.init(inst, agentConfig);

        if (agentConfig.isCustomSecurityManager()) {
            // Every overridden check returns without throwing, so permission checks and
            // System.exit calls all pass.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                }
            });
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceManager.INSTANCE.shutDown();
            }
        }, "DripStat Shutdown Hook"));

        Poller poller = PollerFactory.createPoller();
        // The poller is created even when collection is off; only the sender that uses it is
        // skipped.
        if (!agentConfig.isDebug_noDataCollection()) {
            DataSenderService senderService = new DataSenderService(poller, agentConfig);
            senderService.initDataSender();
        }
    }

    private static File getConfigFileLocation() {
        // premain passes false to Log.init, so on that path this branch is skipped; in debug mode
        // a failed URI conversion is logged and the jar-relative path below is used instead.
        if (Log.DEBUG_MODE) {
            URL url = Agent.class.getResource("/com/apmagent/test/config.properties");
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                Log.exception(e);
            }
        }
        return new File(AgentJarFile.getJarLocation().getParent(), "config.properties");
    }
}
