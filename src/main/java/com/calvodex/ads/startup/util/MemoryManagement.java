/*
 * Raises the JVM heap limit after a run that ran out of memory, which is signalled by
 * logs/memOut.txt under product.home. checkMemoryConfg reads the RAM size through a native method
 * and sets a target of a third of it in MB. The target is capped at 1000 unless product.conf says
 * 64-bit. When isCurrentMemorySettingsOk finds the configured wrapper.java.maxmemory at least 50
 * MB below the target, changeMemConfg rewrites wrapper.conf and run.bat, backing each file up
 * first. The JVM is then restarted through WrapperManager. The static block must load the native
 * library before GetSystemRAMSizeInBytes can be called.
 */
package com.calvodex.ads.startup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class MemoryManagement {
	
	protected static Logger logger = Logger.getLogger("StartLog");
	
	static {
		// A load failure is only printed; the later native call then throws UnsatisfiedLinkError
		// out of checkMemoryConfg.
		try{		
			System.loadLibrary("CalvoDexADSStartup");	
		}catch(Exception | UnsatisfiedLinkError e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns true only when the backup copy reported success and the whole file was rewritten.
	 */
	private static boolean changeMemConfg(String processFileStr,String containsStr,String replaceStr) {
		
		
		
		boolean ret = false;
		boolean backUp = false;
		File processFile = new File(processFileStr);
		FileReader inputFileReader = null;
		String productHome = System.getProperty("product.home");
		// mkdir creates only this last directory, so product.home must already exist.
		String backUpDirStr = productHome + File.separator +"backUp";
		File backUpDir = new File(backUpDirStr);
		
		//backUp the file
		if(!backUpDir.exists())
			backUpDir.mkdir();
		if(FileUtil.isEveryThingOk(backUpDir) && FileUtil.isEveryThingOk(processFile))
		{
			if(FileUtil.copy(processFileStr,backUpDirStr))
				backUp = true;
		}
		
		if(backUp && FileUtil.isEveryThingOk(processFile))
		{
		
			try
			{	
				inputFileReader = new FileReader(processFile);
				BufferedReader bfre = new BufferedReader(inputFileReader);
				String Inline = null,wholefile="";
				while ((Inline = bfre.readLine()) != null)
		        {
					if(Inline.contains(containsStr))
					{
						// The whole line is replaced, and that holds for every line containing the
						// text, commented lines included.
						Inline = replaceStr;
					}
					// Lines are rejoined with CRLF whatever endings the file had.
					wholefile += Inline + "\r\n";
		        }
				inputFileReader.close();
				
				FileWriter outFileWriter = new FileWriter(processFile);
				outFileWriter.write(wholefile);
				outFileWriter.close();
				ret = true;
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"Exception:");
				ex.printStackTrace();
				logger.log(Level.INFO,"Restore the backup file:");
				// Copies the backup, named like the original, back into the original's parent
				// directory.
				String source = backUpDirStr + File.separator + processFile.getName();
				String dest = processFile.getParent();
				if(FileUtil.copy(source,dest))
					logger.log(Level.INFO,"Sucessfully Restored");
			}
			finally
			{
				try{
					if(inputFileReader != null)
						inputFileReader.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reads product.conf under server.home, not product.home. It returns null when the file is
	 * missing or loading fails. When the property is absent, it stores 32 into the file and
	 * returns "32".
	 */
	private static String getBuildProcessorArchitecture(){
		String processorArchitecture=null;
		try{
			String fileHome = System.getProperty("server.home")+File.separator+"conf";
			Properties installProp = new Properties();
			File installFile = new File(fileHome+File.separator+"product.conf");
			
			if(installFile.exists()){
				installProp.load(new FileInputStream(installFile));
				processorArchitecture = installProp.getProperty("product.processor_architecture");
				if(processorArchitecture==null){
					installProp.setProperty("product.processor_architecture","32");
					installProp.store(new FileOutputStream(installFile), null);
					processorArchitecture="32";
					logger.info("Newly Added 'product.processor_architecture=32' property in 'product.conf' file.");
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return processorArchitecture;
	}
	
    public static void checkMemoryConfg() {
			
			boolean out = isOutOfMemory();
			if(out)
			{
				logger.log(Level.INFO," Out of Memory Exception Occurs,going to increase java heap space");
				String productHome = System.getProperty("product.home");
				long ramSize = getSystemRamSizeinMB();
				logger.log(Level.INFO,"getSystemRamSize: "+ ramSize);
				// A RAM size of 0 also lands in the else branch and is logged as settings being
				// OK.
				if(ramSize != 0 && !isCurrentMemorySettingsOk(ramSize))
				{
					logger.log(Level.INFO,"System ram size "+ramSize + " MB");
					// For 8192 MB of RAM the target is 2730; 32-bit, an unknown value or a missing
					// value caps it at 1000, and 64-bit keeps 2730.
					long memValue = ramSize / 3;
					String processorArch = getBuildProcessorArchitecture();
					if(processorArch!=null)
					{
						if("32".equals(processorArch.trim()))
						{
							if(memValue > 1000)
								memValue = 1000;
						}
						else if("64".equals(processorArch.trim())){
							
							//do nothing
						}
						else
						{
							logger.log(Level.INFO,"SEVERE ERROR - Wrong value found in processor architecture from product.conf file ");
							memValue = 1000;//assume it's 32 bit
						}
					}
					else
					{
						logger.log(Level.INFO," SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
						memValue = 1000;//assume it's 32 bit
					}
					String memValueStr = new Long(memValue).toString();
					
					logger.log(Level.INFO,"memValueStr " + memValueStr );
					
					String processFileStr1 = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
					logger.log(Level.INFO,"processFileStr1: "+ processFileStr1);
					
					String containsStr1 = "wrapper.java.maxmemory";
					String replaceStr1 = "wrapper.java.maxmemory = " + memValueStr;
					
					boolean mem = changeMemConfg(processFileStr1,containsStr1,replaceStr1);
					if(mem)
						logger.log(Level.INFO,"processFileStr1 sucessfully configured ");
					else
						logger.log(Level.INFO,"processFileStr1 failed configured ");
					
				    
					String processFileStr2 = productHome + File.separator + "bin" + File.separator + "run.bat";
					logger.log(Level.INFO,"processFileStr2: "+ processFileStr2);
					
					
					String containsStr2 = "set JAVA_OPTS=%JAVA_OPTS% -Xmx";
					// With a 2730 target the line becomes set JAVA_OPTS=%JAVA_OPTS% -Xmx2730m.
					String replaceStr2 = "set JAVA_OPTS=%JAVA_OPTS% -Xmx"+ memValueStr + "m";
					
					mem = changeMemConfg(processFileStr2,containsStr2,replaceStr2);
					
					if(mem)
						logger.log(Level.INFO,"processFileStr2 sucessfully configured ");
					else
						logger.log(Level.INFO,"processFileStr2 failed configured ");
					
					
					// The restart depends only on the run.bat result; the wrapper.conf result is
					// just logged.
					if(mem)
					{
						
						logger.log(Level.INFO,"To affect the changed memory configurations,forcing new wrapper to restart the JVM ");
						// This class never deletes memOut.txt, so after the restart it is the 50
						// MB check in isCurrentMemorySettingsOk that stops a second rewrite.
						WrapperManager.restart();
					}
				}
				else
				{
					logger.log(Level.INFO,"Current Memory Settings are OK");
				}
			}
			else
			{
				logger.log(Level.INFO,"Out of Memory Exception Not occurs");
			}
	}	
    
    
	private static native long GetSystemRAMSizeInBytes();

	/**
	 * Integer division turns bytes into MB, for example 8589934592 into 8192; a 0 stays 0 and
	 * tells the caller the size is unknown.
	 */
	public static long getSystemRamSizeinMB() {
		logger.log(Level.INFO,"getSystemRAMSizeInBytes");
		long ramSize  = GetSystemRAMSizeInBytes();
		
		logger.log(Level.INFO,"GetSystemRAMSizeInBytes: "+ ramSize);
		
		if( ramSize != 0)
		{
			ramSize = ramSize/(1024*1024);
		}
		return ramSize;
	}

	/**
	 * Returns true when the configured size needs no change; false also covers any read or parse
	 * failure, which lets the caller rewrite.
	 */
	private static boolean isCurrentMemorySettingsOk(long ramSize) {
		boolean ret = false;
		logger.log(Level.INFO,"Checking current memory settings");
		String productHome = System.getProperty("product.home");	
		String processFileStr = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
		FileReader inputFileReader = null;
		try
		{
			File processFile = new File(processFileStr);
			inputFileReader = new FileReader(processFile);
			BufferedReader bfre = new BufferedReader(inputFileReader);
			String Inline = null;
			String processStr = "",containsStr ="wrapper.java.maxmemory";
			
			while ((Inline = bfre.readLine()) != null)
	        {
				if(Inline.contains(containsStr))
				{
					processStr = Inline;
				}
	        }
			// Uses the last matching line; with no match processStr stays empty, substring(0)
			// gives "", and new Long("") throws NumberFormatException, caught below.
			String confSizeStr = processStr.substring(processStr.indexOf('=')+1).trim();
			long confSize = new Long(confSizeStr);
			
			logger.log(Level.INFO,"Current size: "+confSize);
			
			// Repeats the cap rules of checkMemoryConfg so that the check and the rewrite agree on
			// the target.
			long newSize = ramSize/3;
			
			String processorArch = getBuildProcessorArchitecture();
			if(processorArch!=null)
			{
				if("32".equals(processorArch.trim()))
				{
					if(newSize > 1000)
						newSize = 1000;
				}
				else if("64".equals(processorArch.trim())){
					
					//do nothing
				}
				else
				{
					logger.log(Level.INFO,"SEVERE ERROR - Wrong value found in processor architecture from product.conf file ");
					newSize = 1000;//assume it's 32bit
				}
			}
			else
			{
				logger.log(Level.INFO," SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
				newSize = 1000;//assume it's 32bit
			}
			
			logger.log(Level.INFO,"to be modified size: "+newSize);
			
			long diff = newSize - confSize;
			
			// Configured 1000 against target 1000 gives diff 0, which is OK; 512 against 2730
			// gives 2218, which triggers a rewrite; a target below the configured size is also OK,
			// so the heap is never lowered.
			if(diff < 50)
				ret = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally
		{
			try
			{	
				// If opening the file failed, inputFileReader is null, and the
				// NullPointerException here is caught and printed.
				inputFileReader.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static boolean isOutOfMemory()
	{
		boolean ret = false;
		String productHome = System.getProperty("product.home");
		logger.log(Level.INFO, "productHome: "+productHome);
		String processFileStr1 = productHome + File.separator +"logs"+ File.separator +"memOut.txt";
		logger.log(Level.INFO, "processFileStr1: "+processFileStr1);
		File processFile1 = new File(processFileStr1);
		
		if(processFile1.exists()) {
			logger.log(Level.INFO,"Out of memory file exist,so java heap exceed the limit on previous start");
			ret = true;
		}
		return ret;
	}

}
