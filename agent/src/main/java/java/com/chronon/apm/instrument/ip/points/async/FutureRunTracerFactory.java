/*
 * Starts a method trace inside the transaction a TxnCarrier holds, so work running on another
 * thread is recorded under the transaction that created it.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class FutureRunTracerFactory extends TxnCarrierFactory {

	@Override
	public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
		Transaction txn = txnCarrier._ds_getTransaction();
		if (txn != null) {
			// Bind the carried transaction to the running thread before tracing.
			txn.replaceExistingTxnOnThread();
			MethodTracer methodTracer = new MethodTracer(txn, classMethodSig);
			txn.startMethodTrace(methodTracer);
			return methodTracer;
		}
		// A carrier with no stored transaction gets no tracer, and the run goes untraced.
		return null;
	}
}
