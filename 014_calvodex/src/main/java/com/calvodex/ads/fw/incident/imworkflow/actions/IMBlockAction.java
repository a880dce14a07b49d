/*
 * Base for incident-workflow blocks. executeBlock stores the block name and execution id, loads
 * the resource bundle for the creating user, and then gives a fresh Properties to the subclass's
 * execute. execute fills that Properties, notably its "status" key, and writes progress rows
 * through addExecutionAudit. The id and name must be set by executeBlock before any audit row is
 * written, because every row carries them.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class IMBlockAction {

	public static String osName = System.getProperty("os.name");

	public static Logger logger = Logger.getLogger("ADSLogger");

	protected Long executionId;
	protected String dBlockName;
	/**
	 * Static, so each executeBlock call replaces the bundle that every subclass reads; if the
	 * lookup fails, the earlier bundle, or null, stays in place.
	 */
	public static ADSResourceBundle rb;

	abstract void execute(HashMap input, Properties status);

	public Properties executeBlock(String dBlockName, Long executionId, HashMap inputDetails, Long createdBy) {
		this.dBlockName = dBlockName;
		this.executionId = executionId;
		try {
			rb = I18N.getInstance().getBundle(createdBy);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		Properties status = new Properties();
		this.execute(inputDetails, status);
		return status;
	}

	/**
	 * Adds one ADSIMExecutionAudit row stamped with the current time and with the id and block
	 * name from executeBlock. Failures are printed, never thrown, so auditing cannot abort a
	 * block.
	 */
	protected void addExecutionAudit(Integer status, String statusMessage) {
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSIMExecutionAudit");
			row.set("EXECUTION_ID", executionId);
			row.set("MODIFIED_TIME", System.currentTimeMillis());
			row.set("BLOCK_NAME", dBlockName);
			row.set("STATUS", status);
			row.set("STATUS_MSG", statusMessage);
			dataObj.addRow(row);
			CommonUtil.getPersistence().add(dataObj);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
