package com.calvodex.ads.fw.common.technicianaudit.adapter;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * <p>
 * Interface which represents the Technician Audit adapter.
 * </p>
 * 
 * <p>
 * A Technician Audit adapter needs to be implemented to achieve persistence of the technician audits.
 * </p>
 *
 * <p>
 * For example, It could contain a function which facilitates indexing of a new audit.
 * </p>
 */

public interface TechnicianAuditAdapter
{	
	/**
	 * Function implemented to index a new Audit.
	 * 
	 * @param request
	 * Represents the request for which the audit is made.
	 * 
	 * @param auditDetails
	 * Represents the details of the current Audit which will be indexed using this method.
	 */
	public void indexAuditLog(HttpServletRequest request, JSONObject auditDetails);
	/**
	 * The boolean result lets an implementation report whether the audit should go ahead.
	 */
	public boolean handlePreAudit();
	/**
	 * Counterpart to handlePreAudit, for work once an audit has been handled.
	 */
	public void handlePostAudit();

	/**
	 * Function implemented to provide details required for export of Technician Audit.
	 * 
	 * @param exportDetails
	 * Represents the details of the export. Contains parameters required to generate the export data.
	 * 
	 * @return
	 * Returns the complete export data and related details as a ExportDataList object.
	 * 
	 * @throws Exception
	 */
	public ExportDataList getExportDataList(JSONObject exportDetails) throws Exception;
}
