/*
 * Traces calls to the Google Cloud Datastore client class whose name is built from a package and
 * version prefix. Six operations share one factory, and every resulting GCDTracer records under
 * the single metric "GCD/All".
 */
package java.com.chronon.apm.instrument.ip.points.db.gcd;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class GCDIP extends ExactClassInstrumentationPoint {
	public GCDIP(String gcdPackage, String gcdVersion) {
		// Parts are joined with no separator, e.g. "a.b." and "v1" give
		// "a.b.v1.api.services.datastore.client.Datastore", so the caller must supply any dots.
		super(
				gcdPackage + gcdVersion + ".api.services.datastore.client.Datastore",
				new OrMethodPoint(
						new MethodPoint("allocateIds"),
						new MethodPoint("beginTransaction"),
						new MethodPoint("commit"),
						new MethodPoint("lookup"),
						new MethodPoint("rollback"),
						new MethodPoint("runQuery")
				),
				new Factory()
		);
	}

	static class Factory extends CheckParentOnlyMethodTracerFactory {
		@Override
		protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
			// Lets the parent-only check recognise a current GCD tracer.
			return currentMethodTracer instanceof GCDTracer;
		}

		@Override
		protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
			return new GCDTracer(transaction, classMethodSig);
		}
	}

	public static class GCDTracer extends MetricMethodTracer {
		public GCDTracer(Transaction transaction, String classMethodSig) {
			// Fixed metric name, so all six operations are counted together.
			super(transaction, classMethodSig, "GCD/All");
		}
	}
}
