package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class HDTReportListener 
{
	private static String productHome = null;
	private static String basepath = null;

	private ArrayList<String> delegatedDomain = new ArrayList<String>();
	
	private ArrayList<String> nonADIAMAppDomains = new ArrayList<String>();//all non ad domains combined in a single arraylist
		
	private static final int[] iamAppIdArray = {1, 3, 2};
	
	private int exportCount = 0;
	
	AdventNetResourceBundle rb = null;
	
	public void setReportRows(HttpServletRequest request, ArrayList attributeList, boolean isReportResult, boolean isExport ) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject jsonObject = new JSONObject();
			String params = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(params);
			ArrayList<String> tableNames = new ArrayList<String>();
			delegatedDomain.clear();
			nonADIAMAppDomains.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
			nonADIAMAppDomains.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
			Criteria filterCriteria = getReportResultFilterCriteria(jsonObj,tableNames,"User");
			Criteria searchCriteria=null;			
			
			Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			
			// The search string is reset on every request, so a search from an earlier page does
			// not carry over.
			request.setAttribute("searchString","");
			
			if(jsonObj.has("search") && ((Boolean)jsonObj.get("search"))) {
				searchCriteria = getColumnSearchCriteria(request,jsonObj,attributeList);
			}
			// The technician criteria, filter and search are ANDed. Any of them may be null, and a
			// null part is simply dropped. If all are null, the query runs without a criteria.
			Criteria crit = TechnicianHandler.getTechnicianSearchCriteria("HelpDeskUser", null, null);
			if(crit == null) {
				crit = filterCriteria;
			} 
			else if( filterCriteria != null){
				crit = crit.and(filterCriteria);
			}
			
			// The admin login gets no domain restriction. Other logins are limited to their own AD
			// domains and their delegated accounts for app ids 3 and 2.
			if(!(sessionLoginId.equals(CommonUtil.ADMIN_LOGIN_ID)) && delegatedDomain.isEmpty()) {
				delegatedDomain.addAll(HDTDomainHandler.getDomainNamesList(sessionLoginId));
				delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(3,DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));    //No I18N
				delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(2,DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));    //No I18N
			}
							
			if(crit == null) {
				crit = searchCriteria;
			} 
			else if(searchCriteria != null){
				crit = crit.and(searchCriteria);
			}
			
			String baseTableName = "AaaLogin";
			SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", crit);    //No I18N
			query.addSelectColumn(Column.getColumn( "AaaLogin", "*"));    //No I18N
			query.addSelectColumn(Column.getColumn( "AaaUser","USER_ID","USERID"));    //No I18N
			query.addSelectColumn(Column.getColumn( "AaaUser","FULL_NAME"));    //No I18N
			query.addSortColumn(new SortColumn(new Column( "AaaLogin", "NAME" ), true));    //No I18N
			
			Integer startIndex = 1; 
			Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId); // No I18N
			// When present, the client's paging values replace the 1-based start and the stored
			// default range.
			if( jsonObj.has("pageNavigation") ) {    //No I18N
				JSONObject pageNavigate = (JSONObject)jsonObj.get("pageNavigation");    //No I18N
				startIndex= (Integer)pageNavigate.get("startIndex");    //No I18N
				range= (Integer)pageNavigate.get("range");    //No I18N
				Boolean isNavigate = (Boolean)pageNavigate.get("isNavigate");    //No I18N
				// Only a request with isNavigate explicitly false stores the given range as the
				// user's default. Page moves keep the stored default.
				if(isNavigate != null) {
					if(isNavigate == false) {
						NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId); // No I18N
					}
				}
			}
			int keySize = 0;
			int count =0;
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			TechnicianDataHandler.getDirectUsers();
			
			if(!dataObj.isEmpty()){
				Iterator ite = dataObj.getRows(baseTableName);
				ArrayList keys=new ArrayList();
				
				while(ite.hasNext()) {
					
					Row r = (Row)ite.next();
					Long loginId = (Long)r.get("LOGIN_ID");
					
					int totalDomainCount = 0;
					
					Hashtable iamAppIdVsDomains = new Hashtable();
					
					// Domains are looked up once per app id in iamAppIdArray. Their sizes are
					// summed to decide whether the technician has any delegation.
					for (int iamAppId : iamAppIdArray) {
						ArrayList<String> domains = getDelegatedDomainsForTechnician(loginId, false, iamAppId);
						iamAppIdVsDomains.put(iamAppId, domains);
						totalDomainCount+=domains.size();
					}
					
					// The placeholder always goes under app id 1.
					if(totalDomainCount==0) {
						ArrayList domains=new ArrayList();
						domains.add("-");
						iamAppIdVsDomains.put(1, domains);
					}
					
						// A login can come back on several rows, so only its first row is used.
						// keys also gives each kept login its position for paging.
						if(!keys.contains(loginId)) {
							// Logins with no delegated domain in any of the three apps are left
							// out of the output and the count, so the "-" placeholder never
							// reaches them.
							if(totalDomainCount==0) {
								continue;
							}
							keys.add(loginId);
							// Paging is 1-based and inclusive. startIndex 1 with range 25 keeps
							// rows 1 to 25. Export ignores paging and keeps every row.
							if( isExport || (keys.size() >= startIndex && keys.size() <= (startIndex + range - 1)) ) {
								JSONObject json = new JSONObject();
								
								String domName = (String)r.get("DOMAINNAME");
								// The built-in authentication domain is shown under its localized
								// label rather than its stored name.
								if(domName.equalsIgnoreCase("ADManager Plus Authentication")) {
									domName=rb.getString("admp.deleg.hdt_deleg.view_hdt.text.built_in_technician");
								}

								json.put("DOMAINNAME",domName);    //No I18N
								
								// Picks the AaaUser row of this login's USER_ID from the same
								// fetched result, so no extra query is run.
								Row r1 = dataObj.getRow("AaaUser" , new Criteria(Column.getColumn( "AaaUser","USER_ID"), (Long)r.get("USER_ID"), 0));    //No I18N
								String fullName=rb.getString((String)r1.get("FULL_NAME"))+" ("+ domName+")";
								json.put(Integer.toString(19006),fullName);
								json.putOpt(Integer.toString(19008),iamAppIdVsDomains);
								jsonObject.put("User_"+loginId.toString(),json);
							}

							// count includes rows outside the current page, so it holds the total
							// that paging works against.
							count++;
						}
				}
				keySize = keys.size();
				
			}
			
			// Group-based technicians come from a second query. Its rows are appended to the same
			// result object, keyed "Group_" plus the group id.
			query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
			query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"), new String[] { "OBJECT_GUID" },new String[] { "OBJECT_GUID" }, 1));
			query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADMPGroupsRoleMapping"), new String[] { "GROUP_ID" },new String[] { "GROUP_ID" }, 1));
			query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
			
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
			
			Criteria admpGroupCrit=null;
			
			if( jsonObj.has("search") && ((Boolean)jsonObj.get("search"))) {//NO I18N
					admpGroupCrit =  getColumnSearchCriteriaForGroup(request,jsonObj,attributeList);
			}
			
			// The report filter always applies to groups. The column search is ANDed in only when
			// the request asks for a search.
			if(admpGroupCrit != null) {
				admpGroupCrit = admpGroupCrit.and(getReportResultFilterCriteria(jsonObj,new ArrayList<String>(),"Group"));
			}
			else {
				admpGroupCrit = getReportResultFilterCriteria(jsonObj,new ArrayList<String>(),"Group");
			}
			
			if(admpGroupCrit != null) {
				query.setCriteria(admpGroupCrit);
			}
			
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
			if(!dataObject.isEmpty()){
				Iterator ite = dataObject.getRows("ADMPGroupBasedHDT");
				ArrayList keys=new ArrayList();
				while(ite.hasNext()) {
					
					Row r = (Row)ite.next();
					Long groupId = (Long)r.get("GROUP_ID");
					
					int totalDomainCount = 0;
					
					Hashtable iamAppIdVsDomains = new Hashtable();
					
					for (int iamAppId : iamAppIdArray) {
						ArrayList<String> domains = getDelegatedDomainsForADMPGroup(groupId, iamAppId);
						iamAppIdVsDomains.put(iamAppId, domains);
						totalDomainCount+=domains.size();
					}
					
					if(totalDomainCount==0) {
						ArrayList domains=new ArrayList();
						domains.add("-");
						iamAppIdVsDomains.put(1, domains);
					}
					
						// Same rules as the technician loop: keep the first row per group, skip
						// groups without domains, and count every kept group.
						if(!keys.contains(groupId)) {
							if(totalDomainCount==0) {
								continue;
							}
							keys.add(groupId);
							// group rows are paged after the technician rows
							if( isExport || (keys.size()+keySize >= startIndex && (keys.size()+keySize) <= (startIndex + range - 1)) ){
								JSONObject json = new JSONObject();
								
								String domName = (String)r.get("DOMAIN_NAME");
								json.put("DOMAIN_NAME",domName);    //No I18N
								Row r1 = dataObject.getRow("ADSMGroupGeneralDetails" , new Criteria(Column.getColumn( "ADSMGroupGeneralDetails","OBJECT_GUID"), (String)r.get("OBJECT_GUID"), 0));    //No I18N
								String fullName=rb.getString((String)r1.get("GROUP_NAME"))+" ("+ domName+")";
								json.put(Integer.toString(19006),fullName);
								json.putOpt(Integer.toString(19008),iamAppIdVsDomains);
								jsonObject.put("Group_"+groupId.toString(),json);
							}
							count++;
						}
				}
			}
			// getResultRows may change count, so its return value replaces the one built above.
			count = getResultRows(attributeList,jsonObject,rb,isReportResult,count);
			request.setAttribute("resultList", jsonObject);    //No I18N
			request.setAttribute("loginIdList", jsonObject.keys());    //No I18N
			request.setAttribute("count",count);    //No I18N
					
		}
		
		catch(Exception e) {
			e.printStackTrace();
		}
		
	  
	}
	
	/**
	 * Returns the number of AaaLogin rows fetched by the query, or 0 if the fetch fails.
	 */
	public int getCount(SelectQuery query) {	
		int count = 0;		
		try {			
			DataObject dataObject  = CommonUtil.getPersistence(new boolean[0]).get(query);
			count = dataObject.size("AaaLogin");
			
		} 
		catch(Exception e) {
			e.printStackTrace();    //No I18N
		}
		return count;
	}
		
}
