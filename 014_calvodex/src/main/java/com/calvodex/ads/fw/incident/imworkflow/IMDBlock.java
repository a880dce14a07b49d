/*
 * Represents one block placed in a workflow data template: its own id, its template, the catalogue
 * block it instantiates, its canvas position and its input settings. It is filled from client JSON
 * or from an ADSIMDataBlock row, written back as a new or updated row, and serialized with extra
 * fields from the IMCacheManager entry for blockId. executeBlock reads a handler class name from
 * that same entry, instantiates the class by reflection and delegates the run to it. The init,
 * row, serialize and execute methods log failures at INFO instead of throwing, which leaves
 * objects, rows or JSON partly filled.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IMDBlock {
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    Long dBlockId;
    Long templateId;
    String dBlockName;
    String dBlockDescription;
    /**
     * Key into the IMCacheManager block catalogue, distinct from dBlockId, which identifies this
     * placed instance.
     */
    Long blockId;
    String posX;
    String posY;
    JSONObject inputDetails;
    String blockHandler;
    
    /**
     * Fields are read in order, and the first missing or mistyped key stops the rest: with no
     * "posX", for example, posX, posY and inputDetails stay null while the earlier fields keep
     * their values.
     */
    public void init(JSONObject dBlockJson) {
        try {
            dBlockId = dBlockJson.getLong("dBlockId");
            templateId = dBlockJson.getLong("templateId");
            dBlockName = dBlockJson.getString("dBlockName");
            dBlockDescription = dBlockJson.getString("dBlockDescription");
            blockId = dBlockJson.getLong("blockId");
            posX = dBlockJson.getString("posX");
            posY = dBlockJson.getString("posY");
            inputDetails = dBlockJson.getJSONObject("inputDetails");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred in block init :: "+ex.getMessage());
        }
    }
    
    public void init(Row row, Boolean isCopy, ADSResourceBundle rb) {
        try {
            dBlockId = (Long) row.get("DATA_BLOCK_ID");
            templateId = (Long) row.get("TEMPLATE_ID");
            // The stored name is passed as a key to the bundle, while the description below is
            // used as stored.
            dBlockName = rb.getString((String) row.get("DATA_BLOCK_NAME"));
            dBlockDescription = (String) row.get("DESCRIPTION");
            blockId = (Long) row.get("BLOCK_ID");
            posX = (String) row.get("POS_X");
            posY = (String) row.get("POS_Y");
            // Needs the dBlockId read above, so this step must stay after it.
            inputDetails = IMUtil.getDataBlockInputJson(dBlockId, isCopy, rb);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred Block init :: "+ex.getMessage());
        }
    }
    
    /**
     * Builds a new row under the template id passed in, not the templateId field; DATA_BLOCK_ID
     * and inputDetails are not written here.
     */
    public Row addRow(Long templateId) {
        Row row = new Row("ADSIMDataBlock");
        try {
            row.set("TEMPLATE_ID", templateId);
            row.set("DATA_BLOCK_NAME", dBlockName);
            row.set("DESCRIPTION", dBlockDescription);
            row.set("BLOCK_ID", blockId);
            row.set("POS_X", posX);
            row.set("POS_Y", posY);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred adding block :: "+ex.getMessage());
        }

        return row;
    }

    /**
     * Only name, description and position change; the template, catalogue block and ids in the row
     * keep their values.
     */
    public void updateRow(Row row) {
        try {
            row.set("DATA_BLOCK_NAME", dBlockName);
            row.set("DESCRIPTION", dBlockDescription);
            row.set("POS_X", posX);
            row.set("POS_Y", posY);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred adding block :: "+ex.getMessage());
        }
    }

    public JSONObject serializeToJson(ADSResourceBundle rb) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("dBlockId", dBlockId);
            returnJson.put("templateId", templateId);
            returnJson.put("dBlockName", dBlockName);
            returnJson.put("dBlockDescription", dBlockDescription);
            returnJson.put("blockId", blockId);
            returnJson.put("posX", posX);
            returnJson.put("posY", posY);
            // If blockId is not cached this is null and the next line throws, so the result
            // carries only the seven fields above.
            JSONObject dBlock = IMCacheManager.getInstance().getBlock(blockId);
            returnJson.put("imgClass", dBlock.getString("IMG_CLASS"));
            returnJson.put("IS_DECISION", dBlock.getBoolean("IS_DECISION"));
            // Inputs are rebuilt from the catalogue block's TYPE together with the stored
            // inputDetails, not copied as they are.
            returnJson.put("inputDetails", IMUtil.getBlockTypeInputs((Long) dBlock.getLong("TYPE"), false, inputDetails));
            returnJson.put("action", rb.getString(dBlock.getString("NAME")));
            returnJson.put("blockTypeId", dBlock.getLong("TYPE"));

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred serializing block data :: "+ex.getMessage());
        }
        return returnJson;
    }
    
    public Properties executeBlock(Long executionId, HashMap inputDetails, Long createdBy) {
        Properties status = new Properties();
        try {
            JSONObject imBlockObject = IMCacheManager.getInstance().getBlock(blockId);
            // The handler must be a class with a no-argument constructor that implements
            // IMBlockAction; a missing class or a failed cast returns the empty Properties.
            String blockHandler = (String) imBlockObject.get("BLOCK_HANDLER_CLASS");
            Class blockHandlerClass = Class.forName(blockHandler);
            IMBlockAction imBlockAction = (IMBlockAction) blockHandlerClass.newInstance();
            // The inputDetails passed here is the caller's map, not the stored JSON field.
            status = imBlockAction.executeBlock(dBlockName, executionId, inputDetails, createdBy);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred in execute block :: "+ex.getMessage());
        }
        return status;
    }
    
    public Long getDBlockId() {
        return dBlockId;
    }
    
    public Long getBlockId() {
        return blockId;
    }
    
    /**
     * Unlike the other methods this lets failures escape, so an uncached blockId ends in a
     * NullPointerException.
     */
    public Long getBlockTypeId() throws Exception{
        return IMCacheManager.getInstance().getBlock(blockId).getLong("TYPE");
    }

    public String getDBlockName() {
        return dBlockName;
    }

    public JSONObject getInputDetails() {
        return inputDetails;
    }
}
