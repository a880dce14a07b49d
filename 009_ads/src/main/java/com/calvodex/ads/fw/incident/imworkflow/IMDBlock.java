package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.webhook.WebhookTemplate;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * General: This class provides methods for interacting with the Workflow data block. It has methods that can be used to serialize, deserialize and execute the workflow data block.
 */
public class IMDBlock {
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    Long dBlockId;
    Long templateId;
    String dBlockName;
    String dBlockDescription;
    Long blockId;
    String posX;
    String posY;
    JSONObject inputDetails;
    String blockHandler;

    /**
     * Method to initialize the Data Block object from a Data Block JSON
     * @param dBlockJson    Data Block JSON
     */
    public void init(JSONObject dBlockJson) {
        // getLong and getJSONObject throw when a key is missing; the exception is only logged,
        // leaving later fields null.
        try {
            this.dBlockId = dBlockJson.getLong("dBlockId");
            this.templateId = dBlockJson.getLong("templateId");
            this.dBlockName = dBlockJson.optString("dBlockName", null);
            this.dBlockDescription = dBlockJson.optString("dBlockDescription", null);
            this.blockId = dBlockJson.getLong("blockId");
            this.posX = dBlockJson.optString("posX", null);
            this.posY = dBlockJson.optString("posY", null);
            this.inputDetails = dBlockJson.getJSONObject("inputDetails");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Method to initialize the Data Block object from the Data Object that is fetched from the database
     * @param row   Workflow DataBlock Row
     * @param isCopy    Boolean to check if WF is being copied
     * @param rb    Resource Bundle
     */
    public void init(Row row, Boolean isCopy,ADSResourceBundle rb) {
        init(row, isCopy, rb, true);
    }

    /**
     * Method to initialize the Data Block object from the Data Object that is fetched from the database
     * @param row   Workflow DataBlock Row
     * @param isCopy    Boolean to check if WF is being copied
     * @param rb    Resource Bundle
     * @param is_default    Boolean to check if the WF being created is a default WF
     */
    public void init(Row row, Boolean isCopy, ADSResourceBundle rb, boolean is_default) {
        try {
            this.dBlockId = (Long) row.get("DATA_BLOCK_ID");
            this.templateId = (Long) row.get("TEMPLATE_ID");
            // For default templates, DATA_BLOCK_NAME is looked up in the resource bundle rather
            // than used as stored.
            if (is_default) { // Default templates store an i18n key as the block name
                this.dBlockName = rb.getString((String) row.get("DATA_BLOCK_NAME"));
            } else {
                this.dBlockName = (String) row.get("DATA_BLOCK_NAME");
            }
            this.dBlockDescription = (String) row.get("DESCRIPTION");
            this.blockId = (Long) row.get("BLOCK_ID");
            this.posX = (String) row.get("POS_X");
            this.posY = (String) row.get("POS_Y");
            // Inputs are loaded by the data block id, so DATA_BLOCK_ID must be read first.
            this.inputDetails = IMUtil.getDataBlockInputJson(this.dBlockId, isCopy, rb);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Method to construct a Row/DataObject from this Object that can be included in the DataObject and later inserted into the database.
     * @param templateId    Template Id
     * @return  Returns the Row
     */
    public Row addRow(Long templateId) {
        Row row = new Row("ADSIMDataBlock");
        try {
            row.set("TEMPLATE_ID", templateId);
            row.set("DATA_BLOCK_NAME", this.dBlockName);
            row.set("DESCRIPTION", this.dBlockDescription);
            row.set("BLOCK_ID", this.blockId);
            row.set("POS_X", this.posX);
            row.set("POS_Y", this.posY);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return row;
    }

    /**
     * Method to update a row in the DataObject that can later be updated in the database
     * @param row The Row that has to be updated in the Database
     */
    public void updateRow(Row row) {
        try {
            row.set("DATA_BLOCK_NAME", this.dBlockName);
            row.set("DESCRIPTION", this.dBlockDescription);
            row.set("POS_X", this.posX);
            row.set("POS_Y", this.posY);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Method to serialize the Data Block into JSON
     * @param rb    Resource Bundle
     * @return  Data Block in JSON
     */
    public JSONObject serializeToJson(ADSResourceBundle rb) {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("dBlockId", this.dBlockId);
            returnJson.put("templateId", this.templateId);
            returnJson.put("dBlockName", this.dBlockName);
            returnJson.put("dBlockDescription", this.dBlockDescription);
            returnJson.put("blockId", this.blockId);
            returnJson.put("posX", this.posX);
            returnJson.put("posY", this.posY);
            // Needs the block to be in the cache; a missing block id throws, and only the fields
            // put before that point are returned.
            JSONObject dBlock = IMCacheManager.getInstance().getBlock(blockId);
            boolean isWebhook = dBlock.getBoolean("IS_WEBHOOK");
            returnJson.put("IS_WEBHOOK", isWebhook);
            returnJson.put("imgClass", dBlock.optString("IMG_CLASS", null));
            returnJson.put("IS_DECISION", dBlock.getBoolean("IS_DECISION"));
            returnJson.put("inputDetails", IMUtil.getBlockTypeInputs((Long) dBlock.getLong("TYPE"), false, inputDetails));

            if (isWebhook) {
                // Webhook blocks must carry a webhookId in their inputs; its details are loaded
                // fresh instead of coming from the cache.
                Long webhookId = Long.parseLong(inputDetails.get("webhookId").toString());
                WebhookTemplate webhookTemplate = new WebhookTemplate(webhookId);
                returnJson.put("WEBHOOK_DETAILS", webhookTemplate.serializeToJson());
            } else {
                returnJson.put("WEBHOOK_DETAILS", new JSONObject()); //No I18N
            }
            // The block's NAME is an i18n key, so it is passed through the resource bundle to get
            // the displayed action name.
            returnJson.put("action", rb.getString(dBlock.optString("NAME", null)));
            returnJson.put("blockTypeId", dBlock.getLong("TYPE"));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return returnJson;
    }

    /**
     * Method to execute the Data Block
     * @param executionId   Execution Id
     * @param inputDetails  Block Input Details
     * @param createdBy Created By
     * @return Block execution Status
     */
    public Properties executeBlock(Long executionId, HashMap inputDetails, Long createdBy) {
        Properties status = new Properties();
        try {
            JSONObject imBlockObject = IMCacheManager.getInstance().getBlock(blockId);
            String blockHandler = (String) imBlockObject.get("BLOCK_HANDLER_CLASS");
            Class blockHandlerClass = Class.forName(blockHandler);
            IMBlockAction imBlockAction = (IMBlockAction) blockHandlerClass.newInstance();
            status = imBlockAction.executeBlock(this.dBlockName, executionId, inputDetails, createdBy);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return status;
    }

    /**
     * To get the Data Block Id
     * @return Data Block Id
     */
    public Long getDBlockId() {
        return this.dBlockId;
    }

    /**
     * To get the Block Id
     * @return Block Id
     */
    public Long getBlockId() {
        return this.blockId;
    }

    /**
     * To get the Block Type Id for this Data Block
     * @return  Block Type Id
     * @throws Exception
     */
    public Long getBlockTypeId() throws Exception {
        // Throws a NullPointerException if the block id is not in the cache.
        return ((Long) IMCacheManager.getInstance().getBlock(blockId).getLong("TYPE"));
    }

    /**
     * To get the Data Block Name
     * @return  Data Block Name
     */
    public String getDBlockName(){
        return this.dBlockName;
    }

    /**
     * To get the input details for this Data Block
     * @return  Input Details for this data block
     */
    public JSONObject getInputDetails() {
        return this.inputDetails;
    }
}
