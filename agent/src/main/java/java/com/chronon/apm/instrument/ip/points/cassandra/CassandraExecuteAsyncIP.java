/*
 * Traces asynchronous Cassandra queries at SessionManager.executeAsync(Statement) by starting an
 * AsyncSegmentNameStoreTracer that holds the statement's CQL text. While that tracer is current,
 * DataResultSetFutureInitIP reads the stored CQL when a DefaultResultSetFuture is constructed and
 * opens a child segment for the pending result.
 */
package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.AsyncSegmentNameStoreTracer;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class CassandraExecuteAsyncIP extends InstrumentationPoint {
	public CassandraExecuteAsyncIP() {
		super(
				new ExactClassPoint("com.datastax.driver.core.SessionManager"),
				new MethodPoint("executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;"),
				new Factory()
		);
	}

	static class Factory extends CassandraTracerFactory {
		@Override
		protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
			// methodArgs[0] is the Statement from the matched descriptor; getCQL turns it into
			// query text or its default.
			return new AsyncSegmentNameStoreTracer(transaction, classMethodSig, getCQL(methodArgs[0]));
		}
	}
}
