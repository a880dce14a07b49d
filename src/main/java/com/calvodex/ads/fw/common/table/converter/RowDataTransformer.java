/*
 * Resolves a transform ID to a converter that reflectively calls a configured class and method on
 * a column value. Converters are looked up in a named cache before being built from the
 * configuration table by the superclass constructor. ClientDBDataFormatter uses them both to read
 * dependent columns and to convert row values.
 */
package com.calvodex.ads.fw.common.table.converter;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table Column based transformer class
 */
public class RowDataTransformer extends TransformerDataCollector implements DataConverter<Column, Object> {

	private static final Logger LOGGER = Logger.getLogger(RowDataTransformer.class.getName());
	private static final Map<Long, DataConverter<Column, Object>> CACHE = (Map) CacheHandler.createCache("ADSRowBasedTransformer", new ConcurrentHashMap<>());

	/**
	 * Returns the cached converter for the ID or builds one, which reads its configuration row
	 * from the database; a missing row still yields a converter, one that returns values
	 * unchanged.
	 */
	public static DataConverter<Column, Object> getTransformer(Long transformerID) throws BaseStatusCode {
		Map<Long, DataConverter<Column, Object>> cache = (Map) CacheHandler.get("ADSRowBasedTransformer");
		DataConverter<Column, Object> transformer = null;
		if (cache != null)
		{
			transformer = cache.get(transformerID);
		}
		else
		{
			cache = new HashMap<>();
		}
		if (transformer == null)
		{
			transformer = new RowDataTransformer(transformerID);
			cache.put(transformerID, transformer);
		}
		return transformer;
	}

	private RowDataTransformer(Long transformId) throws BaseStatusCode {
		super(transformId);
	}

	@Override
	public Object transform(final Object value, final Map<Column, Object> data, final Map<Object, Object> additionalArgs) {
		if (transFormerDefaultArguments != null)
		{
			// This writes into the caller's map, so it is cleared below when this converter has
			// none, keeping earlier columns' arguments from reaching it.
			additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
		}
		else
		{
			additionalArgs.remove(ConversionConstants.DEFAULT_ARGS);
		}
		try {
			// Without both names the value passes through unchanged.
			if (this.getClassName() != null && this.getMethodName() != null)
			{
				// The class is loaded and instantiated through its no-argument constructor on
				// every call, and the method must be declared on that class itself with parameters
				// (Object, Map, Map). Any failure here, including an exception the method throws,
				// is logged and the original value is returned.
				final Class<?> dynamicClass = Class.forName(this.getClassName());
				final Method dynamicMethod = dynamicClass.getDeclaredMethod(this.getMethodName(), Object.class, Map.class, Map.class);
				Object transformedData = dynamicMethod.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
				return transformedData;
			}
		} catch (final Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception in transformer : ", exp);
		}
		return value;
	}

	@Override
	protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments) {
		// Runs during the superclass constructor, replacing the raw comma-split strings with
		// Column objects so getArguments yields columns.
		this.transFormerDefaultArguments = getColumns(transFormerDefaultArguments);
	}

	private static Column[] getColumns(String[] strings) {
		ArrayList<Column> columns = new ArrayList<>();
		for (String string : strings)
		{
			// Each entry must be exactly TABLE.COLUMN: "Emp.Name" gives Column(Emp, Name), while
			// "Name" or "Emp.Name.Id" is dropped; the -1 limit keeps empty trailing parts, so
			// "Emp." still counts as two parts.
			String[] parts = string.split("\\.", -1);
			if (parts.length == 2)
			{
				Column column = Column.getColumn(parts[0], parts[1]);
				columns.add(column);
			}
		}
		return columns.toArray(new Column[0]);
	}
}
