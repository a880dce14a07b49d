/*
 * Raises the Elasticsearch wrapper's Java heap in es-additional-wrapper.conf, under the config
 * directory beside the script directory, after memory trouble, and caps the heap by physical RAM.
 * On the static path, updateESHeapifPossible takes a non-blocking lock on wrapper.lock and calls
 * updateHeapConfig. That method reads the current values, gets a target from getNewHeapSize and
 * rewrites both heap keys through updateWrapperConf, after which the node.lock under the first
 * path.data entry is deleted. On the instance path, checkMemoryConfg aims for a third of RAM and
 * edits each key through editConfigFile, which keeps a backup copy. Two static flags are shared
 * across calls: a once-per-JVM guard, and a public flag that is cleared when RAM leaves no room to
 * grow.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.MemoryConfig;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.Version;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

public abstract class MemoryHandler
{
	/**
	 * Shared by every static and instance method; all results and failures are reported only
	 * through this logger, never thrown to external callers.
	 */
	protected static Logger logger = Logger.getLogger("ESLogger");
    /**
     * Starts true and is set false only by updateHeapConfig, when the computed heap is less than
     * 50 MB above the existing one; nothing here sets it back to true.
     */
    public static final AtomicBoolean IS_RAM_AVAILABLE = new AtomicBoolean(true);
    /**
     * Set only after a successful rewrite, so later calls in the same JVM return before touching
     * any lock or file.
     */
    private static final AtomicBoolean HEAP_UPDATED_IN_CURRENT_JVM = new AtomicBoolean(false);


    /**
     * args[0], when present, is the script directory that all config paths are resolved against.
     */
    public static void main(String[] args) {
        updateESHeapifPossible(args);
    }

    /**
     * The synchronized modifier orders callers inside this JVM, and the file lock below orders
     * separate processes.
     */
    public static synchronized void updateESHeapifPossible(String[] args) {
        if(HEAP_UPDATED_IN_CURRENT_JVM.get()) {
            logger.log(Level.INFO, "ES heap already updated in current JVM startup");
            return;
        }
        logger.log(Level.INFO, "Out of Memory Exception occurred or Low Memory is Detected in Elasticsearch, Updating java heap space");
        // Falls back to the working directory when no argument or a null first argument is given,
        // so paths become ./../config/....
        String scriptDirectory = args.length != 0 && args[0] != null ? args[0] : ".";
        String wrapperLockFile = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "wrapper.lock";
        try {
            // lock on wrapper.lock so that only one JVM updates the heap at a time
            try(RandomAccessFile file = new RandomAccessFile(new File(wrapperLockFile), "rw")) {
                // tryLock returns null instead of waiting when another process holds the lock;
                // closing the file at the end of the try-with-resources releases it.
                FileLock fileLock = file.getChannel().tryLock();
                if (fileLock != null) {
                    // The node lock is deleted only after the conf file was actually rewritten,
                    // not when the heap was already at its limit.
                    if (updateHeapConfig(scriptDirectory)) {
                        HEAP_UPDATED_IN_CURRENT_JVM.set(true);
                        logger.log(Level.INFO, "Updated ES Java Heap by Executing SetMaxMemoryES.bat");
                        deleteNodeLockFileFromSettings(scriptDirectory);
                    }
                } else {
                    logger.log(Level.INFO, "Failed to acquire lock on wrapper, ES heap is being updated in different JVM");
                }
            }
        } catch (Exception e) {
            // Any failure, including not being able to create or open wrapper.lock, is logged here
            // and does not propagate.
            logger.log(Level.INFO, "Failed updating ES heap", e);
        }
    }

    /**
     * Returns true only when the conf file was rewritten; every other path logs the RAM message
     * and returns false.
     */
    public static synchronized boolean  updateHeapConfig(String scriptDirectory) {

        String confFile = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
        long ramSize = getSystemRamSizeinMB();
        logger.log(Level.INFO, "System RAM Size in MB "+ramSize);
        Properties wrapperProps = getWrapperProps(confFile);
        // A missing increment defaults to 1024 MB, while a missing maxmemory defaults to 0, which
        // skips the update below; a non-numeric value throws NumberFormatException out of this
        // method to the caller's catch.
        long heapIncrementSize = Long.parseLong(wrapperProps.getProperty("wrapper.java.increment_memory", "1024"));
        long existingHeapSize = Long.parseLong(wrapperProps.getProperty("wrapper.java.maxmemory", "0"));

        logger.log(Level.INFO, "Existing Heap Size in MB "+existingHeapSize);

        // Zero RAM means the size could not be read, and zero heap means the key or the whole file
        // was missing, since getWrapperProps yields empty properties on read failure.
        if(!(ramSize == 0 || existingHeapSize == 0)) {

            // Example with 16384 MB RAM, 4096 MB existing and a 1024 MB increment: 5120 is below
            // the 5461 MB third, so 5120 is returned and differs by 1024, so the file is written.
            long heapToBeSet = getNewHeapSize(ramSize, existingHeapSize, heapIncrementSize);

            if(!isAlreadySet(heapToBeSet, existingHeapSize)){
                try {
                    updateWrapperConf(confFile, Long.toString(heapToBeSet));
                    return Boolean.TRUE;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while updating heap", e);
                    return Boolean.FALSE;
                }
            } else {
                // Example with 12288 MB RAM: 4096 + 1024 exceeds the 4096 MB third, so
                // getNewHeapSize returns 4096 unchanged, the difference is 0 and RAM is flagged as
                // unavailable.
                IS_RAM_AVAILABLE.set(false);
            }
        }
        logger.log(Level.INFO, "Failed Increasing ES Heap, System free RAM size is not enough");
        return Boolean.FALSE;
    }

    /**
     * Returns an empty Properties object when the file is missing or unreadable, so callers fall
     * through to their defaults.
     */
    private static Properties getWrapperProps(String confFile) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(confFile))) {
            properties.load(in);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed reading existing heap size from conf file ", e);
        }
        return properties;
    }

    /**
     * On 64-bit systems the heap grows by one increment unless that would pass a third of RAM, in
     * which case the existing size is returned so the caller sees no change; otherwise a fixed
     * 1536 MB is returned whatever the existing size.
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
     * Reads the whole file into memory, replaces any line containing either key with key=value,
     * and sets init and max memory to the same size. Line endings become the platform separator.
     */
    public static void updateWrapperConf(String confFile, String newHeapSize) throws Exception {
        logger.log(Level.INFO, "Heap Size to be updated in MB "+newHeapSize);
        String initMem = "wrapper.java.initmemory=", maxMem = "wrapper.java.maxmemory=";
        FileReader fileReader = new FileReader(confFile);
        BufferedReader reader = null;
        FileWriter fileWriter = null;
        try {
            reader = new BufferedReader(fileReader);
            StringBuilder properties = new StringBuilder();
            for(String property=reader.readLine(); property != null; property=reader.readLine()) {
                // contains matches anywhere in the line, so a commented-out line holding the key
                // is replaced too.
                if (property.contains(initMem)) {
                    property = initMem + newHeapSize;
                }
                if (property.contains(maxMem)) {
                    property = maxMem + newHeapSize;
                }
                properties.append(property).append(System.lineSeparator());
            }
            // The FileWriter is opened only after all lines are read, because opening it truncates
            // the file.
            fileWriter = new FileWriter(confFile);
            fileWriter.write(properties.toString());
        }
        finally {
            fileReader.close();
            reader.close();
            if (fileWriter != null) {
                fileWriter.close();
            }
        }
    }

    /**
     * True when the new size is under 50 MB above the existing one, and also when it is smaller or
     * equal, as the difference is then zero or negative.
     */
    private static boolean isAlreadySet(long newMemSize, long existingMaxMemory) {
        return newMemSize-existingMaxMemory<50;
    }

    /**
     * Any os.arch containing "64", such as amd64 or aarch64, counts as 64-bit; a missing property
     * counts as not 64-bit.
     */
    public static boolean is64bit() {
        String arch = System.getProperty("os.arch");
        return arch!=null && arch.contains("64");
    }

    /**
     * Loads elasticsearch.yml through Elasticsearch Settings, takes the first path.data entry and
     * deletes <data>/nodes/0/node.lock if it exists; errors are only logged.
     */
    private static void deleteNodeLockFileFromSettings(String scriptDirectory){
        String elasticsearchYMLPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "elasticsearch.yml";
        try{
            String version = Version.CURRENT.toString();
            Settings settings = Settings.builder().loadFromPath(Paths.get(elasticsearchYMLPath)).build();
            String dataPath;
            // Version 5.6.4 is read through getAsArray, which returns String[], and every other
            // version through getAsList; the reflective call means only the method present in the
            // loaded Settings class must exist.
            if (version.equals("5.6.4")){
                dataPath = ((String[]) getSetting(settings,"getAsArray"))[0];
            }
            else {
                dataPath = ((List) getSetting(settings,"getAsList")).get(0).toString();
            }
            // Only node ordinal 0 is handled, so lock files of any other node directories stay in
            // place.
            String nodeLockPath = dataPath + File.separator + "nodes" + File.separator + 0 +  File.separator + "node.lock";

            Path lockFileLocation  = Paths.get(nodeLockPath);
            Files.deleteIfExists(lockFileLocation);
            logger.info("deleted Node.lock file " + lockFileLocation);
        } catch (Exception exe) {
            logger.log(Level.SEVERE,"Exception while deleting the node lock file ",exe);
        }
    }

    /**
     * getDeclaredMethod finds a method declared directly on Settings that takes one String; the
     * key is always path.data, and lookup or invocation failures propagate to the caller.
     */
    public static Object getSetting(Settings settings,String methodName) throws Exception{
        Class<?> settingsClass = Class.forName("org.elasticsearch.common.settings.Settings");
        Method method = settingsClass.getDeclaredMethod(methodName,String.class);
        return method.invoke(settings,"path.data");
    }


    /**
     * Unlike updateHeapConfig, this path sets the heap to a third of RAM rather than adding an
     * increment, and it edits max and init memory in two separate editConfigFile calls, each
     * taking its own backup.
     */
    public void checkMemoryConfg(String scriptDirectory)
    {
        logger.log(java.util.logging.Level.INFO, " Out of Memory Exception Occured FOr Elasticsearch,going to increase java heap space");
        long ramSize = getSystemRamSizeinMB();
        logger.log(java.util.logging.Level.INFO, "System RAM Size" + ramSize);

        // Example: 8192 MB RAM on a 64-bit build gives 2730 MB; on a 32-bit build, 6000 MB RAM
        // gives 2000 MB, capped to 1536 MB.
        long canBeSetMem = getNewSizeForRAM(ramSize);

        if ((ramSize != 0) && (!isAlreadySet(canBeSetMem, scriptDirectory)))
        {
            String memValueStr = new Long(canBeSetMem).toString();
            logger.log(java.util.logging.Level.INFO, "memValueStr " + memValueStr);
            String filePath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
            logger.log(java.util.logging.Level.INFO, "filePath: " + filePath);

            String findStr = "wrapper.java.maxmemory";
            String replaceStr = "wrapper.java.maxmemory=" + memValueStr;
            // Neither return value is checked, so a failed maxmemory edit does not stop the
            // initmemory edit.
            editConfigFile(scriptDirectory, filePath, findStr, replaceStr);
            findStr = "wrapper.java.initmemory";
            replaceStr = "wrapper.java.initmemory=" + memValueStr;
            editConfigFile(scriptDirectory, filePath, findStr, replaceStr);
        }
        else
        {
            logger.log(java.util.logging.Level.INFO, "Current Memory Settings are OK");
        }
    }

    /**
     * Reads the first line containing wrapper.java.maxmemory and compares it with the requested
     * size using the same 50 MB threshold. If the key is absent, confText is null and the
     * resulting NullPointerException is caught, so false is returned and the caller goes ahead and
     * edits.
     */
    protected static boolean isAlreadySet(long currMemSize, String scriptDirectory)
    {
        boolean ret = false;
        logger.log(java.util.logging.Level.INFO, "Checking current memory settings");
        String processFileStr = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
        FileReader inputFileReader = null;
        try
        {
            File processFile = new File(processFileStr);
            inputFileReader = new FileReader(processFile);
            BufferedReader bufReader = new BufferedReader(inputFileReader);
            String confText = "";
            String containsStr = "wrapper.java.maxmemory";
            while ((confText = bufReader.readLine()) != null)
            {
                if (confText.contains(containsStr))
                {
                    break;
                }
            }
            // 61 is the '=' character, so the value is the trimmed text after the first '='; a
            // line without '=' yields the whole line, which fails to parse and returns false.
            String confSizeStr = confText.substring(confText.indexOf(61) + 1).trim();
            long confSize = new Long(confSizeStr).longValue();
            logger.log(java.util.logging.Level.INFO, "Max Memory set in wrapper.conf is " + confSize);

            long diff = currMemSize - confSize;
            if (diff < 50L)
            {
                ret = true;
            }

            bufReader.close();
        }
        catch (Exception ex)
        {
            logger.severe("Exception while checking isAlreadySet " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (inputFileReader != null)
                {
                    inputFileReader.close();
                }
            }
            catch (Exception ignored)
            {
            }
        }
        return ret;
    }

    /**
     * Takes a third of RAM; only an architecture string other than "64bit" caps it at 1536 MB, and
     * a null string forces 1536 MB.
     */
    protected static long getNewSizeForRAM(long ramSize)
    {
        long newSize = ramSize / 3L;
        String processorArch = getBuildProcessorArchitecture();
        if (processorArch != null)
        {
            if (!"64bit".equalsIgnoreCase(processorArch.trim())) {
                if (newSize > 1536L)
                {
                    newSize = 1536L;
                }
            }
        }
        else
        {
            logger.log(java.util.logging.Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL");
            newSize = 1536L;
        }
        return newSize;
    }

    /**
     * Builds the string from the last two characters of os.arch plus "bit", so "amd64" gives
     * "64bit" and "x86" gives "86bit"; a missing property or a shorter value raises an exception
     * that is caught, and null is returned.
     */
    public static String getBuildProcessorArchitecture()
    {
        try
        {
            String architecture = System.getProperty("os.arch");
            architecture = architecture.substring(architecture.length() - 2, architecture.length()) + "bit";
            return architecture;
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, "Exception in getBuildProcessorArchitecture " + e);
        }
        return null;
    }

    /**
     * The RAM_MEM system property wins when set: its first space-separated token is parsed and
     * divided by 1024, so "16777216 kB" gives 16384 MB. A non-numeric token throws
     * NumberFormatException, which is not caught here.
     */
    public static long getSystemRamSizeinMB()
    {
        logger.log(java.util.logging.Level.INFO, "getSystemRAMSizeInBytes");
        String ramMem = System.getProperty("RAM_MEM");
        logger.log(java.util.logging.Level.INFO, "find ram memory: " + ramMem);
        long ramSize = 0L;
        if (ramMem != null)
        {
            ramMem = ramMem.trim().split(" ")[0];
            long test = Long.parseLong(ramMem);

            ramSize = test / 1024L;
        }
        else
        {
            // Otherwise the total physical memory in bytes comes from the com.sun.management bean
            // and is divided by 1048576 to get MB, so 17179869184 bytes gives 16384 MB.
            ramSize = ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
            logger.log(java.util.logging.Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
            if (ramSize != 0L)
            {
                ramSize /= 1048576L;
            }
        }
        logger.log(java.util.logging.Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
        return ramSize;
    }

	/**
	 * Copies the file into scriptDirectory/backUp first and returns false if that backup fails. It
	 * then replaces every line containing containsStr with replaceStr and rewrites the file in
	 * place through one channel. If the rewrite throws, the backup is copied back over the
	 * original.
	 */
	public static boolean editConfigFile(String scriptDirectory,String processFileStr, String containsStr, String replaceStr)
    {
        boolean backUp = false;
        File processFile = new File(processFileStr);
        BufferedWriter bw = null;

        String backUpDirStr = scriptDirectory + File.separator + "backUp";
        File backUpDir = new File(backUpDirStr);
        if (!backUpDir.exists())
        {
            // The mkdir result is not checked; if the directory could not be created,
            // isEveryThingOk fails below and the edit is refused.
            backUpDir.mkdir();
        }
        if (isEveryThingOk(backUpDir) && isEveryThingOk(processFile))
        {
            if (copy(processFileStr, backUpDirStr))
            {
                backUp = true;
            }
        }
        if (!backUp)
        {
            logger.severe("Failed to take backup of " + processFileStr);
            return false;
        }
        RandomAccessFile file = null;
		BufferedReader bfre=null;
        
        try
        {
            // Reading and writing share one RandomAccessFile channel, so the edit happens on the
            // same open file.
            file = new RandomAccessFile(processFileStr, "rw");
            FileChannel channel = file.getChannel();
            InputStream inputStream = Channels.newInputStream(channel);
            OutputStream outputStream = Channels.newOutputStream(channel);
            bfre = new BufferedReader(new InputStreamReader(inputStream));
            String fileStr = null;
            String wholefile = "";
            while ((fileStr = bfre.readLine()) != null)
            {
                if (fileStr.contains(containsStr))
                {
                    fileStr = replaceStr;
                }
                wholefile = wholefile + fileStr + System.lineSeparator();
            }
            // After the read the file offset sits at the end; setLength(0) truncates and pulls the
            // offset back to 0, so the write starts at the beginning and no old bytes remain.
            file.setLength(0L);
            bw = new BufferedWriter(new OutputStreamWriter(outputStream));
            bw.write(wholefile);
            bw.flush();
            logger.log(java.util.logging.Level.INFO, processFileStr + " is successfully updated : ");
            return true;
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, "Restoring the backup file:");
            String source = backUpDirStr + File.separator + processFile.getName();
            String dest = processFile.getParent();
            // copy sees the parent directory and writes the backup under the original file name,
            // putting the pre-edit content back.
            if (copy(source, dest))
            {
                logger.log(java.util.logging.Level.INFO, "Sucessfully Restored");
            }
            return false;
        }
        finally
        {
            try
            {
                if (bw != null) {
                    bw.close();
                }
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "Error", e);
            }
            // Marks a file of the same name directly in scriptDirectory for deletion at JVM exit;
            // neither the backup in backUp nor the edited file under ../config is touched.
            if (backUp)
            {
                try
                {
                    File fileToDel = new File(scriptDirectory, processFile.getName());
                    if (fileToDel.exists())
                    {
                    	fileToDel.deleteOnExit();
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "Error", e);
                }
            }
        }
    }

    /**
     * Finds the lock path through getLockFileLocation and the subclass's YAML parser; a failed
     * File.delete is logged as severe, and other exceptions only at info level.
     */
    protected void deleteNodeLockFile(String scriptDirectory) {
        try {
            String lockFileLocation = getLockFileLocation(scriptDirectory);
            logger.info("Going to delete Node.lock file. File location " + lockFileLocation);
            File lockFile = new File(lockFileLocation);
            if (lockFile.exists()) {
                boolean deleteResponse = lockFile.delete();
                if (deleteResponse) {
                    logger.info("Already existing lock file was deleted");
                } else {
                    logger.severe("Failed to remove Already existing lock file.");
                }
            } else {
                logger.info("Lock file doesn't exists.");
            }
        }catch (Exception e){
            logger.info("Exception While deleting the Lock file. "+e.getMessage());
        }
    }

    /**
     * Subclasses wrap the given Jackson YAML parser in a YamlXContentParser; getLockFileLocation
     * closes the returned parser when it is done.
     */
    protected abstract YamlXContentParser getYamlXContentParser(YAMLParser parser) ;
    /**
     * path.data must parse as a YAML list, because of the ArrayList cast; a scalar value throws
     * ClassCastException, which is not the IOException handled here and so propagates. The
     * canonical path resolves relative and ".." parts of the data path.
     */
    protected String getLockFileLocation(String scriptDirectory) throws Exception {
        FileReader reader = null;
        YamlXContentParser parser2 = null;
        String elasticsearchYMLPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "elasticsearch.yml";
        String key = "path.data";
        try {
            File file = new File(elasticsearchYMLPath);
            reader = new FileReader(file);
            YAMLFactory factory = new YAMLFactory();
            YAMLParser parser = factory.createParser(file);
            parser2 = getYamlXContentParser(parser);
            Map<String, Object> yamlMap = parser2.map();

            String dataPath = ((ArrayList) yamlMap.get(key)).get(0).toString();
            String nodeLockPath = dataPath + File.separator + "nodes" + File.separator + "0" + File.separator + "node.lock";
            File nodeLockFile = new File(nodeLockPath);
            nodeLockPath = nodeLockFile.getCanonicalPath();
            return nodeLockPath;
        } catch (IOException e) {
            logger.severe("IOException while getting lockfile location " + e.getMessage());
            // Only IOException is rewrapped, as a plain Exception that carries the original
            // message.
            throw new Exception("Unable to get Value from YML. Reason: " + e.getLocalizedMessage());
        } finally {
            if (parser2 != null) {
                parser2.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    //ignore
                }
            }
        }
    }

	/**
	 * Checks existence, being a regular file or a directory, then read and write permission, and
	 * logs and rejects at the first check that fails; it is used on both files and the backup
	 * directory.
	 */
	public static boolean isEveryThingOk(File file)
    {
        if (!file.exists())
        {
            logger.log(java.util.logging.Level.INFO, "The File: " + file + " " + "does not exist");

            return false;
        }
        if ((!file.isFile()) && (!file.isDirectory()))
        {
            logger.log(java.util.logging.Level.INFO, file + " : " + "is not a file");
            return false;
        }
        if (!file.canRead())
        {
            logger.log(java.util.logging.Level.INFO, "The File: " + file + " " + "does not have read permission");

            return false;
        }
        if (!file.canWrite())
        {
            logger.log(java.util.logging.Level.INFO, "The File: " + file + " " + "does not have write permission");

            return false;
        }
        return true;
    }
	
	/**
	 * A text copy, line by line: every line, including the last, ends with CRLF regardless of
	 * platform. An existing target is overwritten, and a directory target receives a file with the
	 * source's name. Returns false when the source fails isEveryThingOk or any I/O step throws.
	 */
	public static boolean copy(String fromFileName, String toFileName)
    {
        boolean ret = false;
        File fromFile = new File(fromFileName);
        File toFile = new File(toFileName);
        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        if (!isEveryThingOk(fromFile))
        {
            return ret;
        }
        try
        {
            if (toFile.isDirectory()) {
                toFile = new File(toFile, fromFile.getName());
            }
            inputFileReader = new FileReader(fromFile);
            BufferedReader bfre = new BufferedReader(inputFileReader);
            String Inline = null;
            String wholefile = "";
            while ((Inline = bfre.readLine()) != null)
            {
                wholefile = wholefile + Inline + "\r\n";
            }
            outFileWriter = new FileWriter(toFile);
            outFileWriter.write(wholefile);
            ret = true;
        }
        catch (Exception ex)
        {
            logger.severe("Exception while copying " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (inputFileReader != null) {
                    inputFileReader.close();
                }
                if (outFileWriter != null) {
                    outFileWriter.close();
                }
            }
            catch (Exception ignored)
            {
            }
        }
        return ret;
    }
}
