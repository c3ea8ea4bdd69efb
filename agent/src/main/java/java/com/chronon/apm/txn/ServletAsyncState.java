package java.com.chronon.apm.txn;

import java.com.chronon.apm.Log;
import java.lang.reflect.Method;

public class ServletAsyncState extends AsyncTxnState {

    /**
     * The request attribute that holds the transaction of a suspended request.
     */
    public static final String TXN_ATTRIBUTE = "dripstat.txn";

    private volatile State state;

    private volatile ServletAsyncTracer tracer;

    private static class ServletAsyncTracer extends MetricMethodTracer {

        public ServletAsyncTracer(Transaction transaction, String classMethodSig, String metricName) {
            super(transaction, classMethodSig, metricName);
        }

        public void finishTracing() {
            finish(null);
        }

        @Override
        protected void storeStackTrace() {
            // stack trace collection is suppressed for the async tracer
        }
    }

    private enum State {
        Suspend, Running, Resuming
    }

    public ServletAsyncState(TransactionRoot transaction, Object request) {
        super(transaction);
        setRequestAttribue(request, transaction);
    }

    private static void setRequestAttribue(Object request, Transaction transaction) {
        try {
            // The method is looked up by reflection, so any request type with setAttribute(String,
            // Object) works; failures are logged and ignored.
            final Method method = request.getClass().getMethod("setAttribute", String.class, Object.class);
            method.setAccessible(true);

            method.invoke(request, TXN_ATTRIBUTE, transaction);

        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * While suspended, the async tracer's time is added to the root's total.
     */
    @Override
    public long getDuration() {
        if (tracer != null)
            return super.transaction.totalDuration + tracer.getDuration();
        else
            return super.transaction.totalDuration;
    }

    @Override
    public void onError(Throwable throwable) {
        if (throwable != null)
            transaction.getRoot().setThrowable(throwable);
    }

    @Override
    public void onTracerFinish(MethodTracer methodTracer) {
        // The async tracer is started only when the root method ends while the request is
        // suspended.
        if (transaction.getRootMethodTracer() == methodTracer && state == State.Suspend) {
            tracer = new ServletAsyncTracer(transaction, "HttpServlet:async:()V", "SAsync/all");
        }
    }

    @Override
    public boolean isComplete() {
        // Only the Running state, set by complete, counts as complete; a state that was never set
        // is incomplete.
        return state == State.Running;
    }

    @Override
    public void suspend() {
        state = State.Suspend;
    }

    /**
     * The new segment becomes the current thread's transaction, and the request attribute is
     * cleared to null.
     */
    public TransactionSegment resume(Object request) {
        state = State.Resuming;

        final TransactionSegment childTxn = createChild(transaction, null);
        TxnHolder.setTxn(childTxn);
        setRequestAttribue(request, null);

        return childTxn;
    }

    @Override
    public void complete() {

        // This guard lets the transaction be sent only once; after the first call the state is
        // Running and later calls do nothing. Without the async tracer the root method has not
        // ended yet, and its end sends the transaction, as it is now complete.
        if (state == State.Suspend || state == State.Resuming) {

            state = State.Running;

            if (tracer != null) {
                tracer.finishTracing();
                transaction.addMethodTracer(this, tracer);
                transaction.sendForDripping();
            }
        }
    }
}
