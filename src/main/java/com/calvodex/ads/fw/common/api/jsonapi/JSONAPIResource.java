/*
 * Represents one JSON:API resource object with an optional id, a type, attributes, relationships
 * and meta, and renders it as JSON text. JSONAPIPayload creates these from a request and
 * serialises them, and toString omits every member that is null or empty.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class JSONAPIResource {

    private String id;
    private String type;
    private JSONObject attributes;
    private List<JSONAPIRelationship> relationships;
    private JSONObject meta;

    /**
     * Leaves id null, so toString writes no id until setId adds one.
     */
    public JSONAPIResource(String type, JSONObject attributes) {
        this.type = type;
        this.attributes = attributes;
    }

    public JSONAPIResource(String id, String type, JSONObject attributes) {
        this.id = id;
        this.type = type;
        this.attributes = attributes;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public List<JSONAPIRelationship> getRelationships() {
        return relationships;
    }
    /**
     * A linear search that returns the first relationship with that name, or null if none matches.
     * The relationship list must already be set; a resource parsed without "relationships" keeps
     * it null, and the loop then throws NullPointerException.
     */
    public JSONAPIRelationship getRelationships(String relationshipName) {
        for(JSONAPIRelationship relationship:relationships)
        {
            if(relationship.getRelationshipName().equals(relationshipName))
                return relationship;
        }
        return null;
    }
    public void setRelationships(List<JSONAPIRelationship> relationships) {
        this.relationships = relationships;
    }
    /**
     * Replaces any existing list with a new one holding just this relationship.
     */
    public void setRelationships(JSONAPIRelationship relationships) {
        this.relationships = new ArrayList<>(Arrays.asList(relationships));
    }
    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        JSONObject resource = new JSONObject();
        if (this.id != null && !this.id.isEmpty()) {
            resource.put("id", this.id);
        }
        if (this.type != null && !this.type.isEmpty()) {
            resource.put("type", this.type);
        }
        if (this.attributes != null && !this.attributes.isEmpty()) {
            resource.put("attributes", this.attributes);
        }
        // Each relationship goes under its own name; when two share a name, the later one
        // overwrites the earlier in the JSON object.
        if (this.relationships != null && !this.relationships.isEmpty()) {
            JSONObject relationships = new JSONObject();
            for (JSONAPIRelationship relationship : this.relationships) {
                relationships.put(relationship.getRelationshipName(), new JSONObject(relationship.toString()));
            }
            resource.put("relationships", relationships);
        }
        if (this.meta != null && !this.meta.isEmpty()) {
            resource.put("meta", this.meta);
        }
        return resource.toString();
    }
}
