package com.calvodex.ads.fw.common.export.adapter;

import org.json.JSONObject;

/**
 * Says whether an export may start now (EXPORT_START_CHECKER_IMPL_CLASS implementation, product
 * wide or per export module). When it may not, getStatusCode and getstatusMsg give the status
 * returned to the requester and its message.
 */
public interface ExportStartChecker {

    boolean canStartExport() throws Exception;

    boolean canStartExport(JSONObject exportDetails) throws Exception;

    /**
     * Read after canStartExport has returned false; gives the status and message sent back to the
     * requester.
     */
    int getStatusCode();

    String getstatusMsg();
}
