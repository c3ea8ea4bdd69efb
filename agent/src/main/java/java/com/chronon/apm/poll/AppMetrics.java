/*
 * Bundles one application's transaction stats, transaction traces and SQL traces so they can be
 * streamed as JSON under the application's name. The three setters fill the data before writing.
 * Both writeJSONString and createIdMap dereference txnStats, so setTxnStats must be called before
 * either one.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.db.sql.trace.SQLStatementTrace;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.TxnStatsCollection;
import java.com.chronon.apm.txn.TxnTrace;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class AppMetrics implements JSONStreamAware {

    private final String appName;

    private TxnStatsCollection txnStats;

    private List<TxnTrace> traces;

    private List<SQLStatementTrace> sqlTraces;

    public AppMetrics(String appName) {
        this.appName = appName;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {

        // ImmutableMap.of rejects null values, so txnStats' exception list, traces and sqlTraces
        // must all be non-null when this runs.
        final ImmutableMap<String, Object> metricData = ImmutableMap.<String, Object>of(
                "txns", txnStats,
                "traces", traces,
                "errs", txnStats.getExceptionList(),
                "sql", sqlTraces
        );

        // The output is an object holding appName and metricData, and metricData holds the txns,
        // traces, errs and sql entries built above.
        JSONValue.writeJSONString(
                ImmutableMap.of(
                        "appName", appName,
                        "metricData", metricData), out);
    }

    public void setTxnStats(TxnStatsCollection txnStats) {
        this.txnStats = txnStats;
    }

    public void setTraces(List<TxnTrace> traces) {
        this.traces = traces;
    }

    public void setSqlTraces(List<SQLStatementTrace> sqlTraces) {
        this.sqlTraces = sqlTraces;
    }

    void createIdMap(IdMappingService mappingService) {
        txnStats.createIdMap(mappingService);
    }
}
