/*
 * Names Spring MVC transactions after the controller class and handler method. The hook is
 * HandlerMethodInvoker.invokeHandlerMethod, and the naming happens before tracer creation is
 * handed to the parent factory.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.lang.reflect.Method;

public class SpringHandlerMethodInvokerIP extends InstrumentationPoint {

    public SpringHandlerMethodInvokerIP() {
        super(new ExactClassPoint("org.springframework.web.bind.annotation.support.HandlerMethodInvoker"),
                new MethodPoint("invokeHandlerMethod", "(Ljava/lang/reflect/Method;Ljava/lang/Object;Lorg/springframework/web/context/request/NativeWebRequest;Lorg/springframework/ui/ExtendedModelMap;)Ljava/lang/Object;"),
                new MyMethodTracerFactory());
    }

    private static class MyMethodTracerFactory extends SpringMethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // set a more specific transaction name
            String methodName = ((Method) methodArgs[0]).getName();
            // Argument 0 is the reflected handler Method and argument 1 is the handler object. The
            // runtime class is used, so a CGLIB proxy name is trimmed by txnName. For example,
            // OrderController with method list gives "/OrderController/list".
            Class controller = methodArgs[1].getClass();
            txnName(transaction, controller, methodName);
            // The name is set first, so the parent factory runs with the renamed transaction.
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }

}
