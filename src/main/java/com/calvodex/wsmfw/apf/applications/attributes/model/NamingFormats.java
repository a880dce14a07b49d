/*
 * Holds one naming format's settings and turns them into JSON. It can be built from explicit
 * values or from a persistence Row, and the Row form leaves some fields unset.
 * setFormatNameToColNameMap adds a lookup table: it parses the parameter names out of formatValue,
 * runs one joined query, and maps each parameter to its attribute column name. That map is the
 * only state filled in after construction. getFormatNameToColNameMap returns null until the setter
 * has run, so the setter must be called first, and formatValue must already be set.
 */
package com.calvodex.wsmfw.apf.applications.attributes.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.ParseExpression;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Naming-format settings read from a format row, plus an optional map from format parameter names
 * to attribute column names.
 */
public class NamingFormats implements ModelInterface {

    private Long namingFormatID;
    private String formatDisplayName;
    private String formatValue;
    private Long createdTime;
    private Long lastModifiedTime;
    private Integer restrictedLength;
    private Boolean removeUmlauts;
    private Boolean removeCharacters;
    private Boolean trimSpaces;
    private String removalCharacters;
    private String exampleValues;
    /**
     * Null until setFormatNameToColNameMap runs, and also null when no parameter resolves; toJSON
     * never includes it.
     */
    private Map<String,String> formatNameToColNameMap;

    /**
     * Every argument is stored as given, with no null checks or validation.
     */
    public NamingFormats(Long namingFormatID, String formatDisplayName, String formatValue, Long createdTime, Long lastModifiedTime, Integer restrictedLength, Boolean removeUmlauts, Boolean removeCharacters, Boolean trimSpaces, String removalCharacters, String exampleValues) {
        this.namingFormatID = namingFormatID;
        this.formatDisplayName = formatDisplayName;
        this.formatValue = formatValue;
        this.createdTime = createdTime;
        this.lastModifiedTime = lastModifiedTime;
        this.restrictedLength = restrictedLength;
        this.removeUmlauts = removeUmlauts;
        this.removeCharacters = removeCharacters;
        this.trimSpaces = trimSpaces;
        this.removalCharacters = removalCharacters;
        this.exampleValues = exampleValues;
    }

    /**
     * createdTime, lastModifiedTime and trimSpaces are not read from the row and stay null.
     */
    public NamingFormats(Row namingFormatRow) {
        // Each cast throws ClassCastException if the row holds a value of a different Java type
        // for that column.
        namingFormatID = (Long) namingFormatRow.get("FORMAT_ID");
        formatDisplayName = (String) namingFormatRow.get("FORMAT_DISPLAY_NAME");
        formatValue = (String) namingFormatRow.get("FORMAT_VALUE");
        restrictedLength = (Integer) namingFormatRow.get("RESTRICTED_LENGTH");
        removeUmlauts = (Boolean) namingFormatRow.get("REMOVE_UMLAUTS");
        removeCharacters = (Boolean) namingFormatRow.get("REMOVE_CHARACTERS");
        removalCharacters = (String) namingFormatRow.get("REMOVAL_CHARACTERS");
        exampleValues = (String) namingFormatRow.get("EXAMPLE_VALUE");
    }

    /**
     * Resolves each parameter in formatValue to the ATTRIBUTE_COLUMN_NAME of the attribute mapped
     * to it, for the given application and entity. The name matches use the Boolean.FALSE flag of
     * Criteria.
     */
    public void setFormatNameToColNameMap(String appName,String entityName) throws Exception {
        // The filter below depends on these names, so formatValue must be set before this call.
        List<String> formatNames = ParseExpression.getAttributes(formatValue);
        Map<String, String> formatNameToColNameMap = new HashMap<>();
        // The application, entity and parameter criteria are combined with AND, so a row must
        // match all three.
        Criteria criteria = new Criteria(Column.getColumn("APFApplications","APP_NAME"), appName, QueryConstants.EQUAL, Boolean.FALSE);
        criteria = criteria.and(new Criteria(Column.getColumn("APFEntity","ENTITY_NAME"), entityName, QueryConstants.EQUAL, Boolean.FALSE));
        // The IN list holds every parameter name parsed out of formatValue.
        criteria = criteria.and(new Criteria(Column.getColumn("APFFormatComponentAttributeMap","PARAM_NAME"), formatNames.toArray(), QueryConstants.IN));
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
        query.setCriteria(criteria);
        // The inner joins chain applications to app-entity links, then to entities and attributes,
        // then to the parameter mapping; attributes with no mapping row are dropped.
        query.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("APFAttributes", "APFFormatComponentAttributeMap", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
        // ATTRIBUTE_ID is selected from both tables so the two row sets can be paired after the
        // query returns.
        query.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"));
        query.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_COLUMN_NAME"));
        query.addSelectColumn(Column.getColumn("APFFormatComponentAttributeMap", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("APFFormatComponentAttributeMap", "PARAM_NAME"));
        query.addSelectColumn(Column.getColumn("APFFormatComponentAttributeMap", "ATTRIBUTE_ID"));
        DataObject attriColumnDO = CommonUtil.getPersistence().get(query);
        // The two tables' rows are read as separate iterators and paired by ATTRIBUTE_ID.
        Iterator<Row> attriColumnRows = attriColumnDO.getRows("APFAttributes");
        Iterator<Row> formatColumnRows = attriColumnDO.getRows("APFFormatComponentAttributeMap");
        // Keyed by Object because ATTRIBUTE_ID is read without a cast; a lookup finds a match only
        // when both tables give equal values of the same type.
        Map<Object, String> attributeIdToColName = new HashMap<>();
        while (attriColumnRows.hasNext()) {
            Row attriColumnRow = attriColumnRows.next();
            attributeIdToColName.put(attriColumnRow.get("ATTRIBUTE_ID"), (String)attriColumnRow.get("ATTRIBUTE_COLUMN_NAME"));
        }
        // Example: parameters "a" and "b" are parsed, and only "a" maps to an attribute with
        // column X. The result is {a=X}, and "b" is simply absent.
        while (formatColumnRows.hasNext()) {
            Row formatColumnRow = formatColumnRows.next();
            // If no APFAttributes row has this ATTRIBUTE_ID, null is stored as the column name,
            // and that entry still makes the map non-empty.
            String attributeColumnName = attributeIdToColName.get(formatColumnRow.get("ATTRIBUTE_ID"));
            String paramName = (String)formatColumnRow.get("PARAM_NAME");
            // A repeated parameter name keeps the last column name put for it.
            formatNameToColNameMap.put(paramName,attributeColumnName);
        }
        // An empty result is stored as null, so callers must check for null and not for emptiness.
        this.formatNameToColNameMap = (!formatNameToColNameMap.isEmpty())?formatNameToColNameMap : null;
    }

    public Long getNamingFormatID() {
        return namingFormatID;
    }

    public String getFormatDisplayName() {
        return formatDisplayName;
    }

    public String getFormatValue() {
        return formatValue;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Integer getRestrictedLength() {
        return restrictedLength;
    }

    public Boolean getRemoveUmlauts() {
        return removeUmlauts;
    }

    public Boolean getRemoveCharacters() {
        return removeCharacters;
    }

    /**
     * Always null for objects built from a Row, because that constructor never sets it.
     */
    public Boolean getTrimSpaces() {
        return trimSpaces;
    }

    public String getRemovalCharacters() {
        return removalCharacters;
    }

    public String getExampleValues() {
        return exampleValues;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this object's state.
     */
    public Map<String,String> getFormatNameToColNameMap(){
        return formatNameToColNameMap;
    }

    @Override
    public JSONObject toJSON() {
        // With org.json, putting a null value removes the key. Fields that are null, such as
        // createdTime, lastModifiedTime and trimSpaces after Row construction, are therefore left
        // out of the JSON rather than written as null.
        JSONObject json = new JSONObject();
        json.put("displayName",formatDisplayName);
        json.put("formatValue",formatValue);
        json.put("createdTime",createdTime);
        json.put("lastModifiedTime",lastModifiedTime);
        json.put("restrictedLength",restrictedLength);
        json.put("removeUmlauts",removeUmlauts);
        json.put("removeCharacters",removeCharacters);
        json.put("trimSpaces",trimSpaces);
        json.put("removalCharacters", removalCharacters);
        json.put("exampleValues",exampleValues);
        // The key is "formatId", while the field is namingFormatID.
        json.put("formatId",namingFormatID);
        // "attributeId" carries namingFormatID, the same value as "formatId".
        json.put("attributeId",namingFormatID);
        return json;
    }
}
