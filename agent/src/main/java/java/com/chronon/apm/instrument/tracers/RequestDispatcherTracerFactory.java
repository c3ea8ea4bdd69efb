/*
 * Creates a tracer for a dispatched request only when the transaction has no root tracer yet.
 * AsyncHelper may first replace that transaction, based on the first argument.
 */
package java.com.chronon.apm.instrument.tracers;

import java.com.chronon.apm.instrument.ip.points.servlet.AsyncHelper;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class RequestDispatcherTracerFactory extends MethodTracerFactory {

    @Nullable
    @Override
    public MethodTracer newTracer(Transaction txn, String classMethodSig, Object invokedObject, Object[] argsOrNull) {

        // argsOrNull must be non-null and non-empty. The returned transaction replaces txn for
        // every later step.
        txn = AsyncHelper.checkTxnAsyncDispatchStatus(txn,argsOrNull[0]);

        // An existing root tracer yields null; otherwise the default factory decides.
        if(txn.getRootMethodTracer() != null){
            return null;
        }

        return super.newTracer(txn,classMethodSig,invokedObject,argsOrNull);

    }
}
