/*
 * Builds the values used for macro substitution in custom-action messages and parameter lists, for
 * one audited directory object. The constructor resolves the object class and runs init. init
 * gathers the audit properties, the object's stored details (unless its report marks it deleted)
 * and the organisation variables into separate maps. setMgmtProps then resolves each requested
 * attribute name against these maps plus the caller's per-object values, storing the results in
 * objResultProps. Both parseMacro overloads substitute from objResultProps, so setMgmtProps must
 * run first or every macro sees an empty map.
 */
package com.adventnet.sym.adsm.common.server.admin.customactions;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomActionMacro {

    private static Logger logger = Logger.getLogger(CustomActionMacro.class.getName());

    /**
     * Used to find the ObjectClass and to read attribute details in setMgmtProps.
     */
    private Integer objectId; // object class id
    
    /**
     * Set by init from the object class; the switch there maps it to a name column and leaves
     * columnName null for any table it does not list.
     */
    private String baseTableName = null;
    private String columnName = null;
    Long auditObjId = null;

    Long loginId = 0L;
    String domainName = ""; //domain name
    String objectName = ""; //object name

    /**
     * Stays empty when the audit report marks the object deleted, because init then skips the
     * lookup.
     */
    HashMap objData = new HashMap(); //object data
    HashMap auditData = new HashMap(); //audit data

    /**
     * Keyed by object name, each value being a Hashtable of attribute name to value; these entries
     * take precedence over every other source in setMgmtProps.
     */
    Hashtable nameVsDetails = null; //object name vs attribute values
    Hashtable orgVars = null; // organisation variables

    /**
     * Filled only by setMgmtProps and read by both parseMacro methods.
     */
    HashMap objResultProps = new HashMap(); 
    AdventNetResourceBundle rb = null; // resource bundle 
    
    ObjectClass objectClass = null; // to get object class

    public CustomActionMacro(Long auditObjId ,Integer objectId, Hashtable nameVsDetails, Long loginId, String domainName, AdventNetResourceBundle rb) {
        this.auditObjId = auditObjId;
        this.objectId = objectId;
        this.nameVsDetails = nameVsDetails;
        this.loginId = loginId;
        this.domainName = domainName;
        this.rb = rb;
        // The object class must be resolved before init, which reads its base table straight away.
        this.objectClass = DirectoryObjectAPI.getInstance().getObjectClass(this.objectId);

        init();
    }

    public void init(){
        baseTableName = objectClass.getBaseTable();

        // A null base table would make this String switch throw a NullPointerException.
        switch(baseTableName){
            case "ADSMUserGeneralDetails": 
                columnName = "SAM_ACCOUNT_NAME";
                break;
            case "ADSMGroupGeneralDetails":
            case "ADSMContactGeneralDetails":
                columnName = "FULL_NAME";
                break;
            case "ADSMComputerGeneralDetails":
                columnName = "COMPUTER_NAME";
                break;
            case "ADSMOUDetails":
                columnName = "NAME";
                break;
            case "O365Users":
                columnName = "USER_PRINCIPAL_NAME";
                break;
        }
        
        // Both helper classes are loaded by name and their static methods are invoked with a null
        // target. Any failure, including a missing class, is printed, and init goes on with
        // whatever auditData already holds.
        try{
            Class objPropsClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportAction");
            Method getObjPropsMethod = objPropsClassName.getMethod("getProperties", Long.class, Long.class, boolean.class, Long.class, Long.class, boolean.class);

            Class mgmtPropsClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.util.AuditUtil");
            Method getMgmtPropsMethod = mgmtPropsClassName.getMethod("getMgmtProps", Long.class, AdventNetResourceBundle.class, Long.class, boolean.class, Long.class);

            //getting object properties
            auditData.putAll((HashMap)getObjPropsMethod.invoke(null, auditObjId, loginId, false, 0L, 0L, false));
            //getting management properties
            auditData.putAll((HashMap)getMgmtPropsMethod.invoke(null, auditObjId, rb, loginId, false, 0L));
            //getting extra audit details
            auditData.putAll(HDTAuditUtil.getAuditDetails(auditObjId));
        }catch(Exception e){
            e.printStackTrace();
        }

        objectName = HDTAuditUtil.getObjectName(auditObjId); //object name
        // Guarantees a sAMAccountName entry, reusing the object name when the audit properties
        // lack one.
        if(!auditData.containsKey("sAMAccountName")) auditData.put("sAMAccountName", objectName);
        
        // reports whose objects are marked as deleted
        ArrayList reportList = new ArrayList();
        reportList.add("1026"); reportList.add("2005"); reportList.add("3006"); reportList.add("4003"); reportList.add("9006"); reportList.add("11000");
        // The check uses equals, so REPORT_ID must be a String: "2005" matches, while an Integer
        // 2005 does not. A match marks both status keys as Deleted and skips the stored-details
        // lookup.
        if((auditData.get("REPORT_ID") != null) && (reportList.contains(auditData.get("REPORT_ID")))){
            auditData.put("userAccountControl", "Deleted");
            auditData.put("UserAccountStatus", "Deleted");
        }
        else objData = CustomActionUtil.getObjectDetails(objectClass, columnName, objectName, domainName);
        // Loaded on every path, so orgVars is available to setMgmtProps whether or not the object
        // is deleted.
        orgVars = CustomActionUtil.getOrgVarDetails();

        logger.log(Level.INFO, "auditData: " + auditData);
        logger.log(Level.INFO, "objData: " + objData);
        logger.log(Level.INFO, "orgVars: " + orgVars);
        logger.log(Level.INFO, "nameVsDetails: " + nameVsDetails);
    }

    public String parseMacro(String message){
        return StrUtil.replaceMacros(this.objResultProps, message, this.rb);
    }
    
    /**
     * Returns a new array with each object's values run through macro replacement. Values must be
     * strings, and any exception stops the loop, so only the objects finished so far are returned.
     */
    public JSONArray parseMacro(JSONArray params){
        JSONArray resultParamArray = new JSONArray();
        try {
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.getJSONObject(i);
                JSONObject resultParam = new JSONObject();

                Iterator iterator = param.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = (String) param.get(key);
                    resultParam.put(key, StrUtil.replaceMacros(this.objResultProps, (String) param.get(key), this.rb));
                }
                resultParamArray.put(resultParam);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultParamArray;
    }

    /**
     * For each name the first hit wins: the caller's nameVsDetails entry for this object, then
     * orgVars, then auditData, then objData. auditData and objData are each tried with the LDAP
     * name, the display name, the column name and the alternate LDAP name, in that order. For
     * example, with no nameVsDetails entry and a matching orgVars key, the organisation value is
     * used even if auditData also has the key.
     */
    public void setMgmtProps(ArrayList<String> customLdapNames){
        DataObject attribPropObj = CustomActionUtil.getLdapAttributesObj(customLdapNames,baseTableName,objectClass);
        for (String ldapName : customLdapNames) {
            String ldapValue = "";
            try{
                Properties attribProps = CustomActionUtil.getAttributeDetails(attribPropObj, ldapName, this.objectId);
                // The three fallback keys are attribute-detail values passed through the resource
                // bundle, so the lookups below use the bundle's text for them; this local
                // columnName hides the field of the same name.
                String displayName =  (attribProps.get("ATTRIB_DISP_NAME") != null) ? rb.getString((String) attribProps.get("ATTRIB_DISP_NAME")) : "";
                String columnName =  (attribProps.get("ATTRIB_COLUMN_NAME") != null) ? rb.getString((String) attribProps.get("ATTRIB_COLUMN_NAME")) : "";
                String alternateLdap =  (attribProps.get("ATTRIB_LDAP_NAME") != null) ? rb.getString((String) attribProps.get("ATTRIB_LDAP_NAME")) : "";

                // If nameVsDetails is null this line throws; the catch prints the exception and
                // the name is stored with an empty value.
                if(nameVsDetails.containsKey(objectName)){
                    Hashtable details = (Hashtable)nameVsDetails.get(objectName);
                    if(details.containsKey(ldapName)){
                        ldapValue = String.valueOf(details.get(ldapName));
                        this.objResultProps.put(ldapName,ldapValue);
                        // continue skips the final put, which is harmless because the value is
                        // already stored.
                        continue;
                    }
                }
                
                if(orgVars.containsKey(ldapName)) ldapValue = String.valueOf(orgVars.get(ldapName));
                else if(auditData.containsKey(ldapName)) ldapValue = String.valueOf(auditData.get(ldapName));
                else if(auditData.containsKey(displayName)) ldapValue = String.valueOf(auditData.get(displayName));
                else if(auditData.containsKey(columnName)) ldapValue = String.valueOf(auditData.get(columnName));
                else if(auditData.containsKey(alternateLdap)) ldapValue = String.valueOf(auditData.get(alternateLdap));
                else if(objData.containsKey(ldapName)) ldapValue = String.valueOf(objData.get(ldapName));
                else if(objData.containsKey(displayName)) ldapValue = String.valueOf(objData.get(displayName));
                else if(objData.containsKey(columnName)) ldapValue = String.valueOf(objData.get(columnName));
                else if(objData.containsKey(alternateLdap)) ldapValue = String.valueOf(objData.get(alternateLdap));
            }catch(Exception ex){
                ex.printStackTrace();
            }
            // Runs after a successful lookup or a caught exception, so every requested name gets
            // an entry, holding an empty string when no source had it.
            this.objResultProps.put(ldapName,ldapValue);
        }
    }
}
