/*
 * Models a top-level JSON:API document: data as one resource or a list, or a list of errors, plus
 * meta and included. Its Builder either takes ready objects or parses a request body through
 * setData(JSONObject), turning data and its relationships into JSONAPIResource and
 * JSONAPIRelationship objects. The private constructor enforces that data and errors never coexist
 * and that included needs data. toString and getAsJsonObject render each member by parsing the
 * text its own toString yields, so every member type must print valid JSON.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAPIPayload {

    /**
     * Only one of data and dataCollection is expected; when both are set, rendering writes data
     * and ignores the list.
     */
    private JSONAPIResource data;
    private List<JSONAPIResource> dataCollection;
    private List<JSONAPIError> errors;
    private JSONObject meta;
    private List<JSONAPIResource> included;

    public static class Builder {

        private JSONAPIResource data;
        private List<JSONAPIResource> dataCollection;
        private List<JSONAPIError> errors;
        private JSONObject meta;
        private List<JSONAPIResource> included;

        public Builder setData(JSONAPIResource data) {
            this.data = data;
            return this;
        }

        public Builder setData(List<JSONAPIResource> dataCollection) {
            this.dataCollection = dataCollection;
            return this;
        }

        /**
         * A body without a "data" member leaves the builder unchanged. An "id" member picks the
         * constructor that sets the id; without one the resource has no id. A missing type or
         * missing attributes come through optString and optJSONObject and do not throw, but each
         * relationship identifier needs both "id" and "type", or getString throws JSONException.
         */
        public Builder setData(JSONObject request) {
            if (request.has("data")) {
                JSONObject data = request.getJSONObject("data");
                JSONAPIResource resource = null;
                if(data.has("id"))
                {
                     resource = new JSONAPIResource(data.getString("id"), data.optString("type"), data.optJSONObject("attributes"));
                }
                else{
                    resource =  new JSONAPIResource(data.optString("type"), data.optJSONObject("attributes"));
                }
                // Relationships are read in key order: {"data":{"id":"7","type":"user"}} becomes a
                // to-one relationship with one identifier, and an array of two such objects
                // becomes a to-many with two.
                if (data.has("relationships")) {
                    List<JSONAPIRelationship> relationshipList = new ArrayList<>();
                    JSONObject relationships = data.getJSONObject("relationships");
                    Iterator<String> relationshipsNames = relationships.keys();
                    while (relationshipsNames.hasNext()) {
                        String relationshipName = relationshipsNames.next();
                        // Each relationship member must be an object holding "data"; any value
                        // other than a JSONObject or null is cast to JSONArray, so a scalar there
                        // fails with a ClassCastException. A null to-one is dropped like an empty
                        // to-many array.
                        Object relationshipInstance = relationships.getJSONObject(relationshipName).get("data");
                        if (relationshipInstance instanceof JSONObject) {
                            JSONObject relationshipObject = (JSONObject) relationshipInstance;
                            JSONAPIResourceIdentifier resourceIdentifier = new JSONAPIResourceIdentifier(relationshipObject.getString("id"), relationshipObject.getString("type"));
                            JSONAPIRelationship relationship = new JSONAPIRelationship.Builder().setToOneRelationship(relationshipName, resourceIdentifier).build();
                            relationshipList.add(relationship);
                        } else if (relationshipInstance != JSONObject.NULL) {
                            JSONArray relationshipArray = (JSONArray) relationshipInstance;
                            List<JSONAPIResourceIdentifier> relationshipIdentifiers = new ArrayList<>();
                            for (int i = 0; i < relationshipArray.length(); i++) {
                                JSONObject relationshipObject = relationshipArray.getJSONObject(i);
                                JSONAPIResourceIdentifier resourceIdentifier = new JSONAPIResourceIdentifier(relationshipObject.getString("id"), relationshipObject.getString("type"));
                                relationshipIdentifiers.add(resourceIdentifier);
                            }
                            if (!relationshipIdentifiers.isEmpty()) {
                                JSONAPIRelationship relationship = new JSONAPIRelationship.Builder().setToManyRelationship(relationshipName, relationshipIdentifiers).build();
                                relationshipList.add(relationship);
                            }
                        }
                    }
                    // This is set only when "relationships" is present, so a resource parsed
                    // without it keeps a null relationship list.
                    resource.setRelationships(relationshipList);
                }
                this.data = resource;
            }
            return this;
        }

        /**
         * Wraps the single error in a new mutable list, replacing any errors set before.
         */
        public Builder setError(JSONAPIError error) {
            this.errors = new ArrayList<>(Arrays.asList(error));
            return this;
        }

        public Builder setErrors(List<JSONAPIError> errors) {
            this.errors = errors;
            return this;
        }

        public Builder setMeta(JSONObject meta) {
            this.meta = meta;
            return this;
        }

        public Builder setIncluded(List<JSONAPIResource> included) {
            this.included = included;
            return this;
        }

        /**
         * Building with nothing set is allowed and yields an empty document; the servlet uses this
         * for its 204 replies.
         */
        public JSONAPIPayload build() throws IllegalArgumentException {
            return new JSONAPIPayload(this);
        }
    }

    private JSONAPIPayload() {
    }

    private JSONAPIPayload(JSONAPIPayload.Builder builder) {
        // Example: setData(resource) plus setError(e) throws IllegalArgumentException, and
        // setIncluded(list) alone throws too, while errors with meta and no data passes.
        if ((builder.data != null || builder.dataCollection != null) && builder.errors != null) {
            throw new IllegalArgumentException("The members data and errors MUST NOT coexist in a JSONAPI Payload.");
        } else if ((builder.data == null && builder.dataCollection == null) && builder.included != null) {
            throw new IllegalArgumentException("If a JSONAPI Payload does not contain a top-level data key, the included member MUST NOT be present either.");
        }
        this.data = builder.data;
        this.dataCollection = builder.dataCollection;
        this.errors = builder.errors;
        this.meta = builder.meta;
        this.included = builder.included;
    }

    public JSONAPIResource getData() {
        return data;
    }

    public List<JSONAPIResource> getDataCollection() {
        return dataCollection;
    }

    public List<JSONAPIError> getErrors() {
        return errors;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<JSONAPIResource> getIncluded() {
        return included;
    }

    public String toString() {
        JSONObject payload = new JSONObject();
        if (this.data != null || this.dataCollection != null) {
            if (this.data != null) {
                // Members are re-parsed from text rather than inserted directly, so meta is
                // written as a fresh copy. Lists rely on their toString giving bracketed,
                // comma-separated element text, as the standard collections do, e.g. "[{...},
                // {...}]".
                payload.put("data", new JSONObject(this.data.toString()));
            } else {
                payload.put("data", new JSONArray(this.dataCollection.toString()));
            }
        }
        if (this.errors != null) {
            payload.put("errors", new JSONArray(this.errors.toString()));
        }
        if (this.meta != null) {
            payload.put("meta", new JSONObject(this.meta.toString()));
        }
        if (this.included != null) {
            payload.put("included", new JSONArray(this.included.toString()));
        }
        return payload.toString();
    }
    /**
     * Renders the same way as toString but returns the JSONObject; the servlet passes this to
     * JSONAPIUtil.setResponseJSON.
     */
    public JSONObject getAsJsonObject()
    {
        JSONObject payload = new JSONObject();
        if (this.data != null || this.dataCollection != null) {
            if (this.data != null) {
                payload.put("data", new JSONObject(this.data.toString()));
            } else {
                payload.put("data", new JSONArray(this.dataCollection.toString()));
            }
        }
        if (this.errors != null) {
            payload.put("errors", new JSONArray(this.errors.toString()));
        }
        if (this.meta != null) {
            payload.put("meta", new JSONObject(this.meta.toString()));
        }
        if (this.included != null) {
            payload.put("included", new JSONArray(this.included.toString()));
        }
        return payload;
    }
}
