package com.calvodex.ads.server.metrack;

import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackScheduler implements ZCDataHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    public void uploadData() {
        out.log(Level.INFO,"METrackScheduler started");
        Tracker.updateTrackers();
        ApplicationData appData = new ApplicationData();
        appData.addRecords("inputintegration", METrackHandler.getIntegratedProductsData());
        appData.addRecords("inputrumaudit", METrackHandler.getRoboUpdateData());
        appData.addRecords("Reports", METrackHandler.getReportsUsage());
        appData.addRecords("inputUploadedData", METrackHandler.getUploadedData());
        METrack.updateMultiFormdData(appData, METrackHandler.getProxySettings());
    }

    public Properties getInstallationDetails() {
        return METrackHandler.getInstallationDetails();
    }
}
