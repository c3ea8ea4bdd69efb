/*
 * Instruments DispatcherServlet.processHandlerException. The factory extends
 * ExceptionHandlingMethodTracerFactory and supplies the Exception argument as the throwable to
 * record, so an exception that a resolver handles inside the servlet is still captured.
 */
package java.com.chronon.apm.instrument.ip.points.spring;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.ExceptionHandlingMethodTracerFactory;

/**
 * Records the exception that DispatcherServlet hands to its exception resolvers, which may handle
 * it so that it never leaves the servlet.
 */
public class SpringExceptionHandlingIP extends InstrumentationPoint {

    public SpringExceptionHandlingIP() {
        super(new ExactClassPoint("org.springframework.web.servlet.DispatcherServlet"),
                new MethodPoint("processHandlerException", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Ljava/lang/Object;Ljava/lang/Exception;)Lorg/springframework/web/servlet/ModelAndView;"),
                new Factory());
    }

    static class Factory extends ExceptionHandlingMethodTracerFactory {
        @Override
        protected Throwable getThrowable(Object[] args, String methodName) {
            // Index 3 is the Exception parameter in the descriptor above; if that descriptor
            // changes, this index must change with it.
            return (Throwable) args[3];
        }
    }
}
