/*
 * Traces client-side remote EJB calls made through the JBoss EJB client's invocation handler
 * doInvoke. Every call gets a metric tracer under the single shared name RemoteEJB/all, so remote
 * invocations are aggregated rather than split per bean or method.
 */
package java.com.chronon.apm.instrument.ip.points.ejb.remote;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.com.chronon.apm.instrument.tracers.CheckParentMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class JBossRemoteEJBClientIP extends InstrumentationPoint {
	
	public JBossRemoteEJBClientIP() {
		super(new ExactClassPoint("org.jboss.ejb.client.EJBInvocationHandler"), 
				new MethodPoint("doInvoke", "(Lorg/jboss/ejb/client/EJBInvocationHandler;ZLjava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;Lorg/jboss/ejb/client/EJBClientContext;)Ljava/lang/Object;", true), 
				new TracerFactory());
	}
	
	static class TracerFactory extends CheckParentMethodTracerFactory {

		@Override
		protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
			// Tells the base factory whether the current tracer is a DSSegmentIP custom segment
			// tracer.
			return currentMethodTracer instanceof DSSegmentIP.CustomSegmentTracer;
		}

		@Override
		protected MethodTracer onNewTracer(Transaction transaction,	String methodSignature, Object thisObj, Object[] methodArgs) {
			return new RemoteEJBMethodTracer(transaction, methodSignature, "RemoteEJB/all");
		}
	}
	
	/**
	 * Adds no behavior to MetricMethodTracer and serves as a distinct type for these remote calls.
	 */
	static class RemoteEJBMethodTracer extends MetricMethodTracer {
		
		public RemoteEJBMethodTracer(Transaction transaction, String methodSignature, String metricName) {
			super(transaction, methodSignature, metricName);
		}
	}
}
