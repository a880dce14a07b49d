/*
 * Builds the URL bean and API bean for a connection request from the action input's URL values.
 * The credential processor first preprocesses the auth properties. Database rows tied to the
 * credential then resolve the app, app config and endpoint ids, which drive URL resolution,
 * headers, body content and the authorization header. Those ids sit in instance fields that
 * loadConfigAndMappingRow assigns and getUrlBuilder reads, and nothing clears them between calls.
 * doBuild logs failures and stores them on the builder bean instead of throwing.
 */
package com.calvodex.wsmfw.apf.integration.connection.cmf.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.impl.APFActionRESTAPIBuilderImpl;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * APF Connection REST API Builder for creating connection access URL builder, REST API builder
 */
public class APFConnectionRESTAPIBuilderImpl extends APFActionRESTAPIBuilderImpl {

    private static final Logger LOGGER = Logger.getLogger(APFConnectionRESTAPIBuilderImpl.class.getName());
    /**
     * Only assigned by loadConfigAndMappingRow, never reset, so a later build on the same instance
     * starts from whatever an earlier one left.
     */
    private Long appId = null;
    private Long appConfigId = null;
    private Long apiEndpointId = null;

    @Override
    public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception {

        try {

            APFActionInput actionInput = actionBuilderBean.getActionInput();

            HashMap<Object,Object> urlProps = actionInput.getURLValues();

            BaseCredential baseCredential = actionInput.getBaseCredential();

            // CREDENTIAL_PROCESSOR and AUTH_PROPS must be present; a missing processor fails at
            // preProcess with a NullPointerException that the catch below stores on the bean.
            APFBaseCredentialProcessor credentialProcessor = (APFBaseCredentialProcessor) urlProps.get("CREDENTIAL_PROCESSOR");

            JSONObject urlKeys = (JSONObject) urlProps.get("AUTH_PROPS");

            // Picks the preProcess overload by whether a credential exists; the returned JSON
            // replaces urlKeys for every later step.
            if (baseCredential != null) {
                urlKeys = credentialProcessor.preProcess(baseCredential, urlKeys);
            } else {
                urlKeys = credentialProcessor.preProcess(urlKeys);
            }

            // Map copy of the preprocessed keys, used both as extra headers and as the value
            // source for undefined body parameters.
            HashMap<Object,Object> urlKeyMap = APFCommonUtil.convertJSONToHashMap(urlKeys);

            // Supplies an empty header map when the input has none, so the auth keys can be merged
            // in below.
            if(actionInput.getHeaderValues() == null){
                actionInput.setHeaderValues(new HashMap<Object, Object>());
            }

            HashMap<Object, Object> headers = actionInput.getHeaderValues();

            APFAPIURLBean urlBuilder = getUrlBuilder(urlKeys, (String)urlProps.get("URL_NAME"), baseCredential);

            // Second pass over the base URL with the preprocessed keys; getUrlBuilder has already
            // processed it once with merged or app-config parameters.
            urlBuilder.processBaseURL(urlKeys);

            if(headers != null){
                // Every preprocessed auth key is sent as a header, overwriting any same-named
                // header from the input.
                headers.putAll(urlKeyMap);
            }

            APFAPIBean apiBuilder = new APFAPIBean(urlBuilder, headers,urlKeyMap);

            // Always load default content, which will override in before preparing if needed.
            apiBuilder.loadBodyContent(null);

            // Only the presence of IGNORE_BODY_CONTENT matters, not its value; when present the
            // default body loaded above is kept.
            if(!urlProps.containsKey("IGNORE_BODY_CONTENT")) {

                loadBodyContent(apiBuilder, urlBuilder, urlKeyMap);
            }

            // Presence of IGNORE_AUTH_HEADER skips this step; otherwise the handler derives
            // authorization headers from the credential, processor, keys and both finished beans,
            // and appends them.
            if(!urlProps.containsKey("IGNORE_AUTH_HEADER")) {
                apiBuilder.appendHeaders(
                        APFCredentialModuleHandler.getAuthorizationHeaderMap(
                                baseCredential, credentialProcessor,
                                urlKeys, apiBuilder, urlBuilder
                        ));
            }

            actionInput.setURLId(urlBuilder.getURLId());

            actionBuilderBean.setURLBuilder(urlBuilder);

            actionBuilderBean.setApiBuilder(apiBuilder);

        } catch (Exception exception){
            // Not rethrown, so callers must check the builder bean for a stored exception.
            LOGGER.log(Level.SEVERE, "Exception occurred in builder :: ",exception);
            actionBuilderBean.setException(exception);
        }


    }

    /**
     * loadConfigAndMappingRow runs before the URL bean is built because it sets appId and
     * apiEndpointId. URL parameters come from authProps merged with the credential's connection
     * props when a mapping row exists. Without a mapping row, the app config's URL keys are used
     * when appConfigId is known. Otherwise authProps is used unchanged.
     */
    private APFAPIURLBean getUrlBuilder (JSONObject authProps,String urlName, BaseCredential credential) throws Exception {
        Long environmentId = null;
        // ENVIRONMENT_ID is optional; without it the URL bean receives a null environment id.
        if(authProps.has("ENVIRONMENT_ID")){
            environmentId = authProps.getLong("ENVIRONMENT_ID");
        }

        Row connectionMappingRow = loadConfigAndMappingRow(authProps, credential);

        APFAPIURLBean authURLBuilder = new APFAPIURLBean(appId, urlName, apiEndpointId, environmentId);
        authURLBuilder = authURLBuilder.build();
        JSONObject urlParams = authProps;
        if(connectionMappingRow != null || appConfigId != null) {
            if (connectionMappingRow != null) {
                // A mapping row is only returned when the credential and its id are non-null, so
                // credential.getAuthCredentialId() cannot be null here.
                urlParams = JSONUtil.mergeJSON(authProps, APFCredentialUtil.getConnectionProps(credential.getAuthCredentialId()), Boolean.FALSE);
            }
            else
            {
                // Reached when appConfigId is set without a connection mapping; the
                // APF_APPLICATIONS implementation's URL keys replace authProps entirely.
                APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl(
                        "APF_APPLICATIONS");
                urlParams = apfApplicationImpl.getAMURLKeys(appConfigId);
            }
        }
        authURLBuilder.processBaseURL(urlParams);
        return authURLBuilder;
    }

    /**
     * Returns the app-vs-connection mapping row for the credential, or null when there is no
     * credential id. An APP_ID in authProps takes precedence. Otherwise appId comes from the
     * mapping row or, failing that, from appConfigId.
     */
    private Row loadConfigAndMappingRow(JSONObject authProps, BaseCredential credential) throws DataAccessException {
        if(authProps.has("APP_ID")){
            appId = authProps.getLong("APP_ID");
        }
        if (credential != null && credential.getAuthCredentialId() != null) {
            Row extendedPropsRow = APFCredentialUtil.getExtendedCredentialRow(credential.getAuthCredentialId());
            Row connectionMappingRow = APFCredentialUtil.getAppVsConnectionMappingRow(credential.getAuthCredentialId());
            Row appConfigVsCredentialMappingRow = APFCredentialUtil.getAppConfigVsAuthCredentialMappingRow(credential.getAuthCredentialId());
            // Endpoint and app config ids are read only when the credential maps to an app config,
            // and extendedPropsRow must then be non-null.
            if(appConfigVsCredentialMappingRow != null) {
                apiEndpointId = (Long) extendedPropsRow.get("API_ENDPOINT_ID");
                appConfigId = (Long) appConfigVsCredentialMappingRow.get("APP_CONFIG_ID");
            }
            // The ENDPOINT name is the fallback, matched against API_ENDPOINT_NAME; if no row
            // matches, the get call fails and the whole build fails.
            if(apiEndpointId == null && authProps.has("ENDPOINT")){
                Criteria endPointCriteria = new Criteria(Column.getColumn("APFAPIEndpoints","API_ENDPOINT_NAME"),authProps.getString("ENDPOINT"),0);
                apiEndpointId = (Long) DBUtil.getRowFromTable("APFAPIEndpoints",endPointCriteria).get("API_ENDPOINT_ID");
            }
            if (appId == null) {
                if (connectionMappingRow != null) {
                    appId = (Long) connectionMappingRow.get("APP_ID");
                } else {
                    // With neither APP_ID nor a mapping row, appId is derived from appConfigId,
                    // which is still null when no app config mapping was found.
                    appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
                }
            }
            return connectionMappingRow;
        }else if (authProps.has("ENDPOINT")) {
            Criteria endPointCriteria = new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"), authProps.getString("ENDPOINT"), 0);
            apiEndpointId = (Long) DBUtil.getRowFromTable("APFAPIEndpoints", endPointCriteria).get("API_ENDPOINT_ID");
        }
        return null;
    }

    /**
     * Builds the body from the query params, read as alternating name/value entries, then from the
     * BODY_CONTENT URL params. Defined params use their stored value. The others read urlValueMap
     * under the upper-cased name, e.g. param grant_type reads key GRANT_TYPE. Later entries
     * overwrite earlier ones with the same name.
     */
    public void loadBodyContent(APFAPIBean apiBuilder, APFAPIURLBean apiURLBuilder, HashMap<Object,Object> urlValueMap){
        try {
            HashMap<Object, Object> bodyContent = new HashMap<>();

            String[] queryParams = apiBuilder.getQueryParams();

            // Expects an even-length array; with an odd length the last name has no value and the
            // index read throws, which escapes this catch and reaches doBuild's.
            for(int i = 0; i < queryParams.length;i+= 2)
            {
                bodyContent.put(queryParams[i],queryParams[i + 1]);
            }

            Iterator<Row> paramsItr = apiURLBuilder.getParamsDO().getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.BODY_CONTENT, 0));
            while (paramsItr.hasNext()) {
                Row paramRow = paramsItr.next();
                // A null IS_DEFINED fails on unboxing.
                if ((Boolean)paramRow.get("IS_DEFINED")) {
                    bodyContent.put(paramRow.get("PARAM_NAME"), paramRow.get("PARAM_VALUE"));
                } else {
                    // A key missing from urlValueMap puts a null value into the body.
                    bodyContent.put(paramRow.get("PARAM_NAME"), urlValueMap.get(((String)paramRow.get("PARAM_NAME")).toUpperCase()));
                }
            }
            apiBuilder.setBodyContent(bodyContent);
        } catch (DataAccessException dae) {
            // setBodyContent is skipped here, so the default body loaded in doBuild remains.
            LOGGER.log(Level.SEVERE, "Exception Occurred while loading body content for API :: ", dae);
        }
    }

}
