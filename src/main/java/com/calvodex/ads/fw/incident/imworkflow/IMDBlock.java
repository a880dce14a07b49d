/*
 * Holds one block placed in a workflow template and moves it between three forms: client JSON, an
 * ADSIMDataBlock row, and display JSON. The block's type metadata is not stored here.
 * serializeToJson, executeBlock and getBlockTypeId fetch it from IMCacheManager by blockId each
 * time. Running a block creates the handler class named in that metadata and passes it this
 * block's name. An atomic counter tracks how many times the block has run.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.webhook.WebhookTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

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

    AtomicInteger executionTimes = new AtomicInteger(0);

    /**
     * Requires dBlockId, templateId, blockId and inputDetails. If one is missing, assignment stops
     * there and the error is only logged, so fields before it hold new values and later ones are
     * unchanged. Absent optional text keys become null.
     */
    public void init(JSONObject dBlockJson) {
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

    public void init(Row row, Boolean isCopy, ADSResourceBundle rb) {
        // Defaults is_default to true, so the stored name is looked up in the bundle.
        init(row, isCopy, rb, Boolean.TRUE);
    }

    /**
     * When is_default is true, the stored name is a resource bundle key and is translated. The
     * description is always taken as stored. Input details are rebuilt by IMUtil from dBlockId and
     * isCopy rather than read from the row.
     */
    public void init(Row row, Boolean isCopy, ADSResourceBundle rb, boolean is_default) {
        try {
            this.dBlockId = (Long) row.get("DATA_BLOCK_ID");
            this.templateId = (Long) row.get("TEMPLATE_ID");
            if (is_default) {
                this.dBlockName = rb.getString((String) row.get("DATA_BLOCK_NAME"));
            } else {
                this.dBlockName = (String) row.get("DATA_BLOCK_NAME");
            }
            this.dBlockDescription = (String) row.get("DESCRIPTION");
            this.blockId = (Long) row.get("BLOCK_ID");
            this.posX = (String) row.get("POS_X");
            this.posY = (String) row.get("POS_Y");
            this.inputDetails = IMUtil.getDataBlockInputJson(this.dBlockId, isCopy, rb);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * DATA_BLOCK_ID is left unset. The template id comes from the argument, not this.templateId,
     * so the caller picks the owning template.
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
     * Only name, description and position change; the row's template and block ids stay as they
     * were.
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
     * Merges this instance's fields with the cached block metadata. Input and output details are
     * built by IMUtil from the block TYPE, with this.inputDetails supplying current values. If a
     * lookup fails, the keys already added are returned and the rest are missing.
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

            JSONObject dBlock = IMCacheManager.getInstance().getBlock(this.blockId);
            boolean isWebhook = dBlock.getBoolean("IS_WEBHOOK");

            returnJson.put("IS_WEBHOOK", isWebhook);
            returnJson.put("imgClass", dBlock.optString("IMG_CLASS", null));
            returnJson.put("IS_DECISION", dBlock.getBoolean("IS_DECISION"));
            returnJson.put("IS_DRAWER_MODAL", dBlock.getBoolean("IS_DRAWER_MODAL"));
            returnJson.put("HAS_CUSTOM_OUTPUT", dBlock.getBoolean("HAS_CUSTOM_OUTPUT"));
            returnJson.put("inputDetails", IMUtil.getBlockTypeInputs(dBlock.getLong("TYPE"), false, this.inputDetails));
            returnJson.put("outputDetails", IMUtil.getBlockTypeOutputs(dBlock.getLong("TYPE")));

            // Webhook blocks need webhookId in inputDetails. It goes through toString, so a number
            // or a numeric string both parse.
            if (isWebhook) {
                Long webhookId = Long.parseLong(inputDetails.get("webhookId").toString());
                WebhookTemplate webhookTemplate = new WebhookTemplate(webhookId);
                returnJson.put("WEBHOOK_DETAILS", webhookTemplate.serializeToJson());
            } else {
                returnJson.put("WEBHOOK_DETAILS", new JSONObject());
            }

            // The cached NAME is a bundle key, so the action label follows the bundle passed in.
            returnJson.put("action", rb.getString(dBlock.optString("NAME", null)));
            returnJson.put("blockTypeId", dBlock.getLong("TYPE"));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return returnJson;
    }

    /**
     * Every call builds a new handler by reflection from BLOCK_HANDLER_CLASS. That class needs a
     * no-argument constructor and must implement IMBlockAction. The handler gets the inputDetails
     * argument, not the stored JSON. Any failure, including a missing class, yields an empty
     * Properties.
     */
    public Properties executeBlock(Long executionId, HashMap inputDetails, Long createdBy) {
        Properties status = new Properties();
        try {
            JSONObject imBlockObject = IMCacheManager.getInstance().getBlock(this.blockId);
            String blockHandler = (String) imBlockObject.get("BLOCK_HANDLER_CLASS");
            Class blockHandlerClass = Class.forName(blockHandler);
            IMBlockAction imBlockAction = (IMBlockAction) blockHandlerClass.newInstance();
            status = imBlockAction.executeBlock(dBlockName, executionId, inputDetails, createdBy);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }

        return status;
    }

    public Long getDBlockId() {
        return this.dBlockId;
    }

    public Long getBlockId() {
        return this.blockId;
    }

    /**
     * Reads the cache on every call and lets lookup errors propagate.
     */
    public Long getBlockTypeId() throws Exception {
        return IMCacheManager.getInstance().getBlock(this.blockId).getLong("TYPE");
    }

    public String getDBlockName() {
        return this.dBlockName;
    }

    public JSONObject getInputDetails() {
        return this.inputDetails;
    }

    public ArrayList<IMDBlock> updateInputDetails(ArrayList<IMDBlock> imdBlocks, int index, Long newValue) {
        IMDBlock imDBlock = imdBlocks.get(index);
        JSONObject inputDetails = imDBlock.getInputDetails();
        Iterator<String> keys = inputDetails.keys();
        JSONObject newinputdetails = new JSONObject();
        while (keys.hasNext()) {
            String key = keys.next();
            this.inputDetails = newinputdetails.put(key, String.valueOf(newValue));
        }
        return imdBlocks;
    }

    /**
     * Returns the count after adding one, so the first run returns 1.
     */
    public int incrementTimes() {
        return executionTimes.incrementAndGet();
    }

    public int getExecutionTimes() {
        return executionTimes.get();
    }

    /**
     * Replaces the counter object itself, so this block and the caller then share one count.
     */
    public AtomicInteger setExecutionTimes(AtomicInteger resumedExecutionTimes) {
        executionTimes = resumedExecutionTimes;
        return executionTimes;
    }
}
