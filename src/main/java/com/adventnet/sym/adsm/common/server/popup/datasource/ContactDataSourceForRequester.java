/*
 * Fills popup tables and search lists of contacts a requester may pick, reading rows through
 * ContactUserHandler. Each fill method first calls init, which stores the request and looks up its
 * popup data model in PopupSingleton, so the fields reflect the latest request. Both fill paths
 * take the steps in the same order. They load the column layout of the default "CONTACTMODIFYREQ"
 * view and mark its unique value and display columns. They then work out the OU scope and the
 * exclude-child-OU flag, and fetch one page of contacts plus the total count with identical
 * filters. Exceptions are printed and leave the model partly filled.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Does work only for tables and searches; the tree and add/remove fills are no-ops. Its protected
 * state is overwritten on every call, so concurrent calls on one instance would share it.
 */
public class ContactDataSourceForRequester implements FillDataModel {

	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	protected Long pdmId = new Long(1);
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Reset on each call, first from the requester settings for the domain and login, and under
	 * OU-based delegation from the delegated OU map.
	 */
	protected Boolean isExcludeChildOu = false;

	/**
	 * Does nothing; this source fills no tree model.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams reqParams, DataModel dataModel) {

	}

	/**
	 * Must run before any field is read, and both fill methods call it first. The PDM is taken
	 * from the selection registered for this popup id and login id.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet ds = null;
		init(popupReqParams);

		try {

			ResourceBundleMgr.getInstance().getBundle();

			Long cvId = ColumnConfiguration.getDefaultCvId("CONTACTMODIFYREQ");

			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList __totalColmnList = ColumnConfiguration.getTotalColumnList(cvId);

			// Each column map must carry both Boolean flags, because they are unboxed directly in
			// the if tests.
			for (int k = 0; k < __totalColmnList.size(); k++) {
				HashMap ht = (HashMap) __totalColmnList.get(k);
				Boolean isUniqueColumn = (Boolean) ht.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(ht);
				}
				Boolean isUniqueDisplayColumn = (Boolean) ht.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(ht);
				}

			}

			ArrayList colList = new ArrayList();
			colList = popupTableModel.getColumnList();

			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId = popupReqParams.getLoginId();
			// Converts the request's naming context into the domain name that the helper calls
			// below take.
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
			ArrayList ouList = new ArrayList();
			Criteria criteria = null;
			JSONObject inputParamMap = popupReqParams.getInputParamsMap();
			// Chooses the OU scope. Workflow requests use the requester OU list with the child-OU
			// check. OU-based delegation with a nonzero role action uses the OUs delegated for
			// that action. Otherwise the login's escaped OU DN list is used.
			boolean isWorkflow = inputParamMap.optBoolean("isWorkFlow", false);
			if (isWorkflow) {
				ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
			} else if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0L) {
				HashMap ou_exclude_map = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
				if (ou_exclude_map != null) {
					// The exclude flag turns true if any delegated OU maps to true. If the map is
					// null, ouList stays empty and the flag keeps the value set above.
					isExcludeChildOu = ou_exclude_map.containsValue(true);
					ouList = new ArrayList(ou_exclude_map.keySet());
				}
			} else {
				ouList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
			}
			int count = 0;
			// Each backslash is doubled and the text is wrapped in wildcards for a contains match,
			// so a\b becomes *a\\b*. Empty text becomes * and matches every contact in scope.
			if (!searchTxt.equals("")) {
				searchTxt = (searchTxt).replaceAll("\\\\", "\\\\\\\\");
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}

			String updateList = popupReqParams.getRefreshFlag();
			// Null-safe check: a refresh flag of "true", in any case, resyncs the domain's contact
			// data before the query.
			if ((updateList) != null && updateList.equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "CONTACT" });
			}
			// The page and the count use the same search text, OU list and exclude flag, so the
			// total agrees with the rows being paged. The starting index and range select the
			// page.
			DataObject dataset = ContactUserHandler.getContactListDO(domainName, searchTxt, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), ouList, isExcludeChildOu, null);
			count = ContactUserHandler.getContactCount(domainName, searchTxt, ouList, isExcludeChildOu, null);

			popupTableModel.setTableDataWithDO(dataset, "ADSMContactGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			// Copies the single or multiple selection mode from the PDM found in init.
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
	}

	/**
	 * Does nothing; this source fills no add/remove model.
	 */
	@Override
	public void fillAddRemoveDataModel(PopupReqParams reqParams, DataModel dataModel) {

	}

	/**
	 * Follows the same flow as the table fill, with two differences. The OU scope always comes
	 * from the workflow requester list. The search text is a prefix match with no backslash
	 * escaping, so "jo" becomes jo*. The request is read through the field set by init, which
	 * holds reqParams.
	 */
	@Override
	public void fillSearchDataModel(PopupReqParams reqParams, DataModel iDataModel) {
		PopupSearchDataModel popupSearchModel = (PopupSearchDataModel) iDataModel;
		Connection connection = null;
		DataSet ds = null;
		init(reqParams);

		try {

			ResourceBundleMgr.getInstance().getBundle();

			Long cvId = ColumnConfiguration.getDefaultCvId("CONTACTMODIFYREQ");

			popupSearchModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList __totalColmnList = ColumnConfiguration.getTotalColumnList(cvId);

			for (int k = 0; k < __totalColmnList.size(); k++) {
				HashMap ht = (HashMap) __totalColmnList.get(k);
				Boolean isUniqueColumn = (Boolean) ht.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupSearchModel.setUniqueColumnMap(ht);
				}
				Boolean isUniqueDisplayColumn = (Boolean) ht.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupSearchModel.setUniqueDisplayColumnMap(ht);
				}

			}

			ArrayList colList = new ArrayList();
			colList = popupSearchModel.getColumnList();

			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId = popupReqParams.getLoginId();
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
			ArrayList ouList = new ArrayList();
			ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
			Criteria criteria = null;
			int count = 0;
			if (!searchTxt.equals("")) {
				searchTxt = searchTxt + "*";
			} else {
				searchTxt = "*";
			}

			DataObject dataset = ContactUserHandler.getContactListDO(domainName, searchTxt, popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), ouList, isExcludeChildOu, null);
			count = ContactUserHandler.getContactCount(domainName, searchTxt, ouList, isExcludeChildOu, null);
			// Fills search data rather than table data, from the same ADSMContactGeneralDetails
			// rows.
			popupSearchModel.setSearchDataWithDO(dataset, "ADSMContactGeneralDetails");
			popupSearchModel.setTotalResultCount(count);
			popupSearchModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}

	}

}
