/*
 * Formats JSON log events as syslog text and sends them to a host over TCP or UDP. Each public
 * sendMessage first builds a timestamp string, then a private formatMessage picks the layout from
 * PARAMS.version: rawlog (a JSON line), cef, or the standard header with a 5424 or classic form.
 * The private sendMessage then routes by PARAMS.protocol to tcpSend or udpSend, and each of those
 * calls initSockets first so connections open lazily. The resolved address, socket, stream and
 * local host name are cached in fields and reused by later calls. HOST and PORT come from the top
 * level of config, while every format and protocol setting comes from its PARAMS object.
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

/**
 * This class is used to forward logs to the Syslog in a valid packet format
 */
public class SyslogForwarder implements LogForwardInterface
{

    private static Logger logger = Logger.getLogger("ADSLogger");
    Socket tcpClientSocket = null;
    public DatagramSocket udpSocket = null;
    String connectedServer = null;
    public DataOutputStream tcpOPStream = null;
    /**
     * One packet object is shared by every instance; udpSend overwrites its data, length, address
     * and port before each send.
     */
    private static DatagramPacket packet = new DatagramPacket(new byte[]
    {
    }, 0);
    /**
     * Resolved from HOST on the first initSockets call and kept for every later send.
     */
    public InetAddress ipAddress = null;
    /**
     * Local host name, looked up on first use by a formatter and then cached.
     */
    String hostName;
    /**
     * Read once at class load and used as the application or product field in every format.
     */
    static String productName = CommonUtil.getProductTagName();

    /**
     * This method is used to initialize the socket connections
     */
    public void initSockets(String type, JSONObject config) throws UnknownHostException
    {
        try
        {
            // The address is resolved only once, so a later config with a different HOST still
            // uses the first address.
            if (ipAddress == null)
            {
                ipAddress = InetAddress.getByName(config.optString("HOST", null));
            }
            String hostname = ipAddress.getHostName();
            int port = config.getInt("PORT");

            if (type.equalsIgnoreCase("tcp"))
            {
                if (tcpClientSocket == null || tcpClientSocket.isClosed())
                {
                    tcpClientSocket = new Socket(hostname, port);
                    connectedServer = hostname + port;
                    // The stream is built only when it is null; tcpSend nulls it after a failure,
                    // so a reconnected socket gets a fresh stream.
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
            // Failures are only logged; the caller then meets a null socket or stream, and its own
            // catch returns false.
            logger.log(Level.INFO, "SyslogForwarder.initSockets", e);
        }
    }

    /**
     * This method is used to forward the logs to the Syslog server
     */
    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config)
    {
        String message = formatMessage(msg, config);

        return sendMessage(message, config);
    }

    /**
     * This method is used to forward the logs to the Syslog server
     */
    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config, Long time)
    {
        String message = formatMessage(msg, config, time);

        return sendMessage(message, config);
    }

    /**
     * This method is used to send the message to the socket based on the protocol
     */
    private boolean sendMessage(String message, JSONObject config)
    {
        boolean retval = true;
        try
        {

            JSONObject params = config.getJSONObject("PARAMS");

            // If protocol is neither tcp nor udp, nothing is sent and the method returns true.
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

    /**
     * This method is used to send the message via UDP protocol
     */
    public boolean udpSend(String message, JSONObject config) throws UnknownHostException
    {

        try
        {
            initSockets("udp", config);

            int port = config.getInt("PORT");
            // Encodes with the platform default charset.
            byte[] sendData = message.getBytes();

            packet.setData(sendData);
            // The length is set to the whole array so the full message goes into one datagram.
            packet.setLength(packet.getData().length);
            packet.setAddress(ipAddress);
            packet.setPort(port);

            udpSocket.send(packet);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
        }

        return false;
    }

    /**
     * This method is used to send the message via TCP protocol
     */
    public boolean tcpSend(String message, JSONObject config) throws UnknownHostException
    {
        try
        {

            initSockets("tcp", config);

            // writeBytes keeps only the low byte of each char. The newline ends the frame, so
            // rawlog and standard messages, which already end in a newline, end with two, while
            // CEF ends with one.
            tcpOPStream.writeBytes(message + "\n");

            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
            // On any write failure the socket is closed and both fields are nulled, so the next
            // tcpSend reconnects through initSockets.
            try
            {
                if (tcpClientSocket != null)
                {
                    tcpClientSocket.close();
                }
            }
            catch (Exception ce)
            {
                logger.log(Level.INFO, "SyslogForwarder.tcpSend", ce);
            }
            tcpClientSocket = null;
            tcpOPStream = null;
        }

        return false;
    }

    /**
     * This method is used to create a valid header and message for the packet forwarding
     */
    @Override
    public String formatMessage(JSONObject msg, JSONObject config)
    {
        try
        {

            JSONObject dataFormat = config.getJSONObject("PARAMS");

            String version = dataFormat.optString("version", "");
            // Version 5424 gets an ISO-8601 timestamp with milliseconds and zone offset; every
            // other version gets the classic month, day and time form without a year.
            String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";
            SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
            // Uses the handler's zone when set, otherwise the JVM default zone.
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
        }

        return null;
    }

    /**
     * This method is used to create a valid header and message for the packet forwarding
     */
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
            new GregorianCalendar();
            // time is epoch milliseconds, which SimpleDateFormat accepts as a Number; a null time
            // throws, and the method returns null.
            String formattedTime = sdfDate.format(time);
            return formatMessage(msg, config, formattedTime);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.formatMessage", e);
        }

        return null;
    }

    private String formatMessage(JSONObject msg, JSONObject config, String time)
    {
        try
        {

            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.optString("version", null);

            // A missing version leaves null here, so this call throws and the method returns null.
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
                // Every other version, including 5424, uses the standard layout.
                return formatMessageToStandard(msg, config, time);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageInterface", e);
        }

        return null;
    }

    /**
     * This method is used to create a valid header and message for rawlog
     */
    private String formatMessageToRaw(JSONObject msg, JSONObject config, String time)
    {
        String retString = "";
        try
        {

            JSONObject rawlogMsg = new JSONObject();

            // Since rawlog is not 5424, this time is in the classic form.
            rawlogMsg.put("time", time);

            if (hostName == null)
            {
                hostName = InetAddress.getLocalHost().getHostName();
            }

            rawlogMsg.put("host", hostName);
            rawlogMsg.put("productName", productName);
            rawlogMsg.put("message", msg);

            retString = rawlogMsg.toString();
            retString += "\n";
            return retString;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToRaw", e);
        }

        return null;
    }

    /**
     * This method is used to create a valid header and message for the packet forwarding
     */
    private String formatMessageToStandard(JSONObject msg, JSONObject config, String time)
    {
        String retString = "";
        try
        {

            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.optString("version", null);

            // severity is inserted verbatim as the priority value, so severity 13 gives "<13>".
            retString += "<" + dataFormat.get("severity") + ">";
            if (version.equals("5424"))
            {
                // "1 " is the 5424 protocol version field.
                retString += "1 ";
            }
            retString += time;

            // fetch the local hostname once
            if (hostName == null)
            {
                hostName = InetAddress.getLocalHost().getHostName();
            }

            if (version.equals("5424"))
            {
                // The three dashes are nil values for process id, message id and structured data,
                // giving "<13>1 time host product - - - ".
                retString += " " + hostName + " " + productName + " - - - ";
            }
            else
            {
                retString += " " + hostName + " " + productName + ": ";
            }

            // A missing hostNameSeparator makes optString return null, and string concatenation
            // appends the text "null".
            retString += dataFormat.optString("hostNameSeparator", null);

            // An event with no keys makes names() return null, which throws here, so the method
            // returns null.
            for (int i = 0; i < msg.names().length(); i++)
            {
                String key = msg.names().optString(i, null);
                // Each pair is keyPrefix, key, keyValueSeparator, value and valueSuffix; with
                // prefix "", separator "=" and suffix " ", keys a=1 and b=2 give "a=1 b=2 ". A
                // missing separator or suffix makes get throw.
                retString += dataFormat.optString("keyPrefix", null) + key + dataFormat.get("keyValueSeparator") + msg.get(key).toString() + dataFormat.get("valueSuffix");
            }

            retString += "\n";

            return retString;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToStandard", e);
        }

        return null;
    }

    /**
     * This method is used to create a valid header and message for CEF
     */
    private String formatMessageToCEF(JSONObject msg, JSONObject config, String time)
    {
        String retString = "";
        String cefSeparator = "|";
        String singleSpace = " ";

        try
        {

            JSONObject dataFormat = config.getJSONObject("PARAMS");

            // With version cef the callers build the classic timestamp, which this ISO pattern
            // cannot parse, so reformatDate returns that time unchanged.
            time = reformatDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "MMM dd yyyy HH:mm:ss.SSS zzz", time);

            //header of CEF proposal
            retString += time;

            if (hostName == null)
            {
                try
                {
                    hostName = InetAddress.getLocalHost().getHostName();
                }
                catch (Exception e)
                {
                    // Only this layout falls back to a placeholder; the rawlog and standard
                    // layouts abort formatting if the lookup fails.
                    hostName = "Unknown Host";
                }
            }

            retString += (singleSpace + hostName);
            // Header fields are joined by "|", and any missing PARAMS value appears as the text
            // "null".
            retString += singleSpace + dataFormat.optString("cefVersion", null);
            retString += cefSeparator + dataFormat.optString("cefDeviceVendor", null);
            retString += cefSeparator + productName;
            retString += cefSeparator + dataFormat.optString("cefDeviceVersion", null);
            retString += cefSeparator + dataFormat.optString("cefDeviceEventClassId", null);
            retString += cefSeparator + dataFormat.optString("cefEventDescription", null);
            retString += cefSeparator + dataFormat.optString("cefSeverity", null);
            // After the severity field the extension starts as space-separated key=value pairs.
            retString += cefSeparator + "dvchost=" + hostName;
            // The local address is looked up on every call, not cached.
            retString += singleSpace + "dvc=" + InetAddress.getLocalHost().getHostAddress();
            retString += singleSpace + "dtz=" + TimeZone.getDefault().getDisplayName();

            String msgKey = "msg=";
            String msgValue = "";

            JSONArray msgKeys = msg.names();

            for (int i = 0; i < msgKeys.length(); i++)
            {
                msgValue += dataFormat.optString("keyPrefix", null) + msgKeys.optString(i, null) + dataFormat.optString("keyValueSeparator", null) + msg.optString(msgKeys.optString(i, null), null) + dataFormat.optString("valueSuffix", null);
            }

            // Every "=" in the pairs is escaped, including the ones added by keyValueSeparator, so
            // "a=1 " becomes "a\=1 ".
            msgValue = msgValue.replaceAll("=", "\\\\=");
            retString += singleSpace + msgKey + msgValue;

            // No trailing newline is added here; tcpSend appends one.
            return retString;

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToCEF", e);
        }

        return null;
    }

    /**
     * Utility method to reformat a date String from the pattern given by oldFormat into the pattern given by newFormat.
     */
    private static String reformatDate(String oldFormat, String newFormat, String date)
    {
        // Fresh formatters on each call mean no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        SimpleDateFormat oldSdf = new SimpleDateFormat(oldFormat);
        SimpleDateFormat newSdf = new SimpleDateFormat(newFormat);
        try
        {
            return newSdf.format(oldSdf.parse(date));
        }
        catch (Exception e)
        {
            // unparseable input is returned unchanged
            return date;
        }
    }
}
