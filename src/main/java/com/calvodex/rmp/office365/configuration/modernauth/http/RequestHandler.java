package com.calvodex.rmp.office365.configuration.modernauth.http;

import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;

/**
 * HTTP calls of the modern-auth (OAuth) flows; sent through the common O365 request handler, whose
 * REST API failures come back here as IOException.
 */
public class RequestHandler {

    public static HttpResponse makeRequest(String url, String token, String methodType, String body, Map<String, String> query, Map<String, String> headers) throws IOException, URISyntaxException, JSONException {
        try {
            return com.calvodex.o365.server.http.RequestHandler.makeRequest(url, token, methodType, body, query, headers);
        } catch (RestAPIException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
