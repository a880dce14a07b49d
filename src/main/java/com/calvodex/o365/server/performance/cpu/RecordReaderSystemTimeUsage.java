/*
 * Accumulates how long record processing spends in each named module and reports each module's
 * share. Per-instance start times and a current module let callers time stages in sequence.
 * setStartTime opens a module, stopLastAndStart closes it and opens the next at the same instant,
 * and setStopTime closes the last. Nanosecond totals and call counts sit in static atomic arrays
 * indexed by enum ordinal and are shared by all instances; printStats turns them into averages and
 * percentages.
 */
package com.calvodex.o365.server.performance.cpu;

import com.calvodex.o365.server.common.CommonConstants;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Level;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class RecordReaderSystemTimeUsage {
    private static AtomicLongArray atomicTotalTime = null;
    private static AtomicLongArray atomicCount = null;
    private static volatile RecordReaderSystemTimeUsage instance = null;

    /**
     * Constant order defines the array indices, so reordering constants moves each module's data
     * to another slot.
     */
    private enum Module{
        PARSELOG("PARSELOG"),
        TRYANDTRANSFORM("TRYANDTRANSFORM"),
        THREAT("THREAT"),
        INDEX("INDEX"),
        FORWARD("FORWARD"),
        ARCHIVE("ARCHIVE"),
        NOTIFICATION("NOTIFICATION");

        private static final Map<String, Module> LOOKUP = new HashMap<String, Module>();
        static {
            for (Module r: Module.values()) {
                LOOKUP.put(r.getModuleName(), r);
            }
        }
        String moduleName;
        Module(String name){
            this.moduleName = name;
        }

        private String getModuleName(){
            return this.moduleName;
        }
    }


    private long[] startTime;
    private int currentModule;

    /**
     * Only the first instance creates the shared arrays; later instances add to the same totals.
     */
    public RecordReaderSystemTimeUsage(){
        int size = RecordReaderSystemTimeUsage.Module.values().length;
        startTime = new long[size];
        if (atomicTotalTime == null) {
            atomicTotalTime = new AtomicLongArray(size);
            atomicCount = new AtomicLongArray(size);
        }
    }

    /**
     * Lazily creates a single shared instance with double-checked locking on the volatile field.
     */
    public static RecordReaderSystemTimeUsage getInstance(){
        if (instance == null) {
            synchronized (RecordReaderSystemTimeUsage.class) {
                if (instance == null) {
                    instance = new RecordReaderSystemTimeUsage();
                }
            }
        }
        return instance;
    }

    public void setStartTime(Module index) {
        try {
            currentModule = index.ordinal();
            startTime[currentModule] = System.nanoTime();
        }catch (Exception e){

        }
    }

    /**
     * One timestamp both ends the current module and starts the next, so no time between them goes
     * unattributed.
     */
    public void stopLastAndStart(Module index){
            long time = System.nanoTime();
    try {
        atomicTotalTime.addAndGet(currentModule, time - startTime[currentModule]);
        atomicCount.incrementAndGet(currentModule);
        currentModule = index.ordinal();
        startTime[currentModule] = time;
    }catch (Exception e){
        
    }
    }

    public void setStopTime()  {
        try {
            atomicTotalTime.addAndGet(currentModule, System.nanoTime() - startTime[currentModule]);
            atomicCount.incrementAndGet(currentModule);
        } catch (Exception e) {

        }
    }

    /**
     * Gives the average in milliseconds: total nanoseconds divided by count × 1,000,000. For
     * example, 6,000,000 ns over 3 calls gives 2.0, and a module never timed gives 0.
     */
    public static double getAverageTime(Integer index){
        if(atomicCount.get(index) != 0) {
            return (double) atomicTotalTime.get(index) / (atomicCount.get(index) * 1000000);
        } else return 0;
    }

    /**
     * Each entry is the module's share of the summed averages plus its total in whole
     * milliseconds; averages 2 and 6 give 25% and 75%. Returns an empty string when all averages
     * are zero or on any error.
     */
    public String printStats(){
        StringBuilder stringBuilder = new StringBuilder();
        try {
            final double[] averages = IntStream.range(0,atomicTotalTime.length()).parallel().mapToDouble(RecordReaderSystemTimeUsage::getAverageTime).toArray();

            double totalAvg = DoubleStream.of(averages).sum();

            DecimalFormat df = new DecimalFormat("#.##");

            if (totalAvg != 0) {
                stringBuilder.append("Execution time stats :: ");
                for (int i = 0; i < atomicTotalTime.length(); i++) {
                    stringBuilder.append(Module.values()[i].getModuleName()).append(": ").append(df.format(averages[i] * 100 / totalAvg)).append("% | ").append(atomicTotalTime.get(i) / 1000000).append(", ");
                }
            }
        }catch (Exception e){
            CommonConstants.logger.log(Level.INFO,"Exception during printStats():: ",e);
        }

        return stringBuilder.toString();
    }
}
