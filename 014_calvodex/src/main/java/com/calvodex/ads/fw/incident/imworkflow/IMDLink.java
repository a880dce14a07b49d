/*
 * Holds one directed link between two blocks of a data template, along with its condition string.
 * It is loaded from client JSON or from an ADSIMDataLink row, written as a new row with its ends
 * remapped, and serialized back under the same keys the JSON init reads. Failures are logged at
 * INFO and leave the later fields null.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IMDLink {
        Long linkId;
        Long sourceId;
        Long destinationId;
        Long templateId;
        String condition;
        protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
        
        /**
         * Keys are read in order and the first missing one stops the rest, so a link without
         * "condition" keeps its ids but gets a null condition.
         */
        public void init(JSONObject linkJson) {
            try {
                linkId = linkJson.getLong("linkId");
                sourceId = linkJson.getLong("sourceId");
                destinationId = linkJson.getLong("destinationId");
                templateId = linkJson.getLong("templateId");
                condition = linkJson.getString("condition");
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
            }
        }
        
        /**
         * A column holding another type fails the cast, and that field and every field after it
         * stay null.
         */
        public void init(Row row){
            try {
                linkId = (Long) row.get("LINK_ID");
                sourceId = (Long) row.get("SRC_BLOCK_ID");
                destinationId = (Long) row.get("DEST_BLOCK_ID");
                templateId = (Long) row.get("TEMPLATE_ID");
                condition = (String) row.get("CONDITION");
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
            }
        }
        
        /**
         * LINK_ID is not set. Each end is looked up in temp, so a link with sourceId 12 takes the
         * value stored under "12"; a missing key makes get throw, and the row comes back without
         * source, destination and condition.
         */
        public Row addRow(Long templateId, JSONObject temp) {
            Row row = new Row("ADSIMDataLink");
            try {
                row.set("TEMPLATE_ID", templateId);
                // temp is keyed by the link's source/destination ids as strings
                row.set("SRC_BLOCK_ID", temp.get(sourceId.toString()));
                row.set("DEST_BLOCK_ID", temp.get(destinationId.toString()));
                row.set("CONDITION", condition);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
            }
            return row;
        }
        
        public JSONObject serializeToJson() {
            JSONObject returnJson = new JSONObject();
            try {
                returnJson.put("linkId", linkId);
                returnJson.put("sourceId", sourceId);
                returnJson.put("destinationId", destinationId);
                returnJson.put("templateId", templateId);
                returnJson.put("condition", condition);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
            }
            return returnJson;
        }
        
        public Long getDestinationBlockId(){
            return destinationId;
        }
        
        public Long getSourceBlockId(){
            return sourceId;
        }
        
        public String getCondition() {
            return condition;
        }
    }
