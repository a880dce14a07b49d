package com.calvodex.ads.fw.common.export.itext;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;

/**
 * Abstract base that holds the paging state of one export table. FETCH_LIMIT and MAX_ENTRIES are
 * read once, when the class loads. A non-numeric property value makes class initialisation fail
 * with NumberFormatException.
 */
public abstract class DefaultExportDataList implements ExportDataList {
	
	/**
	 * Specifies the maximum limit of records per query
	 */
	protected static final int FETCH_LIMIT = Integer.parseInt(ObjectFactory.getServiceProperty("ads.export.max_fetch_limit", "5000"));
	
	/**
	 * Specifies the maximum limit of total records
	 */
	protected static final long MAX_ENTRIES = Long.parseLong(ObjectFactory.getServiceProperty("ads.export.max_entries_limit", "100000"));
	
	/**
	 * Specifies whether the exportDataList has been completely filled or not
	 */
	private boolean isFilled = false;
	
	/**
	 * Specifies the export param which are used to frame the query
	 */
	private JSONObject exportParams = new JSONObject();
	
	/**
	 * Specifies the total entries to be exported
	 */
	private long totalCount = 0;
	
	/**
	 * Specifies the position from which entries are fetched
	 */
	protected long startFrom = 1;
	
	/**
	 * Specifies whether the total count was taken from the fetch details
	 */
	protected boolean isTotalCountPresent;
	
	
	/**
	 * Constructor method.
	 */
	public DefaultExportDataList() {
		super();
	}
	
	/**
	 * Constructor method.
	 *
	 * @param	exportDetails
	 *
	 * @throws	Exception
	 */
	public DefaultExportDataList(JSONObject exportDetails) throws Exception {
		// Defaults to table index 1. That index picks the matching entry out of FETCH_DETAILS.
		this(1, exportDetails);
	}
	
	/**
	 * Constructor method.
	 *
	 * @param	tableIndex
	 * @param	exportDetails
	 *
	 * @throws	Exception
	 */
	public DefaultExportDataList(int tableIndex, JSONObject exportDetails) throws Exception {
		super();
		this.setExportParams(exportDetails);
		
		// FETCH_DETAILS holds a JSON string, not a nested object, so it is parsed before the
		// lookup. Entries are keyed by the table index as a string, e.g. "1". With no key or no
		// entry, startFrom stays 1 and isTotalCountPresent stays false.
		if(exportDetails.has("FETCH_DETAILS")) {
			JSONObject fetchDetails = new JSONObject(exportDetails.getString("FETCH_DETAILS")).optJSONObject(String.valueOf(tableIndex));
			
			if(fetchDetails != null) {
				// optLong returns 0 for a missing key, so here startFrom becomes 0, not 1.
				this.startFrom = fetchDetails.optLong("fetchedCount");
				this.setTotalCount(fetchDetails.optLong("totalCount"));
				this.isTotalCountPresent = true;
			}
		}
	}
	
	@Override
	public long getTotalCount() {
		return totalCount;
	}
	
	@Override
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
	
	@Override
	public JSONObject getExportParams() {
		return exportParams;
	}
	
	@Override
	public void setExportParams(JSONObject exportParams) {
		this.exportParams = exportParams;
	}
	
	@Override
	public boolean isDataFillCompleted() {
		return this.isFilled;
	}
	
	@Override
	public void setDataFillCompleted() {
		this.isFilled = true;
	}
	
}
