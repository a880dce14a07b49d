package com.calvodex.o365.server.performance.memory;

/**
 * Callback from M365MemoryWarning; both arguments are tenured-pool byte counts read at
 * notification time.
 */
interface M365MemoryListener {

    /**
     * This method is called when the application is running low in memory.
     */
    void memoryUsageLow(long usedMemory, long maxMemory);

}
