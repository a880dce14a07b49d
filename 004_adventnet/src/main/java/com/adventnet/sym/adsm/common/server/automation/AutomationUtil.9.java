package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationUtil {

    static Pattern COMPILEDPATTERN = Pattern.compile(AutomationUtil.pattern);
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Each top-level key is a resource key holding a MessageFormat pattern. Its array supplies the
     * arguments, each localized first. A JSON object entry becomes "key value" pairs, and a nested
     * array becomes a bracketed list. With several top-level keys only the last formatted one is
     * returned; a JSON error gives "".
     */
    public static String getTimeSummaryString(String timeJsonStr, AdventNetResourceBundle rb) {
        String time = "";
        try {
            JSONObject timeObj = new JSONObject(timeJsonStr);
            Iterator keys = timeObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONArray array = (JSONArray)timeObj.get(key);
                Object[] value = new Object[array.length()];
                for (int i=0; i<array.length(); ++i) {
                    Object object = array.get(i);
                    String str = new String();
                    if(object instanceof JSONObject) {
                        JSONObject jsonObj = new JSONObject(array.get(i).toString());
                        Iterator jsonObjKeys = jsonObj.keys();
                        while (jsonObjKeys.hasNext()) {
                            String jsonObjKey = (String) jsonObjKeys.next();
                            str += rb.getString(jsonObjKey);
                            str += " "+rb.getString(jsonObj.get(jsonObjKey).toString());
                        }
                    }
                    else if(object instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(array.get(i).toString());
                        String [] strArray = new String[jsonArray.length()];
                        for(int j=0; j< jsonArray.length(); j++) {
                            strArray[j] = rb.getString(jsonArray.get(j).toString());
                        }
                        str = Arrays.toString(strArray);
                    }
                    else {
                        str = rb.getString(array.get(i).toString());
                    }
                    value[i] = str;
                }
                time = MessageFormat.format(rb.getString(key), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Returns an empty map when no row matches DB_TYPE and CONFIG_ID or the query fails. With
     * several rows, the last one read wins.
     */
    public static HashMap getDBConfiguration(String dbType, int configId){
        HashMap configObject = new HashMap();
        try{
            String tableName="DBInputConfig";
            Table table = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(new Column(tableName, "DB_TYPE"), dbType , QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(tableName, "CONFIG_ID"), configId , QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(tableName);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    configObject.put("config_id",(Integer)row.get("CONFIG_ID"));
                    configObject.put("config_name",(String)row.get("CONFIG_NAME"));
                }
            }
        }
        catch(Exception e){
           e.printStackTrace();
        }
        return configObject;
    }

    /**
     * Built-in HR sources map to their own config tables. Anything else, including a custom
     * application reusing a built-in name, maps to ADSMExternalAppConfigurations.
     */
    private static String getTableNameForThirdPartyConfigs(String dataSource) {
        String tableName = "";
        if(dataSource.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource="WorkdayInputConfig";
        else if(dataSource.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource= "ZPeopleInputConfig";
        else if(dataSource.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource= "UltiproInputConfig";
        else if(dataSource.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource= "BambooHRInputConfig";
        else dataSource="ADSMExternalAppConfigurations";
        return dataSource;
    }

    /**
     * Returns an empty map when nothing matches or on error. If several rows match, the last row's
     * values remain.
     */
    public static HashMap getThirdPartyProductConfigs(String sourceType, int configId) {
        HashMap configObject = new HashMap();
        try {
            String tableName = getTableNameForThirdPartyConfigs(sourceType);
            Criteria crit = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(tableName);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    configObject.put("config_id",row.get("CONFIG_ID"));
                    configObject.put("config_name",(String)row.get("CONFIG_NAME"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return configObject;
    }
    /**
     * Only 0, 1 and 2 are mapped; any other value gives "". A null dataSyncType throws.
     */
    public static String getSyncType(Integer dataSyncType, final AdventNetResourceBundle rb){
        String dataSync = "";
        if(dataSyncType.equals(0))
            dataSync = rb.getString("admp.automation.dataSync.incremental");
        else if(dataSyncType.equals(1))
            dataSync = rb.getString("admp.automation.dataSync.fullSync");
        else if(dataSyncType.equals(2))
            dataSync = rb.getString("admp.automation.dataSync.fullSync_incremental");
        return dataSync;
    }

    /**
     * Builds a left-nested readable expression. Each criterion after the first wraps everything
     * before it in a new "(". For A, B, C joined by AND then OR this gives "((A and B) or C)".
     */
    public static String getIntegCriteriaString(JSONArray criteriaArray, final AdventNetResourceBundle rb) {
        StringBuilder crititeriaString = new StringBuilder();
        for (int i = 0; i < criteriaArray.length(); i++) {
            JSONObject criteriaObj = new JSONObject(criteriaArray.get(i).toString());
            String columnName = criteriaObj.has("columnNameSelect") ? criteriaObj.getString("columnNameSelect"): criteriaObj.getString("dbColumnName");
            String matchCriteria = MgmtRuleHandler.getMatchCriteriaName(criteriaObj.getInt("matchCriteriaId"),rb);
            JSONObject compVals = criteriaObj.getJSONObject("componentVals");
            if (i != 0) {
                crititeriaString.insert(0, "(");
                String processCriteria = "admp.mgmt.fc_layout.component_text.or";
                // Any processMatchCriteria other than AND, case-insensitively, is rendered as OR.
                if(criteriaObj.getString("processMatchCriteria").equalsIgnoreCase("AND")){
                    processCriteria = "admp.mgmt.fc_layout.component_text.and";
                }
                crititeriaString.append( " "+rb.getString(processCriteria)+" ");
                crititeriaString.append(columnName +" \"");
                crititeriaString.append( matchCriteria+"\" ");
                // If neither value nor expiryValue is present, the closing ")" for this term is
                // not appended.
                if (compVals.has("value")) {
                    crititeriaString.append(compVals.getString("value") + ")");
                } else if (compVals.has("expiryValue")) {
                    crititeriaString.append(compVals.getString("expiryValue") + ")");
                }
            }
            else {
                crititeriaString.append("(" + columnName  +" \"");
                crititeriaString.append(matchCriteria + "\" ");
                if (compVals.has("value")) {
                    crititeriaString.append(compVals.getString("value") + ")");
                } else if (compVals.has("expiryValue")) {
                    crititeriaString.append(compVals.getString("expiryValue") + ")");
                }
            }
        }
        return crititeriaString.toString();
    }

    public static DataObject getAutomationPolicySharingDO(Long loginId) {
        return getAutomationPolicySharingDO(loginId,null);
    }

    /**
     * Matches mapping rows for everyone (LOGIN_ID -1), for this login as a technician user, and
     * for any technician group the login belongs to. With policyId non-null the result is narrowed
     * to that policy. Returns null if the lookup throws.
     */
    public static DataObject getAutomationPolicySharingDO(Long loginId, Long policyId){
        String tableName = "AutomationPolicyIdVsLoginIdMapping";
        DataObject dataObj=null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName,"LOGIN_ID"),-1, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn(tableName,"LOGIN_ID"),loginId, QueryConstants.EQUAL);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn(tableName,"TYPE_OF"),DelegationUtil.TECHNICIAN_USER, QueryConstants.EQUAL));
            ArrayList<Long> mappedGroupIds = AutomationUtil.getTechnicianGroupIds(loginId);
            Criteria groupCriteria = new Criteria(Column.getColumn(tableName,"TYPE_OF"),DelegationUtil.TECHNICIAN_GROUP, QueryConstants.EQUAL);
            // When the login has no groups, this IN list is empty.
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn(tableName,"LOGIN_ID"),mappedGroupIds.toArray(), QueryConstants.IN));
            criteria = criteria.or(userCriteria).or(groupCriteria);
            if(policyId != null) {
                Criteria policyCriteria = new Criteria(Column.getColumn(tableName,"AUTO_POLICY_ID"),policyId, QueryConstants.EQUAL);
                criteria = policyCriteria.and(criteria);
            }
            dataObj = CommonUtil.getPersistence().get(tableName,criteria);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Returns an empty list when the login has no group mappings.
     */
    public static ArrayList<Long> getTechnicianGroupIds(Long loginId) throws Exception {
        ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping","LOGIN_ID"),loginId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping",criteria);
        if(!dataObj.isEmpty()){
            Iterator it = dataObj.getRows("LoginIDvsADMPGroupMapping");
            while(it.hasNext()){
                Row row = (Row)it.next();
                mappedGroupIds.add((Long)row.get("GROUP_ID"));
            }
        }
        return mappedGroupIds;
    }

    /**
     * Resolves one effective permission for a login on a policy from rows already loaded in
     * dataObj. A direct mapping for this login wins, then a group mapping, then the
     * all-technicians mapping (LOGIN_ID -1). Returns null when none apply or when anything throws,
     * including a null dataObj.
     */
    public static String getOverAllPermissionForAutomationPolicy(DataObject dataObj, Long policyId, Long loginId){
        String overallHDTPermission  = null , allTechnicianPermission = null,
                hdtPermission =  null, groupBasedHDTPermission = null;
        String tableName = "AutomationPolicyIdVsLoginIdMapping";
        try{
            Iterator it = dataObj.getRows(tableName, new Criteria(Column.getColumn(tableName,"AUTO_POLICY_ID"),policyId,QueryConstants.EQUAL));
            while(it.hasNext()){
                Row row = (Row)it.next();
                Long delegatedLoginId = (Long)row.get("LOGIN_ID");
                String permission = (String)row.get("PERMISSION");
                Long typeOf = (Long)row.get("TYPE_OF");
                if(delegatedLoginId.equals(loginId)){
                    hdtPermission = permission;
                    continue;
                }else if(delegatedLoginId.equals(-1l)){
                    allTechnicianPermission = permission;
                    continue;
                }else if(typeOf.equals(2l)){
                    // The first group permission is taken as is. A later group row replaces it
                    // only while the held value is READ_ONLY, so one non-read-only group grant is
                    // never overridden by another group row.
                    if(groupBasedHDTPermission == null){
                        groupBasedHDTPermission = permission;
                        continue;
                    }
                    else if(groupBasedHDTPermission.equalsIgnoreCase(SchedulerUtil.READ_ONLY)){
                        groupBasedHDTPermission = permission;
                    }
                }
            }
            // The fallback order here sets the precedence; reordering these assignments changes
            // which grant wins.
            overallHDTPermission = hdtPermission;
            if(overallHDTPermission == null)
                overallHDTPermission = groupBasedHDTPermission;
            if(overallHDTPermission == null)
                overallHDTPermission = allTechnicianPermission;

        }catch(Exception e){
            e.printStackTrace();
        }
        return overallHDTPermission;
    }

    /**
     * The admin login always has access. Others have access through any sharing permission or by
     * being the policy's creator. Any exception yields false.
     */
    public static boolean isAutomationPolicyShared(Long autoPolicyId, Long loginId){
        try {
            if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
                return true;
            DataObject dataObj = getAutomationPolicySharingDO(loginId,autoPolicyId);
            String permission  = AutomationUtil.getOverAllPermissionForAutomationPolicy(dataObj,autoPolicyId,loginId);
            if(permission != null)
                return Boolean.TRUE;
            else{
                String policyTable = "ADSMAutomationPolicy";
                SelectQuery sq = new SelectQueryImpl(Table.getTable(policyTable));
                Criteria criteria =new Criteria(Column.getColumn(policyTable, "CREATED_BY"),loginId,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(policyTable, "AUTO_POLICY_ID"),autoPolicyId,QueryConstants.EQUAL));
                sq.addSelectColumn(Column.getColumn(policyTable, "*"));
                sq.setCriteria(criteria);
                DataObject createdObject = CommonUtil.getPersistence().get(sq);
                if(createdObject.getRow(policyTable)!=null){
                    return Boolean.TRUE;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * An automationId of -1 stands for a preview taken before any automation exists, so the
     * configId fills that slot. For (-1, 5, "oracle") the result is
     * "IntegrationReportPreview_db_5_5".
     */
    public static String getPreviewHCMReportTableName(Long automationId, int configId, String configType){
        String tableName = null;
        try {
            if(automationId.equals(-1L)) {
                automationId = Integer.valueOf(configId).longValue();
            }
            // Both database types share the "db" segment, so mssql and oracle previews with the
            // same ids map to the same table name.
            if(configType.equalsIgnoreCase("mssql") || configType.equalsIgnoreCase("oracle")) {
                configType = "db";
            }
            else if(configType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "bamboohr";
            }
            else if(configType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "up";
            }
            else if(configType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "wd";
            }
            else if(configType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "zp";
            }
            else if(configType.equalsIgnoreCase("integratedCSV")) {
                configType = "integratedCSV";
            }
            else {
                configType = "customHCM";
            }
            tableName = "IntegrationReportPreview"+"_"+configType+"_"+automationId+"_"+configId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableName;
    }

    /**
     * Drops the preview tables built from every known CONFIG_ID, using the same naming as
     * getPreviewHCMReportTableName with automationId -1.
     */
    public static void cleanUpPreviewHCMTables() {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            System.out.println("Dropping of preview HCM tables created before automation starts");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // This array and integConfigTypeNames are parallel: entry i of one pairs with entry i
            // of the other, so both must keep the same order and length.
            String[] integTableNames = {"DBInputConfig", "WorkdayIntegAttrMapping", "ZohoIntegAttrMapping", "UltiproIntegAttrMapping", "BambooHRIntegAttrMapping", "ADSMExternalAppConfMatchingAttrDetails"};
            String[] integConfigTypeNames = {"mssql", "workday", "zPeople", "ultipro", "bambooHR", "customHCM"};
            for(int index = 0; index < integTableNames.length; index++) {
                String tableName = integTableNames[index];
                String configType = integConfigTypeNames[index];
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "CONFIG_ID"));
                query.setDistinct(true);
                dataSet = relationalAPI.executeQuery(query, connection);
                while(dataSet.next()) {
                    int configId = Integer.parseInt(dataSet.getValue("CONFIG_ID").toString());
                    String reportPreviewTableName = getPreviewHCMReportTableName(-1L, configId, configType);
                    if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                        System.out.println("Dropping preview hcm dynamic table: " + reportPreviewTableName);
                        DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                    }
                }
            }
            System.out.println("Preview HCM tables created before automation dropped successfully");
        }
        catch (Exception e) {
            System.out.println("Exception in dropping Preview HCM tables created before automation");
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * The left joins keep webhooks that have no header or parameter rows. All row edits made by
     * the check methods go into this one DataObject and are persisted together by the single
     * update at the end.
     */
    public static void updateMacros(){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ADSMWebHooks"));
            Join join = new Join(new Table("ADSMWebHooks"), new Table("ADSMWebHookHeaderDetails"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join(new Table("ADSMWebHooks"), new Table("ADSMWebhookParamDetails"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, Join.LEFT_JOIN);
            sq.addSelectColumn(new Column(null, "*"));
            sq.addJoin(join);
            sq.addJoin(join2);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObject.getRows("ADSMWebHooks");
            while (it.hasNext()) {
                final Row webrow = (Row) it.next();
                final Long webhookId = (Long) webrow.get("WEBHOOK_ID");
                checkInUrl(webrow,dataObject);
                checkInMessage(webrow,dataObject);
                checkInheader(webhookId,webrow,dataObject);
                checkInParameter(webhookId,webrow,dataObject);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured at updateMacros. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the first macro in the URL is examined. A lookup result of "-1" means no related
     * webhook was found, and the URL is left unchanged.
     */
    public static void checkInUrl(Row webrow, DataObject webdata){
        try{
            String endpointUrl = (String)webrow.get("URL");
            Matcher matcherUrl = COMPILEDPATTERN.matcher(endpointUrl);
            if (matcherUrl.find()) {
                String relatedwebhookId = getWebhookId(matcherUrl.group(1),webdata);
                if(!relatedwebhookId.equals("-1")) {
                    // The macro text is rebuilt with the surrounding "$" delimiters so the whole
                    // token is replaced, not just its name.
                    String oldMacros = "$" + matcherUrl.group(1) + "$";
                    String newValue = endpointUrl.replace(oldMacros, relatedwebhookId);
                    webrow.set("URL", newValue);
                    webdata.updateRow(webrow);
                    checkForDependingWebID(webrow,webdata,relatedwebhookId);
                }
            }
        }catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while updating macros in url. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlike the URL check, this one walks every macro occurrence in the message.
     */
    public static void checkInMessage(Row webrow, DataObject webdata) {
        try{
            String messageType = (String)webrow.get("MESSAGE_TYPE");
            String message = (String)webrow.get("MESSAGE");
            Matcher matcherMessage = COMPILEDPATTERN.matcher(message);
            while (matcherMessage.find()) {
                String relatedwebhookId = getWebhookId(matcherMessage.group(1),webdata);
                if(!relatedwebhookId.equals("-1")){
                    String oldMacros = "$" + matcherMessage.group(1) + "$";
                    String newValue = message.replace(oldMacros, relatedwebhookId);
                    webrow.set("MESSAGE", newValue);
                    webdata.updateRow(webrow);
                    checkForDependingWebID(webrow,webdata,relatedwebhookId);
                }
            }
        }catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while updating macros in message. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

}
