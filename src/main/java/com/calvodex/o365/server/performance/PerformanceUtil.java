/*
 * Collects machine, JVM and service details for the performance log, and manages heap and thread
 * dump files. init first logs one snapshot, built from WMIC hardware queries, a PowerShell service
 * listing, the ES path and system RAM, and then starts the GC logger and the memory and CPU
 * listeners. CPU load is read by reflection from the com.sun.management bean interface and
 * reported as -1 when it is unavailable. Dump files in the logs folder are either cut down to the
 * newest few or zipped into an archive folder on a background thread, and the originals are
 * removed only after the zip is written.
 */
package com.calvodex.o365.server.performance;

import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.startup.util.MemoryManagement;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.performance.cpu.CPUUtil;
import com.calvodex.o365.server.performance.jvm.GCLogger;
import com.calvodex.o365.server.performance.memory.MemoryUtil;
import com.calvodex.o365.server.util.CommonUtil;
import com.calvodex.o365.server.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class PerformanceUtil {

    private static final Logger LOGGER = Logger.getLogger("PerformanceLogger");

    // Ends with a separator so a file name can be appended directly.
    public static String dumpsLocation = ProductHandler.INSTALL_LOCATION + File.separator + "logs" + File.separator;
    // deleteFilesBasedOnModifiedTime takes its own count parameter of the same name, which hides
    // this field inside that method.
    public static int maxFileCount = 5;

    // PowerShell pipeline that prints a DisplayName line and a Status line for each matching
    // service; getInstalledMEServices pairs these lines into one object per service.
    public static final String GET_INSTALLED_ME_SERVICE_ARGS = "Get-Service | where-Object {$_.displayname -like 'CalvoDex*'} | format-List DisplayName,Status";
    public static final String POWERSHELL_CMD = "powershell.exe";
    public static final String PERFORMANCE_AUDIT_LOGGER_NAME = "PerformanceLogger";
    public static final String PROCESS_CPU_LOAD_METHOD = "getProcessCpuLoad";
    public static final String SYSTEM_CPU_LOAD_METHOD = "getSystemCpuLoad";

    // The snapshot is logged before the listeners start, so it describes the process before any
    // listener output.
    public static void init() {
        PerformanceUtil.printM365GenericStats();
        GCLogger.initializeGCLogger();
        MemoryUtil.startMemoryListener();
        CPUUtil.startCPUListener();
    }

    // Keeps only the newest maxFileCount files whose lowercased name matches the regex, so the
    // regex has to match lowercase text. For example, 7 matches with a limit of 5 sort newest
    // first, indices 5 and 6 (the two oldest) are deleted, and the log reports 2. A missing
    // directory makes listFiles return null, requireNonNull throws, and the method returns false.
    public static boolean deleteFilesBasedOnModifiedTime(String fileNameRegex, String location, Integer maxFileCount) {
        try {
            ArrayList<File> dumpFiles = new ArrayList<>();
            File directory = new File(location);
            for (File file : Objects.requireNonNull(directory.listFiles())) {
                if (file.getName().toLowerCase().matches(fileNameRegex)) {
                    dumpFiles.add(file);
                }
            }
            int size = dumpFiles.size();
            // Exactly maxFileCount matches leaves every file in place and returns false.
            if (size <= maxFileCount) {
                return false;
            }
            dumpFiles.sort(Comparator.comparingLong(File::lastModified).reversed());
            for (int i = maxFileCount; i < size; i++) {
                FileUtils.forceDelete(dumpFiles.get(i));
            }

            CommonConstants.logger.log(Level.INFO, String.format("Deleted %s old heap dump files based on modified time", (size - maxFileCount)));
            return true;
        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception:: deleteFilesBasedOnModifiedTime: ", e);
        }
        return false;
    }

    public static String getBiosSerial() {
        try {
            // WMIC prints a header word followed by the value. Removing the header and trimming
            // leaves the value, and any failure gives an empty string.
            return CommonUtil.executeLocalCommand("WMIC", "BIOS", "GET", "SERIALNUMBER").getOutputstream().replaceAll("SerialNumber", "").trim();
        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception in PerformanceUtil: getBiosSerial():: ", e);
        }
        return "";
    }

    public static String getHardwareModel() {
        try {
            return CommonUtil.executeLocalCommand("WMIC", "COMPUTERSYSTEM", "GET", "MODEL").getOutputstream().replaceAll("Model", "").trim();
        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception in PerformanceUtil: getHardwareModel():: ", e);
        }
        return "";
    }

    public static String getHardwareManufacturer() {
        try {
            return CommonUtil.executeLocalCommand("WMIC", "COMPUTERSYSTEM", "GET", "MANUFACTURER").getOutputstream().replaceAll("Manufacturer", "").trim();
        }
        catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception in PerformanceUtil: getHardwareManufacturer():: ", e);
        }
        return "";
    }

    public static JSONObject getMachineDetails() {
        JSONObject obj = new JSONObject();
        obj.put("BIOS Serial", getBiosSerial().trim());
        obj.put("Hardware Model", getHardwareModel().trim());
        obj.put("Hardware Manufacturer", getHardwareManufacturer().trim());
        obj.put("Available cores", Runtime.getRuntime().availableProcessors());
        // Divides bytes by 1,000,000, so the figure is in decimal megabytes: 2,147,483,648 bytes
        // gives 2147.483648.
        obj.put("JVM Max Heap Size", ((Runtime.getRuntime().maxMemory()) / 1000000.0));
        obj.put("Disk Details", DiskSpaceAlertHandler.getDriveDetails());
        return obj;
    }


    public static JSONObject getM365CPUStats(OperatingSystemMXBean osMxBean) {
        JSONObject obj = new JSONObject();

        double m365ProcessCpu = getLoadPercentage(getCPUMethod(PROCESS_CPU_LOAD_METHOD), osMxBean);
        double totalCpuUsage = getLoadPercentage(getCPUMethod(SYSTEM_CPU_LOAD_METHOD), osMxBean);
        // Rounds to two decimals: a load of 0.123456 becomes 12.3456, then Math.round(1234.56) is
        // 1235, which gives 12.35. The value -1.0 for unavailable passes through as -1.0.
        obj.put("M365_CPU_USAGE", Math.round(m365ProcessCpu * 100.00) / 100.00);
        obj.put("TOTAL_CPU_USAGE", Math.round(totalCpuUsage * 100.00) / 100.00);
        return obj;
    }

    // Converts the bean's 0-to-1 fraction into a percentage. A missing method, a failed call, a
    // negative value or NaN all give -1.0; the negated comparison also catches NaN.
    private static double getLoadPercentage(Method method, OperatingSystemMXBean osMxBean){
        if(method != null){
            double load;
            try {
                load = (double) method.invoke(osMxBean);
                if(!(load >= 0)) return -1.0;
            } catch (Exception e) {
                return -1.0;
            }
            return load*100;
        }else{
            return -1.0;
        }
    }

    // Finds the method on the com.sun.management interface at run time, so the code needs only
    // java.lang.management to compile. It returns null on a JVM without that interface or method.
    private static Method getCPUMethod(String name){
        try{
            return Class.forName("com.sun.management.OperatingSystemMXBean").getMethod(name);
        }catch (Exception e){
            return null;
        }
    }

    public static JSONObject getM365MemoryStats(MemoryMXBean memoryMXBean) {

        MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryMXBean.getNonHeapMemoryUsage();

        JSONObject obj = new JSONObject();
        obj.put("HEAP_USED", new ByteSizeValue(heapUsage.getUsed()));
        // getMax returns -1 when the maximum is undefined, and in that case this percentage comes
        // out negative.
        obj.put("HEAP_USED_PERCENT", (((double) heapUsage.getUsed()) / heapUsage.getMax()) * 100);
        obj.put("MAX_HEAP", new ByteSizeValue(heapUsage.getMax()));
        obj.put("HEAP_COMMITTED", new ByteSizeValue(heapUsage.getCommitted()));

        obj.put("NON_HEAP_COMMITTED", new ByteSizeValue(nonHeapUsage.getCommitted()));
        obj.put("NON_HEAP_USED", new ByteSizeValue(nonHeapUsage.getUsed()));
        return obj;
    }

    // Runs only on Windows; on any other system the result is an empty object.
    public static JSONObject getInstalledMEServices() {
        JSONObject services = new JSONObject();
        if (com.calvodex.ads.fw.common.util.CommonUtil.isWindows()) {
            ArrayList<String> args = new ArrayList<>();
            args.add(GET_INSTALLED_ME_SERVICE_ARGS);
            BufferedReader reader = null;
            try {
                Process p = ProcessBuilderWrapper.executeCommand(POWERSHELL_CMD, args);
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                JSONObject service = new JSONObject();
                JSONArray meServices = new JSONArray();
                // dCount counts key:value pairs, and every second pair closes one service object:
                // "DisplayName : X" followed by "Status : Running" gives
                // {"DisplayName":"X","Status":"Running"}. Blank lines and lines that split into a
                // number of pieces other than two, such as values that contain a colon, are
                // skipped, and a final lone pair is never added.
                int dCount = 0;
                while ((line = reader.readLine()) != null) {
                    String[] keyVal = line.split(":");
                    if (keyVal.length == 2) {
                        service.put(keyVal[0].trim(), keyVal[1].trim());
                        dCount++;
                        if (dCount == 2) {
                            meServices.put(service);
                            service = new JSONObject();
                            dCount = 0;
                        }
                    }
                }
                services.put("Services", meServices);

                // Standard error is read after standard output ends. Its trimmed lines are joined
                // without separators and stored only when something was printed.
                reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                StringBuilder error = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    error.append(line.trim());
                }
                if (error.length() > 0)
                    services.put("Powershell Error", error.toString());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while getting ME services", e);
                services.put("Powershell Error", e.getMessage());
            }
            finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        LOGGER.log(Level.INFO, "", e);
                    }
                }
            }
        }
        return services;
    }

    // Returns at once: the work runs on a new thread. A regex that contains "heap" files the
    // archive under heapDumps, and any other regex under threadDumps.
    public static void zipDumps(String regexStr) {
        String referName = regexStr.contains("heap") ? "heapDumps" : "threadDumps";
        new Thread(() -> {
            boolean zipSuccess = false;
            ArrayList<File> fileList = new ArrayList<>();
            try {
                File directory = new File(dumpsLocation);
                if (!directory.exists()) {
                    return;
                }
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().toLowerCase().matches(regexStr)) {
                            fileList.add(file);
                        }
                    }
                    if (!fileList.isEmpty()) {
                        String archiveDirectory = dumpsLocation + String.valueOf(File.separator) + "archive" + File.separator + referName;
                        FileUtil.checkAndMakeDirectory(archiveDirectory);
                        // The current time in milliseconds in the name keeps each archive from
                        // overwriting an earlier one.
                        File zipFile = new File(archiveDirectory + String.valueOf(File.separator) +"compressed"+ referName + "_" + System.currentTimeMillis() + ".zip");

                        ZipUtil.makeZip(zipFile, fileList, null);
                        zipSuccess = true;
                    }
                    // Logs even when nothing matched, reporting zero files.
                    CommonConstants.logger.log(Level.INFO, String.format("Some " + referName
                                    + " has been zipped. No of files zipped: %s",
                            fileList.size()));
                }
            } catch (Exception e) {
                CommonConstants.logger.log(Level.INFO, "PerformanceUtil:: zipDumps: " + e.getMessage());
            }
            finally {
                // The originals are deleted only when makeZip returned without throwing, so a
                // failed zip leaves them in place.
                if(zipSuccess) {
                    try {
                        for (File file : fileList) {
                            FileUtils.forceDelete(file);
                        }
                        CommonConstants.logger.log(Level.INFO, "MemoryUtil:: deleted already zipped files: "+fileList.size());
                    } catch (Exception de) {
                        CommonConstants.logger.log(Level.INFO, "MemoryUtil:: Exception while deleting already zipped files", de);
                    }
                }
            }
        }).start();
    }

    // Gathers every part into one JSON object so the snapshot goes out as a single log entry.
    public static void printM365GenericStats() {
        JSONObject log = new JSONObject();

        log.put("ES Path", ESUtils.getESPath());
        log.put("Machine Details", getMachineDetails());
        log.put("ME services", getInstalledMEServices());
        if(com.calvodex.ads.fw.common.util.CommonUtil.isWindows()){
            log.put("Total RAM in MB", MemoryManagement.getSystemRamSizeinMB());
        }
        LOGGER.log(Level.INFO, "M365 Generic Stats : {0}", log);
    }
}
