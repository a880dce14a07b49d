/*
 * Struts dispatch action for the global-search JSON calls. One method records that the current
 * user opened a menu, tab or report. The other returns either that user's favourite lists or the
 * product's search tree. Both read a JSON string from the "params" request parameter, build a
 * GlobalSearchHandler per call, and write their JSON straight into the response.
 */
package com.calvodex.ads.fw.globalsearch;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchAction extends DispatchAction {
	public ActionForward updateFavourites(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqParams=new JSONObject(request.getParameter("params"));

			// Records the visit for the logged-in user, not for any user id carried in params.
			Long userId = AuthUtil.getUserCredential().getUserId();
			GlobalSearchHandler gs=new GlobalSearchHandler();
			gs.updateFavoritesSearch(reqParams,userId);
			// True whenever the handler call returns; an exception before this line skips the
			// response body and is only printed.
			boolean isSuccess=true;
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("isSuccess", isSuccess);
			CommonUtil.setResponseText(response, responseJSON.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward getGlobalSearchData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {

			ResourceBundle rb = I18N.getInstance().getBundle((HttpServletRequest) request);
			JSONObject reqParams=new JSONObject(request.getParameter("params"));
			// Parsed before the branch, so a request without productId fails both paths and writes
			// nothing.
			long productId = reqParams.getLong("productId");
			// A missing isFreqSearch key counts as false and falls through to the tree data.
			if(reqParams.has("isFreqSearch") && reqParams.getBoolean("isFreqSearch")) {
				JSONObject responseJSON = new JSONObject();
				Long userId = AuthUtil.getUserCredential().getUserId();
				GlobalSearchHandler gs=new GlobalSearchHandler();
				JSONObject favreports =	gs.getFavoriteSearches(rb,userId,productId);
				responseJSON.put("favReports", favreports);
				CommonUtil.setResponseText(response, responseJSON.toString());
				return mapping.findForward(null);
			}
			GlobalSearchHandler gs=new GlobalSearchHandler();
			JSONArray arr=gs.getGlobalSearchData(request);
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("treeList", arr);
			CommonUtil.setResponseText(response, responseJSON.toString());
		}  catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapping.findForward(null);
	}

}
