package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportExportUtil {
	static Logger reportLogger = Logger.getLogger("ReportLogger");
	public static AdventNetResourceBundle rb = null;

	/*
	 * Exports the rows of all inputs of every subreport into a single spreadsheet, filling the report
	 * in chunks of rows that are saved as temporary print files.
	 */
	public static void exportXlsxReportInSingleSheet( Row reportDetails,String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
	{
		JRArrayList printNameList = new JRArrayList();
		
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
			
		}
		String basepath = productHome+File.separator+"temp"+File.separator+
		"result_data"+File.separator;
		
		try {
			Locale locale                   = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb      = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session             = request.getSession();
			Long loginId                    = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
			String basepathForFile =  request.getSession().getServletContext().getRealPath("/");
			 reportFileName= basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			
			String reportName=(String)reportDetails.get("REPORT_NAME");
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			
			boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || (Boolean)inputParams.get("addLogoAndTitle");
			boolean showSerialNo = (inputParams.containsKey("showSerialNumber")?(Boolean)inputParams.get("showSerialNumber"):JRFieldDesignUtil.getShowSerialNo());
			
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
			Criteria crit = null;
			ReportJRDataSource dataSource = null;
			Hashtable multipleValuesSids = new Hashtable();
			Hashtable columnWidths = new Hashtable(); 
			
			// RVC filter 
			ArrayList rvcListKeys  = new ArrayList();
			// The resultFilters request parameter must hold JSON; if it does not, the exception is
			// caught below and nothing is exported.
			JSONObject resultFilters = new JSONObject(request.getParameter("resultFilters"));
			if(resultFilters.has("rvcFilter")) {
				JSONObject rvcFilter     = resultFilters.getJSONObject("rvcFilter");
				if(rvcFilter.has("trusteeList")){
					JSONArray outputFiltersList = rvcFilter.getJSONArray("trusteeList");
					for(int i = 0; i < outputFiltersList.length() ; i++) {
						JSONObject trustee = outputFiltersList.getJSONObject(i);
						Iterator trusteeIt = trustee.keys();
						while(trusteeIt.hasNext()){
							String inputId = (String)trusteeIt.next();
							rvcListKeys.add(inputId);
						}
					}
				}
			}
			
			int currentJrPrintNo=0;
			int AddToPgNumber=0;
			int noOfObjects=30000;
		
			ArrayList subReportsList = listener.getSubreportDetails();
			
			
			for(int j=0; j < subReportsList.size();j++){
			Properties prop = (Properties) subReportsList.get(j);
			
			String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
            String name = (String) prop.get("NAME");
            ArrayList attributelist = listener.getSubReportAttributes(subReportId);
            Integer attributeId = null;
            Properties attributeProp = null;
            listener.updateAttributeList(attributeId,attributelist);
            attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setName(name);
            
            JasperPrint print =new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale, loginId);
			
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			JasperReport jasperReport= null;
			
			//Collects the titles and input ids of the inputs allowed by the RVC filter.
			ArrayList titleList = new ArrayList();
			// Reset for each subreport so the multi-value data of one subreport does not carry
			// into the next.
			multipleValuesSids = new Hashtable();
			
			Stack<Long> inputIdStack = new Stack<Long>();
			for(int i=0; i < inputList.size();i++){
			Hashtable inputs =(Hashtable) inputList.get(i);
			
			// An empty RVC key list lets every input through; otherwise only inputs whose id
			// appears as a trustee key are kept.
			if(rvcListKeys.size() <= 0 || rvcListKeys.contains(String.valueOf(inputs.get("INPUT_ID")))){ 
			String INPUT_NAME_KEY = (inputs.containsKey("INPUT_NAME") ? 
										"INPUT_NAME"  :"INPUT_PROPERTY_VALUE");
			titleList.add((String)inputs.get(INPUT_NAME_KEY));
			inputIdStack.push((Long)inputs.get("INPUT_ID"));
			}		
			}
			
			
			
			inputParams.put("title",rb.getString(listener.title));
			 int rangeStart = 1;
			// The first page of rows for the top input is fetched before the design is compiled,
			// because the column widths and page width are derived from these rows.
			ArrayList list = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputIdStack.peek());
			
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			int pageColumnWidth = jasperDesign.getColumnWidth();
			boolean flexWidth = true;
			String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
			if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
				flexWidth = false;
				pageColumnWidth =JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
			}

			columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
			/**Get the calculated column width which is used to set page width(page width =  column width + left margin + right margin)**/
			Integer widthValue   = (Integer)columnWidths.remove("maxColumnWidth");
			if(widthValue != null){
				// Page column width adds 2 units per column plus one. For example a widest width
				// of 500 over 4 columns gives 500 + (4+1)*2 = 510, and the page width becomes 570
				// after adding 60 for the margins.
				pageColumnWidth = (widthValue.intValue() + ((columnWidths.size() + 1)*2));//Updated the Page Column width with calculated width to check whether element exeeds pageWidth(Column width exeeds page width if the input name is so large  in single one row)
				jasperDesign.setColumnWidth(pageColumnWidth);
				jasperDesign.setPageWidth(pageColumnWidth + 60);
			}
			
			JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
			 jasperReport = JasperCompileManager.compileReport(jasperDesign);
		/* data Size is big. So We are going to get data from DB using no of input Ids & we set the object limit so till the object limit is reached. */
			 int startIndex = 0;
			 // The first page at range 1 is already in list, so the loop continues fetching from
			 // the next range.
			 rangeStart += noOfObjects;
			 ArrayList tempList = new ArrayList();
			// Rows are filled in chunks of at most noOfObjects (30000): each pass of this loop
			// gathers up to one chunk across the remaining inputs, fills it and saves it as one
			// print file, so memory holds only one chunk of rows at a time.
			while(!inputIdStack.empty()){
				
				// Rows left over from the last fetch of the previous pass go first into the new
				// chunk, so no row fetched past the chunk limit is lost.
				if(!tempList.isEmpty()){
					list.addAll(tempList);
					tempList.clear();
				}
				
				// Inputs are drained from the top of the stack, which is the last input pushed, so
				// rows appear in the reverse order of inputList.
				while(!inputIdStack.empty() && list.size() < noOfObjects){
					
					tempList = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputIdStack.peek());
					
					// If the whole fetched page fits, it is added and the next page of the same
					// input is requested; an empty page means the input is exhausted, so it is
					// popped and the range resets to 1 for the next input.
					if(list.size()+tempList.size() <= noOfObjects){
						if(tempList.isEmpty()){
							rangeStart=1;
							inputIdStack.pop();
							continue;
						}
						list.addAll(tempList);
						tempList.clear();
						rangeStart += noOfObjects;
					
					}else{
					
						// Only enough rows to reach the limit are taken. For example with 25000
						// rows in the chunk and 10000 fetched, 5000 are added and 5000 stay in
						// tempList for the next chunk.
						int nItemsToBeRetrieved=(noOfObjects - list.size());
						ArrayList subListItems= new ArrayList(tempList.subList(0, nItemsToBeRetrieved));
						tempList.subList(0, nItemsToBeRetrieved).clear();
						list.addAll(subListItems);
						rangeStart += noOfObjects;
						break;
						
					}
					
				}
				// Widths are recalculated for each chunk, and the same columnWidths table is
				// passed back in each time.
				columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
		
			// startIndex+1 carries the running row count into the data source, so serial numbers
			// continue across chunks instead of restarting at 1 in each print file.
			dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, startIndex+1, reportType);
			String tempPrintName = basepath+"NTFSJrPrint-" + currentJrPrintNo + ".jrprint" ;
			//set based on the total page number till yet
			inputParams.put("AddToPgNumber",AddToPgNumber);
			print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			JRSaver.saveObject(print, tempPrintName);
			
			AddToPgNumber += print.getPages().size();
			
			printNameList.add(tempPrintName);
			currentJrPrintNo++;
			startIndex = startIndex + list.size();
			list.clear();	
		}
			}//LOOP For all the subReports Ends.
			
			
			
			ReportExporter exporter = new ReportExporter(reportType,PasswordUtil.getExportFilePassword(loginId));
			
			String exportFileName="ADMPReport";
			if(inputParams.containsKey("fileName")) {
				exportFileName = inputParams.get("fileName").toString();
			}
			request.setAttribute("reportFileName", exportFileName);
			
			exporter.exportAsXlsWithHugeData(printNameList,exportFileName, response, formatPatternMap, reportType,inputParams);						
		} catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			// The temporary print files are deleted whether or not the export succeeded.
			printNameList.deleteJRFiles();
		}
	}//export method
	
	
	/**
	 * Exports each input allowed by the RVC filter to its own spreadsheet file under a directory
	 * for the login id, then sends all of those files together as one password-protected zip.
	 */
	public static void exportReportInXLSXStdMode( Row reportDetails,String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response,AbstractListener listener)
	{
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
			
		}
		String basepath = productHome+File.separator+"temp"+File.separator+
		"result_data"+File.separator;
		try {		
			String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
			String basepathForFile =  request.getSession().getServletContext().getRealPath("/");
			 reportFileName= basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			String resultTableName = (String)reportDetails.get("RESULT_TABLE_NAME");
			String reportName      = (String)reportDetails.get("REPORT_NAME");
			String reportIdStr     = String.valueOf(reportDetails.get("REPORT_ID"));
			Integer reportId       = Integer.valueOf(Integer.parseInt(reportIdStr));
			Locale locale          = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb      = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session             = request.getSession();
			Criteria crit = null;
			ArrayList list=new ArrayList();
			Hashtable multipleValuesSids = new Hashtable();
			Hashtable columnWidths = new Hashtable(); 
			Long loginId                    = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			int k = 0;
			int currentJrPrintNo = 0;
			int totalNoOfRows = 0;
			ReportJRDataSource dataSource = null;
			ArrayList printList = new ArrayList();
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			
			boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || (Boolean)inputParams.get("addLogoAndTitle");
			boolean showSerialNo = (inputParams.containsKey("showSerialNumber")?(Boolean)inputParams.get("showSerialNumber"):JRFieldDesignUtil.getShowSerialNo());
			
			
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
		
			String tempJRReportFileName = null;
			int AddToPgNumber=0;
			
			// RVC filter 
			ArrayList rvcListKeys  = new ArrayList();
			JSONObject resultFilters = new JSONObject(request.getParameter("resultFilters"));
			if(resultFilters.has("rvcFilter")) {
				JSONObject rvcFilter     = resultFilters.getJSONObject("rvcFilter");
				if(rvcFilter.has("trusteeList")){
					JSONArray outputFiltersList = rvcFilter.getJSONArray("trusteeList");
					for(int i = 0; i < outputFiltersList.length() ; i++) {
						JSONObject trustee = outputFiltersList.getJSONObject(i);
						Iterator trusteeIt = trustee.keys();
						while(trusteeIt.hasNext()){
							String inputId = (String)trusteeIt.next();
							rvcListKeys.add(inputId);
						}
					}
				}
			}
		
			
			// Output files are kept per login id, so exports by different logins do not share a
			// directory.
			String storageDir = productHome+File.separator+"temp"+File.separator+"export"+File.separator+loginId;
			//Creating directory for export based on ADMP login id
			File dir = new File(storageDir);
			if(!dir.exists()) {
				dir.mkdirs();	
			}
			
			ArrayList subReportsList = listener.getSubreportDetails();
			
			for(int i=0; i < inputList.size();i++){
			Hashtable inputs =(Hashtable) inputList.get(i);
			
			Long inputId =(Long)inputs.get("INPUT_ID");
			String key = inputId.toString();
			String INPUT_NAME_KEY = (inputs.containsKey("INPUT_NAME") ? 
					"INPUT_NAME" : "INPUT_PROPERTY_VALUE");
			String inputName = (String)inputs.get(INPUT_NAME_KEY);
			// The title is set before the RVC check, so it is overwritten even for inputs that are
			// skipped.
			inputParams.put("title",rb.getString(listener.title)+" : "+inputName);
			if(rvcListKeys.size() <= 0 || rvcListKeys.contains(key)){ 
							// A fresh print list is kept for each input, so each spreadsheet holds
							// only that input's subreports.
							JRArrayList printNameList = new JRArrayList();
							
				for(int j=0; j < subReportsList.size();j++){
					Properties prop = (Properties) subReportsList.get(j);
					
					String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
		            String name = (String) prop.get("NAME");
		            String subreportFileName = (String) prop.get("FILE_NAME");
		            String heading = rb.getString((String) prop.get("HEADING"));
		            ArrayList attributelist = listener.getSubReportAttributes(subReportId);
		            Integer attributeId = null;
		            Properties attributeProp = null;
		            listener.updateAttributeList(attributeId,attributelist);
		            attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
		            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
		            jasperDesign.setName(name);
		            
		            JasperPrint print =new JasperPrint();
					JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
					JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign,locale, loginId);
					
					JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
					JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
					JasperReport jasperReport=null;
				
					// Paging restarts at range 1 for every subreport of every input.
					int rangeStart =1;
					 int noOfObjects=30000;
					
					multipleValuesSids = new Hashtable();
					list = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputId);
										
					Hashtable exportParams = JRFieldDesignUtil.exportSettings();
					int pageColumnWidth = jasperDesign.getColumnWidth();
					boolean flexWidth = true;
					String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
					if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
						flexWidth = false;
						pageColumnWidth =JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
					}
			
					columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
				/**Get the calculated column width which is used to set page width(page width =  column width + left margin + right margin)**/
					Integer widthValue   = (Integer)columnWidths.remove("maxColumnWidth");
					if(widthValue != null){
						pageColumnWidth = (widthValue.intValue() + ((columnWidths.size() + 1)*2));//Updated the Page Column width with calculated width to check whether element exeeds pageWidth(Column width exeeds page width if the input name is so large  in single one row)
						jasperDesign.setColumnWidth(pageColumnWidth);
						jasperDesign.setPageWidth(pageColumnWidth + 60);
				    }
					 
					JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,showSerialNo,false,locale,false,showLogo);
					jasperReport = JasperCompileManager.compileReport(jasperDesign);
				// Pages of rows are fetched, filled and saved one at a time until the listener
				// returns an empty page; each page becomes its own print file.
				while(!list.isEmpty()){
					totalNoOfRows += list.size();
					// Here rangeStart is the first row number of the page, so serial numbers
					// continue across pages within a subreport.
					dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
					String tempPrintName = basepath+"NTFSJrPrint-" + currentJrPrintNo + ".jrprint" ;
					inputParams.put("AddToPgNumber",AddToPgNumber);
				print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
				JRSaver.saveObject(print, tempPrintName);
				AddToPgNumber += print.getPages().size();
								
				printNameList.add(tempPrintName);		
				currentJrPrintNo++;	
						
							if(dataSource != null){
								dataSource = null;
								
							}
					  // A fresh table is used for each page, so multi-value data from an earlier
					  // page is not kept.
					  multipleValuesSids = new Hashtable();
					  rangeStart += noOfObjects;
					 list = listener.getACERows(attributelist,attributeProp,true,rangeStart, noOfObjects,multipleValuesSids,crit,subReportId,inputId);
					 columnWidths = JRDesignUtil.calculateWidth(attributelist,list,multipleValuesSids,reportType,request,columnWidths,pageColumnWidth,flexWidth,showSerialNo,rb);
				}
					
					}//LOOP For all the subReports Ends.
				
				 
					ReportExporter exporter = ReportExporter.getInstance();
						// Files are written only for export types whose name contains "xls" and
						// only when at least one print file was produced.
						if(!printNameList.isEmpty() && reportType.toLowerCase().indexOf("xls") != -1) {
							String fileName = inputName;
							// Special characters are replaced in the input name before it is used
							// as a file name, because the name becomes part of a path.
							fileName = CommonUtil.replaceFolderSplChars(fileName);
							fileName = storageDir+File.separator+fileName;
							fileName += ".xls";
							exporter.exportAsXlsWithHugeData(printNameList,fileName, null, formatPatternMap, reportType);
							printList.add(fileName);
						}
						
						else{
							reportLogger.log(Level.INFO,"Invalid Report Type");
						}
							// The temporary print files of this input are deleted once its
							// spreadsheet is written, or when no spreadsheet is made.
							printNameList.deleteJRFiles();
						
						
						
					}
			}//LOOP For all the inputs Ends.
				
			// The row count covers every page of every subreport for every exported input.
			listener.setExportRowCount(totalNoOfRows);
			if(inputParams.containsKey("fileName")) {
				reportFileName = inputParams.get("fileName").toString();
			}
			else {
				reportFileName = "ADMPReport";
			}
			request.setAttribute("reportFileName", reportFileName);
			// Every generated spreadsheet in printList is zipped from the login's directory and
			// written to the response, using the login's export password.
			ZipUtility.makeZip(storageDir,PasswordUtil.getExportFilePassword(loginId),printList,response);	
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}
