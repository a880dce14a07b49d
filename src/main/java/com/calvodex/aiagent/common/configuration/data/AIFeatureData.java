/*
 * Carries one AI feature's ID, name, descriptive text, enabled flag and whether any AI
 * configuration exists, and renders them as a JSON object.
 */
package com.calvodex.aiagent.common.configuration.data;

import com.calvodex.aiagent.common.constants.Copyable;

import org.json.JSONObject;

public class AIFeatureData implements Copyable<AIFeatureData> {

	private long featureId;
	private String featureName;
	private String featureNotes;
	private String displayName;
	private String terms;
	private boolean isEnabled;
	/**
	 * Set by callers from integration state rather than from the feature itself, and exported as
	 * is_any_configuration_enabled.
	 */
	private boolean isAnyConfigurationEnabled;

	/**
	 * These key names are what JSON consumers read, so renaming one changes the output format. In
	 * org.json, putting a null value removes the key, so a feature with no notes, display name or
	 * terms lacks those keys instead of carrying null.
	 */
	public JSONObject toJson() {
		JSONObject toReturn = new JSONObject();
		toReturn.put("feature_id", this.featureId);
		toReturn.put("feature_name", this.featureName);
		toReturn.put("feature_notes", this.featureNotes);
		toReturn.put("display_name", this.displayName);
		toReturn.put("is_enabled", this.isEnabled);
		toReturn.put("feature_terms", this.terms);
		toReturn.put("is_any_configuration_enabled", this.isAnyConfigurationEnabled);
		return toReturn;
	}

	/**
	 * Shallow and deep copies do the same work, because every field is a primitive or a String and
	 * there is nothing deeper to copy.
	 */
	@Override
	public AIFeatureData shallowCopy() {
		return copyFields(new AIFeatureData());
	}

	@Override
	public AIFeatureData deepCopy() {
		return copyFields(new AIFeatureData());
	}

	private AIFeatureData copyFields(AIFeatureData target) {

		target.setFeatureId(this.featureId);
		target.setFeatureName(this.featureName);
		target.setFeatureNotes(this.featureNotes);
		target.setDisplayName(this.displayName);
		target.setTerms(this.terms);
		target.setEnabled(this.isEnabled);
		target.setAnyConfigurationEnabled(this.isAnyConfigurationEnabled);

		return target;
	}

	public long getFeatureId() {
		return featureId;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getFeatureNotes() {
		return featureNotes;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getTerms() {
		return terms;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isAnyConfigurationEnabled() {
		return isAnyConfigurationEnabled;
	}

	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public void setFeatureNotes(String featureNotes) {
		this.featureNotes = featureNotes;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setAnyConfigurationEnabled(boolean isAnyConfigurationEnabled) {
		this.isAnyConfigurationEnabled = isAnyConfigurationEnabled;
	}
}
