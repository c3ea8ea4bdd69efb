/*
 * Hooks WebLogic's DynamicListenThread.start(boolean, boolean, boolean) and supplies
 * PortTracerFactory with the listener port read from a field named port.
 */
package java.com.chronon.apm.instrument.ip.points.appservers.weblogic;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.appservers.PortTracerFactory;
import java.lang.reflect.Field;

public class WeblogicDynamicThreadIP extends InstrumentationPoint {

	public WeblogicDynamicThreadIP() {
		super(new ExactClassPoint("weblogic.server.channels.DynamicListenThread"),
			  new MethodPoint("start", "(ZZZ)Z"),
			  new TracerFactory());
	}

	static class TracerFactory extends PortTracerFactory {
		@Override
		protected int fetchPort(Object thisObj, Object[] methodArgs) throws Exception {
			// getDeclaredField searches only the runtime class itself and not its superclasses.
			Field field = thisObj.getClass().getDeclaredField("port");
			// This lets the reflective read succeed even if the field is private.
			field.setAccessible(true);
			return (Integer) field.get(thisObj);
		}
	}
}
