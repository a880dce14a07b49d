/*
 * Turns collected application responses into ticket records for a data source read. The
 * constructor loads the app's attribute mapping and feedback details from the app integration
 * file, merging COMMON_TASK with the named task, then processes all buckets at once. Each bucket
 * id names a cached list of response keys; processBucket reads them and removes them from the
 * cache, maps each successful result through processTicket, and processBuckets tags every record
 * with the ticket id, app config id and feedback details, keeping one array per bucket id. hasNext
 * and next then walk those arrays as one flat sequence. On an error response, later buckets'
 * directories are deleted and an exception carries a status key.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.applications.handler.ApplicationHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDataBaseReader extends DataSourceReader {

    JSONArray buckets;
    /**
     * Counts buckets already started; deleteUnprocessedBuckets relies on it to clean up only the
     * buckets after the current one.
     */
    int processedBucket = 0;
    /**
     * Iterator over the current batch of records; itrArray walks the batches in processedTickets.
     */
    Iterator itr = null;
    Iterator itrArray = null;
    JSONArray processedTickets;
    /**
     * Maps each output field name to the field name read from the source ticket.
     */
    Map<String,String> attributesMap;
    JSONObject feedbackDetails = null;
    Set<String> permittedHeaders;
    String appName = null;
    Long appConfigId = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    
    public TPDataBaseReader(JSONArray buckets, String taskName, Long appConfigId, Set<String> permittedHeaders) throws Exception {
        this.buckets = buckets;
        this.permittedHeaders = permittedHeaders;
        processedTickets = new JSONArray();
        attributesMap = new HashMap<>();
        this.appConfigId = appConfigId;
        String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
        this.appName = appName;
        // The task named by taskName must appear under the app's entry in this file, or
        // getJSONObject throws JSONException.
        JSONObject ticketDetails = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath()).optJSONObject(appName);
        JSONObject commonTask = ticketDetails.optJSONObject("COMMON_TASK");
        JSONObject currentTask = ticketDetails.getJSONObject(taskName);
        // Common attributes are loaded first. The task's own
        // attributes are added next and win on any key clash.
        if (commonTask != null && commonTask.has("ATTRIBUTES")) {
            JSONObject commonAttibs = commonTask.optJSONObject("ATTRIBUTES");
            for (String key : commonAttibs.keySet()) {
                attributesMap.put(key, commonAttibs.getString(key));
            }
        }
        JSONObject attributeMapping = currentTask.getJSONObject("ATTRIBUTES");
        for (String key:attributeMapping.keySet()) {
            attributesMap.put(key, attributeMapping.getString(key));
        }
        // Feedback details set on the task take precedence over the ones in COMMON_TASK.
        if (currentTask.has("FEEDBACK_DETAILS")) {
            feedbackDetails = currentTask.getJSONObject("FEEDBACK_DETAILS");
        } else if (commonTask != null && commonTask.has("FEEDBACK_DETAILS")) {
            feedbackDetails = commonTask.getJSONObject("FEEDBACK_DETAILS");
        }
        processBuckets();
    }        
    
    private void processBuckets() throws Exception{
        while( buckets != null && processedBucket < buckets.length()) {
            // The counter moves on before the bucket is read, so if processBucket throws, the
            // current bucket already counts as processed and is left out of
            // deleteUnprocessedBuckets.
            processedBucket++;                                                  
            JSONObject obj = buckets.getJSONObject(processedBucket-1);
            JSONArray bucketIds = obj.getJSONArray("BUCKET_IDS");
            String ticketId = obj.optString("TICKET_ID");
            JSONArray values;
            for(int i=0; i<bucketIds.length();i++) {
                values = processBucket(bucketIds.getString(i));
                // Empty results are not stored, so each batch in processedTickets holds at least
                // one record.
                if (!values.isEmpty()) {
                    for (int j = 0; j < values.length(); j++) {
                        JSONObject value = values.getJSONObject(j);
                        JSONObject appDetails = new JSONObject();
                        appDetails.put("TICKET_ID", ticketId);
                        appDetails.put("APP_CONFIG_ID", appConfigId);
                        if (feedbackDetails != null) {
                            appDetails.put("FEEDBACK_DETAILS", feedbackDetails);
                        }

                        value.put("APP_DETAILS", appDetails);
                    }
                    processedTickets.put(values);
                }
            }
        }
        // The iterator is set only after every bucket is done; until then hasNext returns false.
        itrArray = processedTickets.iterator();
    }
    
    @Override
    public boolean hasNext() {
        // Move to the next batch of tickets only when the current one is used up
        while( (itr == null || !itr.hasNext()) && itrArray != null && itrArray.hasNext() ) {
            // Example: with batches [a, b] and [c], once b is taken the loop moves to the second
            // batch and hasNext reports c.
            itr = ((JSONArray)itrArray.next()).iterator();
        }
        return itr != null && itr.hasNext();
    }

    public JSONArray processBucket(String bucketId) throws Exception{
        JSONArray values = new JSONArray();
        // The list of entry keys is removed from the cache at once, while each entry is removed
        // only after it is handled successfully.
        String bucketName = "apf-ds-"+bucketId;
        List dataList = APFCacheStorageUtil.getList(bucketName);
        APFCacheStorageUtil.remove(bucketName);
        for( Object data:dataList ) {
            JSONObject dataObject = new JSONObject(APFCacheStorageUtil.get(data.toString()));
            // A response counts as successful when CODE is 200 or IS_SUCCESS is true.
            if ((dataObject.has("CODE") && dataObject.optInt("CODE") == 200) || dataObject.optBoolean("IS_SUCCESS")) {
                // For this app, RESULT is an object whose requested_items each carry custom_fields
                // that are mapped; for other apps, RESULT is an array of ticket objects.
                if (appName.equals("FRESHSERVICE")) {
                    JSONObject result = dataObject.optJSONObject("RESULT");
                    if(!result.optJSONArray("requested_items").isEmpty()) {
                        JSONArray requestedItems = result.getJSONArray("requested_items");
                        for (int i = 0; i < requestedItems.length(); i++) {
                            JSONObject requestedItem = requestedItems.getJSONObject(i);
                            JSONObject customFields = requestedItem.getJSONObject("custom_fields");
                            JSONObject value = processTicket(customFields);
                            values.put(value);
                        }
                    }
                } else {
                    JSONArray results = dataObject.getJSONArray("RESULT");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        JSONObject value = processTicket(result);
                        values.put(value);
                    }
                }
            } else if (!dataObject.optBoolean("IS_SUCCESS")) {
                int errRespCode = dataObject.optInt("CODE");
                String errorMessage = ApplicationHandler.AppErrorStatus.getAppErrorStatus(errRespCode).getStatusKey();
                JSONObject errResponse = dataObject.optJSONObject("RESULT");
                String errCode = errResponse != null ? errResponse.optString("code") : null;
                // If RESULT carries a "code", the message is the prefixed key followed by that
                // code; otherwise it is the status key looked up from CODE, for example CODE 401
                // with no RESULT.
                errorMessage = errResponse != null ? (errResponse.optString("code", null) != null ? "appfw.application.freshservice.error.".concat(errCode) : errorMessage) : errorMessage;
                deleteUnprocessedBuckets();
                throw new Exception(errorMessage);
            }
            APFCacheStorageUtil.remove(data.toString());
        }
        return values;
    }
    
    public void deleteUnprocessedBuckets() {
        while (processedBucket < buckets.length()) {
            processedBucket++;
            JSONArray bucketIds = buckets.getJSONObject(processedBucket-1).getJSONArray("BUCKET_IDS");
            for (int i = 0; i < bucketIds.length(); i++) {
                String bucketName = "apf-ds-" + bucketIds.getString(i);
                // Bucket data sits in a directory named apf-ds-<id> under the apf folder of the
                // server.home path.
                String dirPath = System.getProperty("server.home") + File.separator + "apf"+File.separator + bucketName;
                FileUtil.deleteFile(dirPath);
            }
        }
    }
    
    /**
     * Copies each mapped source field that is present and not null under its output name; arrays
     * become strings through JSONUtil, and Booleans become "true" or "false". Example: mapping
     * UserPrincipalName to "upn" with ticket {"upn":"u1"} gives {"UserPrincipalName":"u1"}, plus
     * Members "u1" when Members is permitted and the ticket has no Members field.
     */
    public JSONObject processTicket(JSONObject ticket) throws Exception {
        JSONObject value = new JSONObject();
        for (String reference : attributesMap.keySet()) {
            if (ticket.has(attributesMap.get(reference))) {
                Object val = ticket.get(attributesMap.get(reference));
                if (val != null && val != JSONObject.NULL) {
                    if (val instanceof JSONArray) {
                        value.put(reference, JSONUtil.convertJSONArrayToString((JSONArray) val));
                    } else if (val instanceof Boolean) {
                        value.put(reference, String.valueOf(val));
                    } else {
                        value.put(reference, val);
                    }
                    // Fills Members from UserPrincipalName only when the caller permits that
                    // header and the source ticket lacks a Members field of its own.
                    if (reference.equalsIgnoreCase("UserPrincipalName") && !ticket.has("Members") && permittedHeaders.contains("Members")) {
                        value.put("Members", value.optString("UserPrincipalName"));
                    }
                }
            }
        }
        return value;
    }

    @Override
    public void close() {        
    } 

    @Override
    public JSONObject next() {
        // Relies on a prior hasNext call returning true; before that, itr may be null or still
        // point at a used-up batch.
        JSONObject obj = (JSONObject)itr.next();
        return obj;
    }

    @Override
    public Map<String, Object> nextAsMap() throws Exception {
        return null;
    }
}
