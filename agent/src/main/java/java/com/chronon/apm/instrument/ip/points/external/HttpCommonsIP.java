/*
 * Marks three groups of methods on Commons HttpClient 3's HttpMethodBase: execute with state and
 * connection, both getResponseBody overloads, and releaseConnection. Unlike the other external
 * points here, its factory extends the plain MethodTracerFactory. Its newTracer passes every
 * argument straight to the superclass, so no host or library label is extracted and tracers come
 * from the generic path.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class HttpCommonsIP extends InstrumentationPoint {
    public HttpCommonsIP() {
        super(new ExactClassPoint("org.apache.commons.httpclient.HttpMethodBase"),
                new OrMethodPoint(
                        new MethodPoint("execute",
                                "(Lorg/apache/commons/httpclient/HttpState;Lorg/apache/commons/httpclient/HttpConnection;)I"),
                        new MethodPoint("getResponseBody", new String[]{"()[B", "(I)[B"}),
                        new MethodPoint("releaseConnection", "()V")),
                new HttpCommonsTracerFactory());
    }

    static class HttpCommonsTracerFactory extends MethodTracerFactory {
        @Override
        @Nullable
        public MethodTracer newTracer(Transaction transaction, String classMethodSig,
                Object thisObj, Object[] methodArgs) {
            return super.newTracer(transaction, classMethodSig, thisObj, methodArgs);
        }
    }
}
