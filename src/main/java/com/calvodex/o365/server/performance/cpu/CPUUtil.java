/*
 * Writes a series of JVM thread dumps into a timestamped log file, each annotated with per-thread
 * CPU utilization. Constructing a CPUUtil opens the file and its writer. generateThreadDump then
 * has the nested ThreadDumpGenerator take several dumps a fixed number of seconds apart, writing
 * everything through writeLog. Finally it flushes and closes the file and returns its path. The
 * CPU figures come from JVMInfo samples of ThreadStats, and static helpers prune old dump files
 * and start the CPU monitor thread.
 */
package com.calvodex.o365.server.performance.cpu;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.performance.PerformanceUtil;
import com.calvodex.o365.server.performance.jvm.JVMInfo;
import com.calvodex.o365.server.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CPUUtil {
    public static final int DEFAULT_THREAD_DUMP_COUNT = 3;
    public static final int DEFAULT_THREAD_DUMP_INTERVAL = 5; //In Seconds.
    private String dumpFilePath = null;
    /**
     * Matches names built by getNewFileName, which hold only digits and hyphens between the prefix
     * and the .log suffix; cleanup uses it to find dump files.
     */
    public static String threadDumpRegex = "(threaddump[\\d-]+)+\\.log$";
    private PrintWriter writer = null;
    private FileOutputStream fileOutputStream = null;


    public CPUUtil(){
        initFile();
    }

    /**
     * Opens the file for overwriting and wraps it in an auto-flushing PrintWriter. On failure only
     * a log line is written: writer stays null, so writeLog drops all output, and dumpFilePath
     * stays null if the failure came before it was set.
     */
    private void initFile(){
        try {
            String fileName = getNewFileName();
            File file = FileUtil.createFile(PerformanceUtil.dumpsLocation, fileName);
            dumpFilePath = file.getAbsolutePath();
            fileOutputStream = new FileOutputStream(file,false);
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(fileOutputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(oStreamWriter);
            writer = new PrintWriter(bufferedWriter, true);
        }catch (Exception e){
            CommonConstants.logger.log(Level.INFO,"CPUUtil:: Exception creating the thread dump file");
        }
    }

    /**
     * Formats local time as yyyy-MM-dd HH:mm:ss, then strips the space and colons to leave
     * yyyy-MM-ddHHmmss, so the name fits threadDumpRegex.
     */
    private String getNewFileName(){
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        strDate = strDate.replaceAll("\\s+", "");
        strDate = strDate.replaceAll(":", "");
        return "threaddump" + strDate + ".log";
    }

    /**
     * Takes three dumps five seconds apart and closes the file in finally, even if dumping throws,
     * so one CPUUtil yields one dump file.
     */
    public String generateThreadDump(){
        try {
            generateThreadDump( DEFAULT_THREAD_DUMP_COUNT, DEFAULT_THREAD_DUMP_INTERVAL);
        }catch (Exception e ){
            CommonConstants.logger.log(Level.INFO,"Exception during generateThreadDump():: ",e);
        }finally {
            flushAndClose(writer,fileOutputStream);
        }
        return getDumpFilePath();
    }

    /**
     * Runs on the caller's thread, blocking about totalCount × interval seconds because a sleep
     * follows every dump including the last; the defaults give 3 × 5 = 15 s.
     */
    public void generateThreadDump(int totalCount, int interval)
    {
        ThreadDumpGenerator threadDumpGenerator = new ThreadDumpGenerator();
        threadDumpGenerator.dumpThread(totalCount, interval,this);
    }

    public String getDumpFilePath(){
        return dumpFilePath;
    }

    public void writeLog(String line){
        if(writer !=  null){
            writer.println(line);
        }
    }

    public static class ThreadDumpGenerator {

        /**
         * An interrupted sleep is only logged, and the loop goes on to the next dump.
         */
        public void dumpThread(int totalCount, long interval,CPUUtil instance) {

            for (int i = 0; i < totalCount; i++) {
                dumpThreadDump(i,instance);

                try {
                    Thread.sleep(interval * 1000L);
                } catch (InterruptedException e) {
                    CommonConstants.logger.log(Level.INFO, "Exception in dumpThread():: ", e);
                }
            }
        }

        /**
         * Captures all live threads with their locked monitors and synchronizers. For each thread
         * it writes a header, then its delta and total utilization and full ThreadInfo text once
         * per sample containing its id, so a thread may appear several times. Any exception ends
         * this dump quietly, and the next iteration still runs.
         */
        private void dumpThreadDump(int count,CPUUtil instance) {

            ThreadMXBean threadMxBean  = ManagementFactory.getThreadMXBean();

            try {
                JVMInfo vmInfo = new JVMInfo();
                ThreadInfo[] threadInfoArray = threadMxBean.dumpAllThreads(true, true);
                List<Map<Long, ThreadStats>> samples = vmInfo.getThreadCpuUtilizationSamples(DEFAULT_THREAD_DUMP_COUNT );
                instance.writeLog("\n\n -------------------------------------------------- Thread Dump "+ (count + 1) + " @ " + getCurrentTimestampString(true) + "-------------------------------------------------\n");

                for (ThreadInfo ti : threadInfoArray) {
                    if ((samples != null) && (!samples.isEmpty())) {
                        instance.writeLog("Thread CPU Utilization: ");
                        for (Map<Long, ThreadStats> sample : samples) {
                            if (sample.containsKey(ti.getThreadId())) {
                                ThreadStats stats = sample.get(ti.getThreadId());
                                instance.writeLog("[Delta:" + stats.getDeltaCPUUtilizationPercent() + "%,Total:" + stats.getCPUUtilizationPercent() + "%] ");
                                instance.writeLog(ti.toString());
                            }
                        }
                    }
                }

                logSortedThreadCPUUsage(samples,instance);
            }catch (Exception e){
                //suppressing exceptions
            }
        }

        /**
         * For each sample, writes every thread with non-zero delta utilization, in the order
         * JVMInfo.getSortedCpuThreadStats returns; a null list writes nothing.
         */
        private void logSortedThreadCPUUsage(List<Map<Long, ThreadStats>> samples,CPUUtil instance) throws IOException {
            if (samples != null) {
                instance.writeLog("----------Sorted Thread CPU Utilization----------");
                for (int i = 0; i < samples.size(); i++) {
                    instance.writeLog("--Sample " + (i + 1) + "--");
                    for (ThreadStats stats : JVMInfo.getSortedCpuThreadStats(samples.get(i))) {
                        double utilization = stats.getDeltaCPUUtilizationPercent();
                        if(utilization != 0){
                            instance.writeLog("Id=" + stats.getThreadId() + " \"" + stats.getThreadName() + "\": " + utilization + "%");
                        }
                    }
                }
            }
        }
        private String getCurrentTimestampString(boolean includeTime) {
            SimpleDateFormat sdfDate ;
            if(includeTime) {
                sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }else{
                sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            }
            Date now = new Date();
            return sdfDate.format(now);
        }
    }

    /**
     * Flushes the writer first so buffered text reaches the stream before the stream closes. With
     * a null writer nothing is flushed or closed.
     */
    public void flushAndClose(PrintWriter writer,FileOutputStream fileOutputStream){
        if(writer != null){
            writer.flush();
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    CommonConstants.logger.log(Level.INFO,"CPUUtil:: Exception while flushAndClose", e);
                }
            }
            writer.close();
        }
    }

    public static void cleanupOldThreadDumps() {

        // Dumps are zipped only when the deletion step, keyed on file count and modification time,
        // returns true.
        if (PerformanceUtil.deleteFilesBasedOnModifiedTime(threadDumpRegex, PerformanceUtil.dumpsLocation, PerformanceUtil.maxFileCount)){
            PerformanceUtil.zipDumps(threadDumpRegex);
        }
    }

    public static void startCPUListener() {
        // showNotification returns true, so each call starts another monitor thread.
        if (M365CPUListener.showNotification()) {
            Thread cpuThread = new Thread(new M365CPUListener());
            cpuThread.start();
        }
    }
}
