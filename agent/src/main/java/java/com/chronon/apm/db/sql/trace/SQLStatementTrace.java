package java.com.chronon.apm.db.sql.trace;

import java.com.chronon.apm.instrument.ip.points.db.sql.AbstractSQLMethodTracer;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.txn.StackTraceHelper;
import java.com.chronon.apm.txn.Stats;
import java.com.chronon.apm.txn.TransactionRoot;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SQLStatementTrace implements JSONStreamAware {

	private static final int VERSION = 1;

	private final String sqlStatement;

	private final long sqlId;

	private final String metricName;

	private final Stats stats;

	private StackTraceElement[] stackTrace;

	private String transactionName;

	SQLStatementTrace(AbstractSQLMethodTracer methodTracer, TransactionRoot txn, String obfSql, long sqlId) {
		this.sqlStatement = obfSql;
		this.sqlId = sqlId;
		this.metricName = methodTracer.getMetricName();
		this.stats = new Stats();
		this.addStats(methodTracer, txn);
	}

	void addStats(AbstractSQLMethodTracer methodTracer, TransactionRoot txn) {
		long duration = methodTracer.getDuration();
		// The comparison is strict, so a call that only equals the current maximum keeps the
		// earlier trace. It runs before stats.add, so the maximum does not yet include this
		// duration.
		if (duration > stats.getMaxTime()) {
			stackTrace = methodTracer.getStackTrace();
			transactionName = txn.getPersistableName();
		}
		stats.add(duration);
	}

	public void writeJSONString(Writer out) throws IOException {

		List<StackTraceElement> trace;

		if (stackTrace == null || stackTrace.length==0) {
			trace = Collections.emptyList();
		} else  {
			trace = StackTraceHelper.scrubAndTruncate(Arrays.asList(stackTrace));
		}

		List<String> stackTraceArr = StackTraceHelper.toString(trace);

		ImmutableList<? extends Number> statsList = stats.jsonList();

		// The statement text is sent only when no id is known (sqlId 0); otherwise the id
		// identifies it and null is written in its place.
		String statement = sqlId==0 ? sqlStatement : null;

		// Readers rely on position in this array, which starts with the format VERSION.
		List<Object> array = Arrays.asList(VERSION, sqlId, statement, metricName, statsList, transactionName, stackTraceArr);

		JSONArray.writeJSONString(array, out);
	}
}
