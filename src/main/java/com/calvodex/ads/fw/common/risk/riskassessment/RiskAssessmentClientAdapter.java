/*
 * Declares, as protected abstract methods only, the client-side operations a subclass must supply.
 * These cover listing profiles and their scan statuses, querying accounts, categories, rules,
 * resources, assets, remediation and config data, and creating or managing scan profiles. The
 * class holds no state and no logic, so all behaviour comes from the subclass.
 */
package com.calvodex.ads.fw.common.risk.riskassessment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RiskAssessmentClientAdapter {
    protected abstract JSONArray getConfiguredProfiles();
    protected abstract JSONArray getScanningProfileStatuses();
    protected abstract JSONArray getConfiguredAccounts(String accountId, String product);
    protected abstract JSONArray getCategories(String accountId, String product, String ruleType);
    protected abstract JSONArray getRuleInfo(String accountId, String product, String ruleType, String ruleId, String customerId);
    protected abstract JSONObject getResource(String accountId, String category, String resourceType, String resourceId, int limit, int from);
    protected abstract JSONObject getAssets(String account, String category, String cloudPlatform, int limit, int offset);
    protected abstract JSONObject getRuleRemediation(String ruleId);
    protected abstract JSONObject getConfigData(String product, String category);
    protected abstract void configureProfile(String profileName, List<String> platforms, List<String> resourceCategories, int scanIntervalHrs);
    protected abstract boolean manageProfile(String profileName, long profileId);
}
