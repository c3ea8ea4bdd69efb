/*
 * Times blocking calls to FutureTask.get, with and without a timeout, as a metric under the
 * calling thread's existing transaction. The factory ignores the transaction it is passed and
 * looks up the thread's transaction through TxnHolder instead.
 */
package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;

import javax.annotation.Nullable;

public class FutureTaskGetIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

	public FutureTaskGetIP() {
		super(new ExactClassPoint("java.util.concurrent.FutureTask"),
			  new OrMethodPoint(new MethodPoint("get", "()Ljava/lang/Object;"),
								new MethodPoint("get", "(JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;")),
			  new Factory());
	}

	static class Factory extends MethodTracerFactory {

		@Nullable
		@Override
		public MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
			Transaction transaction = TxnHolder.getExistingTransaction();
			if (transaction != null) {
				// Every get call reports under the single metric name Asyncwait/all, whichever
				// future is being awaited.
				FutureTaskGetTracer tracer = new FutureTaskGetTracer(transaction, classMethodSig, "Asyncwait/all");
				transaction.startMethodTrace(tracer);
				return tracer;
			}
			// With no transaction on the calling thread, the wait is not traced.
			return null;
		}
	}

	/**
	 * Adds no behaviour to MetricMethodTracer; it only gives get-waits their own tracer type.
	 */
	public static class FutureTaskGetTracer extends MetricMethodTracer {
		public FutureTaskGetTracer(Transaction transaction, String classMethodSig, String metricName) {
			super(transaction, classMethodSig, metricName);
		}
	}
}
