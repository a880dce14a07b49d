package com.calvodex.ads.fw.common.adapter;

import com.adventnet.ds.query.Criteria;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's password policies (PPE_IMPL_CLASS implementation): the policy templates and the
 * default one, checking a new password against a policy, making a password that meets it, the
 * templates and actions the current technician is delegated, and the product's current locale
 * id.
 */
public interface PasswordPolicyAdapter {

    String generateRandomPassword(Long policyId, String displayName) throws Exception;

    /**
     * The caller passes the policy properties as a JSON object.
     */
    String generateRandomPassword(Long policyId, String displayName, JSONObject passwordPolicyProps) throws Exception;

    JSONArray getPasswordPolicyTemplateList() throws Exception;

    boolean satisfiesPasswordPolicy(Long policyId, String newPassword, String displayName) throws Exception;

    long getDefaultPolicyId() throws Exception;

    /**
     * Returned as query criteria rather than a list of ids, so callers can add it to their own
     * query.
     */
    Criteria getDelegatedPolicyTemplateIds() throws Exception;

    JSONObject getAllowedActions() throws Exception;

    long getProductCurrentLocale() throws Exception;
}
