/*
 * Builds the database filter for a multi-domain risk report. The never-logged-on report checks
 * user logon columns; every other report matches a status column and adds a start-date cut-off on
 * logon or password-set time. Caller-supplied extra criteria are ANDed in on both paths, and a
 * missing domain name is taken from the report generation.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInputUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class RiskReportResultUtil
{
	public static Criteria getRiskMultiDCReportFilterCriteria(Integer reportId, long generationId, String riskDomainName, Long loginUserId, Criteria additionalColumnsCriteria)
	{
		Criteria domainCriteria = null;
		String scope = "admp.reports.user.customized_column_values.Enabled";
		String table = "ADSMComputerGeneralDetails";
		Long riskId=RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_ID;
		String filterColumn= "COMPUTER_STATUS";
		// Only the inactive-computers report reads the computer table; every other report id,
		// never-logged-on included, switches to the user table and its status column.
		if(!reportId.equals(RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_REPORT_ID))
		{
		table = "ADSMUserGeneralDetails";
		riskId = RiskAssessmentConstants.INACTIVE_USERS_RISK_ID;
		filterColumn="ACCOUNT_STATUS";
		}
		if(reportId.equals(RiskAssessmentConstants.USERS_NEVER_LOGGED_ON_RISK_REPORT_ID)){
			// The never-logged-on report uses no domain or date input; when the
			// LLTS_BASED_MULTIDC_REPORTS setting is true, the logon-timestamp column must also
			// match.
			Criteria lastLogOnTimeCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIME"), 0, 0);
			String lltsBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
			if(lltsBasedReports.equalsIgnoreCase("true")){
				lastLogOnTimeCriteria = lastLogOnTimeCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIMESTAMP"), 0, 0));
			}
			if(additionalColumnsCriteria != null){
				lastLogOnTimeCriteria = lastLogOnTimeCriteria.and(additionalColumnsCriteria);
			}
			domainCriteria = lastLogOnTimeCriteria;
		}
		else{
			domainCriteria = new Criteria(Column.getColumn(table, filterColumn), scope, 0);
			if(additionalColumnsCriteria != null){
				domainCriteria = domainCriteria.and(additionalColumnsCriteria);
			}
			ArrayList rDomainNames = null;
			// Without a domain name, the first name recorded for this generation is used, so that
			// lookup must return at least one entry.
			if(riskDomainName == null){
				rDomainNames = RiskReportUtil.getRiskDomainNamesByGenerationId(generationId);
				riskDomainName = (String) rDomainNames.get(0);
			}
			ArrayList<AdmpInput> admpInputs = RiskReportInputUtil.getReportInputsList(riskId, riskDomainName, reportId, loginUserId);
			Hashtable otherInputs = new Hashtable();
			java.util.Map dateValues = RiskReportInputUtil.getStartAndEndDate(admpInputs, otherInputs);
			long StartDateMillis = (Long) dateValues.get("startDate");
			String ldapFilter = (String) otherInputs.get("ldapFilter");
			Criteria inputCrt = null;
			// An ldapFilter input of pwdlastset, in any case, compares password-set time instead
			// of last logon time against the start date.
			if(ldapFilter != null && ldapFilter.equalsIgnoreCase("pwdlastset")){
				inputCrt = new Criteria(Column.getColumn(table, "PASSWORD_LAST_SET"), StartDateMillis, 6);
			}
			else{
				inputCrt = new Criteria(Column.getColumn(table, "LAST_LOGON_TIME"), StartDateMillis, 6);
			}
			if(inputCrt != null){
				domainCriteria = domainCriteria.and(inputCrt);
			}
		}
		return domainCriteria;

	}
}
