/*
 * Turns report results into a PDF export and writes it to an HTTP response, a mail file or stream,
 * a local file or an SMB share. The work is done in two steps. First, every view or custom-report
 * tab is fetched as a SelectionTableModel and rendered into its own JasperPrint, which is added to
 * the inherited print list. Then a table-of-contents print holding per-object, per-view row
 * counts, bookmark entries and an optional password are set before the superclass writes the
 * document. Result-view exports read reqParams and rvcDO, so the four-argument init must run
 * first. Custom-report exports take their tabs, params and search properties as arguments instead.
 * The exportReport, exportIntersectReport and exportReportAsFile entry points only choose the
 * headers and the destination stream, then hand off to an exportAllReportView or
 * exportSingleReportView variant.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the export options and the state of one export. The rb and storageDir fields it assigns
 * are inherited from ADMPPdfExporter, which also receives the prints, the TOC, the bookmarks and
 * the password set here.
 */
public class ReportPdfExporter extends ADMPPdfExporter {

    private boolean showSummaryView = false;
    private boolean showPageNo = true;
    /**
     * Passed to RVHandler.getDataModel on every result-view fetch.
     */
    private boolean isForScheduler = false;
    private boolean isCreateBookMark = true;
    /**
     * When true, exportReport(response, storageDir) renders only the view named by rvId.
     * exportReportAsFile(storageDir) then skips writing and only computes and returns the file
     * name.
     */
    private boolean isExportCurrentViewOnly = false;
    /**
     * Report-level Jasper parameters. REPORT_NAME supplies file names and the placeholder object
     * name, DESCRIPTION may be filled in from nested-group settings, and the whole map goes to the
     * TOC builder.
     */
    private HashMap jrParameter = null;
    /**
     * Result-view configuration used to list the exportable views and to fetch their data.
     */
    DataObject rvcDO = null;
    /**
     * Request parameters shared by every view fetch. exportView and exportSingleReportView
     * overwrite the filter, rv, view-model and object ids before each fetch, so after an export
     * they describe the last view fetched.
     */
    private RVReqParams reqParams = null;
    ArrayList filesList = null;
    /**
     * Used only by the single-view export, both to look up the view details and as the rv id of
     * the fetch.
     */
    private Integer rvId = 0;
    /**
     * Running row total across all views exported by this instance; nothing here resets it between
     * exports.
     */
    private int exportCount = 0;
    
    /**
     * Starts with an empty parameter map so jrParameter is non-null before an init call replaces
     * it.
     */
    public ReportPdfExporter() {
        super();
        jrParameter = new HashMap();
        filesList = new ArrayList();
    }
    
    /**
     * Setup for result-view exports. Every path that reads reqParams or rvcDO needs it first:
     * exportReport(response, storageDir…), exportIntersectReport and
     * exportReportAsFile(storageDir).
     */
    public void init(HashMap jrReportParameter, DataObject dataObject,
            RVReqParams reqParam, AdventNetResourceBundle rb) {
        this.jrParameter = jrReportParameter;
        this.rvcDO = dataObject;
        this.reqParams = reqParam;
        this.rb = rb;
    }
    
    /**
     * Setup for custom-report tab exports, which receive their data inputs as arguments; reqParams
     * and rvcDO keep whatever they held before.
     */
    public void init(HashMap jrReportParameter, AdventNetResourceBundle rb) {
        this.jrParameter = jrReportParameter;
        this.rb = rb;
    }
    
    public void setIsForScheduler(boolean isForScheduler) {
        this.isForScheduler = isForScheduler;
    }
    
    public void setExportCurrentViewOnly(boolean isExportCurrentViewOnly) {
        this.isExportCurrentViewOnly = isExportCurrentViewOnly;
    }
    
    public void setRvId(Integer rvId) {
        this.rvId = rvId;
    }
    
    public void exportReport(javax.servlet.http.HttpServletResponse response, String storageDir)  
                                                                    throws Exception {
        // Passing null inputParams means the mail branch is never taken, so the PDF goes to the
        // response stream.
        exportReport(response, storageDir, null);
    }
    
    public void exportReport(javax.servlet.http.HttpServletResponse response, String storageDir, 
    													Map inputParams) throws Exception {
    	// A "sendmail" entry must hold a Boolean; when it is present and true, inputParams must
    	// also supply "outputStream", "loginId" as a Long, "tempFolder" and "exportFileName".
    	Boolean isSendMail = false;
    	if(inputParams != null && inputParams.containsKey("sendmail")) {
    		isSendMail = (Boolean)inputParams.get("sendmail");
    	}
        response.setContentType("application/pdf");
        String resultFileName = reqParams.getReportName();
        resultFileName = CommonUtil.replaceFolderSplChars(resultFileName);
        // The report name is URL-encoded and each '+' is turned into "%20", so a name such as
        // "Group Members" becomes "Group+Members" and is sent as "Group%20Members.pdf".
        response.setHeader("content-disposition", "attachment; filename=" 
                    + URLEncoder.encode(resultFileName, "UTF-8").replace("+", "%20") + ".pdf");
        this.storageDir = storageDir;
        OutputStream out = null;
        // The mail path writes to the caller's stream unless the login has an export-file
        // password. In that case it writes to a file under
        // server.home/temp/SendReportAsMail/<tempFolder>/<exportFileName>, and the caller's stream
        // receives nothing.
        if(isSendMail) 
        {
			// The response writer is handed back through inputParams so the caller can respond on
			// it; this branch never calls getOutputStream on the same response.
			inputParams.put("Writer", response.getWriter());
			
			out = (OutputStream) inputParams.get("outputStream");
			
			String password = PasswordUtil.getExportFilePassword((Long)inputParams.get("loginId"));
			if(password != null && !password.equals("")){
				String path = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail"+ File.separator + inputParams.get("tempFolder");
				File Dir = new File(path);
				// Creates any missing parent folders so the FileOutputStream below can be opened.
				if (!Dir.exists()) {
					Dir.mkdirs();
				}
				File file = new File(path + File.separator + inputParams.get("exportFileName"));
				out = new FileOutputStream(file);
			}
			
			try {
				exportAllReportView(out, storageDir);
			} finally {
				// Reference comparison: only a stream this method opened is closed, while the
				// caller's "outputStream" stays open for the caller to finish.
				if(out != inputParams.get("outputStream")) {
					out.close();
				}
			}
        } else {
        	// Without mail, the whole report (every view per output filter) or only the view
        	// chosen by rvId is streamed straight into the response body.
        	if(!isExportCurrentViewOnly) {
				exportAllReportView(response.getOutputStream(), storageDir);
			} else {
				exportSingleReportView(response.getOutputStream(), storageDir);
			}
        }
    }
    
    /**
     * Exports a combined view of several selected objects using the caller's views list. The body
     * is written only when isExportCurrentViewOnly is false.
     */
    public void exportIntersectReport(javax.servlet.http.HttpServletResponse response, String storageDir, 
    					ArrayList<Hashtable<String,Object>> exportViewsList, Long loginId) throws Exception {
        response.setContentType("application/pdf");
        String resultFileName = reqParams.getReportName();
        resultFileName = CommonUtil.replaceFolderSplChars(resultFileName);
        response.setHeader("content-disposition", "attachment; filename=" 
                    + URLEncoder.encode(resultFileName, "UTF-8").replace("+", "%20") + ".pdf");
        if(!isExportCurrentViewOnly) {
			exportAllReportView(response.getOutputStream(), storageDir, exportViewsList, loginId);
		} 
    }
    
    public void exportReport(javax.servlet.http.HttpServletResponse response, ArrayList tablist, Hashtable params, 
                                                JSONObject searchProp, String storageDir, String exportFileName)
                                                                throws Exception {
    	// A null inputParams keeps the custom-report export on the response-stream path.
    	exportReport(response, tablist, params, searchProp, storageDir, exportFileName, null);
    }
    
    /**
     * Custom-report variant. exportFileName is used in the header exactly as given, with no ".pdf"
     * appended, unlike the result-view overload.
     */
    public void exportReport(javax.servlet.http.HttpServletResponse response, ArrayList tablist, Hashtable params, 
            JSONObject searchProp, String storageDir, String exportFileName, Map inputParams)
                                                            throws Exception {
    	
    	Boolean isSendMail = false;
    	if(inputParams != null && inputParams.containsKey("sendmail")) {
    		isSendMail = (Boolean)inputParams.get("sendmail");
    	}
    	response.setContentType("application/pdf");
        response.setHeader("content-disposition", "attachment; filename="
                                    + URLEncoder.encode(exportFileName, "UTF-8").replace("+", "%20"));
        this.storageDir = storageDir;
        
        if(isSendMail) {
        	
        	OutputStream outputStream = null;
			
			outputStream = (OutputStream) inputParams.get("outputStream");
			
			// Unlike the result-view overload, the login id for the password lookup comes from
			// params, not inputParams.
			String password = PasswordUtil.getExportFilePassword((Long)params.get("loginId"));
			if(password != null && !password.equals("")){
				String path = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail"+ File.separator + inputParams.get("tempFolder");
				File Dir = new File(path);
				if (!Dir.exists()) {
					Dir.mkdirs();
				}
				File file = new File(path + File.separator + inputParams.get("exportFileName"));
				outputStream = new FileOutputStream(file);
			}
			// Same stream ownership as above: the caller's "outputStream" is kept open, and only a
			// password-triggered file stream is closed in the finally block.
			inputParams.put("Writer", response.getWriter());
        	

	        try {
	        	exportAllReportView(outputStream, tablist, params, searchProp, storageDir);
	        } finally {
	        	if(outputStream != inputParams.get("outputStream")) {
	        		outputStream.close();
	        	}
	        }
        	
		} else {
	        
	        exportAllReportView(response.getOutputStream(), tablist, params, searchProp, storageDir);
        }
    }
    
    public String exportReportAsFile(String storageDir) throws Exception {
        // Spaces in REPORT_NAME become underscores, so "Group Members" is saved as
        // Group_Members.pdf.
        String resultFileName = (String)jrParameter.get("REPORT_NAME");
        // For a UNC storage directory the file is created on the share through SmbjUtil, and only
        // the bare file name is returned rather than a joined path.
        if(SmbjUtil.isValidUNCPath(storageDir, true)) {
            resultFileName= resultFileName.replaceAll(" ", "_")+".pdf";
            
            if(!isExportCurrentViewOnly) {
                com.hierynomus.smbj.share.File smbFile= SmbjUtil.getSmbJFile(storageDir, resultFileName, false, true);
                OutputStream outputStream = smbFile.getOutputStream();
                exportAllReportView(outputStream, storageDir);
                // The output stream is closed before the SMB file handle that produced it.
                outputStream.close();
                smbFile.close();
            }
        } else {
        
            // A separator is added only when storageDir lacks one. With '/' as separator,
            // "/reports" and "Group Members" give "/reports/Group_Members.pdf", which is also the
            // return value.
            resultFileName = storageDir + (storageDir.endsWith(File.separator)?"":File.separator) + 
                                        resultFileName.replaceAll(" ","_")+".pdf";
            
            if(!isExportCurrentViewOnly) {
                FileOutputStream outputStream = new FileOutputStream(resultFileName);
                exportAllReportView(outputStream, storageDir);
                outputStream.close();
            }
        }
        return resultFileName;
    }
    
    /**
     * Custom-report file export. It also applies replaceFolderSplChars to the name, returns a
     * joined path in both branches and closes its streams in a finally block whether or not the
     * export fails.
     */
    public String exportReportAsFile(ArrayList tablist, Hashtable params, JSONObject searchProp, String storageDir)
    											 throws Exception {
        String resultFileName = (String)jrParameter.get("REPORT_NAME");
        OutputStream outputStream = null;
        com.hierynomus.smbj.share.File smbFile = null;
        try{
		    if(SmbjUtil.isValidUNCPath(storageDir, true)) {
		    	smbFile = SmbjUtil.getSmbJFile(storageDir, CommonUtil.replaceFolderSplChars(resultFileName).replaceAll(" ","_")+".pdf", false, true);
		    	outputStream = smbFile.getOutputStream();
		        
		        // For shares, the returned path is always joined with a backslash, whatever the
		        // local File.separator is.
		        resultFileName = storageDir + (storageDir.endsWith("\\")?"":"\\") + 
		                                        CommonUtil.replaceFolderSplChars(resultFileName).replaceAll(" ","_")+".pdf";
		    } else {
   
                resultFileName = storageDir + (storageDir.endsWith(File.separator)?"":File.separator) + 
                                        CommonUtil.replaceFolderSplChars(resultFileName).replaceAll(" ","_")+".pdf";
                outputStream = new FileOutputStream(resultFileName);
            }
		        
	        exportAllReportView(outputStream, tablist, params, searchProp, storageDir);
           
        }
        catch(Exception e) {
        	e.printStackTrace();
        	// The exception is printed and then rethrown, so the caller still sees the failure
        	// after the finally block runs.
        	throw e;
        }
        finally {
        	if(outputStream != null)
        		outputStream.close();
        	if(smbFile != null)
        		smbFile.close();
        }
        return resultFileName;
    }
    
    /**
     * Combined-object export: the views are walked once, not once per output filter, and every
     * selected object's input id goes into one shared filter list, so each view is fetched for all
     * objects together.
     */
    private void exportAllReportView(OutputStream outputStream, String storageDir, 
    					ArrayList<Hashtable<String,Object>> expViewsList, Long loginId)
    					throws Exception {
        
                    
        this.storageDir = storageDir;
        
        String fileName = "";
        // Default heading key, replaced below when the CVC checkbox data carries an
        // IsExcludeNestedGroups flag.
        String heading = "admp.reports.common.common_export_page_heading_in";
        JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
		
		if(obj.has("IsExcludeNestedGroups")) {
			
			// The flag must be stored as a Boolean; the (boolean) cast unboxes it.
			boolean isExcludeNestedGroups = (boolean) obj.get("IsExcludeNestedGroups");
			if (isExcludeNestedGroups)
			{
				heading = "admp.reports.common.common_members_of_groups_with_exclude_nested_groups";
				// Here DESCRIPTION is overwritten whatever it held, whereas the per-object export
				// only fills it when it is empty.
				jrParameter.put("DESCRIPTION", rb.getString("admp.reports.user_reports.adv_grp_members.reportdesc_view_common_members_with_excluding_nested_groups"));
			}
			else
			{
				heading = "admp.reports.common.common_members_of_groups_withOut_exclude_nested_groups";
				jrParameter.put("DESCRIPTION", rb.getString("admp.reports.user_reports.adv_grp_members.reportdesc_view_common_members_withOut_excluding_nested_groups"));
			}
		}
		
        ArrayList bookMarkInputDetails = new ArrayList();    //Will hold the bookmark entries for export
        
        //ArrayList will hold multiple ArrayList objets and to compute the increase of pageNo we have to reference the index of arraylist to this arraylist
        ArrayList <ArrayList> outputFilterVsViewsResultCount = new ArrayList<ArrayList>();
        
        //To get the views for export. Note: In CVC if we click next, then expViewsList contains export views list.
        ArrayList<Hashtable<String,Object>> exportViewsList = expViewsList; 
        
        ArrayList <Hashtable<String,Object>> cvcOutputFilters = null;   
        
        // Selected output filters narrow the objects to those filters; otherwise every selected
        // CVC input is used.
        if(reqParams.getOutputFilters().size() > 0) {  //User selected atleast 1 Obj type from output filter-
            cvcOutputFilters = CVCUtil.getCVCOutputFilterList(Long.valueOf(reqParams.getCvcDataId()), reqParams.getOutputFilters());
        } else { //If no Output filters is selected and clicks on next.. manual group with description only....
            cvcOutputFilters = CVCUtil.getCVCSelectedInputList(reqParams.getCvcDataId());
        }
        
        ArrayList summaryHeaders = new ArrayList();
        boolean cvcInputEmpty = false; 
        
        try
        {            
            ArrayList reqOutputFiltersList = new ArrayList();
            ArrayList kidsList = new ArrayList();
            
            // With no inputs, a single placeholder object named after REPORT_NAME is added so the
            // loop below still runs once.
            if(cvcOutputFilters.isEmpty()) { //if there is no scope and Obj type in create view context...
                
                cvcInputEmpty = true;       //WIll be used for storing count for no obj type and no input scope...(Manual grp with description)
                
                Hashtable hash1 = new Hashtable();
                hash1.put("objectName", (String)jrParameter.get("REPORT_NAME"));
                cvcOutputFilters.add(hash1);
                
                Hashtable hash = new Hashtable();
                hash.put("filterName", "Object Type");
                summaryHeaders.add(hash);
                hash = new Hashtable();
                hash.put("filterName", "Count");
                summaryHeaders.add(hash);
            } else {
                summaryHeaders.addAll(exportViewsList);
                
                Hashtable dummyViewConfig = new Hashtable(); //Just for adding a viewName for storing a count for output filtr selection
                dummyViewConfig.put("filterName", rb.getString("admp.common.attrib_disp_name.group_name"));
                summaryHeaders.add(0, dummyViewConfig);
            }          
            
            // Each filter with an inputId contributes an {inputId: objectName} JSON entry to the
            // shared filter list. Here exportView receives a null count list, so each TOC row
            // added below holds only the object name.
            for(int opFilterIndex = 0; opFilterIndex < cvcOutputFilters.size(); opFilterIndex++) {
                
                Hashtable filterDetails = cvcOutputFilters.get(opFilterIndex);
                String filterObjectName = (String) filterDetails.get("objectName");
                
                if(filterDetails.get("inputId") != null) { //Will be have value when if we select any obj type in  output filter...
                    Long inputId  = (Long) filterDetails.get("inputId");
                    JSONObject json = new JSONObject().put(inputId.toString(), filterObjectName);
                    reqOutputFiltersList.add(json); //Name/value pair
                }
                
                ArrayList viewsResultCount = new ArrayList();
                
                //When there is no obj type and scope, then view count is 2 coz object Type and count(cvcInputEmpty condition)
                if(!cvcInputEmpty) {
                    viewsResultCount.add(filterObjectName); //The value we used in fetching the data in create view context....
                    outputFilterVsViewsResultCount.add(viewsResultCount);
                }
            }
            
            // One objectDetails map is reused for every view. Its "Key" ends up as the last view
            // name, and the contains check keeps that single instance from being added to the
            // bookmarks more than once.
            Hashtable objectDetails = new Hashtable();
            
            for(int viewIndex = 0; viewIndex < exportViewsList.size(); viewIndex++) {
                Hashtable viewConfig = (Hashtable) exportViewsList.get(viewIndex);
                String viewName = (String) viewConfig.get("filterName");
                
                // An empty object name is passed, so any {1} placeholder in the heading is
                // formatted as an empty string.
                exportView(viewConfig, objectDetails, reqOutputFiltersList, kidsList, null, "", 
                					heading, cvcInputEmpty, outputFilterVsViewsResultCount);
               
                objectDetails.put("Key", viewName);
                
                //Kids list will get filled inside export view methods.  We should not reinitialize until it gets empty.
                if(kidsList.size() > 0){
                    if(cvcInputEmpty) { //If there is no scope, obj type, then we create obj details in view itself
                        bookMarkInputDetails = kidsList;
                    } else { //Otherwise create here
                        objectDetails.put("Kids", kidsList);
                        if(!bookMarkInputDetails.contains(objectDetails)) {
                            bookMarkInputDetails.add(objectDetails);
                        }
                    } 
                }
             
            }
            // This TOC receives the views list itself as headers, and its boolean argument is
            // true, unlike the other two exports, which pass false.
            JasperPrint tocPrintObject = JasperDesignUtil.getTocPrintObject("ExportReport.jrxml",exportViewsList, 
                                    outputFilterVsViewsResultCount, jrParameter, rb,reqParams.getLoginId(), "pdf",getLocale(),true,reqParams.getShowSerialNumber(),reqParams.getShowLogo());
            
            String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
            if(password != null && !password.equals("")){
                    setPassword(password);
            }
            // The TOC is registered under the loginId argument, while the TOC build and the
            // password use reqParams' login id.
            setToc(tocPrintObject,loginId);
            setBookMarkParams(bookMarkInputDetails);
            
            super.exportReport(outputStream);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Exports every view of the report, grouped under each output filter object.
     */
    private void exportAllReportView(OutputStream outputStream, String storageDir) 
                                                    throws Exception {
        this.storageDir = storageDir;
        String fileName = "";
        ArrayList bookMarkInputDetails = new ArrayList();  //Will hold the bookmark entries for export
        
        //ArrayList will hold multiple ArrayList objets and to compute the increase of pageNo we have to reference the index of arraylist to this arraylist
        ArrayList <ArrayList> outputFilterVsViewsResultCount = new ArrayList<ArrayList>();
        
        //To get the views for export
        ArrayList <Hashtable<String,Object>> exportViewsList = RVHandler.getViewsListForExport(rvcDO, rb);
        ArrayList <Hashtable<String,Object>> cvcOutputFilters = null;
        
        if(reqParams.getOutputFilters().size() > 0) {  //User selected atleast 1 Obj type from output filter
            cvcOutputFilters = CVCUtil.getCVCOutputFilterList(
                                Long.valueOf(reqParams.getCvcDataId()), reqParams.getOutputFilters());
        } else { //If no Output filters is selected and clicks on next.. manual group with description only....
            cvcOutputFilters = CVCUtil.getCVCSelectedInputList(reqParams.getCvcDataId());
        }
        
        ArrayList summaryHeaders = new ArrayList();     
       
        boolean cvcInputEmpty = false;
        
        JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
        
        String description = (String) jrParameter.get("DESCRIPTION");
        // The nested-group description is only filled in when the caller left DESCRIPTION empty or
        // absent.
        if(obj.has("IsExcludeNestedGroups") && (description == null || description.equals(""))) {
        	  
            boolean isExcludeNestedGroups = (boolean) obj.get("IsExcludeNestedGroups");
            if (isExcludeNestedGroups)
            {
               jrParameter.put("DESCRIPTION", rb.getString("admp.reports.user_reports.adv_grp_members.reportdesc_view_members_with_excluding_nested_groups"));
            }
            else
            {
               jrParameter.put("DESCRIPTION", rb.getString("admp.reports.user_reports.adv_grp_members.reportdesc_view_members_withOut_excluding_nested_groups"));
            }
         }
        
        try {
            // With no scope or object type, one placeholder object named REPORT_NAME is used and
            // the TOC gets two columns, object type and count.
            if(cvcOutputFilters.isEmpty()) { //if there is no scope and Obj type in create view context
                cvcInputEmpty = true;
                
                Hashtable hash1 = new Hashtable();
                hash1.put("objectName", (String)jrParameter.get("REPORT_NAME"));
                cvcOutputFilters.add(hash1);
                
                Hashtable hash = new Hashtable();
                hash.put("filterName", "Object Type");
                summaryHeaders.add(hash);
                hash = new Hashtable();
                hash.put("filterName", "Count");
                summaryHeaders.add(hash);
            } else {
                // The TOC header row is a group-name column followed by one column per view,
                // matching the rows built as [objectName, count per view…].
                summaryHeaders.addAll(exportViewsList);
                
                Hashtable dummyViewConfig = new Hashtable(); //Just for adding a viewName for storing a count for output filtr selection
                
                dummyViewConfig.put("filterName", rb.getString("admp.common.attrib_disp_name.group_name"));
                summaryHeaders.add(0, dummyViewConfig);
            }
            
            // Each object gets its own filter list holding only its input, so every view is
            // fetched once per object. For example, objects A and B with three views give six
            // fetches and TOC rows [A, a1, a2, a3] and [B, b1, b2, b3].
            for(int opFilterIndex = 0; opFilterIndex < cvcOutputFilters.size(); opFilterIndex++) {
                Hashtable filterDetails = cvcOutputFilters.get(opFilterIndex);
                String filterObjectName = (String) filterDetails.get("objectName");
                ArrayList reqOutputFiltersList = new ArrayList();
                
                ArrayList viewsResultCount = new ArrayList();
                
                if(filterDetails.get("inputId") != null) { //Will be have value when if we select any obj type in  output filter
                    Long inputId  = (Long) filterDetails.get("inputId");
                    JSONObject json = new JSONObject().put(inputId.toString(), filterObjectName);
                    reqOutputFiltersList.add(json); //Name/value pair
                }
                
                if(!cvcInputEmpty){
                    viewsResultCount.add(filterObjectName); //The value we used in fetching the data in create view context....
                    outputFilterVsViewsResultCount.add(viewsResultCount);
                }
                
                Hashtable objectDetails = new Hashtable();
                objectDetails.put("Key", filterObjectName);
                ArrayList kidsList = new ArrayList();
                
                for(int viewIndex = 0; viewIndex < exportViewsList.size(); viewIndex++) {
                    
                    Hashtable viewConfig = (Hashtable)exportViewsList.get(viewIndex);                
                    // Heading key precedence: the view's own exportPageHeader, then the
                    // nested-group variant when the flag exists, then the default key.
                    String rvFilterHeading = (String) viewConfig.get("exportPageHeader");
                    
                    if (rvFilterHeading == null){
                        rvFilterHeading = "admp.reports.common.export_page_heading_in";
                        
                        if(obj.has("IsExcludeNestedGroups")) { 
                            
                            boolean isExcludeNestedGroups = (boolean) obj.get("IsExcludeNestedGroups");
                            if (isExcludeNestedGroups)
                            {
                                rvFilterHeading = "admp.reports.common.members_of_group_with_exclude_nested_groups";
                            }
                            else
                            {
                              rvFilterHeading = "admp.reports.common.members_of_group_withOut_exclude_nested_groups";
                            }
                        }
                    }
                    // exportView appends this view's row count to viewsResultCount, or, in the
                    // placeholder case, adds its own [viewName, count] row.
                    exportView(viewConfig, objectDetails, reqOutputFiltersList, kidsList, viewsResultCount, filterObjectName, 
                                                                rvFilterHeading, cvcInputEmpty, outputFilterVsViewsResultCount);
                }
                //Kids list will get filled inside export view methods.  We should not reinitialize until it gets empty.
                if(kidsList.size() > 0){ 
                    // In the placeholder case the loop runs once, and its views become the
                    // top-level bookmarks with no object level above them.
                    if(cvcInputEmpty) { //If there is no scope, obj type, then we create obj details in view itself
                        bookMarkInputDetails = kidsList;
                    } else { //Otherwise create here
                        objectDetails.put("Kids", kidsList);
                        bookMarkInputDetails.add(objectDetails);
                    }    
                }     
            }
            
            // The TOC is built from the collected headers and count rows; its page numbers come
            // from the same per-object rows.
            JasperPrint tocPrintObject = JasperDesignUtil.getTocPrintObject("ExportReport.jrxml",summaryHeaders, outputFilterVsViewsResultCount, jrParameter, rb,reqParams.getLoginId(),"pdf",getLocale(),false,reqParams.getShowSerialNumber(),reqParams.getShowLogo());
          
            String password = PasswordUtil.getExportFilePassword(reqParams.getLoginId());
            if(password != null && !password.equals("")){
                    setPassword(password);
            }
            setToc(tocPrintObject,reqParams.getLoginId());
            setBookMarkParams(bookMarkInputDetails);
            // Writing can only start after the TOC, the password and the bookmarks are set,
            // because the superclass assembles the document from them.
            super.exportReport(outputStream);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * Fetches and renders one result view. It records the view's row count for the TOC and adds a
     * bookmark child carrying its page count when the view has rows.
     */
    private void exportView(Hashtable viewConfig, Hashtable objectDetails, ArrayList reqOutputFiltersList, 
                                    ArrayList kidsList, ArrayList viewsResultCount, String filterObjectName,
                                    String heading, boolean cvcInputEmpty,
                                    ArrayList <ArrayList> outputFilterVsViewsResultCount) {
        String viewName = (String)viewConfig.get("filterName");
        
        // Select the view to fetch.
        reqParams.setFilterId((Integer)viewConfig.get("filterId"));
        reqParams.setRvId((Integer)viewConfig.get("rvId"));
        reqParams.setViewModelId((Integer)viewConfig.get("viewModelId"));
        reqParams.setObjectIdList((JSONArray)viewConfig.get("objectIdList"));
        reqParams.setFilterFlagId((Long)viewConfig.get("filterFlagId"));
        
        // Placeholder case: each view becomes its own TOC row, [viewName, count]; otherwise the
        // object's filter list limits the fetch.
        if(cvcInputEmpty) { //Here we want to create a new arraylist and store the obj type filter name...
            viewsResultCount = new ArrayList();
            viewsResultCount.add(viewName); //Because if user selects tree views only, then we want some count to add for export view
            outputFilterVsViewsResultCount.add(viewsResultCount);
        } else {
            reqParams.setOutputFilters(reqOutputFiltersList);
        }
        
        // To get the data for the view.
        SelectionTableModel dataModel = (SelectionTableModel)RVHandler.getDataModel(rb, reqParams, rvcDO,
                                                                                    true, isForScheduler);
        // Adds this view's rows to the running total instead of replacing it.
        setExportRowCount(exportCount + dataModel.getRowCount());
        
        // Null from the combined-object export, so no count is recorded there.
        if(viewsResultCount != null) { //Here we want to add count into arraylist
            viewsResultCount.add(dataModel.getRowCount());
        }
        
        // A view with no rows still contributes a 0 count to the TOC but produces no pages and no
        // bookmark.
        if(dataModel.getRowCount() > 0) {
            boolean showLogo = reqParams.getShowLogo();
            boolean showSerialNumber = reqParams.getShowSerialNumber();
            // {0} is the view name and {1} the object name in the localised heading pattern.
            String headingStr = MessageFormat.format(rb.getString(heading), viewName, filterObjectName);
            
            // The timestamp suffix gives each rendered view a distinct design name even when view
            // names repeat across objects.
            String jrDesignName = viewName + "_" + System.currentTimeMillis();
            JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, 
                                                                headingStr, rb, "pdf", jrDesignName,
                                                                reqParams.getLoginId(),getLocale(),false,showSerialNumber,showLogo);
            addPrintList(objectJRPrint, reqParams.getLoginId());
            Hashtable childDetails = new Hashtable();
            childDetails.put("Key", viewName);
            // The page count lets the bookmark builder work out where each view starts in the
            // merged PDF.
            childDetails.put("Count", objectJRPrint.getPages().size()); //JR library method to check no of pages in objectJR print
            kidsList.add(childDetails);
        }
    }
    
    /**
     * Custom-report export over report tabs. The output filter list starts empty, so the
     * placeholder branch always runs: the object loop runs once under REPORT_NAME, and each tab
     * becomes its own TOC row.
     */
    public void exportAllReportView(OutputStream outputStream, ArrayList tablist, 
            Hashtable params, JSONObject searchProp, String storageDir) 
            												throws Exception {
        this.storageDir = storageDir;
        String fileName = "";
        ArrayList bookMarkInputDetails = new ArrayList();
        
      //ArrayList will hold multiple ArrayList objects and to compute the increase of pageNo we have to reference the index of arraylist to this arraylist
        ArrayList <ArrayList> outputFilterVsViewsResultCount = new ArrayList<ArrayList>();
        
        ArrayList <Hashtable<String,Object>> cvcOutputFilters = new ArrayList();
        ArrayList summaryHeaders = new ArrayList();            
        boolean cvcInputEmpty = false;
       
        try
        {
            if(cvcOutputFilters.isEmpty()) { //if there is no scope and Obj type in create view context...
            	            
                cvcInputEmpty = true;
                
                Hashtable hash1 = new Hashtable();
                hash1.put("objectName", (String)jrParameter.get("REPORT_NAME"));
                cvcOutputFilters.add(hash1);
                
                Hashtable hash = new Hashtable();
                hash.put("filterName", rb.getString("admp.reports.export.selected_objects"));
                summaryHeaders.add(hash);
                hash = new Hashtable();
                hash.put("filterName", rb.getString("admp.reports.export.object_count"));
                summaryHeaders.add(hash);
            }
            
            // Logo and serial numbers default to on when params has no Boolean for them.
            Boolean showLogo = true;
            if(params.get("showLogo") != null)
            {
                showLogo = (Boolean)params.get("showLogo");
            }
            
            Boolean showSerialNo = true;
            if(params.get("showSerialNumber") != null)
            {
                showSerialNo = (Boolean)params.get("showSerialNumber");
            }
            
            for(int opFilterIndex = 0; opFilterIndex < cvcOutputFilters.size(); opFilterIndex++) {
                Hashtable filterDetails = cvcOutputFilters.get(opFilterIndex);
                String filterObjectName = (String) filterDetails.get("objectName");
                ArrayList reqOutputFiltersList = new ArrayList();
                
                ArrayList viewsResultCount = new ArrayList();
                // When there is no scope and objType selected, viewResultCount has  
                //2 input Obj name and count otherwise object count is stored in this array list when creating outputFilterVsViewsResultCount object above
                if(!cvcInputEmpty) { 
                    viewsResultCount.add(filterObjectName); //The value we used in fetching the data in create view context
                    outputFilterVsViewsResultCount.add(viewsResultCount);
                } 
                Hashtable objectDetails = new Hashtable();
                objectDetails.put("Key", filterObjectName);
                ArrayList kidsList = new ArrayList();
                
                // Each tab is fetched and rendered in order; exportView mutates params, so the
                // tabs share and overwrite its "objectId".
                for(int viewIndex = 0; viewIndex < tablist.size(); viewIndex++) {
                    
                    Hashtable tabProp = (Hashtable)tablist.get(viewIndex);
                    
                    exportView(tabProp, searchProp, params, objectDetails, kidsList, viewsResultCount, 
                            filterObjectName, cvcInputEmpty, outputFilterVsViewsResultCount);
                    
                }
                
              //Kids list will get filled inside export view methods.  We should not reinitialize until it gets empty.
                if(kidsList.size() > 0) 
                { 
					if(cvcInputEmpty) { //If there is no scope, obj type, then we create obj details in view itself
						bookMarkInputDetails = kidsList;
					} else { //Otherwise create here
						objectDetails.put("Kids", kidsList);
						bookMarkInputDetails.add(objectDetails);
					}    
                }
                
            }
            // params must contain "loginId" as a Long; it is used for the TOC, the password lookup
            // and setToc.
            JasperPrint tocPrintObject = JasperDesignUtil.getTocPrintObject("ExportReport.jrxml",summaryHeaders, outputFilterVsViewsResultCount, jrParameter, rb,(Long)params.get("loginId"),"pdf",getLocale(),false,showSerialNo,showLogo);
            
            String password = PasswordUtil.getExportFilePassword((Long)params.get("loginId"));
            if(password != null && !password.equals("")){
                    setPassword(password);
            }
            setToc(tocPrintObject,(Long)params.get("loginId"));
            setBookMarkParams(bookMarkInputDetails);
            super.exportReport(outputStream);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * Fetches one custom-report tab. It sets params' objectId to the tab id, applies the selected
     * SIDs from searchProp, and fetches with the tab's own search JSON, stored under the tab id as
     * a string.
     */
    private void exportView(Hashtable tabProp, JSONObject searchProp, Hashtable params, 
    									Hashtable objectDetails, ArrayList kidsList, ArrayList viewsResultCount,
    									String filterObjectName, boolean cvcInputEmpty,
    									ArrayList <ArrayList> outputFilterVsViewsResultCount) throws Exception{
        String viewName = (String)tabProp.get("TAB_NAME");
        Integer tabId = (Integer)tabProp.get("TAB_ID");
        
        params.put("objectId", tabId);
        ReportResultUtil.setSelectedSids(params, searchProp);
        SelectionTableModel dataModel = (SelectionTableModel)CustomReportResultUtil.getDataModel(params, 
                                                    (JSONObject)searchProp.get(Integer.toString(tabId)), rb);
        
        // Every call from the tab export comes with cvcInputEmpty true, so each tab starts its own
        // [tabName, count] TOC row.
        if(cvcInputEmpty) { //Here we want to create a new arraylist and store the obj type filter name...
            viewsResultCount = new ArrayList();
            viewsResultCount.add(viewName); //Because if user selects tree views only, then we want some count to add for export view
            outputFilterVsViewsResultCount.add(viewsResultCount);
        }
        
        if(viewsResultCount != null) { //Here we want to add count into arraylist
            viewsResultCount.add(dataModel.getRowCount());
        }
        setExportRowCount(exportCount + dataModel.getRowCount());
        if(dataModel.getRowCount() > 0) {
            boolean showSerialNumber = true;
            boolean showLogo = true;
            
            if(params.get("showSerialNumber") != null)
                showSerialNumber = (Boolean)params.get("showSerialNumber");
            if(params.get("showLogo") != null)
                showLogo = (Boolean)params.get("showLogo");
            
            // Here the tab name serves as both the heading and the design name, without the
            // timestamp suffix used for result views.
            JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, 
            														viewName, rb, "pdf", viewName,
                                                                    (Long)params.get("loginId"),
                                                                    getLocale(),false,showSerialNumber,showLogo);
            addPrintList(objectJRPrint, ((Long)params.get("loginId")).longValue());
            Hashtable childDetails = new Hashtable();
            childDetails.put("Key", viewName);
            childDetails.put("Count", objectJRPrint.getPages().size());
            kidsList.add(childDetails);
        }
    }
    
    /**
     * Renders only the view identified by rvId, with no TOC, bookmarks or password, before the
     * superclass writes the document.
     */
    private void exportSingleReportView(OutputStream outputStream, String storageDir)
                                                                    throws Exception {
        try {
            Hashtable viewConfig = RVHandler.getViewsDetailsForExport(rvcDO, rvId, rb);
            String viewName = (String)viewConfig.get("filterName");
            
            // Select the view to fetch.
            reqParams.setFilterId((Integer)viewConfig.get("filterId"));
            // The rv id comes from the field, not from the looked-up view details.
            reqParams.setRvId(this.rvId);
            reqParams.setViewModelId((Integer)viewConfig.get("viewModelId"));
            reqParams.setObjectIdList((JSONArray)viewConfig.get("objectIdList"));
            reqParams.setFilterFlagId((Long)viewConfig.get("filterFlagId"));
            
            SelectionTableModel dataModel = (SelectionTableModel)RVHandler.getDataModel(rb, reqParams, 
                                                                    rvcDO, true, isForScheduler);
            setExportRowCount(exportCount + dataModel.getRowCount());
            
            String rvFilterHeading = (String) viewConfig.get("exportPageHeader");
            if (rvFilterHeading == null)
            {
            	rvFilterHeading = "admp.reports.common.export_page_heading_in";
                JSONObject obj = CVCDataUtil.getCheckBoxData(reqParams.getCvcDataId());
        		
        		if(obj.has("IsExcludeNestedGroups")) { 
        			
        			boolean isExcludeNestedGroups = (boolean) obj.get("IsExcludeNestedGroups");
        			if (isExcludeNestedGroups)
        			{
        				rvFilterHeading = "admp.reports.common.members_of_group_with_exclude_nested_groups";
        			}
        			else
        			{
        				rvFilterHeading = "admp.reports.common.members_of_group_withOut_exclude_nested_groups";
        			}
        		}
            }
            
            // Only {0}, the view name, is supplied, since there is no object context in a
            // single-view export.
            String heading = MessageFormat.format(rb.getString(rvFilterHeading), viewName);
            String jrDesignName = viewName + "_" + System.currentTimeMillis();
            JasperPrint objectJRPrint = JasperDesignUtil.createJRPrintForView(dataModel, 
                                                                heading, rb, "pdf", jrDesignName,
                                                                reqParams.getLoginId(),
                                                                getLocale(),false,reqParams.getShowSerialNumber(),
                                                                reqParams.getShowLogo());
            addPrintList(objectJRPrint, reqParams.getLoginId());
            super.exportReport(outputStream);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * exportView and exportSingleReportView call this with the previous total plus the new rows,
     * which keeps a running sum.
     */
    public void setExportRowCount(int count){
       this.exportCount=count;
    }
    /**
     * Total rows exported by this instance so far, summed over all fetched views.
     */
    public int getExportRowCount(){
       return exportCount;  
    }

}
