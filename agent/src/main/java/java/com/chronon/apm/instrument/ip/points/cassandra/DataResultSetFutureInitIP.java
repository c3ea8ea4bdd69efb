/*
 * Attaches a child transaction segment to each DefaultResultSetFuture as it is constructed, so the
 * async Cassandra result can be timed apart from the thread that issued it. It works only while
 * the thread's current tracer is the AsyncSegmentNameStoreTracer started by
 * CassandraExecuteAsyncIP; the stored CQL is parsed into the segment name. The segment is saved on
 * the future through the TxnCarrier interface, where DataResultSetSetIP later reads it back in
 * setResult.
 */
package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.TxnCarrierFactory;
import java.com.chronon.apm.instrument.tracers.AsyncSegmentNameStoreTracer;
import java.com.chronon.apm.txn.AsyncEventMethodTracer;
import java.com.chronon.apm.txn.AsyncTxnState;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionSegment;
import java.com.chronon.apm.txn.TxnHolder;

public class DataResultSetFutureInitIP extends InstrumentationPoint implements INoThreadLocalTxnIP {
	public DataResultSetFutureInitIP() {
		super(
				new ExactClassPoint("com.datastax.driver.core.DefaultResultSetFuture"),
				new MethodPoint("<init>"),
				new TxnCarrierInitFactory()
		);
	}

	static class TxnCarrierInitFactory extends TxnCarrierFactory {
		@Override
		public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
			// Uses the thread's existing transaction only; with none, the future gets no segment.
			Transaction transaction = TxnHolder.getExistingTransaction();
			if (transaction != null) {
				MethodTracer currentMethodTracer = transaction.getCurrentMethodTracer();

				// Any other current tracer means the future was not created by a traced
				// executeAsync, so it is left alone.
				if (currentMethodTracer instanceof AsyncSegmentNameStoreTracer) {
					String cql = ((AsyncSegmentNameStoreTracer) currentMethodTracer).storedSegmentName;

					if (cql != null) {
						final ParsedSQL parsedSQL = transaction.getSqlParsingManager().parse(cql, null);
						final String segmentName = parsedSQL.metricNameForCQL();
						final TransactionSegment childTxn = AsyncTxnState.ensureAsyncStateAndCreateChild(transaction, segmentName);
						// Stores the segment on the future object so later callbacks on it can
						// find it without the thread-local transaction.
						txnCarrier._ds_setTransaction(childTxn);

						// create and start the method tracer on the child segment
						AsyncEventMethodTracer asyncEventMethodTracer = new AsyncEventMethodTracer(childTxn, classMethodSig);
						childTxn.startMethodTrace(asyncEventMethodTracer);
					}
				}
			}

			// Always null: the constructor itself gets no tracer; the work is the segment set up
			// above.
			return null;
		}
	}
}
