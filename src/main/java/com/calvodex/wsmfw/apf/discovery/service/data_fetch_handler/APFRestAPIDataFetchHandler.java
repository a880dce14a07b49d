/*
 * Starts the REST-based data fetch for a discovery run by handing control to AMF as either an
 * event or an action, then returns at once while results arrive through a callback.
 * initiateDataFetchForApplication first reads or clears the stored delta token, builds the AMF
 * property map through a configurable static method, and picks the process name from the profile's
 * extended properties. It then adds the delta token as a query parameter and triggers the request
 * with a callback that names the response processor class for the profile. The public static
 * helpers below take the same single APFDiscDataProcessorState parameter that the reflective
 * builder invokes, and derive filters or last-synced times from the discovery history tables.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFAADBulkEventHandlerDiscoveryCallBack;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFAADEventHandlerDiscoveryCallBack;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFDiscoveryAMFCallBack;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFEventHandlerDiscoveryCallBack;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFRestAPIDataFetchHandler extends APFDataFetchHandler{

   private static final Logger LOGGER = Logger.getLogger(APFRestAPIDataFetchHandler.class.getName());

   @Override
   protected APFDataFetchResponseDTO initiateDataFetchForApplication(APFDiscDataProcessorState dataProcessorState) throws Exception {

      APFDiscHandlerHook discHandlerHook = dataProcessorState.getDiscHandlerHookImpl().getDiscHandlerHook();
      Properties discProfileExtendedProps = dataProcessorState.getDiscProfileExtendedProps();
      // Must run before the isFullSync check below, because getDeltaToken turns full sync on when
      // no token is stored. After this call, a non-full sync therefore always has a non-null
      // token.
      String deltaToken = getDeltaToken(dataProcessorState);
      // Keys are parameter types such as query params, headers and body content, or an app entity
      // id for events. The map is empty unless a custom builder is configured.
      Map<Long, HashMap<Object, Object>> amfProperties = getAMFPropertiesMap(dataProcessorState);
      // These are property keys, not process names; the real names are looked up in the profile's
      // extended properties below.
      String eventName = "DISCOVERY_AMF_EVENT_NAME", actionName = "DISCOVERY_AMF_ACTION_NAME";

      if (!dataProcessorState.isFullSync() && deltaToken != null) {
         eventName = "DISCOVERY_AMF_DELTA_EVENT_NAME";
         actionName = "DISCOVERY_AMF_DELTA_ACTION_NAME";
      }

      // A hook implementing the name provider receives the chosen defaults and may replace either
      // key per run.
      if (discHandlerHook instanceof APFDiscHandlerHook.RestDataFetchProcessNameProvider) {
         eventName = ((APFDiscHandlerHook.RestDataFetchProcessNameProvider) discHandlerHook).getEventName(dataProcessorState, eventName);
         actionName = ((APFDiscHandlerHook.RestDataFetchProcessNameProvider) discHandlerHook).getActionName(dataProcessorState, actionName);
      }

      // The event name wins when it is configured and non-blank. Otherwise the action name is used
      // and isEvent becomes false, so an action is triggered instead.
      boolean isEvent = true;
      String amfProcessName = discProfileExtendedProps.getProperty(eventName);
      if (amfProcessName == null || amfProcessName.trim().isEmpty()) {
         amfProcessName = discProfileExtendedProps.getProperty(actionName);
         if (amfProcessName == null || amfProcessName.trim().isEmpty()) {
            throw new APFException("Either Event Name or Action Name should be configured");
         }
         isEvent = false;
      }
      // Because a key is given, the entry is stored as DELTA_TOKEN and the "$deltatoken" name is
      // not used. It is only read on the action path, since events use the entity-id entry
      // instead.
      if(deltaToken != null) {
         setValueInAMFProps("$deltatoken", "DELTA_TOKEN", deltaToken, APFAMCommonUtil.QUERY_PARAMS, amfProperties);
      }

      String responseProcessorClassName = getCallBackInstance(dataProcessorState);
      // The callback carries the run identifiers and the processor class name so that the
      // asynchronous response can be tied back to this discovery history and profile.
      APFDiscoveryAMFCallBack callbackImpl = new APFDiscoveryAMFCallBack();
      callbackImpl.initAllParams(dataProcessorState.getDiscProcessId(), isEvent, dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
              dataProcessorState.getAppConfigId(), dataProcessorState.getDiscProfileId(), responseProcessorClassName);

      LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Forwarding control to AMF with Process Name - " + amfProcessName));

      try {
         return triggerAMFRequest(dataProcessorState, amfProcessName, isEvent, callbackImpl, amfProperties);
      } catch (Throwable throwable) {
         throw new APFException("Exception on AMF Request", throwable);
      }
   }

   @Override
   public void notifyStopSignal(Long discProcessId) {
      APFAMCommonUtil.addStopSignal(String.valueOf(discProcessId));
   }


   @Override
   public Long getDiscProcessDataFetchCount(Long discProcessId) {
      return 0L;
   }

   /**
    * Dispatches to the event or action path. The response only says the fetch started; data comes
    * later through the callback, hence the null payload.
    */
   protected APFDataFetchResponseDTO triggerAMFRequest(APFDiscDataProcessorState dataProcessorState, String discoveryAMFProcessName, boolean isEvent, APFDiscoveryAMFCallBack callbackImpl, Map<Long, HashMap<Object, Object>> amfProperties) throws Exception {
      if (isEvent) {
         triggerAMFEvent(dataProcessorState, discoveryAMFProcessName, callbackImpl, amfProperties);
      } else {
         triggerAMFAction(dataProcessorState, discoveryAMFProcessName, callbackImpl, amfProperties);
      }
      return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_ASYNCHRONOUS, null);
   }

   /**
    * Passes the body, header and query-param buckets of the property map to the action. A missing
    * bucket is passed as null. The result object is tied to the input's entity action id before
    * execution.
    */
   private void triggerAMFAction(APFDiscDataProcessorState dataProcessorState, String discoveryAMFActionName, APFDiscoveryAMFCallBack callbackImpl, Map<Long, HashMap<Object, Object>> amfProperties) throws Exception {

      APFActionInput actionInput = new APFActionInput(dataProcessorState.getAppId(), dataProcessorState.getAppConfigId(), dataProcessorState.getApfAppEntity().getEntityType().getEntityTypeName(), discoveryAMFActionName, amfProperties.get(APFAMCommonUtil.BODY_CONTENT), amfProperties.get(APFAMCommonUtil.HEADERS), amfProperties.get(APFAMCommonUtil.QUERY_PARAMS), null).build();
      APFActionResult actionResult = new APFActionResult(dataProcessorState.getAppConfigId(), actionInput.getAppEntityActionId());

      APFActionBean apfActionBean = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult, callbackImpl).build();

      apfActionBean.execute();
   }

   /**
    * Events receive only the map entry keyed by the app entity id, which is where
    * getDiscDetailsForAADDeltaSync puts LAST_SYNCED_TIME. The type-keyed buckets, including the
    * delta token, are not passed.
    */
   private void triggerAMFEvent(APFDiscDataProcessorState dataProcessorState, String discoveryAMFEventName, APFDiscoveryAMFCallBack callbackImpl, Map<Long, HashMap<Object, Object>> amfProperties) throws Exception {

      HashMap<Object, Object> eventProperties = amfProperties.get(dataProcessorState.getApfAppEntity().getAppEntityId());

      APFEventBean event = new APFEventBean(dataProcessorState.getAppConfigId(), discoveryAMFEventName, eventProperties, callbackImpl).build();
      event.execute();
   }

   /**
    * Maps known profile names to a response processor: three user/group profiles use the
    * single-event handler, the two members full-sync profiles use the bulk handler, and any other
    * name uses the generic handler.
    */
   protected String getCallBackInstance(APFDiscDataProcessorState dataProcessorState) throws Exception {
      if (dataProcessorState.getDiscProfileName().equals("AAD_USER_SYNC_PROFILE") || dataProcessorState.getDiscProfileName().equals("AAD_GROUP_FULL_SYNC_PROFILE") || dataProcessorState.getDiscProfileName().equals("AAD_USER_MGMT_PROFILE")) {
         return APFAADEventHandlerDiscoveryCallBack.class.getName();
      } else if (dataProcessorState.getDiscProfileName().equals("AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE") || dataProcessorState.getDiscProfileName().equals("AAD_AU_MEMBERS_FULL_SYNC_PROFILE")) {
         return APFAADBulkEventHandlerDiscoveryCallBack.class.getName();
      }
      return APFEventHandlerDiscoveryCallBack.class.getName();
   }

   /**
    * Stored tokens are keyed by the framework sync id. A full sync deletes them so the next delta
    * starts from the token that sync produces. Otherwise the stored TOKEN is returned, and a
    * missing one switches the run to full sync.
    */
   protected String getDeltaToken(APFDiscDataProcessorState dataProcessorState) throws Exception {
      Criteria deltaQueryCrit = new Criteria(Column.getColumn("APFDiscApplicationSyncResults", "SYNC_ID"), dataProcessorState.getFwSyncId(), 0);
      if (dataProcessorState.isFullSync()) {
         CommonUtil.getPersistenceLite().delete(deltaQueryCrit);
         return null;
      }
      DataObject deltaQueryDetails = CommonUtil.getPersistenceLite().get("APFDiscApplicationSyncResults", deltaQueryCrit);
      String deltaToken = deltaQueryDetails.isEmpty() ? null : (String) deltaQueryDetails.getRow("APFDiscApplicationSyncResults").get("TOKEN");
      dataProcessorState.setFullSync(deltaToken == null);

      return deltaToken;
   }

   /**
    * The upper-cased name is used as the map key only when paramKey is null; for example "$filter"
    * with a null key is stored as "$FILTER". getOrDefault followed by put makes sure the type
    * bucket exists in the map.
    */
   private static void setValueInAMFProps(String paramName, String paramKey, String paramValue, Long paramType, Map<Long, HashMap<Object, Object>> amfPropertiesMap) throws Exception {
      paramName = paramName.toUpperCase();
      HashMap<Object, Object> paramValues = amfPropertiesMap.getOrDefault(paramType, new HashMap<>());
      if (paramKey == null) {
         paramValues.put(paramName, paramValue);
      } else {
         paramValues.put(paramKey, paramValue);
      }
      amfPropertiesMap.put(paramType, paramValues);
   }

   /**
    * Reads DISC_CUSTOM_CLASS and DISC_CUSTOM_METHOD. Both must be non-empty, otherwise an empty
    * map is returned.
    */
   private Map<Long, HashMap<Object, Object>> getAMFPropertiesMap(APFDiscDataProcessorState dataProcessorState) throws Exception {

      Properties discProfileExtendedProps = dataProcessorState.getDiscProfileExtendedProps();

      Map<Long, HashMap<Object, Object>> amfPropertiesMap = new HashMap<>();
      String className = discProfileExtendedProps.getProperty("DISC_CUSTOM_CLASS", null);
      String methodName = discProfileExtendedProps.getProperty("DISC_CUSTOM_METHOD", null);
      if (className != null && !className.isEmpty() && methodName != null && !methodName.isEmpty()) {
         // The configured static method builds the AMF properties for this profile
         Class<?> classHandler = Class.forName(className);
         // getMethod finds only public methods, and invoke with a null target requires the method
         // to be static, as the helpers below are.
         Method method = classHandler.getMethod(methodName, APFDiscDataProcessorState.class);
         method.setAccessible(true);
         amfPropertiesMap = (Map) method.invoke(null, dataProcessorState);
      }
      return amfPropertiesMap;
   }

   /**
    * Builds a "$filter" query param that limits results to items deleted at or after the start of
    * the most recent successful run of the same profile name. When no successful run exists, an
    * empty map is returned and no filter is applied.
    */
   public static Map<Long, HashMap<Object, Object>> getDiscDetailsForAADDeletedUsers(APFDiscDataProcessorState dataProcessorState) throws Exception {
      Map<Long, HashMap<Object, Object>> amfProperties = new HashMap<>();
      String profileName = dataProcessorState.getDiscProfileName();

      SelectQuery selectQuery = new SelectQueryImpl(new Table("APFDiscHistory"));
      selectQuery.addJoin(new Join("APFDiscHistory", "APFDiscHistoryVsDiscProfiles", new String[]{"DISC_HISTORY_ID"},
              new String[]{"DISC_HISTORY_ID"}, 2));
      selectQuery.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscProfiles", new String[]{"DISC_PROFILE_ID"},
              new String[]{"DISC_PROFILE_ID"}, 2));
      selectQuery.addSelectColumn(new Column("APFDiscHistory", "START_TIME"));
      selectQuery.addSelectColumn(new Column("APFDiscHistory", "DISC_HISTORY_ID"));


      Criteria criteria = new Criteria(new Column("APFDiscProfiles", "PROFILE_NAME"),
                                       profileName, 0);
      criteria = criteria.and(new Criteria(new Column("APFDiscHistory", "STATUS"),
                                           Integer.valueOf(APFDiscoveryStatus.SUCCESS.getStatusCode()), 0));
      selectQuery.setCriteria(criteria);

      // A descending sort on START_TIME with a one-row range keeps only the latest successful run.
      selectQuery.addSortColumn(new SortColumn((Column) Column.getColumn("APFDiscHistory", "START_TIME"), false));
      selectQuery.setRange(new Range(0, 1));
      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      if (dataObject.isEmpty()) {
         return amfProperties;
      }
      Long discStartTime = (Long) dataObject.getRow("APFDiscHistory").get("START_TIME");
      // The start time is formatted in UTC with a literal Z, giving a value of the form
      // "deletedDateTime ge yyyy-MM-dd'T'HH:mm:ss'Z'".
      String formattedDateTime = TimeUtil.getMillisAsDateString(discStartTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));

      String value = "deletedDateTime ge " + formattedDateTime;

      setValueInAMFProps("$filter", null, value, APFAMCommonUtil.QUERY_PARAMS, amfProperties);
      return amfProperties;
   }

   /**
    * Puts LAST_SYNCED_TIME under the app entity id, which is the entry triggerAMFEvent forwards to
    * the event. The value is formatted as UTC without a trailing Z.
    */
   public static Map<Long, HashMap<Object, Object>> getDiscDetailsForAADDeltaSync(APFDiscDataProcessorState dataProcessorState) throws Exception {
      Map<Long, HashMap<Object, Object>> amfProperties = new HashMap<>();
      Long appConfigId = dataProcessorState.getAppConfigId();
      Long discProfileId = dataProcessorState.getDiscProfileId();
      Long entityId = dataProcessorState.getApfAppEntity().getAppEntityId();
      Long lastSyncTime = getDiscProfileLastSyncTime(discProfileId, appConfigId);
      // getDiscProfileLastSyncTime already returns 0 when no row matches; this also covers a null
      // START_TIME value.
      if (lastSyncTime == null) {
         lastSyncTime = 0L;
      }
      // With no prior completed run, the current time is used, so only changes from now on are
      // fetched. The mailbox full-sync event is the exception: it keeps 0, which formats as the
      // epoch start and so covers everything.
      if (lastSyncTime == 0L && !dataProcessorState.getDiscProfileExtendedProps().get("DISCOVERY_AMF_EVENT_NAME").equals("AAD_DISCOVERY_DIRECTORY_MAIL_BOX_FULL_SYNC_EVENT")) {
         HashMap<Object, Object> prop = new HashMap<>();
         ZonedDateTime dateTime = Instant.now().atZone(ZoneOffset.UTC);
         DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
         String formatted = dateTime.format(formatter);
         prop.put("LAST_SYNCED_TIME", formatted);
         amfProperties.put(entityId, prop);
      } else {
         HashMap<Object, Object> prop = new HashMap<>();
         ZonedDateTime dateTime = Instant.ofEpochMilli(lastSyncTime)
                 .atZone(ZoneOffset.UTC);
         DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
         String formatted = dateTime.format(formatter);
         prop.put("LAST_SYNCED_TIME", formatted);
         amfProperties.put(entityId, prop);
      }


      return amfProperties;
   }

   /**
    * Reads the largest LAST_SYNCED_TIME over the profiles tied to the app config. Any exception is
    * logged and gives null. The finally block closes the data set and connection on every path.
    */
   private static Long getLastSyncTime(Long appConfigId) {
      Connection connection = null;
      DataSet dataSet = null;
      try{

         SelectQuery sq =new SelectQueryImpl(Table.getTable("APFDiscSynchronization"));
         Criteria c = new Criteria(new Column("APFDiscSynchronization","APP_CONFIG_ID"),appConfigId,0);
         sq.setCriteria(c);

         sq.addSelectColumn(Column.getColumn("APFDiscProfiles","UNIQUE_ID"));

         Column operationCol = new Column("APFDiscProfiles","LAST_SYNCED_TIME");
         // The max aggregate is aliased so the value can be read back by name from the data set.
         Column countOfOperation = operationCol.maximum();
         countOfOperation.setColumnAlias("LAST_SYNCED_TIME_MAX");
         sq.addSelectColumn(countOfOperation);

         RelationalAPI relationalAPI = RelationalAPI.getInstance();
         connection = relationalAPI.getConnection();
         dataSet = relationalAPI.executeQuery(sq, connection);
         if (dataSet == null) {
            return null;
         }
         dataSet.next();
         return (Long) dataSet.getValue("LAST_SYNCED_TIME_MAX");
      }catch (Exception e) {
         LOGGER.log(Level.SEVERE, "Error while generating individual assigned user data :: " + e.getMessage(), e);
         return null;
      } finally {
         DBUtil.safeClose(null, dataSet, null, null, connection);
      }
   }
   /**
    * Returns the START_TIME of the newest history row for this profile and app config whose
    * PROFILE_STATUS is 3, or 0 when none exists.
    */
   public static Long getDiscProfileLastSyncTime(Long discProfileId, Long appConfigId) throws Exception {
      Long discProfileLastSyncTime = 0L;
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
      Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"), discProfileId, 0);

      criteria = criteria.and(new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"), appConfigId, 0));

      criteria = criteria.and(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), Integer.valueOf(3), 0);
      selectQuery.setCriteria(criteria);

      // The join to APFDiscHistory is needed because the app config criterion is on that table.
      selectQuery.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscHistory", new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, 2));

      selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));

      selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "START_TIME"));

      // The descending sort makes the first row the latest one. No range is set, so all matching
      // rows are fetched but only the first is read.
      SortColumn sortColumn = new SortColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "START_TIME"), false);
      selectQuery.addSortColumn(sortColumn);

      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      if (!dataObject.isEmpty()) {
         Row dataObjectRow = dataObject.getFirstRow("APFDiscHistoryVsDiscProfiles");
         discProfileLastSyncTime = (Long) dataObjectRow.get("START_TIME");
         return discProfileLastSyncTime;
      }
      return discProfileLastSyncTime;
   }

   /**
    * Returns the rows linking the profile to its mandatory profiles. When there are none, it
    * returns null rather than an empty DataObject, so callers must check for null.
    */
   public static DataObject getMandatoryDiscProfileIdDO(Long discProfileId) throws DataAccessException {

      SelectQuery discProfileSQ = new SelectQueryImpl(Table.getTable("APFDiscProfileVsMandatoryDiscProfile"));

      discProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "DISC_PROFILE_ID"));
      discProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "MANDATORY_DISC_PROFILE_ID"));

      Criteria discProfileCriteria = new Criteria(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "DISC_PROFILE_ID"), discProfileId, 0);
      discProfileSQ.setCriteria(discProfileCriteria);

      DataObject discProfileDO = CommonUtil.getPersistence().get(discProfileSQ);
      if (discProfileDO.isEmpty()) {
         return null;
      }
      return discProfileDO;
   }
}
