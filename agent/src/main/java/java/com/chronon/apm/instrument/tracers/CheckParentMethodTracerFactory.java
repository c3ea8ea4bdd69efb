package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Returns a new tracer only if a parent tracer exists and {@link #checkTracerInstance} rejects it.
 */
public abstract class CheckParentMethodTracerFactory extends MethodTracerFactory {


    @Nullable
    @Override
    public MethodTracer newTracer(Transaction txn, String classMethodSig, Object invokedObjectOrNull, Object[] argsOrNull) {
        // No tracer is created for a top-level call. A null parent always yields null, and so does
        // a parent that the check accepts.
        MethodTracer parent = txn.getCurrentMethodTracer();
        if (parent != null && !checkTracerInstance(parent)) {
            return onNewTracer(txn, classMethodSig, invokedObjectOrNull, argsOrNull);
        } else {
            return null;
        }
    }

    /**
     * Returns true if no new tracer should be created under the given parent tracer.
     */
    protected abstract boolean checkTracerInstance(MethodTracer tracer);

    /**
     * May still return null, which skips tracing even after the parent check passes.
     */
    @CheckForNull
    protected abstract MethodTracer onNewTracer(Transaction txn, String classMethodSig, Object invokedObjectOrNull, Object[] argsOrNull);

}
