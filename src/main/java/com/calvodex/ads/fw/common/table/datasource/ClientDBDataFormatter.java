package com.calvodex.ads.fw.common.table.datasource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.converter.RowDataTransformer;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see  ClientAbstractFormatter
 */
public class ClientDBDataFormatter extends ClientAbstractFormatter<Column> {
	private static ClientDBDataFormatter instence = null;
	private static final Logger LOGGER = Logger.getLogger(ClientDBDataFormatter.class.getName());

	/**
	 * Created on the first call and returned as is afterwards.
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
	protected boolean checkAndAddtransformerCache(final String transformerKey, final Column data, final Long transformerID) {
		// The cached map is copied, extended and put back instead of changed in place, so a map
		// already read by getTransformer is not modified. The key joins transformer key, alias and
		// column name, e.g. "T1"+"Emp"+"Name" gives "T1EmpName", and the first ID stored for a key
		// stays. Returning true makes the caller fill dependent columns for every transform ID.
		synchronized (ClientDBDataFormatter.class) {
			HashMap<String, Long> cacheMap = (HashMap<String, Long>) CacheHandler.get("COLUMN_TRANSFORMER_CACHE");
			if (cacheMap == null) {
				cacheMap = new HashMap<>();
			}
			String cacheKey = transformerKey + data.getTableAlias() + data.getColumnName();
			if (!cacheMap.containsKey(cacheKey)) {
				cacheMap = new HashMap<>(cacheMap);
				cacheMap.put(cacheKey, transformerID);
				CacheHandler.put("COLUMN_TRANSFORMER_CACHE", cacheMap);
			}
		}
		return true;
	}

	@Override
	protected Column getNewColumn(final JSONObject singleObject) throws JSONException {
		return getAdvancedColumnConf(singleObject);
	}

	@Override
	protected boolean isValidColumn(JSONObject singleObject) throws JSONException
	{
		if (!singleObject.isNull("COLUMN_TABLENAME") && !singleObject.optString("COLUMN_TABLENAME").isEmpty()) //NO I18N
		{
			if (!singleObject.isNull("COLUMNNAME") && !singleObject.optString("COLUMNNAME").isEmpty()) //NO I18N
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void fillDependentColumns(final Long transformID, final ArrayList<Column> columnList) throws BaseStatusCode
	{
		DataConverter<Column, Object> transformer = RowDataTransformer.getTransformer(transformID);
		// For a RowDataTransformer these are Column objects parsed from its default arguments;
		// each is appended once, with no skip or allowed list check.
		Object[] columns = transformer.getArguments();
		if (columns != null)
		{
			for (Object col : columns)
			{
				if (col != null && col instanceof Column)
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
	protected boolean verifySkipListAndAllowedList(Column column, ArrayList<Column> skipList, ArrayList<Column> allowdList)
	{
		// A null skip list skips nothing and a null allowed list allows every column.
		if (skipList != null && skipList.contains(column) || (allowdList != null && !allowdList.contains(column)))
		{
			return false;
		}
		return true;
	}

	@Override
	protected DataConverter<Column, Object> getTransformer(final Column data, final String uniqueID) {
		HashMap<String, Long> cacheMap = (HashMap<String, Long>) CacheHandler.get("COLUMN_TRANSFORMER_CACHE");
		Long transformer = null;
		if (cacheMap != null) {
			transformer = cacheMap.get(uniqueID + data.getTableAlias() + data.getColumnName());
		}
		// A null return makes the caller emit the raw value for this column.
		if (transformer != null) {
			try {
				return RowDataTransformer.getTransformer(transformer);
			} catch (BaseStatusCode e) {
				LOGGER.log(Level.INFO, "Exception in convertion method collection : {0}", e.getMessage());
			}
		}
		return null;
	}

	@Override
	protected String getCustomResultKeyName(Column key)
	{
		// Keys look like "Emp_Name" for alias Emp and column Name.
		if (key.getTableAlias() == null)
		key=key.getColumn();
		return key.getTableAlias() + "_" + key.getColumnName();
	}

	/**
	 * @param columnProp
	 * @return
	 */
	private Column getAdvancedColumnConf(final JSONObject columnProp) {
		try {
			// Any failure yields a null column.
			return ClientTableDBHandler.getColumnObj(columnProp);
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting advanced conf :: ", e);
			return null;
		}
	}
}
