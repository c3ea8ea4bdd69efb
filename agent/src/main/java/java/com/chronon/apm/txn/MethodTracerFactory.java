/*
 * Default factory that makes a plain MethodTracer for every traced call; subclasses may return
 * null to skip tracing.
 */
package java.com.chronon.apm.txn;

import javax.annotation.Nullable;

public class MethodTracerFactory {

    @Nullable
    public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
        return new MethodTracer(transaction, classMethodSig);
    }
}
