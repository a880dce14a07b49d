package com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.utils.PasswordPolicyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Dictionary settings of a policy, kept as ADSPasswordPolicyParams rows: USE_DICT (1 deny
 * dictionary words, 2 allow only passwords with one) and DICT_MATCH_TYPE (1 contains, 2 equals).
 */
public class PasswordPolicyDictHandler {

	private static final Logger LOGGER = Logger.getLogger(PasswordPolicyDictHandler.class.getName());

	/**
	 * USE_DICT and DICT_MATCH_TYPE of the policy; a missing param reads as 1.
	 */
	public static JSONObject getDictionaryType(long policyId) {
		// Each param is looked up on its own. A policy with neither param reads as USE_DICT 1 and
		// DICT_MATCH_TYPE 1: dictionary words are denied, matched by contains.
		return new JSONObject()
				.put("USE_DICT", getIntParam(policyId, "USE_DICT"))
				.put("DICT_MATCH_TYPE", getIntParam(policyId, "DICT_MATCH_TYPE"));
	}

	/**
	 * Start of the names of the policy's dictionary files in the dictionary folder.
	 */
	public static String getDictionaryFilePrefix(long policyId) {
		// Policy 12 gives "PPE_DICT_12_". The trailing underscore keeps policy 1's prefix from
		// matching policy 12's files.
		return "PPE_DICT_" + policyId + "_";
	}

	public static void removeDictionaryParam(long policyId) {
		try {
			// Both params go in one delete, after which both read as 1 again.
			Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicyParams", "POLICY_ID"), policyId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSPasswordPolicyParams", "PARAM_NAME"), new String[]{"USE_DICT", "DICT_MATCH_TYPE"}, QueryConstants.IN));
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PasswordPolicyDictHandler :: removeDictionaryParam : exception - ", e);
		}
	}

	private static int getIntParam(long policyId, String paramName) {
		Object value = PasswordPolicyUtil.getPasswordPolicyParam(policyId, paramName);
		// A stored value that is not a number throws NumberFormatException out of
		// getDictionaryType.
		return value == null ? 1 : Integer.parseInt(value.toString());
	}
}
