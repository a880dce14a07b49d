package com.calvodex.ads.fw.mobile.mobilemanager.client;

import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * SchedulersServlet provides the client side APIs for providing the MDM Schedulers callable methods.
 * <p>Used to fetch the Scheduler Details</p>
 * <p>Used to save the Scheduler Details</p>
 * <p>Used to enable and disable the schedulers based on the request</p>
 *
 */
public class SchedulersServlet {
    /**
     * Volatile is required for the double-checked locking in getInstance to publish a fully
     * constructed object.
     */
    private static volatile SchedulersServlet instance = null;

    private static Logger logger = Logger.getLogger("ADSLogger");

    private SchedulersServlet() {
    }

    public static SchedulersServlet getInstance() {
        if (instance == null) {
            synchronized (SchedulersServlet.class) {
                if (instance == null) {
                    instance = new SchedulersServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Method to get scheduler details for config mdm servers
     *
     * @param request,response
     * @throws Exception 
     */
    public void getSchedulerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
        		// The flag comes from isMPMConfigured, though it is reported to the client as
        		// IS_MDM_CONFIGURED.
        		boolean isMDMConfigured = IOSProfileConfigHandler.isMPMConfigured();
                // Scheduler details and the external-server flag are fetched only when configured;
                // otherwise just the flag is sent.
                if(isMDMConfigured){
                	responseObj = DeviceHandler.getMDMDSInstance().getSchedulerDetails(request);
                	responseObj.put("IS_EXTERNAL_MDM",IOSProfileConfigHandler.isExternalMDMServerConfigured());
                }
                // Put after the details because the lines above replace responseObj, which would
                // drop an earlier entry.
                responseObj.put("IS_MDM_CONFIGURED",isMDMConfigured);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMDMSchedulers :", e);
        }
        // Always writes a response, even after a logged failure, so the client gets at least an
        // empty object.
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Method to save Scheduler details related to mdm servers
     *
     * @param request,response
     * @throws Exception 
     */
    public void saveSchedulerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            responseObj = DeviceHandler.getMDMDSInstance().saveSchedulerDetails(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in saveSchedulerDetails :", e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Method to enable/disable scheduler - allow to
     * change the status of scheduler
     *
     * @param request,response
     * @throws Exception 
     */
    public void enableDisableScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
        try {
            // The scheduler's new state is read from the request by the data-store instance.
            responseObj = DeviceHandler.getMDMDSInstance().enableDisableScheduler(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMDMSchedulers :", e);
        }
        // Sends an empty object if the toggle failed, since the exception is only logged.
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
}
