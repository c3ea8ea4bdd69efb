/*
 * Names Spring messaging transactions after the handler that matched a message. It hooks
 * AbstractMethodMessageHandler.handleMatch, resolves the matched HandlerMethod to a Java Method by
 * reflection, and sets a "/Controller/method" name before delegating tracer creation to the parent
 * factory.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class SpringWebsocketHandlerIP extends ExactClassInstrumentationPoint {

    public SpringWebsocketHandlerIP() {
        super("org.springframework.messaging.handler.invocation.AbstractMethodMessageHandler",
                new MethodPoint("handleMatch", "(Ljava/lang/Object;Lorg/springframework/messaging/handler/HandlerMethod;Ljava/lang/String;Lorg/springframework/messaging/Message;)V"),
                new TracerFactory());
    }

    static class TracerFactory extends SpringMethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // set a more specific transaction name, with the mapped endpoint handler class Controller#methodname
            Object handlerMethod = methodArgs[1];
            try {
                // createWithResolvedBean is called reflectively first. getBridgedMethod, invoked
                // as non-public, then yields the java.lang.reflect.Method to name from.
                Object resolvedHandlerMethod = ReflectionUtils.invokePublic(handlerMethod, "createWithResolvedBean");
                Method bridgedMethod = (Method) ReflectionUtils.invokeNonPublic(resolvedHandlerMethod, "getBridgedMethod");
                String methodName = bridgedMethod.getName();
                // The declaring class of the method is used here, not the runtime class of the
                // bean as in SpringHandlerMethodInvokerIP. An inherited handler method is
                // therefore named after its superclass.
                Class controller = bridgedMethod.getDeclaringClass();
                txnName(transaction, controller, methodName);
            } catch (Exception e) {
                // Any failure in the reflection chain leaves the transaction name unchanged and
                // only prints the stack trace. The tracer is still created below.
                e.printStackTrace();
            }

            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }


}
