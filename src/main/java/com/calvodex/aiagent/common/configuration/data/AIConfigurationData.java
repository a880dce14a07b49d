/*
 * Holds one AI configuration: its IDs, endpoint, model name, enabled flag and an optional
 * credential object, with both kinds of copy made through one helper.
 */
package com.calvodex.aiagent.common.configuration.data;

import com.calvodex.aiagent.common.constants.Copyable;

public class AIConfigurationData implements Copyable<AIConfigurationData> {

	private Long configurationId;
	private Long credentialId;
	private String endpointUrl;
	private AICredentialData credentialData;
	private String modelName;
	private boolean isEnabled;

	@Override
	public AIConfigurationData shallowCopy() {
		return copyFields(new AIConfigurationData(), false);
	}

	@Override
	public AIConfigurationData deepCopy() {
		return copyFields(new AIConfigurationData(), true);
	}

	/**
	 * When deep is set, a non-null credential is replaced by its own deepCopy. Otherwise, or when
	 * it is null, the same reference is shared. The IDs, strings and flag are assigned directly,
	 * since Long and String values cannot be changed.
	 */
	private AIConfigurationData copyFields(AIConfigurationData target, boolean deep) {

		target.configurationId = this.configurationId;
		target.credentialId = this.credentialId;
		target.endpointUrl = this.endpointUrl;
		target.modelName = this.modelName;
		target.isEnabled = this.isEnabled;

		target.credentialData =
				deep && this.credentialData != null
						? this.credentialData.deepCopy()
						: this.credentialData;

		return target;
	}

	// Getters
	public Long getConfigurationId() { return this.configurationId; }
	public Long getCredentialId() { return this.credentialId; }
	public String getEndpointUrl() { return this.endpointUrl; }
	public AICredentialData getCredentialData() { return this.credentialData; }
	public String getModelName() { return this.modelName; }
	public boolean isEnabled() { return this.isEnabled; }

	// Setters
	public void setConfigurationId(Long configurationId) { this.configurationId = configurationId; }
	public void setCredentialId(Long credentialId) { this.credentialId = credentialId; }
	public void setEndpointUrl(String endpointUrl) { this.endpointUrl = endpointUrl; }
	public void setCredentialData(AICredentialData credentialData) { this.credentialData = credentialData; }
	public void setModelName(String modelName) { this.modelName = modelName; }
	public void setEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }
}
