/*
 * Loads incident workflow block categories, blocks and per-object-type exclude lists from the
 * database once, then serves them from memory. getInstance builds the single instance under a
 * class lock, running initializeCacheData and then initializeExcludeList before publishing it.
 * reInitializeCache drops the instance so the next getInstance reloads everything. The getters
 * hand out the live maps and arrays, and presentInExcludeList matches names in lower case against
 * the loaded lists.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * General: This class has methods to cache IM data to avoid unnecessary query hits during workflow execution.
 */
public class IMCacheManager {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile IMCacheManager instance;
    private static String osname = System.getProperty("os.name");
    /**
     * Computed once at class load; it decides whether blocks flagged IS_WINDOWS are kept in the
     * cache.
     */
    static boolean isWindows = osname.toLowerCase().startsWith("windows");
    /**
     * Category id vs category JSON; the linked map keeps insertion order, which follows the
     * query's ascending category priority.
     */
    private HashMap<Long, JSONObject> categoryList = new LinkedHashMap<>();
    /** Block ID vs Block */
    private HashMap<Long, JSONObject> blockList = new LinkedHashMap<>();
    /** Block Category ID vs Array of Blocks */
    private Hashtable<Long, JSONArray> categoryVsBlockList = new Hashtable<>();
    /** Domains/Channels vs Exclude List */
    private Hashtable<String, ArrayList<String>> objTypeVsExcludeList = new Hashtable<>();
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Static method to retrieve an object of this class
     * @return  The object of this class
     */
    public static IMCacheManager getInstance(){
        if (instance == null) {
        	synchronized(IMCacheManager.class) {
        		if (instance == null) {
        			// Both loads fill a local object and only then is it assigned to the shared
        			// field, so readers never see a partly filled cache.
        			IMCacheManager newInstance = new IMCacheManager();
        			newInstance.initializeCacheData();
        			newInstance.initializeExcludeList();
        			instance = newInstance;
        		} 
        	}
        }
        return instance;
    }

    public void reInitializeCache(){
        // Only clears the reference; the next getInstance queries the database again, while
        // callers still holding the old instance keep its data.
        instance = null;
    }

    /**
     * Method to initialize the Block Category list and Block List
     */
    private void initializeCacheData(){
        try{
            LOGGER.log(Level.INFO, "Init WF cache...");
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSIMBlockCategory"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            // Sorting by category priority and then block priority makes the category map and each
            // block array come out in ascending priority order.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMBlockCategory", "PRIORITY"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMBlock", "PRIORITY"), true));
            // Joins each category to its blocks on BLOCK_CATEG_ID so a single query returns both
            // tables.
            query.addJoin(new Join(Table.getTable("ADSIMBlockCategory"), Table.getTable("ADSIMBlock") , new String[]{"BLOCK_CATEG_ID"}, new String[]{"BLOCK_CATEG_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMBlock", "PRODUCT_ID"),CommonUtil.getProductId(),0));
            DataObject blockCategoryDO = CommonUtil.getPersistence().get(query);
            Iterator it;
            Iterator blockIt;
            if(!blockCategoryDO.isEmpty()){
                it = blockCategoryDO.getRows("ADSIMBlockCategory");
                while(it.hasNext()){
                    Row blockCategoryRow = (Row)it.next();
                    if(blockCategoryRow != null){
                        Long blockCategoryId = (Long)blockCategoryRow.get("BLOCK_CATEG_ID");
                        JSONObject blockCategoryObj = new JSONObject();
                        blockCategoryObj.put("NAME", (String)blockCategoryRow.get("BLOCK_CATEG_NAME"));
                        blockCategoryObj.put("ID",blockCategoryId);
                        blockCategoryObj.put("PRIORITY",(Integer)blockCategoryRow.get("PRIORITY"));
                        JSONArray blockArr = new JSONArray();
                        // Picks this category's blocks from the already fetched DataObject instead
                        // of issuing another query.
                        blockIt = blockCategoryDO.getRows("ADSIMBlock", new Criteria(Column.getColumn("ADSIMBlock", "BLOCK_CATEG_ID"), blockCategoryId,0));
                        while(blockIt.hasNext()){
                            Row blockRow = (Row)blockIt.next();
                            // Keeps a block when running on Windows or when IS_WINDOWS is false;
                            // for example on Linux a row with IS_WINDOWS true gives !(false ||
                            // false), which is true, so the block is skipped.
                            if(!(isWindows||!((Boolean)blockRow.get("IS_WINDOWS")))){
                               continue;
                            }
                            JSONObject blockObj = new JSONObject();
                            blockObj.put("ID", (Long)blockRow.get("BLOCK_ID"));
                            String blockName = (String)blockRow.get("BLOCK_NAME");
                            blockObj.put("NAME", blockName);
                            blockObj.put("TYPE", (Long)blockRow.get("BLOCK_TYPE_ID"));
                            blockObj.put("IMG_CLASS", (String)blockRow.get("BLOCK_IMG"));
                            blockObj.put("BLOCK_HANDLER_CLASS", (String)blockRow.get("BLOCK_HANDLER_CLASS"));
                            blockObj.put("PRIORITY", (Integer)blockRow.get("PRIORITY"));
                            blockObj.put("IS_DECISION", (Boolean)blockRow.get("IS_DECISION"));
                            // Input definitions for the block type are resolved once here and then
                            // reused from the cache by every later reader.
                            blockObj.put("inputDetails", IMUtil.getBlockTypeInputs((Long)blockRow.get("BLOCK_TYPE_ID"), true, null));
                            blockObj.put("IS_DISABLED", false);
                            // The webhook block gets a blank template (ID -1, GET, empty lists) so
                            // it has the same WEBHOOK_DETAILS shape as a saved webhook.
                            if(blockName.equals("ads.incident_workflow.webhook")) {
                                blockObj.put("IS_WEBHOOK", true);
                                JSONObject webhookDetails = new JSONObject();  //No I18N
                                webhookDetails.put("ID", -1L); //No I18N
                                webhookDetails.put("NAME", ""); //No I18N
                                webhookDetails.put("DESCRIPTION", ""); //No I18N
                                webhookDetails.put("URL", ""); //No I18N
                                webhookDetails.put("METHOD", "GET"); //No I18N
                                webhookDetails.put("MESSAGE_TYPE", 0); //No I18N
                                webhookDetails.put("MESSAGE_BODY", ""); //No I18N
                                webhookDetails.put("PARAMS", new JSONArray()); //No I18N
                                webhookDetails.put("HEADERS", new JSONArray()); //No I18N
                                blockObj.put("WEBHOOK_DETAILS", webhookDetails);
                            } else {
                               blockObj.put("IS_WEBHOOK", false);
                                blockObj.put("WEBHOOK_DETAILS",  new JSONObject());
                            }
                            blockArr.put(blockObj);
                            // Indexed by block id across all categories, which is what getBlock
                            // and IMDBlock rely on.
                            blockList.put((Long)blockRow.get("BLOCK_ID"), blockObj);
                        }
                        // A category whose blocks were all skipped is not registered, so
                        // getBlockCategory and getBlocksForCategory return null for it.
                        if(blockArr.length()>0) {
                            categoryVsBlockList.put(blockCategoryId, blockArr);
                            categoryList.put(blockCategoryId, blockCategoryObj);
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            // A failure is only logged; getInstance still publishes the instance with whatever
            // rows were loaded before the exception.
            LOGGER.log(Level.INFO,"",ex);
        }
    }

    /**
     * Method to initialize the Exclude List for different channels/domains
     */
    private void initializeExcludeList(){
        try{
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSIMExcludeObjectList"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADSIMExcludeObjectList");
                // Domain details are fetched once and reused for every DOMAIN-DC and DOMAIN-USER
                // row.
                JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
                ArrayList<String> objTypeList = new ArrayList<String>();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String objType = (String)row.get("OBJ_TYPE");
                    String objName = (String)row.get("OBJ_NAME");
                    ArrayList<String> list = new ArrayList<String>();
                    // These two names expand into values from every domain, either its DC_LIST
                    // entries or its USER_NAME, instead of being stored literally.
                    if(objName.equals("DOMAIN-DC") || objName.equals("DOMAIN-USER")){
                        for(int i=0;i<domainDetails.length();i++){
                            JSONObject domain = (JSONObject)domainDetails.get(i);
                            if(objName.equals("DOMAIN-DC") && domain.has("DC_LIST")){
                                list.addAll((ArrayList)domain.get("DC_LIST"));
                            }
                            else if(objName.equals("DOMAIN-USER") && domain.has("USER_NAME")){
                                list.add(domain.optString("USER_NAME",null));
                            }
                        }
                    }
                    else{
                        list.add(objName);
                    }

                    // Rows sharing an OBJ_TYPE accumulate: the new list takes the earlier entries
                    // and replaces the map value, so rows (CH, a) then (CH, b) leave [b, a].
                    if(objTypeVsExcludeList.get(objType) != null){
                        ArrayList<String> tempList =  objTypeVsExcludeList.get(objType);
                        list.addAll(tempList);
                    }
                    else{
                        // Each type is recorded only the first time it is seen, so the lowercase
                        // pass below visits each final list exactly once.
                        objTypeList.add(objType);
                    }
                    objTypeVsExcludeList.put(objType, list);
                }

                // Lowercase all exclude entries so that lookups are case-insensitive
                for(int i=0; i<objTypeList.size(); i++){
                    ArrayList<String> tempList =  objTypeVsExcludeList.get(objTypeList.get(i));

                    for(int j=0; j<tempList.size(); j++){
                        tempList.set(j,tempList.get(j).toLowerCase());
                    }
                }
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.INFO,"",ex);
        }
    }

    /**
     * To get the list of Block categories
     * @return  List of Block categories
     */
    public  HashMap<Long, JSONObject> getBlockCategoryList(){
        return categoryList;
    }

    /**
     * To get a particular category
     * @param blockCategoryId   Block Category Id
     * @return  Block Category
     */
    public JSONObject getBlockCategory(Long blockCategoryId){
        // Returns null for an unknown id or for a category dropped because it had no blocks.
        return categoryList.get(blockCategoryId);
    }

    /**
     * To get a particular block
     * @param blockId   Block Id
     * @return  Block
     */
    public JSONObject getBlock(Long blockId){
        // Returns null for an unknown id or a block skipped by the Windows check; IMDBlock calls
        // methods on the result directly.
        return blockList.get(blockId);
    }

    /**
     * To get all the blocks associated with a particular block category
     * @param blockCategoryId   Block Category Id
     * @return  List of Blocks (Array of blocks)
     */
    public JSONArray getBlocksForCategory(Long blockCategoryId){
        return categoryVsBlockList.get(blockCategoryId);
    }

    /**
     * To check whether a particular object type and name are present in the exclude list
     * @param objType   Object type - Channels/Domains
     * @param objName   Object name
     * @return  True if present else false
     */
    public boolean presentInExcludeList(String objType, String objName){
        // A type with no exclude rows is treated as not excluded.
        ArrayList<String> excludeList = objTypeVsExcludeList.get(objType);
        if(excludeList == null){
            return false;
        }
        // The name is lowercased to match the entries lowercased at load time; a null objName
        // throws NullPointerException.
        if(excludeList.contains(objName.toLowerCase())){
            return true;
        }
        return false;
    }
}
