package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {

    public static Long DEFAULT_LOGIN_ID = 0L;

    /**
     * Every listed template category maps to the same table name. Any other id returns null, and a
     * null id throws NullPointerException.
     */
    public static String getSingleValueTableName(Long templateCategoryId) {
        String TABLE_NAME=null;

        if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        }

        return TABLE_NAME;
    }

    public static String getFcBulkCustomAttrTableName(Long templateCategoryId) {
        String TABLE_NAME=null;
        // The category id is ignored; every category uses the same custom-attribute table.
        TABLE_NAME = "FcBulkUserCustomAttrVals";

        return TABLE_NAME;
    }

    public static String getContainerFieldValue(Long layoutId, AdventNetResourceBundle rb) {
        return getContainerFieldValue(layoutId, null, rb);
    }

    /**
     * Returns "" when the layout has no select-container field or when anything fails. Failures
     * are printed, not rethrown.
     */
    public static String getContainerFieldValue(Long layoutId, String domainName, AdventNetResourceBundle rb) {
        try {
            FcLayoutField containerField = getContainerField(layoutId, domainName, rb);

            if(containerField == null)  return "";

            // The container field's component is assumed to be an FcSelectContainer; any other
            // type fails the cast and ends in the "" fallback.
            return ((FcSelectContainer)containerField.getIComponent()).getDn();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static FcLayoutField getContainerField(Long layoutId, AdventNetResourceBundle rb) {
        return getContainerField(layoutId, null, rb);
    }

    public static FcLayoutField getContainerField(Long layoutId, String domainName, AdventNetResourceBundle rb) {
        FcLayout fcLayout = null;

        // A null domainName builds the layout without a domain, so both overloads above share this
        // path.
        if(domainName != null) {
            fcLayout = new FcLayout(layoutId, rb, domainName);
        }else {
            fcLayout = new FcLayout(layoutId, rb);
        }

        return (FcLayoutField)getContainerField(fcLayout, rb);
    }

    /**
     * Walks tabs, sub-tab groups, sub-tabs, field groups and fields in list order, and returns the
     * first select-container match. Null lists at any level are not guarded here.
     */
    public static FcLayoutField getContainerField(FcLayout fcLayout, AdventNetResourceBundle rb) {
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();

        for(int i=0;i<fcLayoutTabList.size();i++) {
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);

            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for(int j=0;j<fcLayoutSubTabGroupList.size();j++) {
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);

                ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                for(int k=0;k<fcLayoutSubTabList.size();k++) {
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(k);

                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                     for(int l=0;l<fcLayoutFieldGroupList.size();l++) {
                        FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(l);

                        ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
                        for(int m=0;m<fcLayoutFieldsList.size();m++) {
                           FcLayoutField fcLayoutField = fcLayoutFieldsList.get(m);

                           // component id of the select-container field
                           if(fcLayoutField.getComponentId().intValue() == 7) {
                            return fcLayoutField;
                           }
                       }
                    }
                }
            }
        }
        return null;
    }

    public static FcLayoutField getLayoutField(FcLayout fcLayout, Long layoutComponentId) {
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for (FcLayoutTab fcLayoutTab : fcLayoutTabList) {
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupsList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupsList) {
                ArrayList<FcLayoutSubTab> fcLayoutSubTabsList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                for (FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabsList) {
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    for (FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList) {
                        ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
                        // Field groups without fields are skipped, so a null fields list is
                        // tolerated only at this level.
                        if(fcLayoutFieldsList == null || fcLayoutFieldsList.size() <= 0) {
                            continue;
                        }
                        for (int i=0;i<fcLayoutFieldsList.size();i++) {
                            FcLayoutField fcLayoutField = fcLayoutFieldsList.get(i);
                            // Ids are compared as int values, so Long ids beyond int range could
                            // collide after truncation.
                            if(fcLayoutField.getComponentId().intValue() == layoutComponentId.intValue())  return fcLayoutField;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String[] getMultiValuesFromCSV(String str) {
        // Splits on ';' only when it is not preceded by a backslash, and the backslash is kept in
        // the value. For example, "a;b\;c;;d" gives "a", "b\;c", "d". Empty pieces are dropped
        // before trimming, so a piece of only spaces becomes an empty entry. A null str throws.
        String[] multiValuesArray = str.split("(?<!\\\\);");
        List<String> list = new ArrayList<>();
        for (String s : multiValuesArray) {
           if(s!=null && s.length() > 0) {
             list.add(s.trim());
           }
        }
        multiValuesArray = list.toArray(new String[list.size()]);

        return multiValuesArray;
    }

    public static ArrayList<String> getMultiValueListFromCSV(String str) {
        // Uses the same split and filtering as getMultiValuesFromCSV, but returns a mutable list
        // instead of an array.
        String[] multiValuesArray = str.split("(?<!\\\\);");
        ArrayList<String> list = new ArrayList<>();
        for (String s : multiValuesArray) {
           if(s!=null && s.length() > 0) {
             list.add(s.trim());
           }
        }
        return list;
    }

    public static String getDisplayNameFromDN(String dn) {

        // Looks the DN up in group details, then mailbox objects, then mailbox stores, then remote
        // domains. It stops at the first non-blank name; if none matches, the result is "" or
        // null.
        String displayName = getGroupDisplayName("ADSMGroupGeneralDetails","GROUP_NAME", dn);
        if ((displayName == null) || (displayName.trim().length()==0)) {
            displayName = getGroupDisplayName("ADSMMailBoxObjects","NAME", dn);
        }
         if ((displayName == null) || (displayName.trim().length()==0)) {
            displayName = getGroupDisplayName("ADSMMailBoxStores","STORE_NAME","STORE_DISTINGUISHED_NAME", dn);
        }
        if ((displayName == null) || (displayName.trim().length()==0)) {
            displayName = getGroupDisplayName("ADSMRemoteDomains","NAME","REMOTE_DOMAIN_NAME", dn);
        }
        return displayName;
    }

    public static String getGroupDisplayName(String tableName, String columnName, String dn){

            String displayName = "";
            try{
                // The DN is trimmed before matching. A null dn or a failed query is caught and
                // yields "".
                Criteria criteria = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),dn.trim(),0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName,criteria);
                if((dataObject!=null) && (!dataObject.isEmpty())){
                    // Only the first matching row is read.
                    Row row = dataObject.getRow(tableName);
                    displayName = (String)row.get(columnName);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
       return displayName;
    }

     public static String getGroupDisplayName(String tableName, String rColumn, String iColumn, String dn){

            String displayName = "";
            try{
                // Same lookup as above, except the match column (iColumn) and the returned column
                // (rColumn) are chosen by the caller.
                Criteria criteria = new Criteria(Column.getColumn(tableName,iColumn),dn.trim(),0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName,criteria);
                if((dataObject!=null) && (!dataObject.isEmpty())){
                    Row row = dataObject.getRow(tableName);
                    displayName = (String)row.get(rColumn);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
       return displayName;
    }

    public static boolean getIsADDomain(String domainName) {

        ArrayList domainList = DomainUtil.getDomainList();
        Properties domainProp = null;
        String domain;
        for (int i = 0; i<domainList.size(); i++){
            domainProp      = (Properties)domainList.get(i);
            // Matching ignores case. A domain entry without DOMAIN_NAME throws
            // NullPointerException here.
            domain = (String)domainProp.get("DOMAIN_NAME");
            if(domain.equalsIgnoreCase(domainName)){
                return true;
            }
        }
        return false;
    }

    public static ArrayList getValuesFromTable(String[] tableName, String[] requiredColumn, String criteriaColumn, ArrayList searchList) {
         return getValuesFromTable(tableName, requiredColumn, criteriaColumn, searchList, false);
    }

    public static ArrayList getValuesFromTable(String[] tableName, String[] requiredColumn, String criteriaColumn, ArrayList searchList, boolean checkIsDeleted) {
        return getValuesFromTable(tableName, requiredColumn, criteriaColumn, searchList, checkIsDeleted, true );

    }

    public static ArrayList getValuesFromTable(String[] tableName, String[] requiredColumn, String criteriaColumn, ArrayList searchList, boolean checkIsDeleted, boolean escapeHTML) {
        ArrayList resultList = new ArrayList();
     try{
            
            // If the search list converts to null, no query runs and an empty list is returned.
            String[] searchArray = StrUtil.getStringArray(searchList);
            if(searchArray != null){
                for(int m=0;m<tableName.length;m++){
                    Criteria criteria = null;
                    // O365Groups keeps the object id under GROUP_ID, so the criteria column is
                    // swapped for that table only.
                    if (criteriaColumn.equals("OBJECT_ID") && tableName[m].equals("O365Groups")) {
                         criteria = new Criteria(Column.getColumn(tableName[m], "GROUP_ID"), searchArray, 8);
                    } else {
                        criteria = new Criteria(Column.getColumn(tableName[m], criteriaColumn), searchArray, 8);
                    }

                    // O365 tables filter IS_DELETED against boolean false; all other tables filter
                    // it against the integer 1.
                    if(checkIsDeleted){
                        if(!tableName[m].equals("O365Users") && !tableName[m].equals("O365Groups") && !tableName[m].equals("O365Contacts")){
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName[m], "IS_DELETED"), 1, 0));
                        } else {
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName[m], "IS_DELETED"), false, 0));
                        }
                    }
                    // Rows from every table are appended to one result list in table order. An
                    // exception stops the loop, and the rows gathered so far are still returned.
                    DataObject dataObject = CommonUtil.getPersistence().get(tableName[m], criteria);
                    Iterator it = dataObject.getRows(tableName[m]);
                    while( it.hasNext() ){
                        Row r = (Row)it.next();
                        Properties p = new Properties();
                        for(int i=0; i< requiredColumn.length; i++){
                            String s = (String)requiredColumn[i];
                            // The property key stays the requested column name even when the row
                            // is read from GROUP_ID.
                            String propName     = s;
                            if(tableName[m].equals("O365Groups") && s.equals("OBJECT_ID") ){
                               s = "GROUP_ID";
                            }
                            // Null columns are left out of the Properties, so callers must allow
                            // for missing keys.
                            if (r.get(s)!= null){
                            // When escaping is on, values are passed through the HTML
                            // special-character escape.
                            p.put(propName,escapeHTML? EscapeUtil.escSplCharsAsHTML(r.get(s)) : r.get(s));
                            }

                        }
                        resultList.add(p);
                    }
                }
            }
        }catch(Exception ex){
        ex.printStackTrace();
        }
        return resultList;
    }

    public static ArrayList<String> getEscapedList(ArrayList list, String columnName) {
        ArrayList<String> escapedList = new ArrayList<>(); 
        if (list != null && !list.isEmpty()) {
            for ( Object object : list) {
                String string = (String) object;
                // Entries already present are skipped, so the first occurrence wins and order is
                // kept.
                if (!escapedList.contains(string)) {
                    // Strips any run of leading or trailing double quotes. For example, "\"\"x\""
                    // becomes x.
                    string = string.replaceAll("(^\"+)|(\"+$)", "");
                    if (columnName.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")) {
                        // Only proxy-address values have every backslash removed.
                        string = string.replace("\\", "");
                        escapedList.add(string);
                    } else {
                        escapedList.add(string);
                    }  
                }
            }
        }
        return escapedList;
    }


    public static String getSemiColonSeparatedValue(ArrayList valueList) {
        StringBuilder returnStr     = new StringBuilder();
        int valueCount       = valueList.size();
        
        for(int indx1 = 0; indx1 < valueCount; indx1++){
            // A separator goes before every item except the first, so [a, b, c] gives "a;b;c" and
            // an empty list gives "". Values are not escaped, so a ';' inside a value is
            // indistinguishable from a separator.
            returnStr.append((indx1 > 0) ? ";" : "");
            returnStr.append(valueList.get(indx1).toString());
        }
        
        return returnStr.toString();
    }

    public static ArrayList<FcOption> getExchVoicePolicyDetails(String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyOptionList = new ArrayList();
        try {
            ArrayList<Properties> policyPropList = com.adventnet.sym.adsm.common.server.ExchangeHandler.getExchangePolicy("ADSMExchUMDialPlan", domainName);

            // An empty policy list still yields one option, with value "" and a "not found" label,
            // so the caller always gets at least one entry.
            if(policyPropList.isEmpty()) {
                FcOption option = new FcOption("", rb.getString("admp.management.usermanagement.createlync.no_dial_policy_found"));
                policyOptionList.add(option);
            }else {
                for(Properties prop: policyPropList) {
                    // The option value is the policy DN and the label is the serverName property.
                    FcOption option = new FcOption((String)prop.get("distinguishedName"), (String)prop.get("serverName"));
                    policyOptionList.add(option);
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return policyOptionList;
    }
    
    public static ArrayList<FcOption> getDagDetails(String domainName) {
        ArrayList<FcOption> fcDagList = new ArrayList();
        ArrayList dag_servers         = com.adventnet.sym.adsm.common.server.ExchangeHandler.getDagDetails(domainName);
        ArrayList nameList            = null;
        ArrayList dnList              = null;

        // The handler result is read as two parallel lists: names at index 0 and DNs at index 1. A
        // null result or one with fewer than two entries yields an empty list.
        if ( (dag_servers != null) && (dag_servers.size() > 1) ) {
            nameList    = (ArrayList)dag_servers.get(0);
            dnList      = (ArrayList)dag_servers.get(1);
        }
        for(int i=0; (dnList != null && i<dnList.size()); i++) {
            FcOption fcOption = new FcOption();
            // DAG values carry a "dag__" prefix so they can be told apart from single-server DNs.
            fcOption.setValue("dag__"+(String)dnList.get(i));
            fcOption.setLabel((String)nameList.get(i));
            fcDagList.add(fcOption);
        }
        return fcDagList;
    }

    public static ArrayList<FcOption> getMailBoxServerDetails(String domainName, AdventNetResourceBundle rb, Long loginId) {
        ArrayList all_mailbox_servers = ExchangeHandler.getExchangeServers(domainName, null);

        ArrayList dnList                = null;
        ArrayList nameList              = null;
        ArrayList<String> allowedExchangeDN = new ArrayList<>();
        boolean isAllowedExchangeDNAvailable = false;
        // For any login other than the default, the server list is narrowed to that login's mapped
        // Exchange servers, but only if the mapping is non-empty.
        if (loginId != DEFAULT_LOGIN_ID) {
            allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domainName, loginId);
            isAllowedExchangeDNAvailable = allowedExchangeDN.size()>0 ? true : false;
        }
        ArrayList<FcOption> fcMailBoxServersList = new ArrayList();
        // Uses the same two parallel lists as getDagDetails: names at 0 and DNs at 1.
        if ( (all_mailbox_servers != null) && (all_mailbox_servers.size() > 1) ) {
            nameList    = (ArrayList)all_mailbox_servers.get(0);
            dnList      = (ArrayList)all_mailbox_servers.get(1);
        }//mailbox servers
        if(dnList!=null && dnList.size()>0) {
            
            // The "choose a server" placeholder with value "0" always comes first whenever any
            // server exists.
            FcOption fcOpt = new FcOption();
            fcOpt.setValue("0");
            fcOpt.setLabel(rb.getString("usermanagement.CreateMailBox.chooseAExchangeServer"));
            fcMailBoxServersList.add(fcOpt);
            Hashtable autoMailServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
            // The auto-select entry is added only when the domain has an auto mail server
            // configured.
            if(autoMailServerDet.get("DOMAIN_NAME")!=null){                    //Auto Select Mailbox
                FcOption fcOption = new FcOption();
                if (isAllowedExchangeDNAvailable) {
                    // When the login has mapped servers, auto-select points at the first mapped
                    // server instead of the domain's auto server.
                    fcOption.setValue(allowedExchangeDN.get(0));
                }
                else {
                    fcOption.setValue((String)autoMailServerDet.get("SERVER_DN"));
                }
                fcOption.setLabel(rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
                fcMailBoxServersList.add(fcOption);
            }
            if(isAllowedExchangeDNAvailable) {
                for(int i=0; (dnList != null && i<dnList.size()); i++) {
                    FcOption fcOption = new FcOption();
                    String exchDN = (String)dnList.get(i);
                    // Only servers whose DN is in the login's mapping are listed, in the order of
                    // dnList.
                    if(allowedExchangeDN.contains(exchDN)) {
                        fcOption.setValue((String)dnList.get(i));
                        fcOption.setLabel((String)nameList.get(i));
                        fcMailBoxServersList.add(fcOption);
                    }
                }
            }
            else {
                for(int i=0; (dnList != null && i<dnList.size()); i++) {
                    FcOption fcOption = new FcOption();
                    fcOption.setValue((String)dnList.get(i));
                    fcOption.setLabel((String)nameList.get(i));
                    fcMailBoxServersList.add(fcOption);
                }
            }
        }else{
            // With no servers, a single "no mail server" option is returned, also with value "0".
            FcOption fcOption = new FcOption();
            fcOption.setValue("0");
            fcOption.setLabel(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mail_server"));
            fcMailBoxServersList.add(fcOption);
        }
        return fcMailBoxServersList;
    }
}
