/*
 * When a future, promise or callback object is constructed, stores a child of the constructing
 * thread's transaction in it. Later, FutureRunTracerFactory reads that transaction back through
 * the same TxnCarrier accessor in the run and exec points, so work on another thread continues the
 * original transaction.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.libs.com.google.common.collect.ObjectArrays;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;

public class FutureTaskInitIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

	public FutureTaskInitIP() {
		// The CompletableFuture class list is concatenated with the Java, Scala and Akka names
		// into one String array so that one OrClassPoint covers all of them.
		super(OrClassPoint.forExactClassPoints(ObjectArrays.concat(InterfaceAdapterTransformer.Java_CompletableFuture_Classes,
																   new String[] {
																	 "java.util.concurrent.FutureTask",
																	 "scala.concurrent.impl.CallbackRunnable",
																	 "scala.concurrent.impl.AbstractPromise",
																	 "akka.dispatch.Envelope",
																	 "akka.dispatch.Future$$anon$4",
																	 "akka.dispatch.AbstractPromise"
																   }, String.class)),
			  new MethodPoint("<init>"),
			  new TxnCarrierInitFactory());
	}

	static class TxnCarrierInitFactory extends TxnCarrierFactory {
		@Override
		public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
			Transaction transaction = TxnHolder.getExistingTransaction();
			if (transaction != null) {
				// The carrier stores the child returned by ensureAsyncStateAndCreateChild, not the
				// caller's transaction itself.
				transaction = AsyncTxnState.ensureAsyncStateAndCreateChild(transaction, null);
				// When the thread has no transaction, nothing is set, and a later run on this
				// carrier finds none and is left untraced.
				txnCarrier._ds_setTransaction(transaction);
			}
			// Construction itself is never traced; the hook only seeds the carrier.
			return null;
		}
	}
}
