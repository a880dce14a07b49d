/*
 * Formats a log record as a syslog line and sends it over TCP or UDP to the HOST and PORT in the
 * config, choosing the transport from PARAMS protocol. The sockets and the TCP writer are fields,
 * reused across calls on the same instance; initSockets opens them only when they are missing or
 * closed. formatMessage builds the priority, timestamp, host and product header, then appends each
 * record field using the prefix and separator strings from PARAMS. sendMessage returns false when
 * formatting fails, the send throws or the writer reports an error.
 */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.logforward.LogForwardInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SyslogForwarder implements LogForwardInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    Socket tcpClientSocket = null;
    DatagramSocket udpSocket = null;
    String connectedServer = null;
    PrintWriter tcpOPWriter = null;
    /**
     * Local host name, resolved by formatMessage on first use and reused afterwards.
     */
    String hostName;

    /**
     * Read once when the class loads and placed in every header.
     */
    static String productName = CommonUtil.getProductTagName();

    /**
     * HOST is resolved on every call, and the connection uses the resolved host name. Errors are
     * logged and not rethrown, so sendMessage only sees them when it uses a null socket or writer.
     */
    private void initSockets(String type, JSONObject config) throws UnknownHostException {
        try {
            InetAddress ipAddress = InetAddress.getByName(config.getString("HOST"));
            String hostname = ipAddress.getHostName();
            int port = config.getInt("PORT");
            if (type.equalsIgnoreCase("tcp")) {
                // An existing open socket is reused without comparing it with the current HOST and
                // PORT.
                if (tcpClientSocket == null || tcpClientSocket.isClosed()) {
                    tcpClientSocket = new Socket(hostname, port);
                    connectedServer = hostname + port;
                    // The writer is created only when none exists. sendMessage clears it when a
                    // write fails, so the replacement socket gets its own writer.
                    if (tcpOPWriter == null) {
                        tcpOPWriter = new PrintWriter(new BufferedOutputStream(tcpClientSocket.getOutputStream()));
                    }
                }
            } else {
                if (type.equalsIgnoreCase("udp") && (udpSocket == null || udpSocket.isClosed())) {
                    // The UDP socket is not connected to a peer; each packet in sendMessage
                    // carries its own address.
                    udpSocket = new DatagramSocket();
                    connectedServer = hostname + port;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.initSockets", e);
        }
    }

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config) {
        String message = formatMessage(msg, config);
        if (message == null) {
            return false;
        }
        InetAddress ipAddress = null;
        boolean retval = true;
        try {
            JSONObject params = config.getJSONObject("PARAMS");
            if (params.getString("protocol").equalsIgnoreCase("tcp")) {
                try {
                    initSockets("tcp", config);
                    tcpOPWriter.println(message);
                    tcpOPWriter.flush();
                    // PrintWriter does not throw on IO errors, so checkError is the only sign that
                    // the write failed. Closing the socket makes the next call reconnect.
                    if (tcpOPWriter.checkError()) {
                        tcpOPWriter = null;
                        retval = false;
                        tcpClientSocket.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
                    retval = false;
                }
            } else if (params.getString("protocol").equalsIgnoreCase("udp")) {
                try {
                    initSockets("udp", config);
                    ipAddress = InetAddress.getByName(config.getString("HOST"));
                    int port = config.getInt("PORT");
                    byte[] sendData;
                    // getBytes uses the platform default charset.
                    sendData = message.getBytes();
                    DatagramPacket packet = new DatagramPacket(sendData, sendData.length, ipAddress, port);
                    udpSocket.send(packet);
                    Thread.sleep(2);
                } catch (Exception e) {
                    logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
                    retval = false;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);
        }
        return retval;
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config) {
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            // Millisecond timestamp with an offset such as +05:30, or Z for UTC.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // Uses the handler's time zone when one is set, otherwise the JVM default.
            if (LogForwardHandler.getInstance().getTimeZone() != null) {
                sdfDate.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            String retString = "";
            retString = retString + "<" + dataFormat.get("severity") + ">";
            String version = dataFormat.getString("version");
            if (version.equals("5424")) {
                retString = retString + "1 ";
            }
            Calendar cal = new GregorianCalendar();
            retString = retString + sdfDate.format(cal.getTime());
            if (hostName == null) {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            if (version.equals("5424")) {
                retString = retString + " " + hostName + " " + productName + " - - - ";
            } else {
                retString = retString + " " + hostName + " " + productName + ": ";
            }
            retString = retString + dataFormat.getString("hostNameSeparator");
            // Field order follows msg.names(), which is not guaranteed to be insertion order. An
            // empty msg makes names() return null, the loop throws, and formatMessage returns
            // null.
            for (int i = 0; i < msg.names().length(); i++) {
                String key = msg.names().getString(i);
                // keyValueSeparator and valueSuffix are read with get, so non-string values are
                // accepted and turned into text by concatenation.
                retString = retString + dataFormat.getString("keyPrefix") + key + dataFormat.get("keyValueSeparator") + msg.get(key).toString() + dataFormat.get("valueSuffix");
            }
            // Every message ends with this newline, and the TCP path's println adds a line
            // separator after it.
            retString += "\n";
            return retString;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessage", e);
        }
        return null;
    }
}
