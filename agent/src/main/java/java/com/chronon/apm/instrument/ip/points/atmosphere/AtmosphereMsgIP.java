/*
 * Registers a single shared instrumentation point that selects classes annotated with the
 * Atmosphere ManagedService annotation and a method named "dummy", with no tracer factory
 * supplied.
 */
package java.com.chronon.apm.instrument.ip.points.atmosphere;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

@SuppressWarnings("WeakerAccess")
public class AtmosphereMsgIP extends InstrumentationPoint {
	public static final AtmosphereMsgIP INSTANCE = new AtmosphereMsgIP();

	/**
	 * Private so INSTANCE stays the only object of this type.
	 */
	private AtmosphereMsgIP() {
		super(
				new AnnotationClassPoint("org.atmosphere.config.service.ManagedService"),
				new MethodPoint("dummy")
		);
	}
}
