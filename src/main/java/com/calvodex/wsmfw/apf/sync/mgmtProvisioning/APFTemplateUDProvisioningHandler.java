/*
 * Finishes a management sync task by writing its results into each affected application's local
 * discovery and sync tables. onTaskComplete decides the order in which the request's apps run.
 * startTempSyncForApplication then loads the per-app state through initParams and setIAMApis, and
 * runs startProcessingForMetaList. That method reads the task's serialized entity files and passes
 * each record that succeeded to the subclass's processSyncForEachRecord. Subclasses call back into
 * shared helpers such as addEntryInDiscoveryTable and populateAttributeValues, which read the
 * public fields that initParams sets for the current app. A single instance therefore handles apps
 * one after another, and each call to initParams replaces the previous app's state.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.mgmtfw.callback.AADSetUserPropertiesTaskHandler;
import com.calvodex.wsmfw.apf.mgmtfw.callback.interfaces.MgmtFwTaskCallBack;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwAppUniqueIdVsMetaData;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwEntityIdVsAppUniqueId;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncFileMeta;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequestDataObject;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.zoho.resource.AuthHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Abstract base for template-driven provisioning callbacks. Subclasses supply per-record
 * processing, the discovery-row lookup and postOperation, and inherit the file reading, per-app
 * setup and table-writing helpers.
 */
public abstract class APFTemplateUDProvisioningHandler implements MgmtFwTaskCallBack<MgmtFwSyncRequest>
{
	private static Logger logger = Logger.getLogger(APFTemplateUDProvisioningHandler.class.getName());
	/**
	 * Set by initParams for the app currently being processed. It is read by the hook lookup, the
	 * meta-file name and the entity-count update.
	 */
	public Long appConfigId;
	public APFAppEntity apfAppEntity;
	/**
	 * Attributes of type DELETE_COLUMN for the current app entity, keyed by attribute id.
	 */
	public Map<Long, APFAttribute> deleteAttribute;
	public AccountLinking linkingAttributes;
	/**
	 * Attributes of type UNIQUE_IDENTIFIER_COLUMN. initParams requires at least one and copies the
	 * first into uniqueAttribute.
	 */
	public Map<Long, APFAttribute> uniqueIdentifierAttribute;
	/**
	 * Gives the column that addEntryInDiscoveryTable fills with the app's GUID, and the key used
	 * for the GUID-to-UNIQUE_ID cache entry.
	 */
	public APFAttribute uniqueAttribute;
	public boolean isZohoAvailableInTemplate = false;
	public Long udAppConfigId;
	public List<AttribMapping> directoryToUDAttributeList;
	public Map<String, JSONObject> udToZDAttributeNameList;
	/**
	 * The task operation, such as "CREATION". addAdditionalMetaDataIntoJSON compares it
	 * case-sensitively, and syncImpl receives it.
	 */
	public String mgmtOperation = "";
	public  boolean isApplicationSpecific = false;
	public String currentUserName = "";
	public String appName = "";
	/**
	 * Set in onTaskComplete to the number of data objects in the request, counted before the app
	 * selected by filterZohoAppConfigs is split off.
	 */
	public int sizeOfImpactedApplication = 0;
	/**
	 * Set by setPasswordAttribute. addEntryInDiscoveryTable never copies this column from the
	 * incoming JSON.
	 */
	public APFAttribute passwordAttribute = null;
	public UserAPI userAPI = null;
	/**
	 * initParams replaces these three collections with empty ones for every app.
	 */
	public Map<Long, String> zuidVsUserStatusMap = null;
	public List<Long> deletedZuids = null;
	public List <Long> createdZuids = null;

	public AuthHeader authHeader;

	public IAMUtil.TokenType tokenType;
	public Long primaryAppConfigId = null;

	public Properties zdProperties;
	public ADSResourceBundle rb;
	public Long taskId;




	/**
	 * initParams also replaces these four maps with empty ones for every app, so entries never
	 * carry over between apps.
	 */
	public  HashMap<Long,Object> orchInputCreationMap = new HashMap<Long,Object>();
	public HashMap<Long,Object> orchInputUpdateMap = new HashMap<Long,Object>();
	public HashMap<Long,Object> orchInputDisableMap = new HashMap<Long,Object>();
	public HashMap<Long,Object> orchInputDeleteMap = new HashMap<Long,Object>();


	// Maps the mgmt unique id of an entity to its AAA entity id
	HashMap<Long,Long> mgmtUniqueIdVsAaaEntityId = new HashMap<Long, Long>();


	/**
	 * Created by reflection in setHookImplClass from the app's SYNC_CLASS property.
	 * addEntryInDiscoveryTable dereferences it without a null check, so an app with no APFAppProps
	 * row fails there.
	 */
	public APFSyncBaseImpl syncImpl;


	/**
	 * Field initializers run before this body, so primaryAppConfigId and taskId are still null
	 * here. initParams therefore gets nulls for both, along with an empty operation, app-specific
	 * true and no id map.
	 */
	public APFTemplateUDProvisioningHandler(Long appConfigId, Long apfEntityId, boolean isZohoAvailableInTemplate) {
		initParams(appConfigId, apfEntityId, isZohoAvailableInTemplate, "",true,primaryAppConfigId,taskId,null);
	}
	/**
	 * Leaves every per-app field unset until startTempSyncForApplication calls initParams.
	 */
	public APFTemplateUDProvisioningHandler()
	{

	}

	public abstract void processUDProvisioning(Row discoveryRow, JSONObject dataAsJSONObject, Long mgmtUniqueId);

	/**
	 * Called once per app, at the end of startProcessingForMetaList and after the entity counts
	 * are updated. It is skipped if any file fails.
	 */
	public abstract void postOperation();

	/**
	 * Used by addEntryInDiscoveryTable. Returning null means no existing row, so a new discovery
	 * row is inserted.
	 */
	public abstract DataObject getDiscTableRow(JSONObject dataAsJSONObject, Object uniqueId);

	@Override
	public void onTaskComplete(Long taskId, MgmtFwSyncRequest mgmtFwSyncRequest) {
		try {
			if(mgmtFwSyncRequest == null) {
				throw new APFException("[sync callback From User Template] Invalid Input for Mgmt Sync");
			}

			// Non-CREATION runs and CREATION runs take different branches below. The comparison
			// ignores case.
			String operationType = mgmtFwSyncRequest.getMgmtTaskOperation();

			List<MgmtFwSyncRequestDataObject> mgmtSyncRequestDOList = mgmtFwSyncRequest.getRequestDataObjectList();
			if(mgmtSyncRequestDOList == null || mgmtSyncRequestDOList.isEmpty()) {
				throw new APFException(" [sync callback From User Template] Empty sync request list");
			}

			// When the template includes the app chosen by filterZohoAppConfigs, that app always
			// runs first with ignoreException false. Its failure is rethrown and stops the
			// remaining apps.
			boolean isZohoAvailableInTemplate = mgmtFwSyncRequest.isZohoDirMgmtIncluded();
			boolean isAppSpecific = mgmtFwSyncRequest.getIsAppSpecific();
			Long primaryAppConfigId = mgmtFwSyncRequest.getPrimaryAppConfigId();

			List<Long> appConfigList = mgmtSyncRequestDOList.stream().map(MgmtFwSyncRequestDataObject::getAppConfigId).collect(Collectors.toList());
			sizeOfImpactedApplication = appConfigList.size();

			// For non-CREATION operations that app must be in the request, otherwise the whole
			// callback fails. The other apps then run with failures only logged and without the
			// cached id map.
			if(isZohoAvailableInTemplate && !operationType.equalsIgnoreCase("CREATION")) {

				Long zohoAppConfigId = APFSyncUtil.filterZohoAppConfigs(appConfigList);

				Optional<MgmtFwSyncRequestDataObject> zohoOptional = mgmtSyncRequestDOList.stream().filter(v -> v.getAppConfigId().equals(zohoAppConfigId)).findFirst();

				// separate zoho account processing
				if(!zohoOptional.isPresent()) {
					throw new APFException("[sync callback From User Template] Zoho not available in template");
				}

				// for Zoho sync other than creation
				startTempSyncForApplication(zohoOptional.get(), false, isZohoAvailableInTemplate, operationType, isAppSpecific, primaryAppConfigId, taskId);


				// for rest of the apps
				List<MgmtFwSyncRequestDataObject> appListWithoutZoho = mgmtSyncRequestDOList.stream().filter(v -> ! v.getAppConfigId().equals(zohoAppConfigId)).collect(Collectors.toList());
				for (MgmtFwSyncRequestDataObject mgmtFwSyncRequestDataObject : appListWithoutZoho) {
					startTempSyncForApplication(mgmtFwSyncRequestDataObject, true, isZohoAvailableInTemplate, operationType, isAppSpecific, primaryAppConfigId, taskId);
				}
			}
			else {

				// For CREATION, a missing app is tolerated: it runs first only if present. It is
				// then dropped from the list so that it is not processed twice.
				if(isZohoAvailableInTemplate)
				{
					// Zoho sync first for creation operation
					Long zohoAppConfigId = APFSyncUtil.filterZohoAppConfigs(appConfigList);

					Optional<MgmtFwSyncRequestDataObject> zohoOptional = mgmtSyncRequestDOList.stream().filter(v -> v.getAppConfigId().equals(zohoAppConfigId)).findFirst();
					if(zohoOptional.isPresent())
					{
						startTempSyncForApplication(zohoOptional.get(),false,isZohoAvailableInTemplate,operationType,isAppSpecific,primaryAppConfigId,taskId) ;

					}
					List<MgmtFwSyncRequestDataObject> appListWithoutZoho = mgmtSyncRequestDOList.stream().filter(v -> ! v.getAppConfigId().equals(zohoAppConfigId)).collect(Collectors.toList());
					mgmtSyncRequestDOList = appListWithoutZoho;
				}


				// The mgmt-unique-id-to-AAA-entity-id map cached under this task id is handed to
				// every remaining app on the CREATION path. It can be null if nothing was cached.
				HashMap<Long, Long> mgmtUniqueIdVsAaaUserId = (HashMap<Long, Long>) CacheHandler.get(APFTemplateUDProvisioningUtil.getCacheNameForMgmtIdVsAaaEntityId(taskId));
				for (MgmtFwSyncRequestDataObject mgmtFwSyncRequestDataObject : mgmtSyncRequestDOList) {

					startTempSyncForApplication(mgmtFwSyncRequestDataObject, true, isZohoAvailableInTemplate, operationType, isAppSpecific, primaryAppConfigId, taskId,mgmtUniqueIdVsAaaUserId);
				}
			}
			// The cache entry is dropped once all apps are done, on both paths. A failure that
			// escapes earlier skips this removal.
			CacheHandler.removeCache(APFTemplateUDProvisioningUtil.getCacheNameForMgmtIdVsAaaEntityId(taskId));

			// When the task's sub-process executions include AAD_USER_CREATION, a follow-up task
			// is started for the same task id after every app has been processed.
			if (isAADUserCreationExecuted(taskId)) {
				LOGGER.log(Level.INFO, "Calling AADSetUserPropertiesTaskHandler::initiateMailboxPropertiesTask() for the Azure User Creation with TASK_ID: " + taskId);
				AADSetUserPropertiesTaskHandler.initiateMailboxPropertiesTask(taskId);
			}

		} catch (APFException | DataAccessException e) {
			// Checked failures are wrapped as RuntimeException because the callback method
			// declares none.
			throw new RuntimeException(e);
		}
	}

	/**
	 * This logger is registered under the APFTemplateUDProvisioningUserHandler class name, so this
	 * class's messages appear under that name.
	 */
	public static final Logger LOGGER = Logger.getLogger(APFTemplateUDProvisioningUserHandler.class.getName());

	/**
	 * Convenience overload that passes no mgmt-unique-id map. The non-CREATION path and the first
	 * app on the CREATION path use it.
	 */
	public void startTempSyncForApplication(MgmtFwSyncRequestDataObject mgmtFwSyncRequestDO, boolean ignoreException, boolean isZohoAvailableInTemplate, String mgmtOperation, boolean isAppSpecific, Long primaryAppConfigId, Long taskId) throws APFException {
		startTempSyncForApplication(mgmtFwSyncRequestDO,ignoreException,isZohoAvailableInTemplate,mgmtOperation,isAppSpecific,primaryAppConfigId,taskId,null);
	}

	/**
	 * Delegates to the Long overload, which does nothing unless a subclass overrides it. Any
	 * Throwable is logged and never rethrown, even though APFException is declared.
	 */
	public void startSyncForInvitedUsers(Long invitedUserZuid) throws APFException {

		try {
			startProcessingForMetaList(invitedUserZuid);
		} catch (Throwable throwable) {
			LOGGER.severe("Exception while syncing invited users" + throwable);
		}
	}

	public void startProcessingForMetaList(Long invitedUserZuid) throws Exception {}

	/**
	 * Order matters: initParams must reset the per-app state before setIAMApis and the file
	 * processing read it. With ignoreException true, any Throwable, including setup failures, is
	 * only logged and the caller moves on to the next app.
	 */
	public void startTempSyncForApplication(MgmtFwSyncRequestDataObject mgmtFwSyncRequestDO, boolean ignoreException, boolean isZohoAvailableInTemplate, String mgmtOperation, boolean isAppSpecific, Long primaryAppConfigId, Long taskId,HashMap<Long, Long> mgmtUniqueIdVsUserId) throws APFException
	{
		try
		{
			initParams(mgmtFwSyncRequestDO.getAppConfigId(), mgmtFwSyncRequestDO.getAppEntityId(),isZohoAvailableInTemplate,mgmtOperation,isAppSpecific,primaryAppConfigId,taskId,mgmtUniqueIdVsUserId);
			setIAMApis();


			startProcessingForMetaList(mgmtFwSyncRequestDO.getMgmtSyncFileMetaList());

		}
		catch (Throwable throwable)
		{
			if (!ignoreException) {
				throw new APFException("Exception while sync for mgmt :: " + mgmtFwSyncRequestDO, throwable);
			}

		// Reached only when ignoreException is true, because the other case throws first.
		LOGGER.severe("Exception while syncing management" + mgmtFwSyncRequestDO);

		}
	}


	public void initiateTemplate(Long creationTemplateId,Long modificationTemplateId) throws Exception {
	}



	/**
	 * Every failure is logged and rethrown, so an app is never processed with fields left over
	 * from the previous app.
	 */
	public void initParams(Long appConfigID, Long appEntityId, boolean isZohoAvailableInTemp, String mgmtTaskOperation, boolean isAppSpecific, Long primaryConfigId, Long taskId,HashMap<Long,Long> mgmtUniqueIdVsUserId) {

		try {
			this.taskId = taskId;
			this.isApplicationSpecific = isAppSpecific;
			this.isZohoAvailableInTemplate = isZohoAvailableInTemp;

			// Fresh collections are created for each app so that results from one app's records
			// never leak into the next.
			this.zuidVsUserStatusMap = new HashMap<>();
			this.deletedZuids = new ArrayList<>();
			this.createdZuids = new ArrayList<>();
			this.orchInputCreationMap = new HashMap<>();
			this.orchInputUpdateMap = new HashMap<>();
			this.orchInputDisableMap = new HashMap<>();
			this.orchInputDeleteMap = new HashMap<>();
			this.mgmtOperation = mgmtTaskOperation;
			this.primaryAppConfigId = primaryConfigId;

			// appName is resolved through the entity's app id, not through appConfigID.
			apfAppEntity = new APFAppEntity(appEntityId);
			this.appName = APFDirectoryHandler.getApplicationDisplayName(apfAppEntity.getAppId());

			this.appConfigId = appConfigID;
			// Can be null: only the CREATION path, for apps after the first, passes a cached map.
			this.mgmtUniqueIdVsAaaEntityId = mgmtUniqueIdVsUserId;

			uniqueIdentifierAttribute = APFAttributeHandler.getAttributesByType(apfAppEntity.getAppEntityId(), AttributeType.UNIQUE_IDENTIFIER_COLUMN);
			// findFirst().get() throws NoSuchElementException when the entity has no
			// unique-identifier attribute. The catch below turns that into a RuntimeException.
			// With several such attributes, the map's iteration order decides which one is used.
			uniqueAttribute = uniqueIdentifierAttribute.entrySet().stream().findFirst().get().getValue();

			deleteAttribute = APFAttributeHandler.getAttributesByType(apfAppEntity.getAppEntityId(), AttributeType.DELETE_COLUMN);

			linkingAttributes = APFAttributeHandler.getLinkingAttributes(appConfigId, appEntityId);

			udAppConfigId = APFApplicationUtil.getUniversalDirectoryAppConfigId();

			rb = I18N.getInstance().getBundle();

			zdProperties = APFSyncUtil.getAppConfigForZD();

			// The properties hold Long values under APP_CONFIG_ID and APP_ENTITY_ID. The resulting
			// map is keyed by attribute name, which is how convertAttrsFromUDtoZoho looks it up.
			udToZDAttributeNameList = APFAttributeHandler.getMappingAttributesProps((Long) zdProperties.get("APP_CONFIG_ID"), (Long) zdProperties.get("APP_ENTITY_ID"), "ATTRIBUTE_NAME", "ATTRIBUTE_NAME", 1);
			directoryToUDAttributeList = APFAttributeHandler.getMappingAttributes(appConfigId, appEntityId, 0);

			// Both calls depend on fields set above: setHookImplClass needs appConfigId, and
			// setPasswordAttribute reads apfAppEntity.
			setHookImplClass(appConfigId);
			setPasswordAttribute(appEntityId);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[sync callback] From User Template]exception in init params", e);
			throw new RuntimeException(e);
		}
	}


	/**
	 * Captures the caller's auth header, token type, user API and user name from the current
	 * thread context. Failures are only logged, so these fields can stay null or keep a previous
	 * app's values.
	 */
	protected void setIAMApis() {
		try {
			authHeader = AuthHeader.getCurrentAuthHeader();
			tokenType = IAMUtil.getCurrentTokenType();
			userAPI = APFProductImplSasHandler.getUserAPI();
			currentUserName = APFSyncUtil.getCurrentUserName(ADSSaSThreadLocal.getCurrentZuid(), userAPI);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting IAM APIs", e);
		}
	}

	/**
	 * An entity with no password attribute makes get() throw. That is logged at INFO and
	 * passwordAttribute is left as it was.
	 */
	private void setPasswordAttribute(Long appEntityId) {
		try{
			Map<Long, APFAttribute> passwordAttributeMap = APFAttributeHandler.getAttributesByType(apfAppEntity.getAppEntityId(), AttributeType.PASSWORD_COLUMN);
			passwordAttribute = passwordAttributeMap.entrySet().stream().findFirst().get().getValue();
		}catch(Exception e){
			LOGGER.log(Level.INFO, "No password attribute found for appEntityId :: " + appEntityId);
		}
	}
	/**
	 * Joins APFAppConfig to APFAppProps on APP_ID for this config id. The SYNC_CLASS value must
	 * name an APFSyncBaseImpl subclass with a public no-argument constructor. If no props row
	 * matches, syncImpl is left unchanged.
	 */
	public void setHookImplClass(Long appConfigId) throws Exception {
		// setting hook impl class
		SelectQuery appPropsSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		appPropsSQ.addJoin(new Join("APFAppConfig", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
		appPropsSQ.addSelectColumn(Column.getColumn("APFAppProps", "*"));
		appPropsSQ.setCriteria(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));

		DataObject appPropsDob = CommonUtil.getPersistence().get(appPropsSQ);
		Row appPropsRow = appPropsDob.getRow("APFAppProps");
		if (appPropsRow != null) {
			syncImpl = (APFSyncBaseImpl) Class.forName((String) appPropsRow.get("SYNC_CLASS")).newInstance();
		}
	}



	/**
	 * Handles each file meta in turn. The success list decides which records are processed, and
	 * the input data file supplies the records. Only after every file is done are the USER and
	 * GROUP counts refreshed and postOperation called. A failure skips both.
	 */
	public void startProcessingForMetaList(List<MgmtFwSyncFileMeta> fileMetaList) throws Exception {

		try {
		for(MgmtFwSyncFileMeta fileMeta : fileMetaList) {

			String successObjectListFileName = fileMeta.getSucceededObjectListFileName();

			// Returns null only when the success file name is null. That file is skipped, and its
			// input file is never opened.
			Map<Long, String> successObjectsUniqueIdVsGUIDMap = readFileAndGetObjectIdVsGUIDList(successObjectListFileName);

			if(successObjectsUniqueIdVsGUIDMap == null) {
				LOGGER.log(Level.SEVERE, "[Entity Operation from Template] Object GUID is null] successGUidList is null");
				continue;
			}

			if (fileMeta.getInputDataFileName() == null) {
				throw new APFException("No input data file from Mgmt");
			}

			InputStream inputStream = null;
			ObjectInputStream objectInputStream = null;
			try {
				inputStream = APFDataStorageUtil.readInputStream(fileMeta.getInputDataFileName());

				if (inputStream == null) {
					throw new APFException("No data in input data file");
				}

				objectInputStream = new ObjectInputStream(Objects.requireNonNull(inputStream));
				try {
					Object eachObject;
					// readObject returns null only if a null was written. The normal end of the
					// stream arrives as the EOFException caught below, which ends this file's
					// loop.
					while ((eachObject = objectInputStream.readObject()) != null) {
						if (!(eachObject instanceof MgmtFwEntityDetails)) {
							throw new APFException("Invalid data file format, expected - " + MgmtFwEntityDetails.class.getName() + " got - " + eachObject.getClass().getName());
						}
						MgmtFwEntityDetails eachData = (MgmtFwEntityDetails) eachObject;
						Long mgmtUniqueId = eachData.getMgmtEntityUniqueId();

						// to check if the given input is success object
						if (!successObjectsUniqueIdVsGUIDMap.containsKey(mgmtUniqueId)) {
							continue;
						}

						// A null attribute map throws here. That aborts this file and, through the
						// finally blocks, the remaining files too.
						JSONObject dataAsJSONObject = getDataAsJSONObject(eachData.getAttributeMap());
						Object uniqueId = successObjectsUniqueIdVsGUIDMap.get(mgmtUniqueId);


						if (uniqueId == null) {
							LOGGER.log(Level.SEVERE, "[Entity Operation from Template] Object GUID is null");
							continue;
						}

						// Logic to read meta-data from map file and add into json object
						addAdditionalMetaData(dataAsJSONObject, fileMeta.getInputDataFileName());
						processSyncForEachRecord(dataAsJSONObject, uniqueId,mgmtUniqueId);
					}
				} catch (EOFException e) {
					e.printStackTrace();
				}
			} finally {
				// These files are cleaned up even when processing throws, after the streams are
				// closed.
				if (inputStream != null) {
					inputStream.close();
				}
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				// The success and failed files are removed whether or not processing
				// succeeded, so a failed run cannot be replayed from the same files.
				LOGGER.log(Level.INFO, "Clearing DFS files for MgmtFw taskId: " + taskId);
				APFDataStorageUtil.removeData(successObjectListFileName);
				APFDataStorageUtil.removeData(fileMeta.getFailedObjectListFileName());
			}
		}
		} finally {
			// The shared meta file is removed once all files are done, whether or not processing
			// succeeded. This name must match the one built in addAdditionalMetaData, or the meta
			// file is never cleaned up.
			APFDataStorageUtil.removeData("META_DATA_" + taskId + "_" + appConfigId);
		}
		// Entity counts for both users and groups are refreshed, whatever entity type this handler
		// processes.
		List<ApplicationConstants.APFEntityType> entityTypes = new ArrayList<ApplicationConstants.APFEntityType>();
		entityTypes.add(ApplicationConstants.APFEntityType.USER);
		entityTypes.add(ApplicationConstants.APFEntityType.GROUP);
		APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId, entityTypes);
		postOperation();
	}

	/**
	 * The meta file is shared by all records of one task and app, named
	 * META_DATA_<taskId>_<appConfigId>. A missing file is normal and only logged. Any other
	 * failure is logged, and the record goes on without meta data.
	 */
	private void addAdditionalMetaData(JSONObject dataAsJSONObject, String inputDataFileName) {
		try {
			String metaDataFileName = "META_DATA_" + taskId + "_" + appConfigId;
			InputStream inputStream = APFDataStorageUtil.readInputStream(metaDataFileName);

			if (inputStream == null) {
				LOGGER.log(Level.INFO, "No meta Additional data file found for file :: " + inputDataFileName);
				return;
			}
			ObjectInputStream metaObjectInputStream = new ObjectInputStream(Objects.requireNonNull(inputStream));
			try {
			Object eachObject;
			while ((eachObject = metaObjectInputStream.readObject()) != null) {
				if (!(eachObject instanceof MgmtFwAppUniqueIdVsMetaData)) {
					throw new APFException("Invalid data file format, expected - " + MgmtFwAppUniqueIdVsMetaData.class.getName() + " got - " + eachObject.getClass().getName());
				}
				MgmtFwAppUniqueIdVsMetaData eachMetaData = (MgmtFwAppUniqueIdVsMetaData) eachObject;
				// getMetaData is cast to String and parsed as JSON. Empty objects are skipped.
				JSONObject metaData = new JSONObject((String) eachMetaData.getMetaData());
				if (!metaData.isEmpty()) {
					addAdditionalMetaDataIntoJSON(dataAsJSONObject, metaData);
				}
			}

		}catch (EOFException e) {
				LOGGER.log(Level.INFO, "reached end of file");
			} finally {
				inputStream.close();
				metaObjectInputStream.close();
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding additional meta data", e);
		}


	}

	/**
	 * Needs a com.adventnet.iam.UserEmail array with at least one entry holding EMAIL_STATUS. If
	 * that is missing, the catch below logs it and nothing is written to the record.
	 */
	private void addAdditionalMetaDataIntoJSON(JSONObject dataAsJSONObject, JSONObject metaData) {
		try {
			LOGGER.log(Level.INFO, "Adding additional meta data into json");
			LOGGER.log(Level.INFO, "Additional meta data is "+metaData);
			JSONObject emailObject = (JSONObject) metaData.getJSONArray("com.adventnet.iam.UserEmail").get(0);
			LOGGER.log(Level.INFO, "Email object is "+emailObject);
			String status = emailObject.getString("EMAIL_STATUS");
			dataAsJSONObject.put("LAST_UPDATED_TIME", metaData.get("LAST_MODIFIED_TIME"));
			// LOCALE_INFO is pipe-separated with at least two parts. For example, "us|en" gives
			// COUNTRY "US" and LANGUAGE "en", "us|en|x|gb" gives "en-GB", and a three-part value
			// also gives just "en". With fewer than two parts, COUNTRY is already set before the
			// lookup fails.
			String[] localeInfo = metaData.getString("LOCALE_INFO").split("\\|");
			dataAsJSONObject.put("COUNTRY", localeInfo[0].toUpperCase());
			String languageCode = localeInfo[1].toLowerCase();
			if(localeInfo.length == 4) {
				String languageVariant = localeInfo[3].toUpperCase();
				dataAsJSONObject.put("LANGUAGE", languageCode + "-" + languageVariant);
			}
			else {
				dataAsJSONObject.put("LANGUAGE", languageCode);
			}
			// Case-sensitive here, unlike onTaskComplete. Only creation runs set these four
			// fields.
			if (mgmtOperation.equals("CREATION")) {
				// An EMAIL_STATUS of "1", with any case ignored, means verified. Every other value
				// gives false.
				dataAsJSONObject.put("HAS_VERIFIED_EMAIL", status.equalsIgnoreCase("1"));
				dataAsJSONObject.put("REGISTERED_TIME", metaData.optString("REGISTERED_TIME"));
				// optString yields "" when PRIMARY_EMAIL is absent. The lowercased value is
				// written first, so deriveFirstName on the next line sees the lowercased email.
				dataAsJSONObject.put("PRIMARY_EMAIL", dataAsJSONObject.optString("PRIMARY_EMAIL").toString().toLowerCase());
				dataAsJSONObject.put("FIRST_NAME", deriveFirstName(metaData.optString("FIRST_NAME"), dataAsJSONObject.optString("PRIMARY_EMAIL")));
			}
			// These get calls throw when a key is absent, for example HAS_VERIFIED_EMAIL on
			// non-CREATION runs that did not supply it. The catch logs it, and values already put
			// stay in the record.
			LOGGER.log(Level.INFO, "HAS_VERIFIED_EMAIL "+dataAsJSONObject.get("HAS_VERIFIED_EMAIL"));
			LOGGER.log(Level.INFO, "REGISTERED_TIME "+dataAsJSONObject.get("REGISTERED_TIME"));
			LOGGER.log(Level.INFO, "LAST_UPDATED_TIME "+dataAsJSONObject.getString("LAST_UPDATED_TIME"));
			LOGGER.log(Level.INFO, "COUNTRY "+dataAsJSONObject.getString("COUNTRY"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding additional meta data into json", e);
		}
	}

	private String deriveFirstName(String firstName, String primaryEmail) {
		return APFSyncUtil.deriveFirstName(firstName, primaryEmail);
	}




	// Template-specific processing for each successfully synced record
	public abstract void processSyncForEachRecord(JSONObject dataAsJSONObject, Object uniqueId,Long mgmtUniqueId) throws Exception;



	/**
	 * Deletes before adding, so re-syncing a row leaves exactly the copy made here. The discovery
	 * row must already carry UNIQUE_ID, for example after addEntryInDiscoveryTable has persisted
	 * it.
	 */
	protected void removeAndAddSyncTableEntry(Row discoveryRow, APFAppEntity apfAppEntity) throws DataAccessException {
		removeSyncTableEntry((Long)discoveryRow.get("UNIQUE_ID"), apfAppEntity);
		addDiscEntryToSyncTable(discoveryRow, apfAppEntity);
	}

	/**
	 * Copies every column of the discovery row except DELETION_STATUS into a new row of the
	 * entity's sync base table, then persists it.
	 */
	private void addDiscEntryToSyncTable(Row discoveryRow, APFAppEntity apfAppEntity) throws DataAccessException {
		Row syncTableRow = new Row(apfAppEntity.getSyncBaseTableName());
		for (Object column : discoveryRow.getColumns())
		{
			String columnName = (String) column;
			if (columnName.equals("DELETION_STATUS")) {
				continue;
			}
			syncTableRow.set(columnName, discoveryRow.get(columnName));
		}

		DataObject syncTableDO = new WritableDataObject();
		syncTableDO.addRow(syncTableRow);
		CommonUtil.getPersistence().add(syncTableDO);
	}

	/**
	 * Deletes every sync-table row whose UNIQUE_ID matches the discovery id.
	 */
	private void removeSyncTableEntry(Long discoveryId, APFAppEntity apfAppEntity) throws DataAccessException {
		DeleteQuery syncTableDeleteQuery = new DeleteQueryImpl(apfAppEntity.getSyncBaseTableName());
		Criteria syncTableCriteria = new Criteria(Column.getColumn(apfAppEntity.getSyncBaseTableName(), "UNIQUE_ID"), discoveryId, QueryConstants.EQUAL);
		syncTableDeleteQuery.setCriteria(syncTableCriteria);
		CommonUtil.getPersistence().delete(syncTableDeleteQuery);
	}



	/**
	 * The linking attribute's value, cast to String, is stored under the linked UD column. Each
	 * mapping then copies its non-null source value, converting STATUS, ROLE and COUNTRY through
	 * the APFSyncUtil helpers. USER_NAME, EMAIL and LOGIN_NAME are written last, so they always
	 * hold the linking value even if a mapping set them.
	 */
	public Map<String, Object> populateAttributeValues(AccountLinking linkingAttributes, List<AttribMapping> mappingAttributes, Row discoveryRow) {
		Map<String, Object> attributeValues = new HashMap<>();
		String emailId =  (String)discoveryRow.get((linkingAttributes.getAppAttribute()).getAttributeColumnName());
		attributeValues.put(linkingAttributes.getUdAttribute().getAttributeColumnName(), emailId);
		Iterator<AttribMapping> mappingIterator = mappingAttributes.iterator();

		while(mappingIterator.hasNext()) {
			AttribMapping mapping = mappingIterator.next();
			APFAttributeDTO udAttribModel = mapping.getUdAttribute();
			APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
			Object value = discoveryRow.get(linkedAttribModel.getAttributeColumnName());
			if (value != null) {
				if (udAttribModel.getAttributeColumnName().equalsIgnoreCase("STATUS")) {
					value = APFSyncUtil.populateAaaUserStatusValue(value);
				}
				if (udAttribModel.getAttributeColumnName().equalsIgnoreCase("ROLE")) {
					value = APFSyncUtil.populateAaaUserRoleValue(value);
				}
				if (udAttribModel.getAttributeColumnName().equalsIgnoreCase("COUNTRY")) {
					value = APFSyncUtil.populateAaaUserCountryValue(value);
				}
				attributeValues.put(udAttribModel.getAttributeColumnName(), value);
			}
		}
		attributeValues.put("USER_NAME", emailId);
		attributeValues.put("EMAIL", emailId);
		attributeValues.put("LOGIN_NAME", emailId);
		return attributeValues;
	}

	/**
	 * Renames keys using the ATTRIBUTE_NAME stored in each mapping's JSON, and drops keys that
	 * have no mapping. For example, {"EMAIL": v} with EMAIL mapped to {"ATTRIBUTE_NAME": "X"}
	 * becomes {"X": v}. If two keys map to the same name, HashMap iteration order decides which
	 * value remains.
	 */
	public Map<String, Object> convertAttrsFromUDtoZoho(Map<String, Object> attributeValues, Map<String, JSONObject> udtoZDAttributeNameList){
		Map<String, Object> zdAttributeValues = new HashMap<>();
		for(String key : attributeValues.keySet()){
			if(udtoZDAttributeNameList.containsKey(key)){
				zdAttributeValues.put((String) udtoZDAttributeNameList.get(key).get("ATTRIBUTE_NAME"), attributeValues.get(key));
			}
		}
		return zdAttributeValues;

	}




	/**
	 * JSONObject.get throws when the record lacks the unique attribute. The query matches on that
	 * attribute's column in the entity's base table. It returns null when no row matches,
	 * otherwise the whole result.
	 */
	public DataObject getDiscDO(JSONObject dataAsJSONObject, APFAttribute uniqueAttribute, APFAppEntity appEntity) throws DataAccessException {
		Object uniqueColumnValue = dataAsJSONObject.get(uniqueAttribute.getAttributeName());
		SelectQuery discTableSQ = new SelectQueryImpl(Table.getTable(appEntity.getBaseTableName()));
		discTableSQ.addSelectColumn(Column.getColumn((String)null, "*"));
		Criteria discUserCriteria = new Criteria(Column.getColumn(appEntity.getBaseTableName(), uniqueAttribute.getAttributeColumnName()), uniqueColumnValue, QueryConstants.EQUAL);
		discTableSQ.setCriteria(discUserCriteria);
		DataObject discRowDO = CommonUtil.getPersistence().get(discTableSQ);
		if (discRowDO.isEmpty()) {
			return null;
		} else {
			return discRowDO;
		}
	}


	/**
	 * Upserts one discovery row for the record. It returns the row when it was inserted or
	 * changed, and null when an existing row ended up identical to its state before this call.
	 */
	public Row addEntryInDiscoveryTable(Object uniqueId, JSONObject dataAsJSONObject) throws Exception {

		HashMap<Long, APFAttribute> attributes = APFAttributeHandler.getAttributesByAppEntityId(apfAppEntity.getAppEntityId());
		DataObject discTableDO = getDiscTableRow(dataAsJSONObject, uniqueId);
		boolean isEntityPresent = true;
		Row discoveryRow;
		Row originalRow = null;
		// New rows start with the app config id, not deleted, and the current time as the last
		// sync time. Attribute values from the JSON are applied afterwards.
		if (discTableDO == null) {
			isEntityPresent = false;
			discTableDO = new WritableDataObject();
			discoveryRow = new Row(apfAppEntity.getBaseTableName());

			discoveryRow.set("APP_CONFIG_ID", appConfigId);
			discoveryRow.set("IS_DELETED", false);
			discoveryRow.set("LAST_SYNCED_TIME", System.currentTimeMillis());

		} else {
			discoveryRow = discTableDO.getFirstRow(apfAppEntity.getBaseTableName());
			// The clone is taken before any change so that the equality check at the end can
			// detect a no-op update.
			originalRow = (Row) discoveryRow.clone();
		}

		Iterator<Map.Entry<Long, APFAttribute>> discUserAttributeIterator = attributes.entrySet().iterator();
		while (discUserAttributeIterator.hasNext()) {
			Map.Entry<Long, APFAttribute> attributeEntrySet = discUserAttributeIterator.next();
			APFAttribute apfAttribute = attributeEntrySet.getValue();
			// Keys missing from the JSON leave the column unchanged. Because org.json drops keys
			// put with a null value, null-valued attributes never reach this point.
			if (!dataAsJSONObject.has(apfAttribute.getAttributeName())) {
				continue;
			}

			if (passwordAttribute != null && apfAttribute.getAttributeColumnName().equalsIgnoreCase(passwordAttribute.getAttributeColumnName())) {
				continue;
			}


			try {
				// A column the base table does not have makes set throw. That attribute is logged
				// and skipped, and the rest still apply.
				discoveryRow.set(apfAttribute.getAttributeColumnName(), dataAsJSONObject.get(apfAttribute.getAttributeName()));
			}
			catch (Exception e)
			{
				LOGGER.severe("column not available in disc table");
			}
		}


		syncImpl.handleCustomAdditionalAttributes(discoveryRow, apfAppEntity, dataAsJSONObject, mgmtOperation);


		if (isEntityPresent) {
			discTableDO.updateRow(discoveryRow);
		} else {
			// The GUID from the success file fills the unique column only when the incoming data
			// did not already set it.
			if (discoveryRow.get((uniqueAttribute).getAttributeColumnName()) == null) {
				discoveryRow.set((uniqueAttribute).getAttributeColumnName(), uniqueId);
			}

			// For three specific base tables, a new row gets its enabled or active flag from the
			// record when present, otherwise 1. The first table also always gets ROLE 0.
			if (apfAppEntity.getBaseTableName().equalsIgnoreCase("APFDiscZohoUserDetails")){
				if(dataAsJSONObject.has("STATUS"))
					discoveryRow.set("STATUS", dataAsJSONObject.get("STATUS"));
				else
					discoveryRow.set("STATUS", 1);
				discoveryRow.set("ROLE", 0);
			}else if (apfAppEntity.getBaseTableName().equalsIgnoreCase("APFDiscSalesforceUserDetails")) {
				if(dataAsJSONObject.has("IsActive"))
					discoveryRow.set("IS_ACTIVE", dataAsJSONObject.get("IsActive"));
				else
					discoveryRow.set("IS_ACTIVE", 1);
			}else if (apfAppEntity.getBaseTableName().equalsIgnoreCase("APFDiscAADUserDetails")) {
				if(dataAsJSONObject.has("accountEnabled"))
					discoveryRow.set("ACCOUNT_ENABLED", dataAsJSONObject.get("accountEnabled"));
				else
					discoveryRow.set("ACCOUNT_ENABLED", 1);
			}
			discTableDO.addRow(discoveryRow);
		}

		// For a new row, UNIQUE_ID is read right after this call to build the GUID cache entry, so
		// the order must stay.
		DataAccess.fillGeneratedValues(discTableDO);

		if (!isEntityPresent) {
			Long discUserID = (Long) discoveryRow.get("UNIQUE_ID");
			String guidForApplication = (String) discoveryRow.get(uniqueAttribute.getAttributeColumnName());
			String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId, apfAppEntity.getAppEntityId());
			String guidVsUniqueIdLockName = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(appConfigId, apfAppEntity.getAppEntityId());

			// The GUID-to-UNIQUE_ID entry is written under a lock named per app config and entity.
			// A failure is only logged, and the row is still persisted below.
			APFLock.synchronize(guidVsUniqueIdLockName, () -> {
				try {
					Map<String, String> guidVsUniqueIdMap = new HashMap<>();
					guidVsUniqueIdMap.put(guidForApplication, discUserID.toString());
					APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, apfAppEntity, guidVsUniqueIdCacheKey, guidVsUniqueIdMap);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred in putHash for cacheKey: ", e);
				}
			});
		}

		// Persists the inserted or updated row in a single call.
		CommonUtil.getPersistence().update(discTableDO);

		// originalRow is null for new rows, so an inserted row is always returned.
		if (originalRow != null && originalRow.equals(discoveryRow)) {
			return null;
		}
		return discoveryRow;
	}

	/**
	 * A null file name yields null, which makes the caller skip that file meta. The map goes from
	 * mgmt entity id to app GUID, and a repeated id keeps the last GUID read. requireNonNull
	 * throws if the storage returns no stream.
	 */
	protected Map<Long, String> readFileAndGetObjectIdVsGUIDList(String successObjectListFileName)
			throws APFException, IOException, ClassNotFoundException {
		if(successObjectListFileName == null){
			return null;
		}
		InputStream inputStream = APFDataStorageUtil.readInputStream(successObjectListFileName, true);
		Map<Long, String> uniqueIdVsGUIDMap = new HashMap<>();
		try (ObjectInputStream objectInputStream = new ObjectInputStream(Objects.requireNonNull(inputStream))) {
			try {
				Object eachObject;
				while ((eachObject = objectInputStream.readObject()) != null) {
					if (!(eachObject instanceof MgmtFwEntityIdVsAppUniqueId)) {
						throw new APFException("Invalid success object list file format");
					}
					MgmtFwEntityIdVsAppUniqueId entityIdVsAppUniqueId = (MgmtFwEntityIdVsAppUniqueId) eachObject;
					uniqueIdVsGUIDMap.put(entityIdVsAppUniqueId.getMgmtEntityUniqueId(), entityIdVsAppUniqueId.getAppEntityUniqueId());
				}
			} catch (EOFException eofException) {
				// end of file reached
			}
		}
		return uniqueIdVsGUIDMap;
	}

	/**
	 * Copies the attribute map into a new JSONObject. Entries with null values end up absent,
	 * because org.json's put removes a key when given null.
	 */
	private JSONObject getDataAsJSONObject(Map<String, Object> attributeMap) throws APFException {
		if (attributeMap == null) {
			throw new APFException("No data present in the data file");
		}
		JSONObject data = new JSONObject();
		for (Map.Entry<String, Object> attributeVsValueEntry : attributeMap.entrySet()) {
			String attributeName = attributeVsValueEntry.getKey();
			Object value = attributeVsValueEntry.getValue();
			data.put(attributeName, value);
		}
		return data;
	}

	/**
	 * Joins the task to its process executions and then to their sub-process executions, filtered
	 * by this task id and the AAD_USER_CREATION sub-process. Any row means it ran. A query failure
	 * is logged and treated as false.
	 */
	private static Boolean isAADUserCreationExecuted(Long taskId) {

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwTask"));

			query.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"));

			query.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_ID"));

			query.addJoin(new Join("MgmtFwTask", "MgmtFwProcessExecution", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));

			query.addJoin( new Join("MgmtFwProcessExecution", "MgmtFwSubProcessExecution", new String[]{"EXEC_ID"}, new String[]{"EXEC_ID"}, 1));

			Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_ID"), "AAD_USER_CREATION", QueryConstants.EQUAL);

			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			return !dataObject.isEmpty();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the executed sub process id ", e);
		}
		return false;
	}

}
