/*
 * Serializable pair of a field name and a sort direction; the default constructor gives no field
 * and ascending order.
 */
package com.calvodex.ads.fw.common.table.bean;

import java.io.Serializable;

public class ADSSortObject implements Serializable
{
	private static final long serialVersionUID = -1L;
	private String field = null;
	/**
	 * A Boolean, so a null direction can be passed through the two-argument constructor or the
	 * setter.
	 */
	private Boolean isAscending = null;
	public ADSSortObject()
	{
		 this(null, true);
	}
	public ADSSortObject(String field, Boolean isAscending)
	{
		this.field = field;
		this.setIsAscending(isAscending);
	}
	public String getField()
	{
		return this.field;
	}
	public void setField(String field)
	{
		this.field = field;
	}
	public Boolean getIsAscending()
	{
		return this.isAscending;
	}
	public void setIsAscending(Boolean isAscending)
	{
		this.isAscending = isAscending;
	}
}
