/*
 * Starts the processes listed for one named entry in an XML process file. The constructor finds
 * that file under the product.home system property and builds a ProcessInfoParser. executeProcess
 * then works through the entry's command list in order. Each command may be gated by an
 * ExecutionDecider loaded by reflection. It is then handed to an InvokeClass implementation, run
 * as another named entry, or started as an OS process with Runtime.exec. main sets up the system
 * streams, swaps in a pending wrapper executable, takes a lock file for main processes, runs the
 * entry, and exits unless ExitOnCompletion is "false".
 */
package com.calvodex.ads.startup.process;

import com.calvodex.ads.startup.util.MemoryManagement;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class ProcessHandler
{
	/**
	 * Set only when the constructor parses the file without error; executeProcess and main use it
	 * without a null check.
	 */
	protected ProcessInfoParser processInfoParser;
	private Properties processProperties ;
	/**
	 * Reset to false before each command and set to true by the anonymous OutputProcesser
	 * callbacks; the wait loop in executeProcess polls it.
	 */
	private boolean previousProcessEnded;
	
	/**
	 * Static, so main and every instance share one logger; each entry point first sets it to the
	 * "StartLog" logger if it is still null.
	 */
	protected static Logger logger = null;

	public Properties getProcessProperties()
	{
		return processProperties;
	}	
	
	/**
	 * The name is relative to product.home, so "conf/Tray.xml" with product.home=/opt/app gives
	 * /opt/app/conf/Tray.xml; if product.home is unset, the concatenation starts with "null". Any
	 * parse failure is only logged, which leaves processInfoParser and processProperties null.
	 */
	public ProcessHandler(String processInfoFileName)
	{		
		if(logger==null)
		{
			logger = Logger.getLogger("StartLog");
		}
		try
		{
			String productHome = System.getProperty("product.home");
			processInfoFileName = productHome +File.separator+  processInfoFileName;
			File file=new File(processInfoFileName);
			//If the given conf file does not exist, fall back to the default
			//ProcessInfo.xml file from the conf folder.
			
			if(!file.exists())
			{
				logger.log(Level.INFO, "Absolute file Path Tray Icon: " + file.getAbsolutePath());
				logger.log(Level.INFO, "Wrong ProcessInfo conf File. Using default ProcessInfo File " + processInfoFileName);
				processInfoFileName = productHome + File.separator + "conf/" + "ProcessInfo.xml";
			}
			processInfoParser = new ProcessInfoParser(processInfoFileName);
			// Holds the attributes of the file's PROCESS-PROPS element, not those of a single
			// process.
			processProperties = processInfoParser.getProcessProperties();
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Problem with Process Info File");
			ex.printStackTrace();
		}
	}
	
	public void executeProcess(String... args) 
	{
		String processName = args[0];
		if(logger==null)
		{
			logger = Logger.getLogger("StartLog");
		}
		Properties currentProcessProperties=processInfoParser.getProcessProperties(processName);
		String isMainProcess=currentProcessProperties.getProperty("MainProcess");

		logger.log(Level.INFO, "processName: "+processName);
		// The memory configuration check runs only for entries whose MainProcess attribute is
		// "true", in any case.
		if(isMainProcess!=null&&isMainProcess.equalsIgnoreCase("true")){
			logger.log(Level.INFO, "Starts checking Memory Configurations");
			MemoryManagement.checkMemoryConfg();
			logger.log(Level.INFO, "Finished checking Memory Configurations");
		}
		ArrayList commands = processInfoParser.getProcessInfo(processName);
		logger.log(Level.INFO, "commands: "+commands);

		Iterator ite = commands.iterator();
		while(ite.hasNext())
		{
			// Cleared per command so that only this command's callbacks can end the wait loop
			// below.
			previousProcessEnded=false;
			Properties commandAttrs = (Properties)ite.next();
			Process process=null;
			try
			{
				String command = commandAttrs.getProperty("OriginalCommand");
				Properties additionalParams=(Properties)commandAttrs.get("AdditionalParams");
				// This writes into the Properties object stored in the parser's map, so the
				// override stays for later runs of the same command.
				if(args.length>2)
				{
					additionalParams.setProperty("ProductName",args[1]);
					additionalParams.setProperty("TargetLocation",args[2]);
				}
				String type = commandAttrs.getProperty("Type");
				String executionDecider=commandAttrs.getProperty("ExecutionDecider");
				String alternateProcess=commandAttrs.getProperty("AlternateProcess");

				logger.log(Level.INFO, "CHECKING FOR ExecutionDecider, PROCESS IS "+executionDecider+" COMMAND IS :::"+command);

				ExecutionDecider executionDeciderObj=null;
				// The decider class needs a public no-arg constructor. If it refuses, the
				// alternate process runs by name and this command is skipped either way.
				if(executionDecider!=null&&!executionDecider.equalsIgnoreCase(""))
				{
					executionDeciderObj=(ExecutionDecider)Class.forName(executionDecider).newInstance();
					boolean canExecute=executionDeciderObj.canExecute(additionalParams);

					if(!canExecute)
					{
						if(alternateProcess!=null&&!alternateProcess.equalsIgnoreCase(""))
						{
							// Only the name is passed, so args.length is 1 inside the call and the
							// ProductName/TargetLocation override is not applied there.
							executeProcess(alternateProcess);
						}
						continue;
					}
				}
				// A missing Type or "RunProcess" falls through to an OS launch, "ExecuteProcess"
				// treats the command text as a process name, and any other type is skipped.
				if(type!=null&&!type.equals("RunProcess")){
					if(type.equals("InvokeClass"))
					{
						executeClass(command.trim(),additionalParams);
						continue;
					}
					else if(type.equals("ExecuteProcess"))
					{
						executeProcess(command);
					}
					continue;
				}
				ArrayList envVarVect = (ArrayList)commandAttrs.get("EnvironmentVariables");
				logger.log(Level.INFO, "Executing command \n "+command+" \n with the environment variables "+envVarVect);

				// A non-null envp array replaces the inherited environment, and in this branch
				// TargetLocation is not applied.
				int envVarSize = envVarVect.size();
				process= null;
				if(envVarSize > 0)
				{
					String[] envVars = new String[envVarSize];
					int i = 0;
					for(Iterator enu1 = envVarVect.iterator(); enu1.hasNext();)
					{
						envVars[i++] = enu1.next().toString();
					}
					process = Runtime.getRuntime().exec(command, envVars);
				}
				else
				{
					// TargetLocation is both appended as the last argument and used as the working
					// directory, e.g. "setup.exe" with C:\App runs setup.exe "C:\App" in C:\App.
					if(additionalParams.getProperty("TargetLocation")!=null)
					{
						command=command+" \"" + additionalParams.getProperty("TargetLocation")+"\"";
						process=Runtime.getRuntime().exec(command,null, new File(additionalParams.getProperty("TargetLocation")));
					}
					else
					{
						process = Runtime.getRuntime().exec(command);
					}
				}
				// Without a decider, output is handed to a StreamReader and the loop moves on
				// without waiting. With a decider, the loop blocks until a completion callback
				// arrives.
				if(executionDeciderObj==null)
				{
					new StreamReader(process, true, true).startReading();
					continue;
				}
				StreamReader insr=new StreamReader(process,true);
				StreamReader errsr=new StreamReader(process,false);

				// Both output callbacks return false; only the two completion callbacks matter,
				// and each releases the wait loop.
				OutputProcesser op=new OutputProcesser(){
					public boolean processOutput(String op) {
						return false;
					}

					public boolean processError(String op) {
						return false;
					}

					public void terminated() {
						previousProcessEnded=true;
					}

					public void endStringReached() {
						previousProcessEnded=true;
					}

				};
				insr.addOutputProcesser(op);
				errsr.addOutputProcesser(op);

				insr.startReading();
				errsr.startReading();
				// There is no timeout: the loop ends only when a callback sets the flag or the
				// thread is interrupted.
				while(!previousProcessEnded){
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException iex)
					{
						break;
					}
				}
				// Detaching stops this process's readers from setting the flag once the next
				// command has reset it.
				insr.removeOutputProcesser(op);
				errsr.removeOutputProcesser(op);
			}
			catch(Exception e)
			{
				// A failure in one command is logged and the loop goes on to the next command.
				logger.log(Level.WARNING, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches one instance per class name for this handler, so state kept inside an InvokeClass
	 * persists between commands.
	 */
	HashMap invokeClassMap=new HashMap();
	public void executeClass(String invokeClassStr, Properties additionalParams){

		try
		{
			InvokeClass invokeClass=(InvokeClass)invokeClassMap.get(invokeClassStr);
			if(invokeClass==null)
			{
				invokeClass=(InvokeClass)Class.forName(invokeClassStr).newInstance();
				invokeClassMap.put(invokeClassStr,invokeClass);
			}
			// The command's additional params are passed through unchanged; args is always an
			// empty array.
			invokeClass.executeProgram(additionalParams,new String[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	* Arguments:
	* <relative path of conf file from product.home> <process name>
	*/
	public static void main(String[] args) throws Exception {

		logger = Logger.getLogger("StartLog");

		// system.out and system.error redirecting to log file
		StartupUtil.getInstance().initSystemStreams("startout");


		// With fewer than two arguments it logs usage and exits with status 0.
		if(args.length < 2){
			logger.log(Level.INFO, "Useage : java ProductStarter <Process name> <relative path of conf file from 'product.home' system property>");
			System.exit(0);
		}
		else
		{

			String productHome = System.getProperty("product.home");
			logProductDetails(productHome);

			// Runs before the process file is parsed, so the wrapper swap happens even if the
			// named entry later fails.
			checkAndReplaceWrapper(productHome);
			ProcessHandler emst =new ProcessHandler(args[0]);
			Properties processProperties = emst.processInfoParser.getProcessProperties(args[1]);
			String exitOnCompletion = processProperties.getProperty("ExitOnCompletion");
			String mainProcess = processProperties.getProperty("MainProcess");
			// Only main processes take the single-instance lock; a second instance exits with
			// status 0.
			if(mainProcess!=null && mainProcess.equalsIgnoreCase("true")){
				if(checkAlreadyRunning(productHome)){
					WrapperManager.log(5, "Another Instance Running");
					System.exit(0);
				}
			}
			emst.executeProcess(args[1]);
			// A missing ExitOnCompletion, or any value other than "false" in any case, ends the
			// JVM once executeProcess returns.
			if ( exitOnCompletion==null || !exitOnCompletion.equalsIgnoreCase("false")) {
				System.exit(0);
			}
		}
	}

	/**
	 * If bin/wrapper_new.exe exists, wrapper.exe is renamed to wrapper_old.exe and the new file
	 * takes its name. If the second rename fails, the old file is renamed back; if the first
	 * fails, nothing changes.
	 */
	public static void checkAndReplaceWrapper(String homeDir){
		try{
			if(homeDir!=null)
			{
				String wrapperPath = homeDir + File.separator + "bin";
				File newWrapper = new File(wrapperPath, "wrapper_new.exe");
				File existingWrapper = new File(wrapperPath, "wrapper.exe");
				if(newWrapper.exists()){
					File oldWrapper = new File(wrapperPath, "wrapper_old.exe");
					if(existingWrapper.renameTo(oldWrapper)){
						if(newWrapper.renameTo(existingWrapper)){
							oldWrapper.delete();
						}
						else{
							oldWrapper.renameTo(existingWrapper);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads conf/product.conf; a missing key logs "null", and a missing file is only printed.
	 */
	private static void logProductDetails(String homeDir){
		try{
			String productInfoLocation = homeDir + File.separator +"conf";

			Properties productProperties = new Properties();
			productProperties.load(new FileInputStream(new File(productInfoLocation,"product.conf")));
			logger.log(Level.INFO, "Product Name :"+productProperties.getProperty("product.name"));
			logger.log(Level.INFO, "Product Version :"+productProperties.getProperty("product.version"));
			logger.log(Level.INFO, "Build Number :"+productProperties.getProperty("product.build_number"));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private static boolean checkAlreadyRunning(String homeDir){
		try{
			FileChannel fChannel = new RandomAccessFile(new File(homeDir,"bin"+File.separator+"product.lock"),"rw").getChannel();
			// tryLock returns null when another program holds the lock. An exception, including
			// OverlappingFileLockException for a lock already held in this JVM, also counts as
			// running.
			if(fChannel.tryLock()==null){
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			return true;
		}
	}
}
