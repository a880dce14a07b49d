/*
 * Contract a restore implementation fulfils: hooks around the restore, a multi-user check and a
 * backup file check, plus integer status codes shared with callers.
 */
package com.calvodex.ads.fw.db.restore;

import org.json.JSONObject;

public interface RestoreProcessor {

    public static final int STATUS_RESTORE_SUCCESS = 1;
    public static final int STATUS_RESTORE_FAILED = 2;
    public static final int STATUS_RESTORE_INITIATED = 3;

    public void preRestore(JSONObject configuration);

    public void postRestore();

    boolean isEnabledForMultipleUsers();

    JSONObject checkBackupFileToRestore(JSONObject params);
}
