/*
 * Fills a paged popup table with the NetApp computers of one domain. The domain comes from the
 * request DN, or from the helpdesk's selected domain for the action when the DN is blank or does
 * not resolve. The OU scope comes from the delegated OU map when OU-based delegation is on and a
 * role action is set, and from the login's escaped OU DN list otherwise. getCriteria combines
 * search, OU and operating-system filters to fetch the page. The total comes from a separate
 * ComputerMgmtHandler count with its own LIKE filter on the operating system.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class NetappDataSource  implements FillDataModel
{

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
		Connection connection = null;
		DataSet dataSet   = null;
		init(popupReqParams);
		try
		{
			ResourceBundleMgr.getInstance().getBundle();
			Long CVId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(CVId);
			popupTableModel.setColumnList(viewColumnList);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(CVId);
			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			ArrayList columnViewToBeSelected = new ArrayList();
			columnViewToBeSelected = popupTableModel.getColumnList();
			String searchText = popupReqParams.getSearchTxt();
			String domainDN = popupReqParams.getDomainName();
			Long loginId=popupReqParams.getLoginId();

			String domainName = null;
			// The request domain must be non-null here, because equals is called on it directly.
			if(!domainDN.equals("")) {
				domainName = DomainUtil.getDomainName(domainDN);
			}
			Properties p = null;
			if(domainName == null){
				// The fallback sets both the domain name and the DN, since the page query needs
				// the DN and the OU and count lookups need the name.
				p = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(),popupReqParams.getAuthObject());
				domainName = p.getProperty("DOMAIN_NAME");
				domainDN = p.getProperty("DEFAULT_NAMING_CONTEXT");
			}
			HashMap ouList = new HashMap();
			ArrayList ouListName = null;
			// parseBoolean gives false for a missing parameter, so a null setting falls to the
			// login-based OU list.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))&& ((popupReqParams.getRoleActionId().longValue() != 0))){
				ouList = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
				if(ouList != null){
					// The map's keys are OU DNs and its values are escape flags, which getCriteria
					// reads per OU.
					ouListName = new ArrayList(ouList.keySet());
				}
			}else {
				ouListName = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
			}
			Criteria criteria = getCriteria(columnViewToBeSelected,domainName,loginId,ouListName,ouList);
			int count = 0;
			// A blank search becomes "*", so the count matches every computer in scope, while
			// "filer" becomes "*filer*".
			if (!searchText.equals(""))	{
				searchText = "*" + searchText + "*";
			} else {
				searchText = "*";
			}

			// The refresh runs before the count and the page query, so both see the updated
			// computer rows.
			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "Computer" });
			}
			boolean casesSensitive = false;
			boolean isInventoryComp = false;

			// comparator 2: LIKE
			Criteria orCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "*netapp*", 2, casesSensitive);
			count = ComputerMgmtHandler.getComputerCount(domainName, searchText, ouListName, isInventoryComp, ouList, orCriteria) ;
			String table = "ADSMComputerGeneralDetails";
			DataObject dataObj = null;
			// Only the page between the starting index and the range is fetched, and the total
			// count set below is independent of this page.
			dataObj = ComputerMgmtHandler.getComputerListDO(domainDN, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj,table);
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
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

	/**
	 * Builds the page filter as search AND OU scope AND operating system like "*Netapp*". Each
	 * part is skipped when it is null, and the OS part is always added last. On an exception it
	 * prints the error and returns whatever was combined so far.
	 */
	protected Criteria getCriteria(ArrayList column, String domainName, Long loginId, ArrayList ouListName, HashMap aliasMap )
	{
		Criteria crit = null;
		try
		{
			// Search terms apply only when the popup's menu offers SEARCH.
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				HashMap mapDetails = null;
				Criteria c1 = null;
				String searchText = popupReqParams.getSearchTxt();
				if(searchText != null)
				{
					if (!searchText.equals("")) {
						searchText = "*" + searchText + "*";
						// Each view column is ORed with the same pattern. Columns A and B with
						// text "filer" give (A like *filer*) OR (B like *filer*).
						for (int j = 0; j < column.size(); j++) {
							mapDetails = (HashMap) column.get(j);
							if(c1 == null) {
								c1 = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
							} else {
								c1 = c1.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
							}
						}
						if(crit == null) {
							crit = c1;
						} else {
							crit = crit.and(c1);
						}
					}
				}
			}

			Criteria ouCr = null;
			if(aliasMap != null && !aliasMap.isEmpty()){
				// When a delegation map is present, its keys replace the passed OU list, so the
				// map alone decides the scope.
				ouListName = new ArrayList(aliasMap.keySet());
			}
			// A null OU list gives an OU filter that matches no computer. An empty list yields
			// no OU filter, which leaves the OU scope unfiltered.
			if(ouListName == null){
				ouListName = new ArrayList();
				ouCr = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), null, 0);
			}
			for(int i=0; i<ouListName.size(); i++){
				String ouName = (String) ouListName.get(i);
				Criteria cri;
				boolean escapeOUDN = false;
				// A true flag turns the OU into an exact match on the escaped OU DN. A false flag
				// or no entry keeps the ends-with match on the distinguished name.
				if(aliasMap != null && !aliasMap.isEmpty() && aliasMap.get(ouName) != null){
					escapeOUDN = (boolean) aliasMap.get(ouName);
					ouName = EscapeUtil.getEscapedOuDN(ouName);

				}
				// comparators: 0 = EQUAL, 11 = ENDS_WITH
				if(escapeOUDN){
					cri = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouName, 0);
				} else {
					cri = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouName, 11);
				}


				// The OU conditions are ORed, so a computer under any listed OU qualifies.
				if(ouCr == null) {
					ouCr = cri;
				} else {
					ouCr=ouCr.or(cri);
				}
			}
			if(crit == null) {
				crit = ouCr;
			} else {
				crit = crit.and(ouCr);
			}
			Criteria osCri = null;
			osCri = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "*Netapp*", 2);
			if(crit == null) {
				crit = osCri;
			} else {
				crit = crit.and(osCri);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}
}
