package com.calvodex.rmp.settings;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Changes of the credentials the product uses for a domain.
 */
public class AddDomainServ {

	/**
	 * The domain and the credentials typed in by the user: the domain by domainId or by name
	 * (domain), the user name (admin) and password (pwd); as the properties the framework updates a
	 * domain with.
	 */
	public static Properties getDomainDetailsInfo(JSONObject data) throws Exception {
		Properties prop = new Properties();
		// domainId takes precedence when both keys are present. If neither is present, or if admin
		// or pwd is missing, getString throws.
		String domainName = data.has("domainId") ? ADSDomainHandler.getDomainName(data.getLong("domainId")) : data.getString("domain");
		prop.put("DOMAIN_NAME", domainName);
		prop.put("IS_AUTHENTICATION_REQUIRED", "true");
		prop.put("USER_DISTINGUISHED_NAME", data.getString("admin"));
		prop.put("PASSWORD", data.getString("pwd"));
		return prop;
	}

	/**
	 * Checks the credentials against the domain's controllers and, when they are accepted, stores
	 * them with the controller list for the domain. Returns "success" or the key of the error.
	 */
	public static String editDomain(Properties prop, List dcList) throws Exception {
		String domainName = prop.getProperty("DOMAIN_NAME");
		// An unknown name returns before any bind is tried.
		Long domainId = ADSDomainHandler.getDomainId(domainName);
		if (domainId == null) {
			return DomainSettings.DOMAIN_NOT_FOUND;
		}
		JSONObject credentials = new JSONObject();
		credentials.put("domainId", domainId);
		credentials.put("admin", prop.getProperty("USER_DISTINGUISHED_NAME"));
		credentials.put("password", prop.getProperty("PASSWORD"));
		// The credentials are checked before anything is stored, so rejected credentials never
		// replace the stored ones.
		String result = DomainSettings.checkForCredentialError(credentials);
		if (!DomainSettings.SUCCESS.equals(result)) {
			LogWriter.general.info("Credentials of domain " + domainName + " not accepted: " + result);
			return result;
		}
		// The list is copied, and a null list is stored as an empty one.
		prop.put("DOMAIN_CONTROLLER_LIST", dcList == null ? new ArrayList() : new ArrayList(dcList));
		// A failed update is reported as DOMAIN_NOT_FOUND.
		return ADSDomainHandler.updateDomainDetails(prop) ? DomainSettings.SUCCESS : DomainSettings.DOMAIN_NOT_FOUND;
	}

	/**
	 * The error of the domain as one of the keys of DomainSettings: the given message when it is one
	 * of them, else the result of checking the domain's stored credentials.
	 */
	public static String getErrorMessage(String domainId, String errorMessage) {
		List<String> keys = Arrays.asList(DomainSettings.SUCCESS, DomainSettings.INVALID_CREDENTIALS, DomainSettings.SERVER_NOT_OPERATIONAL, DomainSettings.DOMAIN_NOT_FOUND);
		if (errorMessage != null && keys.contains(errorMessage)) {
			return errorMessage;
		}
		// domainId must be numeric, otherwise parseLong throws. This checks the stored credentials
		// over plain LDAP and tries every controller.
		return DomainSettings.checkForCredentialError(Long.parseLong(domainId), false, true);
	}
}
