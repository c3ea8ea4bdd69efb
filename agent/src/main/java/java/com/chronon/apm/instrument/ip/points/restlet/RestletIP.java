/*
 * Names a Restlet transaction from the server resource's class and the call's HTTP method, then
 * traces handle(). The factory asks the resource for getMethod by reflection and passes the class
 * and that text to txnName, inherited from SpringMethodTracerFactory. The base factory then
 * creates the tracer.
 */
package java.com.chronon.apm.instrument.ip.points.restlet;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.ip.points.spring.SpringMethodTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

/**
 * A Restlet server resource handling a call: the transaction is named after the resource class and
 * the call's method, "/Resource/GET".
 */
public class RestletIP extends ExactClassInstrumentationPoint implements IErrorGeneratingIP {

    public RestletIP() {
        super("org.restlet.resource.ServerResource",
                new MethodPoint("handle", "()Lorg/restlet/representation/Representation;"),
                new Factory());
    }

    static class Factory extends SpringMethodTracerFactory {
        @Override
        public @Nullable MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            String method;
            try {
                // String.valueOf gives "null" for a null result, so only an exception from the
                // call selects the fallback "handle".
                method = String.valueOf(ReflectionUtils.invokePublic(thisObj, "getMethod"));
            } catch (Exception e) {
                method = "handle";
            }
            // The concrete resource class is used, not ServerResource, so each resource subclass
            // gets its own name.
            txnName(transaction, thisObj.getClass(), method);
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
