/*
 * Looks up domain records for the domain interface by querying persisted tables: domain
 * configuration, domain controllers, credentials and forests, with O365Domains and AaaLogin as
 * fallbacks. getDomainCriteria builds the name match that the name-based lookups share.
 * getDomainDetails and the name-based getDomainCredentialValues fall back to O365Domains when no
 * configuration row matches, and both use getDCList for the ordered controller names. The id-based
 * credential lookup turns an id into a name and passes it to the name-based one. No state is kept
 * between calls apart from the public static table names that the queries read.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, and every lookup goes to CommonUtil.getPersistenceLite(), so results
 * always reflect the current table contents.
 */
public class O365DomainImpl implements ADSDomainInterface{
    
    /**
     * Failures are logged at INFO with only the exception message, so stack traces are not
     * recorded.
     */
    protected static Logger out = Logger.getLogger("ADSLogger");
    
    /**
     * These names qualify both the queries and the row reads on joined results, so they must match
     * the persisted table names exactly.
     */
    public static String tableName = "ADSDomainConfiguration";
    public static String tableDCName = "ADSDCConfiguration";
    public static String credentialsTableName = "ADSCredentials";
    public static String tableForestName = "ADSForestConfiguration";

    
    /**
     * Looks the name up in the domain configuration first, then in O365Domains, then in AaaLogin;
     * returns an empty object when none match.
     */
    public JSONObject getDomainDetails(String domainName, String guid) throws Exception
    {
        // The map is returned even when nothing matches, so callers test for keys such as
        // DOMAIN_NAME rather than for null.
        JSONObject domainMap =new JSONObject();
        Criteria criteria =getDomainCriteria(domainName);
        DataObject dataObj = CommonUtil.getPersistenceLite().get(tableName, criteria);
        if (!dataObj.isEmpty()) {
            // Only the first matching row is copied, so if the name matches several domain rows
            // the rest are ignored.
            com.calvodex.ads.fw.common.util.JSONUtil.getTableFirstRowInJSON(dataObj, tableName, domainMap);
            // DC_LIST is present only if the domain row carries that column; otherwise the
            // controller table is queried through the join in getDCList.
            if (!domainMap.has("DC_LIST")) {
                List<String> dcList=getDCList(domainName);
                // putOpt with null leaves DC_LIST absent when no controllers are found.
                domainMap.putOpt("DC_LIST", (!dcList.isEmpty())?dcList:null);
            }
            // Credential columns are merged into the same map, so a column shared by both tables
            // is overwritten by the credential row.
            if (domainMap.has("CREDENTIAL_ID")) {
                // The credential row is found through the CREDENTIAL_ID value that the domain row
                // just supplied.
                criteria = new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), domainMap.get("CREDENTIAL_ID"), 0);
                dataObj = CommonUtil.getPersistenceLite().get(credentialsTableName, criteria);
                com.calvodex.ads.fw.common.util.JSONUtil.getTableFirstRowInJSON(dataObj, credentialsTableName, domainMap);
            }
        } else {
            // The O365Domains fallback matches DOMAIN_NAME only, and its DOMAIN_DN is stored under
            // DOMAIN_DNS_NAME so callers read the same key as in the configuration branch.
            criteria = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, 0, false);
            dataObj = CommonUtil.getPersistenceLite().get("O365Domains", criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("O365Domains");
                Object nameValue = row.get("DOMAIN_NAME");
                Object dnsValue = row.get("DOMAIN_DN");
                domainMap.put("DOMAIN_NAME", nameValue);
                domainMap.put("DOMAIN_DNS_NAME", dnsValue);
            } else {
                // AaaLogin is consulted last, only when neither configuration table knows the
                // name.
                criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
                dataObj = CommonUtil.getPersistenceLite().get("AaaLogin", criteria);
                if (!dataObj.isEmpty()) {
                    Row row = dataObj.getFirstRow("AaaLogin");
                    Object nameValue = row.get("DOMAINNAME");
                    domainMap.put("DOMAIN_NAME", nameValue);
                    // A login domain has only one name, so it serves for both the name and the DNS
                    // name.
                    domainMap.put("DOMAIN_DNS_NAME", nameValue);
                }
            }
        }
        return domainMap;
    }

    /**
     * A domain exists if any of the three lookups filled in DOMAIN_NAME.
     */
    @Override
    public boolean checkDomainExists(String domainName) throws Exception {
        JSONObject domainDetails = getDomainDetails(domainName, null);
        return domainDetails.has("DOMAIN_NAME");
    }
    
    /**
     * Errors are logged and give an empty list rather than being thrown.
     */
    @Override
    public List<String> getDCList(String domainName) throws Exception {
        List<String> dcList =new ArrayList<>();
        try {
            Criteria criteria =getDomainCriteria(domainName);
            // Domain rows are joined to their controllers on DOMAIN_ID so that one query returns
            // the controllers of every matching domain.
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Column domainCols = Column.getColumn(tableName, "*");
            Column dcCols = Column.getColumn(tableDCName, "*");
            ArrayList colList = new ArrayList();
            colList.add(domainCols);
            colList.add(dcCols);
            sq.addSelectColumns(colList);
            sq.setCriteria(criteria);
            sq.addJoin(new Join(tableName,tableDCName,new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"},1));
            // Ascending PRIORITY_ID puts the preferred controller first.
            SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName,"PRIORITY_ID"),true);
            sq.addSortColumn(sortCol);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(sq);
            // Rows are read only from the controller table, so if the name matches several domains
            // their controllers are merged into one list in PRIORITY_ID order.
            Iterator iterator =dataObject.getRows(tableDCName);
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // A non-string value throws ClassCastException, which is caught below, so the
                // caller gets the names added before it, a partial list.
                dcList.add((String) row.get("DOMAIN_CONTROLLER_NAME"));
            } 
        }
        catch (Exception e) {
            out.log(Level.INFO,e.getMessage());
        }
        return dcList;
    }
    
    @Override
    public Properties getDomainCredentialValues(String domainName, String guid) throws Exception{
        // Values are merged in order: domain row, forest row, credential row, then derived keys,
        // and each later put overwrites an earlier key of the same name.
        Properties credentialValues =new Properties();
        try {
            Criteria criteria =getDomainCriteria(domainName);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Column domainColumn = new Column(tableName, "*");
            Column credentialsColumn = new Column(credentialsTableName, "*");           
            Column forestColumn = new Column(tableForestName, "*");
            ArrayList colList = new ArrayList();
            colList.add(domainColumn);
            colList.add(credentialsColumn);
            colList.add(forestColumn);
            sq.addSelectColumns(colList);
            sq.setCriteria(criteria);
            // Forest and credential rows are both joined to the domain row by their ids, so one
            // query fetches everything the merge below needs.
            Join join1 = new Join(tableName,tableForestName,new String[]{"FOREST_ID"},new String[]{"FOREST_ID"}, 1);
            sq.addJoin(join1);
            Join join2 = new Join(tableName, credentialsTableName,new String[]{"CREDENTIAL_ID"},new String[] {"CREDENTIAL_ID"}, 1);
            sq.addJoin(join2);
            DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);
            // A missing domain row sends the lookup to O365Domains instead.
            Row row = dataObj.getRow(tableName);
            if (row != null) {
                // Null column values are skipped because Properties, being a Hashtable, throws
                // NullPointerException on a null value.
                List columnNames = row.getColumns(); 
                for(int i=0;i<columnNames.size();i++) {
                    String columnName = (String) columnNames.get(i);
                    if (row.get(columnName) != null) {
                        credentialValues.put(columnName, row.get(columnName));
                    }
                }
                // Forest columns are added after domain columns, so a shared column name takes the
                // forest value.
                if (credentialValues.get("FOREST_ID") != null) {
                    row = dataObj.getRow(tableForestName);
                    columnNames = row.getColumns(); 
                    for(int i=0;i<columnNames.size();i++) {
                        String columnName = (String) columnNames.get(i);
                        if (row.get(columnName) != null) {
                            credentialValues.put(columnName, row.get(columnName));
                        }
                    }
                }
                // Requires IS_AUTHENTICATION_REQUIRED to be non-null in the domain row; otherwise
                // this throws and the exception is logged and rethrown.
                if(credentialValues.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")) {
                    // Credential columns are merged only when authentication is required, so
                    // otherwise the result carries no USER_NAME or PASSWORD from this table.
                    row =dataObj.getRow(credentialsTableName);
                    columnNames = row.getColumns();  
                    for(int i=0;i<columnNames.size();i++) {
                        String columnName = (String) columnNames.get(i);
                        if (row.get(columnName) != null) {
                            credentialValues.put(columnName, row.get(columnName));
                        }
                    }
                    String encryptedPassword = (String) credentialValues.get("PASSWORD");
                    if (encryptedPassword != null) {
                        credentialValues.put("PASSWORD", encryptedPassword);
                    }
                    String userName = (String) credentialValues.get("USER_NAME");
                    credentialValues.put("USER_DISTINGUISHED_NAME", userName);
                    int backSlashindex = userName.indexOf("\\");
                    int atIndex = userName.indexOf("@");
                    if (backSlashindex != -1) {
                        userName= userName.substring(backSlashindex + 1);
                    } else if (atIndex != -1) {
                        userName= userName.substring(0, atIndex);
                    }
                    credentialValues.put("USER_NAME", userName);
                }

                // The controller list is stored as a List object, so getProperty returns null for
                // this key and callers must use get.
                credentialValues.put("DOMAIN_CONTROLLER_LIST",getDCList(domainName));
                String userDomain= (String) credentialValues.get("DOMAIN_NAME"); 
                credentialValues.put("USER_DOMAIN_NAME", userDomain);
                // The SSL flag is stored as the string "true" or "false" because Properties values
                // are read as strings.
                credentialValues.put("SSL", String.valueOf(ADSDomainHandler.isLDAPSSLEnabled(domainName)));
            } else {
                // The fallback gives only the name and DNS name, with no credentials, controllers
                // or SSL flag.
                criteria = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, 0, false);
                dataObj = CommonUtil.getPersistenceLite().get("O365Domains", criteria);
                if (!dataObj.isEmpty()) {
                    Row domainRow = dataObj.getFirstRow("O365Domains");
                    Object nameValue = domainRow.get("DOMAIN_NAME");
                    Object dnsValue = domainRow.get("DOMAIN_DN");
                    credentialValues.put("DOMAIN_NAME", nameValue);
                    credentialValues.put("DOMAIN_DNS_NAME", dnsValue);
                }
            }
            return credentialValues;
        } catch( Exception e) {
            out.log(Level.INFO,e.getMessage());
            // Rethrown after logging, so unlike getDCList callers see the failure.
            throw e;
        }
    }
   
    @Override
    public JSONArray getAllDomainDetails() throws Exception {
        // Delegates to the overload with a null id.
        return getAllDomainDetails(null);
    }
    
    /**
     * The id is ignored; every row of the domain table is returned, and errors give an empty or
     * partial list.
     */
    @Override
    public JSONArray getAllDomainDetails(Long domainId)  throws Exception{   
        JSONArray domainList = new JSONArray();
        try {
            // A null criteria fetches every row of the domain table.
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, (Criteria) null);
            Iterator iterator =dataObject.getRows(tableName);
            if(iterator.hasNext()) {
                while(iterator.hasNext()) {
                    Row domainRow = (Row) iterator.next();
                    JSONObject domainDetails = new JSONObject();
                    Iterator columnsIterator = domainRow.getColumns().iterator();
                    while(columnsIterator.hasNext()) {
                        String columnName = (String)columnsIterator.next();
                        Object colValue = domainRow.get(columnName);
                        // org.json drops a key whose value is null, so null columns are absent
                        // from each domain object instead of being stored as null.
                        domainDetails.put(columnName, colValue);
                    }
                    domainList.put(domainDetails);
                }
            }
        } catch(Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return domainList;
    }

    /**
     * Matches the name case-insensitively against the DNS, flat and plain domain names.
     */
    public Criteria getDomainCriteria(String domainName){
        // The three matches are joined with OR, so a name equal to any one of the three columns
        // selects the row.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, 0, false);
        criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, 0, false);
        criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0, false);
        return criteria;
    }
    
    /**
     * An unknown id leaves the name null, which is passed on to the name-based lookup.
     */
    @Override
    public Properties getDomainCredentialValues(Long domainId) throws Exception {
        String domainName = null;
        // The id must equal DOMAIN_ID exactly, and only the first matching row's DOMAIN_NAME is
        // used.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, criteria);
        if (!dataObject.isEmpty()) {
            domainName = (String) dataObject.getRow(tableName).get("DOMAIN_NAME");
        }
        // The name found here goes back through getDomainCriteria, so any other domain row whose
        // flat or DNS name equals it is matched as well.
        return getDomainCredentialValues(domainName, null);
    }
}
