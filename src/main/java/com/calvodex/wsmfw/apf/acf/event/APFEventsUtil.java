/*
 * Keeps the action trees of every event in one shared map, held by CacheHandler under a fixed
 * cache name and keyed by app id and event id joined with an underscore. Writes take a named lock
 * through APFLockUtil, read the whole map, add an entry and put the map back. Reads take no lock
 * and return null when the map or the entry is absent. It also looks up an event's name by id.
 */
package com.calvodex.wsmfw.apf.acf.event;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEventsUtil {
    private static final Logger LOGGER = Logger.getLogger(APFEventsUtil.class.getName());
    private static final String AMF_EVENT_ACTION_TREE = "AMF_EVENT_ACTION_TREE";
    private static final String AMF_EVENT_ACTION_TREE_LOCK_KEY = "AMF_EVENT_ACTION_TREE_LOCK_KEY";

    /**
     * Returns null when no APFEvents row has this id.
     */
    public static String getEventName(Long eventId) throws Exception {
        Row eventRow = (Row) DBUtil.getRowFromTable("APFEvents","EVENT_ID", eventId);
        return eventRow == null ? null : (String) eventRow.get("EVENT_NAME");
    }

    private static HashMap<String, ArrayList<APFActionsTree>> getEventActionTreeCache(){
        return (HashMap<String, ArrayList<APFActionsTree>>) CacheHandler.get(AMF_EVENT_ACTION_TREE, true, false, true);
    }

    /**
     * The read, put and write-back all happen inside the lock, so two concurrent stores cannot
     * overwrite each other's map. For example, appId 5 with eventId 12 uses key "5_12", and a
     * later store for the same pair replaces the earlier list.
     */
    public static void storeActionsTreesInCache(Long appId, Long eventId, ArrayList<APFActionsTree> actionsTrees) throws Exception {
        APFLockUtil.synchronize(AMF_EVENT_ACTION_TREE_LOCK_KEY, ()->{
            HashMap<String, ArrayList<APFActionsTree>> eventActionTreeCache = getEventActionTreeCache();
            if(eventActionTreeCache == null) {
                LOGGER.log(Level.INFO,"Event-Action Tree Cache is empty.");
                eventActionTreeCache = new HashMap<>();
            }
            eventActionTreeCache.put(appId+"_"+eventId, actionsTrees);
            CacheHandler.put(AMF_EVENT_ACTION_TREE, eventActionTreeCache, null, true, false, true);
        });
    }

    /**
     * A key mapped to a null list also yields null, the same as a missing key.
     */
    public static ArrayList<APFActionsTree> getActionsTreesFromCache(Long appId, Long eventId) {
        String actionTreeKey = appId+"_"+eventId;
        HashMap<String, ArrayList<APFActionsTree>> eventActionTreeCache = getEventActionTreeCache();
        if(eventActionTreeCache == null) {
            LOGGER.log(Level.INFO,"Event-Action Tree Cache is empty.");
            return null;
        }
        else if(eventActionTreeCache.containsKey(actionTreeKey)) {
            return eventActionTreeCache.get(actionTreeKey);
        }
        else {
            LOGGER.log(Level.INFO,"Event-Action Tree Cache not found for the {0} of {1}",new Object[]{eventId, appId});
            return null;
        }
    }
}
