/*
 * Builds one JSON:API error object and renders it as JSON text. A Builder collects any subset of
 * the eight members, build copies them into final fields, and toString writes only the members
 * that are non-null. JSONAPIPayload turns a list of these errors into its "errors" array by
 * parsing the list's text, so toString must always yield a single JSON object.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONObject;

public class JSONAPIError {

    /**
     * The JSONObject members are held by reference, so any change a caller makes to a passed
     * object after build still shows in toString.
     */
    private final String id;
    private final JSONObject links;
    private final String status;
    private final String code;
    private final String title;
    private final String detail;
    private final JSONObject source;
    private final JSONObject meta;

    public static class Builder {

        private String id;
        private JSONObject links;
        private String status;
        private String code;
        private String title;
        private String detail;
        private JSONObject source;
        private JSONObject meta;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLinks(JSONObject links) {
            this.links = links;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder setSource(JSONObject source) {
            this.source = source;
            return this;
        }
        /**
         * Points the error at one request attribute: "price" becomes {"pointer":
         * DATA_ATTRIBUTES_PATH + "price"}. It replaces any source set earlier, as the other
         * setSource does, so the last call wins.
         */
        public Builder setSource(String attributeKeyName) {
            this.source = new JSONObject().put("pointer", JSONAPIConstants.DATA_ATTRIBUTES_PATH + attributeKeyName);
            return this;
        }

        public Builder setMeta(JSONObject meta) {
            this.meta = meta;
            return this;
        }

        public JSONAPIError build() {
            return new JSONAPIError(this);
        }
    }

    private JSONAPIError(JSONAPIError.Builder builder) {
        this.id = builder.id;
        this.links = builder.links;
        this.status = builder.status;
        this.code = builder.code;
        this.title = builder.title;
        this.detail = builder.detail;
        this.source = builder.source;
        this.meta = builder.meta;
    }

    @Override
    public String toString() {
        // Null members are left out rather than written as JSON null, so an error built with no
        // setters renders as {}.
        JSONObject error = new JSONObject();
        if (this.id != null) {
            error.put("id", this.id);
        }
        if (this.links != null) {
            error.put("links", this.links);
        }
        if (this.status != null) {
            error.put("status", this.status);
        }
        if (this.code != null) {
            error.put("code", this.code);
        }
        if (this.title != null) {
            error.put("title", this.title);
        }
        if (this.detail != null) {
            error.put("detail", this.detail);
        }
        if (this.source != null) {
            error.put("source", this.source);
        }
        if (this.meta != null) {
            error.put("meta", this.meta);
        }
        return error.toString();
    }
}
