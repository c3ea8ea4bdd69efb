/*
 * Registers an instrumentation point for init(ServletConfig) on classes matched by an interface
 * point for javax.servlet.Servlet, and hands each call to a ServletConfigTracerFactory. It also
 * carries the INoThreadLocalTxnIP marker interface.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.tracers.ServletConfigTracerFactory;

/**
 * The container's init of a servlet: records the server info from the servlet config.
 */
public class ServletInitIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public ServletInitIP() {
        // The descriptor names only the one-argument init that takes a ServletConfig.
        super(new InterfacePoint("javax.servlet.Servlet"),
                new MethodPoint("init", "(Ljavax/servlet/ServletConfig;)V"),
                new ServletConfigTracerFactory());
    }
}
