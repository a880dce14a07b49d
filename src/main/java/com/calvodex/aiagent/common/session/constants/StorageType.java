/*
 * Storage backends; STORAGE_TYPE stores the ordinal, so constant order matters.
 */
package com.calvodex.aiagent.common.session.constants;

public enum StorageType {
    DB,
    FILE
}
