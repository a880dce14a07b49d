package com.calvodex.ads.fw.common.table.converter;

import java.util.Map;

/**
 * Converts one cell value, given the whole row it belongs to.
 */
public interface DataConverter<E,T>
{

	/**
	 * transform method convert the data
	 * @param data value to convert
	 * @param rowData one row based struture of query
	 * @param additionalargs to provide additional arguments to converter
	 * */
	T transform(T data,Map<E,T> rowData,Map<Object,Object> additionalargs);
	
	
	/**
	 * getArguments method return the arguments which needed to fill before transforming
	 * @return Array of arguments.
	 * */
	Object[] getArguments();
}
