/*
 * Holds the application configurations attached to a template as an ordered list. The list can be
 * built from a JSON array, from a list of string-keyed maps, or from a database query over the APF
 * tables. It converts back to maps or JSON with the same upper-case keys. The template-ID entry
 * point first collects the template's config IDs with getTemplateAppConfigList(templateId), then
 * loads the full rows through the query-based overload. The lookup helpers scan the list in order
 * and return the first match.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extending ArrayList lets callers iterate and add entries directly. Entries keep the order of the
 * source array, map list or query rows.
 */
public class APFTemplateAppConfigDetails extends ArrayList<APFTemplateAppConfigDetails.APFTemplateAppConfigDetail> {
    
    /**
     * Mutable record for one application config. The Boolean flags can be null when they come from
     * maps or the database, and getAppConfigDetails then leaves their keys out.
     */
    public static class APFTemplateAppConfigDetail {
        public Long appId;
        public String appName;
        public String appDisplayName;
        public String logoClass;
        public Long appConfigId;
        public String appConfigName;
        public Boolean isMandatoryDirectory;
        public Boolean isPrimaryApp;
        public Boolean isSelected;
    }

    /**
     * Uses the opt* getters, so a missing key gives 0, an empty string or false rather than null.
     * For example, an object without IS_PRIMARY yields isPrimaryApp false. An element that is not
     * a JSONObject fails the cast with ClassCastException.
     */
    public static APFTemplateAppConfigDetails getAPFTemplateAppConfigDetails(JSONArray appDetails) {
        APFTemplateAppConfigDetails selectedApplications = new APFTemplateAppConfigDetails();
        for(Object appDetail : appDetails) {
            JSONObject jsonObject = (JSONObject) appDetail;
            APFTemplateAppConfigDetail apfTemplateAppConfigDetail = new APFTemplateAppConfigDetail();
            apfTemplateAppConfigDetail.appId = jsonObject.optLong("APP_ID");//no i18n
            apfTemplateAppConfigDetail.appName = jsonObject.optString("APP_NAME");//no i18n
            apfTemplateAppConfigDetail.appDisplayName = jsonObject.optString("DISPLAY_NAME");//no i18n
            apfTemplateAppConfigDetail.logoClass = jsonObject.optString("LOGO_CLASS");//no i18n
            apfTemplateAppConfigDetail.appConfigId = jsonObject.optLong("APP_CONFIG_ID");//no i18n
            apfTemplateAppConfigDetail.appConfigName = jsonObject.optString("APP_CONFIG_NAME");//no i18n
            apfTemplateAppConfigDetail.isMandatoryDirectory = jsonObject.optBoolean("IS_MANDATORY_DIRECTORY");//no i18n
            apfTemplateAppConfigDetail.isPrimaryApp = jsonObject.optBoolean("IS_PRIMARY");//no i18n
            apfTemplateAppConfigDetail.isSelected = jsonObject.optBoolean("SELECTED");//no i18n
            selectedApplications.add(apfTemplateAppConfigDetail);
        }
        return selectedApplications;
    }

    /**
     * Values are taken without defaults, so a missing key leaves the field null. A Boolean key
     * holding another type, such as the string "true", fails the cast with ClassCastException.
     */
    public static APFTemplateAppConfigDetails getAPFTemplateAppConfigDetails(ArrayList<HashMap<String, Object>> appDetails) {
        APFTemplateAppConfigDetails selectedApplications = new APFTemplateAppConfigDetails();
        for(HashMap<String, Object> appDetail : appDetails) {
            APFTemplateAppConfigDetail apfTemplateAppConfigDetail = new APFTemplateAppConfigDetail();
            apfTemplateAppConfigDetail.appId = StringUtil.parseLong(appDetail.get("APP_ID"));//no i18n
            apfTemplateAppConfigDetail.appName = (String) appDetail.get("APP_NAME");//no i18n
            apfTemplateAppConfigDetail.appDisplayName = (String) appDetail.get("DISPLAY_NAME");//no i18n
            apfTemplateAppConfigDetail.logoClass = (String) appDetail.get("LOGO_CLASS");//no i18n
            apfTemplateAppConfigDetail.appConfigId = StringUtil.parseLong(appDetail.get("APP_CONFIG_ID"));//no i18n
            apfTemplateAppConfigDetail.appConfigName = (String) appDetail.get("APP_CONFIG_NAME");//no i18n
            apfTemplateAppConfigDetail.isMandatoryDirectory = (Boolean) appDetail.get("IS_MANDATORY_DIRECTORY");//no i18n
            apfTemplateAppConfigDetail.isPrimaryApp = (Boolean) appDetail.get("IS_PRIMARY");//no i18n
            apfTemplateAppConfigDetail.isSelected = (Boolean) appDetail.get("SELECTED");//no i18n
            selectedApplications.add(apfTemplateAppConfigDetail);
        }
        return selectedApplications;
    }

    /**
     * Inverse of the map overload. IDs and names are always put, even when null, but each Boolean
     * flag is put only when non-null, so a null flag stays absent and reads back as null.
     */
    public ArrayList<HashMap<String, Object>> getAppConfigDetails() {
        ArrayList<HashMap<String, Object>> appDetails = new ArrayList<>();
        for(APFTemplateAppConfigDetail appDetail: this) {
            HashMap<String, Object> appDetailMap = new HashMap<>();
            appDetailMap.put("APP_ID", appDetail.appId); //no i18n
            appDetailMap.put("APP_NAME", appDetail.appName); //no i18n
            appDetailMap.put("DISPLAY_NAME", appDetail.appDisplayName); //no i18n
            appDetailMap.put("LOGO_CLASS", appDetail.logoClass); //no i18n
            appDetailMap.put("APP_CONFIG_ID", appDetail.appConfigId); //no i18n
            appDetailMap.put("APP_CONFIG_NAME", appDetail.appConfigName); //no i18n
            if(appDetail.isMandatoryDirectory != null) {
                appDetailMap.put("IS_MANDATORY_DIRECTORY", appDetail.isMandatoryDirectory); //no i18n
            }
            if(appDetail.isPrimaryApp != null) {
                appDetailMap.put("IS_PRIMARY", appDetail.isPrimaryApp); //no i18n
            }
            if(appDetail.isSelected != null) {
                appDetailMap.put("SELECTED", appDetail.isSelected); //no i18n
            }
            appDetails.add(appDetailMap);
        }
        return appDetails;
    }

    /**
     * The null check is needed because unboxing a null isPrimaryApp would throw. Returns null when
     * no entry is marked primary.
     */
    public APFTemplateAppConfigDetail getPrimaryAppConfigDetail() {
        for(APFTemplateAppConfigDetail appDetail: this) {
            if(appDetail.isPrimaryApp != null && appDetail.isPrimaryApp) {
                return appDetail;
            }
        }
        return null;
    }

    /**
     * IDs come out in list order and may include nulls or repeats.
     */
    public ArrayList<Long> getAppIDList() {
        ArrayList<Long> appIDs = new ArrayList<>();
        this.forEach(apfTemplateAppDetail -> appIDs.add(apfTemplateAppDetail.appId));
        return appIDs;
    }

    /**
     * Matching is exact and case-sensitive. Every entry scanned before a match must have a
     * non-null appName, or the equals call throws.
     */
    public Boolean containsApp(String appName) {
        for(APFTemplateAppConfigDetail appDetail: this) {
            if(appDetail.appName.equals(appName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as containsApp, but it returns the first matching entry itself, or null when no
     * name matches.
     */
    public APFTemplateAppConfigDetail getAppDetailsByAppName(String appName) {
        for(APFTemplateAppConfigDetail appDetail: this) {
            if(appDetail.appName.equals(appName)) {
                return appDetail;
            }
        }
        return null;
    }

    /**
     * Writes every key for each entry. With org.json, putting a null value removes the key, so a
     * null field ends up absent from that object.
     */
    public JSONArray toJSON() {
        JSONArray jsonArray = new JSONArray();
        for(APFTemplateAppConfigDetail appDetail : this) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APP_ID", appDetail.appId);//no i18n
            jsonObject.put("APP_NAME", appDetail.appName);//no i18n
            jsonObject.put("DISPLAY_NAME", appDetail.appDisplayName);//no i18n
            jsonObject.put("LOGO_CLASS", appDetail.logoClass);//no i18n
            jsonObject.put("APP_CONFIG_ID", appDetail.appConfigId);//no i18n
            jsonObject.put("APP_CONFIG_NAME", appDetail.appConfigName);//no i18n
            jsonObject.put("IS_MANDATORY_DIRECTORY", appDetail.isMandatoryDirectory);//no i18n
            jsonObject.put("IS_PRIMARY", appDetail.isPrimaryApp);//no i18n
            jsonObject.put("SELECTED", appDetail.isSelected);//no i18n
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Example: if the template links configs 11 and 12, both are loaded with the template join. If
     * it links none, the list becomes just the primary ID and the template is ignored, so
     * isMandatoryDirectory stays null.
     */
    public static APFTemplateAppConfigDetails getAPFTemplateAppConfigDetails(Long primaryAppConfigID, Long templateId)
            throws DataAccessException {
        APFTemplateAppConfigDetails apfTemplateAppConfigDetails;
        List<Object> selectedAppConfigs = APFTemplateAppConfigDetails.getTemplateAppConfigList(templateId);
        if (selectedAppConfigs.isEmpty()) {
            // Adding is possible because getTemplateAppConfigList returns a freshly built
            // ArrayList.
            selectedAppConfigs.add(primaryAppConfigID);
            apfTemplateAppConfigDetails =
                    APFTemplateAppConfigDetails.getAPFTemplateAppConfigDetails(selectedAppConfigs, null, primaryAppConfigID);
        } else {
            apfTemplateAppConfigDetails = APFTemplateAppConfigDetails.getAPFTemplateAppConfigDetails(selectedAppConfigs, templateId,
                    primaryAppConfigID);
        }
        return apfTemplateAppConfigDetails;
    }

    /**
     * Loads the config and application rows for the given IDs, and adds the template link table
     * only when templateID is non-null. isSelected is never set here, and isPrimaryApp is set only
     * for the config equal to primaryConfigID, otherwise left null.
     */
    public static APFTemplateAppConfigDetails getAPFTemplateAppConfigDetails(List<Object> selectedAppConfigs,
                                                                       Long templateID, Long primaryConfigID) throws DataAccessException {
        APFTemplateAppConfigDetails selectedApplications = new APFTemplateAppConfigDetails();
        List<String> tables = new ArrayList<>();
        tables.add("APFAppConfig"); //no i18n
        tables.add("APFApplications"); //no i18n
        List<String> optional = new ArrayList<>();
        // The IN criterion takes the IDs as an array.
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), selectedAppConfigs.toArray(), QueryConstants.IN); //no i18n
        if(templateID != null) {
            optional.add("APFAppVsTemplateConfiguration"); //no i18n
            tables.add("APFAppVsTemplateConfiguration"); //no i18n
            Criteria templateIdCrit = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL); //no i18n
            criteria = criteria.and(templateIdCrit);
        }

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
        // A null criteria returns all APFAppConfig rows fetched by the query.
        Iterator<Row> iteratorRows = dataObject.getRows("APFAppConfig", (Criteria) null); //no i18n
        while (iteratorRows.hasNext()) {
            Row configRow = iteratorRows.next();
            APFTemplateAppConfigDetail apfTemplateAppConfigDetail = new APFTemplateAppConfigDetail();

            Object appConfigID = configRow.get("APP_CONFIG_ID"); //no i18n

            // This criterion is reused to pick both the application row and the template link row
            // for this config out of the same DataObject.
            Criteria appCrit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL); //no i18n
            Row appRow = dataObject.getRow("APFApplications", appCrit); //no i18n

            apfTemplateAppConfigDetail.appConfigId = (Long) appConfigID;
            apfTemplateAppConfigDetail.appConfigName = (String) configRow.get("APP_CONFIG_NAME"); //no i18n
            apfTemplateAppConfigDetail.appId = (Long) appRow.get("APP_ID"); //no i18n
            apfTemplateAppConfigDetail.appName = (String) appRow.get("APP_NAME"); //no i18n
            apfTemplateAppConfigDetail.appDisplayName = (String) appRow.get("DISPLAY_NAME"); //no i18n
            apfTemplateAppConfigDetail.logoClass= (String) appRow.get("LOGO_CLASS"); //no i18n


            // The link table was only queried when a template ID was given, so this lookup must
            // stay behind the same check.
            if(templateID != null) {
                Row selectRow = dataObject.getRow("APFAppVsTemplateConfiguration", appCrit); //no i18n
                apfTemplateAppConfigDetail.isMandatoryDirectory = (Boolean) selectRow.get("IS_MANDATORY_DIRECTORY"); //no i18n
            }
            // appConfigID is the raw column value, so the match depends on it and primaryConfigID
            // both being Long. The null check skips marking when no primary was given.
            if(primaryConfigID!=null &&  appConfigID.equals(primaryConfigID)){
                    apfTemplateAppConfigDetail.isPrimaryApp = true;                   
            }
            selectedApplications.add(apfTemplateAppConfigDetail);
        }
        return selectedApplications;
    }

    /**
     * Returns the config IDs in list order, in the form the query-based overload accepts as
     * selectedAppConfigs.
     */
    public List<Object> getTemplateAppConfigList() {
        List<Object> selectedDirs = new ArrayList<>();
        for(APFTemplateAppConfigDetail apfTemplateAppConfigDetail: this) {
            selectedDirs.add(apfTemplateAppConfigDetail.appConfigId);
        }
        return selectedDirs;
    }

    /**
     * Returns the config IDs linked to the template whose provisioning capability is enabled, or
     * whose application has the fixed name in the last filter, in DataObject row order.
     */
    public static List<Object> getTemplateAppConfigList(Long templateId) throws DataAccessException {
        List<Object> selectedDirs = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        tables.add("APFAppVsTemplateConfiguration"); //no i18n
        tables.add("APFAppConfig"); //no i18n
        tables.add("APFApplications"); //no i18n
        tables.add("APFAppConfigVsCapability"); //no i18n
        tables.add("APFCapabilities"); //no i18n
        List<String> optional = new ArrayList<>();
        // The capability tables are listed as optional alongside the required template, config and
        // application tables.
        optional.add("APFAppConfigVsCapability"); //no i18n
        optional.add("APFCapabilities"); //no i18n
        Criteria capablityCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName(), QueryConstants.EQUAL); //no i18n
        // These two conditions are combined with and() first, so a provisioning link counts only
        // when it is enabled.
        capablityCrit = capablityCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)); //no i18n
        capablityCrit = capablityCrit.or(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), "ZOHO_DIRECTORY", QueryConstants.EQUAL)); //no i18n

        Criteria criteria = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL); //no i18n
        criteria = criteria.and(capablityCrit);

        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
        // Each link row contributes its APP_CONFIG_ID as an untyped Object.
        Iterator<Row> iteratorRows = dataObject.getRows("APFAppVsTemplateConfiguration", (Criteria) null); //no i18n
        while (iteratorRows.hasNext()) {
            Row row = iteratorRows.next();
            selectedDirs.add(row.get("APP_CONFIG_ID"));
        }
        return selectedDirs;
    }
}
