/*
 * Supplies usage data to the METrack upload framework. uploadData first refreshes the trackers
 * through Tracker.updateTrackers, then collects four record sets from METrackHandler under fixed
 * form names and sends them with the handler's proxy settings. Installation details also come from
 * METrackHandler, while the response and OD upload hooks return null or do nothing.
 */
package com.calvodex.ads.server.metrack;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackScheduler implements ZCDataHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    @Override
    public ApplicationData uploadData() {
        out.log(Level.INFO,"METrackScheduler started");
        Tracker.updateTrackers();
        ApplicationData appData = new ApplicationData();
        appData.addRecords("inputintegration", METrackHandler.getIntegratedProductsData());
        appData.addRecords("inputrumaudit", METrackHandler.getRoboUpdateData());
        appData.addRecords("Reports", METrackHandler.getReportsUsage());
        appData.addRecords("inputUploadedData", METrackHandler.getUploadedData());
        METrack.updateMultiFormdData(appData, METrackHandler.getProxySettings());
        // The records are sent above; the tracker gets back what was sent.
        return appData;
    }

    @Override
    public Properties getInstallationDetails() {
        return METrackHandler.getInstallationDetails();
    }

    @Override
    public Response getRecentResponse() {
        return null;
    }

    @Override
    public void setResponse(Response response) {
       //NoOp
    }

    @Override
    public void uploadODData(long buildNo) {
        //no op
    }

    @Override
    public int getProductVersion() {
        // Reads the build number from product details, defaulting to 0 when the details or the
        // property are missing; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(CommonUtil.getProductDetails() != null ? CommonUtil.getProductDetails().getProperty("product.build_number", "0") : "0");
    }

    @Override
    public String getMultiQueryFile() {
        return null;
    }
}
