/*
 * Builds the helpdesk technician delegation report, both as JSON rows for the report view and as
 * Jasper exports. setReportRows and getReportRows read technicians and then group-based
 * technicians. They keep those with a delegated domain after trimming to delegatedDomain, page
 * them, and key each row as User_5 or Group_7; the result-row methods then add one value per
 * attribute id. exportReportForHDTReport flattens rows to one data row per domain, while
 * exportReport prints a summary followed by one detail report per technician, group or role. The
 * rb field is set only by the two export methods, and the private detail helpers read it.
 */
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
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.Arrays;
import java.util.Properties;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianGroupHandler;
import org.apache.struts.validator.DynaValidatorForm;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import java.util.Collections;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import java.util.Vector;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;

/**
 * The list fields, rb and exportCount are instance state that each report build rewrites, so two
 * builds running at once on one instance would share them. productHome and basepath are static, so
 * every export on any instance rewrites them.
 */
public class HDTReportListener 
{
	/**
	 * Set by both export methods from the product.home system property, or from server.home when
	 * that property is absent, before the jrxml paths are built from it.
	 */
	private static String productHome = null;
	/**
	 * Root of the web application folder: productHome followed by webapps and adsm. Each export
	 * appends jasperreports, jrxml and the design file name to it.
	 */
	private static String basepath = null;

	/**
	 * Domain and account names the report is limited to. It is cleared at the start of each row
	 * build. It is then filled from a 19008 filter with match criteria id 28 and, for sessions
	 * other than the admin login, from the session's own delegated domains and IAM app accounts.
	 * While it is empty, the per-technician and per-group domain lists are kept whole.
	 */
	private ArrayList<String> delegatedDomain = new ArrayList<String>();
	
	/**
	 * Configured WAAD and GSuite account names, appended at the start of each row build. The 19008
	 * criteria builders look a filter value up here to decide whether it names an account, which
	 * switches them to the WAAD account mapping tables.
	 */
	private ArrayList<String> nonADIAMAppDomains = new ArrayList<String>();//all non ad domains combined in a single arraylist
		
	/**
	 * Order in which the delegated domain lists are fetched for each row. Id 1 is resolved through
	 * the domain handlers and ids 3 and 2 through the IAM app account lookups. The export labels
	 * rows of 3 and 2 with the o365 and gsuite resource strings.
	 */
	private static final int[] iamAppIdArray = {1, 3, 2};
	
	/**
	 * Number of data rows handed to the last export on this instance, read back through
	 * getExportRowCount.
	 */
	private int exportCount = 0;
	
	/**
	 * Resource bundle stored by the export methods and read by the detail helpers, initColumnList
	 * and updateDataSource. setReportRows and getReportRows use their own local bundle instead.
	 */
	AdventNetResourceBundle rb = null;
	
	/**
	 * Builds report rows whose 19008 entry is a raw Hashtable, the shape that updateDataSource and
	 * exportReportForHDTReport cast back. Technicians are read first and groups after them, both
	 * sharing one page window, and getResultRows then adds the attribute columns. The results are
	 * set on the request as resultList, loginIdList and count. Any exception is printed and
	 * swallowed, so the request may then hold no result attributes at all.
	 */
	public void setReportRows(HttpServletRequest request, ArrayList attributeList, boolean isReportResult, boolean isExport ) {
		try {
			// Local bundle for this request. It shadows the rb field, which may still be unset
			// when the report view calls this method.
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject jsonObject = new JSONObject();
			// The whole report state arrives as one JSON string in the params parameter. A
			// malformed value throws here, and the outer catch then leaves the request without
			// results.
			String params = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(params);
			ArrayList<String> tableNames = new ArrayList<String>();
			// Cleared before the filter criteria are built, because getReportResultFilterCriteria
			// may add the domain of a 19008 filter to this list.
			delegatedDomain.clear();
			// Account names must be loaded before the filter criteria are built, since the 19008
			// branch of getCriteria checks a filter value against them.
			nonADIAMAppDomains.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
			nonADIAMAppDomains.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
			// Filter conditions from inputParams, combined into one criteria for the technician
			// tables. It is null when no filter entry yields a condition.
			Criteria filterCriteria = getReportResultFilterCriteria(jsonObj,tableNames,"User");
			Criteria searchCriteria=null;			
			
			// Login id of the current session. It is compared with equals below, so the session
			// attribute has to be set.
			Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			
			// Reset to empty so the page shows no search text unless getColumnSearchCriteria finds
			// a usable pattern and overwrites it.
			request.setAttribute("searchString","");
			
			// The search flag must be a JSON boolean when present, since it is cast directly.
			if(jsonObj.has("search") && ((Boolean)jsonObj.get("search"))) {
				searchCriteria = getColumnSearchCriteria(request,jsonObj,attributeList);
			}
			// Base criteria for help desk technicians. Each later piece is ANDed onto it, and when
			// one side is null the other is used alone, so the final condition is base AND filter
			// AND search with the null parts dropped.
			Criteria crit = TechnicianHandler.getTechnicianSearchCriteria("HelpDeskUser", null, null);
			if(crit == null) {
				crit = filterCriteria;
			} 
			else if( filterCriteria != null){
				crit = crit.and(filterCriteria);
			}
			
			// A non-admin session is limited to its own delegated AD domains and its app 3 and app
			// 2 accounts only when no 19008 filter has already chosen a domain. For example, a
			// filter on one domain leaves delegatedDomain holding just that name, and the
			// session's own lists are not added.
			if(!(sessionLoginId.equals(CommonUtil.ADMIN_LOGIN_ID)) && delegatedDomain.isEmpty()) {
				delegatedDomain.addAll(HDTDomainHandler.getDomainNamesList(sessionLoginId));
				delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(3,DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));    //No I18N
				delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(2,DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));    //No I18N
			}
							
			// Search is applied last. With no base or filter criteria, the search criteria alone
			// drives the query.
			if(crit == null) {
				crit = searchCriteria;
			} 
			else if(searchCriteria != null){
				crit = crit.and(searchCriteria);
			}
			
			String baseTableName = "AaaLogin";
			// The HelpDeskTechnician personality query supplies the joins. The added columns give
			// the login row, the user id aliased USERID and the full name. Sorting by login NAME
			// fixes the order that page positions follow.
			SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", crit);    //No I18N
			query.addSelectColumn(Column.getColumn( "AaaLogin", "*"));    //No I18N
			query.addSelectColumn(Column.getColumn( "AaaUser","USER_ID","USERID"));    //No I18N
			query.addSelectColumn(Column.getColumn( "AaaUser","FULL_NAME"));    //No I18N
			query.addSortColumn(new SortColumn(new Column( "AaaLogin", "NAME" ), true));    //No I18N
			
			// Page positions are 1-based. The default window starts at the first kept row and
			// spans the range saved for this user under HDTReport.
			Integer startIndex = 1; 
			Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId); // No I18N
			// Explicit paging from the client replaces the defaults. startIndex and range must be
			// JSON integers because of the casts.
			if( jsonObj.has("pageNavigation") ) {    //No I18N
				JSONObject pageNavigate = (JSONObject)jsonObj.get("pageNavigation");    //No I18N
				startIndex= (Integer)pageNavigate.get("startIndex");    //No I18N
				range= (Integer)pageNavigate.get("range");    //No I18N
				Boolean isNavigate = (Boolean)pageNavigate.get("isNavigate");    //No I18N
				if(isNavigate != null) {
					// When the request is not a navigation step, the chosen range is saved as this
					// user's new default.
					if(isNavigate == false) {
						NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId); // No I18N
					}
				}
			}
			// keySize ends as the number of kept technicians over all pages and is used to
			// continue group positions after them. count totals kept technicians and groups,
			// whether or not they fall in the page.
			int keySize = 0;
			int count =0;
			// Reads all matching technicians. Paging happens in the loop below rather than in the
			// query, because rows with no delegated domain must be dropped before positions are
			// counted.
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			TechnicianDataHandler.getDirectUsers();
			
			if(!dataObj.isEmpty()){
				// keys records each login id once, so a login met again in a later row is neither
				// counted nor shown twice.
				Iterator ite = dataObj.getRows(baseTableName);
				ArrayList keys=new ArrayList();
				
				while(ite.hasNext()) {
					
					Row r = (Row)ite.next();
					Long loginId = (Long)r.get("LOGIN_ID");
					
					int totalDomainCount = 0;
					
					Hashtable iamAppIdVsDomains = new Hashtable();
					
					// Collects the delegated domains for each app id with isUserData false, so the
					// result-data delegations are read. Each list comes back already trimmed to
					// delegatedDomain.
					for (int iamAppId : iamAppIdArray) {
						ArrayList<String> domains = getDelegatedDomainsForTechnician(loginId, false, iamAppId);
						// The list is stored under its app id even when empty, so every kept row
						// carries all three app ids.
						iamAppIdVsDomains.put(iamAppId, domains);
						totalDomainCount+=domains.size();
					}
					
					if(totalDomainCount==0) {
						ArrayList domains=new ArrayList();
						domains.add("-");
						iamAppIdVsDomains.put(1, domains);
					}
					
						if(!keys.contains(loginId)) {
							// A technician with no domain under any app is skipped before it is
							// recorded, so it takes no page position and is not counted.
							if(totalDomainCount==0) {
								continue;
							}
							keys.add(loginId);
							// Window check on the 1-based position of this technician among the
							// kept ones. Example: startIndex 11 and range 10 keep positions 11 to
							// 20. An export keeps every row.
							if( isExport || (keys.size() >= startIndex && keys.size() <= (startIndex + range - 1)) ) {
								JSONObject json = new JSONObject();
								
								String domName = (String)r.get("DOMAINNAME");
								// The built-in authentication domain is shown with a localized
								// label, which also appears in the full name suffix.
								if(domName.equalsIgnoreCase("ADManager Plus Authentication")) {
									domName=rb.getString("admp.deleg.hdt_deleg.view_hdt.text.built_in_technician");
								}

								json.put("DOMAINNAME",domName);    //No I18N
								
								// Looks up the AaaUser row of this login inside the same result by
								// USER_ID, so the full name comes from the joined data rather than
								// from a new query.
								Row r1 = dataObj.getRow("AaaUser" , new Criteria(Column.getColumn( "AaaUser","USER_ID"), (Long)r.get("USER_ID"), 0));    //No I18N
								// The display name is the translated full name with the domain in
								// brackets, for example a name followed by (corp.local).
								String fullName=rb.getString((String)r1.get("FULL_NAME"))+" ("+ domName+")";
								// 19006 holds the display name and 19008 the Hashtable from app id
								// to domain list. The raw Hashtable is what the export code casts
								// back.
								json.put(Integer.toString(19006),fullName);
								json.putOpt(Integer.toString(19008),iamAppIdVsDomains);
								// The User_ prefix is how the later attribute passes split ids by
								// object class, so keys must keep the form of type, underscore and
								// id.
								jsonObject.put("User_"+loginId.toString(),json);
							}

							// Counted for every kept technician, inside or outside the window, so
							// count becomes the total that the client pages over.
							count++;
						}
				}
				keySize = keys.size();
				
			}
			
			// Second query: group-based technicians, with the group's general details joined by
			// OBJECT_GUID and its role mappings by GROUP_ID.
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
			
			// Group search matches only the group name. The filter is then rebuilt for groups and
			// ANDed onto it, and either part is used alone when the other is null.
			if( jsonObj.has("search") && ((Boolean)jsonObj.get("search"))) {//NO I18N
					admpGroupCrit =  getColumnSearchCriteriaForGroup(request,jsonObj,attributeList);
			}
			
			if(admpGroupCrit != null) {
				// Building the filter again runs the 19008 handling a second time and may add the
				// same domain to delegatedDomain again. The list is read only through contains, so
				// the repeat leaves the trimming unchanged.
				admpGroupCrit = admpGroupCrit.and(getReportResultFilterCriteria(jsonObj,new ArrayList<String>(),"Group"));
			}
			else {
				admpGroupCrit = getReportResultFilterCriteria(jsonObj,new ArrayList<String>(),"Group");
			}
			
			// With no search and no filter, the query has no criteria and reads every group-based
			// technician.
			if(admpGroupCrit != null) {
				query.setCriteria(admpGroupCrit);
			}
			
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
			if(!dataObject.isEmpty()){
				Iterator ite = dataObject.getRows("ADMPGroupBasedHDT");
				// A separate keys list for groups, whose positions are counted from keySize
				// onward.
				ArrayList keys=new ArrayList();
				while(ite.hasNext()) {
					
					Row r = (Row)ite.next();
					Long groupId = (Long)r.get("GROUP_ID");
					
					int totalDomainCount = 0;
					
					Hashtable iamAppIdVsDomains = new Hashtable();
					
					// Groups go through the same per-app domain collection as technicians, using
					// the group delegation lookups and the same trimming.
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
					
						if(!keys.contains(groupId)) {
							// As for technicians, a group with no domain under any app is skipped
							// before it takes a position or is counted.
							if(totalDomainCount==0) {
								continue;
							}
							keys.add(groupId);
							// group rows are paged after the technician rows
							if( isExport || (keys.size()+keySize >= startIndex && (keys.size()+keySize) <= (startIndex + range - 1)) ){
								JSONObject json = new JSONObject();
								
								// Group rows carry their domain under DOMAIN_NAME, not under
								// DOMAINNAME as technician rows do.
								String domName = (String)r.get("DOMAIN_NAME");
								json.put("DOMAIN_NAME",domName);    //No I18N
								// The group name is taken from the joined general details row with
								// the same OBJECT_GUID.
								Row r1 = dataObject.getRow("ADSMGroupGeneralDetails" , new Criteria(Column.getColumn( "ADSMGroupGeneralDetails","OBJECT_GUID"), (String)r.get("OBJECT_GUID"), 0));    //No I18N
								String fullName=rb.getString((String)r1.get("GROUP_NAME"))+" ("+ domName+")";
								json.put(Integer.toString(19006),fullName);
								// Group rows carry the same 19006 and 19008 entries as technician
								// rows, so the export code treats both alike.
								json.putOpt(Integer.toString(19008),iamAppIdVsDomains);
								jsonObject.put("Group_"+groupId.toString(),json);
							}
							count++;
						}
				}
			}
			// Adds one entry per selected attribute to every row now in jsonObject. Only rows
			// inside the window were added, so the per-attribute lookups cover a single page
			// unless this is an export.
			count = getResultRows(attributeList,jsonObject,rb,isReportResult,count);
			request.setAttribute("resultList", jsonObject);    //No I18N
			// loginIdList is an Iterator over the result keys, so whoever reads it can walk it
			// only once.
			request.setAttribute("loginIdList", jsonObject.keys());    //No I18N
			request.setAttribute("count",count);    //No I18N
					
		}
		
		catch(Exception e) {
			// On any failure the request keeps whatever attributes were already set, which may be
			// none.
			e.printStackTrace();
		}
		
	  
	}
	
	/**
	 * Runs the query and returns the number of AaaLogin rows in its result, or 0 when the query
	 * fails.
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
		

    /**
     * Fills the helpdesk technician report attributes into the "User_<loginId>" entries of jsonObject;
     * entries of other object classes are handed on to getResultRowsForADMPGroup.
     */
    public int getResultRows(ArrayList attributeList,JSONObject jsonObject,AdventNetResourceBundle rb , boolean isReportResult,int count) {
        // Splits the result keys by prefix: User_ ids become loginIds, and any other prefix marks
        // that groups are present. For each selected attribute, one bulk lookup returns a
        // Hashtable keyed by login id, and its values are copied into each User_ row. Groups are
        // handled afterwards with the same attribute list.
        try {
            Boolean isHDTGroupAvailable = false;
            ArrayList<Long> keyList= new ArrayList<>();
            Iterator iterator = jsonObject.keys();
            // Parsed with Boolean.parseBoolean, so any stored value other than true, ignoring
            // case, means OU-based delegation is off.
            Boolean isOUBasedDelegation= Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String[] strArray = key.split("_");
                String objectClass=strArray[0];
                if(objectClass.equalsIgnoreCase("User"))
                {
                    keyList.add(Long.parseLong(strArray[1]));
                }
                else{
                    isHDTGroupAvailable = true;
                }
            }
            // May be empty when the page holds only groups. The lookups then receive an empty
            // array.
            Long[] loginIds=keyList.toArray(new Long[keyList.size()]);
            for(int i=0;i<attributeList.size();i++)
            {
                Properties attributeProp=(Properties)attributeList.get(i);
                Integer attribId=(Integer)attributeProp.get("ATTRIB_ID");
                // Starts empty for every attribute. An id the switch does not handle keeps this
                // empty table, so its rows get empty per-domain tables below.
                Hashtable loginIdVsDomainValues = new Hashtable();

                switch (attribId){
                    case 19007:
                        // Credential settings per domain for each login.
                        loginIdVsDomainValues=HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds);
                        break;
                    case 19009:
                        // Under OU-based delegation the role and OU lookups return the set-style
                        // results; otherwise they return the plain per-domain lists.
                        if(isOUBasedDelegation) {
                            loginIdVsDomainValues = TechnicianHandler.getRoleListSet(loginIds, rb);
                        }
                        else {
                            loginIdVsDomainValues=TechnicianHandler.getRoleListForHDT(loginIds, rb, new ArrayList<>());
                        }
                        break;
                    case 19010:
                        if(isOUBasedDelegation)
                        {
                            loginIdVsDomainValues = HelpdeskUtil.getOUListSet(loginIds, rb);
                        }
                        else{
                            loginIdVsDomainValues=HelpdeskUtil.getOUList(loginIds);
                        }
                        break;
                    case 19011:
                    case 19012:
                    case 19013:
                        // The three action columns share one routine. mgmtVsParentAction maps each
                        // action parent id to the top action it is grouped under, parentIds lists
                        // those parent ids for the query, and parentIdVsName names the top
                        // actions.
                        Hashtable<Long, Long> mgmtVsParentAction = new Hashtable<>();
                        ArrayList parentIds = new ArrayList();
                        Hashtable parentIdVsName = new Hashtable();
                                    Hashtable tempLoginIdVsDomainValues=new Hashtable();
                        if(attribId == 19011){
                            // Management uses the deeper tree walk, while the report and
                            // administration columns use getReportVsParentAction with their tab
                            // id.
                            mgmtVsParentAction= getMgmtVsParentAction(parentIds, parentIdVsName);
                        }
                        else if(attribId == 19012)
                        {
                            mgmtVsParentAction= getReportVsParentAction(parentIds, parentIdVsName , DelegationUtil.REPORT_TAB_ACTION_ID);
                        }
                        else if(attribId == 19013){
                            mgmtVsParentAction= getReportVsParentAction(parentIds, parentIdVsName , DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                        }
                        // One joined read: each login's role mappings, each role's permissions and
                        // each permission's action details. It is limited to these logins, to
                        // user-data mappings and to actions whose parent is in parentIds.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
                        Join join1 = new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 1);
                        Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
                        Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);
                        crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                        crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                        query.addJoin(join1);
                        query.addJoin(join2);
                        query.addSelectColumn(Column.getColumn(null, "*"));
                        query.setCriteria(crit);

                        // Reads through the cached persistence, unlike the group variant.
                        DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
                        if (!dataObject.isEmpty()) {
                            Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
                            while (ite.hasNext()) {
                                Row row = (Row) ite.next();
                                Long loginId = (Long)row.get("LOGIN_ID");
                                String domainName = (String)row.get("ADMP_DOMAIN_NAME");
                                Long roleId = (Long)row.get("ADMP_ROLE_ID");

                                // The permissions of this role are taken from the joined result
                                // already in memory, filtered by role id.
                                Iterator it = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
                                while (it.hasNext())
                                {
                                    Row r = (Row) it.next();
                                    Long actionId = (Long)r.get("ACTION_ID");

                                    Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                    Long parentId = (Long)r1.get("PARENT_ID");
                                    String actionName = rb.getString((String)r1.get("ACTION_NAME"));

                                    // Actions listed in POPUP_REJECT_ACTION_IDS are left out of
                                    // the column.
                                    if(Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                        continue;
                                    }
                                    // Builds a nested map from login id to domain to top action id
                                    // to a running text of action names, each name followed by a
                                    // comma and a space.
                                    if(tempLoginIdVsDomainValues.get(loginId) == null){
                                        tempLoginIdVsDomainValues.put(loginId, new Hashtable());
                                    }
                                    Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
                                    if(domainVsValues.get(domainName) == null)
                                    {
                                        domainVsValues.put(domainName, new Hashtable());
                                    }
                                    Hashtable mgmtVsValue = (Hashtable)domainVsValues.get(domainName);

                                    // Each parent id in the query result came from parentIds, and
                                    // every id added there was also given a top action, so this
                                    // lookup finds one.
                                    Long mgmtId = mgmtVsParentAction.get(parentId);
                                    if(mgmtVsValue.get(mgmtId) == null) {
                                        mgmtVsValue.put(mgmtId, "");
                                    }
                                    // A name is appended only when the text does not already
                                    // contain it. Example: Create, then Modify, then Create again
                                    // under one top action gives "Create, Modify, ".
                                    String value = (String)mgmtVsValue.get(mgmtId);
                                    if(value.equals("")){
                                        value = rb.getString(actionName) + ", ";
                                    }
                                    else if(!value.contains(rb.getString(actionName)))
                                    {
                                        value = value + rb.getString(actionName) + ", ";
                                    }
                                    mgmtVsValue.put(mgmtId, value);
                                }
                            }

                            // Every login on the page gets an entry, empty when it has no matching
                            // actions, so the placement loop below never finds one missing.
                            for(Long loginId : loginIds){
                                Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
                                loginIdVsDomainValues.put(loginId, new Hashtable());
                                Hashtable finalDomainVsValue = (Hashtable)loginIdVsDomainValues.get(loginId);

                                if(domainVsValues != null) {
                                    for (Object domain : domainVsValues.keySet()) {
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domain.toString());
                                        Hashtable finalValue =(Hashtable)finalDomainVsValue.get(domain.toString());
                                        if(finalValue == null){
                                            finalValue = new Hashtable();
                                        }
                                        // Per domain, the result maps each translated top-action
                                        // name to its list of action names.
                                        for (Object key : mgmtVsValue.keySet()) {
                                            String value = (String) mgmtVsValue.get(key);
                                            // drop the trailing ", " separator
                                            finalValue.put(rb.getString((String) parentIdVsName.get(key)), value.substring(0, value.length() - 2));
                                            finalDomainVsValue.put(domain.toString(), finalValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 19014:
                        // The include and exclude lists differ only in the object class and mode
                        // strings passed to the same lookup.
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "group","INCLUDE");
                        break;
                    case 19015:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit","INCLUDE");
                        break;
                    case 19016:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "group","EXCLUDE");
                        break;
                    case 19017:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit","EXCLUDE");
                        break;
                    case 19018:
                        // A login may have no authorized-layout entry. That case is not padded
                        // below and is stored as absent.
                        loginIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayouts(loginIds, rb);
                        break;
                    case 19021:
                        loginIdVsDomainValues=HelpdeskUtil.getLoginIdVsAppendGroups(loginIds);
                        break;
                    case 19022:
                        loginIdVsDomainValues= ADMPGroupDelegationUtil.getUserGroupMapping(loginIds);
                        break;
                    case 19023:
                        // Every technician row shows the localized user object class text.
                        Hashtable objectClassHash = new Hashtable();
                        for (Long loginId : loginIds)
                        {
                            objectClassHash.put(loginId, rb.getString("admp.mgmt.fc_layout_common.text_user"));
                        }
                        loginIdVsDomainValues=objectClassHash;
                        break;
                    case 19024:
                        // File server access is read from the all-servers, file server and DFS
                        // server mapping tables keyed by LOGIN_ID.
                        Hashtable<Long, Properties> fileServerListHash=HelpdeskUtil.getLoginIdVsFileServerList(loginIds,"ADMPUserAllfileserverMap","ADMPUsersFileServerMap","ADMPUsersDFSServerMap","LOGIN_ID");
                        for (Long fsLoginId : fileServerListHash.keySet())
                        {
                            Properties fsProp=fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected=(Boolean)fsProp.get("isAllSelected");
                            // isAllSelected is unboxed, so each returned entry must carry it. When
                            // it is true the row shows the localized all text.
                            if(isAllSelected){
                                loginIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            }
                            else{
                                ArrayList<String> fileServerNameList=(ArrayList)fsProp.get("fileServerNameList");
                                // The name list prints as [fs1, fs2], and cutting the first and
                                // last characters leaves "fs1, fs2". A missing list shows a dash.
                                loginIdVsDomainValues.put(fsLoginId,fileServerNameList != null ? fileServerNameList.toString().substring(1, (fileServerNameList.toString().length()-1)):"-");
                            }
                        }
                        break;
                    case 19025:
                        // The license, WAAD domain, OU restriction and orchestration lookups take
                        // the User object type, so they read technician mappings.
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(loginIds, "User",rb);
                        break;
                    case 19026:
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(loginIds, "User",rb);
                        break;
                    case 19027:
                        loginIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(loginIds, "User");
                        break;
                    case 19099:
                        loginIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplates(loginIds, rb);
                        break;
                }
                // 19006 and 19008 were written while the rows were built, so they are skipped
                // here.
                if (attribId != 19008 && attribId != 19006) {
                    for(Long loginId:loginIds)
                    {
                        // Missing entries get an empty table, except for 19018, 19022 and 19023,
                        // whose values are stored as they come.
                        if(attribId!=19018 && attribId != 19022 && attribId!=19023)
                        {
                            if (loginIdVsDomainValues.get(loginId) == null) {
                                loginIdVsDomainValues.put(loginId, new Hashtable());
                            }
                        }
                        JSONObject json= (JSONObject)jsonObject.get("User_"+loginId.toString());
                        // These four attributes hold one value per row rather than a per-domain
                        // table, so they are stored directly. All other values must be Hashtables,
                        // and putOpt leaves out a null.
                        if(attribId==19022 || attribId==19023 || attribId==19024 || attribId==19099)
                        {
                            json.put(attribId.toString(),loginIdVsDomainValues.get(loginId));
                        }
                        else {
                            Hashtable domainVsDetails = (Hashtable) loginIdVsDomainValues.get(loginId);
                            json.putOpt(attribId.toString(), domainVsDetails);
                        }
                    }
                }
            }
            // Group rows are filled only when at least one key had a prefix other than User.
            if(isHDTGroupAvailable) {
                getResultRowsForADMPGroup(attributeList, jsonObject, rb, isReportResult);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // count is returned as passed in; no step here changes it.
        return count;
    }

    /**
     * Group counterpart of getResultRows. It collects the Group_ ids and fills each group row per
     * attribute with the ADMPGroupDelegationUtil lookups. It differs in that 19022 is always a
     * dash, only 19018 skips padding, and the action query has no user-data condition.
     */
    public void getResultRowsForADMPGroup(final ArrayList attributeList, final JSONObject jsonObject, final AdventNetResourceBundle rb, boolean isReportResult) {
        try {
            // Read again here rather than passed in, with the same parse rules.
            final Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            ArrayList<Long>  keyList = new ArrayList<Long>();  
            Iterator it = jsonObject.keys();
            DataObject dataObject;
            Iterator ite;
            while (it.hasNext()) {
                String key = (String) it.next();
                String[] strArray = key.split("_");
                String objectClass = strArray[0];
                // Only Group keys are taken, since the caller already filled the technician keys.
                if(objectClass.equalsIgnoreCase("Group")){
                    keyList.add(Long.parseLong(strArray[1]));
                }
            }
            Long groupIds[] = keyList.toArray(new Long[keyList.size()]);  
            for (int i = 0; i < attributeList.size(); ++i) {
                final Properties attributeProp = (Properties) attributeList.get(i);
                final String tableName = (String) attributeProp.get("TABLE_NAME");
                final Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
                Hashtable groupIdVsDomainValues = new Hashtable();
                switch (attribId){
                    case 19007 : // Domain Credentials
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsDomainCredentials(groupIds);
                        break;
                    case 19009 : // Restrict to Roles
                        if(isOUBasedDelegation) {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListSetForADMPGroup(groupIds,rb);
                        } else {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListForADMPGroup(groupIds,rb);
                        }
                        break;
                    case 19010 : // Restrict to OUs
                        if(isOUBasedDelegation)
                        {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListSetForADMPGroup(groupIds,rb);
                        } 
                        else
                        {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListForADMPGroup(groupIds);
                        }
                        break;
                    case 19011 :  // Management
                    case 19012 :  // Reports
                    case 19013 :  // Administration
                        // Same action grouping as for technicians, but read through the group role
                        // mapping table.
                        Hashtable<Long,Long> mgmtVsParentAction = new Hashtable<Long,Long>();
                        ArrayList parentIds = new ArrayList();
                        Hashtable parentIdVsName = new Hashtable();
                        Hashtable tempGroupIdVsDomainValues = new Hashtable();
                        if(attribId == 19011){
                            mgmtVsParentAction = getMgmtVsParentAction(parentIds,parentIdVsName);
                        }
                        else if(attribId == 19012){
                            mgmtVsParentAction = getReportVsParentAction(parentIds,parentIdVsName,DelegationUtil.REPORT_TAB_ACTION_ID);
                        }
                        else if(attribId == 19013){
                            mgmtVsParentAction = getReportVsParentAction(parentIds,parentIdVsName, DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                        }
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
                        Join join1 = new Join("ADMPGroupsRoleMapping", "ADMPRolePermissions", new String[] {"ADMP_ROLE_ID"}, new String[] {"ADMP_ROLE_ID"}, 1);
                        Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 1);
                        // Limited to these groups and to actions under parentIds. Unlike the
                        // technician query, no TYPE_OF_DATA condition is applied.
                        Criteria crit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIds, 8);
                        crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                        query.addJoin(join1);
                        query.addJoin(join2);
                        query.addSelectColumn(Column.getColumn((String)null, "*"));
                        query.setCriteria(crit);
                        dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
                        if (!dataObject.isEmpty()) {
                            ite = dataObject.getRows("ADMPGroupsRoleMapping");
                            while (ite.hasNext()) {
                                final Row row = (Row) ite.next();
                                Long groupId = (Long) row.get("GROUP_ID");
                                String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                                Long roleId = (Long) row.get("ADMP_ROLE_ID");
                                Iterator it2 = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
                                while (it2.hasNext()) {
                                    Row r = (Row) it2.next();
                                    Long actionId = (Long) r.get("ACTION_ID");
                                    Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                    Long parentId = (Long) r1.get("PARENT_ID");
                                    String actionName = rb.getString((String) r1.get("ACTION_NAME"));
                                    
                                    // Same aggregation as the technician path, with the rejected
                                    // popup actions left out.
                                    if (!Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                        if (tempGroupIdVsDomainValues.get(groupId) == null) {
                                            tempGroupIdVsDomainValues.put(groupId, new Hashtable());
                                        }
                                        Hashtable domainVsValues = (Hashtable) tempGroupIdVsDomainValues.get(groupId);
                                        if (domainVsValues.get(domainName) == null) {
                                            domainVsValues.put(domainName, new Hashtable());
                                        }
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domainName);
                                        Long mgmtId = mgmtVsParentAction.get(parentId);
                                        if (mgmtVsValue.get(mgmtId) == null) {
                                            mgmtVsValue.put(mgmtId, "");
                                        }
                                        String value = (String) mgmtVsValue.get(mgmtId);
                                        if (value.equals("")) {
                                            value = rb.getString(actionName) + ", ";
                                        }
                                        else if (!value.contains(rb.getString(actionName))) {
                                            value = value + rb.getString(actionName) + ", ";
                                        }
                                        mgmtVsValue.put(mgmtId, value);
                                    }
                                }
                            }
                            // Each group on the page gets an entry, so the placement loop finds
                            // one for every id.
                            for (Long groupId2 : groupIds) {
                                Hashtable domainVsValues2 = (Hashtable) tempGroupIdVsDomainValues.get(groupId2);
                                groupIdVsDomainValues.put(groupId2, new Hashtable());
                                Hashtable finalDomainVsValue = (Hashtable) groupIdVsDomainValues.get(groupId2);
                                if (domainVsValues2 != null) {
                                    for (Object domain2 : domainVsValues2.keySet()) {
                                        Hashtable mgmtVsValue2 = (Hashtable) domainVsValues2.get(domain2.toString());
                                        Hashtable finalValue = (Hashtable) finalDomainVsValue.get(domain2.toString());
                                        if (finalValue == null) {
                                            finalValue = new Hashtable();
                                        }
                                        for (Object key2 : mgmtVsValue2.keySet()) {
                                            final String value2 = (String) mgmtVsValue2.get(key2);
                                            finalValue.put(rb.getString((String) parentIdVsName.get(key2)), value2.substring(0, value2.length() - 2));
                                            finalDomainVsValue.put(domain2.toString(), finalValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 19014 : // Include Group list
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "INCLUDE");
                        break;
                    case 19015 : // Include OU list
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "INCLUDE");
                        break;
                    case 19016 : // Exclude Group List
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "EXCLUDE");
                        break;
                    case 19017 : // Exclude OU List
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "EXCLUDE");
                        break;
                    case 19018 : // Authorized Layouts
                        groupIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(groupIds, rb);
                        break;
                    case 19021: // Append Groups
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsAppendGroups(groupIds);
                        break;
                    case 19023:// Object class
                        Hashtable objectClassHash = new Hashtable();
                        for (Long groupId : groupIds) {
                            objectClassHash.put(groupId, rb.getString("admp.mgmt.fc_layout_common.text_group"));
                        }
                        groupIdVsDomainValues = objectClassHash;
                        break;
                    case 19024: // Manage File Server
                        // Group file server access comes from the group mapping tables keyed by
                        // GROUP_ID. The extra Group argument selects the group form of the lookup.
                        Hashtable<Long,Properties> fileServerListHash = HelpdeskUtil.getLoginIdVsFileServerList(groupIds, "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap", "ADMPGroupDFSServerMap", "GROUP_ID", "Group");
                        for(Long fsLoginId : fileServerListHash.keySet()){
                            Properties fsProp = fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected = (Boolean) fsProp.get("isAllSelected");
                            if(isAllSelected){
                                groupIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            }else{
                                ArrayList<String> fileServerNameList = (ArrayList<String>) fsProp.get("fileServerNameList");
                                // Prints the list without its brackets, as for technicians.
                                groupIdVsDomainValues.put(fsLoginId,fileServerNameList.toString().substring(1,
                                        fileServerNameList.toString().length()-1));
                            }
                        }
                        break;
                    case 19025: // O365 Licenses
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(groupIds, "Group", rb);
                        break;
                    case 19026: // Waad Domains
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(groupIds, "Group", rb);
                        break;
                    case 19027: // Apply OU Restriction
                        groupIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(groupIds, "Group");
                        break;
                    case 19099: // Authorized Orchestration Templates
                        groupIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplatesForGroup(groupIds, rb);
                        break;
                    default:
                        break;
                }
                if (attribId != 19008 && attribId != 19006) {
                    for (Long groupId3 : groupIds) {
                        // Only 19018 keeps a missing entry as null; every other attribute is
                        // padded with an empty table.
                        if (attribId != 19018) {
                            if (groupIdVsDomainValues.get(groupId3) == null) {
                                groupIdVsDomainValues.put(groupId3, new Hashtable());
                            }
                        }
                        // A Group_ row exists for every id here, because the ids were collected
                        // from these same keys.
                        final JSONObject json = (JSONObject) jsonObject.get("Group_" + groupId3.toString());
                        if (attribId == 19022 || attribId == 19023 || attribId == 19024  || attribId == 19099) {
                            // The user-group mapping column is shown as a dash on group rows.
                            if (attribId == 19022) {
                                json.put(attribId.toString(), "-");
                            }
                            else {
                                json.put(attribId.toString(), groupIdVsDomainValues.get(groupId3));
                            }
                        }
                        else {
                            final Hashtable domainVsDetails = (Hashtable) groupIdVsDomainValues.get(groupId3);
                            json.putOpt(attribId.toString(), (Object)domainVsDetails);
                        }
                    }
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the delegated domains of one technician for one app id. Id 1 goes through
     * HDTDomainHandler, ids 3 and 2 through the IAM account lookup with user or result data, and
     * any other id gives an empty list. Names outside a non-empty delegatedDomain are removed, but
     * All Domains is always kept. Example: [a, b, All Domains] with delegatedDomain [b] gives [b,
     * All Domains]. On an exception, the list gathered so far is returned.
     */
    private ArrayList<String> getDelegatedDomainsForTechnician(Long technicianId, Boolean isUserData,int iamAppId) {
        ArrayList<String> domains = new ArrayList<String>();
        try {
            // isUserData is unboxed here, so a null argument throws, and the method then returns
            // the empty list.
            int typeOfData = isUserData ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;
            if(iamAppId == 1){
                domains = HDTDomainHandler.getDomainNamesList(technicianId,isUserData);
            }else if(iamAppId ==3  || iamAppId == 2){
                domains = HelpdeskUtil.getDelegatedIamAppAccounts(iamAppId,typeOfData,technicianId,"User");
            }
            if(!domains.isEmpty() ) {
                // Removals are collected first and applied after the loop, since removing during
                // the for-each would break its iteration.
                ArrayList<String> removeItems = new ArrayList<String>();
                if(!delegatedDomain.isEmpty()) {
                    for(String domain : domains) {
                        if(!delegatedDomain.contains(domain) && !domain.equals("All Domains")) {
                            removeItems.add(domain);
                        }
                    }
                    domains.removeAll(removeItems);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Group version of the domain lookup. App id 1 uses the group-to-domain list, and apps 3 and 2
     * always read result data. Trimming to delegatedDomain follows the same rules as for
     * technicians.
     */
    private ArrayList<String> getDelegatedDomainsForADMPGroup(Long groupId,int iamAppId){
        ArrayList<String> domains =  new ArrayList<String>();
        try {
            if(iamAppId == 1){
                domains = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(groupId);
            }else if(iamAppId ==3  || iamAppId == 2){
                domains = HelpdeskUtil.getDelegatedIamAppAccounts(iamAppId,DelegationUtil.RESULT_DATA,groupId,"Group");
            }
            if(!domains.isEmpty() ) {
                ArrayList<String> removeItems = new ArrayList<String>();
                if(!delegatedDomain.isEmpty()) {
                    for(String domain : domains) {
                        if(!delegatedDomain.contains(domain) && !domain.equals("All Domains")) {
                            removeItems.add(domain);
                        }
                    }
                    domains.removeAll(removeItems);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Builds the grouping used by the report and administration columns. Each child of the tab is
     * a top action whose name goes into parentIdVsName, and its own children become parent ids
     * mapped back to it. Child id 9000 is the exception: it is mapped to itself and used directly
     * as a parent id. For the report tab, the children of OMP_INT_REPORT_ACTION_ID are added too,
     * all grouped under ADMP_O365_REPORT_ACTION_ID.
     */
    private Hashtable<Long,Long> getReportVsParentAction(ArrayList parentIds,Hashtable parentIdVsName, Long tabActionId){
        Hashtable<Long,Long> mgmtVsParentAction = new Hashtable<Long,Long>();
        ArrayList<Hashtable> actionDetail = ADMPActionDetailsHandler.getActionDetails(tabActionId);
        for (int size = 0; size < actionDetail.size(); ++size) {
            final Hashtable hash = actionDetail.get(size);
            final Long actionId = (Long)hash.get("ACTION_ID");
            final String actionName = (String)hash.get("ACTION_NAME");
            parentIdVsName.put(actionId, actionName);
            if (actionId.longValue() == 9000L) {
                mgmtVsParentAction.put(actionId, actionId);
                parentIds.add(actionId);
            }
            else {
                // Each child of the top action becomes a parent id, so an action row whose
                // PARENT_ID is that child is shown under the top action.
                ArrayList firstLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId);
                for (int size2 = 0; size2 < firstLevelDetail.size(); ++size2) {
                    final Hashtable hash2 = (Hashtable)firstLevelDetail.get(size2);
                    final Long actionId2 = (Long)hash2.get("ACTION_ID");
                    ADMPActionDetailsHandler.getActionDetails(actionId2);
                    mgmtVsParentAction.put(actionId2, actionId);
                    parentIds.add(actionId2);
                }
            }
        }
        // Applied only for the report tab; other tab ids skip these extra children.
        if(tabActionId.equals(DelegationUtil.REPORT_TAB_ACTION_ID)) {
            actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.OMP_INT_REPORT_ACTION_ID);
            for (int size = 0; size < actionDetail.size(); ++size) {
                final Hashtable hash = actionDetail.get(size);
                final Long actionId = (Long)hash.get("ACTION_ID");
                final String actionName = (String)hash.get("ACTION_NAME");
                parentIdVsName.put(actionId, actionName);
                parentIds.add(actionId);
                mgmtVsParentAction.put(actionId, DelegationUtil.ADMP_O365_REPORT_ACTION_ID);
            }
        }
        return mgmtVsParentAction;
    }

    /**
     * Management grouping reaches one level deeper than the report tab: tab, top action, child,
     * grandchild. Each grandchild id becomes a parent id mapped to its top action, so for a chain
     * A, B, C under the tab, an action whose PARENT_ID is C is shown under A. The children of
     * OMP_INT_MGMT_ACTION_ID are named too, and their children are grouped under
     * ADMP_O365_MGMT_ACTION_ID.
     */
    private Hashtable<Long,Long> getMgmtVsParentAction(ArrayList parentIds,Hashtable parentIdVsName){
        Hashtable<Long,Long> mgmtVsParentAction = new Hashtable<Long,Long>();
        ArrayList<Hashtable> actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.MANAGEMENT_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); ++size) {
            final Hashtable hash = actionDetail.get(size);
            final Long actionId = (Long)hash.get("ACTION_ID");
            final String actionName = (String)hash.get("ACTION_NAME");
            parentIdVsName.put(actionId, actionName);
            final ArrayList firstLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId);
            for (int size2 = 0; size2 < firstLevelDetail.size(); ++size2) {
                final Hashtable hash2 = (Hashtable)firstLevelDetail.get(size2);
                final Long actionId2 = (Long)hash2.get("ACTION_ID");
                final ArrayList secondLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId2);
                for (int size3 = 0; size3 < secondLevelDetail.size(); ++size3) {
                    final Hashtable hash3 = (Hashtable)secondLevelDetail.get(size3);
                    final Long actionId3 = (Long)hash3.get("ACTION_ID");
                    mgmtVsParentAction.put(actionId3, actionId);
                    parentIds.add(actionId3);
                }
            }
        }
        // The extra management block follows, with one level less of nesting than the tab walk
        // above.
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.OMP_INT_MGMT_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); ++size) {
            final Hashtable hash = actionDetail.get(size);
            final Long actionId = (Long)hash.get("ACTION_ID");
            final String actionName = (String)hash.get("ACTION_NAME");
            parentIdVsName.put(actionId, actionName);
            final ArrayList firstLevelDetail = ADMPActionDetailsHandler.getActionDetails(actionId);
            for (int size2 = 0; size2 < firstLevelDetail.size(); ++size2) {
                final Hashtable hash2 = (Hashtable)firstLevelDetail.get(size2);
                final Long actionId2 = (Long)hash2.get("ACTION_ID");
                parentIds.add(actionId2);
                mgmtVsParentAction.put(actionId2, DelegationUtil.ADMP_O365_MGMT_ACTION_ID);
            }
        }
        return mgmtVsParentAction;
    }

    /**
     * Combines the conditions in inputParams from left to right. The first non-null condition is
     * the start, and each later one is joined by its own processMatchCriteria, or / and ignoring
     * case; any other value drops that condition. Example: P1, then P2 with or, then P3 with and,
     * gives (P1 OR P2) AND P3. An exception stops the loop and returns what was combined so far.
     */
    public Criteria getReportResultFilterCriteria(final JSONObject jsonObj, final ArrayList<String> tableNames, final String objectClass) {
        Criteria crit = null;
        Criteria processCriteria = null;
        try {
            if (jsonObj.has("inputParams")) {
                final JSONArray inputParams = (JSONArray) jsonObj.get("inputParams");
                for (int i = 0; i < inputParams.length(); ++i) {
                    final JSONObject jsonParams = (JSONObject) inputParams.get(i);
                    
                        // A domain filter (19008) with match criteria id 28 and a non-empty value
                        // also limits the domain lists. attribId and matchCriteriaId must be JSON
                        // integers for the casts.
                        if ((int) jsonParams.get("attribId") == 19008 && (int) jsonParams.get("matchCriteriaId") == 28) {
                            final String domain = (String) jsonParams.get("value");
                            if (!domain.equals("")) {
                                this.delegatedDomain.add(jsonParams.get("value").toString());
                            }
                        }
                        // Dispatches on object class, so the same input entry can give a
                        // technician condition or a group condition.
                        processCriteria = this.getCriteria(jsonParams, tableNames, objectClass);
                        if (processCriteria != null) {
                            if (crit == null) {
                                crit = processCriteria;
                            }
                            else if (((String)jsonParams.get("processMatchCriteria")).equalsIgnoreCase("or")) {
                                crit = crit.or(processCriteria);
                            }
                            else if (((String)jsonParams.get("processMatchCriteria")).equalsIgnoreCase("and")) {
                                crit = crit.and(processCriteria);
                            }
                        }
                    
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Chooses the group builder when objectClass equals Group, ignoring case, and the technician
     * builder for anything else.
     */
    public Criteria getCriteria(final JSONObject critJSON, final ArrayList<String> tableNames,final String objectClass) {
        if (objectClass.equalsIgnoreCase("Group")) {
            return this.getCriteriaForADMPGroup(critJSON, tableNames);
        }
        return this.getCriteria(critJSON, tableNames);
    }

	/**
	 * Getting criterias for dynamic reports - custom condition from the view
	 *
	 *
	 * @param critJSON - input criteria json object as shown below
	 * @param tableNames - Table arraylist
	 *
	 * @return Criteria - return condition
	 */
	public Criteria getCriteria(JSONObject critJSON, ArrayList<String> tableNames)
	{
		// Turns one filter entry into a condition. The attribute id is resolved to its table and
		// column through ReportAttributesUtil. The role, domain and OU branches look up the
		// matching login ids first and return a condition on AaaLogin.LOGIN_ID, while location
		// filters the attribute column directly. Ids outside these four, or ids with no attribute
		// row, return null, and the caller leaves that entry out.
		Criteria criteria = null;
		try
		{
			/*
				Input format
					{
						"query": "Show me [Users].[Name] | [contains] [199] | [] ;; ;; and",
						"criteria": {
							"andOrID": "and",
							"value": "199",
							"attribId": "19006",
							"index": "",
							"matchCriteriaId": "1"
						}
					}
			*/
			if(critJSON.get("attribId")!=null && !critJSON.get("attribId").equals("null"))
			{
				// The check on the null text lets the client send an unset attribute as a string.
				// A real id must be a JSON integer.
				Integer attribId = (Integer) critJSON.get("attribId");
				
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				if(row != null)
				{
					String tableName = (String) row.get("TABLE_NAME");
					String attribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
					
					Column column = Column.getColumn(tableName, attribColumnName);
					
					// matchCriteriaId becomes a comparator only for the final condition; the
					// lookups before it use fixed comparators.
					Integer matchCriteriaId = (Integer) critJSON.get("matchCriteriaId");
					
					String value = (String) critJSON.get("value");
					
					if(attribId.equals(19020)) // HDT role
					{
						/*
							To fetch the users tied to the given HDT roles:

							1. Fetch the ADMP_ROLE_ID of the roles whose names are in the comma separated value.

							2. Fetch the LOGIN_ID from 'ADMPUsersRoleMapping' where ADMP_ROLE_ID is in those role ids.

							3. The criteria is formed on AaaLogin.LOGIN_ID with those login ids.
						*/
						if(value!=null && !value.equals("")){
							// Role names arrive comma separated and are matched as a list against
							// the attribute column.
							String[] multiValueArr = value.split(",");

							criteria = new Criteria(column, multiValueArr, 8);
						}
						
						ArrayList<Long> list = new ArrayList<Long>();
						// Reads the role rows for those names. With an empty value, the read runs
						// with a null criteria.
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get list of role_ids
								list.add((Long) r.get("ADMP_ROLE_ID"));
							}
							//Retriving login id
							criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), list.toArray(new Long[list.size()]), 8);
							// The list is reused to collect login ids.
							list.clear();
							
							// Role mappings of technicians that hold any of the found role ids.
							DataObject dataObj1 = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
					
							if(!dataObj1.isEmpty())
							{
								Iterator ite1 = dataObj1.getRows("ADMPUsersRoleMapping");
								while(ite1.hasNext())
								{
									Row r = (Row) ite1.next();
									
									//To get list of login_ids
									list.add((Long) r.get("LOGIN_ID"));
								}
								
								//Criteria to fetch multiple logins 
								criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
							}
						}
					}
					else if(attribId.equals(19008)) // Domain name and Account name 
					{
						/*
							Fetch the users mapped to the given domain or to "All Domains".
							For non AD accounts the WAAD tenant mapping is used instead, matching the given account or "All Accounts".
							The criteria is formed on AaaLogin.LOGIN_ID with the fetched login ids.
						*/						
						String allDomains = "All Domains";
						
						// Example: for corp.local the attribute column must equal corp.local or
						// All Domains. For a configured WAAD or GSuite account, the tenant column
						// of ADMPUsersWAADAccountMapping is used, with All Accounts as the
						// alternative.
						if(value!=null && !value.equals("")){
							if(nonADIAMAppDomains.contains(value)){
								attribColumnName = "WAAD_TENANT_ID";
								tableName = "ADMPUsersWAADAccountMapping";
								column = Column.getColumn(tableName, attribColumnName);
								allDomains = "All Accounts";
							}
							criteria = new Criteria(column, value, 0);
							criteria = criteria.or(new Criteria(column, allDomains, 0));
						}
						
						// The HashSet keeps each login id once, even when it matches both the
						// value and the catch-all row.
						HashSet list = new HashSet();
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get list of login_ids
								list.add((Long) r.get("LOGIN_ID"));
							}
						}
						//Criteria to fetch multiple logins 
						criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
					}
					else if(attribId.equals(19019)) // Location
					{
						// Location values are comma separated and applied with the chosen
						// comparator straight on the attribute column.
						if(value!=null && !value.equals("")){
							String[] multiValueArr = value.split(",");
							criteria = new Criteria(column, multiValueArr, ColumnFilterHandler.getComparator(matchCriteriaId));
						}
					}
					else if(attribId.equals(19010)) //OU Name
					{
						// For OU fetch the users mapped to the given OUs and the users from the role mapping joined with the OU mapping
						String domainName = null;
						// selectedDomain is optional here. Without it, the second read below has
						// no domain condition.
						if(critJSON.has("selectedDomain")){
							domainName = (String) critJSON.get("selectedDomain");
						}
						if(value!=null && !value.equals("")){
							// OU values are separated by ;;; so that values containing commas stay
							// whole.
							String[] multiValue = value.split(";;;");
							criteria = new Criteria(column, multiValue, 8);
						}
						HashSet list = new HashSet();
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of users tied to the OU
								list.add((Long) r.get("LOGIN_ID"));
							}
						}
						//Fetching users from the role mapping joined with the OU mapping
						SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
						// Second read: role mappings joined to the OU mapping by LOGIN_ID, with a
						// null condition on the OU mapping login. When a domain was selected,
						// ADMP_DOMAIN_NAME must also be All Domains or that domain.
						query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPUsersOUMapping",new String[]{ "LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
						criteria = new Criteria(Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"),null,0);			
						Criteria domainCrit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0);
						// The domain condition is ANDed in only inside this block, so All Domains
						// is never applied on its own without a selected domain.
						if(domainName!=null) {
							domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0));
							criteria = criteria.and(domainCrit);
						}
						
						query.addSelectColumn(Column.getColumn(null,"*"));
						query.setCriteria(criteria);

						dataObj = CommonUtil.getPersistence().get(query);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows("ADMPUsersRoleMapping");
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of role mapped users
								list.add((Long) r.get("LOGIN_ID"));
							}
						}
						//Criteria to fetch multiple logins 
						criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return criteria;
	}

	/**
	 * Getting criterias for dynamic reports - custom condition from the view
	 *
	 *
	 * @param critJSON - input criteria json object
	 * @param tableNames - Table arraylist
	 *
	 * @return Criteria - return condition
	 */
	public Criteria getCriteriaForADMPGroup(JSONObject critJSON, ArrayList<String> tableNames)
	{
		// Group form of getCriteria. It handles the same four attribute ids, but each lookup
		// collects GROUP_ID values, and the result is a condition on ADMPGroupBasedHDT.GROUP_ID.
		Criteria criteria = null;
		try
		{
			if(critJSON.get("attribId")!=null && !critJSON.get("attribId").equals("null"))
			{
				Integer attribId = (Integer) critJSON.get("attribId");
				
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				if(row != null)
				{
					String tableName = (String) row.get("TABLE_NAME");
					String attribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
					
					Column column = Column.getColumn(tableName, attribColumnName);
					
					Integer matchCriteriaId = (Integer) critJSON.get("matchCriteriaId");
					
					String value = (String) critJSON.get("value");
					
					if(attribId.equals(19020)) // HDT role
					{
						// Role names are comma separated and matched as a list against the role
						// table column.
						String[] multiValueArr = value.split(",");
						ArrayList<Long> list = new ArrayList<Long>();
						
						//Fetch role_id in which name they matches
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, new Criteria(column, multiValueArr, 8));
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get list of role_ids
								list.add((Long) r.get("ADMP_ROLE_ID"));
							}
							// The second lookup maps the role ids to groups through
							// ADMPGroupsRoleMapping.
							criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_ROLE_ID"), list.toArray(new Long[list.size()]), 8);
							list.clear();
							
							DataObject dataObj1 = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping", criteria);
					
							if(!dataObj1.isEmpty())
							{
								Iterator ite1 = dataObj1.getRows("ADMPGroupsRoleMapping");
								while(ite1.hasNext())
								{
									Row r = (Row) ite1.next();
									
									//To get list of group_ids
									list.add((Long) r.get("GROUP_ID"));
								}
								
								//Criteria to fetch multiple groups 
								criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
							}
						}
					}
					else if(attribId.equals(19008)) // Domain name 
					{
						Criteria allAccountsCrit = null;
						// An empty domain value returns null, so the filter is dropped. An AD
						// domain matches ADMP_DOMAIN_NAME of the group role mapping exactly. A
						// configured account matches the tenant column of
						// ADMPGroupWAADAccountMapping, or All Accounts.
						if(value!=null && !value.equals("")){
							tableName = "ADMPGroupsRoleMapping";
							attribColumnName = "ADMP_DOMAIN_NAME";
							if(nonADIAMAppDomains.contains(value)){
								attribColumnName = "WAAD_TENANT_ID";
								tableName = "ADMPGroupWAADAccountMapping";
								column = Column.getColumn(tableName, attribColumnName);
								allAccountsCrit = new Criteria(Column.getColumn(tableName, attribColumnName), "All Accounts", 0);
							}
							criteria = new Criteria(Column.getColumn(tableName, attribColumnName), value, 0);
							
							if(allAccountsCrit != null){
								criteria = criteria.or(allAccountsCrit);
							}
							HashSet list = new HashSet();
							DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
							
							if(!dataObj.isEmpty())
							{
								Iterator ite = dataObj.getRows(tableName);
								while(ite.hasNext())
								{
									Row r = (Row) ite.next();
									
									//To get list of group_ids
									list.add((Long) r.get("GROUP_ID"));
								}
							}
							//Criteria to fetch multiple groups 
							criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
						}
					}
					else if(attribId.equals(19019)) // Location
					{
						String[] multiValueArr = value.split(",");
						// Location for groups is the DOMAIN_NAME of the group-based technician
						// row, matched against the comma separated values with the chosen
						// comparator.
						criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), multiValueArr, ColumnFilterHandler.getComparator(matchCriteriaId));
					}
					else if(attribId.equals(19010)) //OU Name
					{
						//For OU fetch the groups mapped to the given OUs and the groups from the role mapping joined with the OU mapping
						String[] multiValue = value.split(";;;");
						// selectedDomain is read unconditionally here, so a group OU filter entry
						// needs it.
						String domainName = (String) critJSON.get("selectedDomain");
						criteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "DISTINGUISHED_NAME"), multiValue, 8);
						HashSet list = new HashSet();
						DataObject dataObj = CommonUtil.getPersistence().get("ADMPGroupsOUMapping", criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows("ADMPGroupsOUMapping");
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of groups tied to the OU
								list.add((Long) r.get("GROUP_ID"));
							}
						}
						//Fetching groups from the role mapping joined with the OU mapping
						SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
						query.addJoin(new Join("ADMPGroupsRoleMapping", "ADMPGroupsOUMapping",new String[]{ "GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
						criteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping","GROUP_ID"), null,0);			
						// Role-mapped groups count only for the selected domain; the group form
						// has no All Domains alternative.
						Criteria domainCrit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);			
						criteria = criteria.and(domainCrit);
						
						query.addSelectColumn(Column.getColumn(null,"*"));
						query.setCriteria(criteria);
						
						dataObj = CommonUtil.getPersistence().get(query);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows("ADMPGroupsRoleMapping");
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of role mapped groups
								list.add((Long) r.get("GROUP_ID"));
							}
						}
						//Criteria to fetch multiple groups 
						criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return criteria;
	}

	/**
	 * Getting criterias for dynamic reports - default condition from the view
	 *
	 *
	 * @param tableName - tablename
	 * @param columnName - columnname
	 * @param domainList - default value arraylist
	 *
	 *@return Criteria - return condition
	 */
	public Criteria getDefaultCriteria(String tableName, String columnName, ArrayList<String> domainList)
	{
		// Builds a single condition on the given column, with the whole list as an array. An empty
		// list gives an empty array.
		Criteria crit = new Criteria(Column.getColumn(tableName, columnName), domainList.toArray(new String[domainList.size()]), 8);
		return crit;
	}

	/**
	 * Getting default search criteria for column
	 *
	 */
	public Criteria getColumnSearchCriteria(HttpServletRequest request, JSONObject params, ArrayList totalColumnList)
	{
		// Search on the full-name attribute. The text is normalised by
		// ReportResultUtil.getSearchString for attribute 19006, and a non-empty result is wrapped
		// in * wildcards, so jan becomes *jan*. The pattern is tried on the attribute column or on
		// AaaUser.FULL_NAME. An empty result returns null and leaves searchString empty.
		Criteria searchCrit = null;
		try
		{
			String searchString = (String) params.get("searchText");
			
			Hashtable prop = ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(19006));
			String val = ReportResultUtil.getSearchString(searchString, (Integer)prop.get("ATTRIB_ID"));
			
			if(val!=null && !val.equalsIgnoreCase(""))
			{
				// searchString is echoed back to the page only when a pattern is actually applied.
				request.setAttribute("searchString", searchString);
				val = "*"+val+"*";
				
				/*
					Matches the attribute column OR the AaaUser full name against the wildcard search pattern.
		 		 */
						
				searchCrit = new Criteria(Column.getColumn((String)prop.get("TABLE_NAME"), (String)prop.get("ATTRIB_COLUMN_NAME")), val, 2);
				searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), val, 2));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return searchCrit;
	}

	/**
	 * Getting default search criteria for column
	 *
	 */
	public Criteria getColumnSearchCriteriaForGroup(HttpServletRequest request, JSONObject params, ArrayList totalColumnList)
	{
		// Group search normalises the text with the same 19006 rules but matches only
		// ADSMGroupGeneralDetails.GROUP_NAME.
		Criteria searchCrit = null;
		try
		{
			String searchString = (String) params.get("searchText");
			
			Hashtable prop = ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(19006));
			String val = ReportResultUtil.getSearchString(searchString, (Integer)prop.get("ATTRIB_ID"));
			
			if(val!=null && !val.equalsIgnoreCase(""))
			{
				request.setAttribute("searchString", searchString);
				val = "*"+val+"*";
				
				/*
					Matches the group name against the wildcard search pattern.
		 		 */
						
				searchCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), val, 2);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return searchCrit;
	}

    /**
     * Export rows for OU-based delegation. Each result row gives one data row per domain of each
     * app. When the attribute list holds 19009 or 19010, the first of them decides how many rows a
     * domain gets: one per entry in its role or OU list, each showing the entry at that position.
     * Example: roles [R1, R2] for one domain give two rows that differ only in the role column. It
     * reads 19008 as a Hashtable, so it works with rows from setReportRows.
     */
    private void updateDataSource(ArrayList attributeList, JSONObject resultList, ArrayList dataSourceList){
        try {
            Iterator ite = resultList.keys();
            while(ite.hasNext()){
                String hdtLoginId = (String)ite.next();
                JSONObject resultRow = (JSONObject)resultList.get(hdtLoginId);
                Hashtable iamAppIdVsDomainNames = (Hashtable)resultRow.get(Integer.toString(19008));
                Enumeration iamAppIds = iamAppIdVsDomainNames.keys();
                while(iamAppIds.hasMoreElements()){
                    // App ids come back as the Integer keys put in during the row build.
                    int iamAppId = (Integer) iamAppIds.nextElement();
                    ArrayList<String> domains = (ArrayList<String>)iamAppIdVsDomainNames.get(iamAppId);
                    // An app with no domains gives no rows.
                    if(domains.size() == 0){continue;}
                    String iamAppName = "";
                    // Domains of apps 3 and 2 get the app label appended in the domain column; app
                    // 1 domains stay plain.
                    if(iamAppId == 3){
                        iamAppName = rb.getString("admp.mgmt.fc_layout.common.text_o365");
                    }else if(iamAppId == 2){
                        iamAppName = rb.getString("admp.mgmt.fc_layout.common.gsuite");
                    }

                    for(int j = 0;j<domains.size();j++){
                        ArrayList roleOrOUSet = new ArrayList();
                        Integer roleOrOUAttribId = 0;
                        // Only the first 19009 or 19010 in the attribute order drives the row
                        // expansion.
                        for(int k=0; k<attributeList.size(); k++)
                        {
                            Properties prop = (Properties) attributeList.get(k);
                            Integer attribId = (Integer) prop.get("ATTRIB_ID");
                            if(attribId.equals(19009) || attribId.equals(19010)){
                                roleOrOUAttribId = attribId;
                                break;
                            }
                        }
                        if(roleOrOUAttribId != 0){
                            Hashtable domainHash = (Hashtable)resultRow.get(roleOrOUAttribId.toString());
                            roleOrOUSet = (ArrayList)domainHash.get(domains.get(j));
                            // An app 3 or app 2 domain without a role or OU list still gets one
                            // row, through the empty list.
                            if(roleOrOUSet==null && (iamAppId == 3 || iamAppId == 2)){
                                roleOrOUSet = new ArrayList();
                            }
                        }
                        int roleIndx = 0;
                        // A do-while, so every domain gives at least one row even when its role or
                        // OU list is empty.
                        do{
                            Hashtable dataRow = new Hashtable();
                            for(int k=0; k<attributeList.size(); k++) 
                            {
                                Properties prop = (Properties) attributeList.get(k);
                                Integer attribId = (Integer) prop.get("ATTRIB_ID");
                                String value = "";
                                if(attribId.equals(19006)){
                                    value = (String)resultRow.get(attribId.toString());
                                }else if(!attribId.equals(19006)){
                                    if(attribId.equals(19008)){
                                        value = domains.get(j);
                                        if(iamAppName.length()>0){
                                            value = value+" ("+iamAppName+")";
                                        }
                                    }else if(attribId.intValue()==19026 && (iamAppId == 3 || iamAppId == 2)){
                                        Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                        ArrayList delegatedDomains = (ArrayList)hash.get(domains.get(j));
                                        value = "";
                                        if(delegatedDomains != null){
                                            for(String domain : (ArrayList<String>)delegatedDomains) {
                                                if(value.length()>0){
                                                    value = value+", ";
                                                }
                                                value = value+domain;
                                            }
                                        }
                                        if(value.equals("")){
                                            value = "-";
                                        }
                                    }else{
                                        // Other columns are filled only when the attribute belongs
                                        // to the row's app id; otherwise they stay empty.
                                        // IAMAPP_ID must be present, since it is unboxed.
                                        int attribIamAppId = (Integer) prop.get("IAMAPP_ID");
                                        if(resultRow.has(attribId.toString()) && resultRow.get(attribId.toString()) != null && iamAppId == attribIamAppId){
                                            // Credentials and append groups fall back from the
                                            // domain to All Domains and then to a dash, and true
                                            // or false become localized text.
                                            if(attribId.intValue()==19007 || attribId.intValue()==19021){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                if(value == null){
                                                    value = (String) hash.get("All Domains");
                                                    if(value == null){
                                                        value = "-";
                                                    }
                                                }
                                                if(value.equalsIgnoreCase("true")){
                                                    value = rb.getString("admp.mgmt.common.text.enabled");
                                                }else if(value.equalsIgnoreCase("false")){
                                                    value = rb.getString("admp.deleg.hdd_reports.hdt_reports.impersonate_admin_no");
                                                }
                                            }else if(attribId.intValue()==19023 || attribId.intValue()==19022 || attribId.intValue()==19024 || attribId.intValue()==19099){
                                                value =  (String)resultRow.get(attribId.toString());
                                            }else if(attribId.intValue()==19025){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                ArrayList valuesList = (ArrayList)hash.get(domains.get(j));
                                                if(valuesList != null && !valuesList.isEmpty()){
                                                    JSONObject skuIdDet = (JSONObject)valuesList.get(0);
                                                    if(skuIdDet.has("ALL_LICENSES_SELECTED")){
                                                        value =  skuIdDet.getString("ALL_LICENSES_SELECTED");
                                                    }else{
                                                        Iterator valuesIterator = valuesList.iterator();
                                                        while(valuesIterator.hasNext()){
                                                            JSONObject jsonObj = (JSONObject)valuesIterator.next();
                                                            if(value.length()>0){
                                                                value = value+"; ";
                                                            }
                                                            value = value+jsonObj.getString("ACCOUNT_SKU_ID")+jsonObj.getString("SERVICES");
                                                        }
                                                    }
                                                }else{                                                    
                                                        value = "-";
                                                }
                                            }else if(attribId.equals(19009) || attribId.equals(19010)){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                ArrayList valueSet = (ArrayList)hash.get(domains.get(j));
                                                // Picks the role or OU for this expanded row;
                                                // roleIndx runs from 0 up to the list size minus
                                                // one.
                                                value =  (String)valueSet.get(roleIndx);
                                            }else if(attribId.equals(19018) || attribId.equals(19011)  || attribId.equals(19012) || attribId.equals(19013) ){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                Hashtable hashValue = (Hashtable)hash.get(domains.get(j));
                                                if(hashValue== null){
                                                    hashValue = (Hashtable)hash.get("All Domains");
                                                }
                                                if (hashValue != null) {
                                                    for(Object tempCategory : hashValue.keySet()){
                                                        String hValue = (String)hashValue.get(tempCategory.toString()); 
                                                        value = value+"<U>"+tempCategory.toString()+"</U>:"+hValue+"<br/>";
                                                    }
                                                }else{  
                                                    if(hashValue == null && attribId.equals(19018)){
                                                        value = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                                                    }else{
                                                        value = "";
                                                    }
                                                }
                                            }else{
                                                // Remaining columns take the domain value, then the
                                                // All Domains value, and the dash placeholder domain
                                                // shows a dash.
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                if(value == null || value.equals("")){
                                                    value = (String) hash.get("All Domains");
                                                    if(domains.get(j).equalsIgnoreCase("-")){
                                                        value = "-";
                                                    }
                                                }
                                                if(value == null || value.equals("")){
                                                    if(attribId.equals(19010)){
                                                        value = rb.getString("admp.common.text.all");
                                                    }else{
                                                        value="";
                                                    } 
                                                }
                                            }
                                        }
                                    }
                                }
                                // Data rows are keyed by the Integer attribute id, the key the
                                // Jasper data source reads.
                                dataRow.put(attribId, value);
                            }
                            roleIndx++;
                            // Added once per pass of the do-while, so one domain may add several
                            // rows.
                            dataSourceList.add(dataRow);
                        }while(roleIndx < roleOrOUSet.size());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the report through a jrxml design. Header texts go into inputs, and all rows are
     * built with setReportRows in export mode. The rows are flattened into one Hashtable per
     * domain, or per role or OU under OU-based delegation, and the filled print is written to the
     * response. Nothing is written when there are no data rows. Exceptions are printed and
     * swallowed.
     */
    public void exportReportForHDTReport(String reportFileName, String reportName, Integer reportId, String format,  Long loginId, AdventNetResourceBundle rb, HttpServletResponse response,HttpServletRequest request,HashMap inputs) {
        try {
            Locale locale = I18NUtil.getDefaultLocale(request);
            boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
            // The date is formatted with this login's date format at the moment of export.
            inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
            inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputs.put("title",rb.getString("admp.deleg.hdd_reports.hdt_reports.hdt_reports"));
            inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page")); 
            // rb must be stored before updateDataSource runs, since that method reads the field.
            this.rb = rb;
            productHome = System.getProperty("product.home");
            if(productHome==null)
            {
                productHome = System.getProperty("server.home");
            }
            basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
            // Example: with product.home /opt/app and file HDT.jrxml, the design is read from
            // /opt/app/webapps/adsm/jasperreports/jrxml/HDT.jrxml, joined with the platform
            // separator.
            reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
            ArrayList attributeList = new ArrayList();
            // The full name attribute is placed first, followed by the columns chosen for this
            // report view.
            attributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(19006)));
            attributeList.addAll(ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId));
            // Export mode ignores paging, so every kept technician and group lands in resultList.
            setReportRows(request,attributeList,false,true);
            JSONObject resultList = (JSONObject)request.getAttribute("resultList");
            ArrayList dataSourceList = new ArrayList();
            ArrayList printList = new ArrayList();
            Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            if(isOUBasedDelegation){
                updateDataSource(attributeList, resultList, dataSourceList);
            }else{
                // Without OU-based delegation each domain gives exactly one row. The column rules
                // are those of updateDataSource, except that roles and OUs go through the general
                // fallback.
                Iterator ite = resultList.keys();
                while(ite.hasNext()){
                    String hdtLoginId = (String)ite.next();
                    JSONObject resultRow = (JSONObject)resultList.get(hdtLoginId);
                    Hashtable iamAppIdVsDomainNames = (Hashtable)resultRow.get(Integer.toString(19008));
                    Enumeration iamAppIds = iamAppIdVsDomainNames.keys();
                    while(iamAppIds.hasMoreElements()){
                        int iamAppId = (Integer) iamAppIds.nextElement();
                        ArrayList<String> domains = (ArrayList<String>)iamAppIdVsDomainNames.get(iamAppId);
                        if(domains.size() == 0){continue;}
                        String iamAppName = "";
                        if(iamAppId == 3){
                            iamAppName = rb.getString("admp.mgmt.fc_layout.common.text_o365");
                        }else if(iamAppId == 2){
                            iamAppName = rb.getString("admp.mgmt.fc_layout.common.gsuite");
                        }
                        for(int j = 0;j<domains.size();j++){
                            Hashtable dataRow = new Hashtable();
                            for(int k=0; k<attributeList.size(); k++) 
                            {
                                Properties prop = (Properties) attributeList.get(k);
                                Integer attribId = (Integer) prop.get("ATTRIB_ID");
                                String value = "";
                                if(attribId.equals(19006)){
                                    value = (String)resultRow.get(attribId.toString());
                                }else if(!attribId.equals(19006)){
                                    // Domain column, with the app label appended for apps 3 and 2.
                                    if(attribId.equals(19008)){
                                        value = domains.get(j);
                                        if(iamAppName.length()>0){
                                            value = value+" ("+iamAppName+")";
                                        }
                                    }else if(attribId.intValue()==19026 && (iamAppId == 3 || iamAppId == 2)){
                                        Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                        ArrayList delegatedDomains = (ArrayList)hash.get(domains.get(j));
                                        value = "";
                                        if(delegatedDomains != null){
                                            for(String domain : (ArrayList<String>)delegatedDomains) {
                                                if(value.length()>0){
                                                    value = value+", ";
                                                }
                                                value = value+domain;
                                            }
                                        }
                                        if(value.equals("")){
                                            value = "-";
                                        }
                                    }else{
                                        int attribIamAppId = (Integer) prop.get("IAMAPP_ID");
                                        // A column is filled only when the attribute's app id
                                        // equals the row's app id.
                                        if(resultRow.has(attribId.toString()) && resultRow.get(attribId.toString()) != null && iamAppId == attribIamAppId){
                                            if(attribId.intValue()==19007 || attribId.intValue()==19021){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                if(value == null){
                                                    value = (String) hash.get("All Domains");
                                                    if(value == null){
                                                        value = "-";
                                                    }
                                                }
                                                if(value.equalsIgnoreCase("true")){
                                                    value = rb.getString("admp.mgmt.common.text.enabled");
                                                }else if(value.equalsIgnoreCase("false")){
                                                    value = rb.getString("admp.deleg.hdd_reports.hdt_reports.impersonate_admin_no");
                                                }
                                            }else if(attribId.intValue()==19023 || attribId.intValue()==19022 || attribId.intValue()==19024 || attribId.intValue()==19099){
                                                value =  (String)resultRow.get(attribId.toString());
                                            }else if(attribId.intValue()==19025){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                ArrayList valuesList = (ArrayList)hash.get(domains.get(j));
                                                if(valuesList != null && !valuesList.isEmpty()){
                                                    JSONObject skuIdDet = (JSONObject)valuesList.get(0);
                                                    if(skuIdDet.has("ALL_LICENSES_SELECTED")){
                                                        // Uses toString, so a non-string
                                                        // ALL_LICENSES_SELECTED value is accepted as well.
                                                        value =  skuIdDet.get("ALL_LICENSES_SELECTED").toString();
                                                    }else{
                                                        Iterator valuesIterator = valuesList.iterator();
                                                        while(valuesIterator.hasNext()){
                                                            JSONObject jsonObj = (JSONObject)valuesIterator.next();
                                                            if(value.length()>0){
                                                                value = value+"; ";
                                                            }
                                                            value = value+jsonObj.getString("ACCOUNT_SKU_ID")+jsonObj.getString("SERVICES");
                                                        }
                                                    }
                                                }else{                                                    
                                                        value = "-";
                                                }
                                            }else if(attribId.equals(19018) || attribId.equals(19011)  || attribId.equals(19012) || attribId.equals(19013) ){
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                Hashtable hashValue = (Hashtable)hash.get(domains.get(j));
                                                if(hashValue== null){
                                                    hashValue = (Hashtable)hash.get("All Domains");
                                                }
                                                if (hashValue != null) {
                                                    for(Object tempCategory : hashValue.keySet()){
                                                        String hValue = (String)hashValue.get(tempCategory.toString()); 
                                                        value = value+"<U>"+tempCategory.toString()+"</U>:"+hValue+"<br/>";
                                                    }
                                                }else{  
                                                    if(hashValue == null && attribId.equals(19018)){
                                                        value = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                                                    }else{
                                                        value = "";
                                                    }
                                                }
                                            }else{
                                                // General fallback, also used here for roles and
                                                // OUs: the domain value, then the All Domains value,
                                                // and a dash for the placeholder domain. If the
                                                // value is still empty, 19010 shows the all text and
                                                // other columns an empty string.
                                                Hashtable hash = (Hashtable)resultRow.get(attribId.toString());
                                                value = (String) hash.get(domains.get(j));
                                                if(value == null || value.equals("")){
                                                    value = (String) hash.get("All Domains");
                                                    if(domains.get(j).equalsIgnoreCase("-")){
                                                        value = "-";
                                                    }
                                                }
                                                if(value == null || value.equals("")){
                                                    if(attribId.equals(19010)){
                                                        value = rb.getString("admp.common.text.all");
                                                    }else{
                                                        value="";
                                                    } 
                                                }
                                            }
                                        }
                                    }
                                }
                                dataRow.put(attribId, value);
                            }
                            dataSourceList.add(dataRow);
                        }
                    }
                }
            }
            // Recorded before the empty check, so an export with no rows reports zero.
            setExportRowCount(dataSourceList.size());
            if(!dataSourceList.isEmpty())
            {
                // Serial numbers start at STARTING_SERIAL_NUMBER when the configuration shows
                // them.
                ReportJRDataSource dataSource = new ReportJRDataSource(dataSourceList,new Hashtable(),showSerialNo,ReportExportUtil.STARTING_SERIAL_NUMBER);
                JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
                // The design takes the localized report name.
                reportName = JRFieldDesignUtil.getReportName(reportName, rb);
                jasperDesign.setName(reportName);
                // The PDF font is applied before the bands are filled.
                setPDFFontForTitleBand(format,jasperDesign,locale,loginId);
                // PDF and HTML keep page breaks; every other format is filled as one long page.
                if(format.toLowerCase().indexOf("pdf")!=-1 || format.toLowerCase().indexOf("html")!=-1){
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
                }else{
                    inputs.put("IS_IGNORE_PAGINATION",Boolean.TRUE);
                }
                JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
                JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
                Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList,dataSourceList,new Hashtable(),format,null,new Hashtable(),-1,true,showSerialNo,false,rb);
                // The maxColumnWidth entry is taken out, so only per-column widths remain.
                // Example: a value of 900 with 5 columns gives a column width of 900 + 6 * 2 = 912
                // and a page width of 972.
                Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
                if(widthValue!=null){
                	int pageColumnWidth = widthValue.intValue()+(columnWidths.size()+1)*2;	//adding 2 per column for the padding
                	jasperDesign.setColumnWidth(pageColumnWidth);
                	jasperDesign.setPageWidth(pageColumnWidth+60);							//page width includes the margins
                }
                // No column widths means no columns to lay out, so the detail band shows the
                // no-data text and the report is filled without the data source.
                if(!columnWidths.isEmpty()){
                    JRDesignUtil.fillBandForHDTReport(columnWidths,jasperDesign,headerBand,detailBand,attributeList,format,null,0,rb,loginId,showSerialNo,locale);
                }else{  //when width is empty  fill bands with no data found information
                    JRDesignUtil.fillNoDataBand(jasperDesign,detailBand,format,rb,locale);
                }
                boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx(); //whether the title and page header bands are left out of xlsx files
                // CSV always loses the title and page header elements, and XLSX loses them only
                // when the configuration asks; both lose the page footer.
                if(format.toLowerCase().indexOf("xlsx")!=-1 || format.toLowerCase().indexOf("csv")!=-1 ){   //in xlsx and csv formats removing title header band,page footer band
                    if(format.toLowerCase().indexOf("csv")!=-1 || exportDisableTitleHeaderBandXlsx){
                        JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                        JRElement[] elements = titleBand.getElements();
                        for(int i = 0;i<elements.length;i++){
                            titleBand.removeElement((JRDesignElement)elements[i]);
                        }
                        JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                        elements = pageHeaderBand.getElements();
                        for(int i = 0;i<elements.length;i++){
                            pageHeaderBand.removeElement((JRDesignElement)elements[i]);
                        }
                    }
                    JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
                    JRElement[] elements = pageFooterBand.getElements();
                    for(int i = 0;i<elements.length;i++){
                        pageFooterBand.removeElement((JRDesignElement)elements[i]);
                    }
                }
                // Compiled only after all band edits, since changes to the design after compiling
                // would not reach the print.
                JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
                DateTimeUtil.getFormatPatternsMap(loginId);
                JasperPrint print = null;
                if(!columnWidths.isEmpty()){
                    // With columns present, the data source feeds the detail band; otherwise only
                    // the parameters are filled.
                    print = JasperFillManager.fillReport(jasperReport,inputs,dataSource);
                }else{
                    print = JasperFillManager.fillReport(jasperReport,inputs);
                }
                printList.add(print);
                // The download name is fixed, after passing through the slash removal.
                reportFileName = getFormattedFileName("HelpdeskTechniciansReports");
                // Sheet names are null for this single-report export.
                ReportExportUtil.exportReporter(format, printList, reportFileName, response, request, locale, null, loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Exports the help desk technician or help desk role report: gathers the data,
	 * lays out the report bands and writes the export through ReportExportUtil.
	 */
	public void exportReport(String reportFileName, String reportName, Integer reportId, String format, Long loginId, String selectedIdList,
			String searchText, String ascending, String sortColumn, AdventNetResourceBundle rb, HttpServletResponse response,
			HttpServletRequest request, HashMap inputs, DynaValidatorForm bean,Locale locale, String exportType) {
		// Handles two export types. HelpDeskTechnician reads technicians and groups with their
		// visible columns, and HelpDeskRoles reads roles. Both produce a summary report from
		// resultList and then one detail print per entity from a sub-report design. The prints are
		// appended in order to printList, with page numbers carried on through AddToPgNumber.
		// Sheet names start with the summary title and gain one name per entity as details are
		// gathered.
		try {

			ArrayList<HashMap> visibleColumnList = new ArrayList<HashMap>();
			ArrayList<HashMap>visibleColumns = new ArrayList<HashMap>();
			ArrayList printList = new ArrayList();

			Hashtable hdtList = new Hashtable();
			Hashtable hdtGroupList = new Hashtable();
			ArrayList<String> loginIds = new ArrayList<String>();
			ArrayList<String> groupIds = new ArrayList<String>();

			ArrayList rolesList = new ArrayList();
			Hashtable roleVsDetails = new Hashtable();
			ArrayList<Long> roleIds = new ArrayList<Long>();

			ArrayList resultList = new ArrayList();
			ArrayList<String> sheetNames = new ArrayList<String>();

			String subReportFileName = "";
			JasperReport jasperReport = null;
			boolean isHDT = true;
			boolean isFullNameSelected = false;
			boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
			JasperPrint jrPrintObject = null;
			int AddToPgNumber = 0;
			// Stored first, because initColumnList and the detail helpers read the rb field.
			this.rb = rb;

			inputs.put("date", DateTimeUtil.getDateFormat(loginId).format(System.currentTimeMillis()));
			inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			// The back text is lower-cased before it goes into the parameters.
			inputs.put("back", rb.getString("admp.deleg.hdt_deleg.hdt_export.back").toLowerCase());
			inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));

			productHome = System.getProperty("product.home");

			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}

			basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
			// Same path layout as in exportReportForHDTReport.
			reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;

			if (exportType.equalsIgnoreCase("HelpDeskTechnician")) {
				isHDT = true;

				// Visible columns follow the user's column setup, and a STATUS column is always
				// appended so every technician shows its account status.
				HashMap visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList("HelpDeskTechnician", loginId);

				visibleColumnList = (ArrayList<HashMap>) visibleNonVisibleMap.get("visibleList");
				HashMap statusMap = new HashMap();
				statusMap.put("COL_NAME", "STATUS");
				statusMap.put("COLUMN_NAME", rb.getString("admp.deleg.hdt_deleg.hdt_export.status"));
				statusMap.put("TABLE_NAME", "AaaAccountStatus");

				visibleColumnList.add(statusMap);

				ArrayList<HashMap> invisibleColumnList = (ArrayList<HashMap>) visibleNonVisibleMap.get("nonVisibleList");

				ArrayList<HashMap> totalColumnList = new ArrayList<HashMap>();

				// The fetchers get visible and hidden columns together; only the visible ones are
				// laid out.
				totalColumnList.addAll(visibleColumnList);
				totalColumnList.addAll(invisibleColumnList);

				String typeFilter = request.getParameter("typeFilters");
				JSONObject filterObj = new JSONObject();
				// Domain and status filters are copied only when sent, so absent filters stay
				// absent from filterObj.
				if (request.getParameter("domainFilters") != null) {
					filterObj.put("domainFilter", request.getParameter("domainFilters"));
				}
				if (request.getParameter("statusFilters") != null) {
					filterObj.put("statusFilter", request.getParameter("statusFilters"));
				}

				String selectedUserList = "";
				String selectedGroupList = "";
				Boolean isGroupAvailable = true;
				Boolean isUserAvailable = true;

				// Selected entries come as "User_<id>" or "Group_<id>", separated by commas
				if (selectedIdList != null && !selectedIdList.isEmpty()) {
					// With a selection, each side is read only if the selection names it. Example:
					// User_5,Group_7,User_9 gives the user list 5,9 and the group list 7, with
					// both flags true. With no selection, both flags stay true and both lists stay
					// empty.
					isGroupAvailable = false;
					isUserAvailable = false;
					String[] selectedIdListArray = selectedIdList.split(",");
					for (String idList : selectedIdListArray) {
						String[] strListArray = idList.split("_");
						if (strListArray[0].equalsIgnoreCase("User")) {
							isUserAvailable = true;
							if (selectedUserList.length() == 0) {
								selectedUserList += strListArray[1];
							} else {
								selectedUserList += "," + strListArray[1];
							}
						} else if (strListArray[0].equalsIgnoreCase("Group")) {
							isGroupAvailable = true;
							if (selectedGroupList.length() == 0) {
								selectedGroupList += strListArray[1];
							} else {
								selectedGroupList += "," + strListArray[1];
							}

						}
					}
				}

				sheetNames.add(rb.getString("admp.deleg.hdt_deleg.hdt_export.title"));
				
				// typeFilter Group skips technicians and typeFilter User skips groups; a null
				// typeFilter skips both.
				if (typeFilter != null && !typeFilter.equalsIgnoreCase("Group") && isUserAvailable) {
					hdtList = TechnicianHandler.getAvailableTechnicianForExport("HelpDeskUser", totalColumnList, selectedUserList, searchText, ascending,
							sortColumn, loginIds, filterObj);
					// Adds one summary row per technician, and one sheet name for each technician
					// not forced out.
					setDetailsListForExport(hdtList, resultList, sheetNames, visibleColumnList, loginIds);
				}
				// Group rows follow the technician rows, both in resultList and in the sheet
				// names.
				if (typeFilter != null && !typeFilter.equalsIgnoreCase("User") && isGroupAvailable) {
					hdtGroupList = TechnicianGroupHandler.getAvailableTechnicianGroupForExport(totalColumnList, selectedGroupList, searchText, ascending,
							sortColumn, groupIds, filterObj);
					setDetailsListForExport(hdtGroupList, resultList, sheetNames, visibleColumnList, groupIds);
				}
				
				// The summary title is the technician export title.
				inputs.put("title", rb.getString("admp.deleg.hdt_deleg.hdt_export.title"));
				
				setColumnListForHDTDetails(visibleColumns);
				// Detail prints use the fixed three-field layout from setColumnListForHDTDetails.
				subReportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "HDTReportDetails.xml";
				// isFullNameSelected records whether FULL_NAME is visible. Without it, the detail
				// summary band is cleared below.
				for (int i = 0; i < visibleColumnList.size(); i++) {
					HashMap attributeProp = visibleColumnList.get(i);
					String columnName1 = (String) attributeProp.get("COL_NAME");
					if (columnName1.equalsIgnoreCase("FULL_NAME")) {
						isFullNameSelected = true;
						break;
					}
				}
			} else if (exportType.equalsIgnoreCase("HelpDeskRoles")) {
				isHDT = false;
				if (bean != null) {
					// Form values, when present, replace the search and sort arguments; sortOrder
					// must be a Boolean.
					searchText = (String) bean.get("searchText");
					ascending = ((Boolean) bean.get("sortOrder")).toString();
					sortColumn = (String) bean.get("sortColumn");
				}
				// The Boolean is built from the ascending text, so only true, ignoring case, sorts
				// ascending.
				rolesList = HelpDeskRoleHandler.getHelpDeskRolesList(0, 0, new Boolean(ascending), sortColumn, searchText);
				// Role summary columns: name, description and technicians.
				initColumnList(visibleColumnList);
				sheetNames.add(rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.title"));
				// Returns a map from role id to role details for the detail prints, and fills the
				// summary rows, role ids and sheet names along the way.
				roleVsDetails = setDetailsForRoles(rolesList, visibleColumnList, resultList, sheetNames, roleIds);
				
				inputs.put("title", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.title"));
				
				setColumnListForRoleDetails(visibleColumns);
				subReportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "HDTRoles.xml";
			}

			// The row count is the number of summary rows, recorded even when it is zero.
			setExportRowCount(resultList.size());
			if(!resultList.isEmpty()) {
			
				// Rewindable data source over the summary rows, with serial numbers when
				// configured.
				ReportJRRewindableDataSource dataSource = new ReportJRRewindableDataSource(resultList,
						showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER);
	
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				// The PDF font is set before the bands are edited.
				setPDFFontForTitleBand(format, jasperDesign, locale, loginId);
	
				boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
				// Formats other than PDF and HTML are filled unpaginated. XLSX with the disable
				// flag loses the title, page header and page footer, each set to height 0; other
				// such formats only get an empty, zero-height page footer.
				if (format.toLowerCase().indexOf("pdf") == -1 && format.toLowerCase().indexOf("html") == -1) {
					if (format.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx) {
						JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
						JRElement[] elements = titleBand.getElements();
						for (int i = 0; i < elements.length; i++) {
							titleBand.removeElement((JRDesignElement) elements[i]);
						}
						titleBand.setHeight(0);
	
						JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
						elements = pageHeaderBand.getElements();
						for (int i = 0; i < elements.length; i++) {
							pageHeaderBand.removeElement((JRDesignElement) elements[i]);
						}
						pageHeaderBand.setHeight(0);
	
						JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();
						elements = pageFooterBand.getElements();
						for (int i = 0; i < elements.length; i++) {
							pageFooterBand.removeElement((JRDesignElement) elements[i]);
						}
						pageFooterBand.setHeight(0);
					} else {
						JRDesignBand footerBand = new JRDesignBand();
						footerBand.setHeight(0); // Declaring height for the band as "0"
						jasperDesign.setPageFooter(footerBand);
					}
					inputs.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
				} else {
					inputs.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
				}
	
				JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
				JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
	
				/*
				 * To calculate the width of the columns and to add the columns to the table and
				 * to add the bands to the element
				 */
				Hashtable columnWidths = JRDesignUtil.calculateWidthForHDTReport(visibleColumnList);
				if (!columnWidths.isEmpty()) {
					
					JRDesignUtil.fillBandForHDTReport(columnWidths, jasperDesign, headerBand, detailBand, visibleColumnList, format, null, 0, rb, locale, isHDT,
							isFullNameSelected, showSerialNo, false, true, loginId);
				} else {
					JRDesignUtil.fillNoDataBand(jasperDesign, detailBand, format, rb, locale);
				}
	
				jasperReport = JasperCompileManager.compileReport(jasperDesign);
	
				DateTimeUtil.getFormatPatternsMap(loginId);
	
				// Fill the jasper report
				JasperPrint print = null;
				if(!columnWidths.isEmpty()) {
				print = JasperFillManager.fillReport(jasperReport, inputs, dataSource);
				}else {
				print = JasperFillManager.fillReport(jasperReport,inputs);
				}
				// AddToPgNumber counts the pages printed so far, so each detail report continues
				// the numbering after them. Example: a 3-page summary gives the first detail an
				// offset of 3, and a 2-page first detail gives the second detail an offset of 5.
				AddToPgNumber += print.getPages().size();
				
				printList.add(print);
	
			// The sub-report design is loaded and compiled once, then filled separately for each
			// entity.
			JasperDesign jasperDes = JRXmlLoader.load(subReportFileName);
			setPDFFontForTitleBand(format, jasperDes, locale, loginId);
			JRDesignBand subHeaderBand = (JRDesignBand) jasperDes.getColumnHeader();
			JRDesignBand subDetailBand = (JRDesignBand) jasperDes.getDetail();
	
			if (format.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx) {
				JRDesignBand titleBand = (JRDesignBand) jasperDes.getTitle();
				JRElement[] elements = titleBand.getElements();
				for (int j = 0; j < elements.length; j++) {
					titleBand.removeElement((JRDesignElement) elements[j]);
				}
				titleBand.setHeight(0);
	
				JRDesignBand pageHeaderBand = (JRDesignBand) jasperDes.getPageHeader();
				elements = pageHeaderBand.getElements();
				for (int j = 0; j < elements.length; j++) {
					pageHeaderBand.removeElement((JRDesignElement) elements[j]);
				}
				pageHeaderBand.setHeight(0);
	
			}
			// XLSX exports, and technician exports without a visible full name, drop the summary
			// elements and use an empty, zero-height page footer.
			if(format.toLowerCase().indexOf("xlsx") != -1 || (isHDT && !isFullNameSelected) ) {
			JRDesignBand summarBand = (JRDesignBand) jasperDes.getSummary();
			JRElement[] elements = summarBand.getElements();
			for (int i = 0; i < elements.length; i++) {
				summarBand.removeElement((JRDesignElement) elements[i]);
			}
	
			JRDesignBand footerBand = new JRDesignBand();
			footerBand.setHeight(0); // Declaring height for the band as "0"
			jasperDes.setPageFooter(footerBand);
			}
			// Detail column widths come from the fixed three fields.
			Hashtable columnWidth = JRDesignUtil.calculateWidthForHDTDetails(visibleColumns);
	
			JRDesignUtil.fillBandForHDTReport(columnWidth, jasperDes, subHeaderBand, subDetailBand, visibleColumns, format,null,0,rb,locale,isHDT,isFullNameSelected,false,true,false,loginId);
	
			JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
	
			ArrayList detailsList = new ArrayList();
			if (exportType.equalsIgnoreCase("HelpDeskTechnician")) {
	
				// Technician details come first and group details after them, so the prints follow
				// the summary's order.
				fillDetailsForHDTExport(hdtList, detailsList, loginIds, "User");
				fillDetailsForHDTExport(hdtGroupList, detailsList, groupIds, "Group");
			} else if (exportType.equalsIgnoreCase("HelpDeskRoles")) {
	
				fillDetailsForRolesExport(roleVsDetails, detailsList, roleIds);
	
			}
	
			for (int i = 0; i < detailsList.size(); i++) {
				Hashtable details = (Hashtable) detailsList.get(i);
	
				ArrayList techList = (ArrayList) details.get("detailsList");
				HashMap input = (HashMap) details.get("inputs");
				// Each entity's inputs are merged into the shared map, so a key from an earlier
				// entity stays until a later one overwrites it.
				inputs.putAll(input);
	
				// The offset is set before each fill, so every detail's page numbers count all
				// earlier prints.
				inputs.put("AddToPgNumber", AddToPgNumber);
				// An entity with no detail rows gives no print.
				if (!techList.isEmpty()) {
	
					ReportJRRewindableDataSource dataSrc = new ReportJRRewindableDataSource(techList);
					JasperPrint jrPrint = JasperFillManager.fillReport(jasperRep, inputs, dataSrc);
					AddToPgNumber += jrPrint.getPages().size();
					printList.add(jrPrint);
				}
			}
			}
			// reportName has every slash removed before it is used as the file name.
			reportFileName = getFormattedFileName(reportName);
			String[] sheetNamesArray = new String[sheetNames.size()];
			sheetNamesArray = sheetNames.toArray(sheetNamesArray);
			// All prints go into one export, with the sheet names passed along for formats that
			// use them.
			ReportExportUtil.exportReporter(format, printList, reportFileName, response, request, locale, sheetNamesArray, loginId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // Fills details for HDT Reports of type User and Group
    private void fillDetailsForHDTExport(Hashtable reportList,
            ArrayList detailsList, ArrayList<String> loginIds,
            String objectClass) {
        // Ids arrive as User_5 or Group_7 and are parsed to numbers for the bulk lookups.
        // Technicians use the HelpdeskUtil and TechnicianHandler lookups with the direct user
        // list, and groups use the ADMPGroupDelegationUtil lookups. Each entity then gets its
        // header inputs. For each domain in its role table it gets rows for roles, OUs, templates,
        // whichever include and exclude lists exist, and credentials.
        try {
            Long[] loginIdsArr = new Long[loginIds.size()];
            int i = 0;
            for (String str : loginIds) {
                String[] strList = str.split("_");
                loginIdsArr[i] = Long.parseLong(strList[1]);
                i++;
            }
            Hashtable loginIdVsDomainRoles = new Hashtable();
            Hashtable loginIdVsDomainCredential = new Hashtable();
            Hashtable loginIdVsOUList = new Hashtable();
            Hashtable loginIdVsTemplateList = new Hashtable();
            Hashtable loginIdVsIncludeGroups = new Hashtable();
            Hashtable loginIdVsIncludeOUs = new Hashtable();
            Hashtable loginIdVsExcludeGroups = new Hashtable();
            Hashtable loginIdVsExcludeOUs = new Hashtable();
            if (objectClass.equalsIgnoreCase("User")) {
                // The direct user list is read once and passed, with TRUE, to every technician
                // lookup.
                ArrayList directUserList = TechnicianDataHandler.getDirectUsers();
                loginIdVsDomainCredential = HelpdeskUtil.getLoginIdVsDomainCredentials(loginIdsArr, Boolean.TRUE, directUserList);
                loginIdVsDomainRoles = TechnicianHandler.getRoleListForHDT(loginIdsArr, rb, directUserList);
                loginIdVsOUList = HelpdeskUtil.getOUList(loginIdsArr, Boolean.TRUE, directUserList);
                loginIdVsTemplateList = FcLayoutViewHandler.getAuthorizedLayouts(loginIdsArr, rb, Boolean.TRUE, directUserList);
                loginIdVsIncludeGroups = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "group", "INCLUDE", Boolean.TRUE, directUserList);
                loginIdVsIncludeOUs = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "organizationalUnit", "INCLUDE", Boolean.TRUE, directUserList);
                loginIdVsExcludeGroups = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "group", "EXCLUDE", Boolean.TRUE, directUserList);
                loginIdVsExcludeOUs = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "organizationalUnit", "EXCLUDE", Boolean.TRUE, directUserList);
            } else if (objectClass.equalsIgnoreCase("Group")) {
                // The group lookups take only the ids, with no direct user list.
                loginIdVsDomainCredential = ADMPGroupDelegationUtil.getGroupIdVsDomainCredentials(loginIdsArr);
                loginIdVsDomainRoles = ADMPGroupDelegationUtil.getRoleListForADMPGroup(loginIdsArr, rb);
                loginIdVsOUList = ADMPGroupDelegationUtil.getOUListForADMPGroup(loginIdsArr);
                loginIdVsTemplateList = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(loginIdsArr, rb);
                loginIdVsIncludeGroups = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "group", "INCLUDE");
                loginIdVsIncludeOUs = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "organizationalUnit", "INCLUDE");
                loginIdVsExcludeGroups = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "group", "EXCLUDE");
                loginIdVsExcludeOUs = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "organizationalUnit", "EXCLUDE");
            }
            String credentialActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.impersonate_admin");
            String roleActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.role_name");
            String ouActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.delegated_ou");
            String templateActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.templates");
            String includeGroup = rb.getString("admp.deleg.hdt_deleg.hdt_export.include_group");
            String includeOU = rb.getString("admp.deleg.hdt_deleg.hdt_export.include_ou");
            String excludeGroup = rb.getString("admp.deleg.hdt_deleg.hdt_export.exclude_group");
            String excludeOU = rb.getString("admp.deleg.hdt_deleg.hdt_export.exclude_ou");
            // When this flag is on, the built-in authentication domain is shown with the zmonit
            // authentication label.
            boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
            for (String str : loginIds) {
                String[] strList = str.split("_");
                Long loginId = Long.parseLong(strList[1]);
                Hashtable resultList = new Hashtable();
                // reportList is keyed by the same User_5 form as the ids.
                Hashtable resultRow = (Hashtable) reportList.get(str);
                HashMap inputs = new HashMap();
                String domainNameVal = (String) resultRow.get("DOMAINNAME");
                // link holds the HTML-escaped name, while Name holds the plain translated name.
                inputs.put("link", ClientUtil.htmlEscape(rb.getString((String) resultRow.get("FULL_NAME"))));
                inputs.put("Name", rb.getString((String) resultRow.get("FULL_NAME")));
                inputs.put("NameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_export.name"));
                inputs.put("LoginName", rb.getString((String) resultRow.get("NAME")));
                inputs.put("LoginNameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_export.login_name"));
                if (isZMONITEnabled && domainNameVal.contains("ADManager Plus Authentication")) {
                    inputs.put("DomainName", rb.getString("admp.common.zmonit_authentication"));
                } else {
                    inputs.put("DomainName", rb.getString(domainNameVal));
                }
                inputs.put("DomainNameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_export.domain_name"));
                inputs.put("TechnicianDescriptionTitle", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.description"));
                inputs.put("TechnicianDescription", rb.getString((String) resultRow.get("DESCRIPTION")));
                inputs.put("DomainNameHeader", rb.getString("admp.deleg.hdt_deleg.hdt_export.domain_name"));
                inputs.put("ActionName", rb.getString("admp.deleg.hdt_deleg.hdt_export.action_name"));
                inputs.put("Values", rb.getString("admp.deleg.hdt_deleg.hdt_export.values"));
                inputs.put("ObjectClass", rb.getString("admp.common.attrib_disp_name.obj_class"));
                // The object class text follows the objectClass argument, not the row data.
                if (objectClass.equalsIgnoreCase("Group")) {
                    inputs.put("ObjectClassValue", rb.getString("admp.common.objectclass.group"));
                } else {
                    inputs.put("ObjectClassValue", rb.getString("admp.common.objectclass.user"));
                }
                Hashtable domainVsCredential = (Hashtable) loginIdVsDomainCredential.get(loginId);
                Hashtable domainVsRoles = (Hashtable) loginIdVsDomainRoles.get(loginId);
                Hashtable domainVsOUs = (Hashtable) loginIdVsOUList.get(loginId);
                Hashtable domainVsTemplates = (Hashtable) loginIdVsTemplateList.get(loginId);
                Hashtable domainVsIncludeGroups = (Hashtable) loginIdVsIncludeGroups.get(loginId);
                Hashtable domainVsIncludeOUs = (Hashtable) loginIdVsIncludeOUs.get(loginId);
                Hashtable domainVsExcludeGroups = (Hashtable) loginIdVsExcludeGroups.get(loginId);
                Hashtable domainVsExcludeOUs = (Hashtable) loginIdVsExcludeOUs.get(loginId);
                // Only entities with a role table get details. Their domains come from its keys,
                // in Hashtable order.
                if (domainVsRoles != null) {
                    Enumeration configuredDomains = domainVsRoles.keys();
                    ArrayList techList = new ArrayList();
                    String domainName = null;
                    if (configuredDomains != null) {
                        while (configuredDomains.hasMoreElements()) {
                            domainName = (String) configuredDomains.nextElement();
                            String rolesName = (String) domainVsRoles.get(domainName);
                            if (rolesName.equals("")) {
                                rolesName = "-";
                            }
                            if (domainName.equalsIgnoreCase("All Domains")) {
                                // All Domains is shown with its localized label, while the lookups
                                // below still use the raw key.
                                addToDetailsList(techList, rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains"), roleActionName, rolesName);
                            } else {
                                addToDetailsList(techList, domainName, roleActionName, rolesName);
                            }
                            // A domain with no OU list shows the all text.
                            String ouNames = rb.getString("admp.common.text.all");
                            if (domainVsOUs != null && domainVsOUs.get(domainName) != null) {
                                ouNames = (String) domainVsOUs.get(domainName);
                            }
                            addToDetailsList(techList, "", ouActionName, ouNames);
                            // Templates default to all templates. Any categories present replace
                            // that with one line per category: an underlined name, a colon, the
                            // names and a line break.
                            String templateNames = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                            if (domainVsTemplates != null && domainVsTemplates.get(domainName) != null) {
                                Hashtable<String, String> templatesHash = (Hashtable<String, String>) domainVsTemplates.get(domainName);
                                if (templatesHash.size() > 0) {
                                    templateNames = "";
                                }
                                for (Object tempCategory : templatesHash.keySet()) {
                                    templateNames += "<U>" + tempCategory.toString() + "</U>:" + templatesHash.get(tempCategory.toString()) + "<br/>";
                                }
                            }
                            addToDetailsList(techList, "", templateActionName, templateNames);
                            if (domainVsIncludeGroups != null && domainVsIncludeGroups.get(domainName) != null) {
                                addToDetailsList(techList, "", includeGroup, (String) domainVsIncludeGroups.get(domainName));
                            }
                            if (domainVsIncludeOUs != null && domainVsIncludeOUs.get(domainName) != null) {
                                addToDetailsList(techList, "", includeOU, (String) domainVsIncludeOUs.get(domainName));
                            }
                            if (domainVsExcludeGroups != null && domainVsExcludeGroups.get(domainName) != null) {
                                addToDetailsList(techList, "", excludeGroup, (String) domainVsExcludeGroups.get(domainName));
                            }
                            if (domainVsExcludeOUs != null && domainVsExcludeOUs.get(domainName) != null) {
                                addToDetailsList(techList, "", excludeOU, (String) domainVsExcludeOUs.get(domainName));
                            }
                            // Credentials must have an entry for every role domain, since toString
                            // is called on it. true shows yes, and any other text shows no.
                            String credential = domainVsCredential.get(domainName).toString();
                            if (credential.equalsIgnoreCase("true")) {
                                credential = rb.getString("admp.deleg.hdt_deleg.hdt_export.yes");
                            } else {
                                credential = rb.getString("admp.deleg.hdt_deleg.hdt_export.no");
                            }
                            addToDetailsList(techList, "", credentialActionName, credential);
                        }
                        // One entry per entity pairs its detail rows with its header inputs.
                        resultList.put("detailsList", techList);
                        resultList.put("inputs", inputs);
                        detailsList.add(resultList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Filling the details for HDT Roles Export and copying to ArrayList
    private void fillDetailsForRolesExport(Hashtable roleVsDetails, ArrayList detailsList, ArrayList<Long> roleIds) {
        // Role action ids come from HelpDeskRoleUtil, which also fills actionIdVsName with the
        // names of the actions it returns.
        Hashtable actionIdVsName = new Hashtable();
        Hashtable detailsHash = HelpDeskRoleUtil.getRoleActionsIds(roleIds.toArray(new Long[roleIds.size()]), actionIdVsName);
        for (Long roleId : roleIds) {
            Hashtable resultList = new Hashtable();
            HashMap inputs = new HashMap();
            ArrayList roleList = new ArrayList();
            HashMap resultRow = (HashMap) roleVsDetails.get(roleId);
            inputs.put("link", ClientUtil.htmlEscape(rb.getString((String) resultRow.get("ADMP_ROLE_NAME"))));
            inputs.put("Name", rb.getString((String) resultRow.get("ADMP_ROLE_NAME")));
            inputs.put("NameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_name"));
            String desc = (String) resultRow.get("ADMP_ROLE_DESCRIPTION");
            // A missing description shows a spaced dash.
            if (desc == null || desc.equals("")) {
                desc = " - ";
            }
            inputs.put("roleDesc", rb.getString(desc));
            inputs.put("roleDescription", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            inputs.put("Level", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            inputs.put("ActionName", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            inputs.put("Values", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            setListForRoleDetails(roleList, (Hashtable) detailsHash.get(roleId), actionIdVsName, roleId);
            resultList.put("detailsList", roleList);
            resultList.put("inputs", inputs);
            detailsList.add(resultList);
        }
    }

    //Collects the selected actions of a role under each of its parent tabs, in sorted tab order
    private void setListForRoleDetails(ArrayList detailsList, Hashtable detailsHash, Hashtable actionIdVsName, Long roleId) {
        // detailsHash maps an action id to the ids under it, with key 0 holding the role's top tab
        // ids; its keys are every action id in the role.
        ArrayList<Long> parentIds = (ArrayList<Long>) detailsHash.get(Long.valueOf(0));
        ArrayList<Long> actionIdsList = Collections.list(detailsHash.keys());
        ArrayList<Long> mgmtActionIdList = new ArrayList();
        ArrayList<String> mgmtActionNameList = new ArrayList();
        // The children of each tab are loaded with their name keys, paired by position in the two
        // lists.
        ArrayList actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.MANAGEMENT_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            mgmtActionIdList.add((Long) hash.get("ACTION_ID"));
            mgmtActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> reportActionIdList = new ArrayList();
        ArrayList<String> reportActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.REPORT_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            reportActionIdList.add((Long) hash.get("ACTION_ID"));
            reportActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> adminActionIdList = new ArrayList();
        ArrayList<String> adminActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            adminActionIdList.add((Long) hash.get("ACTION_ID"));
            adminActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> o365ActionIdList = new ArrayList();
        ArrayList<String> o365ActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.OFFICE365_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            o365ActionIdList.add((Long) hash.get("ACTION_ID"));
            o365ActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> backupActionIdList = new ArrayList();
        ArrayList<String> backupActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.RMP_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            backupActionIdList.add((Long) hash.get("ACTION_ID"));
            backupActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        // Tabs are visited in ascending id order, and the sort changes the list held in
        // detailsHash itself. A parent id that matches none of the four named tabs is expanded
        // with the RMP tab's children. With no top tab ids, only the management tab is expanded.
        if (parentIds != null) {
            Collections.sort(parentIds);
            for (int i = 0; i < parentIds.size(); i++) {
                Long parentId = parentIds.get(i);
                if (parentId.equals(DelegationUtil.MANAGEMENT_TAB_ACTION_ID)) {
                    for (int j = 0; j < mgmtActionIdList.size(); j++) {
                        ArrayList mgmtList = new ArrayList();
                        getMgmtChildSelectedIds(mgmtActionIdList.get(j), mgmtActionNameList.get(j), actionIdsList, actionIdVsName, mgmtList, detailsHash);
                        detailsList.addAll(mgmtList);
                    }
                } else if (parentId.equals(DelegationUtil.REPORT_TAB_ACTION_ID)) {
                    for (int j = 0; j < reportActionIdList.size(); j++) {
                        ArrayList reportList = new ArrayList();
                        getReportChildSelectedIds(reportActionIdList.get(j), reportActionNameList.get(j), actionIdsList, actionIdVsName, reportList, detailsHash);
                        detailsList.addAll(reportList);
                    }
                } else if (parentId.equals(DelegationUtil.ADMINISTRATION_TAB_ACTION_ID)) {
                    for (int j = 0; j < adminActionIdList.size(); j++) {
                        ArrayList adminList = new ArrayList();
                        getReportChildSelectedIds(adminActionIdList.get(j), adminActionNameList.get(j), actionIdsList, actionIdVsName, adminList, detailsHash);
                        detailsList.addAll(adminList);
                    }
                } else if (parentId.equals(DelegationUtil.OFFICE365_TAB_ACTION_ID)) {
                    for (int j = 0; j < o365ActionIdList.size(); j++) {
                        ArrayList o365List = new ArrayList();
                        // Within the Office 365 tab, the report child uses the O365 report walk
                        // and every other child uses the management walk.
                        if (o365ActionIdList.get(j).equals(DelegationUtil.OMP_INT_REPORT_ACTION_ID)) {
                            getO365ReportChildSelectedIds(o365ActionIdList.get(j), o365ActionNameList.get(j), actionIdsList, actionIdVsName, o365List, detailsHash);
                        } else {
                            getMgmtChildSelectedIds(o365ActionIdList.get(j), o365ActionNameList.get(j), actionIdsList, actionIdVsName, o365List, detailsHash);
                        }
                        detailsList.addAll(o365List);
                    }
                } else {
                    for (int j = 0; j < backupActionIdList.size(); j++) {
                        ArrayList backupList = new ArrayList();
                        getReportChildSelectedIds(backupActionIdList.get(j), backupActionNameList.get(j), actionIdsList, actionIdVsName, backupList, detailsHash);
                        detailsList.addAll(backupList);
                    }
                }
            }
        } else {
            for (int j = 0; j < mgmtActionIdList.size(); j++) {
                ArrayList mgmtList = new ArrayList();
                getMgmtChildSelectedIds(mgmtActionIdList.get(j), mgmtActionNameList.get(j), actionIdsList, actionIdVsName, mgmtList, detailsHash);
                detailsList.addAll(mgmtList);
            }
        }
    }

	/**
	 * Method to populate report details for particular role for a selected HDT.
	 */
	private void getMgmtChildSelectedIds(Long adMgmtId , String adMgmtName , ArrayList actionIdsList , Hashtable actionIdVsName ,ArrayList dataList , Hashtable detailsHash ) 
	{
		// Walks the action tree below one top action with database child lookups, keeping only ids
		// present in the role. Create-type ids produce one row: the single and bulk variants are
		// named in the action column, and the other children are grouped by category, each
		// category on its own line. Other ids produce one row per child, naming that child's own
		// children. Only the first row in dataList carries the top action name.
		try
		{
			// Level 2 ids are read from the database, not from the role, and are then checked
			// against the role's ids.
			ArrayList<Long>childIds = getChildIds (adMgmtId);   // for level2
			for(int i=0;i<childIds.size(); i++)
			{
				Long childId = childIds.get(i);
				if(actionIdsList.contains( childId))
				{
					ArrayList<Long> firstLevelChildIds = getChildIds ( childId);   // for level3
					for(int j=0; j<firstLevelChildIds.size();j++)
					{
						Long firstLevelId = firstLevelChildIds.get( j);
						if(actionIdsList.contains( firstLevelId))
						{
							// These create-type ids are summarised in one row rather than in one
							// row per child.
							if(firstLevelId.equals( DelegationUtil.CREATE_USER_ACTION_ID) || firstLevelId.equals( DelegationUtil.CREATE_CONTACT_ACTION_ID) || firstLevelId.equals( DelegationUtil.CREATE_GROUP_ACTION_ID)  || firstLevelId.equals( DelegationUtil.CREATE_OU_ACTION_ID) || firstLevelId.equals( DelegationUtil.CREATE_SHARED_MAILBOX_ACTION_ID)|| firstLevelId.equals(DelegationUtil.MODIFY_O365_DISTRIBUTION_GROUP_ACTION_ID) )
							{
								// The role's ids under this create-type action.
								ArrayList<Long> secondLevelChildIds = (ArrayList)detailsHash.get( firstLevelId);   // for level4
								String firstLevelChild = "";
								String secondLevelChild = "";
								Hashtable<Long,ArrayList<Long>> categoryVsAttributes = new Hashtable<Long,ArrayList<Long>>();
								for(int k=0; k<secondLevelChildIds.size();k++)
								{
									Long secondLevelId = secondLevelChildIds.get( k);
									// Single, bulk and similar variants are listed by name; every
									// other child is a category whose own children are collected.
									if(!secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_USER_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_CONTACT_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_CONTACT_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_GROUP_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_GROUP_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_OU_ACTION_ID)&& !secondLevelId.equals( DelegationUtil.CREATE_BULK_OU_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINGLE_SHARED_MAILBOX_ACTION_ID) && !secondLevelId.equals( DelegationUtil.MODIFY_SHARED_MAILBOX_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_SINLGLE_COMPUTER_ACTION_ID) && !secondLevelId.equals( DelegationUtil.CREATE_BULK_COMPUTER_ACTION_ID) && !secondLevelId.equals(DelegationUtil.MODIFY_SINGLE_O365_DISTRIBUTION_GROUP_ACTION_ID))
									{	
										ArrayList<Long> thirdLevelChildIds = (ArrayList)detailsHash.get( secondLevelId);
										if( thirdLevelChildIds !=null)
										{
											for(int l=0; l<thirdLevelChildIds.size(); l++)
											{
												Long thirdLevelId = thirdLevelChildIds.get( l);
												// Groups the third-level ids by their category id.
												if(categoryVsAttributes.get( secondLevelId)==null)
												{
													ArrayList<Long> actionIds = new ArrayList<Long>();
													actionIds.add( thirdLevelId);
													categoryVsAttributes.put( secondLevelId , actionIds);
												}
												else
												{
													ArrayList<Long> actionIds=categoryVsAttributes.get( secondLevelId);
													actionIds.add( thirdLevelId);
												}
											}
										}
									}
									else
									{
										if(!firstLevelChild.equals( ""))
											firstLevelChild = firstLevelChild + " , ";
										if(actionIdVsName.get( secondLevelId)!=null)
											firstLevelChild = firstLevelChild + rb.getString((String)actionIdVsName.get( secondLevelId));
										else
											firstLevelChild = firstLevelChild + "";
									}
								}
								// Categories come out in Hashtable order, and each one after the
								// first starts on a new line.
								Enumeration keys = categoryVsAttributes.keys();
								while(keys.hasMoreElements())
								{
									Long key = (Long)keys.nextElement();
									if(!secondLevelChild.equals( ""))
										secondLevelChild = secondLevelChild + "<BR/>";
									// Office 365 categories are labelled with the o365 resource
									// text instead of their own name.
									if( key.equals( DelegationUtil.OFFICE_365_ID) || key.equals( DelegationUtil.SHARED_MAILBOX_OFFICE_365_ID))
									{
										
										secondLevelChild = secondLevelChild + "<U>"+rb.getString("admp.mgmt.fc_layout.common.text_o365")+"</U> : ";	
									}
									else
									{
										if(actionIdVsName.get( key)!=null)
											secondLevelChild = secondLevelChild + "<U>"+rb.getString((String)actionIdVsName.get( key)) + "</U> : ";
										else
											secondLevelChild = secondLevelChild + "";
									}
									
									ArrayList<Long> list = categoryVsAttributes.get( key);
									String ids="";
									Iterator ite = list.iterator();
									while(ite.hasNext())
									{
										Long allIds = (Long)ite.next();
										if(!ids.equals( ""))
										{
											ids = ids + " , ";
										}
										if(actionIdVsName.get( allIds)!=null)
											ids = ids + rb.getString((String)actionIdVsName.get( allIds));
										else
											ids = ids + "";
										
									}
									secondLevelChild = secondLevelChild + ids;
								}
								String action = "";
								// dataList is fresh for each top action, so an empty list means
								// this is its first row.
								if(dataList.size() == 0)
								{
									// For this management name key, the label gets an O365 prefix.
									if(adMgmtName.equals("admp.mgmt.fileserver.perm_mgmt.mgmt_name"))
									{
										action = "O"+"365 " + rb.getString(adMgmtName);
									}
									else
									{
										action = rb.getString(adMgmtName);
									}
								}
								addToDetailsList(dataList , action , firstLevelChild , secondLevelChild);
							}
							else
							{
								// Other actions give one row per role-held child.
								ArrayList<Long> secondLevelChildIds = (ArrayList)detailsHash.get( firstLevelId);
								String firstLevelChild = "";
								// one row per second level action, listing its third level actions
								for(int k=0; k<secondLevelChildIds.size();k++)
								{
									Hashtable<String,String> domainVsDetails = new Hashtable<String,String>();
									String secondLevelChild = "";
									Long secondLevelId = secondLevelChildIds.get( k);
									if(actionIdVsName.get( secondLevelId)!=null)
										firstLevelChild = rb.getString((String)actionIdVsName.get( secondLevelId));
									else
										firstLevelChild = "";
									// A child with no entries of its own gets an empty value.
									if(detailsHash.get( secondLevelId)!=null)
									{
										ArrayList<Long> thirdLevelChildIds = (ArrayList)detailsHash.get( secondLevelId);
										for(int l=0; l<thirdLevelChildIds.size(); l++)
										{
											Long thirdLevelId = thirdLevelChildIds.get( l);
											if(!secondLevelChild.equals( ""))
												secondLevelChild = secondLevelChild + " , ";
											if(actionIdVsName.get( thirdLevelId)!=null)
												secondLevelChild = secondLevelChild + rb.getString((String)actionIdVsName.get( thirdLevelId));
											else
												secondLevelChild = secondLevelChild + "";
										}
									}
									String action = "";
									if(dataList.size() == 0)
									{
										if(adMgmtName.equals("admp.mgmt.fileserver.perm_mgmt.mgmt_name"))
										{
											action = "O365 " + rb.getString(adMgmtName);
										}
										else
										{
											action = rb.getString(adMgmtName);
										}
									}
									addToDetailsList(dataList , action , firstLevelChild , secondLevelChild);
								}
							}
						}
						else 
						{
							// Deny bulk ids are stored as values under the child rather than as
							// keys, so they are looked up in the child's list and shown with a
							// dash as value.
							if( firstLevelId.equals( DelegationUtil.DENY_BULK_MODIFY_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_USER_CSV_ACTION_ID)  || firstLevelId.equals(DelegationUtil.DENY_BULK_COMP_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_CONTACT_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_GROUP_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_OU_CSV_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_MODIFY_GROUP_ACTION_ID) || firstLevelId.equals( DelegationUtil.DENY_BULK_COMPUTER_ACTION_ID))
							{
								ArrayList<Long> list = (ArrayList)detailsHash.get( childId);
								if(list.contains( firstLevelId))
								{
									String action = "";
									if(dataList.size() == 0)
									{
										action = rb.getString(adMgmtName);
									}
									if(actionIdVsName.get( firstLevelId) != null)
										addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( firstLevelId)) , "-");
									else
										addToDetailsList(dataList , action , "" , "-");
								}
							}
						}
						
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Method to populate report details for particular report selected and domain for a selected HDT.
	 */
	private void getReportChildSelectedIds(Long adReportId , String adReportsName , ArrayList actionIdsList , Hashtable actionIdVsName ,ArrayList dataList , Hashtable detailsHash)
	{
		// Id 100002 lists its direct children from the role, without values. Any other top action
		// lists each role-held child once, with that child's own role-held children joined by a
		// spaced comma as the value.
		try
		{
			if( adReportId.longValue() == 100002L )
			{
				// Children of 100002 come from the role itself, not from the database.
				ArrayList<Long> childIds = (ArrayList)detailsHash.get( adReportId);
				for(int j=0; childIds!=null && j<childIds.size();j++)
				{
					Long childId = childIds.get( j);
					String action ="";
					if(dataList.size() == 0)
					{
						action = rb.getString(adReportsName);
					}
					if( actionIdVsName.get( childId)!=null)
					{
						addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( childId)) , "");
					}
					else
					{
						addToDetailsList(dataList , action , "" , "");
					}
				}
			}
			else
			{
			
				ArrayList<Long>childIds = getChildIds (adReportId);   // for level2
				for(int i=0;i<childIds.size(); i++)
				{
					Long childId = childIds.get(i);
					if(actionIdsList.contains( childId))
					{
						// Leaf ids of this child as held by the role.
						ArrayList<Long> childIdsLevel1 = (ArrayList)detailsHash.get( childId);
						Hashtable<String,String> domainVsDetails = new Hashtable<String,String>();
						String values="";
						for(int j=0;j<childIdsLevel1.size();j++)
						{
							Long level1Id = childIdsLevel1.get(j);
							// The spaced comma goes between names, not after the last one.
							if(j != 0)
								values = values + " , ";
							String val = "";
							if(actionIdVsName.get( level1Id) != null)
							{
								val = rb.getString((String)actionIdVsName.get( level1Id));
							}
							values = values + val;
							
						}
						String action = "";
						if(dataList.size() == 0)
						{
							action = rb.getString(adReportsName);
						}
						if( actionIdVsName.get( childId)!=null)
						{
							addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( childId)) , values);
						}
						else
						{
							addToDetailsList(dataList , action , "" , values);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Method to populate report details for particular O365 report and Domain for a selected HDT.
	 */
	private void getO365ReportChildSelectedIds(Long o365ReportId , String o365ReportName , ArrayList actionIdsList , Hashtable actionIdVsName ,ArrayList dataList , Hashtable detailsHash)
	{
		// Walks two database levels below the O365 report action, checking each id against the
		// role's ids. The role-held ids at the lowest level become the value text.
		ArrayList<Long>childIds = getChildIds (o365ReportId);   // for level2
		for(int i=0;i<childIds.size(); i++)
		{
			Long childId = childIds.get(i);
			if(actionIdsList.contains( childId))
			{
				ArrayList<Long> firstLevelChildIds = getChildIds ( childId);   // for level3
				for(int j=0; j<firstLevelChildIds.size();j++)
				{
					Long firstLevelId = firstLevelChildIds.get( j);
					if(actionIdsList.contains( firstLevelId))
					{
						ArrayList<Long> childIdsLevel1 = (ArrayList)detailsHash.get( firstLevelId);
						String values="";
						for(int k=0;k<childIdsLevel1.size();k++)
						{
							Long level1Id = childIdsLevel1.get(k);
							if(k != 0)
								values = values + " , ";
							String val = "";
							if(actionIdVsName.get( level1Id) != null)
							{
								val = rb.getString((String)actionIdVsName.get( level1Id));
							}
							values = values + val;
							
						}
						String action = "";
						if(dataList.size() == 0)
						{
							// The label gets an O365 prefix, on the first row only.
							action = "O"+"365 " + rb.getString(o365ReportName);
						}
						if( actionIdVsName.get( firstLevelId)!=null)
						{
							addToDetailsList(dataList , action , rb.getString((String)actionIdVsName.get( firstLevelId)) , values);
						}
						else
						{
							addToDetailsList(dataList , action , "" , values);
						}
					}
				}
			}
		}
	}

	/**
	 * returns all the ids that are available in the ADMPActionDetails table against the specified parentId
	 */
	private ArrayList<Long> getChildIds (Long actionId) 
	{
		// Children are read from ADMPActionDetails by PARENT_ID, in the order returned. The list
		// is empty when there are no rows or the read fails.
		ArrayList<Long> childIdList = new ArrayList<Long>();
		try
		{
			Criteria crit = new Criteria (Column.getColumn("ADMPActionDetails" , "PARENT_ID") , actionId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADMPActionDetails" , crit);
			if (!dataObj.isEmpty()) 
			{
				Iterator ite = dataObj.getRows ("ADMPActionDetails");
				while (ite.hasNext()) 
				{
					Row row = (Row)ite.next();
					Long childId = (Long) row.get("ACTION_ID");
					childIdList.add (childId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return childIdList;
	}

	/**
	 * Method populate HDT details for roles
	 */
	private Hashtable setDetailsForRoles(ArrayList reportList , ArrayList visibleColumnList , ArrayList resultList , ArrayList sheetNames , ArrayList<Long> roleIds)
	{
		// For each role, records its id, details and sheet name. It then turns the role's user
		// list into escaped text joined by spaced commas, or a dash when empty, and writes it back
		// into the same map. Visible column values default to a spaced dash.
		Hashtable roleVsDetails = new Hashtable();
		for (int i = 0; i < reportList.size(); i++) 
		{
			HashMap hash = (HashMap) reportList.get(i);
			roleIds.add( (Long)hash.get("ADMP_ROLE_ID"));
			roleVsDetails.put( (Long)hash.get("ADMP_ROLE_ID"), hash);
			// Each role adds a sheet name for its detail print.
			sheetNames.add(rb.getString((String)hash.get("ADMP_ROLE_NAME")));
			ArrayList list = (ArrayList)hash.get("ADMP_ROLE_USERS");
			String users="";
			for(int j=0;j<list.size();j++)
			{
				users = users + ClientUtil.htmlEscape(rb.getString((String)list.get(j)));
				if(j < list.size() -1) 
					users = users + " , ";
			}
			if(users.equals("")) 
				users="-";
			hash.put("ADMP_ROLE_USERS" , users);
			Hashtable detailsHash = new Hashtable();
			for (int j = 0; j < visibleColumnList.size(); j++) 
			{
				HashMap columnMap = (HashMap) visibleColumnList.get(j);
				String key = (String) columnMap.get("COL_NAME");
				String value = (String) hash.get(key);
				if (value == null || value.equals("")) 
				{
					value = " -";
				}
				if(key.equals("ADMP_ROLE_DESCRIPTION"))
				{
					// Descriptions are HTML-encoded after translation; other values are only
					// translated.
					detailsHash.put(key, ADMPEncoder.encodeHTML(rb.getString(value)));
				}
				else
				{
					detailsHash.put(key, rb.getString(value));
				}
			}
			resultList.add(detailsHash);
		}
		return roleVsDetails;
	}

	/**
	 * Turns each technician or group in loginIds into one summary row holding only its visible
	 * columns, in loginIds order, with its role names joined by commas or a dash when it has none.
	 */
	public void setDetailsListForExport( Hashtable reportList, ArrayList resultList , ArrayList sheetNames , ArrayList visibleColumnList , ArrayList<String> loginIds )
	{
		
		Iterator ite = loginIds.iterator();
		while(ite.hasNext())
		{
			String loginId = (String)ite.next();
			String roleListString = "";
			Hashtable hash = (Hashtable) reportList.get( loginId);
			ArrayList roleList = (ArrayList) hash.get("ADMP_ROLE_NAME");
			for(int j=0;j<roleList.size(); j++)
			{
				Hashtable detailsHash = (Hashtable)roleList.get( j);
				String value = (String)detailsHash.get( "ADMP_ROLE_NAME");
				roleListString = roleListString + rb.getString(value);
				if(j != roleList.size()-1)
					roleListString = roleListString + ",";
			}
			if(roleListString.length() == 0)
			{
				roleListString = "-";
			}
			Hashtable detailsHash = new Hashtable();
			for (int j = 0; j < visibleColumnList.size(); j++) 
			{
				HashMap visibleColumn = (HashMap) visibleColumnList.get(j);
				String key = (String) visibleColumn.get("COL_NAME");
				// Only columns present in the entity's map are written; the others are left out of
				// the row.
				if (hash.get(key) != null) 
				{
					if (key.equalsIgnoreCase("ADMP_ROLE_NAME"))
					{
						detailsHash.put(key, roleListString);
					} 
					else if (key.equalsIgnoreCase("STATUS")) 
					{
						 String status = (String) hash.get(key);
						    // Status text maps DEACTIVATED to disabled and FORCEDOUT to forced
						    // out; any other status shows as enabled.
						    if (status.equalsIgnoreCase("DEACTIVATED")) 
						    	status = rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled");
						    else if (status.equalsIgnoreCase("FORCEDOUT")) 
						    	status = rb.getString("admp.deleg.hdt_deleg.hdd_reports.forced_out");
						    else                     
						    	status = rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled");
						    detailsHash.put(key, status);
					} 
					else if (key.equalsIgnoreCase("DESCRIPTION"))	
					{
						detailsHash.put(key, ClientUtil.htmlEscape(rb.getString((String) hash.get(key))));
					}
					else 
						detailsHash.put(key, rb.getString((String) hash.get(key)));
					// Each entity not forced out adds a sheet name from its escaped full name, so
					// the sheets follow loginIds order.
					if (key.equalsIgnoreCase("FULL_NAME")) 
					{
						  if(!((String)hash.get("STATUS")).equalsIgnoreCase("FORCEDOUT"))
						    {
							  sheetNames.add(ClientUtil.htmlEscape(rb.getString((String) hash.get(key))));
						    }
						
					} 
				}
			}
			resultList.add(detailsHash);
		}
	}

	/**
	 * Method to initialise column list for Role details
	 */
	private void setColumnListForRoleDetails(ArrayList<HashMap> visibleColumns)
	{
		// COLUMN_NAME holds resource keys. field1 to field3 match the keys that addToDetailsList
		// sets.
		String col_name [] = {"field1" , "field2" , "field3"};
		String column_name [] = {"admp.deleg.hdt_deleg.hdt_roles_export.level" , "admp.deleg.hdt_deleg.hdt_roles_export.action_name", "admp.deleg.hdt_deleg.hdt_roles_export.values"};
		for(int i=0; i< col_name.length; i++)
		{
			HashMap columnMap = new HashMap();
			columnMap.put("COL_NAME" , col_name[i]);
			columnMap.put("COLUMN_NAME" , column_name[i]);
			visibleColumns.add( columnMap);
		}
	}

	/**
	 * Method to initialize column list for HDT details.
	 */
	private void setColumnListForHDTDetails(ArrayList<HashMap> visibleColumns)
	{
		// The same three fields as the role layout, labelled as domain, action and values.
		String col_name [] = {"field1" , "field2" , "field3"};
		String column_name [] = {"admp.deleg.hdt_deleg.hdt_export.domain_name" , "admp.deleg.hdt_deleg.hdt_export.action_name", "admp.deleg.hdt_deleg.hdt_export.values"};
		for(int i=0; i< col_name.length; i++)
		{
			HashMap columnMap = new HashMap();
			columnMap.put("COL_NAME" , col_name[i]);
			columnMap.put("COLUMN_NAME" , column_name[i]);
			visibleColumns.add( columnMap);
		}
	}

	/**
	 * Method to add the HDT's details 
	 */
	private void addToDetailsList(ArrayList detailsList , String domainName , String actionName , String values)
	{
		// field1 to field3 are the keys the detail designs read, matching
		// setColumnListForRoleDetails and setColumnListForHDTDetails.
		Hashtable row = new Hashtable();
		row.put("field1" , domainName);
		row.put("field2" , actionName);
		row.put("field3" , values);
		detailsList.add( row);
	}

	/**
	 * Removes every '/' from the given file name
	 */
	private static String getFormattedFileName(String reportFileName){
        // Splits on slashes and joins the pieces back, so every slash is removed: HDT/Report/1
        // becomes HDTReport1. A null name is returned as null.
        if(reportFileName != null){
            String reportFileName1 = reportFileName;
            Vector vector = new Vector();
            String strTemp = new String();
            for(int i = 0; i < reportFileName1.length(); i++){
                char c = '/';
                if(reportFileName1.charAt(i) == c){
                    vector.add(strTemp);
                    strTemp = new String();
                } else{
                    strTemp = strTemp + reportFileName1.charAt(i);
                }
            }
            vector.add(strTemp);
            String newreportFileName = "";
            for(int j = 0; j < vector.size(); j++){
                String name = (String)vector.elementAt(j);
                newreportFileName = newreportFileName + name;
            }
            reportFileName = newreportFileName;
        }
        return reportFileName;
    }

	/**
	 * Initialise list for role columns
	 */
	public void initColumnList(ArrayList visibleColumnList)
	{
		// Both the column key and the header text go through rb, so rb must be set, and
		// setDetailsForRoles then reads role values by the translated key.
		String[] col_names = { "ADMP_ROLE_NAME","ADMP_ROLE_DESCRIPTION","ADMP_ROLE_USERS" };
		String[] column_names = {"admp.deleg.hdt_deleg.hdt_roles_export.role_name","admp.deleg.hdt_deleg.hdt_roles_export.role_description","admp.deleg.hdt_deleg.hdt_roles_export.technicians"};

		for (int i = 0; i < col_names.length; i++) 
		{
			HashMap columnMap = new HashMap();
			columnMap.put("COL_NAME", rb.getString(col_names[i]));
			columnMap.put("COLUMN_NAME", rb.getString(column_names[i]));
			visibleColumnList.add(columnMap);
		}
	}

    /**
     * This method is used for set font for PDF export
     *
     * @param reportType, jasperDesign, locale, loginId
     */
    public static void setPDFFontForTitleBand(String reportType, JasperDesign jasperDesign, Locale locale, Long loginId) {
        // Only formats containing pdf are changed. Text fields in the title and page header get
        // the PDF font for this locale and login at size 12; other elements and bands are left as
        // they are.
        if (reportType.toLowerCase().indexOf("pdf") != -1) {
            JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
            JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);
            if (jasperDesign.getTitle() != null) {
                JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                JRElement[] elements = titleBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] instanceof JRDesignTextField) {
                        ((JRDesignTextField) elements[i]).setFont(normalFont);
                    }
                }
            }
            if (jasperDesign.getPageHeader() != null) {
                JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                JRElement[] elements = pageHeaderBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] instanceof JRDesignTextField) {
                        ((JRDesignTextField) elements[i]).setFont(normalFont);
                    }
                }
            }
        }
    }

    /**
     * Set/get exportCount value
     *
     * @param exportCount
     */
    public void setExportRowCount(int exportCount) {
        // Stores the row count of the current export.
        this.exportCount = exportCount;
    }

    /**
     * Returns the count stored by the last export on this instance, or 0 before any export.
     */
    public int getExportRowCount() {
        return this.exportCount;
    }

    /**
     * Prepare the HDT report result based on the selected domains, range and filter criteria
     *
     * @param request
     * @param attributeList
     * @param isReportResult
     * @param isExport
     */
    public void getReportRows(HttpServletRequest request, ArrayList attributeList, boolean isReportResult, boolean isExport) {
        // Report-view version of setReportRows, differing in three places. The range is saved as
        // the default when isNavigate is true. 19008 is stored as a JSONObject through
        // FcJSONUtility, so getUIValues can read it. getReportResultRows renders each column per
        // domain for display.
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject jsonObject = new JSONObject();
            String params = request.getParameter("params");
            JSONObject jsonObj = new JSONObject(params);
            ArrayList<String> tableNames = new ArrayList<String>();
            this.delegatedDomain.clear();
            this.nonADIAMAppDomains.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
            this.nonADIAMAppDomains.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
            Criteria filterCriteria = getReportResultFilterCriteria(jsonObj, tableNames, "User");
            Criteria searchCriteria = null;
            Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            request.setAttribute("searchString", "");
            if (jsonObj.has("search") && (Boolean) jsonObj.get("search")) {
                searchCriteria = getColumnSearchCriteria(request, jsonObj, attributeList);
            }
            Criteria crit = TechnicianHandler.getTechnicianSearchCriteria("HelpDeskUser", null, null);
            if (crit == null) {
                crit = filterCriteria;
            } else if (filterCriteria != null) {
                crit = crit.and(filterCriteria);
            }
            if (!sessionLoginId.equals(CommonUtil.ADMIN_LOGIN_ID) && this.delegatedDomain.isEmpty()) {
                this.delegatedDomain.addAll(HDTDomainHandler.getDomainNamesList(sessionLoginId));
                this.delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(3, DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));
                this.delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(2, DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));
            }
            if (crit == null) {
                crit = searchCriteria;
            } else if (searchCriteria != null) {
                crit = crit.and(searchCriteria);
            }

            String baseTableName = "AaaLogin";
            SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", crit);
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USERID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
            query.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), true));

            Integer startIndex = 1;
            Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
            if (jsonObj.has("pageNavigation")) {
                JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
                startIndex = (Integer) pageNavigate.get("startIndex");
                range = (Integer) pageNavigate.get("range");
                Boolean isNavigate = (Boolean) pageNavigate.get("isNavigate");
                // A navigation step with isNavigate true saves the chosen range as this user's
                // default.
                if (isNavigate != null && isNavigate) {
                    NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId);
                }
            }
            int keySize = 0;
            int count = 0;
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            TechnicianDataHandler.getDirectUsers();
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("AaaLogin");
                ArrayList keys = new ArrayList();
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Long loginId = (Long) r.get("LOGIN_ID");
                    int totalDomainCount = 0;
                    Hashtable iamAppIdVsDomains = new Hashtable();
                    for (int iamAppId : iamAppIdArray) {
                        ArrayList<String> domains = this.getDelegatedDomainsForTechnician(loginId, Boolean.FALSE, iamAppId);
                        iamAppIdVsDomains.put(iamAppId, domains);
                        totalDomainCount = totalDomainCount + domains.size();
                    }
                    if (totalDomainCount == 0) {
                        ArrayList domains = new ArrayList();
                        domains.add("-");
                        iamAppIdVsDomains.put(1, domains);
                    }
                    // Rows with no delegated domain are skipped before they take a position, as in
                    // setReportRows.
                    if (!keys.contains(loginId) && totalDomainCount != 0) {
                        keys.add(loginId);
                        // Same inclusive window as setReportRows: startIndex 1 with range 25 keeps
                        // positions 1 to 25.
                        if (isExport || ((keys.size() >= startIndex) && (keys.size() <= ((startIndex + range) - 1)))) {
                            JSONObject json = new JSONObject();
                            String domName = (String) r.get("DOMAINNAME");
                            if (domName.equalsIgnoreCase("ADManager Plus Authentication")) {
                                domName = rb.getString("admp.deleg.hdt_deleg.view_hdt.text.built_in_technician");
                            }
                            json.put("DOMAINNAME", domName);

                            Row r1 = dataObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long) r.get("USER_ID"), 0));
                            String fullName = rb.getString((String) r1.get("FULL_NAME")) + " (" + domName + ")";

                            // 19006: full name column, 19008: delegated domains column
                            json.put(Integer.toString(19006), fullName);
                            // Converted to a JSONObject so the row is plain JSON for the page and
                            // getReportResultRows can read it with getJSONObject.
                            json.putOpt(Integer.toString(19008), FcJSONUtility.mapToJSONObject(iamAppIdVsDomains));
                            jsonObject.put("User_" + loginId.toString(), json);
                        }
                        count += 1;
                    }
                }
                keySize = keys.size();
            }

            query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1));
            query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADMPGroupsRoleMapping"), new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
            Criteria admpGroupCrit = null;

            if (jsonObj.has("search") && (Boolean) jsonObj.get("search")) {
                admpGroupCrit = getColumnSearchCriteriaForGroup(request, jsonObj, attributeList);
            }
            if (admpGroupCrit != null) {
                admpGroupCrit = admpGroupCrit.and(getReportResultFilterCriteria(jsonObj, new ArrayList<String>(), "Group"));
            } else {
                admpGroupCrit = getReportResultFilterCriteria(jsonObj, new ArrayList<String>(), "Group");
            }

            if (admpGroupCrit != null) {
                query.setCriteria(admpGroupCrit);
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator ite = dataObject.getRows("ADMPGroupBasedHDT");
                ArrayList keys = new ArrayList();
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Long groupId = (Long) r.get("GROUP_ID");
                    int totalDomainCount = 0;
                    Hashtable iamAppIdVsDomains = new Hashtable();
                    for (int iamAppId : iamAppIdArray) {
                        ArrayList<String> domains = this.getDelegatedDomainsForADMPGroup(groupId, iamAppId);
                        iamAppIdVsDomains.put(iamAppId, domains);
                        totalDomainCount = totalDomainCount + domains.size();
                    }
                    if (totalDomainCount == 0) {
                        ArrayList domains = new ArrayList();
                        domains.add("-");
                        iamAppIdVsDomains.put(1, domains);
                    }
                    if (!keys.contains(groupId) && totalDomainCount != 0) {
                        keys.add(groupId);
                        // Group positions continue after the keySize technicians, as in
                        // setReportRows.
                        if (isExport || (((keys.size() + keySize) >= startIndex) && ((keys.size() + keySize) <= ((startIndex + range) - 1)))) {
                            JSONObject json = new JSONObject();
                            String domName = (String) r.get("DOMAIN_NAME");
                            json.put("DOMAIN_NAME", domName);
                            Row r1 = dataObject.getRow("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), (String) r.get("OBJECT_GUID"), 0));
                            String fullName = rb.getString((String) r1.get("GROUP_NAME")) + " (" + domName + ")";
                            json.put(Integer.toString(19006), fullName);
                            json.put(Integer.toString(19008), FcJSONUtility.mapToJSONObject(iamAppIdVsDomains));
                            jsonObject.put("Group_" + groupId.toString(), json);
                        }
                        count += 1;
                    }
                }
            }
            // Adds per-domain display values for every attribute; count is returned unchanged.
            count = getReportResultRows(attributeList, jsonObject, rb, isReportResult, count);
            request.setAttribute("resultList", jsonObject);
            request.setAttribute("loginIdList", jsonObject.keys());
            request.setAttribute("count", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * function to get results for report in report view for each attributes
     *
     * @param attributeList List of attributes
     * @param jsonObject JSONObject holds the report value for each attribute
     * @param rb AdventNetResourceBundle for i18n
     * @param isReportResult passed on to the group handling
     * @param count returned unchanged
     * @return count
     */
    public int getReportResultRows(ArrayList attributeList, JSONObject jsonObject, AdventNetResourceBundle rb, boolean isReportResult, int count) {
        // Like getResultRows, but each per-domain table is passed through getUIValues, which
        // builds a domain-to-display-value object from the row's 19008 domains. It also handles
        // 19028 shares and merges the RMP tab into 19013. Under OU-based delegation, the action
        // columns come from HelpdeskUtil.getDelegatedRoleDetails.
        try {
            Boolean isHDTGroupAvailable = false;
            //get all loginIds for Generating Report result based on objectclass
            ArrayList<Long> keyList = new ArrayList<Long>();
            Iterator iterator = jsonObject.keys();
            Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String[] strArray = key.split("_");
                String objectClass = strArray[0];
                if (objectClass.equalsIgnoreCase("User")) {
                    keyList.add(Long.parseLong(strArray[1]));
                } else {
                    isHDTGroupAvailable = true;
                }
            }
            Long[] loginIds = keyList.toArray(new Long[keyList.size()]);
            Hashtable loginIdVsDomainValues = null;
            Integer attribIamAppId = null;
            Integer attribId = null;
            for (int i = 0; i < attributeList.size(); i++) {//populate required columns.
                Properties attributeProp = (Properties) attributeList.get(i);
                attribId = (Integer) attributeProp.get("ATTRIB_ID");
                // The attribute's IAM app id is passed on to getUIValues, which uses it for app 3
                // columns.
                attribIamAppId = (Integer) attributeProp.get("IAMAPP_ID");
                loginIdVsDomainValues = new Hashtable();
                switch (attribId) {
                    case 19007: // domain credentials
                        loginIdVsDomainValues = HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds);
                        break;
                    case 19009: // roles
                        if (isOUBasedDelegation) {
                            loginIdVsDomainValues = TechnicianHandler.getRoleListSet(loginIds, rb);
                        } else {
                            loginIdVsDomainValues = TechnicianHandler.getRoleListForHDT(loginIds, rb, new ArrayList());
                        }
                        break;
                    case 19010: // OUs
                        if (isOUBasedDelegation) {
                            loginIdVsDomainValues = HelpdeskUtil.getOUListSet(loginIds, rb);
                        } else {
                            loginIdVsDomainValues = HelpdeskUtil.getOUList(loginIds);
                        }
                        break;
                    case 19011: // management actions
                    case 19012: // report actions
                    case 19013: // administration and RMP actions
                        Hashtable<Long, Long> mgmtVsParentAction = new Hashtable<Long, Long>();
                        ArrayList parentIds = new ArrayList<Long>();
                        Hashtable parentIdVsName = new Hashtable<Long, String>();
                        if (attribId == 19011) {
                            mgmtVsParentAction = getMgmtVsParentAction(parentIds, parentIdVsName);
                        } else if (attribId == 19012) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.REPORT_TAB_ACTION_ID);
                        } else if (attribId == 19013) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                            // 19013 covers administration and RMP actions. Both maps are merged,
                            // and parentIds and parentIdVsName collect entries from both calls,
                            // since the same lists are passed to each.
                            mgmtVsParentAction.putAll(getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.RMP_TAB_ACTION_ID));
                        }
                        if (isOUBasedDelegation) {
                            // OU-based delegation takes the grouped action details from
                            // HelpdeskUtil instead of the query below.
                            loginIdVsDomainValues = HelpdeskUtil.getDelegatedRoleDetails(mgmtVsParentAction, parentIds, parentIdVsName, loginIds, rb);
                        } else {

                            Hashtable tempLoginIdVsDomainValues = new Hashtable<Long, Hashtable>();
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping")); // NO I18N

                            Join join1 = new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 1);
                            Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);

                            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);
                            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                            crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                            query.addJoin(join1);
                            query.addJoin(join2);
                            query.addSelectColumn(Column.getColumn(null, "*"));
                            query.setCriteria(crit);
                            // Uses the plain persistence rather than the cached one used in
                            // getResultRows.
                            DataObject dataObject = CommonUtil.getPersistence().get(query);
                            if (!dataObject.isEmpty()) {
                                Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
                                while (ite.hasNext()) {
                                    Row row = (Row) ite.next();
                                    Long loginId = (Long) row.get("LOGIN_ID");
                                    String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                                    Long roleId = (Long) row.get("ADMP_ROLE_ID");
                                    Iterator it = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
                                    while (it.hasNext()) {
                                        Row r = (Row) it.next();
                                        Long actionId = (Long) r.get("ACTION_ID");
                                        Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                        Long parentId = (Long) r1.get("PARENT_ID");
                                        String actionName = rb.getString((String) r1.get("ACTION_NAME"));
                                        if (!Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                            if (tempLoginIdVsDomainValues.get(loginId) == null) {
                                                tempLoginIdVsDomainValues.put(loginId, new Hashtable<String, Hashtable>());
                                            }
                                            Hashtable domainVsValues = (Hashtable) tempLoginIdVsDomainValues.get(loginId);
                                            if (domainVsValues.get(domainName) == null) {
                                                domainVsValues.put(domainName, new Hashtable<Long, String>());
                                            }
                                            Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domainName);
                                            Long mgmtId = mgmtVsParentAction.get(parentId);
                                            if (mgmtVsValue.get(mgmtId) == null) {
                                                mgmtVsValue.put(mgmtId, "");
                                            }
                                            String value = (String) mgmtVsValue.get(mgmtId);
                                            if (value.equals("")) {
                                                value = rb.getString(actionName) + ", ";
                                            } else if (!value.contains(rb.getString(actionName))) {
                                                value = value + rb.getString(actionName) + ", ";
                                            }
                                            mgmtVsValue.put(mgmtId, value);
                                        }
                                    }
                                }

                                // Every login on the page gets a table, empty when it has no
                                // actions.
                                for (Long loginId : loginIds) {
                                    Hashtable domainVsValues = (Hashtable) tempLoginIdVsDomainValues.get(loginId);
                                    loginIdVsDomainValues.put(loginId, new Hashtable());
                                    Hashtable finalDomainVsValue = (Hashtable) loginIdVsDomainValues.get(loginId);
                                    if (domainVsValues != null) {
                                        for (Object domain : domainVsValues.keySet()) {
                                            Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domain.toString());
                                            Hashtable finalValue = (Hashtable) finalDomainVsValue.get(domain.toString());
                                            if (finalValue == null) {
                                                finalValue = new Hashtable();
                                            }
                                            for (Object key : mgmtVsValue.keySet()) {
                                                String value = (String) mgmtVsValue.get(key);
                                                // Cuts the trailing comma and space, so "Create,
                                                // Modify, " becomes "Create, Modify".
                                                finalValue.put(rb.getString((String) parentIdVsName.get(key)), value.substring(0, value.length() - 2));
                                                finalDomainVsValue.put(domain.toString(), finalValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 19014: // included groups
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "group", "INCLUDE");
                        break;
                    case 19015: // included OUs
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit", "INCLUDE");
                        break;
                    case 19016: // excluded groups
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "group", "EXCLUDE");
                        break;
                    case 19017: // excluded OUs
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit", "EXCLUDE");
                        break;
                    case 19018: // authorized layouts
                        loginIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayouts(loginIds, rb);
                        break;
                    case 19021: // append groups
                        loginIdVsDomainValues = HelpdeskUtil.getLoginIdVsAppendGroups(loginIds);
                        break;
                    case 19022: // user group mapping
                        loginIdVsDomainValues = ADMPGroupDelegationUtil.getUserGroupMapping(loginIds);
                        break;
                    case 19023: // object type
                        Hashtable objectClassHash = new Hashtable();
                        for (Long loginId : loginIds) {
                            objectClassHash.put(loginId, rb.getString("admp.mgmt.fc_layout_common.text_user"));
                        }
                        loginIdVsDomainValues = objectClassHash;
                        break;
                    case 19024: // file servers
                        Hashtable<Long, Properties> fileServerListHash = HelpdeskUtil.getLoginIdVsFileServerList(loginIds, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "ADMPUsersDFSServerMap", "LOGIN_ID");
                        for (Long fsLoginId : fileServerListHash.keySet()) {
                            Properties fsProp = fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected = (Boolean) fsProp.get("isAllSelected");
                            if (isAllSelected) {
                                loginIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            } else {
                                ArrayList<String> fileServerNameList = (ArrayList<String>) fsProp.get("fileServerNameList");
                                // [fs1, fs2] becomes "fs1, fs2", and a missing list shows a dash.
                                loginIdVsDomainValues.put(fsLoginId, fileServerNameList != null ? fileServerNameList.toString().substring(1, fileServerNameList.toString().length() - 1) : "-");
                            }
                        }
                        break;
                    case 19025: // O365 licenses
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(loginIds, "User", rb);
                        break;
                    case 19026: // WAAD domains
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(loginIds, "User", rb);
                        break;
                    case 19027: // OU restriction
                        loginIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(loginIds, "User");
                        break;
                    case 19028: // delegated shares
                        // Shares are read with USER_DATA for technicians; groups use GROUP_DATA.
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedSharesForTech(loginIds,DelegationUtil.USER_DATA);
                        break;
                    case 19099: // orchestration templates
                        loginIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplates(loginIds, rb);
                        break;
                }
                if (attribId != 19008 && attribId != 19006) { //if attribute value doesnt exist then add emptytable for parsing purpose
                    for (Long loginId : loginIds) {
                        // Padding skips 19028, 19018, 19022 and 19023, whose missing values are
                        // handled where they are stored.
                        if (attribId != 19028 && attribId != 19018 && attribId != 19022 && attribId != 19023 && loginIdVsDomainValues.get(loginId) == null) {
                            loginIdVsDomainValues.put(loginId, new Hashtable());
                        }
                        JSONObject json = (JSONObject) jsonObject.get("User_" + loginId.toString()); // NO I18N
                        // The row's 19008 object gives the app ids and domains that getUIValues
                        // walks, so the output keys match the domain column.
                        JSONObject domains = json.getJSONObject(Integer.toString(19008));
                        if (attribId == 19022 || attribId == 19023 || attribId == 19024 || attribId == 19099) {//Directly store the value
                            json.put(attribId.toString(), loginIdVsDomainValues.get(loginId));
                        } else if(attribId == 19028){
                            // The shares list prints without brackets, so [s1, s2] becomes "s1,
                            // s2", or a dash when absent.
                            ArrayList sharesList= (ArrayList) loginIdVsDomainValues.get(loginId);
                            json.put(attribId.toString(),sharesList != null?sharesList.toString().substring(1, sharesList.toString().length() - 1):"-");
                        } else {
                            Hashtable domainVsDetails = (Hashtable) loginIdVsDomainValues.get(loginId);
                            json.put(attribId.toString(),getUIValues(attribId, attribIamAppId, domainVsDetails, domains, rb, loginId, "User",isOUBasedDelegation)); // NO I18N
                        }
                    }
                }
            }
            // Groups are filled afterwards with the delegation flag already read here.
            if (isHDTGroupAvailable) {
                getReportResultRowsForADMPGroup(attributeList, jsonObject, rb,isReportResult,isOUBasedDelegation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    // Fills the report result rows for ADMP groups (object class) into the given JSON object.
    public void getReportResultRowsForADMPGroup(ArrayList attributeList, JSONObject jsonObject, AdventNetResourceBundle rb, boolean isReportResult, Boolean isOUBasedDelegation) {
        // Group counterpart of getReportResultRows. It uses the same attribute switch with the
        // ADMPGroupDelegationUtil lookups and GROUP_DATA shares, and it renders values through
        // getUIValues with object type Group.
        try {
            ArrayList<Long> keyList = new ArrayList<Long>();

            Iterator iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                String strArray[] = key.split("_");                
                String objectClass = strArray[0];
                if(objectClass.equalsIgnoreCase("Group")) {
                    keyList.add(Long.parseLong(strArray[1]));
                }
            }
            Long[] groupIds = keyList.toArray(new Long[keyList.size()]);

            for(int i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties) attributeList.get(i);
                String tableName = (String) attributeProp.get("TABLE_NAME");
                Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
                Integer attribIamAppId = (Integer) attributeProp.get("IAMAPP_ID");
                Hashtable groupIdVsDomainValues = new Hashtable();
                switch(attribId.intValue()) {                    
                    case 19007:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsDomainCredentials(groupIds);
                        break;
                    case 19009:
                        if(isOUBasedDelegation) {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListSetForADMPGroup(groupIds, rb);
                        } else {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListForADMPGroup(groupIds, rb);
                        }
                        break;
                    case 19010:
                        if(isOUBasedDelegation) {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListSetForADMPGroup(groupIds, rb);
                        } else {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListForADMPGroup(groupIds);
                        }
                        break;
                    case 19011:
                    case 19012:
                    case 19013:
                        // Collect the delegated actions of each group's roles, per domain and parent action.
                        Hashtable<Long, Long> mgmtVsParentAction = new Hashtable<Long, Long>();
                        ArrayList parentIds = new ArrayList<Long>();
                        Hashtable parentIdVsName = new Hashtable();
                        Hashtable tempGroupIdVsDomainValues = new Hashtable();
                        if(attribId.intValue() == 19011) {
                            mgmtVsParentAction = getMgmtVsParentAction(parentIds, parentIdVsName);
                        } else if(attribId.intValue() == 19012) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.REPORT_TAB_ACTION_ID);
                        } else if(attribId.intValue() == 19013) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                            mgmtVsParentAction.putAll(getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.RMP_TAB_ACTION_ID));
                        }

                        SelectQuery query =new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
                        Join join1 = new Join("ADMPGroupsRoleMapping","ADMPRolePermissions",new String[]{"ADMP_ROLE_ID"},new String[]{"ADMP_ROLE_ID"},1);
                        Join join2 = new Join("ADMPRolePermissions","ADMPActionDetails",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},1);
                        // Limited to the page's groups and the collected parent ids, with no
                        // TYPE_OF_DATA condition.
                        Criteria crit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIds, 8);
                        crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                        query.addJoin(join1);
                        query.addJoin(join2);
                        query.addSelectColumn(Column.getColumn(null, "*"));
                        query.setCriteria(crit);
                        DataObject dataObject = CommonUtil.getPersistence().get(query);
                        if(!dataObject.isEmpty()) {
                            Iterator ite = dataObject.getRows("ADMPGroupsRoleMapping");
                            while(ite.hasNext()) {
                                Row row = (Row) ite.next();
                                Long groupId = (Long) row.get("GROUP_ID");
                                String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                                Long roleId = (Long) row.get("ADMP_ROLE_ID");
                                //To get all actions if the role is mapped to groups.
                                Iterator it = dataObject.getRows("ADMPRolePermissions",new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));                                
                                while(it.hasNext()) {
                                    Row r = (Row) it.next();
                                    Long actionId = (Long) r.get("ACTION_ID");
                                    Row r1 = dataObject.getRow("ADMPActionDetails",new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                    Long parentId = (Long) r1.get("PARENT_ID");
                                    //Translate the action name
                                    String actionName = rb.getString((String)r1.get("ACTION_NAME"));
                                    if (!Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                        if(tempGroupIdVsDomainValues.get(groupId) == null) {
                                            tempGroupIdVsDomainValues.put(groupId, new Hashtable());
                                        }
                                        Hashtable domainVsValues = (Hashtable) tempGroupIdVsDomainValues.get(groupId);
                                        if(domainVsValues.get(domainName) == null) {
                                            domainVsValues.put(domainName, new Hashtable());
                                        }
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domainName);
                                        Long mgmtId = mgmtVsParentAction.get(parentId);
                                        if(mgmtVsValue.get(mgmtId) == null) {
                                            mgmtVsValue.put(mgmtId, "");
                                        }
                                        String value = (String) mgmtVsValue.get(mgmtId);
                                        if(value.equals("")) {
                                            value = rb.getString(actionName) + ", ";
                                        } else if (!value.contains(rb.getString(actionName))){
                                            value += rb.getString(actionName) + ", ";
                                        }
                                        mgmtVsValue.put(mgmtId, value);
                                    }
                                }
                            }

                            // Every group on the page gets a table, empty when it has no actions.
                            for(Long groupId : groupIds) {
                                Hashtable domainVsValues = (Hashtable) tempGroupIdVsDomainValues.get(groupId);
                                groupIdVsDomainValues.put(groupId, new Hashtable());
                                Hashtable finalDomainVsValue = (Hashtable) groupIdVsDomainValues.get(groupId);
                                if(domainVsValues != null) {
                                    for(Object domain : domainVsValues.keySet()) {
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domain.toString());
                                        Hashtable finalValue = (Hashtable) finalDomainVsValue.get(domain.toString());
                                        if(finalValue == null) {
                                            finalValue = new Hashtable();
                                        }
                                        for(Object key : mgmtVsValue.keySet()) {
                                            String value = (String) mgmtVsValue.get(key);
                                            finalValue.put(rb.getString((String)parentIdVsName.get(key)), value.substring(0,value.length()-2));
                                            finalDomainVsValue.put(domain.toString(), finalValue);
                                        }                            
                                    }
                                }
                            }
                        }                        
                        break;
                    case 19014:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "INCLUDE");
                        break;
                    case 19015:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "INCLUDE");
                        break;
                    case 19016:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "EXCLUDE");
                        break;
                    case 19017:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "EXCLUDE");
                        break;
                    case 19018:
                        groupIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(groupIds, rb);
                        break;
                    case 19021:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsAppendGroups(groupIds);
                        break;
                    case 19023:
                        Hashtable objectClassHash = new Hashtable();
                        for(Long groupId : groupIds) {
                            objectClassHash.put(groupId, rb.getString("admp.mgmt.fc_layout_common.text_group"));
                        }
                        groupIdVsDomainValues = objectClassHash;
                        break;
                    case 19024:
                        Hashtable<Long, Properties> fileServerListHash = HelpdeskUtil.getLoginIdVsFileServerList(groupIds,"ADMPGroupAllfileserverMap","ADMPGroupFileServerMap","ADMPGroupDFSServerMap","GROUP_ID" , "Group");
                        for (Long fsLoginId : fileServerListHash.keySet()) {
                            Properties fsProp = fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected = (Boolean) fsProp.get("isAllSelected");
                            if (isAllSelected) {
                                groupIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            } else {
                                ArrayList<String> fileServerNameList = (ArrayList<String>) fsProp.get("fileServerNameList");
                                groupIdVsDomainValues.put(fsLoginId, fileServerNameList.toString().substring(1, fileServerNameList.toString().length()-1));
                            }
                        }
                        break;
                    case 19025:
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(groupIds, "Group", rb);
                        break;
                    case 19026:
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(groupIds, "Group", rb);
                        break;
                    case 19027: 
                        groupIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(groupIds, "Group");
                        break;
                    case 19028:
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedSharesForTech(groupIds, DelegationUtil.GROUP_DATA);
                        break; 
                    case 19099 : 
                        groupIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplatesForGroup(groupIds, rb);
                        break;
                }
                
                //Put groupIdVsDomainValues into the JSON object
                if(attribId != 19008 && attribId != 19006) {
                    for(Long groupId : groupIds) {
                        // Missing values are padded, except for 19028 and 19018.
                        if (attribId != 19028 && attribId != 19018 && groupIdVsDomainValues.get(groupId) == null) {
                            groupIdVsDomainValues.put(groupId, new Hashtable());
                        }
                        JSONObject json = (JSONObject) jsonObject.get("Group" + "_" + groupId.toString());
                        JSONObject domains = json.getJSONObject(Integer.toString(19008));
                        // 19022 is a dash for groups, and 19023, 19024 and 19099 are stored as
                        // they come. 19028 becomes a plain list text, and the rest go through
                        // getUIValues.
                        if(attribId != 19022 && attribId != 19023 && attribId != 19024 && attribId != 19099) {                            
                            if (attribId == 19028) {
                                ArrayList sharesList = (ArrayList)groupIdVsDomainValues.get(groupId);
                                json.put(attribId.toString(), sharesList != null ? sharesList.toString().substring(1, sharesList.toString().length() - 1):"-");
                            } else {
                                Hashtable domainVsDetails = (Hashtable) groupIdVsDomainValues.get(groupId);
                                json.put(attribId.toString(), getUIValues(attribId, attribIamAppId, domainVsDetails, domains, rb, groupId, "Group", isOUBasedDelegation));
                            }
                        } else if (attribId == 19022) {
                            json.put(attribId.toString(), "-");
                        } else {
                            json.put(attribId.toString(), groupIdVsDomainValues.get(groupId));
                        }
                    }
                }
            }           
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    //conversion for format. Get UI values for particular configurations. 
    private JSONObject getUIValues(Integer attributeId, Integer attribIamAppId, Hashtable hash, JSONObject iamAppIdVsDomains, AdventNetResourceBundle rb, Long loginId, String objectType, Boolean isOUBasedDelegation) {
        // Builds one display value per domain. For each app id key of the row's 19008 object, and
        // each domain under it, the value is chosen by attribute id and app id and stored under
        // the domain name. License rows of app 3 store an object with value and optional
        // moreValues. Role, OU and action columns under OU-based delegation store arrays;
        // everything else stores a string.
        JSONObject jsonObj = new JSONObject();
        try {            
            for (Iterator<?> keys = iamAppIdVsDomains.keys(); keys.hasNext();) {
                
                String key = (String)keys.next();
                // Keys of the 19008 object are strings, so the app id is parsed back to an
                // Integer.
                Integer iamAppId = Integer.parseInt(key);
                JSONArray domains = iamAppIdVsDomains.getJSONArray(key);
                
                for(int j = 0; j < domains.length(); j++) {                
                    JSONArray valueList = new JSONArray();
                    JSONArray moreValues = new JSONArray();
                    String value = "";
                    String domain = (String) domains.get(j);
                    // WAAD domains for app 3 and app 2 rows are joined with a comma and a space,
                    // or shown as a dash when there are none.
                    if(attributeId == 19026 && (iamAppId == 3 || iamAppId == 2)) {
                        ArrayList delegatedDomains = (ArrayList) hash.get(domain);
                        value = "";
                        if(delegatedDomains != null) {
                            for(String waadDomain: (ArrayList<String>) delegatedDomains) {
                                if(value.length() > 0) {
                                    value += ", ";
                                }
                                value += waadDomain;
                            }
                        }
                        if(value.equals("")) {
                            value = "-";
                        }
                    } else if(attributeId == 19025 && iamAppId == 3){
                        ArrayList valuesList = (ArrayList) hash.get(domain);

                        if (valuesList != null && !valuesList.isEmpty()) {
                            // Only the first SKU is shown, trimmed to
                            // RVC_MEMBER_OF_VALUE_TRIM_SIZE. moreValues comes from FcLayoutUtil
                            // for this WAAD domain id and the row's id.
                            long waadDomainId = O365MgmtHandler.getWaadDomainId(domain);
                            JSONObject skuIdDet = (JSONObject) valuesList.get(0);
                            int size = valuesList.size();
                            if (skuIdDet.has("ALL_LICENSES_SELECTED")) {
                                size = skuIdDet.getInt("TOTAL_SKU_IDS");
                            }
                            value = ClientUtil.getTrimedString(skuIdDet.getString("ACCOUNT_SKU_ID"), RVCConstants.RVC_MEMBER_OF_VALUE_TRIM_SIZE);
                            moreValues = FcLayoutUtil.getAccountSKUDetailsList(waadDomainId, rb, loginId, objectType);
                        } else {
                            value = "-";
                        }
                    } else if((attributeId == 19007 || attributeId == 19021) && iamAppId == 1) {
                        value = (String) hash.get(domain); 
                        if(value == null) {
                            value = (String) hash.get("All Domains");
                            if(value == null) {
                                value = "-";
                            }
                        }
                        if(value.equalsIgnoreCase("true")) {
                            value = rb.getString("admp.mgmt.common.text.enabled");
                        } else if(value.equalsIgnoreCase("false")) {
                            value = rb.getString("admp.deleg.hdd_reports.hdt_reports.impersonate_admin_no");
                        }           
                    } else if(attributeId != 19018 && attributeId != 19011 && attributeId != 19012 && attributeId != 19013 && iamAppId == 1) {
                        // Under OU-based delegation, roles and OUs are lists; each entry is
                        // HTML-escaped and the list becomes a JSON array.
                        if(isOUBasedDelegation && (attributeId == 19009 || attributeId == 19010)) {
                            valueList = FcJSONUtility.getJSONArray(htmlEscapedValues((ArrayList) hash.get(domain)));
                        } else {
                            value = (String) hash.get(domain);
                            // Plain values fall back to All Domains, and the dash placeholder
                            // domain shows a dash. If still empty, 19010 shows the all text and
                            // other columns a dash. The result is HTML-escaped.
                            if(value == null || value.equals("")) {
                                value = (String) hash.get("All Domains");
                                if(domain.equalsIgnoreCase("-")) {
                                    value = "-";
                                }
                            }
                            if(value == null || value.equals("")) {
                                if(attributeId == 19010) {
                                    value = rb.getString("admp.common.text.all");
                                } else {
                                    value = "-";
                                }
                            }
                            value = ClientUtil.htmlEscape(value);
                        }
                    } else if(iamAppId == 1) {
                        // OU-based action columns give one HTML string per entry. An empty table
                        // gives a single dash. Otherwise the All Domains list, or else the
                        // domain's list, gives one string per entry, and failing both the domain's
                        // table gives one string.
                        if(isOUBasedDelegation && (attributeId == 19011 || attributeId == 19012 || attributeId == 19013)) {                            
                            JSONArray jsonArray = new JSONArray();
                            String hashVal = "-";
                            if( hash.isEmpty()) {
                                jsonArray.put(hashVal);
                            } else if( hash.containsKey("All Domains") || hash.get(domain) instanceof ArrayList ) {
                                ArrayList domainVal = (ArrayList) hash.get("All Domains");
                                if(domainVal == null) {
                                    domainVal = (ArrayList) hash.get(domain);
                                }
                                for(int index = 0; index < domainVal.size(); index++) {
                                    Hashtable domainHash = (Hashtable) domainVal.get(index); 
                                    hashVal = "";
                                    if(domainHash.isEmpty()) {
                                        hashVal = "-";
                                    }
                                    for(Object tempCategory : domainHash.keySet()) {
                                        String hValue = (String) domainHash.get(tempCategory.toString());
                                        // Category names and values are HTML-escaped before they
                                        // go into the markup.
                                        hashVal +=  "<span class='admp-uline'>" + ClientUtil.htmlEscape(tempCategory.toString()) + "</span>:" + ClientUtil.htmlEscape(hValue) + "<br/>";
                                    }
                                    jsonArray.put(hashVal);
                                }
                            } else {
                                Hashtable hashValue = (Hashtable) hash.get(domain);
                                if(hashValue != null) {
                                    hashVal = "";
                                    for(Object tempCategory : hashValue.keySet()) {
                                        String hValue = (String) hashValue.get(tempCategory.toString());
                                        hashVal += "<span class='admp-uline'>" + ClientUtil.htmlEscape(tempCategory.toString()) + "</span>:" + ClientUtil.htmlEscape(hValue) + "<br/>";
                                    }
                                }
                                jsonArray.put(hashVal);
                            }
                            valueList = jsonArray;
                        } else {
                            // Layout and action columns read the domain's table, then the All
                            // Domains table. A missing layout table shows all templates, and any
                            // other missing table shows a dash.
                            Hashtable hashValue = (Hashtable) hash.get(domain);
                            if(hashValue == null) {
                                hashValue = (Hashtable) hash.get("All Domains");
                            }
                            if(hashValue != null) {
                                int count = 0;
                                boolean isTruncated = false;
                                for(Object tempCategory : hashValue.keySet()) {
                                    String hValue = (String) hashValue.get(tempCategory.toString());
                                    value += "<span class='admp-uline'>" + ClientUtil.htmlEscape(tempCategory.toString()) + "</span>:" + ClientUtil.htmlEscape(hValue) + "<br/>";
                                }
                            } else if (hashValue == null && attributeId == 19018) {
                                value = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                            }
                             else {
                                value = "-";
                            }                        
                        }
                    } else if(attribIamAppId == 3) {              
                        value = (String) hash.get(domain);
                        if(value == null || value.equals("")) {
                            value = (String) hash.get("All Domains");
                            if(domain.equalsIgnoreCase("-")) {
                                value = "-";
                            }
                        }
                        if(value == null || value.equals("")) {
                            value = "-";
                        }                            
                        value = ClientUtil.htmlEscape(value);
                    } else {
                        value = "-";
                    }
                    // Output shape per domain: an object for app 3 licenses, an array for OU-based
                    // role, OU and action columns, and a string otherwise.
                    if(attributeId == 19025 && iamAppId == 3) {
                         JSONObject valueObj = new JSONObject();            
                         valueObj.put("value", value);
                         if (moreValues.length() > 0) {
                             valueObj.put("moreValues", moreValues);
                         }
                         jsonObj.put(domain, valueObj);
                    } else if(isOUBasedDelegation && (attributeId == 19009 || attributeId == 19010 || attributeId == 19011 || attributeId == 19012 || attributeId == 19013) ) {
                        jsonObj.put(domain, valueList);
                    } else {
                        jsonObj.put(domain, value);
                    }                 
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Returns a new list with each string HTML-escaped. If escaping fails, the input list is
     * returned as given, so a null input comes back as null.
     */
    private ArrayList htmlEscapedValues(ArrayList arrayList) {
        ArrayList escapedArray = new ArrayList();
        try {
            for (int i = 0; i < arrayList.size(); i++) {
                escapedArray.add(ClientUtil.htmlEscape((String)arrayList.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return arrayList;
        }
        return escapedArray;
    }
}
