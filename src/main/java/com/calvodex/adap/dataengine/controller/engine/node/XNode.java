package com.calvodex.adap.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.concurrent.CommonThreadFactory;
import com.calvodex.adap.dataengine.commons.connector.ConnectorType;
import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.commons.utils.WinServiceUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.engine.node.XNodeSettings;
import com.calvodex.adap.dataengine.controller.DE;
import com.calvodex.adap.dataengine.controller.connector.netcalls.XNodeTcpAdminNetCalls;
import com.calvodex.adap.dataengine.controller.connector.netcalls.XNodeTcpDRNetCalls;
import com.calvodex.adap.dataengine.controller.engine.node.winservice.WinServiceState;
import com.calvodex.adap.dataengine.controller.engine.node.winservice.XNodeWinService;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Path;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * One data engine node reached over a TCP connector. It tracks a GREEN/ORANGE/RED state, a
 * down-time start and a scheduler that is shut down by stop().
 */
public class XNode implements DENode {
    //service status getters
    //start
    //stop
    //netcalls

    private String nodeHost;
    private String location;
    private String serviceName;
    private boolean isLocal;
    private String state; //   GREEN, ORANGE, RED
    private ConnectorType connectorType;
    private int connectorPort;
    private XNodeTcpAdminNetCalls adminNetCalls;
    private XNodeTcpDRNetCalls drNetCalls;
    private XNodeWinService xnodeWinService;
    private XNodeSettings settings;
    private int index;
    /**
     * Runs connector tasks. Once shut down it runs no delayed or periodic tasks, and cancelled
     * tasks leave the queue at once.
     */
    private final ScheduledThreadPoolExecutor connectorScheduler;

    /**
     * Epoch millis at which the node was first seen not GREEN; 0 while it is GREEN or has never
     * been checked.
     */
    private long downTimeFrom;

    private String nodeErrMsg = null;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    private XNode(XNodeSettings settings, int index) {
        this.nodeHost = settings.xnode_host.value();
        this.location = settings.xnode_location.value();
        this.serviceName = settings.xnode_service_name.value();
        this.connectorPort = settings.xnode_connector_port.value();
        this.state = "RED";
        this.settings = settings;
        // Must match the aliases that ElasticNodes.node() treats as local.
        this.isLocal = nodeHost.equalsIgnoreCase("localhost") || nodeHost.equalsIgnoreCase("local") || nodeHost.equalsIgnoreCase("127.0.0.1");
        this.xnodeWinService = new XNodeWinService(this);
        this.index = index;
        downTimeFrom = 0;
        this.connectorScheduler = new ScheduledThreadPoolExecutor(settings.xnode_connector_worker_count.value(), new CommonThreadFactory("xnode-connector-worker-" + nodeHost));
        this.connectorScheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.connectorScheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.connectorScheduler.setRemoveOnCancelPolicy(true);
        // TCP is the only connector type accepted; any other value makes construction fail before
        // the net-call objects exist.
        if (settings.xnode_connector_type.<String>value().equalsIgnoreCase(ConnectorType.TCP.name())) {
            this.connectorType = ConnectorType.TCP;
            this.adminNetCalls = new XNodeTcpAdminNetCalls(this);
            this.drNetCalls = new XNodeTcpDRNetCalls(this);
        } else {
            throw new IllegalArgumentException("EXCEPTION : XNode connector type '" + settings.xnode_connector_type.<String>value() + "' not supported!");
        }
        logSettings();
    }

    @Override
    public String getNodeHost() {
        return nodeHost;
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    @Override
    public String getServiceName() {
        return this.serviceName;
    }

    @Override
    public boolean isLocal() {
        return this.isLocal;
    }

    @Override
    public ConnectorType getConnectorType() {
        return this.connectorType;
    }

    @Override
    public int getConnectorPort() {
        return this.connectorPort;
    }

    @Override
    public XNodeTcpAdminNetCalls admin() {
        return this.adminNetCalls;
    }

    @Override
    public XNodeTcpDRNetCalls DR() {
        return this.drNetCalls;
    }

    @Override
    public XNodeWinService getWinService() {
        return this.xnodeWinService;
    }

    public XNodeSettings getSettings() {
        return settings;
    }

    public String getState() {
        return this.state;
    }

    public String refreshState() {
        syncCurrentXNodeState();
        return this.state;
    }

    public void start() throws Exception {
        // Reset first so a failed or thrown start never leaves an earlier GREEN or an earlier
        // message behind.
        this.state = "RED";
        nodeErrMsg = null;
        try {
            LOGGER.log(Level.INFO, "DE XNode START :: STARTING DataEngine XNode @ {0}... ", this.getNodeHost());
            // Codes from getXNodePortStatus(): 0 vacant, 1 port held by something unknown, 2
            // green, 3 orange, 4 red, 5 state not recognised.
            int portState = getXNodePortStatus();
            LOGGER.log(Level.INFO, "DE XNode START :: XNode port state : {0}", portState);
            if (isLocal()) {
                LOGGER.log(Level.INFO, "DE XNode START :: XNode location : local");
                // The Windows service is only started for a local node on a vacant port. A remote
                // node is only polled.
                if (portState == 0) {
                    LOGGER.log(Level.INFO, "DE XNode START :: XNode is not running! Going to start it...");
                    this.getWinService().start();
                    if (this.getWinService().getServiceState() == WinServiceState.RUNNING && retryAndCheckIfXNodeIsUp()) {
                        this.state = "GREEN";
                    }
                } else if (portState == 1) {
                    LOGGER.log(Level.INFO, "DE XNode START :: Unknown process is running in the XNode port {0}!!", this.getConnectorPort());
                    this.nodeErrMsg = "Unknown process is running in the XNode port " + this.getConnectorPort() + "!! Kindly stop it and restart the product.";
                } else if (portState == 2) {
                    LOGGER.log(Level.INFO, "DE XNode START :: Already XNode is running and is in expected state!");
                    this.state = "GREEN";
                } else if (portState == 3 || portState == 4) {
                    LOGGER.log(Level.INFO, "DE XNode START :: Already XNode is running, but is not in expected state! Going to wait for expected state.");
                    if (retryAndCheckIfXNodeIsUp()) {
                        this.state = "GREEN";
                    }
                } else {
                    LOGGER.log(Level.INFO, "DE XNode START :: Can't determine the state of the XNode port {0}", this.getConnectorPort());
                    this.nodeErrMsg = "Can't determine the state of the XNode port " + this.getConnectorPort();
                }
            } else {
                LOGGER.log(Level.INFO, "DE XNode START :: XNode location : remote");
                if (retryAndCheckIfXNodeIsUp()) {
                    this.state = "GREEN";
                }
            }
            if ("GREEN".equalsIgnoreCase(state)) {
                LOGGER.log(Level.INFO, "DE XNode START :: Checking if XNode is compatible...");
                // Runs only after GREEN. An exception here goes to the catch block below and sets
                // the state back to RED.
                DE.admin().isNodeCompatible(this);
            }
            if (("RED".equalsIgnoreCase(this.state)) || ("ORANGE".equalsIgnoreCase(this.state))) {
                if (this.nodeErrMsg == null) {
                    this.nodeErrMsg = "DataEngine XNode @ " + this.getNodeHost() + " is not in expected state!!";

                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DEXNode.start() : {0}", e.getMessage());
            this.state = "RED";
            this.nodeErrMsg = "XNode.start() : " + e.getMessage();
            if (e.getMessage() != null) {
                // Messages containing "COMPATIBILITY" are rethrown without the dialog. A null
                // message also skips it.
                if (!e.getMessage().contains("COMPATIBILITY")) {
                    // The error dialog is shown only when the wrapper is not running as a service,
                    // since that path has a desktop to show it on.
                    if (!WinServiceUtil.isWrapperRunningAsService(getWrapperConfFilePath(System.getProperty("product.home")))) {
                        JOptionPane.showMessageDialog(null, "Unable to start DataEngine XNode \n" + this.nodeErrMsg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            throw e;
        }

        if (!"GREEN".equalsIgnoreCase(state)) {
            if (!WinServiceUtil.isWrapperRunningAsService(getWrapperConfFilePath(System.getProperty("product.home")))) {
                JOptionPane.showMessageDialog(null, "Unable to start DataEngine XNode \n" + this.nodeErrMsg, "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Reached only on the non-throwing path, so a thrown start does not update the down-time
        // clock.
        updateDownTime();
        LOGGER.log(Level.INFO, "DE XNode START :: STATE of DataEngine XNode at startup [Host : {0}] [ State : {1}]",
                new Object[]{this.getNodeHost(), this.state});
    }

    public void stop() throws Exception {
        LOGGER.log(Level.INFO, "DE XNode STOP :: STOPPING DataEngine XNode @ {0}... ", this.getNodeHost());
        if (isLocal()) {
            getWinService().stop();
        }
        // shutdownNow() is final: this node cannot schedule tasks again, and a later start() does
        // not replace the scheduler.
        this.connectorScheduler.shutdownNow();
        LOGGER.log(Level.INFO, "DE XNode STOP :: STOPPED DataEngine XNode @ {0}!", this.getNodeHost());
    }

    public long getDownTime() {
        // Zero while up; otherwise the milliseconds since the node first went down, for example
        // 90000 if it went down 90 seconds ago.
        return downTimeFrom == 0 ? 0 : System.currentTimeMillis() - downTimeFrom;
    }

    public ScheduledFuture schedule(Runnable task, long delay, TimeUnit unit) {
        return connectorScheduler.schedule(task, delay, unit);
    }

    public void updateMigrateLegacyConfStatus(String status) throws Exception {
        PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.<Path>value().toAbsolutePath().toString(), false);
        // The key is prefixed with the node index, for example
        // "2.xnode.dr.migrate_legacy_conf_status". The file is saved before the in-memory value
        // changes, so a failed save leaves the setting unchanged.
        propFileHandler.updateProperty(index + "." + "xnode.dr.migrate_legacy_conf_status", status);
        propFileHandler.saveFile();
        this.settings.xnode_dr_migrate_legacy_conf_status.set(status);
    }

    public void updateMigrateLegacyDataStatus(String status) throws Exception {
        PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_CONF_FILE.<Path>value().toAbsolutePath().toString(), false);
        propFileHandler.updateProperty(index + "." + "xnode.dr.migrate_legacy_data_status", status);
        propFileHandler.saveFile();
        this.settings.xnode_dr_migrate_legacy_data_status.set(status);
    }

    /**
     * Reads every setting under the "<index>." prefix and falls back to each setting's default
     * when the key is absent.
     */
    public static XNode build(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) {
        XNodeSettings settings = new XNodeSettings();
        settings.xnode_host.set(propFileHandler.getString(
                index + "." + "xnode.host",
                settings.xnode_host.getDefaultValue())
        );
        settings.xnode_location.set(propFileHandler.getString(
                index + "." + "xnode.location",
                settings.xnode_location.getDefaultValue())
        );
        settings.xnode_service_name.set(propFileHandler.getString(
                index + "." + "xnode.service_name",
                settings.xnode_service_name.getDefaultValue())
        );

        settings.xnode_connector_type.set(propFileHandler.getString(
                index + "." + "xnode.connector.type",
                settings.xnode_connector_type.getDefaultValue())
        );
        settings.xnode_connector_port.set(propFileHandler.getInt(
                index + "." + "xnode.connector.port",
                settings.xnode_connector_port.getDefaultValue())
        );
        settings.xnode_connector_username.set(propFileHandler.getString(
                index + "." + "xnode.connector.username",
                settings.xnode_connector_username.getDefaultValue())
        );
        settings.xnode_connector_password.set(propFileHandler.getString(
                index + "." + "xnode.connector.password",
                settings.xnode_connector_password.getDefaultValue())
        );
        settings.xnode_connector_worker_count.set(propFileHandler.getInt(
                index + "." + "xnode.connector.worker_count",
                settings.xnode_connector_worker_count.getDefaultValue())
        );
        settings.xnode_connector_request_timeout.set(propFileHandler.getInt(
                index + "." + "xnode.connector.request_timeout",
                settings.xnode_connector_request_timeout.getDefaultValue())
        );
        settings.xnode_connector_authentication_timeout.set(propFileHandler.getInt(
                index + "." + "xnode.connector.authentication_timeout",
                settings.xnode_connector_authentication_timeout.getDefaultValue())
        );
        settings.xnode_connector_tcp_blocking_client.set(propFileHandler.getBoolean(
                index + "." + "xnode.connector.tcp.blocking_client",
                settings.xnode_connector_tcp_blocking_client.getDefaultValue())
        );
        settings.xnode_connector_tcp_keep_alive.set(propFileHandler.getBoolean(
                index + "." + "xnode.connector.tcp.keep_alive",
                settings.xnode_connector_tcp_keep_alive.getDefaultValue())
        );
        settings.xnode_connector_tcp_no_delay.set(propFileHandler.getBoolean(
                index + "." + "xnode.connector.tcp.no_delay",
                settings.xnode_connector_tcp_no_delay.getDefaultValue())
        );
        settings.xnode_connector_tcp_reuse_address.set(propFileHandler.getBoolean(
                index + "." + "xnode.connector.tcp.reuse_address",
                settings.xnode_connector_tcp_reuse_address.getDefaultValue())
        );
        settings.xnode_connector_tcp_netty_worker_count.set(propFileHandler.getInt(
                index + "." + "xnode.connector.tcp.netty.worker_count",
                settings.xnode_connector_tcp_netty_worker_count.getDefaultValue())
        );
        settings.xnode_connector_tcp_json_decode_size_mb.set(propFileHandler.getInt(
                index + "." + "xnode.connector.tcp.json_decode_size_mb",
                settings.xnode_connector_tcp_json_decode_size_mb.getDefaultValue())
        );
        settings.xnode_dr_sync_onstartup.set(propFileHandler.getBoolean(
                index + "." + "xnode.dr.sync_on_startup",
                settings.xnode_dr_sync_onstartup.getDefaultValue())
        );
        settings.xnode_dr_migrate_legacy_conf_status.set(propFileHandler.getString(
                index + "." + "xnode.dr.migrate_legacy_conf_status",
                settings.xnode_dr_migrate_legacy_conf_status.getDefaultValue()
        ));
        settings.xnode_dr_migrate_legacy_data_status.set(propFileHandler.getString(
                index + "." + "xnode.dr.migrate_legacy_data_status",
                settings.xnode_dr_migrate_legacy_data_status.getDefaultValue()
        ));
        return new XNode(settings, index);
    }

    private int getXNodePortStatus() throws Exception {
        // The default 5 is returned when the node answers with something other than GREEN, ORANGE
        // or RED.
        int portState = 5; // 0 : vacant , 1 : error, 2 :green , 3 : orange , 4 : red
        try {
            String deHealth = this.admin().fetchNodeState();
            if (deHealth.equalsIgnoreCase("GREEN")) {
                portState = 2;
            } else if (deHealth.equalsIgnoreCase("ORANGE")) {
                portState = 3;
            } else if (deHealth.equalsIgnoreCase("RED")) {
                portState = 4;
            }
        } catch (Exception e) {
            // Sorts failures by message text. Timeouts, broken connections and bad JSON mean
            // something else holds the port (1); "Connection refused" means nothing is listening
            // (0). Other errors propagate, and an exception with a null message throws a
            // NullPointerException here.
            if (e.getMessage().contains("listener timeout after waiting")
                    || e.getMessage().contains("timed out after")
                    || e.getMessage().contains("error while performing request")
                    || e.getMessage().contains("existing connection was forcibly closed")
                    || e.getMessage().contains("invalid JSON received")) {
                portState = 1;
            } else if (e.getMessage().contains("Connection refused")) {
                portState = 0;
            } else {
                throw e;
            }
        }
        return portState;
    }

    private void updateDownTime() {
        if (state.equalsIgnoreCase("GREEN")) {
            downTimeFrom = 0;
        } else {
            // Keeps the first failure time across repeated non-GREEN checks, so the down time
            // keeps growing instead of restarting.
            if (downTimeFrom == 0) {
                downTimeFrom = System.currentTimeMillis();
            }
        }
    }

    private void syncCurrentXNodeState() {
        try {
            // Stores whatever string the node reports, with no check that it is one of the three
            // states.
            state = admin().fetchNodeState();
        } catch (Exception e) {
            this.state = "RED";
            LOGGER.log(Level.SEVERE, "EXCEPTION while getting DataEngine XNode state @ {0} :: {1}", new Object[]{this.getNodeHost(), e.getMessage()});
            e.printStackTrace();
        }
        updateDownTime();
    }

    private boolean retryAndCheckIfXNodeIsUp() {
        boolean isStatusExpected = false;
        try {
            // At most 60 polls, one second apart after each non-GREEN reply, so roughly a minute.
            // A ConnectException also waits one second before the next poll.
            int maxRetryCount = 60;
            int retryCount = 0;
            do {
                try {
                    String deHealth = admin().fetchNodeState();
                    if (deHealth.equalsIgnoreCase("GREEN")) {
                        isStatusExpected = true;
                        break;
                    } else {
                        isStatusExpected = false;
                    }
                    Thread.sleep(1000);
                } catch (ConnectException ce) {
                    LOGGER.log(Level.WARNING, "CONNECT EXCEPTION while getting DataEngine XNode state, retrying again!");
                    Thread.sleep(1000);
                }
            } while (++retryCount < maxRetryCount && isStatusExpected == false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EXCEPTION while getting DataEngine XNode state @ {0} :: {1}", new Object[]{this.getNodeHost(), e.getMessage()});
            e.printStackTrace();
        }
        return isStatusExpected;
    }

    private String getWrapperConfFilePath(String homeDir) {
        if (homeDir == null) {
            // With no product.home property, the path is taken relative to the working directory,
            // giving "../conf/wrapper.conf".
            homeDir = "..";
        }
        return homeDir + File.separator + "conf" + File.separator + "wrapper.conf";
    }

    /**
     * Logs every setting except the connector username and password.
     */
    public void logSettings() {
        LOGGER.info(" ---------------------------------------------------------------------- ");
        LOGGER.info(" XNode '" + this.nodeHost + "' Settings :- ");
        LOGGER.info(" ---------------------------------------------------------------------- ");

        LOGGER.info(" # isLocal : " + isLocal);
        LOGGER.info(" # XNODE_HOST : " + settings.xnode_host.value());
        LOGGER.info(" # XNODE_LOCATION : " + settings.xnode_location.value());
        LOGGER.info(" # XNODE_SERVICE_NAME : " + settings.xnode_service_name.value());
        LOGGER.info(" # XNODE_CONNECTOR_TYPE : " + settings.xnode_connector_type.value());
        LOGGER.info(" # XNODE_CONNECTOR_PORT : " + settings.xnode_connector_port.value());
        LOGGER.info(" # XNODE_CONNECTOR_WORKER_COUNT : " + settings.xnode_connector_worker_count.value());
        LOGGER.info(" # XNODE_CONNECTOR_REQUEST_TIMEOUT : " + settings.xnode_connector_request_timeout.value());
        LOGGER.info(" # XNODE_CONNECTOR_AUTHENTICATION_TIMEOUT : " + settings.xnode_connector_authentication_timeout.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_BLOCKING_CLIENT : " + settings.xnode_connector_tcp_blocking_client.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_KEEP_ALIVE : " + settings.xnode_connector_tcp_keep_alive.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_NO_DELAY : " + settings.xnode_connector_tcp_no_delay.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_REUSE_ADDRESS : " + settings.xnode_connector_tcp_reuse_address.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT : " + settings.xnode_connector_tcp_netty_worker_count.value());
        LOGGER.info(" # XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB : " + settings.xnode_connector_tcp_json_decode_size_mb.value());
        LOGGER.info(" # XNODE_DR_SYNC_ONSTARTUP : " + settings.xnode_dr_sync_onstartup.value());
        LOGGER.info(" # XNODE_DR_MIGRATE_LEGACY_CONF_STATUS : " + settings.xnode_dr_migrate_legacy_conf_status.<String>value());
        LOGGER.info(" # XNODE_DR_MIGRATE_LEGACY_DATA_STATUS : " + settings.xnode_dr_migrate_legacy_data_status.<String>value());
        LOGGER.info(" ---------------------------------------------------------------------- ");
    }

}
