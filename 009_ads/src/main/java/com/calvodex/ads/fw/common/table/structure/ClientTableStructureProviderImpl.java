/*
 * Builds a JSON description of a configured UI table from its persisted rows. One select query
 * joins the table's details with its column configurations, join details, group details and
 * default criteria. retrieveStructure loads that query once into a DataObject and passes the same
 * object to each helper, which fill table_properties, column_properties (COLUMNDEFINITION and
 * CUSTOMCOLUMNS) and TABLE_META_PROPERTIES. Subclasses can add columns through
 * customizeColumnDefinition and getCustomColumnInsertionIndex. customizeColumns writes a new
 * display type back for chosen columns.
 */
package com.calvodex.ads.fw.common.table.structure;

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
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableStructureProviderImpl implements ClientTableStructureProvider,Serializable {
	private static final Logger LOGGER = Logger.getLogger(ClientTableStructureProviderImpl.class.getName());
	
	/**
	 * A BaseStatusCode raised by a helper is rethrown as is. Persistence and JSON failures are
	 * turned into status codes 7429 and 65535.
	 */
	public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {	
		try {
			SelectQuery query = this.getTableStrucutureQuery(tableIdentifier);
			DataObject dataObject = DBHandler.getPersistenceObject().get(query);
			JSONObject tableDef = processDataObject(tableIdentifier, dataObject);
			JSONObject tableDetails = new JSONObject();
			tableDetails.put("table_properties",tableDef);			

			JSONObject columnDef = new JSONObject();
			// The two column lists use different filters on the same rows: definitions take
			// VISIBLE and FIXED rows, while CUSTOMCOLUMNS takes VISIBLE and HIDDEN rows that also
			// pass the ISINDICATOR condition.
			JSONArray columndefn = getColumnDefinition(tableIdentifier, dataObject);
			columnDef.put("COLUMNDEFINITION", columndefn);
			JSONArray customColumns = getAllColumns(tableIdentifier, dataObject);
			columnDef.put("CUSTOMCOLUMNS",customColumns);			
			tableDetails.put("column_properties",columnDef);

			JSONObject tableMetaDetails = this.getTablesMetaDetails(tableIdentifier, dataObject);
			tableDetails.put("TABLE_META_PROPERTIES", tableMetaDetails);
			
			return tableDetails;
		} catch(BaseStatusCode baseStatusCode) {
			throw baseStatusCode;
		} catch(DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch(JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	/**
	 * The base class returns the structure unchanged; overriding classes can alter it.
	 */
	public JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode {
		return structure;
	}
	
	/**
	 * Writes VISIBLE or HIDDEN into COLUMN_DISPLAY_TYPE for the configuration rows whose NAME
	 * equals the table name, narrowed by a DISPLAY_KEY condition on the given columns array.
	 */
	public void customizeColumns(TableUniqueIdentifier identifier,String columns[], boolean makeVisible) throws BaseStatusCode{
		UpdateQuery updateQuery;
		try {
			updateQuery = new UpdateQueryImpl("ADSUIColumnConfigurations");
			Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "NAME"), identifier.getTableName(), 0);
			criteria =  criteria.and(Column.getColumn("ADSUIColumnConfigurations", "DISPLAY_KEY"), columns, 8);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", makeVisible ? "VISIBLE" : "HIDDEN");
			DBHandler.getPersistenceObject().update(updateQuery);
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}
	
	/**
	 * Rows are sorted by ADSUIColumnConfigurations.INDEX. Column configurations attach to the
	 * table by TABLEID, and default criteria attach to a column through CONFIG_ID to COLUMN_ID.
	 */
	protected SelectQuery getTableStrucutureQuery(TableUniqueIdentifier tableIdentifier) throws DataAccessException {
		Criteria parent = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableIdentifier.getTableName(), 0);
		SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
		tableDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations", "INDEX"), true));
		tableDetailsQuery.setCriteria(parent);
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnConfigurations"),
				new String[] { "TABLEID"}, new String[] { "TABLEID"}, 2));
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnJoinDetails"),
				new String[] { "TABLEID" }, new String[] { "TABLE_ID" }, 1));
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnGroupDetails"),
				new String[] { "TABLEID" }, new String[] { "TABLE_ID" }, 1));
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUIColumnConfigurations"), Table.getTable("ADSUIColumnDefaultCriteria"),
				new String[] { "CONFIG_ID" }, new String[] { "COLUMN_ID" }, 1));
		return tableDetailsQuery;
	}
	protected JSONObject processDataObject(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, JSONException {
		return JSONUtil.rowToJSON(dobj.getRow("ADSUITableDetails"));
	}
	
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException,
			DataAccessException, BaseStatusCode {
		JSONArray columnDefinitionArray = new JSONArray();
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[] { "VISIBLE", "FIXED" }, 8);
		Iterator<?> rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);
		// isInserted makes sure the subclass columns are added at most once, either inside the
		// loop or after it.
		Boolean isInserted = false;
		while (rowIterator.hasNext()) {
			Row row = (Row)rowIterator.next();
			Float index = (Float) row.get("INDEX");
			// Subclass columns go just before the first row whose INDEX reaches the insertion
			// index. With the default 0 they come before the first row with a non-negative INDEX.
			// If a subclass returns 3 and rows have indexes 1, 2, 3 and 4, they land between 2 and
			// 3.
			if (!isInserted && index >= this.getCustomColumnInsertionIndex() ) {
				JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
				if(additionalCols!=null) {
					for(int i=0;i<additionalCols.length();i++) {
						columnDefinitionArray.put(additionalCols.getJSONObject(i));
					}
				}
				
				isInserted = true;
			}
			columnDefinitionArray.put(JSONUtil.rowToJSON(row));
		}
		// No row reached the insertion index (or there were no rows), so the subclass columns are
		// appended at the end.
		if(!isInserted) {
			JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
			if(additionalCols!=null) {
				for(int i=0;i<additionalCols.length();i++) {
					columnDefinitionArray.put(additionalCols.get(i));
				}
			}
			
		}
		return columnDefinitionArray;
	}

	/**
	 * Produces one entry per selectable column, pairing a localized DISPLAY_NAME with the row's
	 * CONFIG_ID as FIELD_ID.
	 */
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException {
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[] { "VISIBLE", "HIDDEN" }, 8);
		child = child.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "ISINDICATOR"), 0, 0));
		Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);

		JSONArray columnDisplayName = new JSONArray();
		while (rowIterator.hasNext()) {
			Row row = (Row)rowIterator.next();
			String colName = (String) row.get("DISPLAY_KEY");
			Long colId = (Long) row.get("CONFIG_ID");
			JSONObject colOBj = new JSONObject();
			// The display key is resolved in the bundle for the identifier's locale. If the lookup
			// fails, the stack trace is printed and the entry carries only FIELD_ID.
			try {
				colOBj.put("DISPLAY_NAME",
						I18N.getInstance().getBundle(tableIdentifier.getLocale()).getString(colName));
			} catch (Exception e) {
				e.printStackTrace();

			}
			colOBj.put("FIELD_ID", colId);
			columnDisplayName.put(colOBj);
		}
		return columnDisplayName;
	}

	/**
	 * Returning null adds no extra columns; getColumnDefinition checks for null before copying.
	 */
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {	
		return null;
	}
	
	protected JSONArray customizeFullColumnList(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {	
	    return null;
    }
	
    /**
     * Position, on the INDEX scale, where getColumnDefinition places the columns from
     * customizeColumnDefinition.
     */
    protected Float getCustomColumnInsertionIndex(){
        return 0f;
    }
    
    /**
     * Copies the raw rows of every fetched table into arrays keyed by table name. Column
     * configurations are ordered by ISSORTABLE, join details by JOIN_ORDER and default criteria by
     * PRIORITY. Group details keep the order the DataObject returns. Any failure is logged and
     * reported as status code 65535.
     */
    protected JSONObject getTablesMetaDetails(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		JSONObject metaDetailsObj = new JSONObject();
		try {
			metaDetailsObj.put("ADSUITableDetails", new JSONArray().put(JSONUtil.rowToJSON(dataObject.getRow("ADSUITableDetails"))));
			
			Iterator<Row> itr = dataObject.getRows("ADSUIColumnConfigurations");
			JSONArray metaChildArr = new JSONArray();
			while(itr.hasNext()) {
				metaChildArr.put(JSONUtil.rowToJSON(itr.next()));
			}
			metaDetailsObj.put("ADSUIColumnConfigurations", JSONUtil.sortJSONArray(metaChildArr, "ISSORTABLE",true));
			
			itr = dataObject.getRows("ADSUIColumnGroupDetails");
			metaChildArr = new JSONArray();
			while(itr.hasNext()) {
				metaChildArr.put(JSONUtil.rowToJSON(itr.next()));
			}
			metaDetailsObj.put("ADSUIColumnGroupDetails", metaChildArr);
			
			itr = dataObject.getRows("ADSUIColumnJoinDetails");
			metaChildArr = new JSONArray();
			while(itr.hasNext()) {
				metaChildArr.put(JSONUtil.rowToJSON(itr.next()));
			}
			metaDetailsObj.put("ADSUIColumnJoinDetails", JSONUtil.sortJSONArray(metaChildArr, "JOIN_ORDER",true));
			
			itr = dataObject.getRows("ADSUIColumnDefaultCriteria");
			metaChildArr = new JSONArray();
			while(itr.hasNext()) {
				metaChildArr.put(JSONUtil.rowToJSON(itr.next()));
			}
			metaDetailsObj.put("ADSUIColumnDefaultCriteria", JSONUtil.sortJSONArray(metaChildArr, "PRIORITY",true));
			
			return metaDetailsObj;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while fetching ADSUITableMetaDetails :: " +e.getMessage(),e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
}
