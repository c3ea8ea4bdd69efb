/*
 * Instruments service on classes matched by an interface point for javax.servlet.Servlet, in both
 * its generic and its HTTP form. The factory calls the parent servlet tracer factory and then
 * returns a ServiceTracer that keeps the response argument. When the traced call finishes, the
 * tracer reads the response status by reflection. If HttpHelper reports that status as an error,
 * the tracer flags the root of the transaction as having a response error.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.tracers.ServletMethodTracerFactory;
import java.com.chronon.apm.instrument.utils.HttpHelper;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * A servlet's service method. When it returns, an error status of the response marks the
 * transaction as having a response error.
 */
public class ServletServicePoint extends InstrumentationPoint implements IErrorGeneratingIP {

    public ServletServicePoint() {
        // Two descriptors are given so that the ServletRequest/ServletResponse form and the
        // HttpServletRequest/HttpServletResponse form both match.
        super(new InterfacePoint("javax.servlet.Servlet"),
                new MethodPoint("service", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V",
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"),
                new Factory());
    }

    static class Factory extends ServletMethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction txn, String classMethodSig, Object servletObj, Object[] argsOrNull) {
            // The tracer that the parent factory returns is not used; a ServiceTracer is returned
            // in its place.
            super.newTracer(txn, classMethodSig, servletObj, argsOrNull);
            // The response is index 1 in both descriptors, so the argument array must be present
            // and must hold both arguments.
            return new ServiceTracer(txn, classMethodSig, argsOrNull[1]);
        }
    }

    static class ServiceTracer extends MethodTracer {
        private final Object response;

        ServiceTracer(Transaction transaction, String classMethodSig, Object response) {
            super(transaction, classMethodSig);
            this.response = response;
        }

        @Override
        protected void finish(@Nullable Object methodReturn) {
            // The base finish runs before the status is read.
            super.finish(methodReturn);
            try {
                // getStatus is public on the servlet 3 response
                Integer status = (Integer) ReflectionUtils.invokePublic(response, "getStatus");
                // The status is fetched by name through ReflectionUtils rather than through a
                // servlet type. A response that has no public getStatus throws, and the catch
                // below handles it.
                if (HttpHelper.isErrorStatus(status)) {
                    transaction.getRoot().setResponseError();
                }
            } catch (Exception e) {
                Log.debug("No response status: " + e);
            }
        }
    }
}
