/*
 * When JVM memory use passes 80 percent of the maximum heap the runtime will use, this scheduled
 * task appends three timestamped lines to memOut.txt in the product log folder. The lines hold
 * that percentage, a summary of heap and non-heap usage from the memory bean, and the process and
 * system CPU load. Below the threshold it writes nothing.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class MemoryManagerTask implements Task{
	private Logger reportLogger = Logger.getLogger("ReportLogger");
	private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
	private static final OperatingSystemMXBean OS_BEAN = ManagementFactory.getOperatingSystemMXBean();
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Runtime runtime = Runtime.getRuntime();  //Runtime.getRuntime() returns current runtime
        long maxMemory = runtime.maxMemory();  //maximum memory Java virtual machine will attempt to use
        long allocatedMemory = runtime.totalMemory(); //allocated memory will be a subset of max memory
        long freeMemory = runtime.freeMemory();
        // Memory not yet allocated by the JVM counts as free. For example, max 1000 MB, allocated
        // 600 MB and 100 MB free inside it give 100 + 400 = 500 MB free and 500 MB used, which is
        // 50 percent and does not trigger logging.
        long totalfreeMemory = freeMemory + (maxMemory - allocatedMemory);
        long totalusedMemory = maxMemory - totalfreeMemory;
        float used = (Long.valueOf(totalusedMemory)).floatValue();
        float aval = (Long.valueOf(maxMemory)).floatValue();
        float usedPer =(used/aval)*100;
        if(usedPer > 80){
            reportLogger.log(Level.INFO, "Range Exceed % of Total Memory used: "+usedPer);
            // Appended in this order, each as its own line with its own timestamp.
            writeToFile(getMemoryPercent(usedPer));
            writeToFile(getMemoryUsage());
            writeToFile(getCpuUsage());
        }
    }

    private void writeToFile(String val){
        try {
            String content = new Date() + ": " + val + System.lineSeparator();
            // The true flag appends to memOut.txt rather than overwriting it, so entries build up
            // over runs; write failures are only printed.
            FileUtils.writeStringToFile(getMemOutFile(), content, Boolean.TRUE);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopTask() throws TaskExecutionException {
    }
	
	private static File getMemOutFile() {
		String memOutFile = CommonUtil.getProductLogsLocation() + File.separator + "memOut.txt";
		return new File(memOutFile);
	}
	
	private static String getMemoryPercent(float memoryPercent){
		return "Application uses "+memoryPercent+"% of java heap space.";
	}
	private static String getMemoryUsage() {
		MemoryUsage heapMemory = MEMORY_BEAN.getHeapMemoryUsage();
	    MemoryUsage nonHeapMemory = MEMORY_BEAN.getNonHeapMemoryUsage();
	    List<String> memoryUsage = new ArrayList<String>();
	    memoryUsage.add("Used Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(heapMemory.getUsed()));
	    memoryUsage.add("Max Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(heapMemory.getMax()));
	    // The ratio is passed as a fraction, so 0.8512 is printed as 85.12%.
	    memoryUsage.add("Heap memory usage percent: " + getFormattedPercent(((double) heapMemory.getUsed()) / heapMemory.getMax()));
	    memoryUsage.add("Committed Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(heapMemory.getCommitted()));
	    memoryUsage.add("Used Non-Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(nonHeapMemory.getUsed()));
	    memoryUsage.add("Committed Non-Heap memory: " + PerformanceUtil.getFormattedMemoryUnit(nonHeapMemory.getCommitted()));
	    return String.join("; ", memoryUsage);
	  }
	private static String getCpuUsage() {
		List<String> cpuLoad = new ArrayList<String>();
		cpuLoad.add("JVM CPU Load: " + getCpuLoad("getProcessCpuLoad"));
		cpuLoad.add("System CPU Load: " + getCpuLoad("getSystemCpuLoad"));
	    return String.join("; ", cpuLoad);
	  }
	/**
	 * Calls the named getter reflectively on the com.sun.management form of the platform bean. It
	 * returns "-1" when the load is negative or the reflective call fails.
	 */
	private static String getCpuLoad(String methodName) {
	    try {
	      Class<?> osBean = Class.forName("com.sun.management.OperatingSystemMXBean");
	      double cpuLoad = ((double) osBean.getMethod(methodName).invoke(OS_BEAN));
	      return cpuLoad >= 0 ? getFormattedPercent(cpuLoad) : "-1";
	    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
	      e.printStackTrace();
	    }
	    return "-1";
	  }
	private static String getFormattedPercent(double percent) {
	    // Scales a fraction to a percentage with two decimals, so 0.1234 becomes 12.34%.
	    return String.format("%.2f%%", percent * 100);
	}

}
