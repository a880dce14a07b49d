/*
 * Maps code 2 to KEYBASED; null and every other code map to REGULAR.
 */
package com.calvodex.ads.fw.common.table.constants;

public enum SearchType
{
	REGULAR,KEYBASED;

	public static SearchType  get(Integer value)
	{
		if(value == null)
		{
			return REGULAR;
		}
		switch(value)
		{
			case 2:
				return KEYBASED;
			default:
				return REGULAR;
		}
	}
}
