package java.com.chronon.apm.txn;

/**
 * a MetricMethodTracer that keeps the host for which this rest call was made.
 */
public class RestMethodTracer extends MetricMethodTracer {

    private final String host;

    /**
     * The host is kept alongside the metric name.
     */
    public RestMethodTracer(Transaction transaction, String classMethodSig, String metricName, String host) {
        super(transaction, classMethodSig, metricName);
        this.host = host;
    }

    public String getHostName() {
        return host;
    }
}
