/*
 * Builds a JSON description of a UI table from its persisted configuration and updates column
 * visibility. retrieveStructure runs the one select query from getTableStrucutureQuery, then
 * passes the same DataObject to processDataObject, getColumnDefinition, getAllColumns and
 * getTablesMetaDetails, each of which reads its own slice of the fetched rows. Subclasses can
 * splice extra column definitions in through customizeColumnDefinition at the position set by
 * getCustomColumnInsertionIndex; here they return null and 0.0. customizeColumns is separate and
 * issues a single update on the column configuration rows.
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

public class ClientTableStructureProviderImpl implements ClientTableStructureProvider, Serializable {

	private static final Logger LOGGER = Logger.getLogger(ClientTableStructureProviderImpl.class.getName());

	@Override
	public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		// Every section reads from this one fetched DataObject, so any table a section needs must
		// be joined in by getTableStrucutureQuery. Status codes are passed through unchanged,
		// while database failures and JSON failures are each mapped to their own status code.
		try {
			SelectQuery query = getTableStrucutureQuery(tableIdentifier);
			DataObject dataObject = DBHandler.getPersistenceObject().get(query);
			JSONObject tableDef = processDataObject(tableIdentifier, dataObject);
			JSONObject tableDetails = new JSONObject();
			tableDetails.put("table_properties", tableDef);
			JSONObject columnDef = new JSONObject();
			JSONArray columndefn = getColumnDefinition(tableIdentifier, dataObject);
			columnDef.put("COLUMNDEFINITION", columndefn);
			JSONArray customColumns = getAllColumns(tableIdentifier, dataObject);
			columnDef.put("CUSTOMCOLUMNS", customColumns);
			tableDetails.put("column_properties", columnDef);
			JSONObject tableMetaDetails = getTablesMetaDetails(tableIdentifier, dataObject);
			tableDetails.put("TABLE_META_PROPERTIES", tableMetaDetails);
			return tableDetails;
		} catch (BaseStatusCode baseStatusCode) {
			throw baseStatusCode;
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(65535);
		}

	}

	@Override
	public JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure)
			throws BaseStatusCode, DataAccessException {
		// Returns the structure it was given, unchanged.
		return structure;
	}

	@Override
	public void customizeColumns(TableUniqueIdentifier identifier, String[] columns, boolean makeVisible)
			throws BaseStatusCode {
		// Sets COLUMN_DISPLAY_TYPE on every configuration row of this table whose DISPLAY_KEY is
		// among the given columns. Keys that match nothing are silently ignored.
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSUIColumnConfigurations");
			Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "NAME"),
					identifier.getTableName(), 0);
			criteria = criteria.and(Column.getColumn("ADSUIColumnConfigurations", "DISPLAY_KEY"), columns, 8);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", makeVisible ? "VISIBLE" : "HIDDEN");
			DBHandler.getPersistenceObject().update(updateQuery);
		} catch (DataAccessException e) {
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Selects all columns of the table details row for this table name and joins in its column
	 * configurations, join details, group details and per-column default criteria. This is how one
	 * fetch can serve every reader. The ordering on ADSUIColumnConfigurations.INDEX is what
	 * getColumnDefinition relies on to place custom columns.
	 */
	protected SelectQuery getTableStrucutureQuery(TableUniqueIdentifier tableIdentifier) throws DataAccessException {
		Criteria parent = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableIdentifier.getTableName(), 0);
		SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
		tableDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations", "INDEX"), true));
		tableDetailsQuery.setCriteria(parent);
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnConfigurations"), new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));
    	tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnJoinDetails"), new String[]{"TABLEID"}, new String[]{"TABLE_ID"}, 1));
    	tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnGroupDetails"), new String[]{"TABLEID"}, new String[]{"TABLE_ID"}, 1));
    	tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUIColumnConfigurations"), Table.getTable("ADSUIColumnDefaultCriteria"), new String[]{"CONFIG_ID"}, new String[]{"COLUMN_ID"}, 1));
		return tableDetailsQuery;
	}

	protected JSONObject processDataObject(TableUniqueIdentifier tableIdentifier, DataObject dobj)
			throws DataAccessException, JSONException {
		// Serializes only the table details row; the joined child rows are read by the other
		// methods.
		return JSONUtil.rowToJSON(dobj.getRow("ADSUITableDetails"));
	}

	/**
	 * Emits the VISIBLE and FIXED column rows in the order the DataObject yields them, placing the
	 * customized columns just before the first row whose INDEX reaches
	 * getCustomColumnInsertionIndex. For example, with INDEX values 1.0, 2.0 and 3.0 and an
	 * insertion index of 2.5, the order is 1.0, 2.0, the custom columns, then 3.0. With the
	 * default of 0.0, they come before the first row.
	 */
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
		JSONArray columnDefinitionArray = new JSONArray();
	    Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), (Object)new String[] { "VISIBLE", "FIXED" }, 8);
	    Iterator<?> rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);
	    // Guards against inserting the custom columns twice, because every later row also passes
	    // the index test.
	    Boolean isInserted = false;
	    while (rowIterator.hasNext()) {
	        Row row = (Row)rowIterator.next();
	        Float index = (Float) row.get("INDEX");
	        // Custom columns go in before the first column at or past the insertion index
	        if (!isInserted && index >= getCustomColumnInsertionIndex()) {
	            JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
	            if (additionalCols != null) {
	            	for(int i = 0; i < additionalCols.length(); i++) {
	            		columnDefinitionArray.put(additionalCols.getJSONObject(i));
	            	}
	            }
	            isInserted = true;
	        }
	        columnDefinitionArray.put(JSONUtil.rowToJSON(row));
	    }
	    // No row reached the insertion index, which includes the case of no matching rows at all,
	    // so the custom columns go at the end.
	    if (!isInserted) {
	    	JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
	    	if (additionalCols != null) {
	    		for(int i = 0; i < additionalCols.length(); i++) {
	    			columnDefinitionArray.put(additionalCols.get(i));
	    		}
	    	}
	    }
	    return columnDefinitionArray;
	}

	/**
	 * Lists the selectable columns: VISIBLE or HIDDEN rows whose ISINDICATOR matches 0, each as a
	 * FIELD_ID from CONFIG_ID plus a DISPLAY_NAME translated from DISPLAY_KEY in the identifier's
	 * locale.
	 */
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException {
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), (Object)new String[] { "VISIBLE", "HIDDEN" }, 8);
	    child = child.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "ISINDICATOR"), (Object)0, 0));
	    Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations", child);
	    JSONArray columnDisplayName = new JSONArray();
	    while (rowIterator.hasNext()) {
	        Row row = (Row)rowIterator.next();
	        String colName = (String) row.get("DISPLAY_KEY");
	        Long colId = (Long) row.get("CONFIG_ID");
	        JSONObject colOBj = new JSONObject();
	        try {
	        	colOBj.put("DISPLAY_NAME", I18N.getInstance().getBundle(tableIdentifier.getLocale()).getString(colName));
	        } catch(Exception exp) {
	        	LOGGER.log(Level.SEVERE, "Exception while getting I18n value for display name: ", exp);
	        }
	        colOBj.put("FIELD_ID", (Object)colId);
	        columnDisplayName.put(colOBj);
	    }
	    return columnDisplayName;
	}

	/**
	 * Extension point for extra column definitions. Returning null adds nothing.
	 */
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		return null;
	}

	protected JSONArray customizeFullColumnList(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
		return null;
	}

	/**
	 * Extension point for where custom columns go. It is compared against each row's INDEX.
	 */
	protected Float getCustomColumnInsertionIndex() {
		return 0.0f;
	}
	  
	/**
	 * Dumps the raw fetched rows of each joined table as JSON arrays. The single table details row
	 * is wrapped in a one-element array to match the other sections. Configurations are sorted by
	 * ISSORTABLE, join details by JOIN_ORDER and default criteria by PRIORITY, while group details
	 * keep their fetched order. Any failure is logged and turned into one status code.
	 */
	protected JSONObject getTablesMetaDetails(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
    	JSONObject metaDetailsObj = new JSONObject();
    	try {
            metaDetailsObj.put("ADSUITableDetails", (Object)new JSONArray().put(JSONUtil.rowToJSON(dataObject.getRow("ADSUITableDetails"))));
            Iterator<Row> itr = dataObject.getRows("ADSUIColumnConfigurations");
            JSONArray metaChildArr = new JSONArray();
            while(itr.hasNext()) {
            	metaChildArr.put(JSONUtil.rowToJSON(itr.next()));
            }
            metaDetailsObj.put("ADSUIColumnConfigurations", JSONUtil.sortJSONArray(metaChildArr, "ISSORTABLE", true));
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
            metaDetailsObj.put("ADSUIColumnJoinDetails", JSONUtil.sortJSONArray(metaChildArr, "JOIN_ORDER", true));
            itr = dataObject.getRows("ADSUIColumnDefaultCriteria");
            metaChildArr = new JSONArray();
            while(itr.hasNext()) {
            	metaChildArr.put(JSONUtil.rowToJSON(itr.next()));
            }
            metaDetailsObj.put("ADSUIColumnDefaultCriteria", JSONUtil.sortJSONArray(metaChildArr, "PRIORITY", true));
            return metaDetailsObj;
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception occurred while fetching ADSUITableMetaDetails :: ", e);
        	throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

}
