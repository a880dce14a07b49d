/*
 * Runs named process definitions from a ProcessInfo XML file. The constructor resolves the file
 * under product.home, falling back to conf/ProcessInfo.xml. executeProcess walks the command list
 * for a process name and runs each entry as an OS command, an InvokeClass implementation, or a
 * nested process. An optional ExecutionDecider can skip a command and divert to an alternate
 * process. Commands that have a decider block until their stream readers report the end through
 * the shared previousProcessEnded flag. main either forwards to Starter.main or checks the
 * instance lock and migration lock before running a process.
 */
package com.calvodex.ads.startup.process;

import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.util.MemoryManagement;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class ProcessHandler {
    /**
     * Shared by the constructor, executeProcess and main. It stays null if construction failed,
     * making later calls throw.
     */
    protected ProcessInfoParser processInfoParser;
    private Properties processProperties;
    /**
     * Reset for each command, set by the OutputProcesser callbacks below, and polled by
     * executeProcess while it waits for a decided command to end.
     */
    private boolean previousProcessEnded;
    /**
     * Static and set lazily, so every instance and main share one "StartLog" logger.
     */
    protected static Logger logger = null;

    public Properties getProcessProperties() {
        return processProperties;
    }

    /**
     * processInfoFileName is relative to product.home. A missing file falls back to
     * conf/ProcessInfo.xml, and parse errors are only printed.
     */
    public ProcessHandler(String processInfoFileName) {
        if (logger == null) {
            logger = Logger.getLogger("StartLog");
        }
        try {
            String productHome = System.getProperty("product.home");
            processInfoFileName = productHome + File.separator + processInfoFileName;
            File file = new File(processInfoFileName);
            if (!file.exists()) {
                logger.log(Level.INFO, "Absolute file Path Tray Icon: " + file.getAbsolutePath());
                logger.log(Level.INFO, "Wrong ProcessInfo conf File. Using default ProcessInfo File "
                        + processInfoFileName);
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
     * executeProcess method starts a Process based on Properties Loaded in
     * Constructor
     *
     * @param args process name, optionally followed by product name, target
     *             location, startup mode and menu id
     */

    public void executeProcess(String... args) {
        // args[0] is required; an empty call throws ArrayIndexOutOfBoundsException.
        String processName = args[0];

        if (logger == null) {
            logger = Logger.getLogger("StartLog");
        }
        Properties currentProcessProperties = processInfoParser.getProcessProperties(processName);
        String isMainProcess = currentProcessProperties.getProperty("MainProcess");
        logger.log(Level.INFO, "processName: " + processName);
        // Only processes marked MainProcess=true run the memory configuration check, and it runs
        // before any of their commands.
        if (isMainProcess != null && isMainProcess.equalsIgnoreCase("true")) {
            logger.log(Level.INFO, "Starts checking Memory Configurations");
            MemoryManagement.checkMemoryConfg();
            logger.log(Level.INFO, "Finished checking Memory Configurations");
        }
        // Each element is a Properties of one command, holding OriginalCommand, Type,
        // ExecutionDecider, AlternateProcess, AdditionalParams and EnvironmentVariables.
        ArrayList commands = processInfoParser.getProcessInfo(processName);
        logger.log(Level.INFO, "commands: " + commands);
        Iterator iterator = commands.iterator();
        while (iterator.hasNext()) {
            // Cleared before each command, so the wait loop below waits for this command's end and
            // not an earlier one's.
            previousProcessEnded = false;
            Properties commandAttrs = (Properties) iterator.next();
            try {
                String command = commandAttrs.getProperty("OriginalCommand");

                Properties additionalParams = (Properties) commandAttrs.get("AdditionalParams");
                // Extra arguments fill AdditionalParams. For example, ("P", "ADS", "C:\ADS\bin",
                // "service") sets ProductName ADS, TargetLocation C:\ADS\bin, StartupMode service
                // and MenuId "". With two or fewer arguments nothing is set here.
                if (args.length > 2) {
                    additionalParams.setProperty("ProductName", args[1]);
                    additionalParams.setProperty("TargetLocation", args[2]);
                    if(args.length>4)
					{
						additionalParams.setProperty("StartupMode", args[3]);
						additionalParams.setProperty("MenuId", args[4]);
					}
					else if(args.length>3)
					{
						additionalParams.setProperty("StartupMode", args[3]);
						additionalParams.setProperty("MenuId", "");
					}
					else
					{
						additionalParams.setProperty("StartupMode", "console");
						additionalParams.setProperty("MenuId", "");
					}
                }

                String type = commandAttrs.getProperty("Type");

                String executionDecider = commandAttrs.getProperty("ExecutionDecider");
                String alternateProcess = commandAttrs.getProperty("AlternateProcess");
                logger.log(Level.INFO, "CHECKING FOR ExecutionDecider, PROCESS IS " + executionDecider
                        + " COMMAND IS :::" + command);
                ExecutionDecider executionDeciderObj = null;
                if (executionDecider != null && !executionDecider.equalsIgnoreCase("")) {
                    // The decider class needs a public no-argument constructor and is created
                    // fresh for every command that names it.
                    executionDeciderObj = (ExecutionDecider) Class.forName(executionDecider).newInstance();
                    boolean canExecute = executionDeciderObj.canExecute(additionalParams);
                    if (!canExecute) {
                        if (alternateProcess != null && !alternateProcess.equalsIgnoreCase("")) {
                            // The alternate process is run recursively with only its name, so
                            // product, location and mode arguments are not forwarded.
                            executeProcess(alternateProcess);
                        }
                        // A rejected command is skipped even when no alternate process is
                        // configured.
                        continue;
                    }
                }

                // A missing Type is treated as RunProcess.
                if (type == null || type.equals("RunProcess")) {
                    ArrayList envVarVect = (ArrayList) commandAttrs.get("EnvironmentVariables");
                    logger.log(Level.INFO, "Executing command \n " + command + " \n with the environment variables "
                            + envVarVect);
                    int envVarSize = envVarVect.size();
                    Process process = null;
                    // When environment variables are configured, the child gets exactly those
                    // variables. TargetLocation is then neither appended nor used as the working
                    // directory.
                    if (envVarSize > 0) {
                        String envVars[] = new String[envVarSize];
                        int i = 0;
                        Iterator envVarIterator = envVarVect.iterator();
                        while (envVarIterator.hasNext()) {
                            envVars[i++] = envVarIterator.next().toString();
                        }
                        process = Runtime.getRuntime().exec(command, envVars);
                    } else {
                        // For example, "run.bat" with TargetLocation C:\ADS\bin and mode service
                        // becomes run.bat "C:\ADS\bin" "service", run from C:\ADS\bin. For
                        // ShutDownServer the mode is left off.
                        if (additionalParams.getProperty("TargetLocation") != null) {
                            command = command + " \"" + additionalParams.getProperty("TargetLocation") + "\"";
                            if(!additionalParams.getProperty("MenuId").equalsIgnoreCase("ShutDownServer"))
							{
								command = command + " \"" + additionalParams.getProperty("StartupMode") + "\"";
							}
                            logger.log(Level.INFO, "Command: " + command);
                            process = Runtime.getRuntime().exec(command, null,
                                    new File(additionalParams.getProperty("TargetLocation")));
                        } else
                            process = Runtime.getRuntime().exec(command);
                    }

                    // Commands without a decider are not waited on: one reader drains the output
                    // and the loop moves on at once.
                    if (executionDeciderObj == null) {
                        new StreamReader(process, true, true).startReading();
                        continue;
                    }
                    StreamReader inputStreamReader = new StreamReader(process, true);
                    StreamReader errorStreamReader = new StreamReader(process, false);
                    // The processor ignores every output line. Only termination or the end string
                    // sets the shared flag.
                    OutputProcesser op = new OutputProcesser() {

                        @Override
                        public boolean processOutput(String op) {
                            return false;
                        }

                        @Override
                        public boolean processError(String op) {
                            return false;
                        }

                        @Override
                        public void terminated() {
                            previousProcessEnded = true;
                        }

                        @Override
                        public void endStringReached() {
                            previousProcessEnded = true;
                        }
                    };
                    inputStreamReader.addOutputProcesser(op);
                    errorStreamReader.addOutputProcesser(op);
                    inputStreamReader.startReading();
                    errorStreamReader.startReading();
                    // Polls every 100 ms with no timeout; the loop ends only when a callback sets
                    // the flag or the thread is interrupted.
                    while (!previousProcessEnded) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException iex) {
                            break;
                        }
                    }
                    // Detaching the processor keeps late output from setting the flag while the
                    // next command runs.
                    inputStreamReader.removeOutputProcesser(op);
                    errorStreamReader.removeOutputProcesser(op);
                } else if (type.equals("InvokeClass")) {
                    // The trimmed command text is the fully qualified InvokeClass name.
                    executeClass(command.trim(), additionalParams);
                } else if (type.equals("ExecuteProcess")) {
                    // The command text names another process, run recursively without the caller's
                    // extra arguments.
                    executeProcess(command);
                }
            } catch (Exception e) {
                // A failure in one command is logged and the loop continues with the next command.
                logger.log( Level.WARNING , e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Caches one InvokeClass per class name per handler, so repeated invocations reuse the same
     * instance and its state.
     */
    HashMap invokeClassMap = new HashMap();

    public void executeClass(String invokeClassStr, Properties additionalParams) {
        try {
            InvokeClass invokeClass = (InvokeClass) invokeClassMap.get(invokeClassStr);
            if (invokeClass == null) {
                invokeClass = (InvokeClass) Class.forName(invokeClassStr).newInstance();
                invokeClassMap.put(invokeClassStr, invokeClass);
            }
            // Always called with an empty argument array; all input comes through
            // additionalParams.
            invokeClass.executeProgram(additionalParams, new String[] {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three modes by argument count: more than two forwards to Starter.main, fewer than two prints
     * usage and exits, and exactly two runs the process named by args[1] from the file in args[0].
     */
    public static void main(String[] args) throws Exception {
        logger = Logger.getLogger("StartLog");
        StartupUtil.getInstance().initSystemStreams("startout");
        if (args.length > 2) {
            logger.log(Level.FINE, "Arguments passed to ProcessHandler.main: "+Arrays.toString(args));
            // Drops the first two arguments, so [a, b, c, d] forwards [c, d].
            String[] appCtlargs = Arrays.copyOfRange(args, 2, args.length);
            Starter.main(appCtlargs);
            return;
        }
        if (args.length < 2) {
            logger .log(Level.INFO, "Useage : java ProductStarter <Process name> <relative path of conf file from 'product.home' system property>");
            System.exit(0);
        } else {
            String productHome = System.getProperty("product.home");
            logProductDetails(productHome);
            ProcessHandler processHandler = new ProcessHandler(args[0]);
            Properties processProperties = processHandler.processInfoParser.getProcessProperties(args[1]);
            String exitOnCompletion = processProperties.getProperty("ExitOnCompletion");
            String mainProcess = processProperties.getProperty("MainProcess");
            // The instance lock is checked only for main processes, so helper processes can run
            // alongside a running product.
            if (mainProcess != null && mainProcess.equalsIgnoreCase("true") && checkAlreadyRunning(productHome)) {
                WrapperManager.log(5, "Another Instance Running");
                System.exit(0);
            }
            try {
                // A failure while checking for migration is logged and startup continues.
                if (isActiveMigrationRunning()) {
                    WrapperManager.log(5, "Migration is in Progress. Please wait until it completes.");
                    logger.log(Level.SEVERE, "Migration is in Progress. Please wait until it completes.");
                    System.exit(0);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
            processHandler.executeProcess(args[1]);
            // The JVM stays alive only when ExitOnCompletion is explicitly "false"
            if (exitOnCompletion == null || !exitOnCompletion.equalsIgnoreCase("false")) {
                System.exit(0);
            }
        }
    }

    /**
     * Logs name, version and build number from conf/product.conf; a missing file is only printed.
     */
    private static void logProductDetails(String homeDir) {

        try {
            String productInfoLocation = homeDir + File.separator + "conf";

            Properties productProperties = new Properties();
            productProperties.load(new FileInputStream(new File(productInfoLocation, "product.conf")));

            logger.log(Level.INFO, "Product Name :" + productProperties.getProperty("product.name"));
            logger.log(Level.INFO, "Product Version :" + productProperties.getProperty("product.version"));
            logger.log(Level.INFO, "Build Number :" + productProperties.getProperty("product.build_number"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries to lock bin/product.lock. A granted lock means no other instance holds it, so this
     * returns false. A null result from tryLock, or any exception, is treated as already running.
     */
    private static boolean checkAlreadyRunning(String homeDir) {
        try {
            FileChannel fChannel = new RandomAccessFile(
                    new File(homeDir, "bin" + File.separator + "product.lock"), "rw").getChannel();
            FileLock f = fChannel.tryLock();
            if (f != null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Reads Migration.lock under server.home/conf as properties. A Migration value of "Started",
     * in any case, means a migration is active. A missing file or a read error returns false.
     */
    private static boolean isActiveMigrationRunning() {
        String status = null;
        try {
            String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
                    + "Migration.lock";
            File migrationFile = new File(confFile);
            if (migrationFile.exists()) {
                FileReader in = new FileReader(confFile);
                Properties props = new Properties();
                props.load(in);
                status = props.getProperty("Migration");
                in.close();
            }
            if (status != null && status.equalsIgnoreCase("Started")) {
                return true;
            }
        } catch (Exception ex) {
            logger .log( Level.SEVERE, "Exception with Checking Currently is there any active Migration ",ex);
        }
        return false;
    }
}
