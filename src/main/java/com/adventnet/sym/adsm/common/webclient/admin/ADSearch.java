/*
 * Backs the search page as a Struts dispatch action. search keeps one SearchListener per session
 * and either forwards to the page or, when a reportType parameter is present, streams an export.
 * exportReport loads a JasperReports template from the web app's jasperreports/jrxml folder and
 * fetches rows through the listener. It then sizes the columns, compiles and fills the report,
 * hands it to ReportExportUtil and records an audit entry. Because the listener lives in the
 * session, search must have run in a session before an export works; setDefaultDomain is
 * independent and answers a plain-text flag.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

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
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

public class ADSearch extends DispatchAction{
	public ActionForward search(ActionMapping mapping, ActionForm form,
								HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			HttpSession session = request.getSession();
			
			// The listener is kept in the session under "SearchListener" and reused by later
			// requests; exportReport reads it back from the same key.
			SearchListener listener = (SearchListener)session.getAttribute("SearchListener");
			
			// The listener is created and initialised only on the first search in a session, and
			// the session timeout is set to ADMPAuthUtil.DEFAULT_TIMEOUT at that point.
			if(listener == null) {
				listener = new SearchListener();
				listener.init(request);
				session.setAttribute("SearchListener", listener);
				session.setMaxInactiveInterval(ADMPAuthUtil.DEFAULT_TIMEOUT);
			}
			
			// Any reportType value, even an empty one, turns the request into an export; returning
			// null tells Struts the response is already written, so no forward is followed.
			if(request.getParameter("reportType") != null) {
				DynaActionForm bean = (DynaActionForm)form;
				exportReport(bean, request,response);
				return null;
			}
		}
		catch (Exception e) {
	        // Any exception is printed and the method still forwards to "searchPage".
	        e.printStackTrace();
		}
		
		return mapping.findForward("searchPage");
	}
	
	/**
	 * Expects the session to hold the SearchListener set up by search, and the form to hold an
	 * Integer inputFilter that indexes listener.classes; any exception on the way is printed and
	 * nothing further is written to the response.
	 */
	void exportReport(DynaActionForm bean, HttpServletRequest request,HttpServletResponse response) {
		try {
			SearchListener listener = (SearchListener)request.getSession().getAttribute("SearchListener");
			ArrayList attributelist = listener.getAttributeList(listener.classes[((Integer) bean.get("inputFilter")).intValue()]);
			String resultTableName = listener.getResultTableName(listener.classes[((Integer) bean.get("inputFilter")).intValue()]);
			// For some result tables, ReportHandler says to use the table tied to the listener's
			// generation id instead of the class's own result table.
			if(ReportHandler.useTableName(resultTableName)) {
				resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(listener.getGenerationId());
			}
			String reportType = request.getParameter("reportType");
			if(reportType == null) {
				reportType = "";
			}
			Locale locale = I18NUtil.getDefaultLocale(request);
			boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Map inputParams = new HashMap();
			String ascending = (String)bean.get("ascending");
	        String action = (String)bean.get("action");
	        String reportFileName = request.getSession().getServletContext().getRealPath("/") + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml";
	        JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
	        
	        // The template path is no longer needed once loaded, so the variable is reused for the
	        // export name that is published as the "reportFileName" request attribute.
	        reportFileName = "ADMPReport";
	        request.setAttribute("reportFileName",reportFileName );
	        int sortIndex = 0;
	        String sortIndexStr = request.getParameter("sortIndex");
	        try {
	        	
	        	// A non-numeric sortIndex falls back to column 0 so the export still runs unsorted
	        	// by choice.
	        	if(sortIndexStr != null) {
	        		sortIndex = Integer.parseInt(sortIndexStr);
	        	}
	        }
	        catch(Exception e) {
	        	sortIndex = 0;
	        	e.printStackTrace();
	        }
	    	ArrayList tableNames = new ArrayList();
	    	
	    	// getColumnSearchCriteria fills tableNames, and the row queries below read it, so this
	    	// call must come first.
	    	Criteria columnSearchCriteria = listener.getColumnSearchCriteria(request, attributelist,tableNames);
	    	Criteria reportGenCrit = null;
	        ArrayList list = null;
	        // "showAll" fetches rows for the whole class; any other action reads rows from
	        // resultTableName. A null action throws here and is caught by the outer handler.
	        if(action.equalsIgnoreCase("showAll")) {
	        	list = listener.getAllRows(attributelist, listener.classes[((Integer) bean.get("inputFilter")).intValue()], sortIndex, Boolean.parseBoolean(ascending), new Long(-1), -1, tableNames, columnSearchCriteria,true);
	        }
	        else {
	            list = listener.getRows(attributelist, listener.classes[((Integer) bean.get("inputFilter")).intValue()], sortIndex, Boolean.parseBoolean(ascending), new Long(-1), -1, tableNames, resultTableName, columnSearchCriteria,Boolean.valueOf(true));
	        }
	        
	    	// The row count is stored on the listener so the audit call at the end can report it.
	    	listener.setExportRowCount(list.size());
	        
	        ReportJRDataSource dataSource = new ReportJRDataSource(list, new Hashtable(), showSerialNo,ReportExportUtil.STARTING_SERIAL_NUMBER,reportType);
	        
	        JRFieldDesignUtil.alignBands(reportType, jasperDesign,inputParams);
	        JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign , locale, (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
	        
	        JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
	        JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
	        Hashtable exportParams =  JRFieldDesignUtil.exportSettings();
	        
	        int pageColumnWidth = jasperDesign.getColumnWidth();
	        boolean flexWidth = true;
	        String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
	        // FIXED_EXPORT_WIDTH set to "TRUE" in any case turns off flexible widths and takes the
	        // page column width from the export settings; otherwise the template's column width is
	        // used.
	        if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
	            flexWidth = false;
	            pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
	        }
	        
	        Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, new Hashtable(), reportType, request, new Hashtable(),pageColumnWidth, flexWidth, true, rb);
	        // maxColumnWidth is removed so that columnWidths holds only per-column entries, which
	        // the size count below and fillBand both rely on.
	        Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
	        
	        // If a max column width was returned, calculate the new page width from it.
	        if(widthValue != null) {
	            // Adds 2 units per column plus one more to the total; for example maxColumnWidth
	            // 700 with 5 column entries gives 700 + 6*2 = 712, and a page width of 772.
	            pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1)*2;
	            jasperDesign.setColumnWidth(pageColumnWidth);
	            jasperDesign.setPageWidth(pageColumnWidth + 60);
	        }
	        
	        // Header and detail cells are added to the design's bands here, which must happen
	        // before the design is compiled.
	        JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, listener.getLoginId(),showSerialNo,locale);
	        
	        JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
	        inputParams.put("title", rb.getString("admp.emp_search.export_text.employee_search"));
	        inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
	        inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
	        inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
	        // The report date is listener.showAllTime for "showAll", otherwise the CREATION_TIME
	        // of the generated report row for the listener's generation id and login id.
	        if(action.equalsIgnoreCase("showAll")) {
	        	inputParams.put("date", DateTimeUtil.getDateFormat(listener.getLoginId()).format(new Date(listener.showAllTime)));
	        }
	        else {
	            Row row = ReportHandler.getGeneratedReportDetails(listener.getGenerationId(), listener.getLoginId());
	            inputParams.put("date", DateTimeUtil.getDateFormat(listener.getLoginId()).format(new Date((Long)row.get("CREATION_TIME"))));
	        }
	        // Builds a comma-separated list of the domains configured for search profile 1, in
	        // Hashtable enumeration order; keys "a" and "b" give "a, b", and no domains give an
	        // empty string.
	        Hashtable domainVsOus = SearchProfileHandler.getInstance().getSearchDomainsAndOus(1L);
	        String domainsStr = "";
	        int z = 0;
	        for(Enumeration e = domainVsOus.keys(); e.hasMoreElements();) {
	        	String domainName = (String)e.nextElement();
	        	domainsStr = z == 0 ? domainName : domainsStr + ", " + domainName;
	        	z++;
	        }
	        inputParams.put("desc", rb.getString("client.reports.AbstractListener.report_generated_for_the_domains") + " " + domainsStr);
	        JasperPrint print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
	        // The filled report is written to the response in the requested format before the
	        // audit entry is made.
	        ReportExportUtil.exportReport(reportType, request, response, print, reportFileName, listener.getLoginId(),listener);
	        DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), listener.getLoginId(), HelpdeskUtil.getLoginUserName(listener.getLoginId()), request.getRemoteAddr(), "jspf.create_admp_role.search", listener.getTitle(), listener.getReportId(), "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
	        
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes "true" when the username parameter equals admin, helpdesk or hrassociate ignoring
	 * case, and "false" otherwise, including when it is missing; returning null means the
	 * plain-text body is the whole response.
	 */
	public ActionForward setDefaultDomain(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String uname = request.getParameter("username");
		String adminUsers = "false";
		if(uname != null && (uname.equalsIgnoreCase("admin") || uname.equalsIgnoreCase("helpdesk") || uname.equalsIgnoreCase("hrassociate"))) {
			adminUsers = "true";
		}
		
		response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(adminUsers);
		return null;
	}
	
}
