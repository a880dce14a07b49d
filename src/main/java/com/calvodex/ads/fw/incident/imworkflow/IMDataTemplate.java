/*
 * Holds a workflow template with its lists of placed blocks and links. It is loaded either from a
 * JSON object or from the ADSIMDataTemplate, ADSIMDataBlock and ADSIMDataLink tables, and turned
 * back into a row or JSON. Loading by id reads the template row first, because its creator picks
 * the resource bundle. Its IS_DEFAULT flag decides whether the template's and each block's names
 * are translated. IMDBlock and IMDLink build the list entries from their own rows or JSON. Errors
 * are logged at INFO instead of thrown, leaving any fields set before the failure.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMDataTemplate {

    private long templateId;
    private String templateName;
    private String templateDescription;
    private long createdBy;
    private Long createdOn;
    private Long lastModified;
    private int status;
    /**
     * Both lists stay null until a loading constructor or init creates them. After the no-argument
     * constructor, serializeToJson fails at the block loop and returns only the scalar fields.
     */
    private ArrayList<IMDBlock> imDataBlockList = null;
    private ArrayList<IMDLink> imDataLinkList = null;
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Used for create new template
     */
    public IMDataTemplate() {
    }

    /**
     * Used to fetch the template details
     *
     * @param templateId
     */
    public IMDataTemplate(Long templateId) {
        init(templateId);
    }

    /**
     * Reads the top-level keys that serializeToJson writes. TEMPLATE_ID, CREATED_BY, CREATED_ON,
     * LAST_MODIFIED, STATUS and both arrays are required, and a missing one ends loading at that
     * point. Only JSONException is caught here.
     */
    public IMDataTemplate(JSONObject templateJSON) {
        try {
            this.templateId = templateJSON.getLong("TEMPLATE_ID");
            this.templateName = templateJSON.optString("TEMPLATE_NAME", null);
            this.templateDescription = templateJSON.optString("TEMPLATE_DESCRIPTION", null);
            this.createdBy = templateJSON.getLong("CREATED_BY");
            this.createdOn = templateJSON.getLong("CREATED_ON");
            this.lastModified = templateJSON.getLong("LAST_MODIFIED");
            this.status = templateJSON.getInt("STATUS");

            this.imDataBlockList = new ArrayList<>();
            this.imDataLinkList = new ArrayList<>();

            JSONArray imDBlockArray = templateJSON.getJSONArray("imDBlockArray");
            for (int i = 0; i < imDBlockArray.length(); i++) {
                JSONObject imDBlockJsonObj = imDBlockArray.getJSONObject(i);
                // Overwrites any templateId the block JSON carried, so every block belongs to this
                // template.
                imDBlockJsonObj.put("templateId", this.templateId);
                IMDBlock imDBlock = new IMDBlock();
                imDBlock.init(imDBlockJsonObj);
                imDataBlockList.add(imDBlock);
            }

            JSONArray imDLinkArray = templateJSON.getJSONArray("imDLinkArray");
            for (int i = 0; i < imDLinkArray.length(); i++) {
                JSONObject imDLinkJsonObj = imDLinkArray.getJSONObject(i);
                // Links get the same treatment, so they always point at this template.
                imDLinkJsonObj.put("templateId", this.templateId);
                IMDLink imDLink = new IMDLink();
                imDLink.init(imDLinkJsonObj);
                imDataLinkList.add(imDLink);
            }

        } catch (JSONException ex) {
            LOGGER.log(Level.INFO, "", ex);
        }

    }

    /**
     * Loads without copy mode; isCopy only affects how each block's input details are rebuilt.
     */
    public void init(Long templateId) {
        init(templateId, false);
    }

    public void init(Long templateId, Boolean isCopy) {

        try {
            // If this lookup or the row reads fail, the exception skips everything below,
            // including creating the two lists.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMDataTemplate",
                    new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
            Row row = dataObj.getRow("ADSIMDataTemplate");

            this.templateId = (Long) row.get("TEMPLATE_ID");
            this.createdBy = (Long) row.get("CREATED_BY");
            // The bundle follows the template's creator, so default templates show in that user's
            // language. The same bundle and IS_DEFAULT flag go to every block.
            ADSResourceBundle rb = I18N.getInstance().getBundle(this.createdBy);
            boolean is_default = (Boolean) row.get("IS_DEFAULT");
            if (is_default) {
                this.templateName = rb.getString((String) row.get("TEMPLATE_NAME"));
                this.templateDescription = rb.getString((String) row.get("TEMPLATE_DESCRIPTION"));
            } else {
                this.templateName = (String) row.get("TEMPLATE_NAME");
                this.templateDescription = (String) row.get("TEMPLATE_DESCRIPTION");
            }
            this.createdOn = (Long) row.get("CREATED_ON");
            this.lastModified = (Long) row.get("LAST_MODIFIED");
            // STATUS goes through toString, so any numeric column type parses to int.
            this.status = Integer.parseInt(row.get("STATUS").toString());

            dataObj = CommonUtil.getPersistence().get("ADSIMDataBlock",
                    new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, 0));

            imDataBlockList = new ArrayList<>();
            imDataLinkList = new ArrayList<>();

            // A template with no blocks or links still gets empty, non-null lists.
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMDataBlock");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    if (row != null) {
                        IMDBlock imDBlock = new IMDBlock();
                        imDBlock.init(row, isCopy, rb, is_default);
                        imDataBlockList.add(imDBlock);
                    }
                }
            }

            dataObj = CommonUtil.getPersistence().get("ADSIMDataLink",
                    new Criteria(Column.getColumn("ADSIMDataLink", "TEMPLATE_ID"), templateId, 0));

            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMDataLink");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    if (row != null) {
                        IMDLink imDLink = new IMDLink();
                        imDLink.init(row);
                        imDataLinkList.add(imDLink);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }

    }

    /**
     * Builds an insert row without TEMPLATE_ID. The description is whatever loading set, or null
     * for a template built with the no-argument constructor.
     */
    public Row addRow() {
        Row row = new Row("ADSIMDataTemplate");
        try {
            row.set("TEMPLATE_NAME", this.templateName);
            row.set("TEMPLATE_DESCRIPTION", this.templateDescription);
            row.set("CREATED_BY", this.createdBy);
            row.set("CREATED_ON", this.createdOn);
            row.set("LAST_MODIFIED", this.lastModified);
            row.set("STATUS", this.status);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return row;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public Long getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getTemplateId() {
        return this.templateId;
    }

    public String getTemplateName() {
        return this.templateName;
    }

    public String getTemplateDescription() {
        return this.templateDescription;
    }

    public ArrayList<IMDBlock> getDBlockList() {
        return this.imDataBlockList;
    }

    public ArrayList<IMDLink> getDLinkList() {
        return this.imDataLinkList;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Overwrites all stored columns of the ADSIMDataTemplate row held in the given DataObject and
     * marks it updated there. Nothing here writes the DataObject to the database.
     */
    public void updateTemplate(DataObject templateDO) {
        try {
            Row row = templateDO.getRow("ADSIMDataTemplate");
            row.set("TEMPLATE_NAME", this.templateName);
            row.set("TEMPLATE_DESCRIPTION", this.templateDescription);
            row.set("CREATED_BY", this.createdBy);
            row.set("CREATED_ON", this.createdOn);
            row.set("LAST_MODIFIED", this.lastModified);
            row.set("STATUS", this.status);
            templateDO.updateRow(row);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }

    }

    /**
     * Shares one bundle, chosen by the creator, across all blocks for their action labels. Block
     * entries carry extra display fields beyond what IMDBlock's JSON init reads.
     */
    public JSONObject serializeToJson() {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("TEMPLATE_ID", this.templateId);
            returnJson.put("TEMPLATE_NAME", this.templateName);
            returnJson.put("TEMPLATE_DESCRIPTION", this.templateDescription);
            returnJson.put("CREATED_BY", this.createdBy);
            returnJson.put("CREATED_ON", this.createdOn);
            returnJson.put("LAST_MODIFIED", this.lastModified);
            returnJson.put("STATUS", this.status);

            JSONArray jsonArray = new JSONArray();
            ADSResourceBundle rb = I18N.getInstance().getBundle(this.createdBy);
            for (int i = 0; i < imDataBlockList.size(); i++) {
                IMDBlock imDBlock = imDataBlockList.get(i);
                jsonArray.put(imDBlock.serializeToJson(rb));
            }
            returnJson.put("imDBlockArray", jsonArray);

            jsonArray = new JSONArray();
            for (int i = 0; i < imDataLinkList.size(); i++) {
                IMDLink imDLink = imDataLinkList.get(i);
                jsonArray.put(imDLink.serializeToJson());
            }

            returnJson.put("imDLinkArray", jsonArray);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return returnJson;
    }

}
