/*
 * Defines string constants only, grouped so that each nested class exposes a single FILE_TAG
 * value. Callers reach them as XmlTagNames.<NestedClass>.FILE_TAG, and no logic in these classes
 * reads them.
 */
package com.calvodex.ads.fw.common.popup.constants;

public class XmlTagNames
{

	public static class PopupConfigurations
	{

		public final static String FILE_TAG = "PopupFile";

	}

	public static class PopupView
	{

		public static final String FILE_TAG = "PopupViewFile";

	}
	
	public static class PopupObjectTypesFile
	{

		public final static String FILE_TAG = "PopupObjectTypesFile";

	}

	public static class PopupColumnDefinitionFile
	{

		public final static String FILE_TAG = "PopupColumnDefinitionFile";

	}

	public static class PopupTableViewDetailsFile
	{

		public final static String FILE_TAG = "PopupTableViewDetailsFile";

	}

}
