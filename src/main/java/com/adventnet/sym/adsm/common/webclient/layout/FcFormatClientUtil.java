/*
 * Builds the option lists and lookup tables that naming format components use on web forms, and
 * collects the LDAP attribute names that a form's formats refer to. setFcNamingFormats gets
 * formats from getNamingFormats and rules from FormatClientUtil. It prepends an empty choice and
 * passes parallel label and value lists, plus ID lookup tables from getFormatIdVsNameAndValues, to
 * FcNamingFormat's static setters. getNamingFormatLdapNames walks a form's fields, parsing plain
 * format strings directly and handing ID-based advanced formats to
 * getAdvancedNamingFormatLdapNames. Database failures are printed and give empty or partly filled
 * results instead of exceptions.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.layout.component.FcSamAccountName;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contain util methods for naming format  
 */
public class FcFormatClientUtil {
    
    /**
     * Set the format name and value as arraylist in iComponent based on translation locale
     * @param request
     */
    public static void setFcNamingFormats(HttpServletRequest request) {
        // The request's locale picks the resource bundle, so every label built below comes out in
        // the client's language.
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long templateCategoryId = null;
        // Without the templateCategoryId parameter the category stays null and only positive-ID
        // formats are listed; a non-numeric value makes the Long constructor throw
        // NumberFormatException, which nothing here catches.
        if (request.getParameter("templateCategoryId") != null) {
            templateCategoryId = new Long(request.getParameter("templateCategoryId"));
        }
        setFcNamingFormats(templateCategoryId, rb);
    }
    
    /**
     * Builds two lists with the same layout, one of labels for setFormatNames and one of values
     * for setFormatValues, each holding a table keyed "format" followed by a table keyed "rule".
     * It reads both the displayList and valueList keys from getNamingFormats.
     */
    public static void setFcNamingFormats(Long templateCategoryId,AdventNetResourceBundle rb) {
        Hashtable<String, ArrayList> hashtable = getNamingFormats(templateCategoryId,rb);
        ArrayList formatDisplayList = hashtable.get("displayList");
        ArrayList formatValueList = hashtable.get("valueList");
        Hashtable<String, ArrayList> ruleHashtable = FormatClientUtil.getNamingFormatRules(rb);
        ArrayList ruleDisplayList = ruleHashtable.get("displayList");
        ArrayList ruleValueList = ruleHashtable.get("valueList");
        ArrayList list = new ArrayList();
        Hashtable formatListTable = new Hashtable();
        // The lists are cloned before the empty entry is inserted, so the lists inside the table
        // returned by getNamingFormats are not changed by the add.
        ArrayList formatList = (ArrayList) formatDisplayList.clone();
        // Index 0 of the label list is the localized empty text and index 0 of the value list is
        // -1L, so positions stay paired: for formats A and B with IDs 3 and 7, labels become
        // [Empty, A, B] and values [-1, 3, 7].
        formatList.add(0,rb.getString("admp.common.text.Empty"));
        formatListTable.put("format", formatList);
        list.add(formatListTable); // format list
        Hashtable ruleListTable = new Hashtable();
        ArrayList ruleList = (ArrayList) ruleDisplayList.clone();
        ruleListTable.put("rule", ruleList);
        list.add(ruleListTable); // rule list
        FcNamingFormat.setFormatNames(list);

        list = new ArrayList();
        formatListTable = new Hashtable();
        formatList = (ArrayList) formatValueList.clone();
        // -1L is also the key that getFormatIdVsNameAndValues maps to the empty label and an empty
        // value, so the empty choice resolves through the ID tables too.
        formatList.add(0,-1L);
        formatListTable.put("format", formatList);
        list.add(formatListTable); // format value list
        ruleListTable = new Hashtable();
        ruleList = (ArrayList) ruleValueList.clone();
        ruleListTable.put("rule", ruleList);
        list.add(ruleListTable); // rule value list
        FcNamingFormat.setFormatValues(list);
        
        Hashtable<Long, String> formatIdVsName = new Hashtable<Long, String>();
        Hashtable<Long, String> formatIdVsValue = new Hashtable<Long, String>();
        // Both tables are filled in place by this call; its return value is the same
        // formatIdVsName object, so it is not kept.
        getFormatIdVsNameAndValues(rb,formatIdVsName, formatIdVsValue);
        FcNamingFormat.setFormatIdVsName(formatIdVsName);
        FcNamingFormat.setFormatIdVsValue(formatIdVsValue);
    }
    
    /**
     * Fills both passed-in tables from every ADSMFormats row and then every ADSMFormatRules row,
     * keyed by FORMAT_ID, and returns the same formatIdVsName object it filled.
     */
    public static Hashtable<Long, String> getFormatIdVsNameAndValues(AdventNetResourceBundle rb,Hashtable<Long, String> formatIdVsName, Hashtable<Long, String> formatIdVsValue) {
        try {
            Criteria c = null;
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMFormats", c);
            if(! dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMFormats");
                Row row = null;
                while(ite.hasNext()) {
                    row = (Row) ite.next();
                    // Both the display name and the value are looked up in the resource bundle
                    // using the stored column text as the key, so the value table holds localized
                    // text, not the raw column.
                    formatIdVsName.put((Long) row.get("FORMAT_ID"), rb.getString(row.get("FORMAT_DISPLAY_NAME").toString()));
                    formatIdVsValue.put((Long) row.get("FORMAT_ID"), rb.getString(row.get("FORMAT_VALUE").toString()));
                }
            }
            // Written after the format rows, so this -1L entry replaces any format row with that
            // ID.
            formatIdVsName.put(-1L,rb.getString("admp.common.text.Empty"));
            formatIdVsValue.put(-1L,"");
            
            dataObj = CommonUtil.getPersistence().get("ADSMFormatRules", c);
            if(! dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMFormatRules");
                Row row = null;
                while(ite.hasNext()) {
                    row = (Row) ite.next();
                    // Rule rows come last and share the FORMAT_ID key space, so a rule whose ID
                    // matches a format replaces that format's name and sets its value to the empty
                    // string.
                    formatIdVsName.put((Long) row.get("FORMAT_ID"), rb.getString(row.get("RULE_NAME").toString()));
                    formatIdVsValue.put((Long) row.get("FORMAT_ID"), "");
                }
            }
        }
        catch(Exception e) {
            // On failure the tables keep whatever entries were added before the exception, and
            // formatIdVsName is still returned.
            e.printStackTrace();
        }
        return formatIdVsName;
    }
    
    /**
     * Get Name the list of the Naming Formats based on categoryId and translation locale
     * @param templateCategoryId
     * @param rb
     * @return table holding the "displayList" and "valueList" of the formats
     */
    public static Hashtable<String, ArrayList> getNamingFormats(Long templateCategoryId,AdventNetResourceBundle rb) {
        DataObject dataobject = null;
        Hashtable<String, ArrayList> hashtable = new Hashtable<String, ArrayList>();
        ArrayList<Object> displayList = new ArrayList<Object>();
        ArrayList<Object> valueList = new ArrayList<Object>();
        try {
            // FORMAT_ID > 0 (comparator 5), plus the category specific format (comparator 0: equal)
            Criteria criteria = new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), 0L, 5);
            // Each category family adds at most one non-positive ID to the positive ones: -2 for
            // the group templates, 0 for the user templates, -3 for the mailbox templates; any
            // other category gets only positive IDs.
            if (templateCategoryId != null) {
                //Group
                if (templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
                    criteria = criteria.or(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), -2L, 0));
                }        
                //User
                else if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.exchNamingAttributesTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.enableRemoteMailBoxTemplateCategoryId)) {
                    criteria = criteria.or(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), 0L, 0));
                }
                else if(templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) ||
                    templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId)) {
                    criteria = criteria.or(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), -3L, 0));
                }
            }
            dataobject = CommonUtil.getPersistence().get("ADSMFormats", criteria);
            
            Row row = null;
            Iterator iterator = dataobject.getRows("ADSMFormats");
            while(iterator.hasNext()) {
                row = (Row) iterator.next();
                // Labels and IDs are appended in the same loop, so displayList.get(i) is the label
                // for valueList.get(i).
                displayList.add(rb.getString((String) row.get("FORMAT_DISPLAY_NAME")));
                Long formatId = (Long) row.get("FORMAT_ID");
                valueList.add(formatId);
            }
            hashtable.put("displayList", displayList);
            hashtable.put("valueList", valueList);
        }
        catch(Exception e) {
            // After a failure the table may lack both keys, and callers reading them get null.
            e.printStackTrace();
        }
        return hashtable;
    }
    
    /**
     * Returns the field ID of the first layout field, in the container's enumeration order, that
     * has an attribute whose LDAP name equals ldapName ignoring case, or null when no field
     * matches.
     */
    public static Long getMathcingField(String ldapName, FcFormDataContainer toClientData) {
        Long fieldId = null;
        Enumeration<FcLayoutField> elements = toClientData.elements();
        while(elements.hasMoreElements()) {
            FcLayoutField fcLayoutField = elements.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            for(FcAttributes fcAttribute : fcAttributesList) {
               if(ldapName.equalsIgnoreCase(fcAttribute.getAttribLdapName())) {
                   return fcLayoutField.getFieldId();
               }
            }
        }
        return fieldId;
    }
    
    /**
     * Collects the LDAP attribute names used by the formats of the form's fields, in field order;
     * names are appended here with no duplicate check.
     */
    public static ArrayList getNamingFormatLdapNames(FcFormDataContainer fcFormDataContainer) {
        ArrayList ldapNamesArray = new ArrayList();
        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while ( e.hasMoreElements() ) {
                FcLayoutField fcLayoutField = e.nextElement();
                String format = "";
                //For naming format
                if(fcLayoutField.getComponentId().intValue() == 9) {
                    FcNamingFormat fcNamingFormat = (FcNamingFormat)fcLayoutField.getIComponent();
                    format = fcNamingFormat.getFormatValue();
                    if(format.equals("")) {
                        ldapNamesArray.addAll(getAdvancedNamingFormatLdapNames(fcNamingFormat.getFormatId()));
                    }
                }
                //For logon name
                else if(fcLayoutField.getComponentId().intValue() == 24) {
                    FcLogonName fcLogonName = (FcLogonName)fcLayoutField.getIComponent();
                    format = fcLogonName.getFormatValue();
                    if(format.equals("")) {
                        ldapNamesArray.addAll(getAdvancedNamingFormatLdapNames(fcLogonName.getFormatId()));
                    }
                } 
                //For pre windows logon name
                else if(fcLayoutField.getComponentId().intValue() == 25) {
                    FcSamAccountName fcSamAccountName = (FcSamAccountName)fcLayoutField.getIComponent();
                    format = fcSamAccountName.getFormatValue();
                    if(format.equals("")) {
                        ldapNamesArray.addAll(getAdvancedNamingFormatLdapNames(fcSamAccountName.getFormatId()));
                    }
                }
                //For password
                else if(fcLayoutField.getComponentId().intValue() == 32) {
                    FcPassword fcPassword = (FcPassword)fcLayoutField.getIComponent();
                    Long formatId = fcPassword.getRandomPwdFormatId();
                    // -1L means no random password format is set, and format stays empty. For an
                    // ADVANCED format the involved attributes are added first, then the value
                    // string is also parsed.
                    if(!formatId.equals(-1L)) {
                        String formatType = AdvancedFormatUtil.getFormatType(formatId);
                        if (formatType.equalsIgnoreCase("ADVANCED")){
                            ldapNamesArray.addAll(FcExecuteNamingFormat.getInvolvedLDAPAttributes(formatId));
                        }
                        format = fcPassword.getRandomPwdFormatValue();
                    }
                }
                // Runs for every field; format is still the empty string for component IDs not
                // handled above.
                FormatUtil.parseLdapNames(format, ldapNamesArray);
            }
        }
        catch(Exception ex) {
            // An exception stops the walk, and the names collected from earlier fields are still
            // returned.
            ex.printStackTrace();
        }
        return ldapNamesArray;
    }
    
    /**
     * Returns LDAP names for an ADVANCED format only: each stored format string for the ID is
     * parsed, then the attributes FcExecuteNamingFormat reports are appended. -1L or any other
     * format type gives an empty list. A null ID also gives an empty list, because the
     * NullPointerException from equals is caught. Any other exception leaves the list partly
     * filled.
     */
    public static ArrayList getAdvancedNamingFormatLdapNames(Long formatId) {
        ArrayList ldapNamesArray = new ArrayList();
        try {
            if(!formatId.equals(-1L)) {
                String formatType = AdvancedFormatUtil.getFormatType(formatId);
                if (formatType.equalsIgnoreCase("ADVANCED")){
                    ArrayList<String> formatList = FormatUtil.getAllFormatsForId(formatId);
                    for (String format : formatList) {
                        FormatUtil.parseLdapNames(format, ldapNamesArray);
                    }
                    ldapNamesArray.addAll(FcExecuteNamingFormat.getInvolvedLDAPAttributes(formatId));
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return ldapNamesArray;
    }
}
