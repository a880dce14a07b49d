/*
 * Holds access-right bit masks as long values that can be combined with bitwise OR, and separate
 * plain codes for allow/deny type and inheritance scope.
 */
package com.adventnet.sym.adsm.security.webclient.util;

public final class Constants {

	//32 bit representation of access right
	//Standard Access Rights	
	public static final long DELETE = 65536L; 
	public static final long READ_PERMISSIONS = 131072L;
	public static final long MODIFY_PERMISSIONS = 262144L;
	public static final long MODIFY_OWNER = 524288L;
	
	//Property-Set Specific Access Rights	
	public static final long CREATE_OBJECTS = 1L;
	public static final long DELETE_OBJECTS = 2L;
	public static final long LIST_CONTENTS = 4L;
	public static final long VALIDATED_WRITES = 8L;
	public static final long READ_PROPERTIES = 16L;
	public static final long WRITE_PROPERTIES = 32L;
	public static final long DELETE_SUBTREE = 64L;
	public static final long LIST_OBJECTS = 128L;
	public static final long EXTENDED_RIGHTS = 256L;
	/**
	 * Equals all four standard rights plus all nine property-set rights: 983040 + 511 = 983551.
	 */
	public static final long FULL_CONTROL = 983551L;
	
	/**
	 * These are whole codes compared by value, not bit flags.
	 */
	public static final long ALLOW = 0;
	public static final long DENY = 1;
	public static final long ALLOW_INHERITED = 5;
	public static final long DENY_INHERITED = 6;
	public static final long THIS_OBJECT_ONLY = 0;
	public static final long OBJECT_AND_CHILD = 2;
	public static final long CHILD_OBJECT_ONLY = 10;
	public static final long SPECIFIC_OBJECTS = 10;
}
