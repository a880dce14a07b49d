/*
 * Builds per-host compliance results for Linux hosts from stored execution rows. It loads the rows
 * for the selected sources, walks the hosts in host-name order and checks every rule param against
 * that host's stored rule values. Each host ends as SUCCESS, FAILED or UNABLE_VERIFY, and the
 * three counts go into the response. Unless only a summary is wanted, a page of host entries is
 * then cut out using the INDEX, LIMIT and FILTER_CRITERIA values in the rule's result params, and
 * their INDEX and SOURCE_LIMIT entries are updated in place.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleParamData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Linux based compliance Analyzer
 * 
 */
public class LinuxBasedRuleAnalyzer extends AbstractComplianceRuleAnalyzer {

	/**
	 * Results for the rule's selected source criteria.
	 */
	@Override
	public JSONObject getResults(ComplianceRuleData complianceRuleData, boolean isSummary, boolean isConsolidated) {
		// Shortcut that uses the source criteria already selected on the rule data.
		return getResults(complianceRuleData, complianceRuleData.getSelectedSourceCriteria(), isSummary, isConsolidated);
	}


	@Override
	public JSONObject getResults(ComplianceRuleData ruleData, SourceCriteria sourceCriteria, boolean isSummary, boolean getDomainDetails) {
		try{
		  int totalSuccessCount = 0, totalFailureCount = 0, totalUnableToVerifyCount = 0;
		  JSONObject resultToReturn = new JSONObject();
		  JSONArray resultlist = new JSONArray();
		  JSONObject resultParams = ruleData.getResultParams();
		  String criteriaName = sourceCriteria.getCriteriaName();
		  
			Integer limit =0;
			Integer start =0;
			String layoutName = null;
			// LAYOUT_NAME is read only when paging info (INDEX) is present; getString throws if
			// the key is then missing.
			if(resultParams != null && resultParams.optJSONObject("INDEX") != null)
			{
				layoutName = resultParams.getString("LAYOUT_NAME");
			}
			
			JSONArray selectedSources = sourceCriteria.getSelectedSource();
			DataObject dataObject = CommonUtil.getPersistence().get("FwLinuxRuleExecutionResults",new Criteria(Column.getColumn("FwLinuxRuleExecutionResults", "HOST_ID"), JSONUtil.toArray(selectedSources),8));
			
			SortColumn sortColumn1 = new SortColumn("FwLinuxRuleExecutionResults","HOST_NAME",true);
			// Sorting by host name before collecting ids makes sourceList, and so the result list,
			// follow host-name order.
			dataObject.sortRows("FwLinuxRuleExecutionResults", new SortColumn[] { sortColumn1 });
			Iterator itr= dataObject.getRows("FwLinuxRuleExecutionResults");
			List<Long> sourceList=new ArrayList<>();
			// Keeps each host id once, in the order it is first seen; a host with many rule rows
			// still appears once.
			while(itr.hasNext()){
				long hostId=(Long)((Row)itr.next()).get("HOST_ID");
				if(!sourceList.contains(hostId))
					sourceList.add(hostId);
			}
			ArrayList<ComplianceRuleParamData> params = ruleData.getRuleParams();
			if(!dataObject.isEmpty())
			{
				for(Long host_id : sourceList)
				{
        		  JSONObject hostResult = new JSONObject();
        		  List<String> failedUsers = new ArrayList<>();
        		  int status = ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus();
        		  Row row= dataObject.getRow("FwLinuxRuleExecutionResults", new Criteria(Column.getColumn("FwLinuxRuleExecutionResults","HOST_ID"),host_id,0));
        		  if (row != null)
        		  {
        		  String hostName = (String) row.get("HOST_NAME");
        		  String statusMessage = null;
        		  // A row without RULE_NAME carries a host-level status. UNSUPPORTED hosts are
        		  // skipped and counted nowhere; any other such host is unable to verify. Only the
        		  // single row fetched for the host is checked for this.
        		  if(row.get("RULE_NAME") == null)
        		  {
        			  if(row.get("STATUS_MESSAGE").equals(("UNSUPPORTED")))
        				  continue;
        			  status=ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus();
        		  }
        		  else
        		  {
					Criteria hostNameCriteria = new Criteria(Column.getColumn("FwLinuxRuleExecutionResults","HOST_NAME"),hostName,0);
					ComplianceRuleParamData prev = null;
					for (ComplianceRuleParamData compliParam : params) {
        			  String paramName = compliParam.getParamName();
        			  // A param with the same name as the one just checked is skipped while the
        			  // host still passes; once status has left SUCCESS, the later same-named
        			  // params are checked too.
        			  if (prev != null && prev.getParamName().equals(paramName)&&status==ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus())
						continue;
        			  // Only the part after the last backslash is matched, e.g. "a\b\c" is looked
        			  // up as "c".
        			  if (paramName.contains("\\"))
        	              paramName = paramName.substring(paramName.lastIndexOf("\\") + 1);
        			  
        			  Criteria ruleParamCriteria = hostNameCriteria.and(new Criteria(Column.getColumn("FwLinuxRuleExecutionResults","RULE_NAME"),paramName,0));
        			  Row dataRow = dataObject.getRow("FwLinuxRuleExecutionResults",ruleParamCriteria);
        			  
		  		          if(dataRow!=null) 
		  		          {
		  		        	 String dataRowRuleVal=(String)dataRow.get("RULE_VALUE");
		  		          	// A JSON value holds one value per key. Every key whose value fails
		  		          	// the comparison is recorded once, e.g. {"u1":..,"u2":..} with only u2
		  		          	// failing gives failedUsers ["u2"] and FAILED.
		  		          	if(dataRowRuleVal.startsWith("{")) {
		  		          		JSONObject obj=new JSONObject(dataRowRuleVal);
		  		          		Iterator<String> keys=obj.keys();
		  		          		while(keys.hasNext()) {
		  		          			String key=keys.next();
		  		          			String ruleValue=obj.get(key).toString();
			  	        	 		if(!ComplianceRuleADGPOUtil.compareValue(ruleValue,compliParam.getParamValue(),compliParam.getComparator())&&!failedUsers.contains(key))
		  		          			{
		  		          				failedUsers.add(key);
		  		          				status=ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus();
		  		          			}
		  		          				
		  		          		}
		  		          	}
		  		          	else {
			  		          	if(!ComplianceRuleADGPOUtil.compareValue(dataRowRuleVal,compliParam.getParamValue(),compliParam.getComparator())) 
			  		          	{
			  		          		//rule value does not match the expected value
			  		          		status=ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus();
			  		          	}
		  		          	}
		  		          }
				           else
				        	status=ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus();
					// A later param never resets status to SUCCESS, but each failing or missing
					// param overwrites it, so the last non-success outcome decides.
					prev = compliParam;
        		  }
	  	  }
        	  String ruleStatus;
        	  // The literal 1 is treated as success here, while FAILED is compared through the
        	  // enum.
        	  if(status == 1)
        	  {
       			  ruleStatus = "SUCCESS";
        		  totalSuccessCount++;
        	  }
        	  else if(status == ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus())
        	  {
       			  ruleStatus = "FAILED";
       			  totalFailureCount++;
        	  }
        	  else
        	  {
        		  ruleStatus = "UNABLE_VERIFY";
        		  // A status message is taken, from the host's fetched row, only for hosts that
        		  // could not be verified.
        		  statusMessage = (String) row.get("STATUS_MESSAGE");
				totalUnableToVerifyCount++;
        	  }
        	  // The label key is built from the criteria name, e.g. criteria "HOST" reads
        	  // "ads.compliance.source_type.HOST_device".
        	  String sourceLabel = ComplianceRuleADGPOUtil.rb.getString("ads.compliance.source_type."+criteriaName+"_device");
        	  ComplianceRuleADGPOUtil.populateResultPageStatus(hostResult, ruleData.getResponseType(),hostName, ruleStatus,criteriaName,sourceLabel, layoutName, statusMessage, failedUsers);
        	  hostResult.put("DOMAIN_NAME", "-");
        	  // FILTER_CRITERIA holds the host's outcome so the paging step below can filter on
        	  // it.
        	  hostResult.put("FILTER_CRITERIA", ruleStatus);
        	  resultlist.put(hostResult);
        		  }
          }
			}
        ComplianceRuleADGPOUtil.getRuleAnalysisResponseList(totalSuccessCount, totalFailureCount, totalUnableToVerifyCount, resultToReturn);
    		if(!isSummary){
    			String filterCriteria;
    			if(resultParams != null && resultParams.optJSONObject("INDEX") != null)
    			{
    				start = resultParams.optJSONObject("INDEX").optIntegerObject(criteriaName, null);
    				limit = resultParams.optIntegerObject("LIMIT");
    				filterCriteria = resultParams.getString("FILTER_CRITERIA");
    				// With no saved start, the page is taken from the end, e.g. 25 selected
    				// sources and limit 10 gives start 15. The ALL case counts selected sources,
    				// not result entries.
    				if(start == null)
    				{
    					if(filterCriteria.equals("ALL")){
    						start = selectedSources.length() - limit;
    					}
    					else {
    						start = JSONUtil.getCountInJSONArray(resultlist,"FILTER_CRITERIA",filterCriteria, false) - limit;
    					}
    				}
    				// limit becomes an exclusive end index, e.g. start 15 and limit 10 give 25.
    				// Clamping start afterwards shortens the page: start -3 with limit 10 gives 0
    				// to 7.
    				limit = limit + start;
        			start = Math.max(start, 0);
        			resultParams.optJSONObject("INDEX").put(criteriaName, start);
        			resultParams.optJSONObject("SOURCE_LIMIT").put(criteriaName, limit - start);
    			}
    			else{
    				filterCriteria = "ALL";
    				start=0;
    				limit = Integer.MAX_VALUE;
    			}
    			int sourceCount = 0;
    			JSONArray finalSourceList = new JSONArray();
    			for(int i = 0 ; i < resultlist.length() ; i++)
    			{
    				if(filterCriteria.equals(resultlist.optJSONObject(i).optString("FILTER_CRITERIA")) || filterCriteria.equals("ALL"))
    				{
    					// start moves forward with each entry added, so it always names the next
    					// matching position wanted. With start 2 and limit 4, the matching entries
    					// 2 and 3 are kept.
    					if(sourceCount >= start && start<limit)
    	        			{
    	        				finalSourceList.put(resultlist.optJSONObject(i));
    	        				start++;
    	        			}
	    				sourceCount++;
    				}
    			}
    			resultToReturn.put("RESULT_LIST", finalSourceList);
				}
		 return resultToReturn;
		}
		catch (DataAccessException e) {
			// The persistence failure is rethrown unchecked, so callers see a RuntimeException
			// rather than a partial result.
			throw new RuntimeException(e);
		}
	}

}
