package com.calvodex.dataengine.controller.engine.node.winservice;

import com.calvodex.adap.dataengine.commons.utils.ExecuteWinProcess;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives a local Elastic node as a Windows service through the elasticsearch-service script in the
 * Elastic bin folder; the service state is read back with "sc query". A remote node is not
 * controlled, only asked for its state.
 */
public class ElasticNodeWinService extends DENodeWinService {
    private ElasticNode node;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public ElasticNodeWinService(ElasticNode node) {
        super(node.getNodeHost(), node.getServiceName(), node.isLocal());
        this.node = node;
    }

    @Override
    public void create() throws Exception {
        LOGGER.log(Level.INFO, "CREATING DataEngine Elastic Service @ " + getServiceHost() + "... ");
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "DESTROYING DataEngine Elastic Service @ " + getServiceHost() + "... ");
    }

    @Override
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "DE Elastic START :: STARTING DataEngine Elastic Service @ {0}... ", getServiceHost());
        // Local order: query, install if missing, start if idle, then require RUNNING.
        if (isLocal()) {
            queryLocalServiceState();
            if (getServiceState() == WinServiceState.UNINSTALLED) {
                // The re-query replaces any ERROR left by a failed script run with the state sc
                // now reports.
                runServiceScript("install");
                queryLocalServiceState();
            }
            // Only IDLE is started; a service already RUNNING passes straight to the check below,
            // and ERROR falls through to it.
            if (getServiceState() == WinServiceState.IDLE) {
                runServiceScript("start");
                waitForLocalServiceState(WinServiceState.RUNNING);
            }
            // Any end state but RUNNING, including IDLE left after the wait gave up, becomes ERROR
            // with a message.
            if (getServiceState() != WinServiceState.RUNNING) {
                setServiceState(WinServiceState.ERROR);
                setServiceErrMsg("DataEngine Elastic @ " + getServiceHost() + " is not in expected state!!");
            }
        } else {
            // A remote node counts as RUNNING when its state can be fetched over the admin
            // connection; any exception marks it ERROR.
            try {
                node.admin().fetchNodeState();
                setServiceState(WinServiceState.RUNNING);
            } catch (Exception e) {
                setServiceState(WinServiceState.ERROR);
                setServiceErrMsg("DataEngine Elastic @ " + getServiceHost() + " is not reachable :: " + e.getMessage());
            }
        }
        LOGGER.log(Level.INFO, "DE Elastic START :: Service STATE of Elastic [Host : {0}] [ State : {1}]", new Object[] { getServiceHost(), getServiceState().name() });
    }

    @Override
    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "DE Elastic STOP :: STOPPING DataEngine Elastic Service @ {0}... ", getServiceHost());
        // Remote nodes are left alone on stop; their state is only logged.
        if (isLocal()) {
            try {
                runServiceScript("stop");
                // The wait gives up after 60 polls, leaving a state other than IDLE to be turned
                // into ERROR below. runServiceScript handles its own exceptions, so the catch here
                // mainly receives InterruptedException from the wait.
                waitForLocalServiceState(WinServiceState.IDLE);
                if (getServiceState() != WinServiceState.IDLE) {
                    setServiceState(WinServiceState.ERROR);
                    setServiceErrMsg("EXCEPTION while stopping Local DataEngine Elastic service");
                }
            } catch (Exception e) {
                setServiceState(WinServiceState.ERROR);
                setServiceErrMsg("ElasticNodeWinService.stop() : " + e.getMessage());
                e.printStackTrace();
            }
        }
        LOGGER.log(Level.INFO, "DE Elastic STOP :: STATE of DataEngine Elastic at shutdown [Host : {0}] [ State : {1}]", new Object[] { getServiceHost(), getServiceState().name() });
    }

    /*--HELPER FUNCTIONS--*/

    private void runServiceScript(String command) {
        try {
            String serviceBat = AdapEnvironment.ELASTIC_BIN_DIR.<Path>value().resolve("elasticsearch-service.bat").toString();
            // Arguments are the script, the verb, then the service name, in that order.
            String[] commandList = new String[]{ serviceBat, command, getServiceName() };

            ExecuteWinProcess processHandle = new ExecuteWinProcess(commandList, null);
            processHandle.start();

            LOGGER.info(" #----------------------------------------------");
            LOGGER.info(" # COMMAND : " + serviceBat + " " + command + " " + getServiceName());
            LOGGER.info(" # INPUT STREAM : " + processHandle.getInputStream());
            LOGGER.info(" # ERROR STREAM : " + processHandle.getErrorStream());
            LOGGER.info(" #----------------------------------------------");
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while running '" + command + "' on Local DataEngine Elastic service :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
    }

    /**
     * Sets UNINSTALLED, RUNNING or IDLE from the "sc query" output, or ERROR when the query fails
     * or the service stays pending.
     */
    private void queryLocalServiceState() {
        try {
            ExecuteWinProcess processHandle = new ExecuteWinProcess(new String[]{ "sc", "query", getServiceName() }, null);
            processHandle.start();
            // Both streams are joined, so text printed to either one is matched below.
            String output = processHandle.getInputStream() + "\n" + processHandle.getErrorStream();
            // A pending state is polled once a second for up to 60 retries, so one query can take
            // about a minute.
            for (int retryCount = 0; output.contains("_PENDING") && retryCount < 60; retryCount++) {
                Thread.sleep(1000);
                processHandle = new ExecuteWinProcess(new String[]{ "sc", "query", getServiceName() }, null);
                processHandle.start();
                output = processHandle.getInputStream() + "\n" + processHandle.getErrorStream();
            }
            // Tested first and case-insensitively; the other tests match sc's upper-case state
            // names exactly.
            if (output.toLowerCase().contains("the specified service does not exist")) {
                setServiceState(WinServiceState.UNINSTALLED);
            } else if (output.contains("_PENDING")) {
                setServiceErrMsg("Local DataEngine Elastic service is still in a pending state");
                setServiceState(WinServiceState.ERROR);
            } else if (output.contains("RUNNING")) {
                setServiceState(WinServiceState.RUNNING);
            } else {
                // Anything not missing, pending or RUNNING, such as a stopped service or
                // unrecognised output, counts as IDLE.
                setServiceState(WinServiceState.IDLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setServiceErrMsg("EXCEPTION while querying Local DataEngine Elastic service :: " + e.getMessage());
            setServiceState(WinServiceState.ERROR);
        }
    }

    /**
     * Returns on the expected state or on ERROR; after 60 polls it returns quietly and leaves the
     * last state for the caller to check. Example: each poll sleeps 1 s, but a query that sees
     * _PENDING can itself wait up to 60 s, so the whole wait can run well past 60 s.
     */
    private void waitForLocalServiceState(WinServiceState expected) throws InterruptedException {
        int maxRetryCount = 60;
        for (int retryCount = 0; retryCount < maxRetryCount; retryCount++) {
            queryLocalServiceState();
            if (getServiceState() == expected || getServiceState() == WinServiceState.ERROR) {
                return;
            }
            Thread.sleep(1000);
        }
    }
}
