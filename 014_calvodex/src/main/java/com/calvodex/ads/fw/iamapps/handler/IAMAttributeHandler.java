/*
 * Static helpers that read and write attribute metadata and per-configuration attribute mappings
 * through CommonUtil's persistence layer. AD attributes come from ADSIAMADAttributes rows. Other
 * applications keep an id-to-name map as JSON text in ADSIAMApplicationsProps.TARGET_ATTRIBUTES,
 * and getAppAttribList chooses between the two by application name. A configuration's chosen
 * attributes are stored as ADSIAMAppAttribMapping rows with a 1-based PRIORITY:
 * setAppAttribMapping writes them from names, getAppAttribMapping reads the first back as a name,
 * and flushAppAttribMapping clears them. Errors are logged or printed and become default return
 * values rather than exceptions.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IAMAttributeHandler extends IAMConstants {
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Returns the ATTRIB_ID of the first row with the given ATTRIB_NAME. It returns 0 both when no
     * row matches and when the lookup throws, so callers cannot tell the two apart.
     */
    public static long getAttributeId(String attrName)
    {
        long attribId = 0;
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSIAMADAttributes","ATTRIB_NAME"), attrName, 0);
            DataObject dataobject=CommonUtil.getPersistence().get("ADSIAMADAttributes", c); 
            if(!dataobject.isEmpty())
            {
                Row r = dataobject.getFirstRow("ADSIAMADAttributes");
                attribId = (Long) r.get("ATTRIB_ID");                
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return attribId;
    }
    
    /**
     * Copies six columns of the matching row under their column names. The object comes back empty
     * when no row matches or the lookup fails.
     */
    public static JSONObject getAttributeDetails(Long attrId)
    {
        JSONObject attributeDetails = new JSONObject();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSIAMADAttributes","ATTRIB_ID"), attrId, 0);
            DataObject dataobject=CommonUtil.getPersistence().get("ADSIAMADAttributes", c);
            if(!dataobject.isEmpty())
            {
                Row r = dataobject.getFirstRow("ADSIAMADAttributes");
                attributeDetails.put("ATTRIB_NAME",r.get("ATTRIB_NAME"));
                attributeDetails.put("DISPLAY_NAME",r.get("DISPLAY_NAME"));
                attributeDetails.put("OBJECT_TYPE",r.get("OBJECT_TYPE"));
                attributeDetails.put("DATA_TYPE",r.get("DATA_TYPE"));
                attributeDetails.put("IS_CUSTOM",r.get("IS_CUSTOM"));
                attributeDetails.put("IS_MANDATORY",r.get("IS_MANDATORY"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return attributeDetails;
    }

    /**
     * Reads every row (null criteria) and builds two maps keyed by ATTRIB_ID as a string. For
     * example, row 5 with name "mail" and display "E-mail" adds "5":"E-mail" under DISPLAY and
     * "5":"mail" under LDAP. An empty table still yields both keys, each holding an empty map.
     */
    public static JSONObject getProductAttributes ()
    {
        JSONObject ADAttributes = new JSONObject();
        JSONObject ADAttributesDN = new JSONObject();
        JSONObject ADAttributesLDAPN = new JSONObject();
        Row r;
        Iterator attr;
        try
        {
            DataObject dataobject=CommonUtil.getPersistence().get("ADSIAMADAttributes", (Criteria) null);
            if(!dataobject.isEmpty())
            {
                for (attr = dataobject.getRows("ADSIAMADAttributes"); attr.hasNext();) {
                    r = (Row) attr.next();
                    ADAttributesDN.put(String.valueOf(r.get("ATTRIB_ID")), (String) r.get("DISPLAY_NAME"));
                        ADAttributesLDAPN.put(String.valueOf(r.get("ATTRIB_ID")), (String) r.get("ATTRIB_NAME"));
                }
            }
            
            ADAttributes.put("DISPLAY",ADAttributesDN);
            ADAttributes.put("LDAP",ADAttributesLDAPN);
            

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ADAttributes;
    }
    
    /**
     * Builds the same id-to-name map as the LDAP half of getProductAttributes, but only for rows
     * matched by the criteria on ATTRIB_NAME. getAppAttribList returns this map for the "ad"
     * application, so its keys are the ids stored as APP_ATTRIBUTE_ID for AD.
     */
    public static JSONObject getADAttributes ()
    {
        
        JSONObject ADAttributesLDAPN = new JSONObject();
        Row r;
        Iterator attr;
        try
        {
            Criteria ct= new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), new String[]{".", "-", "_"} , 9);
             DataObject dataobject=CommonUtil.getPersistence().get("ADSIAMADAttributes", ct);
            if(!dataobject.isEmpty())
            {
                for (attr = dataobject.getRows("ADSIAMADAttributes"); attr.hasNext();) {
                    r = (Row) attr.next();
                        ADAttributesLDAPN.put(String.valueOf(r.get("ATTRIB_ID")), (String) r.get("ATTRIB_NAME"));
                }
            }
            

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ADAttributesLDAPN;
    }

    /**
     * Works as an upsert. An existing row for the (configuration, parameter name) pair has its
     * PARAM_VALUE updated; otherwise a new row is inserted. The check and the write are separate
     * persistence calls.
     */
    public static void setAppConfigParam(Long appConfigId, String paramName, String paramValue) {
        try {
        Row row = null;
        Criteria crit = new Criteria(Column.getColumn("ADSIAMAppConfigParams","APP_CONFIG_ID"), appConfigId, 0);
        crit = crit.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams","PARAM_NAME"), paramName, 0));
        DataObject dO = CommonUtil.getPersistence().get("ADSIAMAppConfigParams",crit);
        if(!dO.isEmpty())
        {
            row = dO.getFirstRow("ADSIAMAppConfigParams");
            row.set("PARAM_VALUE", paramValue);
            dO.updateRow(row);
            CommonUtil.getPersistence().update(dO);
        }
        else
        {
            row = new Row("ADSIAMAppConfigParams");
            row.set("APP_CONFIG_ID", appConfigId);
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            dO = CommonUtil.getPersistence().constructDataObject();
            dO.addRow(row);
            CommonUtil.getPersistence().add(dO);
        }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while setExcludeHostName : "+e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * On an exception the result is true, so a failed check counts as already mapped and
     * mapAppAccDetails then inserts nothing.
     */
    public static boolean isAlreadyMapped(Long app_config_id, Long priority, String tableName) {
        boolean isExist = false;
        try {
            Criteria c= new Criteria(Column.getColumn(tableName,"APP_CONFIG_ID"),app_config_id, 0);
            c = c.and(Column.getColumn(tableName, "PRIORITY"), priority, 0);
            DataObject dataobject=CommonUtil.getPersistence().get(tableName, c);
            if(!dataobject.isEmpty()) {
                isExist = true;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Error in checking mapping details");
            e.printStackTrace();
            isExist = true;
        }
        return isExist;
    }
    
    /**
     * Keeps one mapping row per configuration and priority. If that priority is already taken, the
     * existing row, including its attribute id, is left unchanged.
     */
    public static void mapAppAccDetails(Long appConfigId, Long attrId,Long priority) {
        try {
            if (isAlreadyMapped(appConfigId, priority, "ADSIAMAppAttribMapping")) {
                return;
            }
            Row row = new Row("ADSIAMAppAttribMapping");
            row.set("APP_CONFIG_ID",appConfigId);
            row.set("APP_ATTRIBUTE_ID",attrId);
            row.set("PRIORITY",priority);
            DataObject dO = CommonUtil.getPersistence().constructDataObject();
            dO.addRow(row);
            CommonUtil.getPersistence().add(dO);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while mapAppAccDetails : "+e.getMessage());
        }
    }

    /**
     * The application name is compared case-insensitively. When several props rows match, the JSON
     * of the last one wins. The result is null when no row exists or parsing fails, which makes
     * getAppAttribName and setAppAttribMapping fall back through their own error handling.
     */
    public static JSONObject getAppAttribList(Long appId) {
        JSONObject appAttribList = null;
        try {
            if(IAMAppHandler.getAppName(appId).equalsIgnoreCase("ad")) {
                return getADAttributes();
            }
            else {
                Criteria crit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","APP_ID"), appId, 0);
                DataObject dO = CommonUtil.getPersistence().get("ADSIAMApplicationsProps",crit);
                if(!dO.isEmpty()) {
                    for (Iterator it = dO.getRows("ADSIAMApplicationsProps"); it.hasNext();) {
                        Row row = (Row) it.next();
                        appAttribList = new JSONObject((String)row.get("TARGET_ATTRIBUTES"));
                    }
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while getAppAttribList : "+e.getMessage());
        }
        return appAttribList;
    }
    
    /**
     * The default attribute is the value under key "1" of TARGET_ATTRIBUTES, and the last matching
     * row wins. The result is null when there is no row or the key is absent.
     */
    public static String getDefaultAppAttribute(Long appId) {
        String defaultAppAttribute = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","APP_ID"), appId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSIAMApplicationsProps",crit);
            if(!dO.isEmpty()) {
                for (Iterator it = dO.getRows("ADSIAMApplicationsProps"); it.hasNext();) {
                    Row row = (Row) it.next();
                    JSONObject appAttribList = new JSONObject((String)row.get("TARGET_ATTRIBUTES"));
                    defaultAppAttribute = appAttribList.getString("1");
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while getAppAttribList : "+e.getMessage());
        }
        return defaultAppAttribute;
    }
    
    /**
     * Deletes every mapping row of the configuration, whatever its priority.
     */
    public static void flushAppAttribMapping(Long appConfigId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIAMAppAttribMapping","APP_CONFIG_ID"), appConfigId, 0);
            CommonUtil.getPersistence().delete(crit);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while setAppAttribMapping : "+e.getMessage());
        }
    }

    /**
     * Returns the key whose value equals attribName; for {"1":"email","2":"login"} and "login"
     * that is 2. With no match, the last key parsed is returned. An empty map or a null map leaves
     * the starting value 1.
     */
    public static long getAppAttribId(String attribName, JSONObject appAttribs) {
        long attrId = 1;
        try {
            for (Iterator<?> keys = appAttribs.keys(); keys.hasNext();) {
                attrId = Long.parseLong((String)keys.next());
                if (appAttribs.getString(String.valueOf(attrId)).equals(attribName)) {
                    return attrId;
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while getAppAttribId : "+e.getMessage());
        }
        return attrId;
    }
    
    /**
     * Priority follows array order: the first name gets 1, the second 2, and so on. Each row is
     * added in its own DataObject with no isAlreadyMapped check. An exception stops the loop, and
     * the rows already added stay in place.
     */
    public static void setAppAttribMapping(Long appId, Long appConfigId, String[] selAppAttribs) {
        try {
            JSONObject appAttribs = getAppAttribList(appId);
            for(int i = 0; i < selAppAttribs.length; i++) {
                Long attrId = getAppAttribId(selAppAttribs[i], appAttribs);
                Row row = new Row("ADSIAMAppAttribMapping");
                row.set("APP_CONFIG_ID",appConfigId);
                row.set("APP_ATTRIBUTE_ID",attrId);
                row.set("PRIORITY",(long)(i+1));
                DataObject dO = CommonUtil.getPersistence().constructDataObject();
                dO.addRow(row);
                CommonUtil.getPersistence().add(dO);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while setAppAttribMapping : "+e.getMessage());
        }
    }

    /**
     * Only the first row the persistence layer returns is resolved to a name. When no mapping
     * exists, the application's default attribute is used, and any exception gives null.
     */
    public static String getAppAttribMapping(Long appConfigId, Long appId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIAMAppAttribMapping","APP_CONFIG_ID"), appConfigId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSIAMAppAttribMapping",crit);
            if(!dO.isEmpty()) {
                for (Iterator it = dO.getRows("ADSIAMAppAttribMapping"); it.hasNext();) {
                    Row row = (Row) it.next();
                    Long appAttribId = (Long) row.get("APP_ATTRIBUTE_ID");
                    return getAppAttribName(appId, appAttribId);
                }
            }
            return getDefaultAppAttribute(appId);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while getAppAttribMapping : "+e.getMessage());
        }
        return null;
    }
    
    /**
     * Returns null when the attribute list is missing or lacks the id, because both cases throw
     * and are caught here.
     */
    public static String getAppAttribName(Long appId, Long appAttribId) {
        try {
            JSONObject appAttribList = getAppAttribList(appId);
            return appAttribList.getString(String.valueOf(appAttribId));
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while getAppAttribName : "+e.getMessage());
        }
        return null;
    }
}
