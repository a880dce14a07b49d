/*
 * Default ClientStructureModel, which builds a table's structure JSON from persisted
 * configuration. retrieveStructure runs one query for the ADSUITableDetails row matching the table
 * name, joined on TABLEID with its ADSUIColumnConfigurations rows sorted by INDEX. Three readers
 * then filter that same DataObject: the table properties, the displayable column definitions, and
 * the toggleable column list. Subclasses can override the protected hooks to splice extra column
 * definitions in at a chosen INDEX; the defaults add none. customizeColumns writes visibility
 * changes back to the configuration table.
 */
package com.calvodex.ads.fw.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTableStructure implements ClientStructureModel {

	/**
	 * The result has the shape {"table_properties": {...}, "column_properties":
	 * {"COLUMNDEFINITION": [...], "CUSTOMCOLUMNS": [...]}}, and ClientTableStructure reads these
	 * keys.
	 */
	@Override
	public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		try{
			SelectQuery query = getTableStrucutureQuery(tableIdentifier);

			// This is the only fetch; all later steps filter this in-memory DataObject and make no
			// further database calls.
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			JSONObject tableDef = processDataObject( tableIdentifier,dataObject);
			JSONObject tableDetails = new JSONObject();
			tableDetails.put("table_properties", tableDef);
			JSONObject columnDef= new JSONObject();
			JSONArray columndefn = getColumnDefinition(tableIdentifier,dataObject);
			columnDef.put("COLUMNDEFINITION", columndefn);
			JSONArray customColumns = getAllColumns(tableIdentifier, dataObject);
			columnDef.put("CUSTOMCOLUMNS", customColumns);
			tableDetails.put("column_properties", columnDef);
			return tableDetails;
		}catch(BaseStatusCode baseStatusCode){
			// Statuses raised by subclass hooks are rethrown unchanged, not replaced by the
			// mappings below.
			throw baseStatusCode;
		} catch (DataAccessException e) {
			// Persistence failures map to 7429 and JSON failures map to 65535.
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * A single update sets COLUMN_DISPLAY_TYPE to VISIBLE or HIDDEN on rows whose NAME is the
	 * table name and whose DISPLAY_KEY is among the given columns. Structures already cached by
	 * ClientTableStructure are not touched here; removeTableStructureFromCache evicts them.
	 */
	@Override
	public void customizeColumns(TableUniqueIdentifier identifier, String[] columns, boolean makeVisible) throws BaseStatusCode {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSUIColumnConfigurations");
			Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "NAME"), identifier.getTableName(), 0);
			criteria = criteria.and(Column.getColumn("ADSUIColumnConfigurations", "DISPLAY_KEY"), columns, 8);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", makeVisible ? "VISIBLE" : "HIDDEN");
			CommonUtil.getPersistence().update(updateQuery);
		}catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}


	protected SelectQuery getTableStrucutureQuery(TableUniqueIdentifier tableIdentifier) throws DataAccessException {
		Criteria parent= new Criteria(Column.getColumn("ADSUITableDetails","NAME"),tableIdentifier.getTableName(),0);
		SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
		// getColumnDefinition relies on this INDEX ordering to find its insertion point.
		tableDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations", "INDEX"), true));
		tableDetailsQuery.setCriteria(parent);
		// The join on TABLEID pulls the table's column configuration rows into the same DataObject
		// as its details row.
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"),Table.getTable("ADSUIColumnConfigurations"),new String[]{"TABLEID"},new String[]{"TABLEID"},2));
		return tableDetailsQuery;
	}

	protected JSONObject processDataObject(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, JSONException {
		// The default converts the ADSUITableDetails row into a JSON object.
		return JSONUtil.rowToJSON(dobj.getRow("ADSUITableDetails"));
	}

	/**
	 * Only VISIBLE and FIXED rows are emitted, in INDEX order. The hook columns are placed once,
	 * just before the first row whose INDEX is at or above getCustomColumnInsertionIndex. For
	 * example, with row indexes 1, 3 and 7 and an insertion index of 5, the output is 1, 3, then
	 * the custom columns, then 7. If no row reaches the index, or there are no rows, the custom
	 * columns are appended at the end.
	 */
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
		JSONArray columnDefinitionArray = new JSONArray();
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[] { "VISIBLE", "FIXED" }, 8);
		Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);
		// Whichever path runs, the hook is called exactly once per call: inside the loop or after
		// it.
		Boolean isInserted = false;

		while (rowIterator.hasNext()) {

			Row row = (Row) rowIterator.next();
			Float index = (Float) row.get("INDEX");
			// custom columns go in before the first column at or past the insertion index
			if(!isInserted && index >= getCustomColumnInsertionIndex()) {
				JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
				
				// A null from the hook means there are no extra columns.
				if(additionalCols!=null)
				{
					for(int i = 0; i < additionalCols.length(); i++){
						columnDefinitionArray.put(additionalCols.getJSONObject(i));
					}
				}
				isInserted = true;
			}
			columnDefinitionArray.put(JSONUtil.rowToJSON(row));
		}
		if (!isInserted) {
			JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);

			if(additionalCols!=null)
			{
				for(int i = 0; i < additionalCols.length(); i++){
					columnDefinitionArray.put(additionalCols.get(i));
				}
			}
		}
		return columnDefinitionArray;
	}

	/**
	 * Lists columns a user can toggle: rows that are VISIBLE or HIDDEN (FIXED is excluded) and
	 * whose ISINDICATOR is 0. Each entry is {DISPLAY_NAME, CONFIG_ID}. DISPLAY_NAME holds the raw
	 * DISPLAY_KEY, because the locale translation in ClientTableStructure only touches
	 * COLUMNDEFINITION.
	 */
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException {
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"VISIBLE","HIDDEN"}, 8);
		child = child.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "ISINDICATOR"), 0, 0));
		Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);
		JSONArray columnDisplayName = new JSONArray();
		while(rowIterator.hasNext())
		{
			Row row = (Row) rowIterator.next();
			String colName = (String) row.get("DISPLAY_KEY");
			Long colId = (Long) row.get("CONFIG_ID");
			JSONObject colOBj = new JSONObject();
			colOBj.put("DISPLAY_NAME", colName);
			colOBj.put("CONFIG_ID", colId);
			columnDisplayName.put(colOBj);
		}
		return columnDisplayName;
	}

	/**
	 * Returning null (the default) adds no columns; a subclass returns JSON objects to splice into
	 * COLUMNDEFINITION.
	 */
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		return null;
	}

	protected JSONArray customizeFullColumnList(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		return null;
	}
	
	/**
	 * With the default of 0.0, custom columns go before the first column whose INDEX is
	 * non-negative.
	 */
	protected Float getCustomColumnInsertionIndex() {
		return 0.0F;
	}
}
