/*
 * Builds the report of objects whose permissions cannot be inherited by their child objects. start
 * reads the selected containers from the request attributes, records the report generation
 * details, triggers a sync of the domains and then hands the containers to an Action thread. That
 * thread asks ADHandler for each container's objects and reports progress through the queue.
 * exportReport later writes the stored results as a PDF or other export, and can first prepare
 * them for mailing. Fields of the superclass such as generationId, loginId and continueAction
 * carry state between these methods, and the bundle set by start is shared with the thread and
 * with exports.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class NonInheritableListener extends AbstractSecurityReportsListener {
    /**
     * Stays null until start runs; exportReport puts it into inputParams as "rb", and the thread
     * uses it to localize LocalizedException messages.
     */
    AdventNetResourceBundle rb = null;
    
   
	@Override
	public void exportReport(Row reportDetails,String reportType,Map inputParams, HttpServletRequest request,HttpServletResponse response,AbstractListener listener) {
       try {
           Boolean isSendMail = false;
           JSONObject reqParamsJSON = new JSONObject();
           // A non-empty "sendmail" parameter turns on mail mode, and its value must parse as a
           // JSON object; text that is not JSON throws here, the outer catch only prints it, and
           // nothing is exported.
           if(request.getParameter("sendmail") != null && request.getParameter("sendmail").length() >0 ){
              isSendMail =  request.getParameter("sendmail").length()>0;
              reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
           }
           
           // Export password for the current login; it is passed to the response header and to the
           // mail parameters.
           String password = PasswordUtil.getExportFilePassword(loginId);
           boolean isPasswordPresent = password!=null && !password.isEmpty();
           
           if(isSendMail) {
               String reportName = (String)reportDetails.get("REPORT_NAME");
               inputParams.put("reportName",reportName);
               Integer reportId = Integer.parseInt(request.getParameter("reportId"));
               inputParams.put("REPORT_ID",reportId);
               inputParams.put("sendmail",isSendMail); 
               inputParams.put("sendMailParamsJSON",reqParamsJSON.toMap()); 
                   // Joins the domains with commas, for example ["a.com","b.com"] gives
                   // "a.com,b.com"; an empty list leaves the string empty.
                   ArrayList domainList = ListenerUtil.getDomainList(generationId);
                   String domainStr = "";
                   for(int i=0;i<domainList.size();i++) {
                      if(i==0){
                           domainStr = (String)domainList.get(i);
                      }else{
                           domainStr = domainStr + "," + (String)domainList.get(i);
                      }
                   }
                   inputParams.put("loginId",loginId); 
                   inputParams.put("DOMAIN_NAME", domainStr);
                   inputParams.put("rb", rb);
                   ExportDataSource eds = new ExportDataSource(inputParams, null);
                   // The file name is read from inputParams, so it must already be there when mail
                   // mode is on.
                   eds.setResponseHeader(response, password, reportType, (String)inputParams.get("fileName"),inputParams);
           }
          // Adds the tab selection details to inputParams before either export path reads them.
          fillTabSelectionDetails(request, inputParams);
           
           // The group view export receives a single input entry, named "ADMPReport" with id 0.
           ArrayList inputList = new ArrayList();
           Hashtable inputHash = new Hashtable();
           inputHash.put("INPUT_NAME", "ADMPReport");
           inputHash.put("INPUT_ID", 0L);
           inputList.add(inputHash);
           
           // The test ignores case, so any report type containing "pdf", such as "PDF", takes the
           // PDF export path.
           if(reportType.toLowerCase().indexOf("pdf")!=-1) { 
               ReportExportUtil.exportGroupViewPdfReport(reportDetails,reportType,inputParams,inputList, request,response,listener);
           } else {
               ReportExportUtil.exportGroupViewReport(reportDetails,reportType,inputParams,inputList, request,response,listener);
           }
           // Runs after the export whether or not mail mode is on, passing the flag and the
           // password along.
           ReportExportUtil.setMailParams(inputParams,isSendMail,password,null);
       }catch(Exception e) {
           e.printStackTrace();
       }
   }
	
	@Override
	public Long getCategoryId() {
		// Returns -1 as the category id of this report.
		Long categoryId = new Long(-1);
		return categoryId;
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList)   {
		
	}
   
   
    @Override
    public void doAction(String domainName, Long loginId ,String distinguishedName,ArrayList attributeList, NativeListener listener) throws Exception{
    	
    }
    
        /**
         * Works through the containers on its own thread so that start can return right away; it
         * uses the outer listener's queue, domain name and error fields.
         */
        public class Action extends Thread {
            private ArrayList domains = null;
            private ArrayList containerList = null;
            private ArrayList attributeList = null;
            private NativeListener listener = null;
            private Hashtable dnDomainNameMap = null;
            private Hashtable excludeChildOUHash = null;
            private Long loginId = null;
            
            public Action(Long loginId , ArrayList domains,ArrayList list,ArrayList attributeList,NativeListener li,Hashtable map,Hashtable excludeChildOUHash){
                this.loginId=loginId;
                this.domains = domains;
                this.containerList = list;
                this.attributeList = attributeList;
                this.listener = li;
                this.dnDomainNameMap = map;
                this.excludeChildOUHash = excludeChildOUHash;
                super.setName("NonInheritableActionThread");
            }
            
            @Override
            public void run(){
                // Clears the collected GUIDs at the start of each run.
                guidList = new ArrayList();
                Hashtable tableProps = getQueueProps();
                // continueAction is checked before each container, so clearing it stops the loop
                // once the current container has finished.
                for (int i=0 ; i<containerList.size() && continueAction ; i++ ){    
                    try {
                        String dn =(String) containerList.get(i); 
                        // Each container's domain comes from its DN; a DN missing from the map
                        // leaves domainName null.
                        domainName =(String) dnDomainNameMap.get(dn);
                        queue.registerForUpdation(baseTableName, generationId, tableProps);
                        System.out.println("Getting the Locked Out User Reports for the domain "+domainName);
                        Boolean isExcludeChildOU = false;
                        // The flag stays false unless the map holds a value for this exact DN.
                        if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)) {
                     	   isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
                        }
                        // The listener is given the domain and the exclusion flag before the
                        // ADHandler call, which sends its results back through that listener.
                        listener.setDomainName(domainName);
                        listener.setIsExcludeChildOU(isExcludeChildOU);
                        ADHandler.getNonInheritableobjects(domainName,loginId, dn , attributeList,listener);
                        updateQueue();
                        
                    }catch (LocalizedException le){
                        errorMessage = le.getMessage(rb);
                        System.out.println("LocalizedException in NonInheritableListener :-" + errorMessage);
                        
                    }catch (Exception excep){
                        excep.printStackTrace();
                        errorMessage = excep.getMessage();
                    }
                }
                // The counters are reset before completedAction marks the generation as finished.
                updatedCount=0;
                totalCount=0;
                completedAction();
            }
        }
    /**
     * Records the report generation details and starts collecting the non-inheritable objects
     * of the selected containers in a background thread.
     */
    @Override
    public void start(ArrayList attributeList , HttpServletRequest request, HttpServletResponse response ){
        	Locale locale = request.getLocale();
        	// The bundle follows the request's locale and is kept in the field for the thread and
        	// for later exports.
        	rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            // This local value shadows the inherited loginId and is the one passed to the
            // generation details and to the thread.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            try {
                    checkAttributeList(attributeList);
                    HashMap containerHash = new HashMap();
                    // containerDetails must be set as a request attribute; without it the lookups
                    // throw, the catch only prints the error, and no thread is started.
                    HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
                    Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
                    Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
                    ArrayList containerList = (ArrayList)containerDetails.get("containerList");
                    ArrayList domains= (ArrayList)containerDetails.get("domains");
                    desc=rb.getString("client.reports.NonInheritableListener.objects_whose_permissions_cannot_be_inherited_by_its_child_objects_in_domains");
                    String reportDomains = getReportDomains(domains);
                    // Fills the description with the comma-free domain text from getReportDomains.
                    getDescription(new Object[]{reportDomains});
	                ReportHandler.updateReportGenerationDetails(generationId,0,desc,loginId,indexPattern);
	                reportLogger.log(Level.INFO,"Manual report generation starts for the reportID : "+reportId + " and generationId : " + generationId);
	                triggerSync(domains);
                    // Passes this object as the NativeListener, so the thread's results come back
                    // to this report.
                    Action action = new Action(loginId,domains,containerList,attributeList,this,dnDomainNameMap,excludeContainerHash);
                    action.start();
                    
            }catch (Exception e ){
            	e.printStackTrace();
            }
    }
}
