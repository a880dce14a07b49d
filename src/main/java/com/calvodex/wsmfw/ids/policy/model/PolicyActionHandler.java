/*
 * Contract for running an action on a policy, with JSON in and JSON out.
 */
package com.calvodex.wsmfw.ids.policy.model;

import org.json.JSONObject;

public interface PolicyActionHandler {
    JSONObject execute(Policy policy, JSONObject policyData) throws Exception;
}
