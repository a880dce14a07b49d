/*
 * Checks at startup whether a previous run ran out of heap, and if so raises the wrapper's maximum
 * heap and restarts the JVM. The sign of that earlier failure is the file logs/memOut.txt under
 * product.home. A new size is worked out from physical RAM (read through the native library loaded
 * in the static block), the current wrapper.java.maxmemory value, an optional service property and
 * the processor architecture in server.home/conf/product.conf. If the new value is at least 50 MB
 * above the current one, wrapper.conf is backed up and rewritten, the marker is deleted and
 * WrapperManager restarts the JVM.
 */
package com.calvodex.ads.startup.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.tanukisoftware.wrapper.WrapperManager;

public class MemoryManagement {
    /**
     * Uses the same "StartLog" logger name as FileUtil, so both classes write to one log.
     */
    protected static Logger logger = Logger.getLogger("StartLog");
    static {
    	// The native library must be loaded before GetSystemRAMSizeInBytes is called, so it is
    	// loaded once, when the class is initialized.
    	try {
    		System.loadLibrary("CalvoDexADSStartup");
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when a backup copy was made in product.home/backUp and the rewrite
     * succeeded. Every line whose trimmed text starts with containsStr is replaced whole by
     * replaceStr. All other lines are written back trimmed, ending in CRLF.
     */
    private static boolean changeMemConfg(String processFileStr, String containsStr, String replaceStr) {
    	boolean ret = false;
        boolean backUp = false;
        File processFile = new File(processFileStr);
        String productHome = System.getProperty("product.home");
        String backUpDirStr = productHome + File.separator + "backUp";
        File backUpDir = new File(backUpDirStr);
        // mkdir creates only the last level, so product.home itself must already exist.
        if (!backUpDir.exists()) {
            backUpDir.mkdir();
        }
        if (FileUtil.isEveryThingOk(backUpDir)) {//NO I18N
            if (FileUtil.isEveryThingOk(processFile)) {
                // Copying into a directory keeps the file name, so each call overwrites the
                // earlier backup/wrapper.conf.
                if(FileUtil.copy(processFileStr, backUpDirStr)){
                    backUp = true;
                }
            }
        }
        // Without a backup the file is never touched and the method returns false.
        if (backUp) {
            if (FileUtil.isEveryThingOk(processFile)) {
                try {
                    List<String> lines = FileUtils.readLines(processFile);
                    StringBuilder wholeFile = new StringBuilder();
                    for (String s : lines) {
                        String line = s.trim();
                        if (line.startsWith(containsStr)) {
                            line = replaceStr;
                        }
                        wholeFile.append(line).append("\r\n");
                    }
                    FileUtils.write(processFile, wholeFile);
                    ret = true;
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception:");
                    ex.printStackTrace();
                    logger.log(Level.INFO, "Restore the backup file:");
                    // On a failed write the backup is copied back into the original file's
                    // directory under the same name.
                    String source = backUpDirStr + File.separator + processFile.getName();
                    String dest = processFile.getParent();
                    if (FileUtil.copy(source, dest)) {
                        logger.log(Level.INFO, "Sucessfully Restored");
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Returns null when product.conf is absent or cannot be read. When the key is missing, it
     * writes product.processor_architecture=32 into the file and returns "32".
     */
    private static String getBuildProcessorArchitecture() {
		String processorArchitecture = null;
    	try {
			// This reads server.home, not product.home as the other methods do.
			String fileHome = System.getProperty("server.home")+ File.separator+"conf";
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "product.conf");
			if(installFile.exists()){
				installProp.load(new FileInputStream(installFile));
				processorArchitecture = installProp.getProperty("product.processor_architecture"); // NO I18N
				if(processorArchitecture == null) { // default 32 bit
					installProp.setProperty("product.processor_architecture", "32"); // NO I18N
					installProp.store(new FileOutputStream(installFile), null);
					processorArchitecture = "32"; // NO I18N
					logger.info("Newly Added 'product.processor_architecture=32' property in 'product.conf' file.");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return processorArchitecture;
	}

    /**
     * Example: 8192 MB RAM gives oneThirdMem 2730. With a current value of 512 and no custom
     * property, memValue is 2730. A "64" arch keeps 2730, so diff is 2218 and wrapper.conf is set
     * to 2730. A "32" arch caps it at 1000, giving diff 488.
     */
    public static void checkMemoryConfg() {
       
        String productHome = System.getProperty("product.home");
        File memOutFile = new File(productHome + File.separator + "logs" + File.separator+"memOut.txt");
        boolean out = isOutOfMemory();
        if (out) {
            logger.log(Level.INFO, " Out of Memory Exception Occurs,going to increase java heap space");
            long ramSize = getSystemRamSizeinMB();
            // A RAM size of 0 means the native call gave nothing usable. Then nothing changes and
            // the marker file stays in place.
            if (ramSize != 0) {
                logger.log(Level.INFO, "System ram size " + ramSize+ " MB");
                long oneThirdMem = (ramSize / 3);
                long currentMemValue = getCurrentMemoryInWrapper();
                String customHeapMemory = ObjectFactory.getServiceProperty("ads.startup.memorymanagement.custom_wrapper_heap_memory");
                // A custom value adds to the current setting instead of replacing it: 512 + "256"
                // gives 768. A non-numeric value throws NumberFormatException out of this method.
                long memValue = StrUtil.isNullOrEmpty(customHeapMemory)?oneThirdMem:(currentMemValue+Long.parseLong(customHeapMemory));
                String processorArch = getBuildProcessorArchitecture();
                if(processorArch != null){ // if not null, process it further
                	if("32".equals(processorArch.trim())){ // NO I18N
                		if(memValue > 1000){ // Damn careful here
                			memValue = 1000;	
                		}
                	} else if ("64".equals(processorArch.trim())){ // NO I18N
                		if(memValue > oneThirdMem){
                			memValue = oneThirdMem;		
                		}	
                	} else {
                		logger.log(Level.INFO, "SEVERE ERROR - Wrong value found in processor architecture from product.conf file ");
                		memValue = 1000;
                	}
				} else {
					logger.log(Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
					memValue = 1000;
				}
                long diff = memValue - currentMemValue;
                // Values that would shrink the heap, or grow it by under 50 MB, are not applied.
                // The marker is still deleted so the next start does not retry.
                if (diff < 50) {
                    logger.log(Level.INFO, "Current Memory Settings are OK");
                    logger.log(Level.INFO, "memOutFile delete status : "+memOutFile.delete());
                    return;
                }
                String memValueStr = String.valueOf(memValue);
                logger.log(Level.INFO, "memValueStr " + memValueStr);
                String wrapperConfFile = productHome + File.separator + "conf" + File.separator + "wrapper.conf";               
                String containsStr = "wrapper.java.maxmemory";
                String replaceStr = "wrapper.java.maxmemory = " + memValueStr;
                boolean isWrapperConfigChanged = changeMemConfg(wrapperConfFile,containsStr,replaceStr);
                if(isWrapperConfigChanged){
                    logger.log(Level.INFO, "Wrapper.conf successfully configured ");
                    // The marker is deleted before the restart so the restarted JVM does not run
                    // the increase again. If the rewrite fails, the marker stays and the next
                    // start tries again.
                    logger.log(Level.INFO, "memOutFile delete status : "+memOutFile.delete());
                    logger.log(Level.INFO, "To affect the changed memory configurations,forcing new wrapper to restart the JVM ");
                    WrapperManager.restart();
                }else{
                    logger.log(Level.INFO, "Wrapper.conf configuration failed");
                }
            }else{
                logger.log(Level.INFO, "Current Memory Settings are OK");
            }
        }else{
            logger.log(Level.INFO, "Out of Memory Exception Not occurs");
        }
    }
    /**
    * Returns the physical RAM size of the system.
    * @return RAM size in bytes
    */
   private native static long GetSystemRAMSizeInBytes();
   
   /**
    * Returns the physical RAM size of the system.
    * @return RAM size in MB
    */
   public static long getSystemRamSizeinMB() {
       logger.log(Level.INFO, "getSystemRAMSizeInBytes");
       // Bytes are turned into whole MB by integer division, e.g. 8589934592 becomes 8192. A
       // result of 0 is passed through unchanged and callers treat it as failure.
       long ramSize = GetSystemRAMSizeInBytes();
       logger.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
       if (ramSize != 0) {
           ramSize = ramSize / (1024 * 1024);
       }
       return ramSize;
   }
   
    /**
     * Only whether the marker exists matters; its contents are never read.
     */
    public static boolean isOutOfMemory(){
        
        boolean ret = false;
        String productHome = System.getProperty("product.home");
        logger.log(Level.INFO, "productHome: " + productHome);
        String processFileStr1 = productHome + File.separator + "logs" + File.separator+"memOut.txt";
        logger.log(Level.INFO, "processFileStr1: " + processFileStr1);
        File processFile1 = new File(processFileStr1);
        if (processFile1.exists()){
            logger.log(Level.INFO, "Out of memory file exist,so java heap exceed the limit on previous start");
            ret = true;
        }
        
        return ret;
    }
    /**
     * Returns 0 when wrapper.conf is unreadable, has no wrapper.java.maxmemory line, or the value
     * is not a plain integer.
     */
    public static long getCurrentMemoryInWrapper(){
        
       logger.log(Level.INFO,"Checking current memory settings");
       String productHome = System.getProperty("product.home");
       String processFileStr = productHome+File.separator + "conf" + File.separator + "wrapper.conf";
       long currentMem = 0;
       try{
           List<String> lines = FileUtils.readLines(new File(processFileStr));
           String processStr = "";
           for(String s:lines){
               String line = s.trim();
               // If several lines match, the last one wins.
               if(line.startsWith("wrapper.java.maxmemory")){
                   processStr = line;
               }
           }
           // With no '=' present, indexOf gives -1, so the whole line is parsed and fails. An
           // empty processStr parses as "" and fails too; both cases return 0.
           String confSizeStr =  processStr.substring(processStr.indexOf('=')+1).trim();
           currentMem = Long.parseLong(confSizeStr);
           logger.log(Level.INFO,"Current size: "+currentMem);
       }catch(Exception e){
           logger.log(Level.INFO,"",e);
       }
       return currentMem;
    }
}
