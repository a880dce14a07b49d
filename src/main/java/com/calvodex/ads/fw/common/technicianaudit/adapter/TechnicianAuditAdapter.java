/*
 * Lets each audit implementation index audit logs for a request, build export data, load extra
 * message configuration, and run steps before and after auditing.
 */
package com.calvodex.ads.fw.common.technicianaudit.adapter;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface TechnicianAuditAdapter
{
    public void indexAuditLog(final HttpServletRequest request, final JSONObject auditJSON);

    public ExportDataList getExportDataList(final JSONObject request) throws Exception;

    public boolean handlePreAudit();

    public void handlePostAudit();

    public void loadAdditionalConfig(final JSONObject messageJSON);
}
