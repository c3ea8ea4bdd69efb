/*
 * Hooks Undertow's HttpListenerService.startListening in WildFly and supplies PortTracerFactory
 * with the port taken from the method's own arguments rather than from the listener object.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.wildfly;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.appservers.PortTracerFactory;
import java.net.InetSocketAddress;

public class WildflyHttpListenerIP extends InstrumentationPoint {

	public WildflyHttpListenerIP() {
		super(new ExactClassPoint("org.wildfly.extension.undertow.HttpListenerService"),
			  new MethodPoint("startListening", "(Lorg/xnio/XnioWorker;Ljava/net/InetSocketAddress;Lorg/xnio/ChannelListener;)V"),
			  new TracerFactory());
	}

	static class TracerFactory extends PortTracerFactory {
		@Override
		protected int fetchPort(Object thisObj, Object[] methodArgs) throws Exception {
			// In the matched descriptor (worker, address, listener), index 1 is the
			// InetSocketAddress, so a change to that signature would need a different index.
			InetSocketAddress socketAddress = (InetSocketAddress) methodArgs[1];
			return socketAddress.getPort();
		}
	}
}
