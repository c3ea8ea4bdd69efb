/*
 * Instruments DefaultResultSetFuture.setResult(ResultSet), the point where an async Cassandra
 * result arrives, and reads back the segment that DataResultSetFutureInitIP stored on the future.
 * When that segment exists it calls savePredeterminedSegmentDuration on it; no tracer is ever
 * returned.
 */
package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.TxnCarrierFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionSegment;

public class DataResultSetSetIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {
	public DataResultSetSetIP() {
		super(
				"com.datastax.driver.core.DefaultResultSetFuture",
				new MethodPoint("setResult", "(Lcom/datastax/driver/core/ResultSet;)V"),
				new Factory()
		);
	}

	static class Factory extends TxnCarrierFactory {
		@Override
		public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
			Transaction txn = txnCarrier._ds_getTransaction();
			// A null or non-segment transaction fails this check, so futures created without a
			// traced executeAsync are skipped.
			if (txn instanceof TransactionSegment) {
				((TransactionSegment) txn).savePredeterminedSegmentDuration();
			}
			return null;
		}
	}
}
