/*
 * Names the current transaction after the Grails controller and action when executeAction runs on
 * exactly AbstractGrailsControllerHelper. GrailsTracerFactory reads both names from the web
 * request argument by reflection and sets the name with framework priority. It then lets the base
 * factory create the tracer as usual. The point is also marked as error-generating.
 */
package java.com.chronon.apm.instrument.ip.points.grails;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnNamePriority;

import javax.annotation.Nullable;

public class GrailsIP extends InstrumentationPoint implements IErrorGeneratingIP {

    public GrailsIP() {
        super(new ExactClassPoint("org.codehaus.groovy.grails.web.servlet.mvc.AbstractGrailsControllerHelper"),
                new MethodPoint("executeAction", "(Lgroovy/lang/GroovyObject;Ljava/lang/String;Ljava/lang/String;Lorg/codehaus/groovy/grails/web/servlet/mvc/GrailsWebRequest;Ljava/util/Map;)Lorg/springframework/web/servlet/ModelAndView;"),
                new GrailsTracerFactory());
    }

    static class GrailsTracerFactory extends MethodTracerFactory {

        @Nullable
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Index 3 follows the descriptor: a GroovyObject, two Strings, then the
            // GrailsWebRequest, then a Map.
            Object webRequest = methodArgs[3]; //GrailsWebRequest

            try {
                String controller = (String) ReflectionUtils.invoke(webRequest, webRequest.getClass(), "getControllerName");
                String action = (String) ReflectionUtils.invoke(webRequest, webRequest.getClass(), "getActionName");
                // For example controller "book" and action "show" give "book/show"; a null name
                // becomes the text "null".
                String txName = controller + '/' + action;

                transaction.setName(txName, TxnNamePriority.FRAMEWORK);
            } catch (Exception e) {
                //Do nothing
            }

            // A failure in the block above leaves the name unchanged, and the tracer is still
            // created.
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
