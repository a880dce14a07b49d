/*
 * Formats a JSON event as a priority-tagged syslog line, a raw JSON line or a CEF record, chosen
 * by PARAMS.version, and writes it to HOST:PORT over TCP or UDP, chosen by PARAMS.protocol. The
 * public sendMessage overloads format first; the private sendMessage then dispatches to tcpSend or
 * udpSend, and each of those calls initSockets to open or reuse this instance's socket. Timestamps
 * come from the current clock or a supplied epoch-millisecond value, rendered in the handler's
 * time zone when one is set. The resolved address, sockets, stream and local host name are cached
 * per instance, while the UDP packet is shared by all instances.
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

public class SyslogForwarder implements LogForwardInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    Socket tcpClientSocket = null;
    public DatagramSocket udpSocket = null;
    /**
     * Host name concatenated with port, e.g. host "logs" and port 514 give "logs514".
     */
    String connectedServer = null;

    public DataOutputStream tcpOPStream = null;

    /**
     * Shared by all instances and mutated on each UDP send; sends synchronize on it so each send
     * keeps its own data, address and port.
     */
    private static DatagramPacket packet = new DatagramPacket(new byte[0], 0);

    /**
     * Resolved from HOST on first use and then kept, so later calls with a different HOST keep
     * sending to the first address.
     */
    public InetAddress ipAddress = null;

    String hostName;
    /**
     * Read once when the class loads and used as the application name in every layout.
     */
    static String productName = CommonUtil.getProductTagName();

    public void initSockets(String type, JSONObject config) throws UnknownHostException {
        try {

            if (ipAddress == null) {
                ipAddress = InetAddress.getByName(config.getString("HOST"));
            }
            // A reverse lookup; it can return the IP text when no name is found, and the TCP
            // socket connects by this value.
            String hostname = ipAddress.getHostName();
            int port = config.getInt("PORT");

            if (type.equalsIgnoreCase("tcp")) {
                // A new socket is opened only when none exists or it is closed; tcpSend closes
                // the socket after a failed write.
                if (tcpClientSocket == null || tcpClientSocket.isClosed()) {
                    tcpClientSocket = new Socket(hostname, port);
                    connectedServer = hostname + port;
                    // The stream is recreated with each new socket.
                    tcpOPStream = new DataOutputStream(tcpClientSocket.getOutputStream());
                }
            } else if (type.equalsIgnoreCase("udp")) {
                if (udpSocket == null || udpSocket.isClosed()) {
                    udpSocket = new DatagramSocket();
                    connectedServer = hostname + port;
                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the following write fails on a null or closed
            // socket and the send reports false.
            logger.log(Level.INFO, "SyslogForwarder.initSockets",e);
        }
    }

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config) {
        String message = formatMessage(msg, config);
        return sendMessage(message, config);
    }

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config, Long time) {
        String message = formatMessage(msg, config, time);
        return sendMessage(message, config);
    }

    private boolean sendMessage(String message, JSONObject config) {
        // Each formatter returns null on any error, so a bad format yields false without touching
        // the sockets.
        if (message == null) {
            return false;
        }
        boolean retval = true;
        try {
            JSONObject params = config.getJSONObject("PARAMS");
            if (params.getString("protocol").equalsIgnoreCase("tcp")) {
                retval = this.tcpSend(message, config);
            } else if (params.getString("protocol").equalsIgnoreCase("udp")) {
                retval = this.udpSend(message, config);
            }
        } catch (UnknownHostException ex) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage",ex);
            retval = false;
        } catch (JSONException e) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage",e);
        }
        return retval;
    }

    public boolean udpSend(String message, JSONObject config) throws UnknownHostException {

        try {
            this.initSockets("udp", config);
            int port = config.getInt("PORT");

            // Encoded with the platform default charset.
            byte[] sendData = message.getBytes();

            // The lock is on the static packet, so UDP sends from every instance are serialized
            // here.
            synchronized (packet) {
                packet.setData(sendData);
                packet.setLength(packet.getData().length);
                packet.setAddress(ipAddress);
                packet.setPort(port);

                this.udpSocket.send(packet);
            }
            return true;

        } catch (Exception e) {

            logger.log(Level.INFO, "SyslogForwarder.sendMessage",e);
        }
        return false;
    }

    public boolean tcpSend(String message, JSONObject config) throws UnknownHostException {
        try {
            this.initSockets("tcp", config);

            // Appends a newline to each message written on the stream.
            tcpOPStream.writeBytes(message + "\n");
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage",e);
            try {
                if (tcpClientSocket != null) {
                    // Once closed, isClosed is true, so the next initSockets opens a fresh socket
                    // and stream.
                    tcpClientSocket.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "SyslogForwarder.sendMessage",ex);
            }
        }
        return false;
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config) {
        try {
            // ISO-8601 with milliseconds and offset; XXX prints "Z" for a zero offset, otherwise a
            // value like +02:00.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // Without a handler time zone, the JVM default zone is used.
            if (LogForwardHandler.getInstance().getTimeZone() != null) {
                sdfDate.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            Calendar cal = new GregorianCalendar();
            String time = sdfDate.format(cal.getTime());
            return formatMessage(msg, config, time);
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessage",e);
            return null;
        }
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config, Long time) {
        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            if (LogForwardHandler.getInstance().getTimeZone() != null) {
                sdfDate.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            Calendar cal = new GregorianCalendar();
            // The Long is read as milliseconds since the epoch; a null makes format throw, and the
            // method returns null.
            String formattedTime = sdfDate.format(time);
            return formatMessage(msg, config, formattedTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessage",e);
        }
        return null;
    }

    private String formatMessage(JSONObject msg, JSONObject config, String time) {
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.getString("version");
            // "rawlog" and "cef" match ignoring case; any other version, including "5424", goes to
            // the standard layout.
            if (version.equalsIgnoreCase("rawlog")) {
                return formatMessageToRaw(msg, config, time);
            } else if (version.equalsIgnoreCase("cef")) {
                return formatMessageToCEF(msg, config, time);
            }
            return formatMessageToStandard(msg, config, time);
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageInterface",e);
            return null;
        }
    }

    private String formatMessageToRaw(JSONObject msg, JSONObject config, String time) {
        String retString = "";
        try {
            JSONObject rawlogMsg = new JSONObject();
            rawlogMsg.put("time", time);
            // Looked up once and cached on the instance; all three layouts share it.
            if (this.hostName == null) {
                this.hostName = InetAddress.getLocalHost().getHostName();
            }

            rawlogMsg.put("host", this.hostName);
            rawlogMsg.put("productName", this.productName);
            rawlogMsg.put("message", msg);
            retString = rawlogMsg.toString();
            return retString + "\n";
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToRaw",e);
            return null;
        }
    }

    private String formatMessageToStandard(JSONObject msg, JSONObject config, String time) {
        String retString = "";
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.getString("version");
            // Severity is inserted as given, e.g. 14 gives "<14>".
            retString += "<" + dataFormat.get("severity") + ">";
            // An exact, case-sensitive match, unlike the dispatch in formatMessage.
            if (version.equals("5424")) {
                retString += "1 ";
            }

            retString += time;
            if (this.hostName == null) {
                this.hostName = InetAddress.getLocalHost().getHostName();
            }

            if (version.equals("5424")) {
                // With severity 14 this gives "<14>1 TIME host product - - - " for 5424, and
                // "<14>TIME host product: " otherwise; hostNameSeparator follows.
                retString += " " + this.hostName + " " + this.productName + " - - - ";
            } else {
                retString += " " + this.hostName + " " + this.productName + ": ";
            }
            retString += dataFormat.getString("hostNameSeparator");
            // An empty msg makes names() return null, which throws and yields null. With keyPrefix
            // "", keyValueSeparator "=" and valueSuffix " ", {"a":1} appends "a=1 ". Keys come in
            // whatever order names() returns.
            for (int i = 0; i < msg.names().length(); i++) {
                String key = (String) msg.names().getString(i);
                retString += dataFormat.getString("keyPrefix") + key + dataFormat.get("keyValueSeparator") + msg.get(key).toString() + dataFormat.get("valueSuffix");
            }
            return retString + "\n";
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToStandard",e);
            return null;
        }
    }

    private String formatMessageToCEF(JSONObject msg, JSONObject config, String time) {
        String retString = "";
        String cefSeparator = "|";
        String singleSpace = " ";
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");

            // Output is rendered in the JVM default zone, because the new formatter gets no zone;
            // if parsing fails, the original string is kept.
            time = reformatDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "MMM dd yyyy HH:mm:ss.SSS zzz", time);

            retString += time;
            if (this.hostName == null) {
                try {
                    this.hostName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    // Unlike the other layouts, a lookup failure here falls back to "Unknown
                    // Host", and that value is cached for later calls.
                    this.hostName = "Unknown Host";
                }
            }
            retString += singleSpace + this.hostName;
            // The header reads "TIME host cefVersion", then the fields below joined by "|":
            // vendor, product, device version, class id, description and severity.
            retString += singleSpace + dataFormat.getString("cefVersion");

            retString += cefSeparator + dataFormat.getString("cefDeviceVendor");
            retString += cefSeparator + this.productName;
            retString += cefSeparator + dataFormat.getString("cefDeviceVersion");
            retString += cefSeparator + dataFormat.getString("cefDeviceEventClassId");
            retString += cefSeparator + dataFormat.getString("cefEventDescription");
            retString += cefSeparator + dataFormat.getString("cefSeverity");

            // add host, IP, timezone
            retString += cefSeparator + "dvchost=" + this.hostName;

            // Looked up on every call rather than cached.
            retString += " dvc=" + InetAddress.getLocalHost().getHostAddress();
            // This is the JVM default zone's display name, not the handler's zone.
            retString += " dtz=" + TimeZone.getDefault().getDisplayName();

            String msgKey = "msg=";
            String msgValue = "";
            // An empty msg gives null here, so the loop throws and the method returns null.
            JSONArray msgKeys = msg.names();
            for (int i = 0; i < msgKeys.length(); i++) {
                // Each value is converted with toString, so numeric and boolean values are kept.
                msgValue += dataFormat.getString("keyPrefix") + msgKeys.getString(i) + dataFormat.getString("keyValueSeparator") + msg.get(msgKeys.getString(i)).toString() + dataFormat.getString("valueSuffix");
            }
            // Every "=" in the built value, including those from keyValueSeparator, becomes "\=",
            // e.g. "a=1" becomes "a\=1". The backslash is escaped once for the Java string and
            // once for the regex replacement.
            msgValue = msgValue.replaceAll("=", "\\\\=");
            retString += " " + msgKey + msgValue;
            // No trailing newline is added here, unlike the raw and standard layouts.
            return retString;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToCEF",e);
            return null;
        }
    }

    /**
     * Both formatters use the JVM default zone; on a parse failure the input is returned
     * unchanged.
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
}
