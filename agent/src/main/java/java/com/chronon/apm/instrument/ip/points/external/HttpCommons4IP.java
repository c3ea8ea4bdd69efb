/*
 * Marks the AbstractHttpClient.execute overload of Apache HttpClient 4 that takes an explicit
 * HttpHost, request and context. It names each traced call by that host's name plus the label
 * "CommonsHttp". The tracer itself comes from the inherited RestTracerFactory.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.utils.ReflectionUtils;

public class HttpCommons4IP extends InstrumentationPoint {
    public HttpCommons4IP() {
        super(new ExactClassPoint("org.apache.http.impl.client.AbstractHttpClient"),
                new OrMethodPoint(
                        new MethodPoint("execute",
                                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")),
                new HttpCommons4TracerFactory());
    }

    static class HttpCommons4TracerFactory extends RestTracerFactory {

        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // The descriptor fixes argument 0 as the HttpHost. Its name is read reflectively
            // through getHostName, so this code refers to no HttpClient type.
            Object httpHost = methodArgs[0];
            // A null result from getHostName passes through the String cast unchanged.
            return (String) ReflectionUtils.callPublicMethod(httpHost, "getHostName");
        }

        @Override
        protected String getLibrary() {
            return "CommonsHttp";
        }
    }
}
