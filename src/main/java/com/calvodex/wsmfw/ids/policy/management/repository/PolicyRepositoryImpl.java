/*
 * Persists security policies in the IDSFwPolicy table together with their links to criteria
 * (IDSFwPolicyVsADSCriteria) and to users (IDSFwPolicyVsUser), and hands the criteria records
 * themselves to a CriteriaRepository. Save and update first check user ids against UDUser, then
 * write criteria through that repository, then the policy row and its mapping rows. Deletes read
 * the linked criteria ids, remove the policy, then remove those criteria. Every read goes through
 * findPoliciesByCriteria, which runs one joined select and builds each Policy in memory from the
 * returned DataObject. Action configuration is stored as a JSON string of at most 10000
 * characters.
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.ids.policy.management.PolicyTypesService;
import com.calvodex.wsmfw.ids.policy.model.ADSCriteriaDetails;
import com.calvodex.wsmfw.ids.policy.model.ADSProfileDetails;
import com.calvodex.wsmfw.ids.policy.model.Policy;
import com.calvodex.wsmfw.ids.policy.model.PolicyAction;
import com.calvodex.wsmfw.ids.policy.model.PolicyTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Repository layer: Database persistence operations for Policy entity.
 * 
 * This layer handles:
 * - Database CRUD operations (Create, Read, Update, Delete)
 * - In-memory domain model assembly (merging DB data with criteria repository data)
 * - Returns pure domain models (Policy.java)
 * 
 * Responsibilities:
 * - Persist/retrieve Policy database records
 * - Map database rows to Policy domain model
 * - Coordinate persistence of related criteria
 * - Load associated action and criteria information
 */
public class PolicyRepositoryImpl implements PolicyRepository {
    
    private static final Logger LOGGER = Logger.getLogger(PolicyRepositoryImpl.class.getName());
    /**
     * Join table that links policies to users. Every read LEFT-joins it, and writes replace its
     * rows for one policy at a time.
     */
    private static final String POLICY_USER_TABLE = "IDSFwPolicyVsUser";
    private static final String POLICY_USER_ID_COLUMN = "AAA_USER_ID";
    private static final String POLICY_USER_POLICY_ID_COLUMN = "POLICY_ID";
    private static final String POLICY_ACTION_CONFIG_COLUMN = "POLICY_ACTION_CONFIG";
    /**
     * Upper bound, in characters of the serialized JSON, that serializePolicyActionConfig enforces
     * on both insert and update. A config whose toString is 10001 characters long is rejected with
     * IllegalArgumentException.
     */
    private static final int POLICY_ACTION_CONFIG_MAX_SIZE = 10000;
    
    /**
     * Owns persistence of the criteria records. This class only writes the mapping rows that point
     * at them and asks this repository for their contents when loading.
     */
    private final CriteriaRepository criteriaRepository;
    
    /**
     * The default wiring builds its own CriteriaRepositoryImpl. Callers that need a shared or
     * substitute repository use the other constructor.
     */
    public PolicyRepositoryImpl() {
        this.criteriaRepository = new CriteriaRepositoryImpl();
    }
    
    /**
     * Constructor for dependency injection
     */
    public PolicyRepositoryImpl(CriteriaRepository criteriaRepository) {
        this.criteriaRepository = criteriaRepository;
    }
    
    /**
     * Inserts a new policy in order: validate users, save criteria through the criteria
     * repository, then add the policy row plus its criteria and user mapping rows in one
     * DataObject. The returned Policy carries the generated id, the saved criteria ids and the
     * deduplicated user ids. The criteria details, action object and evaluation criteria are left
     * unset on it.
     */
    @Override
    public Policy save(Policy domainModel) {
        // Only the display name is required up front. Other fields may be null, and toRow leaves
        // them out of the row.
        if (domainModel == null || domainModel.getDisplayName() == null) {
            throw new IllegalArgumentException("Policy and display name cannot be null");
        }
        
        // Track saved criteria for rollback
        List<Long> savedCriteriaIds = new ArrayList<>();
        // Runs outside the try block, so a null or unknown user id fails with
        // IllegalArgumentException before any criteria are saved, and there is nothing to roll
        // back.
        List<Long> associatedUserIds = normalizeAndValidateUserIds(domainModel.getAssociatedUserIds());
        
        try {
            // Step 1: Save individual criteria using CriteriaRepository
            List<ADSCriteriaDetails> criteriaDetails = domainModel.getAdsCriteriaDetails();
            // If this call throws, savedCriteriaIds stays the empty list assigned above, and the
            // rollback in the catch block does nothing.
            savedCriteriaIds = criteriaRepository.saveAllCriteria(criteriaDetails);
            
            // Step 2: Create main policy row and mapping rows
            DataObject dataObject = new WritableDataObject();
            
            // Add policy row
            Row policyRow = toRow(domainModel);
            dataObject.addRow(policyRow);
            // Fills the generated POLICY_ID on the row before persistence. The mapping rows below
            // read that id; without this call they would carry a null policy id.
            DataAccess.generateValues(policyRow);
            
            
            // Step 3: Add criteria mapping rows (now that we have generated POLICY_ID)
            for (ADSCriteriaDetails criteriaDetail : criteriaDetails) {
                // Each mapping row takes its criteria id from the detail object, so the details
                // must carry their criteria ids by this point.
                Row mappingRow = toCriteriaMappingRow((Long) policyRow.get("POLICY_ID"), criteriaDetail);
                dataObject.addRow(mappingRow);
            }
            

            for (Long userId : associatedUserIds) {
                dataObject.addRow(toUserMappingRow((Long) policyRow.get("POLICY_ID"), userId));
            }


            // Step 4: Persist all rows in single transaction
            CommonUtil.getPersistence().add(dataObject);
            // The id is read from the DataObject after add, so it is whatever value the
            // persistence layer left on the IDSFwPolicy row.
            Long persistedPolicyId = (Long) dataObject.getFirstRow("IDSFwPolicy").get("POLICY_ID");

            // Build and return Policy domain model with generated criteria IDs
            Policy savedPolicy = Policy.builder()
                .id(persistedPolicyId)
                .displayName(domainModel.getDisplayName())
                .description(domainModel.getDescription())
                .isEnabled(domainModel.isEnabled())
                .isDefaultPolicy(domainModel.isDefaultPolicy())
                .priority(domainModel.getPriority())
                .policyActionId(domainModel.getPolicyActionId())
                .policyActionConfig(domainModel.getPolicyActionConfig())
                .policyTypeId(domainModel.getPolicyTypeId())
                .policyTypeName(domainModel.getPolicyTypeName())
                .policyTypeDisplayName(domainModel.getPolicyTypeDisplayName())
                .accessTypeFlag(domainModel.getAccessTypeFlag())
                .associatedCriteriaIds(savedCriteriaIds)
                .associatedUserIds(associatedUserIds)
                .createdTime(domainModel.getCreatedTime())
                .createdUserId(domainModel.getCreatedUserId())
                .createdUserName(domainModel.getCreatedUserName())
                .lastModifiedTime(domainModel.getLastModifiedTime())
                .lastModifiedUserId(domainModel.getLastModifiedUserId())
                .lastModifiedUserName(domainModel.getLastModifiedUserName())
                .build();
            return savedPolicy;
            
        } catch (Exception e) {
            // Any failure is logged, the criteria saved in step 1 are deleted, and the cause is
            // rethrown wrapped in RuntimeException. This includes an oversized action config
            // rejected inside toRow.
            LOGGER.log(Level.SEVERE, "Failed to save policy: " + domainModel.getDisplayName(), e);
            
            // Rollback criteria if policy save failed
            rollbackCriteriaSave(savedCriteriaIds);
            
            throw new RuntimeException("Failed to save policy", e);
        }
    }

    /**
     * Partial update of one policy row. Each nullable field is written only when non-null, so null
     * means keep the stored value; the action config is the exception and is always rewritten.
     * Criteria are updated before the row and user links are replaced after it, and an earlier
     * step is not undone if a later one fails. The returned Policy echoes the input rather than
     * re-reading the row, so fields left null in the input are null in the result.
     */
    @Override
    public Policy update(Policy domainModel) {
        // Unlike save, a null display name is allowed here, because null fields are skipped.
        if (domainModel.getId() == null) {
            throw new IllegalArgumentException("Policy ID cannot be null for update operation");
        }

        // Validated before the try block, so unknown user ids surface as IllegalArgumentException,
        // and no criteria or policy row is touched.
        List<Long> associatedUserIds = normalizeAndValidateUserIds(domainModel.getAssociatedUserIds());

        try {
            // Step 1: Update criteria using CriteriaRepository
            List<com.calvodex.wsmfw.ids.policy.model.ADSCriteriaDetails> criteriaDetails = domainModel.getAdsCriteriaDetails();
            List<Long> updatedCriteriaIds = criteriaRepository.updateAllCriteria(criteriaDetails);
            
            // Step 2: Update IDSFwPolicy table with new/changed values
            UpdateQuery updateQuery = new UpdateQueryImpl("IDSFwPolicy");
            
            // Update policy fields if not null
            if (domainModel.getDisplayName() != null) {
                updateQuery.setUpdateColumn("DISPLAY_NAME", domainModel.getDisplayName());
            }
            if (domainModel.getDescription() != null) {
                updateQuery.setUpdateColumn("DESCRIPTION", domainModel.getDescription());
            }
            // The value is a boxed Boolean, so null leaves IS_ENABLED as stored rather than
            // writing false.
            if (domainModel.isEnabled() != null) {
                updateQuery.setUpdateColumn("IS_ENABLED", domainModel.isEnabled());
            }
            if (domainModel.isDefaultPolicy() != null) {
                updateQuery.setUpdateColumn("IS_DEFAULT_POLICY", domainModel.isDefaultPolicy());
            }
            if (domainModel.getPriority() != null) {
                updateQuery.setUpdateColumn("PRIORITY", domainModel.getPriority());
            }
            
            if (domainModel.getPolicyActionId() != null) {
                updateQuery.setUpdateColumn("POLICY_ACTION_ID", domainModel.getPolicyActionId());
            }

            // The serialized action config is always written, defaulting to an empty JSON object.
            updateQuery.setUpdateColumn("POLICY_ACTION_CONFIG", serializePolicyActionConfig(domainModel.getPolicyActionConfig()));
            
            if (domainModel.getLastModifiedTime() != null) {
                updateQuery.setUpdateColumn("LAST_MODIFIED_TIME", domainModel.getLastModifiedTime());
            }
            if (domainModel.getLastModifiedUserId() != null) {
                updateQuery.setUpdateColumn("LAST_MODIFIED_USER_ID", domainModel.getLastModifiedUserId());
            }
            if (domainModel.getLastModifiedUserName() != null) {
                updateQuery.setUpdateColumn("LAST_MODIFIED_USER_NAME", domainModel.getLastModifiedUserName());
            }
            
            // Update policy type ID if provided
            if (domainModel.getPolicyTypeId() != null) {
                updateQuery.setUpdateColumn("POLICY_TYPE_ID", domainModel.getPolicyTypeId());
            }
            
            if (domainModel.getAccessTypeFlag() != null) {
                updateQuery.setUpdateColumn("ACCESS_TYPE_FLAG", domainModel.getAccessTypeFlag());
            }
            
            // Limits the update to the one policy row. An id that matches no row changes nothing
            // in IDSFwPolicy, but the criteria update above and the user links below still run.
            Criteria criteria = new Criteria(
                Column.getColumn("IDSFwPolicy", "POLICY_ID"),
                domainModel.getId(),
                QueryConstants.EQUAL
            );
            updateQuery.setCriteria(criteria);
            
            CommonUtil.getPersistence().update(updateQuery);

            // Replaces the whole user set. An empty list removes every existing link for the
            // policy, and the links are rewritten even when the list is unchanged.
            replaceUserAssignmentsInternal(domainModel.getId(), associatedUserIds);

            Policy updatedPolicy = Policy.builder()
                .id(domainModel.getId())
                .displayName(domainModel.getDisplayName())
                .description(domainModel.getDescription())
                .isEnabled(domainModel.isEnabled())
                .isDefaultPolicy(domainModel.isDefaultPolicy())
                .priority(domainModel.getPriority())
                .policyActionId(domainModel.getPolicyActionId())
                .policyActionConfig(domainModel.getPolicyActionConfig())
                .policyTypeId(domainModel.getPolicyTypeId())
                .policyTypeName(domainModel.getPolicyTypeName())
                .policyTypeDisplayName(domainModel.getPolicyTypeDisplayName())
                .accessTypeFlag(domainModel.getAccessTypeFlag())
                .associatedCriteriaIds(updatedCriteriaIds)
                .associatedUserIds(associatedUserIds)
                .createdTime(domainModel.getCreatedTime())
                .createdUserId(domainModel.getCreatedUserId())
                .createdUserName(domainModel.getCreatedUserName())
                .lastModifiedTime(domainModel.getLastModifiedTime())
                .lastModifiedUserId(domainModel.getLastModifiedUserId())
                .lastModifiedUserName(domainModel.getLastModifiedUserName())
                .build();
            
            return updatedPolicy;
            
        } catch (Exception e) {
            // Any failure is rethrown as RuntimeException, including IllegalArgumentException from
            // an oversized action config. Criteria already updated in step 1 stay updated.
            LOGGER.log(Level.SEVERE, "Failed to update policy: " + domainModel.getDisplayName(), e);
            throw new RuntimeException("Failed to update policy", e);
        }
    }

    /**
     * Loads one policy through the shared joined query. That query inner-joins criteria, profiles
     * and types, so a policy with no criteria link reads as absent here and in existsById.
     */
    @Override
    public Optional<Policy> findById(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("Policy ID cannot be null");
        }
        
        SelectQuery selectQuery = buildSelectQuery();
        Criteria criteria = new Criteria(
            Column.getColumn("IDSFwPolicy", "POLICY_ID"),
            id,
            QueryConstants.EQUAL
        );
        selectQuery.setCriteria(criteria);
        
        List<Policy> policies = findPoliciesByCriteria(criteria);
        return policies.isEmpty() ? Optional.empty() : Optional.of(policies.get(0));
    }

    @Override
    public List<Policy> findByTypeName(String policyTypeName) {
        try {
            // Name resolution is delegated to PolicyTypesService. Any failure there or in the
            // query is logged and rethrown as RuntimeException naming the type.
            Long typeId = PolicyTypesService.getInstance().getPolicyTypeId(policyTypeName);
            return findByTypeId(typeId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to find policies by type name: " + policyTypeName, e);
            throw new RuntimeException("Failed to find policies by type name: " + policyTypeName, e);
        }
    }

    /**
     * Filters the shared joined query on POLICY_TYPE_ID, without priority ordering.
     */
    @Override
    public List<Policy> findByTypeId(Long typeId) {
        Criteria criteria = new Criteria(
            Column.getColumn("IDSFwPolicy", "POLICY_TYPE_ID"),
            typeId,
            QueryConstants.EQUAL
        );
        
        return findPoliciesByCriteria(criteria);
    }

    /**
     * Finds enabled policies of one type that are linked to a user, ordered on PRIORITY. The user
     * condition sits on the LEFT-joined user table, so policies without a user link are excluded.
     * The DataObject holds only rows that pass the where clause, so each result's
     * associatedUserIds contains just this user. For example, a policy linked to users 7 and 9,
     * queried with user 7, comes back with [7].
     */
    @Override
    public List<Policy> findApplicablePolicies(Long policyTypeId, Long userId) {
        if (policyTypeId == null || userId == null) {
            throw new IllegalArgumentException("Policy type ID and user ID cannot be null");
        }
        
        // Find policies associated with the user and policy type through the users mapping table
        Criteria criteria = new Criteria(
            Column.getColumn(POLICY_USER_TABLE, POLICY_USER_ID_COLUMN),
            userId,
            QueryConstants.EQUAL
        ).and(new Criteria(
            Column.getColumn("IDSFwPolicy", "POLICY_TYPE_ID"),
            policyTypeId,
            QueryConstants.EQUAL
        )).and(new Criteria(
            Column.getColumn("IDSFwPolicy", "IS_ENABLED"),
            true,
            QueryConstants.EQUAL
        ));
        
        // For applicable policies, we want to order by priority
        return findPoliciesByCriteria(criteria, true);
    }
    
    /**
     * Overload that resolves the type name through PolicyTypesService, then applies the same user,
     * type and enabled filters.
     */
    @Override
    public List<Policy> findApplicablePolicies(String policyTypeName, Long userId) {
        if (policyTypeName == null || userId == null) {
            throw new IllegalArgumentException("Policy type name and user ID cannot be null");
        }
        
        // Resolve policy type name to ID
        Long policyTypeId = PolicyTypesService.getInstance().getPolicyTypeId(policyTypeName);
        
        return findApplicablePolicies(policyTypeId, userId);
    }

    /**
     * Reads the user links straight from IDSFwPolicyVsUser without the joined query, so it also
     * covers policies that the inner joins hide. Ids come back deduplicated in first-seen order.
     */
    @Override
    public List<Long> findAssociatedUserIds(Long policyId) {
        if (policyId == null) {
            throw new IllegalArgumentException("Policy ID cannot be null");
        }

        try {
            Criteria criteria = new Criteria(
                Column.getColumn(POLICY_USER_TABLE, POLICY_USER_POLICY_ID_COLUMN),
                policyId,
                QueryConstants.EQUAL
            );
            
            DataObject dataObject = CommonUtil.getPersistence().get(POLICY_USER_TABLE, criteria);
            // Reuses the in-memory filter used when building policies. The rows already match
            // policyId, so here the filter only adds deduplication.
            return loadAssociatedUserIds(policyId, dataObject);
        } catch (Exception e) {
            throw new RuntimeException("Failed to find users associated with policy ID: " + policyId, e);
        }
    }

    /**
     * Ids are checked against UDUser first, so a missing user leaves the existing links untouched.
     * The delete and insert that follow are separate persistence calls.
     */
    @Override
    public void replaceUserAssignments(Long policyId, List<Long> userIds) {
        if (policyId == null) {
            throw new IllegalArgumentException("Policy ID cannot be null");
        }

        List<Long> normalizedUserIds = normalizeAndValidateUserIds(userIds);
        try {
            replaceUserAssignmentsInternal(policyId, normalizedUserIds);
        } catch (Exception e) {
            throw new RuntimeException("Failed to replace users associated with policy ID: " + policyId, e);
        }
    }

    /**
     * Null criteria means no where clause, so every policy that survives the inner joins is
     * returned, unsorted.
     */
    @Override
    public List<Policy> findAll() {
        return findPoliciesByCriteria(null);
    }

    /**
     * Criteria ids are read before the policy row is deleted, because the lookup goes through
     * mapping rows that reference the policy. If that lookup fails, it only logs and returns an
     * empty list, and the policy is then deleted without removing its criteria.
     */
    @Override
    public boolean deleteById(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("Policy ID cannot be null for delete operation");
        }
        
        try {
            // Step 1: Get associated criteria IDs before deleting policy (using the relationship table)
            List<Long> associatedCriteriaIds = getAssociatedCriteriaIds(id);
            
            // Step 2: Delete policy
            DeleteQuery deleteQuery = new DeleteQueryImpl("IDSFwPolicy");
            Criteria criteria = new Criteria(
                Column.getColumn("IDSFwPolicy", "POLICY_ID"),
                id,
                QueryConstants.EQUAL
            );
            deleteQuery.setCriteria(criteria);
            
            // Criteria are removed only after this delete returns. If it throws, no criteria are
            // touched.
            CommonUtil.getPersistence().delete(deleteQuery);
            int deletedCount = 1;
            
            if (deletedCount > 0 && !associatedCriteriaIds.isEmpty()) {
                // Step 3: Delete the associated criteria
                    criteriaRepository.deleteCriteria(associatedCriteriaIds);
            }
            
            return deletedCount > 0;
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete policy with ID: " + id, e);
            throw new RuntimeException("Failed to delete policy with ID: " + id, e);
        }
    }
    
    
    /**
     * Retrieves criteria IDs directly associated with a policy.
     * Queries the IDSFwPolicyVsADSCriteria table to find all criteria
     * that are mapped to the given policy.
     *
     * @param policyId The policy ID
     * @return List of criteria IDs associated with the policy
     */
    private List<Long> getAssociatedCriteriaIds(Long policyId) {
        // Queries the mapping table directly rather than the joined query, so it finds criteria
        // ids even when the linked criteria or profile rows are absent. Errors are logged as
        // warnings and swallowed, so callers get the ids gathered so far, usually none, instead of
        // an exception.
        List<Long> criteriaIds = new ArrayList<>();
        
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDSFwPolicyVsADSCriteria"));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "CRITERIA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "POLICY_ID"));

            Criteria criteria = new Criteria(
                Column.getColumn("IDSFwPolicyVsADSCriteria", "POLICY_ID"),
                policyId,
                QueryConstants.EQUAL
            );
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            
            // When no mapping rows match, the DataObject has no such table, and a policy without
            // criteria yields an empty list.
            if (dataObject.containsTable("IDSFwPolicyVsADSCriteria")) {
                Iterator<?> iterator = dataObject.getRows("IDSFwPolicyVsADSCriteria");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long criteriaId = (Long) row.get("CRITERIA_ID");
                    // Null CRITERIA_ID values are skipped, so the criteria delete never receives a
                    // null id.
                    if (criteriaId != null) {
                        criteriaIds.add(criteriaId);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to retrieve associated criteria IDs for policy ID: " + policyId, e);
        }
        
        return criteriaIds;
    }

    /**
     * Retrieves criteria IDs directly associated with one or more policies.
     * Queries the IDSFwPolicyVsADSCriteria table to find all criteria
     * that are mapped to the given policies.
     *
     * @param policyIds The list of policy IDs
     * @return List of criteria IDs associated with the policies
     */
    private List<Long> getAssociatedCriteriaIds(List<Long> policyIds) {
        // Null or empty input returns a fresh empty list without querying.
        if (policyIds == null || policyIds.isEmpty()) {
            return new ArrayList<>();
        }

        List<Long> criteriaIds = new ArrayList<>();

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDSFwPolicyVsADSCriteria"));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "CRITERIA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "POLICY_ID"));

            // The IN values come from policyIds.toArray(). For [4, 9] this matches the mapping
            // rows of both policies and collects their criteria ids into one flat list, in
            // DataObject row order.
            Criteria criteria = new Criteria(
                Column.getColumn("IDSFwPolicyVsADSCriteria", "POLICY_ID"),
                policyIds.toArray(),
                QueryConstants.IN
            );
            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject.containsTable("IDSFwPolicyVsADSCriteria")) {
                Iterator<?> iterator = dataObject.getRows("IDSFwPolicyVsADSCriteria");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long criteriaId = (Long) row.get("CRITERIA_ID");
                    if (criteriaId != null) {
                        criteriaIds.add(criteriaId);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to retrieve associated criteria IDs for policy IDs: " + policyIds, e);
        }

        return criteriaIds;
    }
    
    /**
     * Bulk form of deleteById: one IN lookup for criteria ids, one IN delete for the policies,
     * then one criteria delete. The input list is returned as given, whether or not each id
     * existed. Null or empty input is rejected rather than treated as a no-op.
     */
    @Override
    public List<Long> deleteByIds(List<Long> policyIds) {
        if (policyIds == null || policyIds.isEmpty()) {
            throw new IllegalArgumentException("Policy IDs list cannot be null or empty");
        }
        
        try {
            // Step 1: Get all associated criteria IDs for these policies (before deleting them)
            // using a single IN query over the whole list of policies.
            List<Long> allAssociatedCriteriaIds = getAssociatedCriteriaIds(policyIds);
            
            // Step 2: Delete policies in a single bulk query
            DeleteQuery deleteQuery = new DeleteQueryImpl("IDSFwPolicy");
            Criteria criteria = new Criteria(
                Column.getColumn("IDSFwPolicy", "POLICY_ID"),
                policyIds.toArray(),
                QueryConstants.IN
            );
            deleteQuery.setCriteria(criteria);
            
            // Unlike deleteById, the criteria delete below runs even when the lookup found no ids,
            // and passes an empty list to the criteria repository.
            CommonUtil.getPersistence().delete(deleteQuery);
            
            // Step 3: Clean up the extracted criteria in a single bulk step
            criteriaRepository.deleteCriteria(allAssociatedCriteriaIds);
            
            return policyIds;
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete policies with IDs: " + policyIds, e);
            throw new RuntimeException("Failed to delete policies", e);
        }
    }

    @Override
    public boolean existsById(Long id) {
        // Runs the full joined query and builds the policy just to test presence. It inherits
        // findById's null check and its inner-join visibility.
        return findById(id).isPresent();
    }

    // ========== Private Helper Methods ==========

    /**
     * Finds policies matching the given criteria, without priority ordering.
     */
    private List<Policy> findPoliciesByCriteria(Criteria criteria) {
        return findPoliciesByCriteria(criteria, false);
    }

    /**
     * Shared read path for every finder. It builds the joined select, optionally sorts on
     * PRIORITY, and turns each IDSFwPolicy row of the resulting DataObject into a Policy. The
     * whole DataObject is passed along so related rows can be looked up in memory. A failure while
     * building any single policy aborts the whole call with RuntimeException.
     */
    private List<Policy> findPoliciesByCriteria(Criteria criteria, boolean sortByPriority) {
        List<Policy> policies = new ArrayList<>();

        try {
            SelectQuery selectQuery = buildSelectQuery();
            
            if (criteria != null) {
            selectQuery.setCriteria(criteria);
            }
            if (sortByPriority) {
                // The true flag requests ascending order, so a policy with PRIORITY 1 comes before
                // one with PRIORITY 5.
                selectQuery.addSortColumn(
                    new SortColumn(Column.getColumn("IDSFwPolicy", "PRIORITY"), true));
            }
            
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // When nothing matches, the DataObject has no IDSFwPolicy table, and an empty list is
            // returned.
            if (dataObject.containsTable("IDSFwPolicy")){
                Iterator<?> policyIterator = dataObject.getRows("IDSFwPolicy");
                while (policyIterator.hasNext()) {
                    Row policyRow = (Row) policyIterator.next();
                    Policy policy = buildPolicyFromRow(policyRow, dataObject);
                    policies.add(policy);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to find policies", e);
            throw new RuntimeException("Failed to find policies", e);
        }
        
        return policies;
    }
    
    /**
     * Builds the select query.
     */
    private SelectQuery buildSelectQuery() {
        // The criteria mapping, ADSCriteria, ADSCriteriaProfiles and IDSFwPolicyTypes tables are
        // inner-joined, so any policy lacking one of those rows is dropped from every read. The
        // action and user tables are LEFT-joined, so a policy without an action or without users
        // still appears.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDSFwPolicy"));
        
        // Join with criteria mapping table
        selectQuery.addJoin(new Join(
            "IDSFwPolicy",
            "IDSFwPolicyVsADSCriteria",
            new String[] {"POLICY_ID"},
            new String[] {"POLICY_ID"},
            Join.INNER_JOIN
        ));
        
        // Join with policy actions table (LEFT JOIN - policies may have no action)
        selectQuery.addJoin(new Join(
            "IDSFwPolicy",
            "IDSFwPolicyTypesVsActions",
            new String[] {"POLICY_ACTION_ID"},
            new String[] {"ACTION_ID"},
            Join.LEFT_JOIN));
        
        // Join with policy types table for type name
        selectQuery.addJoin(new Join(
            "IDSFwPolicy",
            "IDSFwPolicyTypes",
            new String[] {"POLICY_TYPE_ID"},
            new String[] {"TYPE_ID"},
            Join.INNER_JOIN
        ));
        
        // Join policy-to-criteria mapping with criteria table for eager loading
        selectQuery.addJoin(new Join(
            "IDSFwPolicyVsADSCriteria",
            "ADSCriteria",
            new String[] {"CRITERIA_ID"},
            new String[] {"CRITERIA_ID"},
            Join.INNER_JOIN
        ));
        
        // Join criteria with profiles for eager loading
        selectQuery.addJoin(new Join(
            "ADSCriteria",
            "ADSCriteriaProfiles",
            new String[] {"PROFILE_ID"},
            new String[] {"PROFILE_ID"},
            Join.INNER_JOIN
        ));

        // LEFT join, so policies with no user links still load. findApplicablePolicies turns it
        // into a filter by putting a condition on its user column.
        selectQuery.addJoin(new Join(
            "IDSFwPolicy",
            POLICY_USER_TABLE,
            new String[] {"POLICY_ID"},
            new String[] {"POLICY_ID"},
            Join.LEFT_JOIN
        ));
        
        // Select policy columns
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicy", "*"));
        
        // Select policy-criteria mapping columns
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyVsADSCriteria", "*"));
        
        // Select action columns
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyTypesVsActions", "*"));
        
        // Select policy type columns
        selectQuery.addSelectColumn(Column.getColumn("IDSFwPolicyTypes", "*"));
        
        // Select criteria columns
        selectQuery.addSelectColumn(Column.getColumn("ADSCriteria", "*"));
        
        // Select profile columns
        selectQuery.addSelectColumn(Column.getColumn("ADSCriteriaProfiles", "*"));

        // Every joined table's columns must be selected. The action, criteria, user and profile
        // loaders all find their rows in the returned DataObject, so a table left out of the
        // select would give those lookups nothing.
        selectQuery.addSelectColumn(Column.getColumn(POLICY_USER_TABLE, "*"));
        
        return selectQuery;
    }
    
    /**
     * Builds a Policy from multiple related rows using enriched DataObject
     * 
     * Strategy:
     * 1. Extract action row and create PolicyAction if exists
     * 2. Get associated criteria and load their details from CriteriaRepository
     * 3. Extract policy type if exists
     * 4. Assemble final Policy with all related data
     * 
     * @param policyRow The IDSFwPolicy row
     * @param dataObject The enriched DataObject containing policy and action data
     * @return Policy entity with embedded PolicyAction if applicable
     */
    private Policy buildPolicyFromRow(Row policyRow, DataObject dataObject) {
        Long policyId = (Long) policyRow.get("POLICY_ID");
        Long policyActionId = (Long) policyRow.get("POLICY_ACTION_ID");
        Long policyTypeId = (Long) policyRow.get("POLICY_TYPE_ID");
        
        try {
            // Step 1: Extract policy action if exists
            PolicyAction policyAction = loadPolicyAction(policyActionId, dataObject);
            
            // Step 2: Extract associated criteria and users
            List<ADSCriteriaDetails> associatedCriteria = loadAssociatedCriteria(policyId, dataObject);
            // Users come from the same DataObject, so they are limited to the user rows that the
            // query's where clause let through.
            List<Long> associatedUserIds = loadAssociatedUserIds(policyId, dataObject);
            
            // The combined matcher is built once here from the criteria list, in the list's order.
            com.calvodex.criteriamatcher.core.data.Criteria evaluationCriteria = buildEvaluationCriteria(associatedCriteria);
            
            // Step 3: Extract policy type if exists
            PolicyTypes policyTypes = null;
            // The inner join on POLICY_TYPE_ID means rows reaching here have a type. toPolicy
            // reads the type name without a null check, so a null type would fail there.
            if (policyTypeId != null) {
                Row policyTypeRow = dataObject.getRow("IDSFwPolicyTypes",
                    new Criteria(Column.getColumn("IDSFwPolicyTypes", "TYPE_ID"),
                                 policyTypeId, QueryConstants.EQUAL));
                String policyTypeName = (String) policyTypeRow.get("NAME");
                String policyTypeDisplayName = (String) policyTypeRow.get("DISPLAY_NAME");
            
                // Create PolicyTypes object
                policyTypes = PolicyTypes.builder()
                    .typeId(policyTypeId)
                    .typeName(policyTypeName)
                    .displayName(policyTypeDisplayName)
                    .build();
            }
            
            // Step 4: Build and return the complete Policy domain model
            return toPolicy(policyRow, policyTypes, policyAction, associatedCriteria, associatedUserIds, evaluationCriteria);
            
        } catch (Exception e) {
            // A lookup or mapping failure for one policy is wrapped unchecked and ends the whole
            // find call.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A null action id means no action. An action id with no matching row from the LEFT join also
     * returns null instead of failing.
     */
    private PolicyAction loadPolicyAction(Long policyActionId, DataObject dataObject) throws DataAccessException {
        if (policyActionId == null) {
            return null;
        }
        
        // Get policy action row from enriched DataObject
        Row actionRow = dataObject.getRow("IDSFwPolicyTypesVsActions", 
            new Criteria(Column.getColumn("IDSFwPolicyTypesVsActions", "ACTION_ID"), 
                        policyActionId, QueryConstants.EQUAL));
        
        return (actionRow != null) ? toPolicyAction(actionRow) : null;
    }
    
    /**
     * For each mapping row of the policy, this combines the stored PROCESSING_ORDER and profile
     * with two criteria repository lookups: the flattened JSON config and the matcher object. The
     * list follows DataObject row order and is not sorted by processing order here.
     */
    private List<ADSCriteriaDetails> loadAssociatedCriteria(Long policyId, DataObject dataObject) throws DataAccessException {
        List<ADSCriteriaDetails> associatedCriteria = new ArrayList<>();
        
        // getRows with a criteria filters the rows already held in the DataObject; no new query is
        // issued.
        Iterator<?> criteriaIterator = dataObject.getRows("IDSFwPolicyVsADSCriteria",
            new Criteria(
                Column.getColumn("IDSFwPolicyVsADSCriteria", "POLICY_ID"),
                policyId, QueryConstants.EQUAL));
        
        while (criteriaIterator.hasNext()) {
            Row criteriaRow = (Row) criteriaIterator.next();
            
            Long criteriaId = (Long) criteriaRow.get("CRITERIA_ID");
            Object orderObj = criteriaRow.get("PROCESSING_ORDER");
            // A null PROCESSING_ORDER becomes 0. The cast from Object to int unboxes an Integer,
            // so the column value must be an Integer.
            int processingOrder = (orderObj != null) ? (int) orderObj : 0;
            
            // There are two repository calls per criterion, so building a policy with three
            // criteria makes six calls.
            JSONObject flattenedCriteriaConfig = criteriaRepository.getSavedCriteria(criteriaId);
            com.calvodex.criteriamatcher.core.data.Criteria matchedCriteria = criteriaRepository.getCriteria(criteriaId);
            
            ADSProfileDetails adsProfileDetails = loadProfileDetailsForCriteria(criteriaId, dataObject);
            
            ADSCriteriaDetails criteriaDetails = ADSCriteriaDetails.builder()
                .criteriaId(criteriaId)
                .criteria(matchedCriteria)
                .flatCriteriaConfigData(flattenedCriteriaConfig)
                .processingOrder(processingOrder)
                .adsProfileDetails(adsProfileDetails)
                .build();
            
            associatedCriteria.add(criteriaDetails);
        }
        
        return associatedCriteria;
    }

    /**
     * Collects user ids into a LinkedHashSet, so repeated rows collapse while first-seen order is
     * kept: rows for users 7, 9, 7 give [7, 9].
     */
    private List<Long> loadAssociatedUserIds(Long policyId, DataObject dataObject) throws DataAccessException {
        Set<Long> associatedUserIds = new LinkedHashSet<>();

        Iterator<?> userIterator = dataObject.getRows(POLICY_USER_TABLE,
            new Criteria(
                Column.getColumn(POLICY_USER_TABLE, POLICY_USER_POLICY_ID_COLUMN),
                policyId,
                QueryConstants.EQUAL));
        
        while (userIterator.hasNext()) {
            Row userRow = (Row) userIterator.next();
            associatedUserIds.add((Long) userRow.get(POLICY_USER_ID_COLUMN));
        }
        
        return new ArrayList<>(associatedUserIds);
    }
    /**
     * Get profile details for a criteria from enriched DataObject
     */
    private ADSProfileDetails loadProfileDetailsForCriteria(Long criteriaId, DataObject dataObject) throws DataAccessException {
        // Goes through ADSCriteria to find PROFILE_ID, then through ADSCriteriaProfiles for the
        // name. A missing criteria row returns null. A missing profile row is not checked, because
        // the inner join to profiles keeps such criteria out of the result.
        if (criteriaId == null) {
            return null;
        }
        
        // Step 1: Get ADSCriteria row to find PROFILE_ID
        Row adsCriteriaRow = dataObject.getRow("ADSCriteria", 
            new Criteria(Column.getColumn("ADSCriteria", "CRITERIA_ID"), 
                        criteriaId, QueryConstants.EQUAL));
        
        if (adsCriteriaRow == null) {
            return null; // Criteria not found
        }
        
        Long profileId = (Long) adsCriteriaRow.get("PROFILE_ID");
        
        // Step 2: Get ADSCriteriaProfiles row using PROFILE_ID
        Row profileRow = dataObject.getRow("ADSCriteriaProfiles", 
            new Criteria(Column.getColumn("ADSCriteriaProfiles", "PROFILE_ID"), 
                        profileId, QueryConstants.EQUAL));
        
        String profileName = (String) profileRow.get("PROFILE_NAME");
        
        return ADSProfileDetails.builder()
            .profileId(profileId)
            .profileName(profileName)
            .build();
    }

    /**
     * Builds a combined criteria from all associated criteria details.
     * Combines multiple criteria using AND logic.
     */
    private com.calvodex.criteriamatcher.core.data.Criteria buildEvaluationCriteria(
            List<ADSCriteriaDetails> associatedCriteria) {
        // No criteria gives null rather than an always-true matcher, so users of
        // evaluationCriteria must handle null.
        if (associatedCriteria.isEmpty()) {
            return null;
        }
        
        com.calvodex.criteriamatcher.core.data.Criteria evaluationCriteria = null;
            
            // Folds left with and. For criteria A, B, C the result is A.and(B).and(C), in the list
            // order from loadAssociatedCriteria.
            for (ADSCriteriaDetails criteriaDetail : associatedCriteria) {
                    if (evaluationCriteria == null) {
                evaluationCriteria = criteriaDetail.getCriteria();
                    } else {
                evaluationCriteria = evaluationCriteria.and(criteriaDetail.getCriteria());
            }
        }
        return evaluationCriteria;
    }
    
    /**
     * Rolls back criteria creation if policy creation fails.
     */
    private void rollbackCriteriaSave(List<Long> savedCriteriaIds) {
        // Called from save's catch block. Failures here are logged and swallowed, so the original
        // save error is the one that propagates; an empty list skips the call.
        if (!savedCriteriaIds.isEmpty()) {
            try {
                criteriaRepository.deleteCriteria(savedCriteriaIds);
                } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Failed to rollback criteria during save operation", ex);
                }
            }
        }
    
    /**
     * Converts Policy domain model to Row for database insertion.
     * 
     * Maps all Policy fields to the IDSFwPolicy table structure.
     * Note: Criteria mappings must be handled separately via toCriteriaMappingRow().
     * 
     * @param domainModel The Policy domain model to convert
     * @return Row representing the policy in database format
     */
    public static Row toRow(Policy domainModel) {
        // POLICY_ID is not set here; save fills it with DataAccess.generateValues after adding the
        // row. IS_ENABLED is written even when null, while the other optional columns are left out
        // when null.
        Row policyRow = new Row("IDSFwPolicy");
        
        // Set basic fields (always required)
        policyRow.set("DISPLAY_NAME", domainModel.getDisplayName());
        
        // Set optional description
        if (domainModel.getDescription() != null) {
            policyRow.set("DESCRIPTION", domainModel.getDescription());
        }
        
        // Set boolean fields
        policyRow.set("IS_ENABLED", domainModel.isEnabled());
        if (domainModel.isDefaultPolicy() != null) {
            policyRow.set("IS_DEFAULT_POLICY", domainModel.isDefaultPolicy());
        }
        
        // Set priority
        if (domainModel.getPriority() != null) {
            policyRow.set("PRIORITY", domainModel.getPriority());
        }
        
        // Set policy action ID
        if (domainModel.getPolicyActionId() != null) {
            policyRow.set("POLICY_ACTION_ID", domainModel.getPolicyActionId());
        }
        // Always written: a null config becomes {}, and a serialized config over 10000 characters
        // throws before the row is returned.
        policyRow.set(POLICY_ACTION_CONFIG_COLUMN, serializePolicyActionConfig(domainModel.getPolicyActionConfig()));
        
        // Set audit fields
        if (domainModel.getCreatedTime() != null) {
            policyRow.set("CREATED_TIME", domainModel.getCreatedTime());
        }
        if (domainModel.getCreatedUserId() != null) {
            policyRow.set("CREATED_USER_ID", domainModel.getCreatedUserId());
        }
        if (domainModel.getCreatedUserName() != null) {
            policyRow.set("CREATED_USER_NAME", domainModel.getCreatedUserName());
        }
        if (domainModel.getLastModifiedTime() != null) {
            policyRow.set("LAST_MODIFIED_TIME", domainModel.getLastModifiedTime());
        }
        if (domainModel.getLastModifiedUserId() != null) {
            policyRow.set("LAST_MODIFIED_USER_ID", domainModel.getLastModifiedUserId());
        }
        if (domainModel.getLastModifiedUserName() != null) {
            policyRow.set("LAST_MODIFIED_USER_NAME", domainModel.getLastModifiedUserName());
        }
        
        // Set policy type ID if provided
        if (domainModel.getPolicyTypeId() != null) {
            policyRow.set("POLICY_TYPE_ID", domainModel.getPolicyTypeId());
        }
        
        if (domainModel.getAccessTypeFlag() != null) {
            policyRow.set("ACCESS_TYPE_FLAG", domainModel.getAccessTypeFlag());
        }
        
        return policyRow;
    }
    
    /**
     * Creates a Row for the policy-criteria mapping table.
     * 
     * @param policyId The policy ID (must be generated if new)
     * @param criteriaDetail The criteria detail to map
     * @return Row for IDSFwPolicyVsADSCriteria table
     */
    public static Row toCriteriaMappingRow(Long policyId, ADSCriteriaDetails criteriaDetail) {
        // policyId must already be generated. save calls this only after
        // DataAccess.generateValues.
        Row mappingRow = new Row("IDSFwPolicyVsADSCriteria");
        mappingRow.set("POLICY_ID", policyId);
        mappingRow.set("CRITERIA_ID", criteriaDetail.getCriteriaId());
        
        // When PROCESSING_ORDER is left out and reads back as null, loadAssociatedCriteria treats
        // it as 0.
        if (criteriaDetail.getProcessingOrder() != null) {
            mappingRow.set("PROCESSING_ORDER", criteriaDetail.getProcessingOrder());
        }
        
        return mappingRow;
    }

    /**
     * Shared by save and replaceUserAssignmentsInternal, so both insert paths produce identical
     * link rows.
     */
    public static Row toUserMappingRow(Long policyId, Long userId) {
        Row mappingRow = new Row(POLICY_USER_TABLE);
        mappingRow.set(POLICY_USER_POLICY_ID_COLUMN, policyId);
        mappingRow.set(POLICY_USER_ID_COLUMN, userId);
        return mappingRow;
    }
    
    /**
     * Builds a Policy object from database rows and associated domain objects.
     * 
     * This method:
     * - Extracts basic Policy fields from the main policy row
     * - Handles audit fields
     * - Assembles the final Policy object
     * 
     * @param policyRow Primary row from IDSFwPolicy table
     * @param policyTypes Policy type details
     * @param policyAction Associated policy action, may be null
     * @param associatedCriteria Pre-loaded list of criteria details
     * @param associatedUserIds Pre-loaded list of associated user IDs
     * @param evaluationCriteria Combined criteria for evaluation
     * @return Complete Policy domain model
     */
    public static Policy toPolicy(Row policyRow, PolicyTypes policyTypes, PolicyAction policyAction,
                                  List<ADSCriteriaDetails> associatedCriteria, List<Long> associatedUserIds,
                                  com.calvodex.criteriamatcher.core.data.Criteria evaluationCriteria) {
        // Maps raw column values with defaults: a null IS_ENABLED becomes true and a null PRIORITY
        // becomes 0, while null audit fields stay null. policyTypes must be non-null, because its
        // name and display name are read without a check. Any exception, including invalid stored
        // JSON, is logged and rethrown as IllegalStateException.
        try {
            // Extract basic Policy fields
            Long id = (Long) policyRow.get("POLICY_ID");
            String displayName = (String) policyRow.get("DISPLAY_NAME");
            String description = (String) policyRow.get("DESCRIPTION");
            
            // Handle boolean fields with defaults
            Object isEnabledObj = policyRow.get("IS_ENABLED");
            boolean isEnabled = (isEnabledObj != null) ? (Boolean) isEnabledObj : true;
            
            Boolean isDefaultPolicy = (Boolean) policyRow.get("IS_DEFAULT_POLICY");
            
            // Handle priority
            Object priorityObj = policyRow.get("PRIORITY");
            // The int cast unboxes an Integer, so a PRIORITY stored as another Number type fails
            // here. ACCESS_TYPE_FLAG below accepts any Number.
            int priority = (priorityObj != null) ? (int) priorityObj : 0;
            
            // Handle policy action ID
            Long policyActionId = (Long) policyRow.get("POLICY_ACTION_ID");
            // A blank or null stored config becomes an empty JSONObject. Malformed JSON throws
            // IllegalArgumentException, which the catch below turns into IllegalStateException.
            JSONObject policyActionConfig = deserializePolicyActionConfig(
                (String) policyRow.get(POLICY_ACTION_CONFIG_COLUMN),
                id
            );
            
            // Handle policy type ID
            Long policyTypeId = (Long) policyRow.get("POLICY_TYPE_ID");
            
            // Converted through Number.intValue, so a Long or an Integer column value both map to
            // an Integer; null stays null.
            Integer accessTypeFlag = policyRow.get("ACCESS_TYPE_FLAG") == null
                ? null
                : ((Number) policyRow.get("ACCESS_TYPE_FLAG")).intValue();
            
            // Handle audit fields
            Long createdTime = (Long) policyRow.get("CREATED_TIME");
            Long createdUserId = (Long) policyRow.get("CREATED_USER_ID");
            String createdUserName = (String) policyRow.get("CREATED_USER_NAME");
            Long lastModifiedTime = (Long) policyRow.get("LAST_MODIFIED_TIME");
            Long lastModifiedUserId = (Long) policyRow.get("LAST_MODIFIED_USER_ID");
            String lastModifiedUserName = (String) policyRow.get("LAST_MODIFIED_USER_NAME");
            
            // Build Policy using builder pattern
            return Policy.builder()
                .id(id)
                .displayName(displayName)
                .description(description)
                .isEnabled(isEnabled)
                .isDefaultPolicy(isDefaultPolicy)
                .priority(priority)
                .policyActionId(policyActionId)
                .policyActionConfig(policyActionConfig)
                .policyAction(policyAction)
                .policyTypeId(policyTypeId)
                .policyTypeName(policyTypes.getTypeName())
                .policyTypeDisplayName(policyTypes.getDisplayName())
                .accessTypeFlag(accessTypeFlag)
                .associatedUserIds(associatedUserIds)
                .adsCriteriaDetails(associatedCriteria)
                .evaluationCriteria(evaluationCriteria)
                .createdTime(createdTime)
                .createdUserId(createdUserId)
                .createdUserName(createdUserName)
                .lastModifiedTime(lastModifiedTime)
                .lastModifiedUserId(lastModifiedUserId)
                .lastModifiedUserName(lastModifiedUserName)
                .build();
                
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to map database row to Policy object", e);
            throw new IllegalStateException("Failed to build policy from database row", e);
        }
    }

    /**
     * A null config is stored as the two-character string {}. Length counts the characters of
     * JSONObject.toString, so a config of exactly 10000 characters is accepted and one of 10001 is
     * rejected.
     */
    private static String serializePolicyActionConfig(JSONObject policyActionConfig) {
        String serializedConfig = (policyActionConfig == null) ? "{}" : policyActionConfig.toString();
        if (serializedConfig.length() > POLICY_ACTION_CONFIG_MAX_SIZE) {
            throw new IllegalArgumentException(
                "Policy action configuration exceeds the maximum size of " + POLICY_ACTION_CONFIG_MAX_SIZE + " characters"
            );
        }
        return serializedConfig;
    }

    /**
     * Inverse of serializePolicyActionConfig. Whitespace-only text is treated like null, and the
     * policy id appears in the error only to identify the bad row.
     */
    private static JSONObject deserializePolicyActionConfig(String serializedConfig, Long policyId) {
        if (serializedConfig == null || serializedConfig.trim().isEmpty()) {
            return new JSONObject();
        }

        try {
            return new JSONObject(serializedConfig);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "Invalid " + POLICY_ACTION_CONFIG_COLUMN + " JSON for policy " + policyId,
                e
            );
        }
    }

    /**
     * Deduplicates in input order, rejects null entries, then checks that every id exists in
     * UDUser with one IN query. For [5, 3, 5] the candidate set is [5, 3]; if UDUser holds only 5,
     * the call fails with "Users not found: [3]". Null or empty input returns an empty list
     * without querying.
     */
    private List<Long> normalizeAndValidateUserIds(List<Long> userIds) {
        Set<Long> normalizedUserIds = new LinkedHashSet<>();
        if (userIds != null) {
            for (Long userId : userIds) {
                if (userId == null) {
                    throw new IllegalArgumentException("Associated user IDs cannot contain null values");
                }
                normalizedUserIds.add(userId);
            }
        }

        if (normalizedUserIds.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            Criteria criteria = new Criteria(
                Column.getColumn("UDUser", "USER_ID"),
                normalizedUserIds.toArray(),
                QueryConstants.IN
            );
            DataObject users = CommonUtil.getPersistence().get("UDUser", criteria);
            Set<Long> foundUserIds = new LinkedHashSet<>();
            Iterator<?> iterator = users.getRows("UDUser");
            while (iterator.hasNext()) {
                foundUserIds.add((Long) ((Row) iterator.next()).get("USER_ID"));
            }

            if (!foundUserIds.containsAll(normalizedUserIds)) {
                Set<Long> missingUserIds = new LinkedHashSet<>(normalizedUserIds);
                missingUserIds.removeAll(foundUserIds);
                throw new IllegalArgumentException("Users not found: " + missingUserIds);
            }

            return new ArrayList<>(normalizedUserIds);
        } catch (IllegalArgumentException e) {
            // Rethrows the not-found IllegalArgumentException as is. Only other failures, such as
            // a persistence error, are wrapped in RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to validate associated users", e);
        }
    }

    /**
     * Deletes every link row for the policy, then inserts the new set. These are two persistence
     * calls, so a failure in the insert leaves the policy with no user links. Both callers pass
     * ids already run through normalizeAndValidateUserIds.
     */
    private void replaceUserAssignmentsInternal(Long policyId, List<Long> userIds) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(POLICY_USER_TABLE);
        deleteQuery.setCriteria(new Criteria(
            Column.getColumn(POLICY_USER_TABLE, POLICY_USER_POLICY_ID_COLUMN),
            policyId,
            QueryConstants.EQUAL
        ));
        CommonUtil.getPersistence().delete(deleteQuery);

        // An empty list stops after the delete, which is how an empty assignment clears all links.
        if (!userIds.isEmpty()) {
            DataObject dataObject = new WritableDataObject();
            for (Long userId : userIds) {
                dataObject.addRow(toUserMappingRow(policyId, userId));
            }
            CommonUtil.getPersistence().add(dataObject);
        }
    }
    
    /**
     * Converts a database row to a PolicyAction domain object.
     * 
     * Maps fields from IDSFwPolicyTypesVsActions table to PolicyAction.
     * 
     * @param policyActionRow Row from IDSFwPolicyTypesVsActions table
     * @return Complete PolicyAction domain model
     */
    public static PolicyAction toPolicyAction(Row policyActionRow) {
        // The null-row check sits outside the try, so it surfaces as IllegalArgumentException. The
        // null ACTION_ID check below sits inside the try, so it is rethrown wrapped in
        // RuntimeException.
        if (policyActionRow == null) {
            throw new IllegalArgumentException("Policy action row cannot be null");
        }
        
        try {
            Long policyActionId = (Long) policyActionRow.get("ACTION_ID");
            String actionName = (String) policyActionRow.get("ACTION_NAME");
            String displayName = (String) policyActionRow.get("ACTION_DISPLAY_NAME");
            String actionHandler = (String) policyActionRow.get("ACTION_HANDLER");
            
            if (policyActionId == null) {
                throw new IllegalArgumentException("POLICY_ACTION_ID cannot be null");
            }
            
            return PolicyAction.builder()
                .policyActionId(policyActionId)
                .name(actionName)
                .displayName(displayName)
                .actionHandlerClass(actionHandler)
                .build();
                
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert row to PolicyAction", e);
        }
    }
}
