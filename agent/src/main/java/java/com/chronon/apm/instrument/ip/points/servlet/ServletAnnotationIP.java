package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;
import java.com.chronon.apm.instrument.tracers.ServletMethodTracerFactory;

/**
 * Used only for detecting servlets annotated with WebServlet; ServletMatcher names their
 * transactions. No instrumentation of its own.
 */
public class ServletAnnotationIP extends InstrumentationPoint implements IErrorGeneratingIP {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final ServletAnnotationIP INSTANCE = new ServletAnnotationIP();

    private ServletAnnotationIP() {
        // Unlike RestXIP, a ServletMethodTracerFactory is passed alongside the dummy method point.
        super(new AnnotationClassPoint("javax.servlet.annotation.WebServlet"), new MethodPoint("dummy"),
                new ServletMethodTracerFactory());
    }
}
