/*
 * Fills a paged popup table with query-based distribution lists for one domain. fillTableDataModel
 * first calls init to find the popup data model for this request. It then loads the column layout,
 * builds a search and OU filter in getCriteria, and picks the OU scope. Finally it asks
 * GroupHandler for both the total count and the requested page. getCriteria reads the pdmObject
 * and popupReqParams fields that init sets, so init must run before it. The tree, add/remove and
 * search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class QueryBasedDLsDataSource implements FillDataModel{

	protected Long pdmId = 1L;
	/**
	 * Stays null until init runs; getCriteria dereferences it, so it depends on init having been
	 * called.
	 */
	protected PopupDataModel pdmObject= null;
	protected PopupReqParams popupReqParams = null;
	public QueryBasedDLsDataSource() { }

	public void init(PopupReqParams pprms) {
		popupReqParams = pprms;
		pdmId = popupReqParams.getPDMId(); 
		// The data model is looked up through the popup selection held for this popup id and
		// login, then picked by the request's model id.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}

	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel idataModel) {
		PopupTableDataModel pdmtbl = (PopupTableDataModel)idataModel;
		Connection conn1=null;
		DataSet ds = null;
		
		init(popupReqParams);

		try {
			// The custom view is resolved with the admin login id, so every requesting login gets
			// the same column layout.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			//PDM Col details
			pdmtbl.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList colList = ColumnConfiguration.getTotalColumnList(cvId);

			
			HashMap colDetails = null;
			Boolean isUniqueVal = null;
			Boolean isUniqueDisp =null;

			// Both flags are unboxed, so every column map must carry them as non-null Booleans.
			// Each flagged column is passed to its setter in list order.
			for(int k=0;k < colList.size();k++){
				colDetails = (HashMap)colList.get(k);
				isUniqueVal = (Boolean)colDetails.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueVal){
					pdmtbl.setUniqueColumnMap(colDetails);
				}
				isUniqueDisp = (Boolean)colDetails.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisp){
					pdmtbl.setUniqueDisplayColumnMap(colDetails);
				}
			}

			ArrayList pdmlist = new ArrayList();
			ArrayList search = pdmtbl.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String domainName = popupReqParams.getDomainName();
			Criteria searchCriteria = getCriteria(search);
			Long loginId = popupReqParams.getLoginId();
			ArrayList ouList = new ArrayList();
			
			HashMap ou_exclude_map = null;
			
			// With OU-based delegation on, a role action id of 0 returns early and leaves the
			// table unfilled; the finally block still runs. Otherwise the delegated OUs become the
			// keys of the exclude map, and a null map leaves ouList empty.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
				if(popupReqParams.getRoleActionId().equals(0L)) {
					return; //no role action, so there is no OU to select from
				}
				ou_exclude_map = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName),  popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());

				if(ou_exclude_map != null) {
					ouList = new ArrayList(ou_exclude_map.keySet());
				}	
				
			} else {	
				ouList = HelpdeskUtil.getOUList(domainName,loginId);
			}
			
			 
			// The count and the page receive the same domain, criteria, login and OU scope, so the
			// total matches the rows being paged. Only the count receives the refresh flag.
			int resultCount= GroupHandler.getQueryBasedDLsCount(domainName, null, searchCriteria,loginId,popupReqParams.getRefreshFlag(),ouList,ou_exclude_map);
			DataObject DO = null;
			DO = GroupHandler.getQueryBasedDLs(domainName, null, popupReqParams.getStartingIndex(), popupReqParams.getRange(),searchCriteria, loginId,ouList,ou_exclude_map);
			// Rows are read from the ADSMMailBoxObjects table of the returned object.
			pdmtbl.setTableDataWithDO(DO, "ADSMMailBoxObjects");
			pdmtbl.setTotalResultCount(resultCount);
			pdmtbl.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e) {
			// On any failure the table keeps whatever was set before the exception.
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(ds, conn1);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}


	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idataModel) {
		
	}
	/**
	 * Builds the filter from two optional parts and returns null when neither applies. The search
	 * text, when the model offers search, is wrapped in asterisks and ORed across every visible
	 * column. For example, "sales" over two columns becomes "*sales*" on the first OR "*sales*" on
	 * the second. The second part is the OU filters, ORed together and ANDed with the search part.
	 */
	protected Criteria getCriteria(ArrayList search) {
		Criteria crit = null;
		try {
			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria searchCriteria = null;
				String searchtxt = popupReqParams.getSearchTxt();
				if (searchtxt != null && !searchtxt.equals("")) {
					searchtxt = "*" + searchtxt + "*";
					HashMap temp = null;
					for (int i = 0; i < search.size(); i++) {
						temp = (HashMap) search.get(i);
						if (searchCriteria == null) {
							searchCriteria = new Criteria(Column.getColumn((String) temp.get("TABLE_NAME"), (String) temp.get("COLUMN_NAME")), searchtxt, 2);
						} else {
							searchCriteria = searchCriteria.or(new Criteria(Column.getColumn((String) temp.get("TABLE_NAME"), (String) temp.get("COLUMN_NAME")), searchtxt, 2)); 
						}
					}
					if (crit == null) {
						crit = searchCriteria;
					} else {
						crit = crit.and(searchCriteria);
					}
				}
			}
			JSONObject filtersList = popupReqParams.getFiltersList();
			boolean isExcludeChildOU = popupReqParams.getIsExcludeChildOU();
			// Filter keys are OU GUIDs, each turned into a DN. Normally the DN is matched against
			// the object's DISTINGUISHED_NAME. When child OUs are excluded, it is compared with
			// OU_DN_NAME instead.
			if (filtersList.length() != 0) {
				Criteria ouCrit = null;
				Iterator it = filtersList.keys();
				while (it.hasNext()) {
					String guid = (String) it.next();
					String dn = OUUtil.getOUDNFromGUID(guid);
					Criteria crite = null;
					if (!isExcludeChildOU) {
						crite = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), dn,11);
					} else {
						crite = new Criteria(Column.getColumn("ADSMMailBoxObjects", "OU_DN_NAME"), dn,0);
					}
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
			}
		} catch (Exception ex) {
			// An exception returns whatever criteria had been built before it.
			ex.printStackTrace();
		}
		return crit;
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}
	
}
