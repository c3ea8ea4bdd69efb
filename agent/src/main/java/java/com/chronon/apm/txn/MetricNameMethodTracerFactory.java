/*
 * Factory that gives every traced call a MetricMethodTracer under the one metric name fixed at
 * construction, whatever the target object or arguments.
 */
package java.com.chronon.apm.txn;

import javax.annotation.Nullable;

public class MetricNameMethodTracerFactory extends MethodTracerFactory {

    private final String metricName;

    public MetricNameMethodTracerFactory(String metricName) {
        this.metricName = metricName;
    }

    @Nullable
    @Override
    public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
        return new MetricMethodTracer(transaction, classMethodSig, metricName);
    }
}
