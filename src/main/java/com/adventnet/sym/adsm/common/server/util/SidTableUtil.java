/*
 * Manages a per-domain table, named by CommonUtil.getSIDTableName, that maps each directory
 * object's SID string to its GUID, DN, RID, type, display name and SID identifier, and answers
 * lookups against it. createSIDTable builds the schema and indexes. modifySIDTable and
 * alterSIDTable redefine columns on an existing table, and deleteSIDTable drops it. The lookup
 * methods read one or two columns by DN, SID, GUID or RID, and getObjectPropsFromSIDList resolves
 * a caller's SID list across every domain of an auth object. Most methods print exceptions and
 * return a default (null, an empty string or an empty container) instead of throwing, so callers
 * must check for those defaults.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class SidTableUtil {
    
    /**
     * Lock held only while checking whether the table definition already exists; the build and
     * create steps that follow run outside it.
     */
    private static Object sidObj = new Object();

    /**
     * Returns true at once if the metadata layer already knows the table, without touching its
     * columns or indexes. Otherwise it defines twelve columns, a primary key on SID_STRING and
     * four single-column indexes, creates the table, and then adds a DN index through generated
     * SQL. Any exception is printed and gives false. A failure in the final index step also gives
     * false, even though the table was already created.
     */
    public static boolean createSIDTable(String sidTableName)
    {
        try
        {
            synchronized (sidObj) {
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(sidTableName);
                if (tableDefinition != null) {
                    return true;
                }
            }
            // The definition is built entirely in memory and is only sent to the database by
            // DynamicTableUtil.createDynamicTable further down.
            TableDefinition tableDef = new TableDefinition();   
            tableDef.setTableName(sidTableName);

            ColumnDefinition    coldef = new ColumnDefinition();
            coldef.setColumnName("SID_STRING");
            coldef.setDescription("Column to Store SID");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(250);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);

            coldef = new ColumnDefinition();
            coldef.setColumnName("OBJECT_GUID");
            coldef.setDescription("Column to Store GUID");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(50);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            
            coldef = new ColumnDefinition();
            coldef.setColumnName("TYPE_STRING");
            coldef.setDescription("Object class of the SID");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(100);
            coldef.setNullable(true);
            coldef.setUnique(false);
            tableDef.addColumnDefinition(coldef);
            
           // SID_IDENTIFIER is the only INTEGER column; getDisplayNameFromDN filters on it with an
           // IN list, and getSIDIdentifierFromDN reads it back as an Integer.
           coldef = new ColumnDefinition();
            coldef.setColumnName("SID_IDENTIFIER");
            coldef.setDescription("Identifier for the type of the SID");
            coldef.setDataType("INTEGER");
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);  
            
            coldef = new ColumnDefinition();
            coldef.setColumnName("DISPLAY_NAME");
            coldef.setDescription("Column to Store SID Name");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(255);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);

            coldef = new ColumnDefinition();
            coldef.setColumnName("DN_STRING");
            coldef.setDescription("Column to Store Distinguished Name");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(1000);
            coldef.setNullable(false);
            coldef.setUnique(false);
            tableDef.addColumnDefinition(coldef);
            
            // OU_DN_NAME is declared nullable here, but modifySIDTable later redefines it as not
            // nullable.
            coldef = new ColumnDefinition();
            coldef.setColumnName("OU_DN_NAME");
            coldef.setDescription("Column to Store Distinguished Name");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(1000);
            coldef.setNullable(true);
            coldef.setUnique(false);
            tableDef.addColumnDefinition(coldef);
            
            coldef = new ColumnDefinition();
            coldef.setColumnName("OU_NAME");
            coldef.setDescription("Column to Store Fully Qualified Display Name");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(1000);
            coldef.setNullable(false);
            coldef.setUnique(false);
            tableDef.addColumnDefinition(coldef);
            
            // Both timestamp columns are BIGINT, not null, and default to 0, so rows inserted
            // without them still satisfy the constraint.
            coldef = new ColumnDefinition();
            coldef.setColumnName("CREATION_TIME");
            coldef.setDescription("Column to Store Fully Qualified Display Name");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            
            coldef = new ColumnDefinition();
            coldef.setColumnName("MODIFIED_TIME");
            coldef.setDescription("Column to Store Fully Qualified Display Name");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            
             coldef = new ColumnDefinition();
            coldef.setColumnName("IMAGE_ICON");
            coldef.setDescription("Column to Store Image Icon for the Object");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(255);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            
             coldef = new ColumnDefinition();
            coldef.setColumnName("RID_STRING");
            coldef.setDescription("Column to Store RID for the Object");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(50);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            
            // SID_STRING is the primary key, so each SID appears at most once per domain table;
            // the DN, GUID and RID lookups have no such uniqueness and read only the first
            // matching row.
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(sidTableName + "_PK");
            pkDef.addColumnName("SID_STRING");
            pkDef.setTableName(sidTableName);
            tableDef.setPrimaryKey(pkDef);
            // Index names are the table name with a suffix and no separator; for a table named
            // "SidTab" they become "SidTabNAME", "SidTabGUID", "SidTabIDENTIFIER" and "SidTabRID".
            IndexDefinition nameIndex = new IndexDefinition();
            nameIndex.setName(sidTableName + "NAME");
            nameIndex.addColumn("DISPLAY_NAME");
            IndexDefinition guidIndex = new IndexDefinition();
            guidIndex.setName(sidTableName + "GUID");
            guidIndex.addColumn("OBJECT_GUID");
            IndexDefinition identifierIndex = new IndexDefinition();
            identifierIndex.setName(sidTableName + "IDENTIFIER");
            identifierIndex.addColumn("SID_IDENTIFIER");
            IndexDefinition ridIndex = new IndexDefinition();
            ridIndex.setName(sidTableName + "RID");
            ridIndex.addColumn("RID_STRING");

            tableDef.addIndex(nameIndex);
            tableDef.addIndex(guidIndex);
            tableDef.addIndex(identifierIndex);
            tableDef.addIndex(ridIndex);

            DynamicTableUtil.createDynamicTable(tableDef);
            // The DN index is added separately through the query generator instead of through
            // tableDef. It passes a length argument of 250, while DN_STRING itself holds up to
            // 1000 characters.
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String indexQuery = queryGen.getAddIndexQuery(sidTableName, sidTableName+"_DNIdx", "DN_STRING", 250);
            DBUtil.executeQuery(indexQuery);
        }
        catch(Exception e)
        {
              e.printStackTrace();
              String message = e.getMessage();
              System.out.println("Exception message :  "+message);
              return false;
        }
        return true;
    }
    
       /**
        * Redefines DN_STRING, OU_NAME and OU_DN_NAME on an existing domain table as not-null
        * CHAR(1000) in a single alter query. Failures are only printed, so the caller cannot tell
        * whether the change applied.
        */
       public static void modifySIDTable(String domainName)
    {
        try
        {
            String tableName = CommonUtil.getSIDTableName(domainName);
            ColumnDefinition    coldef = new ColumnDefinition();
            coldef.setColumnName("DN_STRING");
            coldef.setDescription("Column to Store Distinguished Name");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(1000);
            coldef.setNullable(false);
            coldef.setUnique(false);
            
                ColumnDefinition coldef1 = new ColumnDefinition();
            coldef1.setColumnName("OU_NAME");
            coldef1.setDescription("Column to Store Fully Qualified Display Name");
            coldef1.setDataType("CHAR");
            coldef1.setMaxLength(1000);
            coldef1.setNullable(false);
            coldef1.setUnique(false);
            
            ColumnDefinition coldef2 = new ColumnDefinition();
            coldef2.setColumnName("OU_DN_NAME");
            coldef2.setDescription("Column to Store Fully Qualified Display Name");
            coldef2.setDataType("CHAR");
            coldef2.setMaxLength(1000);
            coldef2.setNullable(false);
            coldef2.setUnique(false);
            
            // All three column changes go into one AlterTableQuery, so DataAccess.alterTable
            // receives them together rather than as three separate calls.
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.modifyColumn("DN_STRING", coldef);
            atq.modifyColumn("OU_NAME", coldef1); 
            atq.modifyColumn("OU_DN_NAME", coldef2); 
            DataAccess.alterTable(atq);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    
    /**
     * Resets OBJECT_GUID and RID_STRING to the same not-null CHAR(50) definitions that
     * createSIDTable uses. Errors are printed and swallowed.
     */
    public static void alterSIDTable(String domainName)
    {
        try
        {
            String tableName = CommonUtil.getSIDTableName(domainName);
            ColumnDefinition    coldef = new ColumnDefinition();
            coldef.setColumnName("OBJECT_GUID");
            coldef.setDescription("Column to Store GUID");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(50);
            coldef.setNullable(false);
            
            ColumnDefinition    coldef1 = new ColumnDefinition();
            coldef1.setColumnName("RID_STRING");
            coldef1.setDescription("Column to Store RID for the Object");
            coldef1.setDataType("CHAR");
            coldef1.setMaxLength(50);
            coldef1.setNullable(false);
            
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.modifyColumn("OBJECT_GUID", coldef);
            atq.modifyColumn("RID_STRING", coldef1); 
            DataAccess.alterTable(atq);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Drops the domain's table only when MetaTableHandler still holds its definition; otherwise it
     * prints a message and returns, so calling it twice causes no exception.
     */
    public static void deleteSIDTable(String domainName)
    {
        try
        {
            String sidTableName = CommonUtil.getSIDTableName(domainName);
            TableDefinition td = MetaTableHandler.getTableDefinitionByName(sidTableName);
            if(td != null) {
                CommonUtil.getPersistence().dropTable(sidTableName);
            }else{
                System.out.println("Sid table not present while deleting domain: "+sidTableName);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Looks in ADSMADObjectsCount for a row matching both the domain and the report id. It returns
     * false when such a row exists and true when none exists. A failed lookup also returns true,
     * because the flag starts as true and the catch block does not change it.
     */
    public static boolean isSidTableUpdated(String domainName, int reportId){
        boolean isSidTableUpdated = true;
        try{
            Criteria c = new Criteria(Column.getColumn("ADSMADObjectsCount", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount", c);
            if(!dataObject.isEmpty()){
                isSidTableUpdated = false;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return isSidTableUpdated;
    }


    /**
     * Fetches SID_STRING and DN_STRING for a GUID from the domain table into a Properties object.
     * There is no emptiness check before reading the first row. Exceptions are printed, and
     * whatever was put before the failure is returned, possibly nothing.
     */
    public static Properties getSidFromGuid(String domainName, String guid)
    {
        Properties objProps = new Properties();
        try{
            String sidTableName = CommonUtil.getSIDTableName(domainName);
            SelectQuery query = new SelectQueryImpl (Table.getTable (sidTableName));
            Criteria criteria = new Criteria(Column.getColumn(sidTableName, "OBJECT_GUID"), guid, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn(sidTableName, "SID_STRING"));
            query.addSelectColumn(Column.getColumn(sidTableName, "DN_STRING"));
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row row = dataObj.getFirstRow(sidTableName);
            objProps.put("SID_STRING", (String)row.get("SID_STRING"));
            objProps.put("DN_STRING",  (String)row.get("DN_STRING"));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return objProps;
    }


    /**
     * Runs the union SQL from getQueryStringForGuid on a raw connection and reads only the first
     * result row. Both fields stay empty strings when nothing matches. The finally block closes
     * the data set and the connection on every path, including the early return from the catch
     * block.
     */
    public static JSONObject getSidandDNFromGuid(String guid)
    {
        String sid = "";
        String dn  = "";
        JSONObject objectDetails = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            String query = getQueryStringForGuid(guid);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            if(dataSet.next()){
                // Columns are read by the aliases set in getQueryStringForGuid; the DN is
                // requested here as "dn" while the alias was written as "DN".
                sid = (String)dataSet.getString("SID");
                dn = (String)dataSet.getString("dn");
            }
            objectDetails.put("sid", sid);
            objectDetails.put("dn", dn);

        }catch(Exception ex){
            ex.printStackTrace();
            return objectDetails;
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return objectDetails;
    }

    /**
     * Builds SQL text rather than a query object. One select runs on the user details table and
     * one on the group details table, each filtered by OBJECT_GUID and IS_DELETED equal to 1. The
     * union generator then joins them, with "SID" passed as its column argument. Returns null if
     * building either query fails.
     */
    public static String getQueryStringForGuid(String guid)
    {
        String queryString = null;
        try{
            ArrayList queryList = new ArrayList();
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();

            //user table
            SelectQuery userQuery   = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING", "SID"));
            userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME", "DN"));
            Criteria userCrit       = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
            userCrit = userCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL));
            userQuery.setCriteria(userCrit);
            
            //group table
            SelectQuery groupQuery  = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING", "DN"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME", "SID"));
            Criteria groupCrit       = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
            groupCrit = groupCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL));
            groupQuery.setCriteria(groupCrit);
            
            // getSelectSQL turns each SelectQuery into a SQL string, because getUnionQuery
            // combines strings rather than query objects.
            queryList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));
            queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));
            queryString = queryGen.getUnionQuery(0, 0, "SID", true, queryList);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return queryString;
    }
    
    /**
     * Checks each domain's table in list order and returns the RID_STRING of the first row whose
     * DN_STRING equals dnString, so an earlier domain wins when several match. Returns an empty
     * string when no domain matches. The try surrounds the whole loop, so an exception in one
     * domain stops the search for the domains after it.
     */
    public static String getRidString(ArrayList domainList, String dnString)
    {
        String rid = "";
       try{
            for(int i=0; i<domainList.size(); i++)
            {  
                String domainName   = (String)domainList.get(i);
                String sidTableName = CommonUtil.getSIDTableName(domainName);
                Criteria criteria = new Criteria(Column.getColumn(sidTableName, "DN_STRING"), dnString, QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get(sidTableName, criteria);                
                if(!dataObj.isEmpty())
                {
                    Row row = dataObj.getFirstRow(sidTableName);
                       rid = (String) row.get("RID_STRING");
                        return rid;
                        
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return rid;
    }
    
    /**
     * Returns the OBJECT_GUID of the first row whose DN matches, or null. The table name is
     * resolved outside the try, so exceptions from getSIDTableName reach the caller instead of
     * being printed.
     */
    public static String getGUIDFromDNBySIDTable(String dn, String domainName) 
    {
        String guid = null;
        String tableName = CommonUtil.getSIDTableName(domainName);
        try
        {
            Criteria crit = new Criteria(Column.getColumn(tableName, "DN_STRING"), dn, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            query.setCriteria(crit);
            DataObject Obj = CommonUtil.getPersistence().get(query);
            if (!Obj.isEmpty())
            {
                Row r = Obj.getFirstRow(tableName);
                guid = (String)r.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guid;
    }
    
    /**
     * Same DN lookup as getGUIDFromDNBySIDTable but for SID_STRING, and it returns an empty string
     * rather than null when nothing matches or an error occurs.
     */
    public static String getSIDFromDN(String dn, String domainName)
    {
        String sid = "";
        try
        {
               String tableName = CommonUtil.getSIDTableName(domainName);
                Criteria criteria = new Criteria(Column.getColumn(tableName, "DN_STRING"), dn, QueryConstants.EQUAL);
                SelectQuery query = new SelectQueryImpl (Table.getTable (tableName));
                query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
                query.setCriteria(criteria);
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                if(!dataObj.isEmpty())
                {
                    Row row = dataObj.getFirstRow(tableName);
                     sid = (String) row.get("SID_STRING");
                }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return sid;
    }
    
    /**
     * Reverse of getSIDFromDN: looks up the row by its SID key and returns DN_STRING, or an empty
     * string when no row matches or an error occurs.
     */
    public static String getDNFromSid(String sid,String domainName)
    {
        String dn = "";
        try
        {
                String tableName = CommonUtil.getSIDTableName(domainName); 
                Criteria criteria = new Criteria(Column.getColumn(tableName, "SID_STRING"), sid, QueryConstants.EQUAL);
                SelectQuery query = new SelectQueryImpl (Table.getTable (tableName));
                query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
                query.addSelectColumn(Column.getColumn(tableName, "DN_STRING"));
                query.setCriteria(criteria);
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                if(!dataObj.isEmpty())
                {
                    Row row = dataObj.getFirstRow(tableName);
                     dn = (String) row.get("DN_STRING");
                }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dn;
    }
    
    /**
     * Compares SID_STRING with "*-" followed by the RID, using operator constant 2 instead of a
     * named QueryConstants value; for RID "512" the value compared is "*-512". Returns the DN of
     * the row that getRow yields, or null.
     */
    public static String getGroupDNfromRID(String domainName, String groupRID)
    {
        String groupDN = null;
        String tableName = CommonUtil.getSIDTableName(domainName);
        try
        {
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "SID_STRING"), "*-"+groupRID, 2));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DN_STRING"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty())
            {
                Row row = dataObject.getRow(tableName);
                groupDN = (String)row.get("DN_STRING");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return groupDN;
    }
    
    /**
     * Convenience form that wraps the single identifier in a one-element array, so both forms
     * share one query path.
     */
    public static String getDisplayNameFromDN(String domainName, String dn, int sidIdentifier)
    {
        return getDisplayNameFromDN(domainName, dn, new int[]{sidIdentifier});
    }
    
        /**
         * Looks for a row in the domain table whose DN matches and whose SID_IDENTIFIER is one of
         * the given values. Only when that finds no display name does it try the contact details
         * table, matching on DN alone. Returns null if neither lookup finds a name or an exception
         * occurs.
         */
        public static String getDisplayNameFromDN(String domainName, String dn, int[] sidIdentifier)
    {
        String displayName = null;
        String tableName = CommonUtil.getSIDTableName(domainName);
        try
        {
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DN_STRING"), dn, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SID_IDENTIFIER"), sidIdentifier, QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DISPLAY_NAME"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty())
            {
                Row row = dataObject.getRow(tableName);
                displayName = (String)row.get("DISPLAY_NAME");
            }
                // The fallback also runs when a matching row exists but its DISPLAY_NAME reads as
                // null.
                if (displayName == null) {
                    SelectQuery contactQuery = new SelectQueryImpl(Table.getTable("ADSMCONTACTGENERALDETAILS"));
                    Criteria crit = new Criteria(Column.getColumn("ADSMCONTACTGENERALDETAILS", "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL);
                    contactQuery.setCriteria(crit);
                    contactQuery.addSelectColumn(Column.getColumn("ADSMCONTACTGENERALDETAILS", "UNIQUE_ID"));
                    contactQuery.addSelectColumn(Column.getColumn("ADSMCONTACTGENERALDETAILS", "DISPLAY_NAME"));
                    DataObject dataObj = CommonUtil.getPersistence().get(contactQuery);
                    if (dataObj != null && !dataObj.isEmpty()) {
                        Row row = dataObj.getRow("ADSMCONTACTGENERALDETAILS");
                        displayName = (String) row.get("DISPLAY_NAME");
                    }
                }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return displayName;
    }
    
    /**
     * Fetches whole rows by DN and returns the SID_IDENTIFIER of the row getRow yields, cast to
     * Integer. Returns null when there is no match or on error.
     */
    public static Integer getSIDIdentifierFromDN(String domainName, String distinguishedName)
    {
        Integer sidIdentifier = null;
        try
        {
            String tableName = CommonUtil.getSIDTableName(domainName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DN_STRING"), distinguishedName, QueryConstants.EQUAL);
            DataObject sidDO = CommonUtil.getPersistence().get(tableName, criteria);
            if(!sidDO.isEmpty())
            {
                Row row = sidDO.getRow(tableName);
                sidIdentifier = (Integer)row.get("SID_IDENTIFIER");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return sidIdentifier;
     }
  
    /**
     * Resolves SIDs to type, display name, DN and domain, keyed by SID. The method removes each
     * resolved SID from the caller's list, so later domains only query what is still unresolved,
     * and the caller's list ends up holding only the unresolved SIDs. A domain is skipped when the
     * list is already empty, or when the action check is not skipped and actionId is null or not
     * in that domain's action list. An exception in one domain is printed and the loop moves on to
     * the next.
     */
    public static Hashtable<String, Properties> getObjectPropsFromSIDList(ADMPAuthObject authObject, ArrayList<String> sids,Hashtable<String,ArrayList<String>> authOuHash, Boolean includeSecurityPrincipals, Long actionId, Boolean skipActionIdCheck)
    {
        Hashtable<String, Properties> sidProps = new Hashtable<String, Properties>();
        ArrayList<Properties> domainList = authObject.getDomainList();
        for (Properties domainProp : domainList) {
            String domainName = (String) domainProp.get("DOMAIN_NAME");
            if (!sids.isEmpty() && (skipActionIdCheck || (actionId != null && authObject.getActionList(domainName).contains(actionId)))) {
                try {
                    String sidTableName = CommonUtil.getSIDTableName(domainName);
                    SelectQuery query=new SelectQueryImpl (Table.getTable (sidTableName));
                    query.addSelectColumn(Column.getColumn(sidTableName, "SID_STRING"));
                    query.addSelectColumn(Column.getColumn(sidTableName, "TYPE_STRING"));
                    query.addSelectColumn(Column.getColumn(sidTableName, "DN_STRING"));
                    query.addSelectColumn(Column.getColumn(sidTableName, "DISPLAY_NAME"));
                    Criteria groupCriteria = null;
                    Criteria userCriteria = null;
                    ArrayList ouList = null;
                    HashMap ouAndExcludeMap = null;
                    // With OU-based delegation on and an action given, the delegated OUs are the
                    // keys of the OU-and-exclude map; otherwise ouList stays null for
                    // getOUCriteria.
                    Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                    if (isOUDelegation && actionId != null) {
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                        if(ouAndExcludeMap!=null){
                            ouList = new ArrayList(ouAndExcludeMap.keySet());
                        }
                    }
                    // Groups are limited by the OU criteria built for this login and domain; a
                    // non-null result is narrowed to TYPE_STRING "group".
                    groupCriteria = HelpdeskUtil.getOUCriteria(authObject.getLoginId(), domainName, sidTableName, "DN_STRING", ouList, ouAndExcludeMap);
                    if (groupCriteria != null) {
                        groupCriteria = groupCriteria.and(new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "group", QueryConstants.EQUAL));
                    }
                    // Users are limited in one of two ways. Under OU delegation, the excluded-OU
                    // criteria come from the same map. Otherwise one DN condition per OU in
                    // authOuHash for this domain is OR'ed together, using operator constant 11,
                    // and narrowed to TYPE_STRING "user".
                    if (isOUDelegation && actionId != null) {
                        userCriteria = OUUtil.getOUCriteriaForExludedOus(sidTableName, ouAndExcludeMap);
                        if (userCriteria != null) {
                            userCriteria = userCriteria.and(new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "user", QueryConstants.EQUAL));
                        }
                    } else {
                        if (authOuHash != null && authOuHash.get(domainName) != null) {
                            for (String ouName : authOuHash.get(domainName)) {
                                if (userCriteria != null) {
                                    userCriteria = userCriteria.or(new Criteria(Column.getColumn(sidTableName, "DN_STRING"), ouName, 11));
                                } else {
                                    userCriteria = new Criteria(Column.getColumn(sidTableName, "DN_STRING"), ouName, 11);
                                }
                            }
                            if (userCriteria != null) {
                                userCriteria = userCriteria.and(new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "user", QueryConstants.EQUAL));
                            }
                        }
                    }

                    // When no OU restriction was built for a type, that type is matched by
                    // TYPE_STRING alone, so both criteria are non-null before they are combined
                    // below.
                    if (groupCriteria == null) {
                        groupCriteria = new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "group", QueryConstants.EQUAL);
                    }
                    if (userCriteria == null) {
                        userCriteria = new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "user", QueryConstants.EQUAL);
                    }
                    Criteria c = null;
                    if (groupCriteria != null && userCriteria != null) {
                        c = groupCriteria.or(userCriteria);
                    } else if (groupCriteria != null) {
                        c = groupCriteria;
                    } else if (userCriteria != null) {
                        c = userCriteria;
                    }

                    // Results from every chunk are appended into this one DataObject and walked
                    // once after the loop.
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    // The array is copied from the list before the loop, so removing SIDs from the
                    // list further down does not change the chunks for this domain.
                    String[] sidListArray = StrUtil.getStringArray(sids);
                    String[] chunkArray = null;
                    int chunk = 200;
                    // query the SIDs in chunks to keep the IN clause bounded
                    for (int i = 0; i < sidListArray.length; i = i + chunk) {
                        chunkArray = Arrays.copyOfRange(sidListArray, i, Math.min(sidListArray.length, i + chunk));
                        Criteria cri = new Criteria(Column.getColumn(sidTableName, "SID_STRING"), chunkArray, QueryConstants.IN);
                        // With security principals included, a chunk row passes if its type is
                        // foreignSecurityPrincipal or it meets the group/user criteria. Without
                        // them, foreignSecurityPrincipal rows are excluded, SID_STRING is compared
                        // with "S-1-5-32-" using operator constant 13, and the group/user criteria
                        // must also hold.
                        if (includeSecurityPrincipals) {
                            Criteria c1 = new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "foreignSecurityPrincipal", QueryConstants.EQUAL);
                            if (c != null) {
                                cri = cri.and(c1.or(c));
                            } else {
                                cri = cri.or(c1);
                            }
                        } else {
                            Criteria c1 = new Criteria(Column.getColumn(sidTableName, "TYPE_STRING"), "foreignSecurityPrincipal", QueryConstants.NOT_EQUAL);
                            c1 = c1.and(new Criteria(Column.getColumn(sidTableName, "SID_STRING"), "S-1-5-32-", 13));
                            if (c != null)
                            {
                                cri = cri.and((c1.and(c)));
                            } else {
                                cri = cri.and(c1);
                            }
                        }
            // The same query object is reused, and each pass replaces its criteria with the
            // criteria for the current chunk before fetching.
            query.setCriteria(cri);
                        DataObject dObj = CommonUtil.getPersistence().get(query);
                        dataObject.append(dObj);
                    }
                    Iterator it = dataObject.getRows(sidTableName);
                    while(it.hasNext()){
                        Row r = (Row) it.next();
                        String sid = (String) r.get("SID_STRING");
                        String objectType = (String) r.get("TYPE_STRING");
                        Properties sidProp = new Properties();
                        sidProp.put("TYPE_STRING", objectType);
                        sidProp.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
                        sidProp.put("DN_STRING", r.get("DN_STRING"));
                        // DOMAIN_NAME is derived from the DN by DomainUtil, except for
                        // foreignSecurityPrincipal rows and SIDs containing "S-1-5-32-", which get
                        // an empty string.
                        sidProp.put("DOMAIN_NAME", !(objectType.equalsIgnoreCase("foreignSecurityPrincipal") || sid.contains("S-1-5-32-")) ? DomainUtil.getDomainNamefromDN((String) r.get("DN_STRING")) : "");
                        sidProps.put(sid, sidProp);
                        // This removal is what lets the outer loop stop early: once the list is
                        // empty, the remaining domains fail the isEmpty check and run no queries.
                        sids.remove(sid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sidProps;
   }
      
    /**
     * Looks up the row by its SID key and returns OBJECT_GUID, or null when there is no match or
     * on error. As in getGUIDFromDNBySIDTable, errors from resolving the table name are not
     * caught.
     */
    public static String getGUIDFromSID(String sidString, String domainName) 
    {
        String guid = null;
        String tableName = CommonUtil.getSIDTableName(domainName);
        try
        {
            Criteria crit = new Criteria(Column.getColumn(tableName, "SID_STRING"), sidString, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
            query.setCriteria(crit);
            DataObject Obj = CommonUtil.getPersistence().get(query);
            if (!Obj.isEmpty())
            {
                Row r = Obj.getFirstRow(tableName);
                guid = (String)r.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guid;
    }

    /**
     * Matches RID_STRING exactly, with no domain prefix in the value, and returns the DISPLAY_NAME
     * of the first matching row, or null when there is no match or on error.
     */
    public static String getDisplayNameFromRID(String ridString, String domainName)
    {
        String groupDisplayName = null;
        try{
            String tableName = CommonUtil.getSIDTableName(domainName);

            Criteria crit = new Criteria(Column.getColumn(tableName,"RID_STRING"),ridString, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName,"DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn(tableName,"RID_STRING"));
            query.addSelectColumn(Column.getColumn(tableName,"SID_STRING"));
            query.setCriteria(crit);
            DataObject Obj = CommonUtil.getPersistence().get(query);
            if (!Obj.isEmpty()) {
                Row r = Obj.getFirstRow(tableName);
                groupDisplayName = (String) r.get("DISPLAY_NAME");
    }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return groupDisplayName;
    }
}
