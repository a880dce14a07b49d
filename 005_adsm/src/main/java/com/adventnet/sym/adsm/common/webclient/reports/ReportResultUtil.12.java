package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil {

    public static ArrayList getResultRows(
            Long generationId,
            String baseTable,
            String resultTable,
            ArrayList tableNames,
            ArrayList columnList,
            JSONArray attributeList,
            ArrayList onClickTextAttributeList,
            Criteria crit,
            JSONObject sortAttributeProp,
            boolean ascending,
            int startIndex,
            int numberOfObjects,
            Hashtable multipleValuesSids,
            boolean isRelationTypeExists,
            String key,
            String memberOfMembers,
            HashMap memberOfCritMap,
            Integer reportId,
            Long orgloginId,
            String objectClass,
            boolean excludeUITransform,
            String exportTYpe,
            ArrayList<Column> mColumnName) {

        ArrayList resultRows = new ArrayList();

        Connection conn = null;
        DataSet ds = null;
        try {
            String tableKey = key;
            String temptableKey = null;
            Boolean isTempTableResult = Boolean.FALSE;

            Table table = Table.getTable(baseTable);

            SelectQuery selectQuery = new SelectQueryImpl(table);



            for (int i = 0; i < tableNames.size(); i++) {

                String tbNames = (String) tableNames.get(i);
                // Reset on every pass so only the linked-attribute member table joins on
                // BACKLINK_OBJECT_ID or FRONTLINK_OBJECT_ID; every other table joins on the base
                // table's own key column.
                temptableKey = tableKey;

                if (baseTable == null || !(tbNames.equalsIgnoreCase(baseTable))) {
                    if (tbNames.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
                        // memberOfMembers must not be null whenever this table is listed; the
                        // match ignores case.
                        if (memberOfMembers.equalsIgnoreCase("memberOf")) {
                            temptableKey = "BACKLINK_OBJECT_ID";
                        } else {
                            temptableKey = "FRONTLINK_OBJECT_ID";
                        }
                    }
                    Join join = new Join(table, new Table(tbNames), new String[]{tableKey}, new String[]{temptableKey}, 1);
                    selectQuery.addJoin(join);
                }
            }
            if (ReportHandler.useTableName(resultTable)) {
                if (AdvancedReportsUtil.getResultAvailableForGenerationId(generationId) != null) {
                    resultTable = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                }
                isTempTableResult = Boolean.TRUE;
            }

            Column tableKeyCol = Column.getColumn(baseTable, tableKey);
            Column uniqueIdCol = null;
            // The key column is appended when absent so every row carries it; it is read back
            // below and becomes the key of multipleValuesSids.
            if (!columnList.contains(tableKeyCol)) {
                columnList.add(tableKeyCol);
            }
            if (tableNames.contains("ADSMLinkedAttrMemberDetails")) {
                for (int i = 0; i < columnList.size(); i++) {
                    Column c = (Column) columnList.get(i);
                    if (c.getColumnName().equalsIgnoreCase("UNIQUE_ID")) {
                        uniqueIdCol = c.distinct();
                        break;
                    }
                }
                if (uniqueIdCol != null) {
                    uniqueIdCol.setColumnAlias("DISTINCT_UNIQUE_ID");
                }

                // the distinct column goes first in the select list
                columnList.add(0, uniqueIdCol);
            }
            selectQuery.addSelectColumns(columnList);

            if (mColumnName.size() != 0) {
                String table1 = "ADSMUserGeneralDetails";
                String table2 = "ADSMGroupGeneralDetails";
                String managerTable = "MANAGER_DN";
                Join cjoin = null;
                // For groups the manager column may name a user or a group, so DNs from both
                // tables are unioned into ManagerTable and joined on MANAGED_BY_DN. Both branches
                // select DISTINGUISHED_NAME and then the same manager columns in the same order.
                if (baseTable.equalsIgnoreCase(table2)) {
                    managerTable = "MANAGED_BY_DN";
                    SelectQuery sq1 = new SelectQueryImpl(Table.getTable(table1));
                    sq1.addSelectColumn(Column.getColumn(table1, "DISTINGUISHED_NAME"));
                    SelectQuery sq2 = new SelectQueryImpl(Table.getTable(table2));
                    sq2.addSelectColumn(Column.getColumn(table2, "DISTINGUISHED_NAME"));
                    for (Column c : (ArrayList<Column>) mColumnName) {
                        String colName = c.getColumnName();
                        sq1.addSelectColumn(Column.getColumn(table1, colName));
                        sq2.addSelectColumn(Column.getColumn(table2, colName));
                    }
                    UnionQueryImpl unionQuery = new UnionQueryImpl(sq1, sq2, true);
                    DerivedTable dt = new DerivedTable("ManagerTable", unionQuery);
                    Table srcTable = Table.getTable(baseTable);
                    cjoin = new Join(srcTable, dt,
                            new String[]{managerTable},
                            new String[]{"DISTINGUISHED_NAME"}, 1);
                } else {
                    // For any other base table, the table is joined to itself under the alias
                    // ManagerTable on MANAGER_DN.
                    Table tarTable = new Table(baseTable, "ManagerTable");
                    cjoin = new Join(table, tarTable,
                            new String[]{managerTable},
                            new String[]{"DISTINGUISHED_NAME"}, 1);
                }
                selectQuery.addJoin(cjoin);
                selectQuery.addSelectColumns(mColumnName);
            }

            if (crit != null) {
                selectQuery.setCriteria(crit);
            }

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(resultTable));
            Column c = Column.getColumn(resultTable, tableKey);
            subQuery.addSelectColumn(c);

            // Only result tables not flagged by ReportHandler.useTableName are narrowed to this
            // generation id; for flagged ones the table stored for this generation, if any,
            // replaces the given name.
            if (!isTempTableResult) {
                Criteria resultCriteria = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"), generationId, 0);
                subQuery.setCriteria(resultCriteria);
            }

            // -1 turns paging off; otherwise rows start at startIndex and at most numberOfObjects
            // are returned.
            if (startIndex != -1) {
                Range range = new Range(startIndex, numberOfObjects);
                selectQuery.setRange(range);
            }

            // org.json getString throws when TABLE_NAME is absent, which ends the whole call with
            // no rows.
            if ((sortAttributeProp != null) && (sortAttributeProp.getString("TABLE_NAME") != null)) {
                SortColumn sc = new SortColumn(new Column(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
                selectQuery.addSortColumn(sc);
            }
            
            // Joining the base table to the key-only subquery keeps just the objects present in
            // the result table for this report.
            DerivedTable subQuerytable = new DerivedTable(resultTable, subQuery);
            Join subQueryJoin = new Join(Table.getTable(baseTable), subQuerytable, new String[]{tableKey}, new String[]{tableKey}, 2);
            selectQuery.addJoin(subQueryJoin);

            // Once the map is non-empty the flag must be present as a Boolean; a missing flag
            // fails the unboxing and the call returns no rows.
            if (memberOfCritMap != null && !memberOfCritMap.isEmpty() && (Boolean) memberOfCritMap.get("isMembersBasedListPresent")) {
                CustomReportUtil.updateQueryForMemberOfCriteria(selectQuery, resultTable, memberOfMembers, (ArrayList) memberOfCritMap.get("memberbasedCritList"));
            }

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(orgloginId);
            ArrayList<Integer> uIValueCases = new ArrayList();
             
            ListenerUtil.fillUIValueCases(attributeList, reportId, uIValueCases);
            while (ds.next()) {
                HashMap result = new HashMap();
                fillResult(ds, result, attributeList, rb, orgloginId, uIValueCases, excludeUITransform, exportTYpe);
                // The key column is found by position on each row, after the distinct column may
                // have been put at index 0, so that shift is already counted; DataSet positions
                // start at 1. Example: select list [A, B] gets the key at index 2 and is read as
                // column 3; with the distinct column inserted first the key sits at index 3 and is
                // read as column 4.
                Object tableKeyVal = ds.getValue(columnList.indexOf(tableKeyCol) + 1);
                if (tableKeyVal != null) {
                    result.put(tableKey, tableKeyVal);
                }
                // objectClass must not be null; an empty string means rows carry no OBJECT_CLASS
                // entry.
                if (!objectClass.equals("")) {
                    result.put("OBJECT_CLASS", objectClass);
                }

                // Each row's key, which must be a non-null Long here, gets an empty table that
                // getMultipleValues fills per attribute id.
                if (isRelationTypeExists) {
                    multipleValuesSids.put((Long) tableKeyVal, new Hashtable());
                }

                resultRows.add(result);
            }

        } catch (Exception ex) {
            // Any failure is only printed; the caller gets the rows read so far, possibly none,
            // and the data set and connection are still closed.
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return resultRows;
    }

    public static void fillResult(DataSet ds, HashMap result, JSONArray attributeList, AdventNetResourceBundle rb, Long orgloginId, ArrayList<Integer> uIValueCases, boolean excludeUITransform, String exportTYpe) {

        if (attributeList != null) {
            for (int i = 0; i < attributeList.length(); i++) {
                try {
                    JSONObject attributeProperties = (JSONObject) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    // Attributes of relational type 1 are skipped here; result is keyed by
                    // attribute id.
                    if (relationalType.intValue() != 1) {
                        String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        // Attribute 1255 has no column value of its own; its text comes from the
                        // lockout status read from the whole row.
                        if (attributeId.intValue() == 1255) {
                            boolean isLocked = UserHandler.getLockoutStatus(ds);
                            String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");
                            if (isLocked) {
                                lockoutStatus = rb.getString("report.user.account_status.locked");
                            }

                            result.put(attributeId, lockoutStatus);
                        } else if (ds.getValue(columnName) != null) {
                            Object obj = ds.getValue(columnName);
                            if (!excludeUITransform) {
                                HashMap inputMap = new HashMap();
                                inputMap.put("LOGIN_ID", orgloginId);
                                inputMap.put("EXPORT_TYPE", exportTYpe);
                                String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
                                HashMap attribMap = FcJSONUtility.JSONObjectToMap(attributeProperties);
                                // The literal "TRANSFORMER_CLASS" counts as no transformer. The
                                // transformer is created by reflection for every cell, gets the
                                // raw column value, and its output replaces obj.
                                if (transformerClassName != null && !transformerClassName.equals("TRANSFORMER_CLASS")) {
                                    Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                                    obj = uiTransformer.renderCell(rb, columnName, ds.getValue(columnName), attribMap, inputMap, true);
                                }
                            }
                            // Photo attributes store an image path for the export type instead of
                            // the value; everything else is stored as text.
                            result.put(attributeId, ReportAttributesUtil.isPhotoAttribute(columnName) ? JRFieldDesignUtil.getImagePath(exportTYpe, obj.toString(), rb) : obj.toString());
                        } 
                        else if (ds.getValue(columnName) == null && columnName.equalsIgnoreCase("BITLOCKER_STATUS")) {
                                    result.put(attributeId, rb.getString("admp.reports.user.customized_column_values.Disabled"));
                        }else if (ds.getValue(columnName) == null && ReportAttributesUtil.isPhotoAttribute(columnName)) {
                                    result.put(attributeId, JRFieldDesignUtil.getImagePath(exportTYpe, "-", rb));
                        } else {
                            fillDefaultValue(attributeId, columnName, result, rb);
                        }

                    } 
                } catch (Exception e) {
                    // A failure on one attribute leaves its key out of result and the loop goes on
                    // to the next attribute.
                    e.printStackTrace();
                }
            }
        }
    }

  
   /**
    * Adds value lists, keyed by attribute id, to the Hashtable stored under each key of
    * multipleValuesSids; every key must already map to a Hashtable, as getResultRows sets up when
    * relation types exist.
    */
   public static void getMultipleValues(JSONArray attributeList,
                                         Hashtable multipleValuesSids,
                                         String tableKey,
                                         Criteria crit,boolean isExport) {
        try {

            // Attributes with these LDAP names are resolved through LinkedAttributesUtil below
            // instead of a table query, grouped by name so each name costs one call.
            ArrayList<String> linkedAttributeList = new ArrayList<String>(
                Arrays.asList("memberOf", "member", "directReports"));

            HashMap<String, ArrayList<JSONObject>> linkedAttributeMap = new HashMap<String, ArrayList<JSONObject>>();
            ArrayList checkList = new ArrayList();
            // Snapshot of the keys, used both to restrict the table queries and to drive the
            // linked-attribute lookups.
            Object []sids = new Object[multipleValuesSids.size()];
            int j = 0;
            for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements(); j++) {
                sids[j] =  e.nextElement();
            }

            for (int i = 0; i < attributeList.length(); i++) {
                JSONObject attributeProp = attributeList.getJSONObject(i);
                Integer relationaltype=(Integer) attributeProp.get("RELATIONAL_TYPE");
                String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                if(linkedAttributeList.contains(ldapName)){
                    ArrayList<JSONObject> props = linkedAttributeMap.get(ldapName);
                    if(props == null){
                        props = new ArrayList<JSONObject>();
                        linkedAttributeMap.put(ldapName, props);
                    }
                    props.add(attributeProp);
                }
                else if(!relationaltype.equals(Integer.valueOf(0))) {
                    String tableName = attributeProp.getString("TABLE_NAME");
                    String columnName =
                        attributeProp.getString("ATTRIB_COLUMN_NAME");
                    Integer attributeId =
                        (Integer) attributeProp.get("ATTRIB_ID");
                    // Each table is queried only once; the first attribute seen for it drives the
                    // query, filling the attributes returned by getTableAttributes.
                    if (!checkList.contains(tableName)) {
                        ArrayList tableValues = new ArrayList();
                        String tempTableKey = tableKey;
                        // Recovery passwords are read from ADSMBitlockerGeneralDetails keyed by
                        // COMPUTER_UNIQUE_ID instead of the attribute's own table, and that table
                        // name is what lands in checkList.
                        if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
                        {
                            Properties p = new Properties();
                            p.put("ATTRIB_ID",attributeId);
                            p.put("COLUMN_NAME","RECOVERY_PASSWORD");
                            tableValues.add(p);
                            tempTableKey = "COMPUTER_UNIQUE_ID";
                            tableName = "ADSMBitlockerGeneralDetails";
                        }
                        else
                        {
                        tableValues = ReportResultUtil.getTableAttributes(attributeList, tableName);
                        }
                        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
                        Criteria crt = null;
                        if(crit == null){
                            crt = new Criteria(new Column(tableName,tempTableKey), sids, 8);
                        }else{
                            // The caller's criteria is ANDed with the key condition, so rows still
                            // come only from the collected keys.
                            crt = crit.and(new Criteria(new Column(tableName, tempTableKey), sids,
                                                        8));
                        }
                        
                        if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
                        {
                            // Recovery password rows are further limited on IS_DELETED.
                            crt = crt.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),Integer.valueOf(1),0));
                        }
                        
                        sq.setCriteria(crt);
                        Column col = new Column(tableName, "*");
                        sq.addSelectColumn(col);
                        DataObject dobj =
                            CommonUtil.getPersistence().get(sq);
                        if (!dobj.isEmpty()) {
                            Iterator it = dobj.getRows(tableName);
                            while (it.hasNext()) {
                                Row row = (Row) it.next();
                                Long s = (Long) row.get(tempTableKey);
                                // Rows are limited to keys of multipleValuesSids, so this lookup
                                // finds the row's table; the key column must hold Long values to
                                // match.
                                Hashtable attributeIds =
                                    (Hashtable) multipleValuesSids.get(s);
                                for (int k = 0; k < tableValues.size(); k++) {
                                    Properties props = (Properties) tableValues.get(k);
                                    Integer attribId =
                                        (Integer) props.get("ATTRIB_ID");
                                    ArrayList valuesList =
                                        (ArrayList) attributeIds.get(attribId);
                                    // A new list is stored only once a non-empty value is added,
                                    // so attributes without values get no entry.
                                    if (valuesList == null) {
                                        valuesList = new ArrayList();
                                    }

                                    String value =
                                        (String) row.get((String) props.get("COLUMN_NAME"));
                                    if (value != null &&
                                        !value.equalsIgnoreCase("")) {
                                        if (attribId.intValue() ==
                                            2031) {
                                          //Get canonical name from Distinguished name 
                                          value = StrUtil.getCanonicalFormDN(value);
                                        }
                                        valuesList.add(value);
                                        attributeIds.put(attribId,
                                                         valuesList);
                                    }
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
            
            // One LinkedAttributesUtil call per LDAP name fetches every requested column for all
            // keys at once, always as the admin login.
            Iterator<String> itr = linkedAttributeMap.keySet().iterator();
            while(itr.hasNext()){
                String ldapName = itr.next();
                ArrayList<JSONObject> tableValues = linkedAttributeMap.get(ldapName);
                ArrayList<String> colList = new ArrayList<String>();
                for (JSONObject props : tableValues) {
                    String columnName = (String) props.get("ATTRIB_COLUMN_NAME");
                    colList.add(columnName);
                }
                Hashtable<Long, ArrayList<Properties>> linkedAttrProp = null;
                if("member".equalsIgnoreCase(ldapName)){
                    linkedAttrProp = LinkedAttributesUtil.getMembers(sids, CommonUtil.ADMIN_LOGIN_ID, (String) null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE.booleanValue(),Boolean.TRUE.booleanValue(), "default");
                }
                else if("memberOf".equalsIgnoreCase(ldapName)){
                    linkedAttrProp = LinkedAttributesUtil.getMemberOf(sids, CommonUtil.ADMIN_LOGIN_ID, (String) null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE,Boolean.TRUE, "default");
                }
                else if("directReports".equalsIgnoreCase(ldapName)){
                   linkedAttrProp = LinkedAttributesUtil.getDirectReports(sids, CommonUtil.ADMIN_LOGIN_ID, (String) null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE,Boolean.TRUE);
                }
                // An empty lookup adds nothing for any key; otherwise every key gets a list per
                // attribute, with "-" for a missing member list or column value.
                if(linkedAttrProp != null && !linkedAttrProp.isEmpty()){
                    for (Object id : sids) {
                       Hashtable attributeIds = (Hashtable) multipleValuesSids.get(id);
                        for (JSONObject attrProp : tableValues) {
                           Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
                           String col = (String) attrProp.get("ATTRIB_COLUMN_NAME");
                           ArrayList values =  (ArrayList) attributeIds.get(attribId);
                            if (values == null) {
                                values = new ArrayList();
                                attributeIds.put(attribId, values);
                            }
                           try
                           {
                           // Keys are turned into Long for the lookup; a key that does not parse
                           // as a number yields "-".
                           ArrayList<Properties> props = linkedAttrProp.get(Long.valueOf(id.toString()));
                           if(props != null && !props.isEmpty()){
                                for (Properties valueProps : props) {
                                   String value = (String)valueProps.getProperty(col);
                                   if(value == null)
                                       value = "-";
                                   values.add(value);
                               }
                               
                           }else{
                              values.add("-");
                           }
                           }catch(NumberFormatException nfe)
                           {
                            values.add("-");
                           }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are only printed; multipleValuesSids keeps whatever was filled before the
            // failure.
            ex.printStackTrace();
        }
    }
    
    /**
     * attributeList holds Properties here. One criterion per searchable column is built and ORed,
     * so a match in any column counts, then ANDed onto crit; each table used is added to
     * tableNames.
     */
    public static Criteria getSearchCriteria(Criteria crit,
                                       ArrayList attributeList, 
                                       String searchTxt,ArrayList<String> tableNames) {
    try {
        Criteria searchTextCrit = null;
        for (Object columnProps : attributeList) {
            Properties props = (Properties) columnProps;
            String ldapName = (String) props.get("ATTRIB_LDAP_NAME");
            if(ldapName.equalsIgnoreCase("logonCount"))
            {
               continue; //Skip this column for search criteria
            }
            String columnName = (String) props.get("ATTRIB_COLUMN_NAME");
            String tableName = (String) props.get("TABLE_NAME");
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // Tables without metadata are skipped.
            if(tableDef == null)
              {
                 continue;
              }
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);           
            String type =  colDef.getDataType();
            
            // Only CHAR columns take part in the text search.
            if(!type.equals("CHAR"))
            {
                continue;
            }
            Integer rtype = (Integer) props.get("RELATIONAL_TYPE");
            Long dtype = (Long) props.get("DATA_HANDLER_TYPE");
            Boolean show =
                Boolean.valueOf(props.get("SHOW_SEARCH").toString());
            // Only attributes not of relational type 1, with SHOW_SEARCH set and data handler type
            // 1 or 3 take part; SHOW_SEARCH is parsed from its string form, so anything but "true"
            // in any case counts as false.
            if(rtype.intValue() != 1 && show && (dtype.longValue() == 3L||dtype.longValue()==1L)){
                if(!tableNames.contains(tableName))
                {
                    tableNames.add(tableName);
                }                
                Criteria tempCrit = new Criteria(Column.getColumn(tableName,columnName),searchTxt,2,false);                
                if(searchTextCrit == null){
                    searchTextCrit = tempCrit;
                }else{
                    searchTextCrit = searchTextCrit.or(tempCrit);
                }                
            }
        }
        
        // With no crit and no searchable column, null is returned.
        if(crit == null){
            crit = searchTextCrit;
        }else{
            crit = crit.and(searchTextCrit);
        }
        
      }catch(Exception ex){
         // On failure crit is returned unchanged, though tableNames may already hold new tables.
         ex.printStackTrace();   
      }
        return crit;
    }
}
