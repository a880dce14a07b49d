/*
 * Struts dispatch action for logout requests: logoutAll walks the product settings and, for each
 * entry whose IS_INTEGRATED is true, asks RestAPI to run GLOBAL_LOGOUT for its PRODUCT_ID, while
 * both actions end on the "logoutPage" forward.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * This Class is used to trigger logout for various kinds of logout operations
 */
public class GlobalLogout extends DispatchAction {
	
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public ActionForward logoutAll(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		try {
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWOPC();

			//Logout from each product
			Iterator it = integratedProducts.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject( key );
				// A missing IS_INTEGRATED key counts as not integrated, so that product is
				// skipped.
				boolean isIntegrated = settings.has( "IS_INTEGRATED" ) ? settings.getBoolean( "IS_INTEGRATED" ) : false;
				if(isIntegrated) {
					// PRODUCT_ID is read outside the inner try, so a missing ID ends the whole
					// loop through the outer catch.
					Long productId = settings.getLong( "PRODUCT_ID" );
					// The per-product try keeps one failing logout from stopping the rest; only
					// the product name is logged.
					try {
						RestAPI api = new RestAPI();
						api.execute( productId, "GLOBAL_LOGOUT" );
					} catch (Exception e) {
						out.log( Level.INFO, "Unable to logout - {0}", settings.optString( "PRODUCT_NAME", null ) );
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached even after failures above, so the request still ends on the logout page.
		return mapping.findForward("logoutPage");
	}
	
	/**
	 * Forwards to the logout page.
	 */
	public ActionForward logout(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return mapping.findForward("logoutPage");
	}
}
