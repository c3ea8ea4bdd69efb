/*
 * Marks put, get, delete and post on Jersey 2's JerseyInvocation.Builder, a nested class given by
 * its binary name with '$'. It names traced calls by the request URI's host with the label
 * "Jersey", the same label Jersey1xClientIP uses. Host lookup takes two reflective steps, and any
 * exception turns into "Unknown".
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.net.URI;

public class Jersey2xClientIP extends InstrumentationPoint {
    public Jersey2xClientIP() {
        super(new ExactClassPoint("org.glassfish.jersey.client.JerseyInvocation$Builder"),
                new OrMethodPoint(
                        new MethodPoint("put"),
                        new MethodPoint("get"),
                        new MethodPoint("delete"),
                        new MethodPoint("post")),
                new Jersey2xTracerFactory());
    }

    static class Jersey2xTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // The builder's request object carries the target URI.
            try {
                // The builder's non-public request accessor is called first, then the public
                // getUri on the object it returns; both are found by name only.
                Object request = ReflectionUtils.invokeNonPublic(thisObj, "request");
                URI uri = (URI) ReflectionUtils.invokePublic(request, "getUri");
                // A null URI makes getHost throw, which the catch turns into the "Unknown" host.
                return uri.getHost();
            } catch (Exception e) {
                e.printStackTrace();
                return "Unknown";
            }
        }

        @Override
        protected String getLibrary() {
            return "Jersey";
        }
    }
}
