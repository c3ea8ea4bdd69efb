/*
 * Marks classes carrying a transaction-container annotation as an instrumentation point that also
 * implements IErrorGeneratingIP, with no tracer factory passed to the base constructor.
 */
package java.com.chronon.apm.instrument.ip.points.dscustom;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;

public class DSTxnIP extends InstrumentationPoint implements IErrorGeneratingIP {

	/**
	 * The only instance reachable outside this package, since the constructor is package-private.
	 */
	public static final DSTxnIP INSTANCE = new DSTxnIP();
	
	DSTxnIP() {
		super(new AnnotationClassPoint("com.dripstat.annotations.TxnContainer"), 
				new MethodPoint("dummy"));
	}
}
