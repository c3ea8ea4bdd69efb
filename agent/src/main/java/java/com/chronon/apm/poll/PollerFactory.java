/*
 * Builds the standard Poller with a fixed set of eight collectors: CPU usage, memory, GC pause,
 * thread count, class count, hardware, jar info and environment. The order given here is the order
 * in which they are polled each cycle.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.HardwareService;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.collectors.CPUUsageDataCollector;
import java.com.chronon.apm.collectors.ClassCountCollector;
import java.com.chronon.apm.collectors.GCPauseDataCollector;
import java.com.chronon.apm.collectors.HardwareCollector;
import java.com.chronon.apm.collectors.MemoryDataCollector;
import java.com.chronon.apm.collectors.ThreadCountCollector;

public class PollerFactory {

    public static Poller createPoller() {
        Poller poller = new Poller();

        poller.addDataCollectors(new CPUUsageDataCollector(),
                new MemoryDataCollector(),
                new GCPauseDataCollector(),
                new ThreadCountCollector(),
                new ClassCountCollector(),
                new HardwareCollector(HardwareService.INSTANCE),
                ServiceManager.INSTANCE.getJarInfoCollectorService(),
                ServiceManager.INSTANCE.getEnvironmentService());

        return poller;
    }
}
