/*
 * Base tracer for SQL-executing methods: when a traced call finishes, it registers itself with the
 * transaction's root for slow-SQL tracking.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.txn.ISQLMethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public abstract class AbstractSQLMethodTracer extends MetricMethodTracer implements ISQLMethodTracer {
	public AbstractSQLMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
		super(transaction, classMethodSig, metricName);
	}
	
	@Override
	protected void onFinish(Object returnValue) {
		// Any subclass that skips super.onFinish is never handed to the root.
		transaction.getRoot().addSlowSQLTracer(this);
	}
}
