/*
 * Handlers for the backup summary view: each parses the URL-decoded "req" JSON, passes it to
 * GBackupExplorerServer or GBackupUtil, and writes the returned GResponse in finally. A response
 * therefore goes out even when parsing or the helper throws. One shared instance is reached
 * through the double-checked getInstance.
 */
package com.calvodex.rmp.gsuite.backupsummary;

import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GBackupSummaryClient {

    /**
     * Volatile so the unlocked null check in getInstance never sees a partly built instance.
     */
    private static volatile GBackupSummaryClient instance = null;

    private GBackupSummaryClient() {

    }

    public static GBackupSummaryClient getInstance() {
        if (instance == null) {
            synchronized (GBackupSummaryClient.class) {
                if (instance == null) {
                    instance = new GBackupSummaryClient();
                }
            }
        }
        return instance;
    }

    public void getUsers(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            JSONObject paramsJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            gResponse = GBackupExplorerServer.getUsers(paramsJSON);
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
        }
    }

    public void getBackupOperations(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            JSONObject paramsJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // When one backup is named, the query is narrowed to FROM 1, SIZE 1 and LESS_THAN set
            // to the identifier plus one, so identifier 500 gives LESS_THAN 501.
            if(paramsJSON.has("BACKUP_IDENTIFIER")){
                paramsJSON.put("FROM",1);
                paramsJSON.put("SIZE",1);
                paramsJSON.put("LESS_THAN", paramsJSON.getLong("BACKUP_IDENTIFIER") + 1);
            }
            // The presence of USER_UNIQUE_ID routes to the per-user query; without it, the same
            // params go to getBackupOperations.
            if (paramsJSON.has("USER_UNIQUE_ID")) {
                gResponse = GBackupUtil.getBackupOperationsOfUser(paramsJSON);
            } else {
                gResponse = GBackupUtil.getBackupOperations(paramsJSON);
            }
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.gsuite.backup.summary.failed_to_fetch_backups");
        }
    }
}
