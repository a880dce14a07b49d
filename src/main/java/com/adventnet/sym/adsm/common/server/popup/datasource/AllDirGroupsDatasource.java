/*
 * Fills a popup table of directory groups that can merge on-premises Active Directory groups and
 * Microsoft 365 groups, limited to what the logged-in login may see. fillTableDataModel resolves
 * the domain and decides whether the M365 side applies, then picks view columns by the filter
 * value. It then calls getAllDirGroupsCount for the total and getAllDirGroups for one page of
 * rows. Both build their queries from getCriteriaForADGroups and getCriteriaForM365Groups, so
 * search text and delegation limits shape the count and the page alike. An empty filter value
 * selects both sources, "AD" only AD and "M365" only M365.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AllDirGroupsDatasource implements FillDataModel {


	/**
	 * Set from the request in init; fillTableDataModel relies on init having run before it reads
	 * pdmObject or the popupReqParams field.
	 */
	protected Long pdmId;
	protected PopupDataModel pdmObject;
	protected PopupReqParams popupReqParams;
	protected Boolean isExcludeChildOu = false;

	public AllDirGroupsDatasource() {
		// Placeholder values until init replaces them from the request.
		pdmId =1L;
		pdmObject  = null;
		popupReqParams = null;
	}

	/**
	 * Looks up the popup selection by popup id and login id and takes its entry for the request's
	 * PDM id; that entry supplies the module name and the single-or-multiple setting used later.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		pdmId =  popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

		try{	

			PopupTableDataModel popupTableModel = (PopupTableDataModel) idataModel;

			// Must run before pdmObject and the popupReqParams field are read below.
			this.init(popupreqparams);
			Long loginId = popupreqparams.getLoginId();
			// The request carries a naming context, which the cache maps to a domain name; that
			// name is then used to look up the linked M365 account properties.
			String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(popupreqparams.getDomainName());
			Long waadDomainId = (Long)DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
			
			// For any login other than the admin, the M365 side is kept only if one authorized
			// account has iamAppId 3 with isWaadAccountSelected true. Otherwise waadDomainId
			// becomes null, which makes both the count and the list skip M365 groups. The admin
			// keeps whatever the domain's account properties give.
			if(waadDomainId != null && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				// get the office 365 account authorized
				Hashtable iamAccountVsDetails = popupreqparams.getAuthObject().getAuthorizedIamAppAccountDetails();
				Enumeration e = iamAccountVsDetails.keys();
				boolean isO365AccountDelegated = false;
				while(e.hasMoreElements()) {
					String iamAppAccount = (String) e.nextElement();
					Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
					int iamAppId = (Integer) iamAccountDetails.get("iamAppId");
					if( iamAppId == 3 && (Boolean)iamAccountDetails.get("isWaadAccountSelected")){
						isO365AccountDelegated = true;
						break;
					}
				}
				if(!isO365AccountDelegated){
					waadDomainId = null;
				}
			}
			
			// The view id is looked up with the admin login id, while both column lists are then
			// taken for the current login.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumn = ColumnConfiguration.getViewColumnList(cvId, loginId);
			String filterValue = popupReqParams.getFilterValue();
			ArrayList newViewColumn = new ArrayList();
			for (int k = 0; k < viewColumn.size(); k++) {
				HashMap map = (HashMap) viewColumn.get(k);
				String columnName = (String)map.get("COLUMN_NAME");
				// Marks the application column with the row key that holds its icon class;
				// getAllDirGroups fills IMG_CLASS only when no filter is set.
				if(columnName.equalsIgnoreCase("IAM_APPLICATION")){
					map.put("imgClassName","IMG_CLASS");
				}
				Integer columnId = (Integer)map.get("COLUMN_ID");
				// hide the columns that do not apply to the selected directory filter
				if(filterValue.isEmpty()){
					if(!columnId.equals(15)&& !columnId.equals(1088)){
					 newViewColumn.add(map);
					}
				}else if(filterValue.equalsIgnoreCase("AD")){
					if(!columnId.equals(1087) && !columnId.equals(1088)){
						newViewColumn.add(map);
					}
				}else if(filterValue.equalsIgnoreCase("M365")){
					if(!columnId.equals(1087) && !columnId.equals(15)){
						newViewColumn.add(map);
					}
				}

			}
			popupTableModel.setColumnList(newViewColumn);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId, loginId); 
			popupTableModel.setTotalColumns(totalColumn);
			// Scans every configured column for the flags marking which column identifies a row
			// and which one names it; both flags are unboxed from Boolean values.
			for(int k=0;k<totalColumn.size();k++){
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			// The count covers all matching rows while the table data holds only the requested
			// page, so the popup can page through the total.
			popupTableModel.setTotalResultCount(getAllDirGroupsCount(domainName,waadDomainId,popupReqParams));
			popupTableModel.setTableData(getAllDirGroups(domainName,waadDomainId,popupReqParams));
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		}catch(Exception  e){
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
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idataModel) {
	}

	/**
	 * Counts AD groups when the filter is empty or "AD" and adds M365 groups when waadDomainId is
	 * set and the filter is empty or "M365". For example, 40 AD groups and 25 M365 groups give 65
	 * with no filter and 40 with "AD". If a query throws, the count reached so far is returned.
	 */
	public static Integer getAllDirGroupsCount(String domainName,Long waadDomainId,PopupReqParams popupReqParams){


		Integer count =0;

		try{
			String filterValue = popupReqParams.getFilterValue();
			
			if(filterValue.isEmpty() || filterValue.equalsIgnoreCase("AD")){
				SelectQuery adGrpsQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
				adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID").count());
				adGrpsQuery.setCriteria(getCriteriaForADGroups(domainName,popupReqParams) );
				
				count = DBUtil.getCount(adGrpsQuery);
				
			}
			if(waadDomainId != null &&(filterValue.isEmpty() || filterValue.equalsIgnoreCase("M365"))){
				SelectQuery m365GrpsQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID").count());
				// The count query itself is passed in, so the M365 OU restriction can be attached
				// to it as well.
				m365GrpsQuery.setCriteria(getCriteriaForM365Groups(m365GrpsQuery, waadDomainId,popupReqParams));
				count +=DBUtil.getCount(m365GrpsQuery);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return count; 
	}


	/**
	 * Builds the AD query first but uses it only when the filter is empty or "AD"; with no filter
	 * and M365 enabled it is replaced by a union of both sources. Each row becomes a map with
	 * NAME, GROUP_TYPE and OBJECT_ID plus keys that depend on the filter. The DataSet and
	 * connection are closed in finally, and rows read before a failure are still returned.
	 */
	public static List getAllDirGroups(String domainName,Long waadDomainId,PopupReqParams popupReqParams){

		DataSet dataSet = null;
		Connection connection = null;
		java.util.List<HashMap> data=new ArrayList<HashMap>();
		AdventNetResourceBundle rb = popupReqParams.getRb();

		try{
			String filterValue = popupReqParams.getFilterValue();
			Query unionQuery = null;
			SelectQuery adGrpsQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_TYPE"));
			adGrpsQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OU_NAME"));
			adGrpsQuery.setCriteria(getCriteriaForADGroups(domainName,popupReqParams) );
			if(filterValue.isEmpty() || filterValue.equalsIgnoreCase("AD")){
				unionQuery = adGrpsQuery;
				unionQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), true));
			}
			if(waadDomainId != null && (filterValue.isEmpty() || filterValue.equalsIgnoreCase("M365"))){
				SelectQuery m365GrpsQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
				// The aliases give the M365 columns the names used by the AD select columns, so
				// the row loop reads GROUP_NAME, GROUP_TYPE and OBJECT_GUID whichever query
				// produced the row.
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID","OBJECT_GUID"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups","DISPLAY_NAME","GROUP_NAME"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_TYPE","GROUP_TYPE"));
				m365GrpsQuery.addSelectColumn(Column.getColumn("O365Groups", "EMAIL_ADDRESS","EMAIL_ADDRESS"));
				m365GrpsQuery.setCriteria(getCriteriaForM365Groups(m365GrpsQuery, waadDomainId,popupReqParams));
				if(filterValue.isEmpty()) {
					// With no filter both sources are merged into one query sorted by group name
					// ascending, so a single page can mix AD and M365 groups.
					unionQuery = new UnionQueryImpl((Query)adGrpsQuery ,(Query)m365GrpsQuery,true );
					unionQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), true));
				}else if( filterValue.equalsIgnoreCase("M365")) {
					unionQuery = m365GrpsQuery;
					// The M365-only query sorts on its own display name column.
					unionQuery.addSortColumn(new SortColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"), true));
				}
				
			}
			// Paging happens in the database: the range starts at the request's starting index and
			// spans the request's range value.
			unionQuery.setRange(new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));	 
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(unionQuery , connection);
		
			while (dataSet.next()) {
					HashMap<String,String> hash=new HashMap<String,String>();
					hash.put("NAME", (String) dataSet.getAsString("GROUP_NAME"));
					hash.put("GROUP_TYPE", (String) dataSet.getAsString("GROUP_TYPE"));
					if(filterValue.isEmpty()){
						// AD object GUIDs are enclosed in braces, M365 group ids are not
						hash.put("IAM_APPLICATION", dataSet.getAsString("OBJECT_GUID").startsWith("{")? rb.getString("admp.mgmt.fc_layout.common.active_directory") : rb.getString("client.admin.AdminController.office_365") );
						hash.put("IMG_CLASS",dataSet.getAsString("OBJECT_GUID").startsWith("{")? "icn-active-directory-blue" : "icn-microsoft365-blue");
					}else if (filterValue.equalsIgnoreCase("AD")) {
						// Extra columns are read only for a single-source filter, where the fourth
						// select column has one meaning: OU name for AD, email address for M365.
						hash.put("OU_NAME", (String) dataSet.getAsString("OU_NAME"));
					}else if(filterValue.equalsIgnoreCase("M365")){
						hash.put("EMAIL", (String) dataSet.getAsString("EMAIL_ADDRESS"));
					}
					hash.put("OBJECT_ID", (String) dataSet.getAsString("OBJECT_GUID"));
					data.add(hash);
				}		
		 }catch(Exception e){
		
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return data;
	}

	/**
	 * Limits AD groups to the given domain and to IS_DELETED equal to 1, adds a search over group
	 * name, type and OU name when search text is given, and for non-admin logins adds an OU limit.
	 */
	public static Criteria getCriteriaForADGroups(String domainName,PopupReqParams popupReqParams){
		// domain
		String searchText = popupReqParams.getSearchTxt();
		Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"),Integer.valueOf(1),QueryConstants.EQUAL));	
		
		String[] searchColumns = new String[]{"GROUP_NAME","GROUP_TYPE","OU_NAME"};
		if(searchText != null && !searchText.equals("")){
			// The regex matches one backslash and the replacement writes two, so "a\b" becomes
			// "a\\b"; database wildcards are then escaped and the text wrapped in asterisks to
			// match anywhere in the value.
			searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
			searchText = DBUtil.escapeDBWildChars(searchText);
			searchText = "*"+searchText+"*";
		}else{
			searchText = "";
		}
			
		if(!searchText.isEmpty()){

			String[] escapeChars = {"\\"};
			Criteria searchCriteria = null;
			// The first term is ANDed onto the base criteria and the rest ORed on; the result is
			// ANDed onto the base again, so a row always has to pass the domain and deletion
			// checks and match at least one search column.
			for(int i=0;i<searchColumns.length;i++){
				if(i==0) {
					searchCriteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails",searchColumns[i]),CommonUtil.escapeString(searchText,escapeChars), QueryConstants.LIKE));
				}else{
					searchCriteria =  searchCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails",searchColumns[i]), CommonUtil.escapeString(searchText,escapeChars),QueryConstants.LIKE));
				}
			}
			criteria = criteria.and(searchCriteria);
		}	
		
		if(!popupReqParams.getLoginId().equals(CommonUtil.ADMIN_LOGIN_ID)){

			Criteria ouCrit = null;
			// When the OU_BASED_DELEGATION system parameter is true, the OUs come from the
			// delegation for this role action, including excluded OUs; otherwise from the login's
			// OU settings. A null result adds no limit.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
				HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMGroupGeneralDetails",ouAndExcludeMap);
			}else {
				ouCrit =HelpdeskUtil.getOUCriteria(popupReqParams.getLoginId(),domainName);
			}

			if(ouCrit != null){
				criteria = criteria.and(ouCrit);
			}
		}

		return criteria;
	}

	/**
	 * Keeps groups with IS_DELETED false that belong to the account mapped from waadDomainId and
	 * to the domains delegated to the login for app id 3. Search text is matched against display
	 * name, type and email, and the ALL_GROUPS report's generation criteria are added when one is
	 * returned. OU limits go onto the passed query, not into the returned criteria. If a step
	 * throws, the criteria built up to that step is returned.
	 */
	public static Criteria getCriteriaForM365Groups(SelectQuery m365GrpsQuery,Long waadDomainId,PopupReqParams popupReqParams){
	Criteria criteria= new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), false,QueryConstants.EQUAL);
	try{
		Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
		String waadTenantId = O365MgmtHandler.getWaadTenantId(waadDomainId);
		criteria = criteria.and(Column.getColumn("O365Groups", "GROUP_ID"),"",QueryConstants.NOT_EQUAL);
		Criteria domainCrit = new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL);
		criteria = criteria.and(domainCrit);
		ArrayList delegatedO365Domains = popupReqParams.getAuthObject().getDelegatedIamAppDomains(waadTenantId, new int [] {3});
		criteria = criteria.and(O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains,waadDomainId,"group","O365Groups"));
		
		String[] searchColumns = new String[]{"DISPLAY_NAME","GROUP_TYPE","EMAIL_ADDRESS"};
		String searchText = popupReqParams.getSearchTxt();
		if(searchText != null && !searchText.equals("")){
			// Same escaping as the AD search: each backslash doubled, wildcards escaped, then
			// wrapped in asterisks.
			searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
			searchText = DBUtil.escapeDBWildChars(searchText);
			searchText = "*"+searchText+"*";
		}else{
			searchText = "";
		}
			
		if(!searchText.isEmpty()){

			String[] escapeChars = {"\\"};
			Criteria searchCriteria = null;
			for(int i=0;i<searchColumns.length;i++){
				if(i==0) {
					// Unlike the AD version, the first term stands alone; the whole OR group is
					// ANDed onto the base criteria below.
					searchCriteria = new Criteria(Column.getColumn("O365Groups",searchColumns[i]),CommonUtil.escapeString(searchText,escapeChars), QueryConstants.LIKE);
				}else{
					searchCriteria =  searchCriteria.or(new Criteria(Column.getColumn("O365Groups",searchColumns[i]), CommonUtil.escapeString(searchText,escapeChars),QueryConstants.LIKE));
				}
			}
			criteria = criteria.and(searchCriteria);
		}
		
		ADMPAuthObject authObject = popupReqParams.getAuthObject();
		// Whether OU limits apply is decided per tenant for groups; when they do, the authorized
		// OU list is applied to m365GrpsQuery itself, which is why callers pass their query in.
		boolean applyOURestriction = authObject.getApplyOURestriction(waadTenantId,"group");
		if(applyOURestriction){
			ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject,waadTenantId);
			O365DelegationUtil.addOURestrictionToQuery(authOUList,null, null,false, waadDomainId, m365GrpsQuery,"group","O365Groups");
		}
		
		Long reportId = ReportHandler.getReportId("ALL_GROUPS");
		Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);
		// A null result means no report generation filter is added.
		if(reportGenIdCriteria != null)
			criteria = criteria.and(reportGenIdCriteria);
	}catch(Exception e){
		e.printStackTrace();
	}

	return criteria;
	}
	
}
