package java.com.chronon.apm.collectors;

import com.sun.management.OperatingSystemMXBean;

import java.com.chronon.apm.Log;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

/**
 * Reports process CPU and GC time as a percentage of wall time across all processors, measured
 * since the previous poll.
 */
public class CPUUsageDataCollector extends DataCollector
{
    private final int processorCount;
    private long lastGcTimeMillis;
    /**
     * The last-value fields start at the readings taken when the collector is built, so the first
     * poll measures from then.
     */
    private double lastCPUTimeSeconds;
    private long lastTimestampNanos;
    private final OperatingSystemMXBean osMBean;

    public CPUUsageDataCollector()
    {
        processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        osMBean = (OperatingSystemMXBean) ManagementFactory
                .getOperatingSystemMXBean();
        lastCPUTimeSeconds = getProcessCpuTimeInSeconds();
        lastGcTimeMillis = getGCTimeInMillis();
        lastTimestampNanos = System.nanoTime();
        Log.debug(processorCount + " processor(s)");
    }

    @Override
    protected void pollCycle()
    {
        // current times
        double currentProcessTime = getProcessCpuTimeInSeconds();

        // difference from last to current
        double dCPUSeconds = currentProcessTime - lastCPUTimeSeconds;

        // point last to current
        lastCPUTimeSeconds = currentProcessTime;

        // current times
        long currentGcTime = getGCTimeInMillis();

        // difference from last to current
        long dGC = currentGcTime - lastGcTimeMillis;

        // point last to current
        lastGcTimeMillis = currentGcTime;

        // timestamp
        long now = System.nanoTime();

        // time units
        long elapsedNanos = now - lastTimestampNanos;

        // point last to current
        lastTimestampNanos = now;

        double gcUtilization = 0.0;
        double cpuUtilization = 0.0;

        // Example: 2.0 CPU seconds over 1.0 elapsed second on 4 processors gives 2.0 / (1.0 * 4) *
        // 100 = 50%.
        double elapsedTime = elapsedNanos / (double) TimeUnit.SECONDS.toNanos(1);
        // Guards the division when two polls share the same nanoTime reading.
        if (elapsedTime > 0.0) {
            // ratio of cpu time to elapsed time
            cpuUtilization = (dCPUSeconds / (elapsedTime * processorCount)) * 100.0;

            // GC time is summed over all collectors, so concurrent collectors can push this above
            // 100%.
            double dGCSeconds = dGC / (double) TimeUnit.SECONDS.toMillis(1);
            // ratio of gc time to elapsed time
            gcUtilization = (dGCSeconds / (elapsedTime * processorCount)) * 100;
        }
        reportMetric("JVM/Processor/CPU", cpuUtilization);
        reportMetric("JVM/Processor/GC", gcUtilization);
    }

    private double getProcessCpuTimeInSeconds()
    {
        return osMBean.getProcessCpuTime() / (double) TimeUnit.SECONDS.toNanos(1);
    }

    private static long getGCTimeInMillis()
    {
        long totalGCTime = 0;
        // Collectors that do not report a time return -1, which lowers the total.
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            totalGCTime += gcBean.getCollectionTime();
        }
        return totalGCTime;
    }
}
