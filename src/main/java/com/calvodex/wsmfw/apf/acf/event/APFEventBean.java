/*
 * Describes one named event of an app and runs its chained actions. The constructor resolves the
 * app from the app config. build() looks up the event and its action mappings and makes sure
 * action trees for it are cached through APFEventsUtil. instantExecute() and execute() then run
 * every cached tree through APFEventEngine, passing this bean as shared context, so build() has to
 * be called before either of them.
 */
package com.calvodex.wsmfw.apf.acf.event;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APFEventBean implements Serializable {
    private static final Logger LOGGER = Logger.getLogger(APFEventBean.class.getName());
    private static final long serialVersionUID = 3L;

    private Long appId = null;
    private Long appConfigId = null;
    private HashMap<Object,Object> properties = null;
    private APFEventActionCallbackInterface eventCallback = null;
    private Long eventId = null;
    private String eventName = null;
    private String moduleName = null;
    /**
     * No method of this class assigns it apart from the setter. instantExecute and execute only
     * read it, for logging and for the returned group ids.
     */
    private Long executableEventGroupId = null;
    private boolean isInstantEventExecution = false;

    public APFEventBean() { }

    /**
     * Looks up the app id through APFAppHandler but does not touch the event tables; the event id
     * stays null until build() runs.
     */
    public APFEventBean(Long appConfigId, String eventName, HashMap<Object,Object> properties, APFEventActionCallbackInterface eventCallback) throws Exception {
        this.appConfigId = appConfigId;
        this.appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
        this.properties = properties;
        this.eventCallback = eventCallback;
        this.eventName = eventName;
    }

    /**
     * Loads the event row for appId and eventName together with its action mappings and the linked
     * entity actions, sorted by PRIORITY. Only the listed columns are fetched, and
     * createActionTree later reads these.
     */
    public APFEventBean build() throws Exception {
        Criteria eventCriteria = new Criteria(Column.getColumn("APFEvents", "APP_ID"), appId, QueryConstants.EQUAL);
        eventCriteria = eventCriteria.and(new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), eventName, QueryConstants.EQUAL, false));

        SelectQuery eventQuery = DBUtil.getJoinQuery("APFEvents", "APFEventsVsActions", "EVENT_ID", "EVENT_ID", 2, eventCriteria);
        eventQuery.addJoin(new Join("APFEventsVsActions","APFEntityActions", new String[]{"APP_ENTITY_ACTION_ID"}, new String[]{"APP_ENTITY_ACTION_ID"},2));

        eventQuery.addSortColumn(new SortColumn(Column.getColumn("APFEventsVsActions", "PRIORITY"), true));

        eventQuery.addSelectColumn(Column.getColumn("APFEvents", "EVENT_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEvents", "EVENT_NAME"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "MAPPING_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "EVENT_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "APP_ENTITY_ACTION_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "SUCCESS_OF_ENTITY_ACTION_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "FAILURE_OF_ENTITY_ACTION_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "PARAMS_CRITERIA"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "DELAY_DURATION"));
        eventQuery.addSelectColumn(Column.getColumn("APFEventsVsActions", "PRIORITY"));
        eventQuery.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"));
        eventQuery.addSelectColumn(Column.getColumn("APFEntityActions", "ACTION_EXECUTION_ID"));

        DataObject eventDO = CommonUtil.getPersistence().get(eventQuery);
        // If no event matches, eventId is left as it was and no trees are built. Later execution
        // then finds no cache entry for the key.
        Row eventRow = eventDO.getFirstRow("APFEvents");

        if (eventRow != null) {
            eventId = (Long) eventRow.get("EVENT_ID");
            // Trees are built only on a cache miss. Once cached under appId_eventId, they are
            // reused by every bean for the same event, even if the mapping rows change afterwards.
            if (APFEventsUtil.getActionsTreesFromCache(appId, eventId) == null) {
                buildActionsTree(eventDO);
            }
        }
        return this;
    }

    /**
     * The root mappings are the rows whose SUCCESS_OF and FAILURE_OF columns are both null,
     * meaning they are not triggered by another action's outcome. Each root becomes one tree, and
     * createActionTree also gets the whole eventDO so it can follow the chained rows. The list is
     * stored even when it is empty.
     */
    private void buildActionsTree(DataObject eventDO) throws Exception {
        ArrayList<APFActionsTree> actionsTrees = new ArrayList<>();
        Criteria adCriteria = new Criteria(Column.getColumn("APFEventsVsActions", "SUCCESS_OF_ENTITY_ACTION_ID"), null, QueryConstants.EQUAL);
        adCriteria = adCriteria.and(new Criteria(Column.getColumn("APFEventsVsActions", "FAILURE_OF_ENTITY_ACTION_ID"), null, QueryConstants.EQUAL));
        Iterator<Row> eventEntityActionsItr = eventDO.getRows("APFEventsVsActions", adCriteria);
        while (eventEntityActionsItr.hasNext()) {
            Row eventEntityActionRow = eventEntityActionsItr.next();
            actionsTrees.add(APFActionsTree.getInstance().createActionTree(appId, eventDO, eventEntityActionRow));
        }
        APFEventsUtil.storeActionsTreesInCache(appId, eventId, actionsTrees);
    }

    /**
     * Sets the instant flag before preprocessing, so the engine sees this bean as instant. If no
     * trees are cached for the event, the for-each over the null list throws a
     * NullPointerException.
     */
    public JSONArray instantExecute() throws Exception {
        isInstantEventExecution = true;
        boolean isAnyActionExecuted = false;
        APFEventEngine.doPreProcess(this);
        for(APFActionsTree actionTree : APFEventsUtil.getActionsTreesFromCache(appId, eventId)) {
            if(APFEventEngine.executeInstantEventActions(actionTree, this)) {
                isAnyActionExecuted = true;
            }
        }
        // Returns null unless the flag is still set and at least one tree reported an executed
        // action. Otherwise it returns the engine's group ids for executableEventGroupId.
        return (isInstantEventExecution && isAnyActionExecuted) ? APFEventEngine.getActionGroupIds(executableEventGroupId) : null;
    }

    /**
     * Returns one schedule-result map per tree, in cached tree order. The log call dereferences
     * eventCallback, so a bean built with a null callback fails here.
     */
    public ArrayList<HashMap<String, ArrayList<Object>>> execute() throws Exception {
        ArrayList<HashMap<String, ArrayList<Object>>> eventScheduleResultArray = new ArrayList<HashMap<String, ArrayList<Object>>>();
        APFEventEngine.doPreProcess(this);
        LOGGER.log(Level.INFO,"Event  execution is started for event with event group and ref id :: {0}, {1}",new Object[] {executableEventGroupId,eventCallback.getRefId()});
        for(APFActionsTree actionTree : APFEventsUtil.getActionsTreesFromCache(appId, eventId)){
            HashMap<String, ArrayList<Object>> eventScheduleResult = APFEventEngine.executeEventActions(actionTree, this);
            eventScheduleResultArray.add(eventScheduleResult);
        }
        return eventScheduleResultArray;
    }

    public void setInstantEventExecution(boolean isInstantEventExecution) {
        this.isInstantEventExecution = isInstantEventExecution;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setAppConfigId(Long appConfigId) {
        this.appConfigId = appConfigId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setExecutableEventGroupId(Long executableEventGroupId) {
        this.executableEventGroupId = executableEventGroupId;
    }

    public void setEventCallback(APFEventActionCallbackInterface eventCallback) { this.eventCallback = eventCallback; }

    /**
     * Reports the instant-execution flag that instantExecute sets.
     */
    public boolean isInstanceEvent() {
        return isInstantEventExecution;
    }

    public Long getAppId() {
        return appId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getEventName() {
        return eventName;
    }

    public Long getExecutableEventGroupId() {
        return executableEventGroupId;
    }

    public HashMap<Object, Object> getProperties() {
        return properties;
    }

    public APFEventActionCallbackInterface getEventCallback() { return eventCallback; }
}
