/*
 * List of sort entries that builds each entry from a field and a direction and can return the
 * fields in list order.
 */
package com.calvodex.ads.fw.common.table.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ADSSortObjectList extends ArrayList<ADSSortObject> implements Serializable
{
	private static final long serialVersionUID = 1L;
	public boolean add(String field, Boolean isAscending)
	{
		return super.add(new ADSSortObject(field, isAscending));
	}

	public String[] getFieldArray()
	{
		// Sized to the current list, so an empty list yields an empty array and an entry with a
		// null field yields a null slot.
		String[] fields = new String[super.size()];
		for (int i = 0; i < super.size(); i++)
		{
			ADSSortObject adsSortObject = super.get(i);
			fields[i] = adsSortObject.getField();
		}
		return fields;
	}
}
