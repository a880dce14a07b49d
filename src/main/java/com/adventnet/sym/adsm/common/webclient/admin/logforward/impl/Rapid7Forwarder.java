/*
 * Sends a log record to a host and port over TCP or UDP as a JSON object with event and Time keys.
 * The map-taking sendMessage overloads format the record first, then hand the string to
 * sendMessage(String, HashMap), which reads HOST, PORT and protocol from the config. Timestamps
 * use the shared LogForwardHandler time zone when one is set. The current-time formatter writes a
 * space-separated date with no offset, while the given-time formatter writes an ISO-8601 style
 * date with an offset.
 */
package com.adventnet.sym.adsm.common.webclient.admin.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Rapid7Forwarder implements LogForwardInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public boolean sendMessage(HashMap msg, HashMap config) {
        String sendData = formatMessage(msg, config);
        return sendMessage(sendData, config);
    }
    
    @Override
    public boolean sendMessage(HashMap msg, HashMap config, Long time) {
        String sendData = formatMessage(msg,config,time);
        return  sendMessage(sendData, config);
    }
    /**
     * Returns false when an exception occurs; TCP connection or write errors are printed and also
     * return false.
     */
    public boolean sendMessage(String sendData, HashMap config) {
        String rapid7host = "";
        boolean successResponse = true;

        try {
            String result = "";
            rapid7host = (String) config.get("HOST");
            // PORT must be a decimal string. A missing or non-numeric value throws here, and "0"
            // is rejected below; both lead to a false return.
            int rapid7port = Integer.parseInt((String) config.get("PORT"));

            if (rapid7host.equals("") || rapid7port == 0) {
                throw new Exception("INVALID_RAPID7_CONFIG");
            }
            String protocol = (String) config.get("protocol");
            // The protocol is compared case-insensitively. A value other than tcp or udp sends
            // nothing and still returns true. A missing protocol throws, which gives false.
            if (protocol.equalsIgnoreCase("tcp")) {
                // Over TCP, each message opens its own connection and writes the UTF-8 bytes with
                // no added delimiter.
                byte Data[] = sendData.getBytes(StandardCharsets.UTF_8);

                DataOutputStream dout = null;
                try {
                    Socket socket1 = new Socket(rapid7host, rapid7port);
                    dout = new DataOutputStream(socket1.getOutputStream());
                    dout.write(Data);
                    dout.flush();
                    socket1.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    successResponse = false;
                } finally {
                    try {
                        dout.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (protocol.equalsIgnoreCase("udp")) {

                DatagramSocket udpSocket = new java.net.DatagramSocket();
                DatagramPacket packet = new DatagramPacket(new byte[0], 0);
                InetAddress ipAddress = InetAddress.getByName(rapid7host);
                byte[] senddata;
                // These bytes use getBytes() with the platform default charset, and the whole
                // message goes into a single datagram.
                senddata = sendData.getBytes();
                
                packet.setData(senddata);
                // The packet is created empty, so its length must be reset to the full array here,
                // or the datagram would carry no bytes. A message too large for one datagram makes
                // send throw, which returns false.
                packet.setLength(packet.getData().length);
                packet.setAddress(ipAddress);
                packet.setPort(rapid7port);
                
                udpSocket.send(packet);
                udpSocket.close();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Rapid7Forwarder.sendMessage", e);
            successResponse = false;
        }

        return successResponse;
    }

    @Override
    public String formatMessage(HashMap msg, HashMap config) {
        try {

            JSONObject sendData = new JSONObject();
            String dateFormatPattern = "yyyy-MM-dd HH:mm:ss.SSS";
            SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern);
            if(LogForwardHandler.getInstance().getTimeZone()!=null){
                sdfDate.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            Date date = new Date();
            String time = sdfDate.format(date);
            sendData.put("event", makeJSONMessage(msg));
            sendData.put("Time", time);
            return sendData.toString();

        } catch (JSONException ex) {
            Logger.getLogger(Rapid7Forwarder.class.getName()).log(Level.SEVERE, "Rapid7Forwarder.formatMessage", ex);
            return null;
        }
    }
    
    //Format message with the given time
    @Override
    public String formatMessage(HashMap msg, HashMap config, Long time) {
        try {

            JSONObject sendData = new JSONObject();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            if(LogForwardHandler.getInstance().getTimeZone()!=null){
                formatter.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            String formattedTime = formatter.format(time);
            sendData.put("event", makeJSONMessage(msg));
            sendData.put("Time", formattedTime);
            return sendData.toString();

        } catch (JSONException ex) {
            Logger.getLogger(Rapid7Forwarder.class.getName()).log(Level.SEVERE, "Rapid7Forwarder.formatMessage", ex);
            return null;
        }
    }

    /**
     * If the JSONObject constructor throws, the error is logged and an empty object is returned,
     * so the record is still sent with an empty event.
     */
    private JSONObject makeJSONMessage(HashMap<String, String> map) {
        JSONObject retVal = new JSONObject();
        try {
            retVal = new JSONObject(map);
        } catch (Exception e) {
            Logger.getLogger(Rapid7Forwarder.class.getName()).log(Level.SEVERE, "Rapid7Forwarder.formatMessage", e);
        }
        return retVal;
    }

}
