/*
 * Async state for a transaction root. It creates child TransactionSegments for work that runs
 * apart from the original call, and as each child completes it queues that child's metric stats
 * for a later merge into one map. ensureAsyncStateAndCreateChild installs this state on a root
 * only when needed. fullyAsyncTxnBegin and fullyAsyncTxnEnd bracket a transaction with no owning
 * thread, keeping its first segment on a carrier until the root method trace is ended. The queue
 * is a concurrent one, so children can report from any thread.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.CheckForNull;

public class  AsyncTxnState extends TxnState {

    /**
     * Each entry is one finished child's per-metric stats; onChildComplete only adds non-empty
     * maps.
     */
    private final ConcurrentLinkedQueue<Map<String, Stats>> asyncStatsQueue = new ConcurrentLinkedQueue<Map<String, Stats>>();

    public AsyncTxnState(TransactionRoot root) {
        super(root);
    }

    public static TransactionSegment ensureAsyncStateAndCreateChild(Transaction currentTransaction, @CheckForNull String predeterminedName) {
        final TransactionRoot root = currentTransaction.getRoot();
        // Replaces a missing state or one of another type; an existing AsyncTxnState, subclasses
        // included, is kept so all children share one queue.
        if (!(root.getAsyncState() instanceof AsyncTxnState))
            root.setAsyncState(new AsyncTxnState(root));

        return ((AsyncTxnState)root.getAsyncState()).createChild(currentTransaction, predeterminedName);
    }

    /**
     * Begins a transaction that is managed entirely through async calls, and stores its first segment
     * on the carrier.
     */
    public static TransactionSegment fullyAsyncTxnBegin(TxnCarrier txnCarrier, String classMethodSig) {
        final TransactionRoot transactionRoot = TxnHolder.createTxnNoThreadAffinity();
        transactionRoot.setAsyncState(new AsyncTxnState(transactionRoot));
        // fullyAsyncTxnEnd later ends whatever the root reports as its root method tracer, which
        // is started here before any child exists.
        transactionRoot.startMethodTrace(new MethodTracer(transactionRoot, classMethodSig));
        // No predetermined name is given, so the name comes from the root's upcoming async metric
        // name.
        final TransactionSegment rootTransaction = ((AsyncTxnState)transactionRoot.getAsyncState()).createChild(transactionRoot, null);
        txnCarrier._ds_setTransaction(rootTransaction);
        return rootTransaction;
    }

    public static void fullyAsyncTxnEnd(TxnCarrier txnCarrier) {

        final Transaction txn = txnCarrier._ds_getTransaction();
        // A carrier holding no transaction is ignored; otherwise the trace is ended through the
        // root, whichever segment the carrier holds.
        if (txn != null) {
            final TransactionRoot txnRoot = txn.getRoot();
            final MethodTracer rootMethodTracer = txnRoot.getRootMethodTracer();
            txnRoot.endMethodTrace(rootMethodTracer, null);
        }
    }

    public TransactionSegment createChild(Transaction currentTransaction, @CheckForNull String predeterminedName) {

        if (predeterminedName == null)
            predeterminedName = currentTransaction.useUpcomingAsyncMetricName();

        // The segment is always attached to this state's own root, not to currentTransaction,
        // which only supplies the name.
        return new TransactionSegment((TransactionRoot) transaction, predeterminedName);
    }

    @Override
    public void onChildComplete(TransactionSegment segment) {
        Map<String, Stats> childStats = segment.getMetricStats();
        if (!childStats.isEmpty())
            asyncStatsQueue.add(childStats);
    }

    /**
     * Merges the queued maps key by key into fresh Stats and leaves the queue intact, so each call
     * totals everything queued so far. Queued {db: s1} and {db: s2, web: s3} give db as s1 merged
     * with s2, and web as s3.
     */
    public Map<String, Stats> computeAsyncStats() {
        Map<String, Stats> asyncStats = null;

        if (!asyncStatsQueue.isEmpty()) {
            // Works on a snapshot of the queue; children that complete after this point are
            // counted on a later call.
            Map<String, Stats>[] maps = asyncStatsQueue.toArray(new Map[asyncStatsQueue.size()]);
            for (Map<String, Stats> map : maps) {
                if (!map.isEmpty()) {
                    if (asyncStats == null)
                        asyncStats = new HashMap<String, Stats>();
                    for(Map.Entry<String, Stats> e: map.entrySet()) {
                        Stats stats = asyncStats.get(e.getKey());
                        if (stats == null) {
                            // Merging into a new Stats instead of storing the child's object means
                            // the queued stats are not changed by the merge.
                            stats = new Stats();
                            asyncStats.put(e.getKey(), stats);
                        }
                        stats.merge(e.getValue());
                    }
                }
            }
        }

        // Returns an empty map, never null, when nothing useful was queued.
        return asyncStats == null ? Collections.<String, Stats>emptyMap() : asyncStats;
    }
}
