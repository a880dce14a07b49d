/*
 * Tiles controller that fills the request for the report tree page. It reads report categories and
 * reports, and for each category builds a property table with its name, icons, id and report list.
 * It then puts the raw category and report data on the request, together with the categories
 * allowed by the session user's action ids. The session must already hold an ADMP_AUTH_OBJECT when
 * execute runs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ReportTreeController implements Controller {

    public ReportTreeController() {
	}
    
    public void execute(ComponentContext tilesContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {
		ArrayList categoryList = new ArrayList();
		DataObject categoryObject = CategoryHandler.getReportCategories();
		DataObject reportObject = CategoryHandler.getReports(request);
		try {
			
			
			Iterator it = categoryObject.getRows("ADSMReportCategory");
			while (it.hasNext()) {
				Hashtable prop = new Hashtable();
				Row r = (Row) it.next();
				String categoryName = (String) r.get("REPORT_CATEGORY_NAME");
				String iconName = (String) r.get("ICON_NAME");
				String bigIconName = (String) r.get("BIG_ICON_NAME");
				String iconStyle = (String) r.get("MENU_ICON_STYLE");
				Long l = (Long) r.get("REPORT_CATEGORY_ID");
				prop.put("REPORT_CATEGORY_NAME",categoryName);
				prop.put("ICON_NAME",iconName);
				prop.put("BIG_ICON_NAME", bigIconName);  
				prop.put("REPORT_CATEGORY_ID", l);
				// MENU_ICON_STYLE is added only when it is non-null, because a Hashtable throws on
				// null values.
				if(iconStyle!=null)
					prop.put("MENU_ICON_STYLE", iconStyle);
				
				// Every category gets the full set of ADSMReports rows, because nothing here
				// filters them by category.
				Iterator reports = reportObject.getRows("ADSMReports");
				ArrayList reportList = new ArrayList();
				while (reports.hasNext()) {
					Hashtable reportProps = new Hashtable();
					Row report = (Row) reports.next();
					String reportName = (String) report.get("REPORT_NAME");
					Integer id = (Integer) report.get("REPORT_ID");
					reportProps.put("REPORT_NAME",reportName);
					reportProps.put("REPORT_ID",id);
					reportProps.put("DESCRIPTION", report.get("DESCRIPTION"));
					reportList.add(reportProps);
				}
				prop.put("reports",reportList);
				categoryList.add(prop);
			}
			
			
		} catch (Exception e) {
			// A failure while building stops the loop, but the request attributes below are still
			// set.
			e.printStackTrace();
		}
		
		request.setAttribute("categoryObject", categoryObject);
		request.setAttribute("reportObject",reportObject);
		HttpSession session = request.getSession();
		// execute relies on login having stored this auth object; its action ids decide which
		// categories the page lists.
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		Long[] actionIds = authObject.getActionArray();
		request.setAttribute("categoryList", CategoryHandler.getCategories(actionIds));
	}

	/**
	 * Left empty; all the work is done in execute.
	 */
	public void perform(ComponentContext tilesContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {

	}
}
