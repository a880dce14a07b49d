/*
 * Declares the on-premise compliance data operations on top of the common reporter handler:
 * reading rule analyzer data, running analysis, updating schedule history and giving risk posture
 * redirection parameters, all exchanged as JSON.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.handler;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONObject;

public interface ComplianceDataHandler extends com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceDataHandler {

    public JSONObject getRuleAnalyzerData(JSONObject requestJSON);

    public JSONObject runAnalysis(JSONObject requestJSON);

    public JSONObject updateComplianceScheduleHistory(JSONObject queryJSON) throws DataAccessException;

    public JSONObject getRiskPostureRedirectionParams();

}
