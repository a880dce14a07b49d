/*
 * Refreshes on-premises identifiers for users or other directory objects by handing account
 * details and the report's column names to MSRestAPIHandler.refreshImmutableIds, with this
 * listener receiving each record. The object class comes from OBJECT_CLASS when executeTask is
 * given one, and defaults to User. updateData keeps only records that carry the sync attribute for
 * that class and are not delta removals. It copies the matching columns into a table for the
 * parent to store. The running-report entry is removed only for a completed job.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphAPIDeltaSyncListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("O365Logger");
    private ArrayList<String> attribNames = new ArrayList();
    private String objectClass = "User";

    @Override
    public void executeTask(JSONObject props) {
        try {
            if (props.has("OBJECT_CLASS")) {
                objectClass = props.optString("OBJECT_CLASS", null);
            }
            // A failure in the parent's executeTask is only logged and is not passed on to the
            // caller.
            super.executeTask(props);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    @Override
    public Thread.State getReportStatus() {
        // Reports the state of this listener's own thread.
        return getState();
    }

    /**
     * Used to Run GraphAPI
     */
    @Override
    public void run() {
        try {
            JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
            // The account name is also sent as USER_NAME, together with the default admin user ID.
            accountDetails.put("USER_NAME", accountDetails.optString("ACCOUNT_NAME", null));
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            accountDetails.put("USER_ID", adminUserId);
            accountDetails.put("OBJECT_CLASS", objectClass);
            accountDetails.put("REPORT_ID", reportId);
            attribNames = getAttributeNames();
            MSRestAPIHandler.refreshImmutableIds(accountDetails, attribNames, this);
            // On success the report is completed and its error cleared. A failure is logged,
            // recorded as the report's error and the report completed.
            completeReport();
            setErrorMessage(generationId, null);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            try {
                reportJob.setError(e.getMessage(), true);
                completeReport();
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        } finally {
            removeRunningReport();
        }
    }

    @Override
    void removeRunningReport() {
        // The running entry is removed only for a completed job. A failed run() completes the
        // report too, so the entry stays only when completing it fails.
        if (!reportJob.isCompleted()) {
            return;
        }
        removeRunningReportForUser(loginId, accountId, reportId, "_REPORT");
    }

    /**
     *
     *
     * @param data json Object
     */
    @Override
    public void updateData(Object data) {
        try {
            // Records of class User are checked for onPremisesImmutableId; any other class uses
            // onPremisesSecurityIdentifier. Records without that attribute are skipped.
            String dirSyncAttribute = (objectClass.equalsIgnoreCase("User")) ? "onPremisesImmutableId" : "onPremisesSecurityIdentifier";
            JSONObject userData = (JSONObject) data;
            if (!userData.has(dirSyncAttribute)) {
                return;
            }
            // Records carrying the delta "@removed" marker are skipped, so removals never reach
            // the stored data.
            if (userData.has("@removed")) {
                return;
            }
            Iterator attributes = userData.keys();
            Hashtable toBeUpdatedData = new Hashtable();
            while (attributes.hasNext()) {
                String attrib = (String) attributes.next();
                // Attribute names match the report columns without regard to case, and the stored
                // key uses the column's spelling. A JSON null or the text "null" is stored as an
                // empty string.
                for (String attr : attribNames) {
                    if (attr.equalsIgnoreCase(attrib)) {
                        String value = userData.optString(attrib, null);
                        if (value == null || value.equalsIgnoreCase("null")) {
                            value = "";
                        }
                        toBeUpdatedData.put(attr, value);
                    }
                }
            }
            super.updateData(toBeUpdatedData);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Copies the report's column names from CommandHandler, in order, into a list used for
     * matching in updateData.
     */
    private ArrayList<String> getAttributeNames() {
        ArrayList<String> attributeNames = new ArrayList();
        String[] attribNames = CommandHandler.getColumns(reportId);
        for (int j = 0; j < attribNames.length; j++) {
            attributeNames.add(attribNames[j]);
        }
        return attributeNames;
    }

}
