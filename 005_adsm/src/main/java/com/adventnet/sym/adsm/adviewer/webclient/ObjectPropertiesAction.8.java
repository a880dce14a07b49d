package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction {

    static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
    * <p>Returns the attribute values for specific category. Attributes in the category are got using the ReportAttributeHandler.getADExplorerViewAttributes() 
    * apiwhich will return the categorywise attributes in a hashtable. Then iterate all the category and build the attribute Id set. Once attributes are ready, 
    * iterate the attributes and get the attribute values. From that AD attribute values generate the UI values and use it, aggregate it as categorywise.</p>
    * @param rb - Adventnet resource bundle
    * @param request - HttpServletRequest
    * @param objectClass - object value "User","Computer",ou etc
    * @param objectGuid - object guid value "{**********...}"
    * @param domainName - active directory domain name
    * @param customerId - login id
    * @param hasGAppsConfigured - boolean value
    * @param selectedObjectTab - User,Computer,OU value to display the category.
    */
    public ArrayList fillObjectProperties(HttpServletRequest request,String objectClass,String objectGuid,String domainName, Long customerId, boolean hasGAppsConfigured, String selectedObjectTab, boolean isLapsSettingsConfigured, String objectName, AdventNetResourceBundle rb)
    {
        ArrayList objectPropList = null;
        try {

            String categoryObjectClass = objectClass;
            boolean isADCallNeed = false;
            // Any class other than the six listed is shown with the "container" categories;
            // builtinDomain and container still read from the database, every other such class is
            // fetched live from AD.
            if (!objectClass.equalsIgnoreCase("user") && !objectClass.equalsIgnoreCase("group") && !objectClass.equalsIgnoreCase("contact") && !objectClass.equalsIgnoreCase("organizationalUnit")
            && !objectClass.equalsIgnoreCase("computer") && !objectClass.equalsIgnoreCase("o365User")) {
                categoryObjectClass = "container";
                if (!objectClass.equalsIgnoreCase("builtinDomain") && !objectClass.equalsIgnoreCase("container")) {
                    isADCallNeed = true;
                }
            }
            JSONObject windowsLapsResults = new JSONObject();
            if (objectClass.equalsIgnoreCase("computer") && isLapsSettingsConfigured) {
                // Fills windowsLapsResults only for computers when LAPS settings are configured;
                // otherwise the object stays empty and isWindowsLapsPresent is false.
                fillWindowsLapsDetailsIfPresent(windowsLapsResults, domainName, customerId, objectName, true);
            }
            // optBoolean returns false when the key is absent, so the heading and subheading
            // builders below see false unless the LAPS lookup set the flag.
            Boolean isWindowsLapsPresent = windowsLapsResults.optBoolean("isWindowsLapsPresent");
            ArrayList categoryList = getMainHeadingData(categoryObjectClass, selectedObjectTab, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
            Properties subCategoryLists = getSubHeadingData(categoryList, categoryObjectClass, hasGAppsConfigured, isLapsSettingsConfigured, isWindowsLapsPresent);
            Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(categoryObjectClass);
            JSONObject resultData = new JSONObject();
            Properties terminalProps = null;

            Properties adProps = null;
            if (isADCallNeed) {
                // The GUID is expected wrapped in braces, as in "{abc}" giving "abc"; without both
                // braces substring throws and the whole method returns null through the catch
                // below.
                String guidStr =  objectGuid.substring(objectGuid.indexOf("{")+1, objectGuid.indexOf("}"));
                if(objectClass.equalsIgnoreCase("volume")) {
                    adProps = ADHandler.getSharedFolderObject(domainName, customerId, guidStr);
                }
                else if (objectClass.equalsIgnoreCase("printQueue")) {
                    adProps = ADHandler.getPrinterObject(domainName, customerId, guidStr);
                }
                else if (objectClass.equalsIgnoreCase("domainDNS")) {
                    adProps = ADHandler.getDomainDNSObject(domainName, customerId, guidStr);
                }
                else {
                    adProps = ADHandler.getObject(domainName, customerId, guidStr);
                }
                // The AD properties are cached per HTTP session id so later requests in the same
                // session can read them without another AD call.
                DomainInfoCache.getInstance().setObjectProperties(request.getSession().getId(), adProps);
            } 
            else {
                getObjectPropertiesFromDB(hash, categoryList, subCategoryLists, objectClass, objectGuid, resultData, domainName);
            }
            
            if (objectClass.equalsIgnoreCase("User")) {

                // Only the exact class "User" in any letter case reaches here; the result is
                // expected to hold a nested "TerminalService" Properties, which replaces the outer
                // one before caching.
                terminalProps = ADHandler.getUserTerminalProps(domainName,customerId,objectGuid);
                terminalProps = (Properties)terminalProps.get("TerminalService");
                DomainInfoCache.getInstance().setUserTerminalProps(request.getSession().getId(), terminalProps);
            }

            // LAPS values are merged after the database values so they are added into the same
            // resultData used to build the UI values.
            if (isWindowsLapsPresent && !windowsLapsResults.isEmpty()) {
                 JSONUtil.mergeJSONObject(resultData, windowsLapsResults);
            }

            // isADCallNeed is passed as isFromNative, so the UI values come from adProps for live
            // AD objects and from resultData otherwise.
            objectPropList = getUICustomizedValues(hash, categoryList, subCategoryLists, resultData, customerId, terminalProps, adProps, isADCallNeed, domainName, rb);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return objectPropList;
    }

    /**
    * <p>Returns the attribute values for the object using the ADSM database table.</p>
    * @param columnHash - hastable contains list of attributes which got using the ReportAttributeHandler.getADExplorerViewAttributes()
    * @param objectClass - object value "User","Computer",ou etc
    * @param objectGuid - object guid value "{**********...}"
    * @param resultData - jsonobject to fill the attribute values
    * @param domainName - active directory domain name
    * @return void
    */
    public void getObjectPropertiesFromDB(Hashtable columnHash, ArrayList categoryList, Properties subCategoryLists, String objectClass, String objectGuid, JSONObject resultData, String domainName) {

        try {
            // This list differs from the one in fillObjectProperties: foreignSecurityPrincipal
            // keeps its own class here, and every other unlisted class is read through the
            // organizationalUnit base table.
            if (!objectClass.equalsIgnoreCase("user") && !objectClass.equalsIgnoreCase("group") && !objectClass.equalsIgnoreCase("contact") && !objectClass.equalsIgnoreCase("organizationalUnit")
            && !objectClass.equalsIgnoreCase("computer") && !objectClass.equalsIgnoreCase("foreignSecurityPrincipal") && !objectClass.equalsIgnoreCase("o365User")) {
                objectClass = "organizationalUnit";
            }
            ObjectClass objectClassObj = (ObjectClass) DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
            String baseTableName = objectClassObj.getBaseTable();
            ArrayList columnList = new ArrayList();
            ArrayList tableNames = new ArrayList();
            ArrayList attributeLists = new ArrayList();
            tableNames.add(baseTableName);

            // All categories are flattened into one attribute list, so an attribute shared by
            // several categories appears more than once; the column and table checks below keep
            // the query free of duplicates.
            Enumeration enumeration = columnHash.keys();
            while (enumeration.hasMoreElements()) {
                attributeLists.addAll((ArrayList)columnHash.get(enumeration.nextElement()));
            }

            boolean isRelationTypeExists = false;
            boolean isMemberOfPresent = false;
            
            Hashtable<String, ArrayList<Properties>> linkedAttributes = new Hashtable<String, ArrayList<Properties>>();
            Hashtable<String, ArrayList<Properties>> exchangeMultiValAttr = new Hashtable<String, ArrayList<Properties>>();
            Hashtable<String, ArrayList<Properties>> o365LinkedAttributes = new Hashtable<String, ArrayList<Properties>>();
            Hashtable<String, ArrayList<Properties>> bitLockerMultiValAttr = new Hashtable<String, ArrayList<Properties>>();

            for (int i = 0; i < attributeLists.size(); i++) {
                Properties attributeProp = (Properties) attributeLists.get(i);
                String tableName = (String) attributeProp.get("TABLE_NAME");
                Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");

                // Only the first memberOf attribute is collected, tracked by isMemberOfPresent;
                // member attributes are all collected.
                if (("memberOf".equalsIgnoreCase(ldapName) && !isMemberOfPresent) || "member".equalsIgnoreCase(ldapName)) {
                    ArrayList<Properties> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        linkedAttributes.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);

                    if ("memberOf".equalsIgnoreCase(ldapName)) {
                        isMemberOfPresent = true;
                    }
                }
                else if ("protocolSettings".equalsIgnoreCase(ldapName) || "publicDelegates".equalsIgnoreCase(ldapName) || "authOrig".equalsIgnoreCase(ldapName) || "unauthOrig".equalsIgnoreCase(ldapName)) {

                    ArrayList<Properties> attribList = exchangeMultiValAttr.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        exchangeMultiValAttr.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);
                }
                else if ("msFVE-RecoveryGuid".equalsIgnoreCase(ldapName) || "msFVE-RecoveryPassword".equalsIgnoreCase(ldapName) || attribId.equals(3102)) {
                    ArrayList<Properties> attribList = bitLockerMultiValAttr.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        bitLockerMultiValAttr.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);
                    continue;
                }

                // Lookup uses linkedAttributes but a new list is stored in o365LinkedAttributes,
                // so a key already in linkedAttributes gets the attribute appended there instead.
                if ("o365MemberOf".equalsIgnoreCase(ldapName) || "roles".equalsIgnoreCase(ldapName)) {
                    ArrayList<Properties> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<Properties>();
                        o365LinkedAttributes.put(ldapName, attribList);
                    }
                    attribList.add(attributeProp);
                }

                // These attribute ids are never added as selected columns and never mark a
                // relational type; fillResultData skips the same ids.
                if (!(attribId.equals(17357) || attribId.equals(17358) || attribId.equals(17359) || attribId.equals(17360) || attribId.equals(17361) || attribId.equals(17362)
                || attribId.equals(3055) || attribId.equals(3050) || attribId.equals(3051) || attribId.equals(3052) || attribId.equals(3053) || attribId.equals(3054))) {
                    // A relational type of 1 means the value is not a plain column and is resolved
                    // after the main query; Licenses is the exception and is selected as a column.
                    if (relationalType.equals(new Integer(1)) && !"Licenses".equalsIgnoreCase(ldapName)) {
                        isRelationTypeExists = true;
                    } else {
                        Column column = new Column(tableName, (String) attributeProp.get("ATTRIB_COLUMN_NAME"));
                        if (!columnList.contains(column)) {
                            columnList.add(column);
                        }
                        if (!tableNames.contains(tableName)) {
                            tableNames.add(tableName);
                        }
                    }
                }
            }
            // The base table is the query's primary table, so it is removed to avoid joining it to
            // itself.
            tableNames.remove(baseTableName);
            ArrayList<Long> uniqueIdList = new ArrayList<Long>();

            getValuesFromTable(baseTableName, attributeLists, tableNames, linkedAttributes, o365LinkedAttributes, exchangeMultiValAttr, bitLockerMultiValAttr, columnList, objectClass, objectGuid, isRelationTypeExists, uniqueIdList, resultData, domainName);

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
    * <p>Returns the attribute values from the ADSM database. This method will create core query by for the base table and join it with aux table.
    *    Once the query ready, fetch the corresponding attribute values and add it to the jsonobject.</p>
    * @param baseTableName - ADSM base table name "ADAccount"
    * @param attributeLists - ArrayList of all attributes for a specific objectclass.Attributes are added in the properties object.
    * @param tableNames - ArrayList of all tablenames excluding base table
    * @param linkedAttributes - Hashtable contains the linked attributes(Multi valued) for memberOf and Member attribute.
    * @param exchangeMultiValAttr - Hashtable contains the MS-Exchange atrributes(Multi valued).
    * @param columnList - ArrayList contains the columns to select.
    * @param objectClass - object value "User","Computer",ou etc
    * @param objectGuid - object guid value "{**********...}"
    * @param isRelationTypeExists - boolean value whether the relation attributes exist in the attributes list
    * @param uniqueIdList - ArrayList of uniqueId. This is needed to fetch the linked attributes for an relational attributes such as memberOf & Member.
    * @param resultData - jsonobject to fill the attribute values
    * @param domainName - active directory domain name
    */
    public void getValuesFromTable(String baseTableName, ArrayList attributeLists, ArrayList tableNames, Hashtable<String, ArrayList<Properties>> linkedAttributes, Hashtable<String, ArrayList<Properties>> o365LinkedAttributes, Hashtable<String, ArrayList<Properties>> exchangeMultiValAttr, Hashtable<String, ArrayList<Properties>> bitLockerMultiValAttr, ArrayList columnList, String objectClass, String objectGuid, boolean isRelationTypeExists, ArrayList<Long> uniqueIdList, JSONObject resultData, String domainName) {

        Connection connection = null;
        DataSet dataSet = null;
        try {
            Table baseTable = Table.getTable(baseTableName);
            String uniqueColumn = "OBJECT_GUID";
            String tableKey = "UNIQUE_ID";
            // O365 users are keyed and matched by OBJECT_ID instead of OBJECT_GUID and UNIQUE_ID.
            if (baseTableName.equalsIgnoreCase("O365Users")) {
                uniqueColumn = "OBJECT_ID";
                tableKey = "OBJECT_ID";
            }
            SelectQuery query = new SelectQueryImpl(baseTable);            
            
            if (tableNames.contains("O365MailboxProperties") || tableNames.contains("O365Mailboxes")) {
                // O365Mailboxes is joined once here, before the loop, because
                // O365MailboxProperties joins through it; removing it from tableNames stops a
                // second join in the loop.
                query.addJoin(new Join(Table.getTable(baseTableName), Table.getTable("O365Mailboxes"), new String[]{uniqueColumn}, new String[]{"EXT_OBJECT_ID"}, 1));
                if (tableNames.contains("O365Mailboxes")) {
                    tableNames.remove("O365Mailboxes");
                }
            }
            for (int i=0;i<tableNames.size();i++) {
                String table = (String) tableNames.get(i);
                if (table.equalsIgnoreCase("O365Users")) {
                    // Without O365 configuration the join falls back to the base unique column;
                    // with it, the source anchor column decides which base column matches
                    // IMMUTABLE_ID.
                    Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData( domainName , 1L);
                    String columnName = uniqueColumn;
                    if( o365ConfigProp != null){
                        String tenantId = (String)o365ConfigProp.getProperty("username");
                        Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
                        Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
                        Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
                        columnName = (String) sourceAnchorProps.get("COLUMN_NAME");
                    }
                    Join join= new Join(baseTable, Table.getTable(table), new String[]{columnName}, new String[]{"IMMUTABLE_ID"}, 1);
                    query.addJoin(join);
                }
                else if(table.equalsIgnoreCase("O365UserAuthenticationSettings")){
                    Join join= new Join(Table.getTable("O365Users"), Table.getTable(table), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1 );
                    query.addJoin(join);
                }
                else if(table.equalsIgnoreCase("O365MailboxProperties")){
                    query.addJoin(new Join(Table.getTable("O365Mailboxes"), Table.getTable(table), new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1));
                }
                else {
                    if (table.equalsIgnoreCase("GAppsUserGeneralDetails")) {
                        tableKey = "EMAIL_ADDRESS";
                    }
                    else if (table.equalsIgnoreCase("ADSMMRExchangeDetails")) {
                        tableKey = "OBJECT_GUID";
                    }
                    else if (table.equalsIgnoreCase("ADSMBitlockerGeneralDetails")) {
                        // BitLocker details are read separately, so no join is added for this
                        // table.
                        continue;
                    }
                    Join join = new Join(baseTable, Table.getTable(table), new String[]{tableKey}, new String[]{tableKey}, 1);
                    query.addJoin(join);
                    // tableKey is reset after each join so a per-table key does not leak into the
                    // next table or the key column selected below.
                    tableKey = "UNIQUE_ID";
                }

            }
            // The key columns are always selected so the row can be matched and the unique id read
            // back below.
            Column keyColumn = Column.getColumn(baseTableName,uniqueColumn);
            if (!columnList.contains(keyColumn)) {
                columnList.add(keyColumn);
            }
            Column keyColumn2 = Column.getColumn(baseTableName,tableKey);
            if (!columnList.contains(keyColumn2)) {
                columnList.add(keyColumn2);
            }
            query.addSelectColumns(columnList);

            Criteria criteria = new Criteria(Column.getColumn(baseTableName,uniqueColumn),objectGuid,0);
            query.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String teString = relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
            reportLogger.log(Level.INFO, "teString :: "+ teString);
            dataSet = relationalAPI.executeQuery(query,connection);
            while(dataSet.next()) {
                fillResultData(dataSet, resultData, attributeLists);
                if(!objectClass.equalsIgnoreCase("o365User")){
                    // DataSet positions are one-based, hence the +1 on the list index.
                    Object uniqueIdStr = dataSet.getValue(columnList.indexOf(keyColumn2)+1);
                    Long uniqueId = new Long(uniqueIdStr.toString());
                    if (uniqueId != null) {
                        resultData.put(tableKey, uniqueId);
                    }
                    uniqueIdList.add(uniqueId);
                }

                //run only for relational types
                if (isRelationTypeExists) {
                    if (!o365LinkedAttributes.isEmpty() && objectClass.equalsIgnoreCase("o365User")) {
                        getRelationalValuesForAdExplorerO365(resultData, o365LinkedAttributes, objectGuid);
                    }
                    else if (!bitLockerMultiValAttr.isEmpty()) {
                        ADExplorerHandler.getBitLockerAttrVals(resultData, bitLockerMultiValAttr, domainName, objectGuid);
                    }
                    // Linked and Exchange values use uniqueIdList, which holds the unique id of
                    // every row read so far.
                    if (!linkedAttributes.isEmpty()) {
                        LinkedAttributesUtil.getLinkedAttribValues(CommonUtil.ADMIN_LOGIN_ID, resultData, linkedAttributes, uniqueIdList, true);
                    }
                    if (objectClass.equalsIgnoreCase("user") && !exchangeMultiValAttr.isEmpty()) {
                        ADExplorerHandler.getExchangeAttrVals(resultData,exchangeMultiValAttr,uniqueIdList);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs on success and failure so the connection is always returned.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
    * <p>Returns the attributes values and update it into the jsonobject. Non-relational attributes (and attribute 17348) are taken from the dataset; the excluded LAPS attribute ids are skipped.</p>
    * @param dataSet - dataset which contains the attribute values for the particular attribute which query formed from getValuesFromTable.
    * @param resultData - jsonobject to fill the attribute values
    * @param attributeLists - ArrayList of all attributes for a specific objectClass. Properties contains the specific attributes of a particular attributes
    */
    public void fillResultData(DataSet dataSet, JSONObject resultData, ArrayList attributeLists) {


        if (attributeLists != null) {
            for (int i = 0; i < attributeLists.size(); i++) {

                try
                {
                    Properties attributeProperties = (Properties) attributeLists.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

                    // Relational attributes are filled elsewhere, except id 17348, which is read
                    // from the row like a plain column.
                    if ((relationalType.intValue() != 1 || attributeId.intValue() == 17348)
                    && !attributeId.equals(17357) && !attributeId.equals(17358) && !attributeId.equals(17359) && !attributeId.equals(17360) && !attributeId.equals(17361) && !attributeId.equals(17362)
                    && !attributeId.equals(3103) && !attributeId.equals(3104) && !attributeId.equals(3055)
                    && !attributeId.equals(3050) && !attributeId.equals(3051) && !attributeId.equals(3052) && !attributeId.equals(3053) && !attributeId.equals(3054)) {

                        
                        String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        
                        if (dataSet.getValue(columnName) != null) {
                            Object obj = (Object) dataSet.getValue(columnName);

                            resultData.put(Integer.toString(attributeId),obj);
                        }
                        else {
                            // A missing column value is shown as "-" rather than left out.
                            resultData.put(Integer.toString(attributeId),"-");
                        }
                    }   
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
    * <p>Returns the attribute values in customized UI value format, grouped by category. Each entry of the returned list is a list holding
    *    the category name followed by lists of at most two hashtables, each mapping a subcategory name to its values.</p>
    * @param attributeHash - hashtable contains the list of attributes associated with particular category. Attributes are obtained using ReportAttributeHandler.getADExplorerViewAttributes() API
    * @param categoryList - list of all categories
    * @param subCategoryLists - list of subcategories. For each category it belong to specific subcategories
    * @param resultData - jsonobject contains all attribute values
    * @param customerId - login id
    * @param terminalProps - terminal service values for particular user
    * @param adProps - AD properties
    * @param isFromNative - boolean value to check whether the attribute values obtained from AD(true) or ADSM database(false)
    */
     public ArrayList getUICustomizedValues(Hashtable attributeHash, ArrayList categoryList, Properties subCategoryLists, JSONObject resultData, Long customerId, Properties terminalProps, Properties adProps, boolean isFromNative, String domainName, AdventNetResourceBundle rb) {
        ArrayList objectPropList = new ArrayList();
        try {

            for (int j=0;j<categoryList.size();j++) {

                ArrayList dataList = new ArrayList();
                ArrayList subCategoryList = (ArrayList) subCategoryLists.get(categoryList.get(j));
                String categoryName= (String) categoryList.get(j);
                dataList.add(categoryName);
                ArrayList tempList = new ArrayList();
                for (int k=0;k<subCategoryList.size();k++) {
                    ArrayList exportData = null;
                    Properties subCategoryProp = (Properties) subCategoryList.get(k);
                    Integer categoryId= (Integer) subCategoryProp.get("CATEGORY_ID");
                    String subCategoryName = (String) subCategoryProp.get("CATEGORY_NAME");

                    if (isFromNative) {
                        exportData = getDataForExport(categoryName, subCategoryName, adProps, customerId);
                    } else {
                        exportData = ADExplorerHandler.getUICustomizedValues(categoryId, resultData, attributeHash, rb, customerId, terminalProps, domainName, false, false);
                    }
                    // Subcategories are packed two per row: on every even index after the first,
                    // the filled row is stored and a new one started, e.g. five subcategories give
                    // rows of 2, 2 and 1.
                    if (k!=0 && k%2 == 0) {
                        dataList.add(tempList);
                        tempList = new ArrayList();
                    }
                    Hashtable ht = new Hashtable();
                    ht.clear();
                    ht.put(subCategoryName, exportData);
                    tempList.add(ht);
                }
                // Adds the last row, which holds one or two subcategories.
                if (tempList.size() > 0) {
                    dataList.add(tempList);
                }
                objectPropList.add(dataList);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return objectPropList;
    }
}
