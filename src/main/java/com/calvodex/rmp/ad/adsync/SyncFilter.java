package com.calvodex.rmp.ad.adsync;

/**
 * The directory object types that the AD sync keeps results for. The constant names are the
 * object-type keys passed to the sync handler, so they stay lower case.
 */
public enum SyncFilter {
	/**
	 * Renaming a constant changes the key the sync handler receives.
	 */
	user,
	group,
	computer,
	contact,
	organizationalunit
}
