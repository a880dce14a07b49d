/*
 * Groups shared string and integer literals in nested holder classes, so callers can refer to
 * separators and digit strings by name.
 */
package com.calvodex.wsmfw.apf.applications.constants;

public class CommonConstants {
	
	public class StringConstants{
		public static final String COLON = ":";
		public static final String UNDERSCORED = "_";
		public static final String DOT = ".";
		public static final String ZERO = "0";
		public static final String ONE = "1";
	}

	public class IntegerConstants{
		public static final int ONE = 1;
	}
}
