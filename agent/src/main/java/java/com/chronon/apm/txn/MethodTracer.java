package java.com.chronon.apm.txn;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Holds details of one execution of a traced method
 */
public class MethodTracer {

    /**
     * A transaction records at most 20 stack traces; after that it is marked as partial.
     */
    private static final int MAX_STACKTRACE_COUNT = 20;

    @CheckForNull
    private final MethodTracer parent;
    final long startTime = System.nanoTime();
    protected final Transaction transaction;

    /**
     * class, method and signature of method being traced
     */
    public final String classMethodSig;
    private long duration;
    protected long exclusiveDuration;

    private StackTraceElement[] stackTrace;
    private boolean childHasStackTrace;

    public MethodTracer(Transaction transaction, String classMethodSig) {
        this.classMethodSig = classMethodSig;
        this.transaction = transaction;
        // The parent is whichever tracer is current when this one is built, so it must be built
        // before it becomes current.
        this.parent = transaction.getCurrentMethodTracer();
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public String getMetricName() {
        return null;
    }

    @CheckForNull
    MethodTracer getParent() {
        return parent;
    }

    /**
     * The exclusive time has already been reduced by the children's durations, so adding this
     * duration gives self time. It is clamped to the range from 0 to duration, for example
     * duration 10 with children totalling 15 gives 0.
     */
    protected void finish(@Nullable Object methodReturn) {

        duration = Math.max(0, System.nanoTime() - startTime); // to avoid going -ve due to inconsistent clocks
        exclusiveDuration += duration;
        if (exclusiveDuration < 0)
            exclusiveDuration = 0;
        else if (exclusiveDuration > duration)
            exclusiveDuration = duration;

        // This runs before the parent is notified, so the parent sees childHasStackTrace when it
        // finishes.
        storeStackTrace();

        if (parent != null)
            parent.childTracerFinished(this);
    }

    /**
     * Overriding this indicates that we dont need the stack trace as the tracing is already present at some
     * other point. eg in case of AsyncTracing.
     */
    protected void storeStackTrace() {
        // A trace is taken only on a root transaction, when the tracer is slow or a child already
        // has a trace, so the chain up to a captured frame stays complete.
        if (transaction instanceof TransactionRoot && (childHasStackTrace || duration >= Transaction.StackTraceThreshold)) {
            if (transaction.stackTraceCounter < MAX_STACKTRACE_COUNT ) {
                stackTrace = Thread.currentThread().getStackTrace();
                ++transaction.stackTraceCounter;

                if (parent != null)
                    parent.childHasStackTrace = true;
            } else
                transaction.isPartialStackTrace = true;
        }
    }

    public void childTracerFinished(MethodTracer child) {
        exclusiveDuration -= child.getDuration();
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "MethodTracer{" + classMethodSig.replace('/', '.') + '}';
    }
}
