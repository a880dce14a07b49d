package com.calvodex.wsmfw.apf.groups.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.exception.APFErrorCode;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.groups.APFAbstractGroupModuleUtil;
import com.calvodex.wsmfw.apf.groups.server.APFGroupHandler;
import com.calvodex.wsmfw.apf.groups.server.APFGroupUtils;
import com.calvodex.wsmfw.apf.groups.server.GroupType;
import com.calvodex.wsmfw.apf.groups.server.dynamicgroup.BaseDynamicGroupImpl;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APFGroupsAPI
{
    private static final Logger LOGGER = Logger.getLogger(APFGroupsAPI.class.getName());
    private static APFGroupsAPI instance = null;
    
    private APFGroupsAPI() { }

    public static APFGroupsAPI getInstance()
    {
        if(instance == null)
        {
            synchronized (APFGroupsAPI.class)
            {
                instance = new APFGroupsAPI();
            }
        }
        
        return instance;
    }
    
    /**
     * This API is used to create Group.
     * 1.) Check group type. If IS_DYNAMIC = FALSE, it will scheduled a Sync Task in DB. 
     * If IS_DYNAMIC = TRUE and GROUP_ID=NULL, new group will get created.
     * If IS_DYNAMIC = TRUE and GROUP_ID!=NULL, group will get updated with new details.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public static void createGroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {     
        JSONObject responseObj = new JSONObject();
        try
        {
            JSONObject data = new JSONObject();
            String groupIDStr = request.getParameter("GROUP_ID");
            APFGroup grp;
            
            if(groupIDStr != null)
            {
                // A non-numeric GROUP_ID throws NumberFormatException, which the catch below turns
                // into a 422 with the generic message.
                Long groupID = Long.parseLong(groupIDStr);
                data.put("GROUP_ID", groupID);
                grp = new APFGroup(groupID);
            }
            else 
            {
                grp = new APFGroup(); // for creating new group
            }
            
            // For an edit the value is read from the stored group when the request omits it.
            String groupType = request.getParameter("IS_DYNAMIC"); //false by default as it could be null if update operation for standard group.
            groupType = groupType == null ? String.valueOf(grp.isDynamic()) : groupType; //in case of edit scenario, group is not boolean so we set it from db.
            // With IS_DYNAMIC absent and no GROUP_ID, the value comes from a new APFGroup's
            // isDynamic(), so the check falls to that default.
            if(!APFGroupUtils.isValid(groupType))
            {
                throw new APFException("apf.universal_directory.group.error.group_type_mandatory", APFErrorCode.UNPROCESSABLE_ENTITY);
            }
            
            data.put("GROUP_NAME",request.getParameter("GROUP_NAME"));
            data.put("DESCRIPTION",request.getParameter("DESCRIPTION"));
            boolean isDynamicGrp = Boolean.parseBoolean(groupType);
            
            // Dynamic groups are created or updated right away, while other groups only queue a
            // management task and answer with its TASK_ID and PENDING status.
            if(isDynamicGrp)
            {
                data.put("criteriaContainer", request.getParameter("criteriaContainer"));
                BaseDynamicGroupImpl impl = GroupType.DYNAMIC_GROUP.getInstance(grp);
                impl.createGroup(data);  
                responseObj = impl.fetchGroupDetail();
            }
            else
            {
                // The form data holds the task request as an HTML-escaped JSON string.
                String jsonStr = StringEscapeUtils.unescapeHtml4(request.getParameter("JSON_DATA"));
                ObjectMapper mapper = new ObjectMapper();
                // The type token keeps the JSONArray payload type for Jackson, which would
                // otherwise lose the generic argument to erasure.
                MgmtFwTaskRequest<JSONArray> taskRequest = mapper.readValue(jsonStr, new TypeReference<MgmtFwTaskRequest<JSONArray>>() {});
                Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);
                new MgmtFwTaskResponse<>();
                responseObj = new JSONObject();
                responseObj.put("TASK_ID", taskId);
                responseObj.put("STATUS", "PENDING");
            }

        }
        catch (Exception e)
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            LOGGER.log(Level.SEVERE,"Exception occurred in createGroup ::"+e.getMessage(), e);
            String errorMsg = "apf.error.unprocessable_entity";
            int errStatus = 422;
            if(e instanceof APFException)
            {
                errorMsg = e.getMessage();
                errStatus = ((APFException)e).getErrorCode().getHttpStatus();
            }
            // The exception message is used as a resource bundle key, so APFException messages
            // must be keys present in the bundle.
            responseObj = APFGroupUtils.getErrorObject(errStatus, rb.getString(errorMsg));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * This API is used to delete Group by group_id
     * 
     * @param request;
     * @param response;
     * @throws Exception
     */
    public static void deleteGroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {      
        JSONObject responseObj;
        try
        {
            // GROUP_IDS must be a JSON array text of numeric ids; a missing parameter or bad JSON
            // ends in the 422 error response.
            JSONArray deleteGroupArr = new JSONArray(request.getParameter("GROUP_IDS"));
            responseObj = APFGroupHandler.deleteGroups(deleteGroupArr);
        }
        catch (Exception e)
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            LOGGER.log(Level.SEVERE,"Exception occurred in deleteGroups ::"+e.getMessage(), e);
            String errorMsg = "apf.error.unprocessable_entity";
            int errStatus = 422;
            if(e instanceof APFException)
            {
                errorMsg = e.getMessage();
                errStatus = ((APFException)e).getErrorCode().getHttpStatus();
            }
            responseObj = APFGroupUtils.getErrorObject(errStatus, rb.getString(errorMsg));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * This API is used to fetch list of groups. The following params are passed
     *  1.) SEARCH - contains search key, value pair
     *  2.) LIMIT - pagination limit
     *  3.) STARTFROM - Offset value
     *  4.) INCLUDE_STRUCTURE - flag to indicate whether structure is required
     * @param request
     * @param response
     * @throws Exception
     */
    public static void fetchGroupsList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = null;
        try
        {
            // The result is discarded, so this call only costs a query per dynamic group;
            // getCurrentUserGroups logs its own errors and returns an empty list.
            APFGroupHandler.getCurrentUserGroups();
            JSONObject tableParams = new JSONObject(request.getParameter("request"));
            // Defaults: empty search, page size 25 and page 1. STARTFROM goes to the handler as
            // the page number.
            responseObj = APFGroupHandler.fetchGroupsList(new JSONObject(tableParams.optString("SEARCH", "{}")), tableParams.optInt("LIMIT", 25), tableParams.optInt("STARTFROM", 1), tableParams.optBoolean("INCLUDE_STRUCTURE"));
        }
        catch (Exception e)
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            LOGGER.log(Level.SEVERE,"Exception occurred in fetch group ::"+e.getMessage(), e);
            String errorMsg = "apf.error.unprocessable_entity";
            int errStatus = 422;
            if(e instanceof APFException)
            {
                errorMsg = e.getMessage();
                errStatus = ((APFException)e).getErrorCode().getHttpStatus();
            }
            responseObj = APFGroupUtils.getErrorObject(errStatus, rb.getString(errorMsg));
        }
        // If anything above throws, responseObj holds the error object.
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * This API is used to fetch extended properties for a Group. Only dynamic groups are handled.
     * @param request
     * @param response
     * @throws Exception
     */
    public static void fetchExtendedGroupDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = null;
        try
        {
            APFGroup grp = null;
            String groupID = request.getParameter("GROUP_ID");
            if(groupID == null)
            {
                grp = new APFGroup(); // for creating new group
                grp.setIsDynamic(Boolean.parseBoolean(request.getParameter("IS_DYNAMIC"))); 
            }
            else 
            {   
                // Strips double quotes so an id sent as a JSON string, such as "\"42\"", still
                // parses as 42.
                groupID = groupID.replaceAll("\"", "");
                grp =  new APFGroup(Long.valueOf(Long.parseLong(groupID)));
            }

            // Only dynamic groups are handled; for any other group responseObj is an empty object.
            boolean isDynamicGrp = grp.isDynamic();

            if(isDynamicGrp)
            {
                BaseDynamicGroupImpl impl = GroupType.DYNAMIC_GROUP.getInstance(grp);
                responseObj = impl.fetchExtendedGroupDetail();
            }
            else
            {
                responseObj = new JSONObject();
            }
        }
        catch (Exception e)
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            LOGGER.log(Level.SEVERE,"Exception occurred in fetchExtendedGroupDetails ::"+e.getMessage(), e);
            String errorMsg = "apf.error.unprocessable_entity";
            int errStatus = 422;
            if(e instanceof APFException)
            {
                errorMsg = e.getMessage();
                errStatus = ((APFException)e).getErrorCode().getHttpStatus();
            }
            responseObj = APFGroupUtils.getErrorObject(errStatus, rb.getString(errorMsg));
        }
        // Runs on the error object too.
        StringUtil.stringifyResponseLargeNumerics(responseObj);
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Returns null when the module utility cannot be obtained; the data argument is not read.
     */
    public static JSONObject fetchGroupModuleSettings(JSONObject data) throws Exception {
        JSONObject moduleSettings = null;
        try {
            moduleSettings = APFAbstractGroupModuleUtil.getInstance().getGroupModuleSettings();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in fetch group ::" + e.getMessage(), e);
        }
        return moduleSettings;
    }
}
