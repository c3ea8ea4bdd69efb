/*
 * Records the exception handled by spray's default exception handler. It hooks apply on a nested
 * anonymous function inside that handler and sets the exception on the root of the transaction
 * found through TxnHolder. Unlike Spray132ExceptionHandlerIP, which takes the Throwable from the
 * method argument, this class reads it from a field captured by the closure.
 */
package java.com.chronon.apm.instrument.ip.points.spray;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;
import java.com.chronon.apm.utils.ReflectionUtils;

import javax.annotation.Nullable;

public class SprayExceptionHandlerIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public SprayExceptionHandlerIP() {
        super(new ExactClassPoint("spray.routing.ExceptionHandler$$anonfun$default$1$$anonfun$applyOrElse$3"),
                new MethodPoint("apply"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Transaction txn = TxnHolder.getExistingTransaction();
            if (txn != null) {
                // The exception is read reflectively from the closure field e$1. A null or
                // non-Throwable value fails the check below, and then nothing is recorded.
                Object exception = ReflectionUtils.fetchRestrictedField(thisObj, "e$1");
                if (exception instanceof Throwable) {
                    txn.getRoot().setThrowable((Throwable) exception);
                }
            }
            return null;
        }
    }
}
