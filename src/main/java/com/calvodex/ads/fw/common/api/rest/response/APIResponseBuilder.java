package com.calvodex.ads.fw.common.api.rest.response;

import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to generate APIResponse
 */
public class APIResponseBuilder {

    /**
     * This method provides an internal server error response
     */
    public static APIResponse getInternalServerError(Throwable t){
        return new APIResponseError(ADSInternalError.INTERNAL_ERROR);
    }

    /**
     * This method provides an error response with the given error structure
     * @param e the adsexception with all the error details
     */
    public static APIResponse getErrorResponse(ADSException e){
        return new APIResponseError(e);
    }

    /**
     * This method is used to provide Success Response with table data
     * @param rows json of table data
     * @param pageData pagination data
     * @return Generated APIResponse
     */
    public static APIResponse getTableResponse(JSONArray rows, ADSPagination pageData) {
        APIResponseSuccess<JSONArray> apiResponse = new APIResponseSuccess<>(rows);
        if (pageData == null) {
            return apiResponse;
        }
        // Offset pagination reports start_index and limit, and cursor pagination reports its
        // encoded cursors and an is_last flag; total_no_of_objects is added in either case only
        // when the count is known.
        if (pageData.getType() == ADSPagination.PaginationType.OFFSET) {
            apiResponse.addMetaData("start_index", pageData.getStartIndex());
            apiResponse.addMetaData("limit", pageData.getLimit());
            if(pageData.getTotalObjects() != null) {
                apiResponse.addMetaData("total_no_of_objects", pageData.getTotalObjects());
            }
        }
        else if(pageData.getType() == ADSPagination.PaginationType.CURSOR){
            // Cursors are encoded with StringUtil.encodeString before they are exposed, so clients
            // should pass back the encoded form.
            apiResponse.addMetaData("next_cursor", StringUtil.encodeString(pageData.getNextCursor()));
            apiResponse.addMetaData("limit", pageData.getLimit());
            apiResponse.addMetaData("cursor",StringUtil.encodeString(pageData.getCursor()));
            apiResponse.addMetaData("is_last",pageData.isLast());
            if(pageData.getTotalObjects() != null) {
                apiResponse.addMetaData("total_no_of_objects", pageData.getTotalObjects());
            }
        }
        return apiResponse;
    }

    /**
     * This method provides the success response for given resource
     */
    public static APIResponse getResourceResponse(JSONObject resource){
        return new APIResponseSuccess<>(resource);
    }

    /**
     * This method provides success response with no content
     */
    public static APIResponse getEmptyResponse(){
        // A 204 response with a null message; getContent would still produce a body of
        // {"data":""}.
        return new APIResponseSuccess<>(204, null);
    }

    /**
     * This method is used to provide Response after resource Creation
     * @param resource The representation which needs to be displayed
     * @return Generated APIResponse
     */
    public static APIResponse getResourceCreationResponse(JSONObject resource){
        APIResponse apiResponse = new APIResponseSuccess<>(resource);
        apiResponse.setStatus(201);
        return apiResponse;
    }

    /**
     * This method is used to provide Response after resource Update
     * @param resource The representation which needs to be displayed
     * @return Generated APIResponse
     */
    public static APIResponse getResourceUpdateResponse(JSONObject resource){
        return new APIResponseSuccess<>(resource);
    }

    /**
     * This method is used to provide generic 400 Response
     * @param details any details that should be sent along with the error
     * @return Generated APIResponse
     */
    public static APIResponse getBadRequestError(Object details){
        return new APIResponseError(ADSError.BAD_REQUEST, details);
    }

    /**
     * This method is used to provide Invalid AuthToken Error
     * @return Generated APIResponse
     */
    public static APIResponse getInvalidAuthTokenError(){
        // The detail is an i18n key, which is translated when the error body is built.
        return new APIResponseError(ADSError.UNAUTHORIZED, "ads.common.error.invalid_authtoken");
    }

    /**
     * This method is used to provide Total_count
     * @return Generated APIResponse
     */
    public static APIResponse getTotalCountResponse(int totalCount){
        JSONObject countObj = new JSONObject();
        countObj.put("total_count",totalCount);
        return new APIResponseSuccess<>( countObj);
    }
}
