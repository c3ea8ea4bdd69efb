package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.db.sql.trace.SQLTraceManager;
import java.com.chronon.apm.poll.AppMetrics;

/**
 * A bucket class utilized by {@link TxnStatsProcessService} for per app stats
 */
class PerAppStats {

    public final String appName;
    /**
     * Not final, because resetTxnStatsCollection replaces it.
     */
    public TxnStatsCollection txnStatsCollection;
    public final TracingService tracingService;
    public final SQLTraceManager sqlTraceManager;
    private volatile SqlObfuscator sqlObfuscator;

    private PerAppStats(final String appName, final TxnStatsCollection txnStatsCollection, final TracingService tracingService, final SQLTraceManager sqlTraceManager) {
        this.appName = appName;
        this.txnStatsCollection = txnStatsCollection;
        this.tracingService = tracingService;
        this.sqlTraceManager = sqlTraceManager;
    }

    /**
     * Here and in resetTxnStatsCollection the stats collection is built from the service's shared
     * excluded-exceptions setting and the agent config.
     */
    static PerAppStats newAppStatsServices(final String appName) {

        final TxnStatsCollection txnStatsCollection = new TxnStatsCollection(appName, TxnStatsProcessService.excludedExceptions, AgentConfig.INSTANCE);
        return new PerAppStats(appName, txnStatsCollection, new TracingService(), new SQLTraceManager());
    }

    void onDrip(AppMetrics appMetrics) {
        // Passes the collection object itself; a later reset swaps this field but leaves the
        // AppMetrics holding the old collection.
        appMetrics.setTxnStats(txnStatsCollection);
        appMetrics.setTraces(tracingService.drip(getSqlObfuscator()));
        appMetrics.setSqlTraces(sqlTraceManager.drip());
    }

    void processTxn(TransactionRoot transaction) {
        txnStatsCollection.processTxn(transaction);
        tracingService.processTxn(transaction);
        sqlTraceManager.processTxn(transaction, getSqlObfuscator());
    }

    void resetTxnStatsCollection() {

        txnStatsCollection = new TxnStatsCollection(appName, TxnStatsProcessService.excludedExceptions, AgentConfig.INSTANCE);
    }


    private SqlObfuscator getSqlObfuscator() {
        // Created on first use; being volatile, the stored instance is visible to other threads.
        if (sqlObfuscator == null)
            sqlObfuscator = new SqlObfuscator();
        return sqlObfuscator;
    }
}
