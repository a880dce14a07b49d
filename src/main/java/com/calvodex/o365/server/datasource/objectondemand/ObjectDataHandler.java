/*
 * Gathers attribute values for one directory object from several object source configurations and
 * merges them into one response. The identity JSON is resolved to an object id once, then each
 * configuration id gets its own ObjectDataCollector, and their results are merged. For user
 * objects an Exchange Online flag is added.
 */
package com.calvodex.o365.server.datasource.objectondemand;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectDataHandler
{
    public static Logger logger=Logger.getLogger("O365Logger");

    public static JSONObject getAttributeValues(Long userId,Long accountId,Long vTenantId,String identity,Long templateTypeId,JSONArray objectSourceConfigIds,Long reportId)
    {
        JSONObject responseObj=new JSONObject();
        JSONObject restAPIProps=new JSONObject();
        JSONObject restAPIParamProps= new JSONObject();

        try
        {
            JSONArray responseData=new JSONArray();
            // identity must be JSON with ID_VALUE, ID_TABLE_NAME and ID_COLUMN_NAME; a parse
            // failure is logged and an empty response is returned.
            JSONObject soIdentity = new JSONObject(identity);
            String objectId=ObjectDataUtil.getObjectId(soIdentity.optString("ID_VALUE"),soIdentity.optString("ID_TABLE_NAME"),soIdentity.optString("ID_COLUMN_NAME"));
            for(int i=0;i<objectSourceConfigIds.length();i++)
            {
                // Each element must be an Integer; the same two property objects are refilled and
                // handed to every collector.
                Long objectSourceConfigId=(long)((int)objectSourceConfigIds.get(i));

                restAPIProps.put("O365_ACCOUNT_ID",accountId);
                restAPIProps.put("VTENANT_ID",vTenantId);
                restAPIProps.put("USER_ID",userId);
                if(reportId!=null)
                {
                    restAPIProps.put("REPORT_ID", reportId);
                }
                restAPIProps.put("ID_TABLE_NAME",soIdentity.optString("ID_TABLE_NAME"));
                restAPIProps.put("OBJECT_SOURCE_CONFIG_ID",objectSourceConfigId);
                restAPIProps.put("OBJECT_DATA_SOURCE_NAME",ObjectDataUtil.getDataSourceName(objectSourceConfigId));
                restAPIProps.put("IS_JSON_TRANSFORMER_NEEDED",true);
                restAPIParamProps.put("objectId",objectId);
                restAPIParamProps.put("TenantName", Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT"));

                ObjectDataCollector dataCollector=new ObjectDataCollector(restAPIProps,restAPIParamProps);
                responseData.put(dataCollector.getObjectData());
            }

            responseObj=JSONUtil.mergeJSON(responseData,false);
            if(soIdentity.optString("ID_TABLE_NAME").equals("O365Users"))
            {
                // The check receives the property objects as last filled by the loop.
                responseObj.put("IS_EXCHANGE_ENABLED_FOR_USER",ObjectDataUtil.isExchangeOnlineEnabledUser(restAPIProps,restAPIParamProps));
            }
        }
        catch(Exception e)
        {
            // Any failure is logged and the response built so far is returned, which is empty if
            // the failure came before the merge.
            logger.log(Level.INFO,e.getMessage(),e);
        }

        return responseObj;
    }

}
