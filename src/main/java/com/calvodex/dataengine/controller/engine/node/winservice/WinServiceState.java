package com.calvodex.dataengine.controller.engine.node.winservice;

/**
 * State of a node's Windows service as last seen by its DENodeWinService.
 */
public enum WinServiceState {
    /**
     * IDLE is also the initial state and what unrecognised sc query output maps to.
     */
    IDLE,
    RUNNING,
    UNINSTALLED,
    ERROR
}
