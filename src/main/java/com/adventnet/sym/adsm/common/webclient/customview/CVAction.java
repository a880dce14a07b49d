/*
 * Struts dispatch handlers that save a user's chosen column list for a module. Each handler reads
 * the login id from the session attribute ADMP_SESSION_LOGIN_ID and the moduleName parameter. It
 * turns the requested column ids into an Integer array and passes them to
 * ColumnConfiguration.updateColumnList. The first saveColumn reports its result as status XML
 * through ClientUtil, while the other two handlers write JSON of the form {"status": ...}.
 * getInstance lazily creates one shared instance.
 */
package com.adventnet.sym.adsm.common.webclient.customview;

import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CVAction extends DispatchAction {
	 /**
	  * It is volatile so that double-checked locking in getInstance hands out a fully built
	  * instance.
	  */
	 private static volatile CVAction instance = null;
	    public static CVAction getInstance() {
	        if (instance == null) {
	            synchronized (CVAction.class) {
	                if (instance == null) {
	                    instance = new CVAction();
	                }
	            }
	        }
	        return instance;
	    }

    /**
     * "substring" holds comma-separated ids, for example "3,7,12" becomes [3, 7, 12]. A missing
     * parameter or a non-numeric entry throws and is reported as "Error". The method returns null,
     * so Struts gets no forward.
     */
    public ActionForward saveColumn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
        	HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String substring = request.getParameter("substring");
            String moduleName = request.getParameter("moduleName");
            String[] columnIdsArray = substring.split(",");
            Integer columnIdsInteger[] = new Integer[columnIdsArray.length];
            for (int i = 0; i < columnIdsArray.length; i++) {
            	columnIdsInteger[i] = new Integer(columnIdsArray[i]);
            }
            ColumnConfiguration.updateColumnList(columnIdsInteger,moduleName,loginId);
            ClientUtil.setStatusXMLElement(response, "Success", "");
            
            
        } catch (Exception e) {
            e.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
            
        }
        return null;
    }
    
    /**
     * Uses the same parsing as the first overload, but always writes a JSON body, with "success"
     * or with "error" on any failure.
     */
    public void saveColumn(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
    	try {
        	HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String substring = request.getParameter("substring");
            String moduleName = request.getParameter("moduleName");
            String[] columnIdsArray = substring.split(",");
            Integer columnIdsInteger[] = new Integer[columnIdsArray.length];
            for (int i = 0; i < columnIdsArray.length; i++) {
            	columnIdsInteger[i] = new Integer(columnIdsArray[i]);
            }
            ColumnConfiguration.updateColumnList(columnIdsInteger,moduleName,loginId);
            responseObj.put("status", "success");
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("status", "error");
        }
    	response.setContentType("application/json");
    	PrintWriter writer =  response.getWriter();
    	writer.print(responseObj);
    }
    
    /**
     * "selectedColumns" is JSON array text, for example ["3", 7] becomes [3, 7]. Each element's
     * string form is parsed, so both string and number elements are accepted.
     */
    public void saveColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
        try {
        	HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String params = request.getParameter("selectedColumns");
            JSONArray selectedColumns = new JSONArray(params);
            String moduleName = request.getParameter("moduleName");
          Integer columnIdsInteger[] = new Integer[selectedColumns.length()];
          for (int i = 0; i < selectedColumns.length(); i++) {
              columnIdsInteger[i] = new Integer(selectedColumns.get(i).toString());  
          }
            ColumnConfiguration.updateColumnList(columnIdsInteger,moduleName,loginId);
            responseObj.put("status", "success");
        } catch (Exception e) {
            e.printStackTrace();
           responseObj.put("status", "error");
        }
        response.setContentType("application/json");
        PrintWriter writer =  response.getWriter();
        writer.print(responseObj);
    }

}
