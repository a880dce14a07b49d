/*
 * Kinds of location a log file can be read from.
 */
package com.calvodex.ads.fw.logparser.constants;

public enum FileSourceTypeEnum {
    LOCAL,
    REMOTE_SMB;
}
