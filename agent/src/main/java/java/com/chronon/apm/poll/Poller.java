/*
 * Runs poll cycles in two steps. collectDripData has each registered collector write into a fresh
 * MetricCollection, in registration order, then lets the transaction-stats service add its data to
 * the same collection. afterDrip later gives every collector the sender service for its post-cycle
 * work. The collector list persists across cycles.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Maintains a list of {@link DataCollector} that are polled to fill a {@link MetricCollection}.
 */
public class Poller {

    /**
     * Package-private, so instances are created within this package, as PollerFactory does.
     */
    Poller() {
    }

    private final List<DataCollector> collectorList = new ArrayList<DataCollector>(2);

    public void addDataCollectors(DataCollector... collectors) {
        collectorList.addAll(Arrays.asList(collectors));
    }

    @Nonnull
    public MetricCollection collectDripData() {

        final MetricCollection metricCollection = new MetricCollection();

        for(DataCollector collector: collectorList) {
            collector.onPoll(metricCollection);
        }

        TxnStatsProcessService.INSTANCE.onDrip(metricCollection);

        return metricCollection;
    }

    /**
     * Meant to follow collectDripData; visits the collectors in the same order they were polled.
     */
    public void afterDrip(DataSenderService dataSenderService) {
        for(DataCollector dataCollector: collectorList) {
            dataCollector.afterPollCycle(dataSenderService);
        }
    }
}
