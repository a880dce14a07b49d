/*
 * Reports time-based progress for a post-processing step whose length comes from configuration
 * rather than from a count of operations. The constructor reads TIME_DELAY from the POSTPROCESS
 * entry of the product stats table and sets a deadline that many milliseconds ahead. Each update
 * shows the fraction of that delay already elapsed and shows 90 once the deadline has passed.
 * setCompleted shows 100 and sets POSTPROCESSSTATUS to true.
 */
package com.calvodex.ads.fw.roboupdate.manual.process;

import com.adventnet.tools.update.installer.InstallProgress;
import com.adventnet.tools.update.installer.UpdateManager;

import java.util.Hashtable;

import org.json.JSONObject;

public class ADSPPMPostProcess implements ADSPPMProcessInterface {

    public static Hashtable ppmHash = UpdateManager.getProductStats();
    /**
     * Static, so constructing another instance moves the deadline that every instance measures
     * against.
     */
    private static long stTime;
    ADSPPMProcessHandler uiObj = ADSPPMProcessHandler.getInstance();

    private double delayTime;
    public String header = "PostProcess";
    InstallProgress install = InstallProgress.getInstance();

    public ADSPPMPostProcess() {
        delayTime = getTimeInterval();
        stTime = System.currentTimeMillis() + (long) delayTime;
    }

    @Override
    public void updateProgressBar(String status) {
        updateProgressBar(-1, status, null);
    }

    @Override
    public void updateProgressBar(int per, String status, String curHeader) {
        setHeader(curHeader);
        double progress = 0;
        // Example: with a 5000 ms delay and 2000 ms left, tot is 3000 and progress is 60.
        long diff = stTime - System.currentTimeMillis();
        if (diff <= 0) {
            progress = 90;
        } else {
            double tot = delayTime - diff;
            progress = ((tot) / delayTime) * 100;
        }

        int percentage = (per >= 0 && Integer.compare(per, (int) progress) > 0) ? per : (int) progress;
        uiObj.updateProgressBar(percentage, status, header);
    }

    @Override
    public void setHeader(String headstr) {
        if (headstr != null) {
            header = headstr;
        }
    }

    @Override
    public void init(int count) {
        uiObj.updateProgressBar(0, "", header);
    }

    @Override
    public void setCompleted() {
        uiObj.updateProgressBar(100, "", header + " Completed");
        uiObj.setStatus("POSTPROCESSSTATUS");
    }

    private double getTimeInterval() {
        double interval = 5000;
        try {
            // Any failure keeps the 5000 ms default: no POSTPROCESS entry, a missing TIME_DELAY
            // (optString gives null and parseDouble throws), or a non-numeric value.
            interval = Double.parseDouble(new JSONObject(ppmHash.get("POSTPROCESS").toString()).optString("TIME_DELAY", null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return interval;
    }
}
