package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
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
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ReportExportUtil {

	static Logger reportLogger = Logger.getLogger("ReportLogger");
	public static AdventNetResourceBundle rb = null;
	
	/*
	 * Report generated using jasperreport
	 */
	public static void exportGroupViewReport(Row reportDetails,String reportType,Map inputParams, ArrayList inputList,HttpServletRequest request,HttpServletResponse response, AbstractListener listener)
	{
		reportLogger.log(Level.INFO,"Exporting the group view result by using jasperPrint...");
		String productHome = System.getProperty("product.home");
		if(productHome==null) {
			productHome = System.getProperty("server.home");
		}
		String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRSwapFileVirtualizer virtualizer = null;
		JRArrayList printNameList = new JRArrayList();
		try
		{
			String basepathForFile=request.getSession().getServletContext().getRealPath("/");
			String jasperDir=basepathForFile+"jasperreports"+File.separator+"jasper"+File.separator;
			// Swapped pages are written under the compiled-report folder. The virtualizer is
			// passed to every fill through REPORT_VIRTUALIZER, and the finally block cleans it up.
			JRSwapFile swapFile = new JRSwapFile(jasperDir,1024,100);
			virtualizer= new JRSwapFileVirtualizer(50, swapFile, true);
			String reportFileName=(String)reportDetails.get("REPORT_FILE_NAME");
			reportFileName = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			String reportName = (String)reportDetails.get("REPORT_NAME");
			String reportIdStr = String.valueOf(reportDetails.get("REPORT_ID"));
			Integer reportId = Integer.parseInt(reportIdStr);
			String type = request.getParameter("type");
			int rowCount=0;
			Locale locale=I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			ReportBean bean=(ReportBean)session.getAttribute("ReportBean");
			ArrayList list = new ArrayList();
			Criteria crit=null;
			Hashtable columnLength=new Hashtable();
			Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean exportBasedOnInput = Boolean.FALSE;
			boolean exportBasedOnCount = Boolean.FALSE;
			// A limit of 0, or a missing key, means no splitting by count. Any other value
			// switches on count-based file splitting.
			Long exportRowLimit = inputParams.containsKey("exportRowLimit")?((Long)inputParams.get("exportRowLimit")).longValue():0L;
			if (!exportRowLimit.equals(0L)) {
				exportBasedOnCount = Boolean.TRUE;
			}
			
			ArrayList attributeList = listener.getExportAttributesList();
			int currentJrPrintNo = 0;
			GroupResultRowsJRDataSource dataSource = null;
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName,rb)));
			JasperPrint print = new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);					
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			JasperReport jasperReport = null;
			inputParams.put("rb", rb);
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("REPORT_VIRTUALIZER", virtualizer);
			// Logo and hyphen display default to true when the key is absent. The serial number
			// setting falls back to the global default.
			boolean showLogo = !inputParams.containsKey("addLogoAndTitle") || ((Boolean)(inputParams.get("addLogoAndTitle")));
			boolean showSerialNo = inputParams.containsKey("showSerialNumber")?((Boolean) inputParams.get("showSerialNumber")).booleanValue():JRFieldDesignUtil.getShowSerialNo();
			boolean showHyphen = !inputParams.containsKey("showHyphen") ||((Boolean)(inputParams.get("showHyphen")));
			ArrayList subReportsList = listener.getSubreportDetails();
			ArrayList subReportsListTemp = new ArrayList();
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
			boolean flexWidth = true;
			int pageColumnWidth = 0;
			Hashtable commonMultipleValuesSids = new Hashtable();
			for(int i=0;i<subReportsList.size();i++)
			{
				Properties prop = (Properties)subReportsList.get(i);
				String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
				String name = (String)prop.get("NAME");
				// The generation id is added to the subreport name, which is also the compiled
				// .jasper file name, so separate runs do not write to the same file.
				name=name+listener.getGenerationId();
				prop.put("NAME", name);
				String subreportFileName = (String)prop.get("FILE_NAME");
				String heading = rb.getString((String)prop.get("HEADING"));
				String subReportFile = basepathForFile+"jasperreports"+File.separator+"jrxml"+File.separator+subreportFileName;
				String jasperFile = basepathForFile+"jasperreports"+File.separator+"jasper"+File.separator+name+".jasper";
				ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);
				Integer attributeId =null;
				Properties attributeProp=null;
				listener.updateAttributeList(bean, subAttributeList);
				attributeProp = ListenerUtil.getAttributeProp(attributeId,subAttributeList);
				Hashtable multipleValuesSids = new Hashtable();
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
				listener.authObject = authObject;
				// Passing -1 for both range arguments requests rows with no paging limit. The same
				// crit, which is null, is used for every subreport.
				ArrayList rowList = listener.getACERows(subAttributeList,attributeProp,true,-1,-1,multipleValuesSids,crit,subReportId);
				reportLogger.log(Level.INFO,"ResultList count for "+name+" : "+rowList);
				if(!rowList.isEmpty())
				{
					// The first element of the returned list is read as the row count for this
					// subreport. Subreports that return an empty list are left out of
					// subReportsListTemp and are not compiled.
					rowCount += ((Integer)rowList.get(0)).intValue();
					subReportsListTemp.add(prop);
					JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
					int columnWidth = subJasperDesign.getColumnWidth();
					JRDesignBand hBand = (JRDesignBand)subJasperDesign.getColumnHeader();
					JRDesignBand dBand = (JRDesignBand)subJasperDesign.getDetail();
					subJasperDesign.setName(name);
					// The multi-value ids from all subreports are merged here, because one data
					// source per group is built from them later.
					commonMultipleValuesSids.putAll(multipleValuesSids);
					Hashtable exportParams = JRFieldDesignUtil.exportSettings();					
					int pageColumnWidthForSub = subJasperDesign.getColumnWidth();
					String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
					// Turning on the fixed-width setting for any subreport turns off flexWidth for
					// the whole run, so the main design keeps its own width.
					if(fixedExportWidth!=null && fixedExportWidth.equalsIgnoreCase("TRUE"))
					{
						flexWidth = false;
						pageColumnWidthForSub = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);			
					}
					columnLength = JRDesignUtil.calculateWidth(subAttributeList,reportType,request,columnLength,pageColumnWidthForSub,flexWidth,showSerialNo,false,rb);
					Integer widthValue = (Integer)columnLength.remove("maxColumnWidth");						
					if(widthValue!=null)
					{
						// Adds 2 units of padding per column, plus one more, to the reported
						// maximum width. For example, a width of 500 over 4 columns gives 500 +
						// 5*2 = 510, and the page is made 60 wider than that.
						pageColumnWidthForSub = widthValue.intValue()+(columnLength.size()+1)*2;
						subJasperDesign.setColumnWidth(widthValue);
						subJasperDesign.setPageWidth(pageColumnWidthForSub+60);
						// pageColumnWidth keeps the widest subreport, so the main page below is
						// sized to fit every subreport.
						if(pageColumnWidth<pageColumnWidthForSub) pageColumnWidth = pageColumnWidthForSub;
					}
					else {
						// With no maximum width reported, the column width is the sum of the
						// computed column sizes, plus 50 for the serial number column. It is only
						// ever narrowed, never widened past the design's own column width.
						int newMaxSize = 0;
						Enumeration<Integer> keys = columnLength.keys();
						while(keys.hasMoreElements()) {
							Integer key = keys.nextElement();
							int colSize = (Integer)columnLength.get(key);
							newMaxSize += colSize;
						}
						if(showSerialNo) newMaxSize += 50;
						if(newMaxSize<columnWidth) subJasperDesign.setColumnWidth(newMaxSize);						
					}
					JRDesignUtil.fillBandGroupViewSubReport(columnLength,subJasperDesign,hBand,dBand,subAttributeList,reportType,rb,loginId,locale,subReportFile,heading,flexWidth,false,showSerialNo);
					prop.put("ATTRIBUTE_LIST", subAttributeList);
					prop.put("SUBREPORT_DESIGN", subJasperDesign);
					JasperCompileManager.compileReportToFile(subJasperDesign,jasperFile);
				}
			}
			
			// The main page is widened only in flexible-width mode. It gets 30 over the widest
			// subreport for columns and 125 for the page.
			if(flexWidth)
			{
				jasperDesign.setColumnWidth(pageColumnWidth+30);
				jasperDesign.setPageWidth(pageColumnWidth+125);
			}
			JRDesignUtil.fillGroupViewBand(columnLength,jasperDesign,headerBand,detailBand,attributeList,reportType,rb,loginId,locale,subReportsListTemp,showLogo);						
			int AddToPgNumber=0;
			boolean showReportSummary = JRFieldDesignUtil.getShowSummary();
			// The summary sheet is inserted only for report id 803, and only when the output is
			// not CSV. Its page count goes into AddToPgNumber so the pages that follow continue
			// the numbering.
			if((!exportBasedOnInput || inputList.size()<=1) && showReportSummary && (reportId.intValue() == 803) && (reportType.toLowerCase().indexOf("csv") == -1)) {
				//Insert the summary sheet.
				String tempJRReportFileName = basepath+"SummaryReport_" + System.currentTimeMillis() + ".jrprint";
				String productBasePath=productHome+File.separator+"bin"+File.separator+".."+File.separator+"webapps"+File.separator+"adsm"+File.separator;
				inputParams.put("title", rb.getString(listener.title));
				print = ReportExportInputUtil.insertSummaryReport(reportFileName, productBasePath,tempJRReportFileName, Integer.valueOf(535), inputParams, listener, reportType, loginId, rb, locale, false,inputList, subReportsListTemp);
				AddToPgNumber += print.getPages().size();
				JRSaver.saveObject(print, tempJRReportFileName);
				printNameList.add(tempJRReportFileName);
			}
			ArrayList toBeZippedList = new ArrayList();
			// reportFileName is reused from here on as the output base name. It no longer holds
			// the jrxml path.
			reportFileName = "ADMPReport";
			if(inputParams.containsKey("fileName")){
				reportFileName = (String)inputParams.get("fileName");
			}
			Integer resultCount = 0;
			Integer fileCount = 0;
			for(int i=0;i<inputList.size();i++)
			{
				Hashtable inputValues = (Hashtable) inputList.get(i);
				String inputName = (String)inputValues.get("INPUT_NAME");
				//returns one list per unique column value
				Long inputId = (Long)inputValues.get("INPUT_ID");
				list = listener.getGroupRowsExportData(inputValues,null,false,subReportsListTemp);
				reportLogger.log(Level.FINE,"Grouping thee data based on uniqueColValue - "+list.size());
				if(!list.isEmpty())
				{ 
					// The sheet name is the part of the input name after the last backslash, or
					// the whole name when there is none.
					String sheetName = inputName.substring(inputName.lastIndexOf("\\")+1, inputName.length());
					jasperDesign.setName(CommonUtil.replaceFolderSplChars(StrUtil.unicodeEscape(EscapeUtil.escSplCharsAsHTML(sheetName))));					
					// The plain title is used for the default input name "ADMPReport". Any other
					// input name is appended after a colon.
					String title = inputName.equals("ADMPReport")?rb.getString(listener.title):rb.getString(listener.title)+" : "+inputName;
					inputParams.put("title",title);
					jasperReport = JasperCompileManager.compileReport(jasperDesign);
					for(int j=0;j<list.size();j++)
					{
						// The print counter and the thread id both go into the temp name, so
						// concurrent exports and successive prints do not overwrite one another.
						String tempPrintName = basepath+"NTFSJrPrint-"+ currentJrPrintNo+Thread.currentThread().getId()+".jrprint";
						ArrayList subList = (ArrayList) list.get(j);
						reportLogger.log(Level.FINE,"Total no of unqiueColValue result in this print - "+subList.size());
						dataSource = new GroupResultRowsJRDataSource(subList, showSerialNo, showHyphen,commonMultipleValuesSids, rb, loginId);
						// AddToPgNumber is the page offset carried across the separate prints. It
						// must be set before each fill so the page numbers continue across files
						// that are later merged.
						inputParams.put("AddToPgNumber", AddToPgNumber);
						print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
						reportLogger.log(Level.FINE,"fillReportToFile completes...");
						JRSaver.saveObject(print, tempPrintName);
						AddToPgNumber += print.getPages().size();
						resultCount = resultCount+dataSource.getTotalResultCount();
						reportLogger.log(Level.FINE,"tempPrint saved...");
						printNameList.add(tempPrintName);
						currentJrPrintNo++;
						// The data source's connection is closed once its print is saved. The
						// variable is set to null so nothing later reuses the closed source.
						if(dataSource != null){
							dataSource.closeConnection();
							dataSource = null;
						}	
						// When a row limit is set, the collected prints are flushed to a numbered
						// file once the running result count reaches the limit. The check runs
						// only after a whole group's print is filled, so a file can go past the
						// limit by up to one group's rows. For example, a limit of 1000 with
						// groups of 600 rows gives files of 1200 rows.
						if (exportBasedOnCount && resultCount>=exportRowLimit) {
							fileCount++;
							reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " + resultCount);
							String fileName=reportFileName+"_"+fileCount.toString();
							if (reportType.toLowerCase().indexOf("html") != -1) {
								ReportExporter.getInstance().exportAsHTML(printNameList, fileName, 0L, basepath);
								fileName +=".html";
							} else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
								ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, 0L, basepath,formatPatternMap);
								fileName +=".xlsx";
							} else if(reportType.toLowerCase().indexOf("csv") != -1) {
								ReportExporter.getInstance().exportAsCSV(printNameList, fileName, 0L, basepath, loginId);
								fileName +=".csv";
							}
							toBeZippedList.add(basepath+fileName);
							printNameList.deleteJRFiles();
							printNameList = new JRArrayList();
							resultCount = 0;						
						}
					}
				}
				if (!exportBasedOnCount && exportBasedOnInput && inputList.size() > 1) {
					String fileName = reportFileName+"_"+inputId.toString();
					if (reportType.toLowerCase().indexOf("html") != -1) {
						ReportExporter.getInstance().exportAsHTML(printNameList, fileName, 0L, basepath);
						fileName +=".html";
					} else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
						ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, 0L, basepath,formatPatternMap);
						fileName +=".xlsx";
					} else if(reportType.toLowerCase().indexOf("csv") != -1) {
						ReportExporter.getInstance().exportAsCSV(printNameList, fileName, 0L, basepath, loginId);
						fileName +=".csv";
					}
					toBeZippedList.add(basepath+fileName);
					printNameList.deleteJRFiles();
					printNameList = new JRArrayList();					
				}
			}
			// For this export mode there is no HTTP response. Files are written under the given
			// storage directory, so every export after this point uses that directory.
			if(inputParams.containsKey("isRAExport")){
        response = null;
        basepath = inputParams.get("storageDir")+File.separator;
      }
			// Flushes whatever is left after the last limit-triggered file. The check is
			// resultCount >= 1, so no empty trailing file is written when the last group landed
			// exactly on the limit.
			if (exportBasedOnCount && resultCount>=1) {
				fileCount++;
				reportLogger.log(Level.FINE, "export temp file :: " + fileCount + " - " + resultCount);
				String fileName=reportFileName+"_"+fileCount.toString();
				if (reportType.toLowerCase().indexOf("html") != -1) {
					ReportExporter.getInstance().exportAsHTML(printNameList, fileName, 0L, basepath);
					fileName +=".html";
				} else if(reportType.toLowerCase().indexOf("xlsx") != -1) {
					ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, 0L, basepath,formatPatternMap);
					fileName +=".xlsx";
				} else if(reportType.toLowerCase().indexOf("csv") != -1) {
					ReportExporter.getInstance().exportAsCSV(printNameList, fileName, 0L, basepath, loginId);
					fileName +=".csv";
				}
				toBeZippedList.add(basepath+fileName);
				printNameList.deleteJRFiles();
				printNameList = new JRArrayList();
				resultCount = 0;						
			}
			inputParams.put("exportCount",rowCount);
			Boolean isSendMail = false;
			if(inputParams.containsKey("sendmail")){
				isSendMail = (Boolean)inputParams.get("sendmail");
			}
			// Split exports end here and return. The numbered files go into one password-protected
			// zip, either in the mail staging folder or on the response, and the single-file
			// exporters below are skipped.
			if (exportBasedOnCount || (exportBasedOnInput && inputList.size() > 1)) {
					String password = PasswordUtil.getExportFilePassword(loginId);
					if(isSendMail){
						String tempFolder = (String)inputParams.get("tempFolder")	;
						String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail" + File.separator +tempFolder; 
						inputParams.put("exportFileName","ADMPReport.zip");
						inputParams.put("fileExtension","zip");
						ZipUtility.makeZip(storageDir, password, toBeZippedList, null, "ADMPReport.zip");
					}else {
						ZipUtility.makeZip(basepath, password, toBeZippedList, response, reportFileName + ".zip");
					}
					reportLogger.log(Level.INFO,"NTFS group view result export completes...");
					return;
			}
			
			
			if(inputParams.containsKey("fileName")){
				reportFileName = inputParams.get("fileName").toString();
			}
			else{
				reportFileName = "ADMPReport";
			}
			request.setAttribute("reportFileName", reportFileName);
			String password = PasswordUtil.getExportFilePassword(loginId);
			ReportExporter exporter = new ReportExporter(reportType,password);
			if(reportType.toLowerCase().indexOf("pdf") != -1){	
				// The response is reset before the PDF is streamed, so no earlier output comes
				// before the binary content.
				response.reset();			
				exporter.exportAsPdfWithHugeData(printNameList,reportFileName,response,locale,loginId);
			}
			else if(reportType.toLowerCase().indexOf("jpg") != -1){				
				exporter.exportAsJpeg(printNameList,reportFileName,response);
			}
			else if(reportType.toLowerCase().indexOf("html") != -1){
				reportLogger.log(Level.INFO,"The reportFileName in abs exportreport is : "+reportFileName);
				if(type!=null && type.equals("print"))
				{
					exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),false,inputParams);
				}
				else
				{
					exporter.exportAsHtmlWithHugeData(printNameList,reportFileName,response,request.getSession(),false,inputParams);
				}
			}
			else if(reportType.toLowerCase().indexOf("xls") != -1){
				// XLS export is skipped when there are no prints, so no empty workbook is sent.
				if(!printNameList.isEmpty()) {
					exporter.exportAsXlsWithHugeData(printNameList,reportFileName,response,formatPatternMap,reportType,inputParams);
				}
			}
			else if(reportType.toLowerCase().indexOf("csv") != -1){
				exporter.exportAsCsvWithHugeData(printNameList,reportFileName,response,loginId,inputParams);
			}
			else {
				reportLogger.log(Level.INFO,"Invalid Report Type");
			}
			listener.setExportRowCount(rowCount);
			listener.setExportFileName(reportFileName);
			reportLogger.log(Level.INFO,"Group view result export completes...");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			// Temp .jrprint files and swap data are removed on every path, including the early zip
			// return and exceptions.
			printNameList.deleteJRFiles();
			if(virtualizer!=null){
				virtualizer.cleanup();
			}
		}
	}
}
