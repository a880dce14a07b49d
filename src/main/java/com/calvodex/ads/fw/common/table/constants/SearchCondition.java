/*
 * Compares two strings by one of five rules, each with an integer code from 0 to 4.
 */
package com.calvodex.ads.fw.common.table.constants;

public enum SearchCondition
{
	EQUALS(0),EQUALS_IGNORE_CASE(1),NOT_EQUALS(2),CONTAINS(3),CONTAINS_IGNORE_CASE(4);

	private Integer value = null;

	public int getValue(){
		return this.value;
	}

	SearchCondition(Integer value){
		this.value=value;
	}
	
	public boolean applyCondition(String one,String two)
	{
		switch(this)
		{
		case  EQUALS:
			return one.equals(two);
			case  EQUALS_IGNORE_CASE:
				return one.equalsIgnoreCase(two);
			case NOT_EQUALS: 
				return !one.equals(two);
			case CONTAINS:
				return one.contains(two);
			// Covers CONTAINS_IGNORE_CASE; both strings are lowercased with the default locale.
			default:
				return one.toLowerCase().contains(two.toLowerCase());
		}
	}
}
