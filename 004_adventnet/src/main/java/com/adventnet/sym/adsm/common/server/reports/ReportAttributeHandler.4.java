package com.adventnet.sym.adsm.common.server.reports;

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
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAttributeHandler
{
	private Hashtable reportIdVsViewAttributesMap = null;

	public ArrayList getTotalColumn( Integer reportId, Integer objectId )
	{
		return getTotalColumn( reportId,null, -1, -1, objectId, false, Boolean.valueOf(false)  );
	}

	public ArrayList getTotalColumn( Integer reportId,Long loginId, Integer objectId )
	{
		return getTotalColumn( reportId,loginId,null, -1, -1, objectId, false,  Boolean.valueOf(false) );
	}

	public ArrayList getTotalColumn( Integer reportId, Integer objectId,Boolean includeAll )
	{
		return getTotalColumn( reportId,null, -1, -1, objectId, false, includeAll  );
	}

	public ArrayList getTotalColumn( Integer reportId,String searchPattern, int startIndex,int numOfObjects )
	{
		return getTotalColumn( reportId,searchPattern, startIndex, numOfObjects, Integer.valueOf( 0 ), false, Boolean.valueOf( false ) );
	}

	public ArrayList getTotalColumn( Integer reportId,String searchPattern, int startIndex,int numOfObjects,boolean excludeMultiValueColumns )
	{
		// The searchPattern argument is not forwarded; null is passed, so this overload never
		// filters by display name.
		return getTotalColumn( reportId,null, startIndex, numOfObjects, Integer.valueOf( 0 ), excludeMultiValueColumns, Boolean.valueOf( false ) );
	}

	/**
	 * Overload without a login id: forwards login id 1, so the total-column lookup is always
	 * narrowed to that login's rows and never spans all logins.
	 */
	public ArrayList getTotalColumn( Integer reportId,String searchPattern, int startIndex,int numOfObjects, Integer objectId, boolean excludeMultiValueColumns, Boolean includeAll )
	{
		return getTotalColumn( reportId,Long.valueOf(1L),searchPattern, startIndex, numOfObjects, objectId, excludeMultiValueColumns, includeAll );
	}

	/**
	 * Returns one Properties per attribute that the report has in ADSMTotalReports, sorted by
	 * display name. Any failure is printed and the rows gathered so far are returned, so callers
	 * get an empty or partial list, never null or an exception.
	 */
	public ArrayList getTotalColumn( Integer reportId,Long loginId, String searchPattern, int startIndex,int numOfObjects, Integer objectId, boolean excludeMultiValueColumns, Boolean includeAll )
	{
		ArrayList totalList = null;
		Connection connection = null;
		DataSet dataSet = null;
		totalList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMTotalReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin
				(new Join
				(baseTable,joinTable,new String [] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
			Criteria criteria = new Criteria
				(Column.getColumn
				 ("ADSMTotalReports","REPORT_ID"),reportId,0);
			// includeAll is unboxed here, so a null Boolean throws; the catch below turns that
			// into an empty list.
			if(!includeAll)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports","IS_VIEWABLE"),"true",0));
			}
			// An objectId of 0 means no object class: every attribute id is allowed. Any other id
			// keeps only attribute ids between the class's start and end range, with both criteria
			// anded.
			if (objectId.intValue() != 0) 
			{
				ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"),objClass.getStartRange(),4));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"),objClass.getEndRange(),6));
			}
			if (searchPattern != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"), searchPattern, 2));
			}
			if (excludeMultiValueColumns) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"), Integer.valueOf(1), 1));
			}
			// With a null loginId the rows of all logins match, so one attribute can come back
			// once per login.
			if(loginId!=null){
				criteria = criteria.and( new Criteria ( Column.getColumn ("ADSMTotalReports", "LOGIN_ID"),loginId, 0));
			}
			selectQuery.setCriteria(criteria);
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			boolean isAscending = true;
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"),isAscending);
			selectQuery.addSelectColumn(column);
			column = new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME");
			selectQuery.addSelectColumn(column);
			selectQuery.addSelectColumn
				(new Column("ADSMAttributeDetails",
							"ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn
				(new Column("ADSMAttributeDetails",
							"RELATIONAL_TYPE"));
			selectQuery.addSelectColumn
				(new Column("ADSMAttributeDetails",
							"DATA_HANDLER_TYPE"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","TABLE_NAME"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","SHOW_SEARCH"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","IS_SORT"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","TRANSFORMER_CLASS"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","TRIM_SIZE"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","HELP_TEXT"));
			selectQuery.addSelectColumn(new Column
					("ADSMAttributeDetails","IAMAPP_ID"));
			selectQuery.addSortColumn(sortColumn);
			// A startIndex of -1 disables paging; numOfObjects is then ignored.
			if(startIndex!=-1)
				selectQuery.setRange(new Range(startIndex,numOfObjects));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			// Read by position: values 1 to 13 must stay in the order the select columns are added
			// above.
			while (dataSet.next()) {
				Properties reportprop = new Properties();
				reportprop.put("ATTRIB_ID",dataSet.getValue(1));
				reportprop.put ("ATTRIB_DISP_NAME", dataSet.getValue(2));
				reportprop.put ("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				reportprop.put ("RELATIONAL_TYPE", dataSet.getValue(4));
				reportprop.put ("DATA_HANDLER_TYPE", dataSet.getValue(5));
				reportprop.put ("TABLE_NAME", dataSet.getValue(6));
				reportprop.put ("ATTRIB_COLUMN_NAME", dataSet.getValue(7));
				reportprop.put ("SHOW_SEARCH", dataSet.getValue(8));
				reportprop.put ("IS_SORT", dataSet.getValue(9));
				reportprop.put ("TRANSFORMER_CLASS", dataSet.getValue(10));
				reportprop.put ("TRIM_SIZE", dataSet.getValue(11));
				// A missing help text becomes "" and a missing IAMAPP_ID becomes 1. Properties
				// rejects null values, and without these defaults the put would throw and end the
				// list early.
				reportprop.put ("HELP_TEXT", (dataSet.getValue(12)==null ? "" : dataSet.getValue(12) ));
				reportprop.put ("IAMAPP_ID", (dataSet.getValue(13)==null ? Integer.valueOf(1) : dataSet.getValue(13) ));
				totalList.add(reportprop);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return totalList;
	}

	/**
	 * Replaces one login's total columns for a report: all its rows are deleted first, then one
	 * row per id in attribIds is added. The delete and the add are separate calls, so a failure in
	 * the add leaves the report with no total columns. An empty list just clears them.
	 */
	public void deleteAndInsertTotalColumns(Integer reportId,Long loginId,ArrayList attribIds)
	{
		try {
			Criteria crit = new Criteria ( Column.getColumn ("ADSMTotalReports", "REPORT_ID"),reportId, 0);
			crit = crit.and( new Criteria ( Column.getColumn ("ADSMTotalReports", "LOGIN_ID"),loginId, 0));

			CommonUtil.getPersistence().delete(crit);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for(int i=0; i<attribIds.size(); i++) {
				// Each element must be an Integer; any other type throws ClassCastException, which
				// the catch below prints, after the delete has already run.
				Integer attribId = (Integer) attribIds.get(i);
				Row row = new Row("ADSMTotalReports");
				row.set("REPORT_ID",reportId);
				row.set("LOGIN_ID",loginId);
				row.set("ATTRIB_ID",attribId);
				dataObj.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the total columns, only view rows whose attribute id lies in the object class's range
	 * are replaced, so the other classes' columns for the same report and login stay as they are.
	 */
	public void deleteAndInsertViewColumns(Integer reportId,Long loginId,Integer objectId,ArrayList attribIds)
	{
		try {
			ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
			Criteria crit = new Criteria ( Column.getColumn ("ADSMViewReports", "REPORT_ID"),reportId, 0);
			crit = crit.and( new Criteria ( Column.getColumn ("ADSMViewReports", "LOGIN_ID"),loginId, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),new Integer[]{objClass.getStartRange(),objClass.getEndRange()},14));
			CommonUtil.getPersistence().delete(crit);
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			// Priorities are numbered from 1 in list order, so the list order decides the column
			// order when read back.
			int index=1;
			for(int i=0; i<attribIds.size(); i++) {
				Integer attribId = (Integer) attribIds.get(i);
				Row row = new Row("ADSMViewReports");
				row.set("REPORT_ID",reportId);
				row.set("LOGIN_ID",loginId);
				row.set("ATTRIB_ID",attribId);
				row.set("PRIORITY_ID",Integer.valueOf(index++));
				dataObj.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list ) {
		return saveColumns(reportId,list, Long.valueOf(1L));
	}
	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list, Long loginId ) {
		return saveColumns(reportId,list, loginId, Integer.valueOf(0));
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list, Long loginId, Integer objectId ) {
		return saveColumns(reportId,list, loginId, objectId, Boolean.FALSE);
	}

	/**
	 * Save the Column Properties
	 */
	public boolean saveColumns( Integer reportId,ArrayList list, Long loginId, Integer objectId, Boolean excludePermAttrs ) {
		boolean success = true;
		try {
			Criteria crit = new Criteria ( Column.getColumn ("ADSMViewReports", "REPORT_ID"),reportId, 0);
			crit = crit.and ( new Criteria ( Column.getColumn ("ADSMViewReports", "LOGIN_ID"),loginId, 0));
			// An objectId of 0 deletes every view row of the report and login; any other id limits
			// the delete to that class's attribute range.
			if (objectId.intValue() != 0) {
				ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),objClass.getStartRange(),4));
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),objClass.getEndRange(),6));
			}
			// With excludePermAttrs, the report's permission and owner attributes are kept out of
			// the delete, so their saved rows survive. Those ids are not skipped when adding, so
			// if list also holds one of them it is added a second time.
			if (excludePermAttrs) {
				List<Integer> attribIds = getPermissionAttrs(reportId);
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"),attribIds.toArray(),9));
			}

			CommonUtil.getPersistence().delete(crit);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < list.size(); i++) {
				Properties p = (Properties) list.get(i);
				// ATTRIB_ID must be present as an Integer; if it is missing, unboxing throws and
				// the whole save reports false after the delete has run.
				int attribId = ((Integer) p.get("ATTRIB_ID"));
				if (attribId != 1047) // attribute 1047 is never saved
				{
					Row r = new Row("ADSMViewReports");
					r.set("LOGIN_ID", loginId);
					r.set("REPORT_ID", reportId);
					r.set("ATTRIB_ID", Integer.valueOf(attribId));
					// PRIORITY_ID is taken from the caller's Properties as it stands, with no
					// renumbering.
					r.set("PRIORITY_ID",p.get("PRIORITY_ID"));
					dataObject.addRow(r);
				}
			}
			CommonUtil.getPersistence().add(dataObject);
			// Drops the cached view attributes of this report so the next read sees the saved
			// columns. The map is only ever set to null in this class, so the remove throws and
			// the method returns false even though the rows were written.
			reportIdVsViewAttributesMap.remove(reportId.toString());
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Ids of the attributes with LDAP name "permission" or "owner" that the report has in
	 * ADSMTotalReports, for any login. On failure an empty or partial list is returned.
	 */
	private List<Integer> getPermissionAttrs(Integer reportId) {
		List<Integer> attribIds = new ArrayList<>();
		try {
			String attrTable = "ADSMAttributeDetails";
			String totalAttrTable = "ADSMTotalReports";
			SelectQuery query = new SelectQueryImpl(Table.getTable(attrTable));
			query.addJoin(new Join(Table.getTable(attrTable),Table.getTable(totalAttrTable),new String [] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
			query.addSelectColumn(Column.getColumn(attrTable,"ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn(totalAttrTable,"ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn(totalAttrTable,"REPORT_ID"));

			Criteria crit = new Criteria ( Column.getColumn (totalAttrTable, "REPORT_ID"),reportId, 0);
			Criteria excludeAttribCrit = new Criteria(Column.getColumn(attrTable,"ATTRIB_LDAP_NAME"),"permission",0);
			excludeAttribCrit = excludeAttribCrit.or(new Criteria(Column.getColumn(attrTable,"ATTRIB_LDAP_NAME"),"owner",0));
			crit=crit.and(excludeAttribCrit);
			query.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows(attrTable);
				while(it.hasNext()) {
					Row r = (Row)it.next();
					attribIds.add((Integer) r.get("ATTRIB_ID"));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return attribIds;
	}
	/**
	 * Get the Modified Column Properties
	 */
	public ArrayList getModifiedColumns( Integer reportId ) {
		return getModifiedColumns(reportId,(Criteria) null);
	}
	/**
	 * Get the Modified Column Properties
	 */
	public ArrayList getModifiedColumns( Integer reportId, Criteria crit ) {

		String[] columns = {"ATTRIB_ID","ATTRIB_DISP_NAME","ATTRIB_LDAP_NAME","RELATIONAL_TYPE","TABLE_NAME","ATTRIB_COLUMN_NAME"};
		return getModifiedColumns( reportId, columns, crit );
	}

	/**
	 * Get the Modified Column Properties
	 */
	public ArrayList getModifiedColumns( Integer reportId,String[] columns, Criteria crit ) {
		ArrayList modifiedList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table baseTable = Table.getTable ("ADSMAttributeDetails");
			Table joinTable = Table.getTable ("ADSMModifiedColumns");
			SelectQueryImpl sq = new SelectQueryImpl (baseTable);
			sq.addJoin (new Join (baseTable, joinTable, new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"}, 2));
			Criteria criteria = new Criteria (Column.getColumn ("ADSMModifiedColumns", "REPORT_ID"), reportId, 0);
			if( crit !=  null ){
				criteria = criteria.and(crit);
			}
			sq.setCriteria (criteria);
			boolean isAscending = true;
			SortColumn sortcolumn = new SortColumn(Column.getColumn ("ADSMModifiedColumns", "PRIORITY_ID"), isAscending);
			sq.addSortColumn (sortcolumn);
			for( String c : columns ){
				Column column = Column.getColumn ("ADSMAttributeDetails", c );
				sq.addSelectColumn (column);
			}

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				Properties prop = new Properties();
				for( String c : columns ){
					prop.put(c , dataSet.getValue(c) );
				}
				modifiedList.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection );
		}
		return modifiedList;
	}
	
	/**
	 * Same query as above, returned as JSON. Each attribute id is also appended to the caller's
	 * attributeIds, in the same order, so that array is filled as a side effect and is never
	 * cleared first.
	 */
	public JSONArray getModifiedColumns( Integer reportId, JSONArray attributeIds) {
		JSONArray modifiedList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table baseTable = Table.getTable ("ADSMAttributeDetails");
			Table joinTable = Table.getTable ("ADSMModifiedColumns");
			SelectQueryImpl sq = new SelectQueryImpl (baseTable);
			sq.addJoin (new Join (baseTable, joinTable, new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"}, 2));
			Criteria criteria = new Criteria (Column.getColumn ("ADSMModifiedColumns", "REPORT_ID"), reportId, 0);
			sq.setCriteria (criteria);
			boolean isAscending = true;
			SortColumn sortcolumn = new SortColumn(Column.getColumn ("ADSMModifiedColumns", "PRIORITY_ID"), isAscending);
			sq.addSortColumn (sortcolumn);
			Column column = new Column("ADSMAttributeDetails","ATTRIB_ID");
			sq.addSelectColumn (column);
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","RELATIONAL_TYPE"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","TABLE_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(new Column("ADSMAttributeDetails","IS_SORT"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				JSONObject json = new JSONObject();
				json.put("ATTRIB_ID" , dataSet.getValue(1));
				json.put("ATTRIB_DISP_NAME" , dataSet.getValue(2));
				json.put("ATTRIB_LDAP_NAME" , dataSet.getValue(3));
				json.put("RELATIONAL_TYPE" , dataSet.getValue(4));
				json.put("TABLE_NAME" , dataSet.getValue(5));
				json.put("ATTRIB_COLUMN_NAME" , dataSet.getValue(6));
				json.put("IS_SORT" , dataSet.getValue(7));
				modifiedList.put(json);
				attributeIds.put( dataSet.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (dataSet != null) dataSet.close(); } catch (SQLException ex) {}
			try { if (connection != null) connection.close(); } catch (SQLException ex) {}
		}
		return modifiedList;
	}
	/**
	 * Replaces every row of tableName for the object with this OBJECT_GUID: the rows are deleted
	 * and saved first, then one row per entry in list is added and saved. A failure between the
	 * two updates leaves the object with no rows.
	 */
	public void setValues(String tableName,String domainName, ArrayList list,String sid)
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),sid,0);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,criteria);
			dataObj.deleteRows(tableName,criteria);
			CommonUtil.getPersistence().update(dataObj);
			for(int i=0;i< list.size();i++)
			{
				Properties prop = (Properties) list.get(i);
				Row r = new Row (tableName);
				r.set("OBJECT_GUID",sid);
				String cn = (String) prop.get("cn");
				// Entries with no "cn" still add a row, holding only OBJECT_GUID.
				if(cn!=null)
				{
					r.set("DISPLAY_MEMBERS",cn);
					String dn = prop.getProperty("distinguishedName");
					String groupMembrGuid = prop.getProperty("objectGUID");
					r.set("GROUP_MEMBER_OBJECTGUID", groupMembrGuid);
					// getInstance is not shown in this class.
					String ouName = ReportAttributeHandler.getInstance().getLocation(domainName, dn);
					// The member is shown as cn[location]; with no location found, "[ Users ]" is
					// used instead. The inner null check always passes, since cn was checked
					// above.
					if(ouName!=null && !ouName.equals(""))
					{
							if(cn!=null)
								r.set("MEMBERS",cn+"["+ouName+"]");
							else
								r.set("MEMBERS","-");
					}
					else
						r.set("MEMBERS",cn+"[ Users ]");
				}
				dataObj.addRow(r);
			}
			CommonUtil.getPersistence().update(dataObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
