package com.calvodex.ads.fw.common.api.rest.response;

import org.json.JSONObject;

/**
 * This class is used to represent a successful response
 */
public class APIResponseSuccess<T> extends APIResponse {
    private T responseMessage;
    private JSONObject links;
    private JSONObject meta;

    /**
     * This constructor is used to generate a success response with status code 200
     */
    public APIResponseSuccess(){
        this(null);
    }

    /**
     * This constructor is used to generate a success response with status code 200
     * @param responseMessage the java object that needs to be displayed in the response
     */
    public APIResponseSuccess(T responseMessage){
        this(200, responseMessage);
    }

    /**
     * This constructor is used to generate a success response
     * @param statusCode the status code of the http response
     * @param responseMessage the java object that needs to be displayed in the response
     */
    public APIResponseSuccess(Integer statusCode, T responseMessage){
        setStatus(statusCode);
        setContentType("application/json");
        setCharacterEncoding("UTF-8");
        this.responseMessage = responseMessage;
    }

    @Override
    public String getContent() {
        JSONObject data = new JSONObject();
        // A null message is written as an empty string, not as JSON null, so "data" is always
        // present in the body.
        data.put("data",responseMessage == null ? "" : responseMessage);

        if(links != null){
            data.put("links",links);
        }

        if(meta != null){
            data.put("meta",meta);
        }
        return data.toString();
    }

    /**
     * This method returns the success response message set for this object
     */
    public T getResponseMessage() {
        return responseMessage;
    }

    /**
     * This method sets an response message to the object
     */
    public void setResponseMessage(T responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * This method returns the JSONObject which contains all the links needed to access other resources related to this resource
     * @return JSON links which can be given in the response body
     */
    public JSONObject getLinks() {
        return links;
    }

    /**
     * This method returns the link of a related resource as given by the name
     * @return String The link to find the related resource
     */
    public String getLink(String linkName) {
        if(links == null) {
            return null;
        }
        // Throws JSONException if links exist but linkName is not among them; returns null only
        // when no links were set at all.
        return links.getString(linkName);
    }

    /**
     * This method adds the links needed to reach the other resources related to this resource
     * @param links JSON links which needs to be added to the response body
     */
    public void setLinks(JSONObject links) {
        this.links = links;
    }

    /**
     * This method adds the link needed to reach a related resource
     * @param linkName name of the link
     * @param link The link to move to a related resource
     */
    public void addLink(String linkName,String link) {
        if(links == null) {
            links = new JSONObject();
        }
        links.put(linkName,link);
    }


    /**
     * This method returns the JSONObject which contains meta data in the response body
     */
    public JSONObject getMetaData() {
        return meta;
    }

    /**
     * This method sets meta data which will be showed in the response body
     */
    public void setMetaData(JSONObject meta) {
        this.meta = meta;
    }

    /**
     * This method adds a meta data into the JSON data which will be shown in the response body
     */
    public void addMetaData(String metaKey, Object metaData) {
        // A null key is rejected explicitly, while a null value is stored as JSONObject.NULL so
        // the key still shows up in the meta object.
        if(metaKey == null) {
            throw new NullPointerException("metaKey is null");
        }
        if(meta == null) {
            meta = new JSONObject();
        }
        if(metaData == null) {
            metaData = JSONObject.NULL;
        }
        meta.put(metaKey,metaData);
    }

    /**
     * This method removes the meta data with the given key from the response body
     */
    public void removeMetaData(String metaKey) {
        // Throws NullPointerException if no metadata was ever added.
        meta.remove(metaKey);
    }
}
