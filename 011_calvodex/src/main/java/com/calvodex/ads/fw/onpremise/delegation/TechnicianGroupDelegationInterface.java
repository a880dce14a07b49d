package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.SelectQuery;

import org.json.JSONObject;

/**
 * The product's part in technician groups (TECHNICIAN_GROUP_DELEGATION_IMPL implementation): it
 * adds the product's delegation tables and columns to the query that reads technician groups,
 * and gives the delegations of the given groups.
 */
public interface TechnicianGroupDelegationInterface {

    void selectQueryGroupDetails(SelectQuery selectQuery) throws Exception;

    JSONObject getDelegationDetails(Long[] groupIds) throws Exception;
}
