/*
 * Names Redis metrics after the command a Jedis Connection sends: on each sendCommand call it
 * either renames the RedisTracer that is already the transaction's current tracer, or opens a new
 * RedisTracer when the current tracer is anything else.
 */
package java.com.chronon.apm.instrument.ip.points.db.redis;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

import javax.annotation.Nullable;

public class JedisConnectionIP extends ExactClassInstrumentationPoint {

    public JedisConnectionIP() {
        super("redis.clients.jedis.Connection",
                new MethodPoint("sendCommand"),
                new MyTracerFactory()
        );
    }

    static class MyTracerFactory extends MethodTracerFactory {
        @Override
        @Nullable
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            MethodTracer currentMethodTracer = transaction.getCurrentMethodTracer();

            // Precondition: sendCommand has a non-null first argument; for example, one whose
            // toString is GET gives the metric Redis/GET.
            Object command = methodArgs[0];
            String metric = "Redis/" + command.toString();
            if (currentMethodTracer instanceof SpringRedisIP.RedisTracer) {
                // update redis tracer
                ((SpringRedisIP.RedisTracer) currentMethodTracer).setMetricName(metric);
                // Null means no extra tracer, so the call is timed once, by the enclosing tracer,
                // which now carries the command-specific name.
                return null;
            } else {
                return new SpringRedisIP.RedisTracer(transaction, classMethodSig, metric);
            }
        }
    }
}
