package com.adventnet.sym.adsm.common.webclient.reports;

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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import org.json.JSONObject;

/**
 * Builds report result rows for ACE and share reports. Exceptions are printed and swallowed, so
 * callers get an empty, partial or null result rather than an exception.
 */
public class ReportResultUtil {

	/**
	 * All ACEs
	 * @param listener
	 * @param generationId
	 * @param tableName
	 * @param attributeList
	 * @param attributeProp
	 * @param ascending
	 * @param startIndex
	 * @param numOfObjects
	 * @param multipleValuesSids
	 * @param crit
	 * @param tableKey
	 * @return
	 */
	public static ArrayList getACERows(AbstractListener listener, Long generationId, String tableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String tableKey){
		// Non-export form. rb may be null here because fillAceRowResult reads rb only when
		// isStdModeExport is true.
		return getACERows(listener, generationId, tableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, tableKey, false, null);
	}

	/**
	 * All ACEs for std mode export
	 * @param listener
	 * @param generationId
	 * @param tableName
	 * @param attributeList
	 * @param attributeProp
	 * @param ascending
	 * @param startIndex
	 * @param numOfObjects
	 * @param multipleValuesSids
	 * @param crit
	 * @param tableKey
	 * @param isStdModeExport
	 * @param rb
	 * @return
	 */
	public static ArrayList getACERows(AbstractListener listener, Long generationId, String tableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String tableKey, boolean isStdModeExport, AdventNetResourceBundle rb){
		Connection 		connection = null;
		ArrayList		resultList = null;
		DataSet 		dataSet = null;
		try{
			ArrayList selectColumnList = new ArrayList();
			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			ArrayList tableNames = new ArrayList();
			boolean isMember = false;
			for(int i=0;i < attributeList.size();i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String ldapName = (String)attributeProperties.get("ATTRIB_LDAP_NAME");
				// Member attributes of relational type 1 are not selected as columns. For report
				// 957 their values are gathered afterwards through multipleValuesSids.
				if(relationalType.equals(new Integer(1)) && ldapName.equalsIgnoreCase("member")){
					isMember = true;
					continue;
				}
				String table = attributeProperties.getProperty("TABLE_NAME");
				if(table ==null || relationalType.equals(new Integer(1))){
					// Changes the caller's Properties in place. Once set to 0, fillAceRowResult
					// reads the attribute as a plain column instead of skipping it.
					attributeProperties.put("RELATIONAL_TYPE",new Integer(0));
				}
				Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}else{
					// Removes a duplicate column from the caller's attributeList, so the list is
					// shorter afterwards. The i-- keeps the element that shifts into slot i from
					// being skipped.
					attributeList.remove(i);
					i--;
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
			for(int i =0;onClickTextAttributeList !=null && i < onClickTextAttributeList.size(); i++){
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				// Onclick attributes on ADSMFolderDetails are redirected to the sort attribute's
				// table. attributeProp must then be non-null.
				if(table.equalsIgnoreCase("ADSMFolderDetails")){
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			for(int i=0;i < tableNames.size();i++){
				String table = (String)tableNames.get(i);
				// Every collected table is joined to the base table on tableKey, so each one must
				// have that column. Report 957 uses join type 2 and every other report uses 1.
				Join join = new Join(baseTable, new Table(table), new String[] {tableKey}, new String[] {tableKey}, (listener.reportId.intValue() == 957 ? 2 : 1));
				query.addJoin(join);	
			}

			Column keyColumn = Column.getColumn(listener.baseTableName, tableKey);
			// The key column is always selected so it can be read back by position below.
			if(!selectColumnList.contains(keyColumn)){
				selectColumnList.add(keyColumn);
			}
			Column keyColumn1 = Column.getColumn(listener.baseTableName, "OBJECT_GUID");
			if(listener.reportId.intValue() == 957){
				// Added without a duplicate check. Its position is read back at the OBJECT_GUID
				// lookup below.
				selectColumnList.add(keyColumn1);
			}
			query.addSelectColumns(selectColumnList);
			query.setDistinct(true);

			Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
			if(crit != null){
				generationCriteria = generationCriteria.and(crit);
			}
			query.setCriteria(generationCriteria);
			// A startIndex of -1 means no paging. Otherwise rows start at startIndex and at most
			// numOfObjects are returned.
			if(startIndex != -1){
				query.setRange(new Range(startIndex, numOfObjects));
			}
			// No sort is added when attributeProp or its TABLE_NAME is null.
			if(attributeProp != null && attributeProp.getProperty("TABLE_NAME") != null){
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
				query.addSortColumn(sortcolumn);
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			// Created only after the query succeeds. A failure before this point returns null.
			resultList = new ArrayList();
			while(dataSet.next()){
				Hashtable resultTable = new Hashtable();
				fillAceRowResult(dataSet, resultTable, attributeList, isStdModeExport, rb);
				fillResult(dataSet, resultTable, onClickTextAttributeList);
				// DataSet positions are 1-based, hence the +1. For example, a key at list index 2
				// is read as column 3.
				Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn)+1);
				if(guid != null){
					resultTable.put(tableKey, guid);
				}
				if(listener.reportId.intValue() == 957){
					Object objGuid = dataSet.getValue(selectColumnList.indexOf(keyColumn1)+1);
					resultTable.put("OBJECT_GUID", objGuid);
					if(isMember){
						// Registers each object guid with an empty table for the multi-value
						// lookup that runs after the loop.
						multipleValuesSids.put(objGuid, new Hashtable());
					}
				}
				fillOnClickText(listener.onClickText, resultTable);
				resultList.add(resultTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Runs after the connection is closed and even if the query failed. It uses attributeList
		// after duplicates have been removed.
		if(listener.reportId.intValue() == 957){
			ArrayList attribList = new ArrayList();
			for(int i=0;i < attributeList.size();i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				String ldap = (String)attributeProperties.get("ATTRIB_LDAP_NAME");
				// Selects member attributes by LDAP name only, whatever their relational type.
				if(ldap.equalsIgnoreCase("member")){
					attribList.add(attributeProperties);
				}
			}
			ReportHandler.getMultipleValues(attribList, multipleValuesSids, "OBJECT_GUID", null);
			getCustomizedMultipleValues(multipleValuesSids);
		}
		return resultList;
	}

	/**
	 * Counts the rows getACERows would match, ignoring paging and sorting. Unlike getACERows, it
	 * also joins filterTableNames and baseTableName. It mutates attributeList in the same way.
	 */
	public static Integer getACERowsCount(AbstractListener listener, Long generationId, String tableName,String baseTableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String tableKey, ArrayList filterTableNames, boolean isStdModeExport, AdventNetResourceBundle rb){
		// 0 is returned if the count fails.
		Integer count = 0;
		try{
			ArrayList selectColumnList = new ArrayList();
			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			ArrayList tableNames = new ArrayList();
			tableNames.addAll(filterTableNames);
			if(!tableNames.contains(baseTableName)){
				tableNames.add(baseTableName);
			}
			boolean isMember = false;
			for(int i=0;i < attributeList.size();i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String ldapName = (String)attributeProperties.get("ATTRIB_LDAP_NAME");
				if(relationalType.equals(new Integer(1)) && ldapName.equalsIgnoreCase("member")){
					isMember = true;
					continue;
				}
				String table = attributeProperties.getProperty("TABLE_NAME");
				if(table ==null || relationalType.equals(new Integer(1))){
					attributeProperties.put("RELATIONAL_TYPE",new Integer(0));
				}
				Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}else{
					attributeList.remove(i);
					i--;
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
			for(int i =0;onClickTextAttributeList !=null && i < onClickTextAttributeList.size(); i++){
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				if(table.equalsIgnoreCase("ADSMFolderDetails")){
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			for(int i=0;i < tableNames.size();i++){
				String table = (String)tableNames.get(i);
				Join join = new Join(baseTable, new Table(table), new String[] {tableKey}, new String[] {tableKey}, (listener.reportId.intValue() == 957 ? 2 : 1));
				query.addJoin(join);	
			}
			Column keyColumn = Column.getColumn(listener.baseTableName, tableKey);
			if(!selectColumnList.contains(keyColumn)){
				selectColumnList.add(keyColumn);
			}
			Column keyColumn1 = Column.getColumn(listener.baseTableName, "OBJECT_GUID");
			if(listener.reportId.intValue() == 957){
				selectColumnList.add(keyColumn1);
			}
			// Only the count of the key column is selected. The attribute loops above matter here
			// only for the joins they add.
			query.addSelectColumn(keyColumn.count());
			Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
			if(crit != null){
				generationCriteria = generationCriteria.and(crit);
			}
			query.setCriteria(generationCriteria);
			count = DBUtil.getCount(query);
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Fills result with display values keyed by ATTRIB_ID. Null columns leave no entry. Relational
	 * type 1 and NTFS_PERMISSION attributes are skipped. Each attribute has its own try, so one
	 * failure does not drop the rest of the row.
	 */
	public static void fillAceRowResult(DataSet dataSet, Hashtable result, ArrayList attributeList, boolean isStdModeExport, AdventNetResourceBundle rb){
		for(int i=0;attributeList != null && i < attributeList.size();i++){
			try{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				if(relationalType.equals(new Integer(1))){
					continue;
				}
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				if(columnName.equalsIgnoreCase("NTFS_PERMISSION")){
					continue;
				}
				Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				if(dataSet.getValue(columnName) != null){
					Object obj = dataSet.getValue(columnName);
					String value = ListenerUtil.getUICustomizedValues(attributeId, obj);
					//Std mode export shows Allow / Deny text instead of the access mask value
					if(columnName.startsWith("ACCESS_MASK_") && isStdModeExport && value != null && !value.equalsIgnoreCase("-")){
						// "1" becomes the allow text. Any other value except "-" becomes the deny
						// text.
						if(value.equalsIgnoreCase("1")){
							value = rb.getString("admp.common.permission.text_allow");
						}else{
							value = rb.getString("admp.common.permission.text_deny");
						}
					}
					result.put(attributeId, value);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Share permissions of a share location
	 * @param folderLocation
	 * @param generationId
	 * @param permType
	 * @param rb
	 * @return
	 */
	public static ArrayList getSharePermissions(String folderLocation, String generationId, String permType, AdventNetResourceBundle rb){
		// Permission details are stored in one table per generation, named with the generation id
		// as suffix.
		String tableName = "ADSMSharePermissionDetails_"+generationId;
		String resultTable = "ADSMShareReportResult";
		String baseTable = "ADSMShareGeneralDetails";
		ArrayList resultList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "SHARE_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSION_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"));
			sq.addSelectColumn(Column.getColumn(tableName, "ACE_TYPE"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSIONS"));
			sq.addSelectColumn(Column.getColumn(tableName, "APPLIES_TO"));
			sq.addSelectColumn(Column.getColumn(tableName, "TRUSTEE_SID"));
			sq.addSelectColumn(Column.getColumn(tableName, "INHERITED_ACE"));
			// The boolean is the ascending flag, so principals are sorted in descending order.
			SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"), false);
			sq.addSortColumn(sortcolumn);
			Join join = new Join(Table.getTable(tableName), Table.getTable(baseTable), new String[]{"SHARE_ID"} , new String[]{"SHARE_ID"}, 1);
			sq.addJoin(join);
			Join join1 = new Join(Table.getTable(baseTable), Table.getTable(resultTable), new String[]{"SHARE_ID"} , new String[]{"SHARE_ID"}, 1);
			sq.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"), generationId, 0);
			c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSION_TYPE"), permType, 0));
			c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSIONS"), " ", 1));
			c = c.and(new Criteria(Column.getColumn(baseTable,"LOCATION"), folderLocation, 0));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()){
				// Only columns of the permission table are read from each row.
				Iterator iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Properties prop = new Properties();
					prop.setProperty("ACE_TYPE", (String)row.get("ACE_TYPE"));
					prop.setProperty("SECURITY_PRINCIPAL", (String)row.get("SECURITY_PRINCIPAL"));
					prop.setProperty("TRUSTEE_SID", (String)row.get("TRUSTEE_SID"));
					prop.setProperty("PERMISSIONS", splitPermissions(row.get("PERMISSIONS"), rb));
					prop.setProperty("APPLIES_TO", (String)row.get("APPLIES_TO"));
					prop.setProperty("INHERITED_ACE", (String)row.get("INHERITED_ACE"));
					resultList.add(prop);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Turns stored permission keys into resource-bundle text. A List is joined with ", ". A String
	 * is split on backslashes, and each part is looked up and rejoined with backslashes. For
	 * example, "A\B" becomes rb(A) + "\" + rb(B). Any other type, including null, returns "".
	 */
	public static String splitPermissions(Object object, AdventNetResourceBundle rb){
		String permissionStr = "";
		if(object instanceof List){
			ArrayList permList = (ArrayList)object;
			StringBuffer permissionsBuffer = new StringBuffer();
			for(int j=0;j<permList.size();j++){
				if(j > 0){
					permissionsBuffer.append(", ");
				}
				String temp = (String)permList.get(j);
				temp = rb.getString(temp);
				temp = temp.trim();
				if(temp.startsWith(" ")){
					temp = temp.substring(1, temp.length());
				}
				permissionsBuffer.append(temp);
			}
			permissionStr = permissionsBuffer.toString();
		}else if(object instanceof String){
			String permString = (String)object;
			// StringTokenizer skips empty tokens, so "A\\B" yields two parts and the empty segment
			// is dropped.
			StringTokenizer permList = new StringTokenizer(permString, "\\");
			int count = permList.countTokens();
			StringBuffer permissions = new StringBuffer();
			for(int k=0;k<count;k++){
				if(k > 0){
					permissions.append("\\");
				}
				String perm = permList.nextToken();
				perm = rb.getString(perm);
				permissions.append(perm);
			}
			permissionStr = permissions.toString();
		}else{
			System.out.println("Not matched with any java objects listed above");
		}
		return permissionStr;
	}

	/**
	 * All Shares
	 * @param inputId
	 * @param genId
	 * @param crit
	 * @param sortAttributeProp
	 * @param isAscending
	 * @param attributeList
	 * @return
	 */
	public static ArrayList getShares(Long inputId, Long genId, Criteria crit, Properties sortAttributeProp, boolean isAscending, ArrayList attributeList){
		String resultTable = "ADSMShareReportResult";
		String baseTable = "ADSMShareGeneralDetails";
		ArrayList resultList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
			sq.addSelectColumn(Column.getColumn(baseTable, "SHARE_ID"));
			for(int i=0;i < attributeList.size();i++){
				Properties attribProperties = (Properties)attributeList.get(i);
				sq.addSelectColumn(Column.getColumn(baseTable, attribProperties.getProperty("ATTRIB_COLUMN_NAME")));
			}
			// Defaults to LOCATION in ascending order. A given sort attribute replaces this
			// default, including its own direction.
			SortColumn sortColumn = new SortColumn(Column.getColumn(baseTable, "LOCATION"), true);
			if(sortAttributeProp != null){
				sortColumn = new SortColumn(Column.getColumn(sortAttributeProp.getProperty("TABLE_NAME"),sortAttributeProp.getProperty("ATTRIB_COLUMN_NAME")),isAscending);
			}
			sq.addSortColumn(sortColumn);
			Join join = new Join(Table.getTable(baseTable), Table.getTable(resultTable), new String[]{"SHARE_ID"} , new String[]{"SHARE_ID"}, 1);
			sq.addJoin(join);
			Criteria c = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"), genId, 0);
			c = c.and(new Criteria(Column.getColumn(resultTable, "INPUT_ID"), inputId, 0));
			c = c.and(crit);
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(baseTable);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Properties prop = new Properties();
					// Each row's SHARE_ID is always stored as a string, alongside the requested
					// attributes.
					prop.setProperty("SHARE_ID", row.get("SHARE_ID").toString());
					for(int i=0; i < attributeList.size();i++){
						Properties attribprops = (Properties)attributeList.get(i);
						// The two user-count columns are not strings in the row, so they are
						// converted with toString. All other columns are cast to String.
						if(attribprops.getProperty("ATTRIB_COLUMN_NAME").equals("MAX_USER_COUNT") || attribprops.getProperty("ATTRIB_COLUMN_NAME").equals("CURRENT_USER_COUNT")){
							prop.setProperty(attribprops.getProperty("ATTRIB_COLUMN_NAME"), row.get(attribprops.getProperty("ATTRIB_COLUMN_NAME")).toString());
						}else{
							prop.setProperty(attribprops.getProperty("ATTRIB_COLUMN_NAME"), (String)row.get(attribprops.getProperty("ATTRIB_COLUMN_NAME")));
						}
					}
					resultList.add(prop);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * All shares
	 * @param attributeList
	 * @param listener
	 * @param rb
	 * @return
	 */
	public static ArrayList getSharesRows(ArrayList attributeList, AbstractListener listener, AdventNetResourceBundle rb){
		Connection 		connection = null;
		ArrayList		resultList = null;
		DataSet 		dataSet = null;
		try{
			SelectQuery sq = listener.getSelectQuery(attributeList, null, null);
			sq.setRange(new Range(0, 1000));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			resultList = new ArrayList();
			while(dataSet.next()){
				Hashtable resultTable = new Hashtable();
				for(int i=0;attributeList != null && i < attributeList.size();i++){
					try{
						Properties attributeProperties = (Properties)attributeList.get(i);
						String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
						if(dataSet.getValue(columnName) != null){
							Object obj = dataSet.getValue(columnName);
							if(columnName.equalsIgnoreCase("PERMISSIONS")){
								// The customized value is passed through splitPermissions, so its
								// backslash-separated keys are localized.
								resultTable.put(attributeId, splitPermissions(ListenerUtil.getUICustomizedValues(attributeId, obj), rb));
							}
							else {
								resultTable.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
							}
						}else{
							// A null PERMISSIONS value is stored as "", so that key is always
							// present. Other null columns leave no entry.
							if(columnName.equalsIgnoreCase("PERMISSIONS"))
								resultTable.put(attributeId, "");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				resultList.add(resultTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultList;
	}

	/**
	 * Delegates with null as the last argument.
	 */
	public static JSONObject getReportResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams){
		return getReportResultRows(loginId, reportId, generationId, reqParams, null);
	}

}
