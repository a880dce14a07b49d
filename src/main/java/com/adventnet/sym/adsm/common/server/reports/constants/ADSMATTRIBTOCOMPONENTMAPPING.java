/*
 * Holds the table name and the four column names of AdsmAttribToComponentMapping, each paired with
 * its column position counted from 1, for lookups by name or index.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

public final class ADSMATTRIBTOCOMPONENTMAPPING
{
	public static final String TABLE = "AdsmAttribToComponentMapping";
	public static final String ATTRIB_ID = "ATTRIB_ID";
	public static final int ATTRIB_ID_IDX = 1;

	public static final String DEFAULT_COMPONENT_ID = "DEFAULT_COMPONENT_ID";
	public static final int DEFAULT_COMPONENT_ID_IDX = 2;

	public static final String IS_DOMAIN_SPECIFIC_FIELD = "IS_DOMAIN_SPECIFIC_FIELD";
	public static final int IS_DOMAIN_SPECIFIC_FIELD_IDX = 3;

	public static final String DOMAIN_SPECIFIC_DP_CLASS = "DOMAIN_SPECIFIC_DP_CLASS";
	public static final int DOMAIN_SPECIFIC_DP_CLASS_IDX = 4;
	
	/**
	 * The private constructor leaves only the static constants usable.
	 */
	private ADSMATTRIBTOCOMPONENTMAPPING()
	{
		
	}
}
