/*
 * Decides whether a condition holds for the current object and reports the answer so later blocks
 * can branch on it. execute reads a JSON filter array from the input. If the first filter's
 * attribute ID is 10000, the filters are matched against the audit data text. Otherwise the macro
 * parser is synced with the filtered attributes' LDAP names, and a database count checks that the
 * object with this objectGUID meets the criteria. getSearchString and getObjectDetailsFromAD build
 * and run an equivalent LDAP filter against the directory.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.integration.InputDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMCriteriaDecisionHandler extends ADMPIMBlockAction{


	@Override
	public void execute(HashMap input, Properties status) {
		
		// A failing init is only logged, so evaluation continues with whatever fields were set.
		try {
			init(input,status,this.getClass().getName());
		} catch (Exception le) {
			sIMFLogger.log(Level.INFO, "Exception - " + le.getMessage());
		}
	
		Boolean isCriteriaMatched = false;
		JSONObject blockAuditProps=new JSONObject();
		// The condition must be a JSON array string; an empty array makes getJSONObject(0) throw,
		// and that exception is not caught here.
		JSONArray filters = new JSONArray((String) input.get("condition"));
		String prevBlockStatus = (String) input.get("status");
		// Slot 0 holds the previous block's name and slot 1 receives the localized result text.
		String[] rbArray = new String[] { (String) input.get("prevBlockName"),null };
		
		// Attribute 10000 marks a condition on the audit data instead of the object's attributes
		if(filters.getJSONObject(0).getInt("attribId") == 10000) {
			isCriteriaMatched = checkAuditPropCFCondition(filters, macroParser);
		} else {
		
			ArrayList lDAPList = new ArrayList<>();

			for (int filterindex = 0; filterindex < filters.length(); filterindex++) {
				JSONObject filter = filters.getJSONObject(filterindex);
				Integer attribId = filter.getInt("attribId");
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				lDAPList.add(row.get("ATTRIB_LDAP_NAME"));
			}
			macroParser.syncMacros(lDAPList);

			isCriteriaMatched = getObjectDetailsFromTable(filters,executedBy);
		}

		if (isCriteriaMatched) {
			rbArray[1] = rb.getString("ads.incident_workflow.success");
			prevBlockStatus="true";
		} else {
			rbArray[1] = rb.getString("ads.incident_workflow.failed");
			prevBlockStatus="false";
		}
		// The block itself always reports status "true"; the decision travels in statusInternal as
		// "true" or "false".
		status.put("status", "true");
		status.put("statusInternal", prevBlockStatus);
		blockAuditProps.put("admp.deleg.hdt_deleg.result_message", rbArray[1]);

		addExecutionAudit(2, rbArray[1], blockAuditProps);
	}

	/**
	 * Folds the filters left to right with no precedence, each one wrapping everything before it
	 * with its own operator: filters A, B (or), C (and) give (&(|AB)C), which is then ANDed with
	 * the passed searchString. With no filters, or on an exception, the passed searchString is
	 * returned unchanged.
	 */
	public String getSearchString(JSONArray filters, String domainName, Long loginId, String searchString) {

		Locale locale = rb.getLocale();
		AdventNetResourceBundle resourceBundle = new AdventNetResourceBundle(locale);
		String searchString1 = "";
		try {
			for (int i = 0; i < filters.length(); i++) {
				JSONObject filter = filters.getJSONObject(i);
				String processMatchCriteria = filter.getString("processMatchCriteria");
				Long componentId = filter.getLong("componentId");
				int matchCriteria = filter.getInt("matchCriteriaId");
				JSONObject componentVals = filter.getJSONObject("componentVals");
				int attribId = filter.getInt("attribId");
				
				// The component class is looked up by componentId and created by reflection, so it
				// needs a public no-argument constructor.
				String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(componentId);
				Class dataProviderClass = Class.forName(dataProviderClassName);
				IComponent iComponent = (IComponent) dataProviderClass.newInstance();
				iComponent.init(componentVals);
				
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				String ldapQuery = iComponent.getLdapQuery(row, matchCriteria, new ArrayList<>(), resourceBundle);
				if (i != 0) {
					if (processMatchCriteria.equalsIgnoreCase("or")) {
						searchString1 = "(|" + searchString1 + ldapQuery + ")";
					} else {
						searchString1 = "(&" + searchString1 + ldapQuery + ")";
					}
				} else {
					searchString1 = ldapQuery;
				}
			}
			if (!(searchString1.equalsIgnoreCase(""))) {
				searchString = "(&" + searchString + searchString1 + ")";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchString;
	}

	/**
	 * Returns true only when the search under the domain's default naming context finds exactly
	 * one object; zero, several or an exception all give false.
	 */
	private  Boolean getObjectDetailsFromAD(String searchString, ArrayList<String> attributeList, ArrayList<String> columnList, ArrayList error, String domainName, Long loginId) {

		Properties domainDetails = new Properties();
		try {
			domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);

			if (list.size() == 1) {
				return true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Picks the user table when objectType is 1 and the group table otherwise. It adds a condition
	 * on OBJECT_GUID to the filter criteria, so the count is 1 only if this object meets the
	 * filters. A null count, any other count or an exception gives false.
	 */
	private Boolean getObjectDetailsFromTable(JSONArray filters, Long id) {
		try
		{
			ArrayList tableNames = new ArrayList();
			String resulttable = "";
			if(objectType == 1) {
				resulttable = "ADSMUserGeneralDetails";
			}
			else {
				resulttable = "ADSMGroupGeneralDetails";
			}
			tableNames.add(resulttable);
			HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(filters, tableNames, rb);
			Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");

			//Modify the dbfiltercriteria to include objectGUID also
			Criteria cri=dbFilterCriteria.and(new Criteria(Column.getColumn(resulttable, "OBJECT_GUID"),objectGUID,0));

			// Once getDBlevelFilterCriteria has used the list, the result table is dropped from
			// it, because it is passed separately as the count query's base table.
			if (tableNames.contains(resulttable)) {
				tableNames.remove(resulttable);
			}
			SelectQuery sq = ReportResultUtil.getCountSQ(cri,null,resulttable,null,tableNames,"UNIQUE_ID",null,Boolean.TRUE,"memberOf",new HashMap(),"default");
			Integer count = DBUtil.getCount(sq);
			if(count!=null && count==1)
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each condition value is lowercased and matched against the lowercased text of the whole
	 * audit map, so keys as well as values can match. Results combine left to right with no
	 * precedence: A or B and C evaluates as (A or B) and C. An exception returns the result
	 * reached so far.
	 */
	private Boolean checkAuditPropCFCondition(JSONArray filters, ADMPMacroParser macroParser) {
		Boolean isCriteriaMatched = false;
		try {
			HashMap auditData = macroParser.getAuditData();
			String auditPropAsString = auditData.toString().toLowerCase();
			for (int i = 0; i < filters.length(); i++) {
				JSONObject filter = filters.getJSONObject(i);

				String processMatchCriteria = filter.getString("processMatchCriteria");
				Long componentId = filter.getLong("componentId");
				int matchCriteria = filter.getInt("matchCriteriaId");
				JSONObject componentValues = filter.getJSONObject("componentVals");

				String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(componentId);
				Class dataProviderClass = Class.forName(dataProviderClassName);
				IComponent iComponent = (IComponent) dataProviderClass.newInstance();
				iComponent.init(componentValues);
				String conditionValue = ((String) iComponent.getValueForValidation()).toLowerCase();

				if (i != 0) {
					if (processMatchCriteria.equalsIgnoreCase("or")) {
						// With || a true result skips later processSingleCondition calls, and with
						// && a false result does the same.
						isCriteriaMatched = isCriteriaMatched || InputDataSource.processSingleCondition(matchCriteria, auditPropAsString,conditionValue);
					} else {
						isCriteriaMatched = isCriteriaMatched && InputDataSource.processSingleCondition(matchCriteria, auditPropAsString,conditionValue);
					}
				} else {
					isCriteriaMatched = InputDataSource.processSingleCondition(matchCriteria, auditPropAsString, conditionValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCriteriaMatched;
	}

}
