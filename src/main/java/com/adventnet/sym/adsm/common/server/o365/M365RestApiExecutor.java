/*
 * Runs fixed user-administration operations (block, unblock, delete, license removal) as REST
 * requests, reads a user's properties into a Properties object, and removes a user from their
 * groups. An operation name is first mapped to a REST path and a sub-operation id. That id yields
 * an ordered parameter list and a transformer. Inputs seeded with the user principal name and
 * parameter defaults are transformed, built into a payload and URL, sent, and turned into a
 * localized message. Three static maps hold the lookup caches and the attribute-name mapping,
 * shared by all calls. Group removal sends some deletions through Microsoft Graph and batches the
 * rest into one Exchange PowerShell command.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class M365RestApiExecutor
{
    protected static Logger logger = Logger.getLogger("ADMangLogger");
    /**
     * Cache keyed by operation name, holding the REST path name, path id and sub-operation id
     * found for it. getAPINameAndMgmtRestId fills it on demand, and every caller in the process
     * shares it.
     */
    public static HashMap<String,JSONObject> apiNameAndMgmtRestId = new HashMap<>(); //No I18N
    /**
     * Cache keyed by sub-operation id. Each value is a one-entry map whose key is the ordered
     * parameter list and whose value is the transformer built from the same rows;
     * fillWithParamListAndJSONTransformer fills it.
     */
    public static HashMap<Long, HashMap<List,JSONTransformer>> idWithParamListAndJSONTransformer = new HashMap<>(); //No I18N
    /**
     * Maps an attribute name in the user response to the property name getO365UserProperties
     * stores it under. accountEnabled is the one entry whose value is also inverted.
     */
    public static HashMap<String,String> attributePropsMap = new HashMap<>(); //No I18N

    public static final String GET_USER_API_URL = "v1.0/users/{id}"; //No I18N
    public static final String LICENSE_DETAILS_API_URL = "v1.0/users/{id}/licenseDetails"; //No I18N

    /**
     * Unlike the two templates above, these start with a slash and are concatenated straight after
     * the endpoint, followed by a group or object id, in removeGroupMembers.
     */
    public static final String REMOVE_GROUPS_API_URL = "/v1.0/groups/"; //No I18N
    public static final String GET_DIRECTORY_OBJECTS_API_URL = "/v1.0/directoryObjects/"; //No I18N

    static
    {
        attributePropsMap.put("onPremisesImmutableId","ImmutableId"); //No I18N
        attributePropsMap.put("displayName","DisplayName"); //No I18N
        attributePropsMap.put("id","ObjectId"); //No I18N
        attributePropsMap.put("userPrincipalName","UserPrincipalName"); //No I18N
        attributePropsMap.put("surname","LastName"); //No I18N
        attributePropsMap.put("givenName","FirstName"); //No I18N
        attributePropsMap.put("usageLocation","UsageLocation"); //No I18N
        attributePropsMap.put("department","Department"); //No I18N
        attributePropsMap.put("mobilePhone","MobilePhone"); //No I18N
        attributePropsMap.put("state","State"); //No I18N
        attributePropsMap.put("country","Country"); //No I18N
        attributePropsMap.put("city","City"); //No I18N
        attributePropsMap.put("businessPhones","PhoneNumber"); //No I18N
        attributePropsMap.put("streetAddress","StreetAddress"); //No I18N
        attributePropsMap.put("jobTitle","Title"); //No I18N
        attributePropsMap.put("accountEnabled","BlockCredential"); //No I18N
        attributePropsMap.put("officeLocation","Office"); //No I18N
    }

    /**
     * Finds the REST path and sub-operation id for an operation name, answering from
     * apiNameAndMgmtRestId when the name is already there.
     */
    public static JSONObject getAPINameAndMgmtRestId(String OperationName) throws Exception {
        // A hit returns the cached object itself, so every caller shares one instance and must not
        // modify it.
        if(apiNameAndMgmtRestId.containsKey(OperationName))
        {
            return apiNameAndMgmtRestId.get(OperationName);
        }
        Criteria operationNameCriteria = new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_NAME"), OperationName, 0);
        JSONObject result = new JSONObject();
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOperations"));
            // The joins chain operation to operation/API link, then to O312KilbOinaDPPt (its
            // UNIQUE_ID matched against MGMT_REST_API_ID), then to the URL path row.
            selectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationVsRestAPIs", new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, 1));                                  //No I18N
            selectQuery.addJoin(new Join("O365MgmtOperationVsRestAPIs","O312KilbOinaDPPt",new String[]{"MGMT_REST_API_ID"},new String[]{"UNIQUE_ID"}, 1));        //No I18N
            selectQuery.addJoin(new Join("O312KilbOinaDPPt","O365RestAPIURLPaths",new String[]{"REST_API_URL_PATH_ID"},new String[]{"REST_API_URL_PATH_ID"}, 1)); //No I18N
            selectQuery.setCriteria(operationNameCriteria);
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationVsRestAPIs", "UNIQUE_ID"));                                                                              //No I18N
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationVsRestAPIs", "MGMT_REST_API_ID"));                                                                      //No I18N
            selectQuery.addSelectColumn(Column.getColumn("O312KilbOinaDPPt","UNIQUE_ID"));                                                                                           //No I18N
            selectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLPaths","REST_API_URL_PATH_ID"));                                                                            //No I18N
            selectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLPaths","REST_API_URL_PATH_NAME"));                                                                          //No I18N
            DataObject dO = CommonUtil.getPersistenceLite().get(selectQuery);
            // Only the row getRow returns for each table is read, so the result describes a single
            // REST API even if more rows matched.
            if(!dO.isEmpty())
            {
                Row operation = dO.getRow("O365RestAPIURLPaths");
                result.put("REST_API_URL_PATH_NAME",operation.get("REST_API_URL_PATH_NAME")); //No I18N
                result.put("REST_API_URL_PATH_ID",operation.get("REST_API_URL_PATH_ID"));     //No I18N
                operation = dO.getRow("O365MgmtOperationVsRestAPIs");
                // Stored as a primitive long; makeProcess and removeSelectedLicense cast it back
                // with (Long).
                result.put("MGMT_REST_API_ID",((Long)operation.get("MGMT_REST_API_ID")).longValue());       //No I18N
            }
            // An empty object is cached too when nothing matched, so later calls for the same name
            // skip the query and get that same empty object.
            apiNameAndMgmtRestId.put(OperationName,result);
            return result;
        }
        catch (Exception e)
        {
            // On failure the error is logged and rethrown and nothing is cached for the name, so
            // the next call queries again.
            logger.log(Level.SEVERE, "ExecutePolicyUsingAPI -> getAPINameAndMgmtRestId()", e); //No I18N
            throw e;
        }
    }

    /**
     * Builds, for one sub-operation id, the ordered parameter definitions and the transformer that
     * reshapes inputs before the payload is built, caching the pair in
     * idWithParamListAndJSONTransformer.
     */
    public static HashMap<List,JSONTransformer> fillWithParamListAndJSONTransformer(long subOperationId) throws Exception
    {
        if(idWithParamListAndJSONTransformer.containsKey(subOperationId))
        {
            return idWithParamListAndJSONTransformer.get(subOperationId);
        }
        List<String> tables = new ArrayList<String>();
        tables.add("O365MgmtRestAPIVsParam");
        tables.add("O365MgmtOperationsVsParams");
        tables.add("O365Parameters");
        List<Parameter> parameterList = new ArrayList<>();
        Parameter parameter = null;
        Row paramRow = null;
        JSONObject model = new JSONObject();
        ArrayList<String> keyOrder = new ArrayList();
        Iterator<Row> rows1;
        JSONTransformer jsonTransformer = null;
        try
        {
            // Loads the three parameter tables into one DataObject filtered by the sub-operation
            // id. The other two tables are then searched inside that DataObject rather than
            // queried again.
            DataObject dO = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365MgmtRestAPIVsParam","MGMT_REST_API_ID"), subOperationId, 0)); //No I18N
            // Ascending UNIQUE_ID fixes the parameter order. This matters in constructPayload,
            // where the identity value is only known to parameters handled after the identity
            // parameter.
            dO.sortRows("O365MgmtRestAPIVsParam",new SortColumn[] {new SortColumn("O365MgmtRestAPIVsParam", "UNIQUE_ID", true) }); //No I18N
            rows1 = dO.getRows("O365MgmtRestAPIVsParam");
            while (rows1.hasNext()) {
                Row paramMapRow =  rows1.next();
                // Each link row is resolved to its operation-parameter row, and that row to the
                // parameter definition that supplies the name.
                paramRow =  dO.getRow("O365MgmtOperationsVsParams", new Criteria(Column.getColumn("O365MgmtOperationsVsParams","OPERATION_PARAM_ID"), paramMapRow.get("OPERATION_PARAM_ID"), 0));  //No I18N
                Row r = dO.getRow("O365Parameters", new Criteria(Column.getColumn("O365Parameters","PARAMETER_ID"), paramRow.get("PARAMETER_ID"), 0));  //No I18N
                String paramName = (String) r.get("PARAMETER_NAME");
                parameter = new Parameter();
                parameter.setNameWithCase((String) r.get("PARAMETER_NAME"));
                parameter.setCloseWithQuotes((Boolean) paramRow.get("CLOSE_WITH_QUOTES"));
                parameter.setIdentity((Boolean) paramRow.get("IS_IDENTITY_ATTRIB"));
                parameter.setDefaultValue((String) paramRow.get("DEFAULT_VALUE"));;
                // DATA_TYPE is held as a numeric string and parsed before the lookup, so a
                // non-numeric value throws NumberFormatException and aborts the whole fill.
                parameter.setDataType(ColumnDataType.getColumnDataType(Integer.valueOf((String) paramRow.get("DATA_TYPE"))));
                parameter.setMandatory((Boolean) paramRow.get("IS_MANDATORY"));
                parameter.setRuleId((Long) paramRow.get("RULE_ID"));
                // Without a REST parameter name the parameter name is used. For example, a row
                // named Title with no REST name is sent as title once fillPayload lower-cases the
                // first letter.
                parameter.setRestApiParamName(paramRow.get("REST_API_PARAM_NAME") != null ? (String) paramRow.get("REST_API_PARAM_NAME") : paramName);
                parameter.setName(paramName);
                parameter.setIncludeInSummaryView((Boolean) paramRow.get("INCLUDE_SUMMARY_VIEW"));
                // Only IS_FOR_OUTPUT gets an explicit false in place of a null column value.
                parameter.setForOutput(paramRow.get("IS_FOR_OUTPUT") == null ? false : (Boolean)paramRow.get("IS_FOR_OUTPUT") );
                parameterList.add(parameter);
                String transformerModel = (String) paramRow.get("TRANSFORMER_MODEL"); //No I18N
                // Only parameters with a transformer model contribute to the shared model and
                // keyOrder, which grow in the sorted row order.
                if (transformerModel != null) {
                    JSONTransformer.updateTransformerModel(paramName, transformerModel, model, keyOrder);
                }
            }
            // A transformer is built even when no parameter had a model, so a successful fill
            // always returns one.
            jsonTransformer = new JSONTransformer(model, keyOrder);
            HashMap<List,JSONTransformer> paramListAndJSONTransformer = new HashMap<>();
            // The list becomes a HashMap key whose hash depends on its contents. It must not be
            // changed after this point, or the lookup by key in makeProcess would miss.
            paramListAndJSONTransformer.put(parameterList,jsonTransformer);
            idWithParamListAndJSONTransformer.put(subOperationId,paramListAndJSONTransformer);
            return paramListAndJSONTransformer;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "ExecutePolicyUsingAPI -> fillWithParamListAndJSONTransformer()",e); //No I18N
            throw e;
        }
    }

    /**
     * Transforms the inputs, fetches a token for the request endpoint, builds the payload while
     * substituting URL macros, then sends the request and returns its localized result message.
     */
    public static String executeOperation(String objectId, List<Parameter> parameterList, JSONTransformer jsonTransformer, RestAPIRequest restApi, Long o365AccountId, JSONObject inputs) throws Exception {
        try {
            JSONObject inputObj = inputs;
            if (jsonTransformer != null) {
                // The transformed object replaces the raw inputs, and constructPayload looks
                // parameter names up in it.
                inputObj = jsonTransformer.transformToNew(inputs);
            }
            StringBuilder url = new StringBuilder(restApi.getUrl());
            // The token depends only on the endpoint, so fetching it before the URL is altered
            // does not affect it.
            String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
            // constructPayload edits the url builder in place, so setUrl must come after it to
            // pick up the substituted macros.
            restApi.setPayload(constructPayload(inputObj, url, parameterList, objectId, restApi, o365AccountId));
            restApi.setUrl(url.toString());
            String msg = executeRequest(restApi, token);
            return msg;
        } catch (RestAPIException|IOException h) {
            logger.log(Level.SEVERE, "IOException in RestImpl -> executeOperation() : ", h); //No I18N
            throw h;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in RestImpl -> executeOperation() : ", e); //No I18N
            throw e;
        }
    }
    /**
     * Puts the default of every parameter with a non-blank default into inputs when that name is
     * absent; names already present keep their value. The passed object is changed in place.
     */
    public static void validate(JSONObject inputs,List<Parameter> parameterList) {
        for (Parameter parameter : parameterList) {
            if (StringUtils.isNotBlank(parameter.getDefaultValueAsString()) && !inputs.has(parameter.getName())) {
                inputs.put(parameter.getName(), parameter.getDefaultValue());
            }
        }
    }

    /**
     * Walks the parameters in list order, sending each present value either into a %name% macro of
     * the URL or into the JSON body.
     */
    public static JsonObject constructPayload(JSONObject inputObj, StringBuilder url, List<Parameter> parameterList, String objectId, RestAPIRequest restApi, Long o365AccountId) throws Exception {
        JsonObject requestContent = new JsonObject();
        Object value = null;
        String identity = null;
        for (Parameter param : parameterList) {
            if (param.isIgnored()) {
                continue;
            }
            else if (param.isIdentity()) {
                // Only the first identity parameter that has a value sets identity. Once it is
                // set, later identity parameters are skipped entirely.
                if (identity != null) {
                    continue;
                }
            }
            if (inputObj.has(param.getName())) {
                value = inputObj.get(param.getName());
                if (param.isIdentity()) {
                    // identity is handed to fillPayload for every later parameter, where the
                    // license case uses it to read the user's current licenses.
                    identity = value.toString();
                }
                // Example: the REST name UserPrincipalName gives %userprincipalname%, and a URL
                // users/%userprincipalname% becomes users/ followed by the URL-encoded input
                // value. That parameter is then left out of the body, and only the first
                // occurrence is replaced.
                String macro = "%" + param.getRestApiParamName().toLowerCase() + "%"; //No I18N
                int index = url.indexOf(macro);
                if (index > -1) {
                    if(inputObj.has(param.getName())) {
                        url.replace(index, index + macro.length(), RestAPIUtil.encodeURL(inputObj.optString(param.getName(), null)));
                    }
                    continue;
                }
                fillPayload(param, value, requestContent, identity, restApi, o365AccountId);
            }
            else{
                // An absent nullable parameter is sent as an explicit JSON null under its REST
                // name with the first letter lower-cased; other absent parameters are omitted.
                if (param.isNullable()) {
                    String restApiParamName = param.getRestApiParamName();
                    restApiParamName = Character.toLowerCase(restApiParamName.charAt(0)) + restApiParamName.substring(1);
                    requestContent.add(restApiParamName, null);
                }
            }
        }
        return requestContent;
    }

    /**
     * Adds one parameter to the request body, choosing the JSON form from the parameter's data
     * type.
     */
    public static void fillPayload(Parameter param, Object value, JsonObject requestContent, String identity, RestAPIRequest restApi, Long o365AccountId) throws Exception {
        String restApiParamName = param.getRestApiParamName();
        // Example: AccountEnabled becomes accountEnabled. An empty REST name makes charAt(0)
        // throw.
        restApiParamName = Character.toLowerCase(restApiParamName.charAt(0)) + restApiParamName.substring(1);
        switch (param.getDataType()) {
            // License parameters ignore restApiParamName and always write addLicenses and
            // removeLicenses, both present even when empty.
            case O365_LICENSE_SERVICES:
                JsonArray addLicenses = new JsonArray();
                JsonArray removeLicenses = new JsonArray();
                // The licenses already assigned to the user are needed to work out which licenses to add or remove.
                JsonArray existingLicenses = (JsonArray) MSRestAPIHandler.getExistingDataForUser(identity,o365AccountId, restApi.getEndpoint(), "assignedLicenses");
                ArrayList skuIdList = new ArrayList<>();
                // A user whose existing licenses come back null is treated as having none.
                if(existingLicenses == null) {
                    existingLicenses = new JsonArray();
                }
                // The value "-" means remove every license the user holds. Anything else is parsed
                // as a JSON array of selections, each with SKU_ID, ALL_PLANS_IDS and
                // SELECTED_PLANS_IDS.
                if(!value.equals("-")){
                    for (int k = 0; k < existingLicenses.size(); k++) {
                        JSONObject individualExistingLicense = new JSONObject(existingLicenses.get(k).toString());
                        skuIdList.add(individualExistingLicense.get("skuId"));
                    }

                    JSONArray selectedLicenses = new JSONArray(value.toString());
                    for (int i = 0; i < selectedLicenses.length(); i++) {
                        JSONObject selectedLicense = selectedLicenses.getJSONObject(i);
                        JSONArray allPlans = selectedLicense.getJSONArray("ALL_PLANS_IDS");
                        JSONArray selectedPlans = selectedLicense.getJSONArray("SELECTED_PLANS_IDS");
                        String skuId = selectedLicense.optString("SKU_ID", null);

                        // Selections whose SKU the user does not already hold are skipped, so this
                        // branch only updates or removes licenses the user already has.
                        if(skuId != null && skuIdList.contains(skuId)) {

                            // Get the existing disabled plans for particular sku Id.
                            JsonArray existingDisabledplans = getExistingDisabledPlans(existingLicenses, skuId);

                            // Add addLicenses properties to the JsonObject.
                            JsonObject license = new JsonObject();
                            license.addProperty("skuId", skuId);

                            //Get the plans to disable
                            JsonArray plansToDisable = getPlansToDisable(selectedPlans, allPlans, existingDisabledplans);

                            // If the plans to disable length is equal to allPlans length, Remove the License instead of enabling it.
                            if(plansToDisable.size() == allPlans.length()) {
                                // Example: a SKU with three plans, two already disabled and one
                                // other selected, gives three plans to disable. That equals
                                // allPlans, so the SKU goes to removeLicenses rather than being
                                // updated.
                                removeLicenses.add(skuId);
                            }
                            else {
                                license.add("disabledPlans", plansToDisable);
                                addLicenses.add(license);
                            }
                        }
                    }
                }
                else {
                    // Each existing license contributes its skuId element unchanged.
                    for (int i = 0; i < existingLicenses.size(); i++) {
                        removeLicenses.add(existingLicenses.get(i).getAsJsonObject().get("skuId"));
                    }
                }
                // Add addLicenses and removeLicenses arrays to requestContent.
                requestContent.add("addLicenses", addLicenses);
                requestContent.add("removeLicenses", removeLicenses);
                break;
            case BOOLEAN :
                    // Boolean.valueOf takes only a case-insensitive "true" as true, so any other
                    // text, such as "yes", is sent as false.
                    requestContent.addProperty(restApiParamName, Boolean.valueOf(value.toString()));
                break;
            default:
                    // Every other data type is sent as the value's string form, so numbers and
                    // arrays arrive as JSON strings.
                    requestContent.addProperty(restApiParamName, value.toString());
                break;
        }
    }

    /**
     * Returns the disabledPlans array of the first existing license whose skuId matches, or a new
     * empty array when none matches.
     */
    public static JsonArray getExistingDisabledPlans(JsonArray existingLicenses, String skuId) {
        for (int i = 0; i < existingLicenses.size(); i++) {
            JsonObject existingLicense = existingLicenses.get(i).getAsJsonObject();
            if (existingLicense.get("skuId").getAsString().equals(skuId)) {
                return existingLicense.getAsJsonArray("disabledPlans");
            }
        }
        return new JsonArray();
    }

    /**
     * Appends each selected plan id not already present to the array it is given, and returns that
     * same array holding the union.
     */
    public static JsonArray getPlansToDisable(JSONArray selectedPlans, JSONArray allPlans, JsonArray existingDisabledplans) {
        JsonParser parser = new JsonParser();
        JsonArray plansToDisable = existingDisabledplans;

        for (int i = 0; i < selectedPlans.length(); i++) {
            // Each id text is parsed into a JsonElement so contains compares it with the Gson
            // elements already in the array.
            JsonElement jE =  parser.parse(selectedPlans.optString(i));
            if (!plansToDisable.contains(jE)) {
                plansToDisable.add(jE);
            }
        }
        return plansToDisable;
    }

    /**
     * Sends the prepared request and turns the outcome into a localized message.
     */
    public static String executeRequest(RestAPIRequest restApi, String token) throws Exception {
        HttpResponse response = RequestHandler.makeRequest(restApi.getUrl(), token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), restApi.getQueryMap(), restApi.getHeadersMap());
        int statusCode = response.getStatusLine().getStatusCode();
        JSONObject partial = null;
        JSONObject res = null;
        JSONObject errorObj = null;
        // Bodies of 202 and 204 responses are not read, which leaves res null so they count as
        // success. Any other body must be a JSON object, or parsing throws.
        if (statusCode != 204 && statusCode != 202) {
            String s = EntityUtils.toString(response.getEntity());
            res = new JSONObject(s);
        }
        if (res != null && res.has("error")) //No I18N
        {
            // STATUS_CODE is added to the same response object so it travels with the error
            // details into the exception below.
            errorObj = res;
            JSONObject error = res.getJSONObject("error");  //No I18N
            logger.info("execute.errorBody() -> " + error);   //No I18N
            logger.info("execute.message() -> " + error.getString("message"));    //No I18N
            logger.info("status code -> " + statusCode);  //No I18N
            errorObj.put("STATUS_CODE", statusCode);
        }
        String msg = "o365.mgmt.common.success";
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        if(errorObj!=null)
        {
            JSONObject errObj = errorObj.getJSONObject("error"); //No I18N
            // The exception is built only for its customized error object, which names a resource
            // key in MESSAGE and may hold format arguments in RB_PARAMS.
            JSONObject customizedErrObj = new MSRestAPIException(errorObj.getInt("STATUS_CODE"), errObj.optString("message", null), new Exception(errObj.optString("message")), restApi.getPathName(), null,errObj.optJSONArray("details")).getCustomizedErrorObj();
            if(customizedErrObj.has("RB_PARAMS"))
            {
                // RB_PARAMS must hold a String array, since it is cast directly rather than read
                // as JSON.
                msg = rb.handleGetObject(customizedErrObj.optString("MESSAGE", null), (String[])customizedErrObj.get("RB_PARAMS"));
            }
            else
            {
                msg = rb.getString(customizedErrObj.optString("MESSAGE", null));
            }
        }
        else
        {
            msg = rb.getString(msg);
        }
        return msg;
    }

    /**
     * Shared path for the fixed-operation wrappers. It resolves the account and REST request,
     * loads the cached parameters, seeds inputs with the user principal name plus defaults, and
     * executes.
     */
    public static String makeProcess(String objectId,long waadDomainId,String operationName) throws Exception
    {
        Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
        JSONObject result = getAPINameAndMgmtRestId(operationName);
        String apiName = result.get("REST_API_URL_PATH_NAME").toString(); //No I18N
        Long apiId = (Long) result.get("REST_API_URL_PATH_ID"); //No I18N
        long subOperationId = (Long) result.get("MGMT_REST_API_ID"); //No I18N
        RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest(apiId, apiName, o365AccountId);
        HashMap<List, JSONTransformer> paramListAndJSONTransformer = fillWithParamListAndJSONTransformer(subOperationId);
        List<Parameter> parameterList = new ArrayList<>();
        // The map from fillWithParamListAndJSONTransformer holds one entry, so this loop leaves
        // parameterList as that entry's key, and the get below finds its transformer.
        for(List<Parameter> key : paramListAndJSONTransformer.keySet())
        {
            parameterList = key;
        }
        JSONTransformer jsonTransformer = paramListAndJSONTransformer.get(parameterList);
        JSONObject inputs = new JSONObject();
        // objectId is the only caller value, stored under UserPrincipalName; every other input
        // comes from parameter defaults.
        inputs.put("UserPrincipalName",objectId); //No I18N
        validate(inputs,parameterList);
        String msgValue = executeOperation(objectId, parameterList, jsonTransformer, restApi, o365AccountId, inputs);
        return msgValue;
    }

    /**
     * Each wrapper below passes a fixed operation name to makeProcess. The name must match an
     * OPERATION_NAME row, or reading the missing keys from the empty lookup result throws.
     */
    public static String blockO365User(String objectId,long waadDomainId) throws Exception
    {
        String operationName = "BLOCK_USERS"; //No I18N
        String msgValue = makeProcess(objectId,waadDomainId, operationName);
        return msgValue;
    }
    public static String unBlockO365User(String objectId,long waadDomainId) throws Exception
    {
        String operationName = "UNBLOCK_USERS"; //No I18N
        String msgValue = makeProcess(objectId,waadDomainId, operationName);
        return msgValue;
    }
    public static String deleteO365UserAccount(String objectId,long waadDomainId) throws Exception
    {
        String operationName = "DELETE_USERS"; //No I18N
        String msgValue = makeProcess(objectId,waadDomainId, operationName);
        return msgValue;
    }
    public static String revokeLicense(String objectId,long waadDomainId) throws Exception
    {
        String operationName = "REMOVE_ALL_LICENSE"; //No I18N
        String msgValue = makeProcess(objectId,waadDomainId, operationName);
        return msgValue;
    }
    /**
     * Works like makeProcess but adds the caller's license selections under Licenses after
     * defaults are applied, so they replace any default for that name.
     */
    public static String removeSelectedLicense(String objectId,long waadDomainId,JSONArray licenseDetails) throws Exception
    {
        String operationName = "REMOVE_LICENSE"; //No I18N
        JSONObject result = getAPINameAndMgmtRestId(operationName);
        String apiName = result.get("REST_API_URL_PATH_NAME").toString(); //No I18N
        Long apiId = (Long) result.get("REST_API_URL_PATH_ID"); //No I18N
        long subOperationId = (Long) result.get("MGMT_REST_API_ID"); //No I18N
        Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
        RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest(apiId, apiName, o365AccountId);
        HashMap<List, JSONTransformer> paramListAndJSONTransformer = fillWithParamListAndJSONTransformer(subOperationId);
        List<Parameter> parameterList = new ArrayList<>();
        for(List<Parameter> key : paramListAndJSONTransformer.keySet())
        {
            parameterList = key;
        }
        JSONTransformer jsonTransformer = paramListAndJSONTransformer.get(parameterList);
        JSONObject inputs = new JSONObject();
        inputs.put("UserPrincipalName",objectId); //No I18N
        validate(inputs,parameterList);
        inputs.put("Licenses", licenseDetails);
        String msgValue = executeOperation(objectId, parameterList, jsonTransformer, restApi, o365AccountId, inputs);
        return msgValue;
    }

    /**
     * Reads one user into Properties, wrapping each value in a list. When getLicense is true it
     * also adds, per SKU, the list of successfully provisioned service plans.
     */
    public static Properties getO365UserProperties(String objectId,long waadDomainId,Boolean getLicense) throws Exception
    {
        Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
        RestAPIRequest restApi = RestAPIUtil.getRestAPIRequest("USERS",o365AccountId);
        String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
        // The substring from the first { to the last } is {id}, so v1.0/users/{id} becomes
        // v1.0/users/ plus the encoded object id, appended to the endpoint.
        String url = restApi.getEndpoint()+GET_USER_API_URL.replace(GET_USER_API_URL.substring(GET_USER_API_URL.indexOf("{"),GET_USER_API_URL.lastIndexOf("}")+1),RestAPIUtil.encodeURL(objectId));
        HttpResponse response = RequestHandler.makeRequest(url, token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), restApi.getQueryMap(), restApi.getHeadersMap());
        String s = EntityUtils.toString(response.getEntity());
        JSONObject res = new JSONObject(s);
        Properties props = new Properties();
        ArrayList list = new ArrayList();
        if(res.has("assignedLicenses"))
        {
            // The raw text of assignedLicenses decides IsLicensed: "[]" gives "false" and anything
            // else gives "true".
            list.add(res.get("assignedLicenses").toString().equals("[]") ? "false":"true");
            props.put("IsLicensed", list);
            // A fresh list is started so the IsLicensed list is not shared with later entries.
            list = new ArrayList();
        }
        if(getLicense)
        {
            url = restApi.getEndpoint()+LICENSE_DETAILS_API_URL.replace(LICENSE_DETAILS_API_URL.substring(LICENSE_DETAILS_API_URL.indexOf("{"),LICENSE_DETAILS_API_URL.lastIndexOf("}")+1),RestAPIUtil.encodeURL(objectId));
            // This request passes null instead of the query map, so the user request's query
            // options are not sent with it.
            HttpResponse responseLicenseDetails = RequestHandler.makeRequest(url, token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), null, restApi.getHeadersMap());
            String s1 = EntityUtils.toString(responseLicenseDetails.getEntity());
            JSONObject resLicenseDetails = new JSONObject(s1);
            JSONArray valueArr = new JSONArray(resLicenseDetails.optString("value","[]"));

            ArrayList arraylist = new ArrayList();
            for(int i = 0;i<valueArr.length();i++)
            {
                JSONObject value = valueArr.getJSONObject(i);
                JSONArray servicePlansArr = new JSONArray(value.optString("servicePlans"));
                Properties licenseDetails = new Properties();
                arraylist = new ArrayList();
                for(int j = 0;j<servicePlansArr.length();j++)
                {
                    JSONObject servicePlan = servicePlansArr.getJSONObject(j);
                    // Only plans with provisioningStatus Success are listed. For example, a SKU
                    // with one Success plan and one Disabled plan lists only the first.
                    if(servicePlan.optString("provisioningStatus").equals("Success"))
                    {
                        arraylist.add((servicePlan.optString("servicePlanName")));
                    }
                }
                // A SKU with no service plans is left out, while one whose plans all failed is
                // kept with an empty list.
                if(servicePlansArr.length()>0)
                {
                    licenseDetails.put(value.optString("skuPartNumber"),arraylist);
                    list.add(licenseDetails);
                }
            }
            if(!list.isEmpty()) {
                props.put("Licenses", list);
            }
        }
        for(String key : attributePropsMap.keySet())
        {
            // Missing keys, JSON nulls (JSONObject.NULL equals null) and empty arrays are skipped,
            // so such attributes are absent from the result rather than empty.
            if(key!=null && res.has(key) && !res.get(key).equals(null) && !res.get(key).toString().equals("[]"))
            {
                list = new ArrayList();
                if(key.equals("accountEnabled"))
                {
                    // An accountEnabled of true becomes BlockCredential "false", and the other way
                    // round.
                    list.add(Boolean.toString(!res.getBoolean(key)));
                }
                else
                {
                    list.add(res.get(key));
                }
                props.put(attributePropsMap.get(key),list);
            }
        }
        // WaadDomainId is always present, holding a single null element.
        list = new ArrayList();
        list.add(null);
        props.put("WaadDomainId",list); /* No Internationalization */
        return props;
    }

    // Wraps a value in a single-quoted PowerShell literal, doubling any quote characters inside it
    private static String quoteForPowerShell(String value) {
        // Example: O'Brien becomes 'O''Brien'. A null value becomes the text 'null' through
        // String.valueOf.
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * Removes the user from every non-dynamic group returned for it and returns the gathered
     * messages, which stay empty when no step reports an error.
     */
    public static String removeGroupMembers(String objectId, long waadDomainId, String tenantId, AdventNetResourceBundle rb) {

        String message = "";
        try
        {
            logger.log(Level.INFO, "Remove O365 group membership details");

            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);

            JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(o365AccountId);

            AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
            String env = Office365Handler.getAccountsCache(o365AccountId).optString("AZURE_ENVIRONMENT",null); /* No Internationalization */
            // The token is requested for the Graph endpoint of the account's configured
            // environment.
            String endPoint = Environment.getEnvironmentName(env).msGraph();
            String token = appCredential.getToken(endPoint);

            String requestType = "DELETE";
            String body = "";
            String exchangeCommand = "";

            Hashtable resultData = new Hashtable();

            JsonArray objects = new JsonArray();

            Boolean restApiError = Boolean.FALSE;

            String url = "";

            try {
                // Group ids are selected for memberOf together with mailEnabled, securityEnabled
                // and groupTypes, which the loop below reads along with @odata.type.
                url = endPoint + GET_DIRECTORY_OBJECTS_API_URL + objectId + "/memberOf?$select=id,mailEnabled,securityEnabled,groupTypes";
                String response = MSRestAPIHandler.makeRestCall(url, token, "GET", "");
                JsonObject obj = (new JsonParser()).parse(response).getAsJsonObject();
                // value holds one entry per object returned for the user, groups and other object
                // types alike.
                objects = (JsonArray) obj.get("value");

            } catch (RestAPIException ex) {
                // A 403 during the lookup returns a permission message naming the URL and stops
                // before any removal.
                if (ex.getStatusCode() == 403) {
                    message = MessageFormat.format(rb.getString("admp.admin.integ.rest_api.error.response_code_403"), url);
                    logger.log(Level.INFO, "REMOVE_GROUP_MEMBERS : RestAPIException - Because of not enough permissions, the endpoint -> " + url + " , returned with UnAuthorized Error" + ex);
                    return message;
                } else {
                    logger.log(Level.INFO, "REMOVE_GROUP_MEMBERS : RestAPIException - While getting existing relationship for user -> " + ex);
                    message = ex.getMessage();
                    return message;
                }
            }

            // No memberships returns a fixed message, which is not empty even though nothing
            // failed.
            if (objects.size() == 0) {
                return rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group");
            }

            for (int i = 0; i < objects.size(); i++) {

                JsonObject jsonElement = objects.get(i).getAsJsonObject();
                // Only entries whose @odata.type contains Group are processed; all others are
                // passed over.
                Boolean isGroup  = jsonElement.get("@odata.type").getAsString().contains("Group");

                if(isGroup){
                    // M365 and security groups are handled over Graph API, other groups through Exchange PowerShell
                    Boolean mailEnabled = jsonElement.get("mailEnabled").getAsBoolean();
                    Boolean securityEnabled = jsonElement.get("securityEnabled").getAsBoolean();
                    Boolean unified = jsonElement.getAsJsonArray("groupTypes").size() > 0;
                    // Example: groupTypes [Unified] with mailEnabled true is an M365 group. Empty
                    // groupTypes with mailEnabled false and securityEnabled true is a security
                    // group. Any other combination goes to PowerShell.
                    Boolean isM365Group = unified && mailEnabled;
                    Boolean isSecurityGroup = !unified && !mailEnabled &&securityEnabled;
                    JsonArray groupTypes = jsonElement.get("groupTypes").getAsJsonArray();
                    Boolean dynamic = false;

                    for(int j=0;j<groupTypes.size();j++){
                        // toString keeps the JSON quotes, so contains is used rather than equals
                        // to find DynamicMembership.
                        if(groupTypes.get(j).toString().contains("DynamicMembership")){
                            dynamic = true;
                        }
                    }
                    // Groups with DynamicMembership are skipped on both the Graph and PowerShell
                    // paths.
                    if(!dynamic){
                        // Groups failing this test each add one semicolon-terminated
                        // Remove-DistributionGroupMember cmdlet to exchangeCommand, so all
                        // PowerShell removals run as one command after the loop.
                        if(isM365Group    || isSecurityGroup){
                            // via graph
                            String response = ""; // No I18N
                            try{
                                // Deletes the member reference, e.g.
                                // endpoint/v1.0/groups/groupId/members/objectId/$ref.
                                url = endPoint + REMOVE_GROUPS_API_URL + jsonElement.get("id").getAsString() + "/members/" + objectId + "/$ref";
                                response = MSRestAPIHandler.makeRestCall(url, token, requestType, body);
                            }catch(RestAPIException ex) {
                                JSONObject responseObj = new JSONObject();
                                JSONObject messageObj = new JSONObject();
                                if (ex.getStatusCode() == 403) {
                                    messageObj.put("message", MessageFormat.format(rb.getString("admp.admin.integ.rest_api.error.response_code_403"), url));
                                    responseObj.put("error", messageObj); //No I18N
                                    response = responseObj.toString();
                                    logger.log(Level.INFO, "REMOVE_GROUP_MEMBERS : RestAPIException - Because of not enough permissions, the endpoint -> " + url + " , returned with UnAuthorized Error" + ex);
                                }
                                else if (ex.getMessage().contains("https://graph.microsoft.com/v1.0/groups/") && ex.getMessage().contains("/members/")) {
                                    // Reached when the failure message mentions the groups members
                                    // URL; that case is reported as the user not being a member.
                                    messageObj.put("message", rb.getString("admp.workflow.workflow_action.create_request.remove_user_not_a_member"));
                                    responseObj.put("error", messageObj); //No I18N
                                    response = responseObj.toString();
                                    logger.log(Level.INFO, "REMOVE_GROUP_MEMBERS : " + rb.getString("admp.workflow.workflow_action.create_request.remove_user_not_a_member"));
                                }else {
                                    messageObj.put("message", "community.common.error_message");
                                    responseObj.put("error", messageObj); //No I18N
                                    response = responseObj.toString();
                                }
                            }
                            // Only a non-empty response is parsed, as a JSON object with
                            // error.message. Only the first such message is appended, after which
                            // restApiError stays true.
                            if(!response.isEmpty()){
                                if(!restApiError){
                                    logger.log(Level.FINE, "REMOVE_GROUP_MEMBERS -> groupId : " +jsonElement.get("id").getAsString()+ ", ObjectId : "+objectId);
                                    JSONObject responseObj = new JSONObject(response);
                                    message = message+ (String) ((JSONObject)responseObj.get("error")).get("message");
                                }
                                restApiError = Boolean.TRUE;
                            }
                        }
                        else{
                            // form the exchange powershell command
                            exchangeCommand = exchangeCommand+ "Remove-DistributionGroupMember -Identity "+quoteForPowerShell(jsonElement.get("id").getAsString())+" -Confirm:$false -Member "+ quoteForPowerShell(objectId) +" -BypassSecurityGroupManagerCheck;";
                        }
                    }
                }
            }
            if (!exchangeCommand.isEmpty()) {
                // Runs only when at least one group needed PowerShell; otherwise resultData stays
                // empty and the check below does nothing.
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand, tenantId, new String[0], null);
            }
            if (resultData.containsKey("IS_ERROR") && (Boolean) resultData.get("IS_ERROR")) {
                // ERROR_MESSAGE is treated as a resource key, and its text is appended after any
                // Graph message.
                String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
                message = message + errorMessage;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            // An unexpected exception sets the generic error text only when no message has been
            // gathered yet, so an earlier Graph message is kept.
            if(message.isEmpty()){
                message = rb.getString("community.common.error_message");
            }
        }
        return message;
    }
}
