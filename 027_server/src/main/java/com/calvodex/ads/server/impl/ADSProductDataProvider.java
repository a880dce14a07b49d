/*
 * Supplies this server's answers to the framework's product-data hooks: the session user's
 * delegated role, whether promotional jump-to links are hidden, the compression settings on a
 * connection row, and whether extra license component details are hidden. Errors are caught, so
 * callers get a default value rather than an exception.
 */
package com.calvodex.ads.server.impl;

import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.server.authentication.user.UserHandler;
import com.calvodex.ads.server.license.AD360LicenseAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSProductDataProvider extends ProductDataProvider {
	
	private static Logger out = Logger.getLogger("ADSLogger");

	@Override
	public JSONArray getUserDelegatedRoles(HttpServletRequest request) {
		// Starts empty, so any exception while reading the session or the role id returns an empty
		// array rather than null. On success the array holds exactly one role id.
		JSONArray userRoles = new JSONArray();
		try
		{		
			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
			Long roleId = UserHandler.getActionRoleId(authObject);
			userRoles = new JSONArray().put(roleId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return userRoles;
	}
	
	public boolean hideJumpToPromotionalProducts()
	{
		boolean hideJumpToPromotionalProducts = false;
		try
		{
			String paramValue = CommonUtil.getProductParamValue("HIDE_JUMPTO_PROMOTIONAL_PRODUCTS");
			// Only an explicit true hides the links, and then only for non-admins. A missing value
			// or a failed admin lookup leaves the result false.
			if("true".equalsIgnoreCase(paramValue))
			{
				boolean isAdmin = TechnicianUtil.isAdmin(com.calvodex.ads.fw.common.user.UserHandler.getUserId());
				hideJumpToPromotionalProducts = !isAdmin;
			}
		}
		catch(Exception e)
		{
			out.log(Level.SEVERE, " ", e);
		}
		
		return hideJumpToPromotionalProducts;
	}
	
	@Override
	public void updateConnectionRow(JSONObject conRow) {
		// Uses the same on/off choice from IS_GZIP_COMPRESSION_ENABLED that AD360WebService.start
		// writes into server.xml.
		String desiredState = (CommonUtil.getProductParamBooleanValue("IS_GZIP_COMPRESSION_ENABLED")) ? "on" : "off";
		conRow.put("compression", desiredState);
		conRow.put("compressionMinSize", "128");
		conRow.put("compressableMimeType","text/html,text/xml,text/css,text/javascript,application/x-javascript,application/javascript");
	}

	@Override
	public boolean hideAdditionalLicenseComponentsDetails() {
		return AD360LicenseAPI.isEnterprise();
	}
}
