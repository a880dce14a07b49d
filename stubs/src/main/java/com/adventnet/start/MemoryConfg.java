// Stand-in for the host framework's memory probe (com.adventnet.start.MemoryConfg): physical
// memory of the machine in MB, total or (with true) still free; 0 when the JVM cannot tell.
package com.adventnet.start;

import java.lang.management.ManagementFactory;

public class MemoryConfg {

    public static long getSystemRamSizeinMB() {
        return getSystemRamSizeinMB(false);
    }

    public static long getSystemRamSizeinMB(boolean freeOnly) {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (!(bean instanceof com.sun.management.OperatingSystemMXBean)) {
            return 0;
        }
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) bean;
        long bytes = freeOnly ? os.getFreeMemorySize() : os.getTotalMemorySize();
        return bytes / (1024 * 1024);
    }
}
