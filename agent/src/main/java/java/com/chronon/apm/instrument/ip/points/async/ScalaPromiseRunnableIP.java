/*
 * Traces run() of Scala's Future$PromiseCompletingRunnable under the transaction held by its
 * promise field, reusing FutureRunTracerFactory with the promise passed in place of the runnable.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.utils.ReflectionUtils;

public class ScalaPromiseRunnableIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {

	public ScalaPromiseRunnableIP() {
		super("scala.concurrent.impl.Future$PromiseCompletingRunnable",
			  new MethodPoint("run", "()V"),
			  new Factory());
	}

	static class Factory extends FutureRunTracerFactory {
		@Override
		public MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
			// The transaction is carried by the wrapped promise, not the runnable itself.
			Object promise = ReflectionUtils.fetchRestrictedField(thisObj, "promise");
			// If the promise is null or not a TxnCarrier, the instanceof check inherited from
			// TxnCarrierFactory returns null and the run is not traced.
			return super.newTracer(nullTxn, classMethodSig, promise, methodArgs);
		}
	}
}
