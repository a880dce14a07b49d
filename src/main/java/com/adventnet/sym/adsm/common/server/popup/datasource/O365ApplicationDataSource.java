/*
 * Fills a paged popup table of Office 365 applications for the tenant linked to the request's
 * domain. The request domain is resolved to a domain name, then a tenant id, then an OMP account
 * id, which keys both application queries. When the refresh flag is set, service-principal reports
 * are refreshed first. A returned error key becomes a LocalizedException that ends the fill before
 * any column is set. Two queries follow: one is used only for its total row count, and the other
 * fetches the visible page.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;

import java.util.ArrayList;
import java.util.HashMap;

public class O365ApplicationDataSource implements FillDataModel
{

	/**
	 * Starts at 1 and is replaced by the request's PDM id in init, which also sets pdmObject and
	 * popupReqParams.
	 */
	protected Long pdmId = 1L; //default PDMId
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams=null;

	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject  = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		init(popupReqParams);
		// init and this read run before the try, so a failed popup lookup reaches the caller
		// unprinted.
		Integer selectionType = pdmObject.getIsSingleOrMultiple();
		String domainName = popupReqParams.getDomainName();
		String searchText = popupReqParams.getSearchTxt();
		try
		{
			Long CVId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(CVId);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(CVId);
			// The request holds a DN that is resolved to a domain name before the tenant lookup,
			// and that tenant id also labels any refresh error.
			String waadTenantId = DomainInfoCache.getInstance().getO365Account(DomainUtil.getDomainName(domainName));
			Long ompAccId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(waadTenantId));

			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(ompAccId, "SERVICE_PRINCIPAL", rb);
				String exception = refreshListener.refreshO365Reports();
				// An empty string counts as success. Any other value is a resource key for the
				// localized error message.
				if(exception != null && exception.length() > 0 ){
					NativeError errHdlr=new NativeError();
					errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(exception), null);
					ArrayList errorListVsObject=new ArrayList();
					errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
					throw new LocalizedException(errorListVsObject);
				}
			}

			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				// Each column map must carry both flags, because unboxing a missing one throws.
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			popupTableModel.setColumnList(viewColumnList);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			// The TRUE flag with -1 bounds fetches the whole filtered set for counting. The FALSE
			// call with the request's index and range fetches only the page.
			DataObject countDo = O365Util.getO365Applications(ompAccId, searchText, Boolean.TRUE, -1, -1);
			DataObject dataObj = O365Util.getO365Applications(ompAccId, searchText, Boolean.FALSE, popupReqParams.getStartingIndex(), popupReqParams.getRange());
			// A size of -1 becomes 0. So a count result without the O365Applications table gives a
			// total of 0, while 25 rows give 25.
			int size = countDo.size("O365Applications") == -1 ? 0 : countDo.size("O365Applications");
			popupTableModel.setTableDataWithDO(dataObj, "O365Applications");
			popupTableModel.setTotalResultCount(size);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel dataModel) {

	}
}
