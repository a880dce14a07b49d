/*
 * Supplies this server's rules for centralised technician management. It checks a password against
 * the password policy, fetches that policy, decides whether undelegated components are hidden, and
 * decides which products run a build recent enough to take part. Each method logs its exceptions
 * and falls back to false, an empty policy or a list left as it is.
 */
package com.calvodex.ads.server.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianInterface;
import com.calvodex.ads.fw.onpremise.delegation.DefaultCentralisedTechnicianImpl;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.server.admin.ServerHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSCentralisedTechnicianImpl extends DefaultCentralisedTechnicianImpl implements CentralisedTechnicianInterface {

	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public boolean isValidTechnicianPassword(String userName, String password) {
		try {
			JSONObject policyCheckStatus = PasswordPolicyHandler.verifyWithPasswordPolicy(userName, password, null);
			// Any eSTATUS key in the policy result means the password failed. An exception,
			// including one from a null result, also yields false.
			if (policyCheckStatus.has("eSTATUS")) {
				return false; // Password does not satisfy Policy
			}
			return true; // Password satisfies Policy
		} catch (Exception e) {
			logger.log(Level.SEVERE, " ", e);
		}
		return false;
	}

	@Override
	public JSONObject getPasswordPolicy(ADSResourceBundle rb) {
		JSONObject passwordPolicy = new JSONObject();
		try {
			passwordPolicy = ForcePasswordResetHandler.getPasswordPolicy(rb);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " ", e);
		}
		return passwordPolicy;
	}

	@Override
	public boolean hideUndelegatedComponents(Long userId) {
		boolean hideUndelegatedComponents = false;
		try {
			String includeSecondaryProducts = CommonUtil.getProductParamValue("HIDE_UNDELEGATED_COMPONENTS");
			// Same rule as hideJumpToPromotionalProducts: only an explicit true hides components,
			// and only for non-admins.
			if ("true".equalsIgnoreCase(includeSecondaryProducts)) {
				boolean isAdmin = TechnicianUtil.isAdmin(userId);
				hideUndelegatedComponents = !isAdmin;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " ", e);
		}
		return hideUndelegatedComponents;
	}

	@Override
	public boolean isProductSupported(Long productId) {
		try {
			JSONObject obj = JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));
			String value = (String) obj.get("ERROR_CODE");
			// Two checks must pass. The product must report exactly the error code 00000000, and
			// its cached build must be at or above the supported CENTRALISED_TECHNICIAN_MANAGEMENT
			// build. For example, build 6200 against a supported 6300 returns false.
			if (!value.equals("00000000")) {
				return false;
			}
			JSONObject versionDetails = VersionManager.getCachedProductVersion(productId);
			Long supportedVersion = CommonUtil.getSupportedVersion(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT");
			if (versionDetails.getLong("BUILD_NUMBER") < supportedVersion) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// A missing ERROR_CODE or BUILD_NUMBER key throws and is treated as unsupported.
			logger.log(Level.SEVERE, " ", e);
			return false;
		}
	}

	@Override
	public void checkProductAllowedToDisplay(List<Long> ctmEnabledProducts) {
		try {
			// Edits the caller's list in place. A product is removed when its support row has no
			// supported build, or when its cached build is missing or lower than that build.
			// Products with no row stay in the list.
			DataObject dataObject = ServerHandler.getCTMSupportedVersionsDO(ctmEnabledProducts.toArray(), false);
			Iterator iterator = dataObject.getRows("ADSCTMSupportedVersions");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long productId = (Long) row.get("PRODUCT_ID");
				Long supportedVersion = (Long) row.get("PPM_SUPPORTED_BUILD_NO");
				if (supportedVersion == null) {
					// remove receives a Long, so it removes that value rather than an index.
					ctmEnabledProducts.remove(productId);
					continue;
				}
				JSONObject versionDetails = VersionManager.getCachedProductVersion(productId);
				if (!versionDetails.has("BUILD_NUMBER") || versionDetails.getLong("BUILD_NUMBER") < supportedVersion) {
					ctmEnabledProducts.remove(productId);
					continue;
				}
			}
		} catch (Exception e) {
			// Products removed before an exception stay removed, and only the exception's string
			// form is logged.
			logger.log(Level.SEVERE, "" + e);
		}
	}
}
