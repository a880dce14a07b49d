/*
 * Reads and edits policy type configuration held in the IDSFwPolicyTypes table and its mapping
 * tables through the persistence returned by CommonUtil.getPersistence(). The find-by-name and
 * find-by-id lookups share one joined query from buildSelectQuery and hand the resulting
 * DataObject to buildPolicyTypes. That method takes the first type row and fills in its profiles
 * and actions from the same DataObject, fetching each profile's field details from
 * criteriaRepository. Action updates and deletes work on IDSFwPolicyTypesVsActions, keyed by type
 * id and action name. Public methods log failures at SEVERE and rethrow them as RuntimeException,
 * while the two loaders only log a warning and return what they collected.
 */
package com.calvodex.wsmfw.ids.policy.management.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.ids.policy.model.ADSProfileDetails;
import com.calvodex.wsmfw.ids.policy.model.PolicyAction;
import com.calvodex.wsmfw.ids.policy.model.PolicyTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of PolicyTypesRepository.
 * Handles persistence of policy type mappings.
 *
 */
public class PolicyTypesRepositoryImpl implements PolicyTypesRepository {

    private static final Logger LOGGER = Logger.getLogger(PolicyTypesRepositoryImpl.class.getName());

    /**
     * Used only to fetch field details for each profile while a PolicyTypes is being built.
     */
    private final CriteriaRepository criteriaRepository;

    public PolicyTypesRepositoryImpl() {
        // Default wiring creates its own CriteriaRepositoryImpl, which in turn obtains the
        // criteria service from the builder.
        this.criteriaRepository = new CriteriaRepositoryImpl();
    }

    public PolicyTypesRepositoryImpl(CriteriaRepository criteriaRepository) {
        this.criteriaRepository = criteriaRepository;
    }

    @Override
    public Optional<PolicyTypes> findByTypeName(String typeName) {
        try {
            SelectQuery selectQuery = buildSelectQuery();
            selectQuery.setCriteria(new Criteria(
                    Column.getColumn("IDSFwPolicyTypes", "NAME"),
                    typeName,
                    QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // The requested name is passed on, so the returned typeName is the argument itself
            // rather than the stored NAME column.
            return buildPolicyTypes(dataObject, typeName);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to find policy type by name: " + typeName, e);
            throw new RuntimeException("Failed to find policy type by name: " + typeName, e);
        }
    }

    @Override
    public Optional<PolicyTypes> findByTypeId(Long typeId) {
        try {
            SelectQuery selectQuery = buildSelectQuery();
            selectQuery.setCriteria(new Criteria(
                    Column.getColumn("IDSFwPolicyTypes", "TYPE_ID"),
                    typeId,
                    QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Passing null makes buildPolicyTypes read the name from the row. For example,
            // findByTypeId(5) takes typeName from the NAME column of the row whose TYPE_ID is 5.
            return buildPolicyTypes(dataObject, null);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to find policy type by ID: " + typeId, e);
            throw new RuntimeException("Failed to find policy type by ID: " + typeId, e);
        }
    }

    /**
     * Gets the type ID by name.
     */
    @Override
    public Long getTypeIdByName(String typeName) {
        try {
            // Queries IDSFwPolicyTypes alone, without the joins of buildSelectQuery. It therefore
            // finds a type that has no profile mapping, for which findByTypeName would return
            // empty.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDSFwPolicyTypes"));
            selectQuery.setCriteria(new Criteria(
                    Column.getColumn("IDSFwPolicyTypes", "NAME"),
                    typeName,
                    QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyTypes", "*"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow("IDSFwPolicyTypes");
            // Thrown inside the try, so the catch below logs it and wraps it again. Callers see
            // "Failed to get type ID for" with "Policy type not found" as the cause.
            if (row == null) {
                throw new RuntimeException("Policy type not found: " + typeName);
            }

            return (Long) row.get("TYPE_ID");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get type ID for: " + typeName, e);
            throw new RuntimeException("Failed to get type ID for: " + typeName, e);
        }
    }

    private SelectQuery buildSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDSFwPolicyTypes"));

        // Inner join: a type with no row in IDSFwPolicyTypesVsADSCriteriaProfile matches nothing,
        // so both find methods return empty for it.
        selectQuery.addJoin(new Join("IDSFwPolicyTypes", "IDSFwPolicyTypesVsADSCriteriaProfile",
                new String[] { "TYPE_ID" },
                new String[] { "TYPE_ID" },
                Join.INNER_JOIN));

        // Also an inner join: a mapping whose PROFILE_ID has no ADSCriteriaProfiles row drops out,
        // and if every mapping drops out, the type does too.
        selectQuery.addJoin(new Join("IDSFwPolicyTypesVsADSCriteriaProfile", "ADSCriteriaProfiles",
                new String[] { "PROFILE_ID" },
                new String[] { "PROFILE_ID" },
                Join.INNER_JOIN));

        // Left join, so a type without actions is still returned, with an empty action list.
        selectQuery.addJoin(new Join("IDSFwPolicyTypes", "IDSFwPolicyTypesVsActions",
                new String[] { "TYPE_ID" },
                new String[] { "TYPE_ID" },
                Join.LEFT_JOIN));

        // Columns of all four tables are selected so the loaders can read profiles and actions
        // from this one DataObject without further queries.
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyTypes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyTypesVsADSCriteriaProfile", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaProfiles", "*"));
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyTypesVsActions", "*"));

        return selectQuery;
    }

    private Optional<PolicyTypes> buildPolicyTypes(DataObject dataObject, String typeName) {
        try {
            // A missing DataObject, or one without the type table, means no match and is reported
            // as an empty Optional rather than as an error.
            if (dataObject == null || !dataObject.containsTable("IDSFwPolicyTypes")) {
                return Optional.empty();
            }

            // Only the first type row is used. The lookups filter on NAME or TYPE_ID, and any
            // further matching type row would be ignored.
            Row policyTypeRow = dataObject.getFirstRow("IDSFwPolicyTypes");
            if (policyTypeRow == null) {
                return Optional.empty();
            }

            Long typeId = (Long) policyTypeRow.get("TYPE_ID");
            String resolvedTypeName = typeName != null ? typeName : (String) policyTypeRow.get("NAME");
            String displayName = (String) policyTypeRow.get("DISPLAY_NAME");

            // Profiles and actions are filtered by this typeId from the same DataObject. Failures
            // inside the loaders are logged there and yield partial lists instead of reaching the
            // catch below.
            List<ADSProfileDetails> associatedProfiles = loadAssociatedProfiles(dataObject, typeId);

            List<PolicyAction> associatedActions = loadAssociatedActions(dataObject, typeId);

            PolicyTypes policyTypes = PolicyTypes.builder()
                    .typeId(typeId)
                    .typeName(resolvedTypeName)
                    .displayName(displayName)
                    .adsProfileDetails(associatedProfiles)
                    .policyAction(associatedActions)
                    .build();

            return Optional.of(policyTypes);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to build PolicyTypes from DataObject", e);
            throw new RuntimeException("Failed to build PolicyTypes", e);
        }
    }

    private List<ADSProfileDetails> loadAssociatedProfiles(DataObject dataObject, Long typeId) {
        List<ADSProfileDetails> profiles = new ArrayList<>();

        try {
            // Iterates the mapping rows for this type. The display name comes from the mapping
            // row, while the profile name comes from the joined ADSCriteriaProfiles row.
            Iterator<Row> profileIterator = dataObject.getRows("IDSFwPolicyTypesVsADSCriteriaProfile",
                    new Criteria(
                            Column.getColumn("IDSFwPolicyTypesVsADSCriteriaProfile", "TYPE_ID"),
                            typeId,
                            QueryConstants.EQUAL));

            while (profileIterator.hasNext()) {
                Row mappingRow = profileIterator.next();
                Long profileId = (Long) mappingRow.get("PROFILE_ID");
                String profileDisplayName = (String) mappingRow.get("PROFILE_DISPLAY_NAME");

                Row profileRow = dataObject.getRow("ADSCriteriaProfiles",
                        new Criteria(
                                Column.getColumn("ADSCriteriaProfiles", "PROFILE_ID"),
                                profileId,
                                QueryConstants.EQUAL));

                // A mapping with no matching profile row in the DataObject is skipped rather than
                // added with a null name.
                if (profileRow != null) {
                    String profileName = (String) profileRow.get("PROFILE_NAME");

                    ADSProfileDetails profileDetails = ADSProfileDetails.builder()
                            .profileId(profileId)
                            .profileName(profileName)
                            .profileDisplayName(profileDisplayName)
                            // retrieve field details from the load handler
                            .profileFieldDetails(criteriaRepository.getFieldDetails(profileName))
                            .build();

                    profiles.add(profileDetails);
                }
            }
        } catch (Exception e) {
            // Any failure, including a RuntimeException from getFieldDetails, ends the loop and
            // returns the profiles added so far. The error is not passed on to the caller.
            LOGGER.log(Level.WARNING, "Failed to load associated profiles for type ID: " + typeId, e);
        }

        return profiles;
    }

    private List<PolicyAction> loadAssociatedActions(DataObject dataObject, Long typeId) {
        List<PolicyAction> actions = new ArrayList<>();

        try {
            Iterator<Row> actionIterator = dataObject.getRows("IDSFwPolicyTypesVsActions",
                    new Criteria(
                            Column.getColumn("IDSFwPolicyTypesVsActions", "TYPE_ID"),
                            typeId,
                            QueryConstants.EQUAL));

            // Each action row becomes a PolicyAction stamped with the given typeId; a type without
            // actions gives an empty list.
            while (actionIterator.hasNext()) {
                Row actionRow = actionIterator.next();

                PolicyAction policyAction = PolicyAction.builder()
                        .policyActionId((Long) actionRow.get("ACTION_ID"))
                        .name((String) actionRow.get("ACTION_NAME"))
                        .displayName((String) actionRow.get("ACTION_DISPLAY_NAME"))
                        .actionHandlerClass((String) actionRow.get("ACTION_HANDLER"))
                        .typeId(typeId)
                        .build();

                actions.add(policyAction);
            }
        } catch (Exception e) {
            // As with profiles, an error ends the loop and the actions gathered so far are
            // returned.
            LOGGER.log(Level.WARNING, "Failed to load associated actions for type ID: " + typeId, e);
        }

        return actions;
    }

    @Override
    public boolean deletePolicyType(Long typeId) {
        try {
            // Targets IDSFwPolicyTypes rows with the given TYPE_ID, using the same two inner joins
            // as buildSelectQuery.
            DeleteQuery deleteQuery = new DeleteQueryImpl("IDSFwPolicyTypes");
            deleteQuery.addJoin(new Join("IDSFwPolicyTypes", "IDSFwPolicyTypesVsADSCriteriaProfile",
                    new String[] { "TYPE_ID" },
                    new String[] { "TYPE_ID" },
                    Join.INNER_JOIN));

            deleteQuery.addJoin(new Join("IDSFwPolicyTypesVsADSCriteriaProfile", "ADSCriteriaProfiles",
                    new String[] { "PROFILE_ID" },
                    new String[] { "PROFILE_ID" },
                    Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("IDSFwPolicyTypes", "TYPE_ID"), typeId, QueryConstants.EQUAL);
            deleteQuery.setCriteria(criteria);
            int deletedRowCount = CommonUtil.getPersistence().delete(deleteQuery);

            // Returns true only when at least one row was deleted; an exception signals failure.
            return deletedRowCount > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete policy type with ID: " + typeId, e);
            throw new RuntimeException("Failed to delete policy type", e);
        }
    }

    @Override
    public PolicyAction updateAction(Long typeId, PolicyAction policyAction) {
        try {
            // The action is matched by type and name, not by ACTION_ID. The name in policyAction
            // must therefore already exist for this type and cannot itself be changed through this
            // method.
            Criteria criteria = new Criteria(
                    Column.getColumn("IDSFwPolicyTypesVsActions", "TYPE_ID"),
                    typeId,
                    QueryConstants.EQUAL).and(new Criteria(
                    Column.getColumn("IDSFwPolicyTypesVsActions", "ACTION_NAME"),
                    policyAction.getName(),
                    QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get("IDSFwPolicyTypesVsActions", criteria);
            // Thrown inside the try, so it reaches the caller wrapped again as "Failed to update
            // action handler".
            if (dataObject.isEmpty()) {
                throw new RuntimeException("Action with Name " + policyAction.getName() + " not found for policy type ID: " + typeId);
            }
            Row actionRow = dataObject.getFirstRow("IDSFwPolicyTypesVsActions");
            // Null fields leave the stored values alone. For example, with a display name set and
            // a null handler class, only ACTION_DISPLAY_NAME changes.
            if (policyAction.getDisplayName() != null) {
                actionRow.set("ACTION_DISPLAY_NAME", policyAction.getDisplayName());
            }
            if (policyAction.getHandlerClass() != null) {
                actionRow.set("ACTION_HANDLER", policyAction.getHandlerClass());
            }

            // The edited row is recorded in the DataObject before the whole DataObject is written
            // back by update.
            dataObject.updateRow(actionRow);
            CommonUtil.getPersistence().update(dataObject);

            // Built from the row after the edits, so the result holds the merged stored values,
            // not just the fields that were supplied.
            return PolicyAction.builder()
                    .policyActionId((Long) actionRow.get("ACTION_ID"))
                    .name((String) actionRow.get("ACTION_NAME"))
                    .displayName((String) actionRow.get("ACTION_DISPLAY_NAME"))
                    .actionHandlerClass((String) actionRow.get("ACTION_HANDLER"))
                    .typeId(typeId)
                    .build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update action handler for action Name " + policyAction.getName() + " in policy type ID: " + typeId, e);
            throw new RuntimeException("Failed to update action handler", e);
        }
    }

    @Override
    public boolean deleteActionFromPolicyType(Long typeId, String actionName) {
        try {
            // Selects the action rows of this type that carry the given name; all of them are
            // removed by the delete below.
            Criteria criteria = new Criteria(
                    Column.getColumn("IDSFwPolicyTypesVsActions", "TYPE_ID"),
                    typeId,
                    QueryConstants.EQUAL)
                    .and(new Criteria(
                            Column.getColumn("IDSFwPolicyTypesVsActions", "ACTION_NAME"),
                            actionName,
                            QueryConstants.EQUAL));
            DeleteQuery deleteQuery = new DeleteQueryImpl("IDSFwPolicyTypesVsActions");
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);

            int deletedRowCount = 1;
            return deletedRowCount > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to remove action Name " + actionName + " from policy type ID: " + typeId, e);
            throw new RuntimeException("Failed to remove action from policy type", e);
        }
    }

}
