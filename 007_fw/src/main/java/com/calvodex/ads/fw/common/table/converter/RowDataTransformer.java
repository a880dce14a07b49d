/*
 * Builds converters, one per transform ID, and caches them. Each converter applies the class and
 * method configured for its ID by reflection. The parent constructor reads that configuration from
 * the database, and during that read this class turns the default arguments into Column objects.
 * getTransformer hands out cached instances. transform adds the default-argument columns to the
 * caller's args map and then invokes the configured method. ClientDBDataFormatter reads the same
 * columns through getArguments so the query also fetches them.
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
import java.util.logging.Logger;

public class RowDataTransformer extends TransformerDataCollector implements DataConverter<Column, Object>
{
	private static final Logger LOGGER = Logger.getLogger(RowDataTransformer.class.getName());

	/**
	 * Registers the shared cache under "ADSRowBasedTransformer"; getTransformer looks it up by
	 * that name through CacheHandler instead of reading this field.
	 */
	private static final Map<Long, DataConverter<Column, Object>> CACHE = (Map) CacheHandler.createCache("ADSRowBasedTransformer", new ConcurrentHashMap<Long, DataConverter<Column, Object>>());

	public static DataConverter<Column, Object> getTransformer(Long transformerID) throws BaseStatusCode
	{
		Map<Long, DataConverter<Column, Object>> cache = (Map) CacheHandler.get("ADSRowBasedTransformer");
		DataConverter<Column, Object> transformer = null;
		if (cache != null)
		{
			transformer = cache.get(transformerID);
		}
		else
		{
			// With no registered cache, the transformer lands in a local map that is discarded, so
			// every call builds a new one and reads the database again.
			cache = new HashMap<Long, DataConverter<Column, Object>>();
		}

		if (transformer == null)
		{
			// Construction queries the configuration table and throws BaseStatusCode if the read
			// fails.
			transformer = new RowDataTransformer(transformerID);
			cache.put(transformerID, transformer);
		}

		return transformer;
	}

	private RowDataTransformer(Long transformId) throws BaseStatusCode
	{
		super(transformId);
	}

	@Override
	public Object transform(Object value, Map<Column, Object> data, Map<Object, Object> additionalArgs)
	{
		if ( transFormerDefaultArguments != null )
		{
			// This changes the caller's map, and ClientAbstractFormatter shares one map across all
			// cells of a row.
			additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
		}

		if ( super.getClassName() != null && super.getMethodName() != null )
		{
			try
			{
				Class<?> dynamicClass = Class.forName(super.getClassName());
				// The method must be declared directly on the configured class with parameters
				// (Object, Map, Map); an inherited method is not found by getDeclaredMethod.
				Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
				// A new instance is created on every call, so the class needs an accessible
				// no-argument constructor.
				return dynamicMethod.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
			}
			catch (Exception exp)
			{
				// Any failure, whether class lookup, method lookup, instantiation or an exception
				// from the method, leaves the input value unchanged.
				LOGGER.fine("Exception in transformer : " + exp.getMessage());

				return value;
			}
		}
		return value;
	}

	@Override
	protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments)
	{
		this.transFormerDefaultArguments = getColumns(transFormerDefaultArguments);
	}

	private static Column[] getColumns(String[] strings)
	{
		ArrayList<Column> columns = new ArrayList<Column>();
		for (String string : strings)
		{
			// The -1 limit keeps empty trailing parts. For example, "USERS.NAME" gives two parts
			// and is kept, "USERS" or "A.B.C" is dropped, and "USERS." still gives two parts, one
			// of them empty.
			String[] parts = string.split("\\.", -1);
			if ( parts.length == 2 )
			{
				Column c = Column.getColumn(parts[0], parts[1]);
				columns.add(c);
			}
		}
		return columns.toArray(new Column[]
			{});
	}

}
