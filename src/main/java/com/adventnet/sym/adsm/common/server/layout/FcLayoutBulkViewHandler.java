/*
 * Reads and writes the bulk-management records of objects, keyed by object index id. It looks up
 * an object's layout id, optionally from a time-suffixed archive table, and counts the index rows
 * of one object creation. Its two main export methods each run one RelationalAPI query and turn
 * every row into a Properties map, with extra per-row persistence lookups for container, manager
 * and custom attribute values; the other export overloads only fill in defaults and forward to
 * them. It also reads, adds and replaces the selected IAM app ids of an object, and reads
 * passwords from a per-creation temp table. Every method prints exceptions and returns whatever it
 * had built, or a default.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FcLayoutBulkViewHandler {


	/**
	 * Delegates with fetchArchiveData false, so the live table is read and the archive time is
	 * ignored.
	 */
	public static Long getLayoutIdForObjectIndexId(Long objectIndexId){
		return getLayoutIdForObjectIndexId(objectIndexId,false,null);
	}

	public static Long getLayoutIdForObjectIndexId(Long objectIndexId, boolean fetchArchiveData, Long archiveTime)
	{
		// Stays null when no row matches or when any exception is thrown, so callers must handle a
		// null layout id.
		Long layoutId = null;
		try
		{
			String tableName="FcBulkObjectIndexDetails";
			// The archive table name is the base name plus "_" plus archiveTime; for example,
			// archiveTime 42 reads "FcBulkObjectIndexDetails_42". A null archiveTime with
			// fetchArchiveData true gives the suffix "_null".
			if(fetchArchiveData){
				tableName=tableName+"_"+archiveTime;
			}

			Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
			if(!dataObj.isEmpty())
			{
				// Only the first matching row is used; further rows for the same index id are
				// ignored.
				Row row = dataObj.getFirstRow(tableName);
				layoutId = (Long) row.get("LAYOUT_ID");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return layoutId;
	}
	/**
	 * It returns the total number of rows in the csv file.
	 * @param objectCreationId
	 * @return
	 */
	public static Integer getCSVRowCount(Long objectCreationId)
	{
		// Stays 0 if building or running the count query fails, so 0 can mean either no rows or an
		// error.
		Integer count = Integer.valueOf(0);
		SelectQuery query = null;
		try
		{
			query=new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
			// Selects a row count over all columns of the index-detail rows that belong to the
			// given object creation.
			query.addSelectColumn(Column.getColumn(null, "*").count());
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
			query.setCriteria(crit);
			count = DBUtil.getCount(query);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return count;
	}


	/**
	 * It is used to export the creation status of users.
	 * @param objectCreationId
	 * @return
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long objectCreationId)
	{
		return getBulkMgmtStatusForExport(objectCreationId, null);
	}

	/**
	 * It is used to export the creation status of users.
	 * @param objectCreationId
	 * @return
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long objectCreationId, AdventNetResourceBundle rb)
	{
		// Passes a null container name, so the OU name of each row is looked up per object.
		return getBulkMgmtStatusForExport(objectCreationId, null,rb);
	}


	public static ArrayList getBulkMgmtStatusForExport(Long objectCreationId,String containerName,AdventNetResourceBundle rb)
	{
		// Uses 0 for both loginId and requestId; these values go to getMacroBasedTechnicianHash to
		// decide whether results are restricted.
		return getBulkMgmtStatusForExport(objectCreationId,containerName,rb, Long.valueOf(0), Long.valueOf(0));
	}

	/**
	 * It is used to export the creation status of users.
	 * @param objectCreationId
	 * @return
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long objectCreationId,String containerName,AdventNetResourceBundle rb, Long loginId,Long requestId)
	{
		// One Properties map is added per index-detail row with a non-null id; a missing value
		// becomes "-" in most keys.
		ArrayList list = new ArrayList();
		Connection connection=null;
		DataSet dataSet = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));

			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_MESSAGE"));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"));

			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "COMPUTER_NAME"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "LOGON_NAME"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "PASSWORD"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "PASSWORD_TYPE"));

			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "NAME"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "DESCRIPTION"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "GROUP_SCOPE"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "GROUP_TYPE"));


			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "EMAIL_ADDRESS"));
			query.addSelectColumn(Column.getColumn("FcBulkExchOnlineSingleVals", "O365MANAGER"));

			// Rows are ordered by OBJECT_INDEX_ID, so the export order follows index id.
			query.addSortColumn(new SortColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), true));

			query.addJoin(new Join("FcBulkObjectIndexDetails", "FcBulkUserSingleVals", new String[] {"OBJECT_INDEX_ID"},
					new String[] { "OBJECT_INDEX_ID" }, 1));

			// The exchange-online values are first filtered to the result-data index type in a
			// derived table. The derived table keeps the table's own name, so the O365MANAGER
			// select column resolves to it, and the join attaches only those rows to each index
			// id.
			SelectQueryImpl q1 = new SelectQueryImpl(Table.getTable("FcBulkExchOnlineSingleVals"));
			q1.addSelectColumn(Column.getColumn("FcBulkExchOnlineSingleVals", "*"));

			q1.setCriteria(new Criteria(Column.getColumn("FcBulkExchOnlineSingleVals","OBJECT_INDEX_TYPE") , FcExecuteActionConstants.resultDataId, 0));
			query.addJoin(new Join(Table.getTable("FcBulkObjectIndexDetails"), new DerivedTable("FcBulkExchOnlineSingleVals", q1), 
					new String[] { "OBJECT_INDEX_ID" },new String[] { "OBJECT_INDEX_ID" }, 1));

			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
			// Only result-data rows of FcBulkUserSingleVals are kept, matching the type used in
			// the derived table.
			crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, 0));
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			// When the technician is assigned by macro, the ids are further restricted to the keys
			// of the hash returned by getObjectsForTechnician for that macro, request and login.
			if (isMacroBasedTechnician)
			{
				ArrayList objectIndexList = new ArrayList();
				String macro = (String) macroHash.get("MACRO");
				Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
				Set keys = hash.keySet();
				objectIndexList.addAll(keys);
				crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexList.toArray(), 8));
			}
			query.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);
			// Holds the string form of the current row's id; it is the criterion value for the
			// per-row container and manager lookups.
			String objectIndexID = "";

			while (dataSet.next())
			{
				if (dataSet.getValue("OBJECT_INDEX_ID") != null)
				{
					Properties prop = new Properties();
					objectIndexID = ((Long) dataSet.getValue("OBJECT_INDEX_ID")).toString();
					prop.put("OBJECT_INDEX_ID", (Long) dataSet.getValue("OBJECT_INDEX_ID"));
					// A missing message becomes "-". When a resource bundle is given, the
					// troubleshoot link text is removed; the result is then HTML-decoded for the
					// export.
					String creationMessage = dataSet.getValue("CREATION_MESSAGE") == null ? "-" : (String) dataSet.getValue("CREATION_MESSAGE");
					if ((rb != null) && creationMessage.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot")))
					{
						creationMessage = creationMessage.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
					}
					creationMessage = EscapeUtil.decodeHTMLChars(creationMessage);
					prop.put("CREATION_MESSAGE", creationMessage);
					prop.put("CREATION_STATUS", dataSet.getValue("CREATION_STATUS") == null ? "-" : (String) dataSet.getValue("CREATION_STATUS"));
					prop.put("VALIDATION_STATUS_MESSAGE", dataSet.getValue("VALIDATION_STATUS_MESSAGE") == null ? "-" : (String) dataSet.getValue("VALIDATION_STATUS_MESSAGE"));

					prop.put("DISPLAY_NAME",dataSet.getValue("DISPLAY_NAME") == null ? "-" : (String) dataSet.getValue("DISPLAY_NAME"));
					prop.put("FULL_NAME", dataSet.getValue("FULL_NAME") == null ? "-" : (String) dataSet.getValue("FULL_NAME"));
					prop.put("COMPUTER_NAME", dataSet.getValue("COMPUTER_NAME") == null ? "-" : (String) dataSet.getValue("COMPUTER_NAME"));
					prop.put("SAM_ACCOUNT_NAME",dataSet.getValue("SAM_ACCOUNT_NAME") == null ? "-" : (String) dataSet.getValue("SAM_ACCOUNT_NAME"));
					prop.put("LOGON_NAME",dataSet.getValue("LOGON_NAME") == null ? "-" : (String) dataSet.getValue("LOGON_NAME"));
					prop.put("NAME",dataSet.getValue("NAME") == null ? "-" : (String) dataSet.getValue("NAME"));
					prop.put("EMAIL_ADDRESS", dataSet.getValue("EMAIL_ADDRESS") == null ? "-" : (String) dataSet.getValue("EMAIL_ADDRESS"));

					// A non-blank containerName is used for every row. Otherwise the first
					// FcBulkUserSelectContainerVals row of type 2 for the object supplies OU_NAME;
					// a null OU_NAME or no row gives "-".
					if ((containerName != null) && !containerName.trim().isEmpty())
					{
						prop.put("OU_NAME", containerName);
					}
					else
					{
						Criteria c = new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"), objectIndexID, 0);
						c = c.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"), 2, 0));
						DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserSelectContainerVals", c);
						if (!dataObj.isEmpty())
						{
							Row r = dataObj.getFirstRow("FcBulkUserSelectContainerVals");
							if (r != null)
							{
								prop.put("OU_NAME", (r.get("OU_NAME") == null ? "-" : (String) r.get("OU_NAME")));
							}
						}
						else
						{
							prop.put("OU_NAME", "-");
						}
					}

					// The manager is looked up for every row and stored under both MANAGED_BY and
					// MANAGER, so either key finds it; with no row both get "-".
					Criteria c = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"), objectIndexID, 0);
					c = c.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),2, 0));
					DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", c);

					if(!dataObj.isEmpty()){
						Row r=dataObj.getFirstRow("FcBulkUserManagerVals");
						if(r!=null){
							System.out.println("MANAGER :: "+r.get("MANAGER"));
							prop.put("MANAGED_BY", r.get("MANAGER")==null?"-":(String)r.get("MANAGER"));
							prop.put("MANAGER", r.get("MANAGER")==null?"-":(String)r.get("MANAGER"));
						}
					} else{
						prop.put("MANAGED_BY", "-");
						prop.put("MANAGER", "-");
					}

					prop.put("DESCRIPTION", dataSet.getValue("DESCRIPTION") == null ? "-" : (String) dataSet.getValue("DESCRIPTION"));

					prop.put("GROUP_SCOPE",dataSet.getValue("GROUP_SCOPE") == null ? "-" : (String) dataSet.getValue("GROUP_SCOPE"));
					prop.put("GROUP_TYPE",dataSet.getValue("GROUP_TYPE") == null ? "-" : (String) dataSet.getValue("GROUP_TYPE"));

					// When passwords are hidden, every row gets the mask value from CommonUtil
					// whatever its password type.
					if (PasswordUtil.getHidePasswordValue())
					{
						prop.put("PASSWORD", CommonUtil.getMaskValue());
					}
					else
					{
						prop.put("PASSWORD", dataSet.getValue("PASSWORD") == null ? "-" : (String) dataSet.getValue("PASSWORD"));
					}
					// PASSWORD_TYPE is only put when present, because Properties rejects null
					// values.
					if(dataSet.getValue("PASSWORD_TYPE")!=null) {
						prop.put("PASSWORD_TYPE", (String)dataSet.getValue("PASSWORD_TYPE"));
					}
					// O365MANAGER holds an object id. It is replaced by its exchange identity when
					// one is found, kept as stored when not, and shown as "-" when absent.
					String o365Manager = "-";
					if (dataSet.getValue("O365MANAGER") != null)
					{
						String exchangeIdentity = O365MgmtHandler.getExchangeIdentityForObjectId((String) dataSet.getValue("O365MANAGER"));
						if(exchangeIdentity != null)
						{
							o365Manager = exchangeIdentity;
						}
						else
						{
							o365Manager = (String) dataSet.getValue("O365MANAGER");
						}
					}
					prop.put("O365MANAGER", o365Manager);
					if (objectIndexID != null)
					{
						// The string form of the id goes under "objectIndexID", next to the Long
						// under OBJECT_INDEX_ID.
						prop.put("objectIndexID", objectIndexID);
					}
					list.add(prop);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop, and the rows collected so far are still returned.
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike, so the connection taken above is always handed
			// back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	/**
	 * It is used to export the creation status of users.
	 * @param viewId
	 * @param objectCreationId
	 * @return
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long viewId, Long objectCreationId, String containerName)
	{
		// Passes a null resource bundle, so no link text is stripped from creation messages.
		return getBulkMgmtStatusForExport(viewId, objectCreationId, containerName, null);
	}

	/**
	 * It is used to export the creation status of users.
	 * @param viewId
	 * @param objectCreationId
	 * @return
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long viewId, Long objectCreationId, String containerName, AdventNetResourceBundle rb)
	{
		// Defaults to export mode, which masks hidden passwords regardless of type and strips
		// markup from messages.
		return getBulkMgmtStatusForExport(viewId, objectCreationId, containerName, rb, true);
	}

	public static ArrayList getBulkMgmtStatusForExport(Long viewId, Long objectCreationId, String containerName, AdventNetResourceBundle rb, boolean forExport)
	{

		// startIndex -1 turns paging off, so every matching row is returned.
		return getBulkMgmtStatusForExport(viewId, objectCreationId, containerName, rb, forExport, -1, 0);
	}


	/**
	 * It is used to export the creation status of users.
	 * @param viewId
	 * @param objectCreationId
	 * @return
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long viewId, Long objectCreationId, String containerName, AdventNetResourceBundle rb, boolean forExport, int startIndex, int range)
	{

		return getBulkMgmtStatusForExport(viewId, objectCreationId, containerName, rb, forExport, startIndex, range, Long.valueOf(0), Long.valueOf(0));
	}


	/**
	 * Builds one Properties map per result row. Its keys come from the columns configured for
	 * viewId, so the view's column configuration decides what each map holds.
	 */
	public static ArrayList getBulkMgmtStatusForExport(Long viewId, Long objectCreationId, String containerName, AdventNetResourceBundle rb, boolean forExport, int startIndex, int range, Long loginId, Long requestId)
	{

		ArrayList list = new ArrayList();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			// Selects every column of FcBulkUserSingleVals plus the creation message; values
			// looked up by COL_NAME further down are read from these.
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkUserSingleVals"));
			query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", ("*")));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_MESSAGE"));
			
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);			
			crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, 0));
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			// Same macro restriction as the other export method: only ids that are keys of the
			// technician's object hash remain.
			if (isMacroBasedTechnician)
			{
				ArrayList objectIndexList = new ArrayList();
				String macro = (String) macroHash.get("MACRO");
				Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
				Set keys = hash.keySet();
				objectIndexList.addAll(keys);
				crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexList.toArray(), 8));
			}
			query.setCriteria(crit);		
						
			// A stable order by OBJECT_INDEX_ID keeps pages taken with a Range consistent between
			// calls.
			query.addSortColumn(new SortColumn(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_ID"), true));
			
			Join join = new Join(Table.getTable("FcBulkUserSingleVals"), Table.getTable("FcBulkObjectIndexDetails"),
			new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 2);
			
			query.addJoin(join);
			
			// With startIndex -1 no Range is set; any other value applies Range(startIndex, range)
			// to the query.
			if(startIndex!=-1){
				query.setRange(new Range(startIndex, range));
			}

			dataSet = relationalAPI.executeQuery(query, connection);

			String objectIndexID = "";

			// Passwords kept in the per-creation temp table take precedence over the stored ones
			HashMap pwdMap= null;
			// The temp table is named from the creation id; for example, id 42 gives
			// "ADSMUserBUCDetails_42". It is only read when its table definition exists, leaving
			// pwdMap null otherwise.
			if(objectCreationId != null){
				String tempTable="ADSMUserBUCDetails_"+String.valueOf(objectCreationId);

				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
				if(td != null){
					pwdMap = getFromBulkUserLayoutTempTable(tempTable);
				}

			}	
			while (dataSet.next())
			{
				// The string form is both the criterion value for per-column lookups and, through
				// Long.valueOf, the key into pwdMap.
				objectIndexID = ((Long) dataSet.getValue("OBJECT_INDEX_ID")).toString();
				Properties prop = new Properties();

				// The column list of the view is fetched again for every dataset row, with type 2.
				ArrayList columnList = ColumnConfiguration.getColumnList(viewId, 2);
				for (int k = 0; k < columnList.size(); k++)
				{
					HashMap map = (HashMap) columnList.get(k);

					// Columns from tables other than these five are skipped, so they never appear
					// as keys.
					if (!(((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals") || ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails") || ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals") || ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserManagerVals") || ((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserCustomAttrVals")))
					{
						continue;
					}

					String columnName = (String) map.get("COL_NAME");

					if (columnName.equalsIgnoreCase("OU_NAME"))
					{
						// A non-blank containerName wins. Otherwise OU_NAME comes from the first
						// matching container row; a null value gives "-", and no row gives a
						// single space.
						if ((containerName != null) && !containerName.trim().isEmpty())
						{
							prop.put("OU_NAME", containerName);
						}
						else
						{
							Criteria c = new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"), objectIndexID, 0);
							c = c.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"),2, 0));
							DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserSelectContainerVals", c);

							if(!dataObj.isEmpty()){
								Row r=dataObj.getFirstRow("FcBulkUserSelectContainerVals");
								if(r!=null){
									prop.put("OU_NAME", r.get("OU_NAME")==null?"-":(String)r.get("OU_NAME"));
								}
							} else {
								prop.put("OU_NAME", " ");
							}
						}
					}
					else if (columnName.equalsIgnoreCase("MANAGER") || columnName.equalsIgnoreCase("MANAGEDBY"))
					{
						// Either MANAGER or MANAGEDBY in the view fills both keys. Unlike the
						// other export method, no row leaves both keys absent.
						Criteria c = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"), objectIndexID, 0);
						c = c.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"), 2, 0));
						DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", c);

						if(!dataObj.isEmpty()){
							Row r = dataObj.getFirstRow("FcBulkUserManagerVals");
							if(r!=null){
								prop.put("MANAGED_BY", r.get("MANAGER")==null?"-":(String)r.get("MANAGER"));
								prop.put("MANAGER", r.get("MANAGER")==null?"-":(String)r.get("MANAGER"));
							}
						}
					}
					else if (columnName.equalsIgnoreCase("PASSWORD"))
					{
						// isRndPwd is true only for the type "generatePassword", compared without
						// case.
						boolean isRndPwd= false;
						if(dataSet.getValue("PASSWORD_TYPE") != null){
							String pwdType=(String)dataSet.getValue("PASSWORD_TYPE");
							isRndPwd= pwdType != null? pwdType.equalsIgnoreCase("generatePassword"): false;
						}
						// Mask when hiding is on and either this is an export or the password is
						// not generated. For example: hiding on, view mode and type
						// "generatePassword" shows the value; hiding on and export masks it.
						if (PasswordUtil.getHidePasswordValue() && (forExport || (!isRndPwd)))
						{
							prop.put("PASSWORD", CommonUtil.getMaskValue());
						}
						else
						{
							// A non-null password from the temp table wins over the stored column;
							// a null from both gives "-".
							String password="";
							if(objectIndexID!=null && pwdMap!=null && pwdMap.get(Long.valueOf(objectIndexID))!=null){
								password=(String)pwdMap.get(Long.valueOf(objectIndexID));
							}else{
								password=(String)dataSet.getValue(columnName);
							}
							if (password == null)
							{
								prop.put("PASSWORD", "-");
							}
							else
							{
								prop.put("PASSWORD", password);
							}
						}
					}
					else if (columnName.equalsIgnoreCase("CREATION_MESSAGE"))
					{
						// Three bundle texts are handled when rb is given: the troubleshoot link
						// and the delayed-task link are removed, and the exchange-online "click to
						// view" text becomes its plain form. Only exports also drop "<br/>" and
						// decode HTML, so the view keeps its markup.
						String creationMessage = dataSet.getValue(columnName) == null ? "-" : (String) dataSet.getValue(columnName);
						if ((rb != null) && creationMessage.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot")))
						{
							creationMessage = creationMessage.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
						}
						if ((rb != null) && creationMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view")))
						{
							creationMessage = creationMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
						}
						if ((rb != null) && creationMessage.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link")))
						{
							creationMessage = creationMessage.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"), "");
						}
						if (forExport)
						{
							creationMessage = creationMessage.replace("<br/>", "");
							creationMessage = EscapeUtil.decodeHTMLChars(creationMessage);
						}
						prop.put(columnName, creationMessage);
					}
					else if (columnName.equalsIgnoreCase("OBJECT_INDEX_ID"))
					{
						// The id is kept as a Long, not cast to String like the generic branch.
						prop.put(columnName, dataSet.getValue(columnName) == null ? "-" : (Long) dataSet.getValue(columnName));
					}	
					else if (((String) map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserCustomAttrVals"))
					{
						// Custom attributes are fetched one column at a time, matching
						// CUSTOM_ATTRIB_NAME to the column name. A null value gives "-", and no
						// row leaves the key absent.
						Criteria c = new Criteria(Column.getColumn("FcBulkUserCustomAttrVals", "OBJECT_INDEX_ID"), objectIndexID, 0);
						c = c.and(new Criteria(Column.getColumn("FcBulkUserCustomAttrVals", "OBJECT_INDEX_TYPE"),2, 0));
						c = c.and(new Criteria(Column.getColumn("FcBulkUserCustomAttrVals", "CUSTOM_ATTRIB_NAME"), columnName, 0));
						DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserCustomAttrVals", c);

						if(!dataObj.isEmpty()){
							Row r=dataObj.getFirstRow("FcBulkUserCustomAttrVals");
							if(r!=null){
								prop.put(columnName, (String)r.get("CUSTOM_ATTRIB_VALUE")==null?"-":(String)r.get("CUSTOM_ATTRIB_VALUE"));
							}
						}

					} else {
						// Any other configured column is read from the dataset by COL_NAME and
						// cast to String, with null shown as "-".
						prop.put(columnName, dataSet.getValue(columnName) == null ? "-" : (String) dataSet.getValue(columnName));
					}
				}

				if (!forExport) // To be used while masking password in the view
				{
					// Read straight from the dataset, whether or not PASSWORD is a configured
					// column.
					String pwdType=(String)dataSet.getValue("PASSWORD_TYPE");
					if(pwdType!=null){
						prop.put("PASSWORD_TYPE", pwdType);
					}
				}

				if (objectIndexID != null)
				{
					prop.put("objectIndexID", objectIndexID);
				}

				if (prop != null)
				{
					list.add(prop);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}


	/**
	 * This method check the OBJECT_INDEX_ID in FcBulkUserSelectedIamAppVals table and fetch the corresponding IAMAPP_ID
	 * @param objectIndexId
	 * @return
	 */
	public static ArrayList<Integer> getSelectedIamAppIdForObjectIndexId(Long objectIndexId)
	{
		// Collects the IAMAPP_ID of every result-data row for the object, in the order the
		// DataObject returns them.
		ArrayList<Integer> result=new ArrayList<Integer>();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("FcBulkUserSelectedIamAppVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
			crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSelectedIamAppVals", "OBJECT_INDEX_TYPE"),FcExecuteActionConstants.resultDataId,0));
			DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserSelectedIamAppVals", crit);
			if(!dataObj.isEmpty())
			{
				Iterator itr=dataObj.getRows("FcBulkUserSelectedIamAppVals");
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					Integer iamAppId = (Integer)row.get("IAMAPP_ID");
					result.add(iamAppId);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			// If nothing was found or an error occurred, the list holds the single value 1, so
			// callers never get an empty list.
			if(result.size()==0){
				result.add(Integer.valueOf(1));
			}
		}
		return result;		
	}

	/**
	 * Adds rows in FcBulkUserSelectedIamAppVals table for each selected iamapp value,
	 * replacing any existing rows of the object for user and result data types
	 * @param dataObj
	 * @param objectIndexId
	 * @param objectIndexType
	 * @param selectedIamAppsJsonArray
	 * @param templateCategoryId 
	 */
	public static void addSelectedIamAppsRow(DataObject dataObj, Long objectIndexId, int objectIndexType, JSONArray selectedIamAppsJsonArray, Long templateCategoryId)
	{
		// The table name does not depend on templateCategoryId.
		String bulkLayoutTableName = getFcBulkUserSelectedIamAppsTableName(templateCategoryId);

		try{
			// Only for user- or result-data types are existing rows for the object and type
			// removed, and only from dataObj; other types are only appended to. The changes stay
			// in dataObj, and nothing here writes them.
			if(objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.resultDataId){
				Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
				Row row = dataObj.getRow(bulkLayoutTableName,cri);
				if(row != null){
					dataObj.deleteRows(bulkLayoutTableName, cri);
				}
			}
			// One row per array element. A non-integer element makes getInt throw, and the rows
			// added before it stay in dataObj.
			for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {
				Row iamAppRow = new Row(bulkLayoutTableName);
				iamAppRow.set("OBJECT_INDEX_ID", objectIndexId);
				iamAppRow.set("OBJECT_INDEX_TYPE", objectIndexType);
				iamAppRow.set("IAMAPP_ID", selectedIamAppsJsonArray.getInt(i));
				dataObj.addRow(iamAppRow);
			}
		}
		catch(DataAccessException e){
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores templateCategoryId and always returns FcBulkUserSelectedIamAppVals.
	 */
	private static String getFcBulkUserSelectedIamAppsTableName(Long templateCategoryId) {


		String bulkLayoutTableName = "FcBulkUserSelectedIamAppVals";
		return bulkLayoutTableName;
	}

	/**
	 * Replaces the selected iamapp values of the object in FcBulkUserSelectedIamAppVals table
	 * @param objectIndexId
	 * @param objectIndexType
	 * @param selectedIamAppidList
	 * @param templateCategoryId 
	 */
	public static void updateSelectedIamAppsRow(Long objectIndexId, int objectIndexType, ArrayList<Integer> selectedIamAppidList, Long templateCategoryId)
	{
		String bulkLayoutTableName = getFcBulkUserSelectedIamAppsTableName(templateCategoryId);

		try{
			// For user- or result-data types, the existing rows are deleted straight from
			// persistence before the new ones are added.
			if(objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.resultDataId){
				Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
				CommonUtil.getPersistence().delete(cri);
			}
			// The new rows are collected in a fresh DataObject and written with one add; an empty
			// list leaves only the delete.
			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < selectedIamAppidList.size(); i++) {
				Row  iamAppRow = new Row(bulkLayoutTableName);
				iamAppRow.set("OBJECT_INDEX_ID", objectIndexId);
				iamAppRow.set("OBJECT_INDEX_TYPE", objectIndexType);
				iamAppRow.set("IAMAPP_ID", selectedIamAppidList.get(i));
				dataObject.addRow(iamAppRow);
			}
			CommonUtil.getPersistence().add(dataObject);
		}catch(DataAccessException e){
			e.printStackTrace();
		}
	}



	/**
	 * This method checks the OBJECT_INDEX_ID in the given temp table and fetches the corresponding PASSWORD
	 * @param tableName
	 * @param objIdxId
	 * @return
	 */
	public static String getFromBulkUserLayoutTempTable(String tableName,Long objIdxId)
	{
		// Returns "" when no row matches or on error, and null when the row's PASSWORD is null.
		String pwd="";
		try
		{
			Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"), objIdxId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
			if(!dataObj.isEmpty())
			{

				Row r=dataObj.getFirstRow(tableName);
				pwd=(String)r.get("PASSWORD");

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pwd;
	}

	/**
	 * This method returns objectIndexId as key and associated password string as value in a hashMap
	 * @param tableName
	 * @return
	 */
	public static HashMap getFromBulkUserLayoutTempTable(String tableName)
	{
		// Maps index id to password. If ids repeat, the later row overwrites the earlier one.
		HashMap<Long,String> pwdMap = new HashMap<Long,String>();
		try
		{

			// A null criteria reads every row of the temp table, so the map covers all objects of
			// that creation.
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
			if(!dataObj.isEmpty())
			{
				Iterator itr=dataObj.getRows(tableName);
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					Long objIdxId = (Long)row.get("OBJECT_INDEX_ID");
					String pwd=(String)row.get("PASSWORD");
					pwdMap.put(objIdxId, pwd);

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pwdMap;
	}


}
