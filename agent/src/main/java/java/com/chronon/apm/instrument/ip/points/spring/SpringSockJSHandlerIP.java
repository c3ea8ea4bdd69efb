/*
 * Marks every transaction that reaches SockJsHttpRequestHandler.handleRequest as ignored on its
 * root, at SERVLET_ANNOTATION priority. It then creates the tracer through the default
 * MethodTracerFactory behaviour.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

public class SpringSockJSHandlerIP extends ExactClassInstrumentationPoint {

    public SpringSockJSHandlerIP() {
        super("org.springframework.web.socket.sockjs.support.SockJsHttpRequestHandler",
                new MethodPoint("handleRequest"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // ignore transactions handled by the SockJS handler
            transaction.getRoot().ignore(TxnNamePriority.SERVLET_ANNOTATION);
            // The transaction must be non-null here, because getRoot is called on it without a
            // check.
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
