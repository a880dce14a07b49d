package com.calvodex.ads.fw.iprestriction;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * IPRestrictionFilter.isEnabled with settings that cannot be read: no store is open here, so the
 * settings come back without IS_ENABLED.
 */
class IPRestrictionFilterTest {

	@Test
	void unreadableSettingsLeaveTheRestrictionOff() {
		// The cached flag is cleared so isEnabled() reads the settings again instead of returning
		// an earlier value.
		IPRestrictionFilter.isEnabled = null;
		assertFalse(IPRestrictionFilter.isEnabled());
	}
}
