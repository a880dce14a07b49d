/*
 * Loads one page of result-view rows by joining O365Users to ADSMModifyUserResult for one report
 * generation, and exposes them to the view layer through getters. initDataSource takes its columns
 * from a custom view and runs one paged query for single-valued columns. Each cell is rendered
 * through an optional transformer class or a resource-bundle lookup; a count query then sizes the
 * paging, and getMultipleValues fills the multi-valued columns keyed by OBJECT_ID. When the custom
 * params set isCsvMgmt, initDataSourceForCSVView reads ADSMAUNamingAttributes rows instead and
 * stores them in details. All results are side effects on the fields, so the getters return real
 * data only after an init call.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAADUserStatusDataSource implements DataSource, TableDataSource {
    /**
     * One HashMap per result row, keyed by COLUMN_ID for single-valued cells plus "OBJECT_ID"; the
     * CSV path leaves this list empty and puts its rows under details instead.
     */
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    private Long totalResultCount = Long.valueOf(0);
    /**
     * Maps each OBJECT_ID that has multi-valued columns to a Hashtable from COLUMN_ID to a value
     * list; getMultipleValues later replaces each list with its rendered string.
     */
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * View settings for the renderer, filled by setDetails or by the CSV path; the CSV path also
     * stores its column list and rows here.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    private int uniqueId;


    /**
     * Of these ids, the shown code uses only the last two, where they switch the default sort
     * table to O365UserExchangeDetails.
     */
    public static final Integer O365_MAILDELE_USER_RV_ID = 231;
    public static final Integer O365_HIDE_USER_RV_ID 	 = 233;
    public static final Integer O365_EMAIL_STR_USER_RV_ID = 235;

    public List getTableData() {
        return tableData;
    }

    public Long getTotalResultCount() {
        return totalResultCount;
    }

    public Hashtable getMulitpleValuesSids()
    {
        return multipleValueSids;
    }

    public ArrayList getColumnList()
    {
        return totalColumnList;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Writes the same two entries on every call, so repeated calls leave the map unchanged; the
     * COLUMN_NAME key maps to the DISPLAY_NAME field.
     */
    public HashMap getUniqueColIdentityMap() {
        uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return uniqueColumnIdentityMap;
    }

    public Hashtable getDetails() {
        return details;
    }

    /**
     * Fills tableData, totalResultCount and multipleValueSids for the page from reqParams; any
     * exception is printed and swallowed, so a failure can leave a partly filled page with a zero
     * total.
     */
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject criteriaDO,
    		boolean isForExport, boolean isForScheduler) {
        DataSet dataSet = null;
        Connection connection = null;
        try{
        	long generationId = reqParams.getGenerationId();
        	JSONObject customParams = new JSONObject(reqParams.getCustomParams());
        	boolean isOnTheFlyMgmt = false;
        	String[] selectedUsersArr = null;

        	// CSV mode returns right away; the finally block still runs, with both dataSet and
        	// connection still null.
        	if(customParams.has("isCsvMgmt") && customParams.getBoolean("isCsvMgmt")){
        	    initDataSourceForCSVView(rb, reqParams, criteriaDO);
        	    return;
            }

        	// The selected ids are later matched against O365Users.OBJECT_ID to narrow the rows.
        	if(customParams.has("selectedUsersList")) {
        		JSONArray selectedUsersJson = customParams.getJSONArray("selectedUsersList");
        		selectedUsersArr = new String[selectedUsersJson.length()];
        		for(int ind1 = 0; ind1 < selectedUsersJson.length(); ind1++) {
        			selectedUsersArr[ind1] = selectedUsersJson.getString(ind1);
        		}
        	}

        	if(customParams.has("onTheFlyMgmtReportId")) {
        		// This is reached only when the key exists, so the flag becomes true whatever
        		// value the key holds.
        		isOnTheFlyMgmt = customParams.has("onTheFlyMgmtReportId");
        	}

            setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            ArrayList headerColumnList = new ArrayList();

            String moduleName = RVHandler.getCustomViewModuleName(reqParams.getFilterId());
            // The custom view is looked up under the admin login id, so every requester gets the
            // same column layout.
            Long cvId =  ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);

            // Runs before any query, so details is populated even if a later step throws.
            setDetails(criteriaDO, reqParams);

            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);

            //For on-the-fly Licence Management task, We don't need the existing licences and service plans. Hence filtering those attributes
            if(isOnTheFlyMgmt && getUniqueId() == RVCConstants.O365_LIC_MGMT_RESULT_RVC_ID) {
            	// Stepping i back after a removal keeps the loop from skipping the element that
            	// shifts into the freed slot.
            	for (int i = 0; i < headerColumnList.size(); i++) {
            		HashMap columnDetailMap = (HashMap) headerColumnList.get(i);
                    if (  ((String) columnDetailMap.get("COLUMN_NAME")).equalsIgnoreCase("LICENSES") ||
                    		((String) columnDetailMap.get("COLUMN_NAME")).equalsIgnoreCase("SERVICES") ) {
                    	headerColumnList.remove(i);
                        i--;
                    }
            	}
            }


            setTotalColumnList(headerColumnList);


            String baseTableName = "O365Users";
            String joinTableName = "ADSMModifyUserResult";
            String exchOnlineJoinTableName = "O365Mailboxes";
            boolean relationalTypePresent = false;
            boolean exchOnlineAttribsPresent = false;

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            ArrayList<Column> selectColumnList = new ArrayList<Column>();

            // Sorts the columns into two kinds: multi-valued ones (RELATIONAL_TYPE 1) only raise a
            // flag and are loaded later, while all others go into the explicit select list.
            for (Object obj : totalColumnList) {

                HashMap columnDetailMap = (HashMap) obj;
                Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");

                String tableName = (String) columnDetailMap.get("TABLE_NAME");
                String columnName = (String) columnDetailMap.get("COLUMN_NAME");

                if(tableName.equalsIgnoreCase(exchOnlineJoinTableName)) {
                	exchOnlineAttribsPresent = true;
                }

                // Multi-valued columns are fetched separately
                if (relationalType.equals(1)) {
                	relationalTypePresent = true;
                } else {
                	selectColumnList.add(Column.getColumn(tableName, columnName));
                }
            }

            // Join type 2 is used for the result table; OBJECT_ID of the user row is matched to
            // OBJECT_GUID of the result row.
            Join join = new Join(baseTableName, joinTableName, new String[] { "OBJECT_ID" },
					new String[] { "OBJECT_GUID" }, 2);
	        query.addJoin(join);

	        // With mailbox columns present, an explicit select list is used and OBJECT_ID is added
	        // so rows still carry their key. Otherwise "*" selects every column of the joined
	        // tables and the list built above is not used.
	        if(exchOnlineAttribsPresent){
	        	// The mailbox join uses type 1 for on-the-fly management and type 2 otherwise.
	        	if(isOnTheFlyMgmt) {
	        		query.addJoin(new Join(baseTableName, exchOnlineJoinTableName, new String[] { "OBJECT_ID" },
					        new String[] { "OBJECT_ID" }, 1));
	        	} else {
	        		query.addJoin(new Join(baseTableName, exchOnlineJoinTableName, new String[] { "OBJECT_ID" },
					        new String[] { "OBJECT_ID" }, 2));
	        	}

	        	selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_ID"));
	        	query.addSelectColumns(selectColumnList);
	        } else {
	        	query.addSelectColumn(Column.getColumn(null, "*"));
	        }


            // The sort defaults to USER_PRINCIPAL_NAME; the loop below overrides it with the
            // column whose COLUMN_ID equals the requested sort attribute, and the last match wins.
            // A null sortColumnId matches nothing and keeps the default.
            Integer sortColumnId = reqParams.getSortAttribId();
            String sortColumnName = "USER_PRINCIPAL_NAME";
            String sortTableName = "O365Users";
            
            if ( (getUniqueId() == O365_HIDE_USER_RV_ID ) ||
            		(getUniqueId() == O365_EMAIL_STR_USER_RV_ID ) ) {
            	sortTableName = "O365UserExchangeDetails";
            }
            
            for (Object obj : totalColumnList) {
            	HashMap columnDetailMap = (HashMap) obj;
                String columnName = (String) columnDetailMap.get("COLUMN_NAME");
                if((columnDetailMap.get("COLUMN_ID")).equals(sortColumnId)) {
                	sortColumnName = columnName;
                	sortTableName = (String) columnDetailMap.get("TABLE_NAME");
                }
            }

            if ( cvId.longValue() == 213) {
            	// This view is always sorted on MAIL_ALIAS.
            	query.addSortColumn(new SortColumn("O365UserExchangeDetails", "MAIL_ALIAS", reqParams.isSortOrder()));
            } else {
            	query.addSortColumn(new SortColumn(sortTableName, sortColumnName, reqParams.isSortOrder()));
            }

            // Every later criterion is ANDed onto this one, so only rows from the requested report
            // generation can appear.
            Criteria criteria = new Criteria(Column.getColumn(joinTableName, "REPORT_GENERATION_ID"), generationId, 0);

            if(selectedUsersArr != null) {
            	criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "OBJECT_ID"), selectedUsersArr, 8));
            }

            query.setCriteria(criteria);

            // Converts the inclusive from and to indexes into a start and a count, as the CSV
            // path does.
            Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex()-(reqParams.getFromIndex())+1);
            query.setRange(range);

            // The paged query's result set is released in the finally block together with the
            // connection.
            dataSet = relationalAPI.executeQuery(query, connection);

            HashMap rowData = null;
            long countVal = 0;

            while (dataSet.next()) {
                rowData = new HashMap();
                HashMap inputValues = null;

                // OBJECT_ID is read only when present, and only those rows get an entry in
                // multipleValueSids, which drives the follow-up multi-valued query.
                if (dataSet.getValue("OBJECT_ID") != null) {
                    rowData.put("OBJECT_ID", dataSet.getValue("OBJECT_ID"));

                    if(relationalTypePresent) {
                    	multipleValueSids.put(dataSet.getValue("OBJECT_ID"), new Hashtable());
                    }
                }

                for (int index = 0; index < headerColumnList.size(); index++) {
                    inputValues = new HashMap();
                    // This local shadows the details field; it holds one column's configuration
                    // from the header list.
                    HashMap details = (HashMap) headerColumnList.get(index);
                    Integer relationalType = (Integer) details.get("RELATIONAL_TYPE");

                    // Multi-valued columns are skipped here and filled into multipleValueSids by
                    // getMultipleValues.
                    if (!relationalType.equals(1)) {
                        Integer columnId = (Integer) details.get("COLUMN_ID");

                        String columnName = (String) details.get("COLUMN_NAME");
                        Object columnValue;
                        String transformerClassName = (String) details
                                .get("TRANSFORMER_CLASS");
                        if (transformerClassName != null
                                && transformerClassName.length() > 0) {
                            // A fresh transformer is created by reflection for every cell. It
                            // receives TRIM_SIZE 2, an empty inputValues map and a false flag, and
                            // its output is stored as is.
                            Transformers uiTransformer = (Transformers) Class
                                    .forName(transformerClassName.trim())
                                    .newInstance();
                            HashMap colDetails = new HashMap();
                            colDetails.put("TRIM_SIZE", 2);
                            columnValue = uiTransformer.renderCell(rb, columnName,
                                    dataSet.getValue(columnName), colDetails,
                                    inputValues, false);
                            rowData.put(columnId, columnValue);
                        } else {

                        	Object colValue = dataSet.getValue(columnName);

                        	// Null cell values add no key, so the row map has no entry for that
                        	// column.
                        	if ( colValue != null ) {

                        		// For this column the stored text depends on three flags. A
                        		// message without "successfully_modified" (any case) in a
                        		// non-ember, non-export, non-scheduler request gets the localized
                        		// text plus a help link. Any other non-ember request gets only the
                        		// localized text, and an ember request gets the raw key. For
                        		// example, a failure message in an export yields the localized
                        		// text with no link.
                        		if ( columnId == 702 ) {

                        			if(((String)colValue).toLowerCase().indexOf("successfully_modified") == -1 && ( reqParams.isEmber() == false) && ( isForExport != true ) && ( isForScheduler != true ))
                                	{
                                		rowData.put(columnId, rb.getString((String)colValue)+"<br><a class=\"greenlinktxt\" href=\"/help/misc/troubleshooting_tips.html#Office_365_Management\" target=\"_help\">"+rb.getString("admp.common.text.learn_more")+"</a>");
                                	}
                        			else if(reqParams.isEmber() == false) {
                                		rowData.put(columnId, rb.getString((String)colValue));
                                	}
                        			else {
                        				rowData.put(columnId, (String)colValue);
                        			}

                        		} else {
                        			// Every other non-null value is cast to String and used as a
                        			// resource key.
                        			rowData.put(columnId, rb.getString((String)colValue));
                        		}

                        	}
                        }
                    }
                }
                tableData.add(rowData);
                countVal++;
            }

            // Total count for paging
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            join = new Join(baseTableName, joinTableName, new String[] { "OBJECT_ID" },
                            new String[] { "OBJECT_GUID" }, 2);
            query.addJoin(join);
            query.setCriteria(criteria);
            setTotalResultCount(Long.valueOf(DBUtil.getCount(query)));



            // Must run after the row loop, because it queries only the OBJECT_ID keys that loop
            // put into multipleValueSids.
            getMultipleValues(rb,totalColumnList, "OBJECT_ID", isForExport, isForScheduler);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Runs in two passes. The first runs one query per distinct table among columns whose
     * RELATIONAL_TYPE is not 0, collecting each row's column values into lists under its tableKey.
     * The second replaces each list with the string a transformer renders for it. Errors are
     * printed and swallowed.
     */
    private void getMultipleValues(AdventNetResourceBundle rb,ArrayList totalColumnList, String tableKey, boolean isExport, boolean isForScheduler)
    {
        try
        {
            ArrayList checkList = new ArrayList();
            for (int i = 0; i < totalColumnList.size(); i++) {
                HashMap columnDetailMap = (HashMap) totalColumnList.get(i);
                Integer relationalType = (Integer) columnDetailMap
                        .get("RELATIONAL_TYPE");
                if (!relationalType.equals(0)) {
                    String tableName = (String) columnDetailMap.get("TABLE_NAME");
                    // checkList ensures that several columns from one table cost only one query.
                    if (checkList.contains(tableName))
                    {
                        continue;
                    } else
                    {
                        SelectQuery sq = new SelectQueryImpl(Table
                                .getTable(tableName));
                        // The criterion uses every collected key; with no rows collected the array
                        // is empty.
                        Object[] guids = new Object[multipleValueSids.size()];
                        int j = 0;
                        Enumeration e = multipleValueSids.keys();
                        while (e.hasMoreElements())
                        {
                            guids[j] = e.nextElement();
                            j++;
                        }
                        Criteria crit=null;
                        crit = new Criteria(Column.getColumn(tableName,
                                                             tableKey),
                                            guids, 8);

                        sq.setCriteria(crit);
                        sq.addSelectColumn(new Column(tableName, "*"));
                        DataObject dataObj = CommonUtil.getPersistence().get(sq);
                        if(!dataObj.isEmpty())
                        {
                            Iterator it = dataObj.getRows(tableName);
                            while (it.hasNext()) {
                                Row r = (Row) it.next();
                                Object s = r.get(tableKey);

                                // Gives the configured columns of this table; each one adds the
                                // current row's value to the list for its COLUMN_ID, creating the
                                // list on first use. For example, two rows for one object give a
                                // two-element list.
                                ArrayList tableValues = ColumnConfiguration
                                        .getColumnListProperties(
                                                totalColumnList, tableName);
                                // Add the values to the list in the
                                // multipleValueSids Hashtable
                                Hashtable attributeIds = (Hashtable) multipleValueSids
                                        .get(s);
                                for (int k = 0; k < tableValues.size(); k++) {
                                    Properties props = (Properties) tableValues
                                            .get(k);
                                    ArrayList values = (ArrayList) attributeIds
                                            .get((Integer) props
                                                    .get("COLUMN_ID"));
                                    if (values == null) {
                                        values = new ArrayList();
                                        attributeIds.put((Integer) props
                                                .get("COLUMN_ID"), values);
                                    }
                                    values.add(r.get((String) props
                                            .get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
            HashMap inputValues=null;
            // Export and scheduler requests pass true to each transformer; normal views pass
            // false.
            boolean flag = (isExport || isForScheduler);
            Enumeration e = multipleValueSids.keys();
            while (e.hasMoreElements()) {
                inputValues=new HashMap();
                Object objectId = e.nextElement();
                inputValues.put("OBJECT_ID", objectId);
                Hashtable attributeIds = (Hashtable) multipleValueSids.get(objectId);
                if (attributeIds != null) {
                    // Render each multi-valued column
                    for (int index = 0; index < totalColumnList.size(); index++) {
                        HashMap attributeProperties = (HashMap) totalColumnList.get(index);
                        String columnName = (String) attributeProperties.get("COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("COLUMN_ID");
                        Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                        String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
                        // Only type-1 columns are rendered here. Objects with no fetched rows pass
                        // a null list to the transformer, and its toString result overwrites the
                        // list in place.
                        if (relationalType.equals(1)) {
                            ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
                            Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                            Object columnValue = uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties ,inputValues, flag);
                            attributeIds.put(attributeId, columnValue.toString());
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rows come from ADSMAUNamingAttributes for one userCreationID, limited to the listed user
     * indexes and to rows with a creation message. Missing userCreationID, headerJsonArray or
     * userIndexes keys throw inside the try, where the exception is printed and nothing is stored.
     */
    public void initDataSourceForCSVView(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject criteriaDO) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            JSONObject customParams = new JSONObject(reqParams.getCustomParams());
            Long userCreationID = customParams.getLong("userCreationID");
            JSONArray headerJsonArray = customParams.getJSONArray("headerJsonArray");
            details.put("headerJsonArray" , headerJsonArray);
            JSONArray selectedUsersList = customParams.getJSONArray("userIndexes");
            String[] userIndexes = StrUtil.getStringArray(selectedUsersList);
            Criteria userIndexesCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, 8);

            ArrayList<Column> selectColumnList = new ArrayList<Column>();

            // columns holds the database column names in display order: USER_INDEX, one per
            // header, then CREATION_MESSAGE. selectColumnList mirrors it for the query.
            ArrayList columns = new ArrayList();
            columns.add("USER_INDEX");
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes",  "USER_INDEX"));
            for (int i=0;i< headerJsonArray.length();i++){
                String currentHeader = headerJsonArray.getString(i);
                Hashtable attributesdetails = null;
                // Three header names resolve through fixed attribute ids, taking the first match;
                // any other header is looked up by its LDAP attribute name.
                if(currentHeader.equalsIgnoreCase("UserPrincipalName")){
                    ArrayList<Hashtable> l  = ReportAttributesUtil.getAttributeProps(new String[]{"17004"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else if (currentHeader.equalsIgnoreCase("ObjectId")){
                    ArrayList<Hashtable> l  = ReportAttributesUtil.getAttributeProps(new String[]{"17001"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else if(currentHeader.equalsIgnoreCase("EmailAddress")){
                    ArrayList<Hashtable> l  = ReportAttributesUtil.getAttributeProps(new String[]{"17031"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else{
                    attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",currentHeader);
                }
                columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));
                selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes",  (String)attributesdetails.get("ATTRIB_COLUMN_NAME")));
            }
            columns.add("CREATION_MESSAGE");
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes",  "CREATION_MESSAGE"));
            details.put("columnList", columns);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));

            query.addSelectColumns(selectColumnList);
            Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_CREATION_ID"),userCreationID,0);
            Criteria msgCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes","CREATION_MESSAGE"),null,1);
            // The empty-string check is combined into msgCrit, so rows with an empty message are
            // excluded as well.
            msgCrit = msgCrit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes","CREATION_MESSAGE"),"",1));

            Criteria crit = userCreationCrit.and(userIndexesCrit);
            crit = crit.and(msgCrit);

            query.setCriteria(crit);

            // Converts the inclusive indexes into a start and a count: from 1 to 25 gives a count
            // of 25 starting at 1.
            Range range = new Range(reqParams.getFromIndex(),reqParams.getToIndex()-(reqParams.getFromIndex())+1);
            query.setRange(range);

            // The sort is always on USER_INDEX with the flag fixed to true, independent of the
            // requested sort.
            query.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", true));
            // This local shadows the field, so the CSV rows reach the caller only through details
            // under "tableData".
            ArrayList tableData = new ArrayList();
            dataSet = relationalAPI.executeQuery(query, connection);

            HashMap rowData = null;
            while (dataSet.next()) {
                rowData = new HashMap();
                  for (int index = 0; index < columns.size(); index++) {
                      String columnName = (String) columns.get(index);
                      // Unlike the main path, the cells here are keyed by column name and hold raw
                      // database values with no localization.
                      rowData.put(columnName, dataSet.getValue(columnName));
                  }
                  tableData.add(rowData);
            }

            // Uses the same criteria without a range, so the total covers every matching row, not
            // just this page.
            query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.setCriteria(crit);
            setTotalResultCount(Long.valueOf(DBUtil.getCount(query)));
            // These entries tell the renderer that this is a result page without image or search,
            // in selected-objects view mode 2.
            details.put("isResultPage", true);
            details.put("uniqueId",reqParams.getFilterId());
            details.put("tableData",tableData);
            details.put("SHOW_IMAGE", false);
            details.put("SHOW_SEARCH", false);
            details.put("SELECTED_OBJECTS_VIEW", 2);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

    }

    public void setTotalResultCount(Long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    public void setTotalColumnList(ArrayList columnList) {
        totalColumnList = columnList;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Sets fixed display flags for the main view and ignores the DataObject argument; it names
     * OBJECT_ID as both the join key and the unique column, matching how rows are keyed in
     * tableData.
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams)
            throws Exception
    {
        details.put("uniqueId", reqParams.getFilterId());
        details.put("JOIN_TABLE_KEY", "OBJECT_ID");
        details.put("SHOW_IMAGE", false);
        details.put("SHOW_SEARCH", false);
        details.put("SELECTABLE", 0);
        details.put("IS_ACTION_COLUMN", false);
        details.put("COLUMN_CUSTOM_ENABLE", false);
        details.put("RELATIONALTYPE", false);
        details.put("UNIQUE_COLUMN_NAME","OBJECT_ID");
    }
}
