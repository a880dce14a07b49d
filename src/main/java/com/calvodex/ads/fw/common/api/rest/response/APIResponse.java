package com.calvodex.ads.fw.common.api.rest.response;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a REST handler returns: status, content type, character encoding, extra headers and a
 * body. RestUtil writes it to the servlet response; subclasses give the body as text
 * (getContent) or, when isStreamContent is true, as a stream.
 */
public abstract class APIResponse {

    /**
     * Defaults are status 200, JSON and UTF-8, so a handler sets only what differs.
     */
    private int status = 200;
    private String contentType = "application/json";
    private String characterEncoding = "UTF-8";
    /**
     * LinkedHashMap, so iterating the headers follows the order in which they were set.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public abstract String getContent();

    /**
     * Read only when isStreamContent returns true, so a streaming subclass overrides both methods.
     */
    public InputStream getStreamContent() {
        return null;
    }

    public boolean isStreamContent() {
        return false;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * Returns the live map; changes made through it change the response.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Setting a name again replaces the earlier value, so each header has one value.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
