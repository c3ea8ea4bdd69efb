package java.com.chronon.apm.instrument.ip.points.restx;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.AnnotationClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.points.IErrorGeneratingIP;

/**
 * Used only for detecting RESTX resources; RestXMatcher names their routes' transactions.
 * No instrumentation of its own.
 */
public class RestXIP extends InstrumentationPoint implements IErrorGeneratingIP {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final RestXIP INSTANCE = new RestXIP();

    private RestXIP() {
        // Matches classes annotated with RestxResource. No tracer factory is passed.
        super(new AnnotationClassPoint("restx.annotations.RestxResource"), new MethodPoint("dummy"));
    }
}
