/*
 * SQL tracer for a statement whose text is known at construction. Its metric name starts as null
 * and is set on finish from the parsed SQL, using any result-set metadata from the method's return
 * value.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.DBUtils;
import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.instrument.ip.points.db.sql.AbstractSQLMethodTracer;

public class SQLStatementMethodTracer extends AbstractSQLMethodTracer {

    private final String sql;

    public SQLStatementMethodTracer(Transaction transaction, String classMethodSig, String sql) {
        super(transaction, classMethodSig, null);
        this.sql = sql;
    }

    @Override
    protected void onFinish(Object methodReturn) {
        // The method's return value is handed to DBUtils to get the metadata the parser takes.
        Object metaData = DBUtils.resultSetMetaData(methodReturn);

        final ParsedSQL parsedSQL = transaction.getSqlParsingManager().parse(sql, metaData);
        // Set before MetricMethodTracer.finish records the stat, so the stat is stored under the
        // parsed name.
        setMetricName(parsedSQL.metricName());
        super.onFinish(methodReturn);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
