/*
 * Formats a record map into a syslog line (RFC 5424 or classic timestamp style), a CEF line or a
 * JSON "rawlog" line, and sends it over UDP, TCP or TLS. sendMessage formats the record through
 * formatMessage, then makeAndSendMessage picks a sender from the config "protocol" value. Each
 * sender calls initSockets, which opens at most one socket per protocol on this instance and keeps
 * it for later calls, so calls on one instance share connection state. The target address and the
 * local host name are resolved once and cached. Failures are logged and reported as a false return
 * rather than thrown.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SyslogForwarder implements LogForwardInterface {

	private static Logger logger = Logger.getLogger("ADSLogger");
	Socket tcpClientSocket = null;
	SSLSocket tlsClientSocket = null;
	public DatagramSocket udpSocket = null;
	public DataOutputStream tcpOPStream = null;
	public DataOutputStream tlsOPStream = null;
	public InetAddress ipAddress = null;
	String hostName;
	static String productName;

	private SSLSocketFactory sslSocketFactory = null;

	/**
	 * Every exception is logged and swallowed here, so a failed open leaves the stream field null
	 * and the caller's write fails inside its own catch, giving false.
	 */
	public void initSockets(String type, HashMap config) {
		try {
			// The address is resolved only on the first call for this instance, so a different
			// HOST in a later config has no effect.
			if (ipAddress == null) {
				ipAddress = InetAddress.getByName((String) config.get("HOST"));
			}
			String hostname = ipAddress.getHostName();
			String stringPort = (String) config.get("PORT");
			int port = Integer.parseInt(stringPort);

			if (type.equalsIgnoreCase("tcp")) {
				if (tcpClientSocket == null || tcpClientSocket.isClosed()) {
					tcpClientSocket = new Socket(hostname, port);
					if (this.tcpOPStream == null) {
						this.tcpOPStream = new DataOutputStream(tcpClientSocket.getOutputStream());
					}
				}
			} else if (type.equalsIgnoreCase("tls")) {
				if (tlsClientSocket == null || tlsClientSocket.isClosed()) {
					// The factory is built once and cached, so trust settings from the first TLS
					// connect apply to all later reconnects.
					if (sslSocketFactory == null) {
						sslSocketFactory = createSSLSocketFactory(config);
					}

					tlsClientSocket = (SSLSocket) sslSocketFactory.createSocket(hostname, port);
					// On any setup or handshake failure the half-open socket is closed and the
					// field cleared so the next call starts fresh; the rethrown error reaches the
					// outer catch and is logged.
					try {
						tlsClientSocket.setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" });
						// Hostname verification is turned on unless SKIP_CERT_VALIDATION is the
						// string "true", so the server certificate must also match the host name.
						if (!Boolean.parseBoolean((String) config.getOrDefault("SKIP_CERT_VALIDATION", "false"))) {
							SSLParameters sslParams = tlsClientSocket.getSSLParameters();
							sslParams.setEndpointIdentificationAlgorithm("HTTPS");
							tlsClientSocket.setSSLParameters(sslParams);
						}
						tlsClientSocket.startHandshake();
					} catch (Exception ex) {
						tlsClientSocket.close();
						tlsClientSocket = null;
						throw ex;
					}
					if (this.tlsOPStream == null) {
						this.tlsOPStream = new DataOutputStream(tlsClientSocket.getOutputStream());
					}
				}
			} else if (type.equalsIgnoreCase("udp")) {
				if (udpSocket == null || udpSocket.isClosed()) {
					udpSocket = new DatagramSocket();
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "SyslogForwarder.initSockets", e);
		}
	}

	@Override
	public boolean sendMessage(HashMap msg, HashMap config) {
		String message = formatMessage(msg, config);

		return makeAndSendMessage(message, config);
	}

	@Override
	public boolean sendMessage(HashMap msg, HashMap config, Long time) {
		String message = formatMessage(msg, config, time);

		return makeAndSendMessage(message, config);
	}

	@Override
	public String formatMessage(HashMap msg, HashMap config) {
		String version = (String) config.get("version");
		// The "5424" check is case-sensitive, while "rawlog" and "cef" below are matched ignoring
		// case; any other version gets the "MMM dd HH:mm:ss" pattern.
		String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
		SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
		if (config.containsKey("TIMEZONE") && config.get("TIMEZONE") != null) {
			sdfDate.setTimeZone((TimeZone) config.get("TIMEZONE"));
		}
		Calendar cal = new GregorianCalendar();
		String time = sdfDate.format(cal.getTime());

		String message;
		if (version.equalsIgnoreCase("rawlog")) {
			message = formatMessageToRaw(msg, config, time);
		} else if (version.equalsIgnoreCase("cef")) {
			message = formatMessageToCEF(msg, config, time);
		} else {
			message = formatMessageToStandard(msg, config, time);
		}

		return message;
	}

	@Override
	public String formatMessage(HashMap msg, HashMap config, Long time) {
		String version = (String) config.get("version");
		String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
		SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
		if (config.containsKey("TIMEZONE") && config.get("TIMEZONE") != null) {
			sdfDate.setTimeZone((TimeZone) config.get("TIMEZONE"));
		}
		String timeString = sdfDate.format(time);

		String message;
		if (version.equalsIgnoreCase("rawlog")) {
			message = formatMessageToRaw(msg, config, timeString);
		} else if (version.equalsIgnoreCase("cef")) {
			message = formatMessageToCEF(msg, config, timeString);
		} else {
			message = formatMessageToStandard(msg, config, timeString);
		}

		return message;
	}

	private boolean makeAndSendMessage(String message, HashMap config) {
		boolean retval = true;
		try {
			// A null protocol throws and is caught, giving false; a protocol other than the three
			// matched here sends nothing and still returns true.
			String protocol = (String) config.get("protocol");
			if (protocol.equalsIgnoreCase("tcp")) {
				retval = this.tcpSend(message, config);
			} else if (protocol.equalsIgnoreCase("tls")) {
				retval = this.tlsSend(message, config);
			} else if (protocol.equalsIgnoreCase("udp")) {
				retval = this.udpSend(message, config);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", ex);
			retval = false;
		}

		return retval;
	}

	public boolean udpSend(String message, HashMap config) throws UnknownHostException {
		try {
			this.initSockets("udp", config);
			int port = Integer.parseInt((String) config.get("PORT"));
			byte[] sendData = message.getBytes();
			// The packet starts empty and then takes the message bytes, so its length equals the
			// byte count from the platform default charset, unlike the UTF-8 used for TCP and TLS.
			DatagramPacket packet = new DatagramPacket(new byte[0], 0);
			packet.setData(sendData);
			packet.setLength(packet.getData().length);
			packet.setAddress(ipAddress);
			packet.setPort(port);
			udpSocket.send(packet);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
			return false;
		}
	}

	public boolean tcpSend(String message, HashMap config) throws UnknownHostException {
		try {
			this.initSockets("tcp", config);
			try {
				tcpOPStream.write(message.getBytes(StandardCharsets.UTF_8));
				tcpOPStream.write('\n');
			} catch (SocketException e) {
				if (Boolean.parseBoolean((String) config.get("LOGFORWARDER_WAIT_ON_SOCKET_ERROR"))) {
					Thread.sleep(1000);
				}
				// Cleared first because initSockets creates a stream only when this field is null,
				// so the new stream is bound to the new socket.
				tcpOPStream = null;
				tcpClientSocket.close();
				this.initSockets("tcp", config);
				tcpOPStream.write(message.getBytes(StandardCharsets.UTF_8));
				tcpOPStream.write('\n');
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
			return false;
		}
	}

	/**
	 * Builds "<severity>", then "1 " for 5424, the time, the host and product, then each entry as
	 * keyPrefix+key+keyValueSeparator+value+valueSuffix; with prefix "", separator "=" and suffix
	 * " ", entry A=1 yields "A=1 ".
	 */
	private String formatMessageToStandard(HashMap<String, String> msg, HashMap config, String time) {
		String retString = "";
		try {
			String version = (String) config.get("version");
			retString += ("<" + config.get("severity") + ">");
			if (version.equals("5424")) {
				retString += ("1 ");
			}
			retString += (time);
			// The local host name is looked up on first use and cached on the instance; if the
			// lookup fails, "Unknown Host" is cached instead.
			if (hostName == null) {
				try {
					hostName = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					hostName = "Unknown Host";
				}
			}
			if (version.equals("5424")) {
				retString += (" " + hostName + " " + config.get("PRODUCT_NAME") + " - - - ");
			} else {
				retString += (" " + hostName + " " + config.get("PRODUCT_NAME") + ": ");
			}
			retString += (String) config.get("hostNameSeparator");
			for (Map.Entry<String, String> map : msg.entrySet()) {
				retString += config.get("keyPrefix") + map.getKey() + config.get("keyValueSeparator") + map.getValue()
						+ config.get("valueSuffix");
			}
			retString += "\n";
		} catch (Exception e) {
			logger.log(Level.INFO, "SyslogForwarder.formatMessageToStandard", e);
			// A null result makes the sender's getBytes call throw, so the send reports false.
			retString = null;
		}

		return retString;
	}

	private String formatMessageToRaw(HashMap<String, String> msg, HashMap config, String time) {
		String retString = "";
		try {
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("{\"host\":\"");
			if (hostName == null) {
				try {
					hostName = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					hostName = "Unknown Host";
				}
			}
			String key;
			StringBuilder fieldsBuilder = new StringBuilder();
			fieldsBuilder.append("{");
			for (Map.Entry<String, String> entry : msg.entrySet()) {
				key = entry.getKey();
				// Length above one means an entry already follows the opening brace, so a comma
				// goes before every entry but the first.
				if (fieldsBuilder.length() > 1) {
					fieldsBuilder.append(",");
				}
				fieldsBuilder.append("\"" + jsonEscape(key) + "\":\"" + jsonEscape(msg.get(key)) + "\"");
			}
			fieldsBuilder.append("}");
			messageBuilder.append(hostName);
			messageBuilder.append("\",\"productName\":\"");
			messageBuilder.append(config.get("PRODUCT_NAME"));
			messageBuilder.append("\",\"message\":\"");
			// The fields object is escaped again because it is embedded as a JSON string; for
			// example, {"a":"b"} becomes {\"a\":\"b\"} inside the message value.
			messageBuilder.append(jsonEscape(fieldsBuilder.toString()));
			messageBuilder.append("\",\"time\":\"");
			messageBuilder.append(time);
			messageBuilder.append("\"}");
			messageBuilder.append("\n");
			retString = messageBuilder.toString();
		} catch (Exception e) {
			// On failure the empty string is returned, not null, so an empty line is still sent.
			logger.log(Level.SEVERE, "SyslogForwarder.formatMessageToRaw", e);
		}
		return retString;
	}

	private String formatMessageToCEF(HashMap<String, String> msg, HashMap config, String time) {
		String retString = "";
		try {
			String cefSeparator = "|";
			String singleSpace = " ";
			// The time is parsed with the 5424 pattern and rewritten with a year and zone name; if
			// it does not parse, reformatDate returns it unchanged.
			time = reformatDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "MMM dd yyyy HH:mm:ss.SSS zzz", time);
			retString += time;
			if (hostName == null) {
				try {
					hostName = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					hostName = "Unknown Host";
				}
			}
			retString += (" " + hostName);
			retString += (" " + config.get("cefVersion"));
			retString += (cefSeparator + config.get("cefDeviceVendor"));
			retString += (cefSeparator + config.get("PRODUCT_NAME"));
			retString += (cefSeparator + config.get("cefDeviceVersion"));
			retString += (cefSeparator + config.get("cefDeviceEventClassId"));
			retString += (cefSeparator + config.get("cefEventDescription"));
			retString += (cefSeparator + config.get("cefSeverity"));
			retString += (cefSeparator + "dvchost=" + hostName);
			retString += (singleSpace + "dvc=" + InetAddress.getLocalHost().getHostAddress());
			retString += (singleSpace + "dtz=" + TimeZone.getDefault().getDisplayName());
			String msgVal = "";
			for (Map.Entry<String, String> obj : msg.entrySet()) {
				msgVal = msgVal + config.get("keyPrefix") + obj.getKey() + config.get("keyValueSeparator")
						+ obj.getValue() + config.get("valueSuffix");
			}
			// The replacement string is backslash followed by equals, so every "=" in the joined
			// text, separators included, becomes "\="; "a=b" turns into "a\=b".
			msgVal = msgVal.replaceAll("=", "\\\\=");
			retString += (singleSpace + "msg=" + msgVal + "\n");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SyslogForwarder.formatMessageToCEF", e);
		}
		return retString;
	}

	private static String jsonEscape(String s) {
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns a null input into the text "null" rather than throwing.
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Any parse or format failure returns the input string unchanged.
	 */
	private static String reformatDate(String oldFormat, String newFormat, String date) {
		SimpleDateFormat oldSdf = new SimpleDateFormat(oldFormat);
		SimpleDateFormat newSdf = new SimpleDateFormat(newFormat);
		try {
			return newSdf.format(oldSdf.parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	public boolean tlsSend(String message, HashMap config) throws UnknownHostException {
		try {
			this.initSockets("tls", config);
			try {
				tlsOPStream.write(message.getBytes(StandardCharsets.UTF_8));
				tlsOPStream.write('\n');
			} catch (SocketException e) {
				if (Boolean.parseBoolean((String) config.get("LOGFORWARDER_WAIT_ON_SOCKET_ERROR"))) {
					Thread.sleep(1000);
				}
				// Both fields are cleared so initSockets rebuilds the socket and the stream; the
				// retry happens once, as in tcpSend.
				this.tlsOPStream = null;
				this.tlsClientSocket.close();
				this.tlsClientSocket = null;
				this.initSockets("tls", config);
				tlsOPStream.write(message.getBytes(StandardCharsets.UTF_8));
				tlsOPStream.write('\n');
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "SyslogForwarder.tlsSend", e);
			return false;
		}
	}

	private SSLSocketFactory createSSLSocketFactory(HashMap config) throws Exception {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");

			boolean skipCertValidation = Boolean.parseBoolean((String) config.getOrDefault("SKIP_CERT_VALIDATION", "false"));
			TrustManager[] trustManagers;

			if (skipCertValidation) {
				logger.log(Level.WARNING, "TLS certificate validation is disabled");
				trustManagers = new TrustManager[] { new X509TrustManager() {
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				} };
			} else {
				logger.log(Level.INFO, "Using JRE built-in CA certificates for TLS validation");
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store makes the factory use the JRE default trust store.
				tmf.init((KeyStore) null);
				trustManagers = tmf.getTrustManagers();
			}

			// A null key manager array means no client certificate is offered during the
			// handshake.
			sslContext.init(null, trustManagers, new SecureRandom());
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to create SSL Socket Factory", e);
			throw e;
		}
	}

}
