/*
 * Serves the CSV import popup, choosing its work per request from the operation key in the input
 * parameters. For getCSVUserList it reads the stored values of one naming attribute for a
 * user-creation batch and returns them as unchecked entries. For getObjectDetails it looks the
 * selected values up in the directory in batches, checks whether the logged-in user may act on
 * each object found, and splits the results into a valid list of object details and an invalid
 * list of values. fillTableDataModel stores the request in popupReqParams before either helper
 * runs, and both helpers read the login id and role data from it.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.CSVImportDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVImportDataSource implements FillDataModel {

    /**
     * Set by init or fillTableDataModel. Both public helpers dereference it, so calling them
     * before it is set throws a NullPointerException, which their catch turns into an empty
     * result.
     */
    protected PopupReqParams popupReqParams = null;

    public CSVImportDataSource() {
    }

    public void init(PopupReqParams prp) {
        this.popupReqParams = prp;
    }

    public void fillTableDataModel(PopupReqParams prp, DataModel dataModel) {
        CSVImportDataModel csvImportDataModel = (CSVImportDataModel) dataModel;
        this.popupReqParams = prp;
        try{
            prp.getRb();
            JSONObject inputParamsMap = prp.getInputParamsMap();
            String operation = "";
            // With no operation key, or an operation other than the two below, the data model is
            // left untouched.
            if(inputParamsMap.has("operation")){
                operation = inputParamsMap.getString("operation");
                JSONObject result = new JSONObject();
                if(operation.equalsIgnoreCase("getCSVUserList")){
                    result = getCSVUserList(inputParamsMap);
                    csvImportDataModel.setCSVImportData(result);
                }
                else if(operation.equalsIgnoreCase("getObjectDetails")){
                    // getObjectDetails returns both lists only when values and a domain are given.
                    // Otherwise getJSONArray throws here, and the catch leaves the model without
                    // data.
                    JSONObject data = getObjectDetails(inputParamsMap);
                    result.put("invalidList", data.getJSONArray("invalidList"));
                    csvImportDataModel.setCSVImportData(result);
                    csvImportDataModel.setTableData(data.getJSONArray("validList"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public void fillTreeDataModel(PopupReqParams prp, DataModel dataModel) {
    }

    public void fillAddRemoveDataModel(PopupReqParams prp, DataModel dataModel) {

    }

    public void fillSearchDataModel(PopupReqParams prp, DataModel dataModel) {
    }

    /**
     * Reads the stored values of one naming attribute for a user-creation batch in two queries.
     * The first maps keyLdapName to its column in the attribute table among ADSMAUNamingAttributes
     * entries. The second reads that column plus USER_INDEX for every user row with the batch's
     * USER_CREATION_ID. Each row becomes an entry with USER_INDEX, VALUE and CHECKED false in
     * CSVUserList, and isDataAvailable is true only when at least one row was found.
     */
    public JSONObject getCSVUserList(JSONObject inputParamsMap){
        JSONObject result = new JSONObject();
        try{
            this.popupReqParams.getLoginId();
            String userCreationID = inputParamsMap.get("userCreationID").toString();
            String keyLdapName = inputParamsMap.getString("keyLdapName");
            boolean dataAvailable = false;
            JSONArray jsonArray = new JSONArray();
            DataObject dataObject;
            Row row;
            SelectQuery sq = new SelectQueryImpl(Table.getTable(AddUserHandler.ATTRIB_TABLE));
            Criteria crit = new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_LDAP_NAME"), keyLdapName, 0);
            crit = crit.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "AU_TABLE_NAME"), "ADSMAUNamingAttributes", 0));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"));
            dataObject = CommonUtil.getPersistence().get(sq);
            if(!dataObject.isEmpty()){
                row = dataObject.getFirstRow(AddUserHandler.ATTRIB_TABLE);
                if(row != null){
                    String atribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
                    sq = new SelectQueryImpl(Table.getTable(AddUserHandler.USER_ATTRIBUTE_TABLE));
                    // The column name comes from the first query, so the user table is read
                    // through whichever column the attribute is mapped to.
                    sq.addSelectColumn(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, atribColumnName));
                    sq.addSelectColumn(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, "USER_INDEX"));
                    crit = new Criteria(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"), userCreationID, 0);
                    sq.setCriteria(crit);
                    dataObject = CommonUtil.getPersistence().get(sq);
                    Iterator it = dataObject.getRows(AddUserHandler.USER_ATTRIBUTE_TABLE);
                    while(it.hasNext()){
                        row = (Row)it.next();
                        jsonArray.put(new JSONObject().put("USER_INDEX",(Object)row.get("USER_INDEX")).put("VALUE", (String)row.get(atribColumnName)).put("CHECKED", false));
                        dataAvailable = true;
                    }
                }
            }
            // If the attribute has no mapping, or the batch has no rows, only isDataAvailable
            // false is returned.
            if(dataAvailable && jsonArray.length() > 0){
                result.put("isDataAvailable", true);
                result.put("CSVUserList", jsonArray);
            }
            else{
                result.put("isDataAvailable", false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Expects keyLdapName, selectedValues as a JSON array string, domainName and isWorkflowMode in
     * the input. Values are deduplicated, looked up in batches, matched back case-insensitively by
     * their keyLdapName attribute, and then authorized. validList gets one details object per
     * distinct authorized distinguished name. invalidList gets every value that was not found, not
     * authorized, or, for DN keys, outside the domain's naming context.
     */
    public JSONObject getObjectDetails(JSONObject inputParamsMap){
        JSONObject result = new JSONObject();
        try{
            Long loginId = this.popupReqParams.getLoginId();
            String keyLdapName = inputParamsMap.getString("keyLdapName");
            String selectedValues = inputParamsMap.getString("selectedValues");
            String domainName = inputParamsMap.getString("domainName");
            // Reading through toString accepts both a boolean and a string; only a
            // case-insensitive "true" counts as true, and a missing key throws into the catch
            // below.
            Boolean isWorkflowMode = Boolean.valueOf(inputParamsMap.get("isWorkflowMode").toString());
            if(selectedValues != null && !selectedValues.isEmpty() && domainName != null && !domainName.isEmpty()){
                ArrayList duplicateCheckList = new ArrayList();
                Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                JSONArray selectedValuesJSON = new JSONArray(selectedValues);
                ArrayList<String> notExistsList   = new ArrayList<String>();

                JSONArray validList = new JSONArray();

                // valueList holds the current batch as entered, and lowerCaseValueList holds the
                // same values lowercased at the same indexes. dataIndex is the last used index, so
                // both lists must always be added to and removed from together.
                ArrayList valueList = new ArrayList();
                ArrayList lowerCaseValueList = new ArrayList();
                int dataIndex = -1;
                Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                String searchString = "";
                boolean isExcludeChildOu = false;
                ArrayList containerList = new ArrayList();
                /*
                 * Get authorized containerList for the domain
                 */
                if( isWorkflowMode){
                    containerList = WFRequesterUtil.getOUListDN(domainName, loginId);
                    isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                }
                else{
                    if(!isOUDelegation){
                        containerList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
                        isExcludeChildOu = HelpdeskUtil.isExcludeChildOuForTech(domainName, loginId);
                    }
                }
                // isHDTAuthorized is given containers keyed by domain name, so this domain's
                // single list is wrapped here.
                Hashtable domainOUList = new Hashtable();
                domainOUList.put(domainName, containerList);

                Hashtable groupOUMap  = new Hashtable();
                // With delegation on, the include and exclude group OU lists are built from the
                // request's role action and auth object.
                if(isOUDelegation){
                    groupOUMap =  HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName,this.popupReqParams.getRoleActionId(),isOUDelegation,this.popupReqParams.getAuthObject());
                } else{
                    groupOUMap =  HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName);
                }
                ArrayList includeGroupOuList = (ArrayList)groupOUMap.get("INCLUDED_GROUPOU");
                ArrayList excludeGroupOuList = (ArrayList)groupOUMap.get("EXCLUDED_GROUPOU");

                for (int index = 0; index < selectedValuesJSON.length(); index++) {
                    String value = (String) selectedValuesJSON.get(index);
                    // For DN keys, a value outside the domain's default naming context is rejected
                    // without a lookup. Deduplication here is case-sensitive and applies only
                    // within the current batch; duplicates across batches are caught later by
                    // duplicateCheckList on the DN.
                    if(keyLdapName.equalsIgnoreCase("distinguishedName")
                            || keyLdapName.equalsIgnoreCase("dn")){
                        if(DirectoryObjectUtil.isDomainObjectDN(defaultNamingContext,value)) {
                            if(!valueList.contains(value)){
                                valueList.add(++dataIndex,value);
                                lowerCaseValueList.add(dataIndex,value.toLowerCase());
                            }
                        }
                        else {
                            notExistsList.add(value);
                        }
                    }
                    else {
                        if(!valueList.contains(value)){
                            valueList.add(++dataIndex,value);
                            lowerCaseValueList.add(dataIndex,value.toLowerCase());
                        }
                    }
                    // Look the collected values up in the directory in batches
                    if (valueList.size() > 0 && ( index != 0 && index % 15 == 0 || index+1 == selectedValuesJSON.length())) {
                        searchString = this.getSearchString(valueList, keyLdapName,"security","global",false);
                        ArrayList attributeList = new ArrayList();
                        attributeList.add("name");
                        attributeList.add("distinguishedName");
                        attributeList.add("objectClass");
                        attributeList.add("sAMAccountName");
                        attributeList.add("objectSid");

                        // The key attribute is requested too, so each result can be matched back
                        // to the value that was entered.
                        attributeList.add(keyLdapName);
                        ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);
                        Properties p;
                        if (list != null && list.size() != 0) {
                            for (int i = 0; i < list.size(); i++) {
                                p = (Properties) list.get(i);
                                // value now holds the directory's own spelling of the key, and
                                // that spelling is what goes to invalidList if the object is not
                                // authorized.
                                value = getValue(p,keyLdapName);
                                int valueIndex;
                                // Matching is case-insensitive. A result whose key is not in this
                                // batch, or whose key was already matched, gives -1 and is
                                // ignored.
                                valueIndex = lowerCaseValueList.indexOf(value.toLowerCase());
                                if(valueIndex !=-1){
                                    try{
                                        // Removing the match from both lists keeps their indexes
                                        // aligned and leaves only unmatched values behind for
                                        // invalidList.
                                        lowerCaseValueList.remove(valueIndex);
                                        valueList.remove(valueIndex);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        continue;
                                    }
                                    String dn = getValue(p,"distinguishedName");
                                    String objectClass = getValue(p,"objectClass");
                                    boolean isAuthorized = false;
                                    // With OU delegation outside workflow, groups are checked
                                    // against the include and exclude group OU lists and the
                                    // delegated OU map for the role action. Other objects are
                                    // checked against the role action directly. Otherwise the DN
                                    // must fall within the authorized containers, honouring the
                                    // child-OU exclusion flag.
                                    if(isOUDelegation && !isWorkflowMode){
                                        if (objectClass != null && objectClass.equalsIgnoreCase("group")) {
                                            HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, this.popupReqParams.getRoleActionId(), this.popupReqParams.getAuthObject());
                                            isAuthorized = HelpdeskUtil.isAuthorizedGroup(includeGroupOuList, excludeGroupOuList, ouMap , loginId, dn);
                                        }
                                        else{
                                            isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, domainName, this.popupReqParams.getRoleActionId(),this.popupReqParams.getAuthObject(), false);
                                        }
                                    }
                                    else{
                                        isAuthorized = FcLayoutAuth.isHDTAuthorized(dn,domainOUList,domainName, isExcludeChildOu);
                                    }
                                    if (isAuthorized) {
                                        // Different entered values can resolve to the same object,
                                        // so lowercased DNs that were already added are skipped
                                        // across all batches.
                                        if(!duplicateCheckList.contains(dn.toLowerCase())){
                                            JSONObject details = new JSONObject();
                                            details.put("distinguishedName", dn);
                                            details.put("name", getValue(p,"name"));
                                            details.put("objectSid", getValue(p,"objectSid"));
                                            details.put("isChecked", true);
                                            // Adds the key attribute unless it is one of the keys
                                            // already set above, such as distinguishedName, name
                                            // or objectSid.
                                            if(!details.has(keyLdapName)){
                                                details.put(keyLdapName, getValue(p,keyLdapName));
                                            }
                                            validList.put(details);
                                            duplicateCheckList.add(dn.toLowerCase());
                                        }
                                    } else {
                                        notExistsList.add(value);
                                    }
                                }
                            }
                            // Values still in the batch after every result was matched were not
                            // found in the directory.
                            if (valueList.size() > 0) {
                                notExistsList.addAll(valueList);
                            }
                        } else {
                            notExistsList.addAll(valueList);
                        }
                        // Fresh lists and a dataIndex of -1 start the next batch.
                        valueList  = new ArrayList();
                        lowerCaseValueList = new ArrayList();
                        dataIndex = -1;
                    }
                }
                result.put("validList", validList);
                result.put("invalidList",new JSONArray(notExistsList));
            }
            else{
                // With no values or no domain, only this flag is returned, without validList or
                // invalidList.
                result.put("isDataAvailabe", false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Directory attributes arrive as lists of values, and this returns the last one. The key must
     * be present with at least one value, or an exception is thrown.
     */
    private String getValue(Properties p, String key){
        ArrayList list = (ArrayList)p.get(key);
        return (String)list.get(list.size() - 1);
    }

    /**
     * Builds an LDAP filter matching users or groups whose ldapname attribute equals any value in
     * the batch, with the attribute name and each value passed through
     * CommonUtil.escapeSpecialCharacters. For sAMAccountName with values a and b, when escaping
     * leaves them unchanged, the result is (& (|(&(objectCategory=person)(objectClass=user))
     * (objectcategory=group))(|(sAMAccountName=a)(sAMAccountName=b)) ).
     */
    private String getSearchString(ArrayList valueList,String ldapname,String groupType,String groupScope,boolean isCrossDomain)  {
        String searchString = "(&(objectCategory=person)(objectClass=user)) ";
        String groupSearchString = "(objectcategory=group)";
        String s = "(|";
        for(int i = 0;i<valueList.size();i++) {
            s = s +  "("+CommonUtil.escapeSpecialCharacters(ldapname)+"=" + CommonUtil.escapeSpecialCharacters((String)valueList.get(i)) + ")";
        }
        s = s + ")";
        searchString = "(|" + searchString + groupSearchString + ")";
        searchString = "(& " + searchString + s + " )";
        return searchString;
    }

}
