package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Request handlers that export a data report, start a report, stop a report, and report the
 * progress of a running report, including multi-domain-controller sync status.
 */
public class ReportAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(ReportAction.class.getName());

    public void exportDataReport(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Map inputParams = new HashMap();
            Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
            String className = (String) reportDetailsRow.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
            listener.init(request, reportDetailsRow);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            Long time = (Long) row.get("CREATION_TIME");
            String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
            HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId.intValue(), generationId, Boolean.FALSE);
            String description = exportSettings.get("description").toString();
            String fileName = exportSettings.get("fileName").toString();
            boolean showLogo = (Boolean) exportSettings.get("showLogo");
            boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
            boolean showHyphen = (Boolean) exportSettings.get("showHyphen");
            inputParams.put("fileName", fileName);
            inputParams.put("showLogo", showLogo);
            inputParams.put("showSerialNumber", showSerialNumber);
            inputParams.put("showHyphen", showHyphen);
            inputParams.put("desc", description);
            inputParams.put("date", genTime);
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            String reportType = request.getParameter("reportType");
            if (reportType == null) { reportType = ""; }
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");

            listener.exportReport(r, reportType, inputParams, request, response, listener);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void generateReport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject generationDetails = new JSONObject();
        try{
            Long startTime = System.currentTimeMillis();
        	if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)){
        		 generationDetails.put("isAuthorized", false);
        	}else{
        		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        		Row row = ReportHandler.getReportDetailsRow(reportId);
        		String className = (String)row.get("CLASS_NAME");
        		Class classToInvoke = Class.forName(className.trim());
        		AbstractListener listener = (AbstractListener)classToInvoke.newInstance();
        		listener.init(request, row);
        		Long generationId;
        		boolean isReportRunning = true;
        		String dynamicHandlerClassName= "com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater"; 
        		StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName).newInstance();
        		listener.errorMessage=null;
        		listener.setStatusController(statusUpdater);
        		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        		Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, ClientUtil.getActionId(reportId)); 
        		listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
    			generationId = ReportController.getInstance().generateReport(reportId,request,response,listener);
        		generationDetails.put("generationId",generationId);
        		generationDetails.put("isReportRunning",isReportRunning);
        		if (request.getAttribute("multiDC") != null) {
        			generationDetails.put("multiDC", request.getAttribute("multiDC"));
        		}
        		Long duration = System.currentTimeMillis() - startTime;
        		logger.log(Level.FINE, "It took "+duration+"to start the report for generation Id : "+generationId);
        	}
        	response.setContentType("application/json");
        	PrintWriter out = response.getWriter();
        	out.println(generationDetails.toString());
        	out.flush();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void stopReport(HttpServletRequest request, HttpServletResponse response) {
        try{
        	Long generationId = Long.parseLong(request.getParameter("generationId"));
        	StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
			if(dynamicUpdator != null){
				dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
			}
        	ReportController.getInstance().stopReport(generationId, request);
        	response.setContentType("application/json");
        	PrintWriter out = response.getWriter();
        	out.println("");
        	out.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void getDynamicUpdateDetails(HttpServletRequest request, HttpServletResponse response){
        try{
        	JSONObject dynamicDetails = new JSONObject();
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request); 
        	Long generationId = Long.parseLong(request.getParameter("generationId"));
    		JSONArray domainStatusList = new JSONArray();
        	AbstractListener listener =  (AbstractListener)ReportController.getInstance().getListener(generationId);
        	StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
        	ADSyncStatusObject statusObj = null;
        	Boolean isViewSyncCompleted = false;
        	if(listener==null){
        		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        		Row row = ReportHandler.getReportDetailsRow(reportId);
        		String className = (String)row.get("CLASS_NAME");
        		Class classToInvoke = Class.forName(className.trim());
        		listener = (AbstractListener)classToInvoke.newInstance();
        	}
        	if(listener.isMultiDC() && dynamicUpdator!=null)
        	{	
        		Long regId = listener.getMultiSyncRegId()==null ? 0L : listener.getMultiSyncRegId().longValue();
        		statusObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId);
        		 if(statusObj == null){
        			 statusObj = listener.getMultiSyncObject();
        		 }
        		if(ClusterUtil.isClusteringEnabled()) {
            		ADSyncStatusUpdater.getInstance().updateStatusObjectFromNodes(regId);
            	}
        	}
        	else{
        		statusObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(generationId);
        	}
        		
	        if(statusObj!=null){
	        if(ClusterUtil.isClusteringEnabled() ) {
        		ADSyncStatusUpdater.getInstance().updateStatusObjectFromNodes(generationId);
        	}
        	if(statusObj.isMultiDC){
        		for(Long viewId : statusObj.nonRangedViewSyncIDList.keySet()){
        			ArrayList<Hashtable> list = (ArrayList) statusObj.syncIdVSDomainStatusList.get(viewId);
        			for(String domainName : statusObj.domainNameList){
        				JSONObject json = new JSONObject();
        				Hashtable domainListVsDCList  = DomainCacheManager.getInstance().getDomainData(domainName);
        				ArrayList dcList =(ArrayList) domainListVsDCList.get("DOMAIN_CONTROLLER_LIST");
        				int waitingDcCount=0,runningDcCount=0,completedDcCount=0;
        				JSONArray waitingDCNamesArray = new JSONArray();
        				JSONArray runningDCNamesArray = new JSONArray();
        				JSONArray completedDCNamesArray = new JSONArray();
        				for(Hashtable hash : list){
        					 String dcName = (String)hash.get("DC_NAME");
        					if(dcList.contains(dcName)){
	        					int count = (Integer)hash.get("COUNT");
	        					int status = (Integer)hash.get("STATUS");
	        					if(status == 0){
	        						waitingDcCount++;
	        						waitingDCNamesArray.put(dcName);
	        					}else if(status == 1){
	        						runningDcCount++;
	        						JSONObject json3 = new JSONObject();
	        						json3.put("DC_NAME",dcName);
	        						json3.put("COUNT",count);
	        						runningDCNamesArray.put(json3);
	        					}else{
	        						completedDcCount++;
	        						JSONObject json4 = new JSONObject();
	        						json4.put("DC_NAME", dcName);
	        						if(status==2)
	        							json4.put("IS_SUCCESSFUL_ICON", "icn-alert-critical-xsm");
	        						else 
	        							json4.put("IS_SUCCESSFUL_ICON", "icn-alert-success-xsm");
	        						completedDCNamesArray.put(json4);
	        					}
        					}
        				}
        				json.put("WAITING_DC_COUNT",waitingDcCount);
        				json.put("WAITING_DC_NAMES",waitingDCNamesArray);
        				json.put("RUNNING_DC_COUNT",runningDcCount);
        				json.put("RUNNING_DC_NAMES",runningDCNamesArray);
        				json.put("COMPLETED_DC_COUNT",completedDcCount);
        				json.put("COMPLETED_DC_NAMES",completedDCNamesArray);
        				json.put("DOMAIN_NAME",domainName);
    					if(waitingDcCount==0 && runningDcCount==0){
    						json.put("IS_SYNC_FINISHED", "false");
    						json.put("STATUS_INFO",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"),domainName));
    					}
    					else{
    						json.put("STATUS_INFO",MessageFormat.format(rb.getString("admp.report.multidc.synced_with"),domainName));
    						json.put("IS_SYNC_FINISHED", "true");
    					}
    					domainStatusList.put(json);
        			}
        		}
	        }
	        else{
           	 isViewSyncCompleted =  statusObj.isViewSyncCompleted;
	        }
        	}
        if(dynamicUpdator == null){
        	if(isViewSyncCompleted){
        		 dynamicDetails = new JSONObject();
        		 dynamicDetails.put("isCompleted", true);
		         ClientUtil.writeJSONResponse(response, dynamicDetails);
		         return;
           	}
        	if(statusObj!=null){
		        for(Long viewId : statusObj.nonRangedViewSyncIDList.keySet()){
		        	ArrayList<Hashtable> list = (ArrayList) statusObj.syncIdVSDomainStatusList.get(viewId);
		        	for(Hashtable hash : list){
		        		int count = (Integer)hash.get("COUNT");
		        		int status = (Integer)hash.get("STATUS");
		        		String domainName =(String)hash.get("DOMAIN_NAME");
		        		if(status == 1 || status==0){
		        			 dynamicDetails.put("count", count);
					         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName));
					         dynamicDetails.put("DOMAIN_STATUS_LIST", domainStatusList);
					         dynamicDetails.put("errorCount", 0);
					         dynamicDetails.put("errors", domainStatusList);
					         dynamicDetails.put("isErrorOccurred", false);
					         dynamicDetails.put("range", 25);
					         dynamicDetails.put("generatedTime", "");
		        		}
		        	}
		        }
		        for(Long viewId : statusObj.rangedAttrSyncIDList.keySet()){
		        	ArrayList<Hashtable> list = (ArrayList) statusObj.syncIdVSDomainStatusList.get(viewId);
		        	for(Hashtable hash : list){
		        		int count = (Integer)hash.get("COUNT");
		        		int status = (Integer)hash.get("STATUS");
		        		String domainName =(String)hash.get("DOMAIN_NAME");
		        		if(status == 1 || status==0){
		        			 dynamicDetails.put("count", count);
					         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.member_link"), domainName));
					         dynamicDetails.put("DOMAIN_STATUS_LIST", domainStatusList);
					         dynamicDetails.put("errorCount", 0);
					         dynamicDetails.put("errors", domainStatusList);
					         dynamicDetails.put("isErrorOccurred", false);
					         dynamicDetails.put("range", 25);
					         dynamicDetails.put("generatedTime", "");
		        		}
		        	}
		        }
        	}
        	else{
        		 dynamicDetails = new JSONObject();
        		 dynamicDetails.put("isCompleted", true);
		         ClientUtil.writeJSONResponse(response, dynamicDetails);
        	}
		}
		else{
			boolean isDataReport = false;
			if(request.getParameter("isDataReport")!=null && request.getParameter("isDataReport").equals("true")){
			dynamicDetails = dynamicUpdator.getJSONObject(rb);
			}
			else{
				
				JSONObject reqJsonObject= new JSONObject(request.getParameter("params"));
				if(!reqJsonObject.has("viewType"))
					reqJsonObject.put("viewType", 0);
				else
					reqJsonObject.put("isEmber", true);
				dynamicDetails=dynamicUpdator.getJSONObject(reqJsonObject,rb);
			
				if(dynamicUpdator.getWaitingForSync())
				{	
					ADSyncStatusObject statusObj1 = dynamicUpdator.getSyncStatusObject();
					if(ClusterUtil.isClusteringEnabled()) {
		        		ADSyncStatusUpdater.getInstance().updateStatusObjectFromNodes(generationId);
		        	}
		        	for(Long viewId : statusObj1.nonRangedViewSyncIDList.keySet()){
			        	ArrayList<Hashtable> list = (ArrayList) statusObj1.syncIdVSDomainStatusList.get(viewId);
			        	for(Hashtable hash : list){
			        		int count = (Integer)hash.get("COUNT");
			        		int status = (Integer)hash.get("STATUS");
			        		String domainName =(String)hash.get("DOMAIN_NAME");
			        		if(status == 1){
			        			 dynamicDetails.put("count", count);
						         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName));
			        		}
			        	}
			        }
			        for(Long viewId : statusObj1.rangedAttrSyncIDList.keySet()){
			        	ArrayList<Hashtable> list = (ArrayList) statusObj1.syncIdVSDomainStatusList.get(viewId);
			        	for(Hashtable hash : list){
			        		int count = (Integer)hash.get("COUNT");
			        		int status = (Integer)hash.get("STATUS");
			        		String domainName =(String)hash.get("DOMAIN_NAME");
			        		if(status == 1){
			        			 dynamicDetails.put("count", count);
						         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.member_link"), domainName));
			        		}
			        	}
			        }
		        
				}
           	}

            if(listener!=null){
            	dynamicDetails.put("countDisplayMessage",rb.getString(listener.getCountDisplayMessage()));
            }
           	else{
           		dynamicDetails.put("countDisplayMessage",rb.getString("admp.reports.common.stat_msg.no_of_objects"));
           	}
            if((dynamicDetails.has("isCompleted") && dynamicDetails.getBoolean("isCompleted")) ){
	           	DataObject errorDetails=CommonUtil.getPersistence().constructDataObject();
	           	if(listener!=null && listener.errorMessage!=null && !listener.errorMessage.isEmpty()){
	           		String errorMessage = listener.errorMessage;
	           		Row r = new Row("ReportResultErrorDetails");
	           		r.set("REPORT_GENERATION_ID", generationId);
	           		r.set("INPUT_NAME","__overallstatusmsg__");
	           		r.set("ERROR_MESSAGE",errorMessage);
	           		errorDetails.addRow(r);
	           	}
	           	if(listener.isMultiDC()){
	           		Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit","REG_ID"),listener.getMultiSyncRegId(),0);
	           		crit=crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit","IS_SUCCESS"),false,0));
					DataObject dataObj= CommonUtil.getPersistence().get("ADSADSyncMultiDCResultsAudit",crit);
					if(!dataObj.isEmpty()){
				    	int count = 0;
	            		Iterator it = dataObj.getRows("ADSADSyncMultiDCResultsAudit");
	            		JSONArray errJSONArray = new JSONArray();
	            		while(it.hasNext()){
	            			Row r = (Row)it.next();
	            			String dcName = (String)r.get("DC_NAME");
	            			String errMsg = (String)r.get("STATUS_MESSAGE");
	            			JSONObject jsonObject= new JSONObject();
							jsonObject.put("INPUT_NAME",dcName);
							jsonObject.put("ERROR_MESSAGE",rb.getString(errMsg));
							errJSONArray.put(jsonObject);
							count++;
	            		}
	            		
	            		dynamicDetails.put("errorCount",count);
						dynamicDetails.put("errors",errJSONArray);
					}
	           	}
	           	else{
	           		JSONArray errMsg = ReportController.getInstance().getErrorMsg(generationId);
	           		if(errMsg!=null && errMsg.length()>=1){
	           			for(int i=0;i<errMsg.length();i++){
	           				JSONObject curErr = errMsg.getJSONObject(i);
	           				Row r = new Row("ReportResultErrorDetails");
	           				r.set("REPORT_GENERATION_ID", generationId);
	           				r.set("INPUT_NAME", curErr.getString("INPUT_NAME"));
	           				r.set("ERROR_MESSAGE",curErr.getString("ERROR_MESSAGE"));
	           				errorDetails.addRow(r);
	           			}
	           		}
	           			
				   if (!errorDetails.isEmpty()) {
						CommonUtil.getPersistence().add(errorDetails);
				   }
	           	}
	           	if (request.getParameter("reportId") == null || !request.getParameter("reportId").equals("518")) {
					ReportController.getInstance().removeGenId(generationId);
				}
		
           	}
        }
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        dynamicDetails.put("DOMAIN_STATUS_LIST", domainStatusList);
        out.println(dynamicDetails.toString());
        out.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
