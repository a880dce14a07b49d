/*
 * Runs a replication status report for a domain's domain controllers. Either start (from a web
 * request) or executeTask (from automation) builds the controller list and launches an Action
 * thread. That thread registers the report generation with the update queue, asks ADHandler for
 * replication status of each controller, and polls until the queue finishes. It then calls
 * completedAction, which writes back the UVH cache, may flag the domain, and records errors. The
 * filter methods limit result rows by INPUT_ID using inherited state such as resultTableName,
 * generationId, errorList and errorMessage, which the thread also changes.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUVHCache;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

public class ReplicationListener extends AbstractReplReportsListener{
	HashSet<String> locationList = new HashSet<String>();
	String session1;
	String directoryPath;
	/**
	 * Used as tableKey, as tempTableKey and as the "tableKey" queue property, so every path keys
	 * rows by the same column.
	 */
	public static String TABLE_KEY = "UNIQUE_ID";
	/**
	 * Receives errors reported during ADHandler.getReplicationStatus; setErrors reads them back
	 * after the queue finishes.
	 */
	private NativeError errHdlr = new NativeError();
	
	public Long getCategoryId(){
		Long categoryId = new Long(-1);
		return categoryId;
	}
	public boolean isResultViewOutputFilterAvailable(){
		return true;		
	}
	public String getOutputFilterLabelText() {
		return "admp.reports.folder_report.text.showing_folder_of";
	}
	
	protected void checkAttributeList(ArrayList attributeList){
		
	}
	
	/**
	 * Passes a null controller list to the full overload, so the DNS lookup and status query get
	 * null for dcList.
	 */
	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{
			doAction(domainName, loginId, distinguishedName, null, attributeList, listener);
	}

	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList dcList, ArrayList attributeList, NativeListener listener) throws Exception{
		// Controller DNS names are resolved first because the status query takes both the
		// controller list and this mapping.
		Properties dcVsDNS = ReplicationUtil.getDNSForDCs(dcList, domainName);
		ADHandler.getReplicationStatus(domainName, loginId, dcList, dcVsDNS, attributeList, listener, errHdlr);
	}
	
	/**
	 * The request parameter "inputs" takes priority over the inputObjects list stored in the form
	 * bean. For example, inputs ["a","b"] give INPUT_ID IN (a,b), ANDed onto any existing
	 * criteria, and they replace the bean's list for later requests.
	 */
	public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm bean, Criteria crit){
		try {
			String columnName = "INPUT_ID";
			ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
			String[] inputFiltervalues = request.getParameterValues("inputs");
			
			if(inputFiltervalues != null){
				inputObjects = new ArrayList();
				
				if(crit==null){
					crit = new Criteria(new Column(resultTableName, columnName), inputFiltervalues, QueryConstants.IN);
				}else{
		   			crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputFiltervalues, QueryConstants.IN));
				}
				
				for(int i =0 ;i<inputFiltervalues.length;i++){
					inputObjects.add(inputFiltervalues[i]);
					
					// collect the error messages of the selected inputs
					Hashtable errorValues = (Hashtable)errorList.get(inputFiltervalues[i]);
					if(errorValues != null){
						if(errorMessage == null){
							errorMessage = (String)errorValues.get("ERROR_MESSAGE");
						}else{
							// The duplicate test is a substring check, so a message whose text
							// already appears in the accumulated string is not appended again.
							if(!errorMessage.contains((String)errorValues.get("ERROR_MESSAGE"))){
								errorMessage = errorMessage+","+(String)errorValues.get("ERROR_MESSAGE");
							}
						}
					}									
				}
				bean.set("inputObjects", inputObjects);
			}else if(!inputObjects.isEmpty()){
				String[] inputValues = new String[inputObjects.size()];
				for(int i =0;i<inputObjects.size();i++){
					inputValues[i]=(String)inputObjects.get(i);					
				}
				
				if(crit==null){
					crit = new Criteria(new Column(resultTableName, columnName), inputValues, QueryConstants.IN);
				}else{
		   			crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputValues, QueryConstants.IN));
				}
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return crit;		
	}
	
	/**
	 * Per-input filter. If a selection exists and does not include inputId, rows are matched
	 * against 0 instead of inputId. For example, selection [x,y] with inputId z gives INPUT_ID =
	 * 0. An empty selection, or one containing inputId, filters by inputId itself.
	 */
	public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm bean, Criteria crit,String inputId){
		try {
			String columnName = "INPUT_ID";
			
			ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
			if(!inputObjects.contains(inputId) && inputObjects.size()!=0){				
				if(crit==null){
					crit = new Criteria(Column.getColumn(resultTableName, columnName), Long.valueOf(0), QueryConstants.EQUAL);
				}else{
		   			crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), Long.valueOf(0), QueryConstants.EQUAL));
				}
			}else{
				if(crit==null){
					crit = new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL);			
				}else{
					crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL));
				}
			} 
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return crit;		
	}
	
	
	/**
	 * Takes the NC cache from the ReplicationUVHCache singleton; completedAction later passes the
	 * same object back through updateGuidToTable.
	 */
	public ReplicationListener(){
		tableKey = TABLE_KEY;
		tempTableKey = TABLE_KEY;
		uvhCache = ReplicationUVHCache.getInstance().getNCCache();		
	}

	/**
	 * Reads the table names, id, click text and title from the report row; the default bundle is
	 * loaded only when no bundle is set yet.
	 */
	public void init(Row r){
		baseTableName = (String)r.get("BASE_TABLE_NAME");
		resultTableName = (String)r.get("RESULT_TABLE_NAME");
		reportId = (Integer)r.get("REPORT_ID");
		onClickText = (String)r.get("ONCLICK_TEXT");
		if(rb == null){
			rb=ResourceBundleMgr.getInstance().getBundle();
		}
		title = (String)r.get("REPORT_NAME");
	}
	
	public void updateAttributeList(ReportBean bean,ArrayList attributeList) {
	}

	/**
	 * Unlike init(Row), always replaces the bundle with one for the request locale and takes the
	 * generation id from the request. getSession() creates a session if none exists.
	 */
	public void init(HttpServletRequest request,Row r){
		request.getSession();
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		baseTableName = (String)r.get("BASE_TABLE_NAME");
		resultTableName = (String)r.get("RESULT_TABLE_NAME");
		reportId = (Integer)r.get("REPORT_ID");
		onClickText = (String)r.get("ONCLICK_TEXT");		
		title = (String)r.get("REPORT_NAME");
		setGenerationId(request);
	}
	
	/**
	 * Base properties for queue registration; Action.run adds "domainName" before registering.
	 */
	public Hashtable getQueueProps(){
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "updateMultiValues");
		tableProps.put("tableKey", TABLE_KEY);
		return tableProps;
	}
	
	/**
	 * Background worker so that start and executeTask return at once while the report fills in.
	 */
	public class Action extends Thread{
		private String domainName = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private Map inputParams = null;
		private Long loginId = null;
		private ArrayList dcList = null;
		
		public Action(Long loginId, String domainName, Map inputParams, ArrayList dcList,ArrayList attributeList, NativeListener li){
			this.domainName = domainName;
			this.loginId = loginId;
			this.dcList = dcList;
			this.attributeList = attributeList;
			this.listener = li;
			this.inputParams = inputParams;
		}
		
		/**
		 * Order matters: reset errors, register with the queue, query controllers, wait for the
		 * queue, then finish. The domain name is also passed as the distinguished name.
		 */
		public void run(){
			errorMessage = null;
			// A new table is made only when the old one has entries, so an empty table is kept as
			// is.
			if(!errorList.isEmpty()){
				errorList = new Hashtable();
			}
				
			Hashtable tableProps = getQueueProps();
			try {
				setDomainName(domainName);
			
				tableProps.put("domainName", domainName);
				// Registration must come before doAction so that updates produced by the query are
				// tracked under generationId, which updateQueue waits on.
				queue.registerForUpdation(baseTableName, generationId, tableProps);
			
				doAction(domainName, loginId, domainName, dcList, attributeList, listener);
				updateQueue();

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs even after an exception in the try block, so counters are always reset and
			// completedAction always runs.
			updatedCount = 0;
			totalCount = 0;
			
			completedAction();
		}
	}	
	
	/**
	 * A SEVERE domain-level error wins: its first message becomes errorMessage and nothing is
	 * saved. Otherwise each error key that has an ERROR_MESSAGE becomes a ReportResultErrorDetails
	 * row for this generation, and the first message fills errorMessage when it is empty.
	 */
	private void setErrors(){
		try {
			String errorSeverity = errHdlr.getSeverityLevel(domainName);
			if(errorSeverity != null && errorSeverity.equals("SEVERE")){
				ArrayList messageList = errHdlr.getErrorList(domainName);
				if(messageList != null && !messageList.isEmpty()){
					Hashtable err = (Hashtable)messageList.get(0);
					errorMessage = (String)err.get("ERROR_MESSAGE");
					return;
				}
			}
			DataObject errorDetails = (DataObject)CommonUtil.getPersistence().constructDataObject();
			Hashtable errHash = errHdlr.getErrors();
			if(errHash!=null){
				Enumeration keys = errHash.keys();		
				while(keys.hasMoreElements()){
					String key = (String)keys.nextElement();
					Hashtable err = errHdlr.getErrorDetails(key);
					if(err.containsKey("ERROR_MESSAGE")){
						String errMsg = (String)err.get("ERROR_MESSAGE");
						if(errorMessage == null || errorMessage.isEmpty()){
							errorMessage = errMsg;
						}
						Row r = new Row("ReportResultErrorDetails");
						r.set("REPORT_GENERATION_ID", generationId);
						r.set("INPUT_NAME", key);
						r.set("ERROR_MESSAGE", errMsg);
						errorDetails.addRow(r);
					}
				}
			}
			// Rows are saved only when at least one error was collected.
			if(!errorDetails.isEmpty()){
				CommonUtil.getPersistence().add(errorDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Blocks the calling thread, checking every 100 ms, until the queue reports the generation
	 * complete; run depends on this so completedAction sees finished results.
	 */
	public void updateQueue() {
		try {
			while(!queue.isCompleted(generationId)){
				 try {
				     Thread.sleep(100);
				  		
				 }
			     catch(Exception e) {
				     e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores its arguments and always returns an empty list.
	 */
	public ArrayList getExportData(ArrayList sharesList,ArrayList attributeList,ArrayList subReportList){
		ArrayList resultList = new ArrayList();
		return resultList;
	}
	
	/**
	 * Copies login, generation, report id and bundle from this listener, then reads sort and
	 * search settings from each top-level value that is a JSONObject. Other values are skipped,
	 * and if several objects exist, the one iterated last wins. Missing keys make org.json throw.
	 */
	private ReportReqParams initReportParams(JSONObject params){			
		ReportReqParams reqParams = new ReportReqParams();
		
		reqParams.setLoginId(loginId);
		reqParams.setGenerationId(generationId);
		reqParams.setReportId(reportId);
		reqParams.setRb(rb);
		
		Iterator<String> itr = params.keys();
		
		while(itr.hasNext()){
			
			String key = itr.next();
			
			if(!params.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject")){
				continue;
			}
			
			JSONObject viewParams = params.getJSONObject(key);
			
			reqParams.setSortAttribId(viewParams.getInt("sortAttribId"));
			
			reqParams.setSortOrder(viewParams.getBoolean("sortingOrder"));
			
			reqParams.setMatchCriteria(viewParams.getString("matchingCriteria"));
			
			reqParams.setSearchStringJson(viewParams.getJSONObject("searchText"));
			
			reqParams.setSearchCriteriaTypeJson(viewParams.getJSONObject("searchCriteriaType"));		
		}
	
		return reqParams;
	}
	
	/**
	 * The "params" request parameter supplies sort and search settings. inputParams is marked as a
	 * report list carrying the report name before the data source is built, and export runs only
	 * if the factory returns an exporter for reportType.
	 */
	public void exportReport(Row reportDetails,String reportType,Map inputParams,HttpServletRequest request,HttpServletResponse response,AbstractListener listener){
		ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
		
		JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
		
		ReportReqParams reqParams = initReportParams(reqParamsJSON);
		
		String reportName = (String)reportDetails.get("REPORT_NAME");
		inputParams.put("reportList", "true");
		inputParams.put("reportName", reportName);
		
		ExportDataSource exportDS = new ExportDataSource(inputParams,attributelist,listener,reqParams);
	
		exportDS.handleRequestAndResponseParameters(request, response,reportType);
		ADMPExportFactory aef = new ADMPExportFactory();
		ADMPExport exportObj = aef.createExportInstance(reportType);
		
		if(exportObj!=null){
			exportObj.startExport(exportDS);
		}
	}
	
	
	/**
	 * For each id under params[key], fills one input row through ListenerUtil.fillValues, and
	 * joins the display values into a request attribute. For example, {"g1":"DC1","g2":"DC2"}
	 * gives "DC1, DC2"; the order follows the JSON key iteration.
	 */
	public void fillInputDetails(String inputTable,JSONObject params,String key,HttpServletRequest request){
		try{
			JSONObject selectedObjects = params.getJSONObject(key);
			
			ArrayList valuesList = new ArrayList();
			String valueStr ="";
			Iterator<String> idIter = selectedObjects.keys();
			
			while(idIter.hasNext()){
				String id = idIter.next();
				if(valueStr.equals("")){ 
					valueStr =(String)selectedObjects.get(id);
				}else{
					valueStr =valueStr+ ", " +(String)selectedObjects.get(id);
				}
				Hashtable inputs = new Hashtable();
				inputs.put("INPUT_PROPERTY_NAME",key);
				inputs.put("INPUT_PROPERTY_VALUE",id);
				inputs.put("REPORT_GENERATION_ID",generationId);
				ListenerUtil.fillValues(inputTable, reportId, inputs,generationId);
				valuesList.add(inputs);
			}
				
			request.setAttribute(key,valueStr);
		}catch(Exception e){
			e.printStackTrace();
		}		    
			
	}
	/**
	 * Reads the login id from the session and the domain and controllers from the "params" JSON,
	 * sets the description from the domain name, then starts the Action thread and returns without
	 * waiting.
	 */
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response){
	 	try {
	 		checkAttributeList(attributeList);
	 		HttpSession session = request.getSession();
	 		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	     	JSONObject params = new JSONObject(request.getParameter("params"));
	     	String domainName = params.getString("selectedDomain");
	     	JSONObject inputDcList = (JSONObject)params.get("replServers");
	     	
	     	Iterator<String> objectGuids = inputDcList.keys();
	     	ArrayList dcList = new ArrayList();
	     	Map inputParams = new HashMap();
	     	
	    	Object[] obj = new Object[1];
	        obj[0] = domainName;
			
			getDescription(obj);
			
			while(objectGuids.hasNext()){
				String guid = objectGuids.next();				
				// Only the values of the replServers object go into dcList; the guid keys are
				// dropped.
				dcList.add(inputDcList.get(guid));
			}
			 	     	
			Action action = new Action(loginId,domainName, inputParams,dcList,attributeList,this);
			action.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * ANDs INPUT_ID = inputId onto any existing criteria, or starts new criteria when crit is
	 * null.
	 */
	public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit) {
		try {
			String columnName = "INPUT_ID";
				
			if(crit==null){
				crit = new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL);				
			}else{
				crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL));			
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Automated run. It sets the domain, creates a generation record, and registers with the queue
	 * and result processor. It then saves the inputs and runs Action under the admin login with no
	 * input parameters.
	 */
	public void executeTask(ArrayList list,Hashtable dnDomainDetails,ReportFilterConfig reportFilterConfig) {
		try {
			reportLogger.log(Level.INFO,"Replication Execute Task Started ");
			ArrayList attrList = getAttributeList();
			
			domainName = (String)dnDomainDetails.get("domainName");
			
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId,ReportHandler.SYNC_REPL_REPORT_GENERATION);
			
	       	ArrayList objectIds = getObjIdList();
		           
		    queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
		    
		    resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
	    
		    
			ArrayList dcList = (ArrayList)dnDomainDetails.get("replServers");
							
			ListenerUtil.fillInputValues(dnDomainDetails,generationId,reportId);
			
			Action action = new Action(CommonUtil.ADMIN_LOGIN_ID, domainName, null,dcList,attrList,this);
			action.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The superclass step runs first, then the cache write-back, an optional domain update, and
	 * finally error recording.
	 */
	public void completedAction(){
		super.completedAction();
		ReplicationUVHCache.getInstance().updateGuidToTable(uvhCache);
		
		if(isDomainStatusUpdate){		
			 updateDomainReplicationErrors();
		}
		setErrors();
	}

	/**
	 * Updates the domain only when errors are found; a false result writes nothing.
	 */
	public void updateDomainReplicationErrors(){
		Boolean hasErrors = ReplicationUtil.hasReplErrors(domainName,uniqueIdList);
		if(hasErrors){
			DomainHandler.updateReplicationErrors(domainName,hasErrors);
		}
	}
}
