/*
 * Servlet handlers for the backup explorer: each public method reads a JSON request from the "req"
 * parameter, passes it to the backup, explorer, items or restore helpers, and writes the result
 * back. Most handlers create a GResponse, replace or fill it inside a try block, and write it in
 * finally. That way a response goes out even when parsing or a helper call throws, and in that
 * case the GResponse created at the start is what gets written. getEmbeddedAttachmentContent
 * instead prints the helper's JSON straight to the writer. The class keeps no request state, and
 * one shared instance is reached through getInstance.
 */
package com.calvodex.rmp.gsuite.backupexplorer;

import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.restore.GRestoreUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GExplorerConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GBackupExplorerClient {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile GBackupExplorerClient instance = null;

    /**
     * Private so instances come only from getInstance.
     */
    private GBackupExplorerClient() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check inside the lock stops two threads that both saw null from each creating one.
     */
    public static GBackupExplorerClient getInstance() {
        if (instance == null) {
            synchronized (GBackupExplorerClient.class) {
                if (instance == null) {
                    instance = new GBackupExplorerClient();
                }
            }
        }
        return instance;
    }

    public void getRepositoryStatus(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            // When Elasticsearch has not started, the lookup is skipped and the GResponse created
            // above is written unchanged.
            if (ESUtil.isElasticsearchStarted()) {
                JSONObject paramsJSON = new JSONObject(
                        URLDecoder.decode(request.getParameter("req"), "utf-8"));
                gResponse = GBackupUtil.getRepositoryStatus(paramsJSON.getLong("BACKUP_ID"));
            }
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.sharepoint.backup.repository_connection_failed");
        }
    }

    public void addAuditOperation(HttpServletRequest request, HttpServletResponse response) {
        try {
        	// In demo mode nothing is audited, yet the finally block still answers success.
        	if(!GResponse.IS_DEMO){
        		JSONObject paramsJSON = new JSONObject(
                        URLDecoder.decode(request.getParameter("req"), "utf-8"));
                GResponse repositoryResponse = GBackupUtil.getRepositoryStatus(paramsJSON.getLong("BACKUP_ID"));
                // Repository status and schedule details are both read by BACKUP_ID. The schedule
                // name and account name fall back to empty strings, so the audit label is "Nightly
                // (admin)" when both exist and " ()" when neither does.
                HashMap<String, Object> backupDetailsHM = GBackupUtil.getBackupScheduleDetails(paramsJSON.getLong("BACKUP_ID"));
        		if(GeneralUtil.isRMPIntegratedToADMP()){
        		    ADMPAuditHandler.getAccountIdBackup(paramsJSON.getLong("BACKUP_ID"));
        		}else{
        		    // Audit code 96 is passed along with the schedule label and the repository
        		    // status response.
        		    GUtil.fillAuditDetails(backupDetailsHM.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupDetailsHM.getOrDefault("ACCOUNT_NAME", "") + ")", 96, repositoryResponse);
        		}
        	}
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            // Written unconditionally, so the reply is success whether or not the audit steps
            // threw.
            new GResponse().success().writeResponse(response);
        }
    }

    public void getLeftTreeData(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            JSONObject paramsJSON = new JSONObject(
                    URLDecoder.decode(request.getParameter("req"), "utf-8"));

            // Without USER_UNIQUE_ID the request lists users for the tree's top level. With it,
            // the request expands one user's node and also needs BACKUP_ID, BACKUP_IDENTIFIER and
            // TYPE.
            Long userUniqueId = paramsJSON.has("USER_UNIQUE_ID") ? paramsJSON.getLong("USER_UNIQUE_ID") : null;
            if (userUniqueId == null) {
                gResponse = GBackupExplorerServer.getUsersForLeftTree(paramsJSON);
            } else {
                long backupId = paramsJSON.getLong("BACKUP_ID");
                long backupIdentifier = paramsJSON.getLong("BACKUP_IDENTIFIER");
                int type = paramsJSON.getInt("TYPE");

                try {
                    // TYPE picks the service: 0 gives mail labels, 1 contact groups and 2
                    // calendars, and any other value leaves LABELS unset.
                    if (type == 0) {
                        // The params argument is null here, whereas
                        // getLeftTreeDataForRestoreHistory passes the request params.
                        gResponse.put("LABELS", GBackupExplorerServer.getMailLabelsForUI(null, backupId, backupIdentifier, userUniqueId));
                    } else if (type == 1) {
                        gResponse.put("LABELS", GBackupExplorerServer.getContactGroupsForUI(null, backupId, backupIdentifier, userUniqueId));
                    } else if (type == 2) {
                        gResponse.put("LABELS", GBackupExplorerServer.getCalendarsForUI(null, backupId, backupIdentifier, userUniqueId));
                    }
                } catch (Exception ex) {
                    GUtil.getLogger().logExceptionStackTrace(ex);
                    gResponse.failed("rmp.sharepoint.backup.repository_connection_failed");
                }
                gResponse.success();
            }
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
        }
    }

    /**
     * Reads only static tables from GExplorerConstants and ignores the request.
     */
    public void getExplorerConstants(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            gResponse.put("fieldDetails", GExplorerConstants.fieldDetails);
            gResponse.put("fieldsSearchType", GExplorerConstants.fieldsSearchType);
            gResponse.put("i18nKeys", GExplorerConstants.i18nKeys);
            gResponse.put("defaultSearchFields", GExplorerConstants.defaultSearchFields);
            gResponse.success();
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.mail.common.operation_failed");
        }
    }

    public void getItems(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            JSONObject paramsJSON = new JSONObject(
                    URLDecoder.decode(request.getParameter("req"), "utf-8"));
            gResponse = GItemsExplorerServer.getItemsForUI(paramsJSON);
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.gsuite.explorer.failed_to_fetch_backed_up_items");
        }
    }

    public void getEmbeddedAttachmentContent(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Content type is set before getWriter, since the servlet API ignores a charset set
            // after the writer is obtained.
            response.setContentType("application/json;charset=utf-8");
            JSONObject paramsJSON = new JSONObject(
                    URLDecoder.decode(request.getParameter("req"), "utf-8"));

            PrintWriter writer = response.getWriter();
            writer.print(GItemsExplorerServer.getEmbeddedAttachment(paramsJSON).toString());
        } catch (Exception ex) {
            // On failure this method prints nothing after setting the content type.
            GUtil.getLogger().logMessage("info", "Exception in GBackupExplorerClient.getEmbeddedAttachmentContent: ");
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
    }

    public void restore(HttpServletRequest request, HttpServletResponse response) {

        GResponse gResponse = new GResponse();
        try {
        	// When demoCheck throws DisabledInDemoException, the empty catch below swallows it and
        	// finally still writes gResponse.
        	gResponse.demoCheck();
            HttpSession session = request.getSession();
            String loginName = null;
            // With ADMP integration the login name comes from the session's "username" attribute,
            // falling back to the container principal. Otherwise it comes from GeneralUtil.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                loginName = (String) session.getAttribute("username");
                if (loginName == null) {
                    loginName = request.getUserPrincipal().getName();
                }
            } else {
                loginName = GeneralUtil.getLoggedInUser(request);
            }

            // Unlike the other handlers, req is parsed here without URL-decoding.
            JSONObject paramsJSON = new JSONObject(request.getParameter("req"));
            // INITIATOR and SESSION_ID are added to the params so the restore carries who started
            // it and from which session.
            paramsJSON.put("INITIATOR", loginName);
            paramsJSON.put("SESSION_ID", GeneralUtil.getSessionId(request));

            // A restore starts only after interrupted updates have completed. Otherwise the
            // response fails with the busy key and nothing is initiated.
            if(GUtil.hasInterruptedUpdatesCompleted()) {
                GRestoreUtil.initiateRestore(paramsJSON);
                gResponse.success("rmp.o365.restore.initiated_success");
            }
            else
                gResponse.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");

        } catch(GResponse.DisabledInDemoException e1) {

        }catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(e);
        } finally {
            gResponse.writeResponse(response, "rmp.gsuite.restore.failed_to_initiate_restore");
        }
    }

    public void getLeftTreeDataForRestoreHistory(HttpServletRequest request, HttpServletResponse response) {
        GResponse gResponse = new GResponse();
        try {
            JSONObject paramsJSON = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            long userUniqueId = paramsJSON.getLong("USER_UNIQUE_ID");
            long backupIdentifier = paramsJSON.getLong("BACKUP_IDENTIFIER");

            // BACKUP_ID is not taken from the client. It is looked up from the identifier and put
            // into paramsJSON so the helper calls below receive it too.
            long backupId = (long) GBackupUtil.getBackupDetails(backupIdentifier, "BACKUP_ID");
            paramsJSON.put("BACKUP_ID", backupId);

            // The tree gets up to four nodes with fixed IDs: 0 mail, 1 contacts, 2 calendar and 3
            // drive. A service with no entries is left out, so a user with only calendars yields
            // one node, with ID 2.
            JSONArray leftTreeArray = new JSONArray();
            JSONArray mailLabels = GBackupExplorerServer.getMailLabelsForUI(paramsJSON, backupId, backupIdentifier, userUniqueId);
            if (mailLabels.length() > 0) {
                leftTreeArray.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.mail"))
                        .put("ID", 0).put("CHILDREN", mailLabels));
            }

            JSONArray contactGroups = GBackupExplorerServer.getContactGroupsForUI(paramsJSON, backupId, backupIdentifier, userUniqueId);
            if (contactGroups.length() > 0) {
                leftTreeArray.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.contacts"))
                        .put("ID", 1).put("CHILDREN", contactGroups));
            }

            JSONArray calendars = GBackupExplorerServer.getCalendarsForUI(paramsJSON, backupId, backupIdentifier, userUniqueId);
            if (calendars.length() > 0) {
                leftTreeArray.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.calendar"))
                        .put("ID", 2).put("CHILDREN", calendars));
            }

            JSONArray driveChildren = new JSONArray();
            for (Map<String, Object> rootFolder : GBackupExplorerServer.getRootFolders(
                    paramsJSON, backupId, backupIdentifier, userUniqueId, new ArrayList<>(Arrays.asList("id", "name")))) {
                // Drive roots are leaves, marked ITEM_TYPE file with CHILDREN false, and each
                // folder name is passed through the i18n parser.
                driveChildren.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey(rootFolder.get("name").toString()))
                        .put("ROOT_FOLDER_ID", rootFolder.get("id")).put("ITEM_TYPE", "file").put("CHILDREN", false));
            }
            if (driveChildren.length() > 0) {
                // DRIVE true marks this node apart from the other three service nodes.
                leftTreeArray.put(new JSONObject().put("NAME", ResourceBundleUtil.parseI18NKey("rmp.gsuite.services.drive"))
                        .put("ID", 3).put("CHILDREN", driveChildren).put("DRIVE", true));
            }

            gResponse.put("LABELS", leftTreeArray);
            gResponse.success();
        } catch (Exception ex) {
            GUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            gResponse.writeResponse(response, "rmp.mail.common.operation_failed");
        }
    }

}
