/*
 * Measures garbage-collection pauses by registering a JMX notification listener on each garbage
 * collector bean and reporting the pauses seen between polls. The first poll only attempts
 * registration; once that succeeds, each later poll copies the listeners' running maximum, count
 * and total, resets them and reports them. Every access to the accumulator is synchronized on one
 * lock. Registration is abandoned after an unsupported Java version, any failure, or repeated
 * polls with no MBean server.
 */
package java.com.chronon.apm.collectors;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.com.chronon.apm.Log;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GCPauseDataCollector extends DataCollector
{
    /**
     * Running figures in milliseconds, as GcInfo.getDuration returns them; reset zeroes them after
     * each report.
     */
    static class GCData
    {
        long maxDuraton;
        long totalDuration;
        int count;

        void reset()
        {
            maxDuraton = 0;
            count = 0;
            totalDuration = 0;
        }
    }

    /**
     * Static, so one lock guards the accumulators of every instance, although each instance has
     * its own GCData.
     */
    private static final Object SYNCOBJECT = new Object();
    private final GCData gcData;
    private volatile boolean addedGCNotification;
    private volatile boolean canAddGCNotifier;
    private volatile int addNotifierRetries;

    public GCPauseDataCollector()
    {
        gcData = new GCData();
        canAddGCNotifier = true;
    }

    @Override
    protected void pollCycle()
    {
        // Nothing is reported on a poll that attempts registration; pauses are reported from the
        // following poll on.
        if (!addedGCNotification) {
            addGCNotification();
        } else {
            long max;
            int count;
            long total;

            // Copy and reset in one critical section, so a pause the listener records cannot fall
            // between the copy and the reset and be lost.
            synchronized (SYNCOBJECT) {
                max = gcData.maxDuraton;
                count = gcData.count;
                total = gcData.totalDuration;
                gcData.reset();
            }
            reportMetric("JVM/GCPause/Max", max);
            reportMetric("JVM/GCPause/Count", count);
            reportMetric("JVM/GCPause/Total", total);
        }
    }

    /**
     * Returns false for any 1.6.0 version and for 1.7.0 below update 45; for example 1.7.0_40
     * gives false, while 1.7.0_45 and 1.8.0 versions give true.
     */
    private static boolean isJVMVersionSupported(String javaVersion)
    {
        try {
            if (javaVersion.startsWith("1.6.0")) {
                // 6 is not supported
                return false;
            } else if (javaVersion.startsWith("1.7.0")) {
                // 7 only supported from 1.7.0_45
                int underscoreIndex = javaVersion.indexOf('_');
                // A 1.7.0 version with no update suffix counts as unsupported.
                if (underscoreIndex <= 0)
                    return false;
                String updateStr = javaVersion.substring(underscoreIndex + 1);
                final Integer update = Integer.valueOf(updateStr);
                if (update < 45) {
                    return false;
                }
            }
        } catch (Throwable th) {
            // A non-numeric update part, such as 1.7.0_45-ea, makes Integer.valueOf throw, and the
            // version is then treated as supported.
            return true;
        }

        return true;
    }

    private void addGCNotification()
    {
        if (!canAddGCNotifier || addedGCNotification) {
            return;
        }

        final String javaVersion = System.getProperty("java.version");

        try {
            if (!isJVMVersionSupported(javaVersion)) {
                // Thrown so that the catch below logs the version and stops further attempts.
                throw new Exception("Incorrect JVM Version");
            }

            final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
            if (mbeanServer == null) {
                // With no server, polling keeps retrying and gives up once the count passes 15,
                // that is on the sixteenth miss.
                addNotifierRetries++;

                if (addNotifierRetries > 15) {
                    canAddGCNotifier = false;
                }
            } else {
                final List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
                // Each collector bean gets its own listener, but all share this instance's GCData,
                // so pauses from every collector merge into one max, count and total; a bean whose
                // name is not registered is skipped.
                for (GarbageCollectorMXBean gcMBean : gcMBeans) {
                    try {
                        NotificationListener listener = new MyNotificationListener(gcData);
                        NotificationFilter filter = new MyNotificationFilter();
                        mbeanServer.addNotificationListener(gcMBean.getObjectName(), listener, filter, null);
                    } catch (InstanceNotFoundException e) {
                        // ignore
                    }
                }
                addedGCNotification = true;
            }
        } catch (Throwable th) {
            // Unsupported JVM version or the listeners could not be registered
            Log.info("GC pause tracking not supported for this JVM version: " + javaVersion + " Minimum JVM version needed for GC Pause tracking: 1.7.0_45");
            // Any failure, the version check included, stops registration for good, so later polls
            // report nothing.
            canAddGCNotifier = false;
        }
    }

    private static class MyNotificationListener implements NotificationListener
    {
        private final GCData gcData;

        public MyNotificationListener(GCData gcData)
        {
            this.gcData = gcData;
        }

        @Override
        public void handleNotification(Notification notification, Object handback)
        {
            assert (notification.getType().equals(com.sun.management.GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION));

            CompositeData cd = (CompositeData) notification.getUserData();
            GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);
            GcInfo gcInfo = info.getGcInfo();

            long duration = gcInfo.getDuration();
            // Example: pauses of 12 and 30 ms since the last poll leave max 30, count 2 and total
            // 42.
            synchronized (SYNCOBJECT) {
                gcData.maxDuraton = Math.max(duration, gcData.maxDuraton);
                gcData.count += 1;
                gcData.totalDuration += duration;
            }
        }
    }

    private static class MyNotificationFilter implements NotificationFilter
    {
        @Override
        public boolean isNotificationEnabled(Notification notification)
        {
            try {
                String notificationType = notification.getType();
                return notificationType.equals(com.sun.management.GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);
            } catch (Exception e) {
                // A notification whose type cannot be read is dropped instead of reaching the
                // listener.
                return false;
            }
        }
    }
}
