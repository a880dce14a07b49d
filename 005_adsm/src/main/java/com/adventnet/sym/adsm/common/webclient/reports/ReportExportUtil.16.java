package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.pdf.NTFSReportsPdfExporter;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ReportExportUtil 
{
    static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	public static AdventNetResourceBundle rb = null;
    
    /**
     * Exports grouped NTFS report results as PDF files, merges them, optionally
     * zips or mails them, and records the export row count and file name on the listener.
     */
    public static void exportGroupViewPdfReport (Row reportDetails, String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
    {
    	reportLogger.log(Level.INFO, "Exporting the NTFS group view result by using openpdf...");
    	
    	Boolean isSendMail = false;
		 if(inputParams.containsKey("sendmail"))
		 {
			 isSendMail = (Boolean)inputParams.get("sendmail");
		 }
		 
		 ArrayList printNameList = new ArrayList();
		 
		 String productHome = System.getProperty("product.home");

		 // This falls back to server.home when product.home is not set. Temporary PDFs are written
		 // under temp/result_data of whichever home is used.
		 if(productHome == null)
			 productHome = System.getProperty("server.home");

		 String basepath=productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		 
    	try
    	{	
    		 Locale locale = I18NUtil.getDefaultLocale(request);
             // This local bundle hides the static rb field, so that field is neither set nor read
             // here.
             AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
             HttpSession session = request.getSession();
             Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
             ReportBean bean = (ReportBean) session.getAttribute("ReportBean");

             boolean exportBasedOnInput = Boolean.FALSE;
             boolean exportBasedOnCount = Boolean.FALSE;
             
             // A missing limit defaults to 0, which turns off splitting by count. Any other value
             // makes the export write numbered files and return a zip.
             Long exportRowLimit = (inputParams.containsKey("exportRowLimit") ? (Long)inputParams.get("exportRowLimit") : 0L);
             if (!exportRowLimit.equals(0L)) 
             {
                 exportBasedOnCount  = Boolean.TRUE;
             }

             String reportName = (String) reportDetails.get("REPORT_NAME");
             String reportIdStr = String.valueOf(reportDetails.get("REPORT_ID"));
             Integer reportId = Integer.parseInt(reportIdStr);

             int rowCount = 0;
             ArrayList attachementKeys = new ArrayList();
             Criteria crit = null;
             Hashtable columnWidths = new Hashtable();

             int currentJrPrintNo =0;
             
             inputParams.put("rb", rb);
             inputParams.put("locale", locale);
             inputParams.put("loginId", loginId);
             inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
             inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
             inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
             boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || (boolean)inputParams.get("addLogoAndTitle");
             boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? (Boolean)inputParams.get("showSerialNumber") : JRFieldDesignUtil.getShowSerialNo();
             boolean showHyphen = !inputParams.containsKey("showHyphen") || (Boolean)inputParams.get("showHyphen");
             
             Hashtable subReportTableProps = new Hashtable();
             ArrayList subReportsList = listener.getSubreportDetails();
             ArrayList subReportsListTemp = new ArrayList();
     		 // The result is discarded. The call stays only for whatever side effect it has for
     		 // this login.
     		 DateTimeUtil.getFormatPatternsMap(loginId);
         	int pageColumnWidth =0;
             Hashtable commonMultipleValuesSids = new Hashtable();
             boolean flexWidth = true;        	 
     	    JRFieldDesignUtil.exportSettings();
     	    inputParams.put("isFixedExportWidth",true);
             
             for(int i=0; i<subReportsList.size(); i++)
             {
                 Hashtable subReportTableProp = new Hashtable();
                 Properties prop = (Properties)subReportsList.get(i);
                 String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
                 String name = (String)prop.get("NAME");
                 String heading = rb.getString((String)prop.get("HEADING"));
                 
                 ArrayList subAttributeList = (ArrayList)listener.getSubReportAttributes(subReportId);
                 Integer attributeId = null;
                 Properties attributeProp = null;
                 
                 listener.updateAttributeList(bean, subAttributeList);
                 
                 attributeProp = (Properties)ListenerUtil.getAttributeProp(attributeId, subAttributeList);
                 Hashtable multipleValuesSids = new Hashtable();
                 
                 ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                 listener.authObject = authObject;
                 
                 ArrayList rowList = listener.getACERows(subAttributeList, attributeProp, true, -1, -1,multipleValuesSids, crit, subReportId);
                 reportLogger.log(Level.INFO, "ResultList count for " + name + " : " +  rowList);
                 // Only sub-reports that return rows are kept in subReportsListTemp and counted.
                 // The first element of rowList is taken as that sub-report's row count.
                 if(!rowList.isEmpty())
                 {
                     rowCount = rowCount + ((Integer)rowList.get(0)).intValue();  
                     
                     subReportsListTemp.add(prop);
                     commonMultipleValuesSids.putAll(multipleValuesSids);
                     
                     prop.put("ATTRIBUTE_LIST", subAttributeList);
                 }
                 
                 // columnWidths is passed back in on each pass, so widths build up across
                 // sub-reports and are not worked out per sub-report.
                 columnWidths =  JRDesignUtil.calculateWidth(subAttributeList, reportType, request, columnWidths, -1, flexWidth, showSerialNo, false,rb);
                 
                 subReportTableProp = (Hashtable)getSubReportTableColProps(subAttributeList, columnWidths, rb);
                 subReportTableProp.put("heading", heading);
                 
                 // pageColumnWidth ends up as the largest pageWidth over all sub-reports, so the
                 // shared page fits the widest table.
                 int pageWidth = (Integer)subReportTableProp.get("pageWidth");
                 if(pageColumnWidth < pageWidth)
                	 pageColumnWidth = pageWidth;
                 
                 subReportTableProps.put(name,subReportTableProp);                                                  
             }
             
             // A fixed 80 units are added to the widest sub-report table. For example, a widest
             // table of 500 gives a page width of 580, and every sub-report shares that width.
             pageColumnWidth = pageColumnWidth + 10 + 15 + 15 + 40;
             inputParams.put("pageWidth", pageColumnWidth);

             
             GroupResultRowsJRDataSource dataSource = null;
             
             
             
             ArrayList list =new ArrayList();;
             int AddToPgNumber =0;
             
             boolean showReportSummary = JRFieldDesignUtil.getShowSummary();
             // exportBasedOnInput is never set to true here, so this test reduces to reportId 803
             // with the summary setting on. When a summary is made, it goes first in
             // printNameList, so it lands at the front of the merged output.
             if((!exportBasedOnInput || inputList.size()<=1) && reportId==803 && showReportSummary){
             	
             	inputParams.put("title", rb.getString(listener.title));
             	inputParams.put("AddToPgNumber", AddToPgNumber);
             	inputParams.put("addLogoAndTitle", true);

             	int pageCount = -1;
             	String summaryPdfFile = basepath+"SummaryReport_" + (System.currentTimeMillis()) + ".pdf";
             	pageCount = ReportExportInputUtil.getSummaryPDFReport(summaryPdfFile, pageColumnWidth, inputParams, listener, false, inputList, subReportsListTemp);

             	if(pageCount > 0)
             		printNameList.add(summaryPdfFile);
             	// If the summary fails, pageCount stays -1 and AddToPgNumber drops by one. The
             	// page numbers of the later group PDFs shift with it.
             	AddToPgNumber += pageCount;
             }
             
             ArrayList<String> toBeZippedList = new ArrayList<String>();
             
             String fileName="ADMPReport";
             if(inputParams.containsKey("fileName"))
            	 fileName = (String)inputParams.get("fileName");
                     
         	 String password = PasswordUtil.getExportFilePassword(loginId);
         	 // The random value is below 1000, so two exports running at the same moment can pick
         	 // the same prefix and overwrite each other's temporary PDFs.
         	 String tempPrintNamePrefix = basepath+"NTFSJrPrint_" + new Random().nextInt(1000) + "_";
         	 Integer resultCount = 0;
         	 Integer fileCount = 0;             
                     for (int i = 0; i < inputList.size(); i++) 
                     {
                         Hashtable inputValues = (Hashtable) inputList.get(i);
                         String inputName = (String) inputValues.get("INPUT_NAME");
                         Long inputId = (Long) inputValues.get("INPUT_ID");
                         
                         list = listener.getGroupRowsExportData(inputValues,null,false,subReportsListTemp);
                         
                         reportLogger.log(Level.FINE, "Grouping thee data based on uniqueColValue - "+list.size());
                         
                         if (!list.isEmpty()) 
                         {
                             // Only the part after the last backslash is kept, so a name like
                             // DOMAIN\\share becomes share in the title.
                             inputName = inputName.substring((inputName.lastIndexOf("\\") + 1), inputName.length());
                             
                             // The special name ADMPReport gives a title with no input suffix.
                             String title = (inputName.equals("ADMPReport")) ? rb.getString(listener.title) : (rb.getString(listener.title) + " : " + inputName);
                             inputParams.put("title", title);
                             
                             for (int j = 0; j < list.size(); j++) 
                             {
                             	// currentJrPrintNo is never reset, so file names stay distinct
                             	// across all inputs and groups, for example NTFSJrPrint_42_0.pdf
                             	// and NTFSJrPrint_42_1.pdf.
                             	String tempPrintName = tempPrintNamePrefix + currentJrPrintNo + ".pdf";

                                 ArrayList subList = (ArrayList) list.get(j);
                                 
                                 reportLogger.log(Level.FINE, "Total no of unqiueColValue result in this print - "+subList.size());

                             	inputParams.put("AddToPgNumber", AddToPgNumber);
                                 inputParams.put("addLogoAndTitle", showLogo);
                                 
                                 dataSource = new GroupResultRowsJRDataSource(subList, showSerialNo, showHyphen, commonMultipleValuesSids, rb, loginId);

                                 int pageCount = -1;
                                 NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter(tempPrintName);
                                 pageCount = exporter.exportreport(dataSource,inputParams,subReportTableProps);
                                 
                                 resultCount = resultCount + dataSource.getTotalResultCount();
                            	 
                                 reportLogger.log(Level.FINE, "fillReportToFile completes...");
                            	                                 
                                 AddToPgNumber += pageCount;
                            	 printNameList.add(tempPrintName);
                            	 currentJrPrintNo++;
                            	 // The logo and title go only on the first group PDF, so the
                            	 // merged document carries them once. A summary PDF forces its own
                            	 // logo and title through addLogoAndTitle.
                            	 showLogo = false;
                            	 
                            	 // dataSource was assigned just above, so this check always
                            	 // passes. The connection is closed after every group PDF.
                            	 if(dataSource != null) 
                            	 {
                            		 dataSource.closeConnection();
                            		 dataSource = null;
                            	 }
                            	 
                            	 // Once the accumulated result count reaches exportRowLimit, the
                            	 // PDFs printed so far are merged into one numbered file, such as
                            	 // fileName_1.pdf, and the running count resets. The check runs
                            	 // only after a whole group has been printed, so one file can go
                            	 // past the limit by up to one group's worth of rows.
                            	 if(exportBasedOnCount && resultCount >= exportRowLimit)
                            	 {
                            		 fileCount++;
                            		 reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " +resultCount);
                            		 String destFileName = basepath+fileName+"_"+fileCount.toString()+".pdf";                                     	 
                                     exporter = new NTFSReportsPdfExporter(destFileName);
                                     exporter.mergeFiles(printNameList,password);
                                     FileManager.deleteFiles(printNameList);
                                     toBeZippedList.add(destFileName);
                                     printNameList = new ArrayList();
                                     resultCount = 0;
                            	 }
                             }
                         }                       
                         // This never runs while exportBasedOnInput stays false. When it does,
                         // each input would get its own merged file named by its INPUT_ID.
                         if(!exportBasedOnCount && exportBasedOnInput && inputList.size()>1)
                         {
                                     String destFileName = basepath+fileName+"_"+inputId.toString()+".pdf";
                                     NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter(destFileName);
                                     exporter.mergeFiles(printNameList,password);
                                     FileManager.deleteFiles(printNameList);
                                     
                                     toBeZippedList.add(destFileName);
                                     printNameList = new ArrayList();
                         }                       

                     }
                     
                     // This flushes whatever is left below the limit after the last input as one
                     // more numbered file. Without it, the tail of the results would never be
                     // merged or zipped.
                     if(exportBasedOnCount && resultCount>0)
                     {
                    	 fileCount++;
                    	 reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " +resultCount);
                		 String destFileName = basepath+fileName+"_"+fileCount.toString()+".pdf";
                         NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter(destFileName);
                         exporter.mergeFiles(printNameList,password);
                         FileManager.deleteFiles(printNameList);
                         
                         toBeZippedList.add(destFileName);
                         printNameList = new ArrayList();
                         resultCount = 0;
                     }
                     
                     if(isSendMail)
            		{
    					inputParams.put("exportCount", rowCount);
    					inputParams.put("Writer", response.getWriter());
            		}
                     
                     // In split mode the method returns once the zip is built. It does not reach
                     // setExportRowCount or setExportFileName, so the listener keeps its earlier
                     // values.
                     if(exportBasedOnCount || (exportBasedOnInput && inputList.size()>1)){
                    	 
                    	 
                    	 if(isSendMail)
                    	 {         			
                 			
                 			// For mail, the zip is written into
                 			// server.home/temp/SendReportAsMail/tempFolder and is not streamed.
                 			// That path uses server.home even when product.home is set.
                 			String tempFolder = (String)inputParams.get("tempFolder");
                 			String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail" + File.separator + tempFolder;
                 			inputParams.put("exportFileName", fileName+".zip");
                 			inputParams.put("fileExtension", "zip");
                 			ZipUtility.makeZip(storageDir, password, toBeZippedList, null, fileName+".zip");
                    	 }
                    	 
                    	 else
                    	 {
                    		 ZipUtility.makeZip(basepath, password, toBeZippedList, response, fileName+".zip");
                    	 }
                    	 
                    	 reportLogger.log(Level.INFO, "NTFS group view result export completes...");
                    	 return;
                     }
                     
                     String reportFileName = null;
                     if(inputParams.containsKey("fileName"))      
                     {	 
                    	 reportFileName = inputParams.get("fileName").toString();                    	
                     }
             		else
             			reportFileName = "ADMPReport";
                    	 
                     
                     NTFSReportsPdfExporter exporter = new NTFSReportsPdfExporter();
                     
                     if (!isSendMail)
                     {	
                    	 response.setContentType("application/pdf");
                    	 // Spaces come out as %20 rather than +, so the browser shows the intended
                    	 // file name. The name is URL-encoded before .pdf is added.
                    	 response.setHeader("content-disposition", "attachment; filename="+URLEncoder.encode(reportFileName, "UTF-8").replace("+", "%20")+".pdf");
                    	 exporter.mergeFiles(printNameList, password, response.getOutputStream());
                     }
                     
                     if(isSendMail)
                     {
                    	 String pswd = PasswordUtil.getExportFilePassword((Long)inputParams.get("loginId"));
             			OutputStream out = (OutputStream)inputParams.get("outputStream");
             			
             			// With a non-empty password, the mailed PDF is written to a file under the
             			// mail temp folder named by exportFileName, which replaces the caller's
             			// outputStream. Otherwise it goes to the supplied outputStream.
             			if(pswd!=null && !pswd.equals(""))
             			{
             				String path  = System.getProperty("server.home")+File.separator+"temp"+File.separator+"SendReportAsMail"+File.separator+ inputParams.get("tempFolder");
             				
             				File Dir = new File(path);
             				if(!Dir.exists()){
             					Dir.mkdirs();
             				}
             				File file = new File(path + File.separator + inputParams.get("exportFileName"));
             				out = new FileOutputStream(file);
             			}
             			
             			exporter.mergeFiles(printNameList, pswd, out);
             			inputParams.put("Writer", response.getWriter());
             			inputParams.put("exportCount", rowCount); 
                     }
                     
                     // This deletes the temporary PDFs that were merged into the response or mail
                     // output.
                     FileManager.deleteFiles(printNameList);
                     
                     listener.setExportRowCount(rowCount);
                     listener.setExportFileName(reportFileName);

             reportLogger.log(Level.INFO, "Group view result export completes...");             
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
}
