/*
 * Marks put, get, delete and post on RESTEasy's ClientInvocationBuilder and names traced calls by
 * the target URI's host with the label "Resteasy". Host extraction takes two reflective steps: the
 * builder's non-public getInvocation, then the invocation's public getUri. Any exception along the
 * way yields "Unknown" rather than leaving getHost.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.net.URI;

public class RestEasyClient extends InstrumentationPoint {
    public RestEasyClient() {
        super(new ExactClassPoint(
                "org.jboss.resteasy.client.jaxrs.internal.ClientInvocationBuilder"),
                new OrMethodPoint(
                        new MethodPoint("put"),
                        new MethodPoint("get"),
                        new MethodPoint("delete"),
                        new MethodPoint("post")),
                new ResteasyTracerFactory());
    }

    static class ResteasyTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            try {
                // Both methods are found by name, so a failed cast to URI or a null URI ends in
                // the catch below.
                Object clientInvocation = ReflectionUtils.invokeNonPublic(thisObj, "getInvocation");
                URI uri = (URI) ReflectionUtils.invokePublic(clientInvocation, "getUri");
                return uri.getHost();
            } catch (Exception e) {
                e.printStackTrace();
                // After the stack trace is printed, the call is named with the placeholder host
                // "Unknown".
                return "Unknown";
            }
        }

        @Override
        protected String getLibrary() {
            return "Resteasy";
        }
    }
}
