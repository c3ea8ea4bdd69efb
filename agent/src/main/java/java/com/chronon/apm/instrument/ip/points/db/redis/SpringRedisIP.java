/*
 * Times Spring Data Redis work by hooking the RedisTemplate execute overload that takes a
 * RedisCallback and two booleans, and hosts the RedisFactory and RedisTracer types that the other
 * Redis points reuse.
 */
package java.com.chronon.apm.instrument.ip.points.db.redis;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentOnlyMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class SpringRedisIP extends InstrumentationPoint {

    public SpringRedisIP() {
        super(new ExactClassPoint("org.springframework.data.redis.core.RedisTemplate"),
                new MethodPoint("execute",
                        "(Lorg/springframework/data/redis/core/RedisCallback;ZZ)Ljava/lang/Object;"),
                new RedisFactory()
        );
    }

    static class RedisFactory extends CheckParentOnlyMethodTracerFactory {
        @Override
        protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
            // Recognises an enclosing Redis tracer by type alone, so a RedisTracer opened by any
            // of the Redis points counts, whatever its current metric name.
            return currentMethodTracer instanceof RedisTracer;
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Every new tracer starts as Redis/Other; JedisConnectionIP may later rename it to the
            // command that is sent.
            return new RedisTracer(transaction, classMethodSig, "Redis/Other");
        }
    }

    static class RedisTracer extends MetricMethodTracer {

        public RedisTracer(Transaction transaction, String classMethodSig, String metricName) {
            super(transaction, classMethodSig, metricName);
        }
    }

}
