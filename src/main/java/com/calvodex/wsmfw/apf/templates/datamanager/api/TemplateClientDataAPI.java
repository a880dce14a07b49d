/*
 * Exposes servlet handlers that fetch a template filled with stored client data, persist submitted
 * client data, or only validate template data. Each handler creates a JsonApiResponse before doing
 * any work and reads its inputs from the request. It then delegates to TemplateClientDataManager
 * or to ADSTemplateValidator. Any exception is turned into an error entry rather than propagated.
 * Every handler ends in writeJSONResponse, which serializes the data and any errors into one JSON
 * envelope. The fetch and persist handlers are static, while validation is an instance method
 * reached through the singleton.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.api;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.APFTemplateExecutionHandler;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;
import com.calvodex.wsmfw.apf.templates.datamanager.TemplateClientDataManager;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.ObjectIdCollectionDO;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateClientDataAPI {
    private static final String DATA_TYPE = "template";
    /**
     * Eagerly created singleton; only validateTemplateData needs an instance, because the other
     * handlers are static.
     */
    private static final TemplateClientDataAPI INSTANCE = new TemplateClientDataAPI();

    public static TemplateClientDataAPI getInstance(){
        return INSTANCE;
    }

    private static final Logger LOGGER = Logger.getLogger(TemplateClientDataAPI.class.getName());
    /**
     * Handles requests to fetch a template with user data.
     *
     * @param request  The HTTP servlet request.
     * @param response The HTTP servlet response.
     */
    public static void getTemplateWithClientData(HttpServletRequest request, HttpServletResponse response) {
        // Created before the try so the catch block can attach an error, and a response is written
        // even when parameter parsing fails.
        JsonApiResponse<JSONObject> apiResponse = new JsonApiResponse<>(DATA_TYPE);
        try {
            // Extract parameters from the request
            Long templateId = Long.valueOf(request.getParameter("TEMPLATE_ID"));
            // A missing or non-numeric parameter throws NumberFormatException, which the catch
            // turns into the generic error detail.
            Long containerId = Long.valueOf(request.getParameter("CONTAINER_ID"));
            Long uniqueId = Long.valueOf(request.getParameter("UNIQUE_ID"));
            int storageTypeId = Integer.parseInt(request.getParameter("TYPE"));
            // An unknown TYPE code, for example 7, gives a null storageType that is passed on
            // unchanged.
            StorageType storageType = StorageType.getStorageType(storageTypeId);
            String configParamsString = request.getParameter("CONFIG_PARAMS");
            JSONObject configParams = null;
            // CONFIG_PARAMS is optional; when it is absent, Optional.ofNullable below produces an
            // empty Optional.
            if(configParamsString != null) {
                configParams = new JSONObject(configParamsString);
            }
            // Fetch the template with user data
            Optional<APFTemplate> templateOptional = TemplateClientDataManager.fetchTemplateWithUserData(templateId, containerId, uniqueId, storageType, Optional.ofNullable(configParams));
            if(!templateOptional.isPresent()){
                // A ClientErrorException's message reaches the client verbatim through
                // setErrorObject, unlike other exceptions.
                throw new ClientErrorException("An error occurred while processing the request; please contact support.");
            }
            // The template's JSON becomes dataAttributes, which appear in the output under
            // data.dataAttributes.
            apiResponse.setDataAttributes(templateOptional.get().toJSONObject());
        } catch (Exception e) {
            LOGGER.severe("Error occurred while fetching template with object data." + e);
            // Passing the exception lets JsonApiResponse choose the detail text. A
            // ClientErrorException message is shown as-is, and anything else becomes a generic
            // support message, so internal exception text goes only to the log.
            apiResponse.setErrorObject("error",e);
        }
        writeJSONResponse(response, apiResponse);
    }

    /**
     * Handles requests to save a template's client data.
     *
     * @param request  The HTTP servlet request.
     * @param response The HTTP servlet response.
     */
    public static void persistTemplateClientData(HttpServletRequest request, HttpServletResponse response) {
        // Typed as String because the persisted object ids are returned as a JSON string.
        JsonApiResponse<String> apiResponse = new JsonApiResponse<>(DATA_TYPE);
        try {
            // Extract parameters from the request
            Long templateId = Long.valueOf(request.getParameter("TEMPLATE_ID"));
            Long templateTypeId = Long.valueOf(request.getParameter("TEMPLATE_TYPE_ID"));
            // Unlike the fetch handler, the container and unique ids are optional here and stay
            // null when omitted; a present but non-numeric value still throws.
            Long containerId = Objects.isNull(request.getParameter("CONTAINER_ID"))? null: Long.valueOf(request.getParameter("CONTAINER_ID"));
            Long uniqueId = Objects.isNull(request.getParameter("UNIQUE_ID"))? null:Long.valueOf(request.getParameter("UNIQUE_ID"));
            int storageTypeId = Integer.parseInt(request.getParameter("TYPE"));
            StorageType storageType = StorageType.getStorageType(storageTypeId);
            // TEMPLATE_DATA is HTML-unescaped before parsing, so entity-encoded input such as
            // &quot; becomes the literal quotes the JSON parser expects.
            JSONArray templateData = new JSONArray(StringEscapeUtils.unescapeHtml4(request.getParameter("TEMPLATE_DATA")));
            String configParamsString = request.getParameter("CONFIG_PARAMS");
            JSONObject configParams = null;
            if(configParamsString != null) {
                configParams = new JSONObject(configParamsString);
            }
            // Save the template user data and get the ObjectIdCollectionDO
            Optional<ObjectIdCollectionDO> templateOptional = TemplateClientDataManager.saveTemplateUserData(templateId, templateTypeId, containerId, uniqueId, storageType, templateData, Optional.ofNullable(configParams));
            if(!templateOptional.isPresent()){
                throw new ClientErrorException("An error occurred while processing the request; please contact support.");
            }
            apiResponse.setDataAttributes(templateOptional.get().toJSONString());
        }catch (Exception e) {
            LOGGER.severe("Error occurred while saving template client data." + e);
            apiResponse.setErrorObject("error",e);
        }
        writeJSONResponse(response, apiResponse);
    }

    /**
     * Validates template data(without saving it) by processing the provided JSON data.
     *
     * @param request  The HTTP servlet request.
     * @param response The HTTP servlet response.
     */
    public void validateTemplateData(HttpServletRequest request, HttpServletResponse response) {
        JsonApiResponse<HashMap<String, Object>> apiResponse = new JsonApiResponse<>(DATA_TYPE);
        try {
            // All inputs come from a single JSON_DATA parameter rather than from separate request
            // parameters; a missing or malformed value throws before any check below.
            JSONObject params = new JSONObject(request.getParameter("JSON_DATA"));

            // Checking presence up front gives an IllegalArgumentException that names the missing
            // key. That message is still logged only, because the client sees the generic detail
            // for non-ClientErrorException errors.
            String[] requiredParams = {"TEMPLATE_ID", "TEMPLATE_TYPE_ID", "TEMPLATE_DATA", "MULTI_DIR_SELECTED_CONFIG_LIST"};
            for (String param : requiredParams) {
                if (!params.has(param)) {
                    throw new IllegalArgumentException("Required parameter '" + param + "' is missing.");
                }
            }
            Long templateId = params.getLong("TEMPLATE_ID");
            Long templateTypeId =  params.getLong("TEMPLATE_TYPE_ID");
            // TEMPLATE_DATA must be a JSON string that itself holds an array; getString throws if
            // the value is a nested array.
            JSONArray templateData = new JSONArray(params.getString("TEMPLATE_DATA"));
            JSONArray multiDirectoryConfigData = params.getJSONArray("MULTI_DIR_SELECTED_CONFIG_LIST");
            ArrayList<HashMap<String, Object>> appConfigInfo = TemplateUtils.convertToSelectedAppConfigInfo(multiDirectoryConfigData);
            ADSTemplateComponentContainer componentContainer = APFTemplateExecutionHandler.convertExecutionDataToComponentContainer(
                templateData,templateId , appConfigInfo) ;
            // Validate the template using ADSTemplateValidator
            ADSTemplateValidator adsTemplateValidator = new ADSTemplateValidator();
            // Unlike the save path in the manager, no execution type is set on the validator here.
            adsTemplateValidator.setTemplateTypeId(templateTypeId);
            adsTemplateValidator.setTemplateComponentContainer(componentContainer);
            ValidationResult validationResult = adsTemplateValidator.validateTemplate();
            HashMap<String, Object> validateObj = ValidationResult.getValidateObj(validationResult);
            // Invalid data is reported as a "validation-error" entry carrying the validator's
            // message, and dataAttributes stay unset; only a valid result is returned as data.
            if(!(boolean) validateObj.get("IS_VALID") ){
                apiResponse.setErrorObject("validation-error", validateObj.get("ERROR_MESSAGE").toString());
            }else {
                apiResponse.setDataAttributes(validateObj);
            }

        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while validating template-data : ", e);
            apiResponse.setErrorObject("error",e);
        }

        // Written outside the try so that success, validation failure and exceptions all produce a
        // response body.
        writeJSONResponse(response, apiResponse);
    }
    /**
     * Writes the API response to the HTTP servlet response as JSON.
     *
     * @param response The HTTP servlet response.
     * @param object   The object containing the API response data.
     */
    public static void writeJSONResponse(HttpServletResponse response, Object object) {
        // Any failure while building or writing the body is only printed, so the client may
        // receive an empty or partial response.
        try {
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            String jsonResponse = "";
            // The object must be a JsonApiResponse; any other type throws ClassCastException,
            // which the catch swallows.
            JsonApiResponse apiResponse = (JsonApiResponse) object;
            JSONObject json = new JSONObject();
            // org.json drops keys put with null. For a failed request the envelope is
            // {"data":{"dataType":"template"},"errors":[...]}, with no dataAttributes key.
            json.put("data", apiResponse.toJSON());
            // The errors key is added only when at least one error was recorded; a successful
            // response carries data alone.
            if (apiResponse.getErrors() != null && !apiResponse.getErrors().isEmpty()) {
                json.put("errors", apiResponse.getErrors());
            }
            // The conversion works in place on json according to a framework-wide setting, so it
            // must run before toString below.
            if (ResponseBuilder.stringifyResponseLargeNumerics()) {
                StringUtil.convertLongToString(json);
            }
            jsonResponse = json.toString();
            writer.print(jsonResponse);
            // Closing the writer ends the body; nothing further can be written to this response
            // afterwards.
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
