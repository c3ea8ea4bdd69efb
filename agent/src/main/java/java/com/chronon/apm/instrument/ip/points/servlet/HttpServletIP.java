/*
 * Traces the seven HTTP handler methods, doGet through doTrace, on HttpServlet's subclasses, each
 * with the request and response descriptor they share. Tracers come from
 * ServletMethodTracerFactory. service is not in the list, so this point traces the handler that a
 * request reaches rather than the dispatch.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ChildClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.tracers.ServletMethodTracerFactory;

/**
 * The handler methods of HttpServlet subclasses.
 */
public class HttpServletIP extends InstrumentationPoint implements IErrorGeneratingIP {
    /**
     * Shared by all seven handlers; an overload with other parameter types is not matched.
     */
    private static final String DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public HttpServletIP() {
        super(new ChildClassPoint("javax.servlet.http.HttpServlet", true),
                new OrMethodPoint(
                        new MethodPoint("doGet", DESC),
                        new MethodPoint("doPost", DESC),
                        new MethodPoint("doPut", DESC),
                        new MethodPoint("doDelete", DESC),
                        new MethodPoint("doHead", DESC),
                        new MethodPoint("doOptions", DESC),
                        new MethodPoint("doTrace", DESC)),
                new ServletMethodTracerFactory());
    }
}
