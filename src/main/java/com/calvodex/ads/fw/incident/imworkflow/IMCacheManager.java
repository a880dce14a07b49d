/*
 * Holds an in-memory catalogue of workflow block categories and their blocks, read once from
 * ADSIMBlockCategory joined with ADSIMBlock. Three maps share the data: category id to category
 * JSON, block id to block JSON, and category id to the array of that category's blocks. The array
 * entries and the blockList values are the same JSONObject instances, so a change made through
 * updateBlockValue shows in both. The getters return these live maps and objects, not copies, so
 * callers such as IMDBlock read, and can alter, the shared catalogue.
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
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMCacheManager {
    /**
     * volatile makes the fully loaded instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile IMCacheManager instance;
    private static String osname = System.getProperty("os.name");
    /**
     * Decided once from the os.name property prefix, and it drives the IS_DISABLED flag of
     * Windows-only blocks.
     */
    static boolean isWindows = osname.toLowerCase().startsWith("windows");
    /**
     * LinkedHashMap keeps categories and blocks in the priority order the query sorts them in.
     */
    private HashMap<Long, JSONObject> categoryList = new LinkedHashMap();
    private HashMap<Long, JSONObject> blockList = new LinkedHashMap();
    private Hashtable<Long, JSONArray> categoryVsBlockList = new Hashtable();
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * The instance is published only after initializeCacheData has filled the maps, so other
     * threads never see a half-built cache.
     */
    public static IMCacheManager getInstance(){
        if (instance == null) {
            synchronized (IMCacheManager.class) {
                if (instance == null) {
                    IMCacheManager newInstance = new IMCacheManager();
                    newInstance.initializeCacheData();
                    instance = newInstance;
                }
            }
        }
        return instance;
    }
    
    /**
     * Loads every category and its blocks once per JVM. Nothing reloads it later, so database
     * changes need a restart to show up. On any exception it logs and rethrows, so the instance
     * is not published and the next getInstance call loads again.
     */
    private void initializeCacheData() {
        try {
            LOGGER.log(Level.INFO, "Init WF cache...");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockCategory"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Sorting by category priority and then by block priority sets the order of every map
            // and array filled below.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMBlockCategory", "PRIORITY"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMBlock", "PRIORITY"), true));
            query.addJoin(new Join(Table.getTable("ADSIMBlockCategory"), Table.getTable("ADSIMBlock"), new String[]{"BLOCK_CATEG_ID"}, new String[]{"BLOCK_CATEG_ID"}, 2));
            DataObject blockCategoryDO = CommonUtil.getPersistence().get(query);
            if (!blockCategoryDO.isEmpty()) {
                Iterator it = blockCategoryDO.getRows("ADSIMBlockCategory");
                while (it.hasNext()) {
                    Row blockCategoryRow = (Row) it.next();
                    if (blockCategoryRow != null) {
                        Long blockCategoryId = (Long) blockCategoryRow.get("BLOCK_CATEG_ID");
                        JSONObject blockCategoryObj = new JSONObject();
                        blockCategoryObj.put("NAME", (String) blockCategoryRow.get("BLOCK_CATEG_NAME"));
                        blockCategoryObj.put("ID", blockCategoryId);
                        blockCategoryObj.put("PRIORITY", (Integer) blockCategoryRow.get("PRIORITY"));
                        categoryList.put(blockCategoryId, blockCategoryObj);
                        
                        JSONArray blockArr = new JSONArray();
                        // Takes this category's block rows from the result already fetched, so no
                        // further query runs per category.
                        Iterator blockIt = blockCategoryDO.getRows("ADSIMBlock", new Criteria(Column.getColumn("ADSIMBlock", "BLOCK_CATEG_ID"), blockCategoryId,0));
                        while (blockIt.hasNext()) {
                            JSONObject blockObj = new JSONObject();
                            Row blockRow = (Row) blockIt.next();
                            blockObj.put("ID", (Long) blockRow.get("BLOCK_ID"));
                            blockObj.put("NAME", (String) blockRow.get("BLOCK_NAME"));
                            blockObj.put("TYPE", (Long) blockRow.get("BLOCK_TYPE_ID"));
                            blockObj.put("IMG_CLASS", (String) blockRow.get("BLOCK_IMG"));
                            blockObj.put("BLOCK_HANDLER_CLASS", (String) blockRow.get("BLOCK_HANDLER_CLASS"));
                            blockObj.put("PRIORITY", (Integer) blockRow.get("PRIORITY"));
                            blockObj.put("IS_DECISION", (Boolean) blockRow.get("IS_DECISION"));
                            // Default inputs for the block type, built with flag true and no
                            // stored details, unlike the call with false and stored details in
                            // IMDBlock.
                            blockObj.put("inputDetails", IMUtil.getBlockTypeInputs((Long) blockRow.get("BLOCK_TYPE_ID"), true, null));
                            // IS_WINDOWS is read only on a non-Windows host; a true value there
                            // disables the block, and a null value fails the unboxing and aborts
                            // the whole load.
                            if (!isWindows && (Boolean) blockRow.get("IS_WINDOWS")) {
                                blockObj.put("IS_DISABLED", true);
                            } else {
                                blockObj.put("IS_DISABLED", false);
                            }
                            blockArr.put(blockObj);
                            // A repeated BLOCK_ID replaces the earlier entry here, while both
                            // objects stay in their category arrays.
                            blockList.put((Long) blockRow.get("BLOCK_ID"), blockObj);
                        }
                        categoryVsBlockList.put(blockCategoryId, blockArr);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: "+ex.getMessage());
            throw new RuntimeException(ex);
        }
    }
    
    public HashMap<Long, JSONObject> getBlockCategoryList() {
        return categoryList;
    }
    
    public JSONObject getBlockCategory(Long blockCategoryId) {
        return categoryList.get(blockCategoryId);
    }
    
    /**
     * Returns null for an id not in the catalogue, and callers such as IMDBlock.serializeToJson
     * then fail on the result.
     */
    public JSONObject getBlock(Long blockId) {
        return blockList.get(blockId);
    }
    
    /**
     * Null for an unknown category id; a loaded category with no blocks has an empty array.
     */
    public JSONArray getBlocksForCategory(Long blockCategoryId){
        return categoryVsBlockList.get(blockCategoryId);
    }

    /** Id of the cached block category with the given NAME (case-insensitive); -1 when none. */
    public Long getBlockCategoryId(String blockCategory){
        for (java.util.Map.Entry<Long, JSONObject> entry : categoryList.entrySet()) {
            // Categories are checked in priority order, so when two names are equal ignoring case
            // the first one wins.
            if (entry.getValue().getString("NAME").equalsIgnoreCase(blockCategory)) {
                return entry.getKey();
            }
        }
        return (-1L);
    }

    /** Sets one value of a cached block; the block must already be cached. */
    public void updateBlockValue(Long blockId, String key, Object value) {
        JSONObject block = blockList.get(blockId);
        // An uncached id throws a NullPointerException here. The object changed is also the one
        // inside its category array.
        block.put(key, value);
        blockList.put(blockId, block);
    }

    /**
     * Marks a category that has integration details as integrated or not, enables or disables all
     * its blocks accordingly, then has the product persist and sync the change. Categories without
     * integration details are left alone.
     */
    public void updateCategoryIntegration(Long blockCategoryId, boolean isIntegrated) {
        // An unknown category id throws a NullPointerException on the next line.
        JSONObject category = categoryList.get(blockCategoryId);
        if(category.has("INTEGRATION_DETAILS")) {
            JSONObject integrationDetails = (JSONObject) category.get("INTEGRATION_DETAILS");
            integrationDetails.put("IS_INTEGRATED", isIntegrated);
            category.put("INTEGRATION_DETAILS", integrationDetails);
            // IS_NEW_CATEG is always the opposite of the integration flag just set.
            category.put("IS_NEW_CATEG", !(isIntegrated));
            categoryList.put(blockCategoryId, category);
            JSONArray blocks = getBlocksForCategory(blockCategoryId);
            for(int i=0; i<blocks.length(); i++) {
                // The copy is read only for its ID; the change itself goes through blockList,
                // whose objects the category array shares.
                JSONObject blockJson = new JSONObject(blocks.getJSONObject(i).toString());
                updateBlockValue(blockJson.getLong("ID"), "IS_DISABLED", !(isIntegrated));
            }
            // Runs after the cache is changed, so if persisting or syncing throws, the in-memory
            // flags already reflect the new state.
            IMUtil.imWFInterface.updateIntegrationDetails(blockCategoryId, isIntegrated);
            IMUtil.imWFInterface.doProductSideSyncActions("SYNC", new JSONObject());
        }
    }
}
