/*
 * Builds one persistence SelectQuery for an API resource and turns the fetched DataObject into
 * JSON. getSelectQuery starts from the identifier field's table and column, then adds selected
 * fields, sort columns, filter criteria and parent scoping in that order; getResources adds offset
 * paging and an optional total, getResource adds an id criterion, and getResourceCount only
 * counts. Every add step shares one set of table names already in the query and skips joining a
 * table it records. getResourcesFromDB walks the identifier table's rows and reaches the rows of
 * other tables through the query's own joins, recursing into the partial fields of referenced
 * resources.
 */
package com.calvodex.ads.fw.common.legofw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.resource.APIResource;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFields;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFilter;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegoDefaultDataHandler {

    /**
     * Resource being queried; its identifier field fixes the base table of every query and the id
     * column that is always selected.
     */
    protected final APIResource currentResource;

    /**
     * Id of a single record, or null for a list request; the null case changes the default field
     * set and rejects collection fields.
     */
    protected final Long currentResourceId;

    /**
     * Chain of enclosing resources whose ids restrict the results; null means the query is not
     * scoped.
     */
    protected final LegoAPIResourceContext.APIResourceParent currentResourceParent;

    public LegoDefaultDataHandler(LegoAPIResourceContext resourceContext) {
        this.currentResource = resourceContext.getCurrentResource();
        this.currentResourceId = resourceContext.getCurrentResourceId();
        this.currentResourceParent = resourceContext.getCurrentResourceParent();
    }

    /**
     * Only OFFSET paging is accepted; any other type throws before a query is built. The total is
     * written into the caller's pagination object as a side effect.
     */
    public JSONArray getResources(ADSPagination pagination, String[] selectFields, ADSSortObjectList sortObjectList, ADSRestFilter filter, boolean getTotalCount) {
        if (!pagination.getType().equals(ADSPagination.PaginationType.OFFSET)) {
            throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION, "Only OFFSET pagination is supported currently");
        }

        SelectQuery selectQuery = getSelectQuery(selectFields, sortObjectList, filter);

        if (getTotalCount) {
            // Counted before setRange is applied, so the total covers every matching row rather
            // than just the requested page.
            int totalUsers = DBUtil.getUnmodifiedQueryCount(selectQuery);
            pagination.setTotalObjects((long) totalUsers);
        }

        selectQuery.setRange(pagination.getRange());

        return getResourcesFromDB(selectQuery, selectFields);
    }

    /**
     * Passing null fields still selects the default field set, so those fields' joins are part of
     * the counted query as well.
     */
    public int getResourceCount(ADSRestFilter filter) {
        SelectQuery selectQuery = getSelectQuery(null, null, filter);
        return DBUtil.getUnmodifiedQueryCount(selectQuery);
    }

    public JSONObject getResource(String[] selectFields) {
        // A null id would make this a list request elsewhere in the class, and zero is rejected as
        // unset.
        if(this.currentResourceId == null|| this.currentResourceId == 0) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Current resource id is not set properly");
        }

        SelectQuery selectQuery = getSelectQuery(selectFields, null, null);

        // The id column sits on the base table, which is already in the query, so this criterion
        // needs no extra join even though addFilter has already run.
        Criteria idCriteria = new Criteria(this.currentResource.getIdentifierField().getColumn(), this.currentResourceId, QueryConstants.EQUAL);
        DBUtil.addCriteriaToQuery(selectQuery, idCriteria);

        try {
            // When no row matches, the array is empty and getJSONObject(0) throws JSONException,
            // which is reported as RESOURCE_NOT_FOUND.
            return getResourcesFromDB(selectQuery, selectFields).getJSONObject(0);
        } catch (JSONException e) {
            throw new ADSException(ADSError.RESOURCE_NOT_FOUND, "Resource not found with id: " + currentResourceId + " for resource: " + currentResource.getName(), e);
        }
    }

    protected SelectQuery getSelectQuery(String[] selectFields, ADSSortObjectList sortObjectList, ADSRestFilter filter) {
        APIResourceField identifierField = currentResource.getIdentifierField();

        SelectQuery selectQuery = new SelectQueryImpl(identifierField.getTable());
        selectQuery.addSelectColumn(identifierField.getColumn());

        // Seeded with the base table so no later step joins it again; each step checks this set
        // before adding joins.
        Set<String> queryTablesSet = new LinkedHashSet<>();
        queryTablesSet.add(identifierField.getTableName());

        addSelectFields(selectQuery, queryTablesSet, getSelectFields(selectFields));

        addSort(selectQuery, sortObjectList, queryTablesSet);
        addFilter(selectQuery, filter, queryTablesSet);
        // Scoping runs last so its criteria are added after the filter criteria and their joins.
        addParentScoping(selectQuery, currentResource, currentResourceParent, queryTablesSet);

        return selectQuery;
    }

    /**
     * Only the part of each name before the first dot is used, so "owner.name" selects the whole
     * owner field. An unknown name throws INVALID_FIELD, and list requests reject collection
     * fields.
     */
    protected APIResourceFields getSelectFields(String[] selectFields) {
        if (selectFields == null || selectFields.length == 0) {
            // With no fields asked for, a list request gets the list view defaults and a
            // single-record request gets every field. A null id marks a list request.
            return currentResourceId == null ? currentResource.getListViewDefaultFields() : currentResource.getFields();
        }

        APIResourceFields selectedFields = new APIResourceFields();

        for (String fieldName : selectFields) {
            fieldName = fieldName.split("\\.")[0]; //atleast one level field
            if (!currentResource.getFields().containsKey(fieldName)) {
                throw new ADSException(ADSError.INVALID_FIELD, "No such field: " + fieldName + " in resource: " + currentResource.getName());
            }

            APIResourceField field = currentResource.getFields().get(fieldName);

            if (currentResourceId == null && field.isCollection()) {
                throw new ADSException(ADSError.INVALID_FIELD, "Collection field not supported in select: " + fieldName + " in resource: " + currentResource.getName());
            }

            selectedFields.add(field);
        }

        return selectedFields;
    }

    protected void addSelectFields(SelectQuery selectQuery, Set<String> queryTablesSet, APIResourceFields fields) {
        for (Entry<String, APIResourceField> entry : fields.entrySet()) {
            APIResourceField field = entry.getValue();

            // The identifier column was already selected in getSelectQuery.
            if (field.isIdentifier()) {
                continue;
            }

            if (field.getReferenceResource() != null) {
                // List view defaults can still contain collections, so this skip matters even
                // though getSelectFields rejects explicitly named ones.
                if (currentResourceId == null && field.isCollection()) {
                    continue;
                }

                String tableName = field.getTableName();
                if (!queryTablesSet.contains(tableName)) {
                    LegoDataUtil.addJoins(currentResource, tableName, selectQuery, queryTablesSet);
                }

                // A reference field contributes the columns of the referenced resource's partial
                // fields, not a column of its own.
                addReferenceFieldToSelectQuery(selectQuery, queryTablesSet, field);
            }
            else {
                String tableName = field.getTableName();
                if (!queryTablesSet.contains(tableName)) {
                    LegoDataUtil.addJoins(currentResource, tableName, selectQuery, queryTablesSet);
                }

                // Two fields can map to the same column, and this check keeps it to one select
                // column.
                if (!selectQuery.getSelectColumns().contains(field.getColumn())) { //avoid duplicate fetching
                    selectQuery.addSelectColumn(field.getColumn());
                }
            }
        }
    }

    /**
     * Joins the referenced resource's identifier table, resolving the path from the resource that
     * owns the field, then adds each partial field. A nested reference recurses with refResource
     * as the resource its joins are resolved from.
     */
    protected void addReferenceFieldToSelectQuery(SelectQuery selectQuery, Set<String> queryTablesSet, APIResourceField field) {
        APIResource refResource = field.getReferenceResource();
        APIResourceFields refResourcePartialFields = refResource.getPartialFields();

        //include the identifier field table for this reference resource
        if (!queryTablesSet.contains(refResource.getIdentifierField().getTableName())) { //avoid duplicate joins
            LegoDataUtil.addJoins(field.getResource(), refResource.getIdentifierField().getTableName(), selectQuery, queryTablesSet);
        }

        //for each field in the partial fields of the reference resource
        for (Entry<String, APIResourceField> refEntry : refResourcePartialFields.entrySet()) {
            APIResourceField refField = refEntry.getValue();

            if (refField.getReferenceResource() != null) { //is reference
                String tableName = refField.getTableName();
                if (!queryTablesSet.contains(tableName)) { //avoid duplicate joins
                    LegoDataUtil.addJoins(refResource, tableName, selectQuery, queryTablesSet);
                }

                addReferenceFieldToSelectQuery(selectQuery, queryTablesSet, refField); //recursive call to add nested reference fields
            }
            else {
                String refTableName = refField.getTableName();
                if (!queryTablesSet.contains(refTableName)) {
                    LegoDataUtil.addJoins(refResource, refTableName, selectQuery, queryTablesSet);
                }

                if (!selectQuery.getSelectColumns().contains(refField.getColumn())) { //avoid duplicate fetching
                    selectQuery.addSelectColumn(refField.getColumn());
                }
            }
        }
    }

    /**
     * Each sort name is cut at its first dot and must be a plain, non-identifier field of this
     * resource; anything else throws INVALID_FIELD. The sort column's table is joined if missing.
     */
    protected void addSort(SelectQuery selectQuery, ADSSortObjectList sortObjectList, Set<String> queryTablesSet) {
        if(sortObjectList != null && !sortObjectList.isEmpty()) {

            sortObjectList.forEach((ADSSortObject sortObject) -> {
                String fieldName = sortObject.getField();
                fieldName = fieldName.split("\\.")[0]; //atleast one level field

                if(currentResource.getFields().containsKey(fieldName)) {
                    APIResourceField field = currentResource.getFields().get(fieldName);

                    if (field.isIdentifier()) {
                        throw new ADSException(ADSError.INVALID_FIELD, "Sorting on identifier field is not allowed: " + fieldName + " in resource: " + currentResource.getName());
                    }

                    if(field.getReferenceResource() != null) {
                        throw new ADSException(ADSError.INVALID_FIELD, "Sorting on reference field is not allowed: " + fieldName + " in resource: " + currentResource.getName());
                    }
                    String tableName = field.getTableName();
                    if (!queryTablesSet.contains(tableName)) {
                        LegoDataUtil.addJoins(currentResource, tableName, selectQuery, queryTablesSet);
                    }

                    // getIsAscending is mapped to a Boolean for the SortColumn constructor.
                    selectQuery.addSortColumn(new SortColumn(field.getColumn(), sortObject.getIsAscending() ? Boolean.TRUE : Boolean.FALSE));
                }
                else {
                    throw new ADSException(ADSError.INVALID_FIELD, "No such field: " + fieldName + " in resource: " + currentResource.getName());
                }
            });
        }

        //primary key sorting ensures a stable order for records having the same sort value
        selectQuery.addSortColumn(new SortColumn(currentResource.getIdentifierField().getColumn(), true));
    }

    /**
     * Merges the filter's criteria into the query, then joins every table those criteria name that
     * is not joined yet, because a filter can reference tables no selected field brought in.
     */
    protected void addFilter(SelectQuery selectQuery, ADSRestFilter filter, Set<String> queryTablesSet) {
        if(filter != null) {
            APIResourceFilter resourceFilter = APIResourceUtil.getAPIResourceFilter(filter, currentResource, false);
            Criteria criteria = resourceFilter.buildCriteria();
            DBUtil.addCriteriaToQuery(selectQuery, criteria);
        }

        // Reads the query's whole criteria, not only the filter's part, so tables from criteria
        // added earlier are covered too.
        Criteria criteria = selectQuery.getCriteria();
        for (String tableName : DBUtil.getTableList(criteria)) {
            if (!queryTablesSet.contains(tableName)) {
                LegoDataUtil.addJoins(currentResource, tableName, selectQuery, queryTablesSet);
            }
        }
    }

    /**
     * When a relationship field links the resource to its parent, that field's column must equal
     * the parent id. Otherwise a mapping table is used: the parent's reference field to this
     * resource gives the table, which is inner-joined on this resource's id, and its column
     * pointing at the parent's main table must equal the parent id.
     */
    protected void addParentScoping(SelectQuery selectQuery, APIResource resource , LegoAPIResourceContext.APIResourceParent parent, Set<String> queryTablesSet) {
        if(parent == null) {
            return;
        }

        //check if there is a relationship between the current resource and the parent resource
        APIResourceField relationshipField = LegoDataUtil.getRelationshipField(resource, parent.getResource());

        Column col;
        if(relationshipField != null) { //many to one or one to many
            if (!queryTablesSet.contains(relationshipField.getTableName())) {
                LegoDataUtil.addJoins(resource, relationshipField.getTableName(), selectQuery, queryTablesSet);
            }
            col = relationshipField.getColumn();

            Criteria parentCriteria = new Criteria(col, parent.getId(), QueryConstants.EQUAL);
            DBUtil.addCriteriaToQuery(selectQuery, parentCriteria);
        }
        else { //many to many
            // Many-to-many case: the link is found on the parent's side, as the parent's reference
            // field pointing to this resource.
            APIResourceField parentIdField = parent.getResource().getIdentifierField();
            APIResourceField childRefField = parent.getResource().getReferenceFieldForResource(resource.getName());

            if(childRefField == null) {
                throw new ADSException(ADSInternalError.INTERNAL_ERROR, "No reference field found in resource: " + currentResource.getName() + " for parent resource: " + parent.getResource().getName());
            }

            String referringTable = childRefField.getTableName();
            if (!queryTablesSet.contains(referringTable)) {

                // join table with primary resource to get join with parent resource
                APIResourceField identifierField = resource.getIdentifierField();
                APIResourceField idField = identifierField;
                // Joins this resource's identifier column to the mapping table's reference column;
                // as an inner join it keeps only resources with a mapping row.
                Join join = new Join(idField.getTable(), childRefField.getTable(), new String[] {idField.getColumnName()}, new String[] {childRefField.getColumnName()}, Join.INNER_JOIN);
                DBUtil.addJoinToQuery(selectQuery, join);
                queryTablesSet.add(referringTable);
            }

            // add criteria to query
            String parentMainTable = parentIdField.getTableName();
            // Finds which column of the mapping table refers to the parent's main table; without
            // one no parent criterion can be built.
            String parentColInMappingTable = LegoDataUtil.getReferringColumnName(parentMainTable, childRefField.getTableName());
            if (parentColInMappingTable == null) {
                throw new ADSException(ADSInternalError.INTERNAL_ERROR, "No foreign key found in table: " + childRefField.getTableName() + " referring to table: " + parentMainTable);
            }
            col = Column.getColumn(referringTable, parentColInMappingTable);

            Criteria parentCriteria = new Criteria(col, parent.getId(), QueryConstants.EQUAL);
            DBUtil.addCriteriaToQuery(selectQuery, parentCriteria);
        }

        if(parent.getParent() != null) {
            // Each ancestor adds its own criterion. For example, with parent id 3 and grandparent
            // id 5, the first pass limits rows to parent 3, then the recursive call, using the
            // parent resource, limits parent rows to grandparent 5.
            addParentScoping(selectQuery, parent.getResource(), parent.getParent(), queryTablesSet); //recursive call for parent's parent scoping
        }
    }

    /**
     * Recomputes the field set from the same input used to build the query, so the JSON keys match
     * what was selected. The query's join list is kept because other tables' rows are found by
     * following those joins.
     */
    protected JSONArray getResourcesFromDB(SelectQuery selectQuery, String[] selectFields) {
        JSONArray resultArray = new JSONArray();
        APIResourceFields selectedFields = getSelectFields(selectFields);
        List<Join> joins = selectQuery.getJoins();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            APIResourceField idField = currentResource.getIdentifierField();

            Iterator primaryTableRowIterator = dataObject.getRows(idField.getTableName());

            while (primaryTableRowIterator.hasNext()) {
                Row primaryTableRow = (Row) primaryTableRowIterator.next();
                // A fresh per-record cache of rows by table name, seeded with the base row so
                // every join chain can end at it.
                HashMap<String, Row> rows = new HashMap<>();
                rows.put(idField.getTableName(), primaryTableRow);

                JSONObject resourceObject = new JSONObject();

                // The id is always written, passed through the resource's transformer; it is
                // skipped in the loop below to avoid writing it twice.
                resourceObject.put(idField.getName(), currentResource.getTransformer().getTransformedValue(idField, primaryTableRow.get(idField.getColumnName())));

                if (Objects.nonNull(selectedFields) && !selectedFields.isEmpty())
                {
                    for (Entry<String, APIResourceField> entry : selectedFields.entrySet())
                    {
                        APIResourceField field = entry.getValue();

                        if (field.isIdentifier())
                        {
                            continue;
                        }

                        if (field.getReferenceResource() != null)
                        {
                            setReferenceFieldValue(dataObject, rows, field, resourceObject, joins);
                        }
                        else
                        {
                            setFieldValue(currentResource, dataObject, rows, field, resourceObject, joins);
                        }
                    }
                }

                resultArray.put(resourceObject);
            }
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, "Error fetching resources from DB", e);
        }

        return resultArray;
    }

    protected void setReferenceFieldValue(DataObject dataObject, Map<String, Row> rows, APIResourceField field, JSONObject resourceObject, List<Join> joins) throws DataAccessException {
        // In a list request the key is left out entirely rather than written as null.
        if (field.isCollection()) { //collection field cannot be part of the main resource listing
            if(currentResourceId == null) {
                return;
            }
            resourceObject.put(field.getName(), getReferenceFieldValuesFromDO(dataObject, rows, field, joins));
        }
        else { // not collection
            resourceObject.put(field.getName(), getReferenceFieldValueFromDO(dataObject, rows, field, joins));
        }
    }

    /**
     * Finds the row of the field's table for the current record, using the cache in rows before
     * following joins, and writes the transformed column value under the field's name.
     */
    protected void setFieldValue(APIResource apiResource, DataObject dataObject, HashMap<String, Row> rows, APIResourceField field, JSONObject resourceJson, List<Join> joins) throws DataAccessException {
        String tableName = field.getTableName();
        String columnName = field.getColumnName();

        Row tableRow = rows.get(tableName);
        // A table already looked up with no matching row is stored as null, and containsKey stops
        // the lookup from being repeated; the transformer then receives null.
        if(tableRow == null && !rows.containsKey(tableName)) {
            tableRow = getRow(dataObject, rows, tableName, joins);
            rows.put(tableName, tableRow);
        }

        Object dbValue = tableRow == null ? null : tableRow.get(columnName);
        Object apiValue = apiResource.getTransformer().getTransformedValue(field, dbValue);

        resourceJson.put(field.getName(), apiValue);
    }

    /**
     * Builds a single nested object from the referenced resource's partial fields. It shares the
     * caller's rows cache, so rows found here are reused for the main record. An object is
     * returned even when the related row is missing, holding transformed nulls.
     */
    protected JSONObject getReferenceFieldValueFromDO(DataObject dataObject, Map<String, Row> rows, APIResourceField field, List<Join> joins) throws DataAccessException {

        APIResource refResource = field.getReferenceResource();

        APIResourceFields refResourcePartialFields = refResource.getPartialFields();

        JSONObject refObject = new JSONObject();

        for (Entry<String, APIResourceField> refEntry : refResourcePartialFields.entrySet()) {
            APIResourceField refField = refEntry.getValue();

            if (refField.getReferenceResource() != null) { //recursive call for reference field
                JSONObject nestedRefObject = getReferenceFieldValueFromDO(dataObject, rows, refField, joins);
                refObject.put(refField.getName(), nestedRefObject);
            }
            else {
                // Callers pass a HashMap, either the per-record map or a per-element copy, which
                // is why this cast holds.
                setFieldValue(refResource, dataObject, (HashMap<String, Row>) rows, refField, refObject, joins);
            }
        }

        return refObject;
    }

    /**
     * Returns one nested object for each row of the field's table that is linked to the current
     * record through the joins.
     */
    protected JSONArray getReferenceFieldValuesFromDO(DataObject dataObject, Map<String, Row> rows, APIResourceField field, List<Join> joins) throws DataAccessException {
        APIResource refResource = field.getReferenceResource();

        APIResourceFields refResourcePartialFields = refResource.getPartialFields();

        JSONArray refArray = new JSONArray();

        Iterator<Row> refRowsIterator = getRows(dataObject, (HashMap<String, Row>) rows, field.getTableName(), joins);

        while(refRowsIterator.hasNext()) {
            Row refRow = refRowsIterator.next();

            // Each element works on its own copy with the collection table's row replaced, so
            // later lookups resolve through this element's row. Rows cached for one element do not
            // leak into the next element or into the parent record.
            HashMap<String, Row> iterationRows = new HashMap<>(rows);
            iterationRows.put(field.getTableName(), refRow); //overwrite previous value

            JSONObject refObject = new JSONObject();

            for (Entry<String, APIResourceField> refEntry : refResourcePartialFields.entrySet()) {
                APIResourceField refField = refEntry.getValue();

                if (refField.getReferenceResource() != null) { //recursive call for reference field
                    JSONObject nestedRefObject = getReferenceFieldValueFromDO(dataObject, iterationRows, refField, joins);
                    refObject.put(refField.getName(), nestedRefObject);
                }
                else {
                    setFieldValue(refResource, dataObject, iterationRows, refField, refObject, joins);
                }
            }

            refArray.put(refObject);
        }

        return refArray;
    }

    /**
     * Uses the first join whose referenced table matches the name, ignoring case, and gets the row
     * related to the cached row of its base table. If the base row is not cached, it is resolved
     * recursively but not stored. A table no join reaches throws INTERNAL_ERROR.
     */
    private Row getRow(DataObject dataObject, HashMap<String, Row> rows, String tableName, List<Join> joins) throws DataAccessException {

        //fetch direct using existing join
        for (Join join : joins) {
            if (join.getReferencedTableName().equalsIgnoreCase(tableName)) {
                String baseTable = join.getBaseTableName();
                if (rows.containsKey(baseTable)) {
                    //base table is present in map, return that particular row
                    return dataObject.getRow(tableName, rows.get(baseTable));
                }
                else {
                    //base table not present in map, fetch row again for base table recursively and return the row based on it
                    return dataObject.getRow(tableName, getRow(dataObject, rows, baseTable, joins));
                }
            }
        }
        throw new ADSException(ADSInternalError.INTERNAL_ERROR, "No join found for table: " + tableName);
    }

    /**
     * Works like getRow but returns every related row; when the base table is not cached, it
     * collects the related rows of each base row into one list, in base-row order.
     */
    private Iterator<Row> getRows(DataObject dataObject, HashMap<String, Row> rows, String tableName, List<Join> joins) throws DataAccessException {

        //fetch direct using existing join
        for (Join join : joins) {
            if (join.getReferencedTableName().equalsIgnoreCase(tableName)) {
                String baseTable = join.getBaseTableName();
                if (rows.containsKey(baseTable)) {
                    //base table is present in map, return those particular rows
                    return dataObject.getRows(tableName, rows.get(baseTable));
                }
                else {
                    //base table not present in map, fetch row again for base table recursively and return the rows based on it
                    Iterator<Row> baseRows = getRows(dataObject, rows, baseTable, joins);
                    List<Row> allRows = new ArrayList<>();
                    while (baseRows.hasNext()) {
                        Row baseRow = baseRows.next();
                        Iterator<Row> refRows = dataObject.getRows(tableName, baseRow);
                        while (refRows.hasNext()) {
                            allRows.add(refRows.next());
                        }
                    }
                    return allRows.iterator();
                }
            }
        }
        throw new ADSException(ADSInternalError.INTERNAL_ERROR, "No join found for table: " + tableName);
    }


}
