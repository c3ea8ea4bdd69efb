/*
 * Instruments execute and handlePageException on one page context class: Railo's by default, or
 * the one a subclass passes in. The factory tells the two apart by the method name inside
 * classMethodSig. execute gets a normal tracer from the base factory. handlePageException only
 * stores its Throwable argument on the transaction root and gets no tracer.
 */
package java.com.chronon.apm.instrument.ip.points.railo;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * Railo's page context executing a page, which is traced, and handling the page's exception, which
 * is recorded on the transaction.
 */
public class PageContextIP extends ExactClassInstrumentationPoint {

    public PageContextIP() {
        this("railo.runtime.PageContextImpl");
    }

    PageContextIP(String pageContextClass) {
        super(pageContextClass,
                new OrMethodPoint(new MethodPoint("execute", "(Ljava/lang/String;ZZ)V"),
                        new MethodPoint("handlePageException")),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // The name is searched with the colons around it in the signature, so it is not found
            // as part of a longer name.
            if (classMethodSig.contains(":handlePageException:")) {
                // An absent first argument, or one that is not a Throwable, records nothing.
                if (methodArgs.length > 0 && methodArgs[0] instanceof Throwable) {
                    transaction.getRoot().setThrowable((Throwable) methodArgs[0]);
                }
                return null;
            }
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
