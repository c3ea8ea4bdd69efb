/*
 * Records the exception passed to spray's default routing exception handler. It hooks
 * applyOrElse(Throwable, Function1) on that handler's anonymous function class, finds the current
 * transaction through TxnHolder, and sets the Throwable argument on the transaction's root; it
 * never creates a tracer.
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

import javax.annotation.Nullable;

public class Spray132ExceptionHandlerIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public Spray132ExceptionHandlerIP() {
        super(new ExactClassPoint("spray.routing.ExceptionHandler$$anonfun$default$1"),
                new MethodPoint("applyOrElse", "(Ljava/lang/Throwable;Lscala/Function1;)Ljava/lang/Object;"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // The nullTxn parameter is not used. The transaction comes from TxnHolder, and when
            // that yields null nothing is recorded.
            Transaction txn = TxnHolder.getExistingTransaction();
            if (txn != null) {
                Object exception = methodArgs[0];
                // The instanceof test also rejects a null first argument.
                if (exception instanceof Throwable) {
                    txn.getRoot().setThrowable((Throwable) exception);
                }
            }
            return null;
        }
    }
}
