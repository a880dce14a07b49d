/*
 * Turns a map of log fields into one line of text in one of several syslog-style layouts, then
 * sends it over TCP or UDP to the HOST and PORT given in the config map. sendMessage formats
 * first: formatMessage picks a timestamp pattern and a layout from the "version" key.
 * makeAndSendMessage then routes by the "protocol" key to tcpSend or udpSend, and each of those
 * calls initSockets before writing. The resolved address, the sockets, the TCP output stream and
 * the local host name are kept in fields and reused across calls, so one instance keeps one
 * connection. Errors while sending are logged and returned as false rather than thrown.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardConstants;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

 public class SyslogForwarder implements LogForwardInterface {

    	/**
    	 * Shared logger named "ADSLogger"; the methods below log their exceptions here instead of
    	 * rethrowing them.
    	 */
    	private static Logger logger = Logger.getLogger("ADSLogger");
    	
    	/**
    	 * Created by initSockets on first use and created again whenever the existing socket
    	 * reports isClosed.
    	 */
    	Socket tcpClientSocket = null;
    	/**
    	 * Created without a destination; each packet carries ipAddress and the port.
    	 */
    	public DatagramSocket udpSocket = null;
    	/**
    	 * Host name followed directly by the port, with no separator: host "loghost" and PORT
    	 * "514" give "loghost514".
    	 */
    	String connectedServer = null;
    	public DataOutputStream tcpOPStream = null;
    	/**
    	 * Resolved from HOST only while null, so it is resolved once per instance, and later
    	 * changes to HOST in the config are not seen.
    	 */
    	public InetAddress ipAddress = null;
    	/**
    	 * Local machine name, looked up by whichever formatter runs first; becomes "Unknown Host"
    	 * if the lookup throws, and is never looked up again.
    	 */
    	String hostName; //For caching purposes
    	static String productName = null;

    	/**
    	 * Init Sockets
    	 *
    	 * @param String type: tcp/udp
    	 */
    	public void initSockets(String type,HashMap config)
    	{
    	    // Opens a socket only if there is none or the current one is closed, so calling this
    	    // before every message costs little. Any exception (unknown host, bad PORT, refused
    	    // connection) is logged at INFO and swallowed, and the fields keep their old values.
    	    try
    	    {
    	        if (ipAddress == null)
    	        {
    	            ipAddress = InetAddress.getByName((String)config.get("HOST"));
    	        }
    	        // For a HOST given as a name this returns that name; for an IP literal InetAddress
    	        // does a reverse lookup.
    	        String hostname = ipAddress.getHostName();
    	        String stringPort = (String)config.get("PORT");
    	        // A missing or non-numeric PORT throws NumberFormatException, which ends up in the
    	        // catch below.
    	        int port =Integer.parseInt(stringPort);
    	        if (type.equalsIgnoreCase("tcp"))
    	        {
    	            if ((tcpClientSocket == null || (tcpClientSocket.isClosed())))
    	            {
    	                tcpClientSocket = new Socket(hostname, port);
    	                connectedServer = hostname + port;
    	                // The stream is built only while null; tcpSend sets it to null before
    	                // reconnecting so that the new socket gets its own stream.
    	                if (tcpOPStream == null)
    	                {
    	                    tcpOPStream = new DataOutputStream(tcpClientSocket.getOutputStream());
    	                }
    	            }
    	        }
    	        else if (type.equalsIgnoreCase("udp"))
    	        {
    	            if ((udpSocket == null || (udpSocket.isClosed())))
    	            {
    	                // No port is given, so the socket binds to any free local port; the
    	                // destination is set on each packet in udpSend.
    	                udpSocket = new DatagramSocket();
    	                connectedServer = hostname + port;
    	            }
    	        }
    	    }
    	    catch(Exception e)
    	    {
    	        logger.log(Level.INFO, "SyslogForwarder.initSockets", e);
    	    }
    	}
    	/**
    	 * Send Message to Forwarders:
    	 * If the version is rawlog, message is retrieved in a JSON format ,
    	 * The JSON format comprises of host, productName, message (the log entries), time 
    	 * @param msg The Message Log Object
    	 * @param config The Forwarder configuration
    	 * @return true if message is sent successfully
    	 */
    	
    	@Override
    	public boolean sendMessage(HashMap msg, HashMap config) {
    		// The timestamp is the current clock at the moment of formatting.
    		String message = formatMessage(msg, config);
    		return makeAndSendMessage(message, config);
    	}

    	@Override
    	public boolean sendMessage(HashMap msg, HashMap config, Long time) {
    		// Same as the other overload, except that the caller's time in epoch milliseconds
    		// replaces the current clock.
    		String message = formatMessage(msg, config, time);
    		return makeAndSendMessage(message, config);
    	}

    	@Override
    	public String formatMessage(HashMap msg, HashMap config) {
    		// version is required: a null value throws NullPointerException here, and no catch in
    		// this class surrounds it.
    		String version = (String)config.get("version");
    		// Only "5424" gets the ISO-style pattern with milliseconds and a zone offset; every
    		// other version gets "MMM dd HH:mm:ss", which has no year.
    		String dateFormatPattern  = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
    		SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
    		// Without a TIMEZONE entry the formatter uses the JVM default zone.
    		if (config.containsKey("TIMEZONE") && config.get("TIMEZONE") != null)
    		{
    			sdfDate.setTimeZone((TimeZone)config.get("TIMEZONE"));
    		}
    		Calendar cal = new GregorianCalendar();
    		String time = sdfDate.format(cal.getTime());
    		String message;
    		// "rawlog" and "cef" match regardless of case; any other value, "5424" included, uses
    		// the standard layout.
    		if (version.equalsIgnoreCase("rawlog"))
    		{
    			 message = formatMessageToRaw(msg, config, time);
    		}
    		else if(version.equalsIgnoreCase("cef")) {
    			 message = formatMessageToCEF(msg, config, time);
    		}
    		else
    		{
    			 message = formatMessageToStandard(msg, config, time);
    		}
    		return message; 
    	}
    	
    	@Override
    	public String formatMessage(HashMap msg, HashMap config, Long time)
    	{
    		String version = (String)config.get("version");
    		String dateFormatPattern  = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
    		SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
    		if (config.containsKey("TIMEZONE") && config.get("TIMEZONE") != null)
    		{
    			sdfDate.setTimeZone((TimeZone)config.get("TIMEZONE"));
    		}
    		// SimpleDateFormat.format(Object) accepts the Long as milliseconds since the epoch.
    		String timeString = sdfDate.format(time);
    		String message;
    		if (version.equalsIgnoreCase("rawlog"))
    		{
    			 message = formatMessageToRaw(msg, config, timeString);
    		}
    		else if(version.equalsIgnoreCase("cef")) {
    			 message = formatMessageToCEF(msg, config, timeString);
    		}
    		else
    		{
    			 message = formatMessageToStandard(msg, config, timeString);
    		}
    		return message;
    	}
    	
    	private boolean makeAndSendMessage(String message, HashMap config)
    	{
    		// Stays true when protocol is neither "tcp" nor "udp"; a null protocol throws in
    		// equalsIgnoreCase and gives false.
    		boolean retval = true;
    		try
    		{
    			String protocol = (String)config.get("protocol");
    			if (protocol.equalsIgnoreCase("tcp"))
    			{
    				retval = tcpSend(message, config);
    			}
    			else if (protocol.equalsIgnoreCase("udp"))
    			{
    				retval = udpSend(message, config);
    			}
    		}
    		catch (Exception ex)
    		{
    			logger.log(Level.INFO, "SyslogForwarder.sendMessage", ex);
    			retval = false;
    		}
    		return retval;
    	}

    	/**
    	 * UDP Send
    	 *
    	 * @param message the message to send
    	 * @param config the forwarder configuration
    	 * @return true if the message was sent
    	 * @throws UnknownHostException
    	 */
    	public boolean udpSend(String message,HashMap config) throws UnknownHostException
    	{
    	    try
    	    {
    	        // Opens the socket only when none exists or it is closed.
    	        initSockets("udp",config);
    	        String stringPort =(String)config.get("PORT");
    	        int port =Integer.parseInt(stringPort);
    	        // getBytes() uses the platform default charset, while the TCP path writes UTF-8.
    	        byte[] sendData = message.getBytes();
    	        DatagramPacket packet = new DatagramPacket(new byte[0], 0);
    	        packet.setData(sendData);
    	        packet.setLength(packet.getData().length);
    	        // Goes to the address cached on the first initSockets call.
    	        packet.setAddress(ipAddress);
    	        packet.setPort(port);
    	        // UDP gives no delivery confirmation, so true only means the datagram was handed
    	        // to the socket.
    	        udpSocket.send(packet);
    	        return true;
    	    }
    	    catch(Exception e)
    	    {
    	        logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
    	        return false;
    	    }
    	}

    	/**
    	 * TCP Send
    	 *
    	 * @param message the message to send
    	 * @param config the forwarder configuration
    	 * @return true if the message was sent
    	 * @throws UnknownHostException
    	 */
    	public boolean tcpSend(String message,HashMap config) throws UnknownHostException
    	{
    	    try
    	    {
    	        // If connecting failed, tcpOPStream can still be null; the write then throws
    	        // NullPointerException, the outer catch handles it and false is returned.
    	        initSockets("tcp",config);
    	            try
    	            {
    	                // Each message gets one more newline, so formats that already end in "\n"
    	                // are followed by a blank line. Text is written as UTF-8 bytes.
    	                tcpOPStream.write((message + "\n").getBytes(StandardCharsets.UTF_8));
    	            }
    	            catch(SocketException e)
    	            {
    	                // Reconnect and retry once
    	            	if(Boolean.parseBoolean((String)config.get(LogForwardConstants.LOGFORWARDER_WAIT_ON_SOCKET_ERROR))){
    	            		// Pauses one second only when the flag parses as "true" in any case;
    	            		// Boolean.parseBoolean treats null or any other text as false.
    	            		Thread.sleep(1000);
    	            	}
    	                // Closing the socket makes isClosed true, so initSockets reconnects;
    	                // clearing the stream first makes initSockets wrap the new socket.
    	                tcpOPStream = null;
    	                tcpClientSocket.close();
    	                initSockets("tcp", config);
    	                // Only one retry: a second failure reaches the outer catch and gives
    	                // false. IOExceptions that are not SocketException skip the retry.
    	                tcpOPStream.write((message + "\n").getBytes(StandardCharsets.UTF_8));
    	            }
    	        return true;
    	    }
    	    catch(Exception e) {
    	    	logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
    	    	return false; 	
    	    }
    	}

    	/**
    	 * Layout: "<severity>", then "1 " for 5424, then the time, host, product,
    	 * hostNameSeparator and the pairs. Example: severity "14", a non-5424 version,
    	 * PRODUCT_NAME "App", empty prefix and separator, keyValueSeparator "=", valueSuffix " ",
    	 * and msg {user=bob} give "<14>TIME myhost App: user=bob \n".
    	 */
    	private String formatMessageToStandard(HashMap<String,String> msg, HashMap config, String time)
    	{
    	    String retString = "";
    	    try
    	    {
    	    	String version = (String)config.get("version");
    	        // The severity value is written inside the angle brackets exactly as configured,
    	        // with no facility arithmetic.
    	        retString += "<" + config.get("severity") + ">";
    	        if (version.equals("5424"))
    	        {
    	        	retString += "1 ";
    	        }
    	        retString += time;
    	        if (hostName == null)
    	        {
    	            try
    	            {
    	                hostName = InetAddress.getLocalHost().getHostName();
    	            }
    	            catch(Exception e)
    	            {
    	                hostName = "Unknown Host";
    	            }
    	        }
    	        if (version.equals("5424"))
    	        {
    	        	// For RFC 5424, PRODUCT_NAME fills APP-NAME, and "-" marks an empty PROCID,
    	        	// MSGID and STRUCTURED-DATA.
    	        	retString += " " + hostName + " " + config.get("PRODUCT_NAME") + " - - - ";
    	        }
    	        else
    	        {
    	        	retString += " " + hostName + " " + config.get("PRODUCT_NAME") + ": ";
    	        }
    	        // Missing config keys here and in the loop are appended as the text "null" by
    	        // string concatenation.
    	        retString += (String)config.get("hostNameSeparator");
    	        // Pairs come out in HashMap iteration order, which is not insertion order.
    	        for (Map.Entry<String, String> pair : msg.entrySet())
    	        {
    	            retString += config.get("keyPrefix") + pair.getKey() + config.get("keyValueSeparator") + pair.getValue() + config.get("valueSuffix");
    	        }
    	        retString += "\n";

    	    }
    	    catch(Exception e)
    	    {
    	        logger.log(Level.INFO, "SyslogForwarder.formatMessageToStandard", e);
    	        // Returns null on failure, whereas the raw and CEF formatters return what they
    	        // have.
    	        return null;
    	    }
    	    return retString;
    	}

    	/**
    	 * Example: msg {a=x} builds the inner object {"a":"x"}, and the result is
    	 * {"host":"myhost","productName":"App","message":"{\"a\":\"x\"}","time":"TIME"} followed
    	 * by a newline.
    	 */
    	private String formatMessageToRaw(HashMap<String,String> msg, HashMap config, String time)
    	{
    	        String retString = "";
    	        try
    	        {
    	        	StringBuilder messageBuilder = new StringBuilder();
    	            messageBuilder.append("{\"host\":\"");
    	            if (hostName == null)
    	            {
    	                try
    	                {
    	                    hostName = InetAddress.getLocalHost().getHostName();
    	                }
    	                catch(Exception e)
    	                {
    	                    hostName = "Unknown Host";
    	                }
    	            }
    	            
    	            StringBuilder builder1 = new StringBuilder();
    	            builder1.append("{"); //  //NO I18N
    	          
    	            for(Map.Entry<String, String> it:msg.entrySet()) {
    	            	String key = it.getKey();
    	            	// Keys and values are escaped and separated by commas.
    	            	if (builder1.length() > 1) {
    	            		builder1.append(",");
    	            	}
    	            	builder1.append("\""+jsonEscape(key)+"\":\""+jsonEscape(msg.get(key))+"\"");
    	            }
    	            builder1.append("}");
    	            
    	            messageBuilder.append(hostName);
    	            messageBuilder.append("\",\"productName\":\"");  //  //NO I18N
    	            messageBuilder.append(config.get("PRODUCT_NAME"));
    	            messageBuilder.append("\",\"message\":\""); //  //NO I18N
    	            // The inner object sits inside a quoted string, so its quotes are escaped.
    	            messageBuilder.append(jsonEscape(builder1.toString()));
    	            messageBuilder.append("\",\"time\":\""); //  //NO I18N
    	            messageBuilder.append(time);
    	            messageBuilder.append("\"}");
    	            messageBuilder.append("\n");
    	            retString = messageBuilder.toString();
    	         
    	        }
    	        catch(Exception e)
    	        {
    	            // On failure the empty string is returned.
    	            logger.log(Level.SEVERE, "SyslogForwarder.formatMessageToRaw", e);
    	        }
    	        return retString;
    	    }

    	private String formatMessageToCEF(HashMap<String,String> msg, HashMap config, String time)
    	{
    	    String retString = "";
    	    try
    	    {	    	    	    	
    	    	 String cefSeparator = "|";
    	         String singleSpace = " ";
    	         // Turns an ISO-style time into "MMM dd yyyy HH:mm:ss.SSS zzz". For version "cef",
    	         // formatMessage supplies "MMM dd HH:mm:ss", which does not parse as oldFormat, so
    	         // the time passes through unchanged.
    	         time = reformatDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX","MMM dd yyyy HH:mm:ss.SSS zzz",time);   
    	    	 
    	         String msgVal = null;
    	         
    	    	//PREFIX contains : 1. Time 2. Host  3. Version info 4.Device vendor 5.Product name 6.Product version 7.Event Class Id 8.Message 9.Default Severity
    	         
    	         //1. Time
    	        retString += time; 	        
    	        //2. Host
    	        if (hostName == null)
    	        {
    	            try
    	            {
    	                hostName = InetAddress.getLocalHost().getHostName();
    	            }
    	            catch(Exception e)
    	            {
    	                hostName = "Unknown Host";
    	            }
    	        }
    	        // After the host come the CEF version and six "|"-separated header fields; the
    	        // extension then holds dvchost, dvc (the local address), dtz (the default zone's
    	        // display name) and msg.
    	        retString += singleSpace +hostName;
    	        
    	        //3. Version info
    	        retString += singleSpace +config.get("cefVersion");
    	        
    	        //4. Device vendor
    	        retString += cefSeparator + config.get("cefDeviceVendor");;
    	        
    	        //5. Product name
    	        retString += cefSeparator +config.get("PRODUCT_NAME");
    	       
    	        //6. Product version  
    	        retString += cefSeparator + config.get("cefDeviceVersion");
    	     
    	    	//7. Event Class ID    	         	    	 
    	    	retString += cefSeparator + config.get("cefDeviceEventClassId"); ;
    	    	
    	    	//8. Message
    	    	retString += cefSeparator + config.get("cefEventDescription");
    	    	
    	    	//9. Default Severity
    	    	retString += cefSeparator + config.get("cefSeverity");
    	    	    	     
    	        //Extension   
    	    	
    	        //Device hostname	     
    	    	retString += cefSeparator +"dvchost="+ hostName;	
    	    	
    	    	//IP Address
    	      	retString += singleSpace +"dvc="+ InetAddress.getLocalHost().getHostAddress();
    	    	
    	    	//Time zone
    	      	retString += singleSpace + "dtz="+TimeZone.getDefault().getDisplayName();
    	      	
    	        //message - msg, with "=" escaped
    	        msgVal = "";
                for (Map.Entry<String, String> obj : msg.entrySet()) {
                    String hashMapKey = obj.getKey();
                    String hashMapVal = obj.getValue();
                    // Pairs use the same prefix, separator and suffix config as the standard
                    // layout.
                    msgVal += config.get("keyPrefix") + hashMapKey + config.get("keyValueSeparator") + hashMapVal + config.get("valueSuffix");
                }  
                // The replacement string is backslash then "=", so "a=b" becomes "a\=b".
                msgVal = msgVal.replaceAll("=", "\\\\=");
    	  
    	        retString += singleSpace+ "msg="+ msgVal + "\n";
    	    
    	      
    	    }
    	    catch(Exception e)
    	    {
    	        // On an exception the text built so far is returned; if getLocalHost throws, for
    	        // example, the result ends after dvchost with no msg.
    	        logger.log(Level.SEVERE, "SyslogForwarder.formatMessageToCEF", e);
    	    }
    	    return retString;
        }

    	private static String jsonEscape(String s)
    	{
    		StringBuilder sb = new StringBuilder();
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

    	private static String reformatDate(String oldFormat, String newFormat, String date)
        {
        	SimpleDateFormat oldSdf = new SimpleDateFormat(oldFormat);
        	SimpleDateFormat newSdf = new SimpleDateFormat(newFormat);

        	try {
        		return newSdf.format(oldSdf.parse(date));
        	} catch(Exception e) {
        		// Any parse failure returns the input unchanged, so callers always get a string
        		// back.
        		return date;
        	}  	 	
        }
    }
