/*
 * Sends an SMS through an administrator-configured custom gateway, either as an HTTP(S) request or
 * as an email handed to an SMTP server. The caller must first pass provider and message properties
 * to setSMSProperties, then call sendSMS. sendSMS reads the ACCESS_PARAM JSON and hands it to
 * sendHTTPSMS or sendSMTPSMS, which record the outcome in errorCode; getDeliveryStatus and
 * isMsgSent read that field afterwards. On the HTTP path the parameter template is filled with
 * percent macros and environment variables, and wrappers such as BASE64(, MD5(, SHA1(, HMAC-SHA*(
 * and SPL_URLENCODE are evaluated after the template is parsed as XML, JSON or key=value text.
 * Proxy settings are applied as JVM-wide system properties and cleared once the send finishes.
 */
package com.adventnet.sym.adsm.common.server.sms;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.sms.SMSProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


public class ADMPCustomSMSProvider implements SMSProvider {

    /**
     * Messages are logged under the SendSMSAPI logger name, so this provider's output follows that
     * logger's level and handlers.
     */
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(com.adventnet.sym.adsm.common.server.sms.SendSMSAPI.class.getName());
    /**
     * Provider settings. ACCESS_PARAM holds the gateway configuration as JSON text, and
     * PROXY_SETTINGS, when present, holds the proxy configuration as JSON text.
     */
    private Properties providerProps = null;
    /**
     * Per-message data: MESSAGE is the text, and NUMBERS is a String array of which only the first
     * entry is used.
     */
    private Properties msgProps = null;
    /**
     * Outcome of the last send. "00000003" marks success; any other value is a resource key or a
     * formatted failure text. It stays null until a send has been attempted, so getDeliveryStatus
     * and isMsgSent may only be called after sendSMS.
     */
    private String errorCode = null;

    /**
     * Resource bundle that supplies the failure template getStatusMessage formats.
     */
    private final com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle RB = com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle();

    @Override
    public void setSMSProperties(Properties providerProps, Properties msgProps) {
        // Only the references are stored, and sendSMS reads them later. The caller must not change
        // either Properties object between this call and the send.
        try {
            logger.log(Level.INFO, "ADMPCustomSMSProvider : SetSMSProperties");
            this.providerProps = providerProps;
            this.msgProps = msgProps;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void sendSMS() {
        try {
            // A missing or malformed ACCESS_PARAM, or a missing CUSTOM_SMS_TYPE, throws here and
            // ends in the catch below, which records the generic failure key.
            JSONObject accessParam = new JSONObject(this.providerProps.getProperty("ACCESS_PARAM"));
            String customSMSType = accessParam.getString("CUSTOM_SMS_TYPE");
            // Every type except SMTP (compared case-insensitively) goes to the HTTP path.
            // getURLConnection then treats "HTTP" as plain and any other value as HTTPS.
            if (!"SMTP".equalsIgnoreCase(customSMSType)) {
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : Calling sendHTTPSMS");
                sendHTTPSMS(accessParam);
            } else {
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : Calling sendSMTPSMS");
                sendSMTPSMS(accessParam);
            }
        } catch (Exception e) {
            logger.info("ADMPCustomSMSProvider SMS : Exception while sending SMS using URL");
            e.printStackTrace();
            this.errorCode = "admp.admin.sms_settings.custom.message_failed";
        }
    }

    /**
     * Builds the request body or query from the message and the URL_PARAMETERS template, sends it,
     * and sets errorCode from the response. Failures during the exchange map to specific error
     * keys. Failures while building the request give the generic failure key.
     */
    public void sendHTTPSMS(JSONObject accessParam) {
        BufferedReader rd = null;
        try {
            String urlForSMS = accessParam.getString("CUSTOM_SMS_URL");

            logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : CUSTOM SMS HTTP URL " + urlForSMS);

            // The request uses GET unless CUSTOM_HTTP_METHOD is POST, case-insensitively. An
            // absent value also gives GET.
            boolean isPost = "POST".equalsIgnoreCase(accessParam.optString("CUSTOM_HTTP_METHOD"));
            logger.info("ADMPCustomSMSProvider SMS : IS POST REQUEST: " + isPost);
            // When set, the cleaned and possibly encoded message is turned into hex by
            // StrUtil.stringToHex just before it is stored as the %message% value.
            boolean unicode = accessParam.optBoolean("MESSAGE_INTO_UNICODE");

            String message = msgProps.getProperty("MESSAGE");
            String[] numbers = (String[]) msgProps.get("NUMBERS");
            String successResp = accessParam.optString("SUCCESS_RESPONSE");
            String failureResp = accessParam.optString("FAILURE_RESPONSE");
            // The timestamp uses the admin's configured date format, time format and time zone.
            // replaceFirst then removes only the first space, which is the one joining date and
            // time unless the date pattern itself contains a space.
            Hashtable dateTimeProps = DateTimeUtil.getDateTimeFormats(CommonUtil.ADMIN_LOGIN_ID);
            Date date = new Date();
            String format = dateTimeProps.get("dateFormat") + " " + dateTimeProps.get("timeFormat");
            DateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setTimeZone(TimeZone.getTimeZone((String) dateTimeProps.get("timeZone")));
            String timestamp = dateFormat.format(date);
            timestamp = timestamp.replaceFirst(" ", "");
            if(message != null && !message.equals(""))
            {
                // The condition reduces to "NEW_LINE is present and false". Only then do line
                // breaks become spaces. When NEW_LINE is absent or true, <br> becomes a real
                // newline.
                if(accessParam.has("NEW_LINE") && ( !accessParam.has("NEW_LINE") || !accessParam.optBoolean("NEW_LINE")))
                {
                    message = message.replaceAll("<br>", " ");
                    message = message.replaceAll("\n", " ");
                }
                else
                {
                    message = message.replaceAll("<br>", "\n");
                }
                // This runs after the <br> handling, so line breaks survive the removal of the
                // remaining HTML tags.
                message = message.replaceAll("<[^>]+>","");
                message = message.replaceAll("&nbsp;"," ");
                message = message.trim();
            }

            String encodeMethod = null;
            String encodeType = null;
            boolean doEncode = accessParam.optBoolean("ENCODE");
            logger.log(Level.INFO, "Perform Encoding " + doEncode);
            // With ENCODE on, ENCODE_METHOD and ENCODE_TYPE must both be given, or both default to
            // URL-encoding the message alone. A type of Message encodes just the message here. The
            // types Values and All are handled later inside compute.
            if (doEncode) {
                if (accessParam.has("ENCODE_METHOD") && accessParam.has("ENCODE_TYPE")) {
                    encodeMethod = accessParam.getString("ENCODE_METHOD");
                    encodeType = accessParam.getString("ENCODE_TYPE");
                } else {
                    encodeMethod = "URLENCODE";
                    encodeType = "Message";
                }
                if (encodeMethod != null && encodeType != null && encodeType.equalsIgnoreCase("Message")) {
                    message = encodeString(message, encodeMethod);
                }
            }

            // These are the only values the %message%, %mobNo%, %TimeStamp% and %nonce% macros can
            // take. The nonce is a fresh random UUID on each send.
            Hashtable<String, String> prop = new Hashtable<>();
            prop.put("message", unicode ? StrUtil.stringToHex(message):message);
            prop.put("mobNo", StrUtil.getFormatedNumber(numbers[0], "Clickatell"));
            prop.put("TimeStamp", timestamp);
            prop.put("nonce", UUID.randomUUID().toString());

            String urlParameters = accessParam.getString("URL_PARAMETERS");
            // Plain macro substitution is used only when there is no encoding other than
            // URL-encoding the message and the template has no function wrappers. getMacro with
            // true also expands %env.NAME% variables. Any other case goes through compute, which
            // parses and evaluates the template.
            if ((!doEncode || (encodeMethod != null && encodeType != null && encodeMethod.equalsIgnoreCase("URLENCODE") && encodeType.equalsIgnoreCase("Message"))) && !urlParameters.contains("BASE64(") && !urlParameters.contains("MD5(") && !urlParameters.contains("HMAC-SHA1(") && !urlParameters.contains("HMAC-SHA256(") && !urlParameters.contains("HMAC-SHA512(") && !urlParameters.contains("SPL_URLENCODE") && !urlParameters.contains("SHA1(")) {
                urlParameters = getMacro(urlParameters, prop, true);
            } else {
                urlParameters = compute(urlParameters, prop, encodeMethod, encodeType);
            }
            // The resulting string serves as the POST body, and for GET it is also appended to the
            // URL as the query string.
            String data = CommonUtil.htmlDeEscape(urlParameters);

            int responseCode;
            HttpURLConnection conn = getURLConnection(urlForSMS, data, isPost, accessParam);
            try {
                // For GET the parameters already travel in the URL built by getURLConnection, so
                // only POST writes a body.
                if (isPost) {
                    connect(data, conn);
                }
                responseCode = conn.getResponseCode();
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : The Response Code  after Sending the SMS : " + responseCode);
                // On 404 the request is rebuilt with the parameters also appended to the URL. For
                // POST the retry therefore carries them in both the query string and the body.
                // Only one retry is made.
                if (responseCode == 404) {
                    conn = getURLConnection(urlForSMS + "?" + data, data, isPost, accessParam);
                    if (isPost) {
                        connect(data, conn);
                    }
                    responseCode = conn.getResponseCode();
                    logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : The Response Code  after Sending differently : " + responseCode);
                }
                String resultMsg;
                // A 2xx response is read from the normal stream. Any other status is read from the
                // error stream, so the gateway's error text can still be matched against
                // FAILURE_RESPONSE.
                InputStream isr = responseCode >= 200 && responseCode < 300 ? conn.getInputStream() : conn.getErrorStream();

                rd = new BufferedReader(new InputStreamReader(isr));
                String line;
                StringBuilder result = new StringBuilder();
                // Lines are joined without separators, so the configured success and failure texts
                // are matched against the body with its line breaks removed.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                String response = result.toString();
                // A 2xx status with a body not starting with "ERR:" defaults to success.
                // getStatusMessage can still override the default when the configured texts match.
                if ((responseCode >= 200 && responseCode < 300) && !response.startsWith("ERR:")) {
                    resultMsg = getStatusMessage(response, successResp, failureResp, "SUCCESS");
                } else {
                    resultMsg = getStatusMessage(response, successResp, failureResp, "FAILURE");
                }
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : Customized message : " + resultMsg);
                // Only the literal result SUCCESS becomes the success code. Any other result is
                // stored as is, so getDeliveryStatus returns the formatted failure text itself.
                if ("SUCCESS".equalsIgnoreCase(resultMsg)) {
                    this.errorCode = "00000003";
                } else {
                    this.errorCode = resultMsg;
                    logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : ErrorCode in Sending SMS is " + this.errorCode);
                }
            } catch (Exception e) {
                logger.info("ADMPCustomSMSProvider SMS : Exception while sending SMS using HTTP");
                e.printStackTrace();
                String errorMsg = e.getMessage();
                // Connection refusals, unknown hosts and certificate-path failures each map to
                // their own resource key. The certificate case is recognised only from the JVM's
                // exception message text. Any other error maps to the unexpected-error key.
                if (e instanceof ConnectException) {
                    this.errorCode = "ads.admin.server_settings.http_bloked_by_firewall";
                } else if (e instanceof UnknownHostException) {
                    this.errorCode = "admp.admin.sms_settings.ste_delivery_rep_network_failure";
                } else if (errorMsg != null && errorMsg.contains("sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:")) {
                    this.errorCode = "ads.admin.server_settings.sms_settings.custom_not_trusted_sms_server_cert";
                } else {
                    this.errorCode = "admp.admin.sms_settings.custom.message_unexpected_error";
                }
            }
        } catch (Exception e) {
            logger.info("ADMPCustomSMSProvider SMS : Exception while sending SMS using URL");
            e.printStackTrace();
            this.errorCode = "admp.admin.sms_settings.custom.message_failed";
        }finally
        {
            if (rd != null)
            {
                try
                {
                    rd.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            try {
                // The proxy properties are cleared whenever PROXY_SETTINGS exists, even if
                // getURLConnection skipped setting them. They are JVM-wide system properties, so
                // leaving them set would also route later connections elsewhere in the process
                // through the proxy.
                if (this.providerProps.get("PROXY_SETTINGS") != null) {
                    System.clearProperty("http.proxyHost");
                    System.clearProperty("https.proxyHost");
                    System.clearProperty("http.proxyPort");
                    System.clearProperty("https.proxyPort");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers the SMS as an email: the subject, recipient and content templates are expanded and
     * handed to SendMailAPI together with the chosen mail server settings. The result key from
     * sendMail decides errorCode.
     */
    public void sendSMTPSMS(JSONObject accessParam) {
        try {
            boolean isHTMLFormat;
            // This failure key is the result whenever no mail is attempted because no server name
            // is available.
            String resultMsg = "ads.reset_unlock.accounts.status_msg_unable_send_code";
            String serverName = accessParam.optString("CUSTOM_MAIL_SERVER");
            String portNumber = accessParam.optString("CUSTOM_MAIL_PORT");
            String userName = accessParam.optString("CUSTOM_MAIL_USERNAME");
            String password = accessParam.optString("CUSTOM_MAIL_PASSWORD");
            String securityType = accessParam.optString("CUSTOM_SECURE_CONNECTION");
            boolean isTestMail = Boolean.FALSE;
            // If either the custom server or the custom port is empty, all connection details come
            // from the global mail server settings, and only then is IS_TEST_MAIL honoured. That
            // value must be a Boolean, or the cast fails and the outer catch records an unexpected
            // error.
            if(serverName.equals("") || portNumber.equals(""))
            {
                isTestMail = (Boolean) this.providerProps.getOrDefault("IS_TEST_MAIL", Boolean.FALSE);
                JSONObject mailServerProp = MailServerUtil.getMailServerSettings();
                serverName = mailServerProp.optString("SERVER_NAME");
                portNumber = mailServerProp.optString("PORT");
                userName = mailServerProp.optString("USER_NAME");
                password = mailServerProp.optString("PASSWORD");
                securityType = mailServerProp.optString("CONNECTION_SECURITY_ID");
                isHTMLFormat = mailServerProp.optBoolean("ENABLE_HTML_FORMAT");
            }
            else {
                isHTMLFormat = (Boolean) MailHandler.getMailSettings().get("ENABLE_HTML_FORMAT");
            }
            // The sender, recipient and content are required: getString throws on a missing key,
            // and the outer catch turns that into the unexpected-error key. The subject may be
            // left empty.
            String customMailFrom = accessParam.getString("CUSTOM_MAIL_FROM");
            String customMailTo = accessParam.getString("CUSTOM_MAIL_TO");
            String customMailSubject = accessParam.optString("CUSTOM_MAIL_SUBJECT");
            String customMailContent = accessParam.getString("CUSTOM_MAIL_CONTENT");
            if(serverName!= null && !serverName.equals("")) {
                String[] numbers = (String[]) this.msgProps.get("NUMBERS");
                String message = this.msgProps.getProperty("MESSAGE");
                Hashtable<String, String> prop = new Hashtable<>();
                prop.put("message", message);
                // Unlike the HTTP path, the message goes in without HTML cleanup or encoding. The
                // number is formatted with the "SMTPCustomSMS" style.
                prop.put("mobNo", StrUtil.getFormatedNumber(numbers[0], "SMTPCustomSMS"));
                String timestamp =  DateTimeUtil.getTimeZoneDate(CommonUtil.ADMIN_LOGIN_ID) ;
                prop.put("TimeStamp", timestamp);
                Properties mailServerProp = new Properties();
                mailServerProp.put("MAIL_SERVER", serverName);
                mailServerProp.put("SMTP_PORT", portNumber);
                mailServerProp.put("MAIL_SERVER_USER", userName);
                mailServerProp.put("MAIL_SERVER_PWD", password);
                mailServerProp.put("FROM_ADDRESS", customMailFrom);
                mailServerProp.put("USE_SECURE_CONNECTION", securityType);
                if (isHTMLFormat)
                {
                    mailServerProp.put("HTML_FORMAT", "true");
                }
                if (isTestMail){
                    mailServerProp.put("IS_TEST_MAIL", "true");
                }
                // IS_SMTP_SMS is always set, which marks this mail as an SMS delivery for
                // SendMailAPI.
                mailServerProp.put("IS_SMTP_SMS", "true");
                HashMap map = new HashMap();
                // The two-argument getMacro does not expand %env.NAME% variables, so environment
                // variables have no effect in the subject, recipient or content.
                String subject = getMacro(customMailSubject, prop);
                String mailId = getMacro(customMailTo, prop);
                map.put("MAIL_SUBJECT", subject);
                String mailContent = getMacro(customMailContent, prop);
                if( mailContent != null && !mailContent.equals(""))
                {
                    // With HTML mail off, <br> becomes a newline before the other tags are
                    // stripped, so the plain-text body keeps its line breaks. With HTML on, the
                    // content is sent as expanded.
                    if(!isHTMLFormat)
                    {
                        mailContent = mailContent.replaceAll("<br>", "\n");
                        mailContent = mailContent.replaceAll("<[^>]+>","");
                        mailContent = mailContent.replaceAll("&nbsp;"," ");
                    }
                }
                map.put("MAIL_CONTENT", mailContent);
                // The recipient template yields exactly one address, typically built around
                // %mobNo%.
                String[] mailIds = {mailId};
                map.put("MAIL_IDS", mailIds);
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : Sending messsage to " + getMacro(customMailTo, prop));
                try {
                    resultMsg = SendMailAPI.sendMail(map, new Hashtable(), mailServerProp);
                    logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : The Response after Sending the SMS : " + resultMsg);
                } catch (Exception e) {
                    logger.info("ADMPCustomSMSProvider SMS : Exception while sending SMS using HTTP");
                    e.printStackTrace();
                    this.errorCode = "admp.admin.sms_settings.custom.message_unexpected_error";
                    // The early return keeps the default result key from overwriting the
                    // unexpected-error code set just above.
                    return;
                }
            }
            // sendMail reports success with "admp.common.text.smssent"; any other key it returns
            // becomes errorCode unchanged.
            if (resultMsg.equals("admp.common.text.smssent")) {
                this.errorCode = "00000003";
            } else {
                this.errorCode = resultMsg;
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : ErrorCode in Sending SMS is " + this.errorCode);
            }
        } catch (Exception e) {
            logger.info("ADMPCustomSMSProvider SMS : Exception while sending SMS using SMTP");
            e.printStackTrace();
            this.errorCode = "admp.admin.sms_settings.custom.message_unexpected_error";
        }
    }

    /**
     * Writes the POST body. The fixed-length mode uses the UTF-8 byte count, not the character
     * count, so Content-Length matches the body: "msg=é" has 5 characters but 6 bytes. The
     * connection must already be configured for output by getURLConnection. The response is read
     * later through getResponseCode.
     */
    private void connect(String data, HttpURLConnection conn) throws Exception {
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        int length = dataBytes.length;
        conn.setFixedLengthStreamingMode(length);
        conn.connect();
        OutputStream os = conn.getOutputStream();
        os.write(dataBytes);
        os.flush();
        os.close();
    }

    /**
     * Opens, but does not connect, the connection. It applies the method, custom headers and
     * optional proxy settings. Any type other than "HTTP" needs an https URL, since the cast to
     * HttpsURLConnection fails for a plain http connection.
     */
    private HttpURLConnection getURLConnection(String urlForSMS, String data, boolean isPost, JSONObject accessParam) throws Exception {
        HttpURLConnection conn;
        String customSMSType = accessParam.getString("CUSTOM_SMS_TYPE");
        if (isPost) {
            logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : Calling Post Method");
            URL url = new URL(urlForSMS);
            if (customSMSType.equalsIgnoreCase("HTTP")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
        } else {
            logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : Calling Get Method");
            // For GET the data is appended after '?' exactly as given; no further encoding is
            // applied here.
            URL url = new URL(urlForSMS + '?' + data);
            if (customSMSType.equalsIgnoreCase("HTTP")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setRequestMethod("GET");
        }
        String reqHeaderValues = accessParam.optString("REQUEST_HEADERS");
        // REQUEST_HEADERS holds one "Name:Value" per line. A trimmed line is used only if its
        // first colon is neither the first nor the last character. The value keeps everything
        // after that first colon, including later colons.
        for (String reqHeaderValue : reqHeaderValues.split("\n")) {
            reqHeaderValue = reqHeaderValue.trim();
            if (reqHeaderValue.indexOf(':') > 0 && reqHeaderValue.indexOf(':') < reqHeaderValue.length() - 1) {
                String headerKey = reqHeaderValue.substring(0, reqHeaderValue.indexOf(':'));
                String headerValue = reqHeaderValue.substring(reqHeaderValue.indexOf(':') + 1);
                // For Authorization, the text between "BASE64(" and the last character is
                // Base64-encoded, and the text before the wrapper is kept. For example, "Basic
                // BASE64(user:pass)" becomes "Basic dXNlcjpwYXNz". The closing parenthesis must be
                // the line's final character.
                if (headerKey.equalsIgnoreCase("Authorization") && headerValue.contains("BASE64(")) {
                    int startIndex = headerValue.indexOf("BASE64(");
                    String stringToEncode = headerValue.substring(startIndex + "BASE64(".length(), headerValue.length() - 1);
                    logger.log(Level.FINE, "Encoding value for Basic Authorization header");
                    String encoded = Base64.getEncoder().encodeToString(stringToEncode.getBytes());

                    headerValue = headerValue.substring(0, startIndex);
                    headerValue = headerValue + encoded;
                }
                conn.setRequestProperty(headerKey, headerValue);
                logger.log(Level.FINE, "ADMPCustomSMSProvider SMS : Valid Header " + headerKey);
            }
        }
        // The proxy is used only when PROXY_SETTINGS exists and the EXCLUDE_PROXY_SETTINGS_FOR_SMS
        // parameter is "false". The host and port are set for both schemes as system properties. A
        // Proxy-Authorization header is added only for a non-empty user name.
        if (this.providerProps.get("PROXY_SETTINGS") != null && ADSMPersUtil.getSyMParameter("EXCLUDE_PROXY_SETTINGS_FOR_SMS").equalsIgnoreCase("false")) {
            JSONObject proxySettingsJSON = new JSONObject(this.providerProps.getProperty("PROXY_SETTINGS"));
            System.setProperty("http.proxyHost", proxySettingsJSON.getString("SERVER_NAME"));
            System.setProperty("http.proxyPort", proxySettingsJSON.getString("PORT"));
            System.setProperty("https.proxyHost", proxySettingsJSON.getString("SERVER_NAME"));
            System.setProperty("https.proxyPort", proxySettingsJSON.getString("PORT"));
            Base64.Encoder encoder = Base64.getEncoder();
            if (proxySettingsJSON.has("USER_NAME") && proxySettingsJSON.has("PASSWORD")) {
                String proxyUserName = proxySettingsJSON.getString("USER_NAME");
                if (proxyUserName != null && !proxyUserName.equals("")) {
                    String unameAndPwd = proxyUserName + ":" + proxySettingsJSON.getString("PASSWORD");
                    String encodedUserPwd = encoder.encodeToString(unameAndPwd.getBytes());
                    conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            }
        }
        return conn;
    }

    @Override
    public String getDeliveryStatus() {
        // Maps the success code to the "ads.common.text.smssent" key. Any other errorCode, whether
        // a resource key or a formatted failure text, is returned unchanged.
        return this.errorCode.equals("00000003") ? "ads.common.text.smssent" : this.errorCode;
    }

    /**
     * The checks run in a fixed order. A configured success text wins over a failure text, and
     * empty configured texts are ignored. For example, with SUCCESS_RESPONSE "OK", a body
     * containing "OK" counts as success even with a 500 status. A failure match or a FAILURE
     * default produces the bundle message filled with the body's plain text, cut to 500
     * characters. Only the failure-text case HTML-encodes that text. Returns null if an exception
     * occurs.
     */
    public String getStatusMessage(String statusMessage, String successResp, String failureResp, String defaultResponse) {
        String status = null;
        try {
            if (!"".equals(successResp) && statusMessage.contains(successResp)) {
                status = "SUCCESS";
            } else if (!"".equals(failureResp) && statusMessage.contains(failureResp)) {
                String simpleMsg = org.apache.commons.lang3.StringUtils.abbreviate(org.jsoup.Jsoup.parse(statusMessage).text(), 500);
                status = MessageFormat.format(RB.getString("admp.common.text.sending_failed_response"), com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(simpleMsg));

            } else if ("SUCCESS".equalsIgnoreCase(defaultResponse)) {
                status = defaultResponse;
            } else {
                String simpleMsg = org.apache.commons.lang3.StringUtils.abbreviate(org.jsoup.Jsoup.parse(statusMessage).text(), 500);
                status = MessageFormat.format(RB.getString("admp.common.text.sending_failed_response"), simpleMsg);
                logger.log(Level.INFO, "ADMPCustomSMSProvider SMS : SMS is Failed because of :  " + statusMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Substitutes only the four message macros; environment variables are not loaded.
     */
    private String getMacro(String message, Hashtable prop) {
        return getMacro(message, prop, false);
    }

    /**
     * Replaces %message%, %mobNo%, %TimeStamp% and %nonce%, plus %env.NAME% variables when
     * isParameters is true, each in any letter case. The keys are used as regular expressions, but
     * quoteReplacement keeps any '$' or '\' in the values literal. A macro whose value is missing
     * stays in the text unchanged. Hashtable order is unspecified, so a value that itself contains
     * a macro may or may not be expanded.
     */
    private String getMacro(String message, Hashtable prop, boolean isParameters) {
        Hashtable envVarDetails = new Hashtable();
        if (isParameters) {
            envVarDetails = getEnvVarDetails();
        }
        String[] macros = {"message", "mobNo", "TimeStamp", "nonce"};
        for (String macro : macros) {
            String key = '%' + macro + '%';
            String value = (String) prop.get(macro);
            if (value != null) {
                envVarDetails.put(key, value);
            }
        }
        for (Object key : envVarDetails.keySet()) {
            String value = (String) envVarDetails.get(key);
            String keyString = (String) key;
            value = Matcher.quoteReplacement(value);
            message = message.replaceAll(keyString, value);
            String keyInSensitive = "(?i)" + keyString;
            message = message.replaceAll(keyInSensitive, value);
        }
        return message;
    }

    /**
     * Loads every row of ADSMEnvironmentalVariables as the entry "%env.NAME%" mapped to its value,
     * skipping rows with a null value. On any error it returns whatever it collected up to that
     * point, which may be empty.
     */
    public static Hashtable getEnvVarDetails() {
        Hashtable envVarDetails = new Hashtable();
        try {
            com.adventnet.persistence.DataObject dataObj = CommonUtil.getPersistence().get("ADSMEnvironmentalVariables", (com.adventnet.ds.query.Criteria) null);
            Iterator iterator = dataObj.getRows("ADSMEnvironmentalVariables");
            while (iterator.hasNext()) {
                com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) iterator.next();
                String varName = (String) row.get("VAR_NAME");
                varName = "%" + "env." + varName + '%';
                String varValue = (String) row.get("VAR_VALUE");
                if (varName != null && varValue != null) {
                    envVarDetails.put(varName, varValue);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return envVarDetails;
    }

    /**
     * Evaluates a parameter template in three steps. It first parses the template as XML and, on
     * success, returns the processed document directly. Otherwise it parses JSON, and failing that
     * it splits key=value text. Each value then goes through computeValue and optional URL
     * encoding. The result is rebuilt in the same format, and macros and environment variables are
     * expanded over the whole string.
     */
    private String compute(String paramString, Hashtable prop, String encodeMethod, String encodeType) {
        StringBuilder processedString = null;
        org.json.JSONObject processedJSON = null;
        HashMap paramsAsKeyValuePairs = null;
        boolean isPlainText = true;
        try {
            DocumentBuilderFactory dbf = SMSServerUtil.getSafeDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            org.xml.sax.InputSource is = new org.xml.sax.InputSource();
            is.setCharacterStream(new java.io.StringReader(paramString));

            // A SAXException only means the template is not XML, so the method falls through to
            // the JSON attempt. Other parser errors are logged and fall through the same way.
            try {
                Document doc = db.parse(is);
                // Processes the given document node and return a single
                // string
                return processXMLFormat(doc, prop, encodeMethod, encodeType);
            } catch (org.xml.sax.SAXException e) {
                logger.info("ADMPCustomSMSProvider SMS : SAXException - The given URLParams is not of XML format. Error: " + e.getMessage());
            }

        } catch (Exception e) {
            logger.info("ADMPCustomSMSProvider SMS : Exception occurred while parsing XML");
            e.printStackTrace();
        }
        // Not XML; try JSON.
        try {
            org.json.JSONObject json = new org.json.JSONObject(paramString);
            paramsAsKeyValuePairs = FcJSONUtility.JSONObjectToMap(json);
            isPlainText = false;
        } catch (org.json.JSONException e) {
            logger.info("ADMPCustomSMSProvider SMS : JSONException - The given URLParams is not of JSON format. Error: " + e.getMessage());
        } catch (Exception e) {
            logger.info("ADMPCustomSMSProvider SMS : Exception occurred while parsing JSON object");
            e.printStackTrace();
        }
        // treat is as plain text.
        if (paramsAsKeyValuePairs == null) {
            // For example, "to=%mobNo%&sig=MD5(%message%)" becomes the key to with value "%mobNo%"
            // and the key sig with value "MD5(%message%)". They are later rebuilt as
            // "to=<number>&sig=<32 hex digits>".
            paramsAsKeyValuePairs = getMapFromText(paramString);
        }
        // Use the given pattern (in UTC) for the timestamp
        if (paramsAsKeyValuePairs.containsKey("timeStampFormat")) {

            // A timeStampFormat entry is a Joda-Time pattern applied in UTC. It is removed from
            // the output and replaces the %TimeStamp% value for the whole template, including
            // macros expanded later.
            String format = (String) paramsAsKeyValuePairs.get("timeStampFormat");
            DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(format).withZoneUTC();
            paramsAsKeyValuePairs.remove("timeStampFormat");
            prop.put("TimeStamp", timeFormatter.print(System.currentTimeMillis()));
        }

        for (Object obj : paramsAsKeyValuePairs.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            boolean isSignature = value.trim().startsWith("HMAC-");
            String result = computeValue(value, prop, encodeMethod, encodeType);
            // URL encoding of values, and also of keys when the type is All, is skipped for HMAC
            // values, which keeps the signature output unencoded.
            if (encodeMethod != null && encodeType != null && !isSignature && (encodeType.equalsIgnoreCase("Values") || encodeType.equalsIgnoreCase("All")) && encodeMethod.equalsIgnoreCase("URLENCODE")) {
                if (encodeType.equalsIgnoreCase("All")) {
                    key = encodeString(key, encodeMethod);
                }
                result = encodeString(result, encodeMethod);
            }

            if (isPlainText) {
                if (processedString == null) {
                    processedString = new StringBuilder();
                    // EMPTY_PREFIX keys come from getMapFromText for segments without '='. Only
                    // their value is written, so a bare segment is kept as it was.
                    if (key != null && key.startsWith("EMPTY_PREFIX")) {
                        processedString.append(result);
                    } else {
                        processedString.append(key + "=" + result);
                    }
                } else {
                    if (key != null && key.startsWith("EMPTY_PREFIX_")) {
                        processedString.append("&" + result);
                    } else {
                        processedString.append("&" + key + "=" + result);
                    }
                }
            } else {
                if (processedJSON == null) {
                    processedJSON = new JSONObject();
                }
                processedJSON.put(key, result);
            }
        }

        if (processedJSON != null) {
            processedString = new StringBuilder(processedJSON.toString());
        }
        // Macros are expanded only after the values have been evaluated, so function wrappers see
        // the raw placeholders and expand them themselves. BASE64 with type All then encodes the
        // whole finished string.
        String resultantString = getMacro(processedString.toString(), prop, true);
        if(encodeType != null && encodeMethod!= null & encodeType.equalsIgnoreCase("All") && encodeMethod.equalsIgnoreCase("BASE64"))
        {
            return encodeString(resultantString, encodeMethod);
        }
        else {
            return resultantString;
        }
    }

    /**
     * Visits only the nodes two levels below the root, for example the text inside <to> in
     * <req><to>%mobNo%</to></req>. Deeper nodes are reached only by the final macro pass. Per the
     * DOM standard, setNodeValue changes text and CDATA nodes but has no effect on element nodes.
     * A node is rewritten only if its trimmed text holds one of the listed markers; the check for
     * %timeStamp% is case-sensitive.
     */
    private String processXMLFormat(Document document, Hashtable prop, String encodeMethod, String encodeType) {
        Node root = document.getFirstChild();
        NodeList childNodes = root.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                NodeList grandChildNodes = child.getChildNodes();
                for (int j = 0; j < grandChildNodes.getLength(); j++) {
                    Node grandChild = grandChildNodes.item(j);
                    String textContent = grandChild.getTextContent();
                    String actualValue = null;
                    if (textContent != null && !textContent.trim().isEmpty()) {
                        actualValue = textContent.trim();
                    } else {
                        // fall back to the node value
                        textContent = grandChild.getNodeValue();
                        if (textContent != null && !textContent.trim().isEmpty()) {
                            actualValue = textContent.trim();
                        }
                    }
                    if (actualValue != null && (actualValue.contains("%message%") || actualValue.contains("%mobNo%") || actualValue.contains("%nonce%") || actualValue.contains("%timeStamp%") || actualValue.contains("BASE64(") || actualValue.contains("HMAC-SHA") || actualValue.contains("MD5") || actualValue.contains("SPL_URLENCODE") || actualValue.contains("SHA1("))) {
                        grandChild.setNodeValue(computeValue(actualValue, prop, encodeMethod, encodeType));
                    }
                }
            }
        }
        // The last pass expands any plain macros and environment variables left anywhere in the
        // serialized document.
        return getMacro(getStringFromXMLDocument(document), prop, true);
    }

    /**
     * Serializes the document with an identity Transformer, whose default XML output begins with
     * an XML declaration. Returns null if the transformation fails.
     */
    private String getStringFromXMLDocument(Document xmlDocument) {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        String xmlString = null;
        try {
            transformer = tf.newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(xmlDocument), new StreamResult(writer));
            xmlString = writer.getBuffer().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlString;
    }

    /**
     * BASE64, in any letter case, Base64-encodes the platform-default bytes. Any other method
     * applies form URL encoding in UTF-8, where spaces become '+': "a b&c" becomes "a+b%26c".
     */
    private String encodeString(String stringToEncode, String encodeMethod) {
        if (encodeMethod.equalsIgnoreCase("BASE64")) {
            return Base64.getEncoder().encodeToString(stringToEncode.getBytes());
        } else {
            try {
                return URLEncoder.encode(stringToEncode, java.nio.charset.StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Splits on '=' and '&' only at parenthesis depth zero. Each function prefix raises the depth
     * and each ')' lowers it, so "sig=HMAC-SHA1(secretKeyForHash=k&a=b)&x=1" yields the key sig
     * with value "HMAC-SHA1(secretKeyForHash=k&a=b)" and the key x with value "1". A LinkedHashMap
     * keeps template order, which matters for hash inputs.
     */
    private HashMap<String, String> getMapFromText(String params) {
        HashMap<String, String> keyValuePair = new LinkedHashMap<>();
        try {
            int j = 0;
            String key = "";
            int paranthesesOpenCount = 0;
            for (int i = 0; i < params.length(); i++) {
                String subStr = params.substring(i);
                if (params.charAt(i) == '=' && paranthesesOpenCount == 0) {
                    key = params.substring(j, i);
                    j = i + 1;
                } else if (subStr.startsWith("BASE64(") || subStr.startsWith("MD5(") || subStr.startsWith("HMAC-SHA1(") || subStr.startsWith("HMAC-SHA256(") || subStr.startsWith("HMAC-SHA512(") || subStr.startsWith("SPL_URLENCODE") || subStr.startsWith("SHA1(")) {
                    paranthesesOpenCount += 1;
                } else if (params.charAt(i) == ')') {
                    paranthesesOpenCount -= 1;
                }
                // A pair ends just before an '&' at depth zero or at the last character. j then
                // skips past that '&'. The next key defaults to "EMPTY_PREFIX_" followed by the
                // index, so segments without '=' get distinct keys.
                if ((paranthesesOpenCount == 0 && (i < (params.length() - 1) && params.charAt(i + 1) == '&')) || (i == params.length() - 1)) {
                    String value;
                    if (i == params.length() - 1) {
                        value = params.substring(j);
                    } else {
                        value = params.substring(j, i + 1);
                    }
                    if (key.isEmpty()) {
                        key = "EMPTY_PREFIX_1";
                    }
                    keyValuePair.put(key, value);
                    key = "EMPTY_PREFIX_" + i;
                    j = i + 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "GetMapFromText output -> " + keyValuePair);
        return keyValuePair;
    }

    /**
     * Dispatches on the value's prefix. Nested wrappers are evaluated recursively, and the
     * argument is the text between the first '(' and the last character. Only the first MD5(...)
     * inside a BASE64 or HMAC argument is replaced, and its argument must not contain ')'. A value
     * that matches no case, or whose HMAC computation fails, is returned unchanged.
     */
    private String computeValue(String valueString, Hashtable prop, String encodeMethod, String encodeType) {
        String result = valueString;
        if (valueString.startsWith("BASE64(")) {
            String temp = computeValue(valueString.substring(7, valueString.length() - 1), prop, encodeMethod, encodeType);
            if (temp.contains("MD5(")) {
                int startIndex = temp.indexOf("MD5(");
                int endIndex = temp.substring(startIndex).indexOf(')');
                String stringForMac = temp.substring(startIndex, startIndex + endIndex + 1);
                temp = temp.replace(stringForMac, computeMac(stringForMac, prop));
            }
            result = Base64.getEncoder().encodeToString((getMacro(temp, prop, true)).getBytes());
        } else if (valueString.startsWith("MD5(")) {
            result = computeMac(valueString, prop);
        } else if (valueString.startsWith("HMAC-SHA1(") || valueString.startsWith("HMAC-SHA256(") || valueString.startsWith("HMAC-SHA512(")) {
            // The text before '(' selects the algorithm; only the three listed prefixes reach this
            // branch.
            String signMethod = valueString.substring(0, valueString.indexOf('('));
            if (valueString.contains("MD5(")) {
                int startIndex = valueString.indexOf("MD5(");
                int endIndex = valueString.substring(startIndex).indexOf(')');
                String stringForMac = valueString.substring(startIndex, startIndex + endIndex + 1);
                valueString = valueString.replace(stringForMac, computeMac(stringForMac, prop));
            }
            String stringToSign = valueString.substring(valueString.indexOf("(") + 1, valueString.length() - 1);
            // Splits the argument into the secret and the text to sign. For example,
            // "HMAC-SHA256(secretKeyForHash=k&to=%mobNo%&returnHex=1)" signs "to=<number>" with
            // key "k" and yields hex output.
            JSONObject params = getParamsForHash(stringToSign, prop, encodeMethod, encodeType); //returns secretKey and string to be hashed
            String accessSecret = params.getString("secretKey");
            stringToSign = params.getString("stringForHash");
            String algorithm = null;
            if (signMethod.equals("HMAC-SHA1")) {
                algorithm = "HmacSHA1";
            } else if (signMethod.equals("HMAC-SHA256")) {
                algorithm = "HmacSHA256";
            } else if (signMethod.equals("HMAC-SHA512")) {
                algorithm = "HmacSHA512";
            }
            logger.log(Level.INFO, "String for computing HMAC :: " + stringToSign + " using algorithm :: " + algorithm);
            try {
                final Mac mac = Mac.getInstance(algorithm);
                assert algorithm != null;
                mac.init(new SecretKeySpec(accessSecret.getBytes(StandardCharsets.UTF_8), algorithm));
                final byte[] signData = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
                // The presence of returnHex in the argument selects lowercase hex output;
                // otherwise the raw MAC bytes are Base64-encoded.
                if (params.getBoolean("returnHex"))
                {
                    result = Hex.encodeHexString(signData);
                }
                else {
                    result = Base64.getEncoder().encodeToString(signData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (valueString.startsWith("SHA1(")){
            // The argument is evaluated and its macros are expanded before hashing; the result is
            // the lowercase hex SHA-1 digest.
            String toBeSigned = computeValue(valueString.substring(valueString.indexOf("(") + 1, valueString.length() - 1), prop, encodeMethod, encodeType);
            toBeSigned = getMacro(toBeSigned, prop, true);
            result = DigestUtils.sha1Hex(toBeSigned);
        }
        else if (valueString.equalsIgnoreCase("%message%")) {
            result = (String) prop.get("message");
        } else if (valueString.toLowerCase().contains("%mobno%")) {
            result = getMacro(valueString, prop);
        } else if (valueString.equalsIgnoreCase("%timeStamp%")) {
            result = (String) prop.get("TimeStamp");
        } else if (valueString.equalsIgnoreCase("%nonce%")) {
            result = (String) prop.get("nonce");
        } else if (valueString.startsWith("SPL_URLENCODE(")) {
            // The argument is processed with compute and then URL-encoded in RFC 3986 style. For
            // example, "a b*~" first becomes "a+b*%7E" and is then rewritten to "a%20b%2A~".
            String strToEncode = valueString.substring(valueString.indexOf("SPL_URLENCODE") + "SPL_URLENCODE".length() + 1, valueString.length() - 1);
            strToEncode = compute(strToEncode, prop, encodeMethod, encodeType);
            try {
                result = URLEncoder.encode(strToEncode, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\*", "%2A").replaceAll("%7E", "~");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns a JSON object with secretKey, returnHex and stringForHash. secretKeyForHash is
     * required, and returnHex only needs to be present. For text input, the remaining values are
     * evaluated, URL-encoded as in compute and joined with '&'. For JSON input, the remaining map
     * is serialized again without evaluating its values.
     */
    private JSONObject getParamsForHash(String paramString, Hashtable prop, String encodeMethod, String encodeType) {
        JSONObject secretAndStr = new JSONObject();
        try {
            HashMap keyValuePairs = null;
            boolean isPlainText = true;
            //check if it is JSON
            try {
                org.json.JSONObject json = new org.json.JSONObject(paramString);
                keyValuePairs = FcJSONUtility.JSONObjectToMap(json);
                isPlainText = false;
            } catch (Exception e) {
                //Not JSON, could be plain text.
            }
            if (keyValuePairs == null) {
                keyValuePairs = getMapFromText(paramString);
            }
            secretAndStr.put("secretKey", keyValuePairs.get("secretKeyForHash"));
            if (keyValuePairs.containsKey("returnHex"))
            {
                secretAndStr.put("returnHex",true);
                keyValuePairs.remove("returnHex");
            }
            else {
                secretAndStr.put("returnHex", false);
            }
            keyValuePairs.remove("secretKeyForHash");
            StringBuilder strForHash = new StringBuilder();
            if (isPlainText) {
                for (Object obj : keyValuePairs.entrySet()) {
                    Map.Entry entry = (Map.Entry) obj;
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    value = computeValue(value, prop, encodeMethod, encodeType);
                    if (encodeMethod != null && encodeType != null && (encodeType.equalsIgnoreCase("Values") || encodeType.equalsIgnoreCase("All")) && encodeMethod.equalsIgnoreCase("URLENCODE")) {
                        if (encodeType.equalsIgnoreCase("All")) {
                            key = encodeString(key, encodeMethod);
                        }
                        value = encodeString(value, encodeMethod);
                    }
                    if (strForHash.length() != 0) {
                        if (key != null && key.startsWith("EMPTY_PREFIX_")) {
                            strForHash.append("&" + value);
                        } else {
                            strForHash.append("&" + key + "=" + value);
                        }
                    } else {
                        if (key != null && key.startsWith("EMPTY_PREFIX_")) {
                            strForHash.append(value);
                        } else {
                            strForHash.append(key + "=" + value);
                        }
                    }
                }
            } else {
                strForHash.append(FcJSONUtility.mapToJSONObject(keyValuePairs));
            }
            secretAndStr.put("stringForHash", strForHash.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return secretAndStr;

    }

    /**
     * Computes the MD5 hex digest of the text inside MD5(...) after expanding macros and removing
     * every space. The bytes use the platform default charset. Leading zeros dropped by BigInteger
     * are padded back to 32 digits; a digest starting with byte 0x0a would otherwise give 31.
     */
    private String computeMac(String valueString, Hashtable prop) {
        String result = "";
        try {
            logger.log(Level.FINE, "String for MD5 computation :: " + valueString);
            MessageDigest md = MessageDigest.getInstance("MD5");
            String stringForHash = valueString.substring("MD5(".length(), valueString.length() - 1);
            stringForHash = getMacro(stringForHash, prop, true);
            byte[] messageDigest = md.digest((stringForHash.replaceAll(" ", "")).getBytes());
            BigInteger no = new BigInteger(1, messageDigest);
            result = no.toString(16);
            while (result.length() < 32) {

                result = "0" + result;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Boolean isMsgSent() {
        // True only when the last send recorded the success code; a send must have been attempted
        // first.
        return this.errorCode.equals("00000003");
    }
}
