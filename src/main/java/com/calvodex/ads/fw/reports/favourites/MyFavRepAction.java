/*
 * Serves favourite-report requests through Struts dispatch. Each public method reads request
 * parameters and calls the matching static MyFavRepHandler operation. It then stores the outcome
 * in the request attribute RESPONSE and forwards to the "result" mapping. The write methods turn
 * every outcome into SUCCESS or FAILURE and swallow handler exceptions. The read methods put the
 * handler's JSON text into RESPONSE and let exceptions propagate to the framework.
 */
package com.calvodex.ads.fw.reports.favourites;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavRepAction extends DispatchAction {

	public ActionForward saveLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The whole payload arrives as one JSON string in "params". A missing parameter gives
        // FAILURE without calling the handler, and malformed JSON throws inside the try, which
        // also gives FAILURE.
        String paramString = request.getParameter("params");
        try {
            if(null != paramString) {
                JSONObject json = new JSONObject(paramString);
                MyFavRepHandler.saveLayout(json);
                request.setAttribute("RESPONSE", "SUCCESS");
            } else {
                request.setAttribute("RESPONSE", "FAILURE");
            }
        } catch(Exception e) {
            request.setAttribute("RESPONSE", "FAILURE");
        }
        return mapping.findForward("result");
    }
	
	/**
	 * Follows the same contract as saveLayout: the parsed "params" object goes to
	 * MyFavRepHandler.addCategory, and any exception from parsing or from the handler is reported
	 * only as FAILURE.
	 */
	public ActionForward addCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String paramString = request.getParameter("params");
		try {
			if(null != paramString) {
				JSONObject json = new JSONObject(paramString);
				MyFavRepHandler.addCategory(json);
				request.setAttribute("RESPONSE", "SUCCESS");
			} else {
				request.setAttribute("RESPONSE", "FAILURE");
			}
		} catch(Exception e) {
			request.setAttribute("RESPONSE", "FAILURE");
		}
		return mapping.findForward("result");
	}
	
	public ActionForward addReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String paramString = request.getParameter("params");
		try {
			if(null != paramString) {
				JSONObject json = new JSONObject(paramString);
				MyFavRepHandler.addReport(json);
				request.setAttribute("RESPONSE", "SUCCESS");
			} else {
				request.setAttribute("RESPONSE", "FAILURE");
			}
		} catch(Exception e) {
			request.setAttribute("RESPONSE", "FAILURE");
		}
		return mapping.findForward("result");
	}
	
	public ActionForward deleteReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// favRepId takes priority and must parse as a long, so "abc" throws
			// NumberFormatException and yields FAILURE. The string reportId is used only when
			// favRepId is absent, and it is passed on even if it is null as well.
			String favRepID = request.getParameter("favRepId");
			if(favRepID != null) {
				MyFavRepHandler.deleteReport(Long.parseLong(favRepID));
			} else {
				String reportId = request.getParameter("reportId");
				MyFavRepHandler.deleteReport(reportId);
			}
			request.setAttribute("RESPONSE", "SUCCESS");
		} catch (Exception e) {
			request.setAttribute("RESPONSE", "FAILURE");			
		}
		// Forwards to "result", so the RESPONSE attribute set here reaches the client.
		return mapping.findForward("result");
	}
	
	public ActionForward getDataSource(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Unlike the write actions this method has no catch, so invalid JSON in "params" or a
		// handler failure escapes as an exception instead of a FAILURE response.
		JSONObject reqParams = request.getParameter("params") != null
								? new JSONObject(request.getParameter("params"))
								: null;
		JSONObject json = MyFavRepHandler.getDataSource();
		// Only the presence of the isEmber key matters, not its value. The casts assume the
		// handler stored catObj and repObj as ArrayList values, and both are replaced by JSONArray
		// wrappers before toString runs.
		if (reqParams != null && reqParams.has("isEmber")) {
			ArrayList<JSONObject> catObj = (ArrayList<JSONObject>) json.get("catObj");
			ArrayList<JSONObject> repObj = (ArrayList<JSONObject>) json.get("repObj");
			JSONArray catObjJsonArray = new JSONArray(catObj);
			JSONArray repObjJsonArray = new JSONArray(repObj);
			json.put("catObj", catObjJsonArray);
			json.put("repObj", repObjJsonArray);
		}
		request.setAttribute("RESPONSE", json.toString());
		return mapping.findForward("result");
	}
	
	public ActionForward getCategoryList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray json = MyFavRepHandler.getAllCategoryList();
		request.setAttribute("RESPONSE", json.toString());
		return mapping.findForward("result");
		
	}
	
}
