/*
 * Checks how the tracer factories of three HTTP client points name external calls. Each factory
 * gets the receiver and arguments of an instrumented call and must produce a "Rest/host/library"
 * metric, taking the host from wherever that client keeps it. A second test opens a Rest tracer
 * first and expects the nested factory call to produce no tracer at all.
 */
package apm;

import org.junit.Test;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.points.external.HttpCommons4xIP;
import java.com.chronon.apm.instrument.ip.points.external.HttpURLConnectionIP;
import java.com.chronon.apm.instrument.ip.points.external.SpringRestTemplateIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.RestMethodTracer;
import java.com.chronon.apm.txn.TransactionRoot;
import java.net.URI;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * External calls are named after the host and library taken from each client's arguments, and a
 * call made within another is counted once.
 */
public class ExternalCallsTest {

    /**
     * HttpClient's HttpHost, which gives its host name.
     */
    public static class HttpHost {
        /**
         * The Commons HttpClient point reads the host only through this method, so a plain class
         * stands in for the real HttpHost.
         */
        public String getHostName() {
            return "api.example.org";
        }
    }

    /**
     * A root method trace is opened first, so the factory runs inside an active transaction as it
     * would at an instrumented call.
     */
    private static String metric(InstrumentationPoint point, Object thisObj, Object... args) {
        TransactionRoot txn = new TransactionRoot();
        txn.startMethodTrace(new MethodTracer(txn, "request"));
        MethodTracerFactory factory = point.methodTracerFactory;
        return factory.newTracer(txn, "call", thisObj, args).getMetricName();
    }

    @Test
    public void hostAndLibraryComeFromTheClientsArguments() throws Exception {
        // For HttpClient the host comes from the first argument, here "api.example.org".
        assertEquals("Rest/api.example.org/CommonsHttp", metric(new HttpCommons4xIP(), null, new HttpHost(), null, null));
        // RestTemplate's host is taken from the URI given as the first of its four arguments.
        assertEquals("Rest/svc.example.org/SpringRestClient",
                metric(new SpringRestTemplateIP(), null, new URI("http://svc.example.org/items"), null, null, null));
        // For HttpURLConnection the host comes from the receiver's URL; openConnection does not
        // connect, so no network is used.
        assertEquals("Rest/h.example.org/HttpURLConnection",
                metric(new HttpURLConnectionIP(), new URL("http://h.example.org/x").openConnection()));
    }

    @Test
    public void aCallWithinAnotherExternalCallIsNotCountedAgain() throws Exception {
        TransactionRoot txn = new TransactionRoot();
        txn.startMethodTrace(new MethodTracer(txn, "request"));
        // An open Rest tracer marks an external call already in progress.
        txn.startMethodTrace(new RestMethodTracer(txn, "outer", "Rest/api.example.org/Jersey", "api.example.org"));
        // A null tracer means the inner connection is not recorded as a second external call.
        assertNull(new HttpURLConnectionIP().methodTracerFactory.newTracer(txn, "connect",
                new URL("http://api.example.org/x").openConnection(), new Object[0]));
    }
}
