/*
 * Exposes one shared instance whose class point matches types annotated with javax.ws.rs.Path.
 */
package java.com.chronon.apm.instrument.ip.points.jaxrs;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;

/**
 * Used only for detecting JAX-RS classes annotated with @Path.
 * No instrumentation.
 */
public class JaxRSIP extends InstrumentationPoint implements IErrorGeneratingIP {

    public static final JaxRSIP INSTANCE = new JaxRSIP();

    /**
     * The private constructor keeps INSTANCE the only instance; it passes a class point and a
     * method point but no tracer factory.
     */
    private JaxRSIP() {
        super(new AnnotationClassPoint("javax.ws.rs.Path"), new MethodPoint("dummy"));
    }
}
