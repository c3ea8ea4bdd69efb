/*
 * Marks connect() on classes matched as children of java.net.HttpURLConnection and names each
 * traced call by the host of the connection URL plus the label "HttpURLConnection". Its nested
 * factory has the same host logic and label as the one in AbstractDelegatingHttpsUrlConnectionIP.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ChildClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.net.HttpURLConnection;

public class HttpURLConnectionIP extends InstrumentationPoint {
    public HttpURLConnectionIP() {
        super(new ChildClassPoint("java.net.HttpURLConnection", false),
                new OrMethodPoint(new MethodPoint("connect", "()V")),
                new HTTPUrlConnectionTracerFactory());
    }

    static class HTTPUrlConnectionTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            HttpURLConnection urlConnection = (HttpURLConnection) thisObj;
            // getHost() yields only the host part of the connection's URL, without scheme, port or
            // path.
            return urlConnection.getURL().getHost();
        }

        @Override
        protected String getLibrary() {
            return "HttpURLConnection";
        }
    }
}
