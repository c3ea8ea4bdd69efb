package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * Returns a new tracer unless {@link #checkTracerInstance} accepts the current parent tracer.
 * Unlike the parent class, a missing parent tracer is also passed to the check.
 */
public abstract class CheckParentOnlyMethodTracerFactory extends CheckParentMethodTracerFactory {
    
    @Nullable
    @Override
    public MethodTracer newTracer(Transaction txn, String classMethodSig, Object invokedObjectOrNull, Object[] argsOrNull) {
        MethodTracer parent = txn.getCurrentMethodTracer();
        // parent may be null here, so checks used with this class must accept a null argument.
        if(checkTracerInstance(parent)){
            return null;
        }
        return onNewTracer(txn, classMethodSig, invokedObjectOrNull, argsOrNull);
    }
}
