/*
 * Builds URL and API beans for a custom connection whose full URL is read from the preprocessed
 * auth props under the URL_NAME key, with no database lookups. The HTTP method and body come from
 * the action input's properties. Authorization headers come from the credential processor unless
 * an Authorization header is already present. Query params are always empty.
 */
package com.calvodex.wsmfw.apf.integration.connection.cmf.builder;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.impl.APFActionRESTAPIBuilderImpl;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * APF Connection REST API Builder for creating connection access URL builder, REST API builder
 */
public class APFCustomConnectionRESTAPIBuilderImpl extends APFActionRESTAPIBuilderImpl {

    private static final Logger LOGGER = Logger.getLogger(APFCustomConnectionRESTAPIBuilderImpl.class.getName());

    private Long appId = null;
    private Long appConfigId = null;
    private Long apiEndpointId = null;

    /**
     * Returns an empty string when the processor throws; only a fixed message is logged, without
     * the exception.
     */
    private String getAccessToken(APFBaseCredentialProcessor credentialProcessor, BaseCredential credential) {
        String accessToken = "";
        try {
            accessToken = credentialProcessor.getAuthorizationToken(credential);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing ");
        }
        return accessToken;
    }

    @Override
    public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception {

        try {

            APFActionInput actionInput = actionBuilderBean.getActionInput();

            HashMap<Object,Object> urlProps = actionInput.getURLValues();

            BaseCredential baseCredential = actionInput.getBaseCredential();

            APFBaseCredentialProcessor credentialProcessor = (APFBaseCredentialProcessor) urlProps.get("CREDENTIAL_PROCESSOR");

            JSONObject urlKeys = (JSONObject) urlProps.get("AUTH_PROPS");

            HashMap<Object, Object> properties = actionInput.getProperties();
            // properties must be non-null; METHOD is passed to the URL bean as given.
            String method = (String) properties.get("METHOD");

            if (baseCredential != null) {
                urlKeys = credentialProcessor.preProcess(baseCredential, urlKeys);
            } else {
                urlKeys = credentialProcessor.preProcess(urlKeys);
            }

            HashMap<Object, Object> headers = actionInput.getHeaderValues();

            if(!urlProps.containsKey("IGNORE_AUTH_HEADER")) {
                // Headers are built from the preprocessed keys, and constructHeaders may return a
                // new map that replaces the input's.
                headers = constructHeaders(headers, urlKeys, baseCredential, credentialProcessor);
            }

            String urlName = (String)urlProps.get("URL_NAME");

            // urlKeys must hold a string under urlName; org.json getString throws JSONException
            // otherwise, which the catch below stores on the bean.
            APFAPIURLBean urlBuilder = new APFAPIURLBean(urlKeys.getString(urlName), null, method, false, null);

            APFAPIBean apiBuilder = new APFAPIBean(headers, null);

            if(!urlProps.containsKey("IGNORE_BODY_CONTENT")) {
                // BODY_CONTENT is handed over as stored in properties, with no merging of URL
                // keys.
                apiBuilder.setBodyContent((HashMap<Object, Object>) properties.get("BODY_CONTENT"));
            }

            // Query params always end up as an empty array.
            ArrayList<String> paramsList = new ArrayList<>();

            String[] queryParams = paramsList.toArray(new String[0]);

            apiBuilder.setQueryParams(queryParams);

            actionInput.setURLId(urlBuilder.getURLId());

            actionBuilderBean.setURLBuilder(urlBuilder);

            actionBuilderBean.setApiBuilder(apiBuilder);

        } catch (Exception exception){
            LOGGER.log(Level.SEVERE, "Exception occurred in builder :: ",exception);
            actionBuilderBean.setException(exception);
        }


    }

    private HashMap<Object,Object> constructHeaders(HashMap<Object,Object> headers, JSONObject credentialProps, BaseCredential credential, APFBaseCredentialProcessor credentialProcessor){
        if(headers == null) {
            headers = new HashMap<>();
        }

        if(!headers.containsKey("Authorization")) {
            JSONObject headerObject = (JSONObject) credentialProcessor.getAuthorizationHeader(credential, credentialProps);
            Iterator<String> keys = headerObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                headers.put(key,headerObject.get(key));
            }
        }

        headers.put("Accept", "*/*");

        return headers;
    }



}
