/*
 * Pairs a value with a sort direction in a serialisable holder. The no-argument and one-argument
 * constructors default to ascending, while the two-argument constructor stores the given Boolean,
 * which may be null.
 */
package com.calvodex.wsmfw.apf.util;

import java.io.Serializable;

public class APFSortObject<T> implements Serializable
{
	private static final long serialVersionUID = 7164891150458386736L;

	private T obj;
	private Boolean isAscending;
	
	public APFSortObject()	{
		this(null, true);
	}
	
	public APFSortObject(T object)	{
		this(object, true);
	}

	public APFSortObject(T object, Boolean isAscending)	{
		obj = object;
		setIsAscending(isAscending);
	}
	
	public T getObject() {
		return obj;
	}
	
	public void setObject(T obj) {
		this.obj = obj;
	}
	
	public Boolean getIsAscending() {
		return isAscending;
	}
	
	public void setIsAscending(Boolean isAscending) {
		this.isAscending = isAscending;
	}
}
