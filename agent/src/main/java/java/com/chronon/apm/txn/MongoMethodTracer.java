package java.com.chronon.apm.txn;

import java.com.chronon.apm.instrument.ip.points.db.mongo.MongoMetricType;

/**
 * A MetricMethodTracer whose metric name comes from the given {@link MongoMetricType}.
 */
public class MongoMethodTracer extends MetricMethodTracer {

    /**
     * The metric name is fixed by the Mongo type when the tracer is built.
     */
    public MongoMethodTracer(Transaction transaction, String classMethodSig, MongoMetricType mongoMetricType) {
        super(transaction, classMethodSig, mongoMetricType.metricName());
    }
}
