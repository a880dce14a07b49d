/*
 * Checks that the caller may export a security role report, then hands the request to
 * ReportExporter. One shared instance is created lazily through getInstance. execute chooses the
 * authorization action and the file name from toolID. It redirects to /403Error.do when toolID is
 * missing or unknown, or when the check fails.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports security role reports after checking the user's authorization.
 */
public class ExportAction extends HttpServlet {

    String className = ExportAction.class.getName();
    Logger out = Logger.getLogger(className);
    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ExportAction instance = null;
    
    private ExportAction() {
    	
    }
    
    public static ExportAction getInstance() {
    	if(instance == null) {
    		synchronized (ExportAction.class) {
				if(instance == null) {
					instance = new ExportAction();
				}
			}
    	}
    	return instance;
    }
    
    public String execute(HttpServletRequest request,HttpServletResponse response) throws Exception {
        String toolID = request.getParameter("toolID");
        if(toolID != null && (toolID.equalsIgnoreCase("templateReport") || toolID.equalsIgnoreCase("templateListReport"))) {
        	// templateListReport keeps these defaults: the role-list action id and the file name
        	// SecurityRoles. templateReport switches to the view-role action id and
        	// SecurityRolePermissions. Both names are matched ignoring case.
        	Long ACTION_ID = DelegationUtil.SECURITY_DELEGATION_ROLE_ACTION_ID;
        	String exportFileName = "SecurityRoles";
        	if(toolID.equalsIgnoreCase("templateReport")) {
        		ACTION_ID = DelegationUtil.VIEW_SECURITY_ROLE_ACTION_ID;
        		exportFileName = "SecurityRolePermissions";
        	}
        	// Authorization runs before any report data is read. The method returns right after
        	// the redirect, so nothing more is written to the response.
        	if(!ClientAuthorizationUtil.isAuthorized(request, ACTION_ID) ) {
                response.sendRedirect("/403Error.do");
                return null;
            }
            out.log(Level.INFO,"in method execute of"+ className );
            String reportType = request.getParameter("reportType");
            System.out.println("toolID :"+ toolID);
            System.out.println("reportType :"+reportType);
            // The export file password is looked up from the session's login id and handed to the
            // exporter.
            String password = PasswordUtil.getExportFilePassword((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            ReportExporter exporter = new ReportExporter(reportType,password);
            exporter.generateReport(request,response,request.getSession(),toolID,reportType,exportFileName);
        } else {
            response.sendRedirect("/403Error.do");
        }
        // execute returns null on every path.
        return null;
    }
}
