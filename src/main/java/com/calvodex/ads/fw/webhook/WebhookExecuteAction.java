package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One run of a webhook template on the webhook thread pool. The call is made through
 * WebhookTemplate, and the audit row written by WebhookUtil.startWebhookExecution is closed with
 * status 2 (success) or 3 (failed), the codes the workflow audits use.
 */
public class WebhookExecuteAction implements Runnable {

	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private final JSONObject template;
	private final Long auditId;

	public WebhookExecuteAction(JSONObject template, Long auditId) {
		this.template = template;
		this.auditId = auditId;
	}

	@Override
	public void run() {
		boolean isSuccess = false;
		try {
			HashMap result = new WebhookTemplate(this.template).executeWebhookTemplate();
			// Only Boolean.TRUE counts as success. A missing or non-Boolean value is a failure.
			isSuccess = Boolean.TRUE.equals(result.get("isSuccess"));
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "", ex);
		} finally {
			// Runs in finally, so the audit row is closed even when the call throws.
			auditExecutionCompleted(this.auditId, isSuccess ? 2 : 3, isSuccess ? "ads.incident_workflow.success" : "ads.incident_workflow.failed");
		}
	}

	/**
	 * Package-private so WebhookExecutionHandler can close the row of a rejected task with code 0.
	 * Errors here are only logged.
	 */
	static void auditExecutionCompleted(Long auditId, int status, String statusMessage) {
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSWebhookAudit", new Criteria(Column.getColumn("ADSWebhookAudit", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
			Row row = dataObj.getRow("ADSWebhookAudit");
			row.set("STATUS", status);
			row.set("STATUS_MSG", statusMessage);
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "", ex);
		}
	}
}
