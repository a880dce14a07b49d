/*
 * Sends a log record, given as a map, to an HTTP endpoint as text shaped like a one-element JSON
 * array that holds an event string and a Time string. Each map-taking sendMessage first builds the
 * text with formatMessage, then posts it through sendMessage(String, HashMap), which reads the URL
 * from the HOST config entry. Formatting wraps the map in a JSONObject and flattens it with
 * convertJsonObject into key:value lines. The result is embedded as one quoted string. Timestamps
 * use the time zone held by the shared LogForwardHandler instance when one is set, otherwise the
 * JVM default.
 */
package com.adventnet.sym.adsm.common.webclient.admin.logforward.impl;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerbiForwarder implements LogForwardInterface {
    
    private static Logger logger  = Logger.getLogger("ADSLogger");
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
     * Returns false when any exception occurs, and logs it at FINE. That covers an empty or
     * missing HOST, a malformed URL, a null sendData from a failed format, and connection errors.
     * Any HTTP status that is read back, including an error status, still yields true.
     */
    public boolean sendMessage(String sendData, HashMap config) {
        String powerbiURL = "";
        boolean successResponse = true;
        try{
            String result = "";
            powerbiURL = (String) config.get("HOST");
            if(powerbiURL.equals("")){
                throw new Exception("INVALID_POWERBI_CONFIG");
            }
            URL url = new URL(powerbiURL);
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("Content-Type", "application/json");

            byte[] out = sendData.getBytes(StandardCharsets.UTF_8);

            OutputStream stream = http.getOutputStream();
            stream.write(out);

            // getResponseCode completes the request and reads the reply; the status line is only
            // printed, not checked.
            System.out.println(http.getResponseCode() + " " + http.getResponseMessage());
            http.disconnect();
            
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.FINE, "PowerbiForwarder.sendMessage", e);
            successResponse = false;
            
        }
        
        return successResponse;
    }

    @Override
    public String formatMessage(HashMap msg, HashMap config) {
        try {
            
            JSONObject sendData = new JSONObject();
            sendData.put("event", makeJSONMessage(msg));
            Date date = new Date();
            // The offset suffix follows the zone set below, so it matches the formatted time
            // ('Z' only when the zone is UTC).
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            
            if(LogForwardHandler.getInstance().getTimeZone()!=null){
                formatter.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            
            String strDate = formatter.format(date);
            
            sendData.put("Time", strDate); 
            String datastart = "[{";
            String seperator = ",";
            String dataend = "}]";
            String data = "";
            
            data += datastart;
            // For a map {user=bob} this builds [{"event" :"user:bob ,\n ","Time" :"<formatted
            // time>"}], with real newlines, before the escaping step below. Quotes inside values
            // are stripped by convertJsonObject, so they cannot close the surrounding quoted
            // string.
            data +="\"event\""+" :"+"\""+(convertJsonObject(sendData.getJSONObject("event")))+"\""+seperator ;
            data +="\"Time\""+" :"+"\""+(sendData.optString("Time",null))+"\"";
            data += dataend;
            
            //Double every backslash in the payload and escape CR/LF
            data = EscapeUtil.escapeNewLineChars(data.replaceAll("\\\\", "\\\\\\\\"));
            
            return data;
                    
        }catch(JSONException ex){
            ex.printStackTrace();
            Logger.getLogger(PowerbiForwarder.class.getName()).log(Level.SEVERE, "PowerbiForwarder.formatMessage", ex);
            return null;
        }
    }

    @Override
    public String formatMessage(HashMap msg, HashMap config, Long time) {
        try {
            
            JSONObject sendData = new JSONObject();
            sendData.put("event", makeJSONMessage(msg));
        
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            
            if(LogForwardHandler.getInstance().getTimeZone()!=null){
                formatter.setTimeZone(LogForwardHandler.getInstance().getTimeZone());
            }
            
            String formattedTime = formatter.format(time);
            
            sendData.put("Time", formattedTime);
            
            String datastart = "[{";
            String seperator = ",";
            String dataend = "}]";
            String data = "";
            
            data += datastart;
            data +="\"event\""+" :"+"\""+(convertJsonObject(sendData.getJSONObject("event")))+"\""+seperator ;
            data +="\"Time\""+" :"+"\""+(sendData.optString("Time",null))+"\"";
            data += dataend;
            
            //Double every backslash in the payload and escape CR/LF
            data = EscapeUtil.escapeNewLineChars(data.replaceAll("\\\\", "\\\\\\\\"));
            
            return data;
                    
        }catch(JSONException ex){
           
            Logger.getLogger(PowerbiForwarder.class.getName()).log(Level.SEVERE, "PowerbiForwarder.formatMessage", ex);
            return null;
        }
        
        
        
    }
    
    /**
     * Flattens an object into one "key:value ,\n " entry per key, in the key order the JSONObject
     * iterates. An empty object gives "". Arrays keep their brackets but lose every double quote,
     * so ["a","b"] becomes [a,b]. String values also lose their double quotes, and numbers and
     * booleans use their toString.
     */
    public static String convertJsonObject(JSONObject jsonObj){
        String data = "";
        
        for ( Object key : jsonObj.keySet() ) {
            String keyStr = (String)key;
            Object keyvalue = jsonObj.get(keyStr);
            
            if (keyvalue instanceof JSONArray) {
                String keyValue = keyvalue.toString();
                keyValue = keyValue.replaceAll("\"", "");
                data = data+keyStr+":"+keyValue+" ,\n ";
                
            }
            else if(!(keyvalue instanceof JSONObject)){
                if(keyvalue instanceof String){
                    String keyValue = (String)keyvalue;
                   
                    keyvalue = keyValue.replaceAll("\"", "");
                }
                data = data+keyStr+":"+keyvalue+" ,\n ";
                
            }
            // Only nested objects reach this branch, since the two branches above take arrays and
            // every other type. It recurses, so {a:{b:1}} gives "a:b:1 ,\n  ,\n ".
            if (keyvalue instanceof JSONObject) {
                String value = convertJsonObject((JSONObject)keyvalue);
                data = data+keyStr+":"+value+" ,\n ";
            }
        }
        
        return data;
    }
    /**
     * If the JSONObject constructor throws, the error is logged and an empty object is returned,
     * so formatting continues with an empty event.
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
