/*
 * Fills a popup table with FcLayout template rows for one domain and template category, one page
 * at a time, optionally filtered by search text. fillTableDataModel reads the column configuration
 * and builds a single Criteria from the domain, the category, two excluded DEFAULT_VALUE
 * behaviours, per-login layout authorization and the search text. It runs that Criteria twice:
 * once for the page of rows, and once through getLayoutsCount for the total. After the model is
 * filled, the template group category id in each row and each view map is replaced by its display
 * name.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TemplateSelectionDataSource implements FillDataModel {
	
	private Long pdmId=1L;
	private PopupDataModel pdmObject=null;
	private PopupReqParams popupReqParams=null;
	
	/**
	 * Caches the request and looks up this popup's data model by popup id, login id and PDM id.
	 * fillTableDataModel calls this first, because it later reads the module name and selection
	 * mode from pdmObject.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		this.pdmId =  popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}
	
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
	{
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		try {
			// The column view is chosen with DelegationUtil.ADMIN_LOGIN_ID rather than the
			// requesting login, so the column set does not change from user to user.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			int index = -1;
			// Every column map must carry non-null IS_UNIQUE_VALUE_COLUMN and
			// IS_UNIQUE_DISPLAY_COLUMN flags, because unboxing a null Boolean throws. index
			// becomes the position of the template group category column plus two, so position 3
			// gives cell 5. If no column matches, index stays -1 and the replacement loop further
			// down throws into the catch.
			for(int k =0; k< totalColumn.size(); k++){
				HashMap map =(HashMap)totalColumn.get(k);
				Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				if(map.get("COLUMN_ID").equals(FcExecuteActionConstants.TEMPLATE_GROUP_CATEGORY_COLUMN_ID)){
					index = k+2;
				}
			}
			String searchTxt = popupReqParams.getSearchTxt();
			Long loginId = popupReqParams.getLoginId();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			String domainName = inputParamsMap.getString("domainName");
			// templateCategoryId is parsed from the string form of whatever JSON value arrives, so
			// both numbers and quoted ids are accepted. A non-numeric value throws
			// NumberFormatException and no rows are filled.
			Long templateCategoryId = Long.valueOf(inputParamsMap.get("templateCategoryId").toString());
			int startIndex = popupReqParams.getStartingIndex();
			int range = popupReqParams.getRange();
			Long[] layoutIds = null;
			JSONObject layoutList = new JSONObject();
			boolean areAllLayoutsSelectedForTemplateCategory = false;
			
			// Login 1 skips the authorization lookup. Any other login gets its permitted layout
			// ids for this category. When isAllSelected is true, layoutIds stays null and no id
			// restriction is added.
			if(loginId != 1L) {
				layoutList = FcLayoutViewHandler.getAuthorizedLayoutIdsJSON(templateCategoryId,loginId,false);
				
				areAllLayoutsSelectedForTemplateCategory = layoutList.getBoolean("isAllSelected");
				
				if(!areAllLayoutsSelectedForTemplateCategory && layoutList.has("layoutIds")){
					layoutIds = (Long[])layoutList.get("layoutIds");
				}
			}
			
			Criteria crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0);
			
			crit=crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId,
					0));
			crit=crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT,
					1));
	        crit=crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_UPDATEONLY,
					1));

			// A non-1 login ends in one of three cases. An explicit id list limits LAYOUT_ID to
			// those ids. With no list and not all layouts selected, on editions other than free or
			// standard, a one-element array holding null is used. Otherwise no LAYOUT_ID condition
			// is added.
			if(loginId != 1L && layoutIds != null){
				crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"),
						layoutIds, 8));
			}
			else if(loginId != 1L && !areAllLayoutsSelectedForTemplateCategory && !LicenseMgr.getInstance().isFreeEdition() &&
					!LicenseMgr.getInstance().isStandardLicense()){
				// No authorized layouts: restrict to an empty id set
				Long[] arr = new Long[1];
				crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"),
						arr, 8));
			}
			
			Join join = null;
			// The search text is wrapped in asterisks, so "web" becomes "*web*". It is matched
			// against the group category name or the layout name. The join to
			// FcTemplateGroupCategory is added only here, because only these conditions refer to
			// that table.
			if(searchTxt != null && !searchTxt.equals("")){
				join = new Join("FcLayout", "FcTemplateGroupCategory", new String[]{"TEMPLATE_GROUP_CATEGORY_ID"}, new String[]{"TEMPLATE_GROUP_CATEGORY_ID"}, 2);
				searchTxt = "*" + searchTxt + "*";
				Criteria searchCriteria = new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME"), searchTxt, 2, false);
				searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchTxt, 2, false));
				crit = crit.and(searchCriteria);
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			query.setCriteria(crit);
			if(join != null){
				query.addJoin(join);
			}
			query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true));
			query.addSelectColumn(Column.getColumn("FcLayout", "*"));
			// The Range limits the fetch to the requested page, while getLayoutsCount reuses the
			// same criteria and join without a range. With 45 matches and a range of 20, the page
			// holds 20 rows and the total count is 45.
			query.setRange(new Range(startIndex, range));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			int count = getLayoutsCount(crit,join);
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			popupTableModel.setEmptyDataText(rb.getString("reports.security_acls.error.no_access_control_entries"));
			popupTableModel.setTableDataWithDO(dataObj,"FcLayout");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
			// Replace the group category id with its display name
			List<ArrayList> tableData = popupTableModel.getTableData();
			Iterator<ArrayList> tableDataIterator=tableData.iterator();
			while(tableDataIterator.hasNext()){
				ArrayList tableRow=tableDataIterator.next();
				// The id cell at index is removed and the name is inserted at the same position,
				// so every other cell keeps its place.
				tableRow.add(index, FcLayoutUtil.getGroupCategoryName((Long)tableRow.remove(index)));
			}
			List<HashMap> tableviewData = popupTableModel.getTableViewData();
			Iterator<HashMap>tableviewDataIt=tableviewData.iterator();
			while(tableviewDataIt.hasNext()){
				HashMap<String, Object> tableDataMap=tableviewDataIt.next();
				// View maps are keyed by column name, so this replacement needs no index.
				tableDataMap.put("TEMPLATE_GROUP_CATEGORY_ID", FcLayoutUtil.getGroupCategoryName((Long)tableDataMap.get("TEMPLATE_GROUP_CATEGORY_ID")));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

	/*If any special handling is required include the same here*/ 
	public void fillSearchDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		
	}
	
	private Criteria getCriteria(ArrayList column){
		return null;
	}
	
	/**
	 * Counts distinct LAYOUT_ID values under the given criteria and join, so a layout repeated by
	 * the join is counted once. On any exception it prints the trace and returns 0.
	 */
	public static int getLayoutsCount(Criteria crit, Join join)
	{
		int count = 0;
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.setCriteria(crit);
				if(join != null){
					query.addJoin(join);
				}
				Column countColumn = Column.getColumn("FcLayout", "LAYOUT_ID");
				countColumn = countColumn.distinct();
				query.addSelectColumn(countColumn.count());
				count = DBUtil.getCount(query);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return count;
	}
}
