/*
 * Hooks done() on Spring's ListenableFutureTask and, when the current thread's transaction is a
 * segment, records the segment's predetermined duration. Because the factory extends
 * TxnCarrierFactory, it runs only when the task is a TxnCarrier, but it never reads the carrier.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionSegment;
import java.com.chronon.apm.txn.TxnHolder;

public class FutureTaskDoneIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

	public FutureTaskDoneIP() {
		super(new ExactClassPoint("org.springframework.util.concurrent.ListenableFutureTask"),
			  new MethodPoint("done", "()V"),
			  new Factory());
	}

	static class Factory extends TxnCarrierFactory {
		@Override
		public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
			// No tracer node here; only the segment duration is recorded.
			Transaction transaction = TxnHolder.getExistingTransaction();
			// A null or non-segment transaction is skipped, because
			// savePredeterminedSegmentDuration is only reachable through the TransactionSegment
			// cast.
			if (transaction instanceof TransactionSegment) {
				((TransactionSegment) transaction).savePredeterminedSegmentDuration();
			}
			// Returning null means done() itself gets no tracer.
			return null;
		}
	}
}
