/*
 * When Jetty's Server.doStart runs, reports the port of the first connector that answers getPort.
 * PortTracerFactory records the port and then stops asking.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.jetty;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.appservers.PortTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;

public class JettyServerIP extends InstrumentationPoint {
    public JettyServerIP() {
        super(new ExactClassPoint("org.eclipse.jetty.server.Server"),
                new MethodPoint("doStart", "()V"),
                new TracerFactory());
    }

    static class TracerFactory extends PortTracerFactory {
        @Override
        protected int fetchPort(Object thisObj, Object[] methodArgs) throws Exception {
            // The result is cast to Object[]. If the reflective call or the cast throws,
            // PortTracerFactory logs the failure and tries again on the next doStart.
            Object[] connectors = (Object[]) ReflectionUtils.invokePublic(thisObj, "getConnectors");
            for (Object connector : connectors) {
                try {
                    return (Integer) ReflectionUtils.invokePublic(connector, "getPort");
                } catch (Exception ignored) {
                    // Keep looping over the connectors to find one that has a getPort() method.
                    // If we can't find it, default to 0
                }
            }
            // This is reached when there are no connectors or none of them answered.
            // PortTracerFactory still stores this 0 and counts the port as set.
            return 0;
        }
    }
}
