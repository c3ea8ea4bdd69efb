package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.INoThreadLocalTxnIP;
import java.com.chronon.apm.instrument.tracers.ServletConfigTracerFactory;

/**
 * The container's init of a filter: records the server info from the filter config, which has a
 * servlet context as a servlet config has.
 */
public class ServletFilterIP extends InstrumentationPoint implements INoThreadLocalTxnIP {

    public ServletFilterIP() {
        // Same factory as ServletInitIP. The init descriptor differs only in taking a FilterConfig
        // instead of a ServletConfig.
        super(new InterfacePoint("javax.servlet.Filter"),
                new MethodPoint("init", "(Ljavax/servlet/FilterConfig;)V"),
                new ServletConfigTracerFactory());
    }
}
