/*
 * MethodTracer that, once timing is done, gives subclasses a hook and then records its exclusive
 * duration under its metric name on the transaction.
 */
package java.com.chronon.apm.txn;

/**
 * an extension of MethodTracer that adds a metric to the transaction on {@link #finish(Object)}
 */
public class MetricMethodTracer extends MethodTracer {

    private String metricName;

    public MetricMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
        super(transaction, classMethodSig);
        this.metricName = metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getMetricName() {
        return metricName;
    }

    @Override
    protected void finish(Object methodReturn) {
        super.finish(methodReturn);
        // onFinish runs after timing and before the stat is added, so a subclass can still change
        // the metric name, as SQLStatementMethodTracer does.
        onFinish(methodReturn);
        transaction.addMetricStat(metricName, exclusiveDuration);
    }

    protected void onFinish(Object methodReturn) {
    }
}
