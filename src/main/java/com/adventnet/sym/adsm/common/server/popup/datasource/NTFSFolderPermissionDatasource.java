/*
 * Fills a popup table with the access control entries of one NTFS folder, or with share
 * permissions when the request's report id is 951. fillTableDataModel first calls init to bind the
 * request and its popup data model. It then sets the columns from the module's column
 * configuration and reads the location, generation id, sort column and trustee filter from the
 * request's input map. Folder ACLs are read from rows cached per session in ADSMFolderACLs. If
 * none exist yet for the location, setACELists fetches the entries, localizes them and stores them
 * in batches, and they are then read back sorted. Errors are printed, and the model keeps whatever
 * was set before the failure.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class NTFSFolderPermissionDatasource extends FolderSelectionDataSource {

	/**
	 * Request state is set by init and read by the other methods, so init must run before them;
	 * fillTableDataModel calls it first.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	public NTFSFolderPermissionDatasource() {
	}

	@Override
	public void init(PopupReqParams reqParams) {
		this.popupReqParams = reqParams;
		pdmId = reqParams.getPDMId();
		// The popup selection is looked up by popup id and login id, and from it the data model
		// matching the request's PDM id is taken.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams reqParams, DataModel dataModel) {

		PopupTableDataModel tableModel = (PopupTableDataModel) dataModel;
		init(reqParams);

		Integer isSingleOrMultiple = pdmObject.getIsSingleOrMultiple();
		try {
			// Column configuration is resolved under the admin login rather than the requesting
			// login, so the column set depends only on the module name.
			Long cvId = com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			Long loginId = popupReqParams.getLoginId();
			AdventNetResourceBundle rb = popupReqParams.getRb();
			tableModel.setEmptyDataText(rb.getString("reports.folder_acls.error.no_access_control_entries"));

			ArrayList<String> viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			ArrayList<HashMap> totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			// Every configured column is scanned, not only the visible ones, for the unique value
			// and unique display flags. Both flags are unboxed directly, so each column map must
			// carry them or the fill ends in the catch below.
			for (int k = 0; k < totalColumnList.size(); k++) {
				HashMap columnMap = totalColumnList.get(k);
				Boolean isUniqueValueColumn = (Boolean) columnMap.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueValueColumn) {
					tableModel.setUniqueColumnMap(columnMap);
				}
				Boolean isUniqueDisplayColumn = (Boolean) columnMap.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					tableModel.setUniqueDisplayColumnMap(columnMap);
				}
			}
			tableModel.setColumnList(viewColumnList);
			tableModel.setIsSingleOrMultiple(isSingleOrMultiple);

			JSONObject inParams = popupReqParams.getInputParamsMap();
			inParams.optString("SHARE_NAME", null);
			String selectedLocation = inParams.optString("LOCATION", null);
			// Defaults are generation id "0", report id 0 when absent, and sort column ACE_TYPE.
			// The sort order is the ascending flag passed on as the text "true" or "false".
			String generationId = inParams.optString("generationId", "0");
			Integer reportId = inParams.optInt("reportId");
			String sortingColumn = inParams.optString("COLUMN_NAME", "ACE_TYPE");
			String sortingColumnOrder = Boolean.toString(popupReqParams.getisAscDesc());

			// These column names are used both to store cached ACL rows and to read them back, so
			// setACELists fills each one except those it leaves to the table.
			String[] keyProps = { "FOLDER_LOCATION", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSIONS", "APPLIES_TO", "SESSION_ID", "INHERITED_ACE", "TRUSTEE_SID" };
			ArrayList shareInfo = null;
			String domainDN = popupReqParams.getDomainName();
			String domainName = "";
			if (domainDN != null) {
				domainName = DomainUtil.getDomainName(domainDN);
				if (domainName == null) {// value may already be a domain name instead of a DN
					domainName = domainDN;
					// When the value was a name, the DN is derived from it and written back to the
					// request, so later readers of the request get a DN.
					domainDN = DomainUtil.getDefaultNamingContext(domainName);
					popupReqParams.setDomainName(domainDN);
				}
			}

			DataObject aclsDO = null;
			String tableName = "";

			ArrayList inTrustees = new ArrayList();
			// Without trusteesList the filter stays an empty list, not null.
			if (inParams.has("trusteesList")) {
				inTrustees = ReportsUtil.getInputDNs((JSONObject) inParams.get("trusteesList"), loginId, domainName);
			}
			// Report 951 shows share permissions for the location and generation instead of folder
			// ACLs, and the total count is the size of the returned list.
			if (reportId == 951) {
				ArrayList shareArray = getSharePermissions(selectedLocation, generationId, "ntfs", rb, domainName);
				tableModel.setTableViewData(shareArray);
				tableModel.setTotalResultCount(shareArray.size());
			} else {
				tableName = "ADSMFolderACLs";
				// Rows are cached per session and location. A null or zero count triggers a fresh
				// fetch, so a folder with no entries is fetched again on every request.
				Integer recordCount = ADViewerUtil.getACLSDOCountForSession(tableName, "FOLDER_LOCATION", selectedLocation, null, popupReqParams.getSessionId());
				if (recordCount == null || recordCount == 0) {
					setACELists(domainName, selectedLocation, tableName, keyProps, loginId, popupReqParams.getSessionId());
				}
				aclsDO = ADViewerUtil.getACLSdataObjectForSession(tableName, "FOLDER_LOCATION", selectedLocation, keyProps, sortingColumn, sortingColumnOrder, popupReqParams.getSessionId());
				ArrayList<HashMap<String, Object>> aclsList = getSharePermissions(aclsDO, keyProps, tableName, domainName, inTrustees);
				tableModel.setTableViewData(aclsList);
				// The total count is taken from the data object's rows for the table, not from the
				// size of the list returned by the call above.
				tableModel.setTotalResultCount(aclsDO.size(tableName));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads share permissions of one type for one location from a per-generation table; for
	 * example, generation "12" queries ADSMSharePermissionDetails_12. That table is joined on
	 * SHARE_ID through the share general and report result tables. Rows are limited by generation
	 * id, type, location and a comparison of PERMISSION against a single space. Each row's
	 * PERMISSION is then replaced in the data object by the splitPermissions result. Returns null
	 * if the query throws.
	 */
	private DataObject getSharePermissions(String selectedLocation, String generationId, String type) {

		String permissionsTable = "ADSMSharePermissionDetails_" + generationId;
		String shareReportRes = "ADSMShareReportResult";
		String shareGeneral = "ADSMShareGeneralDetails";
		DataObject shareDO = null;
		try {
			AdventNetResourceBundle rb = popupReqParams.getRb();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(permissionsTable));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "SHARE_ID"));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "PERMISSION_ID"));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "SECURITY_PRINCIPAL"));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "ACE_TYPE"));
			// PERMISSIONS is selected under the alias PERMISSION, which the criteria and the row
			// rewrite below both use.
			sq.addSelectColumn(Column.getColumn(permissionsTable, "PERMISSIONS", "PERMISSION"));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "APPLIES_TO"));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "TRUSTEE_SID"));
			sq.addSelectColumn(Column.getColumn(permissionsTable, "INHERITED_ACE"));
			SortColumn sortCol = new SortColumn(Column.getColumn(permissionsTable, "SECURITY_PRINCIPAL"), false);
			sq.addSortColumn(sortCol);
			Join join = new Join(Table.getTable(permissionsTable), Table.getTable(shareGeneral), new String[] { "SHARE_ID" }, new String[] { "SHARE_ID" }, 1);
			sq.addJoin(join);
			join = new Join(Table.getTable(shareGeneral), Table.getTable(shareReportRes), new String[] { "SHARE_ID" }, new String[] { "SHARE_ID" }, 1);
			sq.addJoin(join);
			Criteria cri = new Criteria(Column.getColumn(shareReportRes, "REPORT_GENERATION_ID"), generationId, 0);
			cri = cri.and(new Criteria(Column.getColumn(permissionsTable, "PERMISSION_TYPE"), type, 0));
			cri = cri.and(new Criteria(Column.getColumn(permissionsTable, "PERMISSIONS", "PERMISSION"), " ", 1));
			cri = cri.and(new Criteria(Column.getColumn(shareGeneral, "LOCATION"), selectedLocation, 0));
			sq.setCriteria(cri);
			shareDO = CommonUtil.getPersistence().get(sq);
			if (!shareDO.isEmpty()) {
				Iterator itr = shareDO.getRows(permissionsTable);
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					row.set("PERMISSION", splitPermissions(row.get("PERMISSION"), rb));
					shareDO.updateRow(row);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return shareDO;
	}

	/**
	 * Fetches the folder's entries through ADHandler.getFolderPermissions and stores them in
	 * tableName under this session and location, so fillTableDataModel can read them back sorted.
	 * The ACE type, inheritance and applies-to values are used as resource keys, so the stored
	 * text is already translated.
	 */
	private void setACELists(String domainName, String selectedLocation, String tableName, String[] keyProps, Long loginId, String sessionId) {
		System.out.println("Acl list is Empty");
		ArrayList aclsList = new ArrayList();
		try {
			AdventNetResourceBundle rb = popupReqParams.getRb();
			aclsList = ADHandler.getFolderPermissions(domainName, loginId, selectedLocation);

			if (!aclsList.isEmpty()) {
				int addLimit = 1000;
				ArrayList<Properties> aclsValueList = new ArrayList<Properties>();
				for (int i = 0; i < aclsList.size(); i++) {
					Properties aclsProperties = (Properties) aclsList.get(i);
					Properties aclsValues = new Properties();
					aclsValues.put("SESSION_ID", sessionId);
					aclsValues.put("FOLDER_LOCATION", selectedLocation);

					String aceType = (String) aclsProperties.get("aceType");
					aclsValues.put("ACE_TYPE", rb.getString(aceType));

					aclsValues.put("SECURITY_PRINCIPAL", aclsProperties.get("trustee"));

					String inheritedAce = (String) aclsProperties.get("inheritedAce");
					aclsValues.put("INHERITED_ACE", rb.getString(inheritedAce));

					aclsValues.put("TRUSTEE_SID", aclsProperties.get("sid"));

					Object permissions = aclsProperties.get("permission");
					aclsValues.put("PERMISSIONS", splitPermissions(permissions, rb));

					String appliesTo = (String) aclsProperties.get("appliesTo");
					aclsValues.put("APPLIES_TO", rb.getString(appliesTo));
					aclsValueList.add(aclsValues);
					// write the ACEs in batches
					if (i > addLimit) {
						// A flush happens once i passes addLimit. The first fires at i = 1001 and
						// writes 1002 rows; addLimit then becomes 2000, and the next fires at i =
						// 2001 and writes 1000 rows. The list is cleared after each write.
						ADViewerUtil.addACLS(tableName, keyProps, aclsValueList);
						aclsValueList.clear();
						addLimit = addLimit + 1000;
					}
				}
				// Writes whatever is left after the last batch, which is every row when the fetch
				// returned 1001 or fewer.
				if (!aclsValueList.isEmpty()) {
					ADViewerUtil.addACLS(tableName, keyProps, aclsValueList);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * No tree or add/remove data is supplied here; both methods leave the model as given.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams reqParams, DataModel dataModel) {
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams reqParams, DataModel dataModel) {
	}
}
