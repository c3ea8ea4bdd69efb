/*
 * Reports heap usage from the memory bean, then used, committed and maximum sizes of every memory
 * pool, then count, capacity and used bytes of each buffer pool, all as metrics under JVM/. Pool
 * metric names embed each pool's type and name, so the set of names follows the pools the running
 * JVM exposes.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.instrument.utils.ReflectionUtils;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

public class MemoryDataCollector extends DataCollector
{
    private final MemoryMXBean memoryMXBean;

    public MemoryDataCollector()
    {
        memoryMXBean = ManagementFactory.getMemoryMXBean();
    }

    @Override
    public void pollCycle()
    {
        final MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        final long heapUsed = heapMemoryUsage.getUsed();
        // MemoryUsage gives -1 for an undefined maximum, and that value is reported as is here.
        final long heapMax = heapMemoryUsage.getMax();
        final long heapCommitted = heapMemoryUsage.getCommitted();

        reportMetric("JVM/Memory/HeapCommitted", heapCommitted);
        reportMetric("JVM/Memory/HeapMax", heapMax);
        reportMetric("JVM/Memory/HeapUsed", heapUsed);

        collectMemPoolData();
        collectBufferPoolData();
    }

    private void collectMemPoolData()
    {
        final List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (final MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            processPoolBean(memoryPoolMXBean);
        }
    }

    private void collectBufferPoolData()
    {
        try {
            // Buffer pool beans are reached by reflection, so on a JVM without this class the
            // lookup throws and the catch leaves out all buffer metrics.
            final Class mxBeanCls = Class.forName("java.lang.management.BufferPoolMXBean");
            final List pools = (List) ReflectionUtils.callPublicStaticMethod(ManagementFactory.class, "getPlatformMXBeans", mxBeanCls);
            // A pool named direct yields JVM/BufferPool/direct/Count, Capacity and Used; any
            // exception ends the loop silently, keeping metrics already reported for earlier
            // pools.
            for (final Object pool : pools) {
                String name = mxBeanCls.getMethod("getName").invoke(pool).toString();

                Long count = (Long) mxBeanCls.getMethod("getCount").invoke(pool);
                Long totalCapacity = (Long) mxBeanCls.getMethod("getTotalCapacity").invoke(pool);
                Long memoryUsed = (Long) mxBeanCls.getMethod("getMemoryUsed").invoke(pool);

                reportMetric("JVM/BufferPool/" + name + "/Count", count);
                reportMetric("JVM/BufferPool/" + name + "/Capacity", totalCapacity);
                reportMetric("JVM/BufferPool/" + name + "/Used", memoryUsed);
            }
        } catch (Exception ignored) {
        }
    }

    private void processPoolBean(final MemoryPoolMXBean memPoolBean)
    {
        final String name = memPoolBean.getName();
        final String type = memPoolBean.getType() == MemoryType.HEAP ? "Heap" : "NonHeap";
        final MemoryUsage usage = memPoolBean.getUsage();
        final long used = usage.getUsed();
        final long committed = usage.getCommitted();
        final long max = usage.getMax();

        reportMetric("JVM/MemPool/" + type + '/' + name + "/Used", used);
        reportMetric("JVM/MemPool/" + type + '/' + name + "/Committed", committed);
        // The maximum is left out when it is undefined (-1) or zero.
        if (max > 0) {
            reportMetric("JVM/MemPool/" + type + '/' + name + "/Max", max);
        }
    }
}
