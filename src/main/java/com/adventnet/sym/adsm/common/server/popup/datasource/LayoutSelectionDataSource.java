/*
 * Fills a popup table with FcLayout rows for one domain and template category, limited to layouts
 * that have rules mapped and that the login is authorized for. fillTableDataModel calls init, then
 * reads domainName, templateCategoryId and layoutId from the request's input JSON. It builds the
 * criteria, runs a paged query sorted by layout name, and takes the total count from
 * MgmtRuleHandler. getAuthorizedLayoutsWithRules supplies the permitted layout ids. The tree,
 * add/remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LayoutSelectionDataSource implements FillDataModel {

	/**
	 * Request state set by init and read later in fillTableDataModel; each call overwrites it.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	public void init(PopupReqParams popupReqParams) {

		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(
				popupReqParams.getPopupId(), popupReqParams.getLoginId())
				.getPDM(pdmId);

	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {

		// The cast and init run outside the try, so their failures reach the caller unprinted.
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		try {
			// Columns come from the admin login's view, so they are the same for every requester;
			// flagged unique value and display columns are passed to the model in list order.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);

			HashMap map;
			Boolean isUniqueColumn;
			Boolean isUniqueDisplayColumn;
			for (int k = 0; k < totalColumn.size(); k++) {
				map = (HashMap) totalColumn.get(k);
				isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}

			ArrayList columnList = new ArrayList();
			columnList = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			Long loginId = popupReqParams.getLoginId();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			String domainName = inputParamsMap.getString("domainName");
			// The category from the input JSON is overridden by the request's own id when that is
			// non-zero. For example, input 5 with request 0 gives 5, and request 7 gives 7.
			Long templateCategoryId = Long.valueOf(inputParamsMap.get("templateCategoryId").toString());
			if((popupReqParams.getTemplateCategoryId()).compareTo(0L) != 0){
				templateCategoryId = popupReqParams.getTemplateCategoryId();
			}
			// org.json's get throws when the key is absent, and Long.valueOf throws on non-numeric
			// text; both land in the catch below.
			String layoutId = inputParamsMap.get("layoutId").toString();
			int startIndex = popupReqParams.getStartingIndex();
			int range = popupReqParams.getRange();
			// layouts of this domain and category, excluding default/update-only ones and the current layout
			Criteria crit = new Criteria(Column.getColumn("FcLayout" , "DOMAIN_NAME") ,domainName,0);
			crit = crit.and(new Criteria(Column.getColumn("FcLayout" , "TEMPLATE_CATEGORY_ID") ,templateCategoryId , 0));
			crit = crit.and(new Criteria(Column.getColumn("FcLayout" , "DEFAULT_VALUE") ,FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 1));
			crit = crit.and(new Criteria(Column.getColumn("FcLayout" , "DEFAULT_VALUE") ,FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
			if(layoutId != null && !layoutId.equalsIgnoreCase("")) {
				crit = crit.and(new Criteria(Column.getColumn("FcLayout" , "LAYOUT_ID") ,Long.valueOf(layoutId) , 1));
			}
			// The IN-style restriction uses the ids returned by getAuthorizedLayoutsWithRules,
			// which can be an empty array but never null.
			Long[] layoutIds = getAuthorizedLayoutsWithRules(templateCategoryId, loginId);
			crit = crit.and(new Criteria(Column.getColumn("FcLayout" , "LAYOUT_ID") ,layoutIds , 8));
			
			// The wrapped "*text*" value is also what the count call receives, so the page and the
			// total filter on the same pattern.
			if(searchTxt != null && !searchTxt.equals("")){
				searchTxt="*"+searchTxt+"*";
				crit = crit.and(new Criteria(Column.getColumn("FcLayout" , "LAYOUT_NAME") ,searchTxt , 2 ,false));
			}
			
			// All FcLayout columns are selected, sorted by LAYOUT_NAME, and limited to range rows
			// starting at startIndex.
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			
			query.setCriteria(crit);
			query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true)); 
			query.addSelectColumn(Column.getColumn("FcLayout", "*"));
			query.setRange(new Range(startIndex, range));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			int count = 0;
			// The overload taking the layout id is used only when a current layout id was given,
			// matching the optional exclusion in the criteria above.
			if(layoutId != null && !layoutId.equalsIgnoreCase("")) {
				count = MgmtRuleHandler.getLayoutsWithRulesCount(domainName , templateCategoryId, loginId, searchTxt , Long.valueOf(layoutId));
			} else {
				count = MgmtRuleHandler.getLayoutsWithRulesCount(domainName , templateCategoryId, loginId, searchTxt);
			}
			popupTableModel.setTableDataWithDO(dataObj,"FcLayout");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	/**
	 * Reads the layout ids the login may use from the authorization mapping tables keyed by
	 * LOGIN_ID. It then selects the distinct LAYOUT_IDs in FcRulesToLayoutsMapping, limited to
	 * those authorized ids when they are not null. A null authorization result applies no limit,
	 * so every layout with a rule is returned. On a query failure the ids read so far are
	 * returned.
	 */
	public Long[] getAuthorizedLayoutsWithRules(Long templateCategoryId , Long loginId){

		Long[] authorizedLayoutIds = null;
		Long layoutId = null;
		Long[] layoutIds = null;
		authorizedLayoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(templateCategoryId, loginId, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList<Long> layoutIdsList = new ArrayList<Long>();
		try{
			// distinct layouts that have rules mapped, limited to the authorized ones
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcRulesToLayoutsMapping"));
			Column column = Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID");
			query.addSelectColumn(column.distinct());
			if(authorizedLayoutIds!=null){
				query.setCriteria(new Criteria(Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID"), authorizedLayoutIds, 8 ));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			// Column 1 of each row is the distinct LAYOUT_ID, cast to Long.
			while(dataSet.next()){
				layoutId = (Long)dataSet.getValue(1);				  
				layoutIdsList.add(layoutId);
			}

		}catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			// Closes the data set and the connection opened above, whether or not the query
			// succeeded.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		layoutIds = layoutIdsList.toArray(new Long[layoutIdsList.size()]);	
		return layoutIds;
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

	private Criteria getCriteria(ArrayList column) {
		Criteria crit = null;
		return crit;
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

}
