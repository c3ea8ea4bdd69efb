/*
 * Builds Cassandra query tracers: getCQL pulls the query text out of a driver statement by
 * reflection, and CassandraTracer parses that text when the call finishes to set its metric name.
 * Subclasses reuse getCQL to feed other tracer types.
 */
package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class CassandraTracerFactory extends CheckParentOnlyMethodTracerFactory {
	@Override
	protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
		// Lets the parent-only check recognise a current tracer of this same Cassandra kind.
		return currentMethodTracer instanceof CassandraTracer;
	}

	String getCQL(Object statement) {
		// Returned unchanged when the statement is neither a bound nor a regular statement (null
		// included, since instanceof fails) or when reflection throws.
		String cql = "INSERT BATCH";

		try {
			if (statement instanceof DSCQLBoundStatement) {
				// A bound statement holds no text itself; the query comes from its prepared
				// statement.
				Object preparedStatement = ReflectionUtils.invokePublic(statement, "preparedStatement");
				cql = (String) ReflectionUtils.invokePublic(preparedStatement, "getQueryString");
			} else if (statement instanceof DSCQLRegularStatement) {
				cql = (String) ReflectionUtils.invokePublic(statement, "getQueryString");
			}
		} catch (Exception e) {
			// Failures are logged and the default text is kept, so tracing never breaks the query
			// call.
			Log.logger.error(e);
		}

		return cql;
	}

	@Override
	protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
		return new CassandraTracer(transaction, classMethodSig, getCQL(methodArgs[0]));
	}

	public static class CassandraTracer extends MetricMethodTracer {
		private final String cql;

		public CassandraTracer(Transaction transaction, String classMethodSig, String cql) {
			// The metric name starts as null and is only set in onFinish.
			super(transaction, classMethodSig, null);

			this.cql = cql;
		}

		@Override
		protected void onFinish(Object returnValue) {
			// If the reflected query string was null, parsing is skipped and the metric name stays
			// null.
			if (cql != null) {
				final ParsedSQL parsedSQL = transaction.getSqlParsingManager().parse(cql, null);

				setMetricName(parsedSQL.metricNameForCQL());
			}
		}
	}
}
