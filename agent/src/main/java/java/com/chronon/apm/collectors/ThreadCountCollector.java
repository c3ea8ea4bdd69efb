/*
 * Reports on every poll the number of daemon and non-daemon live threads, taking the non-daemon
 * count as the total minus the daemon count.
 */
package java.com.chronon.apm.collectors;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadCountCollector extends DataCollector
{
    private final ThreadMXBean threadMXBean;

    public ThreadCountCollector()
    {
        this.threadMXBean = ManagementFactory.getThreadMXBean();
    }

    @Override
    protected void pollCycle()
    {
        final int totalThreadCount = threadMXBean.getThreadCount();
        final int daemonThreadCount = threadMXBean.getDaemonThreadCount();
        int nonDaemonThreadCount = totalThreadCount - daemonThreadCount;
        // The two counts are read separately, so threads starting or ending in between can make
        // the difference negative; it is then clamped to zero.
        if (nonDaemonThreadCount < 0) {
            nonDaemonThreadCount = 0;
        }
        reportMetric("JVM/Threads/daemon", daemonThreadCount);
        reportMetric("JVM/Threads/nonDaemon", nonDaemonThreadCount);
    }
}
