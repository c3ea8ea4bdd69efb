package java.com.chronon.apm;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Scanner;

/**
 * Service to obtain data about host hardware. Caches the values.
 *
 */
public class HardwareService {
    public static final HardwareService INSTANCE = new HardwareService();
    private volatile int cpuCount;
    private volatile long ramSize;

    private HardwareService() {
    }

    public int getCpuCount() {
        // A value of 0 means not yet computed. Concurrent callers may each query the bean, but
        // they store the same value.
        if (cpuCount == 0) {
            OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
            cpuCount = mxBean.getAvailableProcessors();
        }
        return cpuCount;
    }

    public long getRam() {
        // When fetchRam returns 0 nothing is cached, so the lookup repeats on every call.
        if (ramSize == 0) {
            ramSize = fetchRam();
        }
        return ramSize;
    }

    /**
     * Gets the total physical memory from the vendor bean, falling back to /proc/meminfo.
     *
     * @return the total physical memory, or 0 if it could not be determined
     */
    private static long fetchRam() {
        Long physMem = null;
        try {
            OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
            // use reflection as these methods are not exposed by the vendors interface bean
            if (System.getProperty("java.vendor", "unknown").startsWith("IBM")) {
                physMem = getPhysicalMemoryFromBean(mxBean, "getTotalPhysicalMemory");
            } else {
                physMem = getPhysicalMemoryFromBean(mxBean, "getTotalPhysicalMemorySize");
            }
        } catch (Exception e) {
        }

        // Any reflection failure leaves physMem null and falls through to /proc/meminfo.
        if (physMem != null) {
            return physMem;
        }

        int ramSize = readRamFromFile();
        if (ramSize > 0) {
            return ramSize * 1024L;
        }
        return 0;
    }

    private static Long getPhysicalMemoryFromBean(OperatingSystemMXBean bean, String methodName) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        Method physicalMemMethod = bean.getClass().getDeclaredMethod(methodName);
        physicalMemMethod.setAccessible(true);
        return (Long) physicalMemMethod.invoke(bean);
    }

    private static int readRamFromFile() {
        try {
            // Use System file if it exists
            Scanner fileScanner;
            try {
                fileScanner = new Scanner(new FileReader("/proc/meminfo"));
            } catch (FileNotFoundException e1) {
                return 0;
            }
            int systemRAM = 0;
            while (fileScanner.hasNextLine()) {
                String line = fileScanner.nextLine();
                if (!line.contains("MemTotal:")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (parts.length > 1) {
                    // The line looks like "MemTotal:  16318412 kB", and parts[1] is the kB figure,
                    // which fetchRam turns into bytes. A value too large for an int is caught below
                    // and returns 0.
                    systemRAM = Integer.decode(parts[1]);
                    break;
                }
            }
            fileScanner.close();
            return systemRAM;
        } catch (Exception e) {
            return 0;
        }
    }
}
