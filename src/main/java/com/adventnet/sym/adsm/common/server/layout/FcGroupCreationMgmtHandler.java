/*
 * Supplies group-creation handling through a single lazily built instance tied to the
 * group-creation template category. It adds domain and account-name keys to the inherited LDAP
 * value properties. initSubTabRestrictedFields fills the inherited subTabRestrictedFieldsObj as
 * {optionTabType: [{subTabType: [fieldIds]}, ...]}. The three field queries scan that map against
 * a selection object that maps each subTabType to a boolean, built by either
 * getSelectedSubTabDetails overload or merged by getFinalizedSelectedSubTabDetails. Most methods
 * catch and print exceptions, returning whatever they had built so far.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To handle the mgmt related functions for group creation such as auto selection of options based on
 * the input.
 *
 */
public class FcGroupCreationMgmtHandler extends FcGroupMgmtHandler {

    private void FcGroupCreationMgmtHandler () {

    }

    private static FcGroupCreationMgmtHandler fcGroupCreationMgmtHandler = null;


    /**
     * The whole check-and-initialize runs under the class lock, so the instance is created once,
     * and later callers, taking the same lock, never receive it before both init calls have
     * finished.
     */
    public static FcGroupCreationMgmtHandler getInstance () {
        synchronized( FcGroupCreationMgmtHandler.class )
        {
            if( fcGroupCreationMgmtHandler == null ) {
                fcGroupCreationMgmtHandler = new FcGroupCreationMgmtHandler();
                // Must be set before the init calls, because initSubTabRestrictedFields loads the
                // tab list for templateCategoryId.
                fcGroupCreationMgmtHandler.templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
                fcGroupCreationMgmtHandler.initDataObjForFieldsToAttributes();
                fcGroupCreationMgmtHandler.initSubTabRestrictedFields();
            }
        }
        return fcGroupCreationMgmtHandler;
    }

    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
        Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
        try{
            // domainDNSName from prop wins, and domainName is used only when it is absent: prop
            // {domainName=corp} yields domainDNSName=corp. With a null prop no domain key is
            // added.
            if(prop != null){
                if(prop.get("domainDNSName") != null){
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
                } else if(prop.get("domainName") != null){
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
                }
            }
            // A present sAMAccountName is copied into userName, username, LogonName and logonName,
            // so a lookup under either casing of either key finds the account name.
            if(ldapVsValue.get("sAMAccountName") != null){
                ldapVsValue.setProperty("userName", ldapVsValue.getProperty("sAMAccountName"));
                ldapVsValue.setProperty("username", ldapVsValue.getProperty("sAMAccountName"));
                ldapVsValue.setProperty("LogonName", ldapVsValue.getProperty("sAMAccountName"));
                ldapVsValue.setProperty("logonName", ldapVsValue.getProperty("sAMAccountName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ldapVsValue;
    }

    @Override
    public JSONObject getFinalizedSelectedSubTabDetails(JSONObject templateSelectedSubTabDetails, JSONObject userSelectedSubTabDetails) {
        JSONObject finalizedSelectedSubTabDetails = new JSONObject();
        try {
            boolean userMailEnabled = userSelectedSubTabDetails.getBoolean("mailEnabled");
            boolean templateMailEnabled = templateSelectedSubTabDetails.getBoolean("mailEnabled");
            if(userMailEnabled) {
                finalizedSelectedSubTabDetails.put("mailEnabled", userMailEnabled);
                finalizedSelectedSubTabDetails.put("noMail", false);
            } else if(templateMailEnabled) {
                finalizedSelectedSubTabDetails.put("mailEnabled", templateMailEnabled);
                finalizedSelectedSubTabDetails.put("noMail", false);
            } else {
                finalizedSelectedSubTabDetails.put("mailEnabled", false);
                finalizedSelectedSubTabDetails.put("mailbox", false);
                finalizedSelectedSubTabDetails.put("noMail", true);
            }
            finalizedSelectedSubTabDetails.put("noLcs", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalizedSelectedSubTabDetails;
    }

    // Sub tab types, indexed by the position of the sub tab within its option tab
    public static String[] exchangeSubTabTypes = {"noMail", "mailEnabled"};
    public static String[] lcsSubTabTypes =  {};

    /**
     * Walks tabs, sub tab groups, sub tabs, field groups and fields, recording each option group's
     * sub tabs in order. An exchange group with two sub tabs becomes exchange: [{noMail: [ids of
     * sub tab 0]}, {mailEnabled: [ids of sub tab 1]}]. An exception stops the walk, keeping the
     * groups recorded so far.
     */
    public void initSubTabRestrictedFields() {
        try {
            Locale locale = I18NUtil.getServerLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
            ArrayList tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb, null);
            for(int i=0;i<tabList.size();i++) {
                FcTab fcTab = (FcTab)tabList.get(i);
                for(int j=0;j<fcTab.fcSubTabGroupList.size();j++) {
                    FcSubTabGroup fcSubTabGroup = (FcSubTabGroup)fcTab.fcSubTabGroupList.get(j);
                    if(fcSubTabGroup.isOptionTab) {
                        String optionTabType = fcSubTabGroup.optionTabType;
                        JSONArray subTabsArr = new JSONArray();
                        for(int k=0;k<fcSubTabGroup.fcSubTabList.size();k++) {
                            FcSubTab fcSubTab = (FcSubTab)fcSubTabGroup.fcSubTabList.get(k);
                            JSONObject subTabObj = new JSONObject();
                            String subTabType = "";
                            // The type is picked by position k, so exchangeSubTabTypes needs an
                            // entry for every exchange sub tab. A k past its end throws and ends
                            // initialization in the catch.
                            if(optionTabType.equals("exchange")) {
                                subTabType = exchangeSubTabTypes[k];
                            } else if(optionTabType.equals("lcsocs")) {
                                subTabType = lcsSubTabTypes[k];
                            }
                            JSONArray fieldIdsArr = new JSONArray();
                            for(int l=0;l<fcSubTab.fcFieldGroupList.size();l++) {
                                FcFieldGroups fcFieldGroups = (FcFieldGroups)fcSubTab.fcFieldGroupList.get(l);
                                for(int m=0;m<fcFieldGroups.fcFieldsList.size();m++) {
                                    FcFields fcFields = (FcFields)fcFieldGroups.fcFieldsList.get(m);
                                    fieldIdsArr.put(fcFields.fieldId);
                                }
                            }
                            subTabObj.put(subTabType, fieldIdsArr);
                            subTabsArr.put(subTabObj);
                        }
                        // JSONObject.put replaces an existing key, so if two option groups share a
                        // type, only the last one's sub tabs remain.
                        subTabRestrictedFieldsObj.put(optionTabType, subTabsArr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop) {
        JSONObject selectedSubTabDetails = new JSONObject();
        try {
            Properties ldapVsValueProps = getLdapVsValues(fcFormDataContainer, prop);
            boolean isMailEnabled = false, isMailBoxEnabled = false;
            if (ldapVsValueProps.get("msExchHomeServerName") != null && !ldapVsValueProps.get("msExchHomeServerName").equals("")) {
                isMailBoxEnabled=true;
            } else if (ldapVsValueProps.get("msExchAdminGroup") != null && !ldapVsValueProps.get("msExchAdminGroup").equals("")) {
                isMailEnabled=true;
            }
            if(isMailBoxEnabled || isMailEnabled){
                selectedSubTabDetails.put("noMail",false);
            }else{
                selectedSubTabDetails.put("noMail",true);
            }
            selectedSubTabDetails.put("mailbox", isMailBoxEnabled);
            selectedSubTabDetails.put("mailEnabled", isMailEnabled);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return selectedSubTabDetails;
    }

    @Override
    public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues) {
        Locale locale = I18NUtil.getServerLocale();
        JSONObject selectedSubTabDetails = null;
        if(appendDefaultValues) {
            selectedSubTabDetails = FcDefaultLayout.getInstance().getDefaultSubTabSelection(fcLayout.getTemplateCategoryId(), locale);
        } else {
            selectedSubTabDetails = new JSONObject();
        }
        try {
            ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
            int tabCount = fcLayoutTabList.size();
            for(int ind1=0;ind1<tabCount;ind1++) {
                ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTabList.get(ind1).getFcLayoutSubTabGroupList();
                int subTabGroupCount = fcLayoutSubTabGroupList.size();
                for(int ind2=0;ind2<subTabGroupCount;ind2++) {
                    FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);
                    if(fcLayoutSubTabGroup.getIsOptionTab()) {
                        ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                        int subTabCount = fcLayoutSubTabList.size();
                        for(int ind3=0;ind3<subTabCount;ind3++) {
                            FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);
                            String subTabType = fcLayoutSubTab.getSubTabType();
                            if(selectedSubTabDetails.has(subTabType)) {
                                selectedSubTabDetails.remove(subTabType);
                            }
                            selectedSubTabDetails.put(fcLayoutSubTab.getSubTabType(), fcLayoutSubTab.getIsDefaultSelectedSubTab());
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return selectedSubTabDetails;
    }

    @Override
    public boolean isSubTabRestrictedField(Long fieldId) {
        try {
            Iterator it = subTabRestrictedFieldsObj.keys();
            while(it.hasNext()) {
                String optionTabType = (String)it.next();
                JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
                for(int i=0;i<subTabsArr.length();i++) {
                    JSONObject subTabObj = subTabsArr.getJSONObject(i);
                    Iterator fieldsIte = subTabObj.keys();
                    while(fieldsIte.hasNext()) {
                        String subTabType = (String)fieldsIte.next();
                        JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
                        for(int j=0;j<fieldsArr.length();j++) {
                            Long id = fieldsArr.getLong(j);
                            // compareTo compares numeric values, not Long identity. A null fieldId
                            // throws here and ends as false in the catch.
                            if(id.compareTo(fieldId) == 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAvailableUnderSelectedSubTab(Long fieldId, JSONObject selectedSubTabDetails) {
        try {
            Iterator it = subTabRestrictedFieldsObj.keys();
            while(it.hasNext()) {
                String optionTabType = (String)it.next();
                JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
                for(int i=0;i<subTabsArr.length();i++) {
                    JSONObject subTabObj = subTabsArr.getJSONObject(i);
                    Iterator fieldsIte = subTabObj.keys();
                    while(fieldsIte.hasNext()) {
                        String subTabType = (String)fieldsIte.next();
                        JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
                        for(int j=0;j<fieldsArr.length();j++) {
                            Long id = fieldsArr.getLong(j);
                            if(id.compareTo(fieldId) == 0) {
                                boolean isSelected = selectedSubTabDetails.getBoolean(subTabType);
                                return isSelected;
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails) {
        ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
        try {
            Iterator it = subTabRestrictedFieldsObj.keys();
            while(it.hasNext()) {
                String optionTabType = (String)it.next();
                JSONArray subTabsArr = subTabRestrictedFieldsObj.getJSONArray(optionTabType);
                for(int i=0;i<subTabsArr.length();i++) {
                    JSONObject subTabObj = subTabsArr.getJSONObject(i);
                    Iterator fieldsIte = subTabObj.keys();
                    while(fieldsIte.hasNext()) {
                        String subTabType = (String)fieldsIte.next();
                        if(selectedSubTabDetails.has(subTabType) && !selectedSubTabDetails.getBoolean(subTabType)) {
                            JSONArray fieldsArr = subTabObj.getJSONArray(subTabType);
                            for(int j=0;j<fieldsArr.length();j++) {
                                Long fieldId = fieldsArr.getLong(j);
                                if(fcFormDataContainer.containsKey(fieldId)) {
                                    FcLayoutField field = fcFormDataContainer.remove(fieldId);
                                    list.add(field);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
