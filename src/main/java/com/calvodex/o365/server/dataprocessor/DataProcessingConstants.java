/*
 * Integer codes for source kinds and operation kinds, plus a records-per-page count, inherited by
 * data processor classes such as DataSource and Processor.
 */
package com.calvodex.o365.server.dataprocessor;

import com.calvodex.o365.server.common.CommonConstants;

public class DataProcessingConstants extends CommonConstants {
	public static final int QUERYPROFILE_SOURCE = 1;
	public static final int FILE_SOURCE = 2;

	public static final int ROW_BASED_OPERATION = 1;
	public static final int COLUMN_BASED_OPERATION = 2;
	public static final int CACHE_BASED_OPERATION = 3;

	public static final int RECORDS_PER_PAGE=1000;
}
