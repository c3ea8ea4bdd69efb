/*
 * Tracks servlet 3 async requests without producing tracers of its own. It matches startAsync,
 * with any descriptor, on ServletRequest, and complete() on AsyncContext; the factory tells them
 * apart by the name in classMethodSig. startAsync suspends the thread's current transaction
 * through AsyncHelper. complete, which may run on another thread, completes the suspended
 * transaction that it finds through the request.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;

import javax.annotation.Nullable;

/**
 * Servlet 3 async requests: a request's startAsync suspends its transaction, and complete on the
 * container's async context, on whatever thread, completes it.
 */
public class ServletAsyncIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public ServletAsyncIP() {
        super(new OrClassPoint(new InterfacePoint("javax.servlet.ServletRequest"),
                        new InterfacePoint("javax.servlet.AsyncContext")),
                new OrMethodPoint(new MethodPoint("startAsync"), new MethodPoint("complete", "()V")),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction nullTxn, String classMethodSig, Object thisObj, Object[] methodArgs) {
            if (classMethodSig.contains(":complete:")) {
                // Only async contexts that carry the DSAsyncContext marker are completed; others
                // pass through untouched.
                if (thisObj instanceof DSAsyncContext) {
                    AsyncHelper.complete(thisObj);
                }
            } else {
                Transaction txn = TxnHolder.getExistingTransaction();
                // A startAsync on a thread with no transaction is ignored.
                if (txn != null) {
                    AsyncHelper.startAsync(txn, thisObj);
                }
            }
            // Null is returned on both paths, so these calls are never traced themselves.
            return null;
        }
    }
}
