/*
 * Times send on exactly kafka.producer.Producer under the metric name "Kafka/send".
 * KafkaSendFactory builds on a parent-checking factory. Its checkTracerInstance reports whether a
 * given tracer is already a KafkaMethodTracer, and its onNewTracer builds a new one.
 * KafkaMethodTracer adds nothing to MetricMethodTracer except a distinct type for that check to
 * test.
 */
package java.com.chronon.apm.instrument.ip.points.kafka;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.CheckParentMethodTracerFactory;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

public class KafkaSendIP extends InstrumentationPoint {

    public KafkaSendIP() {
        super(new ExactClassPoint("kafka.producer.Producer"), new MethodPoint("send"),
                new KafkaSendFactory());
    }

    static class KafkaSendFactory extends CheckParentMethodTracerFactory {

        @Override
        protected boolean checkTracerInstance(MethodTracer currentMethodTracer) {
            // The test is against KafkaMethodTracer itself, so other metric tracers do not count
            // as a match.
            return (currentMethodTracer instanceof KafkaMethodTracer);
        }

        @Override
        protected MethodTracer onNewTracer(Transaction transaction,
                String classMethodSig, Object thisObj, Object[] methodArgs) {

            // The metric name is fixed, so every matched send call reports under the same name
            // whatever its arguments.
            return new KafkaMethodTracer(transaction, classMethodSig, "Kafka/send");
        }
    }

    static class KafkaMethodTracer extends MetricMethodTracer {

        public KafkaMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
            super(transaction, classMethodSig, metricName);
        }
    }
}
