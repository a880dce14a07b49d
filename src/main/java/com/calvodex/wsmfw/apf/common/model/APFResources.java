/*
 * Catalogs resource kinds as enum constants, each carrying a resource-type string and optional
 * database and client-key metadata. Every constant shown passes only its type string, except
 * DIRECTORY, which also supplies a client value key, so the database getters return null for all
 * of them.
 */
package com.calvodex.wsmfw.apf.common.model;

public class APFResources {

	public enum ResourceType {

		// APF APP RESOURCES
		APPLICATION("apf-application"), APPLICATION_MODULE("application-module"),
		APPLICATION_CATEGORY("application-category"), APPLICATION_CAPABILITY("application-capability"),
		APPLICATION_NAV_LABEL("application-nav-label"), APPLICATION_UI_FIELD("application-ui-field"),
		APPLICATION_SECTION_FIELD("application-section-field"),
		APPLICATION_CONFIGURATION("apfapp-configuration"), APF_APP_ACC_LINKING("apfapp-account-linking"),
		APF_APP_SSO_CONFIGURATION("apfapp-sso-configuration"), APF_APP_OAUTH_CONFIGURATION("apfapp-oauth-configuration"),
		APF_APP_ADV_CONFIGURATION("apfapp-advanced-configuration"), APF_APP_USER_PROVISIONING("apfapp-user-provisioning"),
		APF_APP_USERS("apfapp-user-detail"), APF_APP_GROUPS("apfapp-group-detail"), 
		APF_APP_POLICY_DETAILS("apfapp-policy-detail"), APF_APP_ASSIGMENT_MODULE("apfapp-assignment-module"), APF_USER_CONFIG_APP("apf-userconfig-app"),
		APF_CONNECTIONS("apf-connection"), APF_APP_CONNECTION_TYPES("apfapp-connection-type"),
		
		// DIRECTORY RELATED RESOURCES
		DIRECTORY("apf-directory", "DIRECTORY_NAME"), DIRECTORY_USER("directory-user"), 
		ZOHO_DIRECTORY_USER("universal-directory-users"),DIRECTORY_TYPE("apf-directory-type"),
		
		APF_AMUDUSERS("apf-amuduser"), 
		APF_AMASSIGNEDUSER("apfam-assigned-entity"),
		APF_APP_AM_CONFIGURATON("apfapp-am-configuration"),
		APF_APP_TEMPLATES("apfapp-template");

		/**
		 * Identifier string for the resource, such as "apf-directory" for DIRECTORY; returned by
		 * getResType.
		 */
		private final String resType;

		/**
		 * Database name, column and criteria column and value; these stay null unless the five- or
		 * six-argument constructor is used.
		 */
		private final String dbName;
		private final String dbColumn;
		private final String dbCriteriaColumn;
		private final String dbCriteriaValue;
		/**
		 * Key naming the client-side value, set by the two- and six-argument constructors; it is
		 * "DIRECTORY_NAME" for DIRECTORY and null for the other constants.
		 */
		private final String clientValueKey;

		ResourceType(String resourceType) {
			this.resType = resourceType;
			this.dbName = null;
			this.dbColumn = null;
			this.dbCriteriaColumn = null;
			this.clientValueKey = null;
			this.dbCriteriaValue = null;
		}

		/**
		 * Sets the database metadata but leaves clientValueKey null.
		 */
		ResourceType(String resourceType, String dbName, String dbColumn, String dbCriteriaColumn, String dbCriteriaValue) {
			this.resType = resourceType;
			this.dbName = dbName;
			this.dbColumn = dbColumn;
			this.dbCriteriaColumn = dbCriteriaColumn;
			this.dbCriteriaValue = dbCriteriaValue;
			this.clientValueKey = null;
		}
		
		/**
		 * Sets every field; the parameter list puts dbCriteriaValue before clientValueKey.
		 */
		ResourceType(String resourceType, String dbName, String dbColumn, String dbCriteriaColumn, String dbCriteriaValue, String clientValueKey) {
			this.resType = resourceType;
			this.dbName = dbName;
			this.dbColumn = dbColumn;
			this.dbCriteriaColumn = dbCriteriaColumn;
			this.clientValueKey = clientValueKey;
			this.dbCriteriaValue = dbCriteriaValue;
		}

		/**
		 * No other constructor takes two strings, so the second argument is always read as the
		 * client value key, never as a database name.
		 */
		ResourceType(String resourceType, String clientValueKey) {
			this.resType = resourceType;
			this.clientValueKey = clientValueKey;
			this.dbColumn = null;
			this.dbCriteriaColumn = null;
			this.dbName = null;
			this.dbCriteriaValue= null;
		}

		public String getResType() {
			return resType;
		}

		public String getDBName() {
			return dbName;
		}

		public String getDBColumn() {
			return dbColumn;
		}

		public String getDBCriteriaColumn() {
			return dbCriteriaColumn;
		}

		public String getDBCriteriaValue() {
			return dbCriteriaValue;
		}

		public String getClientValueKey() {
			return clientValueKey;
		}
	}
}
