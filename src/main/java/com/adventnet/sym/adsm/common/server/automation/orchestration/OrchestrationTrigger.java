/*
 * Runs orchestration workflows on a background thread for the objects named in an audit entry.
 * Construction captures the audit rows, the target object GUIDs and the report context. run() then
 * resolves the action IDs and maps each GUID to its audit object ID. It asks the profile handler
 * which profiles match, and for every distinct workflow template in those profiles it builds
 * per-block inputs and starts the workflow. Each started execution is recorded in an execution
 * audit table, and the object's audit status is extended with the number of triggered profiles.
 * The audit data object is shared state: it is cloned for each block and also updated and
 * persisted in place.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.incident.imworkflow.IMDBlock;
import com.calvodex.ads.fw.incident.imworkflow.IMDLink;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OrchestrationTrigger extends Thread {

    private final Long loginId;
    /**
     * Report the change came from; it is used to look up the action ID when none was supplied, and
     * it is compared with the single-user and bulk modification report IDs when deciding on an
     * attribute sync.
     */
    private final Integer reportID;
    private final AdventNetResourceBundle rb;
    String domainName;
    /**
     * Single action ID, set through setActionId or read from the report row; setActionIdList
     * appends it to actionIdList, and run later overwrites it with the ID the profile handler
     * returns.
     */
    String actionId = null;
    /**
     * Starts empty so setActionIdList can append to it; the constructors that take an action list
     * replace it with the caller's list, which is then appended to in place.
     */
    List<String> actionIdList = new ArrayList<>();
    /**
     * The insertion order of the GUID keys decides the order in which objects are processed; run
     * replaces a null map with an empty one, which processes nothing.
     */
    LinkedHashMap<String, String> targetObjectsGUIDOUName;
    /**
     * Audit object IDs of the targets; they only restrict the fallback lookup in getPropsForGUID
     * to these objects.
     */
    ArrayList<Long> auditObjectIdList;
    /**
     * Only the values 1 and 2 lead to workflow execution; 1 selects user report attributes for the
     * sync, and any other value selects group report attributes.
     */
    Integer objectType;
    Hashtable nameVsDetails;
    /**
     * Audit rows the workflows work on; it stays null if loading fails in the constructor, and it
     * is both cloned per block and updated in place by updateDelegationAuditStatus.
     */
    DataObject auditDataObj = null;
    ArrayList<Long> auditIdList = new ArrayList<Long>();


    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Must be called before start(), because run reads actionId only at its beginning; the value
     * is appended to the action list, so it adds to any list passed to a constructor rather than
     * replacing it.
     */
    public void setActionId(Long actionId) {
        this.actionId = String.valueOf(actionId);
    }

    /**
     * Base constructor that every other constructor reaches; a null nameVsDetails becomes an empty
     * Hashtable, so the macro parser always receives a table.
     */
    public OrchestrationTrigger(ArrayList<Long> auditObjectIdList, LinkedHashMap<String, String> targetObjectsGUIDOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName, AdventNetResourceBundle rb) {
        this.rb = rb;
        this. domainName = domainName;
        this.loginId = loginId;
        this.targetObjectsGUIDOUName = targetObjectsGUIDOUName;
        this.auditObjectIdList = auditObjectIdList;
        this.nameVsDetails = nameVsDetails != null ? nameVsDetails : new Hashtable();
        this.objectType = objectType;
        this.reportID = reportId;
    }

    /**
     * For callers that already hold the audit data object and want specific action IDs considered.
     */
    public OrchestrationTrigger(DataObject auditDataObj, ArrayList<Long> auditObjectIdList, LinkedHashMap<String, String> targetObjectsGUIDOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId, List<String> actionIdList, String domainName, AdventNetResourceBundle rb) {
        this(auditObjectIdList,targetObjectsGUIDOUName,objectType,nameVsDetails,loginId,reportId, domainName, rb);
        this.auditDataObj = auditDataObj;
        this.actionIdList = actionIdList;
    }


    public OrchestrationTrigger(DataObject auditDataObj, ArrayList<Long> auditObjectIdList, LinkedHashMap<String, String> targetObjectsGUIDOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName, AdventNetResourceBundle rb) {
        this(auditObjectIdList,targetObjectsGUIDOUName,objectType,nameVsDetails,loginId,reportId, domainName, rb);
        this.auditDataObj = auditDataObj;
    }

    /**
     * Delegates with an empty, mutable action list so that setActionIdList can append to it.
     */
    public OrchestrationTrigger(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, LinkedHashMap<String, String> targetObjectsGUIDOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName, AdventNetResourceBundle rb) {
        this(auditIdList,auditObjectIdList,targetObjectsGUIDOUName,objectType,nameVsDetails,loginId,reportId, new ArrayList(), domainName,rb);
    }

    /**
     * Loads the audit data object from the audit IDs; if that fails, the error is only printed and
     * auditDataObj stays null, so getObjectIDsFromAuditDataObject then returns an empty list.
     */
    public OrchestrationTrigger(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, LinkedHashMap<String, String> targetObjectsGUIDOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId, List<String> actionIdList, String domainName, AdventNetResourceBundle rb) {
        this(auditObjectIdList,targetObjectsGUIDOUName,objectType,nameVsDetails,loginId,reportId, domainName, rb);
        this.actionIdList = actionIdList;
        try {
            this.auditDataObj = OrchestrationUtil.getAuditDataObject(auditIdList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public OrchestrationTrigger(Long auditId, Long auditObjectId, LinkedHashMap<String, String> targetObjectsGUIDOUName, int objectType, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName, AdventNetResourceBundle rb) {
        // Wraps the single IDs in mutable one-element lists and reaches the audit-ID-list
        // constructor, so a single audit entry is handled as a batch of one; the int objectType is
        // boxed to Integer.
        this(new ArrayList<>(Collections.singletonList(auditId)), new ArrayList<>(Collections.singletonList(auditObjectId)),targetObjectsGUIDOUName,objectType,nameVsDetails,loginId,reportId, domainName, rb);
    }


    @Override
    public void run() {
        // Demo mode and a missing orchestration license are checked when the thread runs, not when
        // it is constructed.
        if(CommonUtil.isDemo() || !OrchestrationUtil.isOrchestrationLicensed()) {
            return;
        }
        if(targetObjectsGUIDOUName == null){
            targetObjectsGUIDOUName = new LinkedHashMap<String, String>();
        }

        // Must come before the profile lookup, which receives actionIdList.
        setActionIdList();
        /*
            Get the audit object Ids which needs to be processed.
        */
        ArrayList<Long> objectIDs = getObjectIDsFromAuditDataObject();

        List<String> guidList = new ArrayList<>(targetObjectsGUIDOUName.keySet());
        // Every non-null GUID from the map gets an entry here, possibly without an objectID, so
        // the lookup at the top of the GUID loop finds a table for each one.
        Hashtable objectGUIDVsProps = getPropsForGUID(guidList, objectIDs);
        Hashtable objectGUIDvsMatchedProfiles = new Hashtable();
        Map<Long, Long> templateIdVsProfileIdMap = new HashMap<>();

        // Other object types skip everything below, and no workflow is started for them.
        if (objectType.intValue() == 1 || objectType.intValue() == 2) {
            // Fills objectGUIDvsMatchedProfiles as a side effect; a returned "0" is replaced by
            // the first entry of actionIdList.
            actionId = OrchestrationProfileHandler.getTriggeredActionIDandMatchedProfiles(actionIdList, loginId, domainName, rb, objectGUIDvsMatchedProfiles, targetObjectsGUIDOUName, objectGUIDVsProps);
            if (actionId != null && actionId.equals("0")) {
                actionId = actionIdList.get(0);
            }
            // Shared inputs are reused across all GUIDs and templates, with entries overwritten
            // per GUID and per profile; each block receives a copy through putAll, so its map
            // keeps the values that were current when it was built.
            HashMap inputs = new HashMap();
            inputs.put("objectType",objectType);
            inputs.put("domainName",domainName);
            inputs.put("rb",rb);
            for (int index = 0; index < guidList.size(); index++) {
                String objectGUID = guidList.get(index);
                Long auditObjId = (Long) ((Hashtable) objectGUIDVsProps.get(objectGUID)).get("objectID");
                // GUIDs whose audit object ID was found neither by the query nor in the audit data
                // object are logged and skipped.
                if (auditObjId == null) {
                    sIMFLogger.log(Level.INFO, "unable to obtain AuditObjId for GUID : " + objectGUID);
                } else {
                    ArrayList matchedProfiles = new ArrayList();
                    // GUIDs with no matched profile start nothing and leave their audit status
                    // untouched.
                    if(objectGUIDvsMatchedProfiles.containsKey(objectGUID)) {
                        matchedProfiles = (ArrayList) objectGUIDvsMatchedProfiles.get(objectGUID);
                        // Counts profiles that have at least one template, even if all of those
                        // templates are later skipped as duplicates; this number goes into the
                        // status text and the feature count.
                        int matchedProfilesCount = 0;
                        // Runs before the macro parser is built and may block while an attribute
                        // sync runs, so the properties read afterwards reflect that sync.
                        HashMap userProperties = getUserProperties(matchedProfiles, objectGUID);
                        ADMPMacroParser macroParser = new ADMPMacroParser(auditObjId, objectGUID, objectType, nameVsDetails, loginId, domainName, "", "admp.common.text.orchestration", rb);
                        macroParser.init();
                        // Maps each template ID to the first profile that used it for this GUID;
                        // the map is rebuilt for every GUID, so the same template can run once per
                        // object.
                        Map<Long, Long> templateIdProfileIdMap = new HashMap<>();
                        inputs.put("userProps",userProperties);
                        inputs.put("objectGuid",objectGUID);
                        inputs.put("macroParser",macroParser);

                        for (int i = 0; i < matchedProfiles.size(); i++) {
                            Hashtable matchedProfile = (Hashtable) matchedProfiles.get(i);
                            // The workflow runs on behalf of the profile's creator; the resolved
                            // ID is stored under both executedBy and loginId.
                            Long executedBy = CommonUtil.getLoginId((Long) matchedProfile.get("createdBy"));
                            inputs.put("executedBy",executedBy);
                            inputs.put("loginId", executedBy);
                            Long profileID = (Long) matchedProfile.get("profileID");
                            ArrayList<IMDataTemplate> templateList = (ArrayList<IMDataTemplate>) matchedProfile.get("templateList");
                            if(templateList.size()>0){
                                matchedProfilesCount++;
                            }
                            for (IMDataTemplate orchestrationTemplate: templateList){

                                Long templateId = orchestrationTemplate.getTemplateId();
                                inputs.put("orchestrationTemplateName",orchestrationTemplate.getTemplateName());

                                // Example: profiles 10 and 20, in that order, both hold template
                                // 5; template 5 runs for profile 10 and is logged and skipped for
                                // profile 20, so the only execution audit row for it names profile
                                // 10.
                                if(templateIdProfileIdMap.containsKey(templateId)){
                                    sIMFLogger.log(Level.INFO, "Skipping templateId - "+templateId+" as it was already used in profileId - "+templateIdProfileIdMap.get(templateId));
                                    continue;
                                }
                                templateIdProfileIdMap.put(templateId, profileID); // single workflow template can be associated with multiple profiles, so ensure that the action is not triggered for the same template for every profile.
                                HashMap blockVsInputMap = new HashMap<>();
                                ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
                                ArrayList<IMDLink> imDataLinkList = orchestrationTemplate.getDLinkList();
                                for (IMDBlock imdBlock : imDataBlockList) {
                                    // Non-decision blocks always get inputs; decision blocks get
                                    // them only when their handler is the previous-result decision
                                    // handler or the criteria decision handler, and other decision
                                    // blocks get no entry in blockVsInputMap.
                                    if (!IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).optBoolean("IS_DECISION", false) || ( IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).getString("BLOCK_HANDLER_CLASS").equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDecisionWithPreviousResultHandler") || IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).getString("BLOCK_HANDLER_CLASS").equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMCriteriaDecisionHandler") )) {
                                            JSONObject blockInputs = imdBlock.getInputDetails();
                                            HashMap blockSpecificInputs = new HashMap();
                                            //Now access the json of the block so as to reverse it and create the map required for the executeWorkflow API
                                            Iterator itr = blockInputs.keys();
                                            while (itr.hasNext()) {
                                                String attribName = (String) itr.next();
                                                blockSpecificInputs.put(attribName, blockInputs.get(attribName));
                                            }
                                            // Added after the block's own inputs, so the shared
                                            // values win when a key appears in both.
                                            blockSpecificInputs.putAll(inputs);
                                            // The clone is trimmed so that the block receives
                                            // audit rows for the current object only.
                                            DataObject trimmedAuditDataObj = (DataObject) auditDataObj.clone();
                                            Long auditObjectId = macroParser.getAuditObjId();
                                            // Delete all audit objects except the current one.

                                            try {
                                                // Removes every audit object row, and then every
                                                // property row, whose OBJECT_ID differs from the
                                                // parser's audit object ID; a failure is printed,
                                                // and the block still gets the clone as far as it
                                                // was trimmed.
                                                trimmedAuditDataObj.deleteRows("ADSMAuditObjs",new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"), auditObjectId, QueryConstants.NOT_EQUAL));
                                                trimmedAuditDataObj.deleteRows("ADSMAuditObjProps",new Criteria(Column.getColumn("ADSMAuditObjProps","OBJECT_ID"), auditObjectId, QueryConstants.NOT_EQUAL));

                                            } catch (DataAccessException e) {
                                                e.printStackTrace();
                                            }
                                            blockSpecificInputs.put("auditDataObj", trimmedAuditDataObj);
                                            // Found through the template's links for this block
                                            // and handed to the workflow with the other inputs.
                                            Long destinationBlockId = OrchestrationUtil.getDestinationBlockId(imdBlock.getDBlockId(), imDataLinkList);

                                            blockSpecificInputs.put("destinationBlockId", destinationBlockId);
                                            // The workflow receives one input map per block, keyed
                                            // by the string form of the block's DBlockId.
                                            blockVsInputMap.put(imdBlock.getDBlockId().toString(), blockSpecificInputs);
                                    }
                                }
                                // getActionName returns a resource key, resolved here to the
                                // workflow's display name; one execution starts per distinct
                                // template, and its ID is recorded against the audit object and
                                // the profile.
                                Long executionId = IMUtil.executeWorkflow(templateId, rb.getString(getActionName()), blockVsInputMap);
                                addOrchestrationAudit(auditObjId, executionId, profileID);
                                }
                            }
                        // Only objects with at least one profile holding templates get the status
                        // suffix and the feature count update.
                        if (matchedProfilesCount > 0) {
                            // This persists auditDataObj, so blocks of later GUIDs in the loop
                            // clone the already updated status rows.
                            updateDelegationAuditStatus(auditObjId, matchedProfilesCount);
                            ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.automation.orchestration.orch_profiles_triggered", "orch_profiles_triggered_count", Long.valueOf(matchedProfilesCount), Long.valueOf(1), Boolean.valueOf(false), Boolean.valueOf(false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads ACTION_NAME from the first audit detail row; only on a DataAccessException does it
     * fall back to the action details looked up for actionId.
     */
    private String getActionName(){
        String actionName = "";
        try {
            Row auditdetailRow = auditDataObj.getFirstRow("ADSMAuditDetails");
                actionName = (String) auditdetailRow.get("ACTION_NAME");
        } catch (DataAccessException e) {
            e.printStackTrace();
            actionName = (String) HDTAuditUtil.getActionDetails(actionId).get("ACTION_NAME");
        }
        return actionName;
    }

    /**
     * Joins the rule multiple-input values to the audit property values, and those to the audit
     * objects, restricted to the given object IDs. Each result row is keyed by object GUID, with
     * layoutId taken from SERVER_VALUE and the objectID. When several rows share a GUID, the last
     * one read replaces the earlier ones. Query failures are printed and leave the table for the
     * fallback pass to fill.
     */
    private Hashtable getPropsForGUID(List<String> guidList, ArrayList<Long> objectIDs) {
        Hashtable guidVsProps = new Hashtable();
        SelectQuery query1 = new SelectQueryImpl(Table.getTable("FcFieldsInRuleMultipleInputs"));

        // The IDs are passed as a Long array for an IN match.
        Criteria criteria = new Criteria(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"), (Object) objectIDs.toArray(new Long[objectIDs.size()]), QueryConstants.IN);
        query1.addJoin(new Join("FcFieldsInRuleMultipleInputs", "ADSMAuditObjProps", new String[] { "CLIENT_VALUE" }, new String[] { "PROP_VALUE" }, 2));
        query1.addJoin(new Join("ADSMAuditObjProps", "ADSMAuditObjs", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2));
        query1.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs", "SERVER_VALUE"));
        query1.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs", "RULE_FIELD_MULTIPLE_INPUT_ID"));
        query1.addSelectColumn(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"));
        query1.addSelectColumn(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"));
        query1.addSelectColumn(Column.getColumn("ADSMAuditObjs", "OBJECT_GUID"));
        query1.setCriteria(criteria);

        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query1, connection);
            if (dataSet != null) {
                while (dataSet.next()) {
                    Hashtable props = new Hashtable();
                    Long objectID = (Long) dataSet.getValue("OBJECT_ID");

                    props.put("layoutId", (String) dataSet.getValue("SERVER_VALUE"));
                    props.put("objectID", objectID);
                    guidVsProps.put((String) dataSet.getValue("OBJECT_GUID"), props);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the result and the connection whether or not the query succeeded.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        // Second pass that gives every non-null GUID in the input list an entry, even when the
        // query found nothing for it.
        for (int i = 0; i < guidList.size(); i++) {
            String guid = guidList.get(i);

            if (guid != null) {
                Hashtable props = guidVsProps.containsKey(guid) ? (Hashtable) guidVsProps.get(guid) : new Hashtable();
                // Fall back to the audit data object when the query returned no object ID for this GUID.
                if (!props.containsKey("objectID") && auditDataObj != null && !auditDataObj.isEmpty()) {
                    try{
                        // Requires both the GUID and membership in this run's audit object IDs, so
                        // a row for the same GUID outside those IDs is not picked.
                        Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_GUID"), guid, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), auditObjectIdList.toArray(), QueryConstants.IN));
                        Row row = auditDataObj.getRow("ADSMAuditObjs", crit);
                        if (row != null) {
                            props.put("objectID",row.get("OBJECT_ID"));
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
                // Stored even when empty, so callers get a table in which objectID may be missing.
                guidVsProps.put(guid, props);
            }
        }

        return guidVsProps;
    }

    /**
     * Collects OBJECT_ID from every ADSMAuditObjs row; a null or empty audit data object gives an
     * empty list. A DataAccessException is rethrown unchecked, which ends run for all GUIDs.
     */
    private ArrayList<Long> getObjectIDsFromAuditDataObject() {
        ArrayList<Long> objectIDs = new ArrayList<Long>();
        if (auditDataObj != null && !auditDataObj.isEmpty()) {
            Iterator iterator;
            try {
                iterator = auditDataObj.getRows("ADSMAuditObjs");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    objectIDs.add((Long) row.get("OBJECT_ID"));
                }
            } catch (DataAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return objectIDs;
    }

    /**
     * An explicit action ID or a non-empty list skips the report lookup; otherwise the report
     * row's ACTION_ID is used. Any non-null actionId is then appended, so when both setActionId
     * and a list were given, the list gains one more entry.
     */
    private void setActionIdList() {
        if (actionId == null && (actionIdList == null || actionIdList.isEmpty())) {
            try {
                DataObject dob = CommonUtil.getPersistence().get("ADSMReports", (new Criteria(new Column("ADSMReports", "REPORT_ID"), this.reportID, 0)));
                if (!dob.isEmpty()) {
                    Row r = dob.getFirstRow("ADSMReports");
                    actionId = String.valueOf(r.get("ACTION_ID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (actionId != null) {
            actionIdList.add(actionId);
        }
    }

    /**
     * Gathers the option list of every block handler across all matched templates, may run a
     * blocking directory attribute sync first, and then reads the object's properties for those
     * options. A null GUID skips all of this and returns an empty map.
     */
    private HashMap getUserProperties(ArrayList matchedProfiles, String objectGUID) {
        Set<String> optionList = new HashSet<String>();
        HashMap userProperties = new HashMap();
        Boolean isSyncNeeded = false;
        ArrayList macroList = new ArrayList<String>();
        int n = 1;
        if(objectGUID!= null ) {

            // A braced GUID is reduced to its inner text before the property lookup, for example
            // "{ab-12}" becomes "ab-12".
            if (objectGUID.startsWith("{")) {
                objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.indexOf("}"));
            }

            for (int i = 0; i < matchedProfiles.size(); i++) {
                Hashtable matchedProfile = (Hashtable) matchedProfiles.get(i);
                for (int j = 0; j < ((ArrayList) matchedProfile.get("templateList")).size(); j++) {
                    IMDataTemplate orchestrationTemplate = ((ArrayList<IMDataTemplate>) matchedProfile.get("templateList")).get(j);

                    ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
                    for (IMDBlock imDBlock : imDataBlockList) {
                        JSONObject imBlockObject = IMCacheManager.getInstance().getBlock(imDBlock.getBlockId());
                        String blockHandler = (String) imBlockObject.get("BLOCK_HANDLER_CLASS");
                        optionList.addAll(OrchestrationUtil.getOptionList(blockHandler));
                        // Webhook, notification and modify-user blocks need fresh attribute
                        // values, so the macros they reference are collected for the sync.
                        if (blockHandler.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMWebhookHandler") || blockHandler.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMNotificationHandler") || blockHandler.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMModifyUserHandler") ) {
                            isSyncNeeded = true;
                            JSONObject blockInputs = imDBlock.getInputDetails();
                            macroList.addAll(OrchestrationUtil.getMacroList(blockInputs, blockHandler));
                        } else if(reportID.equals(ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID) || reportID.equals(ReportsUtil.MODIFY_BULK_USER_REPORT_ID)){
                                isSyncNeeded = true;
                                macroList.add("distinguishedName");
                                macroList.add("OUName");
                                macroList.add("sAMAccountName");
                                macroList.add("objectSID");
                        }
                    }
                }
                }

            if(isSyncNeeded) {
                // Deduplicates through a HashSet, so the order of the attributes is not kept.
                Set<String> set = new HashSet<String>(macroList);
                macroList.clear();
                macroList.addAll(set);
                // objectType 1 syncs user report attributes; any other value, which from run can
                // only be 2, syncs group report attributes.
                String reportType = objectType.intValue() == 1 ? "USER_REPORTS" : "GROUP_REPORTS";
                // Only attributes valid for the report type remain, and an empty result skips the
                // sync.
                macroList = ADSyncUtil.getValidAttributeList(reportType, macroList);
                try {
                    if (!macroList.isEmpty()) {
                        // Waits for the sync to finish; a failure is printed, and the property
                        // lookup still runs on whatever data is stored.
                        ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroList, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

                // Runs whether or not a sync took place.
                userProperties = OrchestrationUtil.getUserProps(optionList, objectGUID, domainName, loginId);
        }
            return userProperties;
    }

    /**
     * Inserts one execution audit row per started workflow, linking the audit object, the
     * execution and the profile; errors are printed and do not stop the remaining templates.
     */
    private void addOrchestrationAudit(Long auditObjId, Long executionId, Long profileId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMOrchestrationExecutionAudit");
            row.set("OBJECT_ID", auditObjId);
            row.set("EXECUTION_ID", executionId);
            row.set("PROFILE_ID", profileId);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Appends the localized triggered-profiles message to the object's status and persists the
     * whole audit data object. Example: with 2 profiles, "Completed" becomes "Completed. "
     * followed by the message formatted with 2, while "Completed." only gets a space before the
     * message. Errors, including a missing row, are printed, and the status stays as it was.
     */
    private void updateDelegationAuditStatus(Long objectId, int matchedProfilesCount) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
            Row row = auditDataObj.getRow("ADSMAuditObjs", criteria);
            String status = (String) row.get("STATUS");
            // Trimmed so that trailing spaces do not hide a final period.
            String modifiedStatus = status.trim();
            String message = MessageFormat.format(rb.getString("admp.orchestration.audit_report.status.orchestration_triggered"), matchedProfilesCount);
            if (modifiedStatus.endsWith(".")) {
                modifiedStatus += ((" " + message));
            } else {
                modifiedStatus += (". " + message);
            }
            row.set("STATUS", modifiedStatus);
            auditDataObj.updateRow(row);
            CommonUtil.getPersistence().update(auditDataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
