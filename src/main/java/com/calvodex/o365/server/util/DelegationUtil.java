package com.calvodex.o365.server.util;

import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.HashSet;

/**
 * Delegation checks of a user, on the rights loaded in the user's HDTAuthObject. The default
 * admin holds every right.
 */
public class DelegationUtil {

	/** True when the user may open the tab (a TAB action) for the account. */
	public static boolean isTabAllowedForUser(Long userId, Long accountId, String tab) {
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		if (authObject.isDefaultAdmin) {
			return true;
		}
		// accountVsTabs maps a tab to the ids of the accounts it is open for; a tab with no entry
		// is open for none.
		HashSet<Long> accounts = authObject.accountVsTabs.get(tab);
		return accounts != null && accounts.contains(accountId);
	}

	/** True when the user holds the menu (an LHS menu or settings action) for any account. */
	public static boolean isMenuAllowedForUser(Long userId, String menu) {
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		// The default admin passes without looking at lhsMenus.
		return authObject.isDefaultAdmin || authObject.lhsMenus.contains(menu);
	}
}
