/*
 * Base for metric collectors: onPoll lends the given collection to the subclass's pollCycle, and
 * each reportMetric call made there adds one MetricData entry to it.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.poll.MetricData;

public abstract class DataCollector
{
    private MetricCollection currentCollection;

    public void onPoll(final MetricCollection metricCollection)
    {
        // The collection is only available to reportMetric during pollCycle
        currentCollection = metricCollection;
        pollCycle();
        currentCollection = null;
    }

    protected abstract void pollCycle();

    public boolean afterPollCycle(DataSenderService dataSenderService)
    {
        return true;
    }

    /**
     * Valid only while pollCycle runs from onPoll; at any other time the collection is null and
     * this call throws NullPointerException.
     */
    void reportMetric(final String metricName, final Number value)
    {
        currentCollection.addMetric(new MetricData(metricName, value));
    }
}
