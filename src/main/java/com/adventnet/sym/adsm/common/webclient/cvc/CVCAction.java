/*
 * Handles requests whose numeric ids come from request parameters, calls the server-side CVC,
 * Office 365 and domain-cache utilities, and replies in one of two ways. Some handlers write JSON
 * straight to the response and return null. Others store objects as request attributes and return
 * a view name. All handlers share one lazily created instance, and all catch and print their
 * exceptions rather than propagating them.
 */
package com.adventnet.sym.adsm.common.webclient.cvc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CVCAction
{
	/**
	 * volatile makes the fully constructed instance visible to threads that read it outside the
	 * lock in getInstance.
	 */
	private static volatile CVCAction instance = null;
	
	Logger logger = Logger.getLogger("ADMangLogger");
	
	/**
	 * Double-checked locking: the unsynchronized null test skips the lock once the instance
	 * exists, and the second test inside the lock stops two racing threads from each creating one.
	 */
	public static CVCAction getInstance(){
		if(instance == null){
			synchronized (CVCAction.class) {
				if(instance == null){
					instance = new CVCAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Long.parseLong and Integer.parseInt throw on a missing or non-numeric cvcDataId, cvcId or
	 * reportId. The catch absorbs this, so nothing is written and the method still returns null.
	 */
	public String getCVCDataModel(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter writer = null;
		try
		{
			String cvcDataId = request.getParameter("cvcDataId");
			Long dataModelId = Long.parseLong(cvcDataId);
			String cvcIdStr = request.getParameter("cvcId");
			Long cvcId = Long.parseLong(cvcIdStr);
			int reportId = Integer.parseInt(request.getParameter("reportId"));
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject jsonObject = CVCDataUtil.getCVCData(dataModelId, reportId, cvcId);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(writer != null)
				writer.close();
		}
		// Returns null on every path; when the call succeeds, the JSON body has already been
		// flushed to the response.
		return null;
	}
	
	/**
	 * Returns the view name, which depends only on cvcId. For example, cvcId 23 or 25 gives
	 * "CVCDOSPLIT" and any other value gives "CVCUI".
	 */
	public String getCVCUI(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String ret = "CVCUI";
		try
		{
			String cvcIdStr = request.getParameter("cvcId");
			Long cvcId = Long.parseLong(cvcIdStr);
			// cvcId is a Long, and comparing it with int literals unboxes it, so this is a numeric
			// test rather than a reference test.
			if(cvcId == 23 || cvcId == 25){
				// The view name is chosen before actionId is parsed, so a bad actionId still
				// returns "CVCDOSPLIT" but with none of the attributes below set.
				ret = "CVCDOSPLIT";
			}
			String actionIdStr = request.getParameter("actionId");
			Long actionId = Long.parseLong(actionIdStr);
			DataObject dataObj = CVCUtil.getCVConfiguration(cvcId);
			request.setAttribute("dataObj", dataObj);
			request.setAttribute("actionId", actionId);
			request.setAttribute("fsmPopupId",fsmActionForPopupTab(request,actionId));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	// Picks the popup id for the given action from the actions the user is permitted to perform
	public Long fsmActionForPopupTab(HttpServletRequest request, Long actionId){
		// -1 is returned for any action other than 1909 or 1910, and also when the session lookup
		// throws, because the catch leaves the default in place.
		Long popupId = -1L;
		try{
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			HashSet<Long> actionList = authObject.getActionList();
			// For action 1909, holding both 1947 and 1948 gives 81, holding only 1947 gives 297,
			// and every other case gives 298, including holding only 1948.
			if(actionId == 1909L){
				if(actionList.contains(1947L) && actionList.contains(1948L)){
					popupId=81L;
				}
				else if(actionList.contains(1947L)){
					popupId=297L;
				}
				else{
					popupId = 298L;
				}
			}
			else if(actionId == 1910L){
				// Same three-way choice for action 1910, keyed on actions 1949 and 1950.
				if(actionList.contains(1949L) && actionList.contains(1950L)){
					popupId=81L;
				}
				else if(actionList.contains(1949L)){
					popupId=297L;
				}
				else{
					popupId = 298L;
				}
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return popupId;
	}
	
	public String getCVCComponents(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter writer = null; 
		try
		{
			String cvcIdStr = request.getParameter("cvcId");
			Long cvcId = Long.parseLong(cvcIdStr);
			JSONArray array = CVCUtil.getAvailableComponents(cvcId);
			writer = response.getWriter(); 
			response.setContentType("application/json");
			writer.print(array);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(writer != null)
				writer.close();
		}
		return null;
	}
	/**
	 * Always returns "newPermissionField", even when cvcId fails to parse; in that case dataObj is
	 * simply not set. inputIndex is passed through as the raw parameter string.
	 */
	public String getNewPermissionField(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			String cvcIdStr = request.getParameter("cvcId");
			Long cvcId = Long.parseLong(cvcIdStr);
			DataObject dataObj = CVCUtil.getCVConfiguration(cvcId);
			request.setAttribute("dataObj", dataObj);
			request.setAttribute("inputIndex", request.getParameter("inputIndex"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "newPermissionField";
	}
	
	public String getExchOnlineDialPlans(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter writer = null; 
		try
		{
			String waadTenantId = request.getParameter("waadaccid");
			// Boolean.parseBoolean is true only for "true" in any letter case, so a missing
			// parameter reads the stored dial plans without refreshing them first.
			boolean refresh = Boolean.parseBoolean(request.getParameter("refresh"));
			if(refresh)
			{
				// The refresh must finish before the read below so that the returned array
				// reflects the updated details.
				O365MgmtHandlerUtil.updateUMDialPlanDetails(waadTenantId);
			}
			Locale locale = request.getLocale();
            // The bundle follows the request's locale, so labels in the returned array are
            // localized for the caller.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale); 
			JSONArray array = O365MgmtHandlerUtil.getUMDialPlanDetails(waadTenantId,rb);
			writer = response.getWriter(); 
			response.setContentType("application/json");
			writer.print(array);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(writer != null)
				writer.close();
		}
		return null;
	}
	
	public String getDelegatedLinkedDomains(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter writer = null; 
		try
		{
			String waadDomainId = request.getParameter("waadaccid"); 
			String iamAppId = request.getParameter("iamAppId");
			int IAMAppId = Integer.parseInt(iamAppId);
			Long WaadAccId = Long.parseLong(waadDomainId);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			// The login id from the session is passed along with the account and app ids, so the
			// result can differ per logged-in user.
			ArrayList<String> delegatedLinkedDomains = O365MgmtHandlerUtil.getDelegatedLinkedDomainNames(WaadAccId, IAMAppId,loginId); 
			JSONArray array = new JSONArray(delegatedLinkedDomains);
			writer = response.getWriter(); 
			response.setContentType("application/json");
			writer.print(array);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(writer != null)
				writer.close();
		}
		return null;
	}
	
	public String getDirSyncDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		PrintWriter writer = null; 
		try
		{
			String waadDomId = request.getParameter("waadaccid");  
			Long waadDomainId = Long.parseLong(waadDomId);
			Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
			JSONObject jsonObject = new JSONObject();
			// An account with no cached properties reports both flags as false instead of reading
			// the nested mappings.
			if(!waadAccountProps.isEmpty()){
				// The cast and unboxing need IS_DIR_SYNC_ENABLED to be present. A missing key
				// throws inside the try, the catch absorbs it, and no JSON is written.
				boolean dirSync = (Boolean) waadAccountProps.get("IS_DIR_SYNC_ENABLED");
				
				Properties waadADMappingProps = (Properties) waadAccountProps.get("WAAD_AD_MAPPING_DETAILS");
				Properties userMappingProps = (Properties) waadADMappingProps.get("user");		
				String waadAttribName = (String) userMappingProps.get("WAAD_ATTRIB_NAME");
				// Logical join is reported as true whenever the user mapping carries any
				// WAAD_ATTRIB_NAME value; for example, any non-null string gives true and a
				// missing key gives false.
				boolean processLogicalJoin = (waadAttribName != null) ? true : false;
				
				jsonObject.put("PROCESS_LOGICAL_JOIN", processLogicalJoin);
				jsonObject.put("DIR_SYNC", dirSync);
			}
			else{
				jsonObject.put("PROCESS_LOGICAL_JOIN", false);
				jsonObject.put("DIR_SYNC", false);
			}
			writer = response.getWriter(); 
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(writer != null)
				writer.close();
		}
		return null;
	}
}
