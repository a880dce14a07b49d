/*
 * Fills a popup table with the replication servers of one domain, read through ReplicationUtil.
 * fillTableDataModel first calls init to load the popup's data model from PopupSingleton. It then
 * copies the column layout of the module's custom view and resolves the domain. Next it builds a
 * wildcard search on server name and distinguished name, and stores one page of rows plus a total
 * count in the table model. The tree, add-remove and search fill methods are empty.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class ReplDCDataSource implements FillDataModel {

	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	protected Boolean isExcludeChildOu = false;

	public ReplDCDataSource() {
		pdmId = 1L;
		pdmObject = null;
		popupReqParams = null;
	}

	/**
	 * Must run before pdmObject is read: it keeps the request and looks up the popup data model by
	 * popup id and login id, then by PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {

		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	} // End : init.

	@Override
	public void fillTableDataModel(final PopupReqParams popupReqParams, final DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		this.init(popupReqParams);
		try {
			// The column layout comes from the view held by the admin login for this module,
			// whatever login made the request.
			final Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);

			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			final ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			for (int k = 0; k < totalColumn.size(); k++) {
				final HashMap map = (HashMap) totalColumn.get(k);
				// Both flags are unboxed directly, so a map missing either key throws here and the
				// catch below leaves the model only partly filled.
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			String domainName = null;
			// An empty request domain, or one DomainUtil cannot map, falls back to the domain
			// selected for this action and auth object; that fallback also replaces the naming
			// context used for the page query.
			if(!defaultNamingContext.equals("")) {
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			}
			if(domainName == null) {
				Properties defaultDomainProp = com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());
				domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
				defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
			}
			int count = 0;
			// The text is wrapped for a contains-style match, so "dc1" becomes "*dc1*"; empty text
			// becomes a lone "*".
			if(!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			}
			else {
				searchTxt = "*";
			}
			final Criteria criteria = getSearchCriteria(searchTxt);
			// The refresh runs before both the count and the page query, so both read whatever it
			// updates.
			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				ReplicationUtil.refreshEnvironmentalDetails(domainName);
			}
			// The paging total is keyed by domain name and wildcard text, while the page itself
			// uses the naming context, start index, range and criteria.
			count = ReplicationUtil.getReplServersCount(domainName, searchTxt);
			final DataObject dataObj = ReplicationUtil.getReplServersListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			
			popupTableModel.setTableDataWithDO(dataObj, "ADSMReplEnvDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds one criteria that ORs the same text against NAME and DISTINGUISHED_NAME of
	 * ADSMReplEnvDetails: the first column seeds it and the second is ORed on.
	 */
	private Criteria getSearchCriteria(final String searchTxt) {
		Criteria searchCrit = null;
		String[] searchColumns = new String[] { "NAME", "DISTINGUISHED_NAME" };
		for (int i = 0; i < searchColumns.length; i++) {
			if (i == 0) {
				searchCrit = new Criteria(new Column("ADSMReplEnvDetails", searchColumns[i]), searchTxt, 2, false);
			} else {
				searchCrit = searchCrit.or(new Criteria(new Column("ADSMReplEnvDetails", searchColumns[i]), searchTxt, 2, false));
			}
		}
		return searchCrit;
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}// End : fillTreeDataModel.

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}// End : fillAddRemoveDataModel.

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	} // End : fillSearchDataModel.

} // End : ReplDC.
