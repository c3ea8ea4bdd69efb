/*
 * A child transaction that runs under a TransactionRoot and defers root-level data, such as app
 * name and errors, to it through getRoot. When its tracers finish, it reports to the root's async
 * state instead of queuing itself for stats. A segment named at construction fixes that name at
 * FRAMEWORK priority and can record its elapsed time as its only metric.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class TransactionSegment extends Transaction {

    @Nonnull
    private final TransactionRoot root;

    private final boolean predeterminedSegments;

    public TransactionSegment(TransactionRoot root, @CheckForNull String predeterminedSegmentName) {
        this.root = root;
        if (predeterminedSegmentName == null) {
            predeterminedSegments = false;
        } else {
            predeterminedSegments = true;
            // FRAMEWORK priority means only a higher priority, such as USER, can rename the
            // segment.
            setName(predeterminedSegmentName, TxnNamePriority.FRAMEWORK);
        }
    }

    @Override
    public ISQLParsingManager getSqlParsingManager() {
        // Uses the shared parser directly, without the per-root cache that TransactionRoot keeps.
        return SQLParsingManager.INSTANCE;
    }

    @Override
    public TransactionRoot getRoot() {
        return root;
    }

    @Override
    void sendForDripping() { // notify the root that this segment completed
        root.getAsyncState().onChildComplete(this);
    }

    public void savePredeterminedSegmentDuration() {
        if (predeterminedSegments) {
            MethodTracer rootMethodTracer = getRootMethodTracer();
            if (rootMethodTracer != null) {
                // Elapsed nanoseconds since the root tracer started, clamped at 0.
                long predetSegDuration = Math.max(0, System.nanoTime() - rootMethodTracer.startTime);
                metricStats.clear(); // keep only the segment's own duration
                // Stored under the slash-prefixed name, so a segment named "db" records "/db".
                addMetricStat(getName(), predetSegDuration);
            }
        }
    }
}
