/*
 * Serves the Office 365 license report for an Azure AD account: it checks access, refreshes the
 * stored license SKU rows, and shows them, as JSON or as an exported document. Struts-style
 * methods (mapping, form, request, response) and plain (request, response) overloads do the same
 * jobs and differ mainly in response shape and in how a denied request ends. The refresh runs
 * through O365MgmtHandler.updateAccountSKUDetails under one shared static lock. Stored SKU rows
 * are then read from ADSMWAADAccountSKUDetails. Per-SKU counts and service plans come from
 * O365InfoCache, keyed by SKU id and tenant id.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class O365LicenseDetails extends DispatchAction {

	/**
	 * Row key under which each export row carries its joined service-plan text, next to keys such
	 * as 12100 that fillResult fills from the query.
	 */
	public static final Integer O365_LICENSE_SERVICES_ATTRIB_ID = 12106;
	/**
	 * One static lock shared by every method here and every request thread, so at most one SKU
	 * refresh, with the reads that follow it, runs at a time.
	 */
	private static Object syncObj = new Object();
	
	/**
	 * Volatile so that the double-checked lazy creation in getInstance hands other threads a fully
	 * built object.
	 */
	private static volatile O365LicenseDetails instance = null;

	/**
	 * Creates the shared instance lazily; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static O365LicenseDetails getInstance() {
		if (instance == null) {
			synchronized (O365LicenseDetails.class) {
				if (instance == null) {
					instance = new O365LicenseDetails();
				}
			}
		}
		return instance;
	}
	
    /**
     * Refreshes one account's SKU data and writes JSON: an array with one entry per SKU, each
     * holding ACCOUNT_SKU_ID and LICENSE_COUNT_TEXT, or an errorMessage if the refresh fails. It
     * returns null because the response is already written, so Struts forwards nowhere.
     */
    public ActionForward refreshO365Licenses(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		
    	try {
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		
    		JSONObject result = new JSONObject();
    		Properties o365Props = new Properties();
    		
    		// The tenant id takes precedence over the AD domain name. If neither is sent, the
    		// Properties stay empty and both values read below are null.
    		if(request.getParameter("waadTenantId") != null) {
    			String waadTenantId = request.getParameter("waadTenantId");
    			o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
    		} else if(request.getParameter("adDomainName") != null) {
    			String domainName = request.getParameter("adDomainName");
    			o365Props = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
    		}
    		
    		// The tenant id is read from the O365_TENANT key here, while loadDetails and
    		// addLicenseServiceDetails read WAAD_TENANT_ID from their own property sets.
    		Long waadAccId = (Long) o365Props.get("WAAD_DOMAIN_ID");
    		String waadTenantId = (String) o365Props.get("O365_TENANT");
    		
    		// The refresh and the cache reads that depend on it run under the shared lock, so they
    		// cannot interleave with another request's refresh.
    		synchronized (syncObj) {
    			boolean updated = O365MgmtHandler.updateAccountSKUDetails(waadAccId);
    			if(!updated) {
    				result.put("errorMessage", rb.getString("admp.reports.o365.unable_to_get_lic_det_conn_might_lost"));
    			} else {
    				JSONArray returnList = new JSONArray();
    				JSONArray skuDetails = (JSONArray) o365Props.get("SKU_DETAILS");
    				// SKU_DETAILS is a JSONArray taken from the account properties fetched before
    				// the refresh. Each element must carry ACCOUNT_SKU_ID.
    				for (int i=0;i<skuDetails.length();i++) {
    					JSONObject accountSkuObj = (JSONObject) skuDetails.get(i);
    					String accountSku = accountSkuObj.getString("ACCOUNT_SKU_ID");
    					Hashtable licenseProps = O365InfoCache.getInstance().getO365LicenseStatusProps(accountSku, waadTenantId);
    					
    					JSONObject returnObj = new JSONObject();
    					returnObj.put("ACCOUNT_SKU_ID", accountSku); 
    					Boolean isConsumed = (Boolean) licenseProps.get("isConsumed");
    					String licenseCountText = new String();
    					// When the SKU is flagged as fully consumed, a fixed no-licenses message
    					// replaces the counts.
    					if(isConsumed) {
    						licenseCountText = rb.getString("admp.common.o365.no_licenses_available");
    					} else {
    						int consumedUnits = (Integer) licenseProps.get("consumedUnits");
							int activeUnits = (Integer) licenseProps.get("activeUnits");
							int warningUnits = (Integer) licenseProps.get("warningUnits");
							// Warning units count as usable, so both figures include them. For
							// example, 20 active, 5 warning and 18 consumed give 7 available out
							// of 25.
							int availableUnits = activeUnits + warningUnits - consumedUnits;
							int totalUnits = activeUnits + warningUnits;
							licenseCountText = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.o365.licenses_available"), availableUnits, totalUnits);
    					}
    					returnObj.put("LICENSE_COUNT_TEXT", licenseCountText);
    					
    					returnList.put(returnObj);
        				
    				}
    				result.put("result",returnList); 
    				
    			}
    		}

			response.setContentType("application/json");
			response.getWriter().print(result);
			
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	
		// The JSON is already on the response, so no forward is returned; exceptions are only
		// printed.
		return null;
    }
    
    /**
     * Resolves the report's tile from ADSMReports and checks the user against the report's
     * ACTION_ID. Only for report 43 does it also gather the user's Azure AD accounts, pick one,
     * optionally refresh it, and put the SKU rows with their service plans on the request for the
     * page.
     */
    public ActionForward loadReports(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		String forwardPage = "";
		try {
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
			DataObject dataobj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReports", criteria);
			Row reportRow = dataobj.getFirstRow("ADSMReports");
			Long actionId = (Long) reportRow.get("ACTION_ID");
			// A user without rights for this report is sent to the 404 page rather than the tile.
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
				return new ActionForward("/404Error.do");
			}
			// The forward name is set before any report-43 work, so a later exception still
			// forwards to the tile. If the lookup itself fails, the name stays empty.
			forwardPage = (String) reportRow.get("TILE_NAME");
			if(reportId.equals(43)) {
				// -1 marks that no account was chosen; the first listed account is then shown from
				// stored rows without a refresh.
				Long waadAccId = -1L;
				if(request.getParameter("waadAccId") != null) {
					waadAccId = Long.parseLong(request.getParameter("waadAccId"));
				}
				ArrayList waadAccList = new ArrayList();
				ArrayList waadAccDetails = new ArrayList();
				
				HttpSession session = request.getSession();
				ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
				Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
				// Hashtable keys come out in no fixed order, so the account treated as first may
				// differ from one request to another.
				Enumeration e = iamAccountVsDetails.keys();
				while(e.hasMoreElements()) {
					String iamAccount = (String) e.nextElement();
					Hashtable iamAccountDetails = (Hashtable) iamAccountVsDetails.get(iamAccount);
					// Only accounts flagged isWaadAccountSelected with iamAppId 3 are listed. Each
					// keeps its domain id and uses the map key as its tenant id.
					if((Boolean) iamAccountDetails.get("isWaadAccountSelected") && ((Integer) iamAccountDetails.get("iamAppId")).intValue() == 3){
						Properties props = new Properties();
						props.put("WAAD_DOMAIN_ID", iamAccountDetails.get("WaadDomainId"));
						props.put("WAAD_TENANT_ID", iamAccount);
						waadAccList.add(props);
					}
				}
				// With no eligible account, only the empty lists and report details are set, and
				// no query or refresh runs.
				if(waadAccList.size() > 0) {
					Properties props = (Properties) waadAccList.get(0);
					Long accountId = (Long) props.get("WAAD_DOMAIN_ID");
					Criteria crit = new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "WAAD_DOMAIN_ID"), accountId, 0);
					DataObject waadAccDetailsDO = null;
					// For the default case, the first account's stored rows are read as they are,
					// with no call to the service.
					if(waadAccId.equals(-1L)) {
						request.setAttribute("selWaadAccId", accountId);
						waadAccDetailsDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADAccountSKUDetails", crit);
					} else {
						accountId = waadAccId;
						request.setAttribute("selWaadAccId", accountId);
						crit = new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "WAAD_DOMAIN_ID"), accountId, 0);
						
						synchronized (syncObj) {
							boolean updated = O365MgmtHandler.updateAccountSKUDetails(accountId);
							if(!updated) {
								// The resource key is stored rather than translated text. The
								// stored rows are still read below, so the page shows the last
								// saved data together with the error.
								request.setAttribute("errorMsg", "admp.reports.o365.unable_to_get_lic_det_conn_might_lost");
							}
				    		
				    		waadAccDetailsDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADAccountSKUDetails", crit);
						}
					}
		    		// One Properties object per SKU row; addLicenseServiceDetails adds a SERVICES
		    		// entry to each.
		    		waadAccDetails = CommonUtil.getList(waadAccDetailsDO, "ADSMWAADAccountSKUDetails");
		    		// The license cache is reinitialized before service plans are read from it, so
		    		// the plans reflect the rows just loaded.
		    		O365InfoCache.getInstance().reInitializeLicenseDataCache();
		    		addLicenseServiceDetails(waadAccDetails);
					
				}
				request.setAttribute("waadAccList", waadAccList);
				request.setAttribute("waadAccDetails", waadAccDetails);
				request.setAttribute("reportName", reportRow.get("REPORT_NAME"));
				request.setAttribute("description", reportRow.get("DESCRIPTION"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions are only printed, and the forward set so far is still used.
		return mapping.findForward(forwardPage);
	}
    
    /**
     * Exports the license report for one account in the requested format. It queries the SKU rows,
     * adds display names and service plans to each row, fills the shared Jasper template and
     * writes the file to the response. An export audit is recorded if enabled.
     */
    public ActionForward exportReport(final ActionMapping mapping,final ActionForm form,final HttpServletRequest request,final HttpServletResponse response)throws Exception{
		Connection connection = null;
		DataSet dataSet=null;
		try {
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long actionId = ClientUtil.getActionId(reportId);
			// A denied export is forwarded to the 404 page, whereas the plain overload just
			// returns.
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
				return new ActionForward("/404Error.do");
			}
			Long waadAccId = Long.parseLong(request.getParameter("waadAccId"));
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadAccId, 0);
    		DataObject waadAccDetailsDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADDomainConfiguration", crit);
    		// Only the first configuration row is used. If none exists, next() throws, and the
    		// outer catch ends the export with nothing written.
    		Iterator it = waadAccDetailsDO.getRows("ADSMWAADDomainConfiguration");
    		Row r = (Row) it.next();
    		String waadTenantId = (String) r.get("WAAD_TENANT_ID");
			String reportType = request.getParameter("reportType");
			// A generic template is loaded and its columns are built later from the view
			// attributes. The variable is then reused as the base name of the exported file.
			String reportFileName =  request.getSession().getServletContext().getRealPath("/") + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml";
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			reportFileName = "ADMPReport";
			Map inputParams = new HashMap();
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
			ArrayList resultList=null;
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADAccountSKUDetails"));
			ArrayList selectColumnList = new ArrayList();
			for (int i = 0; i < attributeList.size(); i++) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				// SERVICES is not a table column; it is computed per row from the cache, so it is
				// left out of the query.
				if(columnName.equalsIgnoreCase("SERVICES")) {
					continue;
				}
				String table = attributeProperties.getProperty("TABLE_NAME");
				Column column = Column.getColumn(table, columnName);
				selectColumnList.add(column);
			}
			query.addSelectColumns(selectColumnList);
			// UNIQUE_ID is always selected, even when it is not a view column.
			query.addSelectColumn(Column.getColumn("ADSMWAADAccountSKUDetails","UNIQUE_ID"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "WAAD_DOMAIN_ID"), waadAccId, 0));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			resultList = new ArrayList();
			while(dataSet.next()){
				Hashtable resultTable = new Hashtable();
				ReportResultUtil.fillResult(dataSet, resultTable, attributeList);
				// The raw SKU id is kept before it may be replaced by its display name, because
				// the cache lookup below needs the raw id.
				String accSkuId = (String) resultTable.get(12100);
				// The csvde export keeps raw ids; other formats get display names. The conversion
				// works in place, as the result is read back from the same list.
				if(resultTable.get(12100)!=null && !reportType.equalsIgnoreCase("csvde"))	{
					ArrayList list = new ArrayList();
					list.add(resultTable.get(12100));
					O365MgmtHandler.getUserFriendlyValues(list, "LICENSES", rb);
					resultTable.put(12100, (String)list.get(0));
				}
				ArrayList servPlanList = new ArrayList();
				Properties o365LicenseProps = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps(accSkuId, waadTenantId);
				if(o365LicenseProps != null && o365LicenseProps.get("servicePlans") != null) {
					ArrayList list = (ArrayList) (ArrayList) o365LicenseProps.get("servicePlans");
					// The shallow copy takes the in-place display-name conversion, leaving the
					// cached list untouched. An SKU not in the cache keeps an empty list.
					servPlanList = (ArrayList) list.clone();
					if(!reportType.equalsIgnoreCase("csvde")) {
						O365MgmtHandler.getUserFriendlyValues(servPlanList, "SERVICES", rb);
					}
				}
				// The plan list is flattened into one string so it can fill a single report cell.
				resultTable.put(O365_LICENSE_SERVICES_ATTRIB_ID, ClientUtil.getString(servPlanList));
				resultList.add(resultTable);
			}
			// This overload passes reportType to the data source; the plain overload does not.
			ReportJRDataSource dataSource = new ReportJRDataSource(resultList,new Hashtable(),reportType);
			JRFieldDesignUtil.alignBands(reportType, jasperDesign,inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
			// Column widths are worked out from the actual row values and the format, and are then
			// used to lay out the header and detail bands before compiling.
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList,resultList, new Hashtable(), reportType, request, rb);
			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributeList, reportType, null, 0, rb, loginId, locale);
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			inputParams.put("title", rb.getString("admp.reports.o365.lic_details"));
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("desc", rb.getString("admp.reports.o365.lic_rep_generated_for") + " "+ waadTenantId);
			// The generated-at label and date are set empty, so the export shows no timestamp.
			inputParams.put("Generated at", "");
			inputParams.put("date", "");
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			JasperPrint print = JasperFillManager.fillReport(jasperReport,inputParams, dataSource);
			print.setName(rb.getString("admp.reports.o365.lic_details"));
			ReportExportUtil.exportReport(reportType, request, response, print, reportFileName, loginId);
			// The audit records the file name, format and row count of this export.
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId,HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports","admp.reports.o365.lic_details",actionId.intValue(),"-", Boolean.FALSE, reportFileName+reportType,reportType.toLowerCase(), "-", resultList.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		// Runs on every path, including an early failure while the dataset and connection are
		// still null.
		DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return(null);
	}
    
    /**
     * Adds a SERVICES entry to each SKU row: a copy of that SKU's cached service plans, with raw
     * names that are not converted for display. A null list is a no-op. An exception stops the
     * loop, so later rows get no SERVICES entry.
     */
    public static void addLicenseServiceDetails(ArrayList waadAccDetails){
    	
    	try{
    		if(waadAccDetails != null){
    			for(int i=0;i<waadAccDetails.size();i++){
    				Properties props = (Properties) waadAccDetails.get(i);
    				String accSkuId = (String) props.get("ACCOUNT_SKU_ID");
    				
    				Long waadDomainId = (Long) props.get("WAAD_DOMAIN_ID");
    				// The tenant id is looked up for each row from its own domain id, so one list
    				// may mix accounts.
    				Properties o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
    				String waadTenantId = (String) o365Props.get("WAAD_TENANT_ID");
    				
    				ArrayList servPlanList = new ArrayList();
    				Properties o365LicenseProps = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps(accSkuId, waadTenantId);
    				if(o365LicenseProps != null && o365LicenseProps.get("servicePlans") != null) {
    					ArrayList list = (ArrayList) (ArrayList) o365LicenseProps.get("servicePlans");
    					servPlanList = (ArrayList) list.clone();
    				}
    				// An SKU missing from the cache still gets an empty list, so the page can rely
    				// on the key being present.
    				props.put("SERVICES", servPlanList);
    			}
    		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Writes the report grid as JSON for one account: the view columns plus one row per stored
	 * SKU. It optionally refreshes from the service first, and writes errorMessage JSON when the
	 * refresh fails or no rows exist.
	 */
	public void loadDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			Long loginId= (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			JSONObject result = new JSONObject();
			JSONObject params = new JSONObject(request.getParameter("params"));
			// When generateReport is absent, stored rows are shown without contacting the service.
			boolean generateReport = params.optBoolean("generateReport", false);
			
			// The account id is read as an int from the params JSON and widened to Long to match
			// the domain id column.
			Long waadAccId = (long)params.getInt("o365AccountId");
			
			Properties o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadAccId);
    		String waadTenantId = (String) o365Props.get("WAAD_TENANT_ID");
			
			// Only this refresh runs under the lock; the read below runs outside it.
			if(generateReport) {
				synchronized (syncObj) {
					boolean updated = O365MgmtHandler.updateAccountSKUDetails(waadAccId);
					if(!updated) {
						result.put("errorMessage", rb.getString("admp.reports.o365.unable_to_get_lic_det_conn_might_lost"));
						response.getWriter().write(result.toString());
						return;
					}
				}
			}
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "WAAD_DOMAIN_ID"), waadAccId, 0);
    		DataObject waadAccDetailsDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADAccountSKUDetails", crit);
    		// An account with no stored SKU rows gets an error message instead of an empty grid.
    		if(waadAccDetailsDO.isEmpty()) {
    			result.put("errorMessage", rb.getString("admp.reports.o365.no_o365_lic_found"));
				response.getWriter().write(result.toString());
				return;
    		}
    		
    		// Columns for report 43 follow this login's view settings. Each carries ATTRIB_ID, the
    		// key under which every row stores that column's value.
    		JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(43),loginId, rb);
			JSONArray resultRows = new JSONArray();
			Iterator itr = waadAccDetailsDO.getRows("ADSMWAADAccountSKUDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject rowJSON = new JSONObject();
				String accSkuId = (String)row.get("ACCOUNT_SKU_ID");
				// UNIQUE_ID is set on every row, whatever the view columns are.
				rowJSON.put("UNIQUE_ID", (Long)row.get("UNIQUE_ID"));
				for (int i = 0; i < columns.length(); i++) {
					JSONObject col = columns.getJSONObject(i);
					String colName = col.getString("ATTRIB_COLUMN_NAME");
					if(colName.equalsIgnoreCase("SERVICES")) {
						ArrayList servPlanList = getLicenseServiceDetails(accSkuId, rb, waadTenantId);
						JSONObject servPlanProp = new JSONObject();
						boolean isMoreLink = false;
						int servPlanSize = servPlanList.size();
						// At most five plans are shown, joined by ";", and isMoreLink flags that
						// more exist. For example, 7 plans give the first 5 and true; exactly 5
						// give all 5 and false.
						if(servPlanList.size() > 5) {
							isMoreLink = true;
							servPlanSize = 5;
						}
						String servPlanStr = "";
						for (int j=0;j<servPlanSize;j++) {
							if(j==0) {
								servPlanStr+=(String) servPlanList.get(j);
							} else {
								servPlanStr+=";"+(String) servPlanList.get(j);
							}
						}
						servPlanProp.put("valueStr", servPlanStr);
						servPlanProp.put("isMoreLink", isMoreLink);
						rowJSON.put(col.get("ATTRIB_ID").toString(),servPlanProp);
					}else {
						Object colValue = (Object) row.get(colName);
						// The raw SKU id is turned into a resource key and then into localized
						// display text.
						if(colName.equals("ACCOUNT_SKU_ID")){
							colValue = rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU((String)colValue));
						}
						rowJSON.put(col.get("ATTRIB_ID").toString(), colValue);
					}
				}
				resultRows.put(rowJSON);
			}
			result.put("resultRows", resultRows);
			result.put("columns", columns);
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does the same export as the Struts overload, but a denied request simply returns with
	 * nothing written, and reportType is not passed to the data source.
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response) {
		Connection connection = null;
		DataSet dataSet=null;
		try {
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long actionId = ClientUtil.getActionId(reportId);
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
				return;
			}
			Long waadAccId = Long.parseLong(request.getParameter("waadAccId"));
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadAccId, 0);
    		DataObject waadAccDetailsDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMWAADDomainConfiguration", crit);
    		Iterator it = waadAccDetailsDO.getRows("ADSMWAADDomainConfiguration");
    		Row r = (Row) it.next();
    		String waadTenantId = (String) r.get("WAAD_TENANT_ID");
			String reportType = request.getParameter("reportType");
			String reportFileName =  request.getSession().getServletContext().getRealPath("/") + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml";
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			reportFileName = "ADMPReport";
			Map inputParams = new HashMap();
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);
			ArrayList resultList=null;
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADAccountSKUDetails"));
			ArrayList selectColumnList = new ArrayList();
			for (int i = 0; i < attributeList.size(); i++) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				if(columnName.equalsIgnoreCase("SERVICES")) {
					continue;
				}
				String table = attributeProperties.getProperty("TABLE_NAME");
				Column column = Column.getColumn(table, columnName);
				selectColumnList.add(column);
			}
			query.addSelectColumns(selectColumnList);
			query.addSelectColumn(Column.getColumn("ADSMWAADAccountSKUDetails","UNIQUE_ID"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMWAADAccountSKUDetails", "WAAD_DOMAIN_ID"), waadAccId, 0));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			resultList = new ArrayList();
			while(dataSet.next()){
				Hashtable resultTable = new Hashtable();
				ReportResultUtil.fillResult(dataSet, resultTable, attributeList);
				String accSkuId = (String) resultTable.get(12100);
				if(resultTable.get(12100)!=null && !reportType.equalsIgnoreCase("csvde"))	{
					ArrayList list = new ArrayList();
					list.add(resultTable.get(12100));
					O365MgmtHandler.getUserFriendlyValues(list, "LICENSES", rb);
					resultTable.put(12100, (String)list.get(0));
				}
				ArrayList servPlanList = new ArrayList();
				Properties o365LicenseProps = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps(accSkuId, waadTenantId);
				if(o365LicenseProps != null && o365LicenseProps.get("servicePlans") != null) {
					ArrayList list = (ArrayList) (ArrayList) o365LicenseProps.get("servicePlans");
					servPlanList = (ArrayList) list.clone();
					if(!reportType.equalsIgnoreCase("csvde")) {
						O365MgmtHandler.getUserFriendlyValues(servPlanList, "SERVICES", rb);
					}
				}
				resultTable.put(O365_LICENSE_SERVICES_ATTRIB_ID, ClientUtil.getString(servPlanList));
				resultList.add(resultTable);
			}
			// Unlike the Struts overload, the report type is not given to the data source here.
			ReportJRDataSource dataSource = new ReportJRDataSource(resultList,new Hashtable());
			JRFieldDesignUtil.alignBands(reportType, jasperDesign,inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList,resultList, new Hashtable(), reportType, request, rb);
			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributeList, reportType, null, 0, rb, loginId, locale);
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			inputParams.put("title", rb.getString("admp.reports.o365.lic_details"));
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("desc", rb.getString("admp.reports.o365.lic_rep_generated_for") + " "+ waadTenantId);
			inputParams.put("Generated at", "");
			inputParams.put("date", "");
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			JasperPrint print = JasperFillManager.fillReport(jasperReport,inputParams, dataSource);
			print.setName(rb.getString("admp.reports.o365.lic_details"));
			ReportExportUtil.exportReport(reportType, request, response, print, reportFileName, loginId);
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId,HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports","admp.reports.o365.lic_details",actionId.intValue(),"-", Boolean.FALSE, reportFileName+reportType,reportType.toLowerCase(), "-", resultList.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	/**
	 * Does the same refresh as the Struts overload, but the result is one JSON object that maps
	 * each SKU id to its license text, so a repeated SKU id keeps only its last text.
	 */
	public void refreshO365Licenses(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	try {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
		JSONObject result = new JSONObject();
		Properties o365Props = new Properties();
	
		if(request.getParameter("waadTenantId") != null) {
			String waadTenantId = request.getParameter("waadTenantId");
			o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
		} else if(request.getParameter("adDomainName") != null) {
			String domainName = request.getParameter("adDomainName");
			o365Props = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
		}
	
		// As in the Struts overload, the tenant id comes from the O365_TENANT key.
		String waadTenantId = (String) o365Props.get("O365_TENANT");
		Long waadAccId = (Long) o365Props.get("WAAD_DOMAIN_ID");
		
		synchronized (syncObj) {
			
			boolean updated = O365MgmtHandler.updateAccountSKUDetails(waadAccId);
			if(!updated) {
				result.put("errorMessage", rb.getString("admp.reports.o365.unable_to_get_lic_det_conn_might_lost"));
			} else {
				
				// One object is keyed by SKU id here, where the Struts overload builds an array of
				// entries.
				JSONObject returnObj = new JSONObject();
				JSONArray skuDetails = (JSONArray) o365Props.get("SKU_DETAILS");
				for (int i=0;i<skuDetails.length();i++) {
					JSONObject accountSkuObj = (JSONObject) skuDetails.get(i);
					String accountSku = accountSkuObj.getString("ACCOUNT_SKU_ID");
					Hashtable licenseProps = O365InfoCache.getInstance().getO365LicenseStatusProps(accountSku, waadTenantId);
					
					Boolean isConsumed = (Boolean) licenseProps.get("isConsumed");
					String licenseCountText = new String();
					if(isConsumed) {
						licenseCountText = rb.getString("admp.common.o365.no_licenses_available");
					} else {
						int consumedUnits = (Integer) licenseProps.get("consumedUnits");
						int activeUnits = (Integer) licenseProps.get("activeUnits");
						int warningUnits = (Integer) licenseProps.get("warningUnits");
						int availableUnits = activeUnits + warningUnits - consumedUnits;
						int totalUnits = activeUnits + warningUnits;
						licenseCountText = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.o365.licenses_available"), availableUnits, totalUnits);
					}
					// For example, 10 active, 0 warning and 4 consumed give the text for 6
					// available out of 10 under this SKU's key.
					returnObj.put(accountSku, licenseCountText);
					
				}
				result.put("result",returnObj); 
				
			}
		}
	
		response.setContentType("application/json");
		response.getWriter().print(result);
	
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	
	}
	
	/**
	 * Returns a copy of the SKU's cached service plans, converted to display names in place. It
	 * gives an empty list when the cache has none, and never returns null.
	 */
	public static ArrayList getLicenseServiceDetails(String accSkuId, AdventNetResourceBundle rb, String waadTenantId) {
		ArrayList servPlanList = new ArrayList();
		try {
			Properties o365LicenseProps = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps(accSkuId, waadTenantId);
			if(o365LicenseProps != null && o365LicenseProps.get("servicePlans") != null) {
				ArrayList list = (ArrayList) (ArrayList) o365LicenseProps.get("servicePlans");
				servPlanList = (ArrayList) list.clone();
			}
			// The conversion runs on the copy, so the cached list is not changed.
			O365MgmtHandler.getUserFriendlyValues(servPlanList, "SERVICES", rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If an exception was thrown, the list is returned as it stood at that point.
		return servPlanList;
	}
}
