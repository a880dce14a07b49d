/*
 * Searches directory objects for access control entries that match one trustee and a set of
 * permissions, and streams each match into stored search results and the report table. A search
 * starts in one of two ways. searchACE serves an interactive session, and start runs a generated
 * report from request data. Both register the search with SearchHandler to get searchId, then
 * start an Action thread that hands this object to ADHandler.searchACE, which calls addRow for
 * each match. When the thread ends, completeAction sets isCompleted, and that ends the polling
 * loop in controlUI. exportReport turns the report's domains into a single input entry and passes
 * the export to ReportExportUtil.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.SearchHandler;
import com.adventnet.sym.adsm.security.server.TemplateHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SearchPermissionsLister extends AbstractSecurityReportsListener 
{

	/**
	 * Filled in by SearchHandler.add through the SEARCH_ID entry of the property table, and read
	 * by addRow, the Action thread and updateBaseTable; it is null until a search has been
	 * registered.
	 */
	private Long searchId = null;
	/**
	 * Browser writer that controlUI and setClientButtons write to; controlUI sets it to null once
	 * it finishes.
	 */
	private PrintWriter out = null;
	/**
	 * The first poll in controlUI waits 700 ms, after which this drops to 200 ms and stays there,
	 * because it is a field that nothing resets.
	 */
	private long sleepMillis = 700;
	/**
	 * Reset to zero for each searchACE call.
	 */
	private int count = 0;
	/**
	 * Only searchACE stores its thread here; start() keeps its Action in a local variable.
	 */
	private Action action = null;
	/**
	 * Used for the error text in controlUI and passed to export as inputParams "rb"; only the
	 * one-argument constructor assigns it.
	 */
	AdventNetResourceBundle rb = null;
	
	private static final long FULL_CONTROL = 983551;
	
	public SearchPermissionsLister()
	{
		// Result rows are keyed by search id, which matches the SEARCH_ID column that
		// updateBaseTable writes.
		tableKey = "SEARCH_ID";
		tempTableKey = "SEARCH_ID";
	}	
	
	public SearchPermissionsLister(AdventNetResourceBundle resourceBundle)
	{
		// Only the bundle is set here; tableKey and tempTableKey are not assigned by this
		// constructor.
		rb = resourceBundle;
	}
	
	@Override
	public void setWriter(PrintWriter o)
	{
		out = o;
	}
	
	public Long getSearchId()
	{
		return searchId;
	}
	
	public void init(HttpServletRequest request) {}
	
	@Override
	public void addRow(Properties prop)
	{
		//For UI
		ArrayList list = (ArrayList)prop.get("objectClass");
		// Uses the last entry of the objectClass list, so a list of [top, person, user] gives
		// "user".
		String objectClass = (String)list.get(list.size()-1);
		prop.setProperty("OBJECT_CLASS", objectClass);
		prop.setProperty("NAME" , prop.getProperty("name"));
		prop.setProperty("LOCATION" , prop.getProperty("FQDN"));
		prop.setProperty("DISTINGUISHED_NAME", prop.getProperty("distinguishedName"));
		//For Export and Ui after expand
		SearchHandler.addSearchResult(searchId, prop);
		prop.put("objectClass", objectClass);
		
		Properties uiValuesProp = new Properties();
		// The distinguished name serves as the row key that is passed to updateUI.
		String guid = prop.getProperty("distinguishedName");
		
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
		// Moves the base table to the front so its attributes are handled first, so [A, Base, C]
		// becomes [Base, A, C]; an index of 0 or -1 (absent) leaves the order unchanged.
		int baseTableIndex = tableNames.indexOf(baseTableName);
		
		if (baseTableIndex > 0) {
			tableNames.remove(baseTableIndex);
			tableNames.add(0, baseTableName);
		}
		
		Hashtable uiValues = new Hashtable();
		
		for(int i = 0; i < tableNames.size(); i++)
		{
			String tableName = (String) tableNames.get(i);
			
			// When sync is enabled, sync tables contribute no values here.
			if(!isSyncEnabled || !ADSyncUtil.isSyncTable(tableName)){
				ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
				ArrayList aceList = new ArrayList();
				Hashtable allowedValues = new Hashtable();
				
				for(int j = 0; j < attributeList.size(); j++)
				{
					Properties p = (Properties)attributeList.get(j);
					String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
					String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
					Integer attributeId = (Integer) p.get("ATTRIB_ID");
					Integer relationalType = (Integer) p.get("RELATIONAL_TYPE");
					
					// A null toBeExecutedAttributeList means every attribute of the table is
					// included.
					if(toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName))
					{
						String values = (String)prop.get(ldapName);
						
						StringBuffer buf = new StringBuffer();
						// Attributes of relational type 1 always get an empty string; the others
						// get their value, or "-" when the value is missing or empty.
						if(!relationalType.equals(new Integer(1)))
						{
							if(values == null || values.equals("")) {
								buf.append("-");								
							}
							else {
								buf.append(values);
							}
						}
						// Keyed by attribute id and shared across all tables, so a later table
						// overwrites an earlier one with the same id.
						uiValues.put(attributeId, buf.toString());
					}
				}
			}				
		}
		
		uiValuesProp.putAll(uiValues);
		updateUI(uiValuesProp, null, guid, null);
	}
	
	/**
	 * Synchronized, and it returns at once without starting anything while a previous search is
	 * unfinished or its thread is still alive. Otherwise it records the search, reads back the
	 * generated id, registers for queue and result updates, and starts the Action thread.
	 */
	public synchronized void searchACE(String sessionId, String domainName, Long loginId, String userName, String adsPath, String sid, ArrayList aceList, ArrayList sidList) 
	{		
		if(isCompleted == false || (action != null && action.isAlive()))
		{
			//When search process is not yet completed
			return ; 
		}		
		isCompleted = false;

		try
		{
			count = 0;
			
			Hashtable prop = new Hashtable();
			prop.put("SESSION_ID", sessionId);
			prop.put("ADS_PATH", adsPath);
			prop.put("SECURITY_PRINCIPAL", sid);
			prop.put("USER_NAME", userName);
			// Status 1 marks the search as running; Action.run sets it to 0 only when
			// ADHandler.searchACE returns normally.
			prop.put("STATUS", new Integer(1));
			prop.put("aceList", aceList);
			
			SearchHandler.add(prop);
			// SearchHandler.add places the generated SEARCH_ID into the same table, so it is read
			// back from there.
			searchId = (Long)prop.get("SEARCH_ID");
			
			queueRegID = QueueHandler.getInstance().registerForUpdate(new ArrayList(), getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			
			// The search runs on its own thread; isCompleted is set back to true in
			// completeAction when it ends, or below when the search cannot be started.
			action = new Action(domainName, loginId, adsPath, sid, aceList, sidList, this);
			action.start();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Resets the flag when setup fails before the thread starts, so later calls are not
			// blocked.
			isCompleted = true;
		}
	}
	
	/**
	 * Only raises the flag that ends controlUI polling; the running Action thread is not
	 * interrupted, and searchACE starts no new search until it has ended.
	 */
	public void stopSearch()
	{
		isCompleted = true;
	}
	
	private void updateUI(Properties prop)
	{
		count++;
		
		if(out != null)
		{
			if(count <= 25)
			{
				out.write("<script> updateUI('"+ ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("NAME"))) +"','"
					+ prop.getProperty("OBJECT_CLASS") + "','"+ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("LOCATION")))+"')</script>");
					
				out.flush();
			}
				
			out.write("<script> updateCount('"+count+"')</script>");
			out.flush();
		}
	}
	
	@Override
	public boolean isExcludeChildOU() {
		return false;
	}

	/**
	 * The argument is ignored; isExcludeChildOU always reports false.
	 */
	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
	}
	
	private void writeDivTags()
	{
		out.write("<div id=\"ADObjects\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"ADObjects\" src=\"Search.do?methodToCall=getADObjects\"> </iframe>\n");
		out.write("</div>\n");
		
		out.write("<div id=\"SIDs\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"SIDs\" src=\"Search.do?methodToCall=getSIDs\"> </iframe>\n");
		out.write("</div>\n");
		
		out.write("<div id=\"Permissions\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"Permissions\" src=\"Search.do?methodToCall=getPermissions\"> </iframe>\n");
		out.write("</div>\n");
	}
	
	@Override
	protected void setClientButtons(boolean start)
	{
		// The boolean is sent as a quoted string, so the page receives 'true' or 'false'.
		out.write("<script> setClientButtons('"+start+"'); </script>");
		out.flush();
	}
	
	@Override
	public void controlUI(PrintWriter o)
	{
		if(isCompleted)
		{
			return;
		}
		
		boolean actionSet = false;
		
		while(!isCompleted)
		{	
			try
			{
				if(!actionSet)
				{
					// The buttons are switched to their running state only once per call.
					setClientButtons(true);
					actionSet = true;
				}
				
				Thread.sleep(sleepMillis);
								
				if(sleepMillis == 700)
				{
					sleepMillis = 200;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// The error is written to the page and the loop keeps polling; only completion
				// ends it.
				out.write(MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.statmsg.error_occurred_message"),e.getMessage()));
			}
		}
		
		try
		{
			// checkError returns true once the client connection has failed, and in that case no
			// redirect is sent.
			if((out!=null) && !out.checkError() && isCompleted)
			{
				setClientButtons(false);
				// After completion the browser is sent back to the search page.
				out.write("<script>window.location.href='Search.do?methodToCall=search&selectedTab=admin'</script>");
				out.flush();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		out = null;
	}

	/**
	 * Worker thread that runs one search. Its constructor turns the trustee SID list into a map
	 * from DN to SID for ADHandler.
	 */
	private class Action extends Thread
	{
		private String domainName = null;
		private Long loginId = null;
		private String adsPath = null;
		private String sid = null;
		private ArrayList aceList = null;
		private SearchPermissionsLister listener = null;
		private Properties dnSIDMap = null;

		public Action(String domain, Long loginId, String ads, String s, ArrayList l, ArrayList sids, SearchPermissionsLister li)
		{
			domainName = domain;
			this.loginId = loginId;
			adsPath = ads;
			sid = s;
			listener = li;
			dnSIDMap = new Properties();
			aceList = l;
			
			for(int i=0; i<sids.size(); i++)
			{
				Properties p = (Properties)sids.get(i);
				// When a DN appears twice, the later SID wins; a missing DN or SID throws, because
				// Properties rejects nulls.
				dnSIDMap.setProperty(p.getProperty("DN_STRING"), p.getProperty("SID_STRING"));
			}
		}

		public void run()
		{
			try
			{
				
				// Prepares the inherited queue properties before the search pushes rows through
				// addRow.
				getQueueProps();
				
				//Method call for doing an action
				ADHandler.searchACE(domainName, loginId, adsPath, sid, aceList, dnSIDMap, listener);
				
				SearchHandler.update(searchId, 0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs even when the search throws, so isCompleted is always restored; in that
				// case the status stays at 1.
				completeAction();
			}
		}
	}
	
	public void completeAction()
	{
		// Waits for sync before raising the flag, so controlUI and statusController see completion
		// only after sync has ended.
		reportLogger.info("Wait for sync complete started...");
		waitForSyncCompletion();
		reportLogger.info("Wait for sync complete over...");
		
		isCompleted = true;
		
		if(statusController != null)
		{
			statusController.setIsCompleted(isCompleted);
		}
	}
	/*
	 * Task Run handling Implementation Below
	 */
	
	@Override
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request)
	{
		return;
	}
	
	/**
	 * Task-run path that reads its inputs from request attributes rather than method arguments.
	 * The first element of each attribute carries a JSON string in INPUT_PROPERTY_VALUE.
	 */
	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
	{	
		try
		{
			JSONObject params = new JSONObject(request.getParameter("params"));
			String domainName = params.getString("selectedDomain");
			this.domainName = domainName;
			getDescription(new String[]{domainName});

			//setTemplateInputDetails
			ArrayList objectFromADArr = (ArrayList) request.getAttribute("objectFromAD");
			ArrayList trusteesListArr = (ArrayList) request.getAttribute("trusteesList");
			ArrayList selectedPermArr = (ArrayList) request.getAttribute("selectedPermissions");
			
			String objectFromADStr = (String)((Hashtable)objectFromADArr.get(0)).get("INPUT_PROPERTY_VALUE");
			String trusteesListStr = (String)((Hashtable)trusteesListArr.get(0)).get("INPUT_PROPERTY_VALUE");
			String selectedPermStr = (String)((Hashtable)selectedPermArr.get(0)).get("INPUT_PROPERTY_VALUE");

			JSONObject objectFromAD = new JSONObject(objectFromADStr);
			JSONObject trusteesList = new JSONObject(trusteesListStr);
			JSONObject selectedPerms = new JSONObject(selectedPermStr);
			
			String adsPath = "";
			// The path and the SID are each the first key in their JSON object's iteration order,
			// or an empty string when the object has no keys.
			Iterator objIt = objectFromAD.keys();
			if(objIt.hasNext())
			adsPath = (String) objIt.next();
			String sid = "";
			Iterator objectIt = trusteesList.keys();
			if(objectIt.hasNext())
			sid = (String) objectIt.next();
			
			ArrayList aceList = TemplateHandler.getACEList(selectedPerms);
			HttpSession session = request.getSession();
			Hashtable prop = new Hashtable();
			prop.put("SESSION_ID", session.getId());
			prop.put("ADS_PATH", adsPath);
			prop.put("SECURITY_PRINCIPAL", sid);
			// The user is always recorded as "admin" on this path.
			prop.put("USER_NAME", "admin");
			prop.put("STATUS", new Integer(1));
			prop.put("aceList", aceList);
			
			SearchHandler.add(prop);
			searchId = (Long)prop.get("SEARCH_ID");
			// Links this report generation to the new search id in the result table.
			updateBaseTable();
			
			// Sync is started before the Action thread; completeAction later waits for it through
			// waitForSyncCompletion.
			triggerSync(domainName);
			
			// An empty SID list leaves the thread's DN-to-SID map empty. The thread stays local,
			// so searchACE's busy check does not see it.
			Action action = new Action(domainName, loginId, adsPath, sid, aceList, new ArrayList(), this);
			action.start();
			
			ReportHandler.updateGeneratedReportDetails(generationId, desc, loginId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure marks the run complete so that waiters stop.
			completeAction();
		}
	}
	
	/**
	 * Inserts one row into resultTableName that pairs generationId with searchId; on failure it
	 * only prints the stack trace.
	 */
	private void updateBaseTable()
	{
		try
		{
			Row r = new Row(resultTableName);
			r.set("REPORT_GENERATION_ID", generationId);
			r.set("SEARCH_ID", searchId);
			DataObject dO = new WritableDataObject();
			dO.addRow(r);
			CommonUtil.getPersistence().add(dO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		//for now do nothing, at sometime check when it is required
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		//for now do nothing, at sometime check when it is required
	}
	
	

	@Override
	public boolean isViewAceColumnIncluded() 
	{
		return true;
	}
	
	/**
	 * This overload and the next drop attributelist, reportList, trusteesList and reqParams, and
	 * forward to the six-argument export.
	 */
	@Override
	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ArrayList trusteesList, ReportReqParams reqParams)
	{
		exportReport(reportDetails, reportType, inputParams, request, response, listener);
	}
	
	@Override
	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ReportReqParams reqParams)
	{
		exportReport(reportDetails, reportType, inputParams, request, response, listener);
	}
	
	@Override
	public void exportReport(Row reportDetails, String reportType, Map inputParams,HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
	{
		try{
			ArrayList domainList = ListenerUtil.getDomainList(generationId);
			String domainStr = "";
			// Joins the domains with commas, so [a.com, b.com] gives "a.com,b.com"; an empty list
			// gives "".
			for(int i=0; i<domainList.size(); i++)
			{
				if(i==0)
				{
					domainStr = (String)domainList.get(i);
				}
				else
				{
					domainStr = domainStr + ","+(String)domainList.get(i);
				}
			}
			//export code starts here //
			Boolean isSendMail = false;
			JSONObject reqParamsJSON = new JSONObject();
			// A non-empty sendmail parameter turns on mail sending, and its value is parsed as the
			// mail settings JSON.
			if(request.getParameter("sendmail") != null && request.getParameter("sendmail").length()>0)
			{
				isSendMail = request.getParameter("sendmail").length()>0;
				reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
			}
			String password = PasswordUtil.getExportFilePassword(loginId);
			boolean isPasswordPresent =(password != null && !password.isEmpty());
			
			if(isSendMail)
			{
				String reportName = (String) reportDetails.get("REPORT_NAME");
				inputParams.put("reportName", reportName);
				// A non-numeric reportId throws here, and the outer catch ends the export.
				Integer reportId = Integer.parseInt(request.getParameter("reportId")); 
				inputParams.put("REPORT_ID", reportId);
				inputParams.put("sendmail", isSendMail);
				inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
				inputParams.put("loginId", loginId);
				inputParams.put("DOMAIN_NAME", domainStr);
				inputParams.put("rb", rb);
				ExportDataSource eds = new ExportDataSource(inputParams,null);
				eds.setResponseHeader(response, password, reportType, (String) inputParams.get("fileName"), inputParams);
			}
			// Tab settings are filled before export so that the export can read
			// tabSelectionDetails.
			fillTabSelectionDetails(request);
			ArrayList inputList = new ArrayList();
			// Every domain is exported as one input entry with id 0 and the joined domain string
			// as its name.
			Hashtable inputHash = new Hashtable();
			inputHash.put("INPUT_NAME", domainStr);
			inputHash.put("INPUT_ID", 0l);
			inputList.add(inputHash);
			// The match is case-insensitive, so any report type containing "pdf" uses the PDF
			// exporter.
			if (reportType.toLowerCase().indexOf("pdf")!=-1) {
				ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response,listener);
			}else
			ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response,listener);
			// Mail parameters are set only after the export has run.
			ReportExportUtil.setMailParams(inputParams, isSendMail, password, null);
		//export code end here //
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies search, sort and matching settings from the params JSON into tabSelectionDetails
	 * under key "17". If any expected key is missing, JSONObject throws, the exception is caught,
	 * and the map is left unchanged.
	 */
	public void fillTabSelectionDetails(HttpServletRequest request)
	{
		try{
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject searchText = params.getJSONObject("searchText");
			JSONObject searchCriteriaType = params.getJSONObject("searchCriteriaType");
			String matchingCriteria = params.getString("matchingCriteria");
			Integer sortAttribId = params.getInt("sortAttributeId");
			Boolean sortingOrder = params.getBoolean("sortOrder");
			Boolean primaryColumnSortOrder = true;
			String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(17)).getObjectClass();
			Properties prop = new Properties();
			prop.put("viewId","161");
			prop.put("searchText", searchText);
			prop.put("searchCriteriaType", searchCriteriaType);
			prop.put("matchingCriteria", matchingCriteria);
			prop.put("sortAttribId", sortAttribId);
			prop.put("sortingOrder", sortingOrder);
			prop.put("objectClass", objectClass);
			prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
			tabSelectionDetails.put("17",prop);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	@Override
	public ArrayList getSubReportAttributes(String subReportId) {
			// The subReportId argument is ignored; every sub-report gets the same seven
			// attributes.
			Integer [] attribIds = {75001,75002,75003,75005,75006,75007,75008};
			ArrayList attributeList = new ArrayList();
			for(Integer attribId : attribIds){
				attributeList.add(attribId);
			}
			return ReportAttributeHandler.getInstance().getIndexFieldProps(attributeList);
	}
}
