/*
 * Serves the entitlement REST operations: listing, counting, single lookup, updates of owners and
 * description, associated JIT policies, type metadata and sync results. Read paths start from one
 * base query that joins entitlements to locations, directory configuration, applications, JIT
 * policy mappings and owner tables, and then narrow it with filters, an id subquery or an id
 * criterion. The fetched DataObject is turned into JSON one entitlement row at a time, and each
 * requested column is resolved from the related rows held in that same DataObject. Updates check
 * authorization first, keep the prior state for auditing, persist, and then record the audit.
 */
package com.calvodex.ads.fw.grc.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.adapters.GRCDelegationAdapter;
import com.calvodex.ads.fw.grc.constants.EntitlementConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.models.EntitlementQuery;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry;
import com.calvodex.ads.fw.grc.util.EntitlementUtils;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntitlementHandler {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built instance to another thread.
     */
    private static volatile EntitlementHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(EntitlementHandler.class.getName());

    /**
     * Lazily creates the single shared instance. The null check is repeated inside the class lock,
     * so two threads racing past the first check still create only one instance.
     */
    public static EntitlementHandler getInstance() {
        if (instance == null) {
            synchronized (EntitlementHandler.class) {
                if (instance == null) {
                    instance = new EntitlementHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the query that every read path starts from. The location and JIT mapping joins are
     * left joins, so entitlements with no location or no policy are still returned, with nulls in
     * those columns. The application configuration and application joins are inner joins, so an
     * entitlement with no matching configuration or application row is dropped. Because one
     * entitlement can have several locations and several policies, it can produce several joined
     * rows.
     */
    private SelectQuery getEntitlementBaseSQ() {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Entitlements"));

        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "LAST_MODIFIED_AT"));

        Join entitlementLocationJoin = new Join("Entitlements", "EntitlementLocation",
                new String[]{"UNIQUE_ID"}, new String[]{"ENTITLEMENT_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(entitlementLocationJoin);
        selectQuery.addSelectColumn(Column.getColumn("EntitlementLocation", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementLocation", "ENTITLEMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementLocation", "LOCATION"));

        Join appConfigJoin = new Join("Entitlements", "APFAppConfig",
                new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(appConfigJoin);
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));

        Join applicationsJoin = new Join("APFAppConfig", "APFApplications",
                new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(applicationsJoin);
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));

        Join associatedJitPoliciesJoin = new Join("Entitlements", "JITPolicyVsEntitlements",
                new String[]{"UNIQUE_ID"}, new String[]{"ENTITLEMENT_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(associatedJitPoliciesJoin);
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEntitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEntitlements", "ENTITLEMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID"));

        // A left join from the already left-joined mapping table, so policy columns stay null when
        // the entitlement has no mapping.
        Join jitPolicyJoin = new Join("JITPolicyVsEntitlements", "JITPolicyDetails",
                new String[]{"JIT_POLICY_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(jitPolicyJoin);
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "POLICY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "DESCRIPTION"));

        // The product implementation adds its owner join to this same query, so owner rows are
        // fetched with everything else and can be read later by getEntitlementOwnerDetails.
        GRCUtils.getGRCProductImpl().addEntitlementOwnerJoin(selectQuery);

        return selectQuery;
    }

    /**
     * Builds the query that decides which entitlements qualify. It starts from the full base query
     * so that filters can reference any joined table, such as JITPolicyVsEntitlements or a dynamic
     * filter column. It is then cut down to distinct entitlement ids, so each qualifying
     * entitlement appears once however many joined rows it has.
     */
    private SelectQuery getEntitlementListSubQuery(EntitlementQuery entitlementQuery) {

        // Base query
        SelectQuery entitlementListSubQuery = getEntitlementBaseSQ();
        modifyEntitlementSubQuery(entitlementListSubQuery);

        // Filter criteria
        Criteria entitlementCriteria = new Criteria(Column.getColumn("Entitlements", "DELETE_STATUS"),
                EntitlementConstants.EntitlementDeletionStatus.NOT_DELETED.getDeletionStatus(), QueryConstants.EQUAL);

        // Delegation filter
        GRCDelegationAdapter delegationAdapter = GRCUtils.getGRCDelegationImpl();
        // A null criteria from the delegation adapter means no restriction is added.
        Criteria delegationFilterCriteria = delegationAdapter.getAllEntitlementsFilterCriteria();
        if (delegationFilterCriteria != null) {
            entitlementCriteria = entitlementCriteria.and(delegationFilterCriteria);
        }

        // Includes
        if (entitlementQuery.getDirectoryIds() != null) {
            // Directory ids are matched against APP_CONFIG_ID, which limits results to
            // entitlements of the given directory configurations.
            entitlementCriteria = entitlementCriteria.and(Column.getColumn("Entitlements", "APP_CONFIG_ID"),
                    entitlementQuery.getDirectoryIds(), QueryConstants.IN);
        }
        if (entitlementQuery.getJitPolicyAssociation() != null) {
            switch (entitlementQuery.getJitPolicyAssociation()) {
                case ASSOCIATED:
                    // Because of the left join, an entitlement with no policy mapping has a null
                    // mapping id. NOT_EQUAL null therefore keeps only entitlements that have at
                    // least one mapping row.
                    entitlementCriteria = entitlementCriteria.and(Column.getColumn("JITPolicyVsEntitlements", "UNIQUE_ID"),
                            null, QueryConstants.NOT_EQUAL);
                    break;
                case UNASSOCIATED:
                    // EQUAL null keeps only entitlements whose left join found no mapping row,
                    // meaning no JIT policy is associated.
                    entitlementCriteria = entitlementCriteria.and(Column.getColumn("JITPolicyVsEntitlements", "UNIQUE_ID"),
                            null, QueryConstants.EQUAL);
                    break;
            }
        }
        if (entitlementQuery.getSodPolicyAssociation() != null) {
            // SoD association comes from a separate id list fetched from the product
            // implementation, not from a join in this query.
            List<String> sodAssociatedEntitlementIds = GRCUtils.getGRCProductImpl().getSoDPolicyAssociatedEntitlementIds();
            switch (entitlementQuery.getSodPolicyAssociation()) {
                case ASSOCIATED:
                    entitlementCriteria = entitlementCriteria.and(Column.getColumn("Entitlements", "UNIQUE_ID"),
                            sodAssociatedEntitlementIds.isEmpty() ? Collections.singletonList(-1) : sodAssociatedEntitlementIds, QueryConstants.IN);
                    break;
                case UNASSOCIATED:
                    entitlementCriteria = entitlementCriteria.and(Column.getColumn("Entitlements", "UNIQUE_ID"),
                            sodAssociatedEntitlementIds.isEmpty() ? Collections.singletonList(-1) : sodAssociatedEntitlementIds, QueryConstants.NOT_IN);
                    break;
            }
        }

        // Dynamic filters
        if (entitlementQuery.getFilterCriteria() != null) {
            // The caller's dynamic criteria are ANDed last, on top of the status, delegation and
            // association filters.
            entitlementCriteria = entitlementCriteria.and(entitlementQuery.getFilterCriteria());
        }
        entitlementListSubQuery.setCriteria(entitlementCriteria);

        return entitlementListSubQuery;
    }

    /**
     * Removes every select column and keeps only a distinct UNIQUE_ID. This turns a joined query
     * into one row per entitlement, which is what paging and counting need. It changes the query
     * passed in.
     */
    private void modifyEntitlementSubQuery(SelectQuery entitlementListSubQuery) {

        List<Column> selectColumns = entitlementListSubQuery.getSelectColumns();
        for (Column column : selectColumns) {
            entitlementListSubQuery.removeSelectColumn(column);
        }
        Column idColumn = Column.getColumn("Entitlements", "UNIQUE_ID");
        entitlementListSubQuery.addSelectColumn(idColumn);
        entitlementListSubQuery.setDistinct(true);

    }

    /**
     * Combines the full base query with the id subquery through an inner join, so only
     * entitlements chosen by the subquery come back, with all of their joined rows. Paging is
     * applied to the distinct-id subquery, not to the joined rows. For example, with a limit of
     * 10, an entitlement with 3 locations and 2 policies contributes 6 joined rows but still uses
     * only one of the 10 slots.
     */
    private SelectQuery getEntitlementListSQ(EntitlementQuery entitlementQuery) {

        // Base query
        SelectQuery entitlementListSQ = getEntitlementBaseSQ();

        // Sub query
        SelectQuery entitlementIdSubQuery = getEntitlementListSubQuery(entitlementQuery);

        // Pagination and Sorting
        if (entitlementQuery.getPagination() != null) {
            // The range goes on the subquery so a page always holds whole entitlements.
            entitlementIdSubQuery.setRange(entitlementQuery.getPagination().getRange());
            // Ordering the subquery by id makes each page hold a fixed slice of ids. Any sort
            // fields the caller requests are applied later to the outer query and only order the
            // rows inside that slice.
            entitlementIdSubQuery.addSortColumn(new SortColumn(Column.getColumn("Entitlements", "UNIQUE_ID"), true));
        }

        // Derived table for sub query
        DerivedTable derivedTable = new DerivedTable("SubQuery", entitlementIdSubQuery);
        // Links each outer entitlement row to a matching id from the derived table. The derived
        // table's alias is used because its columns are not addressed by the Entitlements table
        // name.
        Criteria mergeCriteria = new Criteria(
                Column.getColumn("Entitlements", "UNIQUE_ID"),
                Column.getColumn(derivedTable.getTableAlias(), "UNIQUE_ID"),
                QueryConstants.EQUAL
        );
        entitlementListSQ.addJoin(new Join(Table.getTable("Entitlements"), derivedTable, mergeCriteria, Join.INNER_JOIN));

        return entitlementListSQ;
    }

    private DataObject getEntitlementsDO(EntitlementQuery entitlementQuery) {

        SelectQuery entitlementListSQ = getEntitlementListSQ(entitlementQuery);

        if (entitlementQuery.getSortObjects() != null) {
            for (ADSSortObject adsSortObject : entitlementQuery.getSortObjects()) {
                // Each API sort field name is mapped to its table and column through the
                // "entitlement" resource definition before it is added as a sort column.
                APIResourceField apiResourceField = GRCUtils.getAPIResourceField("entitlement", adsSortObject.getField());
                entitlementListSQ.addSortColumn(new SortColumn(
                        Column.getColumn(apiResourceField.getTableName(), apiResourceField.getColumnName()), adsSortObject.getIsAscending()));
            }
        }

        try {
            return CommonUtil.getPersistence().get(entitlementListSQ);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Returns one JSON object per entitlement row in the fetched DataObject. Related rows, such as
     * directory, owners and policies, are looked up from that same DataObject, so no extra query
     * is run per entitlement. The user's time zone is read once and passed to every row for
     * timestamp formatting.
     */
    public JSONArray getEntitlements(EntitlementQuery entitlementQuery) {

        JSONArray entitlementList = new JSONArray();
        DataObject dataObject = getEntitlementsDO(entitlementQuery);

        String timezone = PersonalizeUtil.getTimeZone();

        try {
            Iterator<Row> iterator = dataObject.getRows("Entitlements");
            while (iterator.hasNext()) {
                Row entitlementRow = iterator.next();
                JSONObject entitlementDetails = getFormattedEntitlementDetails(entitlementRow, dataObject, entitlementQuery.getSelectColumns(), timezone);
                entitlementList.put(entitlementDetails);
            }
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
        return entitlementList;
    }

    /**
     * Resolves the column list for one entitlement: no columns or an empty array means all
     * supported columns, and otherwise the requested names are validated against that supported
     * set. The id is always included as a string, whatever columns are selected. The category is
     * looked up from CATEGORY_ID once, ahead of the column loop.
     */
    private JSONObject getFormattedEntitlementDetails(Row entitlementRow, DataObject entitlementListDO, String[] selectColumns, String timezone) throws DataAccessException {

        if (selectColumns == null || selectColumns.length == 0) {
            selectColumns = EntitlementConstants.ENTITLEMENT_SELECT_COLUMNS.toArray(new String[0]);
        }
        else {
            GRCUtils.validateRequestColumns(selectColumns, EntitlementConstants.ENTITLEMENT_SELECT_COLUMNS);
        }

        Long entitlementId = entitlementRow.getLong("UNIQUE_ID");
        EntitlementCategoryRegistry.EntitlementCategory entitlementCategory = EntitlementCategoryRegistry.getEntitlementCategory(entitlementRow.getLong("CATEGORY_ID"));

        JSONObject entitlementDetails = new JSONObject();
        entitlementDetails.put("id", String.valueOf(entitlementId));

        for (String selectColumn : selectColumns) {
            applyEntitlementColumn(entitlementDetails, selectColumn, entitlementRow, entitlementListDO, entitlementId, entitlementCategory, timezone);
        }
        return entitlementDetails;

    }

    /**
     * Writes one requested column into the JSON. A name that matches no case adds nothing. Each
     * value is read from the entitlement row or from rows joined to it within the DataObject.
     */
    private void applyEntitlementColumn(JSONObject entitlementDetails, String selectColumn, Row entitlementRow,
                                        DataObject entitlementListDO, Long entitlementId, EntitlementCategoryRegistry.EntitlementCategory entitlementCategory, String timezone) throws DataAccessException {
        switch (selectColumn) {
            case "name":
                entitlementDetails.put("name", entitlementRow.get("NAME"));
                break;
            case "description":
                entitlementDetails.put("description", entitlementRow.get("DESCRIPTION"));
                break;
            case "type":
                entitlementDetails.put("type", entitlementCategory.getCategoryType().getType());
                break;
            case "directory":
                // The configuration row is reached through its relation to the entitlement row,
                // and the application row through its relation to the configuration row. This
                // works because both inner joins were part of the fetch.
                Row appConfigRow = entitlementListDO.getRow("APFAppConfig", entitlementRow);
                Row applicationRow = entitlementListDO.getRow("APFApplications", appConfigRow);
                entitlementDetails.put("directory", GRCUtils.getFormattedDirectoryDetails(applicationRow, appConfigRow));
                break;
            case "owners":
                entitlementDetails.put("owners", GRCUtils.getGRCProductImpl().getEntitlementOwnerDetails(entitlementId, entitlementListDO));
                break;
            case "jit_policies":
                Criteria entitlementCriteria = new Criteria(
                        Column.getColumn("JITPolicyVsEntitlements", "ENTITLEMENT_ID"),
                        entitlementId, QueryConstants.EQUAL
                );
                // Picks out only this entitlement's mapping rows from the DataObject, which can
                // hold mappings for many entitlements. The count written below is the size of that
                // list, so it always agrees with the array.
                List<Row> associatedJitPolicies = DBUtil.getListOfRows(entitlementListDO, "JITPolicyVsEntitlements", entitlementCriteria);
                entitlementDetails.put("jit_policies", getFormattedJITPolicyDetails(entitlementListDO, associatedJitPolicies));
                entitlementDetails.put("jit_policy_count", associatedJitPolicies.size());
                break;
            case "last_modified_time":
                // A null timestamp leaves the key out of the JSON entirely instead of writing a
                // null value.
                if (entitlementRow.get("LAST_MODIFIED_AT") == null) {
                    break;
                }
                entitlementDetails.put("last_modified_time", GRCUtils.convertTimestampToRESTFormat(entitlementRow.getLong("LAST_MODIFIED_AT"), timezone));
                break;
        }
    }

    /**
     * Runs the catalog authorization check before any data is read. It then fetches the
     * entitlement with all supported columns, and an empty result is reported as not found.
     */
    public JSONObject getEntitlementDetails(Long entitlementId) {

        EntitlementUtils.handleEntitlementAuthorizationCheck(entitlementId, "MANAGE_ENTITLEMENT_CATALOG");

        // Fetch entitlement details
        try {
            DataObject dataObject = getEntitlementDetailsDO(entitlementId);
            if (dataObject.isEmpty()) {
                throw new ADSException(GRCError.ENTITLEMENT_NOT_FOUND, "Entitlement with id::" + entitlementId + " not found.");
            }
            Row entitlementRow = dataObject.getFirstRow("Entitlements");
            return getFormattedEntitlementDetails(dataObject, entitlementRow);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }

    }

    /**
     * Fetches one entitlement with all of its base joins, filtered only by id. Unlike the listing,
     * this lookup adds no DELETE_STATUS criterion.
     */
    private DataObject getEntitlementDetailsDO(Long entitlementId) {

        // Base query
        SelectQuery entitlementSQ = getEntitlementBaseSQ();

        // Filter criteria
        entitlementSQ.setCriteria(new Criteria(Column.getColumn("Entitlements", "UNIQUE_ID"), entitlementId, QueryConstants.EQUAL));

        try {
            return CommonUtil.getPersistence().get(entitlementSQ);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Formats with every supported column and the current user's time zone. It is used by both the
     * single lookup and the update response.
     */
    private JSONObject getFormattedEntitlementDetails(DataObject dataObject, Row entitlementRow) throws DataAccessException {

        String[] allColumns = EntitlementConstants.ENTITLEMENT_SELECT_COLUMNS.toArray(new String[0]);
        return getFormattedEntitlementDetails(entitlementRow, dataObject, allColumns, PersonalizeUtil.getTimeZone());

    }

    /**
     * For each mapping row, reads the linked policy details row from the DataObject and emits its
     * id as a string, together with its name and description.
     */
    private JSONArray getFormattedJITPolicyDetails(DataObject dataObject, List<Row> associatedJitPolicies) throws DataAccessException {

        JSONArray jitPolicies = new JSONArray();
        for (Row policyMappingRow : associatedJitPolicies) {

            Row jitPolicyRow = dataObject.getRow("JITPolicyDetails", policyMappingRow);
            JSONObject jitPolicyDetails = new JSONObject();
            jitPolicyDetails.put("id", String.valueOf(jitPolicyRow.get("UNIQUE_ID")));
            jitPolicyDetails.put("name", jitPolicyRow.get("POLICY_NAME"));
            jitPolicyDetails.put("description", jitPolicyRow.get("DESCRIPTION"));
            jitPolicies.put(jitPolicyDetails);

        }
        return jitPolicies;
    }

    /**
     * Checks authorization, then clones the fetched DataObject before the owners are changed, so
     * the audit can compare against the state as it was before this update. The timestamp is
     * always refreshed to the current epoch milliseconds. The description is replaced only when it
     * is non-null, so passing null keeps the stored text. The response is built from the in-memory
     * DataObject after the write, and the audit runs only once persistence has succeeded.
     */
    public JSONObject updateEntitlement(Long entitlementId, JSONArray ownerIds, String description) {

        EntitlementUtils.handleEntitlementAuthorizationCheck(entitlementId, "CONFIGURE_ENTITLEMENT_PROPERTIES");

        // Fetch entitlement details
        DataObject entitlementDetailsDO = getEntitlementDetailsDO(entitlementId);
        DataObject oldEntitlementData = (DataObject) entitlementDetailsDO.clone();
        EntitlementUtils.populateOwnersForEntitlement(entitlementDetailsDO, ownerIds);

        JSONObject updatedEntitlementDetails;
        try {
            Row entitlementRow = entitlementDetailsDO.getFirstRow("Entitlements");
            entitlementRow.set("LAST_MODIFIED_AT", System.currentTimeMillis());
            if (description != null) {
                entitlementRow.set("DESCRIPTION", description);
            }
            // Marks the changed row as updated so the persistence update below writes it along
            // with the owner changes made to the same DataObject.
            entitlementDetailsDO.updateRow(entitlementRow);

            CommonUtil.getPersistence().update(entitlementDetailsDO);
            updatedEntitlementDetails = getFormattedEntitlementDetails(entitlementDetailsDO, entitlementRow);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }

        JSONObject newData = new JSONObject();
        newData.put("owner_ids", ownerIds);
        // The audit receives the values as passed in, including a null description when no
        // description change was requested.
        newData.put("description", description);
        GRCUtils.getGRCAdminAuditImpl().fillEntitlementAuditDetails(entitlementId, newData, oldEntitlementData);

        return updatedEntitlementDetails;

    }

    /**
     * Captures the old basic and owner details before any owners are added. Swapping these steps
     * would make the audit compare the new state with itself. Only owners are changed here, and
     * all listed ids pass through the authorization check before any read or write.
     */
    public void updateEntitlements(Long[] entitlementIds, JSONArray ownerIds) {

        EntitlementUtils.handleEntitlementAuthorizationCheck(Arrays.asList(entitlementIds), "CONFIGURE_ENTITLEMENT_PROPERTIES");

        HashMap<Long, JSONObject> oldEntitlementsData = GRCUtils.getGRCAdminAuditImpl().getOldEntitlementIdVsBasicAndOwnerDetails(entitlementIds);
        EntitlementUtils.addOwnersForEntitlements(entitlementIds, ownerIds);
        GRCUtils.getGRCAdminAuditImpl().fillEntitlementsOwnerAuditDetails(entitlementIds, ownerIds, oldEntitlementsData);

    }

    /**
     * Lists the enabled JIT policies mapped to one entitlement, paged and sorted. The pagination
     * object gets the total count, taken before the range is applied, so it reflects all matches
     * and not just the current page.
     */
    public JSONArray getAssociatedJitPolicies(String[] selectColumns, Long entitlementId, Criteria filterCriteria, ADSPagination pagination, ADSSortObjectList adsSortObjectList) throws Exception {

        selectColumns = JITPolicyValidationHandler.validateJITAssociationColumns(selectColumns);

        DataObject dataObject = getEntitlementDetailsDO(entitlementId);
        // Checks for the entitlement before building the policy query, so an unknown id fails as
        // not found instead of returning an empty list.
        if (!dataObject.containsTable("Entitlements")) {
            throw new ADSException(GRCError.ENTITLEMENT_NOT_FOUND, "Entitlement with id::" + entitlementId + " not found.");
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("JITPolicyVsEntitlements"));

        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEntitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEntitlements", "ENTITLEMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID", "JITPolicyVsEntitlements_JIT_POLICY_ID"));

        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "POLICY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "APPROVAL_METHOD"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "MANDATE_REQ_JUSTIFICATION"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "EXPIRY"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "CAN_EXTEND_REQUEST"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "ASSIGNING_RULE"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "CAN_REQUEST_TIME_PERIOD"));

        Criteria enabledCriteria = new Criteria(Column.getColumn("JITPolicyDetails", "IS_ENABLED"), true, QueryConstants.EQUAL);

        // IS_ENABLED is part of the inner join condition, so mappings to disabled policies produce
        // no row at all.
        Criteria jitJoinCriteria = (new Criteria(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID"), Column.getColumn("JITPolicyDetails", "UNIQUE_ID"), QueryConstants.EQUAL))
                .and(enabledCriteria);

        Join jitPolicyJoin = new Join("JITPolicyVsEntitlements", "JITPolicyDetails", jitJoinCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(jitPolicyJoin);

        // Caller sort fields are resolved through the "jitpolicy" resource definition and added
        // first, so they take priority over the POLICY_NAME sort added below.
        for (ADSSortObject sortObject : adsSortObjectList) {

            APIResourceField apiResourceField = GRCUtils.getAPIResourceField("jitpolicy", sortObject.getField());
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(apiResourceField.getTableName(), apiResourceField.getColumnName()), sortObject.getIsAscending()));
        }

        Criteria criteria = new Criteria(Column.getColumn("JITPolicyVsEntitlements", "ENTITLEMENT_ID"), entitlementId, QueryConstants.EQUAL);

        criteria = criteria.and(filterCriteria);

        selectQuery.setCriteria(criteria);

        // Counting before the range is set makes the total cover every matching mapping.
        int totalObjectCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
        pagination.setTotalObjects((long) totalObjectCount);
        selectQuery.setRange(new Range(pagination.getStartIndex(), pagination.getLimit()));
        // Added last, so it only orders rows that tie on the caller's sort fields. When the caller
        // gives no sort, it orders the whole result by policy name, ascending.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("JITPolicyDetails", "POLICY_NAME"), true));

        return JITPolicyHandler.getAllJITPolicies(selectQuery, selectColumns);
    }

    /**
     * The count uses the listing query cut down to distinct entitlement ids, so the joined
     * location, policy and owner rows are not counted. If the EntitlementQuery has pagination,
     * the count covers only the current page.
     */
    public JSONObject getEntitlementCount(EntitlementQuery entitlementQuery) {

        // Builds the same paged listing query and reduces it to distinct entitlement ids, so the
        // count uses the same filters as getEntitlements.
        SelectQuery entitlementsSQ = getEntitlementListSQ(entitlementQuery);
        modifyEntitlementSubQuery(entitlementsSQ);
        int count = DBUtil.getUnmodifiedQueryCount(entitlementsSQ);

        JSONObject countDetails = new JSONObject();
        countDetails.put("total_count", count);
        return countDetails;
    }


    /**
     * Returns one entry per CategoryType constant. Each entry holds the type code and its display
     * name, translated through GRCUtils.
     */
    public JSONObject getEntitlementMeta() {

        JSONObject entitlementMeta = new JSONObject();
        JSONArray entitlementTypes = new JSONArray();

        for (EntitlementConstants.EntitlementCategoryConstants.CategoryType category : EntitlementConstants.EntitlementCategoryConstants.CategoryType.values()) {
            JSONObject categoryDetails = new JSONObject();
            categoryDetails.put("type", category.getType());
            categoryDetails.put("label", GRCUtils.translateI18N(category.getDisplayName()));
            entitlementTypes.put(categoryDetails);
            entitlementMeta.put("entitlement_types", entitlementTypes);
        }
        return entitlementMeta;
    }

    /**
     * Reads the "error" field of the sync status as text. The field is treated as a JSON array of
     * per-directory remarks, and a missing field becomes null.
     */
    public JSONObject getEntitlementSyncResults(Long syncJobId) {

        JSONObject syncStatusResponse = GRCUtils.getGRCProductImpl().getEntitlementSyncStatus(syncJobId);
        String resultantStatus = syncStatusResponse.optString("error", null);
        JSONArray directorySyncResults = getDirectorySyncResults(resultantStatus);
        JSONObject syncResultResponse = new JSONObject();
        syncResultResponse.put("directories", directorySyncResults);
        return syncResultResponse;
    }

    /**
     * Returns an empty array when the text is null, empty or does not start with "[" after
     * trimming, so a plain error message is never parsed. The array is read in two passes. The
     * first pass gathers every directory name so their configuration ids can be resolved in one
     * lookup, and the second pass builds one result per name in each element. Array elements that
     * are not JSON objects are skipped in both passes.
     */
    private JSONArray getDirectorySyncResults(String resultantStatus) {

        JSONArray directories = new JSONArray();
        if (resultantStatus == null || resultantStatus.isEmpty() || !resultantStatus.trim().startsWith("[")) {
            return directories;
        }

        try {
            JSONArray rawResultArray = new JSONArray(resultantStatus);
            Set<String> directoryNames = new HashSet<>();
            for (int i = 0; i < rawResultArray.length(); i++) {
                JSONObject directoryRemark = rawResultArray.optJSONObject(i);
                if (directoryRemark != null) {
                    directoryNames.addAll(directoryRemark.keySet());
                }
            }
            Map<String, String> directoryNameVsAppConfigId = EntitlementUtils.getDirectoryNameVsAppConfigIdMap(directoryNames);
            for (int i = 0; i < rawResultArray.length(); i++) {
                JSONObject directoryRemark = rawResultArray.optJSONObject(i);
                if (directoryRemark == null) {
                    continue;
                }
                for (String directoryName : directoryRemark.keySet()) {
                    String remark = directoryRemark.optString(directoryName, "");
                    JSONObject formattedDirectoryResult = new JSONObject();
                    // A name with no matching configuration gets an empty id, and the result is
                    // still emitted. For example, an element {"DirA":"..."} with no known DirA
                    // gives id "" and applicationName "DirA".
                    formattedDirectoryResult.put("id", directoryNameVsAppConfigId.getOrDefault(directoryName, ""));
                    formattedDirectoryResult.put("applicationName", directoryName);
                    formattedDirectoryResult.put("sync_status", EntitlementUtils.getSyncStatusFromRemark(remark));
                    formattedDirectoryResult.put("remarks", remark);
                    directories.put(formattedDirectoryResult);
                }
            }
            return directories;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DataAccessException while fetching directory sync results", e);
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

}
