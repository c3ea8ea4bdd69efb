package java.com.chronon.apm.txn;

/**
 *
 * Holds transaction state. An extension point that enables the
 * {@link TransactionSegment} and {@link TransactionRoot} to behave differently when dealing with regular
 * synchronous transactions and async calls. (See {@link AsyncTxnState} for more information.)
 *
 */
public interface ITxnState {

    /**
     * These callbacks let sync and async transactions differ in duration, completion and handling
     * of child segments.
     */
    long getDuration();

    void onError(Throwable e);

    void onTracerFinish(MethodTracer tracer);

    boolean isComplete();

    void suspend();

    void complete();

    void onChildComplete(TransactionSegment segment);
}
