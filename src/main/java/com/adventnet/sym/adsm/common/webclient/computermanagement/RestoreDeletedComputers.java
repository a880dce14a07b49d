/*
 * Lists deleted computer objects and restores the ones a user selects into their former parent
 * container. When that parent was deleted as well, the object goes to CN=computers under the
 * naming context. search stores session state, builds an LDAP filter and starts a background
 * Action thread, which streams the matching deleted objects to this listener. While rows are
 * processed, checkAuthorization and isOUAuthorised admit only objects under OUs delegated to the
 * user. modifyUser restores one row, refreshes the domain's cached computer data and audits the
 * result. Both authorization methods use the loginId and authObject that search stores, so search
 * has to run first.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RestoreDeletedComputers extends ModifyComputerListener{

	public RestoreDeletedComputers () {
		this.reportId = new Integer(2007);
	}

	
	@Override
	public boolean checkAuthorization(String domainName, Long loginId, String guid) {

		// The result starts as false, so an empty lookup or any exception denies access. One such
		// exception is a guid without braces, which makes substring throw.
		boolean ret = false;
		ArrayList ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
			try{
				ArrayList attribList = new ArrayList();
				attribList.add("lastKnownParent");
				// Only the text between the first '{' and the last '}' is kept. For example,
				// "{ab-12}" becomes "ab-12", and the object is then searched with the filter
				// name=*ab-12.
				guid = guid.substring(guid.indexOf("{") + 1, guid.lastIndexOf("}"));
				Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);							
				ArrayList objList = ADHandler.getDeletedObjectsWithOutListener(domainDetails, attribList, "name=*"+ guid);						
				if(!objList.isEmpty()){
					Properties prop  = (Properties)objList.get(0);					
					String dn = (String)((ArrayList)prop.get("lastKnownParent")).get(0);
					// A parent DN that holds the \0A marker is itself deleted. In that case the
					// check uses CN=computers under the naming context, which is the same fallback
					// that modifyUser restores into.
					int ind = dn.indexOf("\\0A"); //No I18N
					if(ind!=-1){
						dn = "CN=computers,"+prop.get("DEFAULT_NAMING_CONTEXT"); //No I18N
					}
					// Delegation is checked against the OUs granted for permission 1075, the same
					// id modifyUser requires, using the authObject stored by search.
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1075L, authObject);
					ret = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction, true);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
		
		return ret;
	}
	
	
	
	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,
			ReportBean bean, String domainName, Long loginId,Hashtable audit_info, DataObject auditDataObj) {

		// This method fetches its own bundle, which shadows the inherited rb inside it.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1075L}))
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
			
		StringBuffer message = new StringBuffer();
		JSONObject auditDetails = new JSONObject();
		try{
			logger.log(Level.INFO, "Calling Modify User in the RestoreDeletedComputers");
			try {
				String deletedDN = getValue(result, 3020);
				String parentDN = getValue(result, 3024);
				getValue(result, 3018);
				// This is set when the parent container was deleted too, and it switches the
				// success text to the computers-container variant.
				Boolean OUDeleted = false;		
				String[] domain = (String[])bean.get("domains");  //No I18N
				// The first DN in the bean's domains entry is used as the naming context for the
				// fallback parent.
				String defaultNamingContext = domain[0];		

				int ind = parentDN.indexOf("\\0A"); //No I18N
				if(ind!=-1){
					OUDeleted = true;
					parentDN = "CN=computers,"+defaultNamingContext; //No I18N
				}
				// A deleted DN without the \0A marker can't be cut back to its original RDN, so
				// the action fails with the invalid-DN message before the directory is touched.
				int index = deletedDN.indexOf("\\0A"); //No I18N
				if(index==-1){
					logger.log(Level.INFO, "Invalid Deleted DN");
					throw new Exception(rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.invalid_dn"));				  //No I18N
				}
				// The part before the marker is joined to the parent DN. For example,
				// "CN=PC01\0ADEL:x,CN=Deleted Objects,DC=ex,DC=com" with parent
				// "OU=Sales,DC=ex,DC=com" gives "CN=PC01,OU=Sales,DC=ex,DC=com".
				String restoreDN = deletedDN.substring(0, index)+","+parentDN; //No I18N		
				logger.log(Level.INFO, "Restoring the computer,deletedDN: "+deletedDN+" to the destination: "+parentDN);				
				// The audit details are filled in before the restore, so the audit entry names the
				// target DN even when the restore fails.
				auditDetails.putOpt("auditInfo", audit_info);   //No I18N
				auditDetails.put("objectDN", restoreDN);         //No I18N
				auditDetails.put("auditDataObject", auditDataObj);   //No I18N
				
                ADHandlerForMgmt.restoreDeletedObject(domainName, loginId, deletedDN, restoreDN, parentDN);
                // The cached computer data is refreshed only after restoreDeletedObject returns.
                // If the restore throws, the refresh is skipped and the catch below builds the
                // failure message.
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Computer"},false);

				 if(OUDeleted)
					 message.append(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_in_computers_container"));
				 else
					 message.append(rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.successfully_restored"));
			}
			catch (LocalizedException le) {
				le.printStackTrace();
				// Any error replaces the message with the localized failure text and the cause.
				message = new StringBuffer  (rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.unable_restore_computer")+" "+le.getMessage(rb));
			} 
			catch (Exception e) {
				message = new StringBuffer  (rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.unable_restore_computer")+" "+e.getMessage());
			}
			
		// The audit runs after both success and failure, using the row's display value. An audit
		// error is only printed, and the status message is still returned.
		TechAuditAPI.getInstance().auditDeleteComputer(loginId,rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.restore_deleted_computers"),
					getValue(result, 3032),domainName,message.toString(),rb,auditDetails);
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Returned Message is "+message.toString());
		return message.toString();	
	}
	
	@Override
	public void search(HttpServletRequest request,ReportBean bean){
		
		// The login id and auth object are kept on the instance because checkAuthorization and
		// isOUAuthorised read them later.
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        this.authObject = authObject;
        this.loginId = loginId;
		try{
			// Only one run happens at a time. While the previous run has not completed, the call
			// returns without starting another.
			if(!isCompleted){
				return;
			}
			this.isCompleted=false;
			this.continueAction = true;
			// Each run records a generation entry, and its id is kept on the instance.
			this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, desc, loginId);
			logger.log(Level.INFO,"Generation ID : "+this.generationId);	
			    
	    	ArrayList attributeList = getReportAttributeList();
	    	String searchString = request.getParameter("searchString");
	    	
	    	ArrayList containerList =  getContainerList(request, bean);
	    	logger.log(Level.INFO,"The container list is : "+containerList);
	    	logger.log(Level.INFO,"Form to Action : ");

	    	String[] domains = (String[])bean.get("domains");  //No I18N
	    	// Only the first selected domain is searched. Its DN is turned into the domain name
	    	// that the thread and isOUAuthorised use.
	    	String domainName = DomainUtil.getDomainNamefromDN(domains[0]);
	    	this.domainName = domainName;
	    	useTempTable  = ReportHandler.useTableName(resultTableName);
	    	ArrayList domainList = new ArrayList();
	    	domainList.add(domainName);
	    	
	    	isBulkModification = Boolean.TRUE;
			// The list returned by initiateSync replaces the report's attribute list and is what
			// the thread requests.
			attributeList= initiateSync(domainList,attributeList, Boolean.FALSE);
	    	
	    	Action action = new Action(loginId, domainName,attributeList,getSearchQuery(searchString, bean),this);
	    	// The directory search runs on its own thread, so this method returns before any rows
	    	// arrive.
	    	action.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	 /**
     * Creates and Returns the Query as a String 
     * @return String   : Query
     */
	@Override
	public String getCSVQuery(String keyLdapName, String keyLdapValue) {
		
		// For example, key "name" with value "PC01" gives
		// "(&(isDeleted=TRUE)(objectClass=computer)(name=PC01))".
		return "(&(isDeleted=TRUE)(objectClass=computer)("+keyLdapName+"="+keyLdapValue+"))";
	}
	
	 /**
     * Creates and Returns the Query as a String 
     * @return String   : Query 
     * @param searchString : Search String
     * @param bean : Report Bean
     */
	@Override
	public String getSearchQuery(String searchString, ReportBean bean){
		StringBuffer str = new StringBuffer();
		str.append("(&(isDeleted=TRUE)(objectClass=computer)");
		// With no search string, only the base filter remains and every deleted computer matches.
		// Each comma-separated term adds a samAccountName clause and a name clause to one OR. For
		// example, "pc1,lab" gives
		// "(&(isDeleted=TRUE)(objectClass=computer)(|(samAccountName=*pc1*)(name=*pc1*)(samAccountName=*lab*)(name=*lab*)))".
		if((searchString !=null)&&(!searchString.equals(""))){
			StringTokenizer token = new StringTokenizer(searchString,","); //No I18N
			str.append("(|"); //No I18N
			while(token.hasMoreTokens()){
				String s = escapeFilterValue((String)token.nextElement());
				str.append("(samAccountName=*"+s+"*)");  //No I18N
				str.append("(name=*"+s+"*)"); //No I18N
			}
			str.append(")");  //No I18N
		}
				
		str.append(")");  //No I18N
		return (str.toString());
	}
	
	// Escapes the characters that would change the structure of an LDAP filter; '*' is kept so wildcards still work
	private static String escapeFilterValue(String value){
		StringBuilder escaped = new StringBuilder();
		for(char c : value.toCharArray()){
			switch(c){
			// Each special character becomes a backslash and two hex digits, so "a(b" becomes
			// "a\28b".
			case '\\': escaped.append("\\5c"); break; //No I18N
			case '(': escaped.append("\\28"); break; //No I18N
			case ')': escaped.append("\\29"); break; //No I18N
			case '\0': escaped.append("\\00"); break; //No I18N
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	//Deleted Computers
	@Override
	protected Properties getAttributeValues(String domainName,String defaultNamingContext,Long loginId,ArrayList attributeList,String searchString) throws Exception{
		ArrayList values  = null; 
        
        HDTDomainHandler.getConfiguredValues(domainName, loginId);
        values =  ADHandler.getDeletedObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName, loginId),attributeList,searchString);			
		logger.log(Level.FINE," Object Values : "+values +" for the search : "+searchString);
		
		// Exactly one match is accepted. No match gives the not-found message, and more than one
		// gives the duplicate message.
		if(values == null || values.size() == 0){
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));		
		}else if(values.size() > 1){
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.duplicate_object_exists"));		
		}else{
			return (Properties)values.get(0);
		}  
	}
	
	/**
	 * Holds the search inputs so that run can execute them away from the request thread. Results
	 * go to the listener passed in, which search sets to this object.
	 */
	protected class Action extends Thread{
		private String domainName = null;
		private NativeListener listener = null;
		private String searchString = null;
		private ArrayList attributeList = null;
		private Long loginId = null;
		
		public Action(Long loginId,String domainName,ArrayList attrib ,String s,NativeListener li){
			this.loginId = loginId;
	 		this.domainName= domainName;
	 		this.listener = li;
	 		this.searchString = s;
	 		this.attributeList = attrib;
			super.setName("RestoreDeletedCompActionThread");
		}
		
		@Override
		public void run(){
			// The shared result state of the outer object is reset first, so an earlier run's
			// error or GUID list does not carry over.
			errorMessage=null;
    		guidList = new ArrayList();
    		registerQueue();
    		try{
    			setTableProps(domainName);
    			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
    			// The MESSAGE column is seeded with the database null value from the configured
    			// query generator.
    			addlResultIps.put("MESSAGE",queryGen.getDBNullValue());
    			logger.log(Level.INFO,"Searching the SIDs for the String "+searchString+" from the domain "+domainName); 
    			// Matching deleted objects are delivered to the listener. updateQueue runs only if
    			// this call did not throw.
    			ADHandler.getDeletedObjects(domainName,loginId,attributeList,searchString,listener);
    			updateQueue();
    		}catch(Exception e){
    			// A failure is stored in errorMessage instead of being rethrown, so the cleanup
    			// below still runs.
    			errorMessage = e.getMessage();
    			e.printStackTrace();
    		}
    		// On every path, success or failure, the counters are reset, completedAction is called
    		// and the extra result inputs are cleared.
    		updatedCount=0;	
    		totalCount=0;
    		completedAction();
    		addlResultIps.clear();
		}
	}
	
	 @Override
	 protected boolean isSyncSupportedReport(){
			return Boolean.FALSE;
	    }

	 @Override
		protected boolean isOUAuthorised(Properties prop,Integer reportId) {
			
			// The check uses the row's first lastKnownParent value together with the domainName,
			// loginId and authObject stored by search.
			ArrayList parentDNList =(ArrayList)prop.get("lastKnownParent");
			String parentDN = (String) parentDNList.get(0);

			Long actionId = ReportsUtil.getActionId(reportId);
			return HelpdeskUtil.isAuthorizedOU(domainName, loginId, parentDN,actionId, authObject);
		}
}
