package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product-specific hooks behind CentralisedTechnicianAPI, obtained through ObjectFactory under
 * CENTRALISED_TECHNICIAN_IMPL.
 */
public interface CentralisedTechnicianInterface {

	Long getDefaultRoleId();

	boolean canSyncTechnician(String domainName, String technicianDomainName, JSONObject techDetails, JSONArray products, Long productId);

	int getTechnicianAddLimit();

	boolean isValidTechnicianPassword(String password, String technicianName);

	JSONObject getPasswordPolicy(ADSResourceBundle ADS18NBundle);

	boolean hideUndelegatedComponents(Long productId);

	boolean isProductSupported(Long productId);

	/**
	 * No-op by default; called with the whole handler response after an update and any sync.
	 */
	default void postUpdateAction(JSONObject responseJSON) {

	}

	/**
	 * No-op by default; called after deletion and any sync.
	 */
	default void postDeleteAction(JSONObject responseJSON) {

	}

	default void checkProductAllowedToDisplay(List<Long> products){

	}

	/** Whether the default admin may be disabled; a product that forbids it returns false. */
	default boolean isDefaultAdminDisableAllowed() {
		return true;
	}

	/**
	 * The technician's delegations in the parent product: "delegations" (all of them) and
	 * SELECTED_DELEGATIONS (ids given to the technician). Products without parent product
	 * delegations have none.
	 */
	default JSONObject getDelegationDetails(Long userId) {
		return new JSONObject().put("delegations", new JSONArray()).put("SELECTED_DELEGATIONS", new JSONArray());
	}

}
