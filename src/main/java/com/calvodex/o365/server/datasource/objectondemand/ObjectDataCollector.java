/*
 * Fetches one object's data from a REST endpoint chosen by an object source configuration. init
 * resolves the request, fills its path values and payload from the parameter properties, and
 * optionally loads a JSON transformer. getObjectData then sends the request and adds the
 * parameters and account id to the result. init must succeed before getObjectData for a real
 * request to be made.
 */
package com.calvodex.o365.server.datasource.objectondemand;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ObjectDataCollector {

    private JSONTransformer jsonTransformer=null;
    private RestAPIRequest restApi=null;
    private Long o365AccountId = null;
    public static Logger logger=Logger.getLogger("O365Logger");
    private JSONObject restAPIParamProps = new JSONObject();
    private JSONObject restAPIProps=new JSONObject();

    public ObjectDataCollector(JSONObject restAPIProps,JSONObject restAPIParamProps){
        this.init(restAPIProps,restAPIParamProps);
    }

    public void init(JSONObject restAPIProps, JSONObject restAPIParamProps){
        try {
            o365AccountId=restAPIProps.optLong("O365_ACCOUNT_ID");
            // Both the request and its attributes come from the URL path id looked up for
            // OBJECT_SOURCE_CONFIG_ID. Report properties are applied only when REPORT_ID is
            // present, and before the path values are filled from restAPIParamProps.
            Long restAPIURLPathId= ObjectDataUtil.getRestAPIURLPathId(restAPIProps.optLong("OBJECT_SOURCE_CONFIG_ID"));
            restApi= RestAPIUtil.getRestAPIRequest(restAPIURLPathId,o365AccountId);
            ObjectDataUtil.setRestAPIAttributes(restApi,restAPIURLPathId);
            if(restAPIProps.has("REPORT_ID")) {
                ObjectDataUtil.setRestAPIProperties(restAPIURLPathId, restAPIParamProps, restAPIProps);
            }
            restApi.updatePathValues(restAPIParamProps);
            ObjectDataUtil.updatePayload(restApi,restAPIProps.optLong("OBJECT_SOURCE_CONFIG_ID"),restAPIParamProps);
            if(restAPIProps.optBoolean("IS_JSON_TRANSFORMER_NEEDED",false)){
                jsonTransformer=ObjectDataUtil.getJSONTransformer(restAPIProps.optLong("OBJECT_SOURCE_CONFIG_ID"));
            }
            this.restAPIProps=restAPIProps;
            this.restAPIParamProps=restAPIParamProps;
        }
        catch (Exception e)
        {
            // Failures are only logged, which can leave restApi null; getObjectData then falls
            // into its generic catch.
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    public JSONObject getObjectData(){
        JSONObject resultData=new JSONObject();
        try {
            // The token is attached as the BEARER_TOKEN header before each fetch.
            restApi.setHeader("BEARER_TOKEN",restApi.getToken());
            resultData=MSRestAPIDataCollector.getObject(restApi);
            resultData.put(restAPIProps.getString("OBJECT_DATA_SOURCE_NAME"),restAPIParamProps);
            resultData.put("O365_ACCOUNT_ID",restAPIProps.optLong("O365_ACCOUNT_ID"));
            if(jsonTransformer!=null){
                resultData=jsonTransformer.transformToNew(resultData);
            }
        } catch (MSRestAPIException error) {
            // An API error returns its error JSON instead of data. Other exceptions return
            // whatever resultData held when they occurred, which is an empty object if the fetch
            // never returned.
            resultData = error.getError();        }
        catch (Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return resultData;
    }

}
