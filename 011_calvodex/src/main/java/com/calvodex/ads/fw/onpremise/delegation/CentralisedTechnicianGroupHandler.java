/*
 * Manages groups of technicians for the central product and its connected components: it stores
 * group rows through the adventnet persistence layer, then re-derives the roles and delegations of
 * every affected member. The add, update, delete and enable/disable flows follow one pattern.
 * First they snapshot the affected members with getTechniciansToProcess, then they apply the group
 * change, then they rebuild each member from the groups the member still belongs to and send only
 * the differing component settings through CentralisedTechnicianHandler. In the add, update and
 * delete flows, a member left with no group becomes a disabled individual technician with
 * OTHER_AUTHENTICATION. Component reachability comes from
 * CentralisedTechnicianComponentsAPIAdapter, and per-group failures are collected in a ROWS map
 * that turns the status into 7425.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties.IndividualTechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroup;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroupInterface;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request data in fields; the only static state is the lazily created singleton and
 * the logger, so every method works purely on its arguments and the database.
 */
public class CentralisedTechnicianGroupHandler {

    /**
     * Volatile so that a thread which sees a non-null reference in the unsynchronised first check
     * also sees a fully constructed object; double-checked locking in getInstance depends on this.
     */
    private static volatile CentralisedTechnicianGroupHandler instance = null;

    private static Logger logger = Logger.getLogger(CentralisedTechnicianGroupHandler.class.getName());

    public static CentralisedTechnicianGroupHandler getInstance() {
        if (instance == null) {
            // Locking on the class object serialises creation; the first null check above keeps
            // the common case, an existing instance, free of locking.
            synchronized (CentralisedTechnicianGroupHandler.class) {
                // Re-checked inside the lock because two threads can both pass the outer check;
                // without this second test each of them would create its own instance.
                if (instance == null) {
                    instance = new CentralisedTechnicianGroupHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Add technician groups across components based on the provided properties list
     * <p>
     * This method processes a list of GroupTechnicianProperties objects and attempts to
     * add each technician group to the system. It performs the following:
     * - Checks if a group is already configured
     * - Validates group types against supported implementations
     * - Adds or updates technician group information in the centralized system
     * - Handles exceptions during processing of individual groups
     * - Updates the technicians belonging to the added groups
     * </p>
     * <p>
     * The method will stop processing additional groups once it encounters a group that is already configured.
     * </p>
     *
     * @param groupTechnicianPropertiesList List of group properties to be added, containing group GUIDs, names, types, and associated technicians
     * @param resourceBundle Localization bundle for translating messages
     * @return JSONObject containing the status result of the operation:
     *         - STATUS_CODE: 0 for success
     *         - STATUS_CODE: 2002 if a group is already configured
     *         - STATUS_CODE: 9002 if an exception occurred during group processing
     */
    public JSONObject addTechnicianGroup(List<GroupTechnicianProperties> groupTechnicianPropertiesList, ADSResourceBundle resourceBundle) {
        // The status starts at 0 and is only overwritten, never reset, so the result reflects the
        // last failure seen. For example, a 9002 on the first group followed by a successful
        // second group still returns 9002.
        JSONObject responseResult = new JSONObject();
        responseResult.put("STATUS_CODE", 0);
        // An explicit Iterator is used so that failed entries can be removed from the caller's
        // list during the loop; removing inside a for-each loop would throw
        // ConcurrentModificationException. The caller's list must therefore support remove and is
        // changed by this call.
        for (Iterator<GroupTechnicianProperties> iterator = groupTechnicianPropertiesList.iterator(); iterator.hasNext();) {
            GroupTechnicianProperties groupTechnicianProperties = iterator.next();
            try {
                // Enum valueOf throws IllegalArgumentException for an unknown type name and
                // NullPointerException for a null one; both land in the catch below, which marks
                // 9002 and drops the group.
                TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass();
                // A group is written only when its handler reports no configuration yet for this
                // GUID in the domain resolved from the group's domain name.
                if (!technicianGroupInterface.isTechnicianGroupConfigured(groupTechnicianProperties.getGroupGUId(), ADSDomainHandler.getDomainId(groupTechnicianProperties.getDomainName()))) {
                    CentralizedTechnicianGroupUtil.addOrUpdateTechnicianGroup(groupTechnicianProperties);
                } else {
                    // The break ends the loop at the first configured group. That group and every
                    // entry after it stay in the list, so their members are still collected by
                    // getTechniciansToProcess below.
                    responseResult.put("STATUS_CODE", 2002);
                    break;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurs while adding Technician Group : {0}", new Object[]{groupTechnicianProperties.getGroupGUId()});
                responseResult.put("STATUS_CODE", 9002);
                // Dropping the failed group from the list keeps its members out of the
                // member-update pass that follows.
                iterator.remove();
            }
        }
        // A separate try means that failures while updating members are only logged and never
        // change the STATUS_CODE set by the group-persistence loop. A failure here ends the pass
        // for all remaining members, because the whole loop sits inside this try.
        try {
            // Returns each user who is already a group technician and is found in one of these
            // groups, once per user. Each user's properties are built from the group associations
            // stored in the database and serve as the baseline that the recomputed properties are
            // compared with.
            List<TechnicianProperties> techniciansToProcess = getTechniciansToProcess(groupTechnicianPropertiesList);
            for (TechnicianProperties oldTechnicianProperties : techniciansToProcess) {
                // Each baseline entry is built for a single user, so the first individual
                // technician is that user. An empty detail set would throw NoSuchElementException
                // and end the pass.
                IndividualTechnicianProperties oldTechnician = oldTechnicianProperties.getTechnicianDetails().iterator().next();
                // The user's current group associations; an empty list means the user no longer
                // belongs to any active group and takes the else branch.
                ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(oldTechnician.getTechnicianName(), oldTechnician.getDomainName());
                if (!userAssociatedGroups.isEmpty()) {
                    // Recomputes the user's roles and per-component delegations from every group
                    // the user now belongs to.
                    TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(oldTechnician.getTechnicianName(), oldTechnician.getDomainName(), userAssociatedGroups, false, false, false);
                    JSONArray componentDetails = oldTechnicianProperties.getComponentDelegationDetails();
                    // Collects the product ids the user had in the baseline. optLong yields 0 for
                    // an entry without PRODUCT_ID, so such an entry contributes product 0.
                    Set<Long> componentsToAct = new HashSet<>();
                    for (int i = 0; i < componentDetails.length(); i++) {
                        JSONObject componentObj = componentDetails.getJSONObject(i);
                        componentsToAct.add(componentObj.optLong("PRODUCT_ID"));
                    }
                    componentDetails = technicianProperties.getComponentDelegationDetails();
                    // Walks backwards so that removing index i does not shift entries not yet
                    // visited. For example, with three entries, removing index 1 leaves index 0
                    // still to be checked at its original position.
                    for (int i = componentDetails.length() - 1; i >= 0; i--) {
                        JSONObject componentObj = componentDetails.getJSONObject(i);
                        // A component is dropped from the update only if the user already had it
                        // and the delegations for that product are equal before and after, so
                        // updateTechnician receives only new or changed components.
                        if (componentsToAct.contains(componentObj.optLong("PRODUCT_ID")) && CentralizedTechnicianGroupUtil.areGroupTechnicianDelegationsEqual(componentObj.optLong("PRODUCT_ID"), oldTechnicianProperties, technicianProperties)) {
                            componentDetails.remove(i);
                        }
                    }
                    // Products the user had before but that no current group grants get a DELETE
                    // entry. For example, baseline {101, 102} with current grants {101} appends
                    // DELETE for 102. When the current map is null, no DELETE entries are added.
                    if (technicianProperties.getProductVsGroupId() != null) {
                        for (Long productId : componentsToAct) {
                            if (!technicianProperties.getProductVsGroupId().containsKey(productId)) {
                                JSONObject componentDetail = new JSONObject();
                                componentDetail.put("PRODUCT_ID", productId);
                                componentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                                componentDetail.put("OPERATION", "DELETE");
                                componentDetails.put(componentDetail);
                            }
                        }
                    }
                    // Stores the pruned and extended array back on the properties before the
                    // update, so the update does not depend on whether the getter returned a live
                    // reference.
                    technicianProperties.setComponentDelegationDetails(componentDetails);
                    // The update runs before the status check so that
                    // enableTechnicianAfterGroupChange sees the technician with the new roles and
                    // components already applied.
                    CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                    enableTechnicianAfterGroupChange(oldTechnician, technicianProperties, componentsToAct, resourceBundle);
                } else {
                    // With no group left, the baseline becomes an individual technician: disabled,
                    // OTHER_AUTHENTICATION, and the group flag cleared on every detail entry. It
                    // is then re-added to the parent product with the roles and delegations it
                    // held before.
                    oldTechnicianProperties.setStatus(false);
                    oldTechnicianProperties.setAuthType("OTHER_AUTHENTICATION");
                    for (IndividualTechnicianProperties tech : oldTechnicianProperties.getTechnicianDetails()) {
                        tech.setGroupTechnician(false);
                    }
                    CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(oldTechnicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while trying to update technician in add technician group : ", e);
        }
        return responseResult;
    }

    /**
     * Returns 2003 and stops at the first listed group that is not configured. A per-group
     * exception is logged without touching the status, so an empty list or an all-failing list
     * returns an object with no STATUS_CODE.
     */
    @Deprecated
    public JSONObject updateTechnicianGroup(List<GroupTechnicianProperties> groupTechnicianPropertiesList, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject responseResult = new JSONObject();
        for (int i = 0; i < groupTechnicianPropertiesList.size(); i++) {
            GroupTechnicianProperties groupTechnicianProperties = groupTechnicianPropertiesList.get(i);
            try {
                TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass();
                /* Checks if the technician group to be updated is a configured technician group */
                if (technicianGroupInterface.isTechnicianGroupConfigured(groupTechnicianProperties.getGroupGUId(), ADSDomainHandler.getDomainId(groupTechnicianProperties.getDomainName()))) {
                    // The status is reset to 0 after each successful group, so only the outcome of
                    // the last processed group is visible to the caller.
                    CentralizedTechnicianGroupUtil.addOrUpdateTechnicianGroup(groupTechnicianProperties);
                    responseResult.put("STATUS_CODE", 0);
                } else {
                    responseResult.put("STATUS_CODE", 2003);
                    break;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurs while adding Technician Group : {0}", new Object[]{groupTechnicianProperties.getGroupGUId()});
            }
        }
        return responseResult;

    }

    /**
     * Update multiple technician groups with new details
     * <p>
     * This method updates technician groups across all integrated components with new information.
     * The process flow is:
     * 1. Extract group IDs from parameters
     * 2. Check if groups are deleted (cannot update deleted groups)
     * 3. Get list of technicians affected by these groups
     * 4. Update the basic group information
     * 5. Handle impact on technicians that belong to these groups
     * </p>
     * <p>
     * When a group is updated, all technicians in that group may need updates to their
     * permissions or roles across components.
     * </p>
     *
     * @param params JSONObject containing group details to update including:
     *               - TECHNICIAN_IDS: groupIds to update
     *               - SELECTED_ROLES: new roles to assign (if changed)
     *               - SELECTED_DELEGATIONS: new delegations to assign (if changed)
     *               - DESCRIPTION: new description (if changed)
     * @param resourceBundle Localization bundle for translating messages
     * @return JSONObject containing the status result of the operation:
     *         - STATUS_CODE: 0 for success
     *         - STATUS_CODE: 9008 if attempting to update a deleted group
     * @throws Exception if any error occurs during the update process
     */
    public JSONObject updateTechnicianGroup(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        // Here TECHNICIAN_IDS is an object whose groupIds array holds the group ids; the delete
        // and enable/disable flows instead take a flat array.
        JSONArray groupIdArray = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds");
        // JSON nulls become Java nulls in toList and are filtered out first. Each remaining
        // element is cast to Number, so a string id throws ClassCastException, which reaches the
        // caller because this part is not inside a try.
        Long[] groupIds = groupIdArray.toList().stream().filter(Objects::nonNull).map(o -> ((Number) o).longValue()).toArray(Long[]::new);
        JSONObject responseResult = new JSONObject();
        // When isDeletedGroup reports the given ids as deleted, nothing is written and 9008 is
        // returned.
        if (CentralizedTechnicianGroupUtil.isDeletedGroup(groupIds)) {
            responseResult.put("STATUS_CODE", 9008);
        } else {
            // The baseline must be taken before the group rows are rewritten; taken afterwards, it
            // would already hold the new roles, and the comparison would find no difference to
            // send.
            List<TechnicianProperties> techniciansToProcess = getTechniciansToProcess(groupIds);
            // The response of the group update (0 or 2003) becomes the caller's result; failures
            // in the member pass below are logged only.
            responseResult = updateTechnicianGroup(params);
            try {
                handleGroupBasedTechnicianUpdate(resourceBundle, techniciansToProcess);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while updating technicians under technician groups: ", e);
            }
        }
        return responseResult;
    }

    /**
     * Handle technician updates based on changes in their group memberships
     * <p>
     * This helper method compares old and new technician-group associations to determine
     * what updates need to be applied to technicians affected by group changes.
     * For each technician in the list, this method:
     * 1. Gets the technician's current group associations
     * 2. Creates a technician properties object with the new group details
     * 3. Identifies which components are affected by the group changes
     * 4. Removes unchanged component settings that don't need updating
     * 5. Updates the technician with the new group permissions
     * 6. Handles status changes based on the updated group memberships
     * </p>
     * <p>
     * Special handling is performed for technicians that are removed from all groups.
     * </p>
     *
     * @param resourceBundle Localization bundle for message translation
     * @param techniciansToProcess List of technicians whose groups have been updated
     */
    private void handleGroupBasedTechnicianUpdate(ADSResourceBundle resourceBundle, List<TechnicianProperties> techniciansToProcess) {
        // Each member has its own try, so one failing technician is logged and the loop goes on
        // with the next one.
        for (TechnicianProperties oldTechnicianProp : techniciansToProcess) {
            IndividualTechnicianProperties oldTechnician = oldTechnicianProp.getTechnicianDetails().iterator().next();
            try {
                // An empty association list sends the member to the else branch, which converts
                // them into a disabled individual technician.
                ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(oldTechnician.getTechnicianName(), oldTechnician.getDomainName());
                if (!userAssociatedGroups.isEmpty()) {
                    TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(oldTechnician.getTechnicianName(), oldTechnician.getDomainName(), userAssociatedGroups, false, false, false);
                    JSONArray componentDetails = oldTechnicianProp.getComponentDelegationDetails();
                    Set<Long> oldComponents = new HashSet<>();
                    for (int i = 0; i < componentDetails.length(); i++) {
                        JSONObject componentObj = componentDetails.getJSONObject(i);
                        oldComponents.add(componentObj.optLong("PRODUCT_ID"));
                    }
                    // The recomputed component list starts as the full set of current grants and
                    // is trimmed below to the components whose delegations differ.
                    componentDetails = technicianProperties.getComponentDelegationDetails();
                    for (int i = componentDetails.length() - 1; i >= 0; i--) {
                        JSONObject componentObj = componentDetails.getJSONObject(i);
                        if (oldComponents.contains(componentObj.optLong("PRODUCT_ID")) && CentralizedTechnicianGroupUtil.areGroupTechnicianDelegationsEqual(componentObj.optLong("PRODUCT_ID"), oldTechnicianProp, technicianProperties)) {
                            componentDetails.remove(i);
                        }
                    }
                    // Every baseline product missing from the current product-to-group map is
                    // added as a DELETE operation. For example, old {5, 9} with current keys {9}
                    // adds DELETE for product 5.
                    for (Long productId : oldComponents) {
                        if (!technicianProperties.getProductVsGroupId().containsKey(productId)) {
                            JSONObject componentDetail = new JSONObject();
                            componentDetail.put("PRODUCT_ID", productId);
                            componentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                            componentDetail.put("OPERATION", "DELETE");
                            componentDetails.put(componentDetail);
                        }
                    }
                    technicianProperties.setComponentDelegationDetails(componentDetails);
                    CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                    // The technician is updated first and then enabled in every product it had or
                    // now has, and in the parent product when roles exist.
                    enableTechnicianAfterGroupChange(oldTechnician, technicianProperties, oldComponents, resourceBundle);
                } else {
                    oldTechnicianProp.setStatus(false);
                    oldTechnicianProp.setAuthType("OTHER_AUTHENTICATION");
                    for (IndividualTechnicianProperties tech : oldTechnicianProp.getTechnicianDetails()) {
                        tech.setGroupTechnician(false);
                    }
                    // The last argument and the empty set and object are passed exactly as in the
                    // other conversion paths, so an individual technician created here matches one
                    // created by the add and delete flows.
                    CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(oldTechnicianProp, new HashSet<>(), new JSONObject(), resourceBundle, true);
                }
            } catch (Exception e) {
                // Two log calls: the first names the technician and domain, the second records the
                // stack trace.
                logger.log(Level.SEVERE, "Exception occurred while updating group technician {0} from domain {1}: ", new Object[]{oldTechnician.getTechnicianName(), oldTechnician.getDomainName()});
                logger.log(Level.SEVERE, "Exception : ", e);
            }
        }
    }

    /**
     * Update an existing technician group with new configuration details
     * <p>
     * This method updates an existing technician group's configuration across all components.
     * It performs the following:
     * 1. Extracts new role assignments from the request parameters
     * 2. Collects new delegation assignments if provided
     * 3. Updates the group description if changed
     * 4. Checks if any group is already configured/updated
     * 5. Updates the group details in the system
     * </p>
     * <p>
     * The method will stop processing additional groups once it encounters a group that is already configured.
     * </p>
     *
     * @param params JSONObject containing updated group details:
     *               - SELECTED_ROLES: new roles to assign
     *               - SELECTED_DELEGATIONS: new delegations to assign
     *               - DESCRIPTION: new description if changed
     *               - TECHNICIAN_IDS: group and technician details
     * @return JSONObject containing the status result of the operation:
     *         - STATUS_CODE: 0 for success
     *         - STATUS_CODE: 2003 if a group is already configured/updated
     * @throws Exception if any error occurs during the update process
     */
    public JSONObject updateTechnicianGroup(JSONObject params) throws Exception {
        JSONObject responseResult = new JSONObject();
        // A missing SELECTED_ROLES becomes an empty set, which is then set as the roles of every
        // listed group.
        Set<Long> roleIds = JSONUtil.jsonArrayToSetLong(params.optJSONArray("SELECTED_ROLES", new JSONArray()));
        // A missing DESCRIPTION becomes an empty string and is passed on as the description of
        // every listed group.
        String description = params.optString("DESCRIPTION", "");
        Set<Long> delegationIds = new HashSet<>();
        // SELECTED_DELEGATIONS maps each delegation type to an array of ids. All types are
        // flattened into one id set and the type is lost. For example, {"A":[1,2],"B":[2,3]}
        // becomes {1,2,3}.
        JSONObject delegation = params.optJSONObject("SELECTED_DELEGATIONS", new JSONObject());
        for (String key : delegation.keySet()) {
            delegationIds.addAll(JSONUtil.jsonArrayToSetLong(delegation.getJSONArray(key)));
        }
        JSONArray groupIds = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds");
        // Returns, per group id, a map holding groupType, domainName and GROUP_GUID read for the
        // requested groups.
        Map<Long, Map<String, String>> groupDetailsMap = CentralizedTechnicianGroupUtil.getGroupDetails(groupIds);
        for (Map.Entry<Long, Map<String, String>> entry : groupDetailsMap.entrySet()) {
            // Raw cast: each value must actually be a HashMap, or a ClassCastException reaches the
            // caller.
            HashMap<String, String> groupValues = (HashMap) entry.getValue();
            String groupType = groupValues.get("groupType");
            String domainName = groupValues.get("domainName");
            String groupGuid = groupValues.get("GROUP_GUID");
            // Groups in the application's own domain authenticate against the product, and groups
            // in any other domain against AD.
            String authType = CommonUtil.getApplicationDomainName().equals(domainName) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION";
            TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupType).getHandlerClass();
            // When the handler reports the group as configured, the status becomes 2003 and the
            // loop stops; groups handled in earlier iterations remain updated.
            if (technicianGroupInterface.isTechnicianGroupConfigured(groupType, ADSDomainHandler.getDomainId(domainName))) {
                responseResult.put("STATUS_CODE", 2003);
                break;
            }
            // Every group in the request receives the same description, roles, delegations and
            // component delegations. productDelegations is mandatory, because getJSONArray throws
            // JSONException when it is absent.
            GroupTechnicianProperties groupTechnicianProperties = new GroupTechnicianProperties(groupGuid, groupType, domainName, authType);
            groupTechnicianProperties.setGroupDescription(description);
            groupTechnicianProperties.setProductGroupId(entry.getKey());
            groupTechnicianProperties.setDelegationDetails(delegationIds);
            groupTechnicianProperties.setRoles(roleIds);
            groupTechnicianProperties.setComponentDelegationDetails(params.getJSONArray("productDelegations"));
            CentralizedTechnicianGroupUtil.addOrUpdateTechnicianGroup(groupTechnicianProperties);
            // Set after each stored group, so an empty groupIds array yields a response without
            // STATUS_CODE.
            responseResult.put("STATUS_CODE", 0);

        }
        return responseResult;
    }

    /**
     * Delete technician groups and handle affected technicians
     * <p>
     * This method performs a complex deletion of technician groups and their associated technicians.
     * The process involves:
     * 1. Identifying groups (and associated technicians) to be deleted
     * 2. Checking for any inaccessible components that might cause failure
     * 3. For each technician in the groups being deleted:
     *    - If the technician belongs to other groups, recalculate their permissions
     *    - If the technician only belongs to the deleted groups, handle exclusively
     *    - Technicians listed to be ignored are left out
     * 4. Delete the group and its mappings from the database
     * 5. Apply appropriate permission updates or deletions
     * </p>
     * <p>
     * Special handling is included for components that might be temporarily inaccessible.
     * </p>
     *
     * @param params JSONObject containing group deletion details:
     *               - TECHNICIAN_IDS: groupIds to delete
     *               - PRODUCT_ID: specific product context if applicable
     * @param techniciansToIgnore JSONArray of technician user IDs to leave out of processing
     * @param resourceBundle Localization bundle for translating messages
     * @return JSONObject containing the status result of the operation:
     *         - STATUS_CODE: Operation result code
     *         - COMPONENT_RESPONSE: Responses from component APIs
     *         - RESPONSE: Detailed error information if applicable
     */
    public JSONObject deleteTechnicianGroup(JSONObject params, JSONArray techniciansToIgnore, ADSResourceBundle resourceBundle) {
        JSONObject responseResult = new JSONObject();
        // Ids of groups that delegate to at least one unreachable component; if any are found, no
        // group is deleted and these groups are disabled instead.
        Set<Long> groupsHasDownComponents = new HashSet<>();
        JSONObject groupFailureResponse = new JSONObject();
        // Becomes true once a member technician is processed, so the group-technician cache is
        // cleared only when something changed.
        boolean resetGroupTechnician = false;
        // The caller's credential is captured once and put back before each updateTechnician and
        // enableDisableTechnicians call in the member loop, so those calls run under it.
        Credential credential = AuthUtil.getUserCredential();
        try {
            CentralisedTechnicianComponentsAPIAdapter componentsAPIAdapter = CentralisedTechnicianComponentsAPIAdapter.getInstance();
            // In this flow TECHNICIAN_IDS is a flat array of group ids.
            Long[] groupIds = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
            ArrayList<String> groupIdArray = (ArrayList<String>) Arrays.stream(groupIds).map(String::valueOf).collect(Collectors.toList());
            Criteria ignoreCriteria = null;
            // The exclusion criteria is built only for a non-empty array; with null, no user is
            // excluded from the member lookup.
            if (techniciansToIgnore.length() > 0) {
                ignoreCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), JSONUtil.toLongArray(techniciansToIgnore), 9);
            }
            // Loads the groups' detail rows together with the login rows of their member
            // technicians, minus the excluded users; both branches below read from this one
            // DataObject.
            DataObject userDetailDataObject = CentralizedTechnicianGroupUtil.getGroupTechniciansDo(groupIdArray.stream().map(Long::parseLong).toArray(Long[]::new), ignoreCriteria);
            // A PRODUCT_ID naming a component other than the central product removes the groups
            // from that component only; otherwise, the groups are deleted entirely.
            if (groupIds != null && params.has("PRODUCT_ID") && !CommonUtil.getProductId().equals(params.getLong("PRODUCT_ID"))) {
                // The mapping is removed only while the component is running; otherwise, no change
                // is made and an error row is returned per group.
                if (componentsAPIAdapter.isProductRunning(params.getLong("PRODUCT_ID"))) {
                    // Removes the group-to-component rows first, so the per-user lookup below
                    // finds only grants from other groups.
                    Criteria prodCriteria = deleteTechnicianGroupMapping(params, groupIds, userDetailDataObject);
                    Iterator iterator = userDetailDataObject.getRows("AaaLogin", (Criteria) null);
                    JSONArray userIdsToDelete = new JSONArray();
                    TechnicianProperties technicianProperties = new TechnicianProperties();
                    while (iterator.hasNext()) {
                        resetGroupTechnician = true;
                        Row row = (Row) iterator.next();
                        String username = (String) row.get("NAME");
                        String domainName = (String) row.get("DOMAINNAME");
                        Long userId = (Long) row.get("USER_ID");
                        // Combines this user's id with the product criteria returned above, so the
                        // lookup covers only this component.
                        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                        criteria = criteria.and(prodCriteria);
                        DataObject groupDetailsDataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(criteria);
                        // Any remaining group-to-product row means another group still grants this
                        // component, so the user is recomputed and updated rather than removed.
                        // The response is overwritten per user, so the last update's result is
                        // returned.
                        if (groupDetailsDataObject.getRows("FwTechnicianGroupVsProducts").hasNext()) {
                            ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(username, domainName);
                            TechnicianProperties individualTechnician = CentralizedTechnicianGroupUtil.getTechnicianProperties(username, domainName, userAssociatedGroups, false, false, true);
                            responseResult = CentralisedTechnicianHandler.getInstance().updateTechnician(individualTechnician, resourceBundle);
                        } else {
                            // Users with no remaining grant for this component are collected as
                            // string ids for one bulk removal below.
                            userIdsToDelete.put(String.valueOf(userId));
                            technicianProperties.addIndividualTechnician(userId, username, domainName);
                        }
                    }
                    // params itself is changed: IS_GROUP_TECHNICIAN is set and TECHNICIAN_IDS is
                    // replaced by the user ids. JSONObject.put returns the same object, so the
                    // call receives the modified params.
                    if (!userIdsToDelete.isEmpty()) {
                        params.put("IS_GROUP_TECHNICIAN", true);
                        responseResult = CentralisedTechnicianHandler.getInstance().deleteTechnicians(params.put("TECHNICIAN_IDS", userIdsToDelete), resourceBundle);
                    }
                } else {
                    // Each requested group found in the database gets a "Component is down" entry
                    // for this product. If no group names are found, no ROWS key exists and the
                    // status stays 0.
                    List<String> groupNames = getGroupNameById(groupIds);
                    for (String groupName : groupNames) {
                        setErrorResponse(groupFailureResponse, CommonUtil.getProductDisplayName(params.getLong("PRODUCT_ID")), groupName, resourceBundle.getString("Component is down"));
                    }
                    JSONObject handlerResponse = new JSONObject();
                    handlerResponse.put("STATUS_CODE", 0);
                    handlerResponse.put("COMPONENT_RESPONSE", new JSONObject());
                    handlerResponse.put("RESPONSE", groupFailureResponse);
                    if (groupFailureResponse.has("ROWS")) {
                        handlerResponse.put("STATUS_CODE", 7425);
                    }
                    // Returns before the cache reset, because nothing was changed.
                    return handlerResponse;
                }
            } else if (groupIds != null) {
                List<GroupTechnicianProperties> deletedTechnicianGroups = new ArrayList<>();
                Set<IndividualTechnicianProperties> techniciansToProcess = new HashSet<>();
                Set<Long> existingDelegationProducts = new HashSet<>();
                // One iteration per group to delete; each group's complete data is loaded
                // separately to read its component delegations.
                Iterator iterator = userDetailDataObject.getRows("FwTechnicianGroupDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String groupId = String.valueOf(row.get("GROUP_ID"));
                    String groupName = row.get("GROUP_NAME").toString();
                    Set<Long> downComponents = new HashSet<>();
                    DataObject dataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, 0));
                    JSONArray componentDetails = CentralizedTechnicianGroupUtil.getComponentDelegationRoles(dataObject, null, false, false, false, new TechnicianProperties());
                    for (int index = 0; index < componentDetails.length(); index++) {
                        Long productId = componentDetails.optJSONObject(index, new JSONObject()).optLong("PRODUCT_ID");
                        // A union over all groups being deleted, used later to send DELETE for
                        // products a member loses. It is not limited to the groups a given member
                        // was in.
                        existingDelegationProducts.add(productId);
                        // Each delegated product is probed, and every unreachable one is recorded
                        // both for this group's failure status and in the error rows returned to
                        // the caller.
                        if (!componentsAPIAdapter.isProductRunning(productId)) {
                            downComponents.add(productId);
                            setErrorResponse(groupFailureResponse, CommonUtil.getProductDisplayName(productId), groupName, resourceBundle.getString("Component is down"));
                        }
                    }
                    if (!downComponents.isEmpty()) {
                        // The unreachable product ids are persisted in the group's failure-status
                        // row under DOWN_COMPONENTS.
                        JSONObject responseObject = new JSONObject();
                        responseObject.put("DOWN_COMPONENTS", new JSONArray(downComponents));
                        Row groupFailureStatusRow = new Row("FWTechnicianGroupFailureStatus");
                        groupFailureStatusRow.set("GROUP_ID", (Long) row.get("GROUP_ID"));
                        groupFailureStatusRow.set("STATUS", responseObject);
                        DataObject groupFailureDataObject = DataAccess.constructDataObject();
                        groupFailureDataObject.addRow(groupFailureStatusRow);
                        CommonUtil.getPersistence().update(groupFailureDataObject);
                        groupsHasDownComponents.add((Long) row.get("GROUP_ID"));
                    } else {
                        // For a fully reachable group, its roles, delegations and component
                        // details are copied into memory, because the group rows are deleted
                        // before the members are recomputed.
                        Set<Long> roles = new HashSet<>();
                        Set<Long> delegationDetails = new HashSet<>();
                        String groupGUID = String.valueOf(dataObject.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, 0)).get("GROUP_GUID"));
                        Iterator iterator1 = dataObject.getRows("FwTechnicianGroupVsADSRoles", new Criteria(Column.getColumn("FwTechnicianGroupVsADSRoles", "GROUP_ID"), groupId, 0));
                        while (iterator1.hasNext()) {
                            Row groupDetail = (Row) iterator1.next();
                            roles.add((Long) groupDetail.get("ROLE_ID"));
                        }
                        delegationDetails.addAll(CentralizedTechnicianGroupUtil.getTechnicianGroupDelegationImpl().getDelegationIds(dataObject, groupGUID));
                        // Type and domain are left null here; only the GUID, group id, roles,
                        // delegations and component details are used later.
                        GroupTechnicianProperties groupTechnicianProperties = new GroupTechnicianProperties(groupGUID, null, null, "AD_AUTHENTICATION");
                        groupTechnicianProperties.setProductGroupId(Long.parseLong(groupId));
                        groupTechnicianProperties.setRoles(roles);
                        groupTechnicianProperties.setDelegationDetails(delegationDetails);
                        groupTechnicianProperties.setComponentDelegationDetails(componentDetails);
                        // Returns the group's member technicians, or null when it has none; a
                        // group without members is still listed for deletion.
                        TechnicianProperties techProperties = CentralizedTechnicianGroupUtil.getTechnicianDetails(groupTechnicianProperties);
                        if (techProperties != null) {
                            groupTechnicianProperties.setTechnicianProperties(techProperties);
                            try {
                                // The user ids already queued are rebuilt for each group, so a
                                // user present in several groups is queued only once. For example,
                                // a user in groups A and B is taken from A. Users whose id lookup
                                // fails or is null are skipped.
                                Set<Long> existingUserIds = techniciansToProcess.stream().map(tech -> {
                                    try {
                                        return tech.getUserID();
                                    } catch (DataAccessException e) {
                                        return null;
                                    }
                                }).filter(Objects::nonNull).collect(Collectors.toSet());
                                techProperties.getTechnicianDetails().stream().filter(tech -> {
                                    try {
                                        Long userId = tech.getUserID();
                                        return userId != null && existingUserIds.add(userId);
                                    } catch (DataAccessException e) {
                                        return false;
                                    }
                                }).forEach(techniciansToProcess::add);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception at deleting group technician: ", e);
                            }
                        }
                        deletedTechnicianGroups.add(groupTechnicianProperties);
                    }
                }
                // A single group with a down component blocks the whole deletion: nothing is
                // deleted, and the affected groups are disabled instead.
                if (!groupsHasDownComponents.isEmpty()) {
                    JSONObject handlerResponse = new JSONObject();
                    handlerResponse.put("STATUS_CODE", 0);
                    handlerResponse.put("COMPONENT_RESPONSE", new JSONObject());
                    handlerResponse.put("RESPONSE", groupFailureResponse);
                    if (groupFailureResponse.has("ROWS")) {
                        handlerResponse.put("STATUS_CODE", 7425);
                    }
                    // requestParam is the caller's params object, so its TECHNICIAN_IDS and
                    // IS_ENABLED are overwritten before the disable call.
                    JSONObject requestParam = params;
                    requestParam.put("TECHNICIAN_IDS", new JSONArray(groupsHasDownComponents));
                    requestParam.put("IS_ENABLED", false);
                    enableDisableTechnicians(requestParam, resourceBundle);
                    return handlerResponse;
                }
                // All groups are deleted in one query before the per-member recompute, so the
                // association lookup for each member runs after the deletion.
                DeleteQuery deleteQuery = new DeleteQueryImpl("FwTechnicianGroupDetails");
                Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8);
                deleteQuery.setCriteria(criteria);
                CommonUtil.getPersistence().delete(deleteQuery);
                for (IndividualTechnicianProperties individualTechnician : techniciansToProcess) {
                    // A fresh copy for each member, because remove() below consumes entries as the
                    // member's current components are matched.
                    Set<Long> copyOfExistingProducts = new HashSet<>(existingDelegationProducts);
                    resetGroupTechnician = true;
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(individualTechnician.getTechnicianName(), individualTechnician.getDomainName());
                    if (userAssociatedGroups.size() > 0) {
                        TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(individualTechnician.getTechnicianName(), individualTechnician.getDomainName(), userAssociatedGroups, false, false, false);
                        JSONArray componentDetails = technicianProperties.getComponentDelegationDetails();
                        // Products the member still has are marked UPDATE and removed from the
                        // copy; whatever remains in the copy becomes a DELETE. For example,
                        // deleted-group products {101, 102} with current components {101} give
                        // UPDATE 101 and DELETE 102.
                        for (int index = 0; index < componentDetails.length(); index++) {
                            JSONObject componentDetail = componentDetails.getJSONObject(index);
                            if (copyOfExistingProducts.remove(componentDetail.optLong("PRODUCT_ID"))) {
                                componentDetail.put("OPERATION", "UPDATE");
                            }
                        }
                        for (Long productId : copyOfExistingProducts) {
                            JSONObject componentDetail = new JSONObject();
                            componentDetail.put("PRODUCT_ID", productId);
                            componentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                            componentDetail.put("OPERATION", "DELETE");
                            componentDetails.put(componentDetail);
                        }
                        AuthUtil.setUserCredential(credential);
                        responseResult = CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                    } else {
                        // A member with no group left is rebuilt from the deleted groups they were
                        // in, so the new individual technician keeps those permissions.
                        Set<Long> roles = new HashSet<>();
                        Set<Long> delegationDetails = new HashSet<>();
                        List<JSONArray> componentDetailsArray = new ArrayList<>();
                        for (GroupTechnicianProperties groupTechnicianProperties : deletedTechnicianGroups) {
                            TechnicianProperties technicianProperties = groupTechnicianProperties.getTechnicianProperties();
                            if (technicianProperties == null) {
                                continue;
                            }
                            Set<IndividualTechnicianProperties> techniciansInGroup = technicianProperties.getTechnicianDetails();
                            // Matches by user id, because the detail objects from different groups
                            // are separate instances.
                            boolean isUserPresent = techniciansInGroup.stream().anyMatch(tech -> {
                                try {
                                    Long userId = tech.getUserID();
                                    Long targetUserId = individualTechnician.getUserID();
                                    return userId != null && userId.equals(targetUserId);
                                } catch (DataAccessException e) {
                                    return false;
                                }
                            });
                            if (isUserPresent) {
                                // Parent roles and delegations come from the first matching group.
                                // Later groups add theirs only when the central product allows
                                // multiple roles. For example, groups with roles {1} and {2} give
                                // {1,2} with multi-role and {1} without.
                                if (roles.isEmpty() || TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                    roles.addAll(groupTechnicianProperties.getRoles());
                                    delegationDetails.addAll(groupTechnicianProperties.getDelegationDetails());
                                }
                                // Component details are collected from every matching group
                                // regardless of the multi-role setting; the per-product merge
                                // below applies that setting.
                                componentDetailsArray.add(groupTechnicianProperties.getComponentDelegationDetails());
                            }
                        }
                        JSONArray computedComponentDetails = new JSONArray();
                        JSONArray componentDetailsByProductId = mergeComponentDetailsByProductId(componentDetailsArray);
                        for (int index = 0; index < componentDetailsByProductId.length(); index++) {
                            JSONObject computedRoles = new JSONObject();
                            JSONObject computedDelegations = new JSONObject();
                            JSONObject computedComponentDetail = new JSONObject();
                            JSONObject productComponentDetail = componentDetailsByProductId.getJSONObject(index);
                            Long productId = productComponentDetail.getLong("PRODUCT_ID");
                            JSONArray productRoles = productComponentDetail.getJSONArray("roles");
                            JSONArray productDelegations = productComponentDetail.getJSONArray("delegations");
                            // Folds the per-group role objects of one product. After the first
                            // non-empty object, further ones are merged only when the product
                            // allows multiple roles, and mergeRoles keeps the first value of any
                            // repeated key.
                            for (int roleIndex = 0; roleIndex < productRoles.length(); roleIndex++) {
                                if (computedRoles.isEmpty() || TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                    computedRoles = mergeRoles(computedRoles, productRoles.getJSONObject(roleIndex));
                                }
                            }
                            // Delegations are folded with the same rule; mergeDelegations unites
                            // repeated ids and their delegated roles.
                            for (int delegationIndex = 0; delegationIndex < productDelegations.length(); delegationIndex++) {
                                if (computedDelegations.isEmpty() || TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                    computedDelegations = mergeDelegations(computedDelegations, productDelegations.getJSONObject(delegationIndex));
                                }
                            }
                            computedComponentDetail.put("PRODUCT_ID", productId);
                            computedComponentDetail.put("roles", computedRoles);
                            computedComponentDetail.put("delegations", computedDelegations);
                            computedComponentDetails.put(computedComponentDetail);
                        }
                        // The rebuilt technician is disabled, uses OTHER_AUTHENTICATION, loses the
                        // group flag and is added to the parent product with the merged
                        // permissions.
                        TechnicianProperties technicianProperties = new TechnicianProperties(individualTechnician.getUserID(), individualTechnician.getTechnicianName(), individualTechnician.getDomainName());
                        technicianProperties.setRoles(roles);
                        technicianProperties.setDelegationDetails(delegationDetails);
                        technicianProperties.setComponentDelegationDetails(computedComponentDetails);
                        technicianProperties.setStatus(false);
                        technicianProperties.setAuthType("OTHER_AUTHENTICATION");
                        for (IndividualTechnicianProperties tech : technicianProperties.getTechnicianDetails()) {
                            tech.setGroupTechnician(false);
                        }
                        CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
                        // A separate disable call with IS_GROUP_TECHNICIAN set, and no PRODUCT_ID,
                        // follows the add.
                        JSONObject enableDisableParams = new JSONObject();
                        enableDisableParams.put("TECHNICIAN_IDS", new JSONArray(technicianProperties.getUserIds()));
                        enableDisableParams.put("IS_ENABLED", false);
                        enableDisableParams.put("IS_GROUP_TECHNICIAN", true);
                        AuthUtil.setUserCredential(credential);
                        CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, resourceBundle);
                    }
                }
            }
            // The cache is cleared only after members were touched, so later lookups do not serve
            // group-technician data from before the change.
            if (resetGroupTechnician) {
                CentralizedTechnicianGroupUtil.resetGroupTechnicianCache();
            }
        } catch (Exception e) {
            // All failures are logged; the caller then gets the last stored response, which may be
            // an empty object.
            logger.log(Level.SEVERE, "Exception at deleting technician groups :", e);
        }
        return responseResult;
    }

    /**
     * Merges two delegation objects per delegation type; entries with the same id
     * are combined and their delegated roles united.
     */
    public static JSONObject mergeDelegations(JSONObject componentDelegations, JSONObject productDelegations) {
        JSONObject mergedDelegation = new JSONObject();
        Set<String> delegationTypes = new HashSet<>();
        delegationTypes.addAll(componentDelegations.keySet());
        delegationTypes.addAll(productDelegations.keySet());
        for (String delegationType : delegationTypes) {
            // LinkedHashMap keeps the ids in first-seen order: ids of the first argument first,
            // then new ids of the second argument appended.
            Map<String, JSONObject> mergedById = new LinkedHashMap<>();
            // The id is compared as a string, so a numeric 1 and a string "1" are treated as the
            // same delegation.
            Function<JSONObject, String> getIdKey = obj -> obj.get("id").toString();
            if (componentDelegations.has(delegationType)) {
                JSONArray delegation = componentDelegations.getJSONArray(delegationType);
                for (int i = 0; i < delegation.length(); i++) {
                    JSONObject delegationObj = delegation.getJSONObject(i);
                    // Copied via serialisation so that adding roles to a merged entry later never
                    // changes the input objects.
                    mergedById.put(getIdKey.apply(delegationObj), new JSONObject(delegationObj.toString()));
                }
            }
            if (productDelegations.has(delegationType)) {
                JSONArray delegation = productDelegations.getJSONArray(delegationType);
                for (int i = 0; i < delegation.length(); i++) {
                    JSONObject delegationObj = delegation.getJSONObject(i);
                    String id = getIdKey.apply(delegationObj);
                    // For an id present in both, only delegatedRoles is combined; other fields of
                    // the second object are ignored. For example, roles [3] and [4,3] give [3,4].
                    if (mergedById.containsKey(id)) {
                        JSONObject existing = mergedById.get(id);
                        boolean hasExistingRoles = existing.has("delegatedRoles");
                        boolean hasNewRoles = delegationObj.has("delegatedRoles");
                        if (hasExistingRoles || hasNewRoles) {
                            Set<Integer> roleSet = new LinkedHashSet<>();
                            if (hasExistingRoles) {
                                JSONArray roles = existing.getJSONArray("delegatedRoles");
                                for (int j = 0; j < roles.length(); j++) {
                                    // getInt throws JSONException for non-numeric role entries, so
                                    // delegatedRoles must hold integers.
                                    roleSet.add(roles.getInt(j));
                                }
                            }
                            if (hasNewRoles) {
                                JSONArray roles = delegationObj.getJSONArray("delegatedRoles");
                                for (int j = 0; j < roles.length(); j++) {
                                    roleSet.add(roles.getInt(j)); // LinkedHashSet keeps unique values + insertion order
                                }
                            }
                            // Written only when at least one side has roles, so an entry without
                            // roles on either side stays without the key.
                            existing.put("delegatedRoles", new JSONArray(roleSet));
                        }
                    } else {
                        mergedById.put(id, new JSONObject(delegationObj.toString()));
                    }
                }
            }
            JSONArray mergedArray = new JSONArray();
            mergedById.values().forEach(mergedArray::put);
            mergedDelegation.put(delegationType, mergedArray);
        }
        return mergedDelegation;
    }

    /**
     * Returns a copy of the component roles with the product roles added for keys not already present.
     */
    public static JSONObject mergeRoles(JSONObject componentRoles, JSONObject productRoles) {
        // Works on a serialised copy, so the arguments are not changed. For example, {"a":1}
        // merged with {"a":2,"b":3} gives {"a":1,"b":3}.
        JSONObject mergedRoles = new JSONObject(componentRoles.toString());
        Iterator<String> keys = productRoles.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!mergedRoles.has(key)) {
                mergedRoles.put(key, productRoles.get(key));
            }
        }
        return mergedRoles;
    }

    /**
     * Groups the component details of several technician groups by product, collecting their
     * roles and delegations (only the first ones unless the product allows multiple roles).
     */
    public static JSONArray mergeComponentDetailsByProductId(List<JSONArray> componentDetailsArray) {
        Map<Integer, JSONObject> productBasedDelegations = new HashMap<>();
        // Every element of every input array must be a JSON object, because toList turns objects
        // into Maps and the cast to Map fails for anything else.
        componentDetailsArray.stream().flatMap(array -> array.toList().stream()).map(obj -> new JSONObject((Map<?,?>) obj)).forEach(json -> {
            long productId = json.getLong("PRODUCT_ID");
            // Products are keyed by the id cast to int, so ids must fit in the int range. The
            // output holds PRODUCT_ID as that int.
            JSONObject componentDetails = productBasedDelegations.computeIfAbsent((int) productId, pid -> {
                JSONObject newObj = new JSONObject();
                newObj.put("PRODUCT_ID", pid);
                newObj.put("PRODUCT_NAME", CommonUtil.getProductName((long) pid));
                newObj.put("roles", new JSONArray());
                newObj.put("delegations", new JSONArray());
                return newObj;
            });
            try {
                // The first roles and delegations value for a product is always kept. Later values
                // are appended only when the product allows multiple roles. For example, two
                // groups sharing product 7 without multi-role yield a roles array of length 1.
                boolean isMultiRole = TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION");
                if (json.has("roles") && (componentDetails.getJSONArray("roles").isEmpty() || isMultiRole)) {
                    componentDetails.getJSONArray("roles").put(json.get("roles"));
                }
                if (json.has("delegations") && (componentDetails.getJSONArray("delegations").isEmpty() || isMultiRole)) {
                    componentDetails.getJSONArray("delegations").put(json.get("delegations"));
                }
            } catch (DataAccessException e) {
                // Wrapped because a checked exception cannot leave the forEach lambda; the
                // RuntimeException propagates to the caller.
                throw new RuntimeException(e);
            }
        });
        // Built from HashMap values, so the order of products in the result is not defined.
        return new JSONArray(productBasedDelegations.values());
    }



    private static Criteria deleteTechnicianGroupMapping(JSONObject params, Long[] groupIds, DataObject userDetailDataObject) throws DataAccessException {
        // Returned so that the caller can reuse the same product filter in its per-user lookup.
        Criteria prodCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), params.getLong("PRODUCT_ID"), 0);
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, 8);
        criteria = criteria.and(prodCriteria);
        // The rows are removed from the caller's DataObject and then persisted, so that object
        // reflects the deletion afterwards.
        userDetailDataObject.deleteRows("FwTechnicianGroupVsProducts", criteria);
        CommonUtil.getPersistence().update(userDetailDataObject);
        return prodCriteria;
    }


    /**
     * Enable or disable technicians based on their group memberships
     * <p>
     * This method enables or disables technicians across components based on their group associations.
     * The process flow is:
     * 1. Rejects groups of the logged-in user, and deleted groups when enabling
     * 2. Checks if components are accessible before making changes
     * 3. For each affected technician:
     *    - Determines if enabling/disabling is permitted based on group membership
     *    - Updates component and role assignments accordingly
     *    - Converts technicians of groups deleted in AD into individual technicians
     * 4. Updates the group status for the given product, or for all reachable products
     * </p>
     * <p>
     * Special handling:
     * - Deleted groups cannot be enabled
     * - Components that are inaccessible during bulk operations are skipped
     * - A technician is only fully disabled when removed from all groups
     * </p>
     *
     * @param params JSONObject containing operation parameters:
     *               - TECHNICIAN_IDS: Group IDs to enable/disable
     *               - IS_ENABLED: Whether to enable (true) or disable (false)
     *               - SKIP_PROD_UP_TEST: Optional flag to skip availability checks
     *               - DELETED_IN_AD: Optional flag for removed AD groups
     *               - PRODUCT_ID: Optional product context
     * @param resourceBundle Localization bundle for translating messages
     * @return JSONObject containing operation result:
     *         - STATUS_CODE: Result code of the operation
     *         - COMPONENT_RESPONSE: Responses from component APIs
     *         - RESPONSE: Detailed failure information if any
     */
    public JSONObject enableDisableTechnicians(JSONObject params, ADSResourceBundle resourceBundle) {
        JSONObject response = new JSONObject();
        try {
            CentralisedTechnicianComponentsAPIAdapter componentsAPIAdapter = CentralisedTechnicianComponentsAPIAdapter.getInstance();
            // A flat array of group ids, as in the delete flow.
            Long[] groupIds = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
            if (CentralizedTechnicianGroupUtil.isLoggedInGroup(groupIds)) {
                response.put("STATUS_CODE", 9004);
                return response;
            }
            if (params.getBoolean("IS_ENABLED") && CentralizedTechnicianGroupUtil.isDeletedGroup(groupIds)) {
                response.put("STATUS_CODE", 9008);
                return response;
            }
            // The baseline is taken before the status columns change, so the background task can
            // compare old and new group grants.
            List<TechnicianProperties> techniciansToProcess = getTechniciansToProcess(groupIds);
            boolean skipProductUpTest = params.optBoolean("SKIP_PROD_UP_TEST");
            if (params.has("PRODUCT_ID")) {
                UpdateQuery updateQuery = null;
                Criteria criteria = null;
                // With the central product's id, the status of the whole group is changed; with
                // any other product, only that group-to-product row is changed. The response
                // object stays empty in this branch.
                if (CommonUtil.getProductId().longValue() == params.getLong("PRODUCT_ID")) {
                    updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                    updateQuery.setUpdateColumn("GROUP_STATUS", (Object) params.getBoolean("IS_ENABLED"));
                    criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8);
                } else {
                    updateQuery = new UpdateQueryImpl("FwTechnicianGroupVsProducts");
                    updateQuery.setUpdateColumn("STATUS", (Object) params.getBoolean("IS_ENABLED"));
                    criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, 8);
                    criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), params.getLong("PRODUCT_ID"), 0));
                }
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
            } else {
                JSONObject groupFailureResponse = new JSONObject();
                // Without a PRODUCT_ID, every group-to-product row of these groups is loaded with
                // the group details, so that each product can be tested and named in errors.
                SelectQuery groupVsProductselectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupVsProducts"));
                groupVsProductselectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupDetails", new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 1));
                Criteria newcriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, 8);
                groupVsProductselectQuery.setCriteria(newcriteria);
                groupVsProductselectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject groupVsProductDataObject = CommonUtil.getPersistence().get(groupVsProductselectQuery);
                Iterator upProducts = groupVsProductDataObject.getRows("FwTechnicianGroupVsProducts");
                List<Long> upComponents = new ArrayList<>();
                while (upProducts.hasNext()) {
                    Row productRow = (Row) upProducts.next();
                    Long productId = (Long) productRow.get("PRODUCT_ID");
                    // SKIP_PROD_UP_TEST treats every mapped product as reachable.
                    if (skipProductUpTest || componentsAPIAdapter.isProductRunning(productId)) {
                        upComponents.add(productId);
                    } else {
                        Criteria groupIdCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), productRow.get("GROUP_ID"), 0);
                        Row groupRow = groupVsProductDataObject.getRow("FwTechnicianGroupDetails", groupIdCriteria);
                        // The name stays null when no detail row is found, and null then becomes
                        // the key of the error entry.
                        String groupName = null;
                        if (groupRow != null) {
                            groupName = groupRow.get("GROUP_NAME").toString();
                        }
                        setErrorResponse(groupFailureResponse, CommonUtil.getProductDisplayName(productId), groupName, resourceBundle.getString("ads.centralised_technician.connection_error"));
                    }
                }
                // Group status is changed for all groups, but mapping rows only for reachable
                // products. For example, a group mapped to 101 (up) and 102 (down) gets its group
                // status and 101 updated, an error for 102, and status 7425.
                Long[] upProductIds = upComponents.<Long>toArray(new Long[0]);
                UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                updateQuery.setUpdateColumn("GROUP_STATUS", (Object) params.getBoolean("IS_ENABLED"));
                UpdateQuery updateQuery1 = new UpdateQueryImpl("FwTechnicianGroupVsProducts");
                updateQuery1.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupDetails", new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 1));
                updateQuery1.setUpdateColumn("STATUS", (Object) params.getBoolean("IS_ENABLED"));
                Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8);
                Criteria tempcriteira = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), upProductIds, 8);
                Criteria groupCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, 8);
                updateQuery.setCriteria(criteria);
                updateQuery1.setCriteria(tempcriteira.and(groupCriteria));
                CommonUtil.getPersistence().update(updateQuery);
                CommonUtil.getPersistence().update(updateQuery1);
                JSONObject handlerResponse = new JSONObject();
                handlerResponse.put("STATUS_CODE", 0);
                handlerResponse.put("COMPONENT_RESPONSE", new JSONObject());
                handlerResponse.put("RESPONSE", groupFailureResponse);
                if (groupFailureResponse.has("ROWS"))
                    handlerResponse.put("STATUS_CODE", 7425);
                response = handlerResponse;
            }
            // Copied into effectively final locals for the anonymous task, which runs after this
            // method may have returned.
            Credential credential = AuthUtil.getUserCredential();
            ADSResourceBundle adsResourceBundle = resourceBundle;
            boolean isEnabled = params.getBoolean("IS_ENABLED");
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        for (TechnicianProperties oldTechnicianProperties : techniciansToProcess) {
                            // The task runs on another thread, so the caller's credential is set
                            // there before each technician and again before each handler call.
                            AuthUtil.setUserCredential(credential);
                            IndividualTechnicianProperties oldIndividualTechnician = oldTechnicianProperties.getTechnicianDetails().iterator().next();
                            ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(oldIndividualTechnician.getTechnicianName(), oldIndividualTechnician.getDomainName());
                            JSONArray componentDetails = oldTechnicianProperties.getComponentDelegationDetails();
                            Set<Long> componentsToAct = new HashSet<>();
                            for (int i = 0; i < componentDetails.length(); i++) {
                                JSONObject componentObj = componentDetails.getJSONObject(i);
                                componentsToAct.add(componentObj.optLong("PRODUCT_ID"));
                            }
                            TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(oldIndividualTechnician.getTechnicianName(), oldIndividualTechnician.getDomainName(), userAssociatedGroups, true, false, false);
                            // Group ids that grant the central product to this user, before and
                            // after the change; null when the user has no such mapping.
                            Set<Long> oldProductGroupMapping = Optional.ofNullable(oldTechnicianProperties.getProductVsGroupId()).map(m -> m.get(CommonUtil.getProductId())).orElse(null);
                            Set<Long> productGroupMapping = Optional.ofNullable(technicianProperties.getProductVsGroupId()).map(m -> m.get(CommonUtil.getProductId())).orElse(null);
                            // Enabling acts only if one of the targeted groups now grants the
                            // central product to the user. Disabling acts only if one did before.
                            // For example, disabling group 4 for a user whose old mapping held {4,
                            // 6} proceeds.
                            boolean canDoAction = isEnabled && productGroupMapping != null && Arrays.stream(groupIds).anyMatch(productGroupMapping::contains) || !isEnabled && oldProductGroupMapping != null && Arrays.stream(groupIds).anyMatch(oldProductGroupMapping::contains);
                            if (canDoAction) {
                                // Disabling a user left with no group, or enabling someone who was
                                // not a group technician before, only changes status. Disable
                                // passes forceDisableLastGroup, so the user is disabled even in
                                // products still mapped.
                                if (!isEnabled && userAssociatedGroups.isEmpty() || isEnabled && !oldTechnicianProperties.isGroupTechnician()) {
                                    // When enabling, canDoAction has already ensured that the new
                                    // product-to-group map is non-null, so keySet cannot fail
                                    // here.
                                    handleGroupTechnicianStatusChange(oldIndividualTechnician, isEnabled ? technicianProperties : oldTechnicianProperties, isEnabled ? technicianProperties.getProductVsGroupId().keySet() : componentsToAct, isEnabled, adsResourceBundle, true);
                                } else {
                                    componentDetails = technicianProperties.getComponentDelegationDetails();
                                    // Same pruning as in the update flows, but DELETE entries for
                                    // lost products are added only when disabling.
                                    for (int i = componentDetails.length() - 1; i >= 0; i--) {
                                        JSONObject componentObj = componentDetails.getJSONObject(i);
                                        if (componentsToAct.contains(componentObj.optLong("PRODUCT_ID")) && CentralizedTechnicianGroupUtil.areGroupTechnicianDelegationsEqual(componentObj.optLong("PRODUCT_ID"), oldTechnicianProperties, technicianProperties)) {
                                            componentDetails.remove(i);
                                        }
                                    }
                                    if (!isEnabled && technicianProperties.getProductVsGroupId() != null) {
                                        for (Long productId : componentsToAct) {
                                            if (!technicianProperties.getProductVsGroupId().containsKey(productId)) {
                                                JSONObject componentDetail = new JSONObject();
                                                componentDetail.put("PRODUCT_ID", productId);
                                                componentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                                                componentDetail.put("OPERATION", "DELETE");
                                                componentDetails.put(componentDetail);
                                            }
                                        }
                                    }
                                    technicianProperties.setComponentDelegationDetails(componentDetails);
                                    AuthUtil.setUserCredential(credential);
                                    CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                                    // The properties are read again after the update, so the
                                    // status change works on the stored state.
                                    technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(oldIndividualTechnician.getTechnicianName(), oldIndividualTechnician.getDomainName(), userAssociatedGroups, true, true, true);
                                    AuthUtil.setUserCredential(credential);
                                    handleGroupTechnicianStatusChange(oldIndividualTechnician, technicianProperties, componentsToAct, isEnabled, adsResourceBundle, false);
                                }
                                // Only with DELETED_IN_AD set does a user with no remaining group
                                // become an individual technician.
                                if (params.optBoolean("DELETED_IN_AD") && userAssociatedGroups.isEmpty()) {
                                    technicianProperties.setAuthType("OTHER_AUTHENTICATION");
                                    for (IndividualTechnicianProperties tech : technicianProperties.getTechnicianDetails()) {
                                        tech.setGroupTechnician(false);
                                    }
                                    CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception at enabling/disabling technicians in technician groups :", e);
                    }
                }
            };
            // The caller does not wait for this: the response describes the status writes, while
            // member updates finish later, and their errors are only logged.
            CompletableFuture.runAsync(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Enables the technician in every product that the changed group membership now grants.
     */
    private static void enableTechnicianAfterGroupChange(IndividualTechnicianProperties oldTechnician, TechnicianProperties technicianProperties, Set<Long> componentsToAct, ADSResourceBundle resourceBundle) {
        try {
            // Clears the status held on the technician object before the check.
            oldTechnician.setTechnicianStatus(null);
            // Checks the union of products the user had and products now granted, so a component
            // newly granted by a group is enabled too.
            Set<Long> allProductsToCheck = new HashSet<>(componentsToAct);
            if (technicianProperties.getProductVsGroupId() != null) allProductsToCheck.addAll(technicianProperties.getProductVsGroupId().keySet());
            // Always an enable with forceDisableLastGroup false; exceptions are logged and do not
            // reach the group operation that called it.
            handleGroupTechnicianStatusChange(oldTechnician, technicianProperties, allProductsToCheck, true, resourceBundle, false);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while enabling technician after group change: ", e);
        }
    }

    /**
     * Enables or disables the technician in each running component and in the parent product,
     * acting only where the technician's current status differs from the requested one.
     */
    private static void handleGroupTechnicianStatusChange(IndividualTechnicianProperties oldIndividualTechnician, TechnicianProperties technicianProperties, Set<Long> componentsToAct, boolean isEnabled, ADSResourceBundle adsResourceBundle, boolean forceDisableLastGroup) throws Exception {
        oldIndividualTechnician.setTechnicianStatus(null);
        JSONObject enableDisableParams = new JSONObject();
        // One parameter object is reused; PRODUCT_ID is overwritten before each handler call.
        enableDisableParams.put("TECHNICIAN_IDS", new JSONArray(technicianProperties.getUserIds()));
        enableDisableParams.put("IS_ENABLED", isEnabled);
        CentralisedTechnicianComponentsAPIAdapter componentsAPIAdapter = CentralisedTechnicianComponentsAPIAdapter.getInstance();
        for (Long componentToAct : componentsToAct) {
            // Unreachable components are skipped, so the technician's status there is left
            // unchanged.
            if (!componentsAPIAdapter.isProductRunning(componentToAct)) continue;
            // Enabling skips components no group grants or where the user is already enabled.
            // Disabling skips components that are already disabled, and also those still granted
            // unless forceDisableLastGroup is set. For example, disabling without force skips a
            // still-granted 101 but disables an enabled, ungranted 102.
            if ((isEnabled && (!technicianProperties.getProductVsGroupId().containsKey(componentToAct) || oldIndividualTechnician.getTechnicianStatus(componentToAct))) || (!isEnabled && (technicianProperties.getProductVsGroupId().containsKey(componentToAct) && !forceDisableLastGroup || !oldIndividualTechnician.getTechnicianStatus(componentToAct)))) continue;
            enableDisableParams.put("PRODUCT_ID", componentToAct);
            enableDisableParams.put("IS_GROUP_TECHNICIAN", true);
            CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, adsResourceBundle);
        }
        // In the parent product, the user is enabled when there are parent roles and they are not
        // yet enabled. They are disabled when they are currently enabled and either have no parent
        // roles left or forceDisableLastGroup is set.
        if ((isEnabled && !technicianProperties.getRoles().isEmpty() && !oldIndividualTechnician.getTechnicianStatus(CommonUtil.getProductId())) || (!isEnabled && (technicianProperties.getRoles().isEmpty() || forceDisableLastGroup) && oldIndividualTechnician.getTechnicianStatus(CommonUtil.getProductId()))) {
            enableDisableParams.put("PRODUCT_ID", CommonUtil.getProductId());
            enableDisableParams.put("IS_GROUP_TECHNICIAN", true);
            CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, adsResourceBundle);
        }
    }


    /**
     * Retrieve comprehensive technician group details for editing
     * <p>
     * This method collects all information needed to display and edit a technician group.
     * It builds a detailed configuration object containing:
     * - Parent delegation details (roles and permissions)
     * - Available domains
     * - Product-specific delegation options
     * - Current group's settings and components
     * - Local password policies
     * </p>
     *
     * @param params JSONObject containing request parameters including:
     *               - TECHNICIAN_IDS: Group ID to get details for
     * @param resourceBundle Localization bundle for translating messages
     * @return JSONObject containing comprehensive group details:
     *         - RESPONSE_KEY_PAIR.PARENT_DELEGATION: Parent product delegation details
     *         - RESPONSE_KEY_PAIR.domainList: Available domains
     *         - RESPONSE_KEY_PAIR.productDelegations: Product-specific delegation options
     *         - RESPONSE_KEY_PAIR.[various group properties]
     * @throws Exception if any error occurs while retrieving group details
     */
    @SuppressWarnings("unchecked")
    public JSONObject getTechnicianDetails(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject handlerResponse = new JSONObject();
        JSONObject responseKeyPair = new JSONObject();
        JSONArray productDelegations = new JSONArray();
        try {
            boolean isEditRequest = false;
            handlerResponse.put("STATUS_CODE", 0);
            DataObject dataObject = null;
            Iterator iterator = null;
            JSONObject parentDelegation = new JSONObject();
            responseKeyPair.put("PARENT_DELEGATION", parentDelegation);
            // The central product's delegation settings; ADMIN_ROLE_FOR_ALL_DELEGATION names the
            // role that carries all delegations.
            JSONObject productDetails = TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId());
            Long allDelegationRoleId = null;
            JSONArray rolesList = new JSONArray();
            // With ADS roles enabled, the roles go under PARENT_DELEGATION; otherwise, AaaRole
            // rows are listed under the top-level roles key.
            if (com.calvodex.ads.fw.common.util.CommonUtil.getProductParamBooleanValue(com.calvodex.ads.fw.util.CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
                dataObject = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
                iterator = dataObject.getRows("ADSRoles");
                parentDelegation.put("roles", rolesList);
                while (iterator.hasNext()) {
                    JSONObject roleJSON = new JSONObject();
                    Row row = (Row) iterator.next();
                    rolesList.put(roleJSON);
                    roleJSON.put("ID", row.get("ROLE_ID").toString());
                    String role = (String) row.get("ROLE_NAME");
                    String i18role = resourceBundle.getString("ads.delegation.parent." + role);
                    roleJSON.put("SERVER_VALUE", role);
                    // When the lookup returns text that still contains the key prefix, it counts
                    // as untranslated, and the raw role name is shown.
                    roleJSON.put("CLIENT_VALUE", i18role.contains("ads.delegation.")? role : i18role);
                    if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(role)) {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = (Long) row.get("ROLE_ID");
                    }
                }
            } else {
                dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("AaaRole", (Criteria) null);
                iterator = dataObject.getRows("AaaRole");
                responseKeyPair.put("roles", rolesList);
                while (iterator.hasNext()) {
                    JSONObject roleJSON = new JSONObject();
                    Row row = (Row) iterator.next();
                    rolesList.put(roleJSON);
                    roleJSON.put("ID", row.get("ROLE_ID").toString());
                    String role = (String) row.get("NAME");
                    String i18role = resourceBundle.getString("ads.delegation.parent." + role);
                    roleJSON.put("SERVER_VALUE", role);
                    roleJSON.put("CLIENT_VALUE", i18role.contains("ads.delegation.")? role : i18role);
                    if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(role)) {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = (Long) row.get("ROLE_ID");
                    }
                }
            }
            TechnicianGroupDelegationInterface technicianGroupDelegationInterface = CentralizedTechnicianGroupUtil.getTechnicianGroupDelegationImpl();
            Long[] groupId = null;
            boolean isLoggedInUserOrGroup = false;
            // A non-empty groupIds uses only its first id. Otherwise, the first user id is used
            // and every group of that user is loaded. If both arrays are empty, getLong(0) throws,
            // and the response carries 9002.
            if (params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds").length() > 0) {
                groupId = new Long[] {params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds").getLong(0)};
                isLoggedInUserOrGroup = Arrays.asList(CentralizedTechnicianGroupUtil.getTechnicianGroupIds(UserHandler.getUserId())).contains(groupId[0]);
            } else {
                groupId = CentralizedTechnicianGroupUtil.getTechnicianGroupIds(params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0));
                isLoggedInUserOrGroup = UserHandler.getUserId().equals(params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0));
            }
            // Group delegation details are merged in first, then the product settings.
            parentDelegation = JSONUtil.mergeJSONObject(parentDelegation, technicianGroupDelegationInterface.getDelegationDetails(groupId));
            parentDelegation = JSONUtil.mergeJSONObject(parentDelegation, productDetails);
            parentDelegation.put("PRODUCT_NAME", com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName());
            dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria) null);
            iterator = dataObject.getRows(ADSDomainHandler.tableName);
            JSONArray domainList = new JSONArray();
            responseKeyPair.put("domainList", domainList);
            while (iterator.hasNext()) {
                JSONObject domainJSON = new JSONObject();
                domainList.put(domainJSON);
                Row row = (Row) iterator.next();
                domainJSON.put("ID", row.get("DOMAIN_ID").toString());
                domainJSON.put("VALUE", row.get("DOMAIN_NAME"));
            }
            responseKeyPair.put("productDelegations", productDelegations);
            responseKeyPair.put("AD_USER_SELECTION_LIMIT", TechnicianUtil.getTechnicianAddLimit());
            responseKeyPair.put("IS_CURRENT_USER", isLoggedInUserOrGroup);
            responseKeyPair.put("PASSWORD_POLICY", TechnicianUtil.getPasswordPolicy(resourceBundle));
            // One query fetches every product with its details, roles, features, limited-role
            // mappings, group mappings and delegation types; the per-product loop below reads only
            // from this DataObject.
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSProducts"));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSComponentRolesVsProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSFeatures", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("ADSComponentRolesVsProducts", "ADSComponentRoles", new String[] { "COMPONENT_ROLE_ID" }, new String[] { "COMPONENT_ROLE_ID" }, 1));
            selectQuery.addJoin(new Join("ADSProducts", "FwTechnicianGroupVsProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[] { "TECHNICIANGROUP_ID" }, new String[] { "TECHNICIANGROUP_ID" }, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductVsLimitedRoleMappings", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[] { "DELEGATION_ID" }, new String[] { "DELEGATION_ID" }, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[] { "DELEGATION_TYPE_ID" }, new String[] { "DELEGATION_TYPE_ID" }, 1));
            Criteria productcriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), com.calvodex.ads.fw.util.CommonUtil.getProductId(), 1);
            Criteria featurecriteria = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", 0);
            // Restricted by the central product id and by the CENTRALISED_TECHNICIAN_MANAGEMENT
            // feature.
            selectQuery.setCriteria(DBUtil.andCriteria(productcriteria, featurecriteria));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
            // Set unconditionally, so the edit branch in the product loop below runs on every
            // call.
            isEditRequest = true;
            DataObject groupCompleteDo = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, 8));
            if (com.calvodex.ads.fw.common.util.CommonUtil.getProductParamBooleanValue(com.calvodex.ads.fw.util.CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
                Iterator roleIterator = groupCompleteDo.getRows("FwTechnicianGroupVsADSRoles");
                JSONArray adsRoles = new JSONArray();
                while (roleIterator.hasNext()) {
                    Row row = (Row) roleIterator.next();
                    adsRoles.put(row.get("ROLE_ID").toString());
                }
                parentDelegation.put("SELECTED_ROLES", adsRoles);
            } else {
                // Without ADS roles, only the first group role row is read, so one selected role
                // is returned; a group without such a row throws, and the response carries 9002.
                Row roles = groupCompleteDo.getFirstRow("FwTechnicianGroupVsRoles");
                parentDelegation.put("SELECTED_ROLES", new JSONArray().put(roles.get("ROLE_ID").toString()));
            }
            if (params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").length() > 0) {
                Long userId = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0);
                Criteria userDescCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                DataObject descDataObject = CommonUtil.getPersistence().get("AaaUser", userDescCriteria);
                // The stored description is used as a bundle key; either placeholder result is
                // shown as an empty description.
                String description = resourceBundle.getString(descDataObject.getRow("AaaUser").get("DESCRIPTION").toString());
                if (description.equals("No Description")||description.equals("ads.centralized_technician.user.no_description")){
                    description="";
                }
                responseKeyPair.put("DESCRIPTION", description);
            } else {
                responseKeyPair.put("DESCRIPTION", (String) groupCompleteDo.getRow("FwTechnicianGroupDetails").get("GROUP_DESCRIPTION"));
            }
            responseKeyPair.put("AUTH_TYPE", "AD_AUTHENTICATION");
            // With several groups (the user-id path), getRow returns the first group's row, so its
            // name and domain are shown.
            responseKeyPair.put("USERNAME", (String) groupCompleteDo.getRow("FwTechnicianGroupDetails").get("GROUP_NAME"));
            responseKeyPair.put("DOMAIN_NAME", ADSDomainHandler.getDomainName((Long) groupCompleteDo.getRow("FwTechnicianGroupDetails").get("DOMAIN_ID")));
            iterator = dataObject.getRows("ADSProducts");
            while (iterator.hasNext()) {
                Row productRow = (Row) iterator.next();
                Long productId = (Long) productRow.get("PRODUCT_ID");
                String productName = (String) productRow.get("DISPLAY_NAME");
                productDetails = TechnicianUtil.getProductDelegationDetails(productId);
                Criteria productIdcriteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
                // Products without a details row or not supported for technicians are left out of
                // productDelegations.
                if (!dataObject.getRows("ADSProductDetails", productIdcriteria).hasNext() || !TechnicianUtil.isProductSupported(productId))
                    continue;
                JSONArray rolesArray = new JSONArray();
                JSONArray selecteddelegationArray = new JSONArray();
                productDetails.put("PRODUCT_NAME", productName);
                String ctmFeature = TechnicianUtil.getCTMFeatureType(productId);
                List<String> limitedRoleNames = new ArrayList<>();
                List<String> roleIdList = new ArrayList<>();
                if (ctmFeature == null)
                    continue;
                // A limited feature restricts the offered roles to the names mapped for this
                // product.
                if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                    Criteria limitedMappingCriteria = new Criteria(Column.getColumn("ADSProductVsLimitedRoleMappings", "PRODUCT_ID"), productId, 0);
                    Iterator limitedRoleMappingIterator = dataObject.getRows("ADSProductVsLimitedRoleMappings", limitedMappingCriteria);
                    while (limitedRoleMappingIterator.hasNext()) {
                        Row row = (Row) limitedRoleMappingIterator.next();
                        limitedRoleNames.add(row.get("LIMITED_ROLE_NAME").toString());
                    }
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0);
                Iterator iterator1 = dataObject.getRows("ADSComponentRoles", criteria);
                productDetails.put("roles", rolesArray);
                productDetails.put("IS_LOG360_LICENSE", ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED"));
                // Reset per product, so only this product's all-delegation role marks a selection
                // as covering every delegation.
                allDelegationRoleId = null;
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    JSONObject roleJSON = new JSONObject();
                    String rolename = (String) rolesrow.get("COMPONENT_ROLE_NAME");
                    if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED") && (!limitedRoleNames.contains(rolename)))
                        continue;
                    String clientValue = resourceBundle.getString("ads.delegation." + rolename);
                    Long roleId = (Long) rolesrow.get("COMPONENT_ROLE_ID");
                    roleJSON.put("ID", roleId.toString());
                    roleIdList.add(roleId.toString());
                    roleJSON.put("SERVER_VALUE", rolename);
                    roleJSON.put("CLIENT_VALUE", clientValue.contains("ads.delegation.")? rolename : clientValue);
                    if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(rolename)) {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = roleId;
                    }
                    rolesArray.put(roleJSON);
                }
                // A product without any offered role is left out of productDelegations entirely.
                if (rolesArray.isEmpty()) continue;
                productDelegations.put(productDetails);
                boolean isDelegationEmpty = true;
                JSONArray delegationIdArray = new JSONArray();
                JSONArray delegationArray = TechnicianUtil.getProductDelegationParameters(productId);
                JSONArray roleToMultiDelegArray = new JSONArray();
                // Each entry is one delegation type with a key and a value array. The values are
                // flattened, tagged with their type key, and their ids collected. A single empty
                // type gets a DELEGATION_INFO message naming it.
                for (Object obj : delegationArray) {
                    JSONObject delegationDetail = (JSONObject) obj;
                    if (delegationDetail.getJSONArray("value").isEmpty() && delegationArray.length() == 1) {
                        productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), new Object[] { delegationDetail.getString("key") }));
                    }
                    for (Object obj2 : delegationDetail.getJSONArray("value")) {
                        JSONObject valueJSON = new JSONObject(obj2.toString());
                        valueJSON.put("key", delegationDetail.getString("key"));
                        roleToMultiDelegArray.put(valueJSON);
                        delegationIdArray.put(valueJSON.getString("id"));
                        isDelegationEmpty = false;
                    }
                }
                productDetails.put("delegations", delegationArray);
                // With several types and no values at all, the message names "Delegations" instead
                // of a single type.
                if (delegationArray.length() > 1 && isDelegationEmpty) {
                    productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), new Object[] { "Delegations" }));
                }
                // For ROLE_TO_MULTI_TYPE_DELEGATION with values, all types collapse into one type
                // with key "" whose values still carry their own key.
                if (delegationArray.length() > 1 && !isDelegationEmpty && productDetails.optString("DELEGATION_TYPE").equals("ROLE_TO_MULTI_TYPE_DELEGATION")) {
                    delegationArray = new JSONArray();
                    JSONObject delegationTypeJSON = new JSONObject();
                    delegationArray.put(delegationTypeJSON);
                    delegationTypeJSON.put("key", "");
                    delegationTypeJSON.put("value", roleToMultiDelegArray);
                    productDetails.put("delegations", delegationArray);
                }
                JSONArray selectedroleArray;
                if (isEditRequest) {
                    Criteria productCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, 0);
                    Row technicianVsProductRow = groupCompleteDo.getRow("FwTechnicianGroupVsProducts", productCriteria);
                    if (technicianVsProductRow != null) {
                        // IS_DISABLED is true unless STATUS is Boolean true; a product without a
                        // group mapping gets no IS_DISABLED key.
                        productDetails.put("IS_DISABLED", !technicianVsProductRow.get("STATUS").equals(Boolean.valueOf(true)));
                    }
                    Iterator rolesIterator = groupCompleteDo.getRows("ADSComponentRoles", new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));
                    selectedroleArray = new JSONArray();
                    boolean isallDelegationRoleSelected = false;
                    while (rolesIterator.hasNext()) {
                        Row row = (Row) rolesIterator.next();
                        Long roleId = (Long) row.get("COMPONENT_ROLE_ID");
                        selectedroleArray.put(roleId.toString());
                        // Marks the case where the product's all-delegation role is selected; the
                        // delegation selection below then keeps all available ids.
                        if (roleId.equals(allDelegationRoleId)) {
                            isallDelegationRoleSelected = true;
                        }
                    }
                    Iterator delegationIterator = groupCompleteDo.getRows("FwTechnicianGroupVsDelegation", new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, 0));
                    boolean skipDelegationAndRole = false;
                    HashMap<String, Set<String>> delegationRoleMap = new HashMap<>();
                    while (delegationIterator.hasNext()) {
                        Row row = (Row) delegationIterator.next();
                        Long delegationId = (Long) row.get("DELEGATION_ID");
                        // A delegation without a product mapping row is not listed and raises
                        // skipDelegationAndRole.
                        if (groupCompleteDo.getRow("ADSTechnicianDelegationVsProducts", new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "DELEGATION_ID"), delegationId, 0)) == null) {
                            skipDelegationAndRole = true;
                        } else {
                            selecteddelegationArray.put(delegationId.toString());
                            Iterator delegationsVsRolesIterator = groupCompleteDo.getRows("FwTechnicianGroupVsComponentRoles", new Criteria(Column.getColumn("FwTechnicianGroupDelegationVsRole", "TECHNICIANGROUP_VS_DELEGATION"), row.get("TECHNICIANGROUP_VS_DELEGATION"), 0));
                            Set<String> roleSet = new HashSet<>();
                            // Role sets of a delegation id that appears several times, across
                            // groups, are united.
                            if (delegationRoleMap.containsKey(delegationId.toString())) {
                                roleSet = delegationRoleMap.get(delegationId.toString());
                            }
                            while (delegationsVsRolesIterator.hasNext()) {
                                Row mappingrow = (Row) delegationsVsRolesIterator.next();
                                roleSet.add(mappingrow.get("COMPONENT_ROLE_ID").toString());
                            }
                            delegationRoleMap.put(delegationId.toString(), roleSet);
                        }
                    }
                    JSONArray selecteddelegationtoRoleMapping = new JSONArray();
                    for (String delegationId : delegationRoleMap.keySet()) {
                        JSONObject delegationmapping = new JSONObject();
                        delegationmapping.put("id", delegationId);
                        delegationmapping.put("roles", new JSONArray(delegationRoleMap.get(delegationId)));
                        selecteddelegationtoRoleMapping.put(delegationmapping);
                    }
                        // If any selected role is not offered (for example, filtered out by a
                        // limited license), the whole selection is cleared and ROLES_NOT_AVAILABLE
                        // is set.
                        for (int index = 0; index < selectedroleArray.length(); index++) {
                            if (!roleIdList.contains(selectedroleArray.getString(index))) {
                                selectedroleArray = new JSONArray();
                                productDetails.put("ROLES_NOT_AVAILABLE", true);
                                break;
                            }
                        }
                    // For ROLE_TO_DELEGATION with roles but no stored mapping, every available
                    // delegation is mapped to all selected roles. DELEGATION_TYPE is read only
                    // when the first two conditions hold.
                    if (selectedroleArray.length() > 0 && selecteddelegationtoRoleMapping.length() == 0 &&
                            productDetails.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION")) {
                        for (Object delegationId : delegationIdArray) {
                            JSONObject delegationmapping = new JSONObject();
                            delegationmapping.put("id", delegationId.toString());
                            delegationmapping.put("roles", selectedroleArray);
                            selecteddelegationtoRoleMapping.put(delegationmapping);
                        }
                    }
                    // Defaults SELECTED_DELEGATIONS to every available id, and the next check
                    // replaces it with the stored selection unless the all-delegation role is
                    // selected. For example, stored {7} without that role gives [7].
                    if (selectedroleArray.length() > 0 && (!skipDelegationAndRole || selecteddelegationArray.length() != 0)) {
                        productDetails.put("SELECTED_ROLES", selectedroleArray);
                        productDetails.put("SELECTED_DELEGATIONS", delegationIdArray);
                    }
                    if (selecteddelegationArray.length() > 0 && !isallDelegationRoleSelected) {
                        productDetails.put("SELECTED_DELEGATIONS", selecteddelegationArray);
                    }
                    if (selecteddelegationtoRoleMapping.length() > 0) {
                        productDetails.put("SELECTED_DELEGATION_VS_ROLES", selecteddelegationtoRoleMapping);
                    }
                }
            }
            // True when no product could be offered although product details exist.
            responseKeyPair.put("IS_NO_PRODUCT_SUPPORTED", (productDelegations.length()==0 && dataObject.containsTable("ADSProductDetails")));
            handlerResponse.put("RESPONSE_KEY_PAIR", responseKeyPair);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting technician details", e);
            // Any failure gives 9002 with no RESPONSE_KEY_PAIR in the response.
            handlerResponse.put("STATUS_CODE", 9002);
        }
        return handlerResponse;
    }

    /**
     * Auto-create technician for a user based on the user's associated groups
     * <p>
     * The method:
     * 1. Constructs technician properties from user and group information
     * 2. Adds the technician to the centralized management system
     * </p>
     *
     * @param userName The username to create a technician for
     * @param domainName The domain name of the user
     * @param userAssociatedGroups List of AD groups associated with the user
     * @throws Exception if any error occurs during technician creation
     */
    public void autoCreateTechnician(String userName, String domainName, ArrayList<Properties> userAssociatedGroups) throws Exception {
        // Properties are built from the supplied groups, not read from the database, and the
        // technician is added with the default resource bundle.
        TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(userName, domainName, userAssociatedGroups, true, false, false);
        CentralisedTechnicianHandler.getInstance().addTechnician(technicianProperties, I18N.getInstance().getBundle());
    }

    public List<TechnicianProperties> getTechniciansToProcess(Long[] groupIdList) {
        try {
            // Arrays.toString turns the ids into JSON text, so {1, 2} becomes "[1, 2]". A null
            // array yields "null", which fails to parse, and any failure returns an empty list.
            Map<Long, Map<String, String>> groupDetailsMap = CentralizedTechnicianGroupUtil.getGroupDetails(new JSONArray(Arrays.toString(groupIdList)));
            List<GroupTechnicianProperties> groupTechnicianPropertiesList = new ArrayList<>();
            for (Map.Entry<Long, Map<String, String>> entry : groupDetailsMap.entrySet()) {
                HashMap<String, String> groupValues = (HashMap) entry.getValue();
                String groupType = groupValues.get("groupType");
                String domainName = groupValues.get("domainName");
                String groupGuid = groupValues.get("GROUP_GUID");
                // The five-argument constructor also carries the group's database id.
                groupTechnicianPropertiesList.add(new GroupTechnicianProperties(groupGuid, groupType, domainName, "AD_AUTHENTICATION", entry.getKey()));
            }
            return getTechniciansToProcess(groupTechnicianPropertiesList);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    public List<TechnicianProperties> getTechniciansToProcess(List<GroupTechnicianProperties> groupTechnicianPropertiesList) {
        List<TechnicianProperties> techniciansToProcess = new ArrayList<>();
        try {
            // All group technicians are loaded once, without filter, and reused for every group.
            DataObject userDataObject = CentralizedTechnicianGroupUtil.getGroupTechniciansDo(null, null);
            Set<Long> userIdSet = new HashSet<>();
            List<TechnicianProperties> groupTechnicians = getGroupTechnicians(null);
            // Only names are passed to the group handler, so that it can pick the members of a
            // group among existing group technicians; the domain is matched again in the row
            // lookup below.
            ArrayList<String> groupTechnicianNames = new ArrayList<>();
            for (TechnicianProperties technicianProperties : groupTechnicians) {
                Set<IndividualTechnicianProperties> individualTechnicians = technicianProperties.getTechnicianDetails();
                for (IndividualTechnicianProperties technician : individualTechnicians) {
                    groupTechnicianNames.add(technician.getTechnicianName());
                }
            }
            for (GroupTechnicianProperties groupTechnicianProperties : groupTechnicianPropertiesList) {
                try {
                    TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass();
                    ArrayList<String> userNamesInGroup = technicianGroupInterface.getUserListInGroup(groupTechnicianProperties.getGroupGUId(), groupTechnicianNames, groupTechnicianProperties.getDomainName());
                    for (String userName : userNamesInGroup) {
                        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                        criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), groupTechnicianProperties.getDomainName(), 0));
                        Row row = userDataObject.getRow("AaaLogin", criteria);
                        if (row != null) {
                            Long userId = (Long) row.get("USER_ID");
                            // The user id set makes a user who is in several requested groups
                            // appear only once, with properties from the first group that lists
                            // them.
                            if (!userIdSet.contains(userId)) {
                                ArrayList<Properties> groupProps = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsFromDB(userName, groupTechnicianProperties.getDomainName());
                                // If no active group is stored for a user who is a group
                                // technician, the lookup is repeated including disabled groups, so
                                // the baseline still holds that user's grants.
                                if (groupProps.isEmpty() && CentralizedTechnicianGroupUtil.isGroupTechnician(userId)) {
                                    groupProps = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsIncludingDisabled(userName, groupTechnicianProperties.getDomainName());
                                }
                                TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(userName, groupTechnicianProperties.getDomainName(), groupProps, false, true, true);
                                techniciansToProcess.add(technicianProperties);
                                userIdSet.add(userId);
                            }
                        }
                    }
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "Exception occurs while fetching group technicians for group guid: {0}", new Object[]{groupTechnicianProperties.getGroupGUId()});
                    logger.log(Level.SEVERE, "Exception: ", exception);
                }
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception occurs while fetching group technicians :", exception);
        }
        return techniciansToProcess;
    }

    public List<TechnicianProperties> getGroupTechnicians(DataObject dataObject) {
        List<TechnicianProperties> groupTechnicians = new ArrayList<>();
        try {
            // A null argument loads every group technician; otherwise, the rows of the given
            // DataObject are used.
            DataObject userDataObject = (dataObject == null) ? CentralizedTechnicianGroupUtil.getGroupTechniciansDo(null, null) : dataObject;
            Iterator iterator = userDataObject.getRows("AaaLogin");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                groupTechnicians.add(new TechnicianProperties((Long)row.get("USER_ID"), (String)row.get("NAME"), (String)row.get("DOMAINNAME")));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurs while fetching group technicians :", e);
        }
        return groupTechnicians;
    }

    /**
     * Builds ROWS as name → product name → message; a second message for the same name and product
     * replaces the first.
     */
    private void setErrorResponse(JSONObject response, String productName, String userName, String errorMessage) {
        try {
            HashMap<String, HashMap<String, String>> errorStatusMap;
            if (response.has("ROWS")) {
                errorStatusMap = (HashMap<String, HashMap<String, String>>) response.get("ROWS");
            } else {
                errorStatusMap = new HashMap<>();
                // The Object cast selects the put overload that stores the HashMap itself rather
                // than a JSONObject copy, so the cast at the top reads back the same map on later
                // calls.
                response.put("ROWS", (Object) errorStatusMap);
            }
            if (errorStatusMap.containsKey(userName)) {
                errorStatusMap.get(userName).put(productName, errorMessage);
            } else {
                HashMap map = new HashMap<>();
                map.put(productName, errorMessage);
                errorStatusMap.put(userName, map);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while setting error message", e);
        }
    }

    public void handleTechnicianGroupRemovalFromAD(Properties domainDetails) {
        try {
            // Loads the groups of this domain reported as deleted; DOMAIN_ID must be present in
            // the properties.
            DataObject dataObject = CentralizedTechnicianGroupUtil.getDeletedTechnicianGroups(Long.valueOf(domainDetails.get("DOMAIN_ID").toString()), true);
            if (!dataObject.isEmpty()) {
                List<Long> groupIdList = new ArrayList<>();
                Iterator iterator= dataObject.getRows("FwTechnicianGroupDetails");
                while (iterator.hasNext()) {
                    groupIdList.add((Long)((Row)iterator.next()).get("GROUP_ID"));
                }
                JSONObject params = new JSONObject();
                params.put("TECHNICIAN_IDS", new JSONArray(groupIdList));
                // Groups removed from AD are disabled without probing components, and
                // DELETED_IN_AD is false, so their members are not converted to individual
                // technicians.
                params.put("SKIP_PROD_UP_TEST", true);
                params.put("IS_ENABLED", false);
                params.put("DELETED_IN_AD", false);
                getInstance().enableDisableTechnicians(params, I18N.getInstance().getBundle());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while handleTechnicianGroupRemovalFromAD", e);
        }
    }

    public static List<String> getGroupNameById(Long[] groupIds) throws DataAccessException {
        List<String> groupNames = new ArrayList<>();
        SelectQuery groupNameSelect = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        groupNameSelect.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"));
        groupNameSelect.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"));
        // Ids without a matching row contribute no name, and the names follow the row order of the
        // result rather than the order of the ids.
        Criteria dbCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, 8);
        groupNameSelect.setCriteria(dbCriteria);
        DataObject groupNameSelectDataObject = CommonUtil.getPersistence().get(groupNameSelect);
        if (!groupNameSelectDataObject.isEmpty()) {
            Iterator rows = groupNameSelectDataObject.getRows("FwTechnicianGroupDetails");
            while (rows.hasNext()) {
                Row groupRow = (Row) rows.next();
                String groupName = groupRow.get("GROUP_NAME").toString();
                groupNames.add(groupName);
            }
        }
        return groupNames;
    }
}
