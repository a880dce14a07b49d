/*
 * Maps an integer code to a search type: only 2 gives KEYBASED, and null or any other value gives
 * REGULAR.
 */
package com.calvodex.ads.fw.table.constants;

public enum SearchType {
	REGULAR,
	KEYBASED;

	public static SearchType get(Integer value) {
		if(value == null) {
			return REGULAR;
		}
		switch (value) {
		case 2:
			return KEYBASED;
		default:
			return REGULAR;
		}
	}
}
