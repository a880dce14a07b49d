/*
 * Builds the JSON that the directory-sync screens render: advanced settings, attribute dropdown
 * options, primary-source pickers, review counts and per-item review lists, sync and history
 * status badges, and summary cards. The methods are stateless transforms. They take models or
 * persistence DataObjects that the caller has already loaded and return org.json structures, and
 * the static logger is the only shared state. The failed, pending and ignored builders walk
 * APFSyncReviewResults rows, resolve the related rows according to the operation code, and use
 * getActionToPerform, getCategoryOfAction and getNotNullString for labels. A row that throws is
 * logged and its id is returned under errorObjects, and the rest of the list is still built. Some
 * values are resource-bundle keys for the client to resolve, and others are resolved here through
 * ADSResourceBundle.
 */
package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFAppPriorityModel;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.DirectorySyncSummary;
import com.calvodex.wsmfw.apf.sync.model.SyncSettings;
import com.calvodex.wsmfw.apf.util.JSONUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances. The methods share nothing except
 * the logger and can be called in any order.
 */
public class APFSyncClientUtil {

	/**
	 * Written to by the three review-list builders when a row cannot be formatted, and by
	 * getSyncStatusObj when a status code cannot be mapped.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/* Client side - Formatting functions */

	/**
	 * This method will accept SyncSettings - which contains account linking, sync
	 * level settings (incl primary src toggle), attribute mapping, event toggle
	 * (auto creation, deletion & update approval) and scheduler settings to create
	 * the JSON to be displayed in UI
	 * 
	 * @param syncSettings - SyncSettings
	 * @param entities     - appEntities that will be shown to client side
	 * @return Advanced settings to be displayed to client side
	 * @throws Exception
	 */
	public static JSONObject getFormattedAdvancedSettings(SyncSettings syncSettings, List<APFAppEntity> entities)
			throws Exception {
		// The four containers are filled in step. The three arrays each get one element per
		// entity, in the order of entities, so index i in syncSettings, accountLinking and
		// attrMapping describes the same entity.
		final JSONObject advancedSettings = new JSONObject();
		final JSONArray generalSettings = new JSONArray();
		final JSONArray attrMappings = new JSONArray();
		final JSONArray accountLinkings = new JSONArray();

		for (APFAppEntity entity : entities) {
			Long appEntityId = entity.getAppEntityId();
			// Each entity's saved advanced settings are turned into a fresh JSON object. That
			// object is then split three ways: the accountLinking block, the attrMapping array,
			// and the remaining flags, which become the general settings entry.
			JSONObject advSettingsJSON = syncSettings.getSyncAdvSettings(appEntityId).toJSON();

			// The linking block is labelled with the entity's display name and sync level code so
			// the client can title it. It is then moved into the shared accountLinking array.
			JSONObject accountLink = advSettingsJSON.getJSONObject("accountLinking");
			accountLink.put("displayName", entity.getDisplayName());
			accountLink.put("syncLevel", entity.getSyncLevel().getSyncLevelCode());
			accountLinkings.put(accountLink);

			// The key is removed after copying, so the linking block is not sent a second time
			// inside the general settings entry.
			advSettingsJSON.remove("accountLinking");

			final String attrMappingkeys[] = { "displayName", "syncLevel" };
			// The mapping array is passed to JSONUtil.addkeysToJSON along with the keys
			// displayName and syncLevel and the entity's JSON. The array that call returns becomes
			// this entity's attrMapping element.
			JSONArray attrMap = JSONUtil.addkeysToJSON((JSONArray) advSettingsJSON.get("attrMapping"), attrMappingkeys,
					entity.toJSON());
			attrMappings.put(attrMap);

			// As with accountLinking, attrMapping is removed so it appears only in the attrMapping
			// section of the result.
			advSettingsJSON.remove("attrMapping");

			// JSONObject.put returns the same object, so these reassignments keep the reference
			// unchanged. They add display name, entity type name and sync level code to the
			// general entry.
			advSettingsJSON = advSettingsJSON.put("displayName", entity.getDisplayName());
			advSettingsJSON = advSettingsJSON.put("entityName", entity.getEntityType().getEntityTypeName());
			advSettingsJSON = advSettingsJSON.put("syncLevel", entity.getSyncLevel().getSyncLevelCode());

			// Groups lose all three event toggles, so the client shows no auto-create,
			// off-boarding or update-approval switch for them.
			if (Objects.equals(entity.getEntityType(), ApplicationConstants.APFEntityType.GROUP)) {
				advSettingsJSON.remove("isAutoCreationEnabled");
				advSettingsJSON.remove("isAutomaticOffBoardingEnabled");
				advSettingsJSON.remove("isUpdateApprovalRequired");
			} else {
				// Other entity types lose only the toggles whose action the application reports as
				// unsupported for IMPORT. For example, a list of CREATE and DELETE removes
				// isAutoCreationEnabled and isAutomaticOffBoardingEnabled but keeps
				// isUpdateApprovalRequired.
				List<ApplicationConstants.APFEntityAction> unSupportedREntityActionList = APFApplicationUtil
						.getUnSupportedActionsForAppEntity(appEntityId,
								ApplicationConstants.APFApplicationModule.IMPORT);
				for (ApplicationConstants.APFEntityAction unSupportedEntityAction : unSupportedREntityActionList) {
					// Any other action value matches no case and leaves the flags untouched. A
					// repeated action removes a key that is already gone, which does no harm.
					switch (unSupportedEntityAction) {
					case CREATE:
						advSettingsJSON.remove("isAutoCreationEnabled");
						break;
					case MODIFY:
						advSettingsJSON.remove("isUpdateApprovalRequired");
						break;
					case DELETE:
						advSettingsJSON.remove("isAutomaticOffBoardingEnabled");
						break;
					}

				}
			}

			// The trimmed flag object is what the client receives as this entity's general sync
			// settings.
			generalSettings.put(advSettingsJSON);
		}

		// Scheduler settings come once from the whole SyncSettings, not per entity, so all
		// entities share a single schedule block.
		advancedSettings.put("scheduleSettings", syncSettings.getSchedulerConfig().toJSON());
		advancedSettings.put("syncSettings", generalSettings);
		advancedSettings.put("accountLinking", accountLinkings);
		advancedSettings.put("attrMapping", attrMappings);

		return advancedSettings;
	}

	/**
	 * This method will display the account linking settings by mapping display name
	 * with corresponding appEntityId
	 * 
	 * @param accountLinking - List of account linking details
	 * @param appEntities    - List of all supported appEntities for entire UD sync
	 * @return Formatted Account linking
	 * @throws Exception
	 */
	public static JSONObject getFormattedAccountLinking(List<AccountLinking> accountLinking,
			List<APFAppEntity> appEntities) throws Exception {

		// Converts the models, then adds to each linking element the display name of the entity
		// with the same appEntityId. Elements whose id matches no entity are returned without
		// displayName.
		JSONArray accountLinkingJSON = JSONUtil.convertModelsToJSON(accountLinking);

		for (APFAppEntity entityObj : appEntities) {
			// The inner scan runs once per entity, so the cost grows with entities times linkings.
			// That is acceptable only for the short lists these screens use.
			for (int i = 0; i < accountLinkingJSON.length(); i++) {
				JSONObject accountLink = accountLinkingJSON.getJSONObject(i);
				// Compares primitive longs instead of Long objects. getLong throws if an element
				// has no numeric appEntityId.
				if (accountLink.getLong("appEntityId") == entityObj.getAppEntityId().longValue()) {
					accountLink.put("displayName", entityObj.getDisplayName());
					// Writing the same object back at index i does not change the array. The break
					// stops at the first match, so a later element with the same appEntityId is
					// not labelled by this entity.
					accountLinkingJSON.put(i, accountLink);
					break;
				}
			}
		}

		// Wraps the array under accountLinking so the client reads it the same way it reads the
		// advanced settings payload.
		return new JSONObject().put("accountLinking", accountLinkingJSON);
	}

	/**
	 * This will return the attributes for the given list of appEntities and
	 * udAppEntities for account linking settings
	 * 
	 * @param appEntities   - List appEntities supported by UD Sync
	 * @param udAppEntities - List of appEntities for the configured Directory
	 * @return JSONObject containing entity wise appLinking attributes of UD & app
	 *         to display in the dropdown
	 * @throws Exception
	 */
	public static JSONObject getAttribListForAccountLinking(List<APFAppEntity> appEntities,
			List<APFAppEntity> udAppEntities) throws Exception {

		// The result is keyed by each app entity's appEntityId as a string. Each value holds the
		// app linking options and, when a directory entity has the same entityId, the directory
		// linking options.
		JSONObject attributes = new JSONObject();
		// Order matters: getAsAPFSelectOptions maps the first key to text and the second to value,
		// so displayName becomes the label and attributeId the submitted value.
		String modelJSONKeys[] = { "displayName", "attributeId" };

		for (int i = 0; i < appEntities.size(); i++) {
			JSONObject entity = new JSONObject();
			APFAppEntity linkAppEntity = appEntities.get(i);
			Long entityId = linkAppEntity.getEntityId();

			// Linkable attributes are looked up per appEntityId. One lookup is made for the app
			// entity, plus one for each matching directory entity.
			ArrayList<APFAttributeDTO> appLinkingAttrs = APFAttributesUtil
					.getLinkableAttributes(linkAppEntity.getAppEntityId());

			// Directory entities are paired with the app entity by equal entityId. If several
			// match, the last one's options win because put overwrites the key. If none match,
			// udLinkingAttributes is absent for this entity.
			for (int j = 0; j < udAppEntities.size(); j++) {
				APFAppEntity udAppEntity = udAppEntities.get(j);
				// equals is called on entityId, so getEntityId must not return null for the app
				// entity or this line throws NullPointerException.
				if (entityId.equals(udAppEntity.getEntityId())) {
					ArrayList<APFAttributeDTO> udLinkingAttrs = APFAttributesUtil
							.getLinkableAttributes(udAppEntity.getAppEntityId());
					entity.put("udLinkingAttributes", getAsAPFSelectOptions(udLinkingAttrs, modelJSONKeys));
				}
			}

			entity.put("appLinkingAttributes", getAsAPFSelectOptions(appLinkingAttrs, modelJSONKeys));
			// If appEntities holds the same appEntityId twice, the later entry replaces the
			// earlier one in the result.
			attributes.put(String.valueOf(linkAppEntity.getAppEntityId()), entity);
		}

		return attributes;
	}

	/**
	 * This will return the attributes for the given list of appEntities and
	 * udAppEntities for advanced settings
	 * 
	 * @param appEntities   - List appEntities supported by UD Sync
	 * @param udAppEntities - List of appEntities for the configured Directory
	 * @param syncSettings  - Saved sync configuration
	 * @return JSONObject containing entity wise appLinking attributes of UD & app &
	 *         appMappable attributes to display in the dropdown
	 * @throws Exception
	 */
	public static JSONObject getAttribListForAdvSettings(List<APFAppEntity> appEntities,
			List<APFAppEntity> udAppEntities, SyncSettings syncSettings) throws Exception {
		// Same per-entity layout as getAttribListForAccountLinking, with app and directory mapping
		// lists added for the attribute-mapping table.
		JSONObject attributes = new JSONObject();
		String modelJSONKeys[] = { "displayName", "attributeId" };

		for (int i = 0; i < appEntities.size(); i++) {
			JSONObject entity = new JSONObject();
			APFAppEntity linkAppEntity = appEntities.get(i);
			Long entityId = linkAppEntity.getEntityId();

			ArrayList<APFAttributeDTO> appLinkingAttributes = APFAttributesUtil
					.getLinkableAttributes(linkAppEntity.getAppEntityId());

			// The app's mappable attributes are computed from the linking attribute currently
			// saved in syncSettings for this entity, so the list follows the configured link.
			ArrayList<APFAttributeDTO> appMappingAttributes = APFAttributesUtil.getAppMappableAttributes(
					linkAppEntity.getAppEntityId(),
					syncSettings.getSyncAdvSettings(linkAppEntity.getAppEntityId()).getAppLinkingAttrib());

			for (int j = 0; j < udAppEntities.size(); j++) {
				APFAppEntity udAppEntity = udAppEntities.get(j);
				if (entityId.equals(udAppEntity.getEntityId())) {
					ArrayList<APFAttributeDTO> udLinkingAttributes = APFAttributesUtil
							.getLinkableAttributes(udAppEntity.getAppEntityId());
					// Directory mapping candidates are fetched with getMappableAttributes, which
					// takes only the directory appEntityId and no linking attribute.
					ArrayList<APFAttributeDTO> udMappingAttributes = APFAttributesUtil
							.getMappableAttributes(udAppEntity.getAppEntityId());

					entity.put("udLinkingAttributes", getAsAPFSelectOptions(udLinkingAttributes, modelJSONKeys));
					// The directory mapping list is an id-to-name object from
					// getAsADSDropdownValues. The other three lists are arrays of text/value
					// options.
					entity.put("udMappingAttributes", getAsADSDropdownValues(udMappingAttributes));
				}
			}

			entity.put("appLinkingAttributes", getAsAPFSelectOptions(appLinkingAttributes, modelJSONKeys));
			entity.put("appMappingAttributes", getAsAPFSelectOptions(appMappingAttributes, modelJSONKeys));

			attributes.put(String.valueOf(linkAppEntity.getAppEntityId()), entity);
		}

		return attributes;
	}

	/**
	 * This will format model objects in the requested keys to be displayed in
	 * dropdown
	 * 
	 * @param modelList   - List of model data
	 * @param modelKeys   - Attributes to be taken from model
	 * @return List of JSONObjects
	 * @throws Exception
	 */
	public static List<JSONObject> getAsAPFSelectOptions(List<?> modelList,
			String... modelKeys) throws Exception {
		// Position i in modelKeys fills selectOptionKeys[i]: key one becomes text, key two value,
		// key three icon. Passing more than three keys indexes past this array and throws
		// ArrayIndexOutOfBoundsException.
		String selectOptionKeys[] = { "text", "value", "icon" };
		List<JSONObject> selectOptions = new ArrayList<>();

		// Elements that do not implement ModelInterface are skipped; return inside the lambda only
		// moves on to the next element. A null element also fails instanceof and is skipped.
		modelList.forEach(model -> {
			if (!(model instanceof ModelInterface)) {
				return;
			}

			JSONObject option = new JSONObject();
			// Each model is serialised through its own toJSON, so the keys available are whatever
			// that model writes.
			JSONObject modelJSON = ((ModelInterface) model).toJSON();
			for (byte i = 0; i < modelKeys.length; i++) {
				String key = modelKeys[i];
				// opt returns null for a missing key, and org.json's put with a null value removes
				// the key, so the option simply lacks that field. For example,
				// {"displayName":"Mail","attributeId":12} with keys displayName, attributeId gives
				// {"text":"Mail","value":12}.
				option.put(selectOptionKeys[i], modelJSON.opt(key));
			}
			selectOptions.add(option);
		});

		return selectOptions;
	}

	/**
	 * This will return the {UDAttrbiteId: UDAttributeName} as JSON
	 * 
	 * @param attributes - List of UD attribute details
	 * @return JSONObject containing {UDAttrbiteId: UDAttributeName}
	 * @throws Exception
	 */
	public static JSONObject getAsADSDropdownValues(ArrayList<APFAttributeDTO> attributes) throws Exception {
		// Builds a flat id-to-name object. For example, attribute 7 named Mail adds "7":"Mail". A
		// repeated id keeps the last name, and a null display name is stored as the text "null".
		JSONObject jsonObject = new JSONObject();

		for (APFAttributeDTO apfAttribute : attributes) {
			jsonObject.put(String.valueOf(apfAttribute.getAttributeId()),
					String.valueOf(apfAttribute.getDisplayName()));
		}

		return jsonObject;
	}

	/**
	 * This method will give the required data for each attribute of a appEntity
	 * i.e., attributeId, displayName by removing all other details
	 * 
	 * @param attrsList - APFAttributesDTO
	 * @return formatted JSONArray
	 * @throws Exception
	 */
	public static JSONArray getFormattedAttrsList(List<APFAttributeDTO> attrsList) throws Exception {

		// Only attributeId and displayName are kept from each attribute, so the client payload
		// carries nothing else from the DTO.
		String requiredKeys[] = { "attributeId", "displayName" };

		JSONArray attrsJSONArr = JSONUtil.convertModelsToJSON(attrsList, requiredKeys);

		return attrsJSONArr;
	}
	
	
	/**
	 * This method returns Sortable data to whom UI displays app priorities
	 * @param appsList - List of Primary Apps List
	 * @return List of JSON
	 * @throws Exception
	 */
	public static JSONArray getAsSortableComponentData(List<APFAppPriorityModel> appsList,String priorityColumn) throws Exception {
		
		JSONArray sortableData = new JSONArray();
		// Logo classes are fetched in one call for the ids in list order. The code pairs
		// logoClasses.get(index) with appsList.get(index), so it relies on both lists having the
		// same length and order.
		List<String> logoClasses = APFApplicationUtil.getLogoClasses(getAppConfigIds(appsList));
		// Entries are emitted in list order. Sorting on the client uses the index field, not this
		// position.
		IntStream.range(0, appsList.size()).forEach(index -> {
			JSONObject appData = new JSONObject();
			APFAppPriorityModel app = appsList.get(index);
			appData.put("text", app.getAppConfigName());
			// For a logo class x the icon becomes apf-app-x-icon24, the 24-pixel variant of the
			// name used in getPrimarySrcOptions.
			String icon = "apf-app-" + logoClasses.get(index) + "-icon24";
			appData.put("icon",icon);
			// The priority column name is matched case-insensitively. PRIMARY_SOURCE_PRIORITY
			// picks the primary-source priority and any other text picks the attribute priority. A
			// null priorityColumn throws NullPointerException here.
			Integer priority = priorityColumn.equalsIgnoreCase("PRIMARY_SOURCE_PRIORITY") ? app.getPrimarySrcPriority()
					: app.getAttributePriority();
			appData.put("index", priority);
			// appConfigId travels with each entry so a reordered list can be saved back against
			// the right configuration.
			appData.put("appConfigId", app.getAppConfigId());
			sortableData.put(appData);
		});
		
		return sortableData;
	}

	
	/**
	 * This method returns List of AppConfigIds
	 * @param appConfigList - App Configured List
	 * @return List of AppConfigIds
	 * @throws Exception
	 */
	public static List<Long> getAppConfigIds(List<APFAppPriorityModel> appConfigList) throws Exception {

		// Keeps list order and length, including duplicates and null ids, which the logo-class
		// lookups depend on for index pairing.
		List<Long> appConfigIds = new ArrayList<>();

		appConfigList.forEach(priorityModel -> {
			Long appConfigId = priorityModel.getAppConfigId();
			appConfigIds.add(appConfigId);
		});

		return appConfigIds;
	}
	
	
	
	/**
	 * This method returns list of primary srcs to be displayed in select page
	 * @param apfAppPriorityModels - List of entity wise configured apps
	 * @return List of json 
	 * @throws Exception
	 */
	public static List<JSONObject> getPrimarySrcOptions(List<APFAppPriorityModel> apfAppPriorityModels) throws Exception {

		List<JSONObject> primarySrcOptions = new ArrayList<>();
		// Same index pairing with logo classes as getAsSortableComponentData, but with the icon18
		// suffix and the config id as the option value.
		List<String> logoClasses = APFApplicationUtil.getLogoClasses(getAppConfigIds(apfAppPriorityModels));
		// One option per model in list order. Nothing here deduplicates or sorts.
		IntStream.range(0, apfAppPriorityModels.size()).forEach(index -> {
			APFAppPriorityModel priorityModel = apfAppPriorityModels.get(index);
			String icon = "apf-app-" + logoClasses.get(index) + "-icon18";
			JSONObject option = new JSONObject();

			option.put("text", priorityModel.getAppConfigName());
			option.put("value", priorityModel.getAppConfigId());
			option.put("icon", icon);
			primarySrcOptions.add(option);

		});
		return primarySrcOptions;
	}
	
	
	
	/**
	 * This method returns list of primary srcs to show in the search field 
	 * @param primarySrcsList - App Configured List
	 * @return list of json
	 * @throws Exception
	 */
	public static JSONArray getPrimarySrcSearchOptions(List<APFAppPriorityModel> primarySrcsList) throws Exception {
		
		JSONArray options = new JSONArray();
		// The first entry is a catch-all whose client value is a bundle key and whose server value
		// is -1. Filters receiving -1 are expected to mean all sources.
		JSONObject allOption = new JSONObject();
		allOption.put("CLIENT_VALUE","apf.common.text.all");
		allOption.put("SERVER_VALUE",-1);
		options.put(allOption);
		
		// The remaining entries follow the list order, with the config name shown to the user and
		// the config id sent to the server.
		primarySrcsList.forEach(primarySrc -> {
			JSONObject option = new JSONObject();
			option.put("SERVER_VALUE", primarySrc.getAppConfigId());
			option.put("CLIENT_VALUE",primarySrc.getAppConfigName());
			options.put(option);
		});
		
		return options;
	}
	
	/**
	 * This method returns result of review details and create format as UI needed
	 * @param reviewCounts - Review Count
	 * @param accountLinking - Account Linking title
	 * @return list of json
	 * @throws Exception
	 */
	public static JSONArray getReviewItems(JSONObject reviewCounts, JSONObject accountLinking) throws Exception {
		// The bundle is fetched once per call. reviewCounts maps each entity name to its counters
		// and appEntityId, and the result has one element per key in the order JSONObject iterates
		// them.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONArray entities = new JSONArray();

		Iterator<String> reviewEntitiesList = reviewCounts.keys();
		while (reviewEntitiesList.hasNext()) {
			String entityName = reviewEntitiesList.next();
			String toolTip = "";
			String commonOptions = "";
			String deletionMessage = "", unlinkMessage = "", actionMessage = "", ignoredMessage = "";

			JSONObject entity = new JSONObject();
			JSONObject entityCount = reviewCounts.getJSONObject(entityName);

			JSONObject creation = new JSONObject();
			JSONObject modification = new JSONObject();
			JSONObject deletion = new JSONObject();
			JSONObject duplication = new JSONObject();

			// The (int) cast unboxes an Integer. A value stored as Long or String throws
			// ClassCastException, and a missing key makes get throw JSONException, which aborts
			// the whole method.
			int creationCount = (int) entityCount.get("creationCount");
			int modificationCount = (int) entityCount.get("modificationCount");
			int deletionCount = (int) entityCount.get("deletionCount");
			int unlinkCount = (int) entityCount.get("unlinkCount");
			int duplicationCount = (int) entityCount.get("duplicationCount");
			int failedCount = (int) entityCount.get("failedCount");
			int ignoredCount = (int) entityCount.get("ignoredCount");

			int pendingCount = 0, totalCount = 0;

			JSONObject tabTexts = new JSONObject();
			JSONObject pending = new JSONObject();
			JSONObject failed = new JSONObject();
			JSONObject ignored = new JSONObject();

			// The entity name is compared case-insensitively with the USER type name. Any other
			// name, not only groups, takes the group texts.
			boolean entityIsUser = entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName());

			// The tooltip and the IGNORE label are chosen once per entity and reused by all four
			// category entries.
			toolTip = rb.getString(entityIsUser
					? "appfw.universal_directory.review_settings.review_users_individually"
					: "appfw.universal_directory.review_settings.review_groups_individually");
			commonOptions = rb.getString(entityIsUser
					? "appfw.universal_directory.review_settings.ignore_users_for_now"
					: "appfw.universal_directory.review_settings.ignore_groups_for_now");

			// This one select-picker object is put by reference into all four categories of the
			// entity, so changing it later would change all of them.
			JSONObject selectPickerOptions = new JSONObject();
			selectPickerOptions.put("size", false);
			selectPickerOptions.put("width", "240px");
			selectPickerOptions.put("noneSelectedText",
					rb.getString("appfw.universal_directory.review_settings.choose_action"));

			// Holds a bundle key, not text. It is resolved and formatted separately below with
			// each category's own count.
			ignoredMessage = entityIsUser ? "appfw.universal_directory.review_settings.execution.users_ignored"
					: "appfw.universal_directory.review_settings.execution.groups_ignored";

			// creation
			JSONObject creationOptions = new JSONObject();
			// MessageFormat.format fills the bundle pattern's argument with the creation count.
			// The same count pattern is reused for every category.
			creation.put("countMessage", MessageFormat
					.format(rb.getString(entityIsUser ? "appfw.universal_directory.review_settings.users_count"
							: "appfw.universal_directory.review_settings.groups_count"), creationCount));
			creation.put("count", creationCount);
			creation.put("actionClass", entityIsUser ? "icn-user-add" : "icn-group-add");
			// Action codes 1 to 4 are assigned in the order creation, modification, deletion,
			// duplication, and the client uses them to tell the categories apart.
			creation.put("action", 1);
			creationOptions.put("ACTION",
					rb.getString(
							entityIsUser
									? "appfw.universal_directory.review_settings.create_users_in_universal_directory"
									: "appfw.universal_directory.review_settings.create_groups_in_universal_directory"));
			creationOptions.put("IGNORE", commonOptions);
			// A zero count marks the category disabled. For non-zero counts isDisabled is left out
			// rather than set to false.
			if (creationCount == 0) {
				creation.put("isDisabled", true);
			}
			creation.put("selectpickerOptions", selectPickerOptions);
			// Every category starts with NONE selected, so the user has to choose an action before
			// anything runs.
			creation.put("selectedValue", "NONE");
			creation.put("options", creationOptions);
			creation.put("toolTip", toolTip);
			creation.put("category", rb.getString(
					entityIsUser ? "appfw.universal_directory.review_settings.user_creation_review"
							: "appfw.universal_directory.review_settings.group_creation_review"));
			creation.put("message", "");
			creation.put("actionMessage",
					MessageFormat.format(rb.getString(
							entityIsUser ? "appfw.universal_directory.review_settings.execution.users_created"
									: "appfw.universal_directory.review_settings.execution.groups_created"),
							creationCount));
			creation.put("ignoredMessage", MessageFormat.format(rb.getString(ignoredMessage), creationCount));
			// modification
			JSONObject modificationOptions = new JSONObject();
			modification.put("countMessage", MessageFormat
					.format(rb.getString(entityIsUser ? "appfw.universal_directory.review_settings.users_count"
							: "appfw.universal_directory.review_settings.groups_count"), modificationCount));
			modification.put("count", modificationCount);
			modification.put("actionClass", entityIsUser ? "icn-user-modify" : "icn-group-modify");
			modification.put("action", 2);
			modificationOptions.put("ACTION",
					rb.getString(
							entityIsUser
									? "appfw.universal_directory.review_settings.modify_users_in_universal_directory"
									: "appfw.universal_directory.review_settings.modify_groups_in_universal_directory"));
			modificationOptions.put("IGNORE", commonOptions);
			if (modificationCount == 0) {
				modification.put("isDisabled", true);
			}
			modification.put("selectpickerOptions", selectPickerOptions);
			modification.put("selectedValue", "NONE");
			modification.put("options", modificationOptions);
			modification.put("toolTip", toolTip);
			modification.put("category", rb.getString(
					entityIsUser ? "appfw.universal_directory.review_settings.user_modification_review"
							: "appfw.universal_directory.review_settings.group_modification_review"));
			modification.put("message", "");
			modification.put("actionMessage",
					MessageFormat.format(rb.getString(
							entityIsUser ? "appfw.universal_directory.review_settings.execution.users_modified"
									: "appfw.universal_directory.review_settings.execution.groups_modified"),
							modificationCount));
			modification.put("ignoredMessage", MessageFormat.format(rb.getString(ignoredMessage), modificationCount));

			// deletion
			JSONObject deletionOptions = new JSONObject();
			// Deletion merges deletes and unlinks. For example, 2 deletes and 3 unlinks show a
			// count of 5, and the category is disabled only when both are 0.
			deletion.put("countMessage", MessageFormat
					.format(rb.getString(entityIsUser ? "appfw.universal_directory.review_settings.users_count"
							: "appfw.universal_directory.review_settings.groups_count"), deletionCount + unlinkCount));
			deletion.put("count", deletionCount + unlinkCount);
			deletion.put("actionClass", entityIsUser ? "icn-user-delete" : "icn-group-delete");
			deletion.put("action", 3);
			deletionOptions.put("ACTION",
					rb.getString(
							entityIsUser
									? "appfw.universal_directory.review_settings.delete_users_in_universal_directory"
									: "appfw.universal_directory.review_settings.delete_groups_in_universal_directory"));
			deletionOptions.put("IGNORE", commonOptions);
			if (deletionCount == 0 && unlinkCount == 0) {
				deletion.put("isDisabled", true);
			}
			deletion.put("selectpickerOptions", selectPickerOptions);
			deletion.put("selectedValue", "NONE");
			deletion.put("options", deletionOptions);
			deletion.put("toolTip", toolTip);
			deletion.put("category", rb.getString(
					entityIsUser ? "appfw.universal_directory.review_settings.user_deletion_review"
							: "appfw.universal_directory.review_settings.group_deletion_review"));
			deletion.put("message", "");
			// Both messages are formatted with their own counts so they can be shown alone or
			// joined.
			deletionMessage = MessageFormat.format(rb.getString(
					entityIsUser ? "appfw.universal_directory.review_settings.execution.users_deleted"
							: "appfw.universal_directory.review_settings.execution.groups_deleted"),
					deletionCount);
			unlinkMessage = MessageFormat.format(rb.getString(
					entityIsUser ? "appfw.universal_directory.review_settings.execution.users_unlinked"
							: "appfw.universal_directory.review_settings.execution.groups_unlinked"),
					unlinkCount);

			actionMessage = "";
			// With 2 deletes and 3 unlinks both messages are joined with a comma. With 2 and 0
			// only the deletion message is used, and with 0 and 0 the action message stays empty.
			if (deletionCount != 0 && unlinkCount != 0) {
				actionMessage = deletionMessage + ", " + unlinkMessage;
			} else if (deletionCount != 0) {
				actionMessage = deletionMessage;
			} else if (unlinkCount != 0) {
				actionMessage = unlinkMessage;
			}

			deletion.put("actionMessage", actionMessage);
			deletion.put("ignoredMessage",
					MessageFormat.format(rb.getString(ignoredMessage), deletionCount + unlinkCount));
			// duplication
			JSONObject duplicationOptions = new JSONObject();
			duplication.put("countMessage", MessageFormat
					.format(rb.getString(entityIsUser ? "appfw.universal_directory.review_settings.users_count"
							: "appfw.universal_directory.review_settings.groups_count"), duplicationCount));
			duplication.put("count", duplicationCount);
			// Duplicates get only an IGNORE option and no ACTION entry, unlike the other three
			// categories.
			duplicationOptions.put("IGNORE", commonOptions);
			if (duplicationCount == 0) {
				duplication.put("isDisabled", true);
			}
			duplication.put("selectpickerOptions", selectPickerOptions);
			duplication.put("selectedValue", "NONE");
			duplication.put("actionClass", entityIsUser ? "icn-user-duplicate" : "icn-group-duplicate");
			duplication.put("action", 4);
			duplication.put("options", duplicationOptions);
			duplication.put("toolTip", toolTip);
			duplication.put("category", rb.getString(
					entityIsUser ? "appfw.universal_directory.review_settings.user_duplication_review"
							: "appfw.universal_directory.review_settings.group_duplication_review"));
			duplication.put("message", "");
			duplication.put("actionMessage",
					MessageFormat.format(rb.getString(
							entityIsUser ? "appfw.universal_directory.review_settings.execution.users_duplicated"
									: "appfw.universal_directory.review_settings.execution.groups_duplicated"),
							duplicationCount));
			duplication.put("ignoredMessage", MessageFormat.format(rb.getString(ignoredMessage), duplicationCount));

			// The pending figure adds creation, modification, deletion and duplication counts;
			// unlinkCount is not part of it. For example, 1, 2, 3 and 5 with 4 unlinks give 11.
			pendingCount = creationCount + modificationCount + deletionCount + duplicationCount;

			// The categories are listed in action-code order, 1 to 4.
			JSONArray pendingItems = new JSONArray();
			pendingItems.put(creation);
			pendingItems.put(modification);
			pendingItems.put(deletion);
			pendingItems.put(duplication);

			pending.put("count", pendingCount);
			pending.put("pendingItems", pendingItems);

			failed.put("count", failedCount);
			ignored.put("count", ignoredCount);

			tabTexts.put("titleText",
					entityIsUser ? rb.getString("appfw.universal_directory.users")
							: rb.getString("appfw.universal_directory.groups"));
			// Tab captions embed their counts through MessageFormat, so they match the pending,
			// failed and ignored counts set above.
			tabTexts.put("pendingReviewText", MessageFormat.format(
					rb.getString("appfw.universal_directory.review_settings.pending_review"), pendingCount));
			tabTexts.put("syncFailedText", MessageFormat
					.format(rb.getString("appfw.universal_directory.review_settings.sync_failed"), failedCount));
			tabTexts.put("ignoredReviewText",
					MessageFormat.format(
							entityIsUser ? rb.getString("appfw.universal_directory.review_settings.ignored_users")
									: rb.getString("appfw.universal_directory.review_settings.ignored_groups"),
							ignoredCount));

			// The entity total is pending plus failed plus ignored. For example, 11 pending, 2
			// failed and 3 ignored give 16.
			totalCount = pendingCount + failedCount + ignoredCount;

			entity.put("tabTexts", tabTexts);
			entity.put("entity", entityName);
			// get throws JSONException for a missing key, so accountLinking needs an entry for
			// every entity name present in reviewCounts.
			entity.put("accountLinking", accountLinking.get(entityName));
			// appEntityId is copied through unchanged from the counts object, so the client can
			// address follow-up requests to this entity.
			entity.put("appEntityId", entityCount.get("appEntityId"));
			entity.put("count", totalCount);
			entity.put("pending", pending);
			entity.put("failed", failed);
			entity.put("ignored", ignored);

			entities.put(entity);
		}

		return entities;
	}

	/**
	 * This method returns the data in directory sync summary format
	 * @param dirSyncSummaryList - List of directory sync summary
	 * @return List of JSON
	 */
	public static ArrayList<JSONObject> getFormattedSyncSummary(List<DirectorySyncSummary> dirSyncSummaryList){
		// One card object per summary, in list order, each split into directory and review
		// sub-objects plus top-level flags.
		ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
		
		for (DirectorySyncSummary dirSyncSummary : dirSyncSummaryList) {
			JSONObject jsonObject = new JSONObject();
			JSONObject directoryComponent = new JSONObject();
			directoryComponent.put("appConfigName", dirSyncSummary.getAppConfigName());
			directoryComponent.put("displayName", dirSyncSummary.getDisplayName());
			directoryComponent.put("totalUserCount", dirSyncSummary.getTotalUserCount());
			directoryComponent.put("totalGroupCount", dirSyncSummary.getTotalGroupCount());
			directoryComponent.put("logoClass", dirSyncSummary.getLogoClass());
			directoryComponent.put("appSmallIcon", dirSyncSummary.getAppSmallIcon());

			JSONObject reviewComponent = new JSONObject();
			reviewComponent.put("reviewUserCount", dirSyncSummary.getReviewUserCount());
			reviewComponent.put("reviewGroupCount", dirSyncSummary.getReviewGroupCount());

			jsonObject.put("directory", directoryComponent);
			jsonObject.put("review", reviewComponent);
			jsonObject.put("schedulerConfig", dirSyncSummary.getSchedulerConfig());
			// org.json drops null values, so with no scheduler config the schedulerConfig key is
			// absent and isScheduleEnabled false is added instead.
			if (dirSyncSummary.getSchedulerConfig() != null) {
				jsonObject.put("schedulerConfig", dirSyncSummary.getSchedulerConfig());
			}
			else {
				jsonObject.put("isScheduleEnabled", false);
			}

			jsonObject.put("isZohoDirectory", dirSyncSummary.isZohoDirectory());
			jsonObject.put("isSyncRunning", dirSyncSummary.isSyncRunning());
			jsonObject.put("IS_ENABLED", dirSyncSummary.isEnabled());
			// Re-packs the running flag and message under isRunning and message via
			// getSyncRunningStatusObject.
			jsonObject.put("syncRunningStatus", getSyncRunningStatusObject(dirSyncSummary.isSyncRunning(), dirSyncSummary.getSyncRunningMessage()));
			jsonObject.put("appConfigId", dirSyncSummary.getAppConfigId());
			// A missing last sync time is shown as "-" rather than being left out.
			jsonObject.put("lastSyncTime", dirSyncSummary.getLastSyncTime() == null ? "-" : dirSyncSummary.getLastSyncTime());
			Long nextSyncStartMillis = dirSyncSummary.getNextSyncTime();
			// nextSyncTime is either a window object from getNextSyncWindow or the string "-", so
			// the client has to handle both shapes.
			if (nextSyncStartMillis != null) {
				jsonObject.put("nextSyncTime", getNextSyncWindow(nextSyncStartMillis));
			}
			else {
				jsonObject.put("nextSyncTime", "-");
			}
			
			resultList.add(jsonObject);
		}
		
		return resultList;
	}
	

	/**
	 * Turns every APFSyncReviewResults row in dataObject into an item for the sync-failed tab. The
	 * DataObject must already hold the rows that getRow resolves: the entity's sync base table for
	 * creation-type operations, and APFDiscUserVsAAAUser plus AaaUser for the rest.
	 * userAccountLinking must name linkedAttributeColumnName or udAttributeColumnName, depending
	 * on the operation. The result holds syncFailedList and errorObjects, the ids of rows that
	 * threw while being formatted.
	 */
	public static JSONObject getSyncFailedItems(DataObject dataObject, APFAppEntity entity,
			JSONObject userAccountLinking, String entityName) throws Exception {

		JSONObject syncFailedItems = new JSONObject();
		List<JSONObject> failedList = new ArrayList<JSONObject>();

		List<Long> errorObjects = new ArrayList<>();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		Iterator<Row> syncReviewIterator = dataObject.getRows("APFSyncReviewResults");

		boolean entityIsUser = entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName());

		while (syncReviewIterator.hasNext()) {
			Row r = syncReviewIterator.next();
			try {
				JSONObject failedItem = new JSONObject();
				JSONObject itemInfo = new JSONObject();
				JSONObject choseAction = new JSONObject();
				JSONObject reviewRemarks = new JSONObject();

				Row aaaUserRow, appTableRow, discVsAAARow;
				// OPERATION must come back as an Integer for this cast. Any exception from here on
				// is caught below for this row only.
				int operation = (int) r.get("OPERATION");
				JSONObject options = new JSONObject();

				// getActionToPerform returns a bundle key, so the ACTION option carries a key,
				// while the LINK and IGNORE options carry resolved text.
				String actionToPerform = getActionToPerform(operation, entityName);
				options.put("ACTION", actionToPerform);
				// Failed items show the stored Remarks in the danger-text style.
				reviewRemarks.put("message", r.get("Remarks"));
				reviewRemarks.put("class", "danger-text");

				SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation(operation);

				// The operation code decides where name and email come from: the source
				// application's base table for creation types, or the directory user row for the
				// rest.
				switch (syncOperation) {

				case CREATE:
				case CREATE_MAPPING:
				case CREATE_MAPPING_AND_UPDATE_PRIMARY:
				// CREATE_MAPPING_FROM_REVIEW is handled in this tab's switch but not in the
				// pending or ignored builders.
				case CREATE_MAPPING_FROM_REVIEW:
				case RESTORATION: {
					// getRow with a referencing row follows the relation from the review row to
					// the entity's sync base table row.
					appTableRow = dataObject.getRow(entity.getSyncBaseTableName(), r);

					// String.valueOf turns a null column value into "null", which getNotNullString
					// then replaces with "-".
					itemInfo.put("name", getNotNullString(
							String.valueOf(appTableRow.get(entity.getSyncReviewDisplayNameColumn()))));
					itemInfo.put("email", getNotNullString(String
							.valueOf(appTableRow.get(userAccountLinking.getString("linkedAttributeColumnName")))));
					// actionToPerform 1, 2 and 3 group the operations into creation,
					// modification-or-disable, and deletion types.
					itemInfo.put("actionToPerform", 1);
					// Creation-type items also offer linking to an existing directory entry as an
					// alternative to creating one.
					options.put("LINK",
							rb.getString(
									entityIsUser
											? "appfw.universal_directory.review_settings.link_existing_user"
											: "appfw.universal_directory.review_settings.link_existing_group"));
					reviewRemarks.put("showAction", true);
					reviewRemarks.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					// The show-attributes link is given the application row's UNIQUE_ID, the same
					// value that is used as the item's uniqueId.
					reviewRemarks.put("actionParameter", appTableRow.get("UNIQUE_ID"));
					failedItem.put("uniqueId", appTableRow.get("UNIQUE_ID"));
					break;
				}
				case UPDATE:
				case UPDATE_ON_APPROVAL:
				case DISABLE: {
					// Non-creation items are resolved in two hops, from the review row to the
					// mapping row and then to the directory user row.
					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);

					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					// Email comes from the directory column named by udAttributeColumnName, not
					// from the application column used for creation types.
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));
					itemInfo.put("actionToPerform", 2);
					reviewRemarks.put("showAction", true);
					reviewRemarks.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					reviewRemarks.put("actionParameter", aaaUserRow.get("USER_ID"));
					failedItem.put("uniqueId", aaaUserRow.get("USER_ID"));
					break;
				}
				case DELETE:
				case DELETE_MAPPING: {

					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);

					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));
					itemInfo.put("actionToPerform", 3);
					// Deletion-type items hide the show-attributes link, so no actionText or
					// actionParameter is set.
					reviewRemarks.put("showAction", false);
					failedItem.put("uniqueId", aaaUserRow.get("USER_ID"));
					break;
				}
				}
				// An operation matching no case still produces an item, with empty itemInfo and no
				// uniqueId, but with the ACTION and IGNORE options.
				options.put("IGNORE",
						rb.getString(entityIsUser
								? "appfw.universal_directory.review_settings.ignore_user_for_now"
								: "appfw.universal_directory.review_settings.ignore_group_for_now"));
				JSONObject selectPickerOptions = new JSONObject();
				selectPickerOptions.put("noneSelectedText",
						rb.getString("appfw.universal_directory.review_settings.choose_action"));
				selectPickerOptions.put("width", "240px");
				// Failed items start with ACTION preselected, unlike pending items, which start at
				// NONE.
				choseAction.put("selectedValue", "ACTION");
				choseAction.put("selectpickerOptions", selectPickerOptions);
				choseAction.put("OPTIONS", options);
				choseAction.put("isArrayType", false);
				failedItem.put("entityName", entityName);
				// The category comes from the syncFailed/ignored table of getCategoryOfAction.
				failedItem.put("category", getCategoryOfAction(operation, entityName, "syncFailed"));
				failedItem.put("actionId", r.get("OPERATION"));
				failedItem.put("syncReviewResultId", r.get("SYNC_REVIEW_RESULT_ID"));
				failedItem.put("itemInfo", itemInfo);
				failedItem.put("chooseAction", choseAction);
				failedItem.put("reviewRemarks", reviewRemarks);

				failedList.add(failedItem);
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Error while constructing user data for syncReviewResultID: "
								+ r.getLong("SYNC_REVIEW_RESULT_ID"),
						e);
				// The failing row's id is returned to the caller so it can be reported without
				// dropping the other items.
				errorObjects.add(r.getLong("SYNC_REVIEW_RESULT_ID"));
			}
		}
		syncFailedItems.put("syncFailedList", failedList);
		syncFailedItems.put("errorObjects", errorObjects);
		return syncFailedItems;
	}

	/**
	 * Maps a sync detail table name to the column holding a readable name. Several tables share
	 * DISPLAY_NAME, two share FIRST_NAME, and an unknown name returns the empty string.
	 */
	static String getDisplayNameColumnName(String appTableName) {
		String columnName = "";
		switch (appTableName) {
		case "APFSyncADUserDetails":
			columnName = "DISPLAY_NAME";
			break;
		case "APFSyncSalesforceUserDetails":
			columnName = "FULL_NAME";
			break;
		case "APFSyncZendeskUserDetails":
			columnName = "USER_NAME";
			break;
		case "APFSyncGWUserDetails":
			columnName = "DISPLAY_NAME";
			break;
		case "APFSyncAADUserDetails":
			columnName = "DISPLAY_NAME";
			break;
		case "APFSyncZohoUserDetails":
			columnName = "DISPLAY_NAME";
			break;
		case "APFSyncVelpicUserDetails":
			columnName = "USERNAME";
			break;
		case "APFSyncSDPODUserDetails":
			columnName = "NAME";
			break;
		case "APFSyncUltiproUserDetails":
			columnName = "USER_NAME";
			break;
		case "APFSyncZohoPeopleUserDetails":
			columnName = "FIRST_NAME";
			break;
		case "APFSyncHubSpotUserDetails":
		case "APFSyncFreshserviceUserDetails":
			columnName = "FIRST_NAME";
			break;
		case "APFSyncFreshdeskUserDetails":
			columnName = "AGENT_NAME";
			break;
		case "AaaUser":
			columnName = "DISPLAY_NAME";
			break;
		// The default branch leaves columnName empty, so callers get "" rather than an exception
		// for a table not listed.
		default:
		}
		return columnName;
	}

	/**
	 * Builds the pending-review tab from the same inputs as getSyncFailedItems and with the same
	 * per-row error handling. Each item carries a reviewMessage with the texts to show after the
	 * chosen action runs, and the list is returned as a JSONArray under pendingReviewList.
	 */
	public static JSONObject getPendingReviewItems(DataObject dataObject, APFAppEntity entity,
			JSONObject userAccountLinking, String entityName) throws Exception {

		JSONObject pendingReviewItems = new JSONObject();
		JSONArray pendingReviewList = new JSONArray();
		ADSResourceBundle rb = I18N.getInstance().getBundle();

		List<Long> errorObjects = new ArrayList<>();
		Iterator<Row> syncReviewIterator = dataObject.getRows("APFSyncReviewResults");

		boolean entityIsUser = entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
		while (syncReviewIterator.hasNext()) {
			Row aaaUserRow, appTableRow, discVsAAARow;
			Row r = syncReviewIterator.next();
			try {
				JSONObject options = new JSONObject();

				// OPERATION must unbox from an Integer. Any failure for this row lands in the
				// catch and records the row id.
				int operation = (int) r.get("OPERATION");
				String actionToPerform = getActionToPerform(operation, entityName);
				options.put("ACTION", actionToPerform);

				JSONObject pendingItem = new JSONObject();
				JSONObject itemInfo = new JSONObject();
				JSONObject choseAction = new JSONObject();
				JSONObject reviewMessage = new JSONObject();

				// Unlike the failed tab, DISABLE, DELETE and DELETE_MAPPING each get their own
				// branch, so each can show its own result message.
				SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation(operation);

				switch (syncOperation) {

				case CREATE:
				case CREATE_MAPPING:
				case CREATE_MAPPING_AND_UPDATE_PRIMARY:
				case RESTORATION: {
					// For creation types no uniqueId is set on the item; the application UNIQUE_ID
					// appears only as the show-attributes parameter.
					appTableRow = dataObject.getRow(entity.getSyncBaseTableName(), r);
					options.put("LINK",
							rb.getString(
									entityIsUser
											? "appfw.universal_directory.review_settings.link_existing_user"
											: "appfw.universal_directory.review_settings.link_existing_group"));

					itemInfo.put("name", getNotNullString(
							String.valueOf(appTableRow.get(entity.getSyncReviewDisplayNameColumn()))));
					itemInfo.put("email", getNotNullString(String
							.valueOf(appTableRow.get(userAccountLinking.getString("linkedAttributeColumnName")))));

					reviewMessage.put("message", "");
					reviewMessage.put("actionMessage",
							rb.getString(entityIsUser
									? "appfw.universal_directory.review_settings.execution.user_created"
									: "appfw.universal_directory.review_settings.execution.group_created"));
					// linkedMessage is set only here, since only creation-type items offer a LINK
					// option.
					reviewMessage.put("linkedMessage",
							rb.getString(entityIsUser
									? "appfw.universal_directory.review_settings.execution.user_linked"
									: "appfw.universal_directory.review_settings.execution.group_linked"));
					reviewMessage.put("showAction", true);
					reviewMessage.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					reviewMessage.put("actionParameter", appTableRow.get("UNIQUE_ID"));
					break;
				}

				case UPDATE:
				case UPDATE_ON_APPROVAL: {
					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);
					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));

					reviewMessage.put("message", "");
					reviewMessage.put("actionMessage",
							rb.getString(entityIsUser
									? "appfw.universal_directory.review_settings.execution.user_modified"
									: "appfw.universal_directory.review_settings.execution.group_modified"));
					reviewMessage.put("showAction", true);
					reviewMessage.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					reviewMessage.put("actionParameter", aaaUserRow.get("USER_ID"));
					// uniqueId is set for update and disable items; the deletion branches below
					// leave it out.
					pendingItem.put("uniqueId", aaaUserRow.get("USER_ID"));
					break;
				}

				case DISABLE: {
					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);
					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));

					reviewMessage.put("message", "");
					reviewMessage.put("actionMessage",
							rb.getString(entityIsUser
									? "appfw.universal_directory.review_settings.execution.user_disabled"
									: "appfw.universal_directory.review_settings.execution.group_disabled"));
					reviewMessage.put("showAction", true);
					reviewMessage.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					reviewMessage.put("actionParameter", aaaUserRow.get("USER_ID"));
					pendingItem.put("uniqueId", aaaUserRow.get("USER_ID"));
					break;
				}
				case DELETE: {
					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);

					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));
					reviewMessage.put("message", "");
					reviewMessage.put("actionMessage",
							rb.getString(entityIsUser
									? "appfw.universal_directory.review_settings.execution.user_deleted"
									: "appfw.universal_directory.review_settings.execution.group_deleted"));
					// Deleted and unlinked items set showAction false while still carrying
					// actionText and actionParameter.
					reviewMessage.put("showAction", false);
					reviewMessage.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					reviewMessage.put("actionParameter", aaaUserRow.get("USER_ID"));
					break;
				}
				case DELETE_MAPPING: {
					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);
					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));

					reviewMessage.put("message", "");
					reviewMessage.put("actionMessage",
							rb.getString(entityIsUser
									? "appfw.universal_directory.review_settings.execution.user_unlinked"
									: "appfw.universal_directory.review_settings.execution.group_unlinked"));
					reviewMessage.put("showAction", false);
					reviewMessage.put("actionText",
							rb.getString("appfw.universal_directory.show_attributes.common.text"));
					reviewMessage.put("actionParameter", aaaUserRow.get("USER_ID"));
					break;
				}
				}
				options.put("IGNORE",
						rb.getString(entityIsUser
								? "appfw.universal_directory.review_settings.ignore_user_for_now"
								: "appfw.universal_directory.review_settings.ignore_group_for_now"));
				JSONObject selectPickerOptions = new JSONObject();
				selectPickerOptions.put("noneSelectedText",
						rb.getString("appfw.universal_directory.review_settings.choose_action"));
				selectPickerOptions.put("width", "240px");
				choseAction.put("selectpickerOptions", selectPickerOptions);

				// Pending items start with NONE selected, so the user must pick ACTION, LINK or
				// IGNORE.
				choseAction.put("selectedValue", "NONE");
				choseAction.put("OPTIONS", options);
				choseAction.put("isArrayType", false);

				// The ignored message is added to every reviewMessage whatever the operation,
				// because IGNORE is offered on all of them.
				reviewMessage.put("ignoredMessage", rb.getString(entityIsUser
						? "appfw.universal_directory.review_settings.execution.user_ignored"
						: "appfw.universal_directory.review_settings.execution.group_ignored"));

				pendingItem.put("entityName", entityName);
				pendingItem.put("syncReviewResultId", r.get("SYNC_REVIEW_RESULT_ID"));
				pendingItem.put("actionId", r.get("OPERATION"));
				pendingItem.put("itemInfo", itemInfo);
				pendingItem.put("chooseAction", choseAction);
				pendingItem.put("reviewMessage", reviewMessage);
				// The category comes from the pendingReview table of getCategoryOfAction, which
				// returns review-titled labels.
				pendingItem.put("category", getCategoryOfAction(operation, entityName, "pendingReview"));
				pendingReviewList.put(pendingItem);

			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Error while constructing user data for syncReviewResultID - "
								+ r.getLong("SYNC_REVIEW_RESULT_ID"),
						e);
				errorObjects.add(r.getLong("SYNC_REVIEW_RESULT_ID"));
			}
		}
		pendingReviewItems.put("pendingReviewList", pendingReviewList);
		pendingReviewItems.put("errorObjects", errorObjects);
		return pendingReviewItems;

	}

	/**
	 * Builds the ignored tab from the same inputs and with the same per-row error handling as the
	 * other two builders. Items carry no remarks or messages, only item info and an
	 * ACTION-preselected picker. The list is returned under ignoredList.
	 */
	public static JSONObject getIgnoredItems(DataObject dataObject, APFAppEntity entity,
			JSONObject userAccountLinking, String entityName) throws Exception {
		JSONObject ignoredItems = new JSONObject();
		List ignoredItemsList = new ArrayList();

		List<Long> errorObjects = new ArrayList<Long>();
		ADSResourceBundle rb = I18N.getInstance().getBundle();

		boolean entityIsUser = entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName());

		Iterator<Row> syncReviewIterator = dataObject.getRows("APFSyncReviewResults");
		while (syncReviewIterator.hasNext()) {
			Row r = syncReviewIterator.next();
			try {
				JSONObject ignoredItem = new JSONObject();

				JSONObject itemInfo = new JSONObject();
				JSONObject choseAction = new JSONObject();

				Row aaaUserRow, appTableRow, discVsAAARow;
				int operation = (int) r.get("OPERATION");
				JSONObject options = new JSONObject();
				String actionToPerform = getActionToPerform(operation, entityName);
				options.put("ACTION", actionToPerform);
				SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation(operation);

				switch (syncOperation) {

				case CREATE:
				case CREATE_MAPPING:
				case CREATE_MAPPING_AND_UPDATE_PRIMARY:
				// Creation types read from the application base table, offer LINK, and use the
				// application UNIQUE_ID as uniqueId.
				case RESTORATION: {
					appTableRow = dataObject.getRow(entity.getSyncBaseTableName(), r);

					itemInfo.put("name", getNotNullString(
							String.valueOf(appTableRow.get(entity.getSyncReviewDisplayNameColumn()))));
					itemInfo.put("email", getNotNullString(String
							.valueOf(appTableRow.get(userAccountLinking.getString("linkedAttributeColumnName")))));
					itemInfo.put("actionToPerform", 1);
					options.put("LINK",
							rb.getString(
									entityIsUser
											? "appfw.universal_directory.review_settings.link_existing_user"
											: "appfw.universal_directory.review_settings.link_existing_group"));
					ignoredItem.put("uniqueId", appTableRow.get("UNIQUE_ID"));
					break;
				}

				case UPDATE:
				case UPDATE_ON_APPROVAL:
				// DISABLE shares the modification branch here, with actionToPerform 2.
				case DISABLE: {
					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);

					itemInfo.put("name",
							getNotNullString(String.valueOf(aaaUserRow.get("DISPLAY_NAME"))));
					itemInfo.put("email", getNotNullString(
							String.valueOf(aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")))));
					itemInfo.put("actionToPerform", 2);
					ignoredItem.put("uniqueId", aaaUserRow.get("USER_ID"));
					break;
				}

				case DELETE:
				case DELETE_MAPPING: {

					discVsAAARow = dataObject.getRow("APFDiscUserVsAAAUser", r);
					aaaUserRow = dataObject.getRow("AaaUser", discVsAAARow);

					// Deletion-type name and email are stored as raw column values, so a null is
					// dropped from itemInfo rather than shown as "-".
					itemInfo.put("name", aaaUserRow.get("DISPLAY_NAME"));
					itemInfo.put("email", aaaUserRow.get(userAccountLinking.getString("udAttributeColumnName")));
					itemInfo.put("actionToPerform", 3);
					ignoredItem.put("uniqueId", aaaUserRow.get("USER_ID"));
					break;
				}
				}

				choseAction.put("OPTIONS", options);
				JSONObject selectPickerOptions = new JSONObject();
				selectPickerOptions.put("noneSelectedText",
						rb.getString("appfw.universal_directory.review_settings.choose_action"));
				selectPickerOptions.put("width", "240px");
				choseAction.put("selectpickerOptions", selectPickerOptions);
				// Ignored items start with ACTION preselected, so re-running an ignored item needs
				// no extra choice.
				choseAction.put("selectedValue", "ACTION");
				choseAction.put("isArrayType", false);

				ignoredItem.put("entityName", entityName);
				ignoredItem.put("actionId", r.get("OPERATION"));
				// Category text comes from the same syncFailed/ignored table that the failed tab
				// uses.
				ignoredItem.put("category", getCategoryOfAction(operation, entityName, "ignored"));
				ignoredItem.put("syncReviewResultId", r.get("SYNC_REVIEW_RESULT_ID"));
				ignoredItem.put("itemInfo", itemInfo);
				ignoredItem.put("chooseAction", choseAction);

				ignoredItemsList.add(ignoredItem);
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Error while constructing user data for syncReviewResultID: "
								+ r.getLong("SYNC_REVIEW_RESULT_ID"),
						e);
				errorObjects.add(r.getLong("SYNC_REVIEW_RESULT_ID"));
			}
		}
		ignoredItems.put("ignoredList", ignoredItemsList);
		ignoredItems.put("errorObjects", errorObjects);
		return ignoredItems;
	}

	/**
	 * Builds the attribute table for one review item. It returns a header, the rows and the column
	 * layout, all of which depend on operation. Operation 1 reads mapped application values, 2
	 * pairs previous directory values with new ones, 3 lists current values, and any other
	 * operation gets attribute names only.
	 */
	public static JSONObject getAttributesListItems(DataObject dataObject, int operation, APFAppEntity entity)
			throws Exception {
		JSONObject attributesStructure = new JSONObject();
		JSONArray attributesList = new JSONArray();
		JSONObject attribute;
		Row updatedDetailsRow, attributeRow, previousDetailsRow;
		Column previousDetailColumn;
		Iterator iterator = dataObject.getRows("APFSyncReviewResultsAttribDetails");
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		Criteria cri;
		// The column layout is chosen before the rows and must match the keys each row writes:
		// attribCurrentValue, plus attribPreviousValue when operation is 2.
		JSONArray tableStructure = getTableStructureForAttributes(operation, rb);
		if (operation == 1) {
			// The creation path walks the rows under the name universalAttributes. From each it
			// reaches APFAttrMappingConfig, the rows under the name linkedAttributes, and the
			// entity's base table, all of which must be present in the DataObject.
			Iterator dataObjectRows = dataObject.getRows("universalAttributes");
			while (dataObjectRows.hasNext()) {
				attribute = new JSONObject();
				Row universalAttributeRow = (Row) dataObjectRows.next();
				Row attrMappingConfig = dataObject.getRow("APFAttrMappingConfig", universalAttributeRow);
				Row linkedAttributeRow = dataObject.getRow("linkedAttributes", attrMappingConfig);

				Row appTableValues = dataObject.getRow(entity.getSyncBaseTableName(), attrMappingConfig);

				String udAttributeDisplayName = String
						.valueOf(universalAttributeRow.get("DISPLAY_NAME"));

				// The value is taken from the application row's column named by the linked
				// attribute's ATTRIBUTE_COLUMN_NAME.
				String mappedAttributeValue = String.valueOf(
						appTableValues.get(String.valueOf(linkedAttributeRow.get("ATTRIBUTE_COLUMN_NAME"))));
				// The attribute's DISPLAY_NAME is used as a bundle key, so the shown name is
				// whatever text the bundle holds for it.
				attribute.put("attributeName", rb.getString(udAttributeDisplayName));
				attribute.put("attribCurrentValue", getNotNullString(mappedAttributeValue));
				// The header is rewritten with the same text on every row. When there are no rows,
				// the result has no header key.
				attributesStructure.put("header", "User Creation Attributes");
				attributesList.put(attribute);
			}
		} else {
			while (iterator.hasNext()) {
				attribute = new JSONObject();
				// comparison operator 0: equal
				cri = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"),
						((Row) iterator.next()).get("UD_ATTRIBUTE_ID"), 0);

				// The same equality criteria is applied to both tables to fetch the detail row and
				// the attribute definition for this UD_ATTRIBUTE_ID.
				updatedDetailsRow = dataObject.getRow("APFSyncReviewResultsAttribDetails", cri);
				attributeRow = dataObject.getRow("APFAttributes", cri);

				attribute.put("attributeName",
						rb.getString(String.valueOf(attributeRow.get("DISPLAY_NAME"))));

				if (operation == 2) {
					// For modifications the previous value comes from the AaaUser column that the
					// attribute definition names.
					previousDetailColumn = Column.getColumn("AaaUser",
							((String) attributeRow.get("ATTRIBUTE_COLUMN_NAME")));

					// AaaUser is fetched by table name alone, with no criteria, so the DataObject
					// is expected to carry the one directory user under review.
					previousDetailsRow = dataObject.getRow("AaaUser");

					attribute.put("attribPreviousValue", getNotNullString(
							String.valueOf(previousDetailsRow.get(String.valueOf(previousDetailColumn.getColumnName())))));
					attribute.put("attribCurrentValue",
							getNotNullString(String.valueOf(updatedDetailsRow.get("CURRENT_VALUE"))));
					attributesStructure.put("header", "User Modification Attributes");
				} else if (operation == 3) {
					attribute.put("attribCurrentValue",
							getNotNullString(String.valueOf(updatedDetailsRow.get("CURRENT_VALUE"))));
					attributesStructure.put("header", "User Deletion Attributes");
				}
				// For operations other than 2 and 3 the row still gets its attribute name, but no
				// value and no header.
				attributesList.put(attribute);
			}
		}
		attributesStructure.put("attributesList", attributesList);
		attributesStructure.put("tableStructure", tableStructure);
		return attributesStructure;
	}

	/**
	 * The first column is always the attribute name, with a fixed English label. Operations 1 and
	 * 3 add one value column, operation 2 adds previous and current columns, and any other
	 * operation gets the name column alone.
	 */
	private static JSONArray getTableStructureForAttributes(int operation, ADSResourceBundle rb) {
		JSONArray tableStructure = new JSONArray();
		JSONObject attributeName = new JSONObject();
		attributeName.put("ID", "attributeName");
		attributeName.put("NAME", "Attribute Name");
		tableStructure.put(attributeName);
		if (operation == 1 || operation == 3) {
			JSONObject value = new JSONObject();
			value.put("ID", "attribCurrentValue");
			value.put("NAME", rb.getString("appfw.universal_directory.review_settings.attribute_value"));
			value.put("CLASS", "fw-text-break");
			// All value columns share the same CSS class and truncation setting, so long values
			// render the same way in every layout.
			value.put("TOOLTIP_INNER_TRUNCATE", 100);
			tableStructure.put(value);
		} else if (operation == 2) {
			JSONObject previousValue = new JSONObject();
			previousValue.put("ID", "attribPreviousValue");
			previousValue.put("NAME", rb.getString("appfw.universal_directory.review_settings.attribute_previous_value"));
			previousValue.put("CLASS", "fw-text-break");
			previousValue.put("TOOLTIP_INNER_TRUNCATE", 100);
			tableStructure.put(previousValue);

			JSONObject currentValue = new JSONObject();
			currentValue.put("ID", "attribCurrentValue");
			currentValue.put("NAME", rb.getString("appfw.universal_directory.review_settings.attribute_current_value"));
			currentValue.put("CLASS", "fw-text-break");
			currentValue.put("TOOLTIP_INNER_TRUNCATE", 100);
			tableStructure.put(currentValue);
		}
		return tableStructure;
	}

	/**
	 * Returns a bundle key, not resolved text, for the ACTION option. Creation types share one key
	 * and update types share another. Operations matching no case return "".
	 */
	private static String getActionToPerform(int operation, String entityName) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		boolean isEntityUser = entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
		SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation(operation);
		String action = "";
		// A null from getOperation would make this enum switch throw NullPointerException. The
		// item builders catch that per row.
		switch (syncOperation) {

		case CREATE:
		case CREATE_MAPPING:
		case CREATE_MAPPING_AND_UPDATE_PRIMARY:
		case RESTORATION: {
			action = isEntityUser ? "appfw.universal_directory.review_settings.create_user_in_universal_directory"
					: "appfw.universal_directory.review_settings.create_group_in_universal_directory";
			break;
		}

		case UPDATE:
		case UPDATE_ON_APPROVAL: {

			action = isEntityUser ? "appfw.universal_directory.review_settings.modify_user_in_universal_directory"
					: "appfw.universal_directory.review_settings.modify_group_in_universal_directory";
			break;
		}

		case DISABLE: {

			action = isEntityUser ? "appfw.universal_directory.review_settings.disable_user_in_universal_directory"
					: "appfw.universal_directory.review_settings.disable_group_in_universal_directory";
			break;
		}

		case DELETE: {
			action = isEntityUser ? "appfw.universal_directory.review_settings.delete_user_in_universal_directory"
					: "appfw.universal_directory.review_settings.delete_group_in_universal_directory";
			break;
		}
		// DELETE_MAPPING maps to the unlink key rather than a delete key, so unlinking is labelled
		// differently from deleting.
		case DELETE_MAPPING: {
			action = isEntityUser ? "appfw.universal_directory.review_settings.unlink_existing_user"
					: "appfw.universal_directory.review_settings.unlink_existing_group";
			break;
		}
		}
		return action;
	}

	/**
	 * Resolves the category label through the bundle. pendingReview gives review-titled labels,
	 * syncFailed and ignored share plain labels, and any other tab name returns "". DISABLE is
	 * grouped with modifications and DELETE_MAPPING with deletions.
	 */
	private static String getCategoryOfAction(int operation, String entityName, String tabName) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		boolean isEntityUser = entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
		SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation(operation);
		String category = "";
		// tabName is compared case-sensitively and must not be null.
		if (tabName.equals("pendingReview")) {
			switch (syncOperation) {

			case CREATE:
			case CREATE_MAPPING:
			case CREATE_MAPPING_AND_UPDATE_PRIMARY:
			case RESTORATION: {
				category = rb
						.getString(isEntityUser ? "appfw.universal_directory.review_settings.user_creation_review"
								: "Groups creation Review");
				break;
			}
			case UPDATE:
			case UPDATE_ON_APPROVAL:
			case DISABLE: {
				category = rb
						.getString(isEntityUser ? "appfw.universal_directory.review_settings.user_modification_review"
								: "Groups Modification review");
				break;
			}
			case DELETE:
			case DELETE_MAPPING: {
				category = rb.getString(isEntityUser ? "appfw.universal_directory.review_settings.user_deletion_review"
						: "Groups Deletion review");
				break;
			}
			}
		} else if (tabName.equals("syncFailed") || tabName.equals("ignored")) {
			switch (syncOperation) {

			case CREATE:
			case CREATE_MAPPING:
			case CREATE_MAPPING_AND_UPDATE_PRIMARY:
			case RESTORATION: {
				category = rb.getString(
						isEntityUser ? "appfw.universal_directory.review_settings.user_creation" : "Groups creation");
				break;
			}
			case UPDATE:
			case UPDATE_ON_APPROVAL:
			case DISABLE: {
				category = rb.getString(isEntityUser ? "appfw.universal_directory.review_settings.user_modification"
						: "Groups Modification");
				break;
			}
			case DELETE:
			case DELETE_MAPPING: {
				category = rb.getString(
						isEntityUser ? "appfw.universal_directory.review_settings.user_deletion" : "Groups Deletion");
				break;
			}
			}
		}
		return category;
	}

	/**
	 * This method returns "-" for a "null" or empty string
	 * 
	 * @param data - String data
	 * @return - the given string, or "-" if it is "null" or empty
	 */
	private static String getNotNullString(String data) {
		// data must not be null. Callers pass String.valueOf results, so a null column value
		// arrives as "null". For example, "" and "null" give "-", while "a" stays "a"; a stored
		// value that is literally the text null is also shown as "-".
		data = "null".equals(data) || data.isEmpty() ? "-" : data;
		return data;
	}

	/**
	 * This method return messages based on sync status
	 * 
	 * @param syncStatusCode
	 * @param syncRemark
	 * @return message for sync status
	 * @throws Exception
	 */
	public static JSONObject getSyncStatus(Integer syncStatusCode, String syncRemark) throws Exception {
		JSONObject syncStatus = new JSONObject();

		// The five in-progress states share the loading image. FAILED also carries the remarks.
		// Values are bundle keys for the client, and a status matching no case returns an empty
		// object.
		switch (SyncConstants.APFSyncStatus.getStatus(syncStatusCode)) {
		case QUEUED:
		case STARTED:
		case DISCOVERY_INITIATED:
		case DISCOVERY_COMPLETED:
		case SYNC_INITIATED:
			syncStatus.put("imgSrc", "images/LoadingX.gif");
			syncStatus.put("syncStatus", "appfw.universal-directory.sync-status.in-progress");
			break;
		case FAILED:
			syncStatus.put("iconClass", "icn-red-dot-md");
			syncStatus.put("syncStatus", "appfw.universal-directory.sync-status.failed");
			syncStatus.put("remarks", syncRemark);
			break;
		case SUCCESS:
			syncStatus.put("iconClass", "icn-green-dot-md");
			syncStatus.put("syncStatus", "appfw.universal-directory.sync-status.completed");
			break;
		case STOPPED:
			syncStatus.put("iconClass", "icn-red-dot-md");
			syncStatus.put("syncStatus", "appfw.universal-directory.sync-status.stopped");
			break;
		}
		return syncStatus;
	}

	/**
	 * This method return messages based on history status
	 * 
	 * @param historyStatusCode
	 * @param remarks
	 * @return message for sync status
	 * @throws Exception
	 */
	public static JSONObject getHistoryStatus(Integer historyStatusCode, String remarks) throws Exception {
		JSONObject statusObject = new JSONObject();
		// Each handled status carries the remarks. The icon class sorts statuses into success,
		// updated, failure, partially updated and pending styles, and an unhandled status returns
		// an empty object.
		SyncConstants.APFHistoryStatus historyStatus = SyncConstants.APFHistoryStatus.getStatus(historyStatusCode);
		switch (historyStatus) {
		case CREATED:
			statusObject.put("iconClass", "icn-success");
			statusObject.put("text", "appfw.universal-directory.history-status.created");
			statusObject.put("remarks", remarks);
			break;
		case DISABLED:
			statusObject.put("iconClass", "icn-success");
			statusObject.put("text", "appfw.universal-directory.history-status.disabled");
			statusObject.put("remarks", remarks);
			break;
		case DELETED:
			statusObject.put("iconClass", "icn-success");
			statusObject.put("text", "appfw.universal-directory.history-status.deleted");
			statusObject.put("remarks", remarks);
			break;
		case DELETED_IN_APPLICATION:
			statusObject.put("iconClass", "icn-success");
			statusObject.put("text", "appfw.universal-directory.history-status.deleted-in-application");
			statusObject.put("remarks", remarks);
			break;
		case UPDATED:
			statusObject.put("iconClass", "icn-updated");
			statusObject.put("text", "appfw.universal-directory.history-status.updated");
			statusObject.put("remarks", remarks);
			break;
		case UNABLE_TO_CREATE:
			statusObject.put("iconClass", "icn-failure");
			statusObject.put("text", "appfw.universal-directory.history-status.unable-to-create");
			statusObject.put("remarks", remarks);
			break;
		case UNABLE_TO_DISABLE:
			statusObject.put("iconClass", "icn-failure");
			statusObject.put("text", "appfw.universal-directory.history-status.unable-to-disable");
			statusObject.put("remarks", remarks);
			break;
		case UNABLE_TO_DELETE:
			statusObject.put("iconClass", "icn-failure");
			statusObject.put("text", "appfw.universal-directory.history-status.unable-to-delete");
			statusObject.put("remarks", remarks);
			break;
		case UNABLE_TO_UPDATE:
			statusObject.put("iconClass", "icn-failure");
			statusObject.put("text", "appfw.universal-directory.history-status.unable-to-update");
			statusObject.put("remarks", remarks);
			break;
		case PARTIALLY_UPDATED:
			statusObject.put("iconClass", "icn-partially-updated");
			statusObject.put("text", "appfw.universal-directory.history-status.partially-updated");
			statusObject.put("remarks", remarks);
			break;
		case PENDING_REVIEW:
			statusObject.put("iconClass", "icn-info-yellow");
			statusObject.put("text", "appfw.universal-directory.history-status.pending-for-review");
			statusObject.put("remarks", remarks);
			break;
		case PENDING:
			statusObject.put("iconClass", "icn-info-yellow");
			statusObject.put("text", "appfw.universal-directory.history-status.pending");
			statusObject.put("remarks", remarks);
			break;

		}
		return statusObject;
	}

	/**
	 * This methods find the end sync time
	 * @param nextSyncStartMillis
	 * @return nextSyncTime,nextSyncEndTime
	 */
	public static JSONObject getNextSyncWindow(Long nextSyncStartMillis) {

		JSONObject jsonObject = new JSONObject();
		
		// sync window spans three hours
		long nextSyncEndMillis = nextSyncStartMillis + 10800000L;
		
		// The same pair is written under both Date and Time keys, so the client can read either
		// form.
		jsonObject.put("nextSyncDate", nextSyncStartMillis);
		jsonObject.put("nextSyncEndDate", nextSyncEndMillis);
		jsonObject.put("nextSyncTime", nextSyncStartMillis);
		jsonObject.put("nextSyncEndTime", nextSyncEndMillis);
		
		return jsonObject;
	}
	
	/**
	 * This method will return the label text for the corresponding status of the sync running
	 * 
	 * @param statusCode - Sync status code in the database 
	 * @return {@link JSONObject} - The label text for the corresponding status of the sync running and a boolean value
	 */
	public static JSONObject getSyncStatusObj(int statusCode) {
		try {
			JSONObject object;
			
			// The active states map to three running messages: initiating, fetching data and
			// processing data. Every other status yields not-running with an empty message.
			switch (SyncConstants.APFSyncStatus.getStatus(statusCode)) {
			case QUEUED:
			case STARTED:
				return new JSONObject().put("isSyncRunning", true).put("syncRunningMessage", "appfw.universal-directory.sync-status.initiating");
			case DISCOVERY_INITIATED:
				return new JSONObject().put("isSyncRunning", true).put("syncRunningMessage", "appfw.universal-directory.sync-status.fetching-data");
			case DISCOVERY_COMPLETED:
			case SYNC_INITIATED:
				return new JSONObject().put("isSyncRunning", true).put("syncRunningMessage", "appfw.universal-directory.sync-status.processing-data");

			default:
				object = new JSONObject().put("isSyncRunning", false).put("syncRunningMessage", "");
			}
			
			return object;
		}
		catch (Exception e) {
			// Any failure, for example a code that getOperation cannot map, is logged with the
			// code. The method then falls through to the same not-running object as the default
			// branch.
			logger.log(Level.SEVERE, "Exception occurred while getting the sync running status and message for the syncStatusCode {0}.{1}", new Object[] { statusCode, e });
		}
		return new JSONObject().put("isSyncRunning", false).put("syncRunningMessage", "");
	}
	
	public static JSONObject getSyncRunningStatusObject(Boolean syncRunning, String syncRunningMessage) {
		// org.json drops null values, so a null flag or message leaves that key out of the
		// returned object.
		return new JSONObject().put("isRunning", syncRunning).put("message", syncRunningMessage);
	}
	
	
	public static JSONObject getReviewFooterMessage() {
		// A new object is built on each call, mapping each footer role to a plural and a singular
		// bundle key; all of them are user-worded keys.
		JSONObject footerMessage = new JSONObject();
		footerMessage.put("creationMessage","appfw.universal_directory.review_settings.execution.users_created");
		footerMessage.put("creationSingularMessage","appfw.universal_directory.review_settings.execution.single_user_created");
		footerMessage.put("linkedMessage","appfw.universal_directory.review_settings.execution.users_linked");
		footerMessage.put("linkedSingularMessage","appfw.universal_directory.review_settings.execution.single_user_linked");
		footerMessage.put("unlinkedMessage","appfw.universal_directory.review_settings.execution.users_unlinked");
		footerMessage.put("unlinkedSingularMessage","appfw.universal_directory.review_settings.execution.single_user_unlinked");
		footerMessage.put("ignoredMessage","appfw.universal_directory.review_settings.execution.users_ignored");
		footerMessage.put("ignoredSingularMessage","appfw.universal_directory.review_settings.execution.single_user_ignored");
		footerMessage.put("modificationMessage","appfw.universal_directory.review_settings.execution.users_modified");
		footerMessage.put("modificationSingularMessage","appfw.universal_directory.review_settings.execution.single_user_modified");
		footerMessage.put("deletionMessage","appfw.universal_directory.review_settings.execution.users_deleted");
		footerMessage.put("deletionSingularMessage","appfw.universal_directory.review_settings.execution.single_user_deleted");
		footerMessage.put("disableMessage","appfw.universal_directory.review_settings.execution.users_disabled");
		footerMessage.put("disableSingularMessage","appfw.universal_directory.review_settings.execution.single_user_disabled");
		return footerMessage;
	}
	
}
