/*
 * Default ITxnState for a transaction with no asynchronous parts: it reports the transaction's own
 * totalDuration, always counts as complete and ignores every callback, so finish drips as soon as
 * the root tracer ends.
 */
package java.com.chronon.apm.txn;

public class TxnState implements ITxnState {

    protected final Transaction transaction;

    public TxnState(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public long getDuration() {
        return transaction.totalDuration;
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onTracerFinish(MethodTracer methodTracer) {

    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void suspend() {

    }

    @Override
    public void complete() {

    }

    @Override
    public void onChildComplete(TransactionSegment segment) {

    }
}
