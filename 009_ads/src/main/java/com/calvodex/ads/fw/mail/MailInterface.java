/*
 * Contract for reading, saving and sending mail settings, implemented by MailHandler and supplied
 * through ADSObjectBuilder.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public interface MailInterface {
	
	JSONObject getMailServerSettings();
	
	void setMailServerSettings(JSONObject mailsetting,boolean... flags) throws Exception;
	
	void sendMail(JSONObject mailProps,JSONObject serverProps,ADSResourceBundle rb,boolean...throwRawException) throws Exception;
}
