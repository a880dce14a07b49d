/*
 * Shared key names for the text, value and icon entries of UI data.
 */
package com.calvodex.wsmfw.apf.sync.util;

public class UIConstants {
	public static final String TEXT = "text";
	public static final String VALUE = "value";
	public static final String ICON = "icon";
}
