/*
 * Sends one HTTP request for a configured webhook and packs the outcome into a JSON object.
 * getResponse merges the URL's inline query with the stored parameters and opens a connection. It
 * then applies the stored headers plus defaults for User-Agent, Content-Type and Accept, writes an
 * optional UTF-8 body, and reads either the success stream or the error stream. The header and
 * parameter arrays it takes are lists of single-key objects, the shape built by
 * CustomActionUtil.getHeaderDetails and getParamsDetails. Failures are reported inside the
 * returned object rather than propagated.
 */
package com.adventnet.sym.adsm.common.server.admin.customactions;

import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomActionTrigger extends Thread {

    private static Logger logger = Logger.getLogger(CustomActionTrigger.class.getName());
    private ArrayList<Webhook> webhooks;
    private Long loginId;
    private AdventNetResourceBundle rb;

    String domainName = "";
    ArrayList<String> objectOUList;
    Long actionId = null;
    ArrayList<Long> auditObjectIdList = null;
    Integer objectId = 0;
    Hashtable nameVsDetails = null;

    /**
     * Both timeouts are passed to the connection in milliseconds, so 100000 is 100 seconds each
     * for connecting and for reading.
     */
    private static int connectionTimeout=100000;
    private static int readTimeout=100000;


    public void setActionId(Long actionId)
    {
        this.actionId = actionId;
    }

    public CustomActionTrigger(ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName, AdventNetResourceBundle rb,ArrayList objectOUList)
    {
    }

    @Override
    public void run()
    {

    }

	/**
	 * Returns STATUS_CODE, RESPONSE_MSG and MESSAGE. MESSAGE is "SUCCESS" whenever a status line
	 * was read, even for 4xx or 5xx codes, so callers must check STATUS_CODE to judge the outcome.
	 */
	protected JSONObject getResponse(String urlString,JSONArray headers,JSONArray parameters,String method, String messageType, String message) throws Exception {
		HttpURLConnection urlConnection = null;
        JSONObject resp = new JSONObject();

		try {
            URIBuilder uriBuilder = null;
            URL url = null;
            // split an inline query string into individual parameters
            if(urlString.indexOf('?') != -1) {
                String baseUrl = urlString.substring(0, urlString.indexOf('?'));
                uriBuilder = new URIBuilder(baseUrl);
                String queryString = urlString.substring(urlString.indexOf('?') + 1);
                String[] pairs = queryString.split("&");
		        for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    if (idx == -1){
                        throw new Exception("INVALID_URL");
                    }
                    // Values pass through URIBuilder, which encodes them when the URI is built.
                    uriBuilder.addParameter(pair.substring(0, idx), pair.substring(idx + 1));
                }
            } else {
                uriBuilder = new URIBuilder(urlString);
            }
            // Stored parameters are appended after the inline ones, so a name present in both is
            // sent twice. Each entry's value is cast to String, so a non-string JSON value ends in
            // the catch below.
            for(int i=0;i<parameters.length();i++) {
                JSONObject param = parameters.getJSONObject(i);
                Iterator iterator = param.keys();
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    String value = (String)param.get(key);
                    uriBuilder.addParameter(key, value);
                }
            }
            try {
                // Building the URI and converting it to a URL can both fail for a malformed base.
                // Either failure is reported as INVALID_URL, and the original message goes to the
                // log.
                url = uriBuilder.build().toURL();
            } catch (Exception e) {
                logger.log(Level.INFO, "Invalid url : {0} , Exception : {1}", new Object[]{urlString, e.getMessage()});
                throw new Exception("INVALID_URL");
            }
            logger.log(Level.INFO,"final url: "+url);
            //init connection
            if (!"https".equals(url.getProtocol())) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }
            // These flags are matched case-insensitively against the caller's header names, so a
            // caller-supplied value is never paired with a default for the same header.
            Boolean userAgentHeaderFound = false;
            Boolean contentTypeHeaderFound = false;
            Boolean acceptHeaderFound = false;
            for(int i=0;i<headers.length();i++) {
                JSONObject header = headers.getJSONObject(i);
                Iterator iterator = header.keys();
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    String value = (String)header.get(key);
                    urlConnection.addRequestProperty(key, value);
                    if(key.equalsIgnoreCase("User-Agent")){
                        userAgentHeaderFound = true;
                    }
                    if(key.equalsIgnoreCase("Content-Type")){
                        contentTypeHeaderFound = true;
                    }
                    if(key.equalsIgnoreCase("Accept")){
                        acceptHeaderFound = true;
                    }
                }
            }
            if(!userAgentHeaderFound) {
                // A fixed product name is sent as the User-Agent when the stored headers do not
                // supply one.
                urlConnection.addRequestProperty("User-Agent", "ADManager Plus");
            }
            // A body is prepared only for POST or PUT with a message type other than NONE. Output
            // must be enabled before connect, or writing the body would fail.
            if(((method.equalsIgnoreCase("POST")) || (method.equalsIgnoreCase("PUT"))) && (!messageType.equals("NONE"))) {
                urlConnection.setDoOutput(true);
                if (messageType.equals("JSON")) {
                    if(!contentTypeHeaderFound){
                        urlConnection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    }
                    if(!acceptHeaderFound){
                        urlConnection.addRequestProperty("Accept", "application/json"); 
                    }
                }
                if (messageType.equals("XML")) {
                    if(!contentTypeHeaderFound){
                        urlConnection.addRequestProperty("Content-Type", "application/xml");
                    }
                    if(!acceptHeaderFound){
                        urlConnection.addRequestProperty("Accept", "application/xml"); 
                    }
                }

                // The fixed length is the UTF-8 byte count, which matches the bytes written below
                // because both use the same charset. An empty message gives a length of 0, and
                // nothing is written.
                byte[] bodyBytes = message.getBytes(StandardCharsets.UTF_8);
                int length = bodyBytes.length;
                if (length != -1) {
                    urlConnection.setFixedLengthStreamingMode(length);
                }
            }
            urlConnection.setRequestMethod(method);
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            // This later call overrides the one above, so redirects are not followed and a 3xx
            // code is returned as it is.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoInput(true);
            urlConnection.setIfModifiedSince(0);
            urlConnection.setDefaultUseCaches(true);    
            urlConnection.connect();

            // The body is written after connect() and before getResponseCode(), because asking for
            // the code completes the request.
            if(!messageType.equals("NONE") && !message.equals("")){
                OutputStream os = urlConnection.getOutputStream();
                os.write(message.getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();
            }

            String responseString = "";
            int responseCode = urlConnection.getResponseCode();
            // Only 200 and 201 are read from the input stream. For other codes the input stream
            // would throw, so the error stream is used instead.
            if((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_CREATED)) {       
                // A DELETE answered with 204 has no body, so a fixed "SUCCESS" text stands in as
                // the response.
                if ("DELETE".equalsIgnoreCase(method) && (responseCode == HttpURLConnection.HTTP_NO_CONTENT)) {
                    responseString = "SUCCESS";
                }
                else{
                    InputStream is =urlConnection.getErrorStream();

                    if(is!=null){

                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));

                        String eachLine = null;
                        // Lines are joined with no separator, so a multi-line error body becomes
                        // one line. The reader uses the platform default charset.
                        while ((eachLine = br.readLine()) != null) {
                            sb.append(eachLine);
                        }

                        responseString = sb.toString();
                        br.close();
                        is.close();
                    }
                    else{
                        // With no error body, the HTTP reason phrase is used, or a localized
                        // fallback text if there is none.
                        responseString = ((urlConnection.getResponseMessage() != null)? urlConnection.getResponseMessage() : rb.getString("admp.webhook.audit.unable_to_process"));
                    }
                }
            }
            else {
                InputStream is =urlConnection.getInputStream();

                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String eachLine = null;
                while ((eachLine = br.readLine()) != null) {
                    sb.append(eachLine);
                }

                responseString = sb.toString();
                br.close();
                is.close();
            }
            resp.put("STATUS_CODE",responseCode);
            resp.put("RESPONSE_MSG",responseString);
            resp.put("MESSAGE","SUCCESS");
            return resp;
		}
        catch(Exception ex) {
            ex.printStackTrace();
            try{
                resp.put("MESSAGE", "FAILURE : "+ex.toString());
                resp.put("STATUS_CODE",urlConnection.getResponseCode());
                return resp;
            }
            catch(Exception ex2){
                resp.put("STATUS_CODE",500);
                return resp;
            }
        }
	}	
}
