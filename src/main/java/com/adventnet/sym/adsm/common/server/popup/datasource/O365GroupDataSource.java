/*
 * Fills the Office 365 group picker popup with one page of groups. fillTableDataModel loads the
 * column view for the popup's module and builds one query Criteria from the search text, the
 * request's input flags, the chosen type filter and the admin's delegation scope. It then asks
 * O365GroupHandler for the matching count and the current page of rows. init must run before
 * getCriteria, because getCriteria reads pdmObject and popupReqParams, which init sets. The tree,
 * add/remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365GroupDataSource implements FillDataModel {

	/**
	 * Per-request state set by init and read by getCriteria and by the fill; it is replaced on
	 * each call.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	
	/**
	 * Caches the request and the popup data model it names, looked up by popup id and login id, so
	 * later steps do not repeat the singleton lookup.
	 */
	public void init(PopupReqParams popupreqparams) {
		
		popupReqParams = popupreqparams;
		pdmId = popupreqparams.getPDMId();
		
		// This is just to reduce the call repeatedly.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupreqparams.getPopupId(), popupreqparams.getLoginId()).getPDM(pdmId);
	}

	/**
	 * Casts the model to a table model, so it must be a PopupTableDataModel. Every filter is ANDed
	 * onto one Criteria, which starts as null. The same Criteria feeds both the count query and
	 * the page query.
	 */
	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

		PopupTableDataModel tableDataModel = (PopupTableDataModel)idataModel;
		Connection conn = null;
		DataSet ds = null;

		final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// Must come before any use of pdmObject, including getCriteria below.
		init(popupreqparams);
		JSONObject inputMap = null;
		try{
			inputMap = popupreqparams.getInputParamsMap();

			String objectClass = null;
			Boolean req_unified_group = true;
			Boolean req_dis_group = false;
			// Only the first entry of the objectClass array is used.
			if(inputMap.has("objectClass"))
			{
				objectClass = inputMap.getJSONArray("objectClass").getString(0);
			}
			boolean exch_id_crit = false;
			if(inputMap.has("exchIdNotNullCrit"))
			{
				exch_id_crit = inputMap.getBoolean("exchIdNotNullCrit");
			}
			String moduleName = pdmObject.getModuleName();
			// The three mailbox-permission pickers use their own column view instead of the
			// popup's module view.
			if(objectClass != null && (objectClass.equals("sendOnBehalfO365") || objectClass.equals("fullAccessO365") || objectClass.equals("sendAsO365")))
			{
				moduleName = "O365GROUPSELUPN";
			}
			// The view is looked up for the admin login, not the requesting user, so every user
			// sees the same columns.
			Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			tableDataModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// Each column map must carry both flags as Booleans. If several columns are flagged,
			// the last one wins.
			for(int k=0; k<totalColumn.size(); k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqColumn)
					tableDataModel.setUniqueColumnMap(map);
				Boolean isUniqDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqDisplayColumn)
					tableDataModel.setUniqueDisplayColumnMap(map);
			}
			ArrayList column = tableDataModel.getColumnList();
			String searchString = popupreqparams.getSearchTxt();

			if ((searchString != null) && (!searchString.equals(""))) {
				searchString = searchString.replaceAll("\\\\", "\\\\\\\\");
				searchString = DBUtil.escapeDBWildChars(searchString);
				searchString = "*" + searchString + "*";
			}else{
				searchString = "*";
			}
			Long loginID = popupreqparams.getLoginId();
			// Returns the OR of search matches across the view columns, or null when there is no
			// search text or the popup has no search menu item.
			Criteria criteria = getCriteria(column);
			// A null id means the account has to be worked out from the request's domain name
			// below.
			Long waadDomainId = popupreqparams.getO365AccountId();
			JSONArray recipient_type = null;
			if(inputMap.has("objectClass"))
			{
				objectClass = inputMap.getJSONArray("objectClass").getString(0);
			}
			if(inputMap.has("recipientType"))
			{
				recipient_type = inputMap.getJSONArray("recipientType");
			}
			if(inputMap.has("requireUnifiedGroup"))
			{
				req_unified_group = inputMap.getBoolean("requireUnifiedGroup");
			}
			if(inputMap.has("requireDDG"))
			{
				req_dis_group = inputMap.getBoolean("requireDDG");
			}
			// When no O365 account is given, resolve it from the request's domain name
			String tenant = null;
			// Tries three sources in order: the account properties of the request's domain, then
			// the tenant configured for its shown domain name, then the raw domain name passed
			// straight to getWaadDomainId.
			if(waadDomainId == null)
			{
				Properties reqDomainProps = DomainInfoCache.getInstance().getO356AccountProperties(popupreqparams.getDomainName());
				waadDomainId = (reqDomainProps != null) ? (Long) reqDomainProps.get("WAAD_DOMAIN_ID") : null;
				if(waadDomainId == null )
				{
					String shownDomainName = DomainUtil.getDomainName(popupreqparams.getDomainName());
					if(shownDomainName != null)
					{
						// Sets only the empty-table message. The lookup and the query still run
						// afterwards.
						if(!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, shownDomainName))
						{
							tableDataModel.setEmptyDataText(rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error"));
						}
						Properties o365props = DomainInfoCache.getInstance().getO356AccountProperties(shownDomainName);
						if (o365props != null && o365props.containsKey("O365_TENANT")) 
						{
							tenant = (String) o365props.get("O365_TENANT");
						}
						// tenant stays null when no properties or no O365_TENANT key were found,
						// and that null is passed on as it is.
						waadDomainId = O365MgmtHandler.getWaadDomainId(tenant);							
					}
				}
				if(waadDomainId == null)
				{
					waadDomainId = O365MgmtHandler.getWaadDomainId(popupreqparams.getDomainName());
				}

				// The objectClass filters below, and the identity filter, are added only inside
				// this branch, which runs when the request brought no account id.
				if(objectClass != null && objectClass.equals("o365MailGroup"))
				{
					if(criteria == null)
					{
						// Comparator 0 is used here for equality on GROUP_TYPE.
						criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"MailEnabledSecurity",0);
					}
					else
					{
						criteria = criteria.and( new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"MailEnabledSecurity",0));
					}
				}
				else if(objectClass != null && objectClass.equals("o365SendOnBehalf"))
				{
					if(criteria == null)
					{
						criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Security",1);
					}
					else
					{
						criteria = criteria.and( new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Security",1));
					}
				}
				
				// Full-access and send-as pickers list only mail-enabled universal security
				// groups.
				if( objectClass != null &&(objectClass.equals("fullAccessO365") || objectClass.equals("sendAsO365")))
				{
					if(criteria == null)
					{
						criteria = new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),"MailUniversalSecurityGroup",0);
					}
					else
					{
						criteria = criteria.and( new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),"MailUniversalSecurityGroup",0));
					}
				}
				
				else if(objectClass != null && objectClass.equals("sendOnBehalfO365"))
				{
					// Send-on-behalf accepts either recipient type. The OR is built first so it is
					// ANDed onto the rest as one unit.
					Criteria crit = new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),"MailUniversalSecurityGroup",0);
					crit = crit.or(new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),"MailUniversalDistributionGroup",0));
					
					if(criteria == null)
					{
						criteria = crit;
					}
					else
					{
						criteria = criteria.and(crit);
					}
				}
				if(exch_id_crit)
				{					
					if(criteria == null)
					{
						// A not-equal test against null keeps only groups that have an IDENTITY
						// value.
						criteria = new Criteria(Column.getColumn("O365Groups", "IDENTITY"),null,1);
					}
					else
					{
						criteria = criteria.and( new Criteria(Column.getColumn("O365Groups", "IDENTITY"),null,1));
					}
				}
				
			}
			// A filter value that is not in filterMap adds no type filter. It still seeds criteria
			// when criteria was null.
			if(popupreqparams.getFilterValue() != null){
				if(criteria == null)
				{
					// Seed criterion so that .and can be called below. It only drops rows whose
					// GROUP_TYPE equals the empty string.
					criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"",1);
				}
				Map<String,String> filterMap = new HashMap<String,String>();
				filterMap.put("security", "Security");
				filterMap.put("distribution", "DistributionList");
				filterMap.put("mailEnabledSecurity", "MailEnabledSecurity");
				filterMap.put("unifiedGroup","Microsoft 365 Group");
				String filterValue = popupreqparams.getFilterValue();
				// For example, "distribution" maps to the condition GROUP_TYPE =
				// "DistributionList".
				if(filterMap.containsKey(filterValue)){
					// Unified groups are stored under two type spellings, so both are accepted.
					if(filterValue.equalsIgnoreCase("unifiedGroup")){
						Criteria unCrit = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Microsoft 365 Group",0);
						unCrit = unCrit.or(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"UnifiedGroup",0));
						criteria = criteria.and(unCrit);
					}else{
						criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),filterMap.get(filterValue),0));
					}
				}
			}
			ADMPAuthObject authObject = popupreqparams.getAuthObject();
			String WaadTenantId = O365MgmtHandler.getWaadTenantId(waadDomainId);
			// With an empty tenant id, neither the delegated-domain filter nor the OU restriction
			// is applied.
			if(WaadTenantId.length() > 0) 
			{
				ArrayList delegatedO365Domains = authObject.getDelegatedIamAppDomains(WaadTenantId,new int[] {3});
				Criteria delegatedDomCri = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId, "group", "O365Groups");
				if(delegatedDomCri!=null)
				{
					if(criteria==null)
					{
						criteria=delegatedDomCri;
					}else
					{
						criteria=criteria.and(delegatedDomCri);
					}
				}
				
				boolean applyOURestrict = authObject.getApplyOURestriction(waadDomainId,"group");
				if(applyOURestrict){
					// The OU restriction is not put into the Criteria. It travels on
					// popupreqparams, which is passed to both handler calls below.
					ArrayList listOfOu = O365DelegationUtil.getAuthorizedOUList( authObject, WaadTenantId );
					popupreqparams.setApplyOURestriction(true);
					popupreqparams.setAuthOUList(listOfOu);
				}

			}
			// Dynamic distribution groups are left out unless requireDDG is true.
			if( !req_dis_group )
			{
				Criteria ddgCrit = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"DynamicDistributionGroup",1);
				criteria = (criteria == null) ? ddgCrit : criteria.and(ddgCrit);
			}
			// requireUnifiedGroup defaults to true, so unified groups are removed only on an
			// explicit false.
			if( !req_unified_group )
			{
				Criteria unCrit = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"Microsoft 365 Group",1);
				// Either unified-group spelling is excluded; the two not-equal checks are ANDed, so
				// a row whose type matches either spelling is removed.
				unCrit = unCrit.and(new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"),"UnifiedGroup",1));
				criteria = (criteria == null) ? unCrit : criteria.and(unCrit);
			}
			// The count uses the same criteria and arguments as the page query, so the total
			// matches the paging.
			int queryCount = O365GroupHandler.getGroupsCount(criteria,loginID,popupreqparams,waadDomainId,objectClass,recipient_type);
			
			// Fetches only the rows from getStartingIndex, limited to getRange.
			DataObject dataobj = O365GroupHandler.getGroups(criteria,popupreqparams.getStartingIndex(), popupreqparams.getRange(),loginID,waadDomainId,objectClass,recipient_type,popupreqparams);
			tableDataModel.setTableDataWithDO(dataobj,"O365Groups");
			tableDataModel.setTotalResultCount(queryCount);
			tableDataModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}finally{
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams reqParams,
			DataModel dataModel) {
	}
	/**
	 * Builds a wildcard search over every view column. For example, with text "sales" and two
	 * columns, it gives col1 like "*sales*" OR col2 like "*sales*".
	 */
	protected Criteria getCriteria( ArrayList column){
		Criteria crit = null;
		try{
			// Without the SEARCH menu item the search text is ignored and null is returned.
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
				Criteria searchCriteria = null;

				String searchString = popupReqParams.getSearchTxt();

				if (!(searchString == null || searchString.equals("")))
				{
					// Backslashes are doubled first and the database wildcards are escaped next,
					// so the user's characters match literally. Only the added "*" wrappers act as
					// wildcards.
					searchString = searchString.replaceAll("\\\\", "\\\\\\\\");
					searchString = DBUtil.escapeDBWildChars(searchString);
					searchString = "*" + searchString + "*";
					for (int i = 0; i < column.size(); i++) {
						HashMap map = (HashMap) column.get(i);
						if (searchCriteria == null) {
							searchCriteria = new Criteria(Column
									.getColumn((String) map.get("TABLE_NAME"),
											(String) map.get("COLUMN_NAME")),
											searchString, 2);
						} else {
							searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(
									(String) map.get("TABLE_NAME"), (String) map.get("COLUMN_NAME")),
									searchString, 2));
						}
					}
					// crit is still null at this point, so the result is just the OR of the column
					// matches.
					if (crit == null) {
						crit = searchCriteria;
					} else {
						crit = crit.and(searchCriteria);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
	}

}
