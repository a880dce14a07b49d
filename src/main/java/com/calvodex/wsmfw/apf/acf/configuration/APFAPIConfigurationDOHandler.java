/*
 * Builds read-only select queries over the application-configuration tables and returns each
 * result as a DataObject loaded through the persistence layer. Each method starts from one root
 * table and a Criteria on an id or name. It extends the query with DBUtil.getJoinQuery and further
 * Join objects keyed on matching id columns, lists the columns to fetch, and runs the query once.
 * getApplicationDo pulls an application's whole configuration graph, while the other methods fetch
 * narrower slices of the same tables. The class holds no state, so the methods can be called in
 * any order, and only getEndpointsDo rejects an empty result.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Static-only holder with no fields; each method builds and runs its own query.
 */
public class APFAPIConfigurationDOHandler {

		/**
		 * Loads one application by APP_ID with its capabilities, entities, entity actions with
		 * retry and parser data, categories, API URLs, auth types and UI fields, all in one fetch.
		 * Each join names as its left side a table brought in by an earlier join, which keeps the
		 * chain connected back to APFApplications. No existence check is made here, so an unknown
		 * appId is not reported as an error by this method.
		 */
		public static DataObject getApplicationDo(Long appId) throws Exception
		{

//			Join APFApplications, APFAppVsCapability, APFCapabilities
			Criteria appCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId,
					0);

			// The root is APFApplications joined to its capability link table on APP_ID, with the
			// app-id Criteria attached from the start.
			SelectQuery appSq = DBUtil.getJoinQuery("APFApplications", "APFAppVsCapability", "APP_ID", "APP_ID",
					1, appCriteria);
			// Capabilities are reached only through the link table, so this join depends on
			// APFAppVsCapability having been joined above.
			appSq.addJoin(
					new Join("APFAppVsCapability", "APFCapabilities", new String[] { "CAPABILITY_ID" },
							new String[] { "CAPABILITY_ID" }, 1));

			// Only these four APFApplications columns are fetched, not the whole row.
			appSq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
			appSq.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFApplications", "DESCRIPTION"));
			appSq.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
			appSq.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsCapability", "*"));

//			Join APFApplications, APFEntity, APFEntityActions
			appSq.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[] { "APP_ID" },
					new String[] { "APP_ID" }, 1));
			// Entities are reached through APFAppVsEntity, whose own key APP_ENTITY_ID is what the
			// entity-action tables join on next.
			appSq.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] { "ENTITY_ID" },
					new String[] { "ENTITY_ID" }, 1));

			appSq.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
			appSq.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
			appSq.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_NAME"));

			// Actions join on APP_ENTITY_ID, the key of the app-entity link row, not on ENTITY_ID.
			appSq.addJoin(new Join("APFAppVsEntity", "APFEntityActions", new String[] { "APP_ENTITY_ID" },
					new String[] { "APP_ENTITY_ID" }, 1));
			// Parser values hang off individual entity actions via APP_ENTITY_ACTION_ID.
			appSq.addJoin(new Join("APFEntityActions", "APFActionParserValues", new String[] { "APP_ENTITY_ACTION_ID" },
					new String[] { "APP_ENTITY_ACTION_ID" }, 1));

			// Retry mapping rows tie each entity action to a retry rule and to error and exception
			// conditions, which are joined in the next three steps.
			appSq.addJoin(new Join("APFEntityActions", "APFEntityActionRetryMapping",
					new String[] { "APP_ENTITY_ACTION_ID" }, new String[] { "APP_ENTITY_ACTION_ID" }, 1));
			appSq.addJoin(new Join("APFEntityActionRetryMapping", "APFRetryRules", new String[] { "RULE_ID" },
					new String[] { "RULE_ID" }, 1));
			appSq.addJoin(new Join("APFEntityActionRetryMapping", "APFErrorRetryConditions",
					new String[] { "ERROR_CONDITION_ID" }, new String[] { "ERROR_CONDITION_ID" }, 1));
			// Of the methods here, only this one joins APFExceptionRetryConditions;
			// getEntityActionDo stops at error conditions.
			appSq.addJoin(new Join("APFEntityActionRetryMapping", "APFExceptionRetryConditions",
					new String[] { "EXCEPTION_CONDITION_ID" }, new String[] { "EXCEPTION_CONDITION_ID" },
					1));

			// Execution and action names come from lookup tables keyed by ACTION_EXECUTION_ID and
			// ACTION_ID on the entity-action row.
			appSq.addJoin(new Join("APFEntityActions", "APFActionExecutions", new String[] { "ACTION_EXECUTION_ID" },
					new String[] { "ACTION_EXECUTION_ID" }, 1));
			appSq.addJoin(new Join("APFEntityActions", "APFActions", new String[] { "ACTION_ID" },
					new String[] { "ACTION_ID" }, 1));
			// Whole rows are taken for the action-side tables, while the two lookup tables
			// contribute only their id and name columns.
			appSq.addSelectColumn(Column.getColumn("APFEntityActions", "*"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
			appSq.addSelectColumn(Column.getColumn("APFActionParserValues", "*"));
			appSq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "*"));
			appSq.addSelectColumn(Column.getColumn("APFRetryRules", "*"));
			appSq.addSelectColumn(Column.getColumn("APFErrorRetryConditions", "*"));
			appSq.addSelectColumn(Column.getColumn("APFExceptionRetryConditions", "*"));
			appSq.addSelectColumn(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_ID"));
			appSq.addSelectColumn(Column.getColumn("APFActions", "ACTION_ID"));
			appSq.addSelectColumn(Column.getColumn("APFActions", "ACTION_NAME"));
//  			join APFApplications, APFApplicationVsCategory, APFAppCategory
			appSq.addJoin(new Join("APFApplications", "APFApplicationVsCategory", new String[] { "APP_ID" },
					new String[] { "APP_ID" }, 1));

			// Category rows reach the application only through APFApplicationVsCategory.
			appSq.addJoin(new Join("APFApplicationVsCategory", "APFAppCategory", new String[] { "CATEGORY_ID" },
					new String[] { "CATEGORY_ID" }, 1));

			appSq.addSelectColumn(Column.getColumn("APFAppCategory", "*"));
			appSq.addSelectColumn(Column.getColumn("APFApplicationVsCategory", "*"));
//  			join APFApplications, APFAPIURLs
			appSq.addJoin(new Join("APFApplications", "APFAPIURLs", new String[] { "APP_ID" }, new String[] { "APP_ID" },
					1));

			// Parameters, values and the entity-action link all hang off APFAPIURLs by URL_ID, not
			// off the application directly.
			appSq.addJoin(new Join("APFAPIURLs", "APFAPIURLParams", new String[] { "URL_ID" },
					new String[] { "URL_ID" }, 1));

			appSq.addJoin(new Join("APFAPIURLs", "APFAPIValues", new String[] { "URL_ID" }, new String[] { "URL_ID" },
					1));

			// Here the URL link table joins on URL_ID; getEntityActionDo joins the same table on
			// APP_ENTITY_ACTION_ID instead.
			appSq.addJoin(new Join("APFAPIURLs", "APFEntityActionsVsAPIURLs", new String[] { "URL_ID" },
					new String[] { "URL_ID" }, 1));

			// getEndpointsDo selects the same ten APFAPIURLs columns from its own separate list.
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "APP_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "BASE_URL"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "IS_PAYLOAD_NEEDED"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "METHOD"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "SCOPES"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_KEYS"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_PATH"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "TIMEOUT_DURATION"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLParams", "*"));
			appSq.addSelectColumn(Column.getColumn("APFAPIValues", "*"));
			appSq.addSelectColumn(Column.getColumn("APFEntityActionsVsAPIURLs", "*"));
//			Join APFApplications, APFAppVsAuthCredentialType
			appSq.addJoin(new Join("APFApplications", "APFAppVsAuthCredentialType", new String[] { "APP_ID" },
					new String[] { "APP_ID" }, 1));
			// Auth type and processor are both looked up from the app-credential-type link row, by
			// AUTH_TYPE_ID and PROCESSOR_ID.
			appSq.addJoin(
					new Join("APFAppVsAuthCredentialType", "ADSAuthCredentialTypes", new String[] { "AUTH_TYPE_ID" },
							new String[] { "AUTH_TYPE_ID" }, 1));
			appSq.addJoin(new Join("APFAppVsAuthCredentialType", "APFCredentialProcessors",
					new String[] { "PROCESSOR_ID" }, new String[] { "PROCESSOR_ID" }, 1));
//			join APFApplications,APFAppVsUIFields, APFUIFields
			appSq.addJoin(new Join("APFApplications", "APFAppVsUIFields", new String[] { "APP_ID" },
					new String[] { "APP_ID" }, 1));
			appSq.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[] { "FIELD_ID" },
					new String[] { "FIELD_ID" }, 1));

			// This auth and UI-field column block matches what getAppAuthorizationDo selects.
			appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "AUTH_TYPE_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "PROCESSOR_ID"));

			appSq.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
			appSq.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));

			appSq.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_ID"));
			appSq.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_NAME"));

			// APFAppVsUIFields carries the per-application FIELD_SIZE, and APFUIFields below
			// supplies the field definition itself.
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));

			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));

			// The app-id Criteria is set again after all joins, so the finished query filters on
			// APFApplications.APP_ID.
			appSq.setCriteria(appCriteria);
			// A single fetch returns the selected rows of every joined table together in one
			// DataObject.
			DataObject appDO = CommonUtil.getPersistence().get(appSq);
			return appDO;
		}
		
		
		
	/**
	 * Loads entity actions with their action, parser, retry, execution and URL-link data, choosing
	 * the starting filter by whether an action id is given. With an id, that APFEntityActions row
	 * is the root. Without one, every action of the named entity within the given application is
	 * loaded. The result is returned even if no row matched.
	 */
	public static DataObject getEntityActionDo(Long entityActionId, Long appId,String entityName) throws Exception
	{
		// Declared without a value because each branch builds its own root query before the shared
		// joins below.
		SelectQuery entitySq;
		// A null action id switches to lookup by entity name and application.
		if(entityActionId == null)
		{
			// Example: entityName "User" with appId 7 keeps entities named "User" whose link row
			// has APP_ID 7.
			Criteria entityCriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName,
					0);
			// The APP_ID condition is on the link table, which the join query below brings in
			// beside APFEntity.
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId,
					0));
			 entitySq = DBUtil.getJoinQuery("APFEntity", "APFAppVsEntity", "ENTITY_ID", "ENTITY_ID",
					1, entityCriteria);
			// This branch must add APFEntityActions itself, because the shared joins after the
			// branch all start from that table.
			entitySq.addJoin(new Join("APFAppVsEntity", "APFEntityActions",
					new String[] { "APP_ENTITY_ID" }, new String[] { "APP_ENTITY_ID" }, 1));
			// Only this branch brings in APFEntity, so entity name and id appear in the result
			// only for lookups by name.
			entitySq.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_NAME"));
			entitySq.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
		}
		else
		{
			// With an action id the query is rooted at APFEntityActions, so that table is already
			// present for the shared joins.
			Criteria entityCriteria = new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), entityActionId,
					0);
			 // The link table is still joined so that its columns, selected below, come back with
			 // the action.
			 entitySq = DBUtil.getJoinQuery("APFEntityActions", "APFAppVsEntity", "APP_ENTITY_ID", "APP_ENTITY_ID",
					1, entityCriteria);
		}
		// Join the action, parser, retry, execution and URL tables to APFEntityActions
		entitySq.addJoin(new Join("APFEntityActions", "APFActions", new String[] { "ACTION_ID" },
				new String[] { "ACTION_ID" }, 1));
		
		// Parser values attach per action through APP_ENTITY_ACTION_ID.
		entitySq.addJoin(new Join("APFEntityActions", "APFActionParserValues", new String[] { "APP_ENTITY_ACTION_ID" },
				new String[] { "APP_ENTITY_ACTION_ID" }, 1));

		entitySq.addJoin(new Join("APFEntityActions", "APFEntityActionRetryMapping",
				new String[] { "APP_ENTITY_ACTION_ID" }, new String[] { "APP_ENTITY_ACTION_ID" }, 1));
		// Rule and error-condition lookups hang off the retry mapping row; exception conditions
		// are not joined here.
		entitySq.addJoin(new Join("APFEntityActionRetryMapping", "APFRetryRules", new String[] { "RULE_ID" },
				new String[] { "RULE_ID" }, 1));
		entitySq.addJoin(new Join("APFEntityActionRetryMapping", "APFErrorRetryConditions",
				new String[] { "ERROR_CONDITION_ID" }, new String[] { "ERROR_CONDITION_ID" }, 1));
		

		entitySq.addJoin(new Join("APFEntityActions", "APFActionExecutions", new String[] { "ACTION_EXECUTION_ID" },
				new String[] { "ACTION_EXECUTION_ID" }, 1));
		
		// Joined on the action key, so the result holds the URL link rows of each loaded action
		// but not the APFAPIURLs rows themselves.
		entitySq.addJoin(new Join("APFEntityActions", "APFEntityActionsVsAPIURLs", new String[] { "APP_ENTITY_ACTION_ID" },
				new String[] { "APP_ENTITY_ACTION_ID" }, 1));
		// These selections serve both branches; APFAppVsEntity is present either way, through a
		// join in the name branch or the root query in the id branch.
		entitySq.addSelectColumn(Column.getColumn("APFEntityActions", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFActionParserValues", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFRetryRules", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFErrorRetryConditions", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFEntityActionsVsAPIURLs", "*"));
		entitySq.addSelectColumn(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_NAME"));
		entitySq.addSelectColumn(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_ID"));
		entitySq.addSelectColumn(Column.getColumn("APFActions", "ACTION_ID"));
		entitySq.addSelectColumn(Column.getColumn("APFActions", "ACTION_NAME"));
		// Returned as fetched, with no check for an unknown id or name.
		DataObject entityDo = CommonUtil.getPersistence().get(entitySq);
		return entityDo;

	}
		
		/**
		 * Loads API URL rows with their parameters and values, either all URLs of an application
		 * or one URL by id. Unlike the other loaders here, it throws ADSException when nothing
		 * matches.
		 */
		public static DataObject getEndpointsDo(Long appId,Long endpointId) throws Exception
		{
			// A non-null endpointId wins; appId is then ignored and the filter moves to URL_ID.
			String columnName = endpointId == null ? "APP_ID" : "URL_ID";
			// Example: appId 5 with endpointId null filters on APP_ID = 5, while appId 5 with
			// endpointId 9 filters on URL_ID = 9, whatever application that URL belongs to.
			Object value = endpointId == null ? appId : endpointId;
			Criteria urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", columnName), value,
					0);
			// APFAPIURLs is the root, so the Criteria on either of its columns applies directly to
			// it.
			SelectQuery appSq = DBUtil.getJoinQuery("APFAPIURLs", "APFAPIURLParams", "URL_ID", "URL_ID",
					1, urlCriteria);
			appSq.addJoin(new Join("APFAPIURLs", "APFAPIValues", new String[] { "URL_ID" },
					new String[] { "URL_ID" }, 1));

			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "APP_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "BASE_URL"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "IS_PAYLOAD_NEEDED"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "METHOD"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "SCOPES"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_KEYS"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_PATH"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLs", "TIMEOUT_DURATION"));
			appSq.addSelectColumn(Column.getColumn("APFAPIURLParams", "*"));
			appSq.addSelectColumn(Column.getColumn("APFAPIValues", "*"));
			
			// One fetch returns the URL, parameter and value rows together.
			DataObject urlDo = CommonUtil.getPersistence().get(appSq);
			// A missing APFAPIURLs table counts as no match, since the filter is on that table.
			if (urlDo.containsTable("APFAPIURLs"))
			{
				return urlDo;
			} else
			{
				// The message carries whichever value was used as the filter, the app id or the
				// endpoint id.
				throw new ADSException(ADSInternalError.INTERNAL_ERROR,
						"No url values found for the given id : " + value);
			}
		}

	/**
	 * Loads an application's credential types, credential processors and UI fields, rooted on
	 * APFApplications by APP_ID.
	 */
	public static DataObject getAppAuthorizationDo(Long appId) throws Exception
	{
		Criteria appCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId,
				0);

		// The root join runs from the application to its credential-type link rows on APP_ID.
		SelectQuery appSq = DBUtil.getJoinQuery("APFApplications", "APFAppVsAuthCredentialType", "APP_ID", "APP_ID",
				1, appCriteria);
		// Both lookups key off the link row, so each credential-type mapping comes back with its
		// type name and processor name.
		appSq.addJoin(new Join("APFAppVsAuthCredentialType", "ADSAuthCredentialTypes",
				new String[] { "AUTH_TYPE_ID" }, new String[] { "AUTH_TYPE_ID" }, 1));
		appSq.addJoin(new Join("APFAppVsAuthCredentialType", "APFCredentialProcessors",
				new String[] { "PROCESSOR_ID" }, new String[] { "PROCESSOR_ID" }, 1));
		// UI fields join from the application side, separate from the credential-type branch.
		appSq.addJoin(new Join("APFApplications", "APFAppVsUIFields",
				new String[] { "APP_ID" }, new String[] { "APP_ID" }, 1));
		appSq.addJoin(new Join("APFAppVsUIFields", "APFUIFields",
				new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));

		// Only APP_ID is taken from APFApplications, so the application's name and description are
		// not part of this result.
		appSq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "AUTH_TYPE_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "PROCESSOR_ID"));

		appSq.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
		appSq.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));
		
		appSq.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_ID"));
		appSq.addSelectColumn(Column.getColumn("APFCredentialProcessors", "PROCESSOR_NAME"));
		
		appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
		appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));

		appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
		appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
		appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
		appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
		appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
		appSq.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));
		
		// Returned as fetched, with no emptiness check.
		DataObject appDO = CommonUtil.getPersistence().get(appSq);

		return appDO;
	}
		
		/**
		 * Loads only the UI field mappings and definitions of one application, without the
		 * credential-type tables.
		 */
		public static DataObject getAppAuthUIFieldDo(Long appId) throws Exception {
			
			
			// The filter is on the link table's own APP_ID, so APFApplications is not joined at
			// all.
			Criteria fieldCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0);
			SelectQuery appSq = DBUtil.getJoinQuery("APFAppVsUIFields", "APFUIFields", "FIELD_ID", "FIELD_ID", 1, fieldCriteria);
			// These are the same UI-field columns that getAppAuthorizationDo and getApplicationDo
			// select.
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "APP_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
			appSq.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_SIZE"));

			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_DISPLAY_NAME"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_VALUE"));
			appSq.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));
			
			
			// Returned as fetched; an application without fields gives no rows for these tables.
			DataObject appDO = CommonUtil.getPersistence().get(appSq);

			return appDO;
		}

	/**
	 * Loads the capability links and capability names of one application.
	 */
	public static DataObject getAppCapabilitiesDo(Long appId) throws Exception
	{
		Criteria capabilityCriteria = new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), appId,
				0);
		// This method and getAppEntityDO pass join type 2 to getJoinQuery, where the other methods
		// pass 1.
		SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFAppVsCapability", "APFCapabilities", "CAPABILITY_ID",
				"CAPABILITY_ID", 2, capabilityCriteria);
		// CAPABILITY_ID is selected from both the link row and the capability row.
		capabilityQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "APP_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));

		DataObject appDO = CommonUtil.getPersistence().get(capabilityQuery);
		return appDO;
	}

	/**
	 * Loads the entity link rows and entity names of one application.
	 */
	public static DataObject getAppEntityDO(Long appId) throws Exception
	{
		// The filter is on the link table's APP_ID, so APFApplications is not part of this query.
		Criteria capabilityCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId,
				0);
		SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFAppVsEntity", "APFEntity", "ENTITY_ID", "ENTITY_ID",
				2, capabilityCriteria);
		// APP_ENTITY_ID is kept because the entity-action tables in the queries above join on it.
		capabilityQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "ENTITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_NAME"));

		// Returned as fetched, with no emptiness check.
		DataObject appEntityDo = CommonUtil.getPersistence().get(capabilityQuery);
		return appEntityDo;
	}

	
	
}
