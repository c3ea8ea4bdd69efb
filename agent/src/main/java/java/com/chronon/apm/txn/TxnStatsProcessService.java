/*
 * A singleton moves finished transactions off the calling threads. addTxn queues them, and one
 * worker thread started by init takes each from the queue and routes it to a PerAppStats for its
 * app. terminate and shutDown stop the worker by queuing a sentinel. init must run first, because
 * it builds the app map and starts the worker. consume, onDrip and processReturnedAppMetrics
 * synchronize on the instance, so a drip sees stats that the worker is not changing at the same
 * time.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.connection.IdInfo;
import java.com.chronon.apm.db.sql.trace.SQLIDCache;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TxnStatsProcessService implements Runnable {
    public static final TxnStatsProcessService INSTANCE = new TxnStatsProcessService();
    /**
     * Set by init; shutDown calls methods on it, so it requires init to have run.
     */
    private static volatile ExecutorService executorService;
    /**
     * Set once by init; it is an empty set when the config gives no ignored exceptions.
     */
    static Set<String> excludedExceptions;

    /**
     * A sentinel compared by reference; as a fresh Object, no transaction can be mistaken for it.
     */
    private final Object POISON_PILL = new Object();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    /**
     * Guarded by the instance monitor, because the worker and the drip caller both touch it.
     */
    private Map<String, PerAppStats> appToTxnStats;
    private boolean isMultiApp;
    private String defaultAppName;

    private TxnStatsProcessService() {
    }

    public static void init(AgentConfig agentConfig) {
        Set<String> ignoredExceptions = agentConfig.getIgnoredExceptions();
        if (ignoredExceptions == null) {
            excludedExceptions = ImmutableSet.of();
        } else {
            excludedExceptions = ImmutableSet.copyOf(ignoredExceptions);
        }

        // Setting these under the instance lock makes them visible to the worker, whose consume
        // takes the same lock.
        synchronized (INSTANCE) {
            INSTANCE.defaultAppName = agentConfig.getAppName();
            INSTANCE.isMultiApp = agentConfig.isEnableAppAutoName();
            INSTANCE.initAppStatsMap();
        }

        executorService = Executors.newSingleThreadExecutor(new APMThreadFactory("Txn Data Processor"));
        // A single thread drains the queue, so transactions are applied in the order they were
        // queued.
        executorService.submit(INSTANCE);
    }

    public static void shutDown() {
        INSTANCE.terminate();
        executorService.shutdown();
        try {
            // Waits up to 4 seconds for the worker to reach the sentinel; anything queued behind
            // the sentinel is never processed.
            executorService.awaitTermination(4L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // be silent
        }
    }

    @Override
    public void run() {
        try {
            for (; ; ) {
                Object object = queue.take();
                if (object == POISON_PILL) {
                    return;
                } else {
                    // A transaction that fails to process is logged and skipped, so the worker
                    // goes on with the next.
                    try {
                        consume((TransactionRoot) object);
                    } catch (Throwable e) {
                        Log.exception(e);
                    }
                }
            }
        } catch (Throwable e) {
            // Reached when take is interrupted, for example; this ends the worker loop for good.
            Log.exception(e);
        }
    }

    private synchronized void consume(TransactionRoot transaction) {
        // In multi-app mode a transaction with a null app name is dropped, and new names get their
        // own PerAppStats on first use.
        String appName = isMultiApp ? transaction.getAppName() : defaultAppName;
        if (appName != null) {
            PerAppStats appStats = appToTxnStats.get(appName);
            if (appStats == null) {
                appStats = PerAppStats.newAppStatsServices(appName);
                appToTxnStats.put(appName, appStats);
            }
            appStats.processTxn(transaction);
        }
    }


    // collect associated app stats, then reset the per-app collections
    public synchronized void onDrip(MetricCollection metricCollection) {
        // The same map object is kept; initAppStatsMap resets each entry instead of replacing the
        // map, so app entries persist across drips.
        Map<String, PerAppStats> oldMap = appToTxnStats;

        for (Map.Entry<String, PerAppStats> entry : oldMap.entrySet()) {
            AppMetrics appMetrics = new AppMetrics(entry.getKey());
            PerAppStats appStats = entry.getValue();
            appStats.onDrip(appMetrics);
            metricCollection.appMetrics.add(appMetrics);
        }

        initAppStatsMap();
    }

    public void processReturnedData(IdInfo idInfo) {
        if (idInfo.hasSQLIds()) {
            for (IdInfo.AppMetricIds appMetricIds : idInfo.appMetricIdsList) {
                processReturnedAppMetrics(appMetricIds);
            }
        }
    }

    private synchronized void processReturnedAppMetrics(IdInfo.AppMetricIds appMetricIds) {
        Map<String, Long> sqlToIds = appMetricIds.sqlToIds;
        if (sqlToIds != null && !sqlToIds.isEmpty()) {
            PerAppStats perAppStats = appToTxnStats.get(appMetricIds.appName);
            SQLIDCache sqlidCache = perAppStats.sqlTraceManager.getSqlidCache();
            for (Map.Entry<String, Long> entry : sqlToIds.entrySet()) {
                sqlidCache.putId(entry.getKey(), entry.getValue());
            }
        }
    }

    private void initAppStatsMap() {
        // The first call builds the map. Later calls only reset each app's collection in place.
        if (appToTxnStats == null) {
            appToTxnStats = new HashMap<>();
            if (!isMultiApp) { // single-app mode keeps a fixed entry for the default app
                appToTxnStats.put(defaultAppName, PerAppStats.newAppStatsServices(defaultAppName));
            }
        } else {
            for (Map.Entry<String, PerAppStats> entry : appToTxnStats.entrySet()) {
                PerAppStats value = entry.getValue();
                value.resetTxnStatsCollection();
            }
        }
    }

    public void addTxn(TransactionRoot transaction) {
        boolean noName = Strings.isNullOrEmpty(transaction.getName());
        boolean canPersist = !noName || transaction.hasNamedMetrics();  // still process unnamed txn, only capture metrics with name
        if (canPersist) {
            try {
                // The queue is unbounded, so put does not wait for capacity.
                queue.put(transaction);
            } catch (InterruptedException e) {
              // be silent
            } catch (Throwable e) {
                Log.exception(e);
            }
        }
    }

    public void terminate() {
        try {
            // The sentinel goes behind any transactions already queued, so those are consumed
            // before the worker exits.
            queue.put(POISON_PILL);
        } catch (InterruptedException e) {
          // be silent
        }
    }
}
