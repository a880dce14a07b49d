/*
 * Raises the Elasticsearch heap limit in the wrapper configuration once the process reports low
 * memory or an out-of-memory error. updateESHeapifPossible takes a non-blocking file lock on
 * ../config/wrapper.lock so only one process edits the settings at a time. It then calls
 * updateHeapConfig, which reads the RAM size and the current heap, works out a new heap capped at
 * a third of RAM, and rewrites es-additional-wrapper.conf. After a successful write it deletes the
 * node lock file found under the first path.data entry. Two static flags carry results between
 * calls: whether the heap was already raised in this JVM, and whether RAM allows further growth.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.MemoryConfig;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.Version;
import org.elasticsearch.common.settings.Settings;

public class MemoryHandler {
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Set to false only by updateHeapConfig, when the computed heap would grow by less than 50 MB;
     * nothing here sets it back to true.
     */
    public static final AtomicBoolean IS_RAM_AVAILABLE = new AtomicBoolean(true);
    /**
     * Set after a successful rewrite of the conf, so later calls in this JVM return early instead
     * of raising the heap a second time.
     */
    private static final AtomicBoolean HEAP_UPDATED_IN_CURRENT_JVM = new AtomicBoolean(false);


    public static void main(String[] args) {
        updateESHeapifPossible(args);
    }

    public static synchronized void updateESHeapifPossible(String[] args) {
        if(HEAP_UPDATED_IN_CURRENT_JVM.get()) {
            LOGGER.log(Level.INFO, "ES heap already updated in current JVM startup");
            return;
        }
        LOGGER.log(Level.INFO, "Out of Memory Exception occurred or Low Memory is Detected in Elasticsearch, Updating java heap space");
        // All paths are resolved from the first argument, or from the working directory when no
        // argument is given, and config files are looked for in ../config beside it.
        String scriptDirectory = args.length != 0 && args[0] != null ? args[0] : ".";
        String wrapperLockFile = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "wrapper.lock";
        try {
            // lock on wrapper.lock so that only one JVM updates the heap at a time
            try(RandomAccessFile file = new RandomAccessFile(new File(wrapperLockFile), "rw")) {
                // tryLock does not wait: it returns null when another process holds the lock. The
                // lock is released when try-with-resources closes the file.
                FileLock fileLock = file.getChannel().tryLock();
                if (fileLock != null) {
                    if (updateHeapConfig(scriptDirectory)) {
                        HEAP_UPDATED_IN_CURRENT_JVM.set(true);
                        LOGGER.log(Level.INFO, "Updated ES Java Heap by Executing SetMaxMemoryES.bat");
                        // The node lock is removed only after the conf has been rewritten.
                        deleteNodeLockFile(scriptDirectory);
                    }
                } else {
                    LOGGER.log(Level.INFO, "Failed to acquire lock on wrapper, ES heap is being updated in different JVM");
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed here, including a NumberFormatException from
            // the property parsing in updateHeapConfig, so callers never see an exception.
            LOGGER.log(Level.INFO, "Failed updating ES heap", e);
        }
    }

    public static synchronized boolean  updateHeapConfig(String scriptDirectory) {

        String confFile = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
        long ramSize = getSystemRamSizeinMB();
        LOGGER.log(Level.INFO, "System RAM Size in MB "+ramSize);
        Properties wrapperProps = getWrapperProps(confFile);
        // The increment defaults to 1024 MB when the key is absent.
        long heapIncrementSize = Long.parseLong(wrapperProps.getProperty("wrapper.java.increment_memory", "1024"));
        // A missing maxmemory key gives 0, and so does a conf that could not be read, because
        // getWrapperProps then returns empty properties; 0 skips the update below.
        long existingHeapSize = Long.parseLong(wrapperProps.getProperty("wrapper.java.maxmemory", "0"));

        LOGGER.log(Level.INFO, "Existing Heap Size in MB "+existingHeapSize);

        if(!(ramSize == 0 || existingHeapSize == 0)) {

            // Example: 12288 MB of RAM, an existing heap of 2048 and an increment of 1024 give a
            // cap of 4096. 3072 fits under the cap, so 3072 is returned and written.
            long heapToBeSet = getNewHeapSize(ramSize, existingHeapSize, heapIncrementSize);

            // The check is true when the gain is under 50 MB. One case: an existing heap of 3584
            // plus 1024 exceeds a cap of 4096, so getNewHeapSize returns 3584 unchanged and RAM is
            // flagged as exhausted.
            if(!isAlreadySet(heapToBeSet, existingHeapSize)){
                try {
                    updateWrapperConf(confFile, Long.toString(heapToBeSet));
                    return Boolean.TRUE;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while updating heap", e);
                    return Boolean.FALSE;
                }
            } else {
                IS_RAM_AVAILABLE.set(false);
            }
        }
        // Reached when RAM or the existing heap is 0, and also when the gain is too small. Both
        // cases return false.
        LOGGER.log(Level.INFO, "Failed Increasing ES Heap, System free RAM size is not enough");
        return Boolean.FALSE;
    }

    private static Properties getWrapperProps(String confFile) {
        Properties properties = new Properties();
        try {
            properties.load(Files.newInputStream(Paths.get(confFile)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed reading existing heap size from conf file ", e);
        }
        return properties;
    }

    /**
     * On a 64-bit arch the heap grows by one increment, or stays at its current size if the
     * increment would pass a third of RAM. On any other arch it is fixed at 1536 MB, whatever the
     * RAM size.
     */
    private static long getNewHeapSize(long ramSize, long existingMaxMemory, long heapIncrementSize) {
        long long1_3rd = ramSize / 3l;
        if(is64bit()) {
            long heapToBeSet = existingMaxMemory + heapIncrementSize;
            return heapToBeSet > long1_3rd ? existingMaxMemory : heapToBeSet;
        }
        return 1536;
    }

    /**
     * Reads the whole file into memory before reopening it for writing. The line holding each key
     * is replaced by the key followed by newHeapSize, and every other line is copied unchanged
     * with the platform line separator.
     */
    public static void updateWrapperConf(String confFile, String newHeapSize) throws Exception {
        LOGGER.log(Level.INFO, "Heap Size to be updated in MB "+newHeapSize);
        String initMem = "wrapper.java.initmemory=", maxMem = "wrapper.java.maxmemory=";
        FileReader fileReader = new FileReader(confFile);
        BufferedReader reader = null;
        FileWriter fileWriter = null;
        try {
            reader = new BufferedReader(fileReader);
            StringBuilder properties = new StringBuilder();
            for(String property=reader.readLine(); property != null; property=reader.readLine()) {
                if (property.contains(initMem)) {
                    property = initMem += newHeapSize;
                }
                if (property.contains(maxMem)) {
                    property = maxMem += newHeapSize;
                }
                properties.append(property).append(System.lineSeparator());
            }
            fileWriter = new FileWriter(confFile);
            fileWriter.write(properties.toString());
        }
        finally {
            fileReader.close();
            reader.close();
            fileWriter.close();

        }
    }

    private static boolean isAlreadySet(long newMemSize, long existingMaxMemory) {
        // A gain below 50 MB counts as already set, and so does a zero or negative difference.
        return newMemSize-existingMaxMemory<50;
    }

    public static boolean is64bit() {
        String arch = System.getProperty("os.arch");
        // Any os.arch value that contains "64" counts as 64-bit, for example amd64 or aarch64.
        return arch!=null && arch.contains("64");
    }

    private static void deleteNodeLockFile(String scriptDirectory){
        String elasticsearchYMLPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "elasticsearch.yml";
        try{
            String version = Version.CURRENT.toString();
            Settings settings = Settings.builder().loadFromPath(Paths.get(elasticsearchYMLPath)).build();
            String dataPath;
            // On version 5.6.4 path.data is read through getAsArray. Other versions use getAsList,
            // and both are called by name through getSetting.
            if (version.equals("5.6.4")){
                dataPath = ((String[]) getSetting(settings,"getAsArray"))[0];
            }
            else {
                dataPath = ((List) getSetting(settings,"getAsList")).get(0).toString();
            }
            // Only the first data path and node ordinal 0 are used, giving
            // <data>/nodes/0/node.lock.
            String nodeLockPath = dataPath + File.separator + "nodes" + File.separator + 0 +  File.separator + "node.lock";

            Path lockFileLocation  = Paths.get(nodeLockPath);
            // Does nothing if the file is absent. Any other error is logged below and does not
            // fail the heap update.
            Files.deleteIfExists(lockFileLocation);
            LOGGER.info("deleted Node.lock file " + lockFileLocation);
        } catch (Exception exe) {
            LOGGER.log(Level.SEVERE,"Exception while deleting the node lock file ",exe);
        }
    }

    /**
     * Looks up the one-String-argument method with this name by reflection and invokes it with the
     * key "path.data". A missing method surfaces as an exception to the caller.
     */
    public static Object getSetting(Settings settings,String methodName) throws Exception{
        Class<?> settingsClass = Class.forName("org.elasticsearch.common.settings.Settings");
        Method method = settingsClass.getDeclaredMethod(methodName,String.class);
        return method.invoke(settings,"path.data");
    }

    public static long getSystemRamSizeinMB() {
        String ramMem = System.getProperty("RAM_MEM");
        long ramSize = 0l;
        if(ramMem != null) {
            // RAM_MEM is read as a value in kilobytes, using the first space-separated token. For
            // example, "12582912 kB" gives 12582912 / 1024 = 12288 MB.
            ramSize = Long.parseLong(ramMem.trim().split(" ")[0]) / 1024;
        } else {
            ramSize = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize(); //This is in bytes
            // Converts bytes to MB. A zero result makes updateHeapConfig skip the update.
            if(ramSize != 0) ramSize = ramSize / (1024 * 1024);
        }
        return ramSize;
    }
}
