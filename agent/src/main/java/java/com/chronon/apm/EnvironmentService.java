/*
 * Parses the application server description reported at runtime, stores the name and version in
 * its EnvironmentInfo, and sends them through DataSenderService after a poll cycle. serverInfoSet
 * records that any description arrived. needToSendData stays true until a send succeeds, so a
 * failed send is retried on the next cycle.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.utils.AgentJarFile;

/**
 * Holds the environment info and posts application server details
 * to the dripstat server.
 */
public class EnvironmentService extends DataCollector {
    private static final String WILDFLY_STR = "WildFly ";

    private final EnvironmentInfo environmentInfo;
    private volatile boolean serverInfoSet;
    private volatile boolean needToSendData;

    public EnvironmentService() {
        environmentInfo = new EnvironmentInfo(HardwareService.INSTANCE);
        System.setProperty("dripstat.version", AgentJarFile.getVersion());
    }

    public EnvironmentInfo getEnvironmentInfo() {
        return environmentInfo;
    }

    public boolean isServerInfoSet() {
        return serverInfoSet;
    }

    public void setServerInfo(String serverInfo) {
        if (serverInfo != null) {
            serverInfoSet = true;
            // With exactly one '/', as in Server/1.2, the parts become name Server and version
            // 1.2; a string like a/b/c, or one without '/', falls through to the prefix check and
            // may set nothing, although serverInfoSet is already true.
            String[] info = serverInfo.split("/");
            if(info.length==2) {
                String appServer = info[0];
                String appServerVersion = info[1];
                setAppServerData(appServer, appServerVersion);
            } else if (serverInfo.startsWith(WILDFLY_STR)) {
                // WildFly 10.1 Final splits into three words, and the first two give name WildFly
                // and version 10.1.
                String[] split = serverInfo.split(" ");
                if (split.length >= 2) {
                    String appServer = split[0];
                    String version = split[1];
                    setAppServerData(appServer, version);
                }
            }
        }
    }

    public void setAppServerPort(int port) {
        environmentInfo.setPort(port);
    }

    private void setAppServerData(String appServer, String appServerVersion) {
        environmentInfo.setAppServerInfo(appServer, appServerVersion);
        needToSendData = true;
    }

    /**
     * Nothing is gathered per cycle; all the work happens in afterPollCycle.
     */
    @Override
    protected void pollCycle() {
    }


    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        boolean success = true;
        if (needToSendData) {
            success = dataSenderService.sendAppServerData(environmentInfo.getAppServerName(), environmentInfo.getAppServerVersion());
            if (success) {
                needToSendData = false;
            }
        }
        return success;
    }
}
