/*
 * Groups REST path segment names, such as "applications" and "connections", as constants in a
 * nested interface, where fields are implicitly public static final.
 */
package com.calvodex.wsmfw.apf.common.rest;

public class APFRestConstants {

	public interface PathResource {
		
		public static final String APPLICATIONS = "applications";
		public static final String CONNECTIONS = "connections";
		public static final String ENDPOINTS = "endpoints";
		public static final String EVENTS = "events";
		public static final String ACTIONS = "actions";
		public static final String ENTITIES = "entities";
	}
}
