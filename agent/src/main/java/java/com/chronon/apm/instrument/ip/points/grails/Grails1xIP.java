/*
 * Names the current transaction after the Grails controller and action when handleURI runs on a
 * class implementing the older GrailsControllerHelper interface. Grails1xTracerFactory reads both
 * names from the request argument by reflection and sets the name with framework priority. It then
 * hands off to the base factory, which creates the tracer as usual. The point is also marked as
 * error-generating.
 */
package java.com.chronon.apm.instrument.ip.points.grails;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

public class Grails1xIP extends InstrumentationPoint implements IErrorGeneratingIP {

    /**
     * Targets the classes that implement the older controller helper interface, where handleURI
     * takes the GrailsWebRequest as its second argument.
     */
    public Grails1xIP() {
        super(new InterfacePoint("org.codehaus.groovy.grails.web.servlet.mvc.GrailsControllerHelper"),
                new MethodPoint("handleURI", "(Ljava/lang/String;Lorg/codehaus/groovy/grails/web/servlet/mvc/GrailsWebRequest;)Lorg/springframework/web/servlet/ModelAndView;"),
                new Grails1xTracerFactory());
    }

    static class Grails1xTracerFactory extends MethodTracerFactory {

        @Nullable
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Index 1 follows the descriptor: argument 0 is the URI String and argument 1 is the
            // web request.
            Object webRequest = methodArgs[1]; //GrailsWebRequest

            try {
                String controller = (String) ReflectionUtils.invoke(webRequest, webRequest.getClass(), "getControllerName");
                String action = (String) ReflectionUtils.invoke(webRequest, webRequest.getClass(), "getActionName");
                // For example controller "book" and action "list" give "book/list"; a null name
                // shows up as the text "null" through string concatenation.
                String txName = controller + '/' + action;

                transaction.setName(txName, TxnNamePriority.FRAMEWORK);
            } catch (Exception e) {
                //Do nothing
            }

            // Any reflection failure, including a null request, a missing method or a failed cast,
            // leaves the name unchanged, but the tracer is still created here.
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
