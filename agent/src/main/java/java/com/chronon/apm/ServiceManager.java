/*
 * Holds the agent's single set of services: init builds and starts them in a fixed order from the
 * Instrumentation handle and the configuration, and the getters hand them out afterward, returning
 * null before init runs. The class-loader jar extractor is given the jar info collector, so the
 * collector is created first. shutDown only stops transaction stats processing and logs.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.InstrumentationService;
import java.com.chronon.apm.instrument.RetransformService;
import java.com.chronon.apm.jarinfo.ClsLoaderJarInfoExtractor;
import java.com.chronon.apm.jarinfo.JarInfoCollectorService;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.lang.instrument.Instrumentation;

/**
 * Central location of all service instantiation and management.
 *
 */
public class ServiceManager {
    public static final ServiceManager INSTANCE = new ServiceManager();
    private InstrumentationService instrumentationService;
    private RetransformService retransformService;
    private volatile JarInfoCollectorService jarInfoCollectorService;
    private volatile ClsLoaderJarInfoExtractor classloaderJarExtractor;
    private volatile EnvironmentService environmentService;

    private ServiceManager() {
        // singleton
    }

    /**
     * Agent.init calls this after setting AgentConfig.INSTANCE; the environment service is created
     * first, and its constructor reads that configuration.
     */
    public void init(Instrumentation inst, AgentConfig agentConfig) {
        environmentService = new EnvironmentService();
        jarInfoCollectorService = new JarInfoCollectorService();
        classloaderJarExtractor = new ClsLoaderJarInfoExtractor(jarInfoCollectorService);
        classloaderJarExtractor.init(inst);

        instrumentationService = new InstrumentationService();
        instrumentationService.init(inst, agentConfig);

        retransformService = new RetransformService();
        retransformService.init(inst);

        TxnStatsProcessService.init(agentConfig);
    }

    /**
     * Run from the shutdown hook that Agent.init registers.
     */
    public void shutDown() {
        TxnStatsProcessService.shutDown();
        Log.logger.info("Shutting down");
    }

    public RetransformService getRetransformService() {
        return retransformService;
    }

    public EnvironmentService getEnvironmentService() {
        return environmentService;
    }

    public InstrumentationService getInstrumentationService() {
        return instrumentationService;
    }

    public JarInfoCollectorService getJarInfoCollectorService() {
        return jarInfoCollectorService;
    }

    public ClsLoaderJarInfoExtractor getClassloaderJarExtractor() {
        return classloaderJarExtractor;
    }
}
