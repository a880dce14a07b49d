/*
 * Base for per-application user handlers: subclasses supply table, column, join, criteria and
 * cache hooks, and the shared code turns them into paged user queries and into user actions run as
 * management tasks. Reads build a select query rooted at the primary table, join the tables needed
 * by the filter, the requested attributes and the sort, then map each primary row to an APFUser
 * whose values come from the related rows. Cursor pagination writes the last row's ID and sort
 * value as JSON in getNextCursor and reads them back in getPaginationCriteria, so both must use
 * the same keys. Actions create and start a task, poll its status in the cache once per second,
 * then read the per-entity results.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFRestAttributeList;
import com.calvodex.wsmfw.apf.applications.attributes.dataTypes.APFAttributeDataObject;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.directory.ud.UniversalDirectoryUserHandler;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwSelectedObjects;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwTaskResponseGenerator;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.util.APFSortObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented By Application
 */
public abstract class ApplicationUserHandler {

	/**
	 * Root table of every query built here; its rows are the ones turned into users, and the other
	 * tables are reached from them.
	 */
	protected abstract String getPrimaryTable();

	protected abstract String getPrimaryColumn();

	/**
	 * Column compared against false both in getDeleteCriteria and in checkUserValidity.
	 */
	protected abstract String getDeleteColumn();

	/**
	 * Column that getUserIDFromObjectID matches against the ENTITY_ID returned by a management
	 * task.
	 */
	protected abstract String getDirUniqueEntityIDColumn();

	protected abstract Join getTableJoin(String tableName);

	/**
	 * Must return false when the table cannot be joined; getSelectQuery then rejects the request
	 * as an unsupported attribute or sort.
	 */
	protected abstract boolean addTableJoins(SelectQuery selectQuery, String tableToBeJoined);

	protected abstract Column getPrimaryColumn(String tableName);

	/**
	 * Added to list queries and to checkUserValidity, so a user outside it counts as not found.
	 */
	protected abstract Criteria getDelegationCriteria();

	/**
	 * Always called after any explicit sort column, so it is the only ordering when no sort is
	 * given and otherwise orders rows that share a sort value.
	 */
	protected abstract void addDefaultSortAttributes(SelectQuery selectQuery);

	protected abstract List<Column> getColumnsToCache();

	protected abstract void updateCaches(String columnName, List<Object> uniqueValues);

	/**
	 * Finds the row of the given table that belongs to one primary-table row; a null result leaves
	 * that attribute's value null.
	 */
	protected abstract Row getRow(DataObject dataObject, String tableName, Row primaryTableRow) throws DataAccessException;

	protected abstract void addAppConfigCriteria(SelectQuery selectQuery);

	// @implemented by application
	public abstract APFUserList getUserList(APFRestAttributeList selectAttributes, ADSPagination pagination, APFFilter filter, APFSortObject<APFRestAttribute> sortAttribute) throws Exception;

	// @implemented by application
	public abstract APFUser getUser(Long userID, APFRestAttributeList selectAttributes);

	// @implemented by application
	public void createUsers(APFUserList apfUsers) {
		// need implementation
	}

	// @implemented by application
	public void enableUser(APFUser apfUser) {
		// need implementation
	}

	// @implemented by application
	public void disableUser(APFUser apfUser) {
		// need implementation
	}

	// @implemented by application
	public void deleteUser(APFUser apfUser) {
		// need implementation
	}

	// @implemented by application
	public APFUser createUser(APFUser apfUser, Long configID, Long entityID) {
		return null;
		// need implementation
	}

	// @implemented by application
	public APFUser createUser(APFUser apfUser, Long configID, Long templateID, Long entityID) {
		return null;
		// need implementation
	}

	// @implemented by application
	public APFUser modifyUser(APFUser apfUser, Long configID, Long templateID, Long entityID) {
		return null;
		// need implementation
	}

	// @implemented by application
	public void updateUsers(APFUserList apfUsers) {
		// need implementation
	}

	/**
	 * Validates the config ID, then picks a handler by its app type; only the single directory
	 * type in the switch gets a handler, and any other type returns null, so callers must handle a
	 * null result.
	 */
	public static ApplicationUserHandler getInstance(Long configID) throws Exception {
		APFApplicationUtil.isValidAppConfig(configID);
		ApplicationConstants.APFAppType appType = APFApplicationUtil.getAppTypeFromAppConfigID(configID);
		switch (appType) {
			case ZOHO_DIRECTORY:
				return UniversalDirectoryUserHandler.getInstance();				

			default:
				break;
		}

		return null;
	}

	/**
	 * Builds the filtered query and counts it before the cursor criteria and range are added, so
	 * the total reflects the whole filtered set, not what remains after the cursor.
	 */
	protected APFUserList getUserListFromDB(APFRestAttributeList selectAttributes, ADSPagination pagination, APFFilter filter, APFSortObject<APFRestAttribute> sortAttribute) {
		SelectQuery selectQuery = getSelectQuery(selectAttributes, filter, sortAttribute);
		DBUtil.addCriteriaToQuery(selectQuery, getDeleteCriteria());
		int totalUsers = DBUtil.getUnmodifiedQueryCount(selectQuery);
		pagination.setTotalObjects((long) totalUsers);
		// The range comes from getExtendedRange; a result longer than the limit is how the code
		// detects that another page exists.
		addPaginationToQuery(selectQuery, pagination, sortAttribute);
		APFUserList usersList = getUserListFromDB(selectQuery, selectAttributes, sortAttribute);
		// Example with limit 10 and 11 rows returned: the row at index 10 is dropped and the
		// cursor is built from the user at index 9, the last one kept on this page.
		if (usersList.getSize() > pagination.getLimit()) { // paginating
			usersList.remove(pagination.getLimit());
			APFUser lastUser = usersList.get(pagination.getLimit() - 1);
			pagination.setNextCursor(getNextCursor(lastUser, sortAttribute));
		}
		usersList.setPagination(pagination);
		return usersList;
	}

	/**
	 * The explicit sort column comes first and the default columns second, so ties on the chosen
	 * attribute still fall into a fixed order that the cursor can rely on.
	 */
	private void addSortAttributesToQuery(SelectQuery selectQuery, APFSortObject<APFRestAttribute> sortAttribute) {
		if (sortAttribute == null) {
			addDefaultSortAttributes(selectQuery);
			return;
		}

		APFRestAttribute apfAttribute = sortAttribute.getObject();
		selectQuery.addSortColumn(new SortColumn(new Column(apfAttribute.getAttributeTableName(), apfAttribute.getAttributeColumnName()), sortAttribute.getIsAscending()));
		addDefaultSortAttributes(selectQuery);
	}

	/**
	 * The cursor criteria are applied only when a cursor is present; the first page has none and
	 * starts from the top of the sorted result.
	 */
	private void addPaginationToQuery(SelectQuery selectQuery, ADSPagination pagination, APFSortObject<APFRestAttribute> sortAttribute) {
		String cursorJsonSting = pagination.getCursor();
		if (!Objects.isNull(cursorJsonSting)) {
			Criteria cursorCriteria = getPaginationCriteria(cursorJsonSting, sortAttribute);
			DBUtil.addCriteriaToQuery(selectQuery, cursorCriteria);
		}
		selectQuery.setRange(pagination.getExtendedRange());
	}

	/**
	 * Decodes a cursor produced by getNextCursor; an empty, non-JSON, or mismatched cursor is
	 * rejected with INVALID_PAGINATION_CURSOR rather than restarting from the first page.
	 */
	private Criteria getPaginationCriteria(String cursorJsonString, APFSortObject<APFRestAttribute> sortAttribute) {
		if (cursorJsonString == null || cursorJsonString.trim().isEmpty()) {
			throw new ADSException(APFError.INVALID_PAGINATION_CURSOR, "apf.error_msg.user.invalid_pagination_error_msg");
		}
		JSONObject cursorObject;
		try {
			cursorObject = new JSONObject(cursorJsonString);
		} catch (JSONException e) {
			throw new ADSException(APFError.INVALID_PAGINATION_CURSOR, "apf.error_msg.user.invalid_pagination_error_msg");
		}
		/*
		 * The cursor holds the ID and the sort value of the last row of the previous page.
		 * The next page starts with rows whose sort value comes after that value, or whose
		 * sort value equals it and whose ID is greater, so that rows sharing a sort value
		 * are neither skipped nor repeated.
		 */
		Object defaultValue = cursorObject.remove("ID");
		// Removing ID leaves only the sort attribute's entry in the cursor object; this ID
		// criterion alone is the whole page condition when there is no explicit sort.
		Criteria defaultValueCriteria = new Criteria(Column.getColumn(getPrimaryTable(), getPrimaryColumn()), defaultValue, 5, false);
		if (sortAttribute == null) {
			return defaultValueCriteria;
		}
		// A cursor from a request sorted on another attribute lacks this key and is rejected here.
		if (!cursorObject.has(sortAttribute.getObject().getAttributeName())) {
			throw new ADSException(APFError.INVALID_PAGINATION_CURSOR, "apf.error_msg.user.invalid_pagination_error_msg");
		}
		Object currentSortValue = cursorObject.get(sortAttribute.getObject().getAttributeName());
		Column column = Column.getColumn(sortAttribute.getObject().getAttributeTableName(), sortAttribute.getObject().getAttributeColumnName());
		Criteria sortCriteria = null, nullCriteria;
		// getNextCursor writes JSONObject.NULL for a null sort value, which is what this equality
		// check looks for.
		if (currentSortValue.equals(JSONObject.NULL)) {
			// remaining null values by ID; in ascending order the non-null values follow as well
			nullCriteria = new Criteria(column, currentSortValue, QueryConstants.NullComparators.IS_NULL.getComparator()).and(defaultValueCriteria);
			// In descending order sortCriteria stays null, so only the null-valued rows after the
			// cursor ID are returned.
			if (sortAttribute.getIsAscending()) {
				sortCriteria = new Criteria(column, currentSortValue, QueryConstants.NullComparators.IS_NOT_NULL.getComparator());
			}
		}
		// otherwise compare against the last sort value
		else {
			// The comparator depends on direction, so the next page continues past the last value
			// in whichever direction the sort runs.
			int operator = sortAttribute.getIsAscending() ? 5 : 7;
			sortCriteria = new Criteria(column, currentSortValue, operator, false);
			// Tie branch: rows holding the same sort value as the cursor, limited further by the
			// ID criterion.
			nullCriteria = new Criteria(column, currentSortValue, 0, false).and(defaultValueCriteria);
		}

		// Example for cursor {"ID":42,"name":"Bob"}, ascending: rows after "Bob" by name, OR rows
		// with name "Bob" that pass the ID criterion against 42.
		return Objects.isNull(sortCriteria) ? nullCriteria : sortCriteria.or(nullCriteria);
	}

	/**
	 * Writes the keys that getPaginationCriteria reads: "ID" always, plus the sort attribute's
	 * name when a sort is given, e.g. {"ID":42,"email":null}.
	 */
	private String getNextCursor(APFUser lastUser, APFSortObject<APFRestAttribute> sortAttribute) {
		if (Objects.isNull(lastUser)) {
			throw new ADSException("Error occurred while constructing next cursor");
		}
		JSONObject cursorObject = new JSONObject();
		cursorObject.put("ID", lastUser.getUserID());
		if (Objects.isNull(sortAttribute)) {
			return cursorObject.toString();
		}
		APFRestAttribute apfAttribute = sortAttribute.getObject();
		Long attributeID = apfAttribute.getAttributeId();
		// The value is present because getUserListFromDB adds the sort attribute to every user
		// even when it was not selected.
		Object lastValue = lastUser.getValue(attributeID).getDBValue();
		if (Objects.isNull(lastValue)) {
			lastValue = JSONObject.NULL;
		}
		cursorObject.put(apfAttribute.getAttributeName(), lastValue);
		return cursorObject.toString();
	}

	/**
	 * Reuses the list path without filter or sort; an empty result makes get(0) throw, which is
	 * turned into USER_NOT_FOUND.
	 */
	protected APFUser getUserFromDB(Long userID, APFRestAttributeList selectAttributes) {
		SelectQuery selectQuery = getSelectQuery(selectAttributes, null, null);
		DBUtil.addCriteriaToQuery(selectQuery, getUserIDCriteria(userID));
		DBUtil.addCriteriaToQuery(selectQuery, getDeleteCriteria());
		try {
			return getUserListFromDB(selectQuery, selectAttributes, null).get(0);
		} catch (IndexOutOfBoundsException ignore) {
			// if "get(0)" doesn't exist
			throw new ADSException(APFError.USER_NOT_FOUND, "apf.error_msg.user.user_not_found_error_msg");
		}
	}

	protected Criteria getUserIDCriteria(Long userID) {
		return null;
	}

	/**
	 * Compares the delete column against false; the list queries and getUserFromDB add it to their
	 * criteria.
	 */
	protected Criteria getDeleteCriteria() {
		return new Criteria(Column.getColumn(getPrimaryTable(), getDeleteColumn()), false, 0);
	}

	/**
	 * queryTableSet records every table already in the query, so each table is joined at most once
	 * across the filter, the select attributes, and the sort.
	 */
	protected SelectQuery getSelectQuery(APFRestAttributeList selectAttributes, APFFilter filter, APFSortObject<APFRestAttribute> sortAttribute) {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getPrimaryTable()));
		HashSet<String> queryTableSet = new HashSet<>();
		queryTableSet.add(getPrimaryTable());
		selectQuery.addSelectColumn(new Column(getPrimaryTable(), getPrimaryColumn()));

		if (filter != null) {
			filter.applyFilter(selectQuery);
			
			// Tables the filter joined itself are recorded so they are not joined a second time
			// below.
			queryTableSet.addAll(filter.getJoinedTables());

			Set<String> tablesToBeJoined = filter.getTablesToBeJoined();
			if (Objects.nonNull(tablesToBeJoined) && !tablesToBeJoined.isEmpty()) {
				for (String table : tablesToBeJoined) {
					if (queryTableSet.contains(table)) {
						continue;
					}

					if (!addTableJoins(selectQuery, table)) {					
						throw new ADSException(APFError.UNSUPPORTED_ATTRIBUTE, table + " is not Supported");
					}
					queryTableSet.add(table);
				}
			}

		}

		// Delegation criteria are added whether or not attributes are selected.
		DBUtil.addCriteriaToQuery(selectQuery, getDelegationCriteria());

		// With no select attributes the query returns here, so app-config criteria and sorting are
		// not added to it.
		if (selectAttributes == null) {
			return selectQuery;
		}

		for (APFRestAttribute apfAttribute : selectAttributes) {

			String attributeTable = apfAttribute.getAttributeTableName();
			String attributeColumn = apfAttribute.getAttributeColumnName();
			if (!queryTableSet.contains(attributeTable)) {
				if (!addTableJoins(selectQuery, attributeTable)) {					
					throw new ADSException(APFError.UNSUPPORTED_ATTRIBUTE, apfAttribute.getDisplayName() + " is not Supported");
				}
				queryTableSet.add(attributeTable);
			}
			selectQuery.addSelectColumn(new Column(attributeTable, attributeColumn));

		}
		addAppConfigCriteria(selectQuery);
		addSortAttributesToQuery(selectQuery, sortAttribute);

		// The sort column is selected so its value reaches the user objects and getNextCursor can
		// put it in the cursor.
		if (Objects.nonNull(sortAttribute)) {
			APFRestAttribute apfRestAttribute = sortAttribute.getObject();
			String sortAttributeTable = apfRestAttribute.getAttributeTableName();
			String sortAttributeColumn = apfRestAttribute.getAttributeColumnName();
			selectQuery.addSelectColumn(new Column(sortAttributeTable, sortAttributeColumn));
			if (!queryTableSet.contains(sortAttributeTable) && !addTableJoins(selectQuery, sortAttributeTable)) {
				throw new ADSException("Error occurred while adding sort attribute table to query");
			}
		}

		return selectQuery;

	}

	/**
	 * updateCaches runs on the whole result before any user is built, so the subclass sees every
	 * row fetched.
	 */
	protected APFUserList getUserListFromDB(SelectQuery selectQuery, APFRestAttributeList selectAttributes, APFSortObject<APFRestAttribute> sortAttribute) {
		APFUserList apfUsers = new APFUserList();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			updateCaches(dataObject);
			Iterator primaryTableRowIterator = dataObject.getRows(getPrimaryTable());
			while (primaryTableRowIterator.hasNext()) {
				Row primaryTableRow = (Row) primaryTableRowIterator.next();
				// Per-user map of table name to row, seeded with the primary row;
				// setAttributeValue fills it as attributes from other tables are read.
				HashMap<String, Row> rows = new HashMap<>();
				rows.put(getPrimaryTable(), primaryTableRow);
				APFUser apfUser = new APFUser(primaryTableRow.getLong(getPrimaryColumn()));
				if (Objects.nonNull(selectAttributes)) {
					for (APFRestAttribute apfRestAttribute : selectAttributes) {
						setAttributeValue(dataObject, rows, apfRestAttribute, apfUser);
					}
				}
				// The sort attribute is added only if it was not already among the selected ones,
				// so its value is not set twice.
				if (Objects.nonNull(sortAttribute) && apfUser.getAttributeIds().stream().noneMatch((attributeId) -> {
					return attributeId.equals(sortAttribute.getObject().getAttributeId());
				}) ) {
					setAttributeValue(dataObject, rows, sortAttribute.getObject(), apfUser);	
				}
				apfUsers.add(apfUser);
			}
		} catch (DataAccessException e) {
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
		} catch (ADSException e) {
			e.logException();
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Error occurred while fetching user details");
		}

		return apfUsers;
	}

	/**
	 * Creates a fresh data object for the attribute, fills it from the user's row of the
	 * attribute's table, and stores it on the user under the attribute ID.
	 */
	private void setAttributeValue(DataObject dataObject, HashMap<String, Row> rows, APFRestAttribute attribute, APFUser apfUser) throws DataAccessException {
		APFAttributeDataObject apfAttributeData = attribute.getNewDataObject();
		String attributeTable = attribute.getAttributeTableName();
		String attributeColumn = attribute.getAttributeColumnName();
		Row tableRow = rows.get(attributeTable);

		if (tableRow == null && !rows.containsKey(attributeTable)) { // look up each table once per user, remembering missing rows too
			Row primaryTableRow = rows.get(getPrimaryTable());

			tableRow = getRow(dataObject, attributeTable, primaryTableRow);

			rows.put(attributeTable, tableRow);

		}
		// A user with no row in the attribute's table gets a null value rather than an error.
		apfAttributeData.setDBValue(tableRow == null ? null : tableRow.get(attributeColumn));

		apfUser.putValue(attribute.getAttributeId(), apfAttributeData);
	}

	/**
	 * For each column the subclass asks to cache, gathers the non-null values of that column from
	 * the fetched rows of its table and hands them to updateCaches(String, List).
	 */
	private void updateCaches(DataObject dataObject) {
		try {
			List<Column> columnsToCache = getColumnsToCache();
			// A null or empty list from the subclass means no caching at all.
			if (columnsToCache == null || columnsToCache.isEmpty()) {
				return;
			}

			for (Column column : columnsToCache) {
				List<Object> valueList = new ArrayList<>();

				// Rows are looked up by the column's table alias, so the alias must match the
				// table name under which the rows sit in the DataObject.
				String tableName = column.getTableAlias();
				String columnName = column.getColumnName();
				Iterator rowIterator = dataObject.getRows(tableName);
				while(rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					Object value = row.get(columnName);
					if (value != null) {
						valueList.add(value);
					}
				}

				// Columns with no non-null values are skipped; duplicate values are passed on as
				// they are.
				if (!valueList.isEmpty()) {
					updateCaches(columnName, valueList);
				}
			}

		} catch (DataAccessException e) {
			throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
		}
	}

	/**
	 * Returns true or throws: the user must exist in the primary table, match the delete and
	 * delegation criteria, and then be licensed.
	 */
	protected Boolean checkUserValidity(Long userID) {
		Boolean VALID_USER = true;
		try {
			String primaryTable = getPrimaryTable();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
			selectQuery.addSelectColumn(new Column(primaryTable,  getPrimaryColumn()));
			Criteria criteria = new Criteria(Column.getColumn(primaryTable, getPrimaryColumn()), userID, 0);
			criteria = criteria.and((new Criteria(Column.getColumn(primaryTable, getDeleteColumn()), false, 0)));
			selectQuery.setCriteria(criteria);

			DBUtil.addCriteriaToQuery(selectQuery, getDelegationCriteria());
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if (dataObject.isEmpty()) {
				throw new ADSException(APFError.USER_NOT_FOUND, "apf.error_msg.user.user_not_found_error_msg");
			}

			// The license check runs only after the existence check passes, so an unknown user
			// gets USER_NOT_FOUND, not UNLICENSED_USER.
			if(!APFProductImplHandler.isUserLicensed(userID)) {				
				throw new ADSException(APFError.UNLICENSED_USER, "apf.error_msg.user.unlicensed_user_error_msg");
			}

		} catch (DataAccessException e) {
			throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION);
		} 

		return VALID_USER;
	}

	/**
	 * Validity is checked before any task is created, so an invalid user never starts a management
	 * task; the call then blocks until the task finishes or polling ends.
	 */
	protected void doUserAction(APFUser apfUser, String mgmtId, String operationToBePerformed, Boolean isAAAUser) {
		checkUserValidity(apfUser.getUserID());
		APFUserList apfUsers = new APFUserList();
		apfUsers.add(apfUser);
		Long taskId = initiateUserAction(apfUsers, mgmtId, operationToBePerformed, isAAAUser);
		getUserActionResult(taskId);
	}

	/**
	 * The task ID is obtained before the request is filled in; the same request object is then
	 * filled and passed on with that ID to initiateManagementTask.
	 */
	private Long initiateUserAction(APFUserList apfUsers, String mgmtId, String operationToBePerformed, Boolean isAAAUser) {
		try {
			MgmtFwTaskRequest<String> taskRequest = new MgmtFwTaskRequest<String>();
			taskRequest.setManagementId(mgmtId);
			Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);

			MgmtFwSelectedObjects mgmtFwSelectedObjects = new MgmtFwSelectedObjects();
			List<MgmtFwEntityObject> userObjects = new ArrayList<MgmtFwEntityObject>();
			for (APFUser apfUser : apfUsers) {
				MgmtFwEntityObject mgmtFwEntityObject = new MgmtFwEntityObject();
				mgmtFwEntityObject.setUserId(apfUser.getUserID());
				// Each user's app instance is its primary app config; a user without one makes
				// getUserPrimaryAppConfigID throw USER_NOT_FOUND and no task is initiated.
				mgmtFwEntityObject.setAppInstanceId(getUserPrimaryAppConfigID(apfUser.getUserID()));
				userObjects.add(mgmtFwEntityObject);
			}

			mgmtFwSelectedObjects.setUserObjects(userObjects);
			taskRequest.setSelectedObjects(mgmtFwSelectedObjects);

			// Input data is a one-element JSON array such as [{"OPERATION":"x"}], and it is set
			// only when an operation is given.
			if (operationToBePerformed != null) {
				JSONArray inputDataArr = new JSONArray();
				JSONObject operationObject = new JSONObject();
				operationObject.put("OPERATION", operationToBePerformed);
				inputDataArr.put(operationObject);
				taskRequest.setInputData(inputDataArr.toString());
			}

			taskRequest.setAAAUsers(isAAAUser);

			MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
			return taskId;
		} catch (ADSException e) {
			throw e;
		} catch (Exception e) {
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Only the first result decides the outcome: it returns on success or throws that entry's
	 * error and message; an empty result list throws INTERNAL_ERROR.
	 */
	protected void getUserActionResult(Long taskId) {
		validateUserActionStatus(taskId);

		ArrayList<JSONObject> userMgmtResultList = getUsersMgmtResult(taskId);

		for (JSONObject userResultObj : userMgmtResultList) {
			if (userResultObj.getBoolean("STATUS")) {
				return;
			}
			throw new ADSException((ADSErrorInterface) userResultObj.get("ERROR"), userResultObj.getString("ERROR_MSG"));
		}
		throw new ADSException(ADSInternalError.INTERNAL_ERROR);
	}

	/**
	 * Like getUserActionResult, but on success maps the first result's ENTITY_ID to the user ID
	 * through the directory unique entity ID column.
	 */
	protected Long getCreatedUserID(Long taskId) {
		validateUserActionStatus(taskId);

		ArrayList<JSONObject> userMgmtResultList = getUsersMgmtResult(taskId);

		for (JSONObject userResultObj : userMgmtResultList) {
			if (userResultObj.getBoolean("STATUS") && userResultObj.has("ENTITY_ID")) {
				return getUserIDFromObjectID(userResultObj.get("ENTITY_ID"));
			}
			throw new ADSException((ADSErrorInterface) userResultObj.get("ERROR"), userResultObj.getString("ERROR_MSG"));
		}
		throw new ADSException(ADSInternalError.INTERNAL_ERROR);
	}

	/**
	 * FAILED becomes an internal error; any other state outside the two completed ones, such as a
	 * task still PENDING when polling gives up, is reported as a timeout.
	 */
	private void validateUserActionStatus(Long taskId) {
		MgmtFwEnums.TaskState status = getTaskStatusAfterCompletion(taskId);
		if (status.equals(MgmtFwEnums.TaskState.FAILED)) {
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Entity management failed");
		}

		if (!status.equals(MgmtFwEnums.TaskState.COMPLETED) && !status.equals(MgmtFwEnums.TaskState.COMPLETED_WITH_ERRORS)) {
			throw new ADSException(APFError.MGMT_ACTION_TIMEOUT, "apf.error_msg.user.action_timed_out_error_msg");
		}
	}

	/**
	 * Poll interval for task status; with the 120 tries in getTaskStatusAfterCompletion a pending
	 * task is waited on for about 120 × 1000 ms = 120 s.
	 */
	private static final long TASK_WAIT_TIME_IN_MS = 1000;

	/**
	 * Returns the task ID without waiting; callers pass it to getCreatedUserID or
	 * getUserActionResult to wait for and read the outcome.
	 */
	protected Long initiateModifyOrCreateUserAction(APFUser apfUser, Long appConfigID, Long templateID, String mgmtID, Boolean isUpdate, Boolean isAAAUser, Boolean skipRulesAndNamingFormats) {
		try {
			MgmtFwTaskRequest<String> taskRequest = new MgmtFwTaskRequest<String>();
			taskRequest.setManagementId(mgmtID);
			Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);
			taskRequest.setTemplateId(templateID);
			// The user's attribute-ID-to-value map is written to a template data file, and the
			// file's name, not the data itself, becomes the task input.
			TemplateDataFileHandler handler = new TemplateDataFileHandler(taskId, appConfigID, templateID, apfUser.getUserID(), isUpdate, mgmtID, null);

			if (skipRulesAndNamingFormats) {
				handler.setSkipNamingFormatAndRulesOnSystemTemplate(true);
			}
			handler.setValidateInputData(true);
			handler.writeObjectForOrchestration(apfUser.getUserID(), apfUser.getAttributeIDVsValueMap());
			// The handler is closed before its file name is read and before the task is initiated.
			handler.safeClose();
			String fileName = handler.getFileName();

			taskRequest.setSourceConfigId(appConfigID);
			taskRequest.setInputData(fileName);
			taskRequest.setAAAUsers(isAAAUser);
			MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
			return taskId;
		} catch (ADSException e) {
			throw e;
		} catch (Exception e) {
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Turns the concise task response into uniform result objects: SUCCESS becomes success, ERROR
	 * becomes UNPROCESSABLE_ENTITY, PENDING becomes INTERNAL_ERROR, and any other status becomes
	 * UNPROCESSABLE_ENTITY if a MESSAGE is present, else INTERNAL_ERROR.
	 */
	private ArrayList<JSONObject> getUsersMgmtResult(Long taskId) {

		Boolean SUCCESS = true;
		Boolean FAILURE = false;
		ArrayList<JSONObject> userMgmtResultList = new ArrayList<JSONObject>();
		HashMap<String, Object> optionalPrams = new HashMap<String, Object>();
		JSONArray jsonArray = MgmtFwTaskResponseGenerator.constructConciseTaskResponse(taskId, optionalPrams).optJSONArray("RESPONSE_OBJECT");

		// A response without a RESPONSE_OBJECT array is treated as a failed management call.
		if (jsonArray == null) {
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Error in entity management");
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String status = jsonObject.getString("STATUS");
			switch (status) {
				case "SUCCESS":
					userMgmtResultList.add(constructUserActionResultObj(jsonObject.getLong("ENTITY_ID"), SUCCESS, null, null));
					break;
				case "ERROR":
					userMgmtResultList.add(constructUserActionResultObj(jsonObject.getLong("ENTITY_ID"), FAILURE, ADSError.UNPROCESSABLE_ENTITY, getFormattedMessage(jsonObject.getString("MESSAGE"))));
					break;
				case "PENDING":
					userMgmtResultList.add(constructUserActionResultObj(jsonObject.getLong("ENTITY_ID"), FAILURE, ADSInternalError.INTERNAL_ERROR, getFormattedMessage(jsonObject.getString("MESSAGE"))));
					break;
				// For an unknown status the MESSAGE is optional, so its presence decides between
				// the formatted message and a fixed text.
				default:
					if (jsonObject.has("MESSAGE")) {
						userMgmtResultList.add(constructUserActionResultObj(jsonObject.getLong("ENTITY_ID"), FAILURE, ADSError.UNPROCESSABLE_ENTITY, getFormattedMessage(jsonObject.getString("MESSAGE"))));
					} else {
						userMgmtResultList.add(constructUserActionResultObj(jsonObject.getLong("ENTITY_ID"), FAILURE, ADSInternalError.INTERNAL_ERROR, "Entity mgmt failure"));
					}

					break;
			}
		}
		return userMgmtResultList;
	}

	/**
	 * Polls only while the state is PENDING, at most 120 times one second apart; the last state
	 * read is returned, which may still be PENDING.
	 */
	private MgmtFwEnums.TaskState getTaskStatusAfterCompletion(Long taskId) throws ADSException {
		MgmtFwEnums.TaskState status = getTaskStatus(taskId);
		int noOfTry =120;
		while (status.equals(MgmtFwEnums.TaskState.PENDING) && (noOfTry > 0)) {
			try {
				Thread.sleep(TASK_WAIT_TIME_IN_MS);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends polling with INTERUPTED_EXCEPTION instead of
				// returning a state.
				throw new ADSException(ADSInternalError.INTERUPTED_EXCEPTION, e);
			}
			status = getTaskStatus(taskId);
			noOfTry--;
		}
		return status;
	}

	@SuppressWarnings("unchecked")
	private MgmtFwEnums.TaskState getTaskStatus(Long taskId) {
		// The status is read from a serialized map stored in the cache under the task ID's string
		// form; a STATUS name with no matching enum constant makes valueOf throw
		// IllegalArgumentException.
		HashMap<String, Object> result = (HashMap<String, Object>) CacheUtil.deSerializeObject((String) CacheHandler.get(taskId.toString(), true));
		MgmtFwEnums.TaskState status = MgmtFwEnums.TaskState.valueOf((String) result.get("STATUS"));
		return status;
	}

	/**
	 * Success objects carry only ENTITY_ID and STATUS; failures also carry ERROR and ERROR_MSG,
	 * which the result readers cast and read back.
	 */
	private JSONObject constructUserActionResultObj(Long userID, Boolean status, ADSErrorInterface error, String errorMsg) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ENTITY_ID", userID);
		jsonObject.put("STATUS", status);
		if (status) {
			return jsonObject;
		}
		jsonObject.put("ERROR", error);
		jsonObject.put("ERROR_MSG", errorMsg);
		return jsonObject;
	}

	/**
	 * Reads the user's primary app config ID from AaaUser; a missing value is reported as
	 * USER_NOT_FOUND.
	 */
	public Long getUserPrimaryAppConfigID(Long userID) {
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
		Long primaryAppConfigId = (Long) DBUtil.getColumnValue("AaaUser", "PRIMARY_APP_CONFIG_ID", criteria);
		if (primaryAppConfigId == null) {
			throw new ADSException(APFError.USER_NOT_FOUND);
		}
		return primaryAppConfigId;
	}

	public APFAppConfig getUserPrimaryAppConfig(Long userID) {
		return APFApplicationUtil.getApplicationConfiguration(getUserPrimaryAppConfigID(userID));
	}

	/**
	 * Maps an entity ID from a task result to the primary-column user ID; no matching row is an
	 * internal error, not USER_NOT_FOUND.
	 */
	public Long getUserIDFromObjectID(Object objectID) {
		Criteria criteria = new Criteria(Column.getColumn(getPrimaryTable(), getDirUniqueEntityIDColumn()), objectID, 0);
		Long userID = (Long) DBUtil.getColumnValue(getPrimaryTable(), getPrimaryColumn(), criteria);
		if (userID == null) {
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, "apf.error_msg.user.retrieve_user_error_msg");
		}
		return userID;
	}

	/**
	 * Example: {"KEY":"k","ARGS":"a,b"} resolves key k with arguments ["a","b"]; plain text, or
	 * JSON lacking KEY or ARGS, raises JSONException and the whole message is used as the key
	 * instead.
	 */
	private String getFormattedMessage(String message) {
		try {
			JSONObject jsonObject = new JSONObject(message);
			String key = jsonObject.getString("KEY");
			String[] args = jsonObject.getString("ARGS").split(",");
			return I18NUtil.getMessage(key, args);
		} catch (JSONException e) {
			return I18NUtil.getMessage(message);
		}
	}

}
