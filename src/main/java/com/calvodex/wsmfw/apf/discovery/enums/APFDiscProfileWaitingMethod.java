/*
 * Three profile waiting-method options, carrying no codes or behavior of their own.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

public enum APFDiscProfileWaitingMethod {
    ALLOW_PARALLEL_EXECUTION,
    QUEUE_AND_START_PROFILE_AGAIN,
    DO_NOT_RESTART
}
