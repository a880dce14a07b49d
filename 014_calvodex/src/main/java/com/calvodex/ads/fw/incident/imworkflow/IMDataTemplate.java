/*
 * Represents a workflow data template: its header fields plus the lists of its IMDBlock and
 * IMDLink objects. It is built either from client JSON through the constructor or from the
 * ADSIMDataTemplate, ADSIMDataBlock and ADSIMDataLink tables through init, where the creator's
 * resource bundle localizes stored names. addRow and updateTemplate write only the header columns,
 * since blocks and links have their own addRow. serializeToJson produces JSON under the keys the
 * constructor reads, with each block enriched from the catalogue.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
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
     * Both lists stay null after the no-argument constructor until init runs, and also when the
     * JSON constructor fails on a header key, because the lists are created only after every
     * header field is read; the getters then return null.
     */
    private ArrayList<IMDBlock> imDataBlockList = null;
    private ArrayList<IMDLink> imDataLinkList = null;
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    public IMDataTemplate() {}
    
    /**
     * Only JSONException is caught, so any other runtime exception, such as one from a null
     * argument, propagates to the caller.
     */
    public IMDataTemplate(JSONObject templateJSON) {
        try {
            templateId = templateJSON.getLong("TEMPLATE_ID");
            templateName = templateJSON.getString("TEMPLATE_NAME");
            templateDescription = templateJSON.getString("TEMPLATE_DESCRIPTION");
            createdBy = templateJSON.getLong("CREATED_BY");
            createdOn = templateJSON.getLong("CREATED_ON");
            lastModified = templateJSON.getLong("LAST_MODIFIED");
            status = templateJSON.getInt("STATUS");
            imDataBlockList = new ArrayList<>();
            imDataLinkList = new ArrayList<>();
            
            JSONArray imDBlockArray = templateJSON.getJSONArray("imDBlockArray");
            for (int i = 0; i < imDBlockArray.length(); i++) {
                JSONObject imDBlockJsonObj = imDBlockArray.getJSONObject(i);
                // Each element gets this template's id written into the caller's JSON object
                // before init, overriding any templateId it carried.
                imDBlockJsonObj.put("templateId", templateId);
                IMDBlock imDBlock = new IMDBlock();
                imDBlock.init(imDBlockJsonObj);
                imDataBlockList.add(imDBlock);
            }

            JSONArray imDLinkArray = templateJSON.getJSONArray("imDLinkArray");
            for (int i = 0; i < imDLinkArray.length(); i++) {
                JSONObject imDLinkJsonObj = imDLinkArray.getJSONObject(i);
                imDLinkJsonObj.put("templateId", templateId);
                IMDLink imDLink = new IMDLink();
                imDLink.init(imDLinkJsonObj);
                imDataLinkList.add(imDLink);
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.INFO, "Exception Occurred init data template :: "+ex.getMessage());
        }
    }

    public void init(Long templateId) {
        init(templateId, false);
    }

    /**
     * Reads the template row, then its blocks, then its links, each by TEMPLATE_ID; with no
     * matching template row, getRow yields null, the next line throws, and the lists keep their
     * previous contents.
     */
    public void init(Long templateId, Boolean isCopy) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId,0));
            Row row = dataObj.getRow("ADSIMDataTemplate");
            this.templateId = (Long) row.get("TEMPLATE_ID");
            createdBy = (Long)row.get("CREATED_BY");
            // The creator's bundle localizes the template name and description here and each block
            // name below.
            ADSResourceBundle rb = I18N.getInstance().getBundle(createdBy);
            templateName = rb.getString((String) row.get("TEMPLATE_NAME"));
            templateDescription = rb.getString((String) row.get("TEMPLATE_DESCRIPTION"));
            createdOn = (Long) row.get("CREATED_ON");
            lastModified = (Long) row.get("LAST_MODIFIED");
            // Parsed from its text form, so any column value whose text is a plain integer works.
            status = Integer.parseInt(row.get("STATUS").toString());
            
            dataObj = CommonUtil.getPersistence().get("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId,0));
            // Both lists are replaced together after the block query returns, so a failure in that
            // query leaves the old lists in place.
            imDataBlockList = new ArrayList<>();
            imDataLinkList = new ArrayList<>();
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMDataBlock");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    if (row != null) {
                        IMDBlock imDBlock = new IMDBlock();
                        // isCopy is passed through to each block's input lookup.
                        imDBlock.init(row, isCopy, rb);
                        imDataBlockList.add(imDBlock);
                    }
                }
            }
            dataObj = CommonUtil.getPersistence().get("ADSIMDataLink", new Criteria(Column.getColumn("ADSIMDataLink", "TEMPLATE_ID"), templateId,0));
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
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "Exception Occurred :: "+ex.getMessage());
        }
    }
    
    /**
     * Builds a new header row; TEMPLATE_ID is not set, and no block or link rows are produced.
     */
    public Row addRow() {
        Row row = new Row("ADSIMDataTemplate");
        try {
            row.set("TEMPLATE_NAME", templateName);
            row.set("TEMPLATE_DESCRIPTION", templateDescription);
            row.set("CREATED_BY", createdBy);
            row.set("CREATED_ON", createdOn);
            row.set("LAST_MODIFIED", lastModified);
            row.set("STATUS", status);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred add row template :: "+ex.getMessage());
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
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public ArrayList<IMDBlock> getDBlockList() {
        return imDataBlockList;
    }

    public ArrayList<IMDLink> getDLinkList() {
        return imDataLinkList;
    }

    /**
     * Overwrites every header column on the first ADSIMDataTemplate row of the given object and
     * registers the update; block and link rows in it are left untouched.
     */
    public void updateTemplate(DataObject templateDO) {
        try {
            Row row = templateDO.getRow("ADSIMDataTemplate");
            row.set("TEMPLATE_NAME", templateName);
            row.set("TEMPLATE_DESCRIPTION", templateDescription);
            row.set("CREATED_BY", createdBy);
            row.set("CREATED_ON", createdOn);
            row.set("LAST_MODIFIED", lastModified);
            row.set("STATUS", status);
            templateDO.updateRow(row);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: "+ex.getMessage());
        }
    }

    /**
     * Uses the header and array keys the JSON constructor reads; each block element also gains
     * catalogue fields such as imgClass and action.
     */
    public JSONObject serializeToJson() {
        JSONObject returnJson = new JSONObject();
        try {
            returnJson.put("TEMPLATE_ID", templateId);
            returnJson.put("TEMPLATE_NAME", templateName);
            returnJson.put("TEMPLATE_DESCRIPTION", templateDescription);
            returnJson.put("CREATED_BY", createdBy);
            returnJson.put("CREATED_ON", createdOn);
            returnJson.put("LAST_MODIFIED", lastModified);
            returnJson.put("STATUS", status);
            JSONArray jsonArray = new JSONArray();
            // Block names in the output are localized with the creator's bundle.
            ADSResourceBundle rb = I18N.getInstance().getBundle(createdBy);
            // While the lists are still null this throws, and the returned JSON holds only the
            // header fields.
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
            LOGGER.log(Level.INFO, "Exception Occurred :: "+ex.getMessage());
        }
        return returnJson;
    }
}
