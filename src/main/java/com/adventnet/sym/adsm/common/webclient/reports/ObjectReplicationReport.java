/*
 * Runs an object replication status report. start reads the JSON "params" request parameter into
 * lists of replication servers, objects and source servers, sets the description, then launches an
 * Action thread. The thread registers the base table with the queue and calls
 * ADHandler.getObjectReplicationStatus with this report as the NativeListener. It then polls until
 * the queue marks the generation complete, and calls completedAction. Rows reaching addRow are
 * kept only if their source DSA invocation GUID is among the source servers collected in start.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectReplicationReport extends AbstractReplReportsListener 
{
	/**
	 * Source server values gathered in start; addRow compares each row's first
	 * SOURCE_DSA_INVOCATION_GUID against this list.
	 */
	private ArrayList srcDCList=new ArrayList();
	/**
	 * Server text from getReportDomains, inserted into the description.
	 */
	private String directoryPath;
	
	public ObjectReplicationReport()
	{
		super();
		// Rows are keyed by object GUID in both the result and temporary tables.
		tableKey="OBJECT_GUID";
		tempTableKey="OBJECT_GUID";
	}

	/**
	 * Sets report metadata from the definition row without a request; the default bundle is loaded
	 * only if no bundle is set yet.
	 */
	public void init(Row r)
	{
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		if (rb == null){
			rb = ResourceBundleMgr.getInstance().getBundle();
		}
		title = (String) r.get("REPORT_NAME");
	}	
	
	/**
	 * Request variant: always loads the bundle for the request locale and takes the generation id
	 * from the request, which queue registration and stored inputs use.
	 */
	public void init(HttpServletRequest request,Row r)
	{
		HttpSession session = request.getSession();
		Locale locale = request.getLocale();				
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		title = (String) r.get("REPORT_NAME");
		setGenerationId(request);	
	}
	
	protected void checkAttributeList(ArrayList attributeList)
	{
	}
	
	protected void doAction(String domainName, Long loginId, String distinguishedName,ArrayList dcList,ArrayList dnList,ArrayList attributeList,NativeListener listener)throws Exception
   {
	   ADHandler.getObjectReplicationStatus(domainName,loginId,dcList,dnList,attributeList,listener);
   }
	
	public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response)
	{		
		try{
			checkAttributeList(attributeList);	
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");		
			// serverSid uses optString, so a missing key yields an empty string; the other keys
			// are required, and for the three JSON objects only their values are collected.
			JSONObject params=new JSONObject(request.getParameter("params"));
			String domainName = params.getString("selectedDomain");
			String sid = params.optString("serverSid");
			JSONObject inputDcList=(JSONObject)params.get("replServers");
			JSONObject inputSrcDCList=(JSONObject)params.get("sourceServers");
			JSONObject inputDNList=(JSONObject)params.get("objectList");
			Iterator<String> objectGuids=inputDcList.keys();
			ArrayList dcList=new ArrayList();
			ArrayList dnList=new ArrayList();
			Map inputParams= new HashMap();
			while(objectGuids.hasNext())
			{
				String guid = objectGuids.next();
				dcList.add(inputDcList.get(guid));
			}
			objectGuids=inputDNList.keys();
			while(objectGuids.hasNext())
			{
				String dn = objectGuids.next();
				dnList.add(inputDNList.get(dn));
			}
			objectGuids=inputSrcDCList.keys();
			while(objectGuids.hasNext())
			{
				String guid = objectGuids.next();
				srcDCList.add(inputSrcDCList.get(guid));
			}						
			// The description names the chosen servers using the text getReportDomains builds from
			// dcList.
			directoryPath = getReportDomains(dcList);
			desc = MessageFormat.format(rb.getString("admp.reports.replication_reports.reportdesc_report_generated_for_servers"),directoryPath);
			Action action = new Action(loginId,domainName,inputParams,dcList,dnList,attributeList,sid,this);
			action.start();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	public class Action extends Thread {
		private String domainName = null;		
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private Map inputParams = null;
		private Long loginId = null;
		private String serverSid = null;
		private ArrayList dcList=null;
		private ArrayList dnList=null;
		
		public Action(Long loginId,String domainName, Map inputParams,ArrayList dcList,ArrayList dnList, ArrayList attributeList,String serverSid,NativeListener li)		{
			this.domainName = domainName;
			this.loginId = loginId;
			this.dcList=dcList;
			this.dnList=dnList;
			this.attributeList = attributeList;
			listener = li;
			this.serverSid = serverSid;
			this.inputParams = inputParams;			
		}
		
		public void run() {
			// Error state from a previous run is cleared; errorList is replaced only when it holds
			// entries.
			errorMessage = null;
			if(!errorList.isEmpty()){
				errorList = new Hashtable();
			}
			ArrayList searchPath = (ArrayList)inputParams.get("path");
			Hashtable tableProps = getQueueProps();
			try{
				setDomainName(domainName);
				tableProps.put("domainName",domainName);
				// The base table is registered under this generation id before doAction runs, and
				// updateQueue later waits on the same id.
				queue.registerForUpdation(baseTableName,generationId,tableProps);
				// domainName is passed both as the domain and as the distinguished name argument.
				doAction(domainName, loginId, domainName,dcList,dnList,attributeList,listener);
				updateQueue();
			}catch(Exception e){
				e.printStackTrace();
				errorMessage = e.getMessage();
			}
			// Counts are reset and completedAction runs whether or not doAction failed; on failure
			// errorMessage holds the exception message.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}
	/**
	 * Polls queue.isCompleted every 100 ms with no timeout, returning only once the queue reports
	 * completion or the check throws.
	 */
	public void updateQueue()
	{
			try{
				while((!queue.isCompleted(generationId)))
				{
					try{						
						Thread.sleep(100);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
	}
	
	/**
	 * For each id in params[key], stores key, id and generation id through ListenerUtil.fillValues
	 * and joins the ids' values in key iteration order. For example, {"a":"DC1","b":"DC2"} can
	 * give "DC1, DC2", set as a request attribute under key.
	 */
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request)
	{
		try{
			JSONObject selectedObjects = params.getJSONObject(key);
			ArrayList valuesList = new ArrayList();
			String valueStr = "";
			Iterator<String> idIter = selectedObjects.keys();
			while(idIter.hasNext())
			{
				String id = idIter.next();
				if(valueStr.equals("")) {
					valueStr = (String)selectedObjects.get(id);
				}
				else{
					valueStr = valueStr + ", "+(String)selectedObjects.get(id);
				}
				Hashtable inputs = new Hashtable();
				inputs.put("INPUT_PROPERTY_NAME", key);
				inputs.put("INPUT_PROPERTY_VALUE", id);	
				inputs.put("REPORT_GENERATION_ID", generationId);

				ListenerUtil.fillValues(inputTable,reportId, inputs, generationId);
				valuesList.add(inputs);
			}
			request.setAttribute(key, valueStr);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads the stored inputs into the request through ListenerUtil.getInputValues; the returned
	 * map is always empty, and errors are only printed.
	 */
	@Override
	public java.util.HashMap updateAttributeList(Long generationId, Integer reportId, javax.servlet.http.HttpServletRequest request, JSONArray attributeList)
	{
		java.util.HashMap modifiedData = new HashMap();
		try
		{			
			ListenerUtil.getInputValues(generationId, reportId, request);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return modifiedData;
	}
	/**
	 * Rows without SOURCE_DSA_INVOCATION_GUID are dropped, as are rows whose first GUID value is
	 * not among the chosen source servers.
	 */
	public void addRow(Properties prop){
		if(prop.containsKey("SOURCE_DSA_INVOCATION_GUID")){
			String sourceDSAGuid=(String)((ArrayList)prop.get("SOURCE_DSA_INVOCATION_GUID")).get(0);
			if(srcDCList.contains(sourceDSAGuid)){
				super.addRow(prop);
			}
		}
	}
	
}
