/*
 * Reports users through ADHandler.getLyncEnabledUsers with the flag false, where
 * LyncEnabledListener passes true. It also offers an optional excludeNotSet result filter. Every
 * filter path ends in getCriteria: checkbox filters from a request, a scheduled config, JSON
 * parameters or a result-filter object. getCriteria ANDs a condition on
 * ADSMUserGeneralDetails.LCS_ENABLED into the criteria and makes sure that table is listed.
 * Dashboard inputs are mapped to the same excludeNotSet key.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyncDisabledListener extends AbstractListener{
	
	public LyncDisabledListener(){
		cks = new String[] { "notSet" };
	}
	
	/**
	 * Ensures msRTCSIP-UserEnabled is fetched, adding it only once.
	 */
	protected void checkAttributeList(ArrayList attributeList) 
	{
		if(!attributeList.contains("msRTCSIP-UserEnabled")){
			attributeList.add("msRTCSIP-UserEnabled");
		}
	}
	protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
	{
		ADHandler.getLyncEnabledUsers(domainName, loginId, distinguishedName, attributeList, listener, false);
	}
	@Override
	public Criteria getReportFilterCriteria(Criteria crit, ReportReqParams reqParams, ArrayList tableNames) {
		try {
			AdmpInput admpInput = reqParams.getCvcFilters();
			
			if(admpInput != null && admpInput.getIsMultiple()){
				for(FcOption fcOption : admpInput.getMultipleInput()){
					if(fcOption.getValue().equalsIgnoreCase("true")){
						crit = getCriteria(Boolean.parseBoolean(fcOption.getValue()), crit, tableNames);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig ,ArrayList tableNames){
		try {
			for(AdmpInput admpInput : reportFilterConfig.getInputList()){
				if(!admpInput.getIsMultiple() && admpInput.getValue() != null  && admpInput.getValue().equalsIgnoreCase("true")){
						crit = getCriteria(true, crit, tableNames);					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * When excludeNotSet is false, crit is returned as is. When true, the LCS_ENABLED condition
	 * with value "-" becomes crit if crit was null, or is ANDed onto it. The table name is added
	 * to tableNames in both cases, at most once.
	 */
	public static Criteria getCriteria(boolean excludeNotSet, Criteria crit, ArrayList tableNames){
		try{
			String tableName = "ADSMUserGeneralDetails";
			String columnName = "LCS_ENABLED";
			if(excludeNotSet){
				if(crit == null){
					crit = new Criteria(Column.getColumn(tableName, columnName), "-", 1);
				}else{
					crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), "-", 1));
				}
			}
			if(!tableNames.contains(tableName)) tableNames.add(tableName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}
	
	@Override
	public void setDashboardInputParams(Long dashboardReportMapping,HttpServletRequest request,ReportBean bean)
	{
		try{
			Criteria crit = new Criteria(new Column("DashboardReportInputVals","DASHBOARD_REPORT_MAPPING"),dashboardReportMapping,0);
			DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals", crit);
			String value = (String) dataObj.getFirstRow("DashboardReportInputVals").get("VALUE");
			if(value.equals("true"))
			{
				ArrayList<String> resultFilterCheck = new ArrayList<String>();
				resultFilterCheck.add("excludeNotSet");
				Map inputParams = (HashMap) bean.get("reportInputParams");
				inputParams.put("resultFilterCheck", resultFilterCheck);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Static variant for JSON parameters. A missing reportResultFilter object makes getJSONObject
	 * throw, so crit comes back unchanged and tableNames untouched. A missing excludeNotSet key
	 * counts as false.
	 */
	public static Criteria getReportFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		boolean excludeNotSet = false;
		try {
			JSONObject reportResultFilter = reqParams.getJSONObject("reportResultFilter");
			excludeNotSet = reportResultFilter.optBoolean("excludeNotSet", false);
			crit = getCriteria(excludeNotSet, crit, tableNames);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Same as the JSON variant, but the filter object comes from ReportReqParams. A null object
	 * throws inside the try and leaves crit unchanged.
	 */
	public Criteria getReportResultFilterCriteria(Criteria crit,ReportReqParams reqParams, ArrayList tableNames) {
		boolean excludeNotSet = false;
		try {
			JSONObject reportResultFilter = reqParams.getReportResultFilter();
			excludeNotSet = reportResultFilter.optBoolean("excludeNotSet", false);
			crit = getCriteria(excludeNotSet, crit, tableNames);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	@Override
	public JSONArray outputCheckboxFiltersList()	{
		
		JSONArray list = new JSONArray();
		try {
			JSONObject data = new JSONObject();
			data.put("ID", "excludeNotSet");
			data.put("LABEL", "admp.reports.user_reports.text.lync_disable_exclude_not_set_users");
			list.put(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {
		Hashtable reportResultFilters = new Hashtable();
		if(inputVals.containsKey("exclude")){
			ArrayList resultFilterList =(ArrayList)inputVals.get("exclude");
			Boolean excludedisabled = Boolean.valueOf((String) resultFilterList.get(0));
			reportResultFilters.put("excludeNotSet",excludedisabled );
		}
		if(!reportResultFilters.isEmpty()){
			selectedInputs.put("dashBoardReportResultFilters",reportResultFilters);
		}
	}
	
}
