/*
 * Holds one webhook definition (target URL, HTTP method, message fields, and arrays of name/value
 * params and headers) and sends it as an HTTP request. A template is built either from a JSON
 * object with upper-case keys or by loading a stored row with its param and header rows by id.
 * serializeToJson writes the same keys the JSON constructor reads, so the two form a round trip.
 * setRow copies the scalar fields onto a persistence row. executeWebhookTemplate reads url,
 * method, params and headers and returns a map describing the outcome.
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

public class WebhookTemplate
{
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
    /**
     * Each element is an object with NAME and VALUE, plus PARAM_ID when loaded from the database;
     * headers below use the same shape with HEADER_ID.
     */
    private JSONArray params;
    private JSONArray headers;
    
    public WebhookTemplate(JSONObject webhookDetails)
    {
        // Reads use getLong, getInt and getJSONArray for ID, STATUS, USER_ID, CREATED_ON,
        // LAST_MODIFIED, MESSAGE_TYPE, PARAMS and HEADERS, so a missing key throws. The exception
        // is only logged, and every field after the failing key keeps its Java default.
        try
        {                    

            id = webhookDetails.getLong("ID");
            name = webhookDetails.optString("NAME", null);
            description = webhookDetails.optString("DESCRIPTION", null);
            url = webhookDetails.optString("URL", null);
            status = webhookDetails.getInt("STATUS");
            userId = webhookDetails.getLong("USER_ID");
            createdOn = webhookDetails.getLong("CREATED_ON");
            lastModified = webhookDetails.getLong("LAST_MODIFIED");
            method = webhookDetails.optString("METHOD", null);
            messageType = webhookDetails.getInt("MESSAGE_TYPE");
            messageBody = webhookDetails.optString("MESSAGE_BODY", null);
            params = webhookDetails.getJSONArray("PARAMS");
            headers = webhookDetails.getJSONArray("HEADERS");
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * Loads the template and its params and headers in one query joined on WEBHOOK_ID. Any
     * failure, including no matching row, is logged and leaves the fields not yet assigned at
     * their defaults.
     */
    public WebhookTemplate(Long webhookId)
    {
        try
        {
            this.id = webhookId;
            JSONObject webhookDetails = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[]
            {
                "WEBHOOK_ID"
            }, new String[]
            {
                "WEBHOOK_ID"
            }, 1));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[]
            {
                "WEBHOOK_ID"
            }, new String[]
            {
                "WEBHOOK_ID"
            }, 1));
            query.addSelectColumn(Column.getColumn("ADSWebhookTemplates", "*"));
            query.addSelectColumn(Column.getColumn("ADSWebhookParams", "*"));
            query.addSelectColumn(Column.getColumn("ADSWebhookHeaders", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // The template is read from a single row, taken as the first row of
            // ADSWebhookTemplates in the result.
            Row row = dataObj.getRow("ADSWebhookTemplates");
            name = (String)row.get("NAME");
            description = (String)row.get("DESCRIPTION");
            url = (String)row.get("URL");
            status = (int)row.get("STATUS");
            userId = (Long)row.get("USER_ID");
            createdOn = (Long)row.get("CREATED_ON");
            lastModified = (Long)row.get("LAST_MODIFIED");
            method = (String)row.get("METHOD");
            messageType = (int)row.get("MESSAGE_TYPE");
            messageBody = (String)row.get("MESSAGE_BODY");
            
            // PARAM_NAME and PARAM_VALUE are renamed to NAME and VALUE so loaded params have the
            // same shape that executeWebhookTemplate and the JSON constructor expect.
            Iterator it = dataObj.getRows("ADSWebhookParams");
            params = new JSONArray();
            while(it.hasNext())
            {
                JSONObject obj = new JSONObject();
                row = (Row)it.next();
                obj.put("PARAM_ID", (Long)row.get("PARAM_ID"));
                obj.put("NAME", (String)row.get("PARAM_NAME"));
                obj.put("VALUE", (String)row.get("PARAM_VALUE"));
                params.put(obj);               
            }
            
            it = dataObj.getRows("ADSWebhookHeaders");
            headers = new JSONArray();
            while(it.hasNext())
            {
                JSONObject obj = new JSONObject();
                row = (Row)it.next();
                obj.put("HEADER_ID", (Long)row.get("HEADER_ID"));
                obj.put("NAME", (String)row.get("HEADER_NAME"));
                obj.put("VALUE", (String)row.get("HEADER_VALUE"));
                headers.put(obj);               
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * Only the scalar columns are written. id, params and headers are left for the caller to
     * store, and failures are logged, not thrown.
     */
    public void setRow(Row row)
    {
        try
        {
            row.set("NAME", name);
            row.set("DESCRIPTION", description);
            row.set("URL", url);
            row.set("STATUS", status);
            row.set("USER_ID", userId);
            row.set("CREATED_ON", createdOn);
            row.set("LAST_MODIFIED", lastModified);
            row.set("METHOD", method);
            row.set("MESSAGE_TYPE", messageType);
            row.set("MESSAGE_BODY", messageBody);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * With org.json, putting a null value removes the key, so null fields are left out of the
     * result rather than stored as JSON null.
     */
    public JSONObject serializeToJson()
    {
        JSONObject webhookTemplate = new JSONObject();
        try
        {
            webhookTemplate.put("ID", id);
            webhookTemplate.put("NAME", name);
            webhookTemplate.put("DESCRIPTION", description);
            webhookTemplate.put("URL", url);
            webhookTemplate.put("STATUS", status);
            webhookTemplate.put("USER_ID", userId);
            webhookTemplate.put("CREATED_ON", createdOn);
            webhookTemplate.put("LAST_MODIFIED", lastModified);
            webhookTemplate.put("METHOD", method);
            webhookTemplate.put("MESSAGE_TYPE", messageType);
            webhookTemplate.put("MESSAGE_BODY", messageBody);
            webhookTemplate.put("PARAMS", params);
            webhookTemplate.put("HEADERS", headers);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "", ex);
        }
        return webhookTemplate;
    }
    
    /**
     * Returns a map with isSuccess (true for status below 400), showResponse, and response when
     * the body was read. If an exception is thrown, isSuccess is set to false and showResponse may
     * be missing.
     */
    public HashMap executeWebhookTemplate()
    {
        HttpURLConnection connection = null;
    	BufferedReader rd = null;
        HashMap result = new HashMap();

    	try
        {
            StringBuilder modifiedUrl = new StringBuilder(this.url);
            StringBuilder paramStr = new StringBuilder();    
            String contentTypeHeader = null;
            boolean isContentTypeJSON = false;
            JSONObject finalJsonParams = new JSONObject();
            // If several headers are named Content-Type, ignoring case, the last one wins.
            for (int i=0; i<this.headers.length(); i++)
            {
                JSONObject header = (JSONObject) this.headers.get(i);
                String headerName = header.optString("NAME",null);
                String headerValue = header.optString("VALUE",null);
    
                if (headerName!=null && headerName.equalsIgnoreCase("Content-Type"))
                {
                    contentTypeHeader = headerValue;
                }
            }
            
            // The match is exact apart from case, so "application/json; charset=utf-8" is not
            // treated as JSON and params go out form-encoded.
            isContentTypeJSON = "application/json".equalsIgnoreCase(contentTypeHeader);
            
            
    		// With a JSON content type, params fill finalJsonParams. For GET, or for any non-JSON
    		// type, they are also URL-encoded into paramStr. Example: params a=1 and b="x y" give
    		// a=1&b=x+y.
    		for (int i=0; i<this.params.length(); i++)
            {
                JSONObject param = (JSONObject) this.params.get(i);
                String paramName = param.optString("NAME",null);
                String paramValue = param.optString("VALUE",null);
    
                if (isContentTypeJSON)
                {
                     finalJsonParams.put(paramName, paramValue);
                }
                if (!isContentTypeJSON || this.method.equalsIgnoreCase("GET"))
                {
                    // The separator depends on the loop index, not on whether paramStr is already
                    // non-empty.
                    if (i>0)
                    {
                        paramStr.append("&");
                    }
                    
                    paramStr.append(URLEncoder.encode(paramName, "UTF-8")).append("=").append(URLEncoder.encode(paramValue,"UTF-8"));
                }
            }
            
            if (this.method.equalsIgnoreCase("GET") && paramStr.length() > 0)
            {
                modifiedUrl.append(modifiedUrl.indexOf("?") == -1 ? "?" : "&");
                modifiedUrl.append(paramStr.toString());
            }
            
            connection   = ADSURLConnection.openADSURLConnection(modifiedUrl.toString(),75000,this.method);
            // Every configured header is sent as given, including Content-Type.
            for (int i=0; i<this.headers.length(); i++)
            {
                JSONObject header = (JSONObject) this.headers.get(i);
                String headerName = header.optString("NAME",null);
                String headerValue = header.optString("VALUE",null);
                connection.setRequestProperty(headerName, headerValue);
            }
            
            // The form-encoded default is added only when no Content-Type header was configured at
            // all.
            if (contentTypeHeader == null)
            {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
                                    
            //Check if it's POST method. Then we need to send the parameters as byte form.
            if (this.method.equalsIgnoreCase("POST"))
            {
            	byte[] paramBytes; 
                
                if (isContentTypeJSON)
                {
                	paramBytes = finalJsonParams.toString().getBytes("UTF-8");
                }
                else
                {
                	paramBytes = paramStr.toString().getBytes("UTF-8");

                }
                
                // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII
                // values are measured correctly.
                connection.setRequestProperty("Content-Length", String.valueOf(paramBytes.length));
                connection.getOutputStream().write(paramBytes);
            }
                
            // getResponseCode sends the request if it has not been sent yet, so this call waits
            // for the response.
            int status = connection.getResponseCode();

            String contentType = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase();
            int contentLength = connection.getContentLength();
            
            // Statuses from 400 up have their body on the error stream, not the input stream, so
            // the reader is chosen by status.
            if (status < HttpURLConnection.HTTP_BAD_REQUEST)
            {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result.put("isSuccess", true);
            }
            else
            {
                rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                result.put("isSuccess", false);
            }

            boolean showResponse = false;

            // Substring matching lets parameters such as charset pass, for example "text/plain;
            // charset=utf-8". Other types leave the body unread.
            if (contentType.contains("application/json") || contentType.contains("text/html") || contentType.contains("text/plain") || contentType.contains("text/xml"))
            {
                showResponse = true;
            }

            result.put("showResponse", showResponse);
    		LOGGER.log(Level.FINE, "HTTP request error code :: "+status);

		    if (showResponse)
            {
                String line = "";
        		StringBuilder response = new StringBuilder();
        		// Every line, including the last, is followed by the platform line separator, so
        		// the original line endings are not kept.
        		while ((line = rd.readLine()) != null)
        		{
        		  response.append(line);
        		  response.append(System.lineSeparator());
        		}
            	result.put("response", response.toString());
            }        
		}
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "", e);
            result.put("isSuccess", false);
        }
        finally
        {
            // Only the reader is closed here. A close failure is logged and does not change the
            // returned map.
            if (rd != null) try
            {
                 rd.close();
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.INFO, "", ex);
            }
        }
        
        return result;
    }
    
    public Long getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are seen by later calls to
     * executeWebhookTemplate and serializeToJson.
     */
    public JSONArray getParams()
    {
        return params;
    }

    public JSONArray getHeaders()
    {
        return headers;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setParams(JSONArray params)
    {
        this.params = params;
    }

    /**
     * Replaces the headers array, even though the parameter is named params.
     */
    public void setHeaders(JSONArray params)
    {
        this.headers=params;
    }
}
