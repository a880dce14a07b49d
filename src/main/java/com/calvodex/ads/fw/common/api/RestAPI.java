/*
 * Defines the HTTP verbs and converts them to and from the integer codes used in stored data; the
 * codes follow declaration order, from GET as 0 to PATCH as 8.
 */
package com.calvodex.ads.fw.common.api;

public class RestAPI {

	public static enum HTTPMethod 	{
		GET,
		POST, 
		PUT, 
		DELETE, 
		HEAD, 
		CONNECT, 
		OPTIONS, 
		TRACE, 
		PATCH;

		/**
		 * Any code outside 0 to 8 returns null.
		 */
		public static String toString(int method) {
			switch (method) {
				case 0:
					return HTTPMethod.GET.toString();
				case 1:
					return HTTPMethod.POST.toString();
				case 2:
					return HTTPMethod.PUT.toString();
				case 3:
					return HTTPMethod.DELETE.toString();
				case 4:
					return HTTPMethod.HEAD.toString();
				case 5:
					return HTTPMethod.CONNECT.toString();
				case 6:
					return HTTPMethod.OPTIONS.toString();
				case 7:
					return HTTPMethod.TRACE.toString();
				case 8:
					return HTTPMethod.PATCH.toString();
			}
			return null;
		}

		public static int getValue(String name) {
			// Matching is case-sensitive, so "get" returns -1, and a null name throws
			// NullPointerException.
			switch (name) {
				case "GET":
					return 0;
				case "POST":
					return 1;
				case "PUT":
					return 2;
				case "DELETE":
					return 3;
				case "HEAD":
					return 4;
				case "CONNECT":
					return 5;
				case "OPTIONS":
					return 6;
				case "TRACE":
					return 7;
				case "PATCH":
					return 8;
			}
			return -1;
		}
	}

}
