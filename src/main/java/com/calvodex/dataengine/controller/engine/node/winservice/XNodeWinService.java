/*
 * Manages a DataEngine XNode as a Windows service by running the node's batch script with a single
 * flag and scanning its output for known phrases. Each phrase found sets the service state and
 * error message held by the parent DENodeWinService. The helpers communicate only through that
 * state: start() runs the start helper, reads the state it leaves, and decides whether to install
 * and retry or to fall back to a console launch. stop() shuts the node down through an admin call
 * instead of the script. For a remote node, start() and stop() only log.
 */
package com.calvodex.dataengine.controller.engine.node.winservice;

import com.calvodex.adap.dataengine.commons.utils.ExecuteWinProcess;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only local nodes are acted on; for a remote node every public lifecycle method just logs and
 * leaves the inherited state as it was.
 */
public class XNodeWinService extends DENodeWinService {
    private XNode node;
    /**
     * Set to "service" by the constructor and changed to "console" only by
     * startLocalXNodeConsole(). It is read by startType() and appears in the start and stop log
     * lines.
     */
    private String startType;

    /**
     * Built once at class load from the server.home system property, so changing the property
     * later has no effect. If server.home is /srv, the result is
     * /srv/apps/dataengine-xnode/bin/dataengine-xnode.bat with the platform separator. If the
     * property is unset, Java string concatenation inserts the text "null" at the front.
     */
    private static final String LOCAL_DE_XNODE_BAT = System.getProperty("server.home")+File.separator+"apps"+File.separator+"dataengine-xnode"+File.separator +"bin"+File.separator+"dataengine-xnode.bat" ;
    private static final String JAVA_HOME = System.getProperty("server.home")+File.separator+"jre";

    /**
     * A named logger, so every log line here goes to the same "DataEngineLogger" used elsewhere
     * under that name.
     */
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    
    /**
     * Host, service name and locality come from the node and are passed to the parent, which owns
     * them; every later getServiceHost(), getServiceName() and isLocal() call reads those values.
     */
    public XNodeWinService(XNode node) {
        super(node.getNodeHost(), node.getServiceName(), node.isLocal());
        this.node = node;
        startType = "service";
    }

    /**
     * Only logs. For a local node, installing actually happens lazily inside start(), when the
     * start attempt reports that the service is missing.
     */
    @Override
    public void create() throws Exception {
        LOGGER.log(Level.INFO, "CREATING DataEngine XNode Service @ " + getServiceHost() + "... ");
    }

    /**
     * Only logs; it neither stops nor uninstalls anything.
     */
    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "DESTROYING DataEngine XNode Service @ " + getServiceHost() + "... ");
    }

    @Override
    public void start() throws Exception {
        // The start command runs only for local nodes. Its result decides whether an install is
        // needed. Remote nodes keep their current state.
        LOGGER.log(Level.INFO, "DE XNode START :: STARTING DataEngine XNode Service @ {0}... ", getServiceHost());
        
        if (isLocal()) {
            // If Service is installed, just try to start it instead
            startLocalXNodeService();

            // UNINSTALLED here means the start script printed the "service is not installed"
            // phrase. Any other failure has already become ERROR and skips the install path.
            if (getServiceState() == WinServiceState.UNINSTALLED) {
                installLocalXNodeService();
                // installLocalXNodeService() leaves either IDLE or ERROR. On ERROR the node is run
                // as a console process instead, which also switches startType to "console".
                if (getServiceState() == WinServiceState.ERROR) {
                    startLocalXNodeConsole();
                }
                else {
                    // Second start attempt, now that the install reported success or the -q probe
                    // confirmed the service exists.
                    startLocalXNodeService();
                }
            }

            // Anything but RUNNING (ERROR, IDLE or UNINSTALLED) becomes ERROR. This message
            // replaces the more specific one a helper may have stored.
            if (getServiceState() != WinServiceState.RUNNING) {
                setServiceState(WinServiceState.ERROR);
                setServiceErrMsg("DataEngine XNode @ " + getServiceHost() + " is not in expected state!!");
            }
        }

        // The Object array fills the {0}, {1} and {2} placeholders in order.
        LOGGER.log(Level.INFO, "DE XNode START :: Service STATE of XNode [Host : {0}] [StartUp Type : {1}] [ State : {2}]", new Object[] { getServiceHost(), startType, getServiceState().name() });
    }

    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "DE XNode STOP :: STOPPING DataEngine XNode Service @ {0}... ", getServiceHost());
        // stopXNodeProcess() catches its own exceptions and records ERROR itself, so this handler
        // only sees exceptions thrown outside that helper.
        try {
            if (isLocal()) {
                stopXNodeProcess();
            }
        } catch (Exception e) {
            setServiceState(WinServiceState.ERROR);
            setServiceErrMsg("XNodeService.stop() : " + e.getMessage());
            e.printStackTrace();
        }
        
        LOGGER.log(Level.INFO, "DE XNode STOP :: STATE of DataEngine XNode at shutdown [Host : {0}] [StartUp Type : {1}] [ State : {2}]", new Object[] { getServiceHost(), startType, getServiceState().name() });
    }

    /**
     * Reports "service" or "console", depending on how the last local start actually launched the
     * node.
     */
    public String startType() {
        return startType;
    }

    /*--HELPER FUNCTIONS--*/

    // TODO: Avoid Code duplication?
    private boolean checkIfLocalXNodeServiceInstalledSC() {
        // Starts out true, so any run that produces no output counts as installed. Only exceptions
        // of type IOException are caught; anything else propagates to the caller.
        boolean isServiceInstalled = true;
        try {
            LOGGER.info("CHECKING if Local DataEngine XNode service is installed...");

            // Queries the Windows Service Control Manager directly with the sc tool instead of
            // using the node's batch script.
            String[] commandList = new String[]{"sc", "query", getServiceName()};

            ProcessBuilder probuilder = new ProcessBuilder(commandList);

            Process newProcess = probuilder.start();
            InputStreamReader isr = new InputStreamReader(newProcess.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String line;
            // State is forced to IDLE before any output is read, overwriting whatever an earlier
            // call left. It becomes UNINSTALLED only if the phrase appears.
            setServiceState(WinServiceState.IDLE);
            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : sc query " + getServiceName());
            // Reads standard output until the process closes it; standard error is not read at
            // all. The match is case-insensitive because the line is lowercased first.
            while ((line = br.readLine()) != null) {
                LOGGER.info(" # " + line);
                if (line.toLowerCase().contains("the specified service does not exist")) {
                    isServiceInstalled = false;
                    setServiceState(WinServiceState.UNINSTALLED);
                }
            }
            LOGGER.info(" #----------------------------------------------");
        } catch (IOException e) {
            setServiceState(WinServiceState.ERROR);
            e.printStackTrace();
            isServiceInstalled = false;
        }
        return isServiceInstalled;
    }

    public boolean checkIfLocalXNodeServiceInstalled() {
        // Starts out false: the service counts as installed only if the exact phrase "<service
        // name> Service is installed", with a capital S, appears on a single output line.
        boolean isServiceInstalled = false;
        try {
            LOGGER.info("CHECKING if Local DataEngine XNode service is installed...");

            String successMsg = getServiceName() + " Service is installed";
            String[] commandList = new String[]{ LOCAL_DE_XNODE_BAT, "-q" };

            ExecuteWinProcess processHandle = new ExecuteWinProcess(commandList, null);
            processHandle.start();

            // The output is split on "\n" only, so CRLF lines keep a trailing "\r". The contains()
            // checks below still match. Empty output yields a single empty line.
            String[] inputStreamBuffer = processHandle.getInputStream().split("\n");
            String[] errorStreamBuffer = processHandle.getErrorStream().split("\n");

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + LOCAL_DE_XNODE_BAT + " -q");
            // Pass 0 scans standard output and pass 1 scans standard error. The break ends only
            // the inner loop, so the error stream is still logged and scanned after a match on
            // standard output.
            for(int i = 0 ; i < 2 ; i++) {
                LOGGER.info(" # " + ( i == 0 ? "INPUT" : "ERROR" ) + " STREAM : ");
                LOGGER.info(" # --------------");
                String[] streamBuffer = i == 0 ? inputStreamBuffer : errorStreamBuffer;
                for (String line : streamBuffer) {
                    LOGGER.info(" # " + line);
                    if (line.contains(successMsg)) {
                        // The state is changed only on a match. When the phrase is missing, the
                        // method returns false and leaves the state as it found it.
                        setServiceState(WinServiceState.IDLE);
                        isServiceInstalled = true;
                        break;
                    }
                }
            }
            LOGGER.info(" #----------------------------------------------");
        } catch (Exception e) {
            setServiceState(WinServiceState.ERROR);
            e.printStackTrace();
            isServiceInstalled = false;
        }
        return isServiceInstalled;
    }

    private void installLocalXNodeService() {
        try {
            LOGGER.info("INSTALLING Local DataEngine XNode Service...");

            // Matching is a plain substring test. For a service named XN, this looks for "XN
            // service installed".
            String successMsg = getServiceName() + " service installed";
            String[] commandList = new String[]{LOCAL_DE_XNODE_BAT, "-i"};

            ExecuteWinProcess processHandle = new ExecuteWinProcess(commandList, null);
            processHandle.start();

            String[] inputStreamBuffer = processHandle.getInputStream().split("\n");
            String[] errorStreamBuffer = processHandle.getErrorStream().split("\n");

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + LOCAL_DE_XNODE_BAT + " -i");
            for(int i = 0 ; i < 2 ; i++) {
                LOGGER.info(" # " + ( i == 0 ? "INPUT" : "ERROR" ) + " STREAM : ");
                LOGGER.info(" # --------------");
                String[] streamBuffer = i == 0 ? inputStreamBuffer : errorStreamBuffer;
                for (String line : streamBuffer) {
                    LOGGER.info(" # " + line);
                    if (line.contains(successMsg)) {
                        setServiceState(WinServiceState.IDLE);
                        break;
                    }
                }
            }
            LOGGER.info(" #----------------------------------------------");

            // IDLE means the install output matched. Otherwise a -q probe decides: an already
            // installed service counts as success, and anything else becomes ERROR. Because the
            // state is not reset first, an IDLE that was already present also skips the probe.
            if (getServiceState() != WinServiceState.IDLE) {
                boolean isServiceInstalled = checkIfLocalXNodeServiceInstalled();
                if (isServiceInstalled) {
                    LOGGER.info("Local DataEngine XNode Service is already installed!");
                    setServiceState(WinServiceState.IDLE);
                } else {
                    setServiceErrMsg("EXCEPTION while installing Local DataEngine XNode service");
                    setServiceState(WinServiceState.ERROR);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while installing Local DataEngine XNode service :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
    }

    private void uninstallLocalXNodeService() {
        try {
            LOGGER.info("UNINSTALLING Local DataEngine XNode Service...");

            // For a service named XN, this looks for "XN service removed". The state becomes
            // UNINSTALLED on a match and ERROR otherwise.
            String successMsg = getServiceName() + " service removed";
            String[] commandList = new String[]{LOCAL_DE_XNODE_BAT, "-r"};

            ExecuteWinProcess processHandle = new ExecuteWinProcess(commandList, null);
            processHandle.start();

            String[] inputStreamBuffer = processHandle.getInputStream().split("\n");
            String[] errorStreamBuffer = processHandle.getErrorStream().split("\n");

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + LOCAL_DE_XNODE_BAT + " -r");
            for(int i = 0 ; i < 2 ; i++) {
                LOGGER.info(" # " + ( i == 0 ? "INPUT" : "ERROR" ) + " STREAM : ");
                LOGGER.info(" # --------------");
                String[] streamBuffer = i == 0 ? inputStreamBuffer : errorStreamBuffer;
                for (String line : streamBuffer) {
                    LOGGER.info(" # " + line);
                    if (line.contains(successMsg)) {
                        setServiceState(WinServiceState.UNINSTALLED);
                        break;
                    }
                }
            }

            LOGGER.info(" #----------------------------------------------");

            if (getServiceState() != WinServiceState.UNINSTALLED) {
                setServiceErrMsg("EXCEPTION while uninstalling Local DataEngine XNode service");
                setServiceState(WinServiceState.ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while uninstalling Local DataEngine XNode service :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
    }

    public void startLocalXNodeService() {
        try {
            LOGGER.info("STARTING Local DataEngine XNode Service...");

            // Two phrases mean RUNNING: "<service name> started" and "service is already running".
            // The "not installed" phrase means UNINSTALLED, and start() reacts to that by
            // installing the service.
            String successMsg = getServiceName() + " started";
            String alreadyRunningMsg = "service is already running";
            String notInstalledMsg = getServiceName() + " service is not installed";
            String[] commandList = new String[]{LOCAL_DE_XNODE_BAT, "-t"};

            ExecuteWinProcess processHandle = new ExecuteWinProcess(commandList, null);
            processHandle.start();

            String[] inputStreamBuffer = processHandle.getInputStream().split("\n");
            String[] errorStreamBuffer = processHandle.getErrorStream().split("\n");

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + LOCAL_DE_XNODE_BAT + " -t");
            for(int i = 0 ; i < 2 ; i++) {
                LOGGER.info(" # " + ( i == 0 ? "INPUT" : "ERROR" ) + " STREAM : ");
                LOGGER.info(" # --------------");
                String[] streamBuffer = i == 0 ? inputStreamBuffer : errorStreamBuffer;
                // Each stream stops at its first matching line, but standard error is scanned
                // after standard output. A match there overrides the first one, so "started" on
                // stdout plus "not installed" on stderr ends as UNINSTALLED.
                for (String line : streamBuffer) {
                    LOGGER.info(" # " + line);
                    if (line.contains(successMsg) || line.contains(alreadyRunningMsg)) {
                        setServiceState(WinServiceState.RUNNING);
                        break;
                    }
                    else if (line.contains(notInstalledMsg)) {
                        setServiceState(WinServiceState.UNINSTALLED);
                        break;
                    }
                }
            }

            LOGGER.info(" #----------------------------------------------");

            // The state is not reset before parsing, so a RUNNING or UNINSTALLED left by an
            // earlier call survives when no line matches. Anything else becomes ERROR.
            if (getServiceState() != WinServiceState.RUNNING && getServiceState() != WinServiceState.UNINSTALLED) {
                setServiceErrMsg("EXCEPTION while starting Local DataEngine XNode service");
                setServiceState(WinServiceState.ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while starting Local DataEngine XNode service :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
        LOGGER.info(" # STATE after start command : " + getServiceState());
    }

    private void stopLocalXNodeService() {
        try {
            LOGGER.info("STOPPING Local DataEngine XNode Service...");

            // For a service named XN, this looks for "XN stopped": IDLE on a match, ERROR
            // otherwise. stop() does not go through this script; it uses the admin shutdown
            // instead.
            String successMsg = getServiceName() + " stopped";
            String[] commandList = new String[]{LOCAL_DE_XNODE_BAT, "-p"};

            ExecuteWinProcess processHandle = new ExecuteWinProcess(commandList, null);
            processHandle.start();

            String[] inputStreamBuffer = processHandle.getInputStream().split("\n");
            String[] errorStreamBuffer = processHandle.getErrorStream().split("\n");

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + LOCAL_DE_XNODE_BAT + " -p");
            for(int i = 0 ; i < 2 ; i++) {
                LOGGER.info(" # " + ( i == 0 ? "INPUT" : "ERROR" ) + " STREAM : ");
                LOGGER.info(" # --------------");
                String[] streamBuffer = i == 0 ? inputStreamBuffer : errorStreamBuffer;
                for (String line : streamBuffer) {
                    LOGGER.info(" # " + line);
                    if (line.contains(successMsg)) {
                        setServiceState(WinServiceState.IDLE);
                        break;
                    }
                }
            }

            LOGGER.info(" #----------------------------------------------");

            if (getServiceState() != WinServiceState.IDLE) {
                setServiceState(WinServiceState.ERROR);
                setServiceErrMsg("EXCEPTION while stopping Local DataEngine XNode service");
            }
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while stopping Local DataEngine XNode service :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
    }

    private void startLocalXNodeConsole() {
        try {
            LOGGER.info("STARTING Local DataEngine XNode Console...");

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + LOCAL_DE_XNODE_BAT + " -c");

            // Launched through cmd without waiting; its output goes to this process's console.
            // RUNNING is set as soon as the launch returns, whether or not the node actually comes
            // up.
            Process consoleProcess = new ProcessBuilder("cmd", "/c", LOCAL_DE_XNODE_BAT, "-c").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            // Closing the child's standard input gives it end-of-input at once, instead of leaving
            // a pipe open that nothing here writes to.
            consoleProcess.getOutputStream().close();

            setServiceState(WinServiceState.RUNNING);
            // From here on, start and stop log lines report the node as started in console mode.
            startType = "console";

            LOGGER.info(" #----------------------------------------------");
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while starting Local DataEngine XNode console :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
        LOGGER.info(" # STATE after start command : " + getServiceState());
    }

    private void stopXNodeProcess() {
        try {
            LOGGER.info("DE XNode STOP :: STOPPING DataEngine XNode Process...");
            // Shuts the node down through the admin handle returned for this service host, not
            // through the batch script's -p flag. It is therefore not limited to the Windows
            // service start mode.
            DE.deNode(getServiceHost()).admin().shutdownNode();
            LOGGER.info("DE XNode STOP :: STOPPED DataEngine XNode Process!");
            // Reached only if the shutdown call returned without throwing; any exception records
            // ERROR and a message instead.
            setServiceState(WinServiceState.IDLE);
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while stopping DataEngine XNode process :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
    }
}
