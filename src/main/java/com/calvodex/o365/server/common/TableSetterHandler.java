/*
 * Reads and saves per-table column layouts kept in three persistence tables: named table setters,
 * their default column rows, and per-user column overrides. The getTableIDFromName and
 * getExportDetails methods look up a table setter row by name. getUserColumnDetailsForTableId
 * merges the default and user rows into JSON column objects with localized display names, and
 * getExportColumns reduces that list to Properties for export. saveColumnConfigurationForUser
 * writes a user's layout back, and modifyColumnProperties renames keys between database and UI
 * form using a static bidirectional map filled once when the class loads.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableSetterHandler
{
	/**
	 * Persistence table holding one row per named table setter, with its TABLE_SETTER_ID, name,
	 * TITLE and DESCRIPTION resource keys.
	 */
	public static final String BASE_TABLE_NAME = "O365TableSetters";
	/**
	 * Persistence table of default column rows per table setter, ordered by COLUMN_INDEX and
	 * carrying flags such as IS_HIDDEN, IS_VISIBLE and IS_DEFAULT_SORT.
	 */
	public static final String TABLE_COLUMNS = "O365TableSetterColumns";
	/**
	 * Persistence table of per-user overrides keyed by TABLE_SETTER_ID, USER_ID and COLUMN_ID,
	 * storing only SORT_ASC, IS_VISIBLE and COLUMN_INDEX.
	 */
	public static final String TABLE_CUSTOM_COLUMNS = "O365TableSetterUsersVsColumns";
	 
	/**
	 * A BiMap so modifyColumnProperties can use its inverse for the reverse direction; this
	 * requires every UI key to be unique.
	 */
	private static BiMap<String,String> columnsDBPropsVsUIProps = null;
	private static Logger logger = Logger.getLogger("O365Logger");
	
	static
	{
		// DB column property keys vs UI object keys
		try
		{
			columnsDBPropsVsUIProps = HashBiMap.create();
			columnsDBPropsVsUIProps.put("IS_HIDDEN", "HIDDEN");
			columnsDBPropsVsUIProps.put("IS_VISIBLE", "VISIBLE");
			columnsDBPropsVsUIProps.put("IS_MANDATORY", "MANDATORY");
			columnsDBPropsVsUIProps.put("SORT_TYPE", "SORT_ASC");
			columnsDBPropsVsUIProps.put("SORT_ENABLED", "SORT");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while setting columnsDBPropsVsUIProps",e);
		}
		
	}

	/**
	 * Resolves a table setter name to its id, throwing when no row matches; if several rows share
	 * the name, the one getRow returns is used.
	 */
	public static long getTableIDFromName(String tableName) throws Exception{
		Persistence pers =  CommonUtil.getPersistence();
		DataObject tableDO = pers.get(BASE_TABLE_NAME, new Criteria(Column.getColumn(BASE_TABLE_NAME, "TABLE_SETTER_NAME"),tableName,QueryConstants.EQUAL));
		if ( tableDO.isEmpty() ){
			throw new Exception ("Table configuration not found");
		}
		Row row =  tableDO.getRow(BASE_TABLE_NAME);
		long tableSetterID = (Long) row.get("TABLE_SETTER_ID");
		return tableSetterID;
	}
	
	public static JSONObject getExportDetails(String tableName) throws Exception{
		return getExportDetails(tableName, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Returns the table setter row as JSON with TITLE and DESCRIPTION replaced by their localized
	 * text; if the returned array is empty, getJSONObject(0) throws.
	 */
	public static JSONObject getExportDetails(String tableName, ADSResourceBundle rb) throws Exception{
		Criteria c = new Criteria(Column.getColumn(TableSetterHandler.BASE_TABLE_NAME,"TABLE_SETTER_NAME"), tableName,QueryConstants.EQUAL);
		DataObject responseDO = CommonUtil.getPersistence().get(TableSetterHandler.BASE_TABLE_NAME, c);
		JSONArray details = JSONUtil.getTableDataAsJSON(responseDO, TableSetterHandler.BASE_TABLE_NAME);
		JSONObject export = details.getJSONObject(0);
		// The stored DESCRIPTION and TITLE are resource keys, so they are overwritten in the same
		// object after lookup in rb.
		String description = rb.getString((String)export.get("DESCRIPTION"));
		String title = rb.getString((String)export.get("TITLE"));
		export.put("DESCRIPTION",description);
		export.put("TITLE",title);
		return export;
	}
	
	/**
	 * @param tableActionViewId id of the table whose columns are requested
	 * @param userId id of the user
	 * @return list of column objects
	 * @throws Exception
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableActionViewId, Long userId, boolean onlyVisible) throws Exception{
		// Defaults avoidHidden to true, so hidden columns are listed first.
		return getUserColumnDetailsForTableId(tableActionViewId,userId,onlyVisible,true);
	}
	
	/**
	 * @param tableActionViewId id of the table whose columns are requested
	 * @param userId id of the user
	 * @return list of column objects
	 * @throws Exception
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableActionViewId, Long userId, boolean onlyVisible, Criteria c) throws Exception{
		return getUserColumnDetailsForTableId(tableActionViewId,userId,onlyVisible,true,c);
	}
	
	/**
	 * @param tableActionViewId id of the table whose columns are requested
	 * @param userId id of the user
	 * @param avoidHidden - avoid the fields which are to be hidden
	 * @return list of column objects
	 * @throws Exception
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableActionViewId, Long userId, boolean onlyVisible, boolean avoidHidden) throws Exception{
		// Uses the default resource bundle for display names.
		return getUserColumnDetailsForTableId(tableActionViewId,userId,onlyVisible,avoidHidden,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * @param tableActionViewId id of the table whose columns are requested
	 * @param userId id of the user
	 * @param avoidHidden - avoid the fields which are to be hidden
	 * @return list of column objects
	 * @throws Exception
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableActionViewId, Long userId, boolean onlyVisible, boolean avoidHidden, Criteria c) throws Exception{
		return getUserColumnDetailsForTableId(tableActionViewId,userId,onlyVisible,avoidHidden,c,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * @param tableActionViewId id of the table whose columns are requested
	 * @param userId id of the user
	 * @param rb - locale specific resource bundle
	 * @return list of column objects
	 * @throws Exception
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableActionViewId, Long userId, boolean onlyVisible, boolean avoidHidden, ADSResourceBundle rb) throws Exception{
		// Passes a null extra criteria through to DBUtil.andCriteria.
		return TableSetterHandler.getUserColumnDetailsForTableId(tableActionViewId, userId, onlyVisible, avoidHidden,null, rb);
	}
	
	/**
	 * Hidden columns are added first when avoidHidden is true. Then the user's custom column
	 * configuration is used if present, otherwise the default configuration. Finally the
	 * remaining default columns not yet handled are added.
	 * @param tableActionViewId id of the table whose columns are requested
	 * @param userId id of the user
	 * @param rb - locale specific resource bundle
	 * @return list of column objects
	 * @throws Exception
	 */
	public static JSONArray getUserColumnDetailsForTableId(Long tableActionViewId, Long userId, boolean onlyVisible, boolean avoidHidden, Criteria c, ADSResourceBundle rb) throws Exception
	{
		JSONArray columns = new JSONArray();
		
		// Default rows may be narrowed by the caller's criteria c, but the user rows below are
		// not, so user rows whose column was filtered out are dropped at the null check inside the
		// loop.
		DataObject tableColumnsDO = CommonUtil.getPersistence().get(TABLE_COLUMNS, DBUtil.andCriteria(new Criteria(Column.getColumn(TABLE_COLUMNS, "TABLE_SETTER_ID"),tableActionViewId,QueryConstants.EQUAL),c));
		DataObject tableUsersColumnsDO = CommonUtil.getPersistence().get(TABLE_CUSTOM_COLUMNS, 
				new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "TABLE_SETTER_ID"), tableActionViewId, QueryConstants.EQUAL).
					and(Column.getColumn(TABLE_CUSTOM_COLUMNS, "USER_ID"), userId, QueryConstants.EQUAL));
		// Sorting both sets by COLUMN_INDEX ascending makes every pass below emit columns in index
		// order.
		tableColumnsDO.sortRows(TABLE_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(TABLE_COLUMNS, "COLUMN_INDEX"), true)});
		tableUsersColumnsDO.sortRows(TABLE_CUSTOM_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_INDEX"), true)});
		
		// With no default columns the result is an empty array, even when the user has saved rows.
		if(tableColumnsDO.size(TABLE_COLUMNS) > 0)
		{
			// ids of the columns already handled
			ArrayList<Object> columnIds = new ArrayList<>();
			if(avoidHidden)
			{
				// avoidHidden is true inside this branch, so this selects rows with IS_HIDDEN
				// true; these are emitted whatever onlyVisible is.
				Criteria hiddenCriteria = new Criteria(Column.getColumn(TABLE_COLUMNS, "IS_HIDDEN"), avoidHidden, QueryConstants.EQUAL);
				Iterator hiddenIterator = tableColumnsDO.getRows(TABLE_COLUMNS, hiddenCriteria);
				while(hiddenIterator.hasNext())
				{
					JSONObject obj = new JSONObject();
					Row tempColumnRow = (Row)hiddenIterator.next();
					obj.put("TABLE_SETTER_ID",tempColumnRow.get("TABLE_SETTER_ID"));
					obj.put("COLUMN_ID",tempColumnRow.get("COLUMN_ID"));
					obj.put("TABLE_NAME",tempColumnRow.get("TABLE_NAME"));
					obj.put("COLUMN_NAME",tempColumnRow.get("COLUMN_NAME"));
					obj.put("COLUMN_DISPLAY_NAME",rb.getString((String)tempColumnRow.get("COLUMN_DISPLAY_NAME")));
					obj.put("SORT_ENABLED",tempColumnRow.get("SORT_ENABLED"));
					obj.put("IS_DEFAULT_SORT",tempColumnRow.get("IS_DEFAULT_SORT"));
					obj.put("IS_PREVIEW",tempColumnRow.get("IS_PREVIEW"));
					obj.put("IS_UNIQUE",tempColumnRow.get("IS_UNIQUE"));
					obj.put("IS_VISIBLE",tempColumnRow.get("IS_VISIBLE"));
					obj.put("SELECTABLE",!((Boolean)tempColumnRow.get("IS_VISIBLE")));
					obj.put("VISIBLE",tempColumnRow.get("IS_VISIBLE"));
					obj.put("COLUMN_INDEX",tempColumnRow.get("COLUMN_INDEX"));
					obj.put("IS_HIDDEN",tempColumnRow.get("IS_HIDDEN"));
					obj.put("HIDDEN",tempColumnRow.get("IS_HIDDEN"));
					columns.put(obj);
					// Recording the id makes the NOT_IN criteria in later passes skip this column,
					// so it appears only once.
					columnIds.add(tempColumnRow.get("COLUMN_ID"));
				}
			}
			
			boolean isCustomColumn;
			Iterator columnIterator;
			// A single saved user row switches the whole middle pass to user rows; default columns
			// the user never saved are still added by the final pass.
			if(tableUsersColumnsDO.size(TABLE_CUSTOM_COLUMNS) > 0)
			{
				Criteria criteria = new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_ID"),columnIds.toArray(),QueryConstants.NOT_IN);
				isCustomColumn = true;
				columnIterator = tableUsersColumnsDO.getRows(TABLE_CUSTOM_COLUMNS,criteria);
			}
			else
			{
				Criteria criteria = new Criteria(Column.getColumn(TABLE_COLUMNS,"COLUMN_ID"),columnIds.toArray(),QueryConstants.NOT_IN);
				isCustomColumn = false;
				columnIterator = tableColumnsDO.getRows(TABLE_COLUMNS,criteria);
			}
			
			while(columnIterator.hasNext())
			{
				Row tempColumnRow = (Row)columnIterator.next();
				Criteria columnCriteria = new Criteria(Column.getColumn(TABLE_COLUMNS, "COLUMN_ID"),tempColumnRow.get("COLUMN_ID"),QueryConstants.EQUAL);
				// Skips user rows for columns with no default row, since name, type and flags can
				// only come from the default row.
				if(tableColumnsDO.getRow(TABLE_COLUMNS, columnCriteria) == null)
				{
					continue;// no default configuration present for this column
				}
				JSONObject tempJSON = new JSONObject();
				Long columnId = (Long) tempColumnRow.get("COLUMN_ID");
				// The id is recorded before the visibility filter, so a column dropped here is
				// also kept out of the final pass.
				columnIds.add(columnId);
				// For user rows, visibility and index come from the user's saved values;
				// everything else is read from the default row swapped in below.
				tempJSON.put("IS_VISIBLE", tempColumnRow.get("IS_VISIBLE"));
				tempJSON.put("VISIBLE", tempColumnRow.get("IS_VISIBLE"));
				tempJSON.put("COLUMN_INDEX", tempColumnRow.get("COLUMN_INDEX"));
				if(isCustomColumn)
				{
					if(tempColumnRow.get("SORT_ASC") != null)
					{
						// The stored SORT_ASC value is exposed under both SORT_TYPE and
						// SORTED_ASC, matching what saveColumnConfigurationForUser writes from
						// SORT_TYPE.
						tempJSON.put("SORT_TYPE", tempColumnRow.get("SORT_ASC"));
						tempJSON.put("SORTED_ASC", tempColumnRow.get("SORT_ASC"));
					}
					// remaining details are taken from the default column configuration
					tempColumnRow = tableColumnsDO.getRow(TABLE_COLUMNS, columnCriteria);
				}
				else if((Boolean) tempColumnRow.get("IS_DEFAULT_SORT"))
				{
					// descending by default for data type 4000
					tempJSON.put("SORTED_ASC", !tempColumnRow.get("COLUMN_DATA_TYPE").toString().equalsIgnoreCase("4000"));
				}
				tempJSON.put("TABLE_SETTER_ID",tempColumnRow.get("TABLE_SETTER_ID"));
				tempJSON.put("COLUMN_ID",tempColumnRow.get("COLUMN_ID"));
				tempJSON.put("TABLE_NAME",tempColumnRow.get("TABLE_NAME"));
				tempJSON.put("COLUMN_NAME",tempColumnRow.get("COLUMN_NAME"));
				tempJSON.put("SORT_ENABLED",tempColumnRow.get("SORT_ENABLED"));
				tempJSON.put("COLUMN_DISPLAY_NAME",rb.getString((String)tempColumnRow.get("COLUMN_DISPLAY_NAME")));
				tempJSON.put("CLIENT_VALUE",rb.getString((String)tempColumnRow.get("COLUMN_DISPLAY_NAME")));
				tempJSON.put("SERVER_VALUE",tempColumnRow.get("COLUMN_NAME"));
				tempJSON.put("IS_HIDDEN",tempColumnRow.get("IS_HIDDEN"));
				tempJSON.put("HIDDEN",tempColumnRow.get("IS_HIDDEN"));
				tempJSON.put("SELECTABLE",!((Boolean)tempColumnRow.get("IS_HIDDEN")));
				tempJSON.put("IS_MANDATORY",tempColumnRow.get("IS_MANDATORY"));
				tempJSON.put("IS_SEARCH_COLUMN",tempColumnRow.get("IS_SEARCH_COLUMN"));
				tempJSON.put("COLUMN_DATA_TYPE",tempColumnRow.get("COLUMN_DATA_TYPE"));
				tempJSON.put("COLUMN_TYPE",tempColumnRow.get("COLUMN_DATA_TYPE"));
				tempJSON.put("IS_DEFAULT_SORT",tempColumnRow.get("IS_DEFAULT_SORT"));
				tempJSON.put("IS_PREVIEW",tempColumnRow.get("IS_PREVIEW"));
				tempJSON.put("IS_UNIQUE",tempColumnRow.get("IS_UNIQUE"));
				
				// Example: onlyVisible true and IS_VISIBLE false gives false and the column is
				// skipped; with avoidHidden true a hidden column is skipped too, having already
				// been added in the first pass.
				boolean checkVisibility = !onlyVisible || tempJSON.getBoolean("IS_VISIBLE");
				boolean checkHidden = tempJSON.getBoolean("IS_HIDDEN");
				
				if(checkVisibility && (!avoidHidden || !checkHidden))
				{
					columns.put(tempJSON);
				}
			}
			
			// default columns not handled above
			Criteria remainingCriteria = new Criteria(Column.getColumn(TABLE_COLUMNS,"COLUMN_ID"),columnIds.toArray(),QueryConstants.NOT_IN);
			// Picks up default columns not yet seen, such as columns absent from the user's saved
			// layout; they are appended after the user's columns with their default visibility and
			// index.
			columnIterator = tableColumnsDO.getRows(TABLE_COLUMNS,remainingCriteria);
			while(columnIterator.hasNext())
			{
				Row tempColumnRow = (Row)columnIterator.next();
				JSONObject tempJSON = new JSONObject();
				tempJSON.put("IS_VISIBLE",tempColumnRow.get("IS_VISIBLE"));
				tempJSON.put("VISIBLE",tempColumnRow.get("IS_VISIBLE"));
				tempJSON.put("COLUMN_INDEX",tempColumnRow.get("COLUMN_INDEX"));
				tempJSON.put("TABLE_SETTER_ID",tempColumnRow.get("TABLE_SETTER_ID"));
				tempJSON.put("COLUMN_ID",tempColumnRow.get("COLUMN_ID"));
				tempJSON.put("TABLE_NAME",tempColumnRow.get("TABLE_NAME"));
				tempJSON.put("COLUMN_NAME",tempColumnRow.get("COLUMN_NAME"));
				tempJSON.put("SORT_ENABLED",tempColumnRow.get("SORT_ENABLED"));
				tempJSON.put("IS_DEFAULT_SORT",tempColumnRow.get("IS_DEFAULT_SORT"));
				tempJSON.put("IS_PREVIEW",tempColumnRow.get("IS_PREVIEW"));
				tempJSON.put("IS_UNIQUE",tempColumnRow.get("IS_UNIQUE"));
				tempJSON.put("COLUMN_DISPLAY_NAME",rb.getString((String)tempColumnRow.get("COLUMN_DISPLAY_NAME")));
				tempJSON.put("CLIENT_VALUE",rb.getString((String)tempColumnRow.get("COLUMN_DISPLAY_NAME")));
				tempJSON.put("SERVER_VALUE",tempColumnRow.get("COLUMN_NAME"));
				tempJSON.put("IS_HIDDEN",tempColumnRow.get("IS_HIDDEN"));
				tempJSON.put("HIDDEN",tempColumnRow.get("IS_HIDDEN"));
				tempJSON.put("SELECTABLE",!((Boolean)tempColumnRow.get("IS_HIDDEN")));
				tempJSON.put("IS_MANDATORY",tempColumnRow.get("IS_MANDATORY"));
				tempJSON.put("IS_SEARCH_COLUMN",tempColumnRow.get("IS_SEARCH_COLUMN"));
				tempJSON.put("COLUMN_DATA_TYPE",tempColumnRow.get("COLUMN_DATA_TYPE"));
				tempJSON.put("COLUMN_TYPE",tempColumnRow.get("COLUMN_DATA_TYPE"));
				tempJSON.put("COLUMN_INDEX",tempColumnRow.get("COLUMN_INDEX"));
				
				boolean isAllowed = !onlyVisible || tempJSON.getBoolean("IS_VISIBLE");
				boolean allowHidden = true;
				// When avoidHidden is false, this makes allowHidden false for columns with
				// IS_HIDDEN true, so they are left out; when avoidHidden is true, hidden columns
				// never reach this pass because their ids were recorded first.
				if(!avoidHidden && !avoidHidden == tempJSON.getBoolean("IS_HIDDEN"))
				{
					allowHidden = false;
				}
				if(isAllowed && allowHidden)
				{
					columns.put(tempJSON);
				}
			}
		}
		
		return columns;
	}
	
	/* 
	 * Updates the user's existing column rows or adds new ones for columns not yet configured.
	 * Saves sort order, visibility and column index
	 * */
	public static void saveColumnConfigurationForUser(Long userId,Long tableID,JSONArray columnsArray) throws Exception{
		Criteria customColumnCriteria;
		
		// Loads all of the user's saved rows for this table once, and each incoming column is
		// matched against them in memory by COLUMN_ID.
		DataObject customColumnsDO = CommonUtil.getPersistence().get(TABLE_CUSTOM_COLUMNS
				,new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "TABLE_SETTER_ID"),tableID,QueryConstants.EQUAL).and(Column.getColumn(TABLE_CUSTOM_COLUMNS, "USER_ID"), userId, QueryConstants.EQUAL) );
		JSONObject tempJSON;
		Row userColumnRow = null;
		
		for(int index=0;index<columnsArray.length();index++)
		{
			tempJSON = columnsArray.getJSONObject(index);
			userColumnRow = null;
			// An empty DataObject needs no lookup, so every column becomes a new row.
			if(!customColumnsDO.isEmpty())
			{
				customColumnCriteria = new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_ID"), tempJSON.getLong("COLUMN_ID"),QueryConstants.EQUAL);
				userColumnRow = customColumnsDO.getRow(TABLE_CUSTOM_COLUMNS,customColumnCriteria);
			}
			if(userColumnRow != null)// Update already existing column row here.
			{
				// A column sent without SORT_TYPE gets SORT_ASC set to null, clearing any sort the
				// user saved before.
				userColumnRow.set("SORT_ASC", tempJSON.has("SORT_TYPE")? tempJSON.get("SORT_TYPE") : null);
				// getBoolean and getLong throw if IS_VISIBLE, COLUMN_INDEX or COLUMN_ID is
				// missing; since nothing is persisted until the final update, such a failure
				// leaves the stored layout untouched.
				userColumnRow.set("IS_VISIBLE", tempJSON.getBoolean("IS_VISIBLE"));
				userColumnRow.set("COLUMN_INDEX", tempJSON.getLong("COLUMN_INDEX"));
				customColumnsDO.updateRow(userColumnRow);
			}
			else{// user column configuration into table
				// New rows take USER_ID and TABLE_SETTER_ID from the arguments, not from the JSON.
				userColumnRow = new Row(TABLE_CUSTOM_COLUMNS);
				userColumnRow.set("SORT_ASC", tempJSON.has("SORT_TYPE")? tempJSON.get("SORT_TYPE"): null);
				userColumnRow.set("IS_VISIBLE", tempJSON.getBoolean("IS_VISIBLE"));
				userColumnRow.set("COLUMN_INDEX", tempJSON.getLong("COLUMN_INDEX"));
				userColumnRow.set("USER_ID", userId);
				userColumnRow.set("TABLE_SETTER_ID", tableID);
				userColumnRow.set("COLUMN_ID", tempJSON.getLong("COLUMN_ID"));
				customColumnsDO.addRow(userColumnRow);
			}
		}
		// One update persists both modified and added rows; saved rows for columns absent from
		// columnsArray are left as they are.
		CommonUtil.getPersistence().update(customColumnsDO);
		
	}
	
	public static ArrayList<Properties> getExportColumns(String tableViewName,Long userId) throws Exception
	{
		// The bundle is chosen for the given user, unlike getExportDetails, which uses the plain
		// default bundle.
		return getExportColumns(tableViewName,userId,HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
	
	public static ArrayList<Properties> getExportColumns(String tableViewName,Long userId, Criteria c) throws Exception
	{
		return getExportColumns(tableViewName,userId,c,HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}
	
	public static ArrayList<Properties> getExportColumns(String tableViewName,Long userId,ADSResourceBundle rb) throws Exception
	{
		return getExportColumns(tableViewName,userId,null, rb);
	}
	
	public static ArrayList<Properties> getExportColumns(String tableViewName,Long userId, Criteria c, ADSResourceBundle rb) throws Exception{
		ArrayList<Properties> exportColumns = new ArrayList<>();
		// Throws "Table configuration not found" for an unknown name before any column is read.
		Long tableViewId = TableSetterHandler.getTableIDFromName(tableViewName);
		// With avoidHidden defaulting to true, hidden columns lead the list whatever their
		// visibility; the rest are limited to visible ones.
		JSONArray columns = getUserColumnDetailsForTableId(tableViewId,userId,true,c);// fetch only visible columns
		for(int i=0;i<columns.length();i++)
		{
			Properties tempProp = new Properties();
			tempProp.put("COLUMN_ID", columns.getJSONObject(i).getInt("COLUMN_ID"));
			tempProp.put("COLUMN_NAME",columns.getJSONObject(i).optString("COLUMN_NAME",null));
			// The display name read from the column object is looked up in rb once more before it
			// is stored.
			tempProp.put("COLUMN_DISPLAY_NAME",rb.getString(columns.getJSONObject(i).optString("COLUMN_DISPLAY_NAME",null)));
			exportColumns.add(tempProp);
		}
		return exportColumns;
	}
	
	/**
	 * Converts column details from DB Object to UI Model Object, or the reverse if dbFormat is true<br>
	 * ie DB                   UI<br>
	 * IS_HIDDEN            HIDDEN<br>
	 * IS_VISIBLE           VISIBLE<br>
	 * IS_MANDATORY         MANDATORY<br>
	 * SORT_TYPE            SORT_ASC<br>
	 * SORT_ENABLED         SORT<br>
	 * @param columnProperty
	 * @throws Exception
	 */
	public static void modifyColumnProperties(JSONArray columnProperty, Boolean dbFormat) throws  Exception
	{
		BiMap<String,String> dbPropsVsUIProps;
		// dbFormat is a Boolean and is unboxed here, so passing null throws a
		// NullPointerException.
		if(dbFormat)
		{	// Reverse mapping if dbFormat is true
			// The inverse view maps UI keys back to DB keys, for example HIDDEN to IS_HIDDEN and
			// SORT to SORT_ENABLED.
			dbPropsVsUIProps = columnsDBPropsVsUIProps.inverse();
		}else
		{
			dbPropsVsUIProps = columnsDBPropsVsUIProps;
		}
		for(int i=0;i<columnProperty.length();i++)
		{
			JSONObject column = columnProperty.getJSONObject(i);
			// if SORT_TYPE is present column will be sorted
			column.put("SORTED",column.has("SORT_TYPE"));
			// Both flags are set before renaming; for example {SORT_TYPE:true} yields SORTED and
			// IS_SORTED true in either direction.
			column.put("IS_SORTED",column.has("SORT_TYPE"));
			// Example with dbFormat false: {IS_HIDDEN:false, SORT_ENABLED:true} becomes
			// {HIDDEN:false, SORT_ENABLED:true, SORT:true}, because only SORT_ENABLED survives
			// renaming; in the reverse direction SORT is renamed and removed.
			for(String property : dbPropsVsUIProps.keySet()) {
				if(column.has(property)) {
					column.put(dbPropsVsUIProps.get(property),column.get(property));
					// SORT_ENABLED is kept alongside the converted key
					if(!(property.equalsIgnoreCase("SORT_ENABLED"))) {
						column.remove(property);
					}
				}
			}
			// optBoolean gives false when VISIBLE is absent, so SELECTABLE is true only for
			// columns holding VISIBLE true after renaming.
			column.put("SELECTABLE", column.optBoolean("VISIBLE"));
		}		
	}
	
}
