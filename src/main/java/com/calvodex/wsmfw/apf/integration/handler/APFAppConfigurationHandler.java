/*
 * Reads, filters, toggles and deletes application configurations stored in APFAppConfig and its
 * parameter, module, capability and credential mapping tables, and turns the rows into JSON for
 * API callers. The list method builds one select query from sort, status and search input and
 * pages it. It then fills each result's attributes with further per-config lookups through
 * APFAppHandler, the APF_APPLICATIONS integration implementation from ObjectFactory, and each
 * module's reflectively created implementation. The filter-driven query assembles its conditions
 * through constructCriteria and a private enum that maps filter keys to tables, and groups mapping
 * rows with getAppPropertyArray. Status change and delete persist first and then call the
 * integration hooks; delete also removes per-config credential files from the working directory.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods plus two static file-name parts; no per-instance state exists.
 */
public class APFAppConfigurationHandler {

	private static final Logger LOGGER = Logger.getLogger(APFAppConfigurationHandler.class.getName());

	/**
	 * Prefix of the SAP destination file removed on delete; the config id is appended with no
	 * separator, so id 42 gives ABAP_AS_WITHOUT_POOL42.jcoDestination.
	 */
	static String SAP_DESTINATION_NAME = "ABAP_AS_WITHOUT_POOL";
	/**
	 * Folder under the working directory that holds per-config key files named after the config
	 * id, such as 42.p12.
	 */
	static String GOOGLE_P12_FILE_FOLDER_NAME ="GoogleApps";

	/**
	 * Appends one JSON:API-style resource per matching configuration to data, and writes
	 * pagination and search flags into meta; nothing is returned. Any exception is logged, and
	 * data keeps the entries added before it. A null isSSO or appStatus throws inside the try and
	 * is only logged. Each row triggers several further lookups, so pageSize bounds the work done
	 * per call.
	 */
	public static void getAllAppConfigDetails(JSONArray data, JSONObject meta, int pageSize, int pageNumber, JSONObject searchCrit,
											  JSONObject sortDetails, String appStatus, Boolean isSSO) {
		try {
			SelectQuery appConfigQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_BIG_ICON"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "DESCRIPTION"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));

			// Only names in the whitelist reach the query, matched case-insensitively; anything
			// else falls back to APP_CONFIG_NAME. Example: COLUMN_NAME "display_name" resolves to
			// DISPLAY_NAME and sorts on APFApplications, while "foo" sorts on
			// APFAppConfig.APP_CONFIG_NAME. IS_ASCENDING defaults to true.
			if (sortDetails != null && sortDetails.length() != 0) {
				String columnName = sortDetails.optString("COLUMN_NAME", "APP_CONFIG_NAME"),
						tableName = "APFAppConfig";
				String[] sortColumns = {"APP_CONFIG_ID", "APP_ID", "APP_CONFIG_NAME", "APP_BIG_ICON", "DESCRIPTION", "IS_ENABLED", "DISPLAY_NAME"};
				String sortColumnName = "APP_CONFIG_NAME";
				for (String sortColumn : sortColumns) {
					if (sortColumn.equalsIgnoreCase(columnName)) {
						sortColumnName = sortColumn;
						break;
					}
				}
				columnName = sortColumnName;
				// DISPLAY_NAME is a column of APFApplications, which is reachable through the join
				// added below.
				if (columnName.equalsIgnoreCase("DISPLAY_NAME")) {
					tableName = "APFApplications";
				}
				appConfigQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), sortDetails.optBoolean("IS_ASCENDING", true)));
			} else {
				appConfigQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), true));
			}

			// APFAppProps is reached through APFApplications so that the visibility condition
			// below can read IS_VISIBLE and IS_CUSTOM_APP.
			Join confAppJoin = new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2),
					appPropsJoin = new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1);
			appConfigQuery.addJoin(confAppJoin);
			appConfigQuery.addJoin(appPropsJoin);
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			// The integration implementation may contribute its own restriction; a null result
			// means it adds none, and the visibility condition is then used alone.
			Criteria appConfigCriteria = integrationImpl.getAppConfigListCritForEntityMapping();
			// A config is listed when its application is marked visible or is a custom app.
			Criteria listAppConfigCriteria = new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), Boolean.TRUE, 0);
			listAppConfigCriteria = listAppConfigCriteria.or(new Criteria(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"), Boolean.TRUE, 0));
			appConfigCriteria = (appConfigCriteria == null)? listAppConfigCriteria : appConfigCriteria.and(listAppConfigCriteria);
			if (isSSO) {
				appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0));
			}
			// Any value other than "ALL" is resolved through APFApplicationStatus.getStatus, and
			// its status value is compared with IS_ENABLED. A non-ALL status together with isSSO
			// adds two IS_ENABLED conditions joined by AND.
			if(!appStatus.equals("ALL")){
				APFConstants.APFApplicationStatus status= APFConstants.APFApplicationStatus.getStatus(appStatus);
				appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig","IS_ENABLED"),status.getStatusValue(),0));
			}

			// Conditions for each present, non-empty search key are ANDed in the fixed order of
			// searchColumns; keys outside this list are ignored.
			if (searchCrit != null && searchCrit.length() != 0) {
				Criteria criteria = null;
				String[] searchColumns = {"APP_CONFIG_NAME", "DISPLAY_NAME", "MODULE", "CAPABILITY", "CONNECTION_STATUS"};
				for (String column : searchColumns) {
					String searchData = searchCrit.optString(column);
					if (searchCrit.has(column) && !searchData.isEmpty()) {
						Criteria searchCriteria = null;
						String tableName = "APFAppConfig";
						if (column.equalsIgnoreCase("DISPLAY_NAME")) {
							tableName = "APFApplications";
						}
						// MODULE holds a JSON array string of module names. A subquery on
						// APFModules, scoped by APFCommonUtil.appendServiceEndpoint, resolves the
						// names to ids. These ids are matched against enabled APFAppConfigVsModule
						// rows, whose join is added only for this search.
						if (column.equalsIgnoreCase("MODULE")) {
							Object[] selectedModule = new JSONArray(searchCrit.optString(column)).toList().toArray();
							SelectQuery moduleQuery = new SelectQueryImpl(Table.getTable("APFModules"));
							moduleQuery.setCriteria(new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), selectedModule, 8));
							moduleQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
							APFCommonUtil.appendServiceEndpoint(moduleQuery);
							DerivedColumn moduleCol = new DerivedColumn("MODULE_NAME", moduleQuery);
							appConfigQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsModule", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
							searchCriteria = new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), moduleCol, 8);
							searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"), 1, 0));
						} else if (column.equalsIgnoreCase("CAPABILITY")) {
							// CAPABILITY also holds a JSON array string. A list containing "ALL"
							// adds no condition, so ["ALL","X"] behaves the same as no capability
							// search.
							List<Object> searchList = new JSONArray(searchCrit.optString(column)).toList();
							if (searchList.contains("ALL")) {
								continue;
							}
							Object[] selectedModule = searchList.toArray();
							SelectQuery capabilityQuery = new SelectQueryImpl(Table.getTable("APFCapabilities"));
							capabilityQuery.setCriteria(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), selectedModule, 8));
							capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
							DerivedColumn capabilityCol = new DerivedColumn("CAPABILITY_NAME", capabilityQuery);
							appConfigQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
							searchCriteria = new Criteria(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"), capabilityCol, 8);
							searchCriteria = searchCriteria.and(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, 0);
						} else if (column.equalsIgnoreCase("CONNECTION_STATUS")) {
							// A status of 0, or a non-numeric value that optInt reads as 0, builds
							// no condition. Otherwise configs are matched through their
							// credentials whose AUTH_CREDENTIAL_STATUS equals the given value.
							if (searchCrit.optInt("CONNECTION_STATUS")!=0){
								SelectQuery credentialStatusQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
								credentialStatusQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_STATUS"), searchCrit.optString(column), 0));
								credentialStatusQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
								DerivedColumn credentialStatusColumn = new DerivedColumn("CREDENTIAL_STATUS", credentialStatusQuery);
								appConfigQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsAuthCredentials", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
								searchCriteria=new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID"),credentialStatusColumn,8);
							}
						} else {
							// APP_CONFIG_NAME and DISPLAY_NAME get a pattern criterion built from
							// the input by StringUtil.formatCriteriaValue, on the table chosen
							// above.
							searchCriteria = new Criteria(Column.getColumn(tableName, column), StringUtil.formatCriteriaValue(searchData, 12), 12, false);
						}
						criteria = (criteria == null) ? searchCriteria : criteria.and(searchCriteria);
					}
				}
				// True when at least one search condition was built. A searchCrit holding only
				// empty values, or only a CAPABILITY list with ALL, reports false.
				meta.put("IS_SEARCH_ENABLED", criteria != null);
				appConfigCriteria = (appConfigCriteria == null)? criteria : appConfigCriteria.and(criteria);
			}

			if(appConfigCriteria != null){
				appConfigQuery.setCriteria(appConfigCriteria);
			}

			// The total is counted on the fully filtered query before the range is set, so the
			// pagination meta covers all matches and not just one page. A pageSize of 0 or below
			// returns every match and writes no pagination meta.
			if (pageSize > 0) {
				Integer totalCount = (int) DBUtilHandler.getTotalCount(appConfigQuery);
				JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
				Range range = DBUtil.constructRange(pageNumber, pageSize);
				appConfigQuery.setRange(range);
			}

			// Only the selected APFAppConfig columns are used from this result; the application
			// details are reread for each row below.
			DataObject appConfigDO = CommonUtil.getPersistenceLite().get(appConfigQuery);
			if (appConfigDO.containsTable("APFAppConfig")) {
				Persistence persistence = CommonUtil.getPersistence();
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				// Fetched once per call and reused for every row's MAPPED_FOR_*_COUNT entries.
				JSONArray assignmentModuleList = integrationImpl.getAvailableAssignmentModules();
				Iterator appConfigItr = appConfigDO.getRows("APFAppConfig");
				while (appConfigItr.hasNext()) {
					Row appConfigRow = (Row) appConfigItr.next();
					// The id is converted through its string form, so any numeric column type
					// yields a Long.
					Long configId = Long.parseLong(appConfigRow.get("APP_CONFIG_ID").toString());
					// The enabled capabilities feed both the unsupported-connection check and the
					// per-capability flags further down.
					DataObject capabilityDO = APFAppHandler.getAppConfigEnabledCapabilities(configId);
					JSONObject appConfigModelData = new JSONObject();
					appConfigModelData.put("type", "apfapp-configuration");
					appConfigModelData.put("id", configId);
					JSONObject attributes = new JSONObject();
					attributes.put("APP_CONFIG_ID", configId);
					Long appId = Long.parseLong(appConfigRow.get("APP_ID").toString());
					attributes.put("APP_ID", appId);
					// APP_NAME from this row drives the unsupported-connection check and is passed
					// to every module implementation below.
					Row appRow = (Row) DBUtil.getRowFromTable(persistence, "APFApplications", "APP_ID", (Object) appId);
					String appName = appRow.get("APP_NAME").toString();
					if (APFAppHandler.isUnsupportedConnectionForApp(appName,capabilityDO)) {
						attributes.put("IS_UNSUPPORTED_CONNECTION_TYPE", Boolean.TRUE);
					}
					attributes.put("APP_NAME", appRow.get("APP_NAME").toString());
					attributes.put("DISPLAY_NAME", appRow.get("DISPLAY_NAME").toString());
					// A null or empty LOGO_CLASS becomes "", so the key is always present.
					attributes.put("LOGO_CLASS", StringUtil.isNullOrEmpty((String) appRow.get("LOGO_CLASS"))? "" : appRow.get("LOGO_CLASS").toString());
					attributes.put("APP_CONFIG_NAME", appConfigRow.get("APP_CONFIG_NAME"));
					attributes.put("APP_BIG_ICON", APFAppHandler.getBase64AppIcon((String) appConfigRow.get("APP_BIG_ICON")));
					attributes.put("DESCRIPTION", appConfigRow.get("DESCRIPTION"));
					// The cast unboxes the column value; a null IS_ENABLED throws and is caught by
					// the outer handler, which ends the whole listing.
					attributes.put("IS_ENABLED", (boolean) appConfigRow.get("IS_ENABLED"));
					Iterator<Row> appConfigVsCapabilitiesItr = capabilityDO.getRows("APFCapabilities");
					StringBuilder enabledCapabilities = new StringBuilder();
					while (appConfigVsCapabilitiesItr.hasNext()) {
						Row appConfigVsCapabilitiesRow = appConfigVsCapabilitiesItr.next();
						// Each enabled capability adds a flag key: a CAPABILITY_NAME of X gives
						// IS_X_ENABLED=true. Capabilities that are not enabled add no key rather
						// than a false value.
						attributes.put("IS_" + (String) appConfigVsCapabilitiesRow.get("CAPABILITY_NAME") + "_ENABLED", Boolean.TRUE);
						// IS_MODIFY_FROM_DIRECTORY is set to false only while no capability row has
						// set it yet, so a true value is never overwritten. With no capabilities
						// the key is never set.
						if(appRow.get("APP_TYPE").equals(1L) && appConfigVsCapabilitiesRow.get("CAPABILITY_NAME").equals(ApplicationConstants.APFCapability.IMPORT_SYNC.getCapabilityName())) {
							attributes.put("IS_MODIFY_FROM_DIRECTORY", Boolean.TRUE);
						}else if(!attributes.has("IS_MODIFY_FROM_DIRECTORY")){
							attributes.put("IS_MODIFY_FROM_DIRECTORY", Boolean.FALSE);
						}
						enabledCapabilities.append(appConfigVsCapabilitiesRow.get("CAPABILITY_DISPLAY_NAME"));

						// The separator is added only when another row follows, so display names A
						// and B give "A, B", and no capabilities give "".
						if(appConfigVsCapabilitiesItr.hasNext()){
							enabledCapabilities.append(", ");
						}
					}
					attributes.put("ENABLED_CAPABILITIES", enabledCapabilities.toString());
					DataObject uiFieldsDO = APFAppHandler.getAppUIFieldsDO(appId);
					// Names of secured UI fields. Their parameter values are written as "" below,
					// so the stored values are not returned. An app without APFUIFields rows has
					// no secured fields.
					ArrayList securedFieldNames = uiFieldsDO.containsTable("APFUIFields") ? APFAppHandler.getSecuredFieldNames(uiFieldsDO) : new ArrayList();
					Criteria appConfigParamsCriteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), configId, 0);
					appConfigParamsCriteria = appConfigParamsCriteria.and(new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), APFConstants.APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS, 9, false));
					DataObject appConfigParamsDO = persistence.get("APFAppConfigParams", appConfigParamsCriteria);
					Iterator appConfigParamsItr = appConfigParamsDO.getRows("APFAppConfigParams");
					while (appConfigParamsItr.hasNext()) {
						// appConfigRow is reused for parameter rows here; all values from the
						// config row itself were already read above.
						appConfigRow = (Row) appConfigParamsItr.next();
						String paramName = (String) appConfigRow.get("PARAM_NAME");
						// Each parameter becomes a top-level attribute. Secured names map to "", a
						// MODULES parameter is parsed from its stored JSON text into an array, and
						// any other parameter keeps its raw value. A MODULES value that is not
						// valid JSON throws into the outer handler.
						attributes.put(paramName, securedFieldNames.contains(paramName) ? "" : (paramName.equals("MODULES") ? new JSONArray(appConfigRow.get("PARAM_VALUE").toString()) : appConfigRow.get("PARAM_VALUE")));
					}
					StringBuilder selectedModules = new StringBuilder();
					StringBuilder selectedModulesDisplayName = new StringBuilder();
					JSONArray selectedModulesArray = new JSONArray();
					DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(configId);
					Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
					while (modulesItr.hasNext()) {
						Row moduleRow = modulesItr.next();
						JSONObject moduleProps = JSONUtil.rowToJSON(moduleRow);
						selectedModules.append(moduleProps.optString("MODULE_DISPLAY_NAME", null));
						// Module display names are used as resource keys and translated through
						// the shared bundle; they are appended in row order.
						selectedModulesDisplayName.append(rb.getString(moduleProps.optString("MODULE_DISPLAY_NAME", null)));
						selectedModulesArray.put(moduleProps.getLong("MODULE_ID"));
					}
					// SELECTED_MODULES and MODULES carry the same array of enabled module ids,
					// which replaces any MODULES parameter written above.
					attributes.put("SELECTED_MODULES", selectedModulesArray);
					attributes.put("MODULES", selectedModulesArray);
					attributes.put("SELECTED_MODULES_NAME", selectedModules.toString());
					attributes.put("SELECTED_MODULES_DISPLAY_NAME", selectedModulesDisplayName.toString());
					// Entity names are upper-cased into the key, so an entity named user yields
					// MAPPED_FOR_USER_COUNT, holding that entity's assigned count for this config.
					for (int i = 0; i < assignmentModuleList.length(); i++) {
						String entityName = assignmentModuleList.getString(i);
						attributes.put("MAPPED_FOR_" + entityName.toUpperCase() + "_COUNT", integrationImpl.getInstanceForEntity(entityName).getAssignedEntityCount(configId));
					}

					// Every module of the application, enabled for this config or not, gets a
					// fresh instance of its IMPL_CLASS, and that instance may add or overwrite
					// attributes. The flag tells whether this config's module mapping exists and
					// is enabled; a missing mapping counts as disabled. The trailing true marks
					// the list view, where the single-config view passes false.
					modulesDO = APFAppHandler.getAppModulesDO(appId, null);
					modulesItr = modulesDO.getRows("APFModules");
					while (modulesItr.hasNext()) {
						Row moduleRow = modulesItr.next();
						JSONObject appConfigModule = APFAppHandler.getAppConfigModuleDetails(configId, (Long) moduleRow.get("MODULE_ID"));
						APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
						appModuleInterface.getModuleAppConfigProps(configId, appName, attributes, appConfigModule != null && appConfigModule.getBoolean("IS_ENABLED"), true);
					}

					// This runs after the modules, so an AUTH_CREDENTIAL_ID they add is seen, as
					// is one from a parameter. The value must be a Long for the cast, and its
					// credential status type becomes CONNECTION_STATUS.
					if(attributes.has("AUTH_CREDENTIAL_ID") && attributes.get("AUTH_CREDENTIAL_ID")!=null ){
						CredentialConstants.CREDENTIAL_STATUS credentialStatus = CredentialHandler.getCredentialStatus((Long) attributes.get("AUTH_CREDENTIAL_ID"));
						attributes.put("CONNECTION_STATUS", credentialStatus.getStatusType());
					}else{
						attributes.put("CONNECTION_STATUS", 0l);
					}

					appConfigModelData.put("attributes", attributes);
					data.put(appConfigModelData);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting all application configurations :: ", e);
		}
	}


	/**
	 * Returns one JSON object per APFAppConfig row matching the filter, each extended with
	 * MODULES, CAPABILITIES and AUTH_CREDENTIALS arrays. filter maps APFAppConfigFilter keys to
	 * arrays of condition objects such as
	 * {"OPERATOR":"AND","CRIT_COLUMN":"MODULE_NAME","CRIT_VALUE":"X","QUERY_TYPE":q,"IS_ENABLED":true}.
	 * An unknown key throws, and unlike the list method, exceptions propagate to the caller.
	 */
	public static JSONArray getAppConfigDetails(JSONObject filter) throws Exception {
		JSONArray appConfigArray = new JSONArray();
		Iterator<String> criteriaIterator = filter.keys();
		Criteria appConfigDetailsCriteria = null;
		// The criteria argument is still null here; conditions are collected below and applied
		// once with setCriteria after the loop.
		SelectQuery appConfigDetailsQuery = DBUtil.getJoinQuery("APFApplications", "APFAppConfig", "APP_ID", "APP_ID", 2, appConfigDetailsCriteria);
		appConfigDetailsQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
		appConfigDetailsQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));

		appConfigDetailsQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsModule", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
		appConfigDetailsQuery.addJoin(new Join("APFAppConfigVsModule", "APFModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));

		appConfigDetailsQuery.addJoin(new Join("APFAppConfig","APFAppConfigVsAuthCredentials",new String[] { "APP_CONFIG_ID" }, new String[] { "APP_CONFIG_ID" }, 1));

		// Selecting the key and mapping columns of every joined table lets getAppPropertyArray
		// later find the mapping rows and their target rows inside this single DataObject.
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));

		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFApplications", "SUPPORTED_LHS_BIT"));

		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));

		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_BIT"));

		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_AUTH_CREDENTIALS_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID"));

		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_MODULE_MAPPING_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"));

		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_CAPABILITY_MAPPING_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"));
		appConfigDetailsQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"));

		// Conditions are chained in the order filter.keys() yields them, and each
		// constructCriteria call combines the expression built so far with one new condition. The
		// result of mixing AND and OR therefore depends on that order: A, then OR B, then AND C
		// gives (A OR B) AND C.
		while(criteriaIterator.hasNext()){
			String criteriaProperty = criteriaIterator.next();
			APFAppConfigFilter appConfigFilter = APFAppConfigFilter.getFilter(criteriaProperty);
			switch (appConfigFilter) {
				case MODULES:
				case CAPABILITIES:
					JSONArray modulesQueryArray = filter.getJSONArray(criteriaProperty);
					for (int i = 0; i < modulesQueryArray.length(); i++) {
						JSONObject moduleObject = modulesQueryArray.getJSONObject(i);
						// The very first condition ignores its OPERATOR, so the key may be left
						// out there. Later conditions whose operator is neither AND nor OR add
						// nothing.
						appConfigDetailsCriteria = constructCriteria(appConfigDetailsCriteria, moduleObject.optString("OPERATOR"),appConfigFilter.getFilterTable(),
								moduleObject.getString("CRIT_COLUMN"), moduleObject.get("CRIT_VALUE"), moduleObject.getInt("QUERY_TYPE"));
						// IS_ENABLED is honoured only for MODULES and CAPABILITIES, the two
						// filters with a mapping table. It ANDs a condition on that table's
						// IS_ENABLED, and optBoolean gives true when the value is not a boolean.
						if(moduleObject.has("IS_ENABLED")){
							appConfigDetailsCriteria = constructCriteria(appConfigDetailsCriteria, "AND", appConfigFilter.getFilterMappingTable(),
									"IS_ENABLED", moduleObject.optBoolean("IS_ENABLED", true), 0);
						}
					}
					break;
				case AUTH_CREDENTIALS:
				case APPLICATION:
				case APP_CONFIG:
					// These filters accept no IS_ENABLED and apply each condition directly to
					// their single table.
					JSONArray appConfigQueryArray = filter.getJSONArray(criteriaProperty);
					for (int i = 0; i < appConfigQueryArray.length(); i++) {
						JSONObject appConfigQueryObject = appConfigQueryArray.getJSONObject(i);
						appConfigDetailsCriteria = constructCriteria(appConfigDetailsCriteria, appConfigQueryObject.optString("OPERATOR"),appConfigFilter.getFilterTable(),
								appConfigQueryObject.getString("CRIT_COLUMN"), appConfigQueryObject.get("CRIT_VALUE"),
								appConfigQueryObject.getInt("QUERY_TYPE"));
					}
					break;
				// getFilter throws on unknown keys, so every value reaching the switch is one of
				// the five cases above.
				default:
					break;
			}
		}
		appConfigDetailsQuery.setCriteria(appConfigDetailsCriteria);
		DataObject appConfigDetailsDO = CommonUtil.getPersistence().get(appConfigDetailsQuery);
		if (appConfigDetailsDO.containsTable("APFAppConfig")) {
			Iterator<Row> appConfigDetailsItr = appConfigDetailsDO.getRows("APFAppConfig");
			while (appConfigDetailsItr.hasNext()) {
				JSONObject appConfig = JSONUtil.rowToJSON(appConfigDetailsItr.next());
				// These arrays are built from the mapping rows of the current config only.
				Object currentConfigId = appConfig.get("APP_CONFIG_ID");
				// getAppPropertyArray returns null when nothing matches, and org.json's put with a
				// null value removes the key. A config with no enabled module mapping therefore
				// lacks MODULES instead of holding an empty array, and the same holds for the two
				// keys below.
				appConfig.put("MODULES", getAppPropertyArray(appConfigDetailsDO, "APFModules", "APFAppConfigVsModule", "MODULE_ID",
						new Criteria(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"), Boolean.TRUE, 0).and(new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), currentConfigId, 0))));
				appConfig.put("CAPABILITIES", getAppPropertyArray(appConfigDetailsDO, "APFCapabilities", "APFAppConfigVsCapability", "CAPABILITY_ID",
						new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, 0).and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), currentConfigId, 0))));
				// The mapping table is passed as both tables, so each entry is an
				// APFAppConfigVsAuthCredentials row carrying the referenced AUTH_CREDENTIAL_ID.
				appConfig.put("AUTH_CREDENTIALS", getAppPropertyArray(appConfigDetailsDO, "APFAppConfigVsAuthCredentials", "APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID",
						new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), currentConfigId, 0)));
				appConfigArray.put(appConfig);
			}
		}
		return appConfigArray;
	}

	/**
	 * Maps the top-level keys accepted by getAppConfigDetails(JSONObject) to the table their
	 * conditions address. For MODULES and CAPABILITIES it also names the mapping table that holds
	 * the per-config IS_ENABLED flag.
	 */
	private enum APFAppConfigFilter {

		MODULES("MODULES", "APFModules", "APFAppConfigVsModule"), CAPABILITIES("CAPABILITIES", "APFCapabilities", "APFAppConfigVsCapability"),
		AUTH_CREDENTIALS("AUTH_CREDENTIALS","APFAppConfigVsAuthCredentials"), APPLICATION("APPLICATION", "APFApplications"),
		APP_CONFIG("APP_CONFIG","APFAppConfig");

		private final String filterName;
		private final String filterTable;
		private final String filterMappingTable;
		/**
		 * Filled once by the static block from each constant's filter name; enum constants are
		 * created before this block runs, so values() is complete there.
		 */
		private static final Map<String, APFAppConfigFilter> LOOKUP = new HashMap<>();

		static {
			for (APFAppConfigFilter filter : values()) {
				LOOKUP.put(filter.getFilterName(), filter);
			}
		}

		APFAppConfigFilter(String filterName, String filterTable, String filterMappingTable) {
			this.filterName = filterName;
			this.filterTable = filterTable;
			this.filterMappingTable = filterMappingTable;
		}

		/**
		 * Constants built with this constructor have a null mapping table; getAppConfigDetails
		 * reads the mapping table only for MODULES and CAPABILITIES.
		 */
		APFAppConfigFilter(String filterName, String filterTable) {
			this.filterName = filterName;
			this.filterTable = filterTable;
			this.filterMappingTable = null;
		}

		public String getFilterName() {
			return filterName;
		}

		public String getFilterTable() {
			return filterTable;
		}

		public String getFilterMappingTable() {
			return filterMappingTable;
		}

		/**
		 * The lookup is exact and case-sensitive, so "modules" fails. The checked Exception
		 * propagates out of getAppConfigDetails(JSONObject).
		 */
		public static APFAppConfigFilter getFilter(String filterName) throws Exception {
			APFAppConfigFilter filter = LOOKUP.get(filterName);
			if (filter == null) {
				throw new Exception("Invalid Filter type");
			}
			return filter;
		}

	}


	/**
	 * Folds one condition into an existing Criteria. With null criteria, the new condition is
	 * returned alone and criteriaOperator is never read. Otherwise "AND" or "OR", in exact case,
	 * combines the condition with the expression so far. Any other operator returns criteria
	 * unchanged, and a null operator throws NullPointerException from equals.
	 */
	public static Criteria constructCriteria(Criteria criteria, String criteriaOperator,String table, String critColumn, Object critValue, int queryType) {
		if(criteria == null) {
			return new Criteria(Column.getColumn(table, critColumn), critValue, queryType);
		}else{
			if(criteriaOperator.equals("AND")) {
				criteria = criteria.and(new Criteria(Column.getColumn(table, critColumn), critValue, queryType));
			}else if(criteriaOperator.equals("OR")) {
				criteria = criteria.or(new Criteria(Column.getColumn(table, critColumn), critValue, queryType));

			}
		}
		return criteria;
	}


	/**
	 * Collects as JSON the propertyTableName rows referenced by the propertyMappingTable rows that
	 * match criteria. It works entirely inside an already loaded DataObject and makes no database
	 * query, so both tables must have been selected into dataObject. Each mapping row's
	 * propertyPKColumn value picks the target row. Duplicate references produce duplicate entries,
	 * and no matches give null rather than an empty array.
	 */
	public static JSONArray getAppPropertyArray(DataObject dataObject, String propertyTableName, String propertyMappingTable, String propertyPKColumn, Criteria criteria) throws Exception{
		JSONArray propertyArray = new JSONArray();
		Iterator<Row> propertyIterator = dataObject.getRows(propertyMappingTable, criteria);
		while (propertyIterator.hasNext()){
			JSONObject propertyMappingRow = JSONUtil.rowToJSON(propertyIterator.next());
			Criteria propertyCriteria = new Criteria(Column.getColumn(propertyTableName, propertyPKColumn), propertyMappingRow.get(propertyPKColumn), 0);
			Row propertyRow = dataObject.getRow(propertyTableName, propertyCriteria);
			propertyArray.put(JSONUtil.rowToJSON(propertyRow));
		}
		return propertyArray.isEmpty() ? null : propertyArray;
	}

	/**
	 * Lists configurations mapped to a module named SAML_SSO or OAUTH_SSO, ordered by config name.
	 * Each entry holds its selected APFAppConfig columns merged with its application's APP_ID and
	 * APP_NAME. Errors are logged, and the array built so far is returned.
	 */
	public static JSONArray getSSOAppConfig() {
		JSONArray ssoConfiguredApplications = new JSONArray();
		try {
			SelectQuery appConfigQuery = DBUtil.getJoinQuery("APFApplications", "APFAppConfig", "APP_ID", "APP_ID", 2, null);
			Object[] SSO_APPLICATION_ARRAY = {"SAML_SSO", "OAUTH_SSO"};
			SelectQuery moduleQuery = new SelectQueryImpl(Table.getTable("APFModules"));
			moduleQuery.setCriteria(new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), SSO_APPLICATION_ARRAY, 8));
			moduleQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
			// Applies the same endpoint scoping to the module subquery as the MODULE search in the
			// list method.
			APFCommonUtil.appendServiceEndpoint(moduleQuery);
			DerivedColumn moduleCol = new DerivedColumn("MODULE_NAME", moduleQuery);
			appConfigQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsModule", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
			Criteria ssoEnabledAppConfigCrit = new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), moduleCol, 8);

			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "DESCRIPTION"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
			appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
			appConfigQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), true));
			appConfigQuery.setCriteria(ssoEnabledAppConfigCrit);
			DataObject ssoConfiguredAppsDO = CommonUtil.getPersistence().get(appConfigQuery);
			if (ssoConfiguredAppsDO.containsTable("APFAppConfig")) {
				Iterator<Row> ssoConfiguredAppsIterator = ssoConfiguredAppsDO.getRows("APFAppConfig");
				while (ssoConfiguredAppsIterator.hasNext()) {
					Row ssoConfiguredAppRow =ssoConfiguredAppsIterator.next();
					// The application row comes from the same DataObject, found by the config's
					// APP_ID, so no extra query runs per row.
					Row ssoApplicationRow=ssoConfiguredAppsDO.getRow("APFApplications",new Criteria(Column.getColumn("APFApplications","APP_ID"),ssoConfiguredAppRow.get("APP_ID") ,0));
					JSONObject confiuredAppObject = JSONUtil.rowToJSON(ssoConfiguredAppRow);
					JSONUtil.mergeJSON(JSONUtil.rowToJSON(ssoApplicationRow),confiuredAppObject,false);
					ssoConfiguredApplications.put(confiuredAppObject);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting all SSO application configurations :: ", e);
		}
		return ssoConfiguredApplications;
	}

	/**
	 * Builds the single-config JSON:API resource for configId, with attributes much like a list
	 * entry. It writes SERVICE_NAME from the application's DISPLAY_NAME and writes no
	 * DISPLAY_NAME, LOGO_CLASS, SELECTED_MODULES or CONNECTION_STATUS itself, and its id is a
	 * string. An unknown id, or any exception, yields an empty object.
	 */
	public static JSONObject getAppConfigDataAsJSONObject(Long configId) {
		JSONObject configData = new JSONObject();
		ArrayList<String> tableList = new ArrayList<>();
		tableList.add("APFAppConfig");
		tableList.add("APFAppConfigParams");
		tableList.add("APFApplications");
		boolean[] isLeftJoins = new boolean[tableList.size()];
		Arrays.fill(isLeftJoins, true);
		try {
			Persistence persistence = CommonUtil.getPersistence();
			// From this joined result only the first APFAppConfig row is used; the application row
			// and the parameters are fetched separately below.
			SelectQuery query = QueryConstructor.get(tableList, isLeftJoins, new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), configId, 0));
			DataObject configDO = persistence.get(query);
			if (configDO.containsTable("APFAppConfig")) {
				configData.put("type", "apfapp-configuration");
				configData.put("id", configId.toString());
				Row configRow = configDO.getFirstRow("APFAppConfig");
				JSONObject attributes = new JSONObject();
				attributes.put("APP_CONFIG_ID", configId);
				APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
				// Counts are written twice, first per supported entity with the name as given,
				// then per assignment module with the name upper-cased. Where both produce the
				// same key, the later value wins.
				List<String> supportedEntities = integrationImpl.getSupportedEntitiesList();
				for (String supportedEntity : supportedEntities) {
					APFEntityAssignmentInterface entityImpl = integrationImpl.getInstanceForEntity(supportedEntity);
					attributes.put("MAPPED_FOR_" + supportedEntity + "_COUNT", entityImpl.getAssignedEntityCount(configId));
				}
				Long appId = Long.parseLong(configRow.get("APP_ID").toString());
				attributes.put("APP_ID", appId);
				Row appRow = (Row) DBUtil.getRowFromTable(persistence, "APFApplications", "APP_ID", (Object) appId);
				String appName = appRow.get("APP_NAME").toString();
				attributes.put("APP_NAME", appRow.get("APP_NAME").toString());
				attributes.put("SERVICE_NAME", appRow.get("DISPLAY_NAME").toString());
				attributes.put("APP_CONFIG_NAME", configRow.get("APP_CONFIG_NAME"));
				attributes.put("APP_BIG_ICON", APFAppHandler.getBase64AppIcon((String) configRow.get("APP_BIG_ICON")));
				attributes.put("DESCRIPTION", configRow.get("DESCRIPTION"));
				attributes.put("IS_ENABLED", (boolean) configRow.get("IS_ENABLED"));
				DataObject uiFieldsDO = APFAppHandler.getAppUIFieldsDO(appId);
				ArrayList securedFieldNames = uiFieldsDO.containsTable("APFUIFields") ? APFAppHandler.getSecuredFieldNames(uiFieldsDO) : new ArrayList();
				Criteria configParamsCrit = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), configId, 0);
				configParamsCrit = configParamsCrit.and(new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), APFConstants.APP_CONFIG_BLACK_LISTED_CLIENT_PARAMS, 9, false));
				DataObject configParamsDO = persistence.get("APFAppConfigParams", configParamsCrit);
				if(configParamsDO.containsTable("APFAppConfigParams")) {
						Iterator config = configParamsDO.getRows("APFAppConfigParams");
					while (config.hasNext()) {
						Row configParamsRow = (Row) config.next();
						String paramName = (String) configParamsRow.get("PARAM_NAME");
						attributes.put(paramName, securedFieldNames.contains(paramName) ? "" : (paramName.equals("MODULES") ? new JSONArray(configParamsRow.get("PARAM_VALUE").toString()) : configParamsRow.get("PARAM_VALUE")));
						}
				}
				// Capabilities are handled after the parameters here, the reverse of the list
				// method, so a parameter named like an IS_X_ENABLED key is replaced by the
				// capability flag.
				DataObject capabilityDO = APFAppHandler.getAppConfigEnabledCapabilities(configId);
				if (APFAppHandler.isUnsupportedConnectionForApp(appName,capabilityDO)) {
					attributes.put("IS_UNSUPPORTED_CONNECTION_TYPE", Boolean.TRUE);
				}
				Iterator<Row> appConfigVsCapabilitiesItr = capabilityDO.getRows("APFCapabilities");
				StringBuilder enabledCapabilities = new StringBuilder();
				while (appConfigVsCapabilitiesItr.hasNext()) {
					Row appConfigVsCapabilitiesRow = appConfigVsCapabilitiesItr.next();
					attributes.put("IS_" + (String) appConfigVsCapabilitiesRow.get("CAPABILITY_NAME") + "_ENABLED", Boolean.TRUE);
					if (appRow.get("APP_TYPE").equals(1L) && appConfigVsCapabilitiesRow.get("CAPABILITY_NAME").equals(ApplicationConstants.APFCapability.IMPORT_SYNC.getCapabilityName())) {
						attributes.put("IS_MODIFY_FROM_DIRECTORY", Boolean.TRUE);
					} else if (!attributes.has("IS_MODIFY_FROM_DIRECTORY")) {
						attributes.put("IS_MODIFY_FROM_DIRECTORY", Boolean.FALSE);
					}
					enabledCapabilities.append(appConfigVsCapabilitiesRow.get("CAPABILITY_DISPLAY_NAME"));
					if (appConfigVsCapabilitiesItr.hasNext()) {
						enabledCapabilities.append(", ");
					}
				}
				attributes.put("ENABLED_CAPABILITIES", enabledCapabilities.toString());
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				StringBuilder selectedModules = new StringBuilder();
				StringBuilder selectedModulesDisplayName = new StringBuilder();
				JSONArray selectedModulesArray = new JSONArray();
				DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(configId);
				Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
				while (modulesItr.hasNext()) {
					Row moduleRow = modulesItr.next();
					JSONObject moduleProps = JSONUtil.rowToJSON(moduleRow);
					selectedModules.append(moduleProps.optString("MODULE_DISPLAY_NAME", null));
					selectedModulesDisplayName.append(rb.getString(moduleProps.optString("MODULE_DISPLAY_NAME", null)));
					selectedModulesArray.put(moduleProps.getLong("MODULE_ID"));
				}
				// Carries only the enabled module ids and replaces any MODULES parameter parsed
				// above.
				attributes.put("MODULES", selectedModulesArray);
				attributes.put("SELECTED_MODULES_NAME", selectedModules.toString());
				attributes.put("SELECTED_MODULES_DISPLAY_NAME", selectedModulesDisplayName.toString());
				JSONArray assignmentModuleList = integrationImpl.getAvailableAssignmentModules();
				for (int i = 0; i < assignmentModuleList.length(); i++) {
					String entityName = assignmentModuleList.getString(i);
					attributes.put("MAPPED_FOR_" + entityName.toUpperCase() + "_COUNT", integrationImpl.getInstanceForEntity(entityName).getAssignedEntityCount(configId));
				}
				// Modules are consulted last, so each implementation sees, and may overwrite,
				// every attribute built so far; false marks the single-config view.
				modulesDO = APFAppHandler.getAppModulesDO(appId, null);
				modulesItr = modulesDO.getRows("APFModules");
				while (modulesItr.hasNext()) {
					Row moduleRow = modulesItr.next();
					JSONObject appConfigModule = APFAppHandler.getAppConfigModuleDetails(configId, (Long) moduleRow.get("MODULE_ID"));
						APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
						appModuleInterface.getModuleAppConfigProps(configId, appName, attributes, (appConfigModule != null && appConfigModule.getBoolean("IS_ENABLED")), false);
				}
				configData.put("attributes", attributes);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting application configurations :: ", e);
		}
		return configData;
	}


	/**
	 * Persists IS_ENABLED first. On disable it then runs handlePostConfigDisable, and in both
	 * cases it calls handleStatusUpdate. The method returns false on any exception, including one
	 * thrown by a hook after the new status is saved, so false does not mean the row is unchanged.
	 */
	public static boolean setConfigStatus(Long appConfigId , boolean status) {
		boolean returnStatus = true;
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject appConfigDO = DBUtil.getDataObject(persistence, "APFAppConfig", "APP_CONFIG_ID", appConfigId);
			Row appConfigRow = appConfigDO.getFirstRow("APFAppConfig");
			appConfigRow.set("IS_ENABLED", status);
			appConfigDO.updateRow(appConfigRow);
			persistence.update(appConfigDO);
			if(!status){
				APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
				integrationImpl.handlePostConfigDisable(appConfigId);
			}
			APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			applicationsImpl.handleStatusUpdate(appConfigId, status);
		} catch (Exception e) {
			returnStatus = false;
			LOGGER.log(Level.SEVERE, "Error occurred while setting configuration status :: ", e);
		}
		return returnStatus;
	}

	public static JSONObject deleteAppConfigData(Long appConfigId) {
		JSONObject responseObj = new JSONObject();
		try {
			// Read before anything is deleted so that it can still be passed to handlePostDelete
			// once the config row is gone.
			Long appId = APFCommonUtil.getAppID(appConfigId);
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			// A response with an errors key stops the delete and is returned as is. Otherwise the
			// same pre-check object is returned after deletion, and also when a later step throws.
			responseObj = integrationImpl.preDeleteCheck(appConfigId);
			if (responseObj.has("errors")) {
				return responseObj;
			}
			boolean deleteEntityStatus = true;
			JSONArray availableModules = integrationImpl.getAvailableAssignmentModules();
			// Only assignment modules whose names are constants of APFAppHandler.EntityMapping are
			// deleted. A failure still lets the remaining ones run, but it blocks the config
			// delete below, leaving the config row in place with some entities already removed.
			for (int i = 0; i < availableModules.length(); i++) {
				String entityName = availableModules.getString(i);
				if(EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName)){
					boolean deleteStatus = integrationImpl.getInstanceForEntity(entityName).deleteEntityDetail(appConfigId);
					if(!deleteStatus){
						deleteEntityStatus = false;
					}
				}
			}
			if (deleteEntityStatus) {
				Persistence persistence = CommonUtil.getPersistence();
				Criteria delCrit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0, false);
				persistence.delete(delCrit);
				integrationImpl.handlePostDelete(appConfigId, appId);

				// For id 42 these paths are GoogleApps/42.p12 and
				// ABAP_AS_WITHOUT_POOL42.jcoDestination under the working directory. At most one
				// file is removed per call, because the SAP file is checked only when no .p12 file
				// exists.
				File gAppsConfigFile = new File(System.getProperty("user.dir") + File.separator + GOOGLE_P12_FILE_FOLDER_NAME + File.separator + appConfigId + ".p12");
				File sapConfigFile = new File(System.getProperty("user.dir") + File.separator + SAP_DESTINATION_NAME + appConfigId +".jcoDestination");
				if (gAppsConfigFile.exists()) {
					gAppsConfigFile.delete();
				} else if (sapConfigFile.exists()) {
					sapConfigFile.delete();
				}
			} else {
				LOGGER.log(Level.SEVERE, "Unable to delete app as some entities mapped to the app were not able to be deleted");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting application configuration data :: ", e);
		}
		return responseObj;
	}


	/**
	 * Returns APP_CONFIG_NAME plus every parameter of the config as flat name/value pairs, so a
	 * parameter named APP_CONFIG_NAME replaces the column value. An unknown id returns an empty
	 * object and an exception returns null, so callers must handle both.
	 */
	public static JSONObject getAppConfigDetails(Long appConfigId) {
		JSONObject configDetails = new JSONObject();
		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("APFAppConfig");
			tablesList.add("APFAppConfigParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), (Object)appConfigId, 0);
			SelectQuery appConfigQuery = QueryConstructor.get(tablesList, isLeftJoins, appConfigCriteria);
			DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigQuery);
			if (appConfigDO.containsTable("APFAppConfig")) {
				Row row = appConfigDO.getFirstRow("APFAppConfig");
				configDetails.put("APP_CONFIG_NAME", row.get("APP_CONFIG_NAME"));
				if (appConfigDO.containsTable("APFAppConfigParams")){
					// The parameter rows are filtered again inside the DataObject by this config's
					// id before being copied.
					Iterator params = appConfigDO.getRows("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), (Object)appConfigId, 0));
					while (params.hasNext()) {
						row = (Row) params.next();
						configDetails.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
					}
				}
			}
			return configDetails;
		}catch (Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred while getting application configuration details :: ", e);
		}
		return null;
	}

	/**
	 * Returns every configuration of the application keyed by APP_CONFIG_ID as a string, for
	 * example {"42":{"APP_CONFIG_ID":42,"APP_CONFIG_NAME":...,"IS_ENABLED":...,...}}. Parameter
	 * values are returned as stored. Exceptions yield null, while an app with no configs yields an
	 * empty object.
	 */
	public static JSONObject getConfiguredAppDetails(Long appId) {
		JSONObject configuredAppDetails = new JSONObject();
		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("APFAppConfig");
			tablesList.add("APFAppConfigParams");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_ID"), (Object) appId, 0);
			SelectQuery appConfigQuery = QueryConstructor.get(tablesList, isLeftJoins, appConfigCriteria);
			DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigQuery);
			Iterator config = appConfigDO.getRows("APFAppConfig");
			while (config.hasNext()) {
				Row row = (Row) config.next();
				Long appConfigId = (Long) row.get("APP_CONFIG_ID");
				JSONObject configDetails = new JSONObject();
				configDetails.put("APP_CONFIG_ID", appConfigId);
				configDetails.put("APP_CONFIG_NAME", row.get("APP_CONFIG_NAME"));
				configDetails.put("IS_ENABLED",row.get("IS_ENABLED"));
				if (appConfigDO.containsTable("APFAppConfigParams")) {
					// The joined DataObject holds the parameters of all the app's configs, so each
					// config takes only the rows with its own APP_CONFIG_ID.
					Iterator params = appConfigDO.getRows("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), (Object) appConfigId, 0));
					while (params.hasNext()) {
						row = (Row) params.next();
						configDetails.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
					}
				}
				configuredAppDetails.put(appConfigId.toString(), configDetails);
			}
			return configuredAppDetails;
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception occurred while getting configured application details :: ", e);
		}
		return null;
	}

	/**
	 * Reads one stored PARAM_VALUE for a config by exact parameter name through
	 * DBUtil.getColumnValue and returns it uncast; no exception handling is done here.
	 */
	public static Object getAppConfigParam(Long appConfigId, String paramName) {
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), (Object)appConfigId, 0);
		criteria = criteria.and(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), (Object) paramName, 0);
		return DBUtil.getColumnValue("APFAppConfigParams", "PARAM_VALUE", criteria);
	}
}
