/*
 * Supplies a result view of background tasks for the requesting login. initDataSource takes the
 * header columns from the BackgroundTasks view, configured under the admin login id, and then gets
 * one page of rows and the total count from FileServerTaskMgmtUtil. Callers read the results
 * through the getters afterwards, and an exception only prints, keeping the values set before it.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class FileServerBackgroundTasks implements DataSource, TableDataSource {

	/**
	 * Replaced as a whole by the list that FileServerTaskMgmtUtil returns, rather than filled row
	 * by row.
	 */
	private List tableData = new ArrayList();
	private ArrayList totalColumnList = new ArrayList();
	private Long totalResultCount = 0L;
	private Hashtable multipleValueSids = new Hashtable();
	private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	private int uniqueId;

	@Override
	public List getTableData() {
		return tableData;
	}

	@Override
	public Long getTotalResultCount() {
		return totalResultCount;
	}

	@Override
	public Hashtable getMulitpleValuesSids() {
		return multipleValueSids;
	}

	@Override
	public ArrayList getColumnList() {
		return totalColumnList;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	/**
	 * Puts the same two fixed entries on every call and returns the same map each time.
	 */
	public HashMap getUniqueColIdentityMap() {
		uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
		return uniqueColumnIdentityMap;
	}

	public Hashtable getDetails() {
		return details;
	}

	@Override
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject,
			boolean isForExport, boolean isForScheduler) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			this.setUniqueId(reqParams.getFilterId());
			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ArrayList headerColumnList = new ArrayList();
			// The view is read under the admin login id, while the rows and count use the
			// request's login.
			Long cvId = ColumnConfiguration.getCVId("BackgroundTasks", DelegationUtil.ADMIN_LOGIN_ID);
			setDetails(dataObject, reqParams);
			headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
			setTotalColumnList(headerColumnList);
			// The header list is passed in so the utility can build cells for the configured
			// columns; the index window is passed through unchanged.
			tableData = FileServerTaskMgmtUtil.getBackgroundTaskList(rb, reqParams.getLoginId(), headerColumnList,
					reqParams.getFromIndex(), reqParams.getToIndex());
			// The count is a separate call for the same login, so it covers all pages and not only
			// this one.
			setTotalResultCount(FileServerTaskMgmtUtil.getTotalBackgroundtaskCount(reqParams.getLoginId()));
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	public void setTotalResultCount(final Long totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	public void setTotalColumnList(final ArrayList columnList) {
		this.totalColumnList = columnList;
	}

	public void setUniqueId(final int uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Holds fixed display settings; unlike the Exchange view, rows are identified by
	 * REPORT_GENERATION_ID and no JOIN_TABLE_KEY is set.
	 */
	private void setDetails(final DataObject dataObject, final RVReqParams reqParams) throws Exception {
		details.put("uniqueId", reqParams.getFilterId());
		details.put("SHOW_IMAGE", false);
		details.put("SHOW_SEARCH", false);
		details.put("SELECTABLE", 0);
		details.put("IS_ACTION_COLUMN", false);
		details.put("COLUMN_CUSTOM_ENABLE", false);
		details.put("RELATIONALTYPE", false);
		details.put("UNIQUE_COLUMN_NAME", "REPORT_GENERATION_ID");

	}

}
