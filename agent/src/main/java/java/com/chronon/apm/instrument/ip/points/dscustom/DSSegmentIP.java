/*
 * Instrumentation point for classes carrying a segment-container annotation. Its factory turns
 * named segments into metric tracers whose names sit under the Custom/ prefix.
 */
package java.com.chronon.apm.instrument.ip.points.dscustom;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class DSSegmentIP extends InstrumentationPoint {

	/**
	 * Shared instance, though the public constructor lets other instances be built too.
	 */
	public static final DSSegmentIP INSTANCE = new DSSegmentIP();
	
	public DSSegmentIP() {
		super(new AnnotationClassPoint("com.dripstat.annotations.TxnSegmentContainer"), 
				new MethodPoint("dummy"), 
				new CustomSegmentMethodTracerFactory());
	}
	
	public static class CustomSegmentMethodTracerFactory extends MethodTracerFactory {
		
		@SuppressWarnings("null")
		@Nullable
		public MethodTracer newTracerForSegment(Transaction transaction, String methodSignature, String segmentName) {
			// A segment named checkout gives the metric name Custom/checkout, and a null name
			// gives Custom/null through string concatenation.
			segmentName = "Custom/" + segmentName;
			return new CustomSegmentTracer(transaction, methodSignature, segmentName);
		}
	}
	
	/**
	 * Plain metric tracer, and also the type that JBossRemoteEJBClientIP checks the current tracer
	 * against.
	 */
	public static class CustomSegmentTracer extends MetricMethodTracer { 
		public CustomSegmentTracer(Transaction transaction,
				String methodSignature, String metricName) {
			super(transaction, methodSignature, metricName);
		}
	}
}
