/*
 * Traces the doFilter method of javax.servlet.Filter implementations, matched on the standard
 * request, response and chain descriptor. The constructor passes only the class point and the
 * method point, without a tracer factory.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;

/**
 * A filter's doFilter, traced within the request's transaction.
 */
public class ServletFilterDoFilterIP extends InstrumentationPoint implements IErrorGeneratingIP {

    public ServletFilterDoFilterIP() {
        super(new InterfacePoint("javax.servlet.Filter"),
                new MethodPoint("doFilter", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V"));
    }
}
