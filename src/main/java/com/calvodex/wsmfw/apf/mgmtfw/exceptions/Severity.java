package com.calvodex.wsmfw.apf.mgmtfw.exceptions;

/**
 * Order is by increasing gravity; log() maps ERROR and CRITICAL both to Level.SEVERE.
 */
public enum Severity {
    /**
     * Logged at Level.INFO.
     */
    INFO, //Information messages
    /**
     * Logged at Level.WARNING.
     */
    WARNING, //Warning messages
    ERROR,
    CRITICAL
}
