package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.jreport.ReportExporter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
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

/**
 * Builds NTFS group-view report exports through JasperReports: compiles each subreport, fills one
 * temporary .jrprint per group and hands the collected prints to ReportExporter per output type.
 */
public class ReportExportUtil {
	static Logger reportLogger = Logger.getLogger("ReportLogger");
	public static AdventNetResourceBundle rb = null;

	/**
	 * Files produced are appended to fileList. Any exception is only printed, so callers get no
	 * error signal and may find fileList partly filled.
	 */
	public static void exportGroupViewReport(final Row reportDetails, final String reportType, final Map inputParams, final ArrayList inputList, final Long schedule_id, final String dir, final AbstractListener listener, final Long loginId, final ReportFilterConfig rfConfig, final ArrayList fileList) {
		reportLogger.log(Level.INFO, "Exporting the NTFS group view result by using jasperPrint...");
		String productHome = System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
		}
		final String basepath = productHome+File.separator+"temp"+File.separator+"result_data"+File.separator;
		JRSwapFileVirtualizer virtualizer = null;
		JRArrayList printNameList = new JRArrayList();
		try {
			final String basepathForFile = productHome+File.separator+"bin"+File.separator+".."+File.separator+"webapps"+File.separator+"adsm"+File.separator;
			final String jasperDir = basepathForFile + "jasperreports"+ File.separator+"jasper"+File.separator;
			// Swap file of 100 blocks of 1024 bytes lives beside the compiled .jasper files; the
			// virtualizer keeps at most 50 pages in memory and pages the rest out.
			final JRSwapFile swapFile = new JRSwapFile(jasperDir,1024,100);   
			virtualizer = new JRSwapFileVirtualizer(50,swapFile,true); 
			String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
			reportFileName = basepathForFile + "jasperreports"+ File.separator+"jrxml"+File.separator + reportFileName;
			final String reportName = (String) reportDetails.get("REPORT_NAME");
			final String reportIdStr = String.valueOf(reportDetails.get("REPORT_ID"));
			final Integer reportID = Integer.valueOf(Integer.parseInt(reportIdStr));
			final Locale locale=I18NUtil.getDefaultLocale(loginId);
			final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			int rowCount = 0;
			// Always false here, so the per-input file split further down never runs.
			final boolean exportBasedOnInput = Boolean.FALSE;
			boolean exportBasedOnCount = Boolean.FALSE;
			final Long exportRowLimit = rfConfig.getReportExportRowLimit();
			// A limit of 0 means no row limit: the whole report goes to one file. Any other value
			// splits output into numbered files.
			if(!exportRowLimit.equals(0L)) {
				exportBasedOnCount = Boolean.TRUE;
			}
			ArrayList list = new ArrayList();
			Criteria crit = null;
			list = new ArrayList();
			Hashtable columnWidths = new Hashtable();
			final ArrayList attributeList = listener.getExportAttributesList();
			int currentJrPrintNo = 0;
			GroupResultRowsJRDataSource dataSource = null;
			final JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName, rb)));
			JasperPrint print = new JasperPrint();
			JRFieldDesignUtil.alignBands(reportType,jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign, locale , loginId);
			final JRDesignBand headerBand = (JRDesignBand) (jasperDesign.getColumnHeader());
			final JRDesignBand detailBand = (JRDesignBand) (jasperDesign.getDetail());
			JasperReport jasperReport = null;
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			// Handing the virtualizer to every fill lets large groups spill pages to the swap file
			// instead of holding them in memory.
			inputParams.put("REPORT_VIRTUALIZER",virtualizer);
			final boolean showLogo = rfConfig.getReportShowLogo();
			final boolean showSerialNo = rfConfig.getReportShowSerialNumber();
			final boolean showHyphen = rfConfig.getReportShowHyphen();
			boolean isInline = checkIsInline(schedule_id);
			if(isInline) {
				addEncodedLogoToInputParams(jasperDesign,inputParams);
			}
			ArrayList subReportsList = listener.getSubreportDetails();
			ArrayList subReportsListTemp = new ArrayList();
			final HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
			boolean flexWidth = true;
			int pageColumnWidth = 0;
			Hashtable commonMultipleValuesSids = new Hashtable();
			for (int i = 0; i < subReportsList.size(); i++) {
				final Properties prop = (Properties) subReportsList.get(i);
				final String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
				final String name = (String) prop.get("NAME");
				final String subreportFileName = (String) prop.get("FILE_NAME");
				final String heading = rb.getString((String) prop.get("HEADING"));
				final String subReportFile = basepathForFile + "jasperreports"+ File.separator+"jrxml"+File.separator + subreportFileName;
				String jasperFile = basepathForFile + "jasperreports"+ File.separator+"jasper"+File.separator + name+".jasper";
				final JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
				final int columnWidth = subJasperDesign.getColumnWidth();
				final JRDesignBand hBand = (JRDesignBand) subJasperDesign.getColumnHeader();
				final JRDesignBand dBand = (JRDesignBand) subJasperDesign.getDetail();
				subJasperDesign.setName(name);
				ArrayList subAttributeList = null;
				if (name.equals("NTFS")) {
					subAttributeList = rfConfig.getSelectedColumnsPropList();
				} else {
					subAttributeList = listener.getSubReportAttributes(subReportId, Boolean.valueOf(true));
				}
				Integer attributeId = null;
				Properties attributeProp = null;
				// Runs with a null attribute before the lookup so the list is updated first;
				// attributeId is always null at this point.
				listener.updateAttributeList(null, subAttributeList);
				attributeProp = ListenerUtil.getAttributeProp(attributeId, subAttributeList);
				final Hashtable multipleValuesSids = new Hashtable();
				// The -1, -1 arguments are passed as they stand. Element 0 of the result is read
				// as this subreport's row count.
				final ArrayList rowList = listener.getACERows(subAttributeList, attributeProp, true, -1, -1, multipleValuesSids, crit, subReportId);
				reportLogger.log(Level.INFO, "ResultList count for "+name+" : "+rowList);
				// Subreports without results are left out of subReportsListTemp, so neither their
				// layout nor their data reaches the main report.
				if(!rowList.isEmpty()) {
					rowCount = rowCount + ((Integer)rowList.get(0));
					subReportsListTemp.add(prop);
					commonMultipleValuesSids.putAll(multipleValuesSids);
					final Hashtable exportParams = JRFieldDesignUtil.exportSettings();
					int pageColumnWidthForSub = subJasperDesign.getColumnWidth();
					final String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
					if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
						flexWidth = false;
						pageColumnWidthForSub = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
					}
					columnWidths = JRDesignUtil.calculateWidth(subAttributeList, reportType, null, columnWidths, pageColumnWidthForSub, flexWidth, showSerialNo, false, rb);
					// maxColumnWidth is removed so the remaining entries are only per-column
					// widths; its size is then used to count columns.
					final Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
					if (widthValue != null) {
						// Adds 2 per column plus one. For example, a max of 500 across 4 columns
						// gives 500 + 5*2 = 510, and the page is 570 wide.
						pageColumnWidthForSub = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
						subJasperDesign.setColumnWidth(widthValue);
						subJasperDesign.setPageWidth(pageColumnWidthForSub+60);
						// The main report is sized to the widest subreport.
						if(pageColumnWidth < pageColumnWidthForSub) {
							pageColumnWidth = pageColumnWidthForSub;
						}
					} else {
						// Without a computed max, the column sum (plus 50 for a serial number
						// column) only shrinks the design; it is never widened.
						int newMaxSize = 0;
						for (final Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements();) {
							final Integer key = keys.nextElement();
							final int columnSize = (int) columnWidths.get(key);
							newMaxSize = newMaxSize + columnSize;
						}
						if (showSerialNo) {
							newMaxSize = newMaxSize + 50;
						}
						if(newMaxSize < columnWidth) {
							subJasperDesign.setColumnWidth(newMaxSize);
						}
					}
					JRDesignUtil.fillBandGroupViewSubReport(columnWidths, subJasperDesign, hBand, dBand, subAttributeList, reportType, rb, loginId, locale, subReportFile, heading, flexWidth, isInline, showSerialNo);
					prop.put("ATTRIBUTE_LIST", subAttributeList);
					prop.put("SUBREPORT_DESIGN", subJasperDesign);
					JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);
				}
			}
			// With no subreport holding data, nothing is exported and the export row count and
			// file name are never set on the listener.
			if(subReportsListTemp.size() == 0) {
				return;
			}
			// Fixed export width turns flexWidth off, so the main design then keeps its own
			// widths.
			if(flexWidth) {
				jasperDesign.setColumnWidth(pageColumnWidth +30);
				jasperDesign.setPageWidth(pageColumnWidth + 125);
			}
			JRDesignUtil.fillGroupViewBand(columnWidths ,jasperDesign, headerBand, detailBand, attributeList, reportType, rb, loginId, locale, subReportsListTemp, showLogo);
			Integer resultCount;
			Integer fileCount;
			int AddToPgNumber = 0;
			reportFileName = rfConfig.getReportFileName();
			if(reportFileName != null && !reportFileName.equals("")){
				reportFileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, reportFileName, JRFieldDesignUtil.getReportName(reportName,rb,true));
			}
			else{
				reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
			}
			if(reportFileName != null) {
				final String fileNameCopy = reportFileName;
				final Vector segments = new Vector();
				// Splits on '/' and joins the parts again, which strips every slash so the name
				// cannot point into a subfolder of dir. For example, "a/b/c" becomes "abc".
				String segment = new String();
				for (int i = 0; i < fileNameCopy.length(); i++) {
					final char separator='/';
					if(fileNameCopy.charAt(i) == separator) {
						segments.add(segment);
						segment = new String();
					} else {
						segment = segment + fileNameCopy.charAt(i);
					}
				} 
				segments.add(segment);
				String newreportFileName="";
				for(int j=0;j<segments.size();j++) {
					final String name = (String)segments.elementAt(j);
					newreportFileName += name;
				}
				reportFileName = newreportFileName;
				if(SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
					String reportFileNameTemp = reportFileName;
					String scheduleName = SchedulerUtil.getSchedulerName(schedule_id);
					scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);
					// Timestamp uses dots instead of colons so it stays valid in file names.
					reportFileName = reportFileName+"_"+scheduleName+"_"+new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis());
					// When overwriting is on, the timestamp is dropped so each run reuses the same
					// name.
					if(SchedulerUtil.getFilesOverWrite(schedule_id)) {
						reportFileName = reportFileNameTemp+"_"+scheduleName;
					}
				}
				if(reportFileName.equalsIgnoreCase("%REPORTNAME%")){
					reportFileName = JRFieldDesignUtil.getReportName(reportName,rb,true);
				}
				final String fileNameWithPath = dir + File.separator + reportFileName+"."+(reportType.equalsIgnoreCase("CSVDE")?"csv":reportType.toLowerCase());
				// Split exports add their numbered files as they are written, so the single-file
				// name is only listed here.
				if(!exportBasedOnCount && !exportBasedOnInput) {
					fileList.add(fileNameWithPath);
				}
			}
			resultCount = 0;
			fileCount = 0;
			for (int i = 0; i < inputList.size(); i++) {
				final Hashtable inputValues = (Hashtable) inputList.get(i);
				final String inputName = (String) inputValues.get("INPUT_NAME");
				final Long inputId = (Long) inputValues.get("INPUT_ID");
				// Keeps only the part after the last backslash. For example, "\\srv\\share\\dir"
				// gives "dir". A name with no backslash is kept whole.
				final String sheetName = inputName.substring(inputName.lastIndexOf("\\")+1, inputName.length());
				jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(sheetName));
				inputParams.put("title", rb.getString(listener.title) + " : " + inputName);
				// Recompiled per input because the design name (sheet name) changes per input.
				jasperReport = JasperCompileManager.compileReport(jasperDesign);
				list = listener.getGroupRowsExportData(inputValues, rfConfig.getSelectedColumnsPropList(), true, subReportsListTemp);
				reportLogger.log(Level.FINE, "Grouping thee data based on uniqueColValue - "+list.size());
				for (int j = 0; j < list.size(); j++) {
					final String tempPrintName = basepath+"NTFSJrPrint-"+currentJrPrintNo+".jrprint";
					final ArrayList subList = (ArrayList) list.get(j);
					reportLogger.log(Level.FINE, "Total no of unqiueColValue result in this print - "+subList.size());
					dataSource = new GroupResultRowsJRDataSource(subList,showSerialNo,showHyphen,commonMultipleValuesSids,rb, loginId);
					// Carries the page offset so page numbers continue across the separate prints.
					inputParams.put("AddToPgNumber", AddToPgNumber);
					print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
					reportLogger.log(Level.FINE, "fillReportToFile completes...");
					// Each group is saved to its own numbered .jrprint and released, so only file
					// names stay in memory. The number runs across all inputs so names never
					// clash.
					JRSaver.saveObject(print, tempPrintName);
					resultCount += dataSource.getTotalResultCount();
					AddToPgNumber = AddToPgNumber + print.getPages().size();
					reportLogger.log(Level.FINE, "tempPrint saved...");
					printNameList.add(tempPrintName);
					currentJrPrintNo ++;
					if(dataSource != null) {
						dataSource.closeConnection();
						dataSource = null;
					}
					// The check runs only after a whole group is filled, so a file can go past the
					// limit by up to one group's rows.
					if(exportBasedOnCount && resultCount >= exportRowLimit) {
						fileCount ++;
						reportLogger.log(Level.FINE, "export temp file :: "+fileCount+" - "+resultCount);
						String fileName = reportFileName+"_"+fileCount.toString();
						if(reportType.toLowerCase().indexOf("html")!=-1) {
							ReportExporter.getInstance().exportAsHTML(printNameList, fileName, Long.valueOf(0L), dir);
							fileName = fileName+".html";
						}
						else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
							ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, Long.valueOf(0L), dir, formatPatternMap);
							fileName = fileName+".xlsx";
						}
						else if(reportType.toLowerCase().indexOf("csv")!=-1) {
							ReportExporter.getInstance().exportAsCSV(printNameList, fileName, Long.valueOf(0L), dir, loginId);
							fileName = fileName+".csv";
						}
						fileList.add(dir+File.separator+fileName);
						// Temp prints are deleted once written, and a fresh list starts the next
						// numbered file.
						printNameList.deleteJRFiles();
						printNameList = new JRArrayList();
						resultCount = 0;
					}
				}
				if(!exportBasedOnCount && exportBasedOnInput && inputList.size() > 1) {
					String fileName = reportFileName+"_"+inputId.toString();
					if(reportType.toLowerCase().indexOf("html")!=-1) {
						ReportExporter.getInstance().exportAsHTML(printNameList, fileName, Long.valueOf(0L), dir);
						fileName = fileName+".html";
					}
					else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
						ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, Long.valueOf(0L), dir, formatPatternMap);
						fileName = fileName+".xlsx";
					}
					else if(reportType.toLowerCase().indexOf("csv")!=-1) {
						ReportExporter.getInstance().exportAsCSV(printNameList, fileName, Long.valueOf(0L), dir, loginId);
						fileName = fileName+".csv";
					}
					fileList.add(dir+File.separator+fileName);
					printNameList.deleteJRFiles();
					printNameList = new JRArrayList();
				}
			}
			// Writes the remainder below the limit as the last numbered file. When resultCount is
			// 0, no empty file is made.
			if(exportBasedOnCount && resultCount > 0) {
				fileCount ++;
				reportLogger.log(Level.FINE, "export temp file :: "+fileCount+" - "+resultCount);
				String fileName = reportFileName+"_"+fileCount.toString();
				if(reportType.toLowerCase().indexOf("html")!=-1) {
					ReportExporter.getInstance().exportAsHTML(printNameList, fileName, Long.valueOf(0L), dir);
					fileName = fileName+".html";
				}
				else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
					ReportExporter.getInstance().exportAsXLSX(printNameList, fileName, Long.valueOf(0L), dir, formatPatternMap);
					fileName = fileName+".xlsx";
				}
				else if(reportType.toLowerCase().indexOf("csv")!=-1) {
					ReportExporter.getInstance().exportAsCSV(printNameList, fileName, Long.valueOf(0L), dir, loginId);
					fileName = fileName+".csv";
				}
				fileList.add(dir+File.separator+fileName);
				printNameList.deleteJRFiles();
				printNameList = new JRArrayList();
				resultCount = 0;
			}
			// Split exports are done; skipping the single-file export also skips setting the row
			// count and file name on the listener.
			if(exportBasedOnCount || (exportBasedOnInput && inputList.size() > 1)) {
				reportLogger.log(Level.INFO, "NTFS group view result export completes...");
				return;
			}
			// Matching is by substring, so a type containing both "html" and "xlsx" is handled as
			// the first match.
			if(reportType.toLowerCase().indexOf("pdf")!=-1) {
				ReportExporter.getInstance().exportAsPdf(printNameList, reportFileName, schedule_id, dir, loginId, locale);
			}
			else if(reportType.toLowerCase().indexOf("jpg")!=-1) {
				// Nothing is exported for the JPG type
			}
			else if(reportType.toLowerCase().indexOf("html")!=-1) {
				reportLogger.log(Level.INFO, "The reportFileName in abs exportreport is : "+reportFileName);
				if(isInline) {
					ReportExporter.getInstance().exportAsInlineHTML(printNameList, reportFileName, schedule_id, dir);
				} else {
					ReportExporter.getInstance().exportAsHTML(printNameList, reportFileName, schedule_id, dir);
				}
			}
			else if(reportType.toLowerCase().indexOf("xlsx")!=-1) {
				ReportExporter.getInstance().exportAsXLSX(printNameList, reportFileName, schedule_id, dir, formatPatternMap);
			}
			else if(reportType.toLowerCase().indexOf("csv")!=-1) {
				ReportExporter.getInstance().exportAsCSV(printNameList, reportFileName, schedule_id, dir, loginId);
			}
			else {
				reportLogger.log(Level.INFO, "Invalid Report Type");
			}
			listener.setExportRowCount(rowCount);
			listener.setExportFileName(reportFileName);
			reportLogger.log(Level.INFO, "NTFS group view result export completes...");
		} catch(final Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike so temp .jrprint files and virtualizer swap data
			// do not build up.
			printNameList.deleteJRFiles();
			if(virtualizer != null) {
				virtualizer.cleanup();
			}
		}
	}
}
