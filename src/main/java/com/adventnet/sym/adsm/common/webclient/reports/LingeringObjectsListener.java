/*
 * Backs the lingering-objects replication report, covering both the report run and the clean-up of
 * selected lingering objects. start reads the chosen domain, destination servers and source
 * servers from the request JSON and maps the source servers to NTDS DSA GUIDs. It then starts an
 * Action thread, which registers the generation with the queue, hands both lists to a
 * LingeringObjectsProcessor and waits for the queue to finish. Each result property set passed to
 * addRow is filtered, counted against the license, keyed, queued and pushed to the UI. mgmtAction
 * starts a ModifyAction thread that removes the selected objects one at a time, streams progress
 * scripts and writes an audit record.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.replication.LingeringObjectsProcessor;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUVHCache;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LingeringObjectsListener extends AbstractReplReportsListener{
	
	/**
	 * Column used as the row key for both the base and temporary tables, and sent as tableKey in
	 * the queue properties.
	 */
	public static String TABLE_KEY = "UNIQUE_ID";
    private Properties dcProps = new Properties();
	private ArrayList ncList = new ArrayList();
	private ArrayList domainList = new ArrayList();

	/**
	 * Points the key fields at UNIQUE_ID and uses the lingering-object cache held by
	 * ReplicationUVHCache.
	 */
	public LingeringObjectsListener() {
		this.tableKey = TABLE_KEY;
		this.tempTableKey = TABLE_KEY;
		this.uvhCache = ReplicationUVHCache.getInstance().getLingObjCache();
		this.domainList.add(this.domainName);
	}
	
	/**
	 * Sets up the report from its definition row without a request. The default bundle is loaded
	 * only if no bundle is set yet, whereas the request variant always replaces it with a locale
	 * bundle.
	 */
	public void init(Row r) {
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		if(rb == null) {
			rb = ResourceBundleMgr.getInstance().getBundle();
		}
		title = (String) r.get("REPORT_NAME");
	}
	
	/**
	 * Request-scoped setup: uses a bundle for the client's locale and also takes the generation id
	 * from the request.
	 */
	public void init(HttpServletRequest request, Row r) {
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
	
	/**
	 * Builds a fresh table each call, so Action.run can add domainName without touching later
	 * calls. "updateMultiValues" applies to the report run, while ModifyAction registers with
	 * "addOrUpdate".
	 */
	public Hashtable getQueueProps(){
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName",baseTableName);
		tableProps.put("resultTableName",resultTableName);
		tableProps.put("generationId",generationId);
		tableProps.put("resultHandling","updateMultiValues");
		tableProps.put("tableKey",TABLE_KEY);
		return tableProps;
	}
	
	/**
	 * Left empty, so start does no attribute validation for this report.
	 */
	protected void checkAttributeList(ArrayList attributeList)
    {
        
    }
	
	 /**
	  * Runs the report with empty DC and DSA GUID lists.
	  */
	 protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	    {
		 doAction(domainName, loginId, distinguishedName, new ArrayList(), new ArrayList(),attributeList, listener);
	    }

	 /**
	  * The distinguishedName argument is not read. Exceptions are printed and swallowed, so
	  * Action.run still goes on to updateQueue after a failure here.
	  */
	 protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList dcList, ArrayList dsaGuid, ArrayList attributeList, NativeListener listener) throws Exception
	    {
	        try
	        {
	        	Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
	        	// Credentials count as configured only if USER_NAME exists, is non-null and is
	        	// non-empty. Otherwise a no_creds error keyed by the domain is stored and the
	        	// processor never starts.
	        	if (!(domainDetails.containsKey("USER_NAME") && domainDetails.getProperty("USER_NAME")!=null && !domainDetails.getProperty("USER_NAME").isEmpty())) {
	        		Hashtable errorProp = new Hashtable();
	        		errorProp.put(domainName, rb.getString("admp.reports.replication.native.error.no_creds"));
	        		setNativeError(domainName, errorProp);
	        	}
	        	else {
	        		LingeringObjectsProcessor lObjProcessor = new LingeringObjectsProcessor(domainName,loginId,this);
	        		lObjProcessor.fillInputQueue(dcList,dsaGuid);
	        		lObjProcessor.startProcess();
	        	}
	        	
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }       
	        
	    }
	 
	 /**
	  * Writes one ReportResultErrorDetails row per key, tagged with the current generationId.
	  * errorMessage takes the first message enumerated while it is still null or empty, and
	  * Hashtable order is unspecified. An empty table persists nothing.
	  */
	 public void setNativeError(String domainName, Hashtable errorProp) {
		try {
			DataObject errorDetails = CommonUtil.getPersistence().constructDataObject();
			Enumeration keys = errorProp.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Row r = new Row("ReportResultErrorDetails");
				r.set("REPORT_GENERATION_ID",generationId);
				r.set("INPUT_NAME", key);
				r.set("ERROR_MESSAGE",(String)errorProp.get(key));
				if(errorMessage == null || errorMessage.isEmpty()) {
					errorMessage = (String)errorProp.get(key);
				}
				errorDetails.addRow(r);
			}
			if (!errorDetails.isEmpty()) {
				CommonUtil.getPersistence().add(errorDetails);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Background run of the report. It holds the inputs captured by start, so the request thread
	  * returns at once.
	  */
	 public class Action extends Thread{
			private String domainName = null;
			private ArrayList attributeList = null;
			private NativeListener listener = null;
			private Map inputParams = null;
			private Long loginId = null;
			private ArrayList dcList = null;
			private ArrayList dsaGuid =null;
			public Action(Long loginId,String domainName,Map params, ArrayList dcList, ArrayList dsaGuid, ArrayList attributeList,NativeListener listener)
			{
				this.domainName = domainName;
				this.loginId = loginId;
				this.dcList = dcList;
				this.dsaGuid = dsaGuid;
				this.attributeList = attributeList;
				this.listener = listener;
				inputParams = params;
			
			}
			public void run(){
				// Clears error state from an earlier run. The errorList is swapped for a new table
				// only when it holds entries.
				errorMessage = null;
				if(!errorList.isEmpty()){
					errorList = new Hashtable();
				}
				Hashtable tableProps = getQueueProps();
				try{
			        setDomainName(domainName);
					// The domain goes into the properties only here, because getQueueProps does
					// not include it.
					tableProps.put("domainName", domainName);
	        	    // Registration happens before doAction starts the processor, so the queue
	        	    // knows the generation before any row is added for it.
	        	    queue.registerForUpdation(baseTableName,generationId,tableProps);
                	// Calls the outer seven-argument doAction, passing the domain name in the
                	// distinguishedName slot.
                	LingeringObjectsListener.this.doAction(domainName, loginId, domainName, dcList, dsaGuid, attributeList, listener);
					// Blocks this thread until the queue reports the generation complete.
					updateQueue();
                
				}catch(Exception e){
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
				// Counters are reset and completedAction runs even when doAction or the wait
				// threw.
				updatedCount=0;
				totalCount=0;
				completedAction();
			}
	 }
	 /**
	  * Polls the queue every 100 ms with no time limit. An interrupted sleep is printed and
	  * polling continues, but an exception from isCompleted ends the wait. addRow also calls this,
	  * which blocks the calling thread.
	  */
	 public void updateQueue() {
			try{
				while(!queue.isCompleted(generationId)){
					try{
						Thread.sleep(100);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	 
	 /**
	  * Copies the listener's login, generation, report id and bundle into the params. Each
	  * top-level key holds a view object whose sort, match and search settings are set in turn, so
	  * with several keys the last one iterated wins. An empty JSON leaves only the base fields
	  * set.
	  */
	 private ReportReqParams initReportParams(JSONObject params){
		 	ReportReqParams reqParams = new ReportReqParams();
		 	reqParams.setLoginId(loginId);
		 	reqParams.setGenerationId(generationId);
		 	reqParams.setReportId(reportId);
		 	reqParams.setRb(rb);
		 	JSONObject viewParams;
			Iterator<String> itr = params.keys();
			while(itr.hasNext()){
				String key = itr.next();
				viewParams=params.getJSONObject(key);
				reqParams.setSortAttribId(viewParams.getInt("sortAttribId"));
				reqParams.setSortOrder(viewParams.getBoolean("sortingOrder"));
				reqParams.setMatchCriteria(viewParams.getString("matchingCriteria"));
				reqParams.setSearchStringJson(viewParams.getJSONObject("searchText"));
				reqParams.setSearchCriteriaTypeJson(viewParams.getJSONObject("searchCriteriaType"));
			}
	 return reqParams;
	 }
		
	 /**
	  * Builds an ExportDataSource from the view columns and the parsed "params", marking it as a
	  * report list with the report name. If the factory returns null for the type, request and
	  * response handling has still run but no export starts.
	  */
	 public void exportReport(Row reportDetails,String reportType,Map inputParams,HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
		ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
	 	JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
	 	ReportReqParams reqParams = initReportParams(reqParamsJSON);
	 	String reportName = (String)reportDetails.get("REPORT_NAME");
	 	inputParams.put("reportList", "true");
	 	inputParams.put("reportName",reportName);
	 	ExportDataSource exportDS = new ExportDataSource(inputParams,attributelist,listener,reqParams);
		exportDS.handleRequestAndResponseParameters(request,response,reportType);
		ADMPExportFactory aef = new ADMPExportFactory();
		ADMPExport exportObj = aef.createExportInstance(reportType);
		if(exportObj!=null){
			exportObj.startExport(exportDS);
		}
	}
	 /**
	  * For each id under key, stores an input row through ListenerUtil.fillValues and joins the
	  * display values with ", ". For example, {"a":"DC1","b":"DC2"} gives "DC1, DC2" in key
	  * iteration order. A non-string value throws into the catch, and the request attribute is
	  * then not set.
	  */
	 public void fillInputDetails(String inputTable,JSONObject params,String key,HttpServletRequest request)
	    {
	        try
	        {
	            JSONObject selectedObjects = params.getJSONObject(key);
	            ArrayList valuesList = new ArrayList();
	            String valueStr = "";
	            Iterator<String> idIter = selectedObjects.keys();
	            while(idIter.hasNext())
	            {
	                String id = idIter.next();
	                if(valueStr.equals(""))
	                    valueStr = (String)selectedObjects.get(id);
	                else
	                    valueStr = valueStr +", "+(String)selectedObjects.get(id);
	                Hashtable inputs = new Hashtable();
	                inputs.put("INPUT_PROPERTY_NAME", key);
	                inputs.put("INPUT_PROPERTY_VALUE", id);
	                inputs.put("REPORT_GENERATION_ID", generationId);
	                ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
	                valuesList.add(inputs);
	            }
	            request.setAttribute(key, valueStr);
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	/**
	 * Entry point for a report run. The login id comes from the session into a local variable and
	 * is passed to Action; the inherited loginId field is not set here.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
    {    		
		try
        {
            checkAttributeList(attributeList);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject inputDcList=null, inputSrcList=null;
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("selectedDomain");
            inputDcList = (JSONObject) params.get("destServers");
            inputSrcList = (JSONObject) params.get("srcServers");
            getDescription(new Object[]{domainName});
            Iterator<String> objectGuids = inputDcList.keys();
            ArrayList dcList = new ArrayList();
            Map inputParams = new HashMap();
            // Keys of destServers are GUIDs; only the values go into dcList.
            while(objectGuids.hasNext()){
                String guid = objectGuids.next();
                dcList.add(inputDcList.get(guid));
            } 
            ArrayList ntdsDSAGuidList=ReplicationUtil.getNTDSDSAGuid(domainName, inputSrcList);
            
            // Entries still left in srcServers after the mapping call are stored as cannot-map
            // errors. Action.run later clears errorMessage, but these persisted rows stay.
            if(!inputSrcList.isEmpty()) {
            	Iterator errorDCs = inputSrcList.keys();
				Hashtable errorTable = new Hashtable();
				while(errorDCs.hasNext()){
					String errorDC = (String) errorDCs.next();
					errorTable.put(errorDC, rb.getString("admp.reports.replication.native.error.cannot_map_to_ntdsdsa"));
				}
				setNativeError(domainName,errorTable);
            }
			// inputParams is an empty map at this point.
			Action action = new Action(loginId, domainName, inputParams, dcList, ntdsDSAGuidList, attributeList, this);
			action.start();

        }catch(Exception e){
        	e.printStackTrace();
        }
         
    }
	/**
	 * Handles one result property set. Only EVENT_ID 1946 continues, and EVENT_ID is removed from
	 * prop before the row is built. If EVENT_ID is missing or not a Long, the exception is printed
	 * and the row is still processed.
	 */
	public void addRow(Properties prop)
    {
		reportLogger.log(Level.FINE,"RESULT FROM NATIVE : "+prop.toString());
        try{
            Long eventId = (Long)prop.remove("EVENT_ID");
            if(!eventId.equals(1946L)){
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // With no license count or report id, nothing is added and continueAction is cleared.
        if(noOfObjects!=null && reportId!=null)
        {
	        if(!noOfObjects.equalsIgnoreCase("unlimited"))
	        {
	            try{
	                int licensedCount = Integer.parseInt(noOfObjects);
	                // The limit applies when totalCount has reached it and either the report id is
	                // below 100 or the limit is exactly 100. For example, with limit 50, report 20
	                // stops at totalCount 50, while report 150 never stops. A non-numeric limit is
	                // printed and ignored.
	                if((reportId.intValue()<100 && totalCount>=licensedCount)|| (totalCount>=licensedCount && licensedCount==100)){
	                    // Waits for the queue to finish before flagging the stop, so this call
	                    // blocks.
	                    updateQueue();
                	    continueAction=false;
                	    System.out.println("Number Of Objects exceeded beyond the License Limit");
                	    return;
                	}
	            }catch(Exception e){
	                e.printStackTrace();
	            }

	        }
	        try{
	    	// An empty set returns before totalCount is incremented.
	    	if(prop==null || prop.isEmpty()){
	    		return;
	    	} 
	    	totalCount++;
	    	// Only the first element of each list is used. GUID "g1" with source "DC1" and
	    	// destination "DC2" gives "g1_DC1_DC2", so one object seen on several DC pairs yields
	    	// separate rows.
	    	String guid = (String)((ArrayList)prop.get("OBJECT_GUID")).get(0);
	    	String constructedGuid = guid+"_"+((ArrayList)prop.get("SOURCE_DC")).get(0)+"_"+((ArrayList)prop.get("DEST_DC")).get(0);
	    	Long uniqueId = getUniqueId(constructedGuid);
	    	// The view attribute list is loaded only while updatedCount is below 1, and Action.run
	    	// resets it to 0.
	    	if(updatedCount<1){
                	viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId,loginId);
	    	}
            		Hashtable tableRowMap = new Hashtable();
            		Hashtable relationalTableRowMap = new Hashtable();
            	        Properties uiValues = new Properties();
			Hashtable stringRowMap = new Hashtable();
            		// The four maps start empty and are filled by the six-argument addRow before
            		// being queued.
            		addRow(prop,uniqueId,tableRowMap,relationalTableRowMap,uiValues,stringRowMap);
			queue.add(generationId,uniqueId.toString(),tableRowMap,relationalTableRowMap,baseTableName,stringRowMap);
	        	// Keeps both lists free of duplicates; contains scans the whole list each time.
	        	if(!guidList.contains(guid)){
	            	guidList.add(guid);
	        	}
	        	if(!uniqueIdList.contains(uniqueId)){
	            	uniqueIdList.add(uniqueId);
	        	}
            	Integer attributeId;
                	// Builds a JS array literal of view values in view-attribute order, using '-'
                	// for blank values. For example, values "x" and blank give "['x','-']".
                	StringBuffer b = new StringBuffer();
                	b.append("[");
                	for(int i=0;i<viewAttributeList.size();i++)
                	{
                       	attributeId = (Integer) viewAttributeList.get(i);
				b.append("'");
				String s = (String) uiValues.get(attributeId);
				if(s!=null && !s.trim().equalsIgnoreCase("")) {
				 	s = ListenerUtil.getDynamicUpdateValues(attributeId,s);
				 	b.append(s);
				}
				else {
					b.append("-");
				}
				b.append("'");
                        	if(i!=viewAttributeList.size()-1) {
                            		b.append(",");
                        	}
                	}
                	b.append("]");
                	updateUI(uiValues,null,guid,b.toString());
	    	
			queue.checkForNextUpdate(generationId);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 	}
        }else{
    	    continueAction=false;
    	    System.out.println("Number Of Objects exceeded beyond the License Limit");
        }
    }
	/**
	 * Starts clean-up only when no action is running. If isCompleted is false, the request is
	 * ignored. The flags are reset, and queue and result registrations are made before the rows
	 * are resolved.
	 */
	public void mgmtAction(HttpServletRequest request, Hashtable params)
    {
		try {
			HttpSession session = request.getSession();
		    loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		    String hostId = request.getRemoteHost(); 
		    try
	        {
	            Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
	    	    Hashtable dnDomainNameMap =(Hashtable) domainsAndOUs.get("dnDomainNameMap");
	    		params.put("dnDomainNameMap", dnDomainNameMap);
	            if(isCompleted)
	            {
	                isCompleted = false;
	                continueAction = true;
	                statusController.setIsCompleted(false);
	                Integer mgmtReportId = (Integer) (Integer)params.get("mgmtReportId");
	                DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
	                Row mgmtReport = obj.getFirstRow("ADSMReports");
	                // Results of the management action always go to this fixed table.
	                mgmtResultTableName = "ADSMReplMgmtResult";
	                ArrayList objectIds = getObjIdList();
	                queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
	                resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
	                JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
	                
	                ArrayList selectedSidList =ReportResultInputUtil.getSelectedSids(selectedSidsJson,resultTableName, generationId,
							baseTableName, null);
	                
        			// The domain is replaced only when rows were selected and a domain could be
        			// derived from them. Otherwise the current domainName is used.
        			if(!(selectedSidList==null || selectedSidList.isEmpty())) {
        				String domain =ReplicationUtil.getDomainNameForLingeringObject(selectedSidList);
        				if(domain!=null) {
        					setDomainName(domain);
        				}
        			}
        			ArrayList list = ReplicationUtil.getMgmtRows(domainName,selectedSidList);
					ModifyAction modAction = new ModifyAction(hostId,params, list);
					modAction.start();
	            
	            }
	        }catch(Exception e) {
	            e.printStackTrace();
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
	/**
	 * Removes the selected lingering objects one at a time, reporting each outcome to the page,
	 * the status controller, the result table and the audit record.
	 */
	private class ModifyAction extends Thread{
		private String hostId;
		private Hashtable params;
		private ArrayList list;
		private ArrayList messageList = new ArrayList();
		private int modifyCount = 0;
		/**
		 * Resource keys used to describe this action in the audit record.
		 */
		private String moduleName = "admp.deleg.hdt_deleg.cre_role.text.ad_management";
	    private String actionCategory = "admp.reports.heading.replication_reports";
	    private String actionName = "admp.reports.replication.lingering_objects_report.mgmt.action_name";
	    public ModifyAction(String hostId, Hashtable params, ArrayList list)
	    {
			this.hostId = hostId;
			this.params = params;
			this.list = list;
	    }
	    /**
	     * Writes messages buffered while out was null, in their original order, then empties the
	     * buffer.
	     */
	    private void updatePreviousList()
	    {
	        if(messageList.size()>0){
	            for(int i=0;i<messageList.size();i++)
	            {
	                out.write((String)messageList.get(i));
	                out.flush();
	            }
	            messageList.clear();
	        }
	    }
	    /**
	     * Each call advances modifyCount, so the first call sends updateCount('1'). When out is
	     * available, earlier buffered messages are written first to keep the order. Otherwise both
	     * scripts are buffered. The status and stored SID message are updated in either case.
	     */
	    private void updateMessage(String guid,String message)
        {          
            modifyCount++;
            String s = "<script>if(this.load) updateMessage('"+guid+"','"+message+"')</script>";            
            String countScript = "<script>if(this.load) updateCount('"+modifyCount+"')</script>";
            reportLogger.log(Level.FINE,"To Be updated Message.. "+s+" and the count : "+countScript);
            if((out!=null))
            {
                updatePreviousList();
                out.write(s);
                out.flush();
                out.write(countScript);
                out.flush();                    
            }
            else
            {
                messageList.add(s);
                messageList.add(countScript);
            }
            Properties mgmtStatus = new Properties();
            mgmtStatus.put("message",message);
            statusController.updateStatus(mgmtStatus,"",guid);
            ReportHandler.updateSIDMessage(mgmtResultTableName,mgmtGenerationId,guid,message);
        }
	    @Override
	    public void run() {
	    	try {
                Hashtable tableProps = new Hashtable();
                tableProps.put("baseTableName", baseTableName);
                tableProps.put("resultTableName", mgmtResultTableName);
                tableProps.put("generationId",mgmtGenerationId);
                tableProps.put("resultHandling", "addOrUpdate");
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Long.parseLong((params.get("mgmtReportId")).toString()), actionName, actionCategory, (ArrayList)null,auditDataObj,rb, moduleName);
                updateResult = false;
                queue.registerForUpdation(baseTableName, generationId, tableProps);
                for(int i=0;i<list.size() &&continueAction;i++){
                  // Each object has its own try, so a failure on one does not stop the rest.
                  try {
                    Hashtable result = (Hashtable)list.get(i);
                    Long uniqueId = (Long)result.get("UNIQUE_ID");
                    String objectName = (String) result.get("DISPLAY_NAME");
                    String objectDN = (String) result.get("DISTINGUISHED_NAME");
                    String destDC = (String) result.get("DEST_DC");
                    String srcDCNtdsDN = (String)result.get("nTDSDSA");
                    Hashtable audit_info = new Hashtable();
                    // If no domain is set, it is taken from the first object's DN and then reused
                    // for every later object.
                    if(domainName ==null || domainName.isEmpty()) {
                    	 domainName = DomainUtil.getDomainNamefromDN(objectDN);
                    }
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, domainName, auditDataObj);
                    audit_info.put("object_id", object_id);
                    // The result is a resource key. The UI receives the localized text, while the
                    // audit record stores the raw key.
                    String message = ReplicationUtil.removeLingeringObject(domainName,loginId,objectDN,destDC,srcDCNtdsDN);
                    StringBuilder auditMessage = new StringBuilder();
                    auditMessage.append(message);
                    updateMessage(uniqueId.toString(),rb.getString(message));
                    audit_info.put("error_msg", auditMessage.toString());
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                  } catch(Exception e) {
                    e.printStackTrace();
                  }
                }
                // completedAction runs before updateResult is set and before the audit data is
                // saved.
                completedAction();
                updateResult = true;
                CommonUtil.getPersistence().update(auditDataObj);
	    	}catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
	    }
	}
}
