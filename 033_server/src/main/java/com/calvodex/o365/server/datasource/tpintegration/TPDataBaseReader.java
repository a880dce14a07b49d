/*
 * Turns the storage buckets filled by an app data collection into one flat stream of ticket JSON
 * objects. The constructor builds a map from output attribute names to ticket field names, using
 * the app-integration options file, and then reads every bucket at once. Each stored response is
 * deserialized, the custom fields of its requested items are mapped, and the bucket's local
 * directory is removed. Results are kept as one array per bucket, and hasNext and next walk these
 * arrays as a single sequence. An error response stops the work, removes the remaining buckets'
 * directories and throws.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.applications.ApplicationHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TPDataBaseReader extends DataSourceReader {

    JSONArray buckets;
    /**
     * Count of buckets already taken. processCollectedTickets raises it before reading a bucket,
     * so deleteUnprocessedBuckets only touches the buckets after the one being read.
     */
    int processedBucket=0;
    /**
     * itr walks the tickets of one bucket, and itrArray walks the per-bucket arrays.
     */
    Iterator itr=null;
    Iterator itrArray=null;
    JSONArray processedTickets;
    Map<String,String> attributesMap;
    private static Logger logger = Logger.getLogger("O365Logger");
    public TPDataBaseReader(JSONArray buckets, String taskName, Long appConfigId) throws Exception {
        this.buckets=buckets;
        this.processedTickets = new JSONArray();
        this.attributesMap = new HashMap<>();
        String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
        JSONObject ticketDetails = JSONUtil
                .loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath())
                .optJSONObject(appName);
        JSONObject commonTask = ticketDetails.optJSONObject("COMMON_TASK");
        // Common attributes are loaded first, so a key in the task's own ATTRIBUTES replaces the
        // common entry of the same name below.
        if(commonTask !=null && commonTask.has("ATTRIBUTES"))
        {
            JSONObject commonAttibs = commonTask.optJSONObject("ATTRIBUTES");
            for (Iterator<String> it = commonAttibs.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                attributesMap.put(key, commonAttibs.getString(key));
            }
        }
        // If the app's section has no entry for the task name, getJSONObject throws and
        // construction fails.
        JSONObject attributeMapping = ticketDetails.getJSONObject(taskName).getJSONObject("ATTRIBUTES");
        for (Iterator<String> it = attributeMapping.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            attributesMap.put(key, attributeMapping.getString(key));
        }
        processCollectedTickets();
    }

    private void processCollectedTickets() throws Exception {
        String bucketId;
        while(buckets!=null && processedBucket<buckets.length()){
            this.processedBucket++;
            bucketId=buckets.getString(processedBucket-1);
            JSONArray values = processBucket(bucketId);
            // Buckets that yield no tickets are not added, so every inner array that hasNext later
            // opens is non-empty.
            if(!values.isEmpty())
                processedTickets.put(values);
        }
        itrArray = processedTickets.iterator();
    }

    @Override
    public boolean hasNext() {
        // Move on to the next bucket's tickets only once the current ones are used up
        if((itr == null || !itr.hasNext()) && itrArray != null && itrArray.hasNext())
            itr = ((JSONArray)itrArray.next()).iterator();
        return itr != null && itr.hasNext();
    }

    /**
     * Reads one bucket whose name is the apf-ds- prefix plus the id; a bucket that does not exist
     * yields an empty array. A response with CODE 200 and IS_SUCCESS true adds one mapped ticket
     * per requested item, a response with IS_SUCCESS false throws, and any other response is
     * skipped.
     */
    public JSONArray processBucket(String bucketId) throws Exception {
        JSONArray values= new JSONArray();
        String bucketName = "apf-ds-" + bucketId;
        if(APFDataStorageUtil.isBucketExists(bucketName)) {
            List<InputStream> dataList = APFDataStorageUtil.getAllDataFromContainer(bucketName);
            // The bucket's local directory under server.home/apf is removed once the data list has
            // been fetched.
            String dirPath = System.getProperty("server.home") + File.separator + "apf" + File.separator + bucketName;
            FileUtil.deleteFile(dirPath);
            for (InputStream data : dataList) {
                // Each stored item is a serialized Java object whose string form is parsed as a
                // JSON response.
                JSONObject dataObject = new JSONObject(SerializationUtils.deserialize(data).toString());
                if(dataObject.optInt("CODE") == 200 && dataObject.optBoolean("IS_SUCCESS")) {
                    JSONObject result = dataObject.optJSONObject("RESULT");
                    if((!result.optJSONArray("requested_items").isEmpty())) {
                        JSONArray requestedItems = result.getJSONArray("requested_items");
                        for(int i=0; i<requestedItems.length(); i++) {
                            JSONObject requestedItem = requestedItems.getJSONObject(i);
                            JSONObject customFields = requestedItem.getJSONObject("custom_fields");
                            JSONObject value = processTicket(customFields);
                            values.put(value);
                        }
                    }
                } else if (dataObject.optBoolean("IS_SUCCESS") != true) {
                    int errRespCode = dataObject.optInt("CODE");
                    String errorMessage =  ApplicationHandler.AppErrorStatus.getAppErrorStatus(errRespCode).getStatusKey();
                    JSONObject errResponse = (JSONObject) dataObject.optJSONObject("RESULT", null);
                    String errCode = errResponse != null ? errResponse.optString("code") : null;
                    // The default key comes from the error status for CODE. When RESULT carries a
                    // code string, the key becomes the fixed app error prefix followed by that
                    // code; for example, RESULT {"code":"X"} gives the prefix followed by X.
                    errorMessage = errResponse != null ? errResponse.optString("code", null) != null ? "appfw.application.freshservice.error."+errCode : errorMessage : errorMessage;
                    // The remaining buckets are cleaned up before throwing, because the
                    // constructor's loop stops at this exception and never reaches them.
                    deleteUnprocessedBuckets();
                    throw new Exception(errorMessage);
                }
            }
        }
        return values;
    }

    /**
     * Removes the local directories of the buckets from processedBucket onward without reading
     * them, and moves the counter to the end.
     */
    public void deleteUnprocessedBuckets(){
        while(processedBucket<buckets.length()){
            processedBucket++;
            String bucketId = buckets.getString(processedBucket-1);
            String bucketName = "apf-ds-" + bucketId;
            String dirPath = System.getProperty("server.home") + File.separator + "apf" + File.separator + bucketName;
            FileUtil.deleteFile(dirPath);
        }
    }

    /**
     * Builds one output object keyed by attribute name. For each mapping, the ticket field it
     * names is copied when present and not JSON null: arrays become a string through JSONUtil,
     * booleans become "true" or "false", and other values are kept as they are. Example: mapping
     * Priority to priority with ticket {"priority":true} gives {"Priority":"true"}.
     */
    public JSONObject processTicket(JSONObject ticket) throws Exception {
        JSONObject value = new JSONObject();
        for (String reference : attributesMap.keySet()) {
            if (ticket.has(attributesMap.get(reference))) {
                Object val = ticket.get(attributesMap.get(reference));

                if (val != null && val != JSONObject.NULL) {
                if (val instanceof JSONArray) {
                    value.put(reference, JSONUtil.convertJSONArrayToString((JSONArray) (val)));
                } else if (val instanceof Boolean) {
                    value.put(reference, String.valueOf(val));
                }
                else{
                    value.put(reference, val);
                }
            }
            }
        }
        return value;
    }

    @Override
    public Map<String, Object> nextAsMap() throws Exception {
        return null;
    }

    @Override
    public JSONObject next() {
        JSONObject obj = (JSONObject)itr.next();
        return obj;
    }

    @Override
    public void close() {

    }
}
