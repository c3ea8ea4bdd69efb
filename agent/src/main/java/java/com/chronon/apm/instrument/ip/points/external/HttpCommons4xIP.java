package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ChildClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;

/**
 * Covers Apache HttpClient 4.3 and later, whose closeable clients execute every request through
 * doExecute with the target HttpHost first.
 */
public class HttpCommons4xIP extends InstrumentationPoint {
    public HttpCommons4xIP() {
        // Subclasses of CloseableHttpClient are matched because the concrete clients implement
        // doExecute. The tracer factory is shared with HttpCommons4IP.
        super(new ChildClassPoint("org.apache.http.impl.client.CloseableHttpClient", true),
                new MethodPoint("doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;"),
                new HttpCommons4IP.HttpCommons4TracerFactory());
    }
}
