/*
 * Runs one report-based restore request on its own thread, undoing audited Active Directory
 * changes object by object. run checks that the requesting login is delegated for the target
 * domain, loads and adjusts the domain connection details, and reads the selected request objects
 * from AuditRevertobjectInfo. It passes each object to restore, which deletes, reanimates or
 * reverts an attribute depending on the event type. Progress is written to two tables:
 * AuditRevertOperationInfo holds the request status (Initiated, Processing, then the final result)
 * and AuditRevertobjectInfo holds one status per object. The domainDetails field is filled in run
 * and read later by the replication thread started in onRecoveryComplete.
 */
package com.calvodex.rmp.reportrestore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.FrontLinkAttrManager;
import com.calvodex.rmp.admin.MailInfoAD;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ModificationResult;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.recovery.retreiverClass;
import com.calvodex.rmp.recyclebin.Recycle;
import com.calvodex.rmp.recyclebin.RecycleBinManager;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.Attribute;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.Reflector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves a single request, whose parameters are fixed at construction.
 */
public class ReportRestoreThread extends Thread{
    /**
     * Shared by all instances and by the static helpers below.
     */
    public static Logger logger = LogWriter.recovery;
    /**
     * Request parameters. Keys read here include loginID, DOMAIN_NAME, REQUEST_ID, REQUEST_NAME,
     * OBJECT_TYPE, selectedObjectIds and the optional admin and password.
     */
    private JSONObject rreqparam;
    /**
     * Connection properties for the target domain, null until run loads them. validateCreds and
     * ReportRestoreUtil.updateDcListwithsource receive this same object, once per request and once
     * per object.
     */
    Properties domainDetails = null;
    
    public ReportRestoreThread(JSONObject rreqparam) {
        this.rreqparam = rreqparam;
    }
    
    /**
     * Writes Initiated before any directory work; a missing REQUEST_ID turns this and every later
     * request-level update into a no-op. The finally block writes whatever status was reached, and
     * restoreObjects replaces the empty status on the normal path.
     */
    public void run(){
        
        try {
            // The delegated domain list is fetched through a reflected call with a null target and
            // the numeric login id. An empty list makes get(0) throw, which lands in the catch and
            // ends the thread.
            ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, Long.parseLong(rreqparam.get("loginID").toString()));
            // Only the first entry is tested for the all-domains marker, as either a resource key
            // or its English text. Otherwise the request domain must appear in the list as an
            // exact string.
            boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains") || String.valueOf(domainList.get(0)).startsWith("All Domains");
            // An undelegated login ends the thread here with no status written, so the request row
            // keeps the status it already had.
            if (!isalldomain && !domainList.contains(rreqparam.getString("DOMAIN_NAME"))) {
                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //update the request status to initiated
        updateRestoreOperationStatus(new JSONObject().put("statusId", OperationStatus.Initiated.ordinal()), rreqparam.optString("REQUEST_ID"));
        JSONObject status = new JSONObject();
        try {
            domainDetails = ReportRestoreUtil.jsonToProperties((JSONObject) Reflector.adapDomainDetailsMethod.invoke(null, rreqparam.getString("DOMAIN_NAME")));
            // Credentials sent with the request override the stored ones only when both admin and
            // password are present. The same admin string becomes both the DN and the user name
            // until validateCreds normalises them.
            if(rreqparam.has("admin") && rreqparam.has("password")) {
                domainDetails.setProperty("USER_DISTINGUISHED_NAME", rreqparam.getString("admin"));
                domainDetails.setProperty("USER_NAME", rreqparam.getString("admin"));
                domainDetails.setProperty("PASSWORD", rreqparam.getString("password"));
            }
            // Must follow the override so that a supplied admin name is also qualified and
            // trimmed.
            validateCreds(domainDetails);
            
            // A null result from a failed query reaches restoreObjects, whose catch turns it into
            // a Failed request.
            JSONArray recoveryData = getRestoreRequestData(rreqparam);
            status = restoreObjects(domainDetails, recoveryData);
            // Replication is also started from the catch block, so it runs whether the restore
            // fully succeeded, partly succeeded or failed.
            onRecoveryComplete();
            // Unselected objects of the request are marked only after the selected ones are
            // processed. This step does not run if anything above throws.
            updateUnselectedRestoreObjectStatus(jsonarrayToarrayCoversion(rreqparam.optJSONArray("selectedObjectIds")),rreqparam.optString("REQUEST_ID"));
        }catch (Exception e) {
            // Setup or restore failures produce a single request-level audit entry here. On the
            // normal path, auditing happens per object inside restoreObjects.
            onRecoveryComplete();
            status.put("statusId", OperationStatus.Failed.ordinal());
            updateRestoreAudit(status, rreqparam.getString("DOMAIN_NAME"), Long.valueOf(rreqparam.get("loginID").toString()));
            LogWriter.recovery.severe("RecoveryManager.restoreObjects.run() "+e);
            e.printStackTrace();
        }finally {
            // update the request status
            updateRestoreOperationStatus(status, rreqparam.optString("REQUEST_ID"));
        }
    }
    /**
     * Starts a separate thread that forces replication with the domainDetails field and returns
     * without joining it. run can therefore write the final status while replication is still
     * running.
     */
    public void onRecoveryComplete() {
        try {
            // force replication in the background
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ADObjectsUtil.forceReplicate(domainDetails);
                }
            });
            thread.start();
            
        } catch (Exception excep) {
            LogWriter.recovery.severe(String.format("ReportRestoreThread.onRecoveryComplete %s", rreqparam.getString("DOMAIN_NAME"), excep));
        }
    }
    /**
     * Writes STATUS and STATUS_MSG to the AuditRevertOperationInfo row for the request id. status
     * must carry an int statusId; otherwise getInt throws and only a log line results. A missing
     * statusMsg is derived from the id and put into the caller's object. Database errors are
     * logged, never rethrown.
     */
    private static void updateRestoreOperationStatus(JSONObject status, String uniqueid) {
        try {
            if (uniqueid == null || uniqueid.isEmpty()) {
                return;
            }

            UpdateQuery query = new UpdateQueryImpl("AuditRevertOperationInfo");
            int statusId = status.getInt("statusId");

            query.setUpdateColumn("STATUS", statusId);
            if (!status.has("statusMsg")) {
                status.put("statusMsg", getStatusMsgFromId(statusId));
            }
            query.setUpdateColumn("STATUS_MSG", status.getString("statusMsg"));

            Criteria criteria = new Criteria(Column.getColumn("AuditRevertOperationInfo", "REQUEST_ID"), uniqueid, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception excep) {
            logger.severe("ReportRestoreServer.updateRestoreOperationStatus() " + excep);
        }
    }
    
    /**
     * Resets STATUS and STATUS_MSG to UnStarted on rows of the request that are matched against
     * the id array with operator code 9. The array is null when the request has no
     * selectedObjectIds. Errors are logged only.
     */
    private static void updateUnselectedRestoreObjectStatus(Long[] selectedobjectIds, String requestId) {
        try {
            UpdateQuery query = new UpdateQueryImpl("AuditRevertobjectInfo");
            int statusId = OperationStatus.UnStarted.ordinal();
            String statusMsg = getStatusMsgFromId(statusId);
            query.setUpdateColumn("STATUS", statusId);
            query.setUpdateColumn("STATUS_MSG", statusMsg);

            Criteria criteria = new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUESTOBJECT_ID"), selectedobjectIds, 9);
            criteria = criteria.and(new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception excep) {
            logger.severe("ReportRestoreServer.updateUnselectedRestoreObjectStatus() " + excep);
        }
    }
    /**
     * Maps a status ordinal to a resource key. Completed, PartiallyCompleted and UnStarted have
     * their own keys. Every other ordinal, including Initiated, Processing and Failed, gets the
     * failed key.
     */
    private static String getStatusMsgFromId(int statusId) {
        if (statusId == OperationStatus.Completed.ordinal()) {
            return "rmp.common.success";
        } else if (statusId == OperationStatus.PartiallyCompleted.ordinal()) {
            return "rmp.common.partially_completed";
        } else if (statusId == OperationStatus.UnStarted.ordinal()) {
            return "rmp.dashboard.unselected";
        }else {
            return "rmp.common.failed";
        }
    }
    private void validateCreds(Properties domainDetails) {
        try {
            String userDNName = String.valueOf(domainDetails.get("USER_DISTINGUISHED_NAME"));
            if(userDNName!=null && !userDNName.contains("\\") && !userDNName.contains("@") && domainDetails.containsKey("DOMAIN_FLAT_NAME")) {
                userDNName = domainDetails.get("DOMAIN_FLAT_NAME").toString()+"\\"+userDNName;
                domainDetails.setProperty("USER_DISTINGUISHED_NAME", userDNName);
            }
            String userName = String.valueOf(domainDetails.get("USER_NAME"));
            if(userName.contains("@")) {
                userName = userName.substring(0, userName.indexOf("@"));
            }else if(userName.contains("\\")) {
                userName = userName.substring(userName.indexOf("\\")+1);
            }
            domainDetails.setProperty("USER_NAME", userName);
        } catch (Exception excep) {
            LogWriter.recovery.severe("ReportRestoreServer.validateCreds()" + excep);
        }
    }
    
    /**
     * Marks the request Processing, restores each object in order, audits each result through
     * ReportRestoreServer.adapAuditForRevert and returns only a statusId summarising the counts.
     * Any exception, including a null recoveryData, yields Failed for the request. Objects already
     * handled keep their own row status.
     */
    private JSONObject restoreObjects(Properties domainDetails, JSONArray recoveryData) {
        JSONObject result = new JSONObject();
        try {
            updateRestoreOperationStatus(new JSONObject().put("statusId", OperationStatus.Processing.ordinal()), rreqparam.optString("REQUEST_ID"));
            // One bundle for the default locale is looked up once and shared by every object's
            // restore call.
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            Long successCnt = 0L;
            for (int objectIndex = 0; objectIndex < recoveryData.length(); objectIndex++) {
                JSONObject restoreObjectInfo = recoveryData.getJSONObject(objectIndex);
                // restore contains each object's failure, so one bad object does not stop the
                // loop.
                JSONObject status = restore(domainDetails, restoreObjectInfo, resBundle);
                if (status.optBoolean("isSuccess")) {
                    successCnt++;
                }
                // By this point the status holds a statusMsg, filled in by
                // updateRestoreObjectStatus inside restore.
                ReportRestoreServer.adapAuditForRevert(status, restoreObjectInfo, rreqparam);
            }
            // Example: 3 objects with 2 successes give PartiallyCompleted, 0 successes give
            // Failed, and 3 give Completed. With no rows both sides are 0, so the first test
            // matches and an empty request counts as Completed.
            if(successCnt == recoveryData.length()) {
                result.put("statusId", OperationStatus.Completed.ordinal());
            }else if(successCnt == 0) {
                result.put("statusId", OperationStatus.Failed.ordinal());
            }else {
                result.put("statusId", OperationStatus.PartiallyCompleted.ordinal());
            }
        }catch (Exception e) {
            result.put("statusId", OperationStatus.Failed.ordinal());
            LogWriter.recovery.severe("RecoveryManager.restoreObjects "+e);
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Chooses the undo action from the event number and object type. A creation event is undone by
     * deleting the object, a deletion event by reanimating it, and any other event by writing back
     * the old attribute value. The DC list is aligned with the event's source first. The finally
     * block records the row status even when a step throws; the empty status then counts as a
     * failure.
     */
    private JSONObject restore(Properties domainDetails, JSONObject restoreObjectInfo, RmpResourceBundle resBundle) {
        JSONObject status = new JSONObject();
        try {
            Integer eventID = restoreObjectInfo.getInt("EVENT_NUMBER");
            Reportypes reportype = Reportypes.parse(eventID, restoreObjectInfo.getString("OBJECT_TYPE"));
            ReportRestoreUtil.updateDcListwithsource(domainDetails, restoreObjectInfo);
            if(reportype.isCreatedEvent()) {
                status = deleteObject(domainDetails, restoreObjectInfo, resBundle);
            }else if(reportype.isDeletedEvent()) {
                status = reanimateDeletedObject(domainDetails, restoreObjectInfo, resBundle);
            }else {
                status = revertmodifiedObjectAttribute(domainDetails, restoreObjectInfo, resBundle);
            }
        }catch (Exception e) {
            LogWriter.recovery.severe(e.getMessage());
            e.printStackTrace();
        }finally {
            updateRestoreObjectStatus(status, restoreObjectInfo.optString("REQUESTOBJECT_ID"));
        }
        return status;
    }
    
    /**
     * Sets one AuditRevertobjectInfo row to Completed or Failed from the isSuccess flag, where an
     * absent flag means false. A missing statusMsg is filled from that outcome into the caller's
     * object.
     */
    private static void updateRestoreObjectStatus(JSONObject status, String uniqueid) {
        try {
            if (uniqueid == null || uniqueid.isEmpty()) {
                return;
            }

            UpdateQuery query = new UpdateQueryImpl("AuditRevertobjectInfo");
            int isSuccess = status.optBoolean("isSuccess") ? OperationStatus.Completed.ordinal() : OperationStatus.Failed.ordinal();
            query.setUpdateColumn("STATUS", isSuccess);
            if (!status.has("statusMsg")) {
                status.put("statusMsg", getStatusMsgFromId(isSuccess));
            }
            query.setUpdateColumn("STATUS_MSG", status.getString("statusMsg"));

            Criteria criteria = new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUESTOBJECT_ID"), uniqueid, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception excep) {
            logger.severe("ReportRestoreServer.updateRestoreObjectStatus() " + excep);
            excep.printStackTrace();
        }
    }
    
    /**
     * Loads the request's AuditRevertobjectInfo rows, limited to the selected object ids, and
     * turns each row into a JSONObject keyed by column name. OBJECT_GUID is copied from
     * ACCOUNT_GUID, which is the key the restore methods read. OBJECT_TYPE is taken from the
     * request. Returns an empty array when nothing matches and null on any exception.
     */
    private static JSONArray getRestoreRequestData(JSONObject params) {
        JSONArray dataArray = new JSONArray();
        try {
            Long requestID = params.optLong("REQUEST_ID");
            // getString throws when OBJECT_TYPE is absent, which ends in the null return.
            String objType =params.getString("OBJECT_TYPE");
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditRevertobjectInfo"));
            Criteria criteria = new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUEST_ID"), requestID, QueryConstants.EQUAL);
            Long[] selectedobjectIds = jsonarrayToarrayCoversion(params.optJSONArray("selectedObjectIds"));
            // only the objects selected for restore
            criteria = criteria.and(new Criteria(Column.getColumn("AuditRevertobjectInfo", "REQUESTOBJECT_ID"), selectedobjectIds, 8));
            selQuery.setCriteria(criteria);
            selQuery.addSelectColumn(Column.getColumn("AuditRevertobjectInfo", "*"));
            DataObject dataObject = DataAccess.get(selQuery);
            if(!dataObject.isEmpty()) {
                params.getLong("REQUEST_ID");
                for(Iterator iterator = dataObject.getRows("AuditRevertobjectInfo"); iterator.hasNext();){
                    JSONObject data = new JSONObject();
                    Row row = (Row) iterator.next();
                    List<String> cols = row.getColumns();
                    // Every column is copied under its own name, so later steps read row values as
                    // JSON keys.
                    for (String col : cols) {
                        data.put(col, row.get(col));
                    }
                    data.put("OBJECT_GUID",data.opt("ACCOUNT_GUID"));
                    data.put("OBJECT_TYPE", objType);
                    dataArray.put(data);
                }
            }
        }catch(Exception exception) {
            logger.severe("Exception: at storeRRequestObjInfo() "+exception.getMessage());
            exception.printStackTrace();
            return null;
            }
    
        return dataArray;
    }
    
    /**
     * Writes one recovery audit entry for the domain under the login. The status text is Completed
     * or PartiallyCompleted for those ordinals and Failed for any other. Exceptions are printed
     * and swallowed.
     */
    public static void updateRestoreAudit(JSONObject status, String domain, Long loginID) {
        try {
            int statusId = status.getInt("statusId");
            JSONObject auditObject = new JSONObject();
            auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
            auditObject.put("LOGIN_ID", loginID);
            auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_RECOVERY);
            auditObject.put("ACTIVITY_OBJECT", domain);
            auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_AUDIT_RESTORE);
            auditObject.put("STATUS", statusId == OperationStatus.Completed.ordinal() ? "Completed" : statusId == OperationStatus.PartiallyCompleted.ordinal() ? "PartiallyCompleted" : "Failed");
            RMPAuditHandler.fillAuditDetails(auditObject, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
/**
 * Undoes a creation by deleting the object. checkToReanimateObject first looks the object up by
 * GUID and refreshes the handler's DN. When it reports the object gone, the step fails with the
 * no-such-object key and nothing is deleted. Otherwise RecycleBinManager deletes the object, and
 * on failure the first error id recorded on the handler becomes the message.
 */
private JSONObject deleteObject(Properties domainDetails, JSONObject restoreObjectInfo, RmpResourceBundle resBundle) {
        
        String objectGuid = null;
        ObjectType objectType = null;
        
        String attrName = null;
        JSONObject status = new JSONObject();
        boolean objRecoveryStatus = false;
        try {
            objectType = ObjectType.parse(restoreObjectInfo.getString("OBJECT_TYPE"));
            objectGuid = restoreObjectInfo.optString("OBJECT_GUID");
            if (objectGuid == null) { //not possible for any recovery action for non-existing account in AD
                status.put("statusMsg", "Insufficient Data");
                throw new Exception("object guid is not found for Account: " + restoreObjectInfo.optString("ACCOUNT_NAME"));
            }
            LogWriter.recovery.info("intiate restore for" + restoreObjectInfo.optString("ACCOUNT_NAME"));
            
            String distinguishedName = restoreObjectInfo.optString("ACCOUNT_DISTINGUISH_NAME");
            
            // An empty stored DN is looked up in AD by GUID before the handler is built.
            if (distinguishedName.equals("")) {
                distinguishedName = LdapUtil.getDistinguishedNameFromAD(domainDetails, objectGuid, objectType);
            }
            RecoveryHandler recoveryHandler = new RecoveryHandler(domainDetails, objectType, objectGuid, distinguishedName);
            
            // The result is also stored on the handler so that the recycle-bin call can read it.
            boolean toReanimate = checkToReanimateObject(recoveryHandler, objectType, new JSONObject());
            recoveryHandler.toReanimate = toReanimate;
            
            if (toReanimate) {
                status.put("isSuccess", false);
                status.put("statusMsg", "rmp.mail.AD.failure_reason.No_Such_Object_Exist");
                LogWriter.recovery.info(" Object already deleted" + restoreObjectInfo.optString("ACCOUNT_NAME"));
            } else {

                RecycleBinManager recycleManager = new RecycleBinManager();
                // Uses the DN that checkToReanimateObject refreshed on the handler, not the stored
                // one.
                objRecoveryStatus = recycleManager.deleteObject(domainDetails, recoveryHandler.distinguishedName, objectType, recoveryHandler, null);
                if (objRecoveryStatus) {
                    LdapUtil.getDistinguishedNameFromAD(domainDetails, recoveryHandler.objectGuid, recoveryHandler.objectType);
                    status.put("isSuccess", true);
                }else {
                    LogWriter.recovery.info(" unable to delete object: " + restoreObjectInfo.optString("ACCOUNT_NAME"));
                    status.put("isSuccess", false);
                    if (recoveryHandler.recoverObjErrorId.size() > 0) {
                        JSONObject errorDetails = MailInfoAD.getErrorMessageFromStatusId(recoveryHandler.recoverObjErrorId.get(0).longValue());
                        status.put("statusMsg", errorDetails.optString("errorMessage"));
                    }
                }
            }
        } catch (Exception excep) {
            LogWriter.recovery.severe(excep.getMessage());
            status.put("isSuccess", false);
            // A message set before the throw, such as Insufficient Data, is kept instead of the
            // exception text.
            if (!status.has("statusMsg")) {
                status.put("statusMsg", excep.getMessage());
            }
        }
        return status;
    }
    
    /**
     * Writes an attribute back to its audited old value once the object is confirmed to exist.
     * checkToDefiniteAttributeRestore may first rewrite the old value, the new value or the
     * attribute id in restoreObjectInfo, so all of them are read only after that call. Ranged ids
     * go through FrontLinkAttrManager, negative ids fail, and ordinary ids go through
     * RecoveryHandler.recoverObject.
     */
    private JSONObject revertmodifiedObjectAttribute(Properties domainDetails, JSONObject restoreObjectInfo, RmpResourceBundle resBundle) {
        
        String objectGuid = null;
        ObjectType objectType = null;
        
        String attrName = null;
        boolean objRecoveryStatus = false;
        JSONObject status = new JSONObject();
        try {
            objectType = ObjectType.parse(restoreObjectInfo.getString("OBJECT_TYPE"));
            objectGuid = restoreObjectInfo.optString("OBJECT_GUID");
            if (objectGuid == null) { //not possible for any recovery action for non-existing account in AD
                status.put("statusMsg", "Insufficient Data");
                throw new Exception("object guid is not found for Account: " + restoreObjectInfo.optString("ACCOUNT_NAME"));
            }
            LogWriter.recovery.info("intiate restore for" + restoreObjectInfo.optString("ACCOUNT_NAME"));
            
            String distinguishedName = restoreObjectInfo.optString("ACCOUNT_DISTINGUISH_NAME");
            
            if (distinguishedName.equals("")) {
                distinguishedName = LdapUtil.getDistinguishedNameFromAD(domainDetails, objectGuid, objectType);
            }
            
            RecoveryHandler recoveryHandler = new RecoveryHandler(domainDetails, objectType, objectGuid, distinguishedName);
            boolean toReanimate = checkToReanimateObject(recoveryHandler, objectType, new JSONObject());
            recoveryHandler.toReanimate = toReanimate;
            if (toReanimate) {
                status.put("isSuccess", false);
                status.put("statusMsg", "rmp.mail.AD.failure_reason.No_Such_Object_Exist");
                
            } else {
                checkToDefiniteAttributeRestore(domainDetails, distinguishedName, restoreObjectInfo);
                boolean rangedAttr = false;
                boolean dependentAttr = false;
                // A missing ATTR_ID gives an empty string, so parseInt throws and the object fails
                // with the exception message.
                int attrId = Integer.parseInt(restoreObjectInfo.optString("ATTR_ID"));
                switch (attrId) {
                case 12:
                case 13:
                case 14:
                case 44:
                case 61:
                case 74:
                case 77:
                case 100:
                case 162:
                case 163:
                    rangedAttr = true;
                    break;
                case 127:
                case 164:
                case 192:
                case 193:
                    dependentAttr = true;
                    break;
                }
                String recoveryValue = null;
                String currentValue  = null;
                // The old value defaults to null, so an absent or removed ATTR_OLD_VALUE is passed
                // on as null. The new value defaults to an empty string.
                recoveryValue = restoreObjectInfo.optString("ATTR_OLD_VALUE",null);
                currentValue = restoreObjectInfo.optString("ATTR_NEW_VALUE","");
                
                // A fresh list drops any error id recorded by the existence check, so only errors
                // from the revert itself decide the message.
                recoveryHandler.recoverObjErrorId = new ArrayList<>();
                if (dependentAttr) {
                    JSONObject attrData = new JSONObject();
                    attrData.put("recoveryvalue", recoveryValue);
                    attrData.put("currentvalue", currentValue);
                }else if (rangedAttr) {
                    // The attribute mask for this object type and id is converted back to the
                    // attribute id used to build the Attribute descriptor.
                    Integer attributeId = RmpAttributeUtil.getAttributeIdFromMask(RmpAttributeUtil.getAttributeMaskFromObjectType(objectType.id, attrId));
                    Attribute attrInfo = new Attribute(objectType.id, attributeId);
                    
                    ArrayList<String> valueList = new ArrayList<>();
                    int controlCode = 0;
                    // Example: new value member1 with an empty old value gives code 4 and the list
                    // [member1]. An empty new value gives code 3 with the old value. When both
                    // values are non-empty, neither branch runs, so code 0 and an empty list are
                    // passed.
                    if (currentValue!=null && !currentValue.trim().equals("")) {
                        if (recoveryValue==null || recoveryValue.trim().equals("")) {
                            // remove the current value
                            controlCode = 4;
                            valueList.add(currentValue);
                        }
                    }else {
                        // put back the old value
                        controlCode = 3;
                        valueList.add(recoveryValue);
                    }
                    
                    objRecoveryStatus = FrontLinkAttrManager.restoreFrontLink(recoveryHandler, attrInfo, valueList, controlCode);
                } else {
                    // checkToDefiniteAttributeRestore sets -1 for userAccountControl changes from
                    // event 5136, so those are reported as failed without touching AD.
                    if (attrId < 0) {
                        LogWriter.recovery.info("Invalid attributeId in requestObjectID: " + restoreObjectInfo.optString("REQUESTOBJECT_ID"));
                        objRecoveryStatus = false;
                    } else {
                        recoveryHandler.updateAttributeInfo(attrId, currentValue, recoveryValue, null, restoreObjectInfo, null);
                        objRecoveryStatus = recoveryHandler.recoverObject();
                    }
                }
                //fail reason
                if (recoveryHandler.recoverObjErrorId.size() > 0) {
                    objRecoveryStatus = false;
                    JSONObject errorDetails = MailInfoAD.getErrorMessageFromStatusId(recoveryHandler.recoverObjErrorId.get(0).longValue());
                    status.put("statusMsg", errorDetails.optString("errorMessage"));
                }
                LogWriter.recovery.info("recovery status of accountName:" + restoreObjectInfo.optString("ACCOUNT_NAME") + " requestName:" + rreqparam.optString("REQUEST_NAME") + " : objectGuid:" + objectGuid + " was " + objRecoveryStatus);
                status.put("isSuccess", objRecoveryStatus);
            }
        } catch (Exception excep) {
            LogWriter.recovery.severe("exception for requestName:"+rreqparam.optString("REQUEST_NAME")+":"+excep.getMessage());
            status.put("isSuccess", false);
            if (!status.has("statusMsg")) {
                status.put("statusMsg", excep.getMessage());
            }
            excep.printStackTrace();
        }
        return status;
    }
    
    /**
     * Adjusts restoreObjectInfo in place before an attribute revert. For events 4722 and 4725 and
     * for groupType, it reads the current value of the ATTR_TEXT attribute from AD and derives the
     * value to write from it. For userAccountControl under event 5136 it sets the attribute id to
     * -1, and for countryCode it drops an old value of 0. Lookup failures are logged and leave the
     * values unchanged.
     */
    private void checkToDefiniteAttributeRestore(Properties domainDetails, String dName, JSONObject restoreObjectInfo) {
        
        try {
            Reportypes reportypes = Reportypes.parse(restoreObjectInfo.getInt("EVENT_NUMBER"),restoreObjectInfo.optString("OBJECT_TYPE"));
            if(reportypes.getEventId()==4722) {
                ArrayList properties = new ArrayList();
                properties.add(restoreObjectInfo.getString("ATTR_TEXT"));
                LogWriter.recovery.info("getting current uac value for1 :"+dName);
                // Reads only the ATTR_TEXT attribute at the object's DN, filtered by an
                // objectClass built from the lower-cased report object type. An empty result
                // leaves the values as stored.
                ArrayList<Properties> list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, dName, properties, "(objectClass=" +reportypes.getObjectType().toLowerCase()+ ")");
                if(list.size()!=0) {
                    int curUACval = Integer.parseInt(GeneralUtil.getADProperty(list.get(0),restoreObjectInfo.getString("ATTR_TEXT")));
                    // Sets bit 1 on the current value and stores the current value as the new one.
                    // Example: 512 becomes 514.
                    int resoreUACval = curUACval | (1 << 1);
                    restoreObjectInfo.put("ATTR_OLD_VALUE", resoreUACval);
                    restoreObjectInfo.put("ATTR_NEW_VALUE", curUACval);
                }
            }else if(reportypes.getEventId()==4725){
                ArrayList properties = new ArrayList();
                properties.add(restoreObjectInfo.getString("ATTR_TEXT"));
                LogWriter.recovery.info("getting current uac value for2 :"+dName);
                ArrayList<Properties> list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, dName, properties, "(objectClass=" +reportypes.getObjectType().toLowerCase()+ ")");
                if(list.size()!=0) {
                    int curUACval = Integer.parseInt(GeneralUtil.getADProperty(list.get(0),restoreObjectInfo.getString("ATTR_TEXT")));
                    // Clears bit 1 instead. Example: 514 becomes 512.
                    int resoreUACval = curUACval & ~(1 << 1);
                    restoreObjectInfo.put("ATTR_OLD_VALUE", resoreUACval);
                    restoreObjectInfo.put("ATTR_NEW_VALUE", curUACval);
                }
            }else if("userAccountControl".equals(restoreObjectInfo.optString("ATTR_TEXT")) && reportypes.getEventId()==5136){
                restoreObjectInfo.put("ATTR_ID", -1);
            }else if("countryCode".equalsIgnoreCase(restoreObjectInfo.optString("ATTR_TEXT"))) {
                try {
                    // An old value of 0 is removed so the revert sees it as absent. A non-numeric
                    // value throws, is ignored and stays.
                    if(Integer.parseInt(restoreObjectInfo.optString("ATTR_OLD_VALUE"))==0) {
                        restoreObjectInfo.remove("ATTR_OLD_VALUE");
                    }
                }catch (Exception e) {}
            }else if("groupType".equals(restoreObjectInfo.optString("ATTR_TEXT"))) {
                ArrayList properties = new ArrayList();
                properties.add(restoreObjectInfo.getString("ATTR_TEXT"));
                LogWriter.recovery.info("getting current groupType value for :"+dName);
                ArrayList<Properties> list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, dName, properties, "(objectClass=" +reportypes.getObjectType().toLowerCase()+ ")");
                if(list.size()!=0) {
                    int curVal = Integer.parseInt(GeneralUtil.getADProperty(list.get(0),restoreObjectInfo.getString("ATTR_TEXT")));
                    // Example: current 0x80000004 with old text Group Scope: Universal, Group
                    // Type: Distribution gives 0x80000008 after the scope step and 8 after the
                    // type step.
                    JSONObject values = getGroupTypeinJson(restoreObjectInfo.optString("ATTR_OLD_VALUE"));
                    curVal = updateGroupScope(curVal,values.optString("Group Scope"));
                    curVal = updateGroupType(curVal,values.optString("Group Type"));
                    // Only the old value is rewritten here; ATTR_NEW_VALUE keeps its audited text.
                    restoreObjectInfo.put("ATTR_OLD_VALUE",curVal);
                }
            }
        }catch(ADSADException excep) {
            LogWriter.recovery.severe("unable to revert object" + restoreObjectInfo.optString("ACCOUNT_NAME") + " error:" + excep.getExceptionMsg() + " errorCode:" + excep.getExceptionCode());
        }catch(Exception excep) {
            LogWriter.recovery.severe("Exception at checkToDefiniteAttributeRestore" + excep.getMessage());
        }
    }
    /**
     * Converts a JSON array of numbers to Long[]. A null array gives null, and an element that
     * getLong cannot read makes the method throw.
     */
    private static Long[] jsonarrayToarrayCoversion(JSONArray arr) {
        Long[] selectedobject = null;
        if (arr != null) {
            int count = arr.length();
            selectedobject = new Long[count];
            for (int i = 0; i < count; i++) {
                selectedobject[i] = arr.getLong(i);
            }
        }
        return selectedobject;
    }
    
    /**
     * Security sets the top bit, Distribution clears it, and any other text leaves the value
     * unchanged. Example: 8 with Security gives 0x80000008.
     */
    private int updateGroupType(int curVal,String gType) {
        if("Security".equals(gType)) {
            curVal |=0x80000000;
        }else if("Distribution".equals(gType)) {
            curVal &=0x7fffffff;
        }
        return curVal;
    }
    
    /**
     * Clears the three scope bits (2, 4 and 8) and then sets the one named. An unknown or empty
     * scope leaves none of them set. Example: 0x80000002 with Universal gives 0x80000008.
     */
    private int updateGroupScope(int curVal,String scope) {
        curVal &=~(1 << 1 | 1<<2 | 1<<3);
        if("Global".equals(scope)) {
            curVal |=2;
        }else if("Domain Local".equals(scope)) {
            curVal |=4;
        }else if("Universal".equals(scope)) {
            curVal |=8;
        }
        return curVal;
    }
    
    /**
     * Parses text such as Group Scope: Global, Group Type: Security by splitting on commas and
     * then colons, trimming both sides. A part without a colon, including an empty input, throws
     * ArrayIndexOutOfBoundsException, which the caller's catch logs.
     */
    private JSONObject getGroupTypeinJson(String oldValue) {
        JSONObject val = new JSONObject();
        String[] arr = oldValue.split(",");
        for(String arrindex:arr) {
            val.put(arrindex.split(":")[0].trim(), arrindex.split(":")[1].trim());
        }
        return val;
    }
    
    // escapes the characters that have a meaning inside an LDAP search filter
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Example: a*b(c) becomes a\2ab\28c\29. A null value is returned as null.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\':
                escaped.append("\\5c");
                break;
            case '*':
                escaped.append("\\2a");
                break;
            case '(':
                escaped.append("\\28");
                break;
            case ')':
                escaped.append("\\29");
                break;
            case '\0':
                escaped.append("\\00");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    //returns true when the object no longer exists in AD and has to be reanimated, otherwise refreshes the handler's distinguished name
    public boolean checkToReanimateObject(RecoveryHandler handler, ObjectType objectType,JSONObject backupToRecoverList ) {
        // For non-GPO objects, the object is read by GUID, and a successful read stores its first
        // distinguishedName and all the values read on the handler. For a GPO, the DN is built
        // from the GUID and its objectGuid read back. A missing objectGuid leads to a search by
        // escaped display name. No hit means reanimation is needed; a hit records
        // OBJECT_ALREADY_EXIST.
        String domainName = handler.domainDetails.getProperty("DOMAIN_NAME");
        try {
            ArrayList list = new ArrayList();
            if (objectType!= ObjectType.GroupPolicy) {
                JSONArray attlist = retreiverClass.getAttlist(backupToRecoverList);
                retreiverClass ret = new retreiverClass(handler.objectGuid, attlist, objectType, handler.domainDetails);
                Properties propResp = ret.getAdAttributeValues();
                list = (ArrayList) propResp.get("distinguishedName");
                // A reply without distinguishedName makes this throw. The generic catch then logs
                // it and returns false.
                handler.distinguishedName = (String) list.get(0);
                handler.ADValues = propResp;
                return false;
            }
            
            // The GPO path reads the domain id under the key DomainId and ends in the generic
            // catch when that key is absent.
            Long domainId = Long.parseLong(handler.domainDetails.get("DomainId").toString());
            list.add("objectGuid");
            String dName = GpoUtil.getGpoDn(handler.objectGuid, handler.domainDetails.getProperty("DOMAIN_NAME"));
            String objectGuid = LdapUtil.getADPropFromDn(dName, handler.domainDetails, "objectGuid");
            
            if (objectGuid == null) {
                String gpoName = GpoUtil.getGpoName(domainId, handler.objectGuid);
                String searchString = "(&(objectClass=groupPolicyContainer)(displayName="+escapeLdapFilterValue(gpoName)+"))";
                // The search base is the domain part of the handler's current DN.
                ArrayList keyList = ADSNativeHandler.executeADQuery(handler.domainDetails, new String[] { "distinguishedName" }, searchString, LdapUtil.getDomainDN(handler.distinguishedName));
                
                if (!(keyList.size() > 0 && keyList.get(0) != null && !((Properties)keyList.get(0)).isEmpty())) {
                    return true;
                } else {
                    handler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.OBJECT_ALREADY_EXIST.value));
                }
            }
            
            // When the GPO was found by either route, the handler keeps the computed GPO DN.
            handler.distinguishedName = dName;
            return false;
        } catch (ADSADException e) {
            
            // This exception code is taken to mean the object is absent. Any other AD error is
            // recorded as an error id, and the object is treated as present.
            if (e.getExceptionCode().equalsIgnoreCase("80072030")) {
                return true;
            } else {
                handler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExceptionMsg(), e.getExceptionCode())));
                LogWriter.recovery.warning(String.format("RestoreUtil.checkToReanimateObject domainId: %s objectGuid: %s exception: %s", domainName, handler.objectGuid, e));
                return false;
            }
        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RestoreUtil.checkToReanimateObject %s %s", domainName, e));
        }
        return false;
    }

    /**
     * Restores a deleted object from the deleted-objects container and returns its new DN. A
     * non-empty string means success. null, or an empty string for sites and for exceptions raised
     * before a DN is computed, means failure, with the reason added to recoverObjErrorId where one
     * is known. GPOs are passed to gpoRestore and answered with the GPO's DN. Other objects are
     * moved back under their last known parent or a specified parent.
     */
    public String reanimateDeletedObject(String objGuid, Long domainId, ObjectType objectType, Properties domainDetails, String distinguishedName,GpoRestore gpoRestore, RecoveryHandler recoveryHandler, boolean isRecreate, boolean isChild, String recreatedParentDn, ArrayList recycledParentObjects, String specifiedParentGuid) {
        
        String restoreDN = "";
        try {
            boolean isRecycled = false;
            
            if (objectType == ObjectType.Site) {
                recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.CANNOT_RECYCLE_SITE.value));
                return restoreDN;
            } else if (objectType == ObjectType.GroupPolicy) {
                
                isRecycled = gpoRestore.restoreDeletedGpo(objGuid, distinguishedName) == ModificationResult.Modified;
                
                restoreDN = GpoUtil.getGpoDn(objGuid, gpoRestore.gpoProp.domainName);
                return restoreDN;
            }
            distinguishedName = distinguishedName.replace("\\\\", "\\");
            
            // null means the object is not in the container or the search failed; the reason is
            // already on the handler.
            ArrayList details = getLastKnownParent(objGuid, domainId, domainDetails, recoveryHandler);
            if (details == null) {
                
                LogWriter.recovery.severe("RestoreUtil.reanimateDeletedObject object not available in recyclebin reanimate fails");
                return null;
            }
            
            String parentDN = "";
            // A specified parent GUID takes precedence over the last known parent, and its current
            // DN comes from the backup data.
            if (specifiedParentGuid != null) {
                JSONObject parentData = BackupRetriever.getCurrentDataFromGuid(domainId, specifiedParentGuid);
                parentDN = parentData.get("dn").toString();
            } else {
                parentDN = details.get(1).toString();
            }
            
            // From here on, the DN is the deleted object's DN in the container, which
            // getRestoreDistinguishedName needs in order to find the deletion marker.
            distinguishedName = details.get(0).toString();
            boolean ouDeleted = LdapUtil.isObjectDeleted(parentDN);
            
            // Example: an object whose last known parent is a deleted OU first reanimates that OU
            // by recursion and then uses the OU's restored DN as its parent. This repeats for each
            // deleted ancestor.
            if (ouDeleted) {
                
                String parentGuid = LdapUtil.getGuidFromDeletedObjectDN(details.get(1).toString());
                JSONObject parentData = BackupRetriever.getCurrentDataFromGuid(domainId, parentGuid);
                parentDN = reanimateDeletedObject(parentGuid, domainId, objectType, domainDetails, parentData.get("dn").toString(), gpoRestore, recoveryHandler, isRecreate, isChild, recreatedParentDn, recycledParentObjects, null);
                if (parentDN == null) {
                    return null;
                }
                // Each parent GUID restored this way is recorded once, and only when the caller
                // supplied a list.
                if (recycledParentObjects != null && !(recycledParentObjects.contains(parentGuid))) {
                    recycledParentObjects.add(parentGuid);
                }
            }
            
            restoreDN = getRestoreDistinguishedName(distinguishedName, parentDN);
            
            try {
                
                // A native result of 0 means the move succeeded. Other codes are mapped to an
                // error id, and the method falls through to return null.
                long errorCode = ADSNativeHandler.restoreDeletedObject(domainDetails, distinguishedName, restoreDN);
                Logger.getLogger(ADSNativeHandler.class.getName()).log(Level.INFO, "ErrorCode: ", errorCode);
                
                if (errorCode == 0L) {
                    
                    return restoreDN;
                } else {
                    recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getErrorMsgFromNativeErrorCode(errorCode)));
                }
            } catch (Exception e) {
                Logger.getLogger(ADSNativeHandler.class.getName()).log(Level.SEVERE, null, e);
                // An exception from the native call returns null, so the caller treats it as a
                // failure.
                return null;
            }
        } catch (Exception e) {
            // Outer failures return whatever restoreDN holds at that point, which is empty before
            // it is computed.
            Logger.getLogger(Recycle.class.getName()).log(Level.SEVERE, null, e);
            return restoreDN;
        }
        
        return null;
    }
    
    /**
     * Undoes a deletion for one request object. It resolves the DN, builds a handler and calls the
     * public overload with no GPO helper, no parent list and no specified parent. A non-empty
     * returned DN counts as success: it is saved through retreiverClass.updateDNafterRecovery and,
     * for non-GPO objects, the current attribute values are read back onto the handler.
     */
    private JSONObject reanimateDeletedObject(Properties domainDetails, JSONObject restoreObjectInfo, RmpResourceBundle resBundle) {
        
        String objectGuid = null;
        ObjectType objectType = null;
        Long domainId = -1l;
        boolean objRecoveryStatus = false;
        JSONObject status = new JSONObject();
        try {
            objectType = ObjectType.parse(restoreObjectInfo.getString("OBJECT_TYPE"));
            objectGuid = restoreObjectInfo.optString("OBJECT_GUID");
            if (objectGuid == null) { //not possible for any recovery action for non-existing account in AD
                status.put("statusMsg", "Insufficient Data");
                throw new Exception("object guid is not found for Account: " + restoreObjectInfo.optString("ACCOUNT_NAME"));
            }
            LogWriter.recovery.info("intiate restore for" + restoreObjectInfo.optString("ACCOUNT_NAME"));
            
            String distinguishedName = restoreObjectInfo.optString("ACCOUNT_DISTINGUISH_NAME");
            
            if (distinguishedName.equals("")) {
                distinguishedName = LdapUtil.getDistinguishedNameFromAD(domainDetails, objectGuid, objectType);
            }
            // domainId stays -1 unless domainDetails carries the lower-case domainId key.
            if(domainDetails.containsKey("domainId")) {
                domainId = Long.parseLong(domainDetails.get("domainId").toString());
            }
            RecoveryHandler recoveryHandler = new RecoveryHandler(domainDetails, objectType, objectGuid, distinguishedName);
            
            // The handler's DN is replaced by the returned value, so a null or empty result marks
            // failure below.
            recoveryHandler.distinguishedName = reanimateDeletedObject(objectGuid, domainId, recoveryHandler.objectType, recoveryHandler.domainDetails, distinguishedName,null, recoveryHandler, false, false, "", null, null);

            if (recoveryHandler.distinguishedName != null && !recoveryHandler.distinguishedName.isEmpty()) {
                objRecoveryStatus = true;
                retreiverClass.updateDNafterRecovery(domainId, recoveryHandler.objectGuid, recoveryHandler.distinguishedName);
                if (recoveryHandler.objectType != ObjectType.GroupPolicy) {
                    retreiverClass ret = new retreiverClass(objectGuid, new JSONArray(), recoveryHandler.objectType, recoveryHandler.domainDetails);
                    recoveryHandler.ADValues = ret.getAdAttributeValues();
                }
            } 
            if (!objRecoveryStatus) {
                LogWriter.recovery.severe("unable to create object: " + restoreObjectInfo.optString("ACCOUNT_NAME"));
                if (recoveryHandler.recoverObjErrorId.size() > 0) {
                    JSONObject errorDetails = MailInfoAD.getErrorMessageFromStatusId(recoveryHandler.recoverObjErrorId.get(0).longValue());
                    status.put("statusMsg", errorDetails.optString("errorMessage"));
                }
            }
            status.put("isSuccess", objRecoveryStatus);
        } catch (Exception exception) {
            LogWriter.recovery.severe(exception.getMessage());
            status.put("isSuccess", false);
            if (!status.has("statusMsg")) {
                status.put("statusMsg", exception.getMessage());
            }
        }
        return status;
    }
    /**
     * Searches the deleted-objects container for an object whose name ends in the GUID. An empty
     * search records DELETED_OBJECT_CONTAINER__EMPTY and an AD error records its mapped id. Both
     * cases, and any other exception, return null.
     */
    public static ArrayList getLastKnownParent(String objectGuid, Long domainId, Properties domainDetails, RecoveryHandler recoveryHandler) {
        
        try {
            ArrayList details = new ArrayList();
            ArrayList attributeList = new ArrayList();
            attributeList.add(0, "lastKnownParent");
            attributeList.add(1, "distinguishedName");
            attributeList.add(2, "objectClass");
            String searchString = "(name=*" + objectGuid + ")";
            
            try {

                details = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainDetails, attributeList, searchString);
                if (details.size() == 0) {
                    recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.DELETED_OBJECT_CONTAINER__EMPTY.value));
                    return null;
                }
            } catch (ADSADException e) {
                LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s", e));
                recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExceptionMsg(), e.getExceptionCode())));
                return null;
            }
            Properties prop = (Properties) details.get(0);
            
            String distinguishedName = prop.get("distinguishedName").toString();
            // One character is dropped from each end of the DN and the parent value before they
            // are used.
            distinguishedName = distinguishedName.substring(1, distinguishedName.length() - 1);
            String lastKnownParent = prop.get("lastKnownParent").toString();
            lastKnownParent = lastKnownParent.substring(1, lastKnownParent.length() - 1);
            String objectClass = prop.get("objectClass").toString();
            
            // The three values are inserted at indexes 0 to 2, ahead of the raw Properties
            // results, so callers read only those first positions.
            details.add(0, distinguishedName);
            details.add(1, lastKnownParent);
            details.add(2, objectClass);
            
            return details;
        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s", e));
            return null;
        }
        
    }
    /**
     * Builds the DN an object gets back by joining its RDN from the deleted DN to parentDN.
     * Example: CN=Sales\0ADEL:1234,CN=Deleted Objects,DC=corp,DC=local with parent
     * OU=Depts,DC=corp,DC=local gives CN=Sales,OU=Depts,DC=corp,DC=local. Without the marker, the
     * common name comes from LdapUtil.getCommonName, and any ..Deleted- text is then removed from
     * the result.
     */
    public static String getRestoreDistinguishedName(String deletedDN, String parentDN) {

        int index = deletedDN.indexOf("\\0ADEL:");
        String commonName;

        if (index > -1) {
            commonName = deletedDN.substring(0, index);
        } else {
            commonName = LdapUtil.getCommonName(deletedDN);
        }

        String restoreDN = commonName + "," + parentDN;
        restoreDN = restoreDN.replace("..Deleted-", "");

        return restoreDN;
    }

}
