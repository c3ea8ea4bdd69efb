/*
 * Instruments invoke on XFire's AbstractInvoker. The factory uses the txnName helper of
 * SpringMethodTracerFactory to name the transaction from the reflected Method passed as the first
 * argument, using its declaring class and its name. It then builds the tracer through the parent
 * factory.
 */
package java.com.chronon.apm.instrument.ip.points.xfire;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * XFire's service invoker calling a service method: the transaction is named "/Service/method".
 */
public class XfireServiceInvokerIP extends ExactClassInstrumentationPoint implements IErrorGeneratingIP {

    public XfireServiceInvokerIP() {
        super("org.codehaus.xfire.service.invoker.AbstractInvoker",
                new MethodPoint("invoke", "(Ljava/lang/reflect/Method;[Ljava/lang/Object;Lorg/codehaus/xfire/MessageContext;)Ljava/lang/Object;"),
                new Factory());
    }

    static class Factory extends SpringMethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // There is no catch here, so a first argument that is missing or is not a Method
            // throws out of newTracer.
            Method method = (Method) methodArgs[0];
            // getDeclaringClass gives the class that declares the method, which can be an
            // interface or a superclass rather than the service implementation.
            txnName(transaction, method.getDeclaringClass(), method.getName());
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
