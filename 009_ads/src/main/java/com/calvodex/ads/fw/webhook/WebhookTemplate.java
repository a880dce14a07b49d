/*
 * Holds one webhook definition and sends it as an HTTP request. An instance is filled either from
 * a JSON object or by loading the ADSWebhookTemplates row for an id together with its
 * ADSWebhookParams and ADSWebhookHeaders rows. Both paths leave params and headers as arrays of
 * objects with NAME and VALUE keys. setRow copies the scalar fields into a persistence row, and
 * serializeToJson emits the keys the JSON constructor reads. executeWebhookTemplate encodes the
 * params into a query string or form body, calls the URL and reports the outcome in a map;
 * failures anywhere are logged rather than thrown.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebhookTemplate {

    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private Long id;
    private String name;
    private String description;
    private String url;
    private int status;
    private Long userId;
    private Long createdOn;
    private Long lastModified;
    private String method;
    private int messageType;
    private String messageBody;
    private JSONArray params;
    private JSONArray headers;

    /**
     * Reads fields in declaration order, and ID, STATUS, USER_ID, CREATED_ON, LAST_MODIFIED,
     * MESSAGE_TYPE, PARAMS and HEADERS are required. The first missing or mistyped one throws
     * JSONException, which is only logged, so it and every later field keep their defaults of null
     * or 0. Absent text keys become null, not empty strings.
     */
    public WebhookTemplate(JSONObject webhookDetails) {
        try{
            this.id = webhookDetails.getLong("ID");
            this.name = webhookDetails.optString("NAME", null);
            this.description = webhookDetails.optString("DESCRIPTION", null);
            this.url = webhookDetails.optString("URL", null);
            this.status = webhookDetails.getInt("STATUS");
            this.userId = webhookDetails.getLong("USER_ID");
            this.createdOn = webhookDetails.getLong("CREATED_ON");
            this.lastModified = webhookDetails.getLong("LAST_MODIFIED");
            this.method = webhookDetails.optString("METHOD", null);
            this.messageType = webhookDetails.getInt("MESSAGE_TYPE");
            this.messageBody = webhookDetails.optString("MESSAGE_BODY", null);
            this.params = webhookDetails.getJSONArray("PARAMS");
            this.headers = webhookDetails.getJSONArray("HEADERS");
        } catch (JSONException ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * The id is set before the query, so it survives a failed load. If no template row is found,
     * reading it throws and the exception is logged, leaving the other fields null or 0.
     */
    public WebhookTemplate(Long webhookId) {
        try {
            this.id = webhookId;

            JSONObject webhookDetails = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
            query.addSelectColumn(Column.getColumn("ADSWebhookTemplates", "*"));
            query.addSelectColumn(Column.getColumn("ADSWebhookParams", "*"));
            query.addSelectColumn(Column.getColumn("ADSWebhookHeaders", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);

            Row row = dataObj.getRow("ADSWebhookTemplates");
            this.name = (String) row.get("NAME");
            this.description = (String) row.get("DESCRIPTION");
            this.url = (String) row.get("URL");
            // Unboxing casts: a null STATUS here or MESSAGE_TYPE below throws and stops the load,
            // leaving params and headers null.
            this.status = (Integer) row.get("STATUS");
            this.userId = (Long) row.get("USER_ID");
            this.createdOn = (Long) row.get("CREATED_ON");
            this.lastModified = (Long) row.get("LAST_MODIFIED");
            this.method = (String) row.get("METHOD");
            this.messageType = (Integer) row.get("MESSAGE_TYPE");
            this.messageBody = (String) row.get("MESSAGE_BODY");

            // Child columns are renamed to NAME and VALUE so the array has the same shape as one
            // given to the JSON constructor, which is what executeWebhookTemplate reads; a
            // template without params gets an empty array.
            Iterator it = dataObj.getRows("ADSWebhookParams");

            this.params= new JSONArray();
            while (it.hasNext()) {
                JSONObject obj = new JSONObject();
                row = (Row) it.next();
                obj.put("PARAM_ID", (Long) row.get("PARAM_ID"));
                obj.put("NAME", (String) row.get("PARAM_NAME"));
                obj.put("VALUE", (String) row.get("PARAM_VALUE"));
                this.params.put(obj);
            }

            it = dataObj.getRows("ADSWebhookHeaders");

            this.headers = new JSONArray();
            while (it.hasNext()) {
                JSONObject obj = new JSONObject();
                row = (Row) it.next();
                obj.put("HEADER_ID", (Long) row.get("HEADER_ID"));
                obj.put("NAME", (String) row.get("HEADER_NAME"));
                obj.put("VALUE", (String) row.get("HEADER_VALUE"));
                this.headers.put(obj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Writes only the scalar columns; the id, params and headers are left alone, so callers store
     * child rows separately.
     */
    public void setRow(Row row) {
        try{
            row.set("NAME", this.name);     
            row.set("DESCRIPTION", this.description);
            row.set("URL", this.url);
            row.set("STATUS", this.status);
            row.set("USER_ID", this.userId);
            row.set("CREATED_ON", this.createdOn);
            row.set("LAST_MODIFIED", this.lastModified);
            row.set("METHOD", this.method);
            row.set("MESSAGE_TYPE", this.messageType);
            row.set("MESSAGE_BODY", this.messageBody);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    /**
     * Mirrors the keys the JSON constructor reads; with org.json a null value removes its key, so
     * fields left null are absent from the output rather than present as null.
     */
    public JSONObject serializeToJson() {
        JSONObject webhookTemplate = new JSONObject();
        try{
            webhookTemplate.put("ID", this.id);
            webhookTemplate.put("NAME", this.name);     
            webhookTemplate.put("DESCRIPTION", this.description);
            webhookTemplate.put("URL", this.url);
            webhookTemplate.put("STATUS", this.status);
            webhookTemplate.put("USER_ID", this.userId);
            webhookTemplate.put("CREATED_ON", this.createdOn);
            webhookTemplate.put("LAST_MODIFIED", this.lastModified);
            webhookTemplate.put("METHOD", this.method);
            webhookTemplate.put("MESSAGE_TYPE", this.messageType);
            webhookTemplate.put("MESSAGE_BODY", this.messageBody);
            webhookTemplate.put("PARAMS", this.params);
            webhookTemplate.put("HEADERS", this.headers);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return webhookTemplate;
    }

    /**
     * The map holds isSuccess (true for an HTTP status below 400), showResponse, and response when
     * the body was read. Any exception ends with isSuccess false. Examples are a param missing
     * NAME or VALUE, which makes URLEncoder.encode throw, or a response without a content type.
     */
    public HashMap executeWebhookTemplate(){
        HashMap result = new HashMap();
        BufferedReader rd = null;
        try{
            StringBuilder modifiedUrl = new StringBuilder();
            modifiedUrl.append(this.url);

            StringBuilder paramStr = new StringBuilder();
            // Pairs are joined with '&'; NAME "a b" with VALUE "x&y" becomes a+b=x%26y, using the
            // platform default charset of the one-argument encode.
            for(int i=0; i < this.params.length(); i++) {
                if(i > 0){
                    paramStr.append("&");
                }
                JSONObject param = (JSONObject) this.params.get(i);
                paramStr.append(URLEncoder.encode(param.optString("NAME", null)) + "=" + URLEncoder.encode(param.optString("VALUE", null)));
            }
            // For GET the pairs go into the query string only when the URL has no '?' yet; a URL
            // that already has one is sent unchanged without them. Methods other than GET and POST
            // send no params at all.
            if (this.method.equalsIgnoreCase("GET") && this.params.length() > 0  && modifiedUrl.indexOf("?") == -1) {
                modifiedUrl.append("?").append(paramStr.toString());
            }

            HttpURLConnection connection = ADSURLConnection.openADSURLConnection(modifiedUrl.toString(), 75000, this.method);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // For POST the same encoded string becomes the body, and Content-Length is its UTF-8
            // byte count.
            if(this.method.equalsIgnoreCase("POST")) {
                byte[] paramBytes = paramStr.toString().getBytes("UTF-8");
                connection.setRequestProperty("Content-Length", String.valueOf(paramBytes.length));
                connection.getOutputStream().write(paramBytes);
            }
            int status = connection.getResponseCode();
            String contentType = connection.getContentType().toLowerCase();
            int contentLength = connection.getContentLength();

            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them.
            if(status < HttpURLConnection.HTTP_BAD_REQUEST) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result.put("isSuccess", true);
            } else {
                rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                result.put("isSuccess", false);
            }

            boolean showResponse = false;
            // Types are matched as substrings so suffixes such as a charset still match; for any
            // other type the body is not read and the map has no response key.
            if(contentType.contains("application/json") || contentType.contains("text/html") || contentType.contains("text/plain") || contentType.contains("text/xml")){
                showResponse = true;
            }
            result.put("showResponse", showResponse);

            LOGGER.log(Level.FINE, "HTTP request error code :: "+status);

            if(showResponse) {
                String line = "";
                StringBuilder response = new StringBuilder();
                // Each line is followed by the system line separator, so non-empty text always
                // ends with one.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append(System.lineSeparator());
                }
                result.put("response", response.toString());
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO, "", e);
            result.put("isSuccess", false);
        } finally {
            // Closing runs whether or not the call succeeded; a close failure is only logged and
            // does not change the result.
            try {
                if(rd != null) {
                    rd.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "", ex);
            }
        }

        return result;
    }


    public Long getId() {
        return id;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Returns the live array, so changes made through it affect the next executeWebhookTemplate
     * call.
     */
    public JSONArray getParams() {
        return this.params;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(JSONArray params) {
        this.params = params;
    }
}
