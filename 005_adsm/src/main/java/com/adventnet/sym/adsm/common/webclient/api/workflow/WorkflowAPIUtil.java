package com.adventnet.sym.adsm.common.webclient.api.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks of the workflow inputs given through the REST API.
 */
public class WorkflowAPIUtil {

    public static final String INVALID_DURATION_TYPE = "admp.restapi.error.workflow.invalid_duration_type";
    public static final String INVALID_DURATION = "admp.restapi.error.workflow.invalid_duration";

    /**
     * Checks the revert duration of a request. The type is one of minutes, hours, days, ndays
     * (a positive count) or date (a "yyyy/MM/dd HH:mm:ss" time in the future). Returns null when
     * the duration is valid, else the resource key of the error.
     */
    public static String isValidDuration(String duration, String durationType, AdventNetResourceBundle rb) {
        if (durationType == null) {
            return INVALID_DURATION_TYPE;
        }
        if (duration == null || duration.trim().isEmpty()) {
            return INVALID_DURATION;
        }
        String type = durationType.trim();
        if (type.equalsIgnoreCase("date")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            format.setLenient(false);
            try {
                Date date = format.parse(duration.trim());
                if (date.getTime() <= System.currentTimeMillis()) {
                    return INVALID_DURATION;
                }
            } catch (ParseException e) {
                return INVALID_DURATION;
            }
            return null;
        }
        if (!type.equalsIgnoreCase("minutes") && !type.equalsIgnoreCase("hours") && !type.equalsIgnoreCase("days") && !type.equalsIgnoreCase("ndays")) {
            return INVALID_DURATION_TYPE;
        }
        try {
            if (Integer.parseInt(duration.trim()) <= 0) {
                return INVALID_DURATION;
            }
        } catch (NumberFormatException e) {
            return INVALID_DURATION;
        }
        return null;
    }
}
