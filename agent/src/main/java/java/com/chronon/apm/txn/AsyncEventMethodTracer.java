package java.com.chronon.apm.txn;

/**
 * A tracer for async event methods that never records a stack trace.
 */
public class AsyncEventMethodTracer extends MethodTracer {

    public AsyncEventMethodTracer(Transaction transaction, String classMethodSig) {
        super(transaction, classMethodSig);
    }

    /**
     * Stack traces are not collected for async event tracers.
     */
    @Override
    protected void storeStackTrace() {
    }
}
