package com.calvodex.dataengine.controller.engine.node.winservice;

/**
 * The Windows service that hosts one engine node: where it runs, its name, and the state and
 * error message left by the last service command.
 */
public abstract class DENodeWinService {
    private final String serviceHost;
    private final String serviceName;
    private final boolean isLocal;
    /**
     * Starts IDLE before any command has run; volatile so the state written after a service
     * command is seen by other threads.
     */
    private volatile WinServiceState serviceState = WinServiceState.IDLE;
    /**
     * Written only alongside an ERROR; a later successful command does not reset it to null.
     */
    private volatile String serviceErrMsg = null;

    public DENodeWinService(String serviceHost, String serviceName, boolean isLocal) {
        this.serviceHost = serviceHost;
        this.serviceName = serviceName;
        this.isLocal = isLocal;
    }

    public abstract void create() throws Exception;

    public abstract void destroy() throws Exception;

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public String getServiceHost() {
        return serviceHost;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public WinServiceState getServiceState() {
        return serviceState;
    }

    public void setServiceState(WinServiceState serviceState) {
        this.serviceState = serviceState;
    }

    public void setServiceErrMsg(String serviceErrMsg) {
        this.serviceErrMsg = serviceErrMsg;
    }
}
