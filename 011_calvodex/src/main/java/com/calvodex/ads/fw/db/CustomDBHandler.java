/*
 * Applies row-level database edits described in CustomDBUpdate.xml, found in the directory named
 * by the CUSTOM_DB_UPDATE_FILE_PATH product parameter. Each CustomDBUpdateRow element's attributes
 * become one update of a target column, made by updateValuesInDB. Rows marked cold-start-only are
 * skipped on other starts. The product parameter cache can be cleared once after all rows are
 * applied, but only on a cold start.
 */
package com.calvodex.ads.fw.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class CustomDBHandler {
private static Logger out = Logger.getLogger("ADSLogger");

    public static void updateCustomDBChanges(boolean isColdStart) throws Exception{
        String filePath = CommonUtil.getProductParamValue("CUSTOM_DB_UPDATE_FILE_PATH","conf");
        String fileName = "CustomDBUpdate.xml";



        XMLHandler xmlHandler = new XMLHandler(filePath,fileName);
        NodeList nodeLists = xmlHandler.getRootElement().getElementsByTagName("CustomDBUpdateRow");
        // Declared outside the loop and not reset per row, so the last row that carries
        // RESET_PRODUCT_PARAM_CACHE decides the outcome. A later "false" overrides an earlier
        // "true".
        boolean resetProductParams=false;
        for(int i=0;i< nodeLists.getLength();i++){
            String tableName = null;
            String criteriaColumn = null;
            String criteriaValue = null;
            String targetColumn = null;
            String targetOldValue = null;
            String targetNewValue = null;
            // Starts false for each row, so a row without ONLY_ON_COLD_START runs on every start.
            boolean onlyOnColdStart = false;

            Node node = nodeLists.item(i);
            NamedNodeMap nodename = ((Element) node).getAttributes();
            // Attributes are matched by exact name, and unrecognised attributes are ignored. Any
            // attribute left out stays null.
            for(int j = 0;j < nodename.getLength();j++){
               Attr attr = (Attr)nodename.item(j);
               if(attr.getNodeName().equals("TABLE_NAME")){
                  tableName = attr.getNodeValue();
               }
               else  if(attr.getNodeName().equals("CRITERIA_COLUMN")){
                   criteriaColumn = attr.getNodeValue();
               }
               else  if(attr.getNodeName().equals("CRITERIA_VALUE")){
                   criteriaValue = attr.getNodeValue();
               }
               else  if(attr.getNodeName().equals("TARGET_COLUMN")){
                   targetColumn = attr.getNodeValue();
               }
               else  if(attr.getNodeName().equals("TARGET_NEW_VALUE")){
                   targetNewValue = attr.getNodeValue();
               }
               else  if(attr.getNodeName().equals("TARGET_OLD_VALUE")){
                   targetOldValue = attr.getNodeValue();
               }
               else if(attr.getNodeName().equals("ONLY_ON_COLD_START")){
                   // Boolean.valueOf returns true only for "true" in any letter case; every other
                   // value, such as "yes" or "1", gives false.
                   onlyOnColdStart =  Boolean.valueOf(attr.getNodeValue());
               }
               else if(attr.getNodeName().equals("RESET_PRODUCT_PARAM_CACHE")){
                   resetProductParams =  Boolean.valueOf(attr.getNodeValue());
               }
            }
            // This amounts to running the row unless it is cold-start-only and this is not a cold
            // start.
            if((!onlyOnColdStart || (onlyOnColdStart && isColdStart))){
                updateValuesInDB(tableName,criteriaColumn,criteriaValue,targetColumn,targetNewValue,targetOldValue);
            }
        }
        if(isColdStart && resetProductParams){
            CommonUtil.clearProductParams();
        }
    }

    public static void updateValuesInDB(String tableName,String criteriaColumn,String criteriaValue,String targetColumn,String targetNewValue,String targetOldValue) throws Exception{
        // If getUVHValues returns a Long for the criteria value, its decimal string replaces the
        // value. Otherwise the text from the XML is used as given.
        Long uvhValue = DBUtil.getUVHValues(criteriaValue,null);
        criteriaValue = uvhValue != null ? String.valueOf(uvhValue): criteriaValue;

        Criteria cr = new Criteria(Column.getColumn(tableName,criteriaColumn),criteriaValue,QueryConstants.EQUAL,false);
        // With an old value, the update also requires the target column to still hold it, so rows
        // already changed or holding other values are left alone.
        if(targetOldValue != null){
            cr = cr.and(new Criteria(Column.getColumn(tableName,targetColumn),targetOldValue,QueryConstants.EQUAL,false));
        }
        // A failed update is only logged, not thrown, so later rows in the file are still applied.
        if(!com.calvodex.ads.fw.common.db.DBUtil.updateColumn(tableName,cr,targetColumn,targetNewValue)){
            out.log(Level.SEVERE,"Custom DB changes failed for: " + tableName +"|"+criteriaColumn+"|"+criteriaValue+"|"+targetColumn+"|"+targetNewValue);
        }
    }
}
