/*
 * Marks Spring's AsyncRestTemplate.doExecute, matched by its full JVM descriptor, and records a
 * metric name on the transaction for the asynchronous request that follows, instead of creating a
 * tracer. The nested factory overrides newTracer so that it returns null on every path. Its only
 * effect is a call to setUpcomingAsyncMetricName, made when an enclosing tracer exists and that
 * tracer is not a RestMethodTracer.
 */
package java.com.chronon.apm.instrument.ip.points.external;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.RestTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.RestMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.net.URI;

public class AsyncRestTemplateIP extends InstrumentationPoint {
    public AsyncRestTemplateIP() {
        super(new ExactClassPoint("org.springframework.web.client.AsyncRestTemplate"),
                new MethodPoint("doExecute",
                        "(Ljava/net/URI;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/AsyncRequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Lorg/springframework/util/concurrent/ListenableFuture;"),
                new SpringRestTemplateTracerFactory());
    }

    static class SpringRestTemplateTracerFactory extends RestTracerFactory {
        @Override
        protected String getHost(Object thisObj, Object[] methodArgs) {
            // The descriptor lists the URI first among doExecute's arguments, so index 0 holds the
            // request target.
            URI uri = (URI) methodArgs[0];
            return uri.getHost();
        }

        @Override
        protected String getLibrary() {
            return "SpringRestClient";
        }

        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig,
                Object thisObj, Object[] methodArgs) {
            MethodTracer currentMethodTracer = transaction.getCurrentMethodTracer();
            if (currentMethodTracer == null || currentMethodTracer instanceof RestMethodTracer) {
                // Without an enclosing tracer, or inside a REST call already, nothing is recorded.
                return null;
            }
            // No tracer is created here; only the metric name for the upcoming async call is set.
            String lib = getLibrary();
            String host = getHost(thisObj, methodArgs);
            // For example, host "orders" with library "SpringRestClient" gives
            // "Rest/orders/SpringRestClient".
            String metric = "Rest/" + host + "/" + lib;
            transaction.setUpcomingAsyncMetricName(metric);
            return null;
        }
    }
}
