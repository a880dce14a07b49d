/*
 * Starts a named process from a process-info XML file found under product.home, where each process
 * is a list of commands. main sets up logging, logs the product details and swaps in a staged
 * wrapper executable. It then builds the handler, which loads the parser, and for a process marked
 * MainProcess it refuses to start while a lock file is held by another instance. executeProcess
 * walks the command list and, for each command, may ask an ExecutionDecider first. It then runs an
 * OS command, calls an InvokeClass, or recurses into another configured process. For commands that
 * have a decider, the loop waits on previousProcessEnded, which stream-reader callbacks set.
 */
package com.calvodex.ads.startup.process;

import com.calvodex.ads.startup.util.MemoryManagement;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Acts as the process starter of the product.
 * 
 * Takes the process name as argument. Gets the list of processes and the respective command lines to be called from the ProcessInfo parser.
 * Each command is either run with Runtime.exec(commandLine), invoked as a class, or executed as another configured process.
 *
 */
public class ProcessHandler {

    protected ProcessInfoParser processInfoParser;

    private Properties processProperties;

    /**
     * Reset to false before each command and set to true by the OutputProcesser callbacks; the
     * polling loop in executeProcess reads it to know when a decider-guarded child is done.
     */
    private boolean previousProcessEnded; // whether after invoking the process, the childProcess has ended

    /**
     * Shared by every instance and assigned lazily by the constructor and executeProcess, or
     * eagerly by main, always to the "StartLog" logger.
     */
    protected static Logger logger = null;

    public Properties getProcessProperties() {
        return this.processProperties;
    }

    /**
     * Constructor to facilitate the creation of the ProcessInfoParser object and to fetch the processProperties.
     * 
     * @param processInfoFileName the information file containing the list of processes
     */
    public ProcessHandler(String processInfoFileName) {
        if (ProcessHandler.logger == null) {
            ProcessHandler.logger = Logger.getLogger("StartLog");
        }
        try {
            String productHome = System.getProperty("product.home");
            // The name is taken relative to product.home; if that property is unset, string
            // concatenation makes the prefix the text "null".
            processInfoFileName = productHome + File.separator + processInfoFileName;

            File file = new File(processInfoFileName);
            // A missing file falls back to conf/ProcessInfo.xml under the same home; whether the
            // fallback exists is not checked here.
            if(!file.exists()) {
            	logger.log(Level.INFO, "Absolute file Path Tray Icon: "+ file.getAbsolutePath());
                logger.log(Level.INFO, "Wrong ProcessInfo conf File. Using default ProcessInfo File "+processInfoFileName);
            	processInfoFileName = productHome + File.separator + "conf/ProcessInfo.xml";
            } 

            processInfoParser = new ProcessInfoParser(processInfoFileName);
            processProperties = processInfoParser.getProcessProperties();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Problem with Process Info File");
            ex.printStackTrace();
        }
    }

    /**
     * Invoked after the intialization of ProcessHandler Object for the specified process.
     * Gets the command line arguments for the process from the Arraylist of ProcessInfoParser and invokes each of them.
     * */
    public void executeProcess(String... args) {
        // args[0] is the process name; args[1] and args[2] (product name and target location) are
        // used only when more than two arguments are given.
        String processName = args[0];
        if (ProcessHandler.logger == null) {
            ProcessHandler.logger = Logger.getLogger("StartLog");
        }
        Properties currentProcessProperties = this.processInfoParser.getProcessProperties(processName);
        String isMainProcess = currentProcessProperties.getProperty("MainProcess");
        logger.log(Level.INFO, "processName: " + processName);
        // Only a process whose MainProcess property is "true" (any case) gets the memory
        // configuration check, and it runs before any of its commands.
        if (isMainProcess != null && isMainProcess.equalsIgnoreCase("true")) {
            logger.log(Level.INFO, "Starts checking Memory Configurations");
            MemoryManagement.checkMemoryConfg();
            logger.log(Level.INFO, "Finished checking Memory Configurations");
        }
        // Each element is a Properties describing one command: OriginalCommand, a nested
        // AdditionalParams Properties, Type, ExecutionDecider, AlternateProcess and an
        // EnvironmentVariables list.
        ArrayList commands = this.processInfoParser.getProcessInfo(processName);
        logger.log(Level.INFO, "commands: " + commands);
        Iterator commandIterator = commands.iterator();
        while (commandIterator.hasNext()) {
            // Cleared per command so the wait below cannot be satisfied by the end of an earlier
            // child.
            this.previousProcessEnded = false;
            Properties commandAttrs = (Properties) commandIterator.next();
            try {
                String command = commandAttrs.getProperty("OriginalCommand");
                Properties additionalParams = (Properties)commandAttrs.get("AdditionalParams");
                
                // Writes directly into the AdditionalParams object handed out by the parser, so
                // the decider, invoked class and exec branch below all see these values.
                if ( args.length > 2 ) {
                	additionalParams.setProperty("ProductName", args[1]);
                	additionalParams.setProperty("TargetLocation", args[2]);
                }
                
                String type = commandAttrs.getProperty("Type");
                String executionDecider = commandAttrs.getProperty("ExecutionDecider");
                String alternateProcess = commandAttrs.getProperty("AlternateProcess");
                logger.log(Level.INFO, "CHECKING FOR ExecutionDecider, PROCESS IS "+ executionDecider+" COMMAND IS :::"+command);
                ExecutionDecider executionDeciderObj = null;
                // The decider class is loaded by name through its no-arg constructor; when it
                // refuses, the alternate process (if named) runs with only its name as argument,
                // and this command is skipped either way.
                if ( executionDecider != null && !executionDecider.equalsIgnoreCase("")) {
                	executionDeciderObj = (ExecutionDecider)Class.forName(executionDecider).newInstance();
                	boolean canExecute = executionDeciderObj.canExecute(additionalParams);
                	if ( !canExecute ) {
                		if ( alternateProcess != null && !alternateProcess.equalsIgnoreCase("") ) {
                			executeProcess(alternateProcess);
                		}
                		continue;
                	}
                }
                // A null Type or "RunProcess" falls through to the OS exec path; "InvokeClass" and
                // "ExecuteProcess" are dispatched here, and any other Type skips the command
                // without running anything.
                if (type != null && !type.equals("RunProcess")) {
                    if (type.equals("InvokeClass")) {
                    	executeClass(command.trim(),additionalParams);
                    } else if (type.equals("ExecuteProcess")) {
                        executeProcess(command);
                    }
                   continue;
                }
                ArrayList envVarVect = (ArrayList) commandAttrs.get("EnvironmentVariables");
                logger.log(Level.INFO, "Executing command \n " + command + " \n with the environment variables " + envVarVect);
                int envVarSize = envVarVect.size();
                Process process = null;
                // A non-empty environment list is passed as envp, which Runtime.exec uses as the
                // child's whole environment. Otherwise a TargetLocation is both appended as a
                // quoted argument and used as the working directory; for example, "setup.exe" with
                // C:\p runs setup.exe "C:\p" in C:\p.
                if (envVarSize > 0) {
                    String[] envVars = new String[envVarSize];
                    int i = 0;
                    // The loop body is empty; the update clause copies each entry's toString into
                    // envVars in list order.
                    for (final Iterator envIterator = envVarVect.iterator(); envIterator.hasNext(); envVars[i++] = envIterator.next().toString()) {
                     
                    }
                    process = Runtime.getRuntime().exec(command, envVars);
                }
                else if ( additionalParams.getProperty("TargetLocation") != null ) {
                	command = command + " \"" + additionalParams.getProperty("TargetLocation") + "\"";
                	process = Runtime.getRuntime().exec(command, null, new File(additionalParams.getProperty("TargetLocation")));
                }
                else {
                    process = Runtime.getRuntime().exec(command);
                }
                
                // Only commands guarded by a decider are waited on; all others are started and
                // left running while the loop moves on.
                if ( executionDeciderObj == null ) {
                	continue;
                }
                final StreamReader insr = new StreamReader(process, true);
                final StreamReader errsr = new StreamReader(process, false);
                // Output and error lines are ignored; termination or the end string both flip the
                // shared flag that ends the wait.
                final OutputProcesser op = new OutputProcesser() {
                    public boolean processOutput(final String output) {
                        return false;
                    }
                    
                    public boolean processError(final String error) {
                        return false;
                    }
                    
                    public void terminated() {
                        ProcessHandler.this.previousProcessEnded = true;
                    }
                    
                    public void endStringReached() {
                        ProcessHandler.this.previousProcessEnded = true;
                    }
                };
                insr.addOutputProcesser(op);
                errsr.addOutputProcesser(op);
                insr.startReading();
                errsr.startReading();
                // Polls every 100 ms; an interrupt ends the wait early instead of propagating.
                while (!this.previousProcessEnded) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ex2) {
                        break;
                    }
                }
                // Detaching the processer keeps late events from this child from setting the flag
                // while the next command is being waited on.
                insr.removeOutputProcesser(op);
                errsr.removeOutputProcesser(op);
            }
            catch (Exception e) {
                // A failing command is logged and the loop continues with the next one.
                ProcessHandler.logger.log(Level.WARNING, e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Caches InvokeClass instances by class name, so repeated invocations of the same class
     * through this handler reuse one object.
     */
    HashMap invokeClassMap = new HashMap();
    
    public void executeClass(String invokeClassStr, Properties additionalParams) {
    	try {
    		InvokeClass invokeClass = (InvokeClass)invokeClassMap.get(invokeClassStr);
    		if ( invokeClass == null ) {
    			invokeClass = (InvokeClass)Class.forName(invokeClassStr).newInstance();
    			invokeClassMap.put(invokeClassStr, invokeClass);
    		}
    		invokeClass.executeProgram(additionalParams,new String[0]);
    	}
    	catch ( Exception e ) {
    		e.printStackTrace();
    	}
    }

    /**
     * Starts the given process using the given process info conf file.
     * 
     * @param args the process info conf file relative to 'product.home', followed by the name of the process that is to be invoked.
     */
    public static void main(String[] args) throws Exception {
        ProcessHandler.logger = Logger.getLogger("StartLog");
        StartupUtil.getInstance().initSystemStreams("startout");
        // With fewer than two arguments, the usage message is logged and the JVM exits with status
        // 0.
        if (args.length < 2) {
            ProcessHandler.logger.log(Level.INFO, "Useage : java ProductStarter <Process name> <relative path of conf file from 'product.home' system property>");
            System.exit(0);
        }
        else {
            String productHome = System.getProperty("product.home");
            logProductDetails(productHome);
            checkAndReplaceWrapper(productHome);
            ProcessHandler emst = new ProcessHandler(args[0]);
            Properties processProperties = emst.processInfoParser.getProcessProperties(args[1]);
            String exitOnCompletion = processProperties.getProperty("ExitOnCompletion");
            String mainProcess = processProperties.getProperty("MainProcess");
            // Because of short-circuit evaluation, the lock file is only tried for a main process;
            // if another instance holds it, this start exits quietly.
            if (mainProcess != null && mainProcess.equalsIgnoreCase("true") && checkAlreadyRunning(productHome)) {
                WrapperManager.log(5, "Another Instance Running");
                System.exit(0);
            }
            emst.executeProcess(args[1]);
            // The JVM exits after the commands unless ExitOnCompletion is "false", which leaves
            // any non-daemon work started by the commands alive.
            if ( exitOnCompletion == null || !exitOnCompletion.equalsIgnoreCase("false")) {
            	System.exit(0);
            }
        }
    }
    
	public static void checkAndReplaceWrapper(final String homeDir) {
		try {
			if (homeDir != null) {
				final String wrapperPath = homeDir + File.separator + "bin";
				final File newWrapper = new File(wrapperPath, "wrapper_new.exe");
				final File existingWrapper = new File(wrapperPath, "wrapper.exe");
				// The swap runs only when bin/wrapper_new.exe exists: the current wrapper becomes
				// wrapper_old.exe, the new one takes its name, and the old copy is deleted. If the
				// first rename fails, nothing changes and the new file stays in place.
				if (newWrapper.exists()) {
					final File oldWrapper = new File(wrapperPath, "wrapper_old.exe");

					if (existingWrapper.renameTo(oldWrapper)) {
						if (newWrapper.renameTo(existingWrapper)) {
							oldWrapper.delete();
						}
						// If newWrapper is not renamed, restore wrapper from wrapper_old
						else {
							oldWrapper.renameTo(existingWrapper);
						}
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Reads the product details from the product.conf file and logs them
     * 
     * @param productHome current product home directory
     */
    private static void logProductDetails(String productHome){
    	try {
    		String productInfoLocation = productHome + File.separator + "conf";
    		Properties productProperties = new Properties();
    		// Reads conf/product.conf; keys that are absent are logged as "null", and a missing
    		// file only prints a stack trace.
    		productProperties.load(new FileInputStream(new File(productInfoLocation, "product.conf")));
    		logger.log(Level.INFO, "Product Name :" + productProperties.getProperty("product.name"));
    		logger.log(Level.INFO, "Product Version :" + productProperties.getProperty("product.version"));
    		logger.log(Level.INFO, "Build Number :" + productProperties.getProperty("product.build_number"));
    	} catch ( Exception ex ) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Checks if there is any other instance of the product running.
     * 
     * @param productHome current product home directory
     */
    private static boolean checkAlreadyRunning(String productHome){
    	try {
    		// tryLock returns null when another program holds a lock on bin/product.lock, which is
    		// reported as already running.
    		RandomAccessFile file = new RandomAccessFile(new File(productHome, "bin"+File.separator+"product.lock"),"rw");
    		FileChannel fChannel = file.getChannel();
    		FileLock locked = fChannel.tryLock();
    		if ( locked != null ) {
    			return false;
    		}
            return true;
    	}catch ( Exception ex ) {
    		ex.printStackTrace();
    		// Any error is treated as another instance running, which makes main exit.
    		return true;
    	}
    }
}
