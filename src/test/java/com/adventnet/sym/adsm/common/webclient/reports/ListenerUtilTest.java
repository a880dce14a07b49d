package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The password expiry value -1 means the password never expires. */
class ListenerUtilTest {

	@Test
	void passwordThatNeverExpiresIsShownSo() {
		WebRequests.home();
		AdventNetResourceBundle rb = new AdventNetResourceBundle();
		// The raw value -1 must come back as the localized never-expires text, not as a date.
		assertEquals(rb.getString("admp.reports.user.pwd_exp_date.never_expires"),
				ListenerUtil.getUICustomizedValues("-1", 5, 1L, rb));
	}
}
