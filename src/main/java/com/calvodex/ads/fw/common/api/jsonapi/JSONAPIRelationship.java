/*
 * Holds one named relationship of a resource, either to-one or to-many, as a list of resource
 * identifiers, and renders it as the JSON:API {"data": ...} object. JSONAPIPayload builds these
 * while parsing a request, and JSONAPIResource.toString places each one under its name.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAPIRelationship {

    private String relationshipName;
    private boolean isToOneRelationship;
    private boolean isToManyRelationship;
    /**
     * A to-one relationship keeps its single identifier as element 0 of this list, so both kinds
     * share one field.
     */
    private List<JSONAPIResourceIdentifier> data;

    public static class Builder {

        private String relationshipName;
        private boolean isToOneRelationship;
        private boolean isToManyRelationship;
        private List<JSONAPIResourceIdentifier> data;

        /**
         * Each setter raises only its own flag, so calling both leaves both true. toString and
         * getToOneResourceIdentifier then treat the relationship as to-one, reading data from
         * whichever setter ran last.
         */
        public Builder setToOneRelationship(String relationshipName, JSONAPIResourceIdentifier resourceIdentifier) {
            this.isToOneRelationship = true;
            this.relationshipName = relationshipName;
            this.data = new ArrayList<>(Arrays.asList(resourceIdentifier));
            return this;
        }

        /**
         * The caller's list is kept by reference, not copied.
         */
        public Builder setToManyRelationship(String relationshipName, List<JSONAPIResourceIdentifier> resourceIdentifiers) {
            this.isToManyRelationship = true;
            this.relationshipName = relationshipName;
            this.data = resourceIdentifiers;
            return this;
        }

        public JSONAPIRelationship build() {
            return new JSONAPIRelationship(this);
        }
    }
    private JSONAPIRelationship(JSONAPIRelationship.Builder builder){
        this.relationshipName = builder.relationshipName;
        this.isToOneRelationship = builder.isToOneRelationship;
        this.isToManyRelationship = builder.isToManyRelationship;
        this.data = builder.data;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public JSONAPIResourceIdentifier getToOneResourceIdentifier() {
        if (isToOneRelationship) {
            return data.get(0);
        }
        return null;
    }

    public List<JSONAPIResourceIdentifier> getToManyResourceIdentifier() {
        if (isToManyRelationship) {
            return data;
        }
        return null;
    }

    public boolean isToOneRelationship() {
        return this.isToOneRelationship;
    }

    public boolean isToManyRelationship() {
        return this.isToManyRelationship;
    }

    @Override
    public String toString() {
        // With neither flag set the result is {}; a to-one built with a null identifier also
        // yields {}, because the null check drops it.
        JSONObject data = new JSONObject();
        if (this.isToOneRelationship) {
            if (this.getToOneResourceIdentifier() != null) {
                data.put("data", new JSONObject(this.getToOneResourceIdentifier().toString()));
            }
        } else if (this.isToManyRelationship) {
            if (this.getToManyResourceIdentifier() != null) {
                data.put("data", new JSONArray(this.getToManyResourceIdentifier().toString()));
            }
        }
        return data.toString();
    }
}
