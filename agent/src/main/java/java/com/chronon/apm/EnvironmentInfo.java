/*
 * Gathers facts about the host, the JVM and the application server into a map that is written out
 * as one JSON object. The constructor fills the map once from management beans, system properties
 * and HardwareService; later the port and the application server name and version can be added or
 * replaced. Public mutators and writeJSONString synchronize on the instance, so a write never sees
 * a half-updated map, while the server name and version are also kept in volatile fields for
 * lock-free reads. Construction needs AgentConfig.INSTANCE to be set, since it reads the
 * configured port.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.base.Joiner;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.utils.AgentJarFile;
import java.com.chronon.apm.utils.Hostname;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Contains all information about Agent execution environment that is written as JSON.
 *
 */
public class EnvironmentInfo implements JSONStreamAware {
    /**
     * Matches one or more backslashes at the end of a string; for example, the argument
     * -Dpath=C:\dir\ becomes -Dpath=C:\dir.
     */
    private static final Pattern PATTERN_JSON_FIXER = Pattern.compile("\\\\+$");
    /**
     * Keys are the fixed names passed to setEnvVar; setting a key again replaces its old value.
     */
    private final Map<String, Object> envMap = Maps.newHashMap();
    private volatile String appServerName;
    private volatile String appServerVersion;

    EnvironmentInfo(HardwareService hardwareService) {
        initEnvMap(hardwareService);
    }


    /**
     * Runs inside the constructor before the object is shared, which is why it fills the map
     * without taking the lock.
     */
    private void initEnvMap(HardwareService hardwareService) {
        OperatingSystemMXBean systemMXBean = ManagementFactory.getOperatingSystemMXBean();
        setEnvVar("cpuCount", hardwareService.getCpuCount());
        setEnvVar("arch", systemMXBean.getArch());
        setEnvVar("osVersion", systemMXBean.getVersion());
        setEnvVar("osName", systemMXBean.getName());

        setEnvVar("javaVendor", System.getProperty("java.vendor"));
        setEnvVar("javaVersion", System.getProperty("java.version"));
        setEnvVar("javaVMName", System.getProperty("java.vm.name"));
        setEnvVar("javaVMVersion", System.getProperty("java.vm.version"));

        setEnvVar("gcNames", gcNames());
        setEnvVar("pid", fetchPID());
        setEnvVar("host", Hostname.getHostname());
        setEnvVar("agentVersion", AgentJarFile.getVersion());
        appServerName = lookupAppServer();
        setEnvVar("appServer", appServerName);


        List<String> inputArguments = massageInputArgs(ManagementFactory.getRuntimeMXBean().getInputArguments());
        setEnvVar("jvmArgs", inputArguments);

        MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        setEnvVar("heapInitialBytes", heapUsage.getInit());
        // The management API reports -1 here when no maximum heap is defined, and that value is
        // stored as it is.
        setEnvVar("heapMaxBytes", heapUsage.getMax());
        long ramSize = hardwareService.getRam();
        // HardwareService returns 0 when the size can't be found, so the key is left out instead
        // of sending 0.
        if (ramSize > 0) {
            setEnvVar("systemRam", ramSize);
        }
        // A configured port of 0 or less leaves the port unset, so a later setPort call can still
        // supply it.
        setPort(AgentConfig.INSTANCE.getAppServerPort());
    }

    /**
     * @return true if application servers port is set to non-zero value
     */
    public synchronized boolean portIsSet() {
        return envMap.containsKey("port");
    }

    /**
     * Set port in environment map (not overwriting if already set).
     * Only positive ports are stored.
     */
    synchronized void setPort(int port) {
        if (port > 0 && !envMap.containsKey("port")) {
            setEnvVar("port", port);
            Log.logger.debug("DripStat - Setting port " + port);
        }
    }

    private static String gcNames() {
        List<String> names = new ArrayList<String>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            names.add(gc.getName());
        }
        return Joiner.on(", ").join(names);
    }

    /**
     * Detects the application server the JVM is running in from well-known system properties.
     *
     * @return the application server the JVM is running, otherwise {@code Unknown}
     */
    private static String lookupAppServer() {
        // The first property found decides the result, so the order matters: jboss.home is tested
        // before jboss.home.dir, and catalina.home near the end, so a JVM that carries several of
        // these properties reports the earlier one.
        if (appServerCheck("com.sun.aas.installRoot"))
            return "Glassfish";
        if (appServerCheck("resin.home"))
            return "Resin";
        if (appServerCheck("org.apache.geronimo.base.dir"))
            return "Apache Geronimo";
        if (appServerCheck("weblogic.home"))
            return "WebLogic";
        if (appServerCheck("was.install.root"))
            return "WebSphere";
        if (appServerCheck("jboss.home"))
            return "JBoss";
        if (appServerCheck("jboss.home.dir"))
            return "WildFly";
        if (appServerCheck("catalina.home"))
            return "Apache Tomcat";
        if (appServerCheck("jetty.home"))
            return "Jetty";

        return "Unknown";
    }

    /**
     * @param property the specific Application Server property looked for.
     * @return {@code true} if the  Application Server is available, {@code false} otherwise
     */
    private static boolean appServerCheck(String property) {
        return System.getProperty(property) != null;
    }

    /**
     * set the Application Server info of the JVM
     *
     * @param name        the type of Application Server
     * @param appVersion  the version of the Application Server
     */
    public synchronized void setAppServerInfo(String name, String appVersion) {
        // Replaces the name guessed from system properties at construction.
        setEnvVar("appServer", name);
        setEnvVar("appServerVersion", appVersion);
        appServerName = name;
        appServerVersion = appVersion;
        Log.logger.debug("set app server info " + name + ' ' + appVersion);
    }

    public String getAppServerName() {
        return appServerName;
    }

    public String getAppServerVersion() {
        return appServerVersion;
    }

    private void setEnvVar(String name, Object value) {
        envMap.put(name, value);
    }


    /**
     * Keeps the order and the size of the list; each argument only loses its trailing backslashes.
     */
    private static List<String> massageInputArgs(List<String> inputArgs) {
        List<String> fixed = new ArrayList<String>(inputArgs.size());
        for (String arg : inputArgs) {
            fixed.add(fixString(arg));
        }
        return fixed;
    }

    private static String fixString(String arg) {
        return PATTERN_JSON_FIXER.matcher(arg).replaceAll("");
    }

    @Override
    public synchronized void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(envMap, out);
    }

    private static int fetchPID() {
        String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is read in the form pid@host, so the text before the first '@' is
        // parsed; for 4242@web1 that gives 4242.
        String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
        return Integer.valueOf(pid);
    }
}
