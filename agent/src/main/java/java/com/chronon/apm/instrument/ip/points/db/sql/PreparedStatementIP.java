/*
 * Traces executeQuery, executeUpdate and execute on java.sql.PreparedStatement implementations.
 * The factory makes a tracer only for statements that were rewritten to implement
 * DSPreparedStatment. When the call finishes, the tracer reads the captured SQL and parses it with
 * the transaction's SQL parsing manager into a metric name. It then passes itself to the slow-SQL
 * list through the base class.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.db.sql.DBUtils;
import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.CheckForNull;

public class PreparedStatementIP extends InstrumentationPoint {
	public PreparedStatementIP() {
		super(new InterfacePoint("java.sql.PreparedStatement"), new OrMethodPoint(
				new MethodPoint("executeQuery", "()Ljava/sql/ResultSet;"),
				new MethodPoint("executeUpdate", "()I"), 
				new MethodPoint("execute", "()Z")), 
				new PreparedStatementTracerFactory());
	}
	
	public static class PreparedStatementTracerFactory extends CheckParentOnlyMethodTracerFactory {

		@Override
		protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
			// Matches only tracers of this class, for the base factory's check on the current
			// tracer.
			return currentMethodTracer instanceof PreparedStatementMethodTracer;
		}

		@Override
		@CheckForNull
		protected MethodTracer onNewTracer(Transaction transaction, String methodSignature, Object thisObj, Object[] methodArgs) {
			// Statements from classes that JDBCTransformer did not rewrite lack the interface and
			// get no tracer.
			if (thisObj instanceof DSPreparedStatment) {
				return new PreparedStatementMethodTracer(transaction, methodSignature, (DSPreparedStatment) thisObj);
			} else {
				return null;
			}
		}
	}
	
	static class PreparedStatementMethodTracer extends AbstractSQLMethodTracer {
		private final DSPreparedStatment statment;
		
		public PreparedStatementMethodTracer(Transaction transaction, String methodSignature, DSPreparedStatment statment) {
			super(transaction, methodSignature, null);
			this.statment = statment;
		}
		
		@Override
		protected void onFinish(Object returnValue) {
			final String sql = statment._ds_getSql();
			// Without SQL, the metric falls back to the NIL name and super.onFinish is skipped, so
			// the root never lists this statement as slow SQL.
			if (sql != null) {
				Object metaData = DBUtils.resultSetMetaData(returnValue);
				final ParsedSQL parsedSQL = transaction.getSqlParsingManager().parse(sql, metaData);
				setMetricName(parsedSQL.metricName());
				super.onFinish(returnValue);
			} else {
				setMetricName(ParsedSQL.NIL.metricName());
			}
		}
		
		@Override
		public String getSql() {
			return statment._ds_getSql();
		}
	}
}
