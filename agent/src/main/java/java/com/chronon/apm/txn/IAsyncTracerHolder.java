package java.com.chronon.apm.txn;

/**
 * Holds a {@link MethodTracer} and is notified when the root tracer has finished.
 */
public interface IAsyncTracerHolder {
    /**
     * Called when the root tracer has finished.
     */
    void onRootTracerFinished();

    MethodTracer getTracer();
}
