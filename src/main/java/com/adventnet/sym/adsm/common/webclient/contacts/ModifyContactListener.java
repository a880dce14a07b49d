package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class ModifyContactListener extends ModifyUserListener{
    public ModifyContactListener(){
        this.tableName = new String("ADSMModifyContactResult");
        mgmtIds[0] = 10004;
        mgmtIds[1] = 3018;
        mgmtIds[2] = 10048;
        mgmtIds[3] = 2043;
        mgmtIds[4] = 10050;
        dnAttribId = 10004;
        // Check for license
        if (!(LicenseMgr.getInstance().isModuleLicensed("Contact Management"))) {
            isLicenseExceeded = true;
        }
        searchAttributes = SearchProfileHandler.getSearchAttributes(
                3, 4);
    }

    public Long getCategoryId(){
        Long categoryId = new Long(1013L);
        return categoryId;
    }
    /**
     * Add the Distinguished Name attribute in the list of fetch attributes, if not
     * present.
     * @param attribList <code>ArrayList</code> of <code>Properties</code>.
     */
    public void addDNProps(ArrayList attribList){
        boolean dnExists = false;
        if(attribList != null){
            for(int i = 0; i < attribList.size(); i  ++){
                Properties attributeProperties = (Properties)attribList.get(i);
                if(attributeProperties.getProperty("ATTRIB_COLUMN_NAME").equals("DISTINGUISHED_NAME")){
                    dnExists = true;
                }
           }
        }
        if(!dnExists){
            Properties dnProps = new Properties();
            dnProps.put("ATTRIB_ID", new Integer(dnAttribId));
            dnProps.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
            dnProps.put("ATTRIB_LDAP_NAME", "distinguishedName");
            dnProps.put("TABLE_NAME", baseTableName);
            dnProps.put("RELATIONAL_TYPE", new Integer(0));
            attribList.add(dnProps);
        }

    }

    /**
     * Method to get the categories for a management action.
     * @param actions ArrayList of contact actions.
     * @return ArrayList of management actions.
     */
    public ArrayList getMgmtActions(ArrayList actions){
        ArrayList resultMgmtActions = new ArrayList();
        Hashtable mgmtActionItems = new Hashtable();
        System.out.println("Computer listener "+actions.size());
        for(int i=0; i<actions.size(); i++){
            Hashtable hash = (Hashtable)actions.get(i);
            ArrayList actionItems = (ArrayList)hash.get("ACTION_ITEMS");
            String categoryName = (String)hash.get("CATEGORY_NAME");
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
            if(actionItems != null && (subCategoryId.longValue() == 1015L)){
                mgmtActionItems = new Hashtable();
                mgmtActionItems.put("CATEGORY_NAME",categoryName);
                mgmtActionItems.put("ACTION_ITEMS",actionItems);
                resultMgmtActions.add(mgmtActionItems);
            }
        }
        return resultMgmtActions;
    }

    /**
     * Method to get the name of an object.
     * @param h resultList Hashtable which holds value.
     * @return name <code>String</code>.
     */
    public String getObjectName(Hashtable h){
        return getValue(h, new Integer(10008));
    }

    /**
     * Returns the search query which is used to retrieve the objects from Active Directory.
     * Depending on the search string the query is formed.
     * @param searchString <code>String</code> used to form the query.
     * @param bean <code>ReportBean</code> associated with this listener.
     * @return <code>String</code> The query used to retreive data from AD.
     */
    public String getSearchQuery(String searchString, ReportBean bean){
        StringBuffer str = new StringBuffer();
        str.append("(&(objectCategory=contact)(objectClass=contact)");//No I18N
        if(searchString != null && !searchString.equals("")){
            getSearchString(searchString, str);
        }
        str.append(")");//No I18N
        return str.toString();
    }
    public Properties getSIDProps(){
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(10050));
        sidProps.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
        sidProps.put("ATTRIB_LDAP_NAME", "objectGUID");
        sidProps.put("TABLE_NAME", baseTableName);
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }
    public Properties getManagerDnProps(){
        Properties managerDnProps = new Properties();
        managerDnProps.put("ATTRIB_ID", new Integer(10071));
        managerDnProps.put("ATTRIB_COLUMN_NAME", "MANAGER_DN");
        managerDnProps.put("TABLE_NAME", baseTableName);
        managerDnProps.put("RELATIONAL_TYPE", new Integer(0));
        return managerDnProps;
    }
    /**
     * Method to get the CSV Query used for importing.
     */
    public String getCSVQuery(String keyLdapName,String keyLdapValue){
        return "(&(objectClass=contact)(objectCategory=contact)("+escapeFilterValue(keyLdapName)+"="+escapeFilterValue(keyLdapValue)+"))";
    }

    private static String escapeFilterValue(String value){
        if(value == null){
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            switch(c){
                case '\\': sb.append("\\5c"); break;//No I18N
                case '*': sb.append("\\2a"); break;//No I18N
                case '(': sb.append("\\28"); break;//No I18N
                case ')': sb.append("\\29"); break;//No I18N
                case '\u0000': sb.append("\\00"); break;//No I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
