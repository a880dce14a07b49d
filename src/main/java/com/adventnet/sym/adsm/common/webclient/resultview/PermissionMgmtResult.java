package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This Data form List View for Permission Management feature.
 * </p>
 *
 */
public class PermissionMgmtResult implements DataSource, TableDataSource
{
	
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    private Long totalResultCount = 0L;
    private Hashtable multipleValueSids = new Hashtable();
    private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	private int uniqueId;

    /**
     * <p>
     * Returns the list of rows that are part of the current view.
     * </p>
     *
     * @return List of rows that are part of the current view.
     */
    public List getTableData() {
        return this.tableData;
    }

    /**
     * <p>
     * This method returns the total number of results.
     * </p>
     *
     * @return the total number of results.
     */
    public Long getTotalResultCount() {
    	return this.totalResultCount;
    }
    
	/**
     * <p>
     * This method returns the multiple value SIDs.
     * </p>
     *
     * @return multiple value SIDs
     */
    public Hashtable getMulitpleValuesSids() {
	return multipleValueSids;
    }

    /**
     * <p>
     * This method returns the total list of columns.
     * </p>
     */
    public ArrayList getColumnList() {
    	return this.totalColumnList;
    }

    /**
     * <p>
     * This method returns the uniqueId.
     * </p>
     */
    public int getUniqueId() {
    	return uniqueId;
    }
    
    /**
     * This method returns the column identity map used to identify unique rows.
     */
    public HashMap getUniqueColIdentityMap()
    {
    	// Rows are matched on the client by COLUMN_ID and by the DISPLAY_NAME field of the column
    	// details.
    	uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
    	uniqueColumnIdentityMap.put("COLUMN_NAME","DISPLAY_NAME");
    	return  uniqueColumnIdentityMap;
    }

    /**
     * This method returns the details that should be passed to the client side.
     */
    public Hashtable getDetails() {
    	return details;
    }

    /**
     * <p>
     * Initializes the data source.
     * </p>
     *
     * @param rb AdventNetResourceBundle for localization.
     * @param reqParams RVReqParams.
     * @param dataObject DataObject.
     * @param isForExport boolean.
     * @param isForScheduler boolean.
     */
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler)
    {
    	DataSet dataSet = null;
    	Connection connection = null;

    	try
    	{
    		setUniqueId(reqParams.getFilterId());

    		RelationalAPI relationalAPI = RelationalAPI.getInstance();
    		connection = relationalAPI.getConnection();

    		ArrayList headerColumnList = new ArrayList();
    		// Column layout is always read from the admin login's view configuration, whoever
    		// makes the request.
    		Long cvId  =  ColumnConfiguration.getCVId("PermissionMgmt", DelegationUtil.ADMIN_LOGIN_ID);
    		setDetails(dataObject, reqParams);
    		headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
    		setTotalColumnList(headerColumnList);

    		String baseTableName = FileServerMgmtHandler.getModifyFolderResultTableName(reqParams.getGenerationId());
    		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			Join join1 = new Join(baseTableName, "CVCAccessMaskData", new String[] { "CVC_PERMISSION_ID" }, new String[] { "UNIQUE_ID" }, Join.LEFT_JOIN);
			Join join2 = new Join("CVCAccessMaskData", "CVCPermissionData", new String[] { "PERM_DATA_ID" }, new String[] { "INPUT_ID" }, Join.LEFT_JOIN);
			Join join3 = new Join(baseTableName, "CVCFolderSelectionData", new String[] { "CVC_FOLDER_ID" }, new String[] { "INPUT_ID" }, Join.LEFT_JOIN);

			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);

    		// Selecting all columns over the joined tables lets the folder selection rows be read
    		// back from the same data object below.
    		query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), new Long(reqParams.getGenerationId()),
					QueryConstants.EQUAL);
    		
    		query.setCriteria(criteria);

    		query.addSortColumn(new SortColumn(baseTableName, "CVC_FOLDER_ID", true));
			query.addSortColumn(new SortColumn(baseTableName, "CVC_PERMISSION_ID", true));

			DataObject dObj = CommonUtil.getPersistence().get(query);

    		Iterator it = dObj.getRows(baseTableName);
    		HashMap rowData = null;

			ArrayList folderIdList = new ArrayList();

			while (it.hasNext())
			{
				Row r1 = (Row) it.next();
				// Collect each distinct folder id once, in first-seen order; the sort by
				// CVC_FOLDER_ID makes this list ascending, so paging below is stable between
				// requests.
				Long folderId = (Long) r1.get("CVC_FOLDER_ID");
				if (!folderIdList.contains(folderId))
				{
					folderIdList.add(folderId);
				}
			}

			// Paging is applied to folders, not to result rows: fromIndex is 1-based and toIndex
			// is inclusive, so fromIndex 11 and toIndex 20 yields list positions 10 through 19,
			// stopping early if fewer folders exist.
			for (int i = reqParams.getFromIndex() - 1;i < folderIdList.size() && i < reqParams.getToIndex(); i++)
			{
				Long folderId = (Long) folderIdList.get(i);
				Criteria c2FolderCVC = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderId, QueryConstants.EQUAL);
				// This lookup assumes the left join found a folder selection row; a null row here
				// throws, and the outer catch then ends the whole load with partly filled table
				// data.
				Row folderDetailsRow = dObj.getRow("CVCFolderSelectionData", c2FolderCVC);
				String permObjectType = (String) folderDetailsRow.get("FOLDER_TYPE");

				Criteria c2 = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), folderId, QueryConstants.EQUAL);
				// Several result rows can share one folder; only the first match supplies the
				// folder-level column values for the displayed row.
				Row r2 = dObj.getRow(baseTableName, c2);

				if (r2 != null)
    			{
	    			rowData = new HashMap();
					String folderName = (String) r2.get("FOLDER_NAME");
					// The returned lists are discarded, so these calls matter only for whatever
					// state they leave behind for this object type.
					FileServerMgmtHandler.getAccessMaskList(permObjectType);
					FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
					FileServerMgmtHandler.getInheritTypeList(permObjectType);

	    			for (int index = 0; index < headerColumnList.size(); index++)
	    			{
	    				HashMap details = (HashMap) headerColumnList.get(index);
	    				Integer columnId = (Integer) details.get("COLUMN_ID");
	    				String columnName = (String) details.get("COLUMN_NAME");
						String value = "";

						// The message column summarises every permission row of the folder: any
						// row with a nonzero ERROR_CODE switches the text to the warning plus a
						// link that opens the detailed per-permission result.
						if (columnName.equalsIgnoreCase("MESSAGE"))
						{
							Criteria c1 = new Criteria(Column.getColumn(baseTableName, "ERROR_CODE"), new Integer(0), QueryConstants.NOT_EQUAL);
							Row r1 = dObj.getRow(baseTableName, c1.and(c2));
							if (r1 == null)
							{
								value = rb.getString(FileServerMgmtErrorHandler.getErrorMessage(0L));
							}
							else
							{
								value = rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully");
								value += "<a id=\"more_info_" + folderId + "\" class=\"result-moreinfo\" style=\"display:inline-block;\" " +
										"href=\"javascript:void(0)\" onclick=\"javascript:getDetailedResult(" + folderId + ")\">";
								value += rb.getString("admp.mgmt.fileserver.perm_mgmt.permission.more_info") + "</a>";
							}
						}
						else
						{
							// Every other column's stored value is used as a resource key, so each
							// such column must hold a bundle key rather than display text.
							value = rb.getString((String) r2.get(columnName));
						}					
						
        				rowData.put(columnId, value);
    				}
					tableData.add(rowData);
    			}
    		}

    		// The total counts distinct folders, matching the unit used for paging above, not the
    		// number of joined result rows.
    		setTotalResultCount((long)folderIdList.size());
    	}
    	catch (Exception ex)
    	{
    		// Any failure is only printed, so callers receive whatever rows were added before the
    		// error and a total count of zero.
    		ex.printStackTrace();
    	}
    	finally
    	{
    		DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
    }

    public void setTotalResultCount(Long totalResultCount) {
	this.totalResultCount = totalResultCount;
    }

    /**
     * <p>
     * This method sets the headerColumnList.
     * </p>
     *
     * @param columnList list of header columns. 
     */
    public void setTotalColumnList(ArrayList columnList) {
    	this.totalColumnList = columnList;
    }

    /**
     * <p>
     * This method sets the uniqueId.
     * </p>
     *
     * @param uniqueId int.
     */
    public void setUniqueId(int uniqueId) {
    	this.uniqueId = uniqueId;
    }

    /**
     * <p>
     * This method sets the display details like image, search, selection and unique column name.
     * </p>
     *
     * @param dataObject DataObject
     * @param reqParams RVReqParams
     */
    private void setDetails(DataObject dataObject,RVReqParams reqParams) throws Exception {

    	details.put("uniqueId",reqParams.getFilterId());
    	details.put("SHOW_IMAGE",false);
    	details.put("SHOW_SEARCH",false);
    	details.put("SELECTABLE",0);
    	details.put("IS_ACTION_COLUMN",false);
    	details.put("COLUMN_CUSTOM_ENABLE",false);
    	details.put("RELATIONALTYPE", false);
    	details.put("UNIQUE_COLUMN_NAME", "FOLDER_PATH");
    }
}
