/*
 * Describes one available AI integration: its vendor, display text, icon, the inputs it needs and
 * the models it allows, plus the stored configuration when one is attached. toJson merges these
 * descriptive fields with the configuration's endpoint, model, enabled flag and API key into one
 * object. A deep copy also copies the configuration chain down to its credential. The order field
 * only drives sorting and is not exported.
 */
package com.calvodex.aiagent.common.configuration.data;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.constants.Copyable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIIntegrationData implements Copyable<AIIntegrationData> {

	private String name;
	private AIVendor vendor;
	private String description;
	private String legalTerms;
	private String icon;
	private String iconClass;
	private boolean isEndpointUrlNeeded;
	private boolean isDeploymentNameNeeded;
	private JSONArray allowedModels;
	/**
	 * Sort key that the loader reads and sets. Being protected, it is reachable from this package
	 * and from subclasses only.
	 */
	private int order;
	private AIConfigurationData aiConfigurationData;

	/**
	 * vendor must be set before this is called, because its names are read without a null check.
	 */
	public JSONObject toJson() {
		JSONObject toReturn = new JSONObject();
		toReturn.put("integration_name", this.name);
		toReturn.put("vendor_name", this.vendor.getVendorName());
		toReturn.put("vendor_client_name", this.vendor.getVendorClientName());
		toReturn.put("description", this.description);
		toReturn.put("legal_terms", this.legalTerms);
		toReturn.put("icon", this.icon);
		toReturn.put("icon_class", this.iconClass);
		toReturn.put("is_deploymentname_needed", this.isDeploymentNameNeeded);
		toReturn.put("is_endpointurl_needed", this.isEndpointUrlNeeded);
		toReturn.put("allowed_models", this.allowedModels);

		// Configuration keys appear only when a configuration is attached. Without one, the output
		// has no configuration_id, endpoint_url, model, is_enabled or api_key keys.
		if(aiConfigurationData != null) {
			toReturn.put("configuration_id", this.aiConfigurationData.getConfigurationId());
			toReturn.put("endpoint_url", this.aiConfigurationData.getEndpointUrl());
			toReturn.put("model", this.aiConfigurationData.getModelName());
			// This is the configuration's own flag, not a feature flag.
			toReturn.put("is_enabled", this.aiConfigurationData.isEnabled());
			AICredentialData aiCredentialData = this.aiConfigurationData.getCredentialData();
			// api_key is written only when the configuration holds a credential object.
			if(aiCredentialData != null) {
				toReturn.put("api_key", aiCredentialData.getAuthToken());
			}
		}
		return toReturn;
	}

	@Override
	public AIIntegrationData shallowCopy() {
		return copyFields(new AIIntegrationData(), false);
	}

	@Override
	public AIIntegrationData deepCopy() {
		return copyFields(new AIIntegrationData(), true);
	}

	/**
	 * Even a deep copy shares vendor and the allowedModels JSONArray with the source. Only
	 * aiConfigurationData is copied further, and only when deep is set and it is non-null.
	 */
	private AIIntegrationData copyFields(AIIntegrationData target, boolean deep) {
		target.name = this.name;
		target.vendor = this.vendor;
		target.description = this.description;
		target.legalTerms = this.legalTerms;
		target.icon = this.icon;
		target.iconClass = this.iconClass;
		target.order = this.order;
		target.isDeploymentNameNeeded = this.isDeploymentNameNeeded;
		target.isEndpointUrlNeeded = this.isEndpointUrlNeeded;
		target.allowedModels = this.allowedModels;
		target.aiConfigurationData =
				deep && this.aiConfigurationData != null
						? this.aiConfigurationData.deepCopy()
						: this.aiConfigurationData;

		return target;
	}

	// Getters
	public String getName() { return this.name; }
	public AIVendor getVendor() { return this.vendor; }
	public String getDescription() { return this.description; }
	public String getLegalTerms() { return this.legalTerms; }
	public String getIcon() { return this.icon; }
	public String getIconClass() { return this.iconClass; }
	public boolean isEndpointUrlNeeded() { return this.isEndpointUrlNeeded; }
	public boolean isDeploymentNameNeeded() { return this.isDeploymentNameNeeded; }
	public JSONArray getAllowedModels() { return this.allowedModels; }
	public AIConfigurationData getAiConfigurationData() { return this.aiConfigurationData; }

	// Setters
	public void setName(String name) { this.name = name; }
	public void setVendor(AIVendor vendor) { this.vendor = vendor; }
	public void setDescription(String description) { this.description = description; }
	public void setLegalTerms(String legalTerms) { this.legalTerms = legalTerms; }
	public void setIcon(String icon) { this.icon = icon; }
	public void setIconClass(String iconClass) { this.iconClass = iconClass; }
	public void setEndpointUrlNeeded(boolean isEndpointUrlNeeded) { this.isEndpointUrlNeeded = isEndpointUrlNeeded; }
	public void setDeploymentNameNeeded(boolean isDeploymentNameNeeded) { this.isDeploymentNameNeeded = isDeploymentNameNeeded; }
	public void setAllowedModels(JSONArray allowedModels) { this.allowedModels = allowedModels; }
	public void setAiConfigurationData(AIConfigurationData aiConfigurationData) { this.aiConfigurationData = aiConfigurationData; }

	protected int getOrder(){
		return order;
	}
	protected void setOrder(int order){
		this.order = order;
	}
}
