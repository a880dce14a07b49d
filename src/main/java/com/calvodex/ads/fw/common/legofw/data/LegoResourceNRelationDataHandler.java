/*
 * Lists and counts API resources whose query may join one-to-many related tables, so that paging
 * and counting work on distinct resource identifiers instead of on joined rows. The full query is
 * cloned twice. One clone is stripped to a DISTINCT identifier column and joined into the other as
 * a derived table named SubQuery, matched on the identifier column. The total count and the page
 * range are both applied to that subquery. Field selection checks the requested names against the
 * resource and joins the tables each field needs, and reference fields are read either as a single
 * value or as a collection.
 */
package com.calvodex.ads.fw.common.legofw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFields;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegoResourceNRelationDataHandler extends LegoDefaultDataHandler {

	public LegoResourceNRelationDataHandler(LegoAPIResourceContext resourceContext) {
		super(resourceContext);
	}

	@Override
	public JSONArray getResources(ADSPagination pagination, String[] selectFields, ADSSortObjectList sortObjectList, ADSRestFilter filter, boolean getTotalCount) {
		// Any pagination type other than OFFSET is rejected before a query is built, because the
		// page is applied as a row range on the identifier subquery.
		if(!pagination.getType().equals(ADSPagination.PaginationType.OFFSET)) {
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION, "Only OFFSET pagination is supported currently");
		}
		SelectQuery originalQuery = getSelectQuery(selectFields, sortObjectList, filter);
		// Two separate clones are taken so that stripping the subquery's columns leaves the outer
		// query's select list as built.
		SelectQuery baseQuery = (SelectQuery) originalQuery.clone();
		SelectQuery subQuery = (SelectQuery) originalQuery.clone();
		modifiedSubQuery(subQuery);
		Table derivedTable = new DerivedTable("SubQuery", subQuery);
		// Matches the identifier column of the resource's own table with the column of the same
		// name exposed under the derived table's alias.
		Criteria mergeCriteria = new Criteria(Column.getColumn(currentResource.getIdentifierField().getTableName(), currentResource.getIdentifierField().getColumnName()), Column.getColumn(derivedTable.getTableAlias(), currentResource.getIdentifierField().getColumnName()), 0);
		baseQuery.addJoin(new Join(Table.getTable(currentResource.getIdentifierField().getTableName()), derivedTable, mergeCriteria, 2));
		if (getTotalCount) {
			// The count runs on the DISTINCT identifier subquery, so a resource joined to three
			// related rows counts once; it runs before setRange so the page limits stay out of the
			// count.
			int totalCount = DBUtil.getUnmodifiedQueryCount(subQuery);
			pagination.setTotalObjects((long) totalCount);
		}
		// The range is set on the identifier subquery, so it limits distinct identifiers: for
		// example, a range of 10 covers 10 resources, not 10 joined rows.
		subQuery.setRange(pagination.getRange());
		// Rows are read through the outer query, whose select list still holds every requested
		// column.
		return getResourcesFromDB(baseQuery, selectFields);
	}

	@Override
	public int getResourceCount(ADSRestFilter filter) {
		// No select fields or sort are passed, so only the filter decides which identifiers are
		// counted.
		SelectQuery originalQuery = getSelectQuery(null, null, filter);
		SelectQuery baseQuery = (SelectQuery) originalQuery.clone();
		SelectQuery subQuery = (SelectQuery) originalQuery.clone();
		modifiedSubQuery(subQuery);
		Table derivedTable = new DerivedTable("SubQuery", subQuery);
		Criteria mergeCriteria = new Criteria(Column.getColumn(currentResource.getIdentifierField().getTableName(), currentResource.getIdentifierField().getColumnName()), Column.getColumn(derivedTable.getTableAlias(), currentResource.getIdentifierField().getColumnName()), 0);
		baseQuery.addJoin(new Join(Table.getTable(currentResource.getIdentifierField().getTableName()), derivedTable, mergeCriteria, 2));
		// Returns the number of distinct identifiers that match the filter, which is the same
		// figure getResources reports as the total.
		return DBUtil.getUnmodifiedQueryCount(subQuery);
	}

	@Override
	protected APIResourceFields getSelectFields(String[] selectFields) {
		// With no fields requested, the list-view default fields are returned when currentResourceId
		// is null, otherwise all fields.
		if(selectFields == null || selectFields.length == 0) {
			return currentResourceId == null ? currentResource.getListViewDefaultFields() : currentResource.getFields();
		}
		APIResourceFields selectedFields = new APIResourceFields();
		for(String fieldName: selectFields) {
			// Only the part before the first dot names the field, so a request for owner.name
			// selects the owner field.
			fieldName = fieldName.split("\\.")[0];
			// A name the resource does not define fails the whole request with INVALID_FIELD.
			if(currentResource.getFields().containsKey(fieldName) == false) {
				throw new ADSException(ADSError.INVALID_FIELD, "No such field: "+ fieldName + " in resource: "+ currentResource.getName());
			}
			APIResourceField field = currentResource.getFields().get(fieldName);
			selectedFields.add(field);
		}
		return selectedFields;
	}

	@Override
	protected void addSelectFields(SelectQuery selectQuery, Set<String> queryTablesSet, APIResourceFields fields) {
		for (Map.Entry<String, APIResourceField> entry : fields.entrySet()) {
			APIResourceField field = entry.getValue();
			// Identifier fields add no column in this loop.
			if(field.isIdentifier()) {
				continue;
			}
			// Reference fields still need their table joined, but their columns are added through
			// addReferenceFieldToSelectQuery and not as one plain column.
			if(field.getReferenceResource() != null) {
				String tableName = field.getTableName();
				// queryTablesSet records the tables already in the query, so joins are requested
				// only for tables not yet in it.
				if (!queryTablesSet.contains(tableName)) {
					LegoDataUtil.addJoins(currentResource, tableName, selectQuery, queryTablesSet);
				}
				addReferenceFieldToSelectQuery(selectQuery, queryTablesSet, field);
				continue ;
			}
			String tableName = field.getTableName();
			if (!queryTablesSet.contains(tableName)) {
				LegoDataUtil.addJoins(currentResource, tableName, selectQuery, queryTablesSet);
			}
			selectQuery.addSelectColumn(field.getColumn());
		}
	}

	@Override
	protected void setReferenceFieldValue(DataObject dataObject, Map<String, Row> rows, APIResourceField field, JSONObject resourceObject, List<Join> joins) throws DataAccessException {
		// Collection fields are stored as the result of getReferenceFieldValuesFromDO and all
		// other fields as the single value from getReferenceFieldValueFromDO, in both cases under
		// the field's name.
		if(field.isCollection()) {
			resourceObject.put(field.getName(), getReferenceFieldValuesFromDO(dataObject, rows, field, joins));
		} else {
			resourceObject.put(field.getName(), getReferenceFieldValueFromDO(dataObject, rows, field, joins));
		}
	}

	/**
	 * Turns a clone of the full query into the identifier-only subquery. Every select column is
	 * removed and the resource's identifier column is the only one added. DISTINCT then collapses
	 * the repeats that joins to related rows produce: for example, one resource joined to three
	 * related rows yields one identifier row.
	 */
	private void modifiedSubQuery(SelectQuery subQuery) {
		List<Column> selectColumns = subQuery.getSelectColumns();
		for(Column column : selectColumns) {
			subQuery.removeSelectColumn(column);
		}
		Column idColumn = Column.getColumn(currentResource.getIdentifierField().getTableName(), currentResource.getIdentifierField().getColumnName());
		subQuery.addSelectColumn(idColumn);
		subQuery.setDistinct(true);
	}
}
