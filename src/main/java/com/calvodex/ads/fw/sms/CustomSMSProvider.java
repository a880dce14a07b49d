/*
 * Sends one SMS to the first number in the message properties over one of three transports, chosen
 * from the ACCESS_PARAM JSON: an HTTP request to a configured URL, an email through MailAction, or
 * a hand-built SMPP session over a raw socket. setSMSProperties must run before sendSMS, because
 * every send path reads providerProps and msgProps. Each path records its outcome in the shared
 * errorCode field, with "00000003" meaning success, and getDeliveryStatus turns that into a status
 * key. The SMPP path builds each PDU in the shared bindOrSubmitBytes buffer through the append
 * helpers, which keep requestlength and the leading length word in step, and numbers PDUs from the
 * sequenceNumber counter.
 */
package com.calvodex.ads.fw.sms;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

/**
 * This class provides to send the SMS Message using HTTP, SMTP or SMPP.
 */
public class CustomSMSProvider implements SMSProvider
{

	private static Logger logger = Logger.getLogger("ADSLogger");

	/*Default Timeout value in milliseconds*/
	private static final int CONNECT_TIMEOUT = 20000;

	/**
	 * Holds the ACCESS_PARAM JSON text, API_ID and, optionally, PROXY_SETTINGS as a nested
	 * Properties object, which is why get rather than getProperty is used for that key.
	 */
	private Properties providerProps = null;

	/**
	 * Holds MESSAGE as a string and NUMBERS as a String array; the array is not a string value, so
	 * it is read with get and cast.
	 */
	private Properties msgProps = null;

	private String deliveryStatus = null;
	/**
	 * Outcome of the last send: "00000003" for success, otherwise a message key or raw exception
	 * text that getDeliveryStatus passes through unchanged.
	 */
	private String errorCode = null;
	/**
	 * Set only by the SMPP path and written into the bind PDU as system_id and password.
	 */
	private String userName = null;
	private String password = null;
	private String apiId = null;
	private String successResponse = null ;
	private String sourceAddr = "";
	private String systemType = "";
	/**
	 * Opened in connectAndBind and reused by submitMessage, processBindOrSubmitResponse and
	 * unBind, so those must run after a successful connectAndBind.
	 */
	private Socket smppConnection ;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * PDU under construction; bytes 0 to 3 always hold its total length in big-endian order,
	 * rewritten by every append.
	 */
	private byte[] bindOrSubmitBytes;
	/**
	 * Starts at 1 and is incremented after each PDU header is written, so on a fresh instance
	 * bind, submit and unbind carry 1, 2 and 3; later sends on the same instance continue from
	 * there.
	 */
	public int sequenceNumber = 1 ;
	/**
	 * Number of bytes written into bindOrSubmitBytes so far, counting the four length bytes; it is
	 * also the offset where the next append lands.
	 */
	private int requestlength ;
	private int sourceAddrTon = 0;//unknown
	private int sourceAddrNpi = 0; //unknown
	private int destAddrTon = 0; //unknown
	private int destAddrNpi = 0; //unknown
	/**
	 * Read timeout in seconds; connectAndBind multiplies it by 1000 for setSoTimeout.
	 */
	private int smppTimeOut = 0;
	/**
	 * Written as the command_id of the bind PDU; sendSMPPSMS defaults it to 2, which is
	 * bind_transmitter in SMPP.
	 */
	private int esmeBindType = 0;

	/**
	 * Only stores both references; nothing is checked here, so a missing providerProps first shows
	 * up as an exception inside sendSMS.
	 */
	@Override
	public void setSMSProperties(Properties providerProps, Properties msgProps)
	{
		try
		{
			logger.log(Level.INFO,"CustomSMSProvider : SetSMSProperties");
			this.providerProps = providerProps;
			this.msgProps = msgProps;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
	}

	/**
	 * Any CUSTOM_SMS_TYPE other than HTTP or SMTP, including a missing one, goes to SMPP.
	 * Exceptions here are only logged and leave errorCode as it was, so getDeliveryStatus then
	 * reports the earlier value or the generic failure key.
	 */
	@Override
	public void sendSMS()
	{
		try
		{
			JSONObject accessParam = new JSONObject(providerProps.getProperty("ACCESS_PARAM"));
			String customSMSType = accessParam.optString("CUSTOM_SMS_TYPE",null);
			if("HTTP".equalsIgnoreCase(customSMSType)){
				logger.log(Level.INFO,"CustomSMSProvider SMS : Calling sendHTTPSMS");
				sendHTTPSMS(accessParam);
			}else if("SMTP".equalsIgnoreCase(customSMSType)){
				logger.log(Level.INFO,"CustomSMSProvider SMS : Calling sendSMTPSMS");
				sendSMTPSMS(accessParam);
			}else{
				logger.log(Level.INFO,"CustomSMSProvider SMS : Calling sendSMTPSMS");
				sendSMPPSMS(accessParam);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while Send SMS using URL: " + e);
		}
	}


	/**
	 * This method used to send the HTTP SMS Message using HTTP.
	 * 
	 * @param accessParam
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sendHTTPSMS(JSONObject accessParam)
	{
		logger.log(Level.INFO,"sendHTTPSMS Method");
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		HttpURLConnection conn = null;
		try
		{
			// The URL_PARAMETERS template, with %message% and %mobNo% filled in, becomes the
			// request body for POST and the query string for GET.
			String urlForSMS = accessParam.optString("CUSTOM_SMS_URL", null);
			logger.log(Level.INFO,"CustomSMSProvider SMS : CUSTOM SMS HTTP URL " +urlForSMS);

			boolean isPost = false;
			if ("POST".equalsIgnoreCase(accessParam.optString("CUSTOM_HTTP_METHOD")))
			{
				logger.log(Level.FINE,"CustomSMSProvider SMS : HTTP SMS Post Method");
				isPost = true;
			}
			// When true, the message text is replaced by StrUtil.stringToHex output before it is
			// substituted into the template.
			boolean unicode = accessParam.optBoolean("MESSAGE_INTO_UNICODE");
			String message = msgProps.getProperty("MESSAGE");
			String numbers[] = (String[]) msgProps.get("NUMBERS");
			String successResp = accessParam.optString("SUCCESS_RESPONSE");
			String failureResp = accessParam.optString("FAILURE_RESPONSE");
			Hashtable prop = new Hashtable();
			prop.put("message", unicode ? StrUtil.stringToHex(message) : message);
			prop.put("mobNo", StrUtil.getFormatedNumber(numbers[0], "CustomSMS"));
			String data = getMacro(accessParam.optString("URL_PARAMETERS", null), prop);

			// May be null; it is only dereferenced inside checks that PROXY_SETTINGS is present.
			final Properties proxySettings =(Properties)providerProps.get("PROXY_SETTINGS");

			if(isPost ){
				logger.log(Level.INFO,"CustomSMSProvider SMS : Calling Post Method");
				URL url= new URL(urlForSMS);
				// The proxy port goes through Integer.parseInt, so a non-numeric PORT throws and
				// the outer catch sets the generic message_failed key.
				if(providerProps.get("PROXY_SETTINGS")!=null)
				{
					conn = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getProperty("SERVER_NAME"), Integer.parseInt(proxySettings.getProperty("PORT")))));
				}
				else
				{
					conn = (HttpURLConnection)url.openConnection();
				}
				// No request method is set on this branch; HttpURLConnection sends POST once
				// getOutputStream is used on a doOutput connection.
				conn.setDoOutput(true);
				conn.setDoInput(true);

			}
			else{
				logger.log(Level.INFO,"CustomSMSProvider SMS : Calling Get Method");
				URI uri = new URI(urlForSMS.substring(0, urlForSMS.indexOf(':')), urlForSMS.substring(urlForSMS.indexOf(':') + 1, urlForSMS.length()) + "?" + data, null); //To handle special Characters when sending data in URL
				URL url = uri.toURL();
				if (providerProps.get("PROXY_SETTINGS") != null)
					conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getProperty("SERVER_NAME"), Integer.parseInt(proxySettings.getProperty("PORT")))));
				else
					conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
			}

			conn.setUseCaches(false);
			// setDefaultUseCaches changes the default for URLConnections created afterwards in the
			// process, not just this one.
			conn.setDefaultUseCaches(false);
			// One header per line as Name:Value, split at the first colon after trimming. "X-Key:
			// a:b" gives name "X-Key" and value " a:b". Lines whose colon is first or last are
			// skipped. A missing REQUEST_HEADERS yields "", which splits into one empty line that
			// is skipped.
			String reqHeaderValues = accessParam.optString("REQUEST_HEADERS");
			for(String reqHeaderValue : reqHeaderValues.split("\n"))
			{
				reqHeaderValue = reqHeaderValue.trim();
				if(reqHeaderValue.indexOf(':') > 0 && reqHeaderValue.indexOf(':') < (reqHeaderValue.length()-1))
				{
					String headerKey = reqHeaderValue.substring(0, reqHeaderValue.indexOf(':'));
					String headerValue = reqHeaderValue.substring(reqHeaderValue.indexOf(':') + 1);
					conn.setRequestProperty(headerKey, headerValue);
					logger.log(Level.FINE,"CustomSMSProvider SMS : Valid Header "+headerKey);
				}
			}
			// Only the proxy branch installs credentials, sets a connect timeout and connects
			// explicitly. Without a proxy, no connect timeout is set and the connection opens
			// implicitly on getOutputStream or getResponseCode.
			if(providerProps.get("PROXY_SETTINGS") != null)
			{
				// A fresh authentication cache keeps credentials cached by earlier requests from
				// being reused in place of the current proxy settings.
				AuthCacheValue.setAuthCache(new AuthCacheImpl());
				if (proxySettings.getProperty("USER_NAME") != null && !proxySettings.getProperty("USER_NAME").equals(""))
				{
					Authenticator.setDefault(new Authenticator()
					{
						@Override
						protected PasswordAuthentication getPasswordAuthentication()
						{
							return new PasswordAuthentication(proxySettings.getProperty("USER_NAME"), proxySettings.getProperty("PASSWORD").toCharArray());

						}
					});
				}
				// SMS_CONNECT_TIMEOUT is in seconds, so "30" gives 30000 ms; when it is absent,
				// the 20000 ms constant applies.
				String SMSTimeOut = CommonUtil.getProductParamValue("SMS_CONNECT_TIMEOUT");
				if(SMSTimeOut!=null)
					conn.setConnectTimeout(Integer.parseInt(SMSTimeOut)*1000);
				else
					conn.setConnectTimeout(CONNECT_TIMEOUT);
				try
				{
					conn.connect();
				}
				catch (Exception ex)
				{
					logger.info("Exception while connecting to proxy : " + ex);
					// Returns without touching errorCode, so the status reflects any earlier value
					// or the generic failure key; the finally block still clears the
					// Authenticator.
					return;
				}
			}

			String resultMsg = null;
			try
			{
				if (isPost)
				{
					// OutputStreamWriter without a charset encodes the body with the platform
					// default charset.
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(data);
					wr.flush();
				}
				int responseCode = conn.getResponseCode();
				logger.log(Level.INFO,"CustomSMSProvider SMS : The Response Code  after Sending the SMS : " + responseCode);

				// A 2xx response is read from the input stream; any other code is read from the
				// error stream so the server's failure text can still be matched.
				InputStream isr = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
				rd = new BufferedReader(new InputStreamReader(isr));
				StringBuilder result = new StringBuilder("");
				String line;
				// Lines are joined without separators, so the success and failure texts are
				// matched against one continuous string.
				while ((line = rd.readLine()) != null)
				{
					result.append(line);
				}
				String response = result.toString();
				logger.log(Level.INFO,"CustomSMSProvider SMS : The Response after Sending the SMS : " + response);

				// The status code only picks the default outcome; the success and failure texts in
				// getStatusMessage can override it.
				if(responseCode >= 200 && responseCode < 300)
				{
					resultMsg = getStatusMessage(response, successResp, failureResp, "SUCCESS");
				}else{
					resultMsg = getStatusMessage(response, successResp, failureResp, "FAILURE");
				}
				logger.log(Level.INFO,"CustomSMSProvider SMS : Customized message : " + resultMsg);

			}
			catch (Exception e)
			{
				logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while send SMS using HTTP is : " + e );
				// Connection refused and unknown host map to fixed keys; any other exception
				// stores its own message, except a certificate path failure, which maps to the
				// untrusted-certificate key.
				if(e instanceof ConnectException)
				{
					errorCode = "ads.admin.server_settings.http_bloked_by_firewall";
					return;
				}
				if(e instanceof UnknownHostException)
				{
					errorCode = "ads.admin.server_settings.http_unknown_host";
					return;
				}
				errorCode = e.getMessage();
				if(errorCode != null && errorCode.indexOf("sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:") > -1)
				{
					errorCode = "ads.admin.server_settings.sms_settings.custom_not_trusted_sms_server_cert";
				}
				return;
			}
			// Only the exact "SUCCESS" counts; any other text from getStatusMessage becomes
			// errorCode and is shown as the delivery status.
			if (resultMsg != null && "SUCCESS".equalsIgnoreCase(resultMsg))
			{
				errorCode = "00000003";
			}
			else{
				errorCode = resultMsg;
				logger.log(Level.INFO,"CustomSMSProvider SMS : ErrorCode in Sending SMS is " + errorCode);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while Send SMS using URL : " + e);
			// Reached for failures outside the request block, such as URL parsing, proxy port
			// parsing or a missing NUMBERS entry.
			errorCode = "ads.admin.server_settings.sms_settings.message_failed";
		}
		finally
		{
			// The default Authenticator is process-wide, so it is cleared once the request is done
			// to stop these proxy credentials answering other connections.
			if (providerProps != null && providerProps.get("PROXY_SETTINGS") != null)
			{
				Authenticator.setDefault(null);
			}
			if (wr != null)
			{
				try
				{
					wr.close();
				}
				catch (Exception e)
				{
					logger.log(Level.INFO,"",e);
				}
			}
			if (rd != null)
			{
				try
				{
					rd.close();
				}
				catch (Exception e)
				{
					logger.log(Level.INFO,"",e);
				}
			}
		}
	}

	/**
	 * This method used to send the SMTP Message using SMTP.
	 * 
	 * @param accessParam
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void sendSMTPSMS(JSONObject accessParam)
	{
		try
		{
			// Stays as the result when no server name is available after the fallback below, and
			// then becomes errorCode.
			String resultMsg = "ads.reset_unlock.accounts.status_msg_unable_send_code";
			Boolean smtpSelection = accessParam.optBoolean("SMTP_SELECTION");

			String serverName=	accessParam.optString("CUSTOM_MAIL_SERVER");
			String portNumber=	accessParam.optString("CUSTOM_MAIL_PORT");
			String userName	=	accessParam.optString("CUSTOM_MAIL_USERNAME");
			String password	=	accessParam.optString("CUSTOM_MAIL_PASSWORD");
			String securityType = accessParam.optString("CUSTOM_SECURE_CONNECTION");
			String securityTypeid = null;
			String htmlFormat = "true";

			// If either the custom server or port is empty, every connection setting, including
			// credentials, security and HTML format, is taken from MailHandler.getMailSettings
			// instead.
			if(serverName.equals("") || portNumber.equals(""))
			{
				JSONObject jsonObj =MailHandler.getMailSettings();
				serverName = jsonObj.optString("SERVER_NAME");
				portNumber = jsonObj.optString("PORT");
				userName = jsonObj.optString("USER_NAME");
				password = jsonObj.optString("PASSWORD");
				securityTypeid = jsonObj.optString("CONNECTION_SECURITY_ID");
				htmlFormat = jsonObj.optString("ENABLE_HTML_FORMAT");
				securityType = jsonObj.optString("CONNECTION_SECURITY");
			}
			// These default to null, and getMacro calls replaceAll on its input, so a missing To
			// or content template throws and the outer catch sets the generic error text.
			String customMailFrom=	accessParam.optString("CUSTOM_MAIL_FROM",null);
			String customMailTo	=	accessParam.optString("CUSTOM_MAIL_TO",null);
			String customMailSubject=	accessParam.optString("CUSTOM_MAIL_SUBJECT");
			String customMailContent=	accessParam.optString("CUSTOM_MAIL_CONTENT",null);

			if (serverName != null && !serverName.equals(""))
			{

				String numbers[] = (String[]) msgProps.get("NUMBERS");
				String message = msgProps.getProperty("MESSAGE");
				Hashtable prop = new Hashtable();
				// Unlike the HTTP path, the message is never hex-converted here.
				prop.put("message", message);
				prop.put("mobNo", StrUtil.getFormatedNumber(numbers[0], "CustomSMS"));

				JSONObject mailServerProp = new JSONObject();
				mailServerProp.put("SERVER_NAME", serverName);
				mailServerProp.put("PORT", portNumber);
				mailServerProp.put("USER_NAME", userName);
				mailServerProp.put("PASSWORD", password);
				mailServerProp.put("FROM_MAIL_ID", customMailFrom);
				mailServerProp.put("CONNECTION_SECURITY", securityType);
				mailServerProp.put("ENABLE_HTML_FORMAT", htmlFormat);

				JSONObject mailProps = new JSONObject();
				// The same %message% and %mobNo% macros fill the recipient, subject and body, so a
				// To template such as "%mobNo%" followed by a gateway domain yields the formatted
				// number at that domain.
				mailProps.put("TO_ADDRESSES", getMacro(customMailTo, prop));
				mailProps.put("SUBJECT", getMacro(customMailSubject, prop));
				mailProps.put("MESSAGE", getMacro(customMailContent, prop));
				logger.log(Level.INFO,"CustomSMSProvider SMS : Sending messsage to "+getMacro(customMailTo, prop));
				try
				{
					// On failure, the exception message becomes errorCode and the method returns
					// at once.
					MailAction.sendMail(mailProps, mailServerProp);
					resultMsg = "ads.common.text.mail_sent_success";
				}
				catch (Exception e)
				{
					logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while send SMS using HTTP is : " + e );
					resultMsg = e.getMessage();
					errorCode = e.getMessage();
					return;
				}
				logger.log(Level.INFO,"CustomSMSProvider SMS : The Response after Sending the SMS : " + resultMsg);

			}
			// Success is detected by the presence of the success key in resultMsg.
			if (resultMsg != null && resultMsg.indexOf("ads.common.text.mail_sent_success") != -1)
			{
				errorCode = "00000003";
			}
			else{
				errorCode = resultMsg;
				logger.log(Level.INFO,"CustomSMSProvider SMS : ErrorCode in Sending SMS is " + errorCode);
			}

		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while Send SMS using URL "+e);
			e.printStackTrace();
			errorCode = "Unexpected Error Occurred. Try again later.";
		}
	}


	/**
	 * This method used to get the Delivery Status.
	 * 
	 * @return String.
	 */
	@Override
	public String getDeliveryStatus()
	{
		if ("00000003".equals(errorCode))
		{
			deliveryStatus = "ads.common.text.smssent";
		}
		else
		{
			deliveryStatus = errorCode != null ? errorCode : "ads.admin.server_settings.sms_settings.message_failed";
		}
		return deliveryStatus;
	}

	/**
	 * This method used to get the Error Code from the Status Message.
	 * 
	 * @param statusMessage, String.
	 * @param successResp, String.
	 * @param failureResp, String.
	 * @param defaultResponse, String.
	 * @return status, String.
	 */
	public String getStatusMessage(String statusMessage,String successResp, String failureResp, String defaultResponse)
	{

		// Checks in order: the success text found gives "SUCCESS"; the failure text found gives
		// the localized reason plus the response; otherwise the HTTP class decides. For a 2xx
		// response, an empty success text means "SUCCESS", but a configured success text that is
		// absent means failure. Non-2xx responses with no failure-text match give the generic
		// sending-failed text. Missing JSON keys arrive as "", which is why empty strings disable
		// matching. A null response throws inside the try and yields null.
		String status = null;
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			if (!"".equals(successResp) && statusMessage.indexOf(successResp) != -1)
			{
				status = "SUCCESS";
			}
			else
			{
				if (!"".equals(failureResp) && statusMessage.indexOf(failureResp) != -1)
				{
					status = rb.getString("ads.admin.server_settings.sms_settings.sending_failed_reason") + " : " + statusMessage;
				}
				else
				{
					logger.log(Level.INFO,"CustomSMSProvider SMS : Response received "+statusMessage);
					if ("SUCCESS".equalsIgnoreCase(defaultResponse))
					{
						status = "".equals(successResp) ? defaultResponse : (rb.getString("ads.admin.server_settings.sms_settings.sending_failed_reason") + " : " + statusMessage);
					}
					else
					{
						status = rb.getString("ads.admin.server_settings.sms_settings.sms_sending_failed");
						logger.log(Level.INFO,"CustomSMSProvider SMS : SMS is Failed because of :  "+statusMessage);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * This method used to get the Macro the provider's property.
	 * 
	 * @param message, String.
	 * @param prop, Hashtable.
	 * @return message, String.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getMacro(String message, Hashtable prop)
	{
		// Each %name% token is replaced twice: first exactly, then with "(?i)" so variants such as
		// %MobNo% are also caught. For "to=%MobNo%&text=%message%", the first pass fills %message%
		// and the case-insensitive pass fills %MobNo%. The keys are regexes, and the values go
		// through StrUtil.escapeSplChars before use as replacement strings. A null template
		// throws.
		String[] macros =
			{ "message", "mobNo" };
		for (String macro : macros)
		{
			String key = "%" + macro + "%";
			String value = (String) prop.get(macro);
			message = message.replaceAll(key, StrUtil.escapeSplChars(value));
			String keyInSensitive = "(?i)"+key;
			message = message.replaceAll(keyInSensitive, StrUtil.escapeSplChars(value));
		}
		return message;
	}
	/**
	 * Returns true whatever happened, so the real outcome is only available through
	 * getDeliveryStatus.
	 */
	@Override
	public Boolean isMsgSent()
	{
		return true;
	}


	/**
	 * This method used to send the SMPP Message using SMPP.Connection starts here
	 * 
	 * @param accessParam
	 */
	public void sendSMPPSMS(JSONObject accessParam)
	{
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try
		{
			// Copies the SMPP settings into fields that connectAndBind and submitMessage read.
			// Defaults are system type "cp", a 5-second timeout and bind type 2, and TON and NPI
			// fall back to 0.
			userName = accessParam.optString("CUSTOM_SMPP_USERNAME", null);
			password = accessParam.optString("CUSTOM_SMPP_PASSWORD", null);
			apiId = providerProps.getProperty("API_ID");
			int smppPort = accessParam.optInt("CUSTOM_SMPP_PORT");
			String smppHost = accessParam.optString("CUSTOM_SMPP_SERVER", null);
			sourceAddr = accessParam.optString("CUSTOM_SMPP_SOURCE_ADDRESS");
			systemType = accessParam.optString("CUSTOM_SMPP_ESME_SYSTEM_TYPE","cp");
			smppTimeOut = accessParam.optInt("CUSTOM_SMPP_TIME_OUT", 5);
			esmeBindType = accessParam.optInt("CUSTOM_SMPP_ESME_BIND_TYPE",2);
			sourceAddrTon = accessParam.optInt("CUSTOM_SMPP_SOURCE_ADDRESS_TON");
			sourceAddrNpi = accessParam.optInt("CUSTOM_SMPP_SOURCE_ADDRESS_NPI");
			destAddrTon = accessParam.optInt("CUSTOM_SMPP_DESTINATION_ADDRESS_TON");
			destAddrNpi = accessParam.optInt("CUSTOM_SMPP_DESTINATION_ADDRESS_NPI");


			String destinationNo[] = (String[]) msgProps.get("NUMBERS");
			// Only the first entry of NUMBERS is sent.
			String number = StrUtil.getFormatedNumber(destinationNo[0], "SMPPCustomSMS");
			String message = msgProps.getProperty("MESSAGE");

			String sysId, msgId = null;
			try{
				// A null system id means the bind failed or returned no id. connectAndBind throws
				// only for an unknown host or a refused connection, and the catch below stores
				// that message key.
				sysId = connectAndBind(smppHost,smppPort);
				if(sysId!=null){
					// UTF-16BE pairs with data_coding 8 (UCS2) in submitMessage, so "Hi" becomes 4
					// bytes.
					msgId = submitMessage(number, message.getBytes("UTF-16BE"));
					if(msgId!=null){
						errorCode = "00000003";
					}else{
						errorCode = "ads.admin.server_settings.sms_settings.custom.message_failed_smpp_submit_failed";
						logger.log(Level.INFO,"CustomSMSProvider  SMS : ErrorCode in Sending SMS is " + errorCode);
					}
					// Unbind runs only after a successful bind, whether or not the submit
					// succeeded.
					unBind();
				}else{
					errorCode = "ads.admin.server_settings.sms_settings.custom.message_failed_smpp_bind_failed";
					logger.log(Level.INFO,"CustomSMSProvider  SMS : ErrorCode in Sending SMS is " + errorCode);
				}

			}catch(Exception e){
				logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while send SMS using SMPP is : " + e );
				e.printStackTrace();
				errorCode = e.getMessage();
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while Send SMS using SMPP :"+e.getMessage());
			errorCode = "ads.admin.server_settings.sms_settings.message_failed";
		}
		finally
		{
			if (wr != null)
			{
				try
				{
					wr.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (rd != null)
			{
				try
				{
					rd.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 *  This method used to connect and bind the server.
	 * @param String smppHost
	 * @param int smppPort
	 * @return String systemId
	 * @exception Exception
	 */
	public String connectAndBind(String smppHost,int smppPort ) throws Exception
	{
		// The bind PDU is a 16-byte header (length, command_id = esmeBindType, status 0,
		// sequence), then system_id, password and system_type as C-strings, interface version 0x34
		// (SMPP 3.4), addr_ton 0, addr_npi 0 and an empty address_range. With user "ab", password
		// "cd" and type "cp", that is 16 + 3 + 3 + 3 + 4 = 29 bytes, with length word 0x0000001D.
		String sysId = null;
		try
		{
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Connecting SMPP Socket Connection ");
			// This Socket constructor connects without a timeout; setSoTimeout below limits only
			// later reads.
			smppConnection = new Socket(smppHost,smppPort);
			logger.log(Level.INFO,"CustomSMSProvider  SMS : SMPP Connection Established for "+smppTimeOut +" seconds");
			in = new DataInputStream(new BufferedInputStream(smppConnection.getInputStream(),64*1024));
			out = new DataOutputStream(smppConnection.getOutputStream());
			smppConnection.setSoTimeout(smppTimeOut*1000);
			// Resetting the buffer to four reserved length bytes and requestlength to 4 is
			// required before any append, or the PDU would continue the previous one.
			bindOrSubmitBytes=new byte[4];
			requestlength=4;
			assignLength(requestlength);
			append(esmeBindType);
			append(0x00);
			append(sequenceNumber);
			sequenceNumber++;
			// append(String) always adds a terminator, so a missing username is sent as a single
			// zero byte.
			append(userName);
			append(password);
			append(systemType);
			append((byte)0x34);
			append((byte)0);
			append((byte)0);
			append((byte)0);

			logger.log(Level.INFO,"CustomSMSProvider  SMS : Going to Bind ");
			out.write(bindOrSubmitBytes);
			out.flush();
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Successfully Bind is submitted, Reading resonse ");
			// Returns the system_id from bind_resp, or null when the status is non-zero or the
			// body is empty.
			sysId = processBindOrSubmitResponse();
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Finished Response, SystemId = "+sysId);

		}
		catch (UnknownHostException ex)
		{
			// Only these two failures reach the caller as exceptions; timeouts and other I/O
			// errors are logged and yield null, which the caller reports as a bind failure.
			throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_unknown_smpp_host"); 
		}
		catch (ConnectException ex) {
			throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_cannot_connect_smpp");
		}
		catch(Exception e){
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while Submitting Bind and Getting response: " + e);
			e.printStackTrace();
		}
		return sysId;

	}

	/**
	 * This method is used to submit the message to the server through smpp.
	 * @param String number
	 * @param byte[] message
	 * @return String messageId
	 */
	public String submitMessage(String number,byte[] message)
	{
		// Builds submit_sm: header with command_id 4; then service_type, source TON, NPI and
		// address; destination TON, NPI and address; esm_class, protocol_id, priority 3, empty
		// schedule and validity C-strings, registered_delivery, replace flag, data_coding 8,
		// sm_default_msg_id; and finally the message.
		String messageId = null;
		try
		{
			bindOrSubmitBytes=new byte[4];
			requestlength=4;
			assignLength(requestlength);//byte Array Size
			append(4);//commandId 4 - Submit Commmand 
			append(0x00);			//commandStatus must be set to null (0x00000000)
			append(sequenceNumber);	//should be unique and incrementing constantly
			sequenceNumber++;
			append("");
			append((byte)sourceAddrTon); // Source Address TON
			append((byte)sourceAddrNpi); // Source Address NPI
			append(sourceAddr);
			append((byte)destAddrTon);
			append((byte)destAddrNpi);

			append(""+number+"");
			append((byte)0); // esm_class
			append((byte)0); // protocol_id
			append((byte)3); // priority_flag
			// A single zero byte is an empty C-string, the same encoding append((String) null)
			// produces on the next line.
			append((byte)0x00); // schedule_delivery_time
			append((String) null); // validity_period
			append((byte)0); // registered_delivery
			append((byte)0); // replace_if_present_flag
			append((byte)8); // data_coding
			append((byte)0); // sm_default_msg_id

			int messageByteLen = message.length;
			// Up to 254 bytes go in short_message after a one-byte sm_length. Longer text sets
			// sm_length to 0 and follows it with the message_payload TLV (tag 0x0424, two-byte
			// length). A 150-character message is 300 UTF-16BE bytes, so it takes the TLV path
			// with length 0x012C.
			if(messageByteLen<=254){
				//short Message Length
				append((byte)messageByteLen);
				//short Message
				append(message);
			}
			else{
				//Optional Parameter Messagage_Payload Applied and Short Message length is  ZERO
				//short Message Length
				append((byte)0x00);
				//Optional Parameter message_payload
				//message_payload
				append(shortToBytes((short)0x424));
				//message_payload length
				append( shortToBytes((short)messageByteLen));
				//short Message Bytes
				append(message);
			}

			logger.log(Level.INFO,"CustomSMSProvider  SMS : Going to Submit Message ");
			out.write(bindOrSubmitBytes);
			out.flush();
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Message is submitted,Reading response");
			// The message_id from submit_sm_resp; a null result makes sendSMPPSMS report a submit
			// failure.
			messageId = processBindOrSubmitResponse();
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Finished response, MessageId = "+messageId);

		}
		catch(Exception e){
			// Every exception is swallowed here, leaving messageId null.
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while Submitting MSG and Gettting response : " + e);
		}
		return messageId;
	}

	/**
	 * This method used to get the response from the server.
	 * @return messageId or systemId
	 */

	public String processBindOrSubmitResponse(){
		// Reads the 16-byte header as four big-endian ints and rejects lengths under 16. The
		// command id and sequence number are only logged, so any response with status 0 and a body
		// yields an id.
		String sysOrMsgId = null;
		try{
			int reponseLength = in.readInt();
			if(reponseLength < 16){
				throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_smpp_invalid_response");
			}
			int responseCommandId = in.readInt();	//Response Command Id
			int responseCommandStatus = in.readInt(); //Response Command Status
			int responseSequenceNumber = in.readInt();	//Response Sequence Number
			logger.log(Level.INFO,"CustomSMSProvider  SMS : reponseLength = "+reponseLength +" responseCommandId = "+responseCommandId +" responseCommandStatus = "+responseCommandStatus +" responseSequenceNumber = "+responseSequenceNumber);
			//Reading Body
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The header is written back into the buffer so that byte offsets in b match the PDU
			// and readCString can start at offset 16.
			body.write(intToBytes(reponseLength), 0, 4);
			body.write(intToBytes(responseCommandId), 0, 4);
			body.write(intToBytes(responseCommandStatus), 0, 4);
			body.write(intToBytes(responseSequenceNumber), 0, 4);
			// Body bytes still to read; a length of 25 leaves 9, and 16 leaves 0, in which case
			// the zero-length chunk skips the loop.
			int unReadedLen = reponseLength-16;
			synchronized(in){
				byte[] chunk = new byte[Math.min(unReadedLen, 64*1024)];
				int remaining = unReadedLen;
				while(remaining > 0){
					// read may return fewer bytes than asked, so the loop repeats until the body
					// is complete; end of stream stops it early, and the length check below then
					// throws.
					int len = in.read(chunk, 0, Math.min(remaining, chunk.length));
					if(len == -1){
						break;
					}
					body.write(chunk, 0, len);
					remaining -= len;
				}
			}
			byte[] b = body.toByteArray();
			int totalReaded = b.length - 16;
			if(totalReaded != unReadedLen){
				throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_smpp_cant_read_response");
			}
			// The body is parsed only when the status is 0 and there is a body; otherwise null is
			// returned.
			if(reponseLength>16 && responseCommandStatus==0x00){
				sysOrMsgId = readCString(b);
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while send SMS using HTTP is : " + e );
			e.printStackTrace();
		}
		return sysOrMsgId;
	}

	/**
	 * Scans from offset 16 to the first zero byte and decodes with the platform default charset;
	 * an empty string gives null. A body with no zero byte runs past the array end, and
	 * processBindOrSubmitResponse catches that exception.
	 */
	public String readCString(byte[] bytes){
		int i;
		for(i=16; bytes[i] != 0;i++);
		int length=  i-16;
		if(length==0){
			return null;
		}
		String val = new String(bytes, 16, length);
		return val;
	}

	/**
	 * Sends a header-only unbind PDU (16 bytes, command_id 6) without reading a response; the
	 * finally block closes the socket even if the write fails.
	 */
	public void unBind(){
		try{
			bindOrSubmitBytes=new byte[4];
			requestlength=4;
			assignLength(requestlength);

			append(6);//unbind command id
			append(0x00);
			append(sequenceNumber);		//should be unique and incrementing constantly
			sequenceNumber++;
			logger.log(Level.INFO,"CustomSMSProvider  SMS : UnBinding Connection Starts");
			out.write(bindOrSubmitBytes);
			out.flush();

		}catch(Exception e){
			logger.log(Level.INFO,"CustomSMSProvider  SMS : Error in un binding SMPP connection");
		}finally{
			try{
				smppConnection.close();  //closing the socket connection
			}catch(Exception e){
				logger.log(Level.INFO,"CustomSMSProvider  SMS : Error in closing socket  connection");
			}
		}
	}
	/**
	 * Writes value big-endian into bytes 0 to 3, so the buffer must already hold at least four
	 * bytes.
	 */
	public void assignLength(int value){
		byte[] intBytes= intToBytes(value);
		System.arraycopy(intBytes,0,bindOrSubmitBytes,0,4);
	}

	/**
	 * Big-endian two bytes; 0x0424 gives {0x04, 0x24}.
	 */
	public byte[] shortToBytes(short value)
	{
		byte[] shortBytes = new byte[2];
		shortBytes[1] = (byte)(value & 0xff);
		shortBytes[0] = (byte)((value >> 8) & 0xff);
		return shortBytes;
	}

	/**
	 * Big-endian four bytes; 29 gives {0, 0, 0, 0x1D}.
	 */
	public byte[] intToBytes(int value){
		byte[] intBytes =new byte[4];
		intBytes[0] = (byte) ((value >> 24) & 0xff);
		intBytes[1] = (byte) ((value >> 16) & 0xff);
		intBytes[2] = (byte) ((value >> 8)  & 0xff);
		intBytes[3] = (byte) (value & 0xff);
		return intBytes;
	}

	/**
	 * Gives the same bytes as intToBytes; the sign-extending shift on the top byte has no effect
	 * because the cast keeps only the low eight bits.
	 */
	public byte[] intToBytesArray(int data) {
		byte[] result = new byte[4];
		result[0] = (byte)((data & ~0xFFFFFF) >> 24);
		result[1] = (byte)((data & 0x00FF0000) >> 16);
		result[2] = (byte)((data & 0x0000FF00) >> 8);
		result[3] = (byte)((data & 0x000000FF) >> 0);
		return result;
	}

	/**
	 * Used for the four-byte header words, so appending length, command, status and sequence moves
	 * requestlength from 4 to 16.
	 */
	public int append(int intValue){
		return append(intToBytes(intValue));
	}

	/**
	 * Grows the buffer to exactly the new length, copying it, writes the bytes at the old end and
	 * rewrites the length word, so the buffer always holds a PDU whose length field matches its
	 * content.
	 */
	public int append(byte[] b, int offset, int length){
		int oldLength = requestlength;
		requestlength  += length;
		int newCapacity = (requestlength > bindOrSubmitBytes.length) ? requestlength : bindOrSubmitBytes.length;
		if(newCapacity > bindOrSubmitBytes.length){  //todo optimize
			byte[] newByte =new byte[newCapacity];
			System.arraycopy(bindOrSubmitBytes,0,newByte,0,bindOrSubmitBytes.length);
			bindOrSubmitBytes =newByte; 
		}
		System.arraycopy(b,offset,bindOrSubmitBytes,oldLength,length);
		assignLength(requestlength);
		return requestlength;
	}
	public int append(byte[] bytes){
		return append(bytes,0,bytes.length);
	}
	public int append(byte b){
		return append(new byte[]{b});
	}
	/**
	 * Uses String.getBytes with the platform default charset; a null string adds nothing, but the
	 * terminator is still added when requested.
	 */
	public int append(String string,boolean nullTerminated){
		if(string != null) {
			append(string.getBytes());		
		}
		if(nullTerminated){
			append((byte)0x00);
		}
		return requestlength;
	}
	/**
	 * Always null-terminated, giving the C-octet-string form SMPP uses for text fields.
	 */
	public int append(String string){
		return append(string,true);
	}


}
