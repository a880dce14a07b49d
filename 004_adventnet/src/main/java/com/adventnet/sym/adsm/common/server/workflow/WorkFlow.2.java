package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class WorkFlow {

    /**
     * Returns the USER_CREATION_ID of the first CSV import result row for the task. Any failure,
     * including a task with no such row, is printed and yields null.
     */
    public static Long getUserCreationId(Long reqMonitorTaskID)
    {
        Long user_creation_id=null;

        try
        {
            Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"),reqMonitorTaskID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
            Row r = dataObject.getFirstRow("ReqMonitorTaskCSVImportResult");

           user_creation_id = (Long)r.get("USER_CREATION_ID");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return user_creation_id;
    }

    /**
     * Maps ATTRIB_COLUMN_NAME to ATTRIB_ID for each column. A later duplicate name overwrites an
     * earlier one. On a failure part way through, the entries added so far are returned.
     */
    public static HashMap getAttributeNameVsIdMap(ArrayList<HashMap> columnList)
    {
        HashMap attributeNameVsIdMap = new HashMap();
        try{
                for(HashMap column:columnList)
                {
                    String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer)column.get("ATTRIB_ID");

                    attributeNameVsIdMap.put(columnName, attributeIdd);
                }
        }
        catch(Exception e)
        {
             e.printStackTrace();
        }
        return attributeNameVsIdMap;
    }

    /**
     * Builds one map per naming row of the task's user creation. requestId is not read here. Any
     * failure is printed and returns the rows built up to that point.
     */
    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, int startIndex, int range,  ArrayList<HashMap> columnList, Long loginId)
    {
        ArrayList result = new ArrayList();
        ResourceBundleMgr.getInstance().getBundle(loginId);

        try
        {
            HashMap attributeIdMap = getAttributeNameVsIdMap(columnList);

            Long user_creation_id = getUserCreationId(reqMonitorTaskID);
            Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),user_creation_id, 0);
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query1.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
            query1.setCriteria(crit);
            query1.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", false));
            // Paging applies only when both values are set; -1 in either returns every naming row.
            // Example: startIndex 11 with range 10 reads rows at offsets 10 to 19.
            if(range!=-1 && startIndex!=-1)
            {
                // startIndex is 1-based
                query1.setRange(new Range(startIndex-1,range));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query1);

            // Rows come back sorted by USER_INDEX descending, so each page holds the highest
            // remaining indexes first.
            Iterator namingTableIterator = dataObj.getRows("ADSMAUNamingAttributes");

            // A single joined query loads the folder, permission and trustee rows for the whole
            // task, and each naming row then filters them in memory by USER_INDEX. The joins are
            // keyed on USER_CREATION_ID and USER_INDEX, so only rows of the same creation and
            // index line up.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUFolderPath"));

            query.addSelectColumn(Column.getColumn("ADSMAUFolderPath", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUPermissionDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUSamaccountName", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAUDistinguishedName", "*"));  
            query.addJoin(new Join("ADSMAUFolderPath", "ADSMAUPermissionDetails",new String[]{"USER_CREATION_ID","USER_INDEX"}, new String[]{"USER_CREATION_ID","USER_INDEX"}, 1));
            query.addJoin(new Join("ADSMAUFolderPath", "ADSMAUSamaccountName",new String[]{"USER_CREATION_ID","USER_INDEX"}, new String[]{"USER_CREATION_ID","USER_INDEX"}, 1));
            query.addJoin(new Join("ADSMAUFolderPath", "ADSMAUDistinguishedName",new String[]{"USER_CREATION_ID","USER_INDEX"}, new String[]{"USER_CREATION_ID","USER_INDEX"}, 1));
            Criteria crit1 = new Criteria(Column.getColumn("ADSMAUFolderPath", "USER_CREATION_ID"),user_creation_id, 0);
            query.setCriteria(crit1);
            DataObject joinDataObj = CommonUtil.getPersistence().get(query);
            HashMap resultMap = new HashMap();


            while(namingTableIterator.hasNext())
            {
                // A new map is made for each naming row, because each map is added to the result
                // list and reusing one would make every entry the same.
                resultMap = new HashMap();
                Row namingRow = (Row) namingTableIterator.next();
                String appliesTo = (String) namingRow.get("APPLIES_TO");
                String type = (String) namingRow.get("TYPE");
                String statusMessage = (String) namingRow.get("CREATION_MESSAGE");
                // A missing creation message is shown as "-".
                if(statusMessage == null)
                {
                   statusMessage = "-";
                }
                Long user_index = (Long)namingRow.get("USER_INDEX");

                Criteria permissionCrit = new Criteria(Column.getColumn("ADSMAUPermissionDetails","USER_INDEX"),user_index, 0);
                Iterator permissionIterator = joinDataObj.getRows("ADSMAUPermissionDetails",permissionCrit);
                String permission = "";
                while(permissionIterator.hasNext())
                {
                    Row permRow = (Row)permissionIterator.next();
                    // Several permission rows for one index are joined with ";", for example
                    // "Read;Write". An empty string marks the first value; if that value is itself
                    // empty, the next one is taken in its place with no separator.
                    if(permission.equalsIgnoreCase(""))
                    {
                        permission = (String) permRow.get("BULK_PERMISSION");
                    }
                    else
                    {
                        permission = permission + ";" + (String) permRow.get("BULK_PERMISSION");

                    }
                }

                Criteria folderCrit = new Criteria(Column.getColumn("ADSMAUFolderPath","USER_INDEX"),user_index, 0);
                Iterator folderIterator = joinDataObj.getRows("ADSMAUFolderPath",folderCrit);
                String folderPath = "" ;
                while(folderIterator.hasNext())
                {
                    Row folderRow = (Row)folderIterator.next();
                    if(folderPath.equalsIgnoreCase(""))
                    {
                         folderPath = (String) folderRow.get("BULK_FOLDER_PATH");

                    }
                    else
                    {
                        folderPath = folderPath + ";" + (String) folderRow.get("BULK_FOLDER_PATH");

                    }
                }

                // Trustees are named by sAMAccountName, or by distinguished name when none is stored
                String namingTable = "ADSMAUSamaccountName";
                String namingColumn = "BULK_SAM_ACCOUNT_NAME";
                Criteria sidCrit = new Criteria(Column.getColumn(namingTable,"USER_INDEX"),user_index, 0);
                Iterator sidIterator = joinDataObj.getRows(namingTable,sidCrit);

                // When no sAMAccountName row exists for this index, the lookup switches to the
                // distinguished-name table and column, so the trustee column holds one kind of
                // name per row and never a mix.
                if(!sidIterator.hasNext())
                {
                    namingTable = "ADSMAUDistinguishedName";
                    namingColumn = "BULK_DISTINGUISHED_NAME";
                    sidCrit = new Criteria(Column.getColumn(namingTable,"USER_INDEX"),user_index, 0);
                    sidIterator = joinDataObj.getRows(namingTable,sidCrit);
                }
                String trusteeName = "";
                while(sidIterator.hasNext())
                {
                    Row trusteeRow = (Row)sidIterator.next();
                    if(trusteeName.equalsIgnoreCase(""))
                    {
                         trusteeName = (String) trusteeRow.get(namingColumn);

                    }
                    else
                    {
                        trusteeName = trusteeName + ";" + (String) trusteeRow.get(namingColumn);

                    }
                }
                
                // Result keys are the attribute ids looked up by column name, so a name missing
                // from columnList maps to a null key, and later puts with null keys overwrite each
                // other.
                resultMap.put(attributeIdMap.get("BULK_FOLDER_PATH"), folderPath);
                resultMap.put(attributeIdMap.get("USER"), trusteeName);
                resultMap.put(attributeIdMap.get("BULK_PERMISSION"), permission);
                resultMap.put(attributeIdMap.get("APPLIES_TO"), appliesTo);
                resultMap.put(attributeIdMap.get("TYPE"), type);
                resultMap.put(attributeIdMap.get("CREATION_MESSAGE"), statusMessage);
                // OBJECT_GUID carries the USER_INDEX under a fixed string key, unlike the other
                // entries, which are keyed by attribute id.
                resultMap.put("OBJECT_GUID", user_index);
                result.add(resultMap);
                }   
   	}
   	catch(Exception e)
   	{
   		e.printStackTrace();
        }
       return result;

    }

     /**
      * This overload only forwards to a longer variant, passing null, false and null for the three
      * extra arguments.
      */
     public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, int startIndex, int range,  Integer attributeId,  ArrayList<HashMap> columnList, String ascending, String detailsTableName,Hashtable multipleValuesSids, Long loginId)
    {
        return getReqMonitorTaskIdResult(reqMonitorTaskID, requestId, startIndex, range, attributeId, columnList, ascending, detailsTableName, multipleValuesSids, loginId, null, false, null);
    }
}
