/*
 * Formats JSON log records as syslog lines and sends them to a remote receiver over TCP or UDP. A
 * public sendMessage formats the record first, then dispatches on PARAMS.protocol to tcpSend or
 * udpSend; each of these calls initSockets, which resolves HOST once and opens a socket only when
 * none is open. The formatters pick a timestamp pattern from PARAMS.version and route to a raw
 * JSON, CEF or standard syslog layout. The resolved address, the sockets, the TCP stream and the
 * cached local host name live on the instance, while the UDP packet is static and shared by all
 * instances.
 */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.logforward.LogForwardInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyslogForwarder implements LogForwardInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	Socket tcpClientSocket = null;
	public DatagramSocket udpSocket = null;
	String connectedServer = null;
	public DataOutputStream tcpOPStream = null;

	/**
	 * Shared by every instance; udpSend overwrites data, length, address and port before each
	 * send.
	 */
	private static DatagramPacket packet = new DatagramPacket(new byte[0], 0);
	public InetAddress ipAddress = null;
	String hostName;
	/**
	 * Read once at class load and used as the application name in every output format.
	 */
	static String productName = CommonUtil.getProductTagName();

	public void initSockets(String type, JSONObject config) throws UnknownHostException
	{
		try
		{
			// Resolved only on the first call, so later changes to HOST in the config have no
			// effect on this instance.
			if (ipAddress == null)
			{
				ipAddress = InetAddress.getByName(config.optString("HOST", null));
			}
			String hostname = ipAddress.getHostName();
			int port = config.getInt("PORT");

			// A type other than tcp or udp opens nothing.
			if (type.equalsIgnoreCase("tcp"))
			{
				// currently just checking whether Client socket is closed or Not.
				if (tcpClientSocket == null || tcpClientSocket.isClosed())
				{
					tcpClientSocket = new Socket(hostname, port);
					connectedServer = hostname + port;
					// The stream is only created when null, so tcpSend must clear it before
					// reconnecting or the old socket's stream would be reused.
					if (tcpOPStream == null)
					{
						tcpOPStream = new DataOutputStream(tcpClientSocket.getOutputStream());
					}
				}
			}
			else if (type.equalsIgnoreCase("udp"))
			{
				if (udpSocket == null || udpSocket.isClosed())
				{
					udpSocket = new DatagramSocket();
					connectedServer = hostname + port;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the send methods then fail on the null socket or stream
			// and return false from their own catch.
			logger.log(Level.INFO, "SyslogForwarder.initSockets", e);
		}
	}

	@Override
	public boolean sendMessage(JSONObject msg, JSONObject config)
	{
		String message = formatMessage(msg, config);
		return sendMessage(message, config);
	}

	@Override
	public boolean sendMessage(JSONObject msg, JSONObject config, Long time)
	{
		String message = formatMessage(msg, config, time);
		return sendMessage(message, config);
	}

	/**
	 * Returns true without sending when the protocol is neither tcp nor udp, and also when reading
	 * PARAMS throws a JSONException.
	 */
	private boolean sendMessage(String message, JSONObject config)
	{
		boolean retval = true;
		try
		{
			JSONObject params = config.getJSONObject("PARAMS");
			if (params.optString("protocol").equalsIgnoreCase("tcp"))
			{
				retval = tcpSend(message, config);
			}
			else if (params.optString("protocol").equalsIgnoreCase("udp"))
			{
				retval = udpSend(message, config);
			}
		}
		catch (UnknownHostException ex)
		{
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", ex);
			retval = false;
		}
		catch (JSONException e)
		{
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
		}
		return retval;
	}

	public boolean udpSend(String message, JSONObject config) throws UnknownHostException
	{
		try
		{
			initSockets("udp", config);
			int port = config.getInt("PORT");
			// Encodes with the platform default charset.
			byte[] sendData = message.getBytes();
			packet.setData(sendData);
			packet.setLength(packet.getData().length);
			packet.setAddress(ipAddress);
			packet.setPort(port);
			udpSocket.send(packet);
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
			return false;
		}
	}

	public boolean tcpSend(String message, JSONObject config) throws UnknownHostException
	{
		try
		{
			initSockets("tcp", config);
			try
			{
				// The trailing newline marks the end of each record on the stream.
				tcpOPStream.writeBytes(message + "\n");
			}
			catch (SocketException e)
			{
				// To reduce the log by being prevent the continuous logging of socket not
				// connected error.
				String isWaitEnabled = CommonUtil.getProductParamValue("LOGFORWARDER_WAIT_ON_SOCKET_ERROR", "true");
				if (Boolean.parseBoolean(isWaitEnabled))
				{
					Thread.sleep(1000l);
				}
				// if socket is closed reinit socket and write
				tcpOPStream = null;
				tcpClientSocket.close();
				initSockets("tcp", config);
				tcpOPStream.writeBytes(message + "\n");
			}
			return true;

		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
			return false;
		}
	}

	@Override
	public String formatMessage(JSONObject msg, JSONObject config)
	{
		try
		{
			JSONObject dataFormat = config.getJSONObject("PARAMS");
			String version = dataFormat.optString("version", "");
			// Version 5424 gets an ISO-8601 timestamp with milliseconds and offset; every other
			// version, including rawlog and cef, gets the short month-day-time pattern.
			String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
			SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
			// Without a configured zone the formatter uses the JVM default zone.
			if (LogForwardHandler.getInstance().getTimeZone() != null)
			{
				sdfDate.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
			}
			Calendar cal = new GregorianCalendar();
			String time = sdfDate.format(cal.getTime());
			return formatMessage(msg, config, time);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.formatMessage", e);
			return null;
		}
	}

	@Override
	public String formatMessage(JSONObject msg, JSONObject config, Long time)
	{
		try
		{
			JSONObject dataFormat = config.getJSONObject("PARAMS");
			String version = dataFormat.optString("version", "");
			String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
			SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
			if (LogForwardHandler.getInstance().getTimeZone() != null)
			{
				sdfDate.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
			}
			Calendar cal = new GregorianCalendar();
			// A Long is formatted as epoch milliseconds.
			String formattedTime = sdfDate.format(time);
			return formatMessage(msg, config, formattedTime);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.formatMessage", e);
			return null;
		}
	}

	private String formatMessage(JSONObject msg, JSONObject config, String time)
	{
		try
		{
			JSONObject dataFormat = config.getJSONObject("PARAMS");
			// When version is absent this is null, the comparison throws, and the catch returns
			// null.
			String version = dataFormat.optString("version", null);
			if (version.equalsIgnoreCase("rawlog"))
			{
				return formatMessageToRaw(msg, config, time);
			}
			else if (version.equalsIgnoreCase("cef"))
			{
				return formatMessageToCEF(msg, config, time);
			}
			else
			{

				return formatMessageToStandard(msg, config, time);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.formatMessageInterface", e);
			return null;
		}
	}

	/**
	 * Produces one JSON object per record holding time, host, product name and the original
	 * message, terminated by a newline.
	 */
	private String formatMessageToRaw(JSONObject msg, JSONObject config, String time)
	{

		String retString = "";
		try
		{
			JSONObject rawlogMsg = new JSONObject();
			rawlogMsg.put("time", time);

			// The local host name is looked up once and cached for all later records.
			if (hostName == null)
			{
				hostName = InetAddress.getLocalHost().getHostName();
			}

			rawlogMsg.put("host", hostName);
			rawlogMsg.put("productName", productName);
			rawlogMsg.put("message", msg);
			retString = rawlogMsg.toString();

			/**
			 * Added newline character for appending to next rawlog.
			 */
			return retString + "\n";
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.formatMessageToRaw", e);
			return null;
		}
	}

	private String formatMessageToStandard(JSONObject msg, JSONObject config, String time)
	{
		String retString = "";
		try
		{
			JSONObject dataFormat = config.getJSONObject("PARAMS");
			String version = dataFormat.optString("version", null);

			// The priority comes straight from PARAMS.severity, e.g. severity 14 gives "<14>".
			retString += "<" + dataFormat.get("severity") + ">";
			if (version.equals("5424"))
			{
				retString += "1" + " "; // fixed version
			}
			retString += time;

			if (hostName == null)
			{
				hostName = InetAddress.getLocalHost().getHostName();
			}

			if (version.equals("5424"))
			{
				// The three dashes are nil values for the process id, message id and
				// structured-data fields of the 5424 header.
				retString += " " + hostName + " " + productName + " - - - ";
			}
			else
			{
				retString += " " + hostName + " " + productName + ": ";
			}

			retString += dataFormat.optString("hostNameSeparator", null);
			for (int i = 0; i < msg.names().length(); i++)
			{
				String key = msg.names().optString(i, null);
				// With keyPrefix "", keyValueSeparator "=" and valueSuffix " ", the record
				// {"user":"a"} adds "user=a "; a missing keyValueSeparator or valueSuffix makes
				// get throw, so the whole message becomes null.
				retString += dataFormat.optString("keyPrefix", null) + key + dataFormat.get("keyValueSeparator") + msg.get(key).toString() + dataFormat.get("valueSuffix");
			}
			return retString + "\n";
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.formatMessageToStandard", e);
			return null;
		}
	}

	private String formatMessageToCEF(JSONObject msg, JSONObject config, String time)
	{
		String retString = "";
		String cefSeparator = "|";
		String singleSpace = " ";
		try
		{
			JSONObject dataFormat = config.getJSONObject("PARAMS");
			// Only an ISO-8601 timestamp parses here; the short pattern produced for cef fails to
			// parse and is kept unchanged.
			time = reformatDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "MMM dd yyyy HH:mm:ss.SSS zzz", time);

			retString += time;

			if (hostName == null)
			{
				try
				{
					hostName = InetAddress.getLocalHost().getHostName();
				}
				catch (Exception e)
				{
					// Unlike the other formats, a failed host lookup falls back to a fixed name
					// instead of failing the message.
					hostName = "Unknown Host";
				}
			}

			retString += singleSpace + hostName;
			// Header fields follow the CEF layout of version, vendor, product, device version,
			// event class id, description and severity, joined by pipes.
			retString += singleSpace + dataFormat.optString("cefVersion", null);
			retString += cefSeparator + dataFormat.optString("cefDeviceVendor", null);
			retString += cefSeparator + productName;
			retString += cefSeparator + dataFormat.optString("cefDeviceVersion", null);
			retString += cefSeparator + dataFormat.optString("cefDeviceEventClassId", null);
			retString += cefSeparator + dataFormat.optString("cefEventDescription", null);
			retString += cefSeparator + dataFormat.optString("cefSeverity", null);
			// The extension part starts after the last pipe with space-separated key=value pairs.
			retString += cefSeparator + "dvchost=" + hostName;
			retString += singleSpace + "dvc=" + InetAddress.getLocalHost().getHostAddress();
			retString += singleSpace + "dtz=" + TimeZone.getDefault().getDisplayName();

			String msgKey = "msg=";
			String msgValue = "";

			JSONArray msgKeys = msg.names();
			for (int i = 0; i < msgKeys.length(); i++)
			{
				msgValue += (dataFormat.optString("keyPrefix", null) + msgKeys.optString(i, null) + dataFormat.optString("keyValueSeparator", null) + msg.optString(msgKeys.optString(i, null), null) + dataFormat.optString("valueSuffix", null));
			}

			// Escaping runs on the joined text, so every "=" is escaped, the configured separators
			// included; "user=a" becomes "user\=a".
			msgValue = msgValue.replaceAll("=", "\\\\=");
			retString += singleSpace + msgKey + msgValue;

			// No trailing newline is added here, unlike the raw and standard formats.
			return retString;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "SyslogForwarder.formatMessageToCEF", e);
			return null;
		}
	}

	/**
	 * Converts a timestamp between two patterns, returning the input unchanged when it does not
	 * match the old pattern.
	 */
	private static String reformatDate(String oldFormat, String newFormat, String date)
	{
		SimpleDateFormat oldSdf = new SimpleDateFormat(oldFormat);
		SimpleDateFormat newSdf = new SimpleDateFormat(newFormat);
		try
		{
			return newSdf.format(oldSdf.parse(date));
		}
		catch (Exception e)
		{
			return date;
		}
	}
}
