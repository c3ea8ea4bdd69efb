/*
 * Marks Resty's doGET and doPOSTOrPUT, each matched by its full JVM descriptor, and names traced
 * calls by the host of their URI argument plus the label "Resty". The tracer itself comes from the
 * inherited RestTracerFactory.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.URI;

public class RestyIP extends InstrumentationPoint {
    public RestyIP() {
        super(new ExactClassPoint("us.monoid.web.Resty"),
                new OrMethodPoint(
                        new MethodPoint("doGET",
                                "(Ljava/net/URI;Lus/monoid/web/AbstractResource;)Lus/monoid/web/AbstractResource;"),
                        new MethodPoint("doPOSTOrPUT",
                                "(Ljava/net/URI;Lus/monoid/web/AbstractContent;Lus/monoid/web/AbstractResource;)Lus/monoid/web/AbstractResource;")),
                new RestyTracerFactory());
    }

    static class RestyTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // Both descriptors put the URI first, so index 0 serves either method. Unlike the
            // Jersey and RESTEasy factories, there is no catch here, so an exception from the cast
            // or from getHost leaves this method.
            return ((URI) methodArgs[0]).getHost();
        }

        @Override
        protected String getLibrary() {
            return "Resty";
        }
    }
}
