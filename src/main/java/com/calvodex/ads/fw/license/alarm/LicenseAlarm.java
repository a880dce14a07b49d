package com.calvodex.ads.fw.license.alarm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the license alarms of the daily license task: the expiry reminder and the usage mailer.
 * Each alarm decides by itself whether a mail is due (notification interval, mailer schedule
 * and settings), so calling this more than once a day sends nothing twice.
 */
public class LicenseAlarm {
	static Logger out = Logger.getLogger("ADSLogger");

	public static void evaluateTask() {
		// Each alarm has its own try, so a failing expiry alarm does not stop the usage mailer.
		try {
			JSONObject expiryStatus = LicenseExpiryAlarm.constructMail();
			out.log(Level.INFO, "License expiry alarm evaluated : {0}", expiryStatus);
		} catch (Exception e) {
			// Failures are logged at INFO and not rethrown, so the daily task goes on.
			out.log(Level.INFO, " ", e);
		}
		try {
			Boolean isUsageMailSent = LicenseUsageAlarm.constructMail();
			out.log(Level.INFO, "License usage alarm evaluated, mail sent : {0}", isUsageMailSent);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
}
