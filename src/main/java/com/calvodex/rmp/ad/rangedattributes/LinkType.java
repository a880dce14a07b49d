package com.calvodex.rmp.ad.rangedattributes;

/** Which links of a ranged (linked) attribute a listing asks for: all links, or the added or removed ones of a backup. */
public enum LinkType {
	/**
	 * memberTypeId 0 asks for all links, 1 for the added ones and 2 for the removed ones.
	 */
	Total(0),
	Added(1),
	Removed(2);

	public final int memberTypeId;

	LinkType(int memberTypeId) {
		this.memberTypeId = memberTypeId;
	}
}
