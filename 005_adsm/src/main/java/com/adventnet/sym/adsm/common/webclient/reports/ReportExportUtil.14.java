package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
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

/**
 * Exports large reports by filling them chunk by chunk into temporary .jrprint files, then merging
 * those files into one download in the requested format.
 */
public class ReportExportUtil
{

	// this is the logger for report module 
    static Logger reportLogger = Logger.getLogger("ReportLogger");
	
	public static AdventNetResourceBundle rb = null;
	
	/*
	 * reportList specifies whether the title has to be appended with the
	 * list or input name.
	 */
public static void exportReportForHugeData(
			Row reportDetails,
			String reportType,
			ArrayList attributelist,
			Map inputParams,
			HttpServletRequest request,
			HttpServletResponse response,
			String reportList,
			AbstractListener listener,
			ArrayList trusteesList,
			ReportReqParams reqParams)
	{
		
		// Falls back to server.home when product.home is not set, so the temp directory is still
		// resolved.
		String productHome = System.getProperty("product.home");
		if(productHome == null){
			productHome = System.getProperty("server.home");
		}
		String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRArrayList printNameList = new JRArrayList();
		try
		{
			String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
			String basepathForFile = request.getSession().getServletContext().getRealPath("/");
			reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
			String reportName = (String) reportDetails.get("REPORT_NAME");
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Integer sortAttribId = null;
			Integer reportId = (Integer)inputParams.get("reportId");
			
			sortAttribId = reqParams.getSortAttribId();
			
			// A missing sort attribute or one of -1 means the request did not choose one, so the
			// report's default sorting attribute is used instead.
			if(sortAttribId == null || sortAttribId.equals(new Integer(-1)))
			{
				sortAttribId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
			}
			Properties attributeProp = null;
			Hashtable multipleValuesSids = null;
			ArrayList tableNames = new ArrayList();
			Criteria crit = null;
			ArrayList list = new ArrayList();
			ArrayList inputList = new ArrayList();
			ArrayList baseTables = null;
			Hashtable tableLists = new Hashtable();
			Hashtable hashAllRecords = new Hashtable();
			Hashtable columnWidths = new Hashtable();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			int rangeStart = 1;
			int noOfObjects = 30000;
			int i=0 , k=0;
			int currentJrPrintNo = 0;
			int totalNoOfRows = 0;
			ReportJRDataSource dataSource = null;
			ArrayList trusteeSids = new ArrayList();
			JasperDesign jasperDesign = net.sf.jasperreports.engine.xml.JRXmlLoader.load(reportFileName);
			jasperDesign.setName(JRFieldDesignUtil.getReportName(reportName, rb));
			JasperPrint print = new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale,loginId);
			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
			JasperReport jasperReport = null;
			if( reportList.equals("true") && listener.getResultTableName().equalsIgnoreCase("ADSMACLsReportResult") )
			{
				//Patch to map with the other columns
				attributelist = ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId); 	
			}
			inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at",rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page",rb.getString("admp.reports_export.pagefooter.page"));
			// The logo is shown unless the caller explicitly passes showLogo=false.
			boolean showLogo = !inputParams.containsKey("showLogo") || (Boolean) inputParams.get("showLogo");

			// An explicit showSerialNumber parameter overrides the global export setting.
			boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? ((Boolean)inputParams.get("showSerialNumber")).booleanValue() : JRFieldDesignUtil.getShowSerialNo();
			
			// Date format patterns of the current user, used by the XLS export.
			HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
						
			if( reportList.equals("true") ) {
				
					if( listener.getResultTableName().equalsIgnoreCase("ADSMACLsReportResult"))
					{
						String tempJRReportFileName = null;
						int AddToPgNumber = 0;
						// CSV output has no summary page. Only the other formats get a summary
						// print, and its page count seeds AddToPgNumber.
						if( reportType.toLowerCase().indexOf("csv") == -1 )
						{
							tempJRReportFileName = basepath + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
							String productBasePath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator ;
							inputParams.put("title", rb.getString(listener.title));
							crit = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);					
							JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName, productBasePath, tempJRReportFileName, null, new Integer(535), inputParams, listener, reportType, loginId,reqParams, null, null, crit, tableNames, rb, locale, false);
							
							// The summary's page count becomes the starting offset, so the first
							// data page is numbered after the summary pages.
							AddToPgNumber = jPrint.getPages().size();
							JRSaver.saveObject(jPrint, tempJRReportFileName);
							printNameList.add(tempJRReportFileName);
						}
						
						
						tableNames = new ArrayList();
						JSONArray rvcList = reqParams.getRvcFilters();
						ArrayList rvcListKeys = new ArrayList();
						// Collects the input ids chosen in the rvc filters. If the list stays
						// empty, every trustee in trusteesList is exported.
						for( int rl=0; rl < rvcList.length(); rl++) {
							JSONObject inputs = rvcList.getJSONObject(rl);
							for(Iterator e = inputs.keys();e.hasNext();) {
								String key = e.next().toString();
								rvcListKeys.add(key);
							}
						}
						boolean bandFilled = false;
						// Each trustee is exported as its own run of chunks and gets its own
						// title. All chunks of all trustees append to the same printNameList, in
						// order.
						for(i=0;i <trusteesList.size();i++) {
							// Paging restarts for every trustee. Without this reset, the next
							// trustee would be read from the offset where the previous one ended.
							rangeStart = 1;
							noOfObjects = 30000;
							Hashtable inputs = (Hashtable)trusteesList.get(i);
						    Long value = (Long) inputs.get("INPUT_ID");
						    String key = value.toString();
						    String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
						    String inputName = (String) inputs.get(INPUT_NAME_KEY);
						    if( rvcListKeys.size() <= 0 || rvcListKeys.contains(key) ) {
						    
						    if( reportList.equals("true") ) {
						    	inputParams.put("title", rb.getString(listener.title) + " : "+ inputName);
						    }
						    else {
						    	inputParams.put("title", " ");
						    }
						    attributelist = ReportAttributeHandler.getInstance().getExportColumns(attributelist, reportId);
							attributeProp = ListenerUtil.getAttributeProp(sortAttribId, attributelist);
							crit = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
							crit = listener.getReportFilterCriteria(crit, reqParams,tableNames);
			 				crit = listener.getReportResultFilterCriteria(reqParams, crit);
			 				multipleValuesSids = new Hashtable();
							// Reads one chunk of at most noOfObjects rows, starting at rangeStart
							// (1-based). This call also fills multipleValuesSids for the chunk.
							list = listener.getACERows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, crit);				
							Hashtable exportParams = JRFieldDesignUtil.exportSettings();
							int pageColumnWidth = jasperDesign.getColumnWidth();
							boolean flexWidth = true;
							String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
							if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){						    	
								flexWidth = false;
								pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
							}
							columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths,  pageColumnWidth, flexWidth, showSerialNo, rb);	
							// calculateWidth returns the widest total under "maxColumnWidth". It
							// is removed here so that only real column entries remain when the map
							// is later used to lay out the bands.
							Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
							if(widthValue != null){				    	
				    			// Adds 2 units per column plus one, for the serial number and
				    			// blank columns. For example, maxColumnWidth 800 with 5 remaining
				    			// entries gives 800 + 6*2 = 812, and a page width of 872 after the
				    			// 60 margin.
				    			pageColumnWidth = widthValue.intValue() + (columnWidths.size()+1)*2; //(no of columns plus slno & blank)*2.
				    			jasperDesign.setColumnWidth(pageColumnWidth);
				    			jasperDesign.setPageWidth(pageColumnWidth+60);
				    		}
							// The header and detail bands belong to the shared design. They are
							// filled only once, so later trustees reuse the same columns instead
							// of adding them again.
							if( !bandFilled ) {
								JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb, loginId, showSerialNo, false, locale, false, showLogo);
								bandFilled = true;
							}
							// Compiled after the width changes so the compiled report uses the
							// updated column and page widths.
							jasperReport = JasperCompileManager.compileReport(jasperDesign);
							
							// Keeps fetching chunks until an empty one comes back. Rows 1–30000,
							// then 30001–60000, and so on, each go to a separate .jrprint file so
							// that a chunk is never held in memory together with all the others.
							while(list.isEmpty() == (!true)) {
								
								totalNoOfRows += list.size();
								tableLists.put(inputName, list);
								if( multipleValuesSids == null ) {
									multipleValuesSids = new Hashtable();
								}
								dataSource =  new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);

								// currentJrPrintNo is never reset inside this call, so every chunk
								// of every trustee gets a distinct temp file name.
								String tempPrintName = basepath + "NTFSJrPrint-"+currentJrPrintNo+".jrprint";
								// Passes the number of pages already written, so page numbers
								// continue across the separate print files instead of restarting
								// at 1.
								inputParams.put("AddToPgNumber", AddToPgNumber);
								print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);																								
								JRSaver.saveObject(print, tempPrintName);
								AddToPgNumber += print.getPages().size();
								printNameList.add(tempPrintName);

								currentJrPrintNo++;
								if( dataSource != null ) {
									dataSource = null;
								}
								// A new map is needed for each chunk because the next fetch fills
								// it with that chunk's multi-valued entries.
								multipleValuesSids = new Hashtable();
								rangeStart = rangeStart + noOfObjects;
								list = listener.getACERows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, crit);
								// Recalculated with the previous widths passed in, so columns can
								// widen to fit the new chunk.
								columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, flexWidth, showSerialNo, rb);
							}
						  }
						}
					}
					else
					{
						String tempJRReportFileName = null;
						int AddToPgNumber = 0;

						JSONArray rvcList = reqParams.getRvcFilters();
						ArrayList rvcListKeys = new ArrayList();
						for( int rl=0; rl < rvcList.length(); rl++) {
							JSONObject inputs = rvcList.getJSONObject(rl);
							for(Iterator e = inputs.keys();e.hasNext();) {
								String key = e.next().toString();							
								rvcListKeys.add(key);
								
								//create the hashtable and add it the list 
								Hashtable hash = new Hashtable();
								// Each filter key is an input id in text form and is turned into
								// the INPUT_ID/INPUT_NAME pair that the summary expects. A key
								// that is not numeric makes Long.parseLong throw, which ends the
								// whole export.
								hash.put("INPUT_ID", Long.parseLong(key));
								hash.put("INPUT_NAME", inputs.getString(key));
								inputList.add(hash);
							}
						}

						// An empty selection is passed on as null rather than as an empty list.
						if( inputList.isEmpty() )
						{
							inputList = null;
						}
						if( reportType.toLowerCase().indexOf("csv") == -1 )
						{
							tempJRReportFileName = basepath + "SummaryReport_" + System.currentTimeMillis() + ".jrprint";
							String productBasePath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator ;
							inputParams.put("title", rb.getString(listener.title));
							Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);					
							JasperPrint jPrint = ReportExportInputUtil.insertSummaryReport(reportFileName, productBasePath, tempJRReportFileName, null, new Integer(535), inputParams, listener, reportType, loginId,reqParams, null, null, columnSearchCriteria, tableNames, rb, locale, false, inputList);
							
							AddToPgNumber = jPrint.getPages().size();
							JRSaver.saveObject(jPrint, tempJRReportFileName);
							printNameList.add(tempJRReportFileName);
						}			
						tableNames = new ArrayList();
						Boolean fillband = true;

						for(i=0;i <trusteesList.size();i++) {
							rangeStart = 1;
							Hashtable inputs = (Hashtable)trusteesList.get(i);
							Long value = (Long) inputs.get("INPUT_ID");
							String key = value.toString();
							String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
							String inputName = (String) inputs.get(INPUT_NAME_KEY);

							if( rvcListKeys.size() <= 0 || rvcListKeys.contains(key)) {
								// The design is renamed for each input, so the report name follows
								// the trustee being exported.
								jasperDesign.setName(inputName);
								if( reportList.equals("true") ) {
									inputParams.put("title", rb.getString(listener.title) + " : "+ inputName);
								}
								else {
									inputParams.put("title", " ");
								}

								multipleValuesSids = new Hashtable();
								attributeProp = ListenerUtil.getAttributeProp(sortAttribId,attributelist);
								Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams, tableNames);
								Criteria resultTableCriteria = listener.getOutputfilterCriteria(value, reqParams,crit);

								list = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, resultTableCriteria, columnSearchCriteria, new ArrayList());							
								// Multi-valued attributes are resolved after the first chunk is
								// fetched and before the widths are measured.
								ReportHandler.getMultipleValues(attributelist, multipleValuesSids, listener.tableKey);
								ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
								try {

									Hashtable exportParams = JRFieldDesignUtil.exportSettings();
									int pageColumnWidth = jasperDesign.getColumnWidth();

									boolean flexWidth = true;							    	
									String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
									if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){						    	
										flexWidth = false;
										pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams,jasperDesign);
									}
									columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, flexWidth, showSerialNo, rb);

									Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
									if(widthValue != null){				    	
										pageColumnWidth = widthValue.intValue() + (columnWidths.size()+1)*2; //(no of columns plus slno & blank)*2.
										jasperDesign.setColumnWidth(pageColumnWidth);
										jasperDesign.setPageWidth(pageColumnWidth+60);
									}
									// Same rule as in the ACL branch: the bands are filled on the
									// first exported input only.
									if( fillband ) {
										JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, null, 0, rb,loginId, showSerialNo, false, locale, false, showLogo);
										fillband = false;
									}
									jasperReport = JasperCompileManager.compileReport(jasperDesign);

									while(list.isEmpty() == (!true)) {
										totalNoOfRows += list.size();
										dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);

										String tempPrintName = basepath + "NTFSJrPrint-"+currentJrPrintNo+".jrprint";
										inputParams.put("AddToPgNumber", AddToPgNumber);
										print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);																								
										JRSaver.saveObject(print, tempPrintName);
										AddToPgNumber += print.getPages().size();
										printNameList.add(tempPrintName);

										currentJrPrintNo++;
										if( dataSource != null ) {
											dataSource = null;
										}
										// The map is set to null after the first chunk, so the
										// later chunks for this input are fetched and filled
										// without multi-value data.
										multipleValuesSids = null;
										rangeStart = rangeStart + noOfObjects;
										list = listener.getRows(attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), rangeStart, noOfObjects, multipleValuesSids, resultTableCriteria, columnSearchCriteria, new ArrayList());							
										columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, columnWidths, pageColumnWidth, flexWidth, showSerialNo	, rb);
									}

								} catch(Exception ex) {
									ex.printStackTrace(); 
									System.out.println("Input Params After Filling " + inputParams);
									// A failure for one input stops the export without writing any
									// response, and the temp files are still removed by the
									// finally block.
									return;
								}
							}
						}

					}  
				}
				else {

					list = ReportResultUtil.getModifyRows(listener.mgmtGenerationId, listener.baseTableName, listener.mgmtResultTableName, attributelist, null, new Boolean(reqParams.isSortOrder()).booleanValue(), -1, -1, multipleValuesSids, crit);
					totalNoOfRows += list.size();
					int columnWidth = 535;
					columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, reportType, request, new Hashtable(), columnWidth, false, showSerialNo, rb);
					dataSource = new ReportJRDataSource(list, multipleValuesSids, showSerialNo, rangeStart, reportType);
					JasperFillManager.fillReportToFile(jasperReport, basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint", inputParams, dataSource);
					printNameList.add(basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint");
					currentJrPrintNo++;
				}
				// Records the total number of rows actually filled across all chunks and inputs.
				listener.setExportRowCount(totalNoOfRows);
				if(inputParams.containsKey("fileName"))
				{
					reportFileName = inputParams.get("fileName").toString();
				}
				else
				{
					// Used as the download name when the caller gives no fileName.
					reportFileName  = "ADMPReport";
				}
				
				request.setAttribute("reportFileName",reportFileName);
				Boolean isDownload = true;
				String type = request.getParameter("type");
				// Only type=print turns off the download behaviour, and only the HTML export uses
				// that flag.
				if( type != null && type.equals("print")) {
					isDownload = false;
				}

				// Password protecting the exported file
				String password = PasswordUtil.getExportFilePassword(loginId);
				ReportExporter exporter = new ReportExporter(reportType,password);
				// The format is chosen by substring of reportType, in the order pdf, jpg, html,
				// xls, csv, so the first match wins.
				if( reportType.toLowerCase().indexOf("pdf") != -1 )
				{
					// Clears anything already buffered in the response before the PDF bytes are
					// written.
					response.reset();
					exporter.exportAsPdfWithHugeData(printNameList,reportFileName, response, locale,loginId);
				}
				else if( reportType.toLowerCase().indexOf("jpg") != -1 )
				{
					exporter.exportAsJpeg(printNameList, reportFileName, response);
				}
				else if( reportType.toLowerCase().indexOf("html") != -1 )
				{
					reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
					ReportExporter.getInstance().exportAsHtmlWithHugeData(printNameList,reportFileName, response, request.getSession(), isDownload);
				}
				else if( reportType.toLowerCase().indexOf("xls") != -1 )
				{
					exporter.exportAsXlsWithHugeData(printNameList, reportFileName, response, formatPatternMap, reportType);
				}
				else if( reportType.toLowerCase().indexOf("csv") != -1 )
				{
					exporter.exportAsCsvWithHugeData(printNameList,reportFileName, response, loginId);
				}
				else
				{
					reportLogger.log(Level.INFO, "Invalid Report Type");
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
		  // Always runs, on success and on failure, so that the chunk and summary .jrprint files
		  // do not build up in the temp directory.
		  printNameList.deleteJRFiles();	
		}
	}

}
