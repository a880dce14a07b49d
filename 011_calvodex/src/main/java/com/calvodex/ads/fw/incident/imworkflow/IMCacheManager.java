/*
 * Holds in-memory caches of incident-workflow block categories, their blocks and per-object-type
 * exclude lists, exposed through a lazily built singleton. getInstance loads the categories and
 * blocks from a joined ADSIMBlockCategory/ADSIMBlock query for the current product, then loads the
 * exclude lists from ADSIMExcludeObjectList, and only then publishes the instance.
 * reInitializeCache drops the instance so the next getInstance reloads everything from the
 * database. The getters hand out the live maps and JSON objects. updateBlockValue and
 * updateCategoryIntegration change that cached JSON in place, and updateCategoryIntegration also
 * pushes the change out through IMUtil.imWFInterface.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMCacheManager {
    
    /**
     * Volatile so that double-checked locking in getInstance lets other threads see the instance
     * only after both loads have finished.
     */
    private static volatile IMCacheManager instance = null;

    private static String osname = System.getProperty("os.name"); //No I18N
    
    /**
     * Decided once per JVM from os.name; on other systems, blocks flagged IS_WINDOWS are left out
     * of the cache.
     */
    static boolean isWindows = osname.toLowerCase().startsWith("windows"); //No I18N
    
    /**
     * LinkedHashMap keeps insertion order, which is ascending category PRIORITY from the query
     * sort, so getBlockCategoryList and getBlockCategoryId iterate in priority order.
     */
    private HashMap<Long, JSONObject> categoryList = new LinkedHashMap<>();
    
    /**
     * Every cached block keyed by BLOCK_ID; these are the same JSONObject instances placed in
     * categoryVsBlockList, so a change made through updateBlockValue shows up in both.
     */
    private HashMap<Long, JSONObject> blockList = new LinkedHashMap<>();
    
    /**
     * Holds only categories that kept at least one block after the Windows filter.
     */
    private Hashtable<Long, JSONArray> categoryVsBlockList = new Hashtable<>();
    
    /**
     * Keyed by OBJ_TYPE; every name in the lists is stored lowercased by initializeExcludeList.
     */
    private Hashtable<String, ArrayList<String>> objTypeVsExcludeList = new Hashtable<>();
    
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * Builds into a local variable and assigns the field only after both loads, so no thread can
     * pick up a half-filled cache from the unsynchronized first check.
     */
    public static IMCacheManager getInstance() {
        if (instance == null) {
            synchronized (IMCacheManager.class) {
                if (instance == null) {
                    IMCacheManager newInstance = new IMCacheManager();
                    newInstance.initializeCacheData();
                    newInstance.initializeExcludeList();
                    instance = newInstance;
                }
            }
        }
        return instance;
    }
    
    /**
     * Only clears the reference: callers that still hold the old instance keep its data, and the
     * next getInstance call rebuilds from the database.
     */
    public void reInitializeCache() {
        instance = null;
    }
    
    private void initializeCacheData() {
        try {
            LOGGER.log(Level.INFO,"Init WF cache...");
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockCategory"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMBlockCategory", "PRIORITY"), true));
            SortColumn blockSortColumn = new SortColumn(Column.getColumn("ADSIMBlock", "PRIORITY"), true);
            query.addJoin(new Join(Table.getTable("ADSIMBlockCategory"), Table.getTable("ADSIMBlock"), new String[]{"BLOCK_CATEG_ID"}, new String[]{"BLOCK_CATEG_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMBlock", "PRODUCT_ID"), CommonUtil.getProductId(), 0));
            DataObject blockCategoryDO = CommonUtil.getPersistence().get(query);
            // Block rows are sorted by their own PRIORITY before the per-category lookups below,
            // because the query sort orders by category priority only.
            blockCategoryDO.sortRows("ADSIMBlock", new SortColumn[] {blockSortColumn});
            if(!blockCategoryDO.isEmpty()) {
                Iterator it = blockCategoryDO.getRows("ADSIMBlockCategory");
                while(it.hasNext()) {
                    Row blockCategoryRow = (Row)it.next();
                    if(blockCategoryRow != null) {
                        Long blockCategoryId = (Long) blockCategoryRow.get("BLOCK_CATEG_ID");
                        JSONObject blockCategoryObj = new JSONObject();
                        blockCategoryObj.put("NAME", (String)blockCategoryRow.get("BLOCK_CATEG_NAME"));
                        blockCategoryObj.put("ID", blockCategoryId);
                        blockCategoryObj.put("PRIORITY", (Integer)blockCategoryRow.get("PRIORITY"));
                        // Categories that need an integration get INTEGRATION_DETAILS from
                        // imWFInterface, and IS_NEW_CATEG is set to the inverse of IS_INTEGRATED,
                        // so a category that is not yet integrated counts as new.
                        if((Boolean)blockCategoryRow.get("IS_INTEGRATION_REQUIRED")) {
                            blockCategoryObj.put("IS_INTEGRATION_REQUIRED", true);
                            blockCategoryObj.put("INTEGRATION_DETAILS", IMUtil.imWFInterface.getIntegrationDetails((Long)blockCategoryRow.get("BLOCK_CATEG_ID")));
                            blockCategoryObj.put("IS_NEW_CATEG", !((Boolean) blockCategoryObj.getJSONObject("INTEGRATION_DETAILS").get("IS_INTEGRATED")).booleanValue());
                        }
                        JSONArray blockArr = new JSONArray();
                        // Picks this category's blocks out of the already loaded rows instead of
                        // issuing another query.
                        Iterator blockIt = blockCategoryDO.getRows("ADSIMBlock", new Criteria(Column.getColumn("ADSIMBlock", "BLOCK_CATEG_ID"), blockCategoryId, 0));
                        while(blockIt.hasNext()) {
                            Row blockRow = (Row)blockIt.next();
                            // On Windows every block is kept; on other systems only blocks whose
                            // IS_WINDOWS is false are kept.
                            if (isWindows || !((Boolean) blockRow.get("IS_WINDOWS"))) {
                                JSONObject blockObj = new JSONObject();
                                blockObj.put("ID", (Long) blockRow.get("BLOCK_ID"));
                                String blockName = (String) blockRow.get("BLOCK_NAME");
                                blockObj.put("NAME", blockName);
                                blockObj.put("TYPE", (Long) blockRow.get("BLOCK_TYPE_ID"));
                                blockObj.put("IMG_CLASS", (String) blockRow.get("BLOCK_IMG"));
                                blockObj.put("BLOCK_HANDLER_CLASS", (String) blockRow.get("BLOCK_HANDLER_CLASS"));
                                blockObj.put("PRIORITY", (Integer) blockRow.get("PRIORITY"));
                                blockObj.put("IS_DECISION", (Boolean) blockRow.get("IS_DECISION"));
                                blockObj.put("IS_DRAWER_MODAL", (Boolean) blockRow.get("IS_DRAWER_MODAL"));
                                blockObj.put("HAS_CUSTOM_OUTPUT", (Boolean) blockRow.get("HAS_CUSTOM_OUTPUT"));
                                blockObj.put("inputDetails", IMUtil.getBlockTypeInputs((Long) blockRow.get("BLOCK_TYPE_ID"), true, null));
                                blockObj.put("outputDetails", IMUtil.getBlockTypeOutputs((Long) blockRow.get("BLOCK_TYPE_ID")));
                                // A block is disabled only when its category requires integration
                                // and is not integrated; for example, IS_INTEGRATION_REQUIRED true
                                // with IS_INTEGRATED false gives IS_DISABLED true, and every other
                                // combination gives false.
                                if((Boolean) blockCategoryRow.get("IS_INTEGRATION_REQUIRED") && !(blockCategoryObj.getJSONObject("INTEGRATION_DETAILS").getBoolean("IS_INTEGRATED"))) {
                                    blockObj.put("IS_DISABLED", true);
                                } else {
                                    blockObj.put("IS_DISABLED", false);
                                }
                                // The webhook block gets a blank webhook template (ID -1, method
                                // GET, empty params and headers). Every other block gets an empty
                                // WEBHOOK_DETAILS object, so the key is always present.
                                if(blockName.equals("ads.incident_workflow.webhook")) {
                                    blockObj.put("IS_WEBHOOK", true);
                                    JSONObject webhookDetails = new JSONObject();
                                    webhookDetails.put("ID", -1L);
                                    webhookDetails.put("NAME", "");
                                    webhookDetails.put("DESCRIPTION", "");
                                    webhookDetails.put("URL", "");
                                    webhookDetails.put("METHOD", "GET");
                                    webhookDetails.put("MESSAGE_TYPE", 0);
                                    webhookDetails.put("MESSAGE_BODY", "");
                                    webhookDetails.put("PARAMS", new JSONArray());
                                    webhookDetails.put("HEADERS", new JSONArray());
                                    blockObj.put("WEBHOOK_DETAILS", webhookDetails);
                                } else {
                                    blockObj.put("IS_WEBHOOK", false);
                                    blockObj.put("WEBHOOK_DETAILS", new JSONObject());
                                }
                                blockArr.put(blockObj);
                                blockList.put((Long) blockRow.get("BLOCK_ID"), blockObj);
                            }
                        }
                        // A category whose blocks were all filtered out, such as one with only
                        // Windows blocks on another system, is left out of both categoryList and
                        // categoryVsBlockList.
                        if(blockArr.length() > 0) {
                            categoryVsBlockList.put(blockCategoryId, blockArr);
                            categoryList.put(blockCategoryId, blockCategoryObj);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * Each row adds either its OBJ_NAME or, for the special names DOMAIN-DC and DOMAIN-USER, the
     * DC lists or user names of every domain that ADSDomainHandler reports.
     */
    private void initializeExcludeList() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExcludeObjectList"));
            query.addSelectColumn(Column.getColumn(null, "*")); 
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMExcludeObjectList");
                JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
                ArrayList<String> objTypeList = new ArrayList<>();
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    String objType = (String)row.get("OBJ_TYPE");
                    String objName = (String)row.get("OBJ_NAME");
                    ArrayList<String> list = new ArrayList<>();
                    if(objName.equals("DOMAIN-DC") || objName.equals("DOMAIN-USER")) {
                        for(int i=0; i<domainDetails.length(); i++) {
                            JSONObject domain = (JSONObject) domainDetails.get(i);
                            if (objName.equals("DOMAIN-DC") && domain.has("DC_LIST")) {
                                list.addAll((ArrayList)domain.get("DC_LIST"));
                            } else if(objName.equals("DOMAIN-USER") && domain.has("USER_NAME")) {
                                list.add(domain.optString("USER_NAME", null));
                            }
                        }
                    } else {
                        list.add(objName);
                    }
                    // Rows that share an OBJ_TYPE are merged: the new list takes in the earlier
                    // entries and replaces them in the map. objTypeList records each type once, on
                    // its first row.
                    if(objTypeVsExcludeList.get(objType) != null) {
                        ArrayList<String> tempList = objTypeVsExcludeList.get(objType);
                        list.addAll(tempList);
                    } else {
                        objTypeList.add(objType);
                    }
                    objTypeVsExcludeList.put(objType, list);
                }
                // Lowercasing runs once per type after all rows are merged, so
                // presentInExcludeList, which lowercases its input, can match names such as a DC
                // listed in mixed case.
                for(int i=0; i<objTypeList.size(); i++) {
                    ArrayList<String> tempList = objTypeVsExcludeList.get(objTypeList.get(i));
                    for(int j=0; j<tempList.size(); j++) {
                        tempList.set(j, tempList.get(j).toLowerCase());
                    }
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * Returns the live cache map, not a copy.
     */
    public HashMap<Long, JSONObject> getBlockCategoryList() {
        return categoryList;
    }
    
    public JSONObject getBlockCategory(Long blockCategoryId) {
        return categoryList.get(blockCategoryId);
    }
    
    /**
     * Returns null for an id that is not cached, including blocks dropped by the Windows filter.
     */
    public JSONObject getBlock(Long blockId) {
        return blockList.get(blockId);
    }
    
    public JSONArray getBlocksForCategory(Long blockCategoryId) {
        return categoryVsBlockList.get(blockCategoryId);
    }

    /**
     * Matching ignores case because stored names are lowercase and objName is lowercased here; for
     * example, stored "admin" matches "Admin". An unknown objType gives false.
     */
    public boolean presentInExcludeList(String objType, String objName) {
        ArrayList<String> excludeList = objTypeVsExcludeList.get(objType);
        if(excludeList != null && excludeList.contains(objName.toLowerCase())){
            return true;
        }
        return false;
    }

    /**
     * Linear, case-insensitive scan by NAME in priority order; the first match wins and -1 means
     * no match.
     */
    public Long getBlockCategoryId(String blockCategory){
        for (Map.Entry<Long, JSONObject> entry : categoryList.entrySet()) {
            if (entry.getValue().getString("NAME").equalsIgnoreCase(blockCategory)) {
                return entry.getKey();
            }
        }
        return (-1L);
    }
    
    /**
     * Expects blockId to be cached; the change lands in the shared JSONObject, so the category's
     * block array sees it too.
     */
    public void updateBlockValue(Long blockId, String key, Object value) {
        JSONObject block = blockList.get(blockId);
        block.put(key, value);
        blockList.put(blockId, block);
    }
    
    /**
     * Acts only on categories that have INTEGRATION_DETAILS, that is, those that required
     * integration at load time. The category must be cached. The cached flags are updated first,
     * then each block is re-enabled or disabled, then the state is persisted and a SYNC is
     * requested through imWFInterface.
     */
    public void updateCategoryIntegration(Long blockCategoryId, boolean isIntegrated) {
        JSONObject category = categoryList.get(blockCategoryId);
        if(category.has("INTEGRATION_DETAILS")) {
            JSONObject integrationDetails = (JSONObject) category.get("INTEGRATION_DETAILS");
            integrationDetails.put("IS_INTEGRATED", isIntegrated);
            category.put("INTEGRATION_DETAILS", integrationDetails);
            category.put("IS_NEW_CATEG", !(isIntegrated));
            categoryList.put(blockCategoryId, category);
            JSONArray blocks = getBlocksForCategory(blockCategoryId);
            for(int i=0; i<blocks.length(); i++) {
                // The copy is used only to read the ID; the update itself goes to the cached block
                // through updateBlockValue.
                JSONObject blockJson = new JSONObject(blocks.getJSONObject(i).toString());
                updateBlockValue(blockJson.getLong("ID"), "IS_DISABLED", !(isIntegrated));
            }
            IMUtil.imWFInterface.updateIntegrationDetails(blockCategoryId, isIntegrated);
            IMUtil.imWFInterface.doProductSideSyncActions("SYNC", new JSONObject());
        }
    }
}
