/*
 * Marks the connect() method of the JDK's internal HTTPS delegate connection class for tracing and
 * names each traced call by the host of the connection's URL plus the label "HttpURLConnection".
 * The constructor joins a class matcher, a method matcher and a tracer factory. The nested factory
 * only supplies the host and the label to the inherited RestTracerFactory logic.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.HttpURLConnection;

public class AbstractDelegatingHttpsUrlConnectionIP extends InstrumentationPoint {
    public AbstractDelegatingHttpsUrlConnectionIP() {
        super(
                new ExactClassPoint("sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection"),
                new OrMethodPoint(new MethodPoint("connect", "()V")),
                new HTTPUrlConnectionTracerFactory());
    }

    static class HTTPUrlConnectionTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // The receiver of the traced connect() is the connection itself, so its URL is read
            // straight from it; getHost() gives only the host part, without scheme, port or path.
            HttpURLConnection urlConnection = (HttpURLConnection) thisObj;
            return urlConnection.getURL().getHost();
        }

        @Override
        protected String getLibrary() {
            return "HttpURLConnection";
        }
    }
}
