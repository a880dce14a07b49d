/*
 * Implements the formatter for database Column objects. Columns come from COLUMN_TABLENAME and
 * COLUMNNAME. Registration records column-to-transform-ID pairs in the shared
 * "COLUMN_TRANSFORMER_CACHE" map, and getTransformer later turns those IDs into RowDataTransformer
 * instances. JSON keys have the form alias_column.
 */
package com.calvodex.ads.fw.common.table.datasource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.RowDataTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDBDataFormatter extends ClientAbstractFormatter<Column>
{
	private static ClientDBDataFormatter instence = null;
	private static final Logger LOGGER = Logger.getLogger(ClientDBDataFormatter.class
			.getName());
	private ClientDBDataFormatter()
	{

	}

	/**
	 * Creates the single instance lazily on first call.
	 */
	public static ClientDBDataFormatter getInstance()
	{
		if (instence == null)
		{
			instence = new ClientDBDataFormatter();
		}
		return instence;
	}

	@Override
	protected boolean checkAndAddtransformerCache(Column data, Long transformerID)
	{
		// The lock serialises writers. Each write builds a new map and republishes it, so readers
		// in getTransformer never see a map being changed.
		synchronized (ClientDBDataFormatter.class)
		{
			HashMap<Column, Long> cacheMap = (HashMap<Column, Long>) CacheHandler.get("COLUMN_TRANSFORMER_CACHE");
			if ( cacheMap == null )
			{
				cacheMap = new HashMap<Column, Long>();
			}

			// The first transform ID recorded for a column is kept; later IDs for the same column
			// are ignored.
			if ( !cacheMap.containsKey(data) )
			{
				cacheMap = new HashMap<Column, Long>(cacheMap);
				cacheMap.put(data, transformerID);
				CacheHandler.put("COLUMN_TRANSFORMER_CACHE", cacheMap);
			}
		}

		// Always returns true, so dependent columns are added whenever a definition carries a
		// transform ID.
		return true;
	}

	@Override
	protected Column getNewColumn(JSONObject singleObject) throws JSONException
	{
		return Column.getColumn(singleObject.getString("COLUMN_TABLENAME"),
				singleObject.getString("COLUMNNAME"));
	}

	@Override
	protected boolean isValidColumn(JSONObject singleObject) throws JSONException
	{
		// Both table name and column name must be present and non-empty.
		if (!singleObject.isNull("COLUMN_TABLENAME") && !singleObject.getString("COLUMN_TABLENAME").isEmpty() && !singleObject.isNull("COLUMNNAME") && !singleObject.getString("COLUMNNAME").isEmpty()) { return true; }
		return false;
	}

	@Override
	protected void fillDependentColumns(Long transformID, ArrayList<Column> columnList) throws BaseStatusCode
	{
		// On a cache miss this builds the transformer and reads the configuration table; a
		// database failure propagates as BaseStatusCode.
		DataConverter<Column, Object> transformer = RowDataTransformer.getTransformer(transformID);
		Object[] columns = transformer.getArguments();
		if ( columns != null )
		{
			for (Object col : columns)
			{
				// Only Column arguments count; RowDataTransformer produces them from
				// "TABLE.COLUMN" strings.
				if ( col != null && col instanceof Column )
				{
					Column depdntCol = (Column) col;
					if (!columnList.contains(depdntCol))
					{
						columnList.add(depdntCol);
					}
				}
			}

		}
	}

	@Override
	protected DataConverter<Column, Object> getTransformer(Column data)
	{
		HashMap<Column, Long> cacheMap = (HashMap<Column, Long>) CacheHandler.get("COLUMN_TRANSFORMER_CACHE");
		Long transformer = null;

		if ( cacheMap != null )
		{
			transformer = cacheMap.get(data);
		}

		// When the column was never registered, or the cache is absent, no converter is returned.
		if ( transformer != null )
		{
			try
			{
				return RowDataTransformer.getTransformer(transformer);
			}
			catch (BaseStatusCode e)
			{
				LOGGER.fine("Exception in convertion method collection : " + e.getMessage());
			}
		}

		return null;
	}

	@Override
	protected String getCustomResultKeyName(Column key)
	{
		// For example, alias "USERS" and column "NAME" give "USERS_NAME".
		return key.getTableAlias() +"_"+ key.getColumnName();
	}

	@Override
	protected boolean verifySkipListAndAllowedList(Column column, ArrayList<Column> skipList, ArrayList<Column> allowdList)
	{
		// && binds tighter than ||, so a column is rejected if the skip list contains it, or if an
		// allowed list exists without it; null lists impose no restriction.
		if (skipList != null && skipList.contains(column) || (allowdList != null && !allowdList.contains(column)))  { return false; }
		return true;
	}
}
