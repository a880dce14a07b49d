/*
 * Serves the feedback screens through two static entry points. The first assembles the feedback
 * status, forms, custom fields, product settings and a country list from FeedbackUtil and the
 * ADSCountries table. The second turns a reminder, ask-later or rating request into updated
 * feedback parameters, saves them, and returns a message key under sSTATUS. Both catch and log
 * exceptions and return whatever status was built so far, so callers may get an empty or partial
 * object.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles reading the feedback status and updating the feedback settings.
 */
public class FeedbackHandler {

    public static Logger logger = Logger.getLogger("ADSlogger");

    public static JSONObject getFeedbackStatus(JSONObject params) {
        JSONObject status = new JSONObject();
        try {
            // With only GET_PRODUCT_DETAILS set, the reply holds just PRODUCT_SETTINGS. Setting
            // GET_BOTH as well makes it go on to the full status.
            if (params.optBoolean("GET_PRODUCT_DETAILS")) {
                status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
                if (!params.optBoolean("GET_BOTH"))
                    return status;
            }
            // This replaces the object built above, which is why PRODUCT_SETTINGS is put again a
            // few lines below.
            status = FeedbackUtil.getFeedbackStatus();
            status.put("FEEDBACK_FORMS", FeedbackUtil.getFeedbackForms());
            status.put("CUSTOM_FIELDS", FeedbackUtil.getCustomFields());
            status.put("PRODUCT_SETTINGS", FeedbackUtil.getFeedbackProductDetails());
            DataObject dO = CommonUtil.getPersistence().get("ADSCountries", (Criteria) null);
            Iterator<Row> iter = dO.getRows("ADSCountries");
            JSONArray countryNames = new JSONArray();
            for (Iterator<Row> it = iter; it.hasNext();){
                Row row = it.next();
                // Each row's CO value serves as both the client and the server value of one list
                // entry.
                String name = (String) row.get("CO");
                countryNames.put(new JSONObject("{\"CLIENT_VALUE\":\"" +  name + "\",\"SERVER_VALUE\":\"" + name + "\"}"));
            }
            status.put("COUNTRIES_LIST", countryNames);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting feedback status");
        }
        return status;
    }

    public static JSONObject updateFeedbackSettings(JSONObject feedbackParams) {
        JSONObject status = new JSONObject();
        try {
            // The stored parameters supply the reminder and rating intervals; the incoming object
            // is the one that gets modified and saved.
            JSONObject params = FeedbackUtil.getFeedbackParams();
            if (feedbackParams.optBoolean("UPDATE_REMINDER")) {
                // optInt yields 0 when STATUS is absent, so a reminder request without STATUS also
                // schedules the next reminder.
                if (feedbackParams.optInt("STATUS") == 0) {
                    // Example: with REMINDER_DAYS absent the default 5 applies, so REMINDER_TIME
                    // becomes now plus 432,000,000 ms.
                    Long resetInterval = TimeUnit.DAYS.toMillis(Long.valueOf(params.optString("REMINDER_DAYS", "5")));
                    Long time = System.currentTimeMillis() + resetInterval;
                    feedbackParams.put("REMINDER_TIME", time);
                }
                status.put("sSTATUS", "ads.feedback.update_reminder_success");
            } else if (feedbackParams.optBoolean("ASK_ME_LATER")) {
                // getString throws when RATING_INTERVAL is missing, and Long.valueOf throws on a
                // non-numeric value; either way the save is skipped and an empty status is
                // returned after logging.
                Long interval = TimeUnit.DAYS.toMillis(Long.valueOf(params.getString("RATING_INTERVAL")));
                Long time = System.currentTimeMillis() + interval;
                feedbackParams.put("PRODUCT_RATING_LATER_TIME", time.toString());
                // The request flag is removed so it is not stored with the settings.
                feedbackParams.remove("ASK_ME_LATER");
                status.put("sSTATUS", "ads.feedback.ask_later_success");
            } else if (feedbackParams.optBoolean("UPDATE_RATING")) {
                feedbackParams.put("IS_RATED", "true");
                feedbackParams.remove("UPDATE_RATING");
                FeedbackUtil.updateFeedbackParams(feedbackParams);
                status.put("sSTATUS", "ads.feedback.thank_you_for_rating");
            }
            // Saves the incoming parameters whichever branch ran, including when no flag matched
            // and the status stays empty.
            FeedbackUtil.updateFeedbackParams(feedbackParams);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating feedback params: ", e);
        }
        return status;
    }
}
