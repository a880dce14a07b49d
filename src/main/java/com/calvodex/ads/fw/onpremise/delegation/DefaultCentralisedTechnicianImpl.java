package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework's CENTRALISED_TECHNICIAN_IMPL when a product gives none: no default role, no
 * password policy of its own, every technician synced, every product supported and no component
 * hidden. Products extend it and override what they restrict.
 */
public class DefaultCentralisedTechnicianImpl implements CentralisedTechnicianInterface {

	/**
	 * The framework names no default role; null.
	 */
	@Override
	public Long getDefaultRoleId() {
		return null;
	}

	/**
	 * Every technician is synced, whatever their domain or product; products override this to
	 * filter them.
	 */
	@Override
	public boolean canSyncTechnician(String domainName, String technicianDomainName, JSONObject techDetails, JSONArray products, Long productId) {
		return true;
	}

	/**
	 * How many directory users may be picked at once when adding technicians: the product
	 * parameter AD_USER_SELECTION_LIMIT, 50 when unset or unreadable.
	 */
	@Override
	public int getTechnicianAddLimit() {
		try {
			// trim lets " 100 " parse as 100. A non-number such as "abc" falls back to 50, the
			// same as the default.
			return Integer.parseInt(CommonUtil.getProductParamValue("AD_USER_SELECTION_LIMIT", "50").trim());
		} catch (NumberFormatException e) {
			return 50;
		}
	}

	/**
	 * Without a password policy any non-empty password is valid.
	 */
	@Override
	public boolean isValidTechnicianPassword(String userName, String password) {
		return password != null && !password.isEmpty();
	}

	/**
	 * No password policy: empty.
	 */
	@Override
	public JSONObject getPasswordPolicy(ADSResourceBundle rb) {
		return new JSONObject();
	}

	/**
	 * No component is hidden, whether or not it was delegated to the user.
	 */
	@Override
	public boolean hideUndelegatedComponents(Long userId) {
		return false;
	}

	@Override
	public boolean isProductSupported(Long productId) {
		return true;
	}
}
