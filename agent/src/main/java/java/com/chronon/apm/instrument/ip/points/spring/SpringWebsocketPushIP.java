package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * Messages pushed from the server to the socket can happen for various reasons
 * and from various places in user code. So instrument the method that is used
 * to send messages to the socket, and name the transaction after the first
 * caller on the stack that is not JDK or Spring framework code.
 */
public class SpringWebsocketPushIP extends ExactClassInstrumentationPoint {

    public SpringWebsocketPushIP() {
        super("org.springframework.messaging.core.AbstractMessageSendingTemplate",
                new MethodPoint("convertAndSend",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/Map;Lorg/springframework/messaging/core/MessagePostProcessor;)V"),
                new Factory());
    }

    static class Factory extends SpringMethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            findName(transaction);
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }

        /**
         * Walks the current stack from the top, skipping JDK and reflection frames, and names the
         * transaction after the first non-Spring frame.
         */
        private void findName(Transaction transaction) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (stackTrace.length > 0) {
                for (StackTraceElement element : stackTrace) {
                    String className = element.getClassName();
                    if (!className.startsWith("java.")
                            && !className.startsWith("sun.reflect.")) {
                        // Spring framework frames are skipped except the samples package.
                        if (!className.startsWith("org.springframework.")) {
                            txnName(transaction, className, element.getMethodName(), " (PUSH)");
                            // Only the first matching frame is used; if none matches, the name is
                            // left unchanged.
                            return;
                        } else if (className.startsWith("org.springframework.samples.")) {
                            // Spring sample applications count as user code
                            txnName(transaction, className, element.getMethodName(), " (PUSH)");
                            return;
                        }
                    }
                }
            }
        }
    }

}
