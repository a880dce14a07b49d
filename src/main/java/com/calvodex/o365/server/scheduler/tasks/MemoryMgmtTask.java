/*
 * Scheduled task that logs JVM heap usage and GC details on every run, and logs disk space of the
 * root filesystem at most once every six hours. The static lastRunTime keeps that throttle across
 * runs. When more than 90% of the maximum heap is in use, it appends a timestamped line to
 * logs/memOut.txt under product.home.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryMgmtTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * A value of -1 means the disk statistics have not been logged yet in this JVM.
     */
    private static long lastRunTime = -1L;

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Free memory counts both free space inside the allocated heap and heap not yet allocated;
        // for example, with a 1024 MB max, 512 MB allocated and 100 MB free, total free is 612 MB,
        // used is 412 MB and usage is about 40.2%.
        long totalfreeMemory = freeMemory + (maxMemory - allocatedMemory);
        long totalusedMemory = (maxMemory - totalfreeMemory);
        float used = new Long(totalusedMemory).floatValue();
        float aval = new Long(maxMemory).floatValue();
        float usedPer = ((used / aval) * 100);
        logger.fine("Percentage of memory in use:" + usedPer + "%");
        logger.fine("RunTime Max Memory:" + DataHandler.getUICustomizedSize(maxMemory)); //NO I18N
        logger.fine("RunTime Allocated Memory:" + DataHandler.getUICustomizedSize(allocatedMemory)); //NO I18N
        logger.fine("RunTime Used Memory:" + DataHandler.getUICustomizedSize(totalusedMemory)); //NO I18N
        PSNativeHandler.logGCDetails();
        // Six hours is 21,600,000 ms, and the timestamp is updated only when the disk figures are
        // logged.
        if ((lastRunTime == -1) || ((System.currentTimeMillis() - lastRunTime) >= (6 * 60 * 60 * 1000))) //No need to log this info very often rather once for every 6 hrs.
        {
            File f = new File("/");
            logger.info("TotalSpace:" + f.getTotalSpace());
            logger.info("FreeSpace:" + f.getFreeSpace());
            logger.info("UsableSpace:" + f.getUsableSpace());
            lastRunTime = System.currentTimeMillis();
        }
        // Usage must be strictly above 90; exactly 90 does not write a line.
        if (usedPer > 90) {
            logger.log(Level.INFO, "Range Exceed % of Total Memory used: " + usedPer);
            String val = new Float(usedPer).toString();
            writeToFile(val);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Reads the whole existing file, adds one dated line and rewrites the file in full, so earlier
     * lines are kept.
     */
    public static void writeToFile(String val) {
        logger.log(Level.INFO, "writeToFile starts");
        String content = new java.util.Date(System.currentTimeMillis()).toString() + ":Application uses " + val + "% of java heap space.";

        String productHome = System.getProperty("product.home");
        String memOutDirStr = productHome + File.separator + "logs";     //NO I18N
        File memOutDir = new File(memOutDirStr);
        // mkdir creates only the last directory, so if product.home does not exist the check below
        // fails and nothing is written.
        if (!memOutDir.exists()) {
            memOutDir.mkdir();
        }
        if (memOutDir.exists()) {
            String processFileStr = productHome + File.separator + "logs" + File.separator + "memOut.txt"; //NO I18N
            File processFile = new File(processFileStr);

            FileReader inputFileReader = null;
            FileWriter outFileWriter = null;

            String Inline = null;
            String wholefile = "";
            try {
                if (processFile.exists()) {
                    inputFileReader = new FileReader(processFile);
                    BufferedReader bfre = new BufferedReader(inputFileReader);
                    while ((Inline = bfre.readLine()) != null) {
                        // Lines are rejoined with CRLF regardless of the separator they had
                        // before.
                        wholefile += (Inline + "\r\n");
                    }
                }
                wholefile += (content + "\r\n");
                outFileWriter = new FileWriter(processFile);
                outFileWriter.write(wholefile);
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } finally {
                try {
                    if (inputFileReader != null) {
                        inputFileReader.close();
                    }
                    if (outFileWriter != null) {
                        outFileWriter.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        }
    }

}
