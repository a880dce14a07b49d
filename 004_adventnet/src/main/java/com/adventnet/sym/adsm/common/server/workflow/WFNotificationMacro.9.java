package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Gathers user attribute values for a workflow notification and looks up the object GUID
 * of a user index for a modify-user action.
 */
public class WFNotificationMacro implements NotificationMacro {

	Integer wfNotificationTypeId = null;

    private String domainName;

    public void getCustomAttribValuesFromNative(HashMap userProp, Long reqActionId, Long reqMonitorTaskId,
            ArrayList<Long> objectIndexIds, ArrayList notifyAttributeList) throws DataAccessException {
        
        Hashtable<String, Properties> guidVsAttributeNativeValues = new Hashtable<>(); // guid vs user attributes <name,value>
        JSONObject domainVsAttributeList = new JSONObject();    // domain vs user attribute list
        JSONObject domainNameVsObjectGuids = new JSONObject();   // domain vs guid's <list>
        JSONObject objGuidVsAttributeValues = new JSONObject();
        ArrayList guid = new ArrayList();
        JSONObject objectGuidVsAttributeValues = new JSONObject();
        // Only the first index id is used, so objectIndexIds must hold at least one entry. An
        // empty list throws here.
        String objGuid = getObjGuidvsUserIndexId(reqActionId, reqMonitorTaskId, objectIndexIds.get(0));
        if (!domainVsAttributeList.has(domainName)) {
		domainVsAttributeList.putOpt(domainName, notifyAttributeList);
            }
        if (domainNameVsObjectGuids.has(domainName)) {
		guid = (ArrayList)domainNameVsObjectGuids.get(domainName);
		guid.add(objGuid);
        } else {
            guid.add(objGuid);
        }
        domainNameVsObjectGuids.putOpt(domainName, guid);
        // The handler fills guidVsAttributeNativeValues as a side effect. The lookup below reads
        // the per-guid Properties from that map, not from the returned object.
        objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList,
                    domainNameVsObjectGuids, "User", wfNotificationTypeId, guidVsAttributeNativeValues,
                        objGuidVsAttributeValues);
        if (objectGuidVsAttributeValues.has(objGuid) && objectGuidVsAttributeValues.get(objGuid) != null && wfNotificationTypeId == NotificationConstants.MAIL_TYPE_ID) {
            userProp.put("mail", (String) objectGuidVsAttributeValues.get(objGuid));
        }
        if (objectGuidVsAttributeValues.has(objGuid) && objectGuidVsAttributeValues.get(objGuid) != null && wfNotificationTypeId == NotificationConstants.SMS_TYPE_ID) {
            userProp.put("mobile", (String) objectGuidVsAttributeValues.get(objGuid));
        }
        if (objectGuidVsAttributeValues.has(objGuid) && objectGuidVsAttributeValues.get(objGuid) != null) {
            // This assumes the handler stored a Properties for every guid it returned a value for.
            // A missing entry would fail when its keys are read.
            Properties prop = (Properties) guidVsAttributeNativeValues.get(objGuid);
            for (Object attr : prop.keySet()) {   
                ArrayList attributeListFromAD = new ArrayList<>();
                // The "mail" attribute is skipped, leaving its list empty, so the mail value set
                // above is not overwritten by the raw attribute.
                if (prop.containsKey(attr) && !attr.equals("mail")) {
                    attributeListFromAD = (ArrayList) prop.get(attr);
            }
            String attributeValue = ""; 
                // Multi-valued attributes are joined with commas. For example, ["a","b","c"] gives
                // "a,b,c". An empty list writes nothing for that attribute.
                for (int j = 0; j < attributeListFromAD.size(); j++) {
                    if(!attributeValue.equals("")){ 
                        attributeValue =attributeValue + ","+attributeListFromAD.get(j).toString();
                    }else{
                        attributeValue =attributeListFromAD.get(j).toString();
                    }
                    // The put runs on every pass, so each key ends up holding the fully joined
                    // value from the last pass.
                    userProp.put(attr, attributeValue);
                }
            }
        }
    }

    /**
     * Returns an empty string unless the action is a modify-user action, or when no row matches
     * the task and index.
     */
    public static String getObjGuidvsUserIndexId(Long actionId, Long reqMonitorTaskId, Long userIndexId) throws DataAccessException {
        String objGUIDS = "";
        if (actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
            Table baseTable = Table.getTable("ADSMReqMonitorTask");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
            query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
            query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"));
            // This chain links the monitor task through its CSV import result and the object
            // creation record to the per-object index rows that hold the GUID.
            query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
            query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[]{"USER_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
            query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            // The filter restricts results to one task and one user index, so normally at most one
            // GUID row comes back.
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), userIndexId, 0));
            query.setCriteria(criteria);
            DataObject dataobj = CommonUtil.getPersistence().get(query);
            // If several rows match, each overwrites the last, so the GUID of the final row is
            // returned.
            Iterator it = dataobj.getRows("FcBulkObjectIndexDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                objGUIDS = String.valueOf(row.get("OBJECT_GUID"));
            }

        }
        return objGUIDS;
    }
}
