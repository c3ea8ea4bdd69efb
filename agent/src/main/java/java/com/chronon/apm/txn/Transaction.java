/*
 * Tracks one unit of work: a stack of MethodTracers headed by a root tracer, a priority-guarded
 * name, per-metric Stats, and an ITxnState that decides when the work is complete.
 * startMethodTrace and endMethodTrace must be called in nesting order on the owning thread. Ending
 * the root tracer, or any tracer that is not the current one, finishes the transaction. finish
 * records the root's duration and calls the subclass's sendForDripping once the async state
 * reports completion. It then removes the transaction from TxnHolder and restores any transaction
 * it displaced.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class Transaction {

    /**
     * Stack-trace pickup threshold duration in nanoseconds.
     */
    public static volatile long StackTraceThreshold;

    /**
     * Converts milliseconds to nanoseconds, so 250 becomes 250,000,000.
     */
    public static void setStackThreshold(int thresholdInMs) {
        StackTraceThreshold = TimeUnit.MILLISECONDS.toNanos(thresholdInMs);
    }

    /**
     * Holds every non-root tracer added here; the root tracer is kept only in rootMethodTracer.
     */
    private final Collection<MethodTracer> methodTracers = new ArrayList<>();

    private MethodTracer rootMethodTracer;
    /**
     * Innermost open tracer; endMethodTrace moves it back to the finished tracer's parent.
     */
    private MethodTracer currentMethodTracer;

    private String name;
    /**
     * Starts at 0, so the first name at any TxnNamePriority level, 1 to 4, is accepted.
     */
    private int namePriority;
    /**
     * Nanoseconds, set from the root tracer's duration in finish.
     */
    long totalDuration;

    final Map<String, Stats> metricStats = new HashMap<>();
    int stackTraceCounter;
    boolean isPartialStackTrace;

    private String upcomingAsyncMetricName;
    private Transaction oldTxn;
    private volatile boolean hasNamedMetrics; // tracks whether any named metric tracer has been started

    @Nonnull
    private ITxnState asyncState = new TxnState(this);

    @Nonnull
    public ITxnState getAsyncState() {
        return asyncState;
    }

    public void setAsyncState(@Nonnull ITxnState asyncState) {
        this.asyncState = asyncState;
    }

    public abstract ISQLParsingManager getSqlParsingManager();

    public abstract TransactionRoot getRoot();

    // keep the thread's previous transaction so it can be restored on finish
    public void replaceExistingTxnOnThread() {
        // Uses the non-creating lookup, because getTransaction would create a new TransactionRoot
        // on an empty thread, and that root would then be kept as oldTxn.
        Transaction existingTransaction = TxnHolder.getExistingTransaction();
        TxnHolder.setTxn(this);
        oldTxn = existingTransaction; // do not accidentally create a transaction here
    }

    public void setUpcomingAsyncMetricName(String upcomingAsyncMetricName) {
        this.upcomingAsyncMetricName = upcomingAsyncMetricName;
    }

    public String useUpcomingAsyncMetricName() {
        // One-shot: the name is returned once and cleared, so a second call returns null.
        String name = upcomingAsyncMetricName;
        upcomingAsyncMetricName = null;
        return name;
    }

    @Nonnull
    public Map<String, Stats> getMetricStats() {
        return metricStats;
    }

    public boolean canSetName(int priority) {
        // The check is strictly greater, so an equal priority cannot override; a second FRAMEWORK
        // name is ignored once one is set.
        return priority > namePriority;
    }

    public void setName(String name, int priority) {
        if (priority > namePriority) {
            // name must be non-null; a missing leading slash is added, so "orders" is stored as
            // "/orders".
            if (!name.startsWith("/")) {
                this.name = '/' + name;
            } else {
                this.name = name;
            }
            this.namePriority = priority;
        }
    }

    public void ignore(int priority) {
        // Shares the name priority, so a later name at the same or a lower priority cannot restore
        // a name once it is ignored.
        if (priority > namePriority) {
            this.name = null;
            this.namePriority = priority;
        }
    }

    void addMethodTracer(ITxnState txnState, MethodTracer tracer) {
        // Appends without changing the current tracer.
        methodTracers.add(tracer);
    }

    public boolean setAppName(String appName) {
        return getRoot().setAppName(appName);
    }

    void addMetricStat(String metric, long duration) {
        // Samples with a null metric are dropped.
        if (metric != null) {
            addDurationToStatsMap(metricStats, metric, duration);
        }
    }

    private static void addDurationToStatsMap(Map<String, Stats> statsMap, String metric, long duration) {
        Stats stats = getStatsFromMap(statsMap, metric);
        stats.add(duration);
    }

    private static Stats getStatsFromMap(Map<String, Stats> statsMap, String metric) {
        // Creates and stores a Stats on a metric's first use, so each name maps to exactly one
        // accumulator.
        Stats stats = statsMap.get(metric);
        if (stats == null) {
            stats = new Stats();
            statsMap.put(metric, stats);
        }
        return stats;
    }

    public Collection<MethodTracer> getMethodTracers() {
        return methodTracers;
    }

    public String getName() {
        return name;
    }

    public void startMethodTrace(MethodTracer methodTracer) { // MUST HAVE THREAD-AFFINITY
        if (methodTracer != null) {
            // The first tracer becomes both root and current and is not put in methodTracers; each
            // later one is added and becomes current.
            boolean isRoot = rootMethodTracer == null;
            if (isRoot) {
                setRootMethodTracer(methodTracer);
            } else {
                methodTracers.add(methodTracer);
                currentMethodTracer = methodTracer;
            }
            if (methodTracer instanceof MetricMethodTracer) {
                hasNamedMetrics = true;
            }
        }
    }

    public boolean hasNamedMetrics() {
        return hasNamedMetrics;
    }

    public void endMethodTraceWithException(MethodTracer methodTracer, Throwable exception) {
        if (methodTracer != null) {
            // Recorded on the root, which ignores it once a custom throwable is set; the trace
            // then ends with a null return value.
            getRoot().setThrowable(exception);
            endMethodTrace(methodTracer, null);
        }
    }

    public void endMethodTrace(MethodTracer methodTracer, @Nullable Object returnValue) { // MUST HAVE THREAD-AFFINITY
        if (methodTracer != null) {
            methodTracer.finish(returnValue);
            asyncState.onTracerFinish(methodTracer); // before finish to ensure retainTxn before completing txn
            // A tracer other than the current one ends the whole transaction, as the root does;
            // otherwise the current tracer steps back to its parent.
            if (methodTracer != currentMethodTracer || methodTracer == rootMethodTracer) {
                finish();
            } else {
                currentMethodTracer = methodTracer.getParent();
            }
        }
    }

    private void finish() {
        if (rootMethodTracer != null) {
            // totalDuration is set even when dripping still waits for the async state.
            totalDuration = rootMethodTracer.getDuration();
            if (asyncState.isComplete()) {
                sendForDripping();
            }
        }
        // Runs in every case, and TxnHolder clears the slot only if this transaction is still the
        // one on the thread.
        TxnHolder.clearTransaction(this, oldTxn);
    }

    abstract void sendForDripping();

    public long getTotalDuration() {
        return asyncState.getDuration(); // delegate to the async state
    }

    private void setRootMethodTracer(MethodTracer methodTracer) {
        this.rootMethodTracer = methodTracer;
        this.currentMethodTracer = methodTracer;
    }

    @CheckForNull
    public MethodTracer getCurrentMethodTracer() {
        return currentMethodTracer;
    }

    @CheckForNull
    public MethodTracer getRootMethodTracer() {
        return rootMethodTracer;
    }

    @Nullable
    public String getAppName() {
        return getRoot().getAppName();
    }
}
