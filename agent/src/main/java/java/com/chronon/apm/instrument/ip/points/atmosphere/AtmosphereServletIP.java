/*
 * Instruments AtmosphereServlet.doPost so that each call marks the root transaction as ignored at
 * framework priority, then builds the tracer through the default factory logic.
 */
package java.com.chronon.apm.instrument.ip.points.atmosphere;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

public class AtmosphereServletIP extends ExactClassInstrumentationPoint {
	public AtmosphereServletIP() {
		super(
				"org.atmosphere.cpr.AtmosphereServlet",
				new MethodPoint("doPost"),
				new Factory()
		);
	}

	/**
	 * Marks the root before delegating, so the root is flagged even when the inherited newTracer
	 * returns null.
	 */
	static class Factory extends MethodTracerFactory {
		@Override
		@Nullable
		public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
			transaction.getRoot().ignore(TxnNamePriority.FRAMEWORK);
			return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
		}
	}
}
