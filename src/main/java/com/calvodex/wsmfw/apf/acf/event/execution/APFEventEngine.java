/*
 * Runs the actions mapped to an event, either by queuing them or by executing them in the calling
 * thread, and reports completion through a stored callback. doPreProcess runs first: it saves an
 * event group row holding the Base64-encoded callback and sets the group id that later methods
 * stamp on each action. executeEventActions filters event properties against the tree's parameter
 * criteria and submits batches to a queue. executeInstantEventActions instead runs the root action
 * directly and then walks its success or failure child trees recursively. sendCallback, under a
 * per-group lock, publishes the group's action group ids to cache and calls onComplete.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.event.APFEventsUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static, so callers share no instance state; what links the calls together lives
 * in the APFExecutable* tables and in cache keys such as the "_INPUT" entry and the
 * limited-data-sync key.
 */
public class APFEventEngine {
	
    private static final Logger LOGGER = Logger.getLogger(APFEventEngine.class.getName());

    /**
     * This method is used to insert entry to "APFExecutableEventGroup" table's entry prior to initiate event to action execution flow
     * @param event command for performing this action execution
     */
	public static void doPreProcess(APFEventBean event) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dO = persistence.constructDataObject();
		// A one-row data object is built just for this insert.
		Row row = new Row("APFExecutableEventGroup");
		row.set("EVENT_ID", event.getEventId());
		row.set("APP_CONFIG_ID", event.getAppConfigId());
		// The callback object is stored as a Base64 string so that sendCallback can decode it from
		// CALLBACK_INSTANCE later, with only the event group id in hand.
		row.set("CALLBACK_INSTANCE", APFCommonUtil.encodeObjectToBase64String(event.getEventCallback()));
		dO.addRow(row);
		persistence.update(dO);
		// EXECUTABLE_EVENT_GROUP_ID is read back from the same Row after the update. That value
		// becomes the group id that executeEventActions, executeInstantEventActions and the child
		// walks copy onto every action they build.
		event.setExecutableEventGroupId((Long)row.get("EXECUTABLE_EVENT_GROUP_ID"));

		// When the callback's ref id has a limited-data-sync entry, that mapping is also stored
		// under the new event group id. sendCallback removes this group-keyed entry when the event
		// completes. The null check comes first, so an event without a callback skips the step.
		if(event.getEventCallback() != null && APFAMCommonUtil.hasLimitedDataSyncKey(event.getEventCallback().getRefId().toString())){
		    CacheHandler.put(APFAMCommonUtil.getLimitedDataSyncKey(event.getExecutableEventGroupId().toString()), APFAMCommonUtil.getLimitedDataSyncKey(event.getEventCallback().getRefId().toString()));
		}

		if(event.getEventCallback() != null){
		    LOGGER.log(Level.INFO, "Reference id [" + event.getEventCallback().getRefId() + "] is mapped for event [" + event.getExecutableEventGroupId() + "]");
		}
	}

	/**
	 * This method executes event actions trees and child actions trees based on the execution needs using {@link APFActionBean} and create entry
	 * @param eventActionsTree				event action tree for performing this action execution
	 * @param event	   						command for performing this action execution
	 * @throws Exception 					throws exception on causes of db errors, message parsing errors and other while building and updating the event execution details
	 * @return								{@link HashMap} containing scheduled ids and skipped ids.
	 */
	public static HashMap<String, ArrayList<Object>> executeEventActions( APFActionsTree eventActionsTree, APFEventBean event ) throws Exception
	{
		// This becomes true only when the root tree has success or failure children. In the bulk
		// path, each matched item map is then kept and passed to the queue together with its
		// sub-action.
		boolean hasNeedToStoreInputProps = false;
		// When the tree is non-null, SCHEDULED_UNIQUE_IDS is always set. SKIPPED_UNIQUE_IDS is set
		// only on the properties path. A null tree returns an empty map.
		HashMap<String, ArrayList<Object>> resultMap = new HashMap<>();
		ArrayList<Object> skippedIDs = new ArrayList<>();
		ArrayList<Object> scheduledIDs = new ArrayList<>();

		if( eventActionsTree != null )
		{
			HashMap<Object, Object> eventProperties = event.getProperties();

			// The tree's action bean is cloned before any per-event values are set. The app
			// config, environment, ref id, group id and module name set below therefore go on the
			// clone, not on the tree's own bean.
			APFActionBean eventAction = eventActionsTree.getActionBean().clone();
			APFActionInput actionInput = eventAction.getActionInput();
			APFActionResult actionResult = eventAction.getActionResult();
			actionInput.setAppConfigId(event.getAppConfigId());
			actionInput.setEnvironmentId(getEnvironmentId(actionInput.getAppConfigId()));
			// Precondition: event.getEventCallback() must be non-null here. Its ref id becomes the
			// action input's reference id and is carried into every sub-action cloned from this
			// input.
			actionInput.setRefId(event.getEventCallback().getRefId());
			eventAction.setExecutableEventGroupId(event.getExecutableEventGroupId());
			// The module name defaults to ACTION_EXECUTION when the event has none. Every
			// sub-action built below copies this value.
			eventAction.setModuleName(event.getModuleName() != null ? event.getModuleName() : "ACTION_EXECUTION");

			// With no properties there is nothing to filter or batch. The cloned action runs
			// through execute(), and only an empty scheduled list is returned.
			if(eventProperties == null ){
                eventAction.execute();
                resultMap.put("SCHEDULED_UNIQUE_IDS", scheduledIDs);
			}else {

                // The queue collects every batch built below. It is submitted once, after all
                // items are processed, and only when at least one batch was added.
                APFActionQueueBean queue = new APFActionQueueBean();
                Persistence persistence = CommonUtil.getPersistence();

                if(eventActionsTree.getSuccessActionNodes() != null || eventActionsTree.getFailureActionNodes() != null ){
                    hasNeedToStoreInputProps = true;
                }

                // dO first receives the executable action group row. groupRow is then shared by
                // all batches, while dO is replaced after each flush.
                DataObject dO = persistence.constructDataObject();
                Row groupRow = APFActionEngineUtil.addExecutableActionGroupEntry(eventAction, actionInput, dO);
                // These are the input parameter mappings for this event-action mapping. They drive
                // both the criteria evaluation and constructEventActionInput.
                DataObject paramsDO = DBUtil.getDataObject("APFEventsVsActionInputParams", "MAPPING_ID", eventAction.getEventVsActionId());
                // The tree's infix criteria are converted to postfix once, so every property map
                // is evaluated against the same token list.
                List<String> expression = APFEventActionInputValidator.infixToPostfix(eventActionsTree.getParamsCriteria());

                // A BULK key means the properties carry a list of item maps. Each item is tested
                // on its own and, if it passes, becomes its own sub-action.
                if( eventProperties.containsKey("BULK") ){
                    // This is the 1-based position of the current item. It is incremented for
                    // every item, passing or not, so comparing it with the list size detects the
                    // last item.
                    Long propertiesArrayIndex = 1L;
                    int batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);
                    ArrayList<HashMap<Object, Object>> propertiesArray = (ArrayList<HashMap<Object, Object>>) eventProperties.get("BULK");
                    ArrayList<APFActionBean> subActionGroup = new ArrayList<>();
                    ArrayList<HashMap<Object, Object>> propertyGroup = new ArrayList<>();
                    for(HashMap<Object, Object> propertiesObject : propertiesArray){
                        if(APFEventActionInputValidator.evaluatePostfix(paramsDO, propertiesObject, null, expression)){
                            // Each passing item gets its own clone of the root input.
                            // UNIQUE_IDENTIFIER, when present, becomes its request id and is also
                            // the value reported as scheduled or skipped.
                            APFActionInput subActionInput = actionInput.clone();

                            if(propertiesObject.containsKey("UNIQUE_IDENTIFIER")){
                                subActionInput.setRequestId(propertiesObject.get("UNIQUE_IDENTIFIER"));
                            }

                            APFActionBean subAction = new APFActionBean(eventAction.getEventVsActionId(), eventAction.getActionExecutionId(), subActionInput, actionResult.clone()).build();
                            subAction.setModuleName(eventAction.getModuleName());
                            APFEventEngineUtil.constructEventActionInput(paramsDO, subActionInput, propertiesObject, null);
                            subAction.setExecutableEventGroupId(eventAction.getExecutableEventGroupId());
                            // The group index is the sub-action's position within the current
                            // batch. It restarts at 0 after each flush because the list is
                            // cleared.
                            subAction.setGroupIndex((long)subActionGroup.size());
                            subActionGroup.add(subAction);

                            if(hasNeedToStoreInputProps){
                                propertyGroup.add(propertiesObject);
                            }

                            // Traced flush rule with all items passing: 5 items and batchSize 2
                            // flush after items 2 and 4 (group full) and after item 5 (last item).
                            // 3 items and batchSize 3 flush once, at item 3. 2 items and batchSize
                            // 5 flush at item 2. When batchSize equals the item count and any item
                            // fails, the group never fills, so those sub-actions wait for the
                            // post-loop flush.
                            if( ( batchSize == propertiesArray.size() && batchSize == subActionGroup.size() )
                                    || ( batchSize > propertiesArray.size() && propertiesArrayIndex == propertiesArray.size() )
                                    || ( batchSize < propertiesArray.size() && ( batchSize == subActionGroup.size() || propertiesArrayIndex == propertiesArray.size() ) ) )
                            {
                                APFEventEngineUtil.addEventActionExecutionInQueue( queue, dO, groupRow, propertyGroup, subActionGroup, eventAction.getModuleName() );
                                // A new data object is created, so the next batch's rows go into a
                                // fresh one while groupRow stays the same.
                                dO = persistence.constructDataObject();
                                subActionGroup.clear();
                                propertyGroup.clear();
                            }
                            // A passing item is recorded as scheduled even when its batch is
                            // queued only after the loop. A passing item without UNIQUE_IDENTIFIER
                            // adds null, because HashMap.get returns null for a missing key.
                            scheduledIDs.add(propertiesObject.get("UNIQUE_IDENTIFIER"));
                        }
                        else if( propertiesObject.containsKey("UNIQUE_IDENTIFIER"))
                        {
                            // Failing items are reported as skipped only when they carry an
                            // identifier, unlike passing items.
                            skippedIDs.add(propertiesObject.get("UNIQUE_IDENTIFIER"));
                        }
                        propertiesArrayIndex++;
                    }
                    // This fallback flushes matched sub-actions that were never queued, for
                    // example when the final item failed the criteria. It runs if sub-actions
                    // remain unqueued or if no batch was queued at all.
                    if( queue.isEmpty() || !subActionGroup.isEmpty() )
                    {
                        if( !subActionGroup.isEmpty() )
                        {
                            APFEventEngineUtil.addEventActionExecutionInQueue( queue, dO, groupRow, propertyGroup, subActionGroup, eventAction.getModuleName() );
                            subActionGroup.clear();
                            propertyGroup.clear();
                        }
                        else{
                            // This is reached when no batch reached the queue and none is left
                            // over, so nothing is submitted for this event action.
                            LOGGER.log(Level.SEVERE, "Event is skipped for [" + event.getExecutableEventGroupId() + ", " + eventAction.getEventVsActionId() + ", " + event.getEventId() + ", " + event.getAppId() + "] due to empty payload");
                        }
                    }

                }
                else
                {
                    // Without BULK, the whole property map is a single item. The root action
                    // itself, not a clone, is queued as a one-element batch. The map is passed as
                    // its stored properties whether or not the tree has children.
                    if(APFEventActionInputValidator.evaluatePostfix (paramsDO, eventProperties, null,  expression)){
                        APFEventEngineUtil.constructEventActionInput(paramsDO, actionInput, eventProperties, null);
                        APFEventEngineUtil.addEventActionExecutionInQueue(queue, dO, groupRow, new ArrayList<>(Collections.singletonList(eventProperties)), new ArrayList<>(Collections.singletonList(eventAction)), eventAction.getModuleName());
                        scheduledIDs.add(eventProperties.get("UNIQUE_IDENTIFIER"));
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, "Event for [{0}], is skipped due to param missing", eventAction.getEventVsActionId());
                        // The identifier is added even when the map has no UNIQUE_IDENTIFIER, in
                        // which case null is added.
                        skippedIDs.add(eventProperties.get("UNIQUE_IDENTIFIER"));
                    }
                }

                if(!queue.isEmpty())
                {
                    // The logged callback reference id is built from the event group id when the
                    // action has one, and otherwise from the action group id.
                    LOGGER.log(Level.INFO, "Executable Action Group Created With ExecutableActionGroupId :: " + (Long)groupRow.get("EXECUTABLE_ACTION_GROUP_ID") + " & ExecutableEventGroupId :: " + (Long)groupRow.get("EXECUTABLE_EVENT_GROUP_ID") + " & Ref Id :: " + APFActionParserUtil.getCallbackReferenceId((eventAction.getExecutableEventGroupId() != null ? eventAction.getExecutableEventGroupId() : (Long)groupRow.get("EXECUTABLE_ACTION_GROUP_ID")), (eventAction.getExecutableEventGroupId() != null)));
                    queue.submitQueue();
                }
                // Both lists are returned even when empty, so callers can read the two keys
                // without a null check on this path.
                resultMap.put("SCHEDULED_UNIQUE_IDS", scheduledIDs);
                resultMap.put("SKIPPED_UNIQUE_IDS", skippedIDs);
            }

		}
		else
		{
			// A null tree queues nothing, and the caller receives an empty map.
			LOGGER.log(Level.INFO, "Action tree [{0}] is null for {1} of {2}", new Object[]{event.getExecutableEventGroupId(),event.getEventId(),event.getAppId()});
		}
		return resultMap;
	}

    /**
     * This method executes instant event actions using {@link APFActionBean}
     * @param eventActionsTree			event action tree for performing this action execution
     * @param event	   					instant event for performing this action execution
     * @throws Exception 				throws exception on causes of db errors, message parsing errors and other while building and updating the event execution details
     */
	public static boolean executeInstantEventActions ( APFActionsTree eventActionsTree, APFEventBean event ) throws Exception
	{
		// Returns true only when the action actually ran in this thread. A null tree, BULK input
		// or failing criteria all return false, and nothing is executed.
		if( eventActionsTree != null )
		{
			HashMap<Object, Object> eventProperties = event.getProperties();
			APFActionBean eventAction = eventActionsTree.getActionBean().clone();
			APFActionInput actionInput = eventAction.getActionInput();
			actionInput.isRetryEnabled = Boolean.FALSE;
			actionInput.setAppConfigId(event.getAppConfigId());
			actionInput.setEnvironmentId(getEnvironmentId(actionInput.getAppConfigId()));

            eventAction.setExecutableEventGroupId(event.getExecutableEventGroupId());

			// With no event properties, the action input's own properties are checked instead. A
			// BULK list there is refused just like a BULK event, because this path runs a single
			// action in the calling thread.
			if(eventProperties == null ) {
			    HashMap<Object, Object> properties = actionInput.getProperties();

			    if(properties != null && properties.containsKey("BULK")){
                    LOGGER.log(Level.INFO, "Bulk action cannot be executed as instant action");
			        return false;
                }

				// The execution row is created without a queue and set to status 1 before
				// executeInstantActions moves it on. This branch writes no "_INPUT" cache entry
				// itself, and it passes null properties to the child walk.
				APFActionEngineUtil.addActionExecutionEntryWithoutQueue( eventAction );
				APFActionEngineUtil.updateActionExecutionStatus(eventAction.getExecutableActionId(), 1);
				executeInstantActions(event, eventAction, null);
                LOGGER.log(Level.INFO, "Instant Event Action execution is completed for event action with event group and action group id :: {0}, {1}", new Object[]{actionInput.getExecutableEventGroupId(), actionInput.getExecutableActionGroupId()});
				return true;
			}

			DataObject dO = DBUtil.getDataObject("APFEventsVsActionInputParams", "MAPPING_ID", eventAction.getEventVsActionId());
			List<String> expression = APFEventActionInputValidator.infixToPostfix(eventActionsTree.getParamsCriteria());
			if( eventProperties.containsKey("BULK") )
			{
                LOGGER.log(Level.INFO, "Bulk action cannot be executed as instant action");
				return false;
			}
			else{

			    // A map that fails the criteria falls through to return false without creating an
			    // execution row.
			    if(APFEventActionInputValidator.evaluatePostfix(dO, eventProperties, null, expression)){
                    APFEventEngineUtil.constructEventActionInput(dO, actionInput, eventProperties, null);
                    APFActionEngineUtil.addActionExecutionEntryWithoutQueue( eventAction );
                    // The serialized properties are stored under "<executableActionId>_INPUT".
                    // executeChildEventActions reads this key when it receives no properties, and
                    // executeInstantActions removes it once the event group is complete.
                    APFCacheStorageUtil.put(eventAction.getExecutableActionId() + "_INPUT", CacheUtil.serializeObject(eventProperties));
					executeInstantActions(event, eventAction, eventProperties);
					LOGGER.log(Level.INFO, "Instant Event Action execution is completed for event action with event group and action group id :: {0}, {1}", new Object[]{actionInput.getExecutableEventGroupId(), actionInput.getExecutableActionGroupId()});
					return true;
                }
			}
		}
		return false;
	}


	/**
     * This method executes instant actions using {@link APFActionBean}
     * @param event	            instant event for performing this action execution
     * @param action			parent action for performing this action execution
     * @param properties		properties for current action for performing this action execution
     * @throws Exception 		throws exception on causes of db errors, message parsing errors and other while building and updating the event execution details
	 */
	public static void executeInstantActions (APFEventBean event, APFActionBean action, HashMap<Object, Object> properties) throws Exception {
	    // Retry of this action and of its direct children is allowed only when the event has a
	    // callback. hasCallback is passed on as allowRetry.
	    boolean hasCallback = event.getEventCallback() != null;
	    Long executableActionId = action.getExecutableActionId();
	    Long executableEventGroupId = action.getExecutableEventGroupId();
	    Long executableActionGroupId = action.getExecutableActionGroupId();

		// The status becomes 2 before executeProcess, then 3 or 4 after it, chosen by
		// getResultStatus().
		APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 2);
		action.executeProcess();
		APFActionResult actionResult = action.getActionResult();
		APFActionEngineUtil.updateActionExecutionStatus(executableActionId, actionResult.getResultStatus() ? 3 : 4);

		// The checks short-circuit: sentActionForRetry is called only if retry is needed and there
		// is a callback. If the retry manager accepts the action, children are not run now, and
		// the event is no longer treated as instant.
		if(actionResult.isRetryNeeded() && hasCallback && APFActionRetryManager.sentActionForRetry(action, true)){
		    LOGGER.log(Level.INFO, "Instant Event Action with executable Action Id :: {0} is sent for retry with actiongroup and eventgroup IDs [{1},{2}]", new Object[]{executableActionId, executableActionGroupId, executableEventGroupId});
		    event.setInstantEventExecution(false);
        }else{
            LOGGER.log(Level.INFO, "Child actions execution is started for :: instantEventAction [{0} , {1} , {2}], retry action ::  false ", new Object[]{executableActionId, executableActionGroupId, executableEventGroupId});
            // Child failures are logged, not rethrown, so the root action's status stays as set
            // above. A false return, meaning some child was sent for retry, also clears the
            // instant flag.
            try {
                if(!executeChildEventActions(action, properties, hasCallback)){
                    event.setInstantEventExecution(false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Unable to execute child actions for the instantEventExecution :: ["+executableActionId+","+executableActionGroupId+","+executableEventGroupId+ "]"+","+" retry action :: " + false + " due to :: ",e);
            }
            LOGGER.log(Level.INFO, "Child actions execution is completed for instantEventAction :: [{0} , {1} , {2}], retry action :: false", new Object[]{executableActionId, executableActionGroupId, executableEventGroupId});
            // The "_INPUT" entry is removed only when isEventCompleted reports the whole event
            // group done. A failed removal is logged and does not stop the method.
            if(APFEventEngineUtil.isEventCompleted(executableEventGroupId)){
                String key = executableActionId.toString()+ "_INPUT";
                try {
                    APFCacheStorageUtil.remove(key);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"Unable to remove key " + key + " during action execution for :: "+executableActionId+ " due to ",e);
                }
            }
        }

	}
	
	/**
	 * Finds every action tree for the parent action's event and runs each tree's children against
	 * the parent's result. Returns false if any direct child was handed to the retry manager. When
	 * properties is null, they are restored from the "<executableActionId>_INPUT" cache entry; if
	 * that entry is missing, they stay null and criteria are checked against the parent result map
	 * alone.
	 */
	public static boolean executeChildEventActions(APFActionBean action, HashMap<Object, Object> properties, boolean allowRetry ) throws Exception
	{
        boolean isActionProcessedWithoutRetry = true;
		APFActionInput actionInput = action.getActionInput();
		APFActionResult actionResult = action.getActionResult();
		// The event id comes from the APFEventsVsActions row for the parent's mapping id. The
		// trees are then fetched from cache by app id and that event id.
		Row eventVsActionRow = (Row)DBUtil.getRowFromTable("APFEventsVsActions", "MAPPING_ID", action.getEventVsActionId());
		ArrayList<APFActionsTree> eventActionTrees = APFEventsUtil.getActionsTreesFromCache(actionInput.getAppId(), (Long)eventVsActionRow.get("EVENT_ID"));
        if(properties == null){

            String inputProperties = APFCacheStorageUtil.get(action.getExecutableActionId().toString() + "_INPUT");
            if(inputProperties == null){
                LOGGER.log(Level.FINE,"No input properties found for the action executableActionId : {0} executableActionGroupId : {1} refId : {2}",new Object[]{action.getExecutableActionId(),action.getExecutableActionGroupId(),action.getActionInput().getRefId()});
            }
            properties = inputProperties != null ? (HashMap<Object, Object>)CacheUtil.deSerializeObject(inputProperties) : null;
        }


		for ( APFActionsTree eventActionTree : eventActionTrees )
		{
			// getActionTree derives the tree for this parent from the cached one.
			// executeChildActions returns true and does nothing when given a null tree.
			APFActionsTree clonedEventActionTree = APFEventEngineUtil.getActionTree(eventActionTree, action);
            // Every tree is processed even after one returns false; once cleared, the flag stays
            // false.
            if( !executeChildActions( clonedEventActionTree, actionInput.getRefId(), action.getModuleName(), actionInput.getAppConfigId(), action.getEventVsActionId(), action.getExecutableEventGroupId(), properties, actionResult, allowRetry )){
                isActionProcessedWithoutRetry = false;
            }
		}
		return isActionProcessedWithoutRetry;
	}

    /**
     * This method executes child actions trees using {@link APFActionBean}
     * @param eventActionTree			    tree that contains child actions
     * @param refId 					    reference id of the action
     * @param moduleName					module name for performing this action execution
     * @param appId 					    application config id
     * @param eventVsActionId			    event vs action mapping id for performing this action execution
     * @param executableEventGroupId 	    executable event group id for performing this action execution
     * @param properties				    properties passed during the event execution
     * @param previousActionResult		    result of previous action
     * @throws Exception 				    throws exception on causes of db errors, message parsing errors and other while building and updating the event execution details
     */
    private static boolean executeChildActions(APFActionsTree eventActionTree, Object refId, String moduleName, Long appId, Long eventVsActionId, Long executableEventGroupId, HashMap<Object, Object> properties, APFActionResult previousActionResult, boolean allowRetry ) throws Exception
    {
        boolean isActionProcessedWithoutRetry = true;
        // Children are skipped when the parent result is an Exception. The catch below stores a
        // thrown exception as the result, so a child that threw ends its branch there.
        if( eventActionTree != null && !(previousActionResult.getResult() instanceof Exception))
        {
            // The parent's result status picks the branch: success nodes when true, failure nodes
            // when false. A null list runs nothing.
            ArrayList<APFActionsTree> childTree = (previousActionResult.getResultStatus()? eventActionTree.getSuccessActionNodes() : eventActionTree.getFailureActionNodes());

            if( childTree != null )
            {
                // The parent result becomes a map for criteria and input building. A JSONObject is
                // converted directly, and a JSONArray by its last element (a 3-element array uses
                // index 2). Any other result type, or an empty array, leaves the map null.
                HashMap<Object, Object> previousActionResultMap = null;
                if(previousActionResult.getResult() instanceof JSONObject )
                {
                    previousActionResultMap = APFCommonUtil.convertJSONToHashMap((JSONObject)previousActionResult.getResult());
                }
                else if(previousActionResult.getResult() instanceof JSONArray )
                {
                    JSONArray resultArray = (JSONArray) previousActionResult.getResult();
                    if(resultArray.length() > 0){
                        previousActionResultMap = APFCommonUtil.convertJSONToHashMap(resultArray.getJSONObject(resultArray.length() - 1));
                    }
                }

                for(  APFActionsTree clonedEventActionTree : childTree )
                {
                    DataObject dO = DBUtil.getDataObject("APFEventsVsActionInputParams", "MAPPING_ID", clonedEventActionTree.getActionBean().getEventVsActionId());
                    // An empty parameter mapping counts as validated. Otherwise the criteria are
                    // checked against the event properties and the parent result map.
                    boolean isParamsValidated = dO.isEmpty() || APFEventActionInputValidator.validate(dO, properties, previousActionResultMap, clonedEventActionTree.getParamsCriteria());
                    // A BULK key in the parent result map bypasses this check, because
                    // executeChildBulkActions evaluates each bulk item on its own.
                    if((previousActionResultMap != null && previousActionResultMap.containsKey("BULK")) || isParamsValidated)
                    {
                        if(clonedEventActionTree.getDelayDuration() != null){
                            // The delay is passed straight to Thread.sleep, so it is in
                            // milliseconds and blocks the calling thread before this child starts.
                            Thread.sleep(clonedEventActionTree.getDelayDuration());
                        }
                        // The child bean is cloned, then given the caller's app config,
                        // environment, module, ref id and event group id. The result also gets the
                        // app config id.
                        APFActionBean clonedAction = clonedEventActionTree.getActionBean().clone();
                        APFActionInput actionInput = clonedAction.getActionInput();
                        APFActionResult actionResult = clonedAction.getActionResult();

                        actionInput.setAppConfigId(appId);
                        actionInput.setEnvironmentId(getEnvironmentId(actionInput.getAppConfigId()));
                        clonedAction.setModuleName(moduleName);
                        actionInput.setRefId(refId);
                        actionResult.setAppConfigId(appId);
                        clonedAction.setExecutableEventGroupId(executableEventGroupId);

                        if(previousActionResultMap != null && previousActionResultMap.containsKey("BULK"))
                        {
                            List<String> expression = APFEventActionInputValidator.infixToPostfix(clonedEventActionTree.getParamsCriteria());
                            ArrayList<HashMap<Object, Object>> previousActionArray = (ArrayList<HashMap<Object, Object>>) previousActionResultMap.get("BULK");
                            // The parent's BULK list drives one sub-action per passing item. No
                            // execution row or status update is made here for the cloned child
                            // itself.
                            executeChildBulkActions(clonedAction, previousActionArray, dO, properties, expression);
                        }
                        else
                        {
                            // With properties present, UNIQUE_IDENTIFIER becomes the request id
                            // and the map is also applied as URL values. Both branches then build
                            // the input from the same mapping data.
                            if( properties != null  )
                            {
                                if(properties.containsKey("UNIQUE_IDENTIFIER"))
                                {
                                    actionInput.setRequestId(properties.get("UNIQUE_IDENTIFIER"));
                                }
                                actionInput.setURLValues(properties);
                                APFEventEngineUtil.constructEventActionInput(dO, actionInput, properties, previousActionResultMap);
                            }
                            else
                            {
                                APFEventEngineUtil.constructEventActionInput(dO, actionInput, properties, previousActionResultMap);
                            }

                            // Child actions are not queued: the row is created and the action runs
                            // in this thread. Status 7 or 8 is written right after a returned
                            // result, and 9 after a thrown one. The value 3, 4 or 5 is held in
                            // finalStatus and written only after the grandchildren are handled.
                            APFActionEngineUtil.addActionExecutionEntryWithoutQueue( clonedAction );
                            int finalStatus;
                            try {
                                clonedAction.executeProcess();

                                if( actionResult.getResultStatus() ){
                                    APFActionEngineUtil.updateActionExecutionStatus(clonedAction.getExecutableActionId(), 7);
                                    finalStatus = 3;
                                } else{
                                    APFActionEngineUtil.updateActionExecutionStatus(clonedAction.getExecutableActionId(), 8);
                                    finalStatus = 4;
                                }

                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception occurred during the child action execution of :: [" + clonedAction.getExecutableActionId() + " ," + clonedAction.getExecutableActionGroupId() +" ,"+ executableEventGroupId+"]",e);

                                // On an exception, the result is marked failed and holds the
                                // exception. This makes the recursive call below return without
                                // running any grandchildren.
                                actionResult.setResultStatus(false);
                                actionResult.setResult(e);
                                APFActionEngineUtil.updateActionExecutionStatus(clonedAction.getExecutableActionId(), 9);
                                finalStatus = 5;
                            }

                            // A child handed to retry stops its own subtree here and makes this
                            // call return false. Otherwise the grandchildren run with allowRetry
                            // false, so only the first level of children can ever be retried, and
                            // the nested return value is ignored. The child's mapping id is passed
                            // down when set, otherwise the caller's.
                            if( clonedAction.getActionResult().isRetryNeeded() && allowRetry && APFActionRetryManager.sentActionForRetry(clonedAction, true)){
                                isActionProcessedWithoutRetry = false;
                            } else{
                                executeChildActions(clonedEventActionTree, actionInput.getRefId(), moduleName, appId, (clonedAction.getEventVsActionId() != null) ? clonedAction.getEventVsActionId() : eventVsActionId, executableEventGroupId, properties, actionResult, false);
                            }

                            APFActionEngineUtil.updateActionExecutionStatus(clonedAction.getExecutableActionId(), finalStatus);
                        }
                    }
                }
            }
        }
        return isActionProcessedWithoutRetry;
    }

    /**
     * This method executes child bulk actions using {@link APFActionBean}
     * @param parentAction			       parent action of current action execution
     * @param previousActionArray 	       result of parent action
     * @param dO					       {@link DataObject} contains data for event and action entry creation
     * @param properties			       properties passed during the event execution
     * @param expression				   infix to post-fix expression
     * @throws Exception 			       throws exception on causes of db errors, message parsing errors and other while building and updating the event execution details
     */
    public static void executeChildBulkActions(APFActionBean parentAction, ArrayList<HashMap<Object, Object>> previousActionArray, DataObject dO, HashMap<Object, Object> properties, List<String> expression) throws Exception
    {
        APFActionQueueBean queue = new APFActionQueueBean();
        APFActionInput actionInput = parentAction.getActionInput();
        ArrayList<APFActionBean> subActionGroup = new ArrayList<>();
        int batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject newDO = persistence.constructDataObject();
        // One executable action group is created for the parent, shared by every batch of this
        // bulk run.
        Row groupRow = APFActionEngineUtil.addExecutableActionGroupEntry(parentAction, actionInput, newDO);
        // Key values are generated before the loop, so EXECUTABLE_ACTION_GROUP_ID can be read
        // while building each sub-action.
        DataAccess.generateValues(groupRow);
        Long previousActionArrayIndex = 1L;

        for(HashMap<Object, Object> previousActionProperty : previousActionArray)
        {
            // Each item is evaluated with the event properties and with the item itself as the
            // previous-result map.
            if(APFEventActionInputValidator.evaluatePostfix(dO, properties, previousActionProperty, expression)){
                APFActionInput subActionInput = actionInput.clone();
                // Every sub-action of this run gets the same request id, the action group id,
                // rather than a per-item identifier.
                subActionInput.setRequestId(groupRow.get("EXECUTABLE_ACTION_GROUP_ID"));
                APFActionBean subAction = new APFActionBean(parentAction.getEventVsActionId(), parentAction.getActionExecutionId(), subActionInput, parentAction.getActionResult().clone()).build();
                subAction.setModuleName(parentAction.getModuleName());
                APFEventEngineUtil.constructEventActionInput(dO, subActionInput, properties, previousActionProperty);
                subAction.setExecutableEventGroupId(parentAction.getExecutableEventGroupId());
                // The index is the position within the current batch and restarts at 0 after each
                // flush.
                subAction.setGroupIndex((long)subActionGroup.size());
                subActionGroup.add(subAction);

                // This uses the same flush rule as bulk events. For example, 3 elements with
                // batchSize 10 give a single flush at element 3, but only if that last element
                // passes. As in executeEventActions, leftover sub-actions are flushed after
                // the loop.
                if( ( batchSize == previousActionArray.size() && batchSize == subActionGroup.size() )
                        || ( batchSize > previousActionArray.size() && previousActionArrayIndex == previousActionArray.size() )
                        || ( batchSize < previousActionArray.size() && ( batchSize == subActionGroup.size() ||  previousActionArrayIndex == previousActionArray.size()) ) )
                {
                    // Bulk child batches are queued with an empty properties list, unlike root
                    // bulk events, which store matched items when the tree has children.
                    APFEventEngineUtil.addEventActionExecutionInQueue(queue, newDO, groupRow, new ArrayList<>(), subActionGroup, parentAction.getModuleName() );
                    newDO = persistence.constructDataObject();
                    subActionGroup.clear();
                }
            }
            previousActionArrayIndex++;
        }

        // Passing items left after the last flush are queued as a final smaller batch.
        if(!subActionGroup.isEmpty()) {
            APFEventEngineUtil.addEventActionExecutionInQueue(queue, newDO, groupRow, new ArrayList<>(), subActionGroup, parentAction.getModuleName() );
            subActionGroup.clear();
        }

        // An empty queue means no item passed, or the parent result's BULK list was empty. Nothing
        // is submitted in that case.
        if(queue.isEmpty()) {
            LOGGER.log(Level.INFO, "Bulk Child Event is skipped for :: {0}, due to empty payload", parentAction.getEventVsActionId());
        }else {
            queue.submitQueue();
        }

    }
    
    /**
     * This method is used to get action group ids for a executable event group ids
     * @param executableEventGroupId	    executable event group id for performing this action execution
     * @return 			                    array contains action group id based on executable event group id
     */
	public static JSONArray getActionGroupIds(Long executableEventGroupId)
    {
        // The ids are collected as strings. Any exception is logged, and whatever was gathered so
        // far is returned, so callers get an empty or partial array instead of an error.
        JSONArray executableActionGroupIds = new JSONArray();

        try {
			DataObject dO = DBUtil.getDataObject("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID", executableEventGroupId);
			Iterator<Row> iterator = dO.getRows("APFExecutableActionGroup");   
			while(iterator.hasNext()) {   
				Row row = iterator.next();  
				String actionGroupId = row.get("EXECUTABLE_ACTION_GROUP_ID").toString();
				executableActionGroupIds.put(actionGroupId);
			}
        } catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred on fetching action group ids for event with event group id :: [" + executableEventGroupId + "]",e);
		}
        return executableActionGroupIds;
    }


    /**
     * This method is used to fetch all actions for this action execution and send the request FW to send callback back to the user
     * @param executableEventGroupId	    executable event group id for performing this action execution
     * @param executableActionGroupId	    executable action group id for performing this action execution
     * @param executableActionId         	corresponding executable action id for performing this action execution
     */
	public static void sendCallback(Long executableEventGroupId, Long executableActionGroupId, Long executableActionId) throws Exception {
		// Only a caller that obtains the per-event-group lock does anything. If lock returns
		// false, the method returns without touching the cache or the callback.
		if(APFLockUtil.lock("EVENT_CALLBACK_LOCK_KEY"+ executableEventGroupId)){
			try {
				Row eventGroupRow = (Row) DBUtil.getRowFromTable("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID", executableEventGroupId);
				// The callback stored by doPreProcess is decoded back from CALLBACK_INSTANCE, so
				// its ref id matches the one the actions carried.
				APFEventActionCallbackInterface callbackInterface = (APFEventActionCallbackInterface) APFCommonUtil.decodeObjectFromBase64String(eventGroupRow.get("CALLBACK_INSTANCE").toString());
				// The group's action group ids are published, as a JSON array string, under the
				// callback's ref id. A null return from put is only logged, and the callback still
				// runs.
				if(APFCacheStorageUtil.put(callbackInterface.getRefId().toString(), getActionGroupIds(executableEventGroupId).toString()) == null){
				    LOGGER.log(Level.SEVERE,"Unable to send action callback sent for :: [" + executableActionId + " ," + executableActionGroupId +" ,"+ executableEventGroupId + "]");
				}


				// This removes the limited-data-sync entry that doPreProcess keyed by this event
				// group id, if it is still present.
				String limitedSyncKey = APFAMCommonUtil.getLimitedDataSyncKey(executableEventGroupId.toString());
				if(CacheHandler.containsKey(limitedSyncKey)){
				    CacheHandler.removeCache(limitedSyncKey);
                }

				LOGGER.log(Level.INFO, "Event callback sent for :: [{0} ,{1} ,{2}]",new Object[]{executableActionId, executableActionGroupId, executableEventGroupId});
				// onComplete and processCleaning share one try, so cleaning is skipped when
				// onComplete throws. The error is logged, not rethrown.
				try {
					callbackInterface.onComplete();
					APFAMCommonUtil.processCleaning(executableEventGroupId, true);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred on callback handling for :: [" + executableActionId + " ," + executableActionGroupId +" ,"+ executableEventGroupId + "]", e);
				}
			}finally {
				// The lock is released even when the row lookup or decoding throws; those
				// exceptions still propagate to the caller.
				APFLockUtil.unlock("EVENT_CALLBACK_LOCK_KEY"+ executableEventGroupId);
			}
		}
	}

    /**
     * This method is used to fetch  environment id from the app config id param
     * @param appConfigId				unique key of the application
     *
     */
	private static Long getEnvironmentId(Long appConfigId){

	    // Returns null when the ENVIRONMENT_ID parameter is absent or cannot be read. The value is
	    // cast to String before parsing, so a non-String value or a non-numeric string also lands
	    // in the catch and returns null.
	    try {
            Object environmentId = APFAppConfigurationHandler.getAppConfigParam(appConfigId, "ENVIRONMENT_ID");
            if(environmentId == null) return null;
            return Long.parseLong((String) environmentId);
        }catch (Exception e){
	        LOGGER.log(Level.SEVERE, "Exception occurred on fetching environment id", e);
        }
	    return null;
    }



}
