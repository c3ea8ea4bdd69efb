/*
 * Factory that never creates a tracer: it asks the subclass for a Throwable among the call's
 * arguments, records any it finds on the transaction root, and returns null.
 */
package java.com.chronon.apm.txn;

import javax.annotation.Nullable;

public abstract class ExceptionHandlingMethodTracerFactory extends MethodTracerFactory {

    @Nullable
    @Override
    public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {

        Throwable throwable = getThrowable(methodArgs, classMethodSig);
        if (throwable != null)
            transaction.getRoot().setThrowable(throwable);

        return null;
    }

    protected abstract Throwable getThrowable(Object[] args, String methodName);
}
