/*
 * Builds the empty-GPO report. For each selected GPO, it saves the GPO's HTML report into a temp
 * folder named by the generation id, parses it with Jsoup, and counts the GPO as empty when only
 * the bare headings appear. executeTask records a report generation and gathers the selected GPO
 * DNs from the filter inputs into a JSON object. It then starts a SingleContainerListener.Action
 * with that object and polls until isCompleted becomes true. doAction takes a domain and a list of
 * GPO DNs and adds each empty GPO's directory properties as a row to the listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EmptyGPOsListener extends GPOListener {
    @Override
    public void getDescription(Object[] params) {
        // params is formatted into the localized text; executeTask passes a one-element array
        // holding the scheduler domains string.
        desc =MessageFormat.format(rb.getString("admp.reports.gpo_reports.empty.reportdesc_empty_gpos_of_the_domains"),params);
    }

    @Override
    protected void doAction(
            String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener, ArrayList selectedGPOs)
            throws Exception {
        reportLogger.log(Level.INFO, "Getting empty gpos of domain :: "+domainName);
        // product.home takes precedence, and server.home is read only when product.home is unset.
        String home=System.getProperty("product.home");
        if(home==null) {
            home=System.getProperty("server.home");
        }
        String gpoDN=null;
        boolean isEmptyGpo=false;
        // For example, home /opt/app and generationId 42 give /opt/app/temp/result_data/42, where
        // each GPO report is written as <guid>.html.
        String filePath=home+File.separator+"temp"+File.separator+"result_data"+File.separator+generationId;
        // A null list skips this step, while an empty list is filled in place with the login's
        // delegated GPO DNs, so the same list object drives the query and the loop below.
        if(selectedGPOs!=null && selectedGPOs.isEmpty()) {
            ArrayList colList=new ArrayList();
            colList.add("GPO_DN");
            ArrayList delegatedGPOProps=GPOMgmtHandler.getDelegatedGPOs(this.domainName, this.loginId,3725L,colList, false, null, true, null, delegatedDomainOUMap);
            for(int i=0; i<delegatedGPOProps.size(); i++)
            {
                Properties gpoProps=(Properties)delegatedGPOProps.get(i);
                String gpoDN1=gpoProps.getProperty("GPO_DN");
                selectedGPOs.add(gpoDN1);
            }
        }
        // Display names for all selected GPOs are loaded in one query, so the loop can look each
        // one up in memory.
        SelectQuery gpoSq=new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
        gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails","OBJECT_GUID"));
        gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails","DISPLAY_NAME"));
        gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails","DOMAIN_NAME"));
        gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails","GPO_DN"));
        Criteria crit=new Criteria(Column.getColumn("ADSMGPODetails","IS_DELETED"),1,0);
        crit=crit.and(new Criteria(Column.getColumn("ADSMGPODetails","DOMAIN_NAME"),domainName,0));
        // The GPO_DN condition is built from the full array of selected DNs.
        crit=crit.and(new Criteria(Column.getColumn("ADSMGPODetails","GPO_DN"),selectedGPOs.toArray(),8));
        gpoSq.setCriteria(crit);
        DataObject gpoDataObj = CommonUtil.getPersistence().get(gpoSq);
        String gpo=null;
        String reportPath=null;
        String message=null;
        Hashtable errors=null;
        for(Object obj : selectedGPOs) {
            // The listener is checked before each GPO, and once it reports completion the loop
            // stops and the remaining GPOs are left unchecked.
            if(!listener.isCompleted()) {

                gpoDN= (String)obj;
                // The GUID between the braces is used, e.g. CN={AB12-CD},CN=Policies,... gives
                // AB12-CD. A DN without both braces makes substring throw.
                gpo=gpoDN.substring(gpoDN.indexOf("{")+1, gpoDN.indexOf("}"));
                reportPath=filePath+File.separator+gpo+".html";
                String gpoName="";
                // Reset on each pass so an earlier GPO's empty result does not carry over.
                isEmptyGpo=false;
                // If no row matches, gpoName stays empty and the status shows a blank name.
                Row r=gpoDataObj.getRow("ADSMGPODetails",new Criteria(Column.getColumn("ADSMGPODetails","GPO_DN"),gpoDN,0));
                if(r!=null){
                    gpoName=(String) r.get("DISPLAY_NAME");
                }
                if(statusController != null){
                    statusController.setTaskObject(gpoName);
                    statusController.setProgressTask(StatusUpdater.TASKCODE.CHECKING_GPO.getValue());
                }
                // Writes the HTML report to reportPath; the returned error property is an empty
                // string on success and otherwise a resource key.
                Properties props=ADHandlerGPO.getGPOReport(domainName,loginId,gpo,"html",reportPath, listener);
                message=props.getProperty("error");
                if(message.isEmpty()) {
                    try{
                    File gpoReport = new File(reportPath);
                    Document document = Jsoup.parse(gpoReport,"UTF-8");
                    Element bodyElement = document.body();
                    Elements he4iElements = bodyElement.getElementsByClass("he4i");
                    Iterator he4iItr = he4iElements.iterator();
                    int count = 0;
                    // An empty GPO report has exactly two bare "he4i" headings directly under body containers
                    while (he4iItr.hasNext()) {
                        Element he4iElement = (Element) he4iItr.next();
                        Element he4iParent = he4iElement.parent();
                        // A heading counts only if its parent is a container div directly under
                        // body, the container holds nothing but this heading, and the heading
                        // holds a single node such as its text.
                        if (he4iParent.hasClass("container") && he4iParent.parent().nodeName().equals("body") && he4iParent.childNodeSize() == 1 && he4iElement.childNodeSize() == 1) {
                            count++;
                        }
                    }

                    // Exactly two is required; one or three such headings leave the GPO treated as
                    // non-empty.
                    if (count == 2) {
                    	isEmptyGpo=true;
                    }
                    }
                    catch(Exception e){
                		// A read or parse failure leaves isEmptyGpo false, so the GPO is simply
                		// not reported.
                		e.printStackTrace();
                		
                	}
                }
                else{
                    // The error key is turned into localized text and reported, and the loop goes
                    // on with the next GPO.
                    errors=new Hashtable();
                    errors.put("ERROR_MESSAGE", rb.getString(message));
                    updateErrorStatus(errors);
                }

                

                if(isEmptyGpo) {
                    // The GPO is looked up again by its exact DN so the row carries the attributes
                    // requested for the report.
                    String searchQuery="(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(distinguishedName="+gpoDN+"))";

                    ArrayList emptyGPOs=ADHandlerGPO.getGPOsWithoutListener(domainName,loginId,searchQuery,attributeList);
                    // Only the first match is added as a row.
                    if(!emptyGPOs.isEmpty()) {
                        Properties gpoProps=(Properties)emptyGPOs.get(0);
                        listener.addRow(gpoProps);
                    }
                }
            }
            else {
                break;
            }
        }
        // The temp folder, including every saved report, is removed after the loop, also when the
        // loop stopped early.
        File emptyGPOsDir=new File(filePath);
        if(emptyGPOsDir.exists()) {
            FileUtils.deleteDirectory(emptyGPOsDir);
        }
    }

    @Override
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
    {
        // Delegates with no excluded OUs or excluded child OUs.
        executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
    }

    @Override
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig){
        try
        {
           reportLogger.log(Level.INFO,"Execute Task Started ");
           loginId=reportFilterConfig.getLoginId();
           // Cleared before the action starts, so the wait loop below blocks until the run sets it
           // again.
           isCompleted=false;
           String gpoDN="";
           // The generation id also names the temp folder used by doAction.
           generationId=ReportHandler.addReportGenerationDetails(reportId,desc,loginId,reportFilterConfig.getGenerationType());
           JSONObject selectedGPOs=new JSONObject();
           for(AdmpInput admpInput:reportFilterConfig.getInputList()){
               if(admpInput.getIsMultiple()){
                   for(FcOption fcOption:admpInput.getMultipleInput()){
                       // Within each multiple input, the last INPUT_PROPERTIES option wins; if
                       // none is present, the previous gpoDN value, initially empty, is stored
                       // again.
                       if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")){
                           gpoDN=fcOption.getValue();
                       }
                   }
                   // Keying the DN to itself makes repeated selections collapse into one entry.
                   selectedGPOs.put(gpoDN,gpoDN);
               }
           }
           String schedulerDomains=getSchedulerDomains(containerList,dnDomainNameMap);
           // The description is formatted before the action starts, so it is ready when results
           // are written.
           getDescription(new Object[]{schedulerDomains});
           SingleContainerListener.Action action = new SingleContainerListener.Action(loginId,containerList, getAttributeList(reportFilterConfig), this,dnDomainNameMap, selectedGPOs);
           action.start();
           // Polls every 200 ms; an interrupted sleep is printed and polling continues.
           while(!isCompleted) {
               try{
                   Thread.sleep(200);
               }
               catch(Exception e) {
                    e.printStackTrace();
               }
           }

           // Runs only after the action signals completion, saving status 1 with the final
           // description.
           ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
        }
        catch(Exception e){
            e.printStackTrace();
        }
   }
}
