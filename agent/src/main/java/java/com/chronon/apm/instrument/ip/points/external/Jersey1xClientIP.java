/*
 * Marks put, get, delete and post on Jersey 1's WebResource, each given by name only with no
 * descriptor. It names traced calls by the host of the resource's URI plus the label "Jersey". The
 * host is read reflectively, and any failure falls back to "Unknown" instead of escaping getHost.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.net.URI;

public class Jersey1xClientIP extends InstrumentationPoint {
    public Jersey1xClientIP() {
        super(new ExactClassPoint("com.sun.jersey.api.client.WebResource"),
                new OrMethodPoint(
                        new MethodPoint("put"),
                        new MethodPoint("get"),
                        new MethodPoint("delete"),
                        new MethodPoint("post")),
                new JerseyTracerFactory());
    }

    static class JerseyTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            try {
                // getURI is looked up on the receiver's runtime class. A non-URI result fails the
                // cast, and a null URI makes getHost throw; both land in the catch below.
                URI uri = (URI) ReflectionUtils.invoke(thisObj, thisObj.getClass(), "getURI");
                return uri.getHost();
            } catch (Exception e) {
                e.printStackTrace();
                // The stack trace is printed, and the call is still named, with "Unknown" in place
                // of a host.
                return "Unknown";
            }
        }

        @Override
        protected String getLibrary() {
            return "Jersey";
        }
    }
}
