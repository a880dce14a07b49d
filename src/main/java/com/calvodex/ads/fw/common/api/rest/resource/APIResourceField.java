/*
 * Represents one field of a resource as parsed from its JSON entry. It validates the name, splits
 * the "table.column" mapping into table and column names, and reads the boolean flags. A field
 * either holds a scalar type or names another resource through entity. Both the owning resource
 * and the referenced resource are stored only by name and looked up through APIResourceHolder on
 * every call.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.api.rest.resource.transformer.APIResourceTransformer;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;

import org.json.JSONObject;

public class APIResourceField {
    private final String name;
    private final String tableName;
    private final String columnName;
    private final String fieldTypeString;
    private final APIResourceTransformer.FieldType fieldType;
    private final boolean identifier;
    private final boolean collection;
    private final boolean partialField;
    private final boolean listViewDefault;
    private final String resourceName;
    private final String refResourceName;

    public APIResourceField(JSONObject json, String resourceName) {
        String rawName = json.getString(APIResourceConstants.Field.NAME);
        if (!rawName.matches(APIResourceConstants.Field.NAME_REGEX)) {
            throw new ADSException(ADSInternalError.ILLEGAL_ARGUMENT, "Invalid field." + APIResourceConstants.Field.NAME + " format: " + rawName + ". Must be snake_case and lowercase.");
        }
        this.name = rawName;
        // relational_mapping is required, since getString throws when it is absent.
        // "Users.FIRST_NAME" yields table "Users" and column "FIRST_NAME"; a value without a dot
        // leaves both null, and "a.b.c" keeps only "a" and "b".
        String relationalMapping = json.getString(APIResourceConstants.Field.RELATIONAL_MAPPING);
        this.tableName = relationalMapping != null && relationalMapping.contains(".") ? relationalMapping.split("\\.")[0] : null;
        this.columnName = relationalMapping != null && relationalMapping.contains(".") ? relationalMapping.split("\\.")[1] : null;
        this.identifier = json.optBoolean(APIResourceConstants.Field.IDENTIFIER, false);
        this.partialField = json.optBoolean(APIResourceConstants.Field.PARTIAL_FIELD, false);
        this.collection = json.optBoolean(APIResourceConstants.Field.COLLECTION, false);
        this.listViewDefault = json.optBoolean(APIResourceConstants.Field.LISTVIEW_DEFAULT, false);
        this.resourceName = resourceName;

        // When entity is present, the field is a reference, and any type key is ignored, leaving
        // both type values null. Otherwise type is required, and its string is converted through
        // FieldType.getFieldType.
        if (json.has(APIResourceConstants.Field.ENTITY)) { // reference to another resource
            refResourceName = json.getString(APIResourceConstants.Field.ENTITY);
            fieldTypeString = null;
            fieldType = null;
        } else {
            refResourceName = null;
            fieldTypeString = json.getString(APIResourceConstants.Field.TYPE);
            fieldType = APIResourceTransformer.FieldType.getFieldType(fieldTypeString);
        }
    }

    public String getName() {
        return this.name;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public Table getTable() {
        return Table.getTable(this.tableName);
    }

    public Column getColumn() {
        // The alias is the table and column names joined directly, so "Users" and "FIRST_NAME"
        // give the alias "UsersFIRST_NAME".
        return Column.getColumn(this.tableName, this.columnName, this.tableName + this.columnName);
    }

    public String getFieldTypeName() {
        return this.fieldTypeString;
    }

    public APIResourceTransformer.FieldType getFieldType() {
        return fieldType;
    }

    public boolean isIdentifier() {
        return this.identifier;
    }

    public boolean isCollection() {
        return this.collection;
    }

    public boolean isPartialField() {
        return this.partialField;
    }

    public boolean isListViewDefault() {
        return this.listViewDefault;
    }

    public APIResource getResource() {
        if (this.resourceName != null && !this.resourceName.isEmpty()) {
            return APIResourceHolder.getInstance().getResourceByName(this.resourceName);
        }
        return null;
    }

    /**
     * Resolved by name on each call with no caching, so the result reflects whatever the holder
     * has registered at that moment.
     */
    public APIResource getReferenceResource() {
        if (this.refResourceName != null && !this.refResourceName.isEmpty()) {
            return APIResourceHolder.getInstance().getResourceByName(this.refResourceName);
        }
        return null;
    }

    /**
     * For reference fields, type is null and entity is the referenced resource's full JSON,
     * including its own fields. The listview_default flag is not exported.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", this.name);
        json.put("table_name", this.tableName);
        json.put("column_name", this.columnName);
        json.put("type", this.fieldType);
        json.put("identifier", this.identifier);
        json.put("collection", this.collection);
        json.put("partial_field", this.partialField);
        if (this.refResourceName != null) {
            json.put("entity", this.getReferenceResource().toJSON());
        }
        return json;
    }
}
