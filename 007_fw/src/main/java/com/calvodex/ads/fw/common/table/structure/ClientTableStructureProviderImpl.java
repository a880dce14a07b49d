/*
 * Builds a table's structure from one query that joins ADSUITableDetails with its
 * ADSUIColumnConfigurations rows, sorted by INDEX; this is the default provider. retrieveStructure
 * passes that DataObject to processDataObject, getColumnDefinition and getAllColumns, which filter
 * its rows by COLUMN_DISPLAY_TYPE in memory. Subclasses can change the query or add extra column
 * definitions through the protected hooks. customizeColumns writes display type changes back to
 * the database.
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
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableStructureProviderImpl implements ClientTableStructureProvider, Serializable
{
	/**
	 * The table_properties key holds the table row, and column_properties holds COLUMNDEFINITION
	 * and CUSTOMCOLUMNS. Database errors become status 7429 and JSON errors 65535, while provider
	 * status codes pass through unchanged.
	 */
	@Override
	public JSONObject retrieveStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		try
		{
			SelectQuery query = getTableStrucutureQuery(tableIdentifier);
        	DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        	
        	
        	JSONObject tableDef = processDataObject(tableIdentifier, dataObject);
        	
        	
        	JSONObject tableDetails = new JSONObject();
        	tableDetails.put(ClientTableStructureHandler.TABLE_PROPERTIES, tableDef);
        	
        	JSONObject columnDef = new JSONObject();
 
        	JSONArray columndefn = getColumnDefinition(tableIdentifier, dataObject);
        	columnDef.put("COLUMNDEFINITION", columndefn);
 
        	JSONArray customColumns = getAllColumns(tableIdentifier, dataObject);
        	columnDef.put("CUSTOMCOLUMNS", customColumns);

        	tableDetails.put(ClientTableStructureHandler.COLUMN_PROPERTIES, columnDef);
        	
        	return tableDetails;
		}
		catch(BaseStatusCode baseStatusCode)
		{
			throw baseStatusCode;
		}
		catch(DataAccessException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		catch(JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	
	/**
	 * Default returns the given structure unchanged.
	 */
	@Override
	public JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode
	{
		return structure;
	}


	/**
	 * Sets COLUMN_DISPLAY_TYPE to VISIBLE or HIDDEN on this table's configuration rows whose
	 * DISPLAY_KEY is among columns. The handler's cached string is untouched, so a cached
	 * structure shows the old type until removeTableStructureFromCache is called for the table.
	 */
	@Override
	public void customizeColumns(TableUniqueIdentifier tableIdentifier, String[] columns, boolean makeVisible) throws BaseStatusCode
	{
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSUIColumnConfigurations");
            Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "NAME"), tableIdentifier.getTableName(), 0);
            criteria = criteria.and(Column.getColumn("ADSUIColumnConfigurations", "DISPLAY_KEY"), columns, 8);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", makeVisible ? "VISIBLE" : "HIDDEN");
			DBHandler.getPersistenceObject().update(updateQuery);
		}
		catch(DataAccessException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}
	
	protected SelectQuery getTableStrucutureQuery(TableUniqueIdentifier tableIdentifier) throws DataAccessException
	{
		final Criteria parent = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"),tableIdentifier.getTableName(), 0);
		SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
		// Sorting on the joined table's INDEX hands getColumnDefinition its rows in ascending
		// INDEX order, which its insertion point logic depends on.
		tableDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations", "INDEX"),true));
		tableDetailsQuery.setCriteria(parent);
		tableDetailsQuery.addJoin(new Join(Table.getTable("ADSUITableDetails"), Table.getTable("ADSUIColumnConfigurations"),
		            new String[] { "TABLEID" }, new String[] { "TABLEID" }, 2));
		return tableDetailsQuery;
	}
	
	/**
	 * Overridable; by default the table row's columns become table_properties.
	 */
	protected JSONObject processDataObject(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, JSONException
	{
		return rowToJSON(dobj.getRow("ADSUITableDetails"));
	}
	
	/**
	 * Keeps VISIBLE and FIXED rows in INDEX order and inserts the customizeColumnDefinition
	 * columns once, just before the first row whose INDEX is at least
	 * getCustomColumnInsertionIndex. For example, rows with INDEX 1, 2 and 3 and an insertion
	 * index of 2.5 give rows 1 and 2, then the extra columns, then row 3.
	 */
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode
	{
		JSONArray columnDefinitionArray = new JSONArray();
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[] { "VISIBLE", "FIXED" }, 8);
    	
        Iterator<?> rowIterator = dobj.getRows("ADSUIColumnConfigurations", child );
    	Boolean isInserted = false;
        while(rowIterator.hasNext())
        {
        	Row row = (Row)rowIterator.next();
        	
        	Float index = (Float) row.get("INDEX");
        	
        	if(!isInserted && index >= getCustomColumnInsertionIndex())
        	{	
        		JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
            	if(additionalCols != null)
            	{
            		for(int i = 0; i < additionalCols.length(); i++)
            		{
            			columnDefinitionArray.put(additionalCols.getJSONObject(i));
            		}
            	}
        		isInserted = true;
        	}
        	
        	columnDefinitionArray.put(rowToJSON(row));
        	
        }
        
        // When no row reaches the insertion index, including when there are no rows at all, the
        // extra columns go at the end.
        if(!isInserted)
        {
        	JSONArray additionalCols = customizeColumnDefinition(tableIdentifier, dobj);
        	if(additionalCols != null)
        	{
        		for(int i = 0; i < additionalCols.length(); i++)
        		{
        			columnDefinitionArray.put(additionalCols.get(i));
        		}
        	}
        }
		
		
		return columnDefinitionArray;
	}
	
	/**
	 * Lists VISIBLE and HIDDEN columns whose ISINDICATOR equals 0, so FIXED columns are left out.
	 * DISPLAY_NAME carries the raw DISPLAY_KEY, because only COLUMNDEFINITION gets translated by
	 * the handler, and FIELD_ID carries CONFIG_ID.
	 */
	protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException
	{
		Criteria child = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[] { "VISIBLE", "HIDDEN" }, 8);
		child = child.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "ISINDICATOR"), 0, 0));
		Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations", child );
        JSONArray columnDisplayName = new JSONArray();
        while(rowIterator.hasNext())
        {
        	Row row = (Row)rowIterator.next();
        	String colName =(String) row.get("DISPLAY_KEY");
        	Long colId = (Long)row.get("CONFIG_ID");
        	JSONObject colOBj = new JSONObject();
        	colOBj.put("DISPLAY_NAME", colName);
        	colOBj.put("FIELD_ID" , colId);
        	columnDisplayName.put(colOBj);
        }
		
		return columnDisplayName;
	}
	
	/**
	 * Hook for extra column definition objects; the default null adds nothing.
	 */
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode
	{
		return null;
	}
	
	protected JSONArray customizeFullColumnList(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode
	{
		return null;
	}
	
	
	
	/**
	 * The default of 0 places extra columns before the first row with a nonnegative INDEX.
	 */
	protected Float getCustomColumnInsertionIndex()
	{
		return 0f;
	}
	
	/**
	 * Copies each column of the row into a JSON object keyed by column name; a null value leaves
	 * its key absent, since org.json's put removes a key given null.
	 */
	private JSONObject rowToJSON(Row row) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		
		for(Object columnObject : row.getColumns())
		{
			String columnName = String.valueOf(columnObject);
			
			jsonObject.put(columnName, row.get(columnName));
		}
		return jsonObject;
	}

}
