package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceGPOAdapter;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class for data fetching, preparing the execute request and updating data in the database
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class ComplianceGpoHandler {

    // Passed as the type argument to getGPOSettings for a sync of all legacy audit settings.
    public static final int GET_ALL_LEGACY_AUDIT = 5;
    private static final Logger LOGGER = Logger.getLogger(ComplianceGpoHandler.class.getName());

    private static final ComplianceGPOAdapter COMPLIANCE_GPO_ADAPTER;

    // GPO_FLAGS values; only enabled (0) and user-settings-disabled (1) keep computer settings
    // active.
    private static final String GPO_SETTINGS_ENABLED_FLAG = "0";
    private static final String USER_SETTINGS_DISABLED_FLAG = "1";
    private static final String COMPUTER_SETTINGS_DISABLED_FLAG = "2";
    private static final String GPO_SETTINGS_DISABLED_FLAG = "3";


    static {
        ComplianceGPOAdapter complianceGPOAdapter=null;
        try{
            complianceGPOAdapter = (ComplianceGPOAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_GPO_IMPL_CLASS");
        } catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in getting compliance Adapter",e);
        } finally {
            COMPLIANCE_GPO_ADAPTER = complianceGPOAdapter;
        }
    }

    // Maps each GP container UNIQUE_ID to the rule value for ruleName, only for containers whose
    // computer settings are active.
    public static HashMap<String, String> gpContainerVsRuleValueMapping(String ruleName,DataObject dataObject)throws DataAccessException{

        HashMap<String, String> gpGuidVsRuleValue = new HashMap<String, String>();

        Iterator<?> iterator = dataObject.getRows("ADSGPOSettingDetails", new Criteria(Column.getColumn("ADSGPOSettingDetails", "RULE_NAME"), ruleName, QueryConstants.EQUAL));

        while(iterator.hasNext()){

            Row gpoSettingRow = (Row) iterator.next();
            // Reaches the container row linked to the setting row; a missing link makes
            // gpContainerRow null and throws.
            Row gpContainerRow = dataObject.getRow("ADSADGPODetails",gpoSettingRow);

            String uniqueId = String.valueOf(gpContainerRow.get("UNIQUE_ID"));
            String gpoFlag = (String) gpContainerRow.get("GPO_FLAGS");
            if (gpoFlag.equals(GPO_SETTINGS_ENABLED_FLAG) || gpoFlag.equals(USER_SETTINGS_DISABLED_FLAG)) {
                gpGuidVsRuleValue.put(uniqueId, (String) gpoSettingRow.get("RULE_VALUE"));
            }
        }

        return gpGuidVsRuleValue;

    }

    /**
     * @param domain DOMAIN
     * @param type TYPE
     * @return JSONObject with Data and responses from the Agent
     *
     * The following method sends a request to the agent through the compliance GPO adapter and returns its response
     */
    public static JSONObject getGPOSettings(JSONArray domain, int type) {
        JSONArray connectionInfo = new JSONArray();
        JSONObject domainData = new JSONObject();
        JSONObject gpoInfo = new JSONObject();
        JSONObject reqJSON = new JSONObject();
        // A domain whose info fails adds no connectionInfo entry, so the entry just added is read
        // as the last one, not by index i.
        for (int i = 0; i < domain.length(); i++) {
            try {
                String domainName = domain.getString(i);
                connectionInfo.put(getDomainInfo(domain.getString(i)));
                domainData.put(domainName, getDataInfo(connectionInfo.getJSONObject(connectionInfo.length() - 1).getJSONArray("GPO_GUIDS"), type));
            } catch (CredentialException e) {
                LOGGER.log(Level.SEVERE, String.format("Exception in Credentials Sync in GPO Sync: %s", domain.getString(i)),e);
                
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Exception while forming the requestJSON for GPOSettings for domain: %s", domain.getString(i)), e);
                // A failed domain is removed and i is stepped back so the next domain, now at
                // index i, is not skipped.
                domain.remove(i--);
            }
        }
        gpoInfo.put("CONTEXT", new JSONObject().put("CONNECTION_INFO", connectionInfo));
        gpoInfo.put("DATA", domainData);
        reqJSON.put("GPO_INFO", gpoInfo);
        // Operation 30 is the agent operation this request asks for.
        reqJSON.put("OPERATION_ID", 30);

        return COMPLIANCE_GPO_ADAPTER.execute(reqJSON);
    }

    /**
     * @param domainIDList DOMAIN IDS
     * @return JSONArray with GPContainer Details (GPO_DN,GPO_FLAGS,UNIQUE_ID..)
     *
     * Get GPContainer Details (GPO_DN,GPO_FLAGS,UNIQUE_ID..) for provided domain(s)
     */
    public static JSONArray getGPODetails(List<Long> domainIDList){
        // Only containers not marked deleted (IS_DELETED = 0) are returned.
        return JSONUtil.getTableDataAsJSON("ADSADGPODetails",new Criteria(Column.getColumn("ADSADGPODetails", "DOMAIN_ID"),domainIDList.toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("ADSADGPODetails", "IS_DELETED"),0,QueryConstants.EQUAL)));
    }

    // Returns one array per requested column, with entries in container order so arrays line up by
    // index; GUID is derived from GPO_DN, and missing columns give "".
    public static JSONObject getGPOColumns(List<Long> domainIDList, String columnNames[]) {

        JSONArray gpContainers = getGPODetails(domainIDList);
        JSONArray[] columnValues = new JSONArray[columnNames.length];
        JSONObject column = new JSONObject();
        for (int i = 0; i < columnNames.length; i++) {
            columnValues[i] = new JSONArray();
            column.put(columnNames[i], columnValues[i]);
        }
        for (int i = 0; i < gpContainers.length(); i++) {
            JSONObject gpContainer = gpContainers.getJSONObject(i);
            for (int j = 0; j < columnNames.length; j++) {
                if (columnNames[j].equals("GUID")) {
                    columnValues[j].put(gpoDNToGUID((String) gpContainer.get("GPO_DN")));
                } else {
                    columnValues[j].put(gpContainer.optString(columnNames[j], ""));
                }
            }
        }
        return column;
    }

    /**
     * @param gpoDn GPO DN
     * @return The guid
     *
     * Used to get the GUID of the GPO by the GPO Dn(distinguished name)
     */
    public static String gpoDNToGUID(String gpoDn) {
        String cn[] = gpoDn.substring(0, gpoDn.indexOf(",")).split("=");
        return cn[1];
    }


    /**
     *
     * @param domainName DOMAIN
     * @return JSONObject with Domain credentials
     *
     * This is used for getting the connection details of the domain
     */
    public static JSONObject getDomainInfo(String domainName) throws Exception {
        JSONObject domainInfo = new JSONObject();
        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
        String userName=domainDetails.getString("USER_NAME");
        domainDetails.put("USER_NAME",userName);
        Long domainID = (Long) domainDetails.get("DOMAIN_ID");
        List<Long> domainIDList= new ArrayList<>();
        domainIDList.add(domainID);
        JSONArray gpoGuids=getGPOColumns(domainIDList,new String[]{"GUID"}).getJSONArray("GUID");
        // Checked after the fields above have already been read, so missing details fail earlier
        // with a JSON exception.
        if(domainDetails.isEmpty())
            throw new Exception("Empty Credentials");
        // A domain with no live GPOs is rejected so getGPOSettings drops it.
        if(gpoGuids.isEmpty())
            throw new Exception("Empty Data for the given domain");
        domainInfo.put("DOMAIN_DNS_NAME", domainDetails.get("DOMAIN_DNS_NAME"));
        domainInfo.put("DOMAIN_ID", domainID);
        domainInfo.put("DEFAULT_NAMING_CONTEXT", domainDetails.get("DEFAULT_NAMING_CONTEXT"));
        domainInfo.put("DOMAIN_NAME", domainName);
        // The first DC in DC_LIST is used as the primary DC; an empty list throws.
        domainInfo.put("PRIMARY_DC", ((ArrayList) domainDetails.get("DC_LIST")).get(0));
        domainInfo.put("USERNAME", domainDetails.get("USER_NAME"));
        domainInfo.put("PASSWORD", domainDetails.get("PASSWORD"));
        domainInfo.put("GPO_GUIDS", gpoGuids);
        return domainInfo;
    }

    /**
     *
     * @param setting SETTING JSONObject
     * @param uniqueID UNIQUE ID
     * @param dataObject DATA OBJECT
     *
     * This is used for adding a row of ADSGPOSettingDetails
     */
    public static void setRow(JSONObject setting, Long uniqueID, DataObject dataObject) {
        try {
            // Categories of 256 characters or more are skipped and not stored.
            if (setting.getString("CATEGORY").length() < 256) {
                Row gpoRow = new Row("ADSGPOSettingDetails");
                gpoRow.set("GP_CONTAINER_ID", uniqueID);
                gpoRow.set("RULE_NAME", setting.getString("CATEGORY"));
                // Keeps only the text after the first comma; with no comma indexOf is -1 and the
                // whole value is kept.
                gpoRow.set("RULE_VALUE", setting.getString("SETTING_VALUE").substring(setting.getString("SETTING_VALUE").indexOf(",") + 1));
                dataObject.addRow(gpoRow);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updating a row", e);
        }
    }

    /**
     *
     * @param domainName DOMAIN
     * @param status STATUS
     * @param dataObject DATA OBJECT
     *
     * This is used for updating gpo settings from the JSONObject into the Database
     */
    public static void updateGPOSettings(String domainName, JSONObject status, DataObject dataObject) {
        try {
            JSONObject gpOutput = status.getJSONObject(domainName);
            List<Long> domainIDList =new ArrayList<>();
            domainIDList.add(ADSDomainHandler.getDomainId(domainName));
            JSONObject gpoDetails = getGPOColumns(domainIDList,new String[]{"GUID", "UNIQUE_ID"});
            JSONArray guidArray =gpoDetails.getJSONArray("GUID");
            JSONArray uniqueID=gpoDetails.getJSONArray("UNIQUE_ID");
            
            for (int j = 0; j < guidArray.length(); j++) {
                // GUID and UNIQUE_ID arrays share indexes, so j pairs a GPO's output with its
                // container id; a GUID missing from the output throws.
                JSONObject gpo = gpOutput.getJSONObject((String) guidArray.get(j));
                String errorCode =gpo.getString("ERROR_CODE");
                if (errorCode.equals("0")) {
                    dataObject.deleteRows("ADSGPOSettingDetails", new Criteria((new Column("ADSGPOSettingDetails", "GP_CONTAINER_ID")), uniqueID.getLong(j), QueryConstants.EQUAL));
                    JSONArray dataGPO =gpo.getJSONArray("DATA");
                    for (int k = 0; k < dataGPO.length(); k++) {
                        setRow(dataGPO.getJSONObject(k),uniqueID.getLong(j),dataObject);
                    }
                }
            }
            // All deletes and adds are written in one update after the loop.
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in inserting gpo settings into Database", e);
        }

    }

    /**
     *
     * @param gpoGuids GPO GUIDS
     * @param type TYPE
     * @return JSONObject with DATA sent to the agent
     *
     * This is used for getting the domain data for sending to the agent
     * The details include the GPO GUIDS and TYPE of sync for the domain
     */
    public static JSONObject getDataInfo(JSONArray gpoGuids, int type) {
        JSONObject domain = new JSONObject();
        for (int i = 0; i < gpoGuids.length(); i++) {
            JSONObject gpo = new JSONObject();
            gpo.put("TYPE",type);
            domain.put(gpoGuids.getString(i), gpo);
        }
        return domain;
    }

}
