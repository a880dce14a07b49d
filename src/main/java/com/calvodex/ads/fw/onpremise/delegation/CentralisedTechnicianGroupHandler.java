/*
 * Keeps technician groups (directory groups that carry roles and per-product delegations) in step
 * with the individual technicians who belong to them. Adding, updating, deleting and enabling
 * groups first write the group tables, through CentralizedTechnicianGroupUtil or direct queries.
 * Then, for each member, the effective roles and component delegations are rebuilt from the groups
 * that member still has, and the result goes to CentralisedTechnicianHandler. Static merge helpers
 * combine role and delegation JSON from the request with values already stored, and
 * getTechnicianDetails builds the data an edit form needs for one group. Public entry points
 * report their outcome in a JSONObject whose STATUS_CODE is 0 after a successful pass and 2002,
 * 2003, 9002 or 9004 for the cases each method checks.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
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
import com.calvodex.ads.fw.common.util.JSONUtil;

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
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralisedTechnicianGroupHandler {

    /**
     * Declared volatile so that, under double-checked locking, a thread that reads a non-null
     * reference without taking the lock sees a fully constructed object.
     */
    private static volatile CentralisedTechnicianGroupHandler instance = null;
    private Logger logger = Logger.getLogger(CentralisedTechnicianGroupHandler.class.getName());
    
    /**
     * The first null check skips the lock once the instance exists; the second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static CentralisedTechnicianGroupHandler getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianGroupHandler.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianGroupHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Saves each group and then pushes that group's product delegations onto every existing group
     * technician who is a member of the directory group. A group already configured ends the call
     * at once with 2002; groups earlier in the list stay saved. A failure on one group sets 9002
     * but the loop goes on, so a later group that succeeds overwrites the status with 0; the value
     * returned is the status of the last group reached.
     */
    public JSONObject addTechnicianGroup(List<GroupTechnicianProperties> groupTechnicianPropertiesList, ADSResourceBundle resourceBundle) {
        JSONObject responseResult = new JSONObject();
        ArrayList<String> groupTechnicianLoginNames = new ArrayList<>();
        DataObject userDataObject = null;
        try{
            // Called with no group ids and no extra criteria; the AaaLogin rows of the result give
            // the login names that are checked against each directory group below.
            userDataObject = CentralizedTechnicianGroupUtil.getGroupTechniciansDo(null, null);
            Iterator iterator = userDataObject.getRows("AaaLogin");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                groupTechnicianLoginNames.add((String) row.get("NAME"));
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurs while fetching group technicians in addTechnicianGroup :", e);
        }
        
        for (int i = 0; i < groupTechnicianPropertiesList.size(); i++) {
            GroupTechnicianProperties groupTechnicianProperties = groupTechnicianPropertiesList.get(i);
            try {
                // valueOf throws IllegalArgumentException for an unknown group type, which the
                // catch below turns into 9002 for this group.
                TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass();
                if (technicianGroupInterface.isTechnicianGroupConfigured(groupTechnicianProperties.getGroupGUId(), ADSDomainHandler.getDomainId(groupTechnicianProperties.getDomainName()))) {
                    responseResult.put("STATUS_CODE", 2002);
                    return responseResult;
                }
                
                // The group is stored before any member is processed, so the getProductGroupId
                // lookup used for the mapping row below runs after this save.
                CentralizedTechnicianGroupUtil.addOrUpdateTechnicianGroup(groupTechnicianProperties);
                
                // No known group technicians means there are no members to update, and only the
                // group definition is saved.
                if(!groupTechnicianLoginNames.isEmpty()){
                    // Narrows the known login names to those that are members of this directory
                    // group in its domain.
                    ArrayList<String> userNamesInGroup = technicianGroupInterface.getUserListInGroup(groupTechnicianProperties.getGroupGUId(), groupTechnicianLoginNames, groupTechnicianProperties.getDomainName());
                    for(String userName : userNamesInGroup){
                     
                        // The row is matched on both name and domain, because the same login name
                        // can exist in more than one domain.
                        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
                    criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), groupTechnicianProperties.getDomainName(), QueryConstants.EQUAL));
                    Row row = userDataObject.getRow("AaaLogin",criteria);
                    if (row != null) {
                        Long userId = (Long) row.get("USER_ID");
                        ArrayList<Properties> groupProps = new ArrayList<>();
                        // Reads this user's current active group mappings before the mapping to
                        // the new group is written below; their GUIDs become the group list from
                        // which current delegations are computed.
                        DataObject groupDataObject = CentralizedTechnicianGroupUtil.getActiveTechnicianGroupMappingForUsers(Stream.of(userId).toArray(Long[]::new));
                        Iterator groupIterator = groupDataObject.getRows("FwTechnicianGroupDetails");
                        while (groupIterator.hasNext()) {
                            Row groupRow = (Row) groupIterator.next();
                            Properties groupProp = new Properties();
                            groupProp.put("OBJECT_GUID", groupRow.get("GROUP_GUID"));
                            groupProps.add(groupProp);
                        }
                        // Builds the user's present roles and component delegations from the
                        // groups collected just above.
                        TechnicianProperties technicianProperties = getTechnicianProperties(userName, groupTechnicianProperties.getDomainName(),groupProps);
                        // Rebuilt from its string form so that the removals and appends below work
                        // on a copy and leave the group's own array untouched.
                        JSONArray componentDelegationsFromReq = new JSONArray(groupTechnicianProperties.getComponentDelegationDetails().toString());
                        JSONArray componentDelegationsFromDB = technicianProperties.getComponentDelegationDetails();
                        // Walks backward so that removing the entry at index never shifts an entry
                        // not yet visited; a merged entry is appended at the end, above the
                        // current index, and is not visited again. Example: request [A, B] and
                        // stored B for a multi-role product gives [A, B'] after index 1, and index
                        // 0 still points to A.
                        for (int index = componentDelegationsFromReq.length() - 1; index >= 0; index--) {
                            JSONObject requestComponentDetail = componentDelegationsFromReq.getJSONObject(index);
                            Long productId = requestComponentDetail.getLong("PRODUCT_ID");
                            for (int innerIndex = (componentDelegationsFromDB.length() - 1); innerIndex >= 0; innerIndex--) {
                                JSONObject productComponentDetail = componentDelegationsFromDB.getJSONObject(innerIndex);
                                Long innerProductId = productComponentDetail.getLong("PRODUCT_ID");
                                if (innerProductId.equals(productId)) {
                                    // For a product that allows one role only, the user already
                                    // has this product from another group, so the request entry is
                                    // dropped and the product is left out of what is sent to
                                    // updateTechnician.
                                    if (!TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                        componentDelegationsFromReq.remove(index);
                                    } else {
                                        // For a multi-role product the request and stored entries
                                        // are combined; request keys win in roles, delegations are
                                        // joined by id, and the entry is sent as an UPDATE.
                                        JSONObject computedComponentDetail = new JSONObject();
                                        computedComponentDetail.put("PRODUCT_ID", productId);
                                        computedComponentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                                        computedComponentDetail.put("roles", mergeRoles(requestComponentDetail.getJSONObject("roles"), productComponentDetail.getJSONObject("roles")));
                                        computedComponentDetail.put("delegations", mergeDelegations(requestComponentDetail.getJSONObject("delegations"), productComponentDetail.getJSONObject("delegations")));
                                        computedComponentDetail.put("OPERATION", "UPDATE");
                                        componentDelegationsFromReq.remove(index);
                                        componentDelegationsFromReq.put(computedComponentDetail);
                                    }
                                }
                            }
                        }

                        // The technician's component list is replaced by the request-derived list;
                        // stored products the request did not mention are not in it.
                        technicianProperties.setComponentDelegationDetails(componentDelegationsFromReq);
                        Properties newGroupProp = new Properties();
                        newGroupProp.put("OBJECT_GUID", groupTechnicianProperties.getGroupGUId());
                        // The new group's GUID is added to the user's group list so the update
                        // sees the user as a member of it.
                        technicianProperties.getGroupTechnicianId().add(newGroupProp);
                        DataObject updateDataObject = new WritableDataObject();
                        Row updateRow = new Row("FwTechnicianGroupVsUser");
                        // The mapping row ties the group's product group id to this user; it is
                        // persisted before updateTechnician runs.
                        updateRow.set("GROUP_ID", technicianGroupInterface.getProductGroupId(groupTechnicianProperties.getGroupGUId(), groupTechnicianProperties.getDomainId()));
                        updateRow.set("USER_ID", userId);
                        updateDataObject.addRow(updateRow);
                        CommonUtil.getPersistence().add(updateDataObject);
                        CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                    } else {
                        logger.log(Level.WARNING, "No user found with username: {0} and domainName: {1}", new Object[]{userName, groupTechnicianProperties.getDomainName()});
                    }
                        
                        
                    }
                }
                // Set after each group that gets through without error, replacing any 9002 from an
                // earlier group.
                responseResult.put("STATUS_CODE", 0);
                
            } catch (Exception e) {
                // Only the group GUID is logged here; processing moves on to the next group.
                logger.log(Level.SEVERE, "Exception occurs while adding Technician Group : {0}", new Object[]{groupTechnicianProperties.getGroupGUId()});
                responseResult.put("STATUS_CODE", 9002);
            }
        }
        return responseResult;
    }

    /**
     * Only the group definitions are saved here; member technicians are not recomputed. Every
     * group must already be configured, otherwise the call returns at once with 2003 and groups
     * earlier in the list stay saved. As in addTechnicianGroup, the returned status is that of the
     * last group reached.
     */
    public JSONObject updateTechnicianGroup(List<GroupTechnicianProperties> groupTechnicianPropertiesList, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject responseResult = new JSONObject();
        for (int i = 0; i < groupTechnicianPropertiesList.size(); i++) {
            GroupTechnicianProperties groupTechnicianProperties = groupTechnicianPropertiesList.get(i);
            try {
                TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupTechnicianProperties.getGroupType()).getHandlerClass();
                if (!technicianGroupInterface.isTechnicianGroupConfigured(groupTechnicianProperties.getGroupGUId(), ADSDomainHandler.getDomainId(groupTechnicianProperties.getDomainName()))) {
                    responseResult.put("STATUS_CODE", 2003);
                    return responseResult;
                }
                CentralizedTechnicianGroupUtil.addOrUpdateTechnicianGroup(groupTechnicianProperties);
                responseResult.put("STATUS_CODE", 0);
            } catch (Exception e) {
                // Failures here are logged and set STATUS_CODE to 9002 for that group.
                logger.log(Level.SEVERE, "Exception occurs while adding Technician Group : {0}", new Object[]{groupTechnicianProperties.getGroupGUId()});
                responseResult.put("STATUS_CODE", 9002);
            }
        }
        return responseResult;
    }

    /**
     * Saves the selected groups through the three-argument overload and then rebuilds each
     * affected member's component delegations. Each member ends up with a view built from all of
     * their groups, and a product deleted in the request falls back to what the member's other
     * groups still give.
     */
    public JSONObject updateTechnicianGroup(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        TechnicianProperties technicianProperties = new TechnicianProperties();
        // The object passed here is non-null, so the overload adds each group's technicians into
        // it instead of creating a new one; this is how the affected users reach this method.
        JSONObject responseResult = updateTechnicianGroup(params, resourceBundle, technicianProperties);
        try {
            // Empty when no saved group had members or when the overload stopped early, in which
            // case the overload's response is returned as is.
            if (!technicianProperties.getUserIds().isEmpty()) {
                // Active group mappings for all affected users are read in one query and narrowed
                // per user below.
                DataObject dataObject = CentralizedTechnicianGroupUtil.getActiveTechnicianGroupMappingForUsers(technicianProperties.getUserIds().toArray(new Long[0]));
                for (TechnicianProperties.IndividualTechnicianProperties techProps : technicianProperties.getTechnicianDetails()) {
                    // Reads every group the user belongs to, as returned by getTechnicianGroupIds,
                    // and loads their complete data; this gives the full view used when a request
                    // entry is a DELETE.
                    List<Long> groupIds = Arrays.asList(CentralizedTechnicianGroupUtil.getTechnicianGroupIds(techProps.getUserID()));
                    DataObject userDataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN));
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(techProps.getTechnicianName(), techProps.getDomainName(), userDataObject);
                    ArrayList<Properties> activeUserAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(techProps.getTechnicianName(), techProps.getDomainName(), dataObject);
                    if (userAssociatedGroups.size() > 0) {
                        // The active data is narrowed to the rows tied to this user's AaaUser row,
                        // so other users' active groups do not feed this user's active view.
                        DataObject activeUserDataObject = dataObject.getDataObject(dataObject.getTableNames(), dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), techProps.getUserID(), QueryConstants.EQUAL)));
                        TechnicianProperties individualTechnicianProperties = getTechnicianProperties(techProps.getTechnicianName(), techProps.getDomainName(), userAssociatedGroups, userDataObject);
                        TechnicianProperties activeTechnicianProperties = getTechnicianProperties(techProps.getTechnicianName(), techProps.getDomainName(), activeUserAssociatedGroups, activeUserDataObject);
                        // A fresh copy of the request's product delegations is made for each
                        // technician, because the loops below remove and append entries.
                        JSONArray componentDelegationsFromRequest = new JSONArray(params.getJSONArray("productDelegations").toString());
                        JSONArray componentDelegationsFromDB = individualTechnicianProperties.getComponentDelegationDetails();
                        JSONArray activeComponentDelegationsFromDB = activeTechnicianProperties.getComponentDelegationDetails();

                        // Backward walk for the same reason as in addTechnicianGroup. Each request
                        // entry is first matched against the active view: a non-DELETE entry is
                        // dropped for single-role products or merged for multi-role ones; a DELETE
                        // on a multi-role product is replaced by the active entry as an UPDATE.
                        for (int index = componentDelegationsFromRequest.length() - 1; index >= 0; index--) {
                            JSONObject requestComponentDetail = componentDelegationsFromRequest.getJSONObject(index);
                            Long productId = requestComponentDetail.getLong("PRODUCT_ID");
                            // Set when a DELETE entry was already replaced from the active view,
                            // so the fallback loop below leaves it alone.
                            boolean replacedFromActive = false;
                            for (int innerIndex = (activeComponentDelegationsFromDB.length() - 1); innerIndex >= 0; innerIndex--) {
                                JSONObject productComponentDetail = activeComponentDelegationsFromDB.getJSONObject(innerIndex);
                                Long innerProductId = productComponentDetail.getLong("PRODUCT_ID");
                                if (innerProductId.equals(productId)) {
                                    // optString gives an empty string when OPERATION is missing,
                                    // so an entry with no operation counts as non-DELETE.
                                    if (!"DELETE".equals(requestComponentDetail.optString("OPERATION"))) {
                                        if (!TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                            componentDelegationsFromRequest.remove(index);
                                        } else {
                                            JSONObject computedComponentDetail = new JSONObject();
                                            computedComponentDetail.put("PRODUCT_ID", productId);
                                            computedComponentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                                            computedComponentDetail.put("roles", mergeRoles(requestComponentDetail.getJSONObject("roles"), productComponentDetail.getJSONObject("roles")));
                                            computedComponentDetail.put("delegations", mergeDelegations(requestComponentDetail.getJSONObject("delegations"), productComponentDetail.getJSONObject("delegations")));
                                            computedComponentDetail.put("OPERATION", "UPDATE");
                                            componentDelegationsFromRequest.remove(index);
                                            componentDelegationsFromRequest.put(computedComponentDetail);
                                        }
                                    } else if (TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                        JSONObject computedComponentDetail = new JSONObject();
                                        computedComponentDetail.put("PRODUCT_ID", productId);
                                        computedComponentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                                        computedComponentDetail.put("roles", productComponentDetail.getJSONObject("roles"));
                                        computedComponentDetail.put("delegations", productComponentDetail.getJSONObject("delegations"));
                                        computedComponentDetail.put("OPERATION", "UPDATE");
                                        componentDelegationsFromRequest.remove(index);
                                        componentDelegationsFromRequest.put(computedComponentDetail);
                                        replacedFromActive = true;
                                    }
                                }
                            }
                            // A product deleted in the request falls back to the delegations the user's groups still give
                            for (int innerIndex = (componentDelegationsFromDB.length() - 1); innerIndex >= 0; innerIndex--) {
                                JSONObject productComponentDetail = componentDelegationsFromDB.getJSONObject(innerIndex);
                                Long innerProductId = productComponentDetail.getLong("PRODUCT_ID");
                                // Only a DELETE entry not already replaced is rebuilt, from the
                                // full view, as an UPDATE. Example: the request deletes product 7,
                                // the active view has no product 7, and the full view has roles
                                // for 7, so the user keeps those roles.
                                if (!replacedFromActive && "DELETE".equals(requestComponentDetail.optString("OPERATION"))) {
                                    if (innerProductId.equals(productId)) {
                                        JSONObject computedComponentDetail = new JSONObject();
                                        computedComponentDetail.put("PRODUCT_ID", productId);
                                        computedComponentDetail.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                                        computedComponentDetail.put("roles", productComponentDetail.getJSONObject("roles"));
                                        computedComponentDetail.put("delegations", productComponentDetail.getJSONObject("delegations"));
                                        computedComponentDetail.put("OPERATION", "UPDATE");
                                        componentDelegationsFromRequest.remove(index);
                                        componentDelegationsFromRequest.put(computedComponentDetail);
                                    }
                                }
                            }
                        }
                        // The adjusted request list replaces the component list computed from the
                        // full view.
                        individualTechnicianProperties.setComponentDelegationDetails(componentDelegationsFromRequest);
                        // Overwritten for each technician, so the response of the last technician
                        // updated is returned.
                        responseResult = CentralisedTechnicianHandler.getInstance().updateTechnician(individualTechnicianProperties, resourceBundle);
                    } else {
                        logger.log(Level.SEVERE, "Cannot find group mapping for technician : {0}", new Object[]{techProps.getTechnicianName()});
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating technicians under technician groups: ", e);
            // Any failure sets 9002 on the response held at that moment, which may be the one
            // returned by the overload.
            responseResult.put("STATUS_CODE", 9002);
        }
        return responseResult;
    }

    /**
     * Reads the shared role, delegation and description choices from params and applies them to
     * every group in TECHNICIAN_IDS.groupIds. Each group is saved and its technicians are added
     * into technicianProperties so the caller can update them.
     */
    public JSONObject updateTechnicianGroup(JSONObject params, ADSResourceBundle resourceBundle, TechnicianProperties technicianProperties) throws Exception {
        JSONObject responseResult = new JSONObject();

        // A missing SELECTED_ROLES array yields an empty role set.
        Set<Long> roleIds = JSONUtil.jsonArrayToSetLong(params.optJSONArray("SELECTED_ROLES", new JSONArray()));
        String description = params.optString("DESCRIPTION", "");

        Set<Long> delegationIds = new HashSet<>();
        // SELECTED_DELEGATIONS maps each delegation type to an array of ids, and all of them are
        // flattened into one set whatever the key. Example: {"OU":[1,2],"GROUP":[2,5]} gives
        // {1,2,5}.
        JSONObject delegation = params.optJSONObject("SELECTED_DELEGATIONS", new JSONObject());
        for (String key : delegation.keySet()) {
            delegationIds.addAll(JSONUtil.jsonArrayToSetLong(delegation.getJSONArray(key)));
        }

        // getJSONObject and getJSONArray throw when TECHNICIAN_IDS or groupIds is missing; the
        // exception leaves this method to the caller.
        JSONArray groupIds = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds");
        Map<Long, Map<String, String>> groupDetailsMap = CentralizedTechnicianGroupUtil.getGroupDetails(groupIds);

        for (Map.Entry<Long, Map<String, String>> entry : groupDetailsMap.entrySet()) {
            // Assumes each value that getGroupDetails returns is a HashMap; any other Map type
            // would fail this cast.
            HashMap<String, String> groupValues = (HashMap) entry.getValue();
            String groupType = groupValues.get("groupType");
            String domainName = groupValues.get("domainName");
            String groupGuid = groupValues.get("GROUP_GUID");
            // Groups in the application's own domain use product authentication; groups in any
            // other domain use directory authentication.
            String authType = (CommonUtil.getApplicationDomainName().equals(domainName)) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION";

            TechnicianGroupInterface technicianGroupInterface = TechnicianGroup.valueOf(groupType).getHandlerClass();
            // When the handler reports the group as configured, the loop stops with 2003; groups
            // already handled stay saved and later groups are not processed.
            if (technicianGroupInterface.isTechnicianGroupConfigured(groupType, ADSDomainHandler.getDomainId(domainName))) {
                responseResult.put("STATUS_CODE", 2003);
                break;
            }

            // Each selected group gets the same description, roles, delegation ids and product
            // delegations from the request.
            GroupTechnicianProperties groupTechnicianProperties = new GroupTechnicianProperties(groupGuid, groupType, domainName, authType);
            groupTechnicianProperties.setGroupDescription(description);
            groupTechnicianProperties.setProductGroupId(entry.getKey());
            groupTechnicianProperties.setDelegationDetails(delegationIds);
            groupTechnicianProperties.setRoles(roleIds);
            groupTechnicianProperties.setComponentDelegationDetails(params.getJSONArray("productDelegations"));

            CentralizedTechnicianGroupUtil.addOrUpdateTechnicianGroup(groupTechnicianProperties);
            // When null, a new object is assigned only to this parameter and the caller never sees
            // it; only the non-null path passes technicians back.
            if (technicianProperties == null) {
                technicianProperties = new TechnicianProperties(groupTechnicianProperties);
            } else {
                technicianProperties.addTechnicianDetails(groupTechnicianProperties);
            }
            responseResult.put("STATUS_CODE", 0);
        }
        return responseResult;
    }

    /**
     * Removes groups either from one other product or entirely, then brings the members up to
     * date. With PRODUCT_ID naming a product other than this one, only that product mapping goes,
     * and each member is updated or deleted as a technician. Otherwise the group rows are deleted,
     * members who keep other groups are recomputed, and members with none left are kept as
     * disabled standalone technicians. Errors are only logged, and the response built so far,
     * which may be empty, is returned.
     */
    public JSONObject deleteTechnicianGroup(JSONObject params, JSONArray techniciansToIgnore, ADSResourceBundle resourceBundle) {
        JSONObject responseResult = new JSONObject();
        boolean resetGroupTechnician = false;
        // The caller's credential is taken once here and set again before each updateTechnician
        // and enableDisableTechnicians call in the full-delete path, so those calls run with it.
        Credential credential = AuthUtil.getUserCredential();
        try {
            Long[] groupIds = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
            ArrayList<String> groupIdArray = (ArrayList<String>) Arrays.stream(groupIds).map(String::valueOf).collect(Collectors.toList());
            Criteria ignoreCriteria = null;
            // Users listed in techniciansToIgnore are left out by user id; an empty list adds no
            // filter and passes null.
            if (techniciansToIgnore.length() > 0) {
                ignoreCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), JSONUtil.toLongArray(techniciansToIgnore), QueryConstants.NOT_IN);
            }
            DataObject userDetailDataObject = CentralizedTechnicianGroupUtil.getGroupTechniciansDo(groupIdArray.stream().map(Long::parseLong).toArray(Long[]::new), ignoreCriteria);
            
            // A PRODUCT_ID equal to this product, or none at all, takes the full-delete branch
            // instead.
            if (groupIds != null && params.has("PRODUCT_ID") && !CommonUtil.getProductId().equals(params.getLong("PRODUCT_ID"))) {
                // Drops the selected groups' mapping to that one product and returns the product
                // criteria, reused below to check what mappings each member still has.
                Criteria prodCriteria = deleteTechnicianGroupMapping(params, groupIds, userDetailDataObject);
                Iterator iterator = userDetailDataObject.getRows("AaaLogin", (Criteria) null);
                JSONArray userIdsToDelete = new JSONArray();
                TechnicianProperties technicianProperties = new TechnicianProperties();
                while (iterator.hasNext()) {
                    // Any member row at all means the cached group technician list is reset at the
                    // end.
                    resetGroupTechnician = true;
                    Row row = (Row) iterator.next();
                    String username = (String) row.get("NAME");
                    String domainName = (String) row.get("DOMAINNAME");
                    Long userId = (Long) row.get("USER_ID");
                    // Looks for a remaining mapping between this user's groups and the product,
                    // now that the deleted mappings are gone.
                    Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
                    criteria = criteria.and(prodCriteria);
                    DataObject groupDetailsDataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(criteria);
                    // If another group still maps the user to this product, the technician is
                    // recomputed and updated; otherwise the user is queued for deletion.
                    if (groupDetailsDataObject.getRows("FwTechnicianGroupVsProducts").hasNext()) {
                        ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(username, domainName);
                        TechnicianProperties individualTechnician = getTechnicianProperties(username, domainName, userAssociatedGroups);
                        responseResult = CentralisedTechnicianHandler.getInstance().updateTechnician(individualTechnician, resourceBundle);
                    } else {
                        userIdsToDelete.put(String.valueOf(userId));
                        technicianProperties.addIndividualTechnician(userId, username, domainName);
                    }
                }
                // The caller's params object is changed in place: IS_GROUP_TECHNICIAN is set and
                // TECHNICIAN_IDS is replaced by the queued user ids as strings. put returns the
                // same object, so it is passed straight on.
                if (!userIdsToDelete.isEmpty()) {
                    params.put("IS_GROUP_TECHNICIAN", true);
                    responseResult = CentralisedTechnicianHandler.getInstance().deleteTechnicians(params.put("TECHNICIAN_IDS", userIdsToDelete), resourceBundle);
                }
            } else if (groupIds != null) {
                List<GroupTechnicianProperties> deletedTechnicianGroups = new ArrayList<>();
                Set<IndividualTechnicianProperties> techniciansToProcess = new HashSet<>();
                Set<Long> existingDelegationProducts = new HashSet<>();
                // Each group to be deleted is first captured as a GroupTechnicianProperties
                // snapshot of roles, delegation ids, component details and members, because its
                // rows are gone after the delete query below.
                Iterator iterator = userDetailDataObject.getRows("FwTechnicianGroupDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String groupId = String.valueOf(row.get("GROUP_ID"));
                    DataObject dataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                    JSONArray componentDetails = CentralizedTechnicianGroupUtil.getComponentDelegationRoles(dataObject);
                    for (int index = 0; index < componentDetails.length(); index++) {
                        // Gathers the product ids covered by all deleted groups. An entry with no
                        // PRODUCT_ID adds 0, because optLong defaults to 0.
                        existingDelegationProducts.add(componentDetails.optJSONObject(index, new JSONObject()).optLong("PRODUCT_ID"));
                    }
                    Set<Long> roles = new HashSet<>();
                    Set<Long> delegationDetails = new HashSet<>();
                    String groupGUID = String.valueOf(dataObject.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL)).get("GROUP_GUID"));
                    Iterator iterator1 = dataObject.getRows("FwTechnicianGroupVsADSRoles", new Criteria(Column.getColumn("FwTechnicianGroupVsADSRoles", "GROUP_ID"), groupId, QueryConstants.EQUAL));
                    while (iterator1.hasNext()) {
                        Row groupDetail = (Row) iterator1.next();
                        roles.add((Long) groupDetail.get("ROLE_ID"));
                    }
                    delegationDetails.addAll(CentralizedTechnicianGroupUtil.getTechnicianGroupDelegationImpl().getDelegationIds(dataObject, groupGUID));
                    // Type and domain are not needed for the snapshot; only the GUID, product
                    // group id and the collected details are filled in.
                    GroupTechnicianProperties groupTechnicianProperties = new GroupTechnicianProperties(groupGUID, null, null, "AD_AUTHENTICATION");
                    groupTechnicianProperties.setProductGroupId(Long.parseLong(groupId));
                    groupTechnicianProperties.setRoles(roles);
                    groupTechnicianProperties.setDelegationDetails(delegationDetails);
                    groupTechnicianProperties.setComponentDelegationDetails(componentDetails);
                    TechnicianProperties techProperties = CentralizedTechnicianGroupUtil.getTechnicianDetails(groupTechnicianProperties);
                    if (techProperties != null) {
                        groupTechnicianProperties.setTechnicianProperties(techProperties);
                        try {
                            // Deduplicates members across groups by user id. Set.add returns false
                            // for an id already seen, so the filter keeps only new ones. Example:
                            // members {10,11} and {11,12} give 10, 11, 12 once each. Entries whose
                            // id lookup fails are skipped.
                            Set<Long> existingUserIds = techniciansToProcess.stream()
                                    .map(tech -> {
                                        try {
                                            return tech.getUserID();
                                        } catch (DataAccessException e) {
                                            return null;
                                        }
                                    })
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toSet());

                            techProperties.getTechnicianDetails().stream()
                                    .filter(tech -> {
                                        try {
                                            Long userId = tech.getUserID();
                                            return userId != null && existingUserIds.add(userId);
                                        } catch (DataAccessException e) {
                                            return false; // Exclude entries with invalid userId
                                        }
                                    })
                                    .forEach(techniciansToProcess::add);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception at deleting group technician: ", e);
                        }
                    }
                    // Groups with no members are kept too; they simply never match a user below.
                    deletedTechnicianGroups.add(groupTechnicianProperties);
                }
                // Deletes the group rows only after every snapshot has been taken.
                DeleteQuery deleteQuery = new DeleteQueryImpl("FwTechnicianGroupDetails");
                Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, QueryConstants.IN);
                deleteQuery.setCriteria(criteria);
                CommonUtil.getPersistence().delete(deleteQuery);
                
                for (IndividualTechnicianProperties individualTechnician : techniciansToProcess) {
                    // Each technician gets its own copy, because the loop below removes ids that
                    // the user's remaining groups still cover.
                    Set<Long> copyOfExistingProducts = new HashSet<>(existingDelegationProducts);
                    resetGroupTechnician = true;
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(individualTechnician.getTechnicianName(), individualTechnician.getDomainName());
                    // The user still has other groups, so the view is rebuilt from them. Products
                    // in both views are marked UPDATE, and products only the deleted groups gave
                    // are added as DELETE. Example: deleted groups cover {3,5}, remaining groups
                    // give {5,8}, so 5 is UPDATE, 8 stays unmarked and 3 gets a DELETE entry.
                    if (userAssociatedGroups.size() > 0) {
                        TechnicianProperties technicianProperties = getTechnicianProperties(individualTechnician.getTechnicianName(), individualTechnician.getDomainName(), userAssociatedGroups);
                        JSONArray componentDetails = technicianProperties.getComponentDelegationDetails();
                        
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
                        // The user has no group left, so roles and delegations are rebuilt only
                        // from the snapshots of the deleted groups the user was in.
                        Set<Long> roles = new HashSet<>();
                        Set<Long> delegationDetails = new HashSet<>();
                        List<JSONArray> componentDetailsArray = new ArrayList<>();

                        for (GroupTechnicianProperties groupTechnicianProperties : deletedTechnicianGroups) {
                            TechnicianProperties technicianProperties = groupTechnicianProperties.getTechnicianProperties();

                            // Check if individualTechnician exists in the group
                            boolean isUserPresent = technicianProperties.getTechnicianDetails().stream()
                                    .anyMatch(tech -> {
                                        try {
                                            Long userId = tech.getUserID();
                                            Long targetUserId = individualTechnician.getUserID();
                                            return userId != null && userId.equals(targetUserId);
                                        } catch (DataAccessException e) {
                                            return false;
                                        }
                                    }); // Process delegation details only if the user exists in group
                            if (isUserPresent) {
                                // The first matching group always contributes roles and delegation
                                // ids; later groups add theirs only when this product allows
                                // several roles.
                                if (roles.isEmpty() || TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                                    roles.addAll(groupTechnicianProperties.getRoles());
                                    delegationDetails.addAll(groupTechnicianProperties.getDelegationDetails());
                                }

                                componentDetailsArray.add(groupTechnicianProperties.getComponentDelegationDetails());
                            }
                        }

                        // Merge component details by product id
                        JSONArray computedComponentDetails = new JSONArray();
                        // Groups every matching group's component entry by product id, so each
                        // product carries an array of role objects and an array of delegation
                        // objects.
                        JSONArray componentDetailsByProductId = mergeComponentDetailsByProductId(componentDetailsArray);

                        for (int index = 0; index < componentDetailsByProductId.length(); index++) {
                            JSONObject computedRoles = new JSONObject();
                            JSONObject computedDelegations = new JSONObject();
                            JSONObject computedComponentDetail = new JSONObject();
                            JSONObject productComponentDetail = componentDetailsByProductId.getJSONObject(index);

                            Long productId = productComponentDetail.getLong("PRODUCT_ID");
                            JSONArray productRoles = productComponentDetail.getJSONArray("roles");
                            JSONArray productDelegations = productComponentDetail.getJSONArray("delegations");

                            for (int index1 = 0; index1 < productRoles.length(); index1++) {
                                // The first role object is always taken, and further ones only for
                                // a multi-role product. Example: with roles [r1, r2] on a
                                // single-role product only r1 is kept, because computedRoles is no
                                // longer empty after r1.
                                if (computedRoles.isEmpty() || (TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION"))) {
                                    computedRoles = mergeRoles(computedRoles, productRoles.getJSONObject(index1));
                                }
                            }

                            for (int index2 = 0; index2 < productDelegations.length(); index2++) {
                                // Delegation objects follow the same first-or-multi-role rule as
                                // the roles above.
                                if (computedDelegations.isEmpty() || (TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION"))) {
                                    computedDelegations = mergeDelegations(computedDelegations, productDelegations.getJSONObject(index2));
                                }
                            }

                            computedComponentDetail.put("PRODUCT_ID", productId);
                            computedComponentDetail.put("roles", computedRoles);
                            computedComponentDetail.put("delegations", computedDelegations);

                            computedComponentDetails.put(computedComponentDetail);
                        }

                        // Create technician properties of the individual technician with combined details
                        TechnicianProperties technicianProperties = new TechnicianProperties(individualTechnician.getUserID(), individualTechnician.getTechnicianName(), individualTechnician.getDomainName());
                        technicianProperties.setRoles(roles);
                        technicianProperties.setDelegationDetails(delegationDetails);
                        technicianProperties.setComponentDelegationDetails(computedComponentDetails);
                        technicianProperties.setStatus(false);
                        technicianProperties.setAuthType("OTHER_AUTHENTICATION");

                        CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
                        
                        // The disable request is flagged as a group technician and covers only
                        // this technician's user ids.
                        JSONObject enableDisableParams = new JSONObject();
                        enableDisableParams.put("TECHNICIAN_IDS", new JSONArray(technicianProperties.getUserIds()));
                        enableDisableParams.put("IS_ENABLED", false);
                        enableDisableParams.put("IS_GROUP_TECHNICIAN", true);
                        AuthUtil.setUserCredential(credential);
                        CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, resourceBundle);
                    }
                }
            }

            // Resets the cached group technician list only when some member was processed, in
            // either branch.
            if (resetGroupTechnician) {
                CentralizedTechnicianGroupUtil.resetGroupTechnicianList();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception at deleting technician groups :", e);
        }
        return responseResult;
    }

    /**
     * Joins two delegation maps, each of the form type to array of objects with an id. For every
     * type in either input, entries are keyed by id; component entries come first in their order,
     * product entries with a new id are appended, and for a shared id only delegatedRoles are
     * combined. Example: component {"OU":[{"id":1,"delegatedRoles":[4]}]} and product
     * {"OU":[{"id":1,"delegatedRoles":[4,6]},{"id":2}]} give
     * {"OU":[{"id":1,"delegatedRoles":[4,6]},{"id":2}]}.
     */
    public static JSONObject mergeDelegations(JSONObject componentDelegations, JSONObject productDelegations) {
        JSONObject mergedDelegation = new JSONObject();
        Set<String> delegationTypes = new HashSet<>();
        delegationTypes.addAll(componentDelegations.keySet());
        delegationTypes.addAll(productDelegations.keySet());
        
        for (String delegationType : delegationTypes) {
            Map<String, JSONObject> mergedById = new LinkedHashMap<>();
            // Ids are compared by their string form, so a numeric 1 and the string "1" count as
            // the same entry.
            Function<JSONObject, String> getIdKey = obj -> obj.get("id").toString();

            // Process componentDelegations first
            if (componentDelegations.has(delegationType)) {
                JSONArray delegation = componentDelegations.getJSONArray(delegationType);
                for (int i = 0; i < delegation.length(); i++) {
                    JSONObject delegationObj = delegation.getJSONObject(i);
                    // Copied through its string form so that adding delegatedRoles later never
                    // changes the caller's objects.
                    mergedById.put(getIdKey.apply(delegationObj), new JSONObject(delegationObj.toString())); // deep copy
                }
            }
            // Process productDelegations next
            if (productDelegations.has(delegationType)) {
                JSONArray delegation = productDelegations.getJSONArray(delegationType);
                for (int i = 0; i < delegation.length(); i++) {
                    JSONObject delegationObj = delegation.getJSONObject(i);
                    String id = getIdKey.apply(delegationObj);
                    // For a shared id, fields other than delegatedRoles keep the component-side
                    // values; the product-side object contributes only its roles.
                    if (mergedById.containsKey(id)) {
                        // Merge delegatedRoles
                        JSONObject existing = mergedById.get(id);
                        boolean hasExistingRoles = existing.has("delegatedRoles");
                        boolean hasNewRoles = delegationObj.has("delegatedRoles");

                        if (hasExistingRoles || hasNewRoles) {
                            // LinkedHashSet drops duplicate role ids while keeping the order they
                            // were first seen, component roles first.
                            Set<Integer> roleSet = new LinkedHashSet<>();
                            if (hasExistingRoles) {
                                JSONArray roles = existing.getJSONArray("delegatedRoles");
                                for (int j = 0; j < roles.length(); j++) {
                                    roleSet.add(roles.getInt(j));
                                }
                            }
                            if (hasNewRoles) {
                                JSONArray roles = delegationObj.getJSONArray("delegatedRoles");
                                for (int j = 0; j < roles.length(); j++) {
                                    roleSet.add(roles.getInt(j));
                                }
                            }
                            existing.put("delegatedRoles", new JSONArray(roleSet));
                        }
                    } else {
                        mergedById.put(id, new JSONObject(delegationObj.toString())); // deep copy
                    }
                }
            }
            // Convert map back to JSONArray
            JSONArray mergedArray = new JSONArray();
            mergedById.values().forEach(mergedArray::put);
            mergedDelegation.put(delegationType, mergedArray);
        }
        return mergedDelegation;
    }

    /**
     * Copies componentRoles and adds only those productRoles keys it lacks, so on a shared key the
     * component value wins. Example: {"a":1} with {"a":2,"b":3} gives {"a":1,"b":3}. The added
     * values are the product's own objects, not copies.
     */
    public static JSONObject mergeRoles(JSONObject componentRoles, JSONObject productRoles) {
        JSONObject mergedRoles = new JSONObject(componentRoles.toString());
        Iterator<String> keys = productRoles.keys();
        while(keys.hasNext()){
            String key = keys.next();
            if (!(mergedRoles.has(key))) {
                mergedRoles.put(key, productRoles.get(key));
            }
        }
        return mergedRoles;
    }

    /**
     * Flattens all component arrays and groups their entries by product id; each product gets
     * arrays of role objects and delegation objects. The first roles or delegations object for a
     * product is always kept, and further ones only for multi-role products. Result order follows
     * HashMap iteration and is not defined.
     */
    public static JSONArray mergeComponentDetailsByProductId(List<JSONArray> componentDetailsArray) {
        Map<Integer, JSONObject> productBasedDelegations = new HashMap<>();
        componentDetailsArray.stream()
                .flatMap(array -> array.toList().stream())
                .map(obj -> new JSONObject((Map<?, ?>) obj))
                .forEach(json -> {
                    long productId = json.getLong("PRODUCT_ID");
                    // The map key is the product id cast to int, and that int is what the new
                    // entry stores as PRODUCT_ID.
                    JSONObject componentDetails = productBasedDelegations.computeIfAbsent((int) productId, pid -> {
                        JSONObject newObj = new JSONObject();
                        newObj.put("PRODUCT_ID", pid);
                        newObj.put("PRODUCT_NAME", CommonUtil.getProductName((long) pid));
                        newObj.put("roles", new JSONArray());
                        newObj.put("delegations", new JSONArray());
                        return newObj;
                    });

                    try {
                        boolean isMultiRole = TechnicianUtil.getProductDelegationDetails(productId).getBoolean("IS_MULTI_ROLE_SELECTION");

                        if (json.has("roles") && (componentDetails.getJSONArray("roles").isEmpty() || isMultiRole)) {
                            componentDetails.getJSONArray("roles").put(json.get("roles"));
                        }
                        if (json.has("delegations") && (componentDetails.getJSONArray("delegations").isEmpty() || isMultiRole)) {
                            componentDetails.getJSONArray("delegations").put(json.get("delegations"));
                        }
                    } catch (DataAccessException e) {
                        // The lambda cannot throw the checked DataAccessException, so it is
                        // wrapped and leaves the stream as an unchecked exception to the caller.
                        throw new RuntimeException(e);
                    }
                });
        return new JSONArray(productBasedDelegations.values());
    }
    
    /**
     * Removes, from the loaded data object, the product-mapping rows of the given groups for the
     * product in params, and persists the change by updating the whole object. It returns only the
     * product criterion so the caller can check which mappings of that product remain.
     */
    private static Criteria deleteTechnicianGroupMapping(JSONObject params, Long[] groupIds, DataObject userDetailDataObject) throws DataAccessException {
        Criteria prodCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), params.getLong("PRODUCT_ID"), QueryConstants.EQUAL);
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, QueryConstants.IN);
        criteria = criteria.and(prodCriteria);
        userDetailDataObject.deleteRows("FwTechnicianGroupVsProducts", criteria);
        CommonUtil.getPersistence().update(userDetailDataObject);
        return prodCriteria;
    }

    /**
     * Builds one technician's roles, delegation ids and component delegations from the groups
     * given. Once roles are non-empty, further groups are skipped unless this product allows
     * several roles, so earlier groups without roles still add delegations. Example: single-role
     * groups G1 (no roles), G2 roles {3} and G3 roles {4} give roles {3}, and G3 is skipped.
     * Component details come from the whole data object, not group by group.
     */
    public static TechnicianProperties getTechnicianProperties(String userName, String domainName, ArrayList<Properties> userAssociatedGroups, DataObject dataObject) throws Exception {
        HashMap<String, HashMap> roleDelegationDetails = CentralizedTechnicianGroupUtil.getParentDelegationDetails(userAssociatedGroups, dataObject);
        ArrayList<String> groupGUIDs = userAssociatedGroups.stream().map(group -> (String) group.get("OBJECT_GUID")).collect(Collectors.toCollection(ArrayList::new));
        JSONArray componentDetails = CentralizedTechnicianGroupUtil.getComponentDelegationRoles(dataObject);
        Set<Long> roles = new HashSet<>();
        Set<Long> delegation = new HashSet<>();
        for (Properties technicianGroup : userAssociatedGroups) {
            if (!roles.isEmpty() && !TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                continue;
            }
            String objectGuid = technicianGroup.getProperty("OBJECT_GUID");
            Optional.ofNullable(roleDelegationDetails.get(objectGuid))
                .ifPresent(details -> {
                    Optional.ofNullable(details.get("ROLES"))
                        .filter(Set.class::isInstance)
                        .map(set -> (Set<Long>) set)
                        .ifPresent(roles::addAll);
                    Optional.ofNullable(details.get("DELEGATION"))
                        .filter(Set.class::isInstance)
                        .map(set -> (Set<Long>) set)
                        .ifPresent(delegation::addAll);
                });
        }
        TechnicianProperties newTechnician = new TechnicianProperties(userName, domainName, roles, delegation, componentDetails);
        // The group list is attached only when the user has groups; the flag copied below follows
        // from it.
        if (userAssociatedGroups.size() > 0) {
            newTechnician.setGroupTechnicianId(userAssociatedGroups);
        }
        // Copies the group-technician flag onto each individual entry.
        for (IndividualTechnicianProperties tech : newTechnician.getTechnicianDetails()) {
            tech.setGroupTechnician(newTechnician.isGroupTechnician());
        }
        return newTechnician;
    }

    /**
     * Loads the complete data for the given groups by GUID and computes the properties from it.
     */
    public static TechnicianProperties getTechnicianProperties(String userName, String domainName, ArrayList<Properties> userAssociatedGroups) throws Exception {
        ArrayList<String> groupGUIDs = userAssociatedGroups.stream().map(group -> (String) group.get("OBJECT_GUID")).collect(Collectors.toCollection(ArrayList::new));
        DataObject dataObject = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), groupGUIDs.toArray(), QueryConstants.IN));
        return getTechnicianProperties(userName, domainName, userAssociatedGroups, dataObject);
    }

    /**
     * Sets the enabled state of the given groups, either for this product, for one other product
     * or everywhere, and then rebuilds each member in the background. 9004 is returned when
     * isLoggedInGroup reports true for the ids. On success the returned object carries no
     * STATUS_CODE, and the member updates are still running after it returns.
     */
    public JSONObject enableDisableTechnicians(JSONObject params, ADSResourceBundle resourceBundle) {
        JSONObject response = new JSONObject();
        try {
            Long[] groupIds = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
            if (CentralizedTechnicianGroupUtil.isLoggedInGroup(groupIds)) {
                response.put("STATUS_CODE", 9004);
                return response;
            }
            List<TechnicianProperties> techniciansToProcess = new ArrayList<>();

            // Members' properties are captured before the status change, so the task below can
            // compare products before and after.
            DataObject userDetailDataObject = CentralizedTechnicianGroupUtil.getGroupTechniciansDo(groupIds, null);
            if (userDetailDataObject != null) {
                Iterator userIterator = userDetailDataObject.getRows("AaaLogin");
                while (userIterator.hasNext()) {
                    Row userRow = (Row) userIterator.next();
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups((String) userRow.get("NAME"), (String) userRow.get("DOMAINNAME"));
                    TechnicianProperties technicianProperties = getTechnicianProperties((String) userRow.get("NAME"), (String) userRow.get("DOMAINNAME"), userAssociatedGroups);
                    techniciansToProcess.add(technicianProperties);
                }
            }

            if (params.has("PRODUCT_ID")) {
                UpdateQuery updateQuery = null;
                Criteria criteria = null;
                // With PRODUCT_ID equal to this product, only the group-level status changes; for
                // another product, only that product's mapping status changes.
                if (CommonUtil.getProductId() == params.getLong("PRODUCT_ID")) {
                    updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                    updateQuery.setUpdateColumn("GROUP_STATUS", params.getBoolean("IS_ENABLED"));
                    criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, QueryConstants.IN);
                } else {
                    updateQuery = new UpdateQueryImpl("FwTechnicianGroupVsProducts");
                    updateQuery.setUpdateColumn("STATUS", params.getBoolean("IS_ENABLED"));
                    criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "GROUP_ID"), groupIds, QueryConstants.IN);
                    criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), params.getLong("PRODUCT_ID"), QueryConstants.EQUAL));
                }
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
            } else {
                // Without PRODUCT_ID, the group status and every product mapping of the groups are
                // set to the same value, the latter through a join on GROUP_ID.
                UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                updateQuery.setUpdateColumn("GROUP_STATUS", params.getBoolean("IS_ENABLED"));
                UpdateQuery updateQuery1 = new UpdateQueryImpl("FwTechnicianGroupVsProducts");
                updateQuery1.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
                updateQuery1.setUpdateColumn("STATUS", params.getBoolean("IS_ENABLED"));
                Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIds, QueryConstants.IN);
                updateQuery.setCriteria(criteria);
                updateQuery1.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
                CommonUtil.getPersistence().update(updateQuery1);
            }
            // The credential, bundle and flag are captured into finals for the task, which runs on
            // another thread and sets the credential there before doing any work.
            Credential credential = AuthUtil.getUserCredential();
            ADSResourceBundle adsResourceBundle = resourceBundle;
            boolean isEnabled = params.getBoolean("IS_ENABLED");
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    AuthUtil.setUserCredential(credential);
                    try {
                        for (TechnicianProperties oldTechnicianProperties : techniciansToProcess) {
                            // Each snapshot was built for a single user, so its first individual
                            // entry is that user.
                            IndividualTechnicianProperties oldIndividualTechnician = oldTechnicianProperties.getTechnicianDetails().iterator().next();
                            ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(oldIndividualTechnician.getTechnicianName(), oldIndividualTechnician.getDomainName());
                            TechnicianProperties technicianProperties = getTechnicianProperties(oldIndividualTechnician.getTechnicianName(), oldIndividualTechnician.getDomainName(), userAssociatedGroups);
                            JSONArray componentDetails = oldTechnicianProperties.getComponentDelegationDetails();
                            Set<Long> componentsToAct = new HashSet<>();
                            for (int i = 0; i < componentDetails.length(); i++) {
                                JSONObject componentObj = componentDetails.getJSONObject(i);
                                componentsToAct.add(componentObj.optLong("PRODUCT_ID"));
                            }
                            // The member is recomputed after the status change, and every product
                            // in the new view is sent as an UPDATE. The id set ends up as the
                            // union of products before and after. Example: before {2,5}, after
                            // {5,9} gives {2,5,9}.
                            componentDetails = technicianProperties.getComponentDelegationDetails();
                            for (int i = 0; i < componentDetails.length(); i++) {
                                JSONObject componentObj = componentDetails.getJSONObject(i);
                                componentObj.put("OPERATION", "UPDATE");
                                if (!componentsToAct.contains(componentObj.optLong("PRODUCT_ID")) && !componentsToAct.remove(componentObj.optLong("PRODUCT_ID"))) {
                                    componentsToAct.add(componentObj.optLong("PRODUCT_ID"));
                                }
                            }
                            technicianProperties.setComponentDelegationDetails(componentDetails);
                            JSONObject responseResult = CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);

                            JSONObject enableDisableParams = new JSONObject();
                            enableDisableParams.put("TECHNICIAN_IDS", new JSONArray(technicianProperties.getUserIds()));
                            enableDisableParams.put("IS_ENABLED", isEnabled);
                            // Each product in that union gets an enable or disable call for this
                            // user, so products the user gained or lost are switched as well.
                            for (Long componentToAct : componentsToAct) {
                                enableDisableParams.put("PRODUCT_ID", componentToAct);
                                enableDisableParams.put("IS_GROUP_TECHNICIAN", true);
                                responseResult = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, adsResourceBundle);
                            }
                            // The parent product is switched too when enabling a user who has
                            // roles, or when disabling a user whose recomputed roles are empty.
                            if ((isEnabled && !technicianProperties.getRoles().isEmpty()) || (!isEnabled && technicianProperties.getRoles().isEmpty())) {
                                enableDisableParams.put("PRODUCT_ID", CommonUtil.getProductId());
                                enableDisableParams.put("IS_GROUP_TECHNICIAN", true);
                                CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, adsResourceBundle);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception at enabling/disabling technicians in technician groups :", e);
                    }
                }
            };
            // runAsync with no executor runs the task on the common ForkJoinPool.
            CompletableFuture.runAsync(task);
        } catch (Exception e) {
            // Errors before the task starts set STATUS_CODE to 9002.
            e.printStackTrace();
            response.put("STATUS_CODE", 9002);
        }
        return response;
    }

    /**
     * Builds the edit-form data for one group, or for the groups of one user: parent roles, parent
     * delegation, domains, and for each other supported product its roles, delegations and what
     * the group has selected. STATUS_CODE is set to 0 at the start and becomes 9002 on any
     * failure. RESPONSE_KEY_PAIR is attached only when every step succeeds.
     */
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
            JSONObject productDetails = TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId());
            Long allDelegationRoleId = null;
            JSONArray rolesList = new JSONArray();
            // With ADS roles enabled, the role list goes under the parent delegation as roles;
            // otherwise AaaRole entries go at the top level as roles.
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
                    // When the looked-up text still contains the key prefix, the raw role name is
                    // shown instead.
                    roleJSON.put("CLIENT_VALUE", i18role.contains("ads.delegation.") ? role : i18role);
                    // The role named by the product's ADMIN_ROLE_FOR_ALL_DELEGATION is flagged and
                    // its id kept; the product loop below overwrites this id with a component role
                    // when it finds one.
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
                    roleJSON.put("CLIENT_VALUE", i18role.contains("ads.delegation.") ? role : i18role);
                    if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(role)) {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = (Long) row.get("ROLE_ID");
                    }
                }
            }
            TechnicianGroupDelegationInterface technicianGroupDelegationInterface = CentralizedTechnicianGroupUtil.getTechnicianGroupDelegationImpl();
            Long[] groupId = null;
            boolean isLoggedInUserOrGroup = false;
            // With group ids, only the first group is used and IS_CURRENT_USER tells whether the
            // caller belongs to it; otherwise the first user id supplies its groups and the flag
            // tells whether it is the caller.
            if (params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds").length() > 0) {
                groupId = new Long[]{params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds").getLong(0)};
                isLoggedInUserOrGroup = Arrays.asList(CentralizedTechnicianGroupUtil.getTechnicianGroupIds(UserHandler.getUserId())).contains(groupId[0]);
            } else {
                groupId = CentralizedTechnicianGroupUtil.getTechnicianGroupIds(params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0));
                isLoggedInUserOrGroup = UserHandler.getUserId() == params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0);
            }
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
            // Loads products other than this one that have the centralised technician management
            // feature, joined to their details, component roles, limited role mappings, group
            // delegations and delegation types.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSComponentRolesVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSFeatures", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSComponentRolesVsProducts", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "FwTechnicianGroupVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsDelegation", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductVsLimitedRoleMappings", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("FwTechnicianGroupVsDelegation", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
            Criteria productcriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), com.calvodex.ads.fw.util.CommonUtil.getProductId(), QueryConstants.NOT_EQUAL);
            Criteria featurecriteria = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", QueryConstants.EQUAL);
            selectQuery.setCriteria(DBUtil.andCriteria(productcriteria, featurecriteria));
            selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
            dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
            isEditRequest = true;
            // Complete data for the chosen groups, used below for selected roles, description,
            // name, domain and per-product selections.
            DataObject groupCompleteDo = CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, QueryConstants.IN));
            if (com.calvodex.ads.fw.common.util.CommonUtil.getProductParamBooleanValue(com.calvodex.ads.fw.util.CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
                Iterator roleIterator = groupCompleteDo.getRows("FwTechnicianGroupVsADSRoles");
                JSONArray adsRoles = new JSONArray();
                while (roleIterator.hasNext()) {
                    Row row = (Row) roleIterator.next();
                    adsRoles.put(row.get("ROLE_ID").toString());
                }
                parentDelegation.put("SELECTED_ROLES", adsRoles);
            } else {
                // Without ADS roles, only the first role mapping row is reported as selected.
                Row roles = groupCompleteDo.getFirstRow("FwTechnicianGroupVsRoles");
                parentDelegation.put("SELECTED_ROLES", new JSONArray().put(roles.get("ROLE_ID").toString()));
            }
            if (params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").length() > 0) {
                Long userId = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0);
                Criteria userDescCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
                DataObject descDataObject = CommonUtil.getPersistence().get("AaaUser", userDescCriteria);
                // The stored description is passed through the bundle, and either placeholder text
                // is shown as empty.
                String description = resourceBundle.getString(descDataObject.getRow("AaaUser").get("DESCRIPTION").toString());
                if (description.equals("No Description") || description.equals("ads.centralized_technician.user.no_description")) {
                    description = "";
                }
                responseKeyPair.put("DESCRIPTION", description);
            } else {
                responseKeyPair.put("DESCRIPTION", groupCompleteDo.getRow("FwTechnicianGroupDetails").get("GROUP_DESCRIPTION"));
            }
            responseKeyPair.put("AUTH_TYPE", "AD_AUTHENTICATION");
            // Username and domain come from the group row in the complete data, even when the
            // request named a user.
            responseKeyPair.put("USERNAME", groupCompleteDo.getRow("FwTechnicianGroupDetails").get("GROUP_NAME"));
            responseKeyPair.put("DOMAIN_NAME", ADSDomainHandler.getDomainName((Long) groupCompleteDo.getRow("FwTechnicianGroupDetails").get("DOMAIN_ID")));
            iterator = dataObject.getRows("ADSProducts");
            while (iterator.hasNext()) {
                Row productRow = (Row) iterator.next();
                Long productId = (Long) productRow.get("PRODUCT_ID");
                String productName = (String) productRow.get("DISPLAY_NAME");
                productDetails = TechnicianUtil.getProductDelegationDetails(productId);

                Criteria productIdcriteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                // Products with no details row or not supported are left out.
                if (!dataObject.getRows("ADSProductDetails", productIdcriteria).hasNext() || !TechnicianUtil.isProductSupported(productId)) {
                    continue;
                }
                JSONArray rolesArray = new JSONArray();
                JSONArray selecteddelegationArray = new JSONArray();
                productDetails.put("PRODUCT_NAME", productName);
                String ctmFeature = TechnicianUtil.getCTMFeatureType(productId);

                List<String> limitedRoleNames = new ArrayList<>();
                List<String> roleIdList = new ArrayList<>();
                if (ctmFeature == null) {
                    continue;
                } else if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                    Criteria limitedMappingCriteria = new Criteria(Column.getColumn("ADSProductVsLimitedRoleMappings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                    Iterator limitedRoleMappingIterator = dataObject.getRows("ADSProductVsLimitedRoleMappings", limitedMappingCriteria);
                    while (limitedRoleMappingIterator.hasNext()) {
                        Row row = (Row) limitedRoleMappingIterator.next();
                        limitedRoleNames.add(row.get("LIMITED_ROLE_NAME").toString());
                    }
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                Iterator iterator1 = dataObject.getRows("ADSComponentRoles", criteria);
                productDetails.put("roles", rolesArray);
                // This flag is true exactly when the product has the limited feature.
                productDetails.put("IS_LOG360_LICENSE", ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED"));
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    JSONObject roleJSON = new JSONObject();
                    String rolename = (String) rolesrow.get("COMPONENT_ROLE_NAME");
                    if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED") && !limitedRoleNames.contains(rolename)) {
                        continue;
                    }
                    String clientValue = resourceBundle.getString("ads.delegation." + rolename);
                    Long roleId = (Long) rolesrow.get("COMPONENT_ROLE_ID");
                    roleJSON.put("ID", roleId.toString());
                    roleIdList.add(roleId.toString());
                    roleJSON.put("SERVER_VALUE", rolename);
                    roleJSON.put("CLIENT_VALUE", clientValue.contains("ads.delegation.") ? rolename : clientValue);
                    if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(rolename)) {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = roleId;
                    }
                    rolesArray.put(roleJSON);
                }
                // A product with no offerable roles is left out entirely.
                if (rolesArray.isEmpty()) {
                    continue;
                }
                // Added to the list now; the puts below change the same object, so they still show
                // in the response.
                productDelegations.put(productDetails);
                boolean isDelegationEmpty = true;
                JSONArray delegationIdArray = new JSONArray();
                JSONArray delegationArray = TechnicianUtil.getProductDelegationParameters(productId);
                JSONArray roleToMultiDelegArray = new JSONArray();
                for (Object obj : delegationArray) {
                    JSONObject delegationDetail = (JSONObject) obj;
                    // A single delegation type with no values gets a not-configured message naming
                    // that type.
                    if (delegationDetail.getJSONArray("value").isEmpty() && delegationArray.length() == 1) {
                        productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), delegationDetail.getString("key")));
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
                // Several types that are all empty get one not-configured message for delegations
                // in general.
                if (delegationArray.length() > 1 && isDelegationEmpty) {
                    productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), "Delegations"));
                }
                // For this delegation type with several non-empty types, the types collapse into
                // one entry with an empty key, and each value carries its own key.
                if (delegationArray.length() > 1 && !isDelegationEmpty && productDetails.optString("DELEGATION_TYPE").equals("ROLE_TO_MULTI_TYPE_DELEGATION")) {
                    delegationArray = new JSONArray();
                    JSONObject delegationTypeJSON = new JSONObject();
                    delegationArray.put(delegationTypeJSON);
                    delegationTypeJSON.put("key", "");
                    delegationTypeJSON.put("value", roleToMultiDelegArray);
                    productDetails.put("delegations", delegationArray);
                }
                // Always true at this point, because it is set just before the group data is
                // loaded.
                if (isEditRequest) {
                    Criteria productCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                    Row technicianVsProductRow = groupCompleteDo.getRow("FwTechnicianGroupVsProducts", productCriteria);
                    if (technicianVsProductRow != null) {
                        // Marked disabled when the group's mapping to this product has any status
                        // other than TRUE.
                        productDetails.put("IS_DISABLED", !technicianVsProductRow.get("STATUS").equals(Boolean.TRUE));
                    }
                    Iterator rolesIterator = groupCompleteDo.getRows("ADSComponentRoles", new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
                    JSONArray selectedroleArray = new JSONArray();
                    boolean isallDelegationRoleSelected = false;
                    while (rolesIterator.hasNext()) {
                        Row row = (Row) rolesIterator.next();
                        Long roleId = (Long) row.get("COMPONENT_ROLE_ID");
                        selectedroleArray.put(roleId.toString());
                        if (roleId.equals(allDelegationRoleId)) {
                            isallDelegationRoleSelected = true;
                        }
                    }
                    // Collects the group's delegations for this product. A delegation with no
                    // product row is skipped and flagged; the roles of repeated delegation rows
                    // are joined in the map.
                    Iterator delegationIterator = groupCompleteDo.getRows("FwTechnicianGroupVsDelegation", new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
                    boolean skipDelegationAndRole = false;
                    HashMap<String,Set<String>> delegationRoleMap = new HashMap<>();
                    while (delegationIterator.hasNext()) {
                        Row row = (Row) delegationIterator.next();
                        Long delegationId = (Long) row.get("DELEGATION_ID");
                        if (groupCompleteDo.getRow("ADSTechnicianDelegationVsProducts", new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "DELEGATION_ID"), delegationId, QueryConstants.EQUAL)) == null) {
                            skipDelegationAndRole = true;
                            continue;
                        }
                        selecteddelegationArray.put(delegationId.toString());
                        Iterator delegationsVsRolesIterator = groupCompleteDo.getRows("FwTechnicianGroupVsComponentRoles", new Criteria(Column.getColumn("FwTechnicianGroupDelegationVsRole", "TECHNICIANGROUP_VS_DELEGATION"), row.get("TECHNICIANGROUP_VS_DELEGATION"), QueryConstants.EQUAL));
                        Set<String> roleSet = new HashSet<>();
                        if(delegationRoleMap.containsKey(delegationId.toString())){
                            roleSet = delegationRoleMap.get(delegationId.toString());
                        }
                        while (delegationsVsRolesIterator.hasNext()) {
                            Row mappingrow = (Row) delegationsVsRolesIterator.next();
                            roleSet.add(mappingrow.get("COMPONENT_ROLE_ID").toString());
                        }
                        delegationRoleMap.put(delegationId.toString(), roleSet);
                    }
                    JSONArray selecteddelegationtoRoleMapping = new JSONArray();
                    for (String delegationId : delegationRoleMap.keySet()) {
                        JSONObject delegationmapping = new JSONObject();
                        delegationmapping.put("id",delegationId);
                        delegationmapping.put("roles",new JSONArray(delegationRoleMap.get(delegationId)));
                        selecteddelegationtoRoleMapping.put(delegationmapping);
                    }

                    // If any selected role is not among those offered, for example one excluded by
                    // the limited list, the selection is cleared and ROLES_NOT_AVAILABLE is set.
                    for (int index = 0; index < selectedroleArray.length(); index++) {
                        if(!roleIdList.contains(selectedroleArray.getString(index))) {
                            selectedroleArray = new JSONArray();
                            productDetails.put("ROLES_NOT_AVAILABLE", true);
                            break;
                        }
                    }

                    // For ROLE_TO_DELEGATION with roles chosen but no explicit mapping, every
                    // offered delegation is mapped to all selected roles. Example: roles ["4","6"]
                    // and delegations ["11","12"] give
                    // [{"id":"11","roles":["4","6"]},{"id":"12","roles":["4","6"]}].
                    if(selectedroleArray.length() > 0 && selecteddelegationtoRoleMapping.length() == 0 && productDetails.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION")) {
                        for (Object delegationId : delegationIdArray) {
                            JSONObject delegationmapping = new JSONObject();
                            delegationmapping.put("id",delegationId.toString());
                            delegationmapping.put("roles",selectedroleArray);
                            selecteddelegationtoRoleMapping.put(delegationmapping);
                        }
                    }

                    // With roles selected, every offered delegation counts as selected, unless
                    // delegations were skipped and none remained.
                    if (selectedroleArray.length() > 0 && !(skipDelegationAndRole && selecteddelegationArray.length() == 0)) {
                        productDetails.put("SELECTED_ROLES", selectedroleArray);
                        productDetails.put("SELECTED_DELEGATIONS", delegationIdArray);
                    }

                    // An explicit delegation selection replaces that default, except when the
                    // all-delegation role is selected, which keeps all offered ids.
                    if (selecteddelegationArray.length() > 0 && !isallDelegationRoleSelected) {
                        productDetails.put("SELECTED_DELEGATIONS", selecteddelegationArray);
                    }

                    if (selecteddelegationtoRoleMapping.length() > 0) {
                        productDetails.put("SELECTED_DELEGATION_VS_ROLES", selecteddelegationtoRoleMapping);
                    }

                }
            }
            // True when no product was offered even though the query returned product detail rows.
            responseKeyPair.put("IS_NO_PRODUCT_SUPPORTED", productDelegations.length() == 0 && dataObject.containsTable("ADSProductDetails"));
            handlerResponse.put("RESPONSE_KEY_PAIR", responseKeyPair);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting technician details", e);
            handlerResponse.put("STATUS_CODE", 9002);
        }
        return handlerResponse;
    }

    /**
     * Creates a technician for a user from the groups the user belongs to, with the same
     * first-or-multi-role rule as getTechnicianProperties. The user id is left null for
     * addTechnician, the default bundle is used, and the cached group technician list is reset
     * afterwards.
     */
    public void autoCreateTechnician(String userName, String domainName, ArrayList<Properties> userAssociatedGroups) throws Exception {
        HashMap<String, HashMap> roledelegationDetails = CentralizedTechnicianGroupUtil.getParentDelegationDetails(userAssociatedGroups);
        ArrayList<String> groupGUIDs = userAssociatedGroups.stream().map(group -> (String) group.get("OBJECT_GUID")).collect(Collectors.toCollection(ArrayList::new));
        // Component delegations are read from the complete data of all the user's groups together,
        // looked up by GUID.
        JSONArray componentDetails = CentralizedTechnicianGroupUtil.getComponentDelegationRoles(CentralizedTechnicianGroupUtil.getTechnicianGroupCompleteDo(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), groupGUIDs.toArray(), QueryConstants.IN)));
        Set<Long> roles = new HashSet<>();
        Set<Long> delegation = new HashSet<>();
        for (Properties technicianGroup : userAssociatedGroups) {
            // Once roles are found, further groups add nothing unless this product allows several
            // roles.
            if (!roles.isEmpty() && !TechnicianUtil.getProductDelegationDetails(CommonUtil.getProductId()).getBoolean("IS_MULTI_ROLE_SELECTION")) {
                continue;
            }
            Object objectGuid = technicianGroup.getProperty("OBJECT_GUID");
            Optional.ofNullable(roledelegationDetails.get(objectGuid))
                .ifPresent(details -> {
                    Optional.ofNullable(details.get("ROLES"))
                        .filter(Set.class::isInstance)
                        .map(set -> (Set<Long>) set)
                        .ifPresent(roles::addAll);
                    Optional.ofNullable(details.get("DELEGATION"))
                        .filter(Set.class::isInstance)
                        .map(set -> (Set<Long>) set)
                        .ifPresent(delegation::addAll);
                });
        }
        TechnicianProperties newTechnician = new TechnicianProperties();
        // Added with a null user id and the flag set to true.
        newTechnician.addIndividualTechnician(null, userName, domainName, true);
        newTechnician.setRoles(roles);
        newTechnician.setDelegationDetails(delegation);
        newTechnician.setComponentDelegationDetails(componentDetails);
        newTechnician.setGroupTechnicianId(userAssociatedGroups);
        CentralisedTechnicianHandler.getInstance().addTechnician(newTechnician, I18N.getInstance().getBundle());
        CentralizedTechnicianGroupUtil.resetGroupTechnicianList();
    }

}
