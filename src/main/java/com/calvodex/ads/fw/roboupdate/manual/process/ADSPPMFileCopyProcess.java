/*
 * Reports progress for a step made of a known number of operations, sending it through the handler
 * singleton. init stores the count and shows zero. Each update then moves an internal counter one
 * step forward, unless the caller passes a percentage that is further ahead. setCompleted shows
 * 100 and marks the header's status entry true. init must run before any update, because the count
 * is the divisor and a zero count divides by zero.
 */
package com.calvodex.ads.fw.roboupdate.manual.process;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSPPMFileCopyProcess implements ADSPPMProcessInterface {

    public int operationCount;
    public int iter = 0;
    public String header;
    ADSPPMProcessHandler uiObj = ADSPPMProcessHandler.getInstance();
    public JSONObject jObj;

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void setHeader(String headstr) {
        if (headstr != null) {
            header = headstr;
        }
    }

    @Override
    public void init(int count) {
        operationCount = count;
        uiObj.updateProgressBar(0, "", header);
    }

    @Override
    public void updateProgressBar(String status) {
        updateProgressBar(-1, status, null);
    }

    @Override
    public void updateProgressBar(int per, String status, String curHeader) {
        // Example: with 4 operations and iter at 1, curPer is 25. Passing per 60 shows 60 and
        // leaves iter at 1, while passing per -1 moves iter to 2 and shows 50.
        int curPer = iter * 100 / operationCount;
        // An explicit percentage is used only when it is ahead of the operation count
        int percentage = (per >= 0 && Integer.compare(per, curPer) > 0) ? per : ((++iter * 100) / operationCount);
        setHeader(curHeader);
        uiObj.updateProgressBar(percentage, status, header);
    }

    @Override
    public void setCompleted() {
        uiObj.updateProgressBar(100, "", header + " Completed");
        // The key has no space before STATUS, which matches the processName plus STATUS flags that
        // parseXML seeds with false, but only when the header equals a process name.
        uiObj.setStatus(header + "STATUS");
    }
}
