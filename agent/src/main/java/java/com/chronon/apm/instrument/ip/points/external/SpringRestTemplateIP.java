/*
 * Traces RestTemplate.doExecute, matched only on that exact class and descriptor, and reports each
 * call as an external request through RestTracerFactory. This factory supplies the host, taken
 * from the call's URI, and the library label "SpringRestClient".
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.URI;

/**
 * Spring's RestTemplate, matched on doExecute, through which every request goes.
 */
public class SpringRestTemplateIP extends InstrumentationPoint {
    public SpringRestTemplateIP() {
        super(new ExactClassPoint("org.springframework.web.client.RestTemplate"),
                new MethodPoint("doExecute",
                        "(Ljava/net/URI;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/RequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Ljava/lang/Object;"),
                new SpringRestTemplateTracerFactory());
    }

    static class SpringRestTemplateTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // The URI is the first parameter of the matched descriptor; a relative URI has no
            // host, so getHost gives null.
            return ((URI) methodArgs[0]).getHost();
        }

        @Override
        protected String getLibrary() {
            return "SpringRestClient";
        }
    }
}
