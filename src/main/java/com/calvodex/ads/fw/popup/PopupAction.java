/*
 * Struts DispatchAction whose public methods handle popup requests. One writes the popup
 * configuration JSON straight to the response, and the others set request attributes and forward
 * to a named view. Parameters are URI-decoded with StrUtil before JSON parsing. Errors are logged
 * to ADSLogger rather than rethrown.
 */
package com.calvodex.ads.fw.popup;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.popup.datamodel.DataModel;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PopupAction extends DispatchAction {
	private static Logger out = Logger.getLogger("ADSLogger");

	public PopupAction() {
	}

	/**
	 * Falls back to popup id 1 when the parameter is absent. The body is a one-element JSON array
	 * wrapping the selection's JSON. Returning null tells Struts that the response has already
	 * been written.
	 */
	public ActionForward getConfigData(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		try {
			Long popupId = request.getParameter("popupId") != null ? new Long(
					request.getParameter("popupId")).longValue() : 1L;
			PopupSelection popupSelection = PopupSingleton.getInstance()
					.getPopupSelection(popupId);
			JSONObject msgObj = new JSONObject();

			msgObj.put("module", "PopupSelection");
			msgObj.put("objType", "jsonstring");
			msgObj.put("objString", popupSelection.toJSONObject());

			String configData = "[ " + msgObj.toString() + " ]";

			response.setContentType("application/json; charset=UTF-8");
			response.getWriter().print(configData);
		} catch (Exception e) {
			out.log(Level.WARNING,
					"Exception occured at PopupAction.getConfigData "
							+ e.getMessage());
		}

		return null;
	}

	public ActionForward getPopupHeader(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward("headerDesign");
	}
	
	/**
	 * Builds the request parameters, stamps them with the current user's login id, and stores the
	 * filled DataModel as the "IDataModel" attribute. The forward name comes from the view model's
	 * TILE_NAME. That lookup runs even if the try block failed, and objViewModelId is still null
	 * when the failure came before it was read.
	 */
	public ActionForward getDataModelUIDesign(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
			
			String paramString = request.getParameter("params");	
			paramString = StrUtil.decodeURIComponent(paramString);
			Integer objViewModelId = null;
			
			try {
				JSONObject json = new JSONObject(paramString);
				PopupReqParams popupReqParams = new PopupReqParams(json);
				
				Long loginId = AuthUtil.getUserCredential().getLoginId();
				popupReqParams.setLoginId(loginId);
				objViewModelId = popupReqParams.getViewModelId();
				DataModel iDataModel = PopupManager.getDataModel(popupReqParams);
				
				request.setAttribute("IDataModel", iDataModel);
			} catch (Exception e) {
				out.log(Level.WARNING,
						"Exception occured at PopupAction.getDataModelUIDesign "
								+ e.getMessage());
			}

			 Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
			 
			 return mapping.findForward( (String) hash.get("TILE_NAME") );
		}

	/**
	 * Parses the decoded selectedObjects parameter into a JSONObject request attribute. It
	 * forwards to summaryView whether or not parsing succeeded.
	 */
	public ActionForward getSummaryView(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		String selectedObjects = request.getParameter("selectedObjects");
		selectedObjects = StrUtil.decodeURIComponent(selectedObjects);
		
		try {
			JSONObject selectedObjectsJSON = new JSONObject(selectedObjects); 
			request.setAttribute("selectedObjects",selectedObjectsJSON);
		}
		catch(Exception e) {
			out.log(Level.WARNING,
					"Exception occured at PopupAction.getSummaryView "
							+ e.getMessage());
		}
		
		return mapping.findForward("summaryView");
	}
}
