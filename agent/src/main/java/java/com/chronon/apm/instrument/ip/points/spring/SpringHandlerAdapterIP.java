/*
 * Instruments handle on Spring's AbstractHandlerMethodAdapter. Before the usual Spring tracer is
 * built, the factory takes the handler argument and asks it, by reflection, for its bean type and
 * its Method. It then names the transaction from the controller class and the method name through
 * txnName. A naming failure is only logged and does not stop the tracer from being built.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.lang.reflect.Method;

/**
 * Names the transaction after the controller class and method that Spring MVC's handler adapter
 * invokes for an annotated handler method.
 */
public class SpringHandlerAdapterIP extends InstrumentationPoint implements IErrorGeneratingIP {

    public SpringHandlerAdapterIP() {
        super(new ExactClassPoint("org.springframework.web.servlet.mvc.method.AbstractHandlerMethodAdapter"),
                new MethodPoint("handle", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Ljava/lang/Object;)Lorg/springframework/web/servlet/ModelAndView;"),
                new MyMethodTracerFactory());
    }

    private static class MyMethodTracerFactory extends SpringMethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // The handler is a HandlerMethod, which knows the controller's type and method
            Object handlerMethod = methodArgs[2];
            try {
                // getBeanType and getMethod are called by name through ReflectionUtils rather than
                // through Spring types. A handler that lacks them throws, and the catch below
                // handles it.
                Class controller = (Class) ReflectionUtils.invokePublic(handlerMethod, "getBeanType");
                Method method = (Method) ReflectionUtils.invokePublic(handlerMethod, "getMethod");
                // The bean type is used rather than the method's declaring class, so a method
                // inherited from a base controller is named after the concrete controller.
                txnName(transaction, controller, method.getName());
            } catch (Exception e) {
                // Any exception thrown while naming, including a failed cast, is logged as a
                // warning and the transaction keeps the name it had.
                Log.warn("Error naming Spring transaction", e);
            }
            // The parent factory runs after naming, whether or not naming succeeded.
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
