/*
 * Turns servlet request parameters into JSONObjects, parsing multipart/form-data bodies with
 * Commons FileUpload and reading ordinary requests through the parameter map. The request-level
 * getMultipartRequestParamters picks the path: a multipart request that is not the security
 * wrapper is parsed into FileItems whose form fields become params, while every other request goes
 * through getRequestParameters.
 */
package com.calvodex.ads.fw.common.util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONException;
import org.json.JSONObject;

public class ServletRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(ServletRequestHandler.class.getName());

    /**
     * Matches case-insensitively anywhere in the header, so "Multipart/Form-Data; boundary=x"
     * counts.
     */
    public static boolean isMultipartRequest(HttpServletRequest request) {
        boolean isMultipart = false;
        if (request.getContentType() != null && request.getContentType().toLowerCase().contains("multipart/form-data")) {
            isMultipart = true;
        }
        return isMultipart;
    }

    public static List<FileItem> getMultipartItemList(HttpServletRequest request) {
        List<FileItem> requestItemList = new ArrayList<>();
        try {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory(0, null);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            // Parse the request
            requestItemList = upload.parseRequest(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching all multipart items in request: ", e);
        }
        // An empty list is returned when parsing fails.
        return requestItemList;
    }

    /**
     * Keeps only form fields and skips uploaded files; a repeated field name keeps its last value.
     */
    public static JSONObject getMultipartRequestParamters(List<FileItem> items) {
        JSONObject requestParams = new JSONObject();
        try {
            for (int i = 0; i < items.size(); ++i) {
                FileItem item = items.get(i);
                if (item.isFormField()) {
                    String fieldName = item.getFieldName();
                    String contentType = item.getContentType();
                    // A part that declares its own charset is decoded with it by getString(); any
                    // other part is decoded as UTF-8.
                    String fieldValue = (contentType != null && contentType.toLowerCase().contains("charset="))
                            ? item.getString() : item.getString("UTF-8");
                    requestParams.put(fieldName, fieldValue);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching all multipart params in request: ", e);
        }
        return requestParams;
    }

    /**
     * The result always has REQUEST_PARAMS, while REQUEST_ITEMS is present only on the multipart
     * path.
     */
    public static JSONObject getMultipartRequestParamters(HttpServletRequest request) throws JSONException {
        List requestItem= null;
        JSONObject requestParams= null;
        JSONObject requestParameters = new JSONObject();
        if (!isInstanceOfSecurityWrapper(request) && isMultipartRequest(request)) {
            requestItem = ServletRequestHandler.getMultipartItemList(request);
            requestParams = ServletRequestHandler.getMultipartRequestParamters(requestItem);
            requestParameters.putOpt("REQUEST_ITEMS", requestItem);
            requestParameters.put("REQUEST_PARAMS", requestParams);
        } else {
            requestParams = ServletRequestHandler.getRequestParameters(request);
            requestParameters.put("REQUEST_PARAMS", requestParams);
        }
        return requestParameters;
    }

    public static JSONObject getRequestParameters(HttpServletRequest request) {
        JSONObject requestParams = new JSONObject();
        try {
            Map<String, String[]> parameters = request.getParameterMap();
            // Only the first value of each name is kept; when the IS_PARAM_ENCODED flag is
            // present, every value, the flag's included, is URL-decoded as UTF-8, so "+" becomes a
            // space.
            boolean isParamsEncoded = request.getParameterMap().containsKey("IS_PARAM_ENCODED");
            for (String parameter : parameters.keySet()) {
                String value = isParamsEncoded
                        ? URLDecoder.decode(parameters.get(parameter)[0], "UTF-8") : parameters.get(parameter)[0];
                requestParams.put(parameter, value);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching all params in request: ", e);
        }
        return requestParams;
    }
    public static boolean isInstanceOfSecurityWrapper(HttpServletRequest request) {
        try {
            // True when the request's runtime class is the named class or one of its supertypes;
            // if the class cannot be loaded, the failure is logged at INFO and false is returned.
            return request.getClass().isAssignableFrom(Class.forName("com.adventnet.iam.security.SecurityRequestWrapper"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in checking instanceOf security wrapper {0}", e.getMessage());
        }
        return false;
    }
}
