package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.Set;

import org.json.JSONObject;

/**
 * The product's part in technician groups (TECHNICIAN_GROUP_DELEGATION_IMPL implementation): it
 * adds the product's delegation tables and columns to the query that reads technician groups,
 * gives the delegations of the given groups, and keeps the product's delegation rows of a group
 * in the data object that adds or updates the group.
 */
public interface TechnicianGroupDelegationInterface {

    /**
     * Must add every table and column that getDelegationIds later reads from the group's rows.
     */
    void selectQueryGroupDetails(SelectQuery selectQuery) throws Exception;

    /**
     * Returns the delegations of all the given group ids in one JSON object.
     */
    JSONObject getDelegationDetails(Long[] groupIds) throws Exception;

    /**
     * Puts the product's delegation rows of the group (the given delegation ids) into the data
     * object that adds or updates the group.
     * @param groupId GROUP_ID of the group (a generated value holder for a new group)
     */
    void updateDelegationDetails(DataObject dataObject, Object groupId, Set<Long> delegationIds) throws Exception;

    /** Last changes to the group's data object before it is added or updated. */
    void preProcess(DataObject dataObject, GroupTechnicianProperties groupTechnicianProperties, Boolean isNewGroup) throws Exception;

    /** Called after a new group was added. */
    void postProcess() throws Exception;

    /**
     * @param dataObject the group's rows, as read with the query built by selectQueryGroupDetails
     * @return the product's delegation ids of the group
     */
    Set<Long> getDelegationIds(DataObject dataObject, String groupGUID) throws Exception;
}
