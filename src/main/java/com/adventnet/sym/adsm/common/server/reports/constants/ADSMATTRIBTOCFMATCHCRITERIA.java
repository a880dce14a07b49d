/*
 * Holds the table name and column names of AdsmAttribToCFMatchCriteria, each paired with its
 * column position counted from 1.
 */
package com.adventnet.sym.adsm.common.server.reports.constants;

public final class ADSMATTRIBTOCFMATCHCRITERIA
{
	public static final String TABLE = "AdsmAttribToCFMatchCriteria";
	public static final String ATTRIB_ID = "ATTRIB_ID";
	public static final int ATTRIB_ID_IDX = 1;

	public static final String MATCH_CRITERIA_ID = "MATCH_CRITERIA_ID";
	public static final int MATCH_CRITERIA_ID_IDX = 2;
	
	private ADSMATTRIBTOCFMATCHCRITERIA()
	{
		
	}
}
