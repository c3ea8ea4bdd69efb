/*
 * Names the transaction of a Railo or Lucee request after its servlet path before the request is
 * traced. serviceCFML on either engine class receives the servlet, request and response. The
 * factory reads the path from the request, the second argument, sets it as a framework-priority
 * name, and then lets the base factory create the tracer.
 */
package java.com.chronon.apm.instrument.ip.points.railo;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

/**
 * The Railo or Lucee CFML engine serving a request: the transaction is named after the requested
 * page, such as "/index.cfm".
 */
public class CFEngineIP extends InstrumentationPoint implements IErrorGeneratingIP {

    public CFEngineIP() {
        super(OrClassPoint.forExactClassPoints("railo.runtime.engine.CFMLEngineImpl", "lucee.runtime.engine.CFMLEngineImpl"),
                new MethodPoint("serviceCFML", "(Ljavax/servlet/http/HttpServlet;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"),
                new Factory());
    }

    static class Factory extends MethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            try {
                // The request is reached by reflection, not a typed call; an exception from the
                // call or from the cast leaves the earlier name in place.
                String page = (String) ReflectionUtils.invokePublic(methodArgs[1], "getServletPath");
                if (page != null && !page.isEmpty()) {
                    transaction.setName(page, TxnNamePriority.FRAMEWORK);
                }
            } catch (Exception e) {
                // the servlet's name stays
            }
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
