/*
 * Records the exception that Play passes to handleError on the root of the current transaction.
 * Because the point is marked INoThreadLocalTxnIP, Factory ignores the transaction it is given and
 * looks up the existing one from TxnHolder instead. Both newTracer and newTracerForCarrier return
 * null, so the hook captures the error and creates no tracer. getThrowable is the one place that
 * picks the argument, and HttpErrorHandlerIP overrides it.
 */
package java.com.chronon.apm.instrument.ip.points.play;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.ip.points.async.TxnCarrierFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;

import javax.annotation.Nullable;

public class ApplicationErrorHandlerIP extends ExactClassInstrumentationPoint implements INoThreadLocalTxnIP {

    public ApplicationErrorHandlerIP() {
        // The Scala trait's implementation class holds the method as a static, so the Application
        // instance arrives as an extra first argument.
        super("play.api.Application$class", new MethodPoint("handleError", "(Lplay/api/Application;Lplay/api/mvc/RequestHeader;Ljava/lang/Throwable;)Lscala/concurrent/Future;", true),
                new Factory());
    }

    static class Factory extends TxnCarrierFactory {

        @Nullable
        @Override
        public MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Object methodArg = getThrowable(methodArgs);

            // The instanceof test also screens out null, so a missing exception leaves the
            // transaction untouched.
            if (methodArg instanceof Throwable) {
                Throwable exception = (Throwable) methodArg;
                Transaction transaction = TxnHolder.getExistingTransaction();

                // With no existing transaction on this thread, the error is not recorded anywhere.
                if (transaction != null) {
                    transaction.getRoot().setThrowable(exception);
                }
            }

            return null;
        }

        protected Object getThrowable(Object[] methodArgs) {
            // Index 2 follows the descriptor: Application, RequestHeader, then Throwable.
            return methodArgs[2];
        }

        @Override
        public MethodTracer newTracerForCarrier(TxnCarrier txnCarrier, String classMethodSig) {
            return null;
        }
    }
}
