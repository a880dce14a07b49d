/*
 * Fills a popup table of replication servers for one domain, with a search built from the columns
 * of the module's view. fillTableDataModel calls init to load the popup data model, then copies
 * the view's columns and unique-column maps into the table model. It resolves the domain, falling
 * back to the selected domain, and gets criteria from getCriteria. Finally it stores one page of
 * rows from ReplicationUtil and a total count. Only table filling does anything.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class ReplNCDataSource implements FillDataModel {

	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	protected Boolean isExcludeChildOu = false;

	public ReplNCDataSource() {
		pdmId = 1L;
		pdmObject = null;
		popupReqParams = null;
	}

	/**
	 * Must run before pdmObject or popupReqParams is read by the other methods: it keeps the
	 * request and looks up the popup data model by popup id, login id and PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {

		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	} // End : init.

	/**
	 * Returns null unless the PDM menu offers SEARCH and the request has non-empty text. Otherwise
	 * it ORs a "*text*" match over each column map's TABLE_NAME and COLUMN_NAME. With columns A
	 * and B and text "dc", the result is A matching "*dc*" OR B matching "*dc*".
	 */
	protected Criteria getCriteria(final ArrayList column, final String domainName, final Long loginId, final ArrayList ouList) {
		Criteria crit = null;
		try {
			if (this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria columnSearchCriteria = null;
				String searchText = this.popupReqParams.getSearchTxt();
				if (searchText != null && !searchText.equals("")) {
					searchText = "*" + searchText + "*";
					for (int index = 0; index < column.size(); ++index) {
						final HashMap mapDetails = (HashMap) column.get(index);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
						} else {
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
						}
					}
					// crit is still null at this point, so the search criteria is taken as is; the
					// and-branch would only matter if some criterion were set earlier.
					if (crit == null) {
						crit = columnSearchCriteria;
					} else {
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	} // End : getCriteria.

	@Override
	public void fillTableDataModel(final PopupReqParams popupReqParams, final DataModel iDataModel) {
		final PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		this.init(popupReqParams);
		try {
			// The column layout comes from the admin login's view for this module, whatever login
			// made the request.
			final Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			final ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			popupReqParams.getInputParamsMap();

			for (int k = 0; k < totalColumn.size(); k++) {
				final HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}

			}
			ArrayList<Object> deleteRecords = new ArrayList<Object>();
			// The search columns are the visible view columns set above, so changing the view
			// changes which fields a search matches.
			ArrayList column = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			final Long loginId = popupReqParams.getLoginId();
			String domainName = null;
			if(!defaultNamingContext.equals("")) {
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			}				
			// An empty or unmappable request domain falls back to the domain selected for this
			// action and auth object, which also replaces the naming context for the page query.
			if(domainName == null) {
				Properties defaultDomainProp = com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());
				domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
				defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
			}
			ArrayList list = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);

			// The criteria may be null when search is off or the text is empty.
			final Criteria criteria = getCriteria(column, domainName, loginId, list);
			
			int count = 0;
			// The count builds its own wildcard form of the raw text and skips the SEARCH menu
			// check, while the page is filtered only by the criteria from getCriteria.
			if(!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			}
			else {
				searchTxt = "*";
			}
			count = ReplicationUtil.getReplServersCount(domainName, searchTxt);
			final DataObject dataObj = ReplicationUtil.getReplServersListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj, "ADSMReplEnvDetails");
			popupTableModel.setTotalResultCount(count);

			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception ex) {
			// Failures are only printed; the caller gets the model as far as it was filled.
			ex.printStackTrace();
		}
	} // End : fillTableDataModel

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}// End : fillTreeDataModel.

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}// End : fillAddRemoveDataModel.

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	} // End : fillSearchDataModel.

} // End : ReplNC.
