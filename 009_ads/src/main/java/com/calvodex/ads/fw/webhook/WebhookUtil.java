/*
 * Stores, replaces, removes and runs webhook templates through the persistence layer.
 * WebhookTemplate maps the JSON shape (ID, scalar fields, and PARAMS and HEADERS arrays of
 * NAME/VALUE objects) onto an ADSWebhookTemplates row. Params and headers live in child rows keyed
 * by WEBHOOK_ID, so save and update build the parent row first and then add one child row per
 * array entry. startWebhookExecution records an ADSWebhookAudit row before handing the template to
 * a background handler. Each method catches its own exceptions, logs them and reports failure
 * through its return value or the result JSON.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebhookUtil {

    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Sets STATUS to 0 and both timestamps to now before building the template, so the caller does
     * not supply them. webhookDetails is changed in place and, on success, placed in resultJson
     * under webhookDetails with its new ID. On failure resultJson gets an eSTATUS message key
     * instead.
     */
    public static void saveWebhookTemplate(JSONObject webhookDetails, JSONObject resultJson) {
        try{
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            webhookDetails.put("STATUS", 0);
            webhookDetails.put("CREATED_ON", System.currentTimeMillis());
            webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());

            WebhookTemplate template = new WebhookTemplate(webhookDetails);

            Row row = new Row("ADSWebhookTemplates");
            template.setRow(row);
            dataObj.addRow(row);

            // Generated values are assigned before the insert, so the new WEBHOOK_ID can be set on
            // the child rows added to the same data object.
            DataAccess.fillGeneratedValues(dataObj);
            Long webhookId = (Long) row.get("WEBHOOK_ID");

            JSONArray jsonArray = webhookDetails.getJSONArray("PARAMS");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookParams");
                row.set("WEBHOOK_ID", webhookId);
                row.set("PARAM_NAME", obj.optString("NAME", null));          
                row.set("PARAM_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }

            jsonArray = webhookDetails.getJSONArray("HEADERS");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookHeaders");
                row.set("WEBHOOK_ID", webhookId);
                row.set("HEADER_NAME", obj.optString("NAME", null));          
                row.set("HEADER_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }

            // The parent row and all child rows are inserted by this single add call.
            CommonUtil.getPersistence().add(dataObj);            
            webhookDetails.put("ID", webhookId);

            resultJson.put("webhookDetails", webhookDetails);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            try {
                resultJson.put("eSTATUS", "ads.incident_workflow.error_occured");
            } catch (JSONException ex1) {
                LOGGER.log(Level.INFO, "", ex1);
            }           
        }
    }


    /**
     * webhookDetails must carry ID and the other keys the WebhookTemplate JSON constructor
     * requires, including CREATED_ON, because only LAST_MODIFIED is set here. Stored params and
     * headers are not matched by PARAM_ID or HEADER_ID: they are deleted and re-created from the
     * arrays. Everything is then written by one update call.
     */
    public static boolean updateWebhookTemplate(JSONObject webhookDetails) {
        boolean isSuccess = true;
        try{

            webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());

            //Update webhook template details
            Long webhookId = webhookDetails.getLong("ID");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"),
                    Table.getTable("ADSWebhookParams"),
                    new String[]{"WEBHOOK_ID"},
                    new String[]{"WEBHOOK_ID"},
                    1));

            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"),
                    Table.getTable("ADSWebhookHeaders"),
                    new String[]{"WEBHOOK_ID"},
                    new String[]{"WEBHOOK_ID"},
                    1));

            Criteria crit = new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0);
            query.setCriteria(crit);

            DataObject dataObj = CommonUtil.getPersistence().get(query);

            //deleting old params & headers
            dataObj.deleteRows("ADSWebhookParams", new Criteria(Column.getColumn("ADSWebhookParams", "WEBHOOK_ID"), webhookId, 0));
            dataObj.deleteRows("ADSWebhookHeaders", new Criteria(Column.getColumn("ADSWebhookHeaders", "WEBHOOK_ID"), webhookId, 0));

            Row row = dataObj.getRow("ADSWebhookTemplates");
            WebhookTemplate template = new WebhookTemplate(webhookDetails);
            template.setRow(row);
            dataObj.updateRow(row);
         
            //Adding new parameters
            JSONArray jsonArray = webhookDetails.getJSONArray("PARAMS");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookParams");
                row.set("WEBHOOK_ID", webhookId);
                row.set("PARAM_NAME", obj.optString("NAME", null));          
                row.set("PARAM_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }

            //Adding new headers
            jsonArray = webhookDetails.getJSONArray("HEADERS");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookHeaders");
                row.set("WEBHOOK_ID", webhookId);
                row.set("HEADER_NAME", obj.optString("NAME", null));          
                row.set("HEADER_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }
           
            CommonUtil.getPersistence().update(dataObj);          
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            isSuccess = false;
        }

        return isSuccess;
    }


    /**
     * The row is fetched first because deleteRows works on a loaded data object, and the deletion
     * takes effect only when that object is passed to update.
     */
    public static boolean deleteWebhookTemplate(Long webhookId) {
        boolean isSuccess = true;
        try{

            //Delete webhook template
            DataObject dataObj = CommonUtil.getPersistence().get("ADSWebhookTemplates", new Criteria(Column.getColumn("ADSWebhookTemplates","WEBHOOK_ID"),webhookId,0));
            dataObj.deleteRows("ADSWebhookTemplates", new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Stores an audit row with STATUS 1 and the executing message key before queuing, so the audit
     * id handed to WebhookExecuteAction already exists. A true result means only that the task was
     * queued, not that the webhook ran. The template must carry ID.
     */
    public static boolean startWebhookExecution(JSONObject template) {
        try{
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSWebhookAudit");
            row.set("WEBHOOK_ID", template.getLong("ID"));
            row.set("START_TIME", System.currentTimeMillis());
            row.set("STATUS", 1);
            row.set("STATUS_MSG", "ads.incident_workflow.exec_status.executing");
            dataObj.addRow(row);
            DataAccess.fillGeneratedValues(dataObj);
            Long auditId = (Long) row.get("AUDIT_ID");
            CommonUtil.getPersistence().add(dataObj);
            
            //message is queued to execute in background
            WebhookExecuteAction task = new WebhookExecuteAction(template, auditId);
            WebhookExecutionHandler.getInstance().addTask(task, auditId);
      
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            return false;
        }
        return true;
    }
}
