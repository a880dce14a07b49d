/*
 * Puts an action-level authorization check in front of the IP restriction settings API. After a
 * save, it records whether the restriction is switched on as a feature count. Both methods leave
 * the actual reading and writing of the request and response to IPRestrictionAPI.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.iprestriction.IPRestrictionAPI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IPRestrictionAction {

    private static volatile IPRestrictionAction instance = null;

    public static IPRestrictionAction getInstance() {

        if(instance == null) {
            synchronized (IPRestrictionAction.class) {
                if (instance == null) {
                    instance = new IPRestrictionAction();
                }
            }
        }

        return instance;
    }

	/**
	 * Action id checked by both methods before anything is delegated.
	 */
	public static final Long IP_RESTRICTION_ACTION_ID = 5291L;

	public void getSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// An unauthorized caller gets an empty response, because the method returns without
		// writing.
		if (!ClientAuthorizationUtil.isAuthorized(request, IP_RESTRICTION_ACTION_ID)) {
			return;
		}
		
		IPRestrictionAPI servletAPI = IPRestrictionAPI.getInstance();		
		servletAPI.getSettings(request, response);		

	}

	public void saveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Demo mode is turned away the same way as an unauthorized caller, before anything is
		// saved.
		if (!ClientAuthorizationUtil.isAuthorized(request, IP_RESTRICTION_ACTION_ID) || CommonUtil.isDemo() ) {
			return;
		}

		IPRestrictionAPI servletAPI = IPRestrictionAPI.getInstance();		
		servletAPI.saveSettings(request, response);		
		
		// ipDetails is parsed again after the API has already saved it. If IS_ENABLED is missing,
		// getBoolean throws here after the save has taken effect, and no count is recorded.
		JSONObject ipSetting = new JSONObject(request.getParameter("ipDetails"));
		Boolean isEnabled = ipSetting.getBoolean("IS_ENABLED");
		// Enabled maps to a count of 1 and disabled to 0, the value passed to updateFeatureCount
		// below.
		Long count = null;
		if(isEnabled){
			count = (long) 1;
		}else{
			count = (long) 0;
		}
		ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.admin.admincontroller.iprestrictionsettings", METrackerConstantsUtil.OBJECTS_COUNT, count, (long) 1,true,false);
				
	}
}
