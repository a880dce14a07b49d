/*
 * Fills a popup's table with the OneFS computers of one domain that the requesting login may see.
 * fillTableDataModel calls init first, which sets the shared fields that getCriteria later reads.
 * It then loads the column setup and resolves the domain and the delegated OU scope. Next it
 * builds the query criteria, fetches one page of computers with a total count, and writes both
 * into the table model. The tree, add/remove and search fill methods do nothing.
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

public class IsilonDataSource implements FillDataModel {

	/**
	 * Request state shared between init and getCriteria; it is overwritten on every
	 * fillTableDataModel call, so one instance serves one request at a time.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	/**
	 * Must run before getCriteria, which reads pdmObject and popupReqParams; it finds the popup
	 * selection by popup id and login id, then picks the data model with the request's PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {

		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);

	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {

	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		// The cast and the init call sit outside the try, so a wrong model type or a failed lookup
		// propagates to the caller instead of being printed.
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		try {
				
			ResourceBundleMgr mbb = ResourceBundleMgr.getInstance();
			mbb.getBundle();

			// The view id is looked up with the admin login id, so the column layout does not
			// depend on the requesting login.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID );

			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			HashMap map ;
			Boolean isUniqueColumn;
			Boolean isUniqueDisplayColumn;
			// Each column map flagged as the unique value or unique display column is passed to
			// the model in list order.
			for (int k=0; k< totalColumn.size() ; k++)
			{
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
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId = popupReqParams.getLoginId();
			String domainName = null;
			// An empty naming context, or one that DomainUtil cannot map to a name, falls back to
			// the domain selected for the action; that fallback replaces both the name and the
			// naming context.
			if (!defaultNamingContext.equals("")) {
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			}
			if (domainName == null) {
				Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(),popupReqParams.getAuthObject());
				domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
				defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
			}						
			
			HashMap ouAndExcludeMap = new HashMap();
			ArrayList DelegatedOUList = null;
			// With OU_BASED_DELEGATION parsed as true and a non-zero role action id, the OU scope
			// is the key set of the delegated map, whose values are the exclude-child flags read
			// in getCriteria. Otherwise the login's escaped OU DN list is used and the map stays
			// empty.
			if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0L) {
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());	
				if (ouAndExcludeMap != null) {
					DelegatedOUList = new ArrayList(ouAndExcludeMap.keySet());
				}
			} else {
				DelegatedOUList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
			}
			
			Criteria criteria = getCriteria(columnList, domainName, loginId , DelegatedOUList, ouAndExcludeMap);
			DataObject dataObj = null;
			int startIndex = popupReqParams.getStartingIndex();
			int range = popupReqParams.getRange();
			
			int count=0;
			// Only the count call below uses this pattern, for example "srv" becomes "*srv*" and
			// empty text becomes "*"; getCriteria builds its own pattern from the request.
			if(!searchTxt.equals("")) {
				searchTxt="*"+searchTxt+"*";
			} else {
				searchTxt = "*";
			}
			
			// A refresh flag of "true", in any case, re-syncs the domain's computer data before
			// the count and the list are read.
			if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName,loginId, new String[]{"Computer"});
			}
			
				// only computers whose operating system matches OneFS
				Criteria computerCriteria = new Criteria( Column.getColumn("ADSMComputerGeneralDetails" ,"OPERATING_SYSTEM") ,"OneFS",2);
			
				// The count is scoped by domain name, search pattern, OU scope and the OneFS
				// condition, while the page uses the naming context, start index, range and the
				// combined criteria.
				count = ComputerMgmtHandler.getComputerCount(domainName, searchTxt, DelegatedOUList, false, ouAndExcludeMap, computerCriteria);			
				dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, startIndex, range, criteria);
			
			popupTableModel.setTableDataWithDO(dataObj, "ADSMComputerGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Combines column search, OU scope and the OneFS filter with AND; on any exception it throws,
	 * so no partially built criteria is returned.
	 */
	protected Criteria getCriteria(ArrayList column,String domainName,Long loginId,ArrayList DelegatedOUList, HashMap ouAndExcludeMap) {
		Criteria crit = null;
		try {
			// The search part is added only when the popup's menu offers SEARCH and the text is
			// non-empty. Each displayed column adds an operator-2 condition, and these are ORed.
			// For example, with columns NAME and OU and text "ab", the result is NAME "*ab*" OR OU
			// "*ab*".
			if (((pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)))) {
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if (searchText != null && !searchText.equals("")) {
					searchText = "*" + searchText + "*";
					for (int l = 0; l < column.size(); l++) {
						HashMap mapDetails = (HashMap) column.get(l);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText,
									2);
						} else {
							columnSearchCriteria = columnSearchCriteria
									.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
						}
					}
					if (crit == null) {
						crit = columnSearchCriteria;
					} else {
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
						
			Criteria ouCrit = null;
			// A non-empty exclude map replaces the passed OU list with its keys, so the list
			// argument counts only when the map is null or empty.
			if (ouAndExcludeMap != null && !(ouAndExcludeMap.isEmpty())) {
				DelegatedOUList = new ArrayList(ouAndExcludeMap.keySet());
			}
			for (int i = 0; i < DelegatedOUList.size(); i++) {
				String ouDN = (String) DelegatedOUList.get(i);
				Criteria crite;
				boolean isExcludeChildOu = false;
				
				// Only DNs present in the map have their exclude flag read and are escaped here;
				// entries from the plain OU list are used as given.
				if (ouAndExcludeMap != null && !(ouAndExcludeMap.isEmpty()) && ouAndExcludeMap.get(ouDN) != null) {
					isExcludeChildOu = ((Boolean) ouAndExcludeMap.get(ouDN)).booleanValue();
					ouDN = EscapeUtil.getEscapedOuDN(ouDN);
				}

				// excluded child OUs match the OU itself only, otherwise the whole subtree
				if (isExcludeChildOu) {
					crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0);
				} else {
					crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
				}

				// OU conditions are ORed. For example, OU A with the exclude flag and OU B without
				// it give OU_DN_NAME = A OR DISTINGUISHED_NAME matching B.
				if (ouCrit == null) {
					ouCrit = crite;
				} else {
					ouCrit = ouCrit.or(crite);
				}
			}			
			if (crit == null) {
				crit = ouCrit;
			} else {
				crit = crit.and(ouCrit);
			}
				Criteria computerCriteria = new Criteria( Column.getColumn("ADSMComputerGeneralDetails" ,"OPERATING_SYSTEM") ,"OneFS",2);
			// The OneFS condition is ANDed last, so a criteria object is returned even when no
			// search or OU part was built.
			if (crit == null) {
				crit = computerCriteria;
			} else {
				crit = crit.and(computerCriteria);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped unchecked; in fillTableDataModel it is caught by the outer catch and
			// printed.
			throw new RuntimeException(e);
		}
		return crit;
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}
}
