/*
 * Struts action that lists the values of one multi-valued attribute for one object in a report
 * table, then forwards to "showMembers". Table, column, id column, object sid and sort order come
 * from the form. The domain is the one the logged-in user has selected, and an optional "char"
 * request parameter limits results to values starting with that text.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class MemberAction extends Action{

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		DynaActionForm memberBean = (DynaActionForm)form;
		String searchPattern = "";
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
		Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
		String domainName = selectedDomain.getProperty("DOMAIN_NAME");
		String char_ = request.getParameter("char");
		String ascending = (String)memberBean.get("isAscending");
		String tableName = (String)memberBean.get("tableName");
		String sid = (String)memberBean.get("sid");
		String columnName = (String)memberBean.get("columnName");
		String idColumnName = (String)memberBean.get("idColumnName");
		System.out.println("row from : " + tableName + " " + columnName);
		// For example char=A gives the pattern "A*". An absent or empty parameter leaves the
		// pattern "".
		if(char_!=null && !char_.equals("")){
			searchPattern = char_+"*";
		}
		// new Boolean is true only for "true" in any case; null or any other text gives descending
		// order.
		ArrayList list = ReportAttributeHandler.getInstance().getMultipleValues(tableName, sid, columnName, new Boolean(ascending),searchPattern,domainName, idColumnName);
		if(tableName.equals("ADSMExchOnlineSendAs") || tableName.equals("ADSMExchOnlineSendOnBehalf") || tableName.equals("ADSMExchOnlineFullPermission")) {   
            ListIterator it=list.listIterator();
            while(it.hasNext())
            {
             String listName=(String) it.next();
             listName=listName.replaceAll(".*\\\\","");
             listName=listName.replaceAll(".*/","");
             it.set(listName);
            }
        } 
		request.setAttribute("list", list);
		request.setAttribute("char", char_);
		// The list was already stored as a request attribute, so any change getUserFriendlyValues
		// makes to that list object is what the page shows.
		if(columnName.equals("LICENSES")){
			request.setAttribute("showHeading", "false");
			request.setAttribute("countMsg", "admp.reports.waad.noof_license_txt");
			O365MgmtHandler.getUserFriendlyValues(list, columnName, rb);
		}
		return mapping.findForward("showMembers");
	}
}
