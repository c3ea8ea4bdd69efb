package java.com.chronon.apm.db.sql.trace;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.instrument.ip.points.db.sql.AbstractSQLMethodTracer;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.TransactionRoot;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLTraceManager {

	private static final int LIMIT = 100;

	private final Map<String, SQLStatementTrace> sqlToTrace = new HashMap<String, SQLStatementTrace>();

	private SQLIDCache sqlidCache;

	public SQLTraceManager() {
	}

	public void processTxn(TransactionRoot transaction, SqlObfuscator sqlObfuscator) {

		// The limit is checked once per transaction, so a single transaction with many new
		// statements can take the map past 100.
		if(sqlToTrace.size() >= LIMIT){
			return;
		}

		Set<AbstractSQLMethodTracer> slowSQLMethodTracers = transaction.getSlowSQLMethodTracers();
		if(slowSQLMethodTracers.isEmpty()){
			return;
		}

		AbstractSQLMethodTracer[] methodTracers = slowSQLMethodTracers.toArray(new AbstractSQLMethodTracer[slowSQLMethodTracers.size()]);
		for (AbstractSQLMethodTracer tracer : methodTracers) {
			doProcess(tracer, transaction, sqlObfuscator);
		}
	}

	public SQLIDCache getSqlidCache() {
		if(sqlidCache==null){
			sqlidCache = new SQLIDCache();
		}
		return sqlidCache;
	}

	private  void doProcess(AbstractSQLMethodTracer methodTracer, TransactionRoot txn, SqlObfuscator sqlObfuscator) {

		String sql = methodTracer.getSql();

		if(sql==null || sql.isEmpty()){
			return;
		}

		String obfSql = sqlObfuscator.obfuscateSql(sql);

		SQLStatementTrace trace = sqlToTrace.get(obfSql);

		if (trace == null) {
			// The id is read only when the trace is created; it is 0 if the cache holds none.
			long sqlId = getSqlidCache().getId(obfSql);
			trace = new SQLStatementTrace(methodTracer, txn, obfSql, sqlId);
			sqlToTrace.put(obfSql, trace);
		}
		else {
			trace.addStats(methodTracer, txn);
		}
	}

	public List<SQLStatementTrace> drip() {
		// The copy is taken before clear, so the returned list keeps the traces after the map is
		// emptied.
		ImmutableList<SQLStatementTrace> traces = ImmutableList.copyOf(sqlToTrace.values());
		sqlToTrace.clear();
		return traces;
	}

	private void dbgPrint() {
		try {
			StringWriter stringWriter = new StringWriter();
			JSONValue.writeJSONString(ImmutableMap.of("sql", ImmutableList.copyOf(sqlToTrace.values())), stringWriter);
			System.out.println(stringWriter.toString());
		} catch (Exception e) {
		}
	}


}
