/*
 * Builds the data for a dashboard graph component, combining the graph's stored settings with
 * counts and links for each report tied to the graph. getDataModel loads the ADSGraphs row named
 * by the container id into a model, copies the request options onto it, then passes that model and
 * the request to getGraphData. getGraphData works out the login, checks that reports are delegated
 * to it, and fills maps keyed by priority id from the ADSDataProvider rows and the daily report
 * results. isDataAvailable is instance state set only inside getGraphData, so it reflects a graph
 * only after getDataModel has run.
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.SchedulerAction;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GraphDataProvider implements ComponentDataProvider{

		/**
		 * Becomes true once any report of a graph has an entry in the daily count results; the
		 * shown code only ever sets it to true.
		 */
		private boolean isDataAvailable = false;
		
		public boolean isDataAvailable(){
			return isDataAvailable;
		}
		
		@Override
		public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) {
			try {
				// containerId is the GRAPH_ID key; if that lookup fails, the model is empty and
				// getGraphData then fails reading GRAPH_NAME, returning an empty object.
				JSONObject graphModel =  getGraphModel(dataModel.getLong("containerId"));
				String domainName = dataModel.getString("domainName");
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				// The stored DOMAIN_NAME replaces the requested name only when DomainHandler
				// returns details; an empty result keeps the name as sent.
				if(domainDetails.length() != 0 )
					domainName = domainDetails.getString("DOMAIN_NAME");
				
				graphModel.put("GRAPH_TYPE", dataModel.getString("type"));
				graphModel.put("DOMAIN_NAME", domainName);
				graphModel.put("DURATION", dataModel.get("duration").toString());
				graphModel.put("USER_ID", dataModel.getLong("userId"));
				// In org.json, putting a null value removes the key, so a request without locale
				// leaves no LOCALE key, which getGraphData tests with has.
				graphModel.put("LOCALE", dataModel.has("locale") ? dataModel.get("locale") : null);
				if(dataModel.has("isRefreshed"))
					graphModel.put("isRefreshed", dataModel.getBoolean("isRefreshed"));
				dataModel.put("GRAPH_MODEL",graphModel);
				dataModel.put("GRAPH_DATA",getGraphData(graphModel, request));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return dataModel;
		}	

		private JSONObject getGraphData(JSONObject graphModel, HttpServletRequest request){
			JSONObject graphData = new JSONObject();
			JSONObject graphReportCounts = new JSONObject();
			JSONObject graphReportURLs = new JSONObject();
			JSONObject graphNames = new JSONObject();
			JSONObject graphIds = new JSONObject();
            JSONObject graphOrder = new JSONObject();
            
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			String userName = request.getParameter("userName");
			String loggedInDomainName = null;
            String isProductUser = request.getParameter("isProductUser");
            
            try{
            
            if(graphModel.has("LOCALE"))
        		rb =  ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale(graphModel.getString("LOCALE")));
			// A session credential always wins; request parameters name the user only when
			// domainName is given and no credential exists.
			if(request.getParameter("domainName")==null || AuthUtil.getUserCredential() != null){
				Credential credential = AuthUtil.getUserCredential();
				if(credential != null){
					loggedInDomainName = credential.getDomainName();
					userName = credential.getLoginName();
				}
			}else{
				if("true".equalsIgnoreCase(isProductUser)){
					loggedInDomainName = "ADManager Plus Authentication";
				}
				else{
					JSONObject domainProperties = DomainHandler.getDomainDetails(request.getParameter("domainName"));
					loggedInDomainName = domainProperties.getString("DOMAIN_FLAT_NAME");
				}
				
			}
			// A missing or empty user name falls back to the admin account in the product's own
			// authentication domain.
			if(userName == null || userName.equals(""))
				{
				userName="admin";
				loggedInDomainName="ADManager Plus Authentication";
				}
			
			Long loginId = CommonUtil.getLoginId(userName,loggedInDomainName);
			ArrayList<Long> roleIdList = HelpdeskUtil.getHelpdeskRoleList(loginId);
			// When reports are not delegated to this login, graphData is returned with no keys.
			boolean showReports = HelpdeskUtil.isReportsTabDelegated(roleIdList, loginId);
/**
	     	 *if a delegated user has no access to any reports then graph should not shown for them		  
	    	 */
			if(showReports){
		
            String domainName =	graphModel.getString("DOMAIN_NAME");
            String graphName = graphModel.getString("GRAPH_NAME");
            
			graphData.put("DOMAIN_NAME", domainName);
			graphData.put("LOGIN_ID", loginId);
			graphData.put("isProductUser", isProductUser);
			if(graphModel.has("isRefreshed") && graphModel.getBoolean("isRefreshed"))
				SchedulerAction.refreshGraph(domainName, loginId, graphName);
			Hashtable hash =  ReportHandler.getDailyReportResults(domainName, loginId);
			// Results are keyed first by domain, then the inner table holds generationIds and
			// count, both keyed by report name.
			Hashtable h = (Hashtable)hash.get(domainName);
		
			if(h != null){
				Properties genId = (Properties)h.get("generationIds");
				Properties count = (Properties)h.get("count");
				Criteria criteria = new Criteria(Column.getColumn("ADSDataProvider", "GRAPH_ID"), graphModel.get("GRAPH_ID").toString(), QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSDataProvider", criteria);
					if(!dO.isEmpty()){
					Iterator it = dO.getRows("ADSDataProvider");
					while(it.hasNext()){
						Row r = (Row)it.next();
						String reportUrl = (String)r.get("URL");
                        String directUrl = (String)r.get("DIRECT_URL");
						String reportName = (String)r.get("REPORT_NAME");
						String url = CommonUtil.getFQPURL(directUrl, request);
						// Placeholders are filled in turn: ${UR} with the full direct URL, ${GID}
						// with the generation id or the text null, ${DN} with the domain; a
						// template ending gid=${GID} with id 42 becomes gid=42.
						reportUrl = reportUrl.replace("${UR}", url);
						reportUrl = reportUrl.replace("${GID}",  genId.containsKey(reportName) ? ((Long)genId.get(reportName)).toString() : "null");
            			reportUrl = reportUrl.replace("${DN}",  domainName);
						// All five maps use PRIORITY_ID as key, so two rows with the same priority
						// overwrite each other; REPORT_ORDER maps each priority to itself.
						graphReportURLs.put(r.get("PRIORITY_ID").toString(), reportUrl);
						graphReportCounts.put(r.get("PRIORITY_ID").toString(), count.containsKey(reportName) ? ((Integer)count.get(reportName)).intValue() : 0);
						if(count.containsKey(reportName))
							isDataAvailable = true;
						// DISPLAY_NAME is a resource key, translated with the LOCALE bundle when
						// one was given, otherwise with the request's bundle.
						graphNames.put(r.get("PRIORITY_ID").toString(), rb.getString((String)r.get("DISPLAY_NAME")));
						graphIds.put(r.get("PRIORITY_ID").toString(),  r.get("REPORT_ID"));
                        graphOrder.put(r.get("PRIORITY_ID").toString(), r.get("PRIORITY_ID").toString());
					}
				}
			  }
			graphData.put("REPORT_COUNTS", graphReportCounts);
			graphData.put("REPORT_URLS", graphReportURLs);
			graphData.put("REPORT_DISPLAY_NAMES", graphNames);
			graphData.put("REPORT_IDS", graphIds);
	        graphData.put("REPORT_ORDER", graphOrder);
			}
        }catch(Exception e){
			e.printStackTrace();
		}
			// After an exception this holds whatever was put before it.
			return graphData;
		}
		
		private JSONObject getGraphModel(Long graphId){
			JSONObject graphModel = new JSONObject();
			try{
				Criteria c = new Criteria(Column.getColumn("ADSGraphs","GRAPH_ID"), graphId, QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSGraphs", c);
				// Every column of the row becomes a key, which is how GRAPH_ID and GRAPH_NAME
				// reach getGraphData; if the lookup throws, the empty model is returned.
				Row graphRow = dO.getRow("ADSGraphs");
				List<String> columns = graphRow.getColumns();
				for(String col : columns){
					graphModel.put(col,graphRow.get(col));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return graphModel;
		}

}
