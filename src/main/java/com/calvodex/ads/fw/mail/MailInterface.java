package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Contract shared by every mail sender. MailAction obtains the implementation from MailHandler for
 * the given server settings and calls through it. Callers may omit throwRawException entirely.
 * sendMailWithRetry reports failure through its return value instead of declaring exceptions.
 */
public interface MailInterface {

    /**
     * Mail Settings are presented in JSONObject
     *
     * @return {@link JSONObject} mailServerSettings
     */
    JSONObject getMailServerSettings();

    /**
     * Setting and Save JSONObject.
     *
     * @param mailServerSettings {@link JSONObject}
     * @param throwRawException  {@link Boolean}
     * @throws Exception
     */
    void setMailServerSettings(JSONObject mailServerSettings, boolean... throwRawException) throws Exception;

    /**
     * Sends the mail with given details.
     *
     * @param mailProps         {@link JSONObject}
     * @param serverProps       {@link JSONObject}
     * @param rb                {@link ADSResourceBundle}
     * @param throwRawException {@link boolean}
     * @throws Exception
     */
    void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb, boolean... throwRawException) throws Exception;

    /**
     * Sends the mail with given details.
     *
     * @param mailProps                   {@link JSONObject}
     * @param serverProps                 {@link JSONObject}
     * @param retrySendInvalidAddrFailure {@link boolean}
     * @throws Exception
     */
    void sendBulkMailMsg(JSONObject mailProps, JSONObject serverProps, boolean retrySendInvalidAddrFailure) throws Exception;

    /**
     * Sends mail with given details, retrying on failure.
     *
     * @param mailProps   {@link JSONObject}
     * @param serverProps {@link JSONObject}
     * @param rb          {@link ADSResourceBundle}
     * @return {@link Boolean}
     */
    Boolean sendMailWithRetry(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb);
}
