/*
 * Reports on every poll the core count and RAM figure supplied by the given HardwareService, under
 * JVM/Hardware/Cores and JVM/Hardware/RAM.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.HardwareService;

public class HardwareCollector extends DataCollector {
    private final HardwareService hardwareService;

    public HardwareCollector(HardwareService hardwareService) {
        this.hardwareService = hardwareService;
    }

    @Override
    protected void pollCycle() {
        reportMetric("JVM/Hardware/Cores", hardwareService.getCpuCount());
        reportMetric("JVM/Hardware/RAM", hardwareService.getRam());
    }
}
