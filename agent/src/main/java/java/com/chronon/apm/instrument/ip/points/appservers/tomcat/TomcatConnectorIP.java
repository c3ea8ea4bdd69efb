/*
 * Hooks the no-argument, void startInternal method of Tomcat's Connector, and its nested factory
 * supplies PortTracerFactory with the connector's port.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.tomcat;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.appservers.PortTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;

public class TomcatConnectorIP extends InstrumentationPoint {

	public TomcatConnectorIP() {
		super(new ExactClassPoint("org.apache.catalina.connector.Connector"),
			  new MethodPoint("startInternal", "()V"),
			  new TracerFactory());
	}

	static class TracerFactory extends PortTracerFactory {
		@Override
		protected int fetchPort(Object thisObj, Object[] methodArgs) throws Exception {
			// The port comes from the public getPort method, called by reflection; the result is
			// cast and unboxed to int, so a null or non-Integer return throws out of fetchPort.
			return (Integer) ReflectionUtils.invokePublic(thisObj, "getPort");
		}
	}
}
