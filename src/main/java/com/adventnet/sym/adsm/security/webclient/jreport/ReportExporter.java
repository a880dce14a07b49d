/*
 * Turns filled JasperReports prints into PDF, HTML, CSV, XLS, XLSX or image exporters whose output
 * goes to a servlet response, a local file or an SMB share path. generateReport is the web entry
 * point: it picks a ReportDataProvider by toolID, loads and adjusts a JRXML design, compiles and
 * fills it, dispatches on the report type and, when auditing is on, records the export. Each
 * public export method stores a freshly configured exporter in the shared exporter field and sets
 * exportFile before the private exportReport or exportReportToWriter runs it. With a password,
 * those two write into the directory held in path, and protectFilesWithPassword zips it with
 * AES-256 and may stream the zip back. getExportFile and getExportPath read the names left by the
 * last export, so one instance should serve one export at a time.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.jreport.ReportDataProvider;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;

public class ReportExporter {

  // reports related variables
  String className = ExportAction.class.getName();
  /**
   * Logger named after ExportAction's class name; the CSV, XLS and PDF methods log their chosen
   * character encoding at FINE. Some methods declare a local variable also called out, which hides
   * this logger inside them.
   */
  Logger out = Logger.getLogger(className);
  /**
   * Read only by handleUtfForCSV, which writes a byte order mark only when this value contains
   * csv, compared case-insensitively. It is set by the two-argument constructor and forced to csv
   * by the file-based exportAsCsv.
   */
  private String exportType;
  /**
   * Serves both as the PDF owner and user password and as the AES password that makeZip puts on
   * the archive.
   */
  private String password;
  /**
   * Directory that exportReport and exportReportToWriter write into when password protected;
   * makeZip reads it to find the file to add and names the archive path plus .zip. The sendmail
   * path of exportReportToWriter also sets it, and getExportPath returns it.
   */
  private String path;
  /**
   * Name of the current output file, set by each export method, mostly as toolID plus an
   * extension; protectFilesWithPassword replaces it with a .zip name when it streams the archive
   * to a response.
   */
  private String exportFile;
  /**
   * Set to utf8 just before each handleUtfForCSV call so that its check can pass; it is never
   * reset, so once set it stays set for later calls on the same instance.
   */
  private String encoding;
  /**
   * True only when the constructor received a non-empty password. exportReportToWriter clears it
   * for an INLINEHTML attachment, which also turns off zipping for every later call on this
   * instance.
   */
  private boolean isPasswordProtected;
  /**
   * Exporter configured by the public methods and run by the private exportReport and
   * exportReportToWriter, which take no exporter argument, so each public method must assign this
   * field before calling them.
   */
  private JRExporter exporter;

  /**
   * A non-null, non-empty password marks the instance as password protected, which turns on
   * zipping in exportReport and exportReportToWriter. Note that the response PDF methods call
   * password.length(), so those methods throw on an instance built with the no-argument
   * constructor.
   */
  public ReportExporter(String exportType, String password) {
    this.exportType = exportType;
    this.password = password;
    if ((this.password != null) && (!this.password.equals(""))) {
      isPasswordProtected = true;
    }
  }

  /**
   * Leaves password null and isPasswordProtected false, so nothing written by this instance is
   * ever zipped.
   */
  public ReportExporter() {

  }

  /**
   * Returns a new unprotected instance on each call rather than a shared one, so its fields are
   * not seen by other callers.
   */
  public static ReportExporter getInstance() {
    return new ReportExporter();
  }

  /**
   * Builds a report for a web request and streams it: toolID chooses the data provider and the
   * audit entry, reportType chooses the output format by substring match, and exportFileName
   * becomes the download name. Exceptions thrown inside the try are logged and swallowed, so the
   * caller gets no error signal from them.
   */
  public void generateReport(HttpServletRequest request, HttpServletResponse response,
      HttpSession session, String toolID, String reportType, String exportFileName) {
    Locale locale = request.getLocale();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    // variable to specify whether to show the serial number field in the report or not
    boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
    // Real file-system path of the web application root; the JRXML design is read from
    // jasperreports/jrxml beneath it.
    String basepath = request.getSession().getServletContext().getRealPath("/");
    // Base URL built from the request's host, port and context path, always with the http scheme,
    // and handed to the provider through setURLBase.
    String baseurl = "http://" + request.getServerName() + ":" + request.getServerPort()
        + request.getContextPath();
    // Login id stored in the session; it selects the report font, the PDF font and the CSV
    // encoding, and is recorded in the audit entry. It is null when the attribute is absent.
    Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    // getting the ReportDataProvider, which will provide the reportsParameters, jrdatasource and
    // fielddesign, columnheader name.
    ReportDataProvider reportProvider = getReportDataProvider(toolID, request, showSerialNo);
    // An unknown toolID makes getReportDataProvider return null, and this call then throws before
    // the try below, so callers should check verifyReportStatus first.
    reportProvider.setURLBase(baseurl);
    JRDataSource jrds = reportProvider.getJRDataSource();
    // The extra entries go into the map returned by the provider, so the fill below sees loginId,
    // the request locale and the localized page footer label alongside the provider's own values.
    HashMap reportParams = (HashMap) reportProvider.getReportParams();
    reportParams.put("loginId", loginId);
    reportParams.put("locale", request.getLocale());
    reportParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
    String designFileName = reportProvider.getDesignFileName();
    // The templateReport design never gets a serial number column, whatever the global setting
    // says; the check ignores case.
    if (designFileName.equalsIgnoreCase("templateReport")) {
      showSerialNo = false;
    }
    try {
      // Size 9 is shared by the header and detail fonts built below, which differ only in the
      // first boolean flag passed to getJRDesignReportFont.
      int normalSize = 9;
      String designFilePath = basepath + "jasperreports" + File.separator + "jrxml"
          + File.separator + designFileName + ".xml"; //NO I18N
      JasperDesign jasperDesign = JRXmlLoader.load(designFilePath);
      // CSV output gets no logo; every other report type passes reportType on to addLogo so it can
      // place one.
      if (reportType.toLowerCase().indexOf("csv") == -1) {
        JRFieldDesignUtil.addLogo(jasperDesign, reportType);
      }
      // The serial number field, when enabled, is added to both the column header band and the
      // detail band read here.
      JRDesignBand columnHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
      JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

      // Font chosen from report type, locale and login; both design fonts below are derived from
      // it.
      JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
      JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal",
          reportPDFFont, normalSize, true, false);
      JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal",
          reportPDFFont, normalSize, false, false);
      if (showSerialNo) {
        // Adding the Serial Number field in the design report using JRFieldDesignUtil.
        String displayName = rb.getString("admp.reports.common.export.Serial_no");
        // Adds the serial number column, labelled with the localized display name and bound to the
        // serialNo field, to both bands using the numeric layout values passed here.
        JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont,
            normalFont, 20, 0, 50, 36, 20, displayName, "serialNo", rb, loginId, reportType,
            locale);// NO I18N
      }

      // The design is loaded from XML and compiled on every call, after the edits above, so
      // changes to the JRXML file take effect without a separate compile step.
      JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
      // Filling combines the compiled design with reportParams and the provider's data source; the
      // resulting print is what every branch below exports.
      JasperPrint print = JasperFillManager.fillReport(jasperReport, reportParams, jrds);
      // file name is the only thing to be changed based on the export type, remaining all remains
      // same.
      if ((reportType.toLowerCase().indexOf("pdf") != -1)) {
        // Reset clears any buffered body and headers before the PDF headers are set; the XLS, XLSX
        // and CSV branches reset inside their own methods.
        response.reset();
        // exportFileName is passed in the toolID position, so the download is named exportFileName
        // plus .pdf.
        exportAsPdf(print, exportFileName, response, locale, loginId);
        System.out.println("Export pdf completed successfully");
      }
      else if (reportType.toLowerCase().indexOf("jpg") != -1) {
        exportAsJpeg(print, exportFileName, response);
      }
      else if (reportType.toLowerCase().indexOf("html") != -1) {
        exportAsHtml(print, exportFileName, response, request.getSession());
        System.out.println("Export html completed successfully");
      }
      else if (reportType.toLowerCase().indexOf("xlsx") != -1) {
        // This branch must stay before the xls one because xlsx also contains xls; swapping them
        // would send every xlsx request to the older format.
        exportAsXlsx(print, exportFileName, response);
      }
      else if (reportType.toLowerCase().indexOf("xls") != -1) {
        exportAsXls(print, exportFileName, response);
      }
      else if (reportType.toLowerCase().indexOf("csv") != -1) {
        exportAsCsv(print, exportFileName, response, loginId);
      }
      else {
        // An unknown type is only logged: nothing is written to the response, yet the audit block
        // below still runs.
        out.log(Level.INFO, "Unrecognized report format " + reportType);// NO I18N
      }

      // When export auditing is on, one audit record is written after the output, carrying
      // exportFileName plus reportType as the file name and the provider's row count.
      if(PrivacyHandler.getInstance().isExportAuditEnabled())
    	{
    		int reportId = 0;
    		String actionText = "", component = "";
    		component="admp.deleg.hdt_deleg.cre_role.text.ad_management";
    		// toolID picks the report id and the action label key; an unmatched toolID keeps id 0
    		// and an empty action text. templateListReport and templateReport share a report id
    		// but use different labels.
    		if (toolID.equals("templateListReport")) {
    			reportId = 1806;
    			actionText = "admp.ad_delegation.view_security_role.export.title";
    		} else if (toolID.equals("templateReport")) {
    			reportId = 1806;
    			actionText = "admp.deleg.hdt_deleg.cre_role.action_name.view_security_role";
    		} else if (toolID.equals("searchResultReport")) {
    			reportId = 1802;
    			actionText = "admp.deleg.hdt_deleg.cre_role.action_name.search_permissions";
    		}
    		DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId),
    				request.getRemoteAddr(), component, actionText, reportId,
    				"-", Boolean.FALSE, (exportFileName+"."+reportType), reportType.toLowerCase(),
    				"-", reportProvider.getRowCount());
    	}
    }
    catch (Exception ex) {
      // Failures from loading, compiling, filling, exporting or auditing all end here and are only
      // logged, so the response may be left partly written.
      out.log(Level.WARNING, "Exception occured while exporting" + ex);// NO I18N
      ex.printStackTrace();
    }
  }

  /**
   * Returns 1 when toolID has no provider, 2 when the provider reports no data, and 0 otherwise;
   * it builds a provider without serial numbers just to ask.
   */
  public int verifyReportStatus(String toolID, HttpServletRequest request) {
    ReportDataProvider reportProvider = getReportDataProvider(toolID, request, false);
    if (reportProvider == null) {
      out.log(Level.INFO, "Export / Print Feature not supported for toolID :" + toolID);// NO I18N
      return 1;
    }
    else if (!reportProvider.isDataAvailable()) {
      out.log(Level.INFO, "No Data to Export / Print for toolID :" + toolID);// NO I18N
      return 2;
    }
    else {
      return 0;
    }
  }

  /**
   * Maps the three known toolIDs to providers and returns null for any other. showSerialNo is
   * honoured only by the list and search providers, which then number rows from
   * ReportExportUtil.STARTING_SERIAL_NUMBER; the template provider ignores it.
   */
  private ReportDataProvider getReportDataProvider(String toolID, HttpServletRequest request,
      boolean showSerialNo) {
    ReportBaseClass reportProvider = null;
    if (toolID.equals("templateListReport")) {
      if (showSerialNo) {
        reportProvider = new TemplateListDataProvider(request, showSerialNo,
            ReportExportUtil.STARTING_SERIAL_NUMBER);
      }
      else {
        reportProvider = new TemplateListDataProvider(request);
      }
    }
    else if (toolID.equals("templateReport")) {
      reportProvider = new TemplateDataProvider(request);
    }
    else if (toolID.equals("searchResultReport")) {
      if (showSerialNo) {
        reportProvider = new SearchResultDataProvider(request, showSerialNo,
            ReportExportUtil.STARTING_SERIAL_NUMBER);
      }
      else {
        reportProvider = new SearchResultDataProvider(request);
      }
    }
    return reportProvider;
  }

  /**
   * Writes one print to dir/toolID.pdf on the local file system, with the default font and PDF
   * encoding taken from the user's locale; no password is applied in this variant.
   */
  public void exportAsPdf(JasperPrint print, String toolID, Long schedule_id, String dir, Long loginId)
      throws Exception {
    System.out.println("exportAsPdf File storage Path is " + dir);
    exporter = new JRPdfExporter();
    exportFile = toolID + ".pdf";
    Locale locale=I18NUtil.getUserLocale(loginId);
    OutputStream output = new FileOutputStream(new File(dir + File.separator + exportFile));
    JRDesignReportFont font = (JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(locale,loginId);
    // Making the locale font the print's default lets text without its own font use it, and
    // passing its PDF encoding keeps the glyphs and the encoding in agreement.
    print.setDefaultFont(font);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.exportReport();
    output.flush();
    output.close();

  }

  /**
   * Writes all prints as one PDF named toolID.pdf, to an SMB share when dir is a UNC path or to
   * the local file system otherwise, encrypting it with the instance password when one was given.
   */
  public void exportAsPdf(ArrayList printList, String toolID, Long schedule_id, String dir, Long loginId, Locale locale)
      throws Exception {
    System.out.println("exportAsPdf File storage Path is " + dir);
    exporter = new JRPdfExporter();
    com.hierynomus.smbj.share.File file = null;

    exportFile = toolID + ".pdf";
    OutputStream output = null;
    // UNC paths go through an SMB file handle whose output stream replaces a FileOutputStream;
    // that handle is closed after the stream at the end.
    if(SmbjUtil.isValidUNCPath(dir, true)){
                    file = SmbjUtil.getSmbJFile(dir, exportFile, false, true);
                    output = file.getOutputStream();
    }else{
                    output = new FileOutputStream(new File(dir + File.separator + exportFile));
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    JRDesignReportFont font = (JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(locale,loginId);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());

    // isPasswordProtected is tested first, so an instance with a null password skips this block
    // without reaching password.length(). The same string serves as owner and user password.
    if (isPasswordProtected && password.length() > 0) {
      exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
    }
    exporter.exportReport();
    output.flush();
    output.close();
    if(file!=null){
                    file.close();
    }
  }

  /**
   * Same as the list exportAsHTML except that it also asks the exporter to drop empty space
   * between rows; both share the private writer below.
   */
  public void exportAsInlineHTML(ArrayList printList, String toolID, Long schedule_id, String dir)
          throws Exception {
          exporter = new JRHtmlExporter();
          exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
          exporter.setParameter(JRHtmlExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
          exportAsHTML(exporter, toolID, schedule_id, dir);
  }
       
  /**
   * Single-print counterpart of the list variant; both set only the print parameter and leave the
   * file handling to the private exportAsHTML.
   */
  public void exportAsHTML(JasperPrint print, String toolID, Long schedule_id, String dir)
          throws Exception {
          exporter = new JRHtmlExporter();
          exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
          exportAsHTML(exporter, toolID, schedule_id, dir);
  }

  public void exportAsHTML(ArrayList printList, String toolID, Long schedule_id, String dir)
      throws Exception {
    exporter = new JRHtmlExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exportAsHTML(exporter, toolID, schedule_id, dir);
  }

  /**
   * Writes the configured exporter's HTML to dir/toolID.html locally or over SMB. Images are
   * referenced through the /jrimage?image= URI but collected in a new local map, unlike the
   * response methods, which keep their map in the session.
   */
  private void exportAsHTML(JRExporter exporter, String toolID, Long schedule_id, String dir) throws Exception {
    exportFile = toolID + ".html";//NO I18N
    OutputStream output = null;
    File file=null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(dir, true)) {
      smbFile = SmbjUtil.getSmbJFile(dir, exportFile, false, true);
      output = smbFile.getOutputStream();
    } else {
      file = new File(dir + File.separator + exportFile);
      output=new FileOutputStream(file);
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");
    HashMap imagesMap = new HashMap();
    exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
    exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
    exporter.exportReport();
    output.flush();
    output.close();
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * Delegates with login id 1, so the CSV encoding is whatever I18NUtil returns for that login,
   * not for the caller.
   */
  public void exportAsCSV(JasperPrint print, String toolID, Long schedule_id, String dir)
      throws Exception {
    JRExporter exporter = new JRCsvExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exportAsCSV(exporter, toolID, schedule_id, dir,1L);
  }

  public void exportAsCSV(ArrayList printList, String toolID, Long schedule_id, String dir, Long loginId)
      throws Exception {
    exporter = new JRCsvExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exportAsCSV(exporter, toolID, schedule_id, dir, loginId);
  }

  /**
   * Writes dir/toolID.csv locally or over SMB with comma delimiters and the character width and
   * height given below, in the login's CSV encoding.
   */
  private void exportAsCSV(JRExporter exporter, String toolID, Long schedule_id, String dir, Long loginId)
      throws Exception {
    exportFile = toolID + ".csv";//NO I18N
    OutputStream output = null;
    File file=null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(dir, true)) {
      smbFile = SmbjUtil.getSmbJFile(dir, exportFile, false, true);
      output = smbFile.getOutputStream();
    } else {
      file = new File(dir + File.separator + exportFile);
      output=new FileOutputStream(file);
    }
    exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ","); //NO I18N
    exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Integer(200));
    exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Integer(50));
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, I18NUtil.getDefaultCSVCharEncoding(loginId));
    // For UTF-8 the byte order mark has to reach the stream before exportReport writes any data.
    // handleUtfForCSV also requires exportType to contain csv, which on this path only the
    // constructor can provide.
    if(I18NUtil.getDefaultCSVCharEncoding(loginId).equalsIgnoreCase("UTF-8")){
      this.encoding="utf8";//NO I18N
      handleUtfForCSV(output);
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.exportReport();
    output.flush();
    output.close();
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * No format patterns are applied in this overload.
   */
  public void exportAsXLSX(JasperPrint print, String toolID, Long schedule_id, String dir)
      throws Exception {
    exportAsXLSX(print, toolID, schedule_id, dir, null);
  }

  public void exportAsXLSX(JasperPrint print, String toolID, Long schedule_id, String dir, HashMap patternMap)
      throws Exception {
    exporter = new JRXlsxExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exportAsXLSX(exporter, toolID, schedule_id, dir, patternMap);
  }

  public void exportAsXLSX(ArrayList printList, String toolID, Long schedule_id, String dir, HashMap patternMap)
      throws Exception {
    exporter = new JRXlsxExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exportAsXLSX(exporter, toolID, schedule_id, dir, patternMap);
  }

  /**
   * Writes dir/toolID.xlsx locally or over SMB, letting the exporter detect cell types and
   * removing empty rows and columns; patternMap, when given, supplies the exporter's format
   * patterns.
   */
  private void exportAsXLSX(JRExporter exporter, String toolID, Long schedule_id, String dir, HashMap patternMap)
      throws Exception {
    exportFile = toolID + ".xlsx";//NO I18N
    OutputStream output = null;
    File file=null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(dir, true)) {
      smbFile = SmbjUtil.getSmbJFile(dir, exportFile, false, true);
      output = smbFile.getOutputStream();
    } else {
      file = new File(dir + File.separator + exportFile);
      output=new FileOutputStream(file);
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    if (patternMap != null) {
      exporter.setParameter(JRXlsExporterParameter.FORMAT_PATTERNS_MAP, patternMap);
    }
    exporter.exportReport();
    output.flush();
    output.close();
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * Response-oriented overload that passes no inputParams, so the PDF goes only to the response.
   */
  public void exportAsPdf(JasperPrint print, String toolID, HttpServletResponse response, Locale locale, Long logind)
      throws Exception {
    exportAsPdf(print, toolID, response, locale,logind, null);
  }

  /**
   * Writes one print as a PDF, either as an attachment on response or, when response is null, to
   * storageDir/toolID.pdf taken from inputParams. A non-empty password encrypts the PDF itself;
   * this path never zips.
   */
  public void exportAsPdf(JasperPrint print, String toolID, HttpServletResponse response, Locale locale, Long loginId, Map inputParams)
      throws Exception {
    exporter = new JRPdfExporter();
    exportFile = toolID + ".pdf";
    JRDesignReportFont font = (JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(locale,loginId);
    exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
    print.setDefaultFont(font);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);

    if (password.length() > 0) {
      exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
    }
    OutputStream out =null;
    if(response!=null){
      response.setContentType("application/pdf");
      // URLEncoder turns spaces into plus signs, so they are replaced with %20; for example, User
      // Report.pdf appears in the header as User%20Report.pdf.
      response.setHeader("content-disposition", "attachment; filename=" + //NO I18N
          URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
      out = response.getOutputStream();
    } else if(inputParams!=null && inputParams.get("storageDir")!=null){
      OutputStream output = new FileOutputStream(new File(inputParams.get("storageDir")+File.separator+exportFile));
      out = output;
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
    exporter.exportReport();
    out.close();
  }

  /**
   * Sends a list of prints as one PDF attachment without a locale font or encoding, unlike the
   * locale-aware overloads; the exporter here is local, so the exporter field is left as it was.
   */
  public void exportAsPdf(ArrayList print, String toolID, HttpServletResponse response)
      throws Exception {

    JRExporter exporter = new JRPdfExporter();
    exportFile = toolID + ".pdf";
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);

    if (password.length() > 0) {
      exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
    }
    response.setContentType("application/pdf");
    response.setHeader("content-disposition", "attachment; filename=" + //NO I18N
        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20")); //NO I18N
    OutputStream out = response.getOutputStream();
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
    exporter.exportReport();
    out.close();
  }

  /**
   * Static helper that lets the exporter create and write fileName itself; no instance state,
   * password or font is involved.
   */
  public static void exportAsPdf(JasperPrint jrPrint, String fileName)
      throws Exception {
    JRExporter exporter = new JRPdfExporter();
    exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, fileName);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, jrPrint);
    exporter.exportReport();
  }

  public void exportAsJpeg(JasperPrint print, String toolID, HttpServletResponse response)
      throws Exception {
    exporter = new JRGraphics2DExporter();
    BufferedImage bufferedImage = new BufferedImage(500, 350, 1);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());
    exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, "ChassisImg.jpg");
    exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, bufferedImage.createGraphics());

  }

  public void exportAsHtml(JasperPrint print, String toolID, HttpServletResponse response, HttpSession session)
      throws Exception {
    exportAsHtml(print, toolID, response, session, null);
  }

  /**
   * Renders one print as HTML to response through a writer, or to storageDir when response is
   * null. The images map is kept in the session under IMAGES_MAP, reusing any map already there,
   * so images from several exports in one session collect in one map.
   */
  public void exportAsHtml(JasperPrint print, String toolID, HttpServletResponse response, HttpSession session, Map inputParams)
      throws Exception {
    exporter = new JRHtmlExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");
    exportFile = toolID + ".html";
    if (session != null) {
      Map imagesMap = (Map) session.getAttribute("IMAGES_MAP");
      if (imagesMap == null) {
        imagesMap = new HashMap();
      }
      session.setAttribute("IMAGES_MAP", imagesMap);
      exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
    }
    exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, new Boolean(false));
    exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));
    // A null response goes to the variant that reads inputParams and writes to storageDir; with a
    // response, inputParams are not passed on.
    if(response == null){
      exportReportToWriter(response, inputParams);
    }else{
      exportReportToWriter(response);
    }

  }

  public void exportAsXlsx(JasperPrint print, String toolID, HttpServletResponse response)
      throws Exception {

    exportAsXlsx(print, toolID, response, null);
  }

  public void exportAsXlsx(JasperPrint print, String toolID, HttpServletResponse response, HashMap patternMap)
      throws Exception {
    exportAsXlsx(print, toolID, response, patternMap, null);
  }

  /**
   * Single-print XLSX export: with storageDir in inputParams it writes storageDir/toolID.xlsx,
   * zipped when a password was set; otherwise it streams to response through exportReport.
   * Response headers are set first whenever response is non-null.
   */
  public void exportAsXlsx(JasperPrint print, String toolID, HttpServletResponse response, HashMap patternMap, Map inputParams)
  throws Exception {
    exporter = new JRXlsxExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exportFile = toolID + ".xlsx";//NO I18N
    if(response!=null){
      response.reset();
      response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      response.setHeader("content-disposition", "inline;filename=" + //NO I18N
          URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
    }
    exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    if (patternMap != null) {
      exporter.setParameter(JRXlsExporterParameter.FORMAT_PATTERNS_MAP, patternMap);
    }
    System.out.println("Export XLS Using JVM Encoding : "+System.getProperty("file.encoding"));//NO I18N
    // Encoding here comes from the JVM's file.encoding property, not from the login's CSV setting.
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, System.getProperty("file.encoding"));//NO I18N

    if((inputParams!=null && inputParams.get("storageDir")!=null)){
      OutputStream output = new FileOutputStream(new File(inputParams.get("storageDir")+File.separator+exportFile));  
      inputParams.put("output", output);
      // With a password, exportReport opens its own file under storageDir/admp-reports and zips
      // that one instead of writing through the stream opened here.
      if(isPasswordProtected){
        exportReport(response,output,inputParams);
      }else{
        exportReport(response,output);
      }
    }else{
      exportReport(response);      
    }
  }

  /**
   * Streams one print as a CSV attachment named designFileName.csv, with comma fields and newline
   * records in the login's CSV encoding. The byte order mark is added by exportReport only when
   * exportType contains csv.
   */
  public void exportAsCsv(JasperPrint print, String designFileName,
      HttpServletResponse response, Long loginId) throws Exception {
    exporter = new JRCsvExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exportFile = designFileName + ".csv";//NO I18N
    response.reset();
    response.setContentType("application/msexcel-comma"); //NO I18N
    response.setHeader("content-disposition", "attachment;filename=" + //NO I18N
        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));//NO I18N
    exporter.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ","); //NO I18N
    exporter.setParameter(JRCsvExporterParameter.RECORD_DELIMITER, "\n");//NO I18N
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, I18NUtil.getDefaultCSVCharEncoding(loginId));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsCsv: " + I18NUtil.getDefaultCSVCharEncoding(loginId));
    exportReport(response);
  }

  private JasperPrint getReport(String bpath, String dFile, Map reportParams, JRDataSource jrds)
      throws Exception {
    String designFileName = dFile;
    String compileFileName = bpath + "jasper" + File.separator + designFileName + ".jasper";
    JasperPrint print = null;
    print = JasperFillManager.fillReport(compileFileName, reportParams, jrds);
    return print;
  }

  public void exportAsHtml(ArrayList print, String toolID, HttpServletResponse response, HttpSession session)
      throws Exception {
    exportAsHtml(print, toolID, response, session, null);
  }

  /**
   * List counterpart of the single-print HTML export, sharing the session images map; with neither
   * a response nor a storageDir entry, no output step runs.
   */
  public void exportAsHtml(ArrayList print, String toolID, HttpServletResponse response, HttpSession session, Map inputParams)
      throws Exception {
    exporter = new JRHtmlExporter();
    exportFile = toolID + ".html";// NO I18N
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");//NO I18N
    if (session != null) {
      Map imagesMap = (Map) session.getAttribute("IMAGES_MAP");
      if (imagesMap == null) {
        imagesMap = new HashMap();
      }
      session.setAttribute("IMAGES_MAP", imagesMap);
      exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
    }
    exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, new Boolean(false));
    exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));
    if(response != null ){
    	exportReportToWriter(response);
    }else if(inputParams!=null && inputParams.get("storageDir")!=null){
      exportReportToWriter(response,inputParams);
    }
  }

  /**
   * Streams several prints as one CSV attachment in the login's CSV encoding; the byte order mark
   * comes from exportReport, again only when exportType contains csv.
   */
  public void exportAsCsv(ArrayList print, String designFileName, HttpServletResponse response, Long loginId)
      throws Exception {
    exporter = new JRCsvExporter();
    exportFile = designFileName + ".csv";//NO I18N
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, I18NUtil.getDefaultCSVCharEncoding(loginId));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsCsv: " + I18NUtil.getDefaultCSVCharEncoding(loginId));
    response.reset();
    response.setContentType("application/msexcel-comma"); //NO I18N
    response.setHeader("content-disposition", "attachment;filename=" + //NO I18N
        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));//NO I18N
    if(I18NUtil.getDefaultCSVCharEncoding(loginId).equalsIgnoreCase("UTF-8")){
      this.encoding="utf8";//NO I18N
      exportReport(response);
      OutputStream os = response.getOutputStream();
      ByteArrayOutputStream outputByteArray = new ByteArrayOutputStream();
      os.write(outputByteArray.toByteArray());
      os.flush();
      os.close();
    }else{
      exportReport(response);
    }
  }

  public void exportAsXlsx(ArrayList print, String toolID, HttpServletResponse response)
      throws Exception {
    exportAsXlsx(print, toolID, response, null);
  }

  /**
   * Streams several prints as one XLSX attachment with sheetNames given to the exporter; the
   * cleanup call's result is not assigned, so any change it makes must be to the array itself.
   */
  public void exportAsXlsxSheets(ArrayList print, String toolID, HttpServletResponse response, String[] sheetNames)
      throws Exception {

    JRFieldDesignUtil.removeSplCharsFromSheetNames(sheetNames);
    exporter = new JRXlsxExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exportFile = toolID + ".xlsx";//NO I18N
    response.reset();
    response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    response.setHeader("content-disposition", "inline;filename=" + //NO I18N
        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
    exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.SHEET_NAMES, sheetNames);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsXlsxSheets: " + System.getProperty("file.encoding"));
    exportReport(response);
  }

  public void exportAsXlsx(ArrayList print, String toolID,
      HttpServletResponse response, HashMap patternMap) throws Exception {
  	exportAsXlsx(print, toolID, response, patternMap, null);
  }

  /**
   * Three destinations: the response through exportReport, which may redirect to a sendmail
   * stream; storageDir/toolID.xlsx; or, with neither, a file the exporter creates at the path
   * toolID.
   */
  public void exportAsXlsx(ArrayList print, String toolID,
      HttpServletResponse response, HashMap patternMap, Map inputParams) throws Exception {
  	Boolean isSendMail = false;
    // A true sendmail flag suppresses the download headers, because exportReport then writes to
    // the outputStream entry in inputParams instead of the response.
    if (inputParams != null && inputParams.containsKey("sendmail")) {
    	isSendMail = (Boolean) inputParams.get("sendmail");
     }
    exporter = new JRXlsxExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    if (patternMap != null) {
      exporter.setParameter(JRXlsExporterParameter.FORMAT_PATTERNS_MAP, patternMap);
    }
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsXlsx: " + System.getProperty("file.encoding"));
    exportFile = toolID + ".xlsx";//NO I18N
    if (response != null) {
      response.reset();
      if(!isSendMail){
      response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      response.setHeader("content-disposition", "inline;filename=" + //NO I18N
          URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
      }
      exportReport(response, inputParams);
    }
    else if((inputParams!=null && inputParams.get("storageDir")!=null)){
      OutputStream output = new FileOutputStream(new File(inputParams.get("storageDir")+File.separator+exportFile));
      if(isPasswordProtected){
          exportReport(response,output,inputParams);
        }else{
          exportReport(response,output);
        }
    }
    else {
      // toolID is used here as the whole output path, so no .xlsx extension is added.
      exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, toolID);
      exporter.exportReport();
    }
  }

  public void exportAsJpeg(ArrayList print, String toolID, HttpServletResponse response)
      throws Exception {
    exporter = new JRGraphics2DExporter();
    BufferedImage bufferedImage = new BufferedImage(500, 350, 1);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());
    exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, "ChassisImg.jpg");
    exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, bufferedImage.createGraphics());
  }

  public void exportAsPdf(ArrayList print, String toolID, HttpServletResponse response,
  Locale locale, Long loginId) throws Exception {
    exportAsPdf(print, toolID, response, locale, loginId, null);
  }

/**
 * Applies the locale font to every print, forces the line-break policy, and sends the PDF to
 * response or to storageDir/toolID.pdf, encrypting it when the password is non-empty.
 */
public void exportAsPdf(ArrayList print, String toolID, HttpServletResponse response,
      Locale locale, Long loginId, Map inputParams) throws Exception {
    exporter = new JRPdfExporter();
    exportFile = toolID + ".pdf";
    JRDesignReportFont font = (JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(locale,loginId);
    // Every print in the list gets the same default font, so text without its own font uses the
    // locale font throughout the combined PDF.
    for (int i = 0; i < print.size(); i++) {
      JasperPrint printObj = (JasperPrint) print.get(i);
      printObj.setDefaultFont(font);
    }
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
    exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);

    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsPdf: " + font.getPdfEncoding());
    if (password.length() > 0) {
      exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
    }
    OutputStream out =null;
    if(response!=null){
      response.setContentType("application/pdf");
      response.setHeader("content-disposition", "attachment; filename=" + //NO I18N
          URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
      out = response.getOutputStream();
    } else if(inputParams!=null && inputParams.get("storageDir")!=null){
      out = new FileOutputStream(new File(inputParams.get("storageDir")+File.separator+exportFile));
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
    exporter.exportReport();
    out.close();
  }

  /**
   * Reuses or creates the session's IMAGES_MAP, then writes the HTML to the path fileName; session
   * must be non-null.
   */
  public void exportAsHtml(ArrayList printList, String fileName, HttpSession session)
      throws Exception {
    Map imagesMap = (Map) session.getAttribute("IMAGES_MAP");
    if (imagesMap == null) {
      imagesMap = new HashMap();
    }
    session.setAttribute("IMAGES_MAP", imagesMap);
    exportAsHtml(printList, fileName, imagesMap);
  }

  /**
   * fileName is the full output path here, so no extension is added. A null imagesMap leaves the
   * images URI and map unset.
   */
  public void exportAsHtml(ArrayList printList, String fileName, Map imagesMap)
      throws Exception {
    JRExporter exporter = new JRHtmlExporter();
    exportFile = fileName;
    OutputStream output = null;
    com.hierynomus.smbj.share.File smbFile = null;
    // For a UNC path the SMB helper gets an empty file name, so the path alone names the file.
    if (SmbjUtil.isValidUNCPath(fileName, true)) {
      smbFile = SmbjUtil.getSmbJFile(fileName, "", false, true);
      output = smbFile.getOutputStream();
    } else {
      output = new FileOutputStream(new File(fileName));
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, System.getProperty("file.encoding"));//NO I18N
    if (imagesMap != null) {
      exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image="); //NO I18N
      exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
    }
    exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, new Boolean(false));
    exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));
    exporter.exportReport();
    if (output != null) {
      output.close();
    }
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * Writes an XLSX workbook to the full path fileName locally or over SMB, using the JVM
   * file.encoding and optional format patterns; no password or zipping applies.
   */
  public void exportAsExcelForXlsx(ArrayList printList, String fileName, HashMap patternMap)
      throws Exception {
    JRExporter exporter = new JRXlsxExporter();
    exportFile = fileName;
    OutputStream output = null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(fileName, true)) {
      smbFile = SmbjUtil.getSmbJFile(fileName, "", false, true);
      output = smbFile.getOutputStream();
    } else {
      output = new FileOutputStream(new File(fileName));
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
    if (patternMap != null) {
      exporter.setParameter(JRXlsExporterParameter.FORMAT_PATTERNS_MAP, patternMap);
    }
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS,Boolean.TRUE);
    exporter.exportReport();
    if (output != null) {
      output.close();
    }
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * Writes several prints as CSV to the full path fileName, locally or over SMB, in the login's
   * CSV encoding.
   */
  public void exportAsCsv(ArrayList printList, String fileName, Long loginId) throws Exception {
    JRExporter exporter = new JRCsvExporter();
    exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, fileName);
    OutputStream output = null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(fileName, true)) {
      smbFile = SmbjUtil.getSmbJFile(fileName, "", false, true);
      output = smbFile.getOutputStream();
    } else {
      output = new FileOutputStream(new File(fileName));
    }
    if(I18NUtil.getDefaultCSVCharEncoding(loginId).equalsIgnoreCase("UTF-8") && output!=null){
      // exportType is forced to csv so handleUtfForCSV writes the mark even on an instance built
      // without a type; the change persists for later calls on this instance.
      this.exportType="csv";//NO I18N
      this.encoding="utf8";//NO I18N
      handleUtfForCSV(output);
    	// The stream already holds the byte order mark when it is handed over, and JasperReports
    	// prefers an output stream over the file name set above.
    	exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    }
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, I18NUtil.getDefaultCSVCharEncoding(loginId));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsCsv: " + I18NUtil.getDefaultCSVCharEncoding(loginId));
    exporter.exportReport();
    if (output != null) {
      output.close();
    }
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * Writes dir/toolID.pdf on the local file system only, without a locale font; a non-empty
   * password encrypts it.
   */
  public void exportAsPdf(ArrayList printList, String toolID, Long schedule_id, String dir) throws Exception {
    exportFile = toolID + ".pdf";//NO I18N
    JRExporter exporter = new JRPdfExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    OutputStream output = new FileOutputStream(new File(dir+File.separator+exportFile));
    exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    if (isPasswordProtected && password.length() > 0) {
      exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
    }
    exporter.exportReport();
    output.close();
  }

public void exportAsHtmlWithHugeData(ArrayList print, String toolID,
      HttpServletResponse response, HttpSession session, boolean isDownload) throws Exception {
	exportAsHtmlWithHugeData(print, toolID, response, session, isDownload, new HashMap());
  }

/**
 * With isDownload, the response gets attachment headers and the HTML goes through exportReport's
 * output stream; otherwise it goes through exportReportToWriter with inputParams. session must be
 * non-null, because the images map is read without a check.
 */
public void exportAsHtmlWithHugeData(ArrayList print, String toolID,HttpServletResponse response, HttpSession session, boolean isDownload, Map inputParams)
  throws Exception {
	  exporter = new JRHtmlExporter();
	  exportFile = toolID + ".html";//NO I18N
	  exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
	  if (isDownload) {
	    response.reset();
	    response.setContentType("application/html");
	    response.setHeader("content-disposition", "attachment;filename=" + //NO I18N
	        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
	  }
	  exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jrimage?image=");

	  Map imagesMap = (Map) session.getAttribute("IMAGES_MAP");
	  if (imagesMap == null) {
	    imagesMap = new HashMap();
	  }
	  session.setAttribute("IMAGES_MAP", imagesMap);
	  exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
	  exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, new Boolean(false));
	  exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, new Boolean(false));
	  if(!isDownload){
		  exportReportToWriter(response, inputParams);
	  }else{
		  exportReport(response);
	  }
}
  public void exportAsCsvWithHugeData(ArrayList print,
      String designFileName, HttpServletResponse response, Long loginId) throws Exception {
    exportAsCsvWithHugeData(print, designFileName, response, loginId, new HashMap());
  }

  /**
   * Streams several prints as a CSV attachment; inputParams may carry sendmail and outputStream,
   * which exportReport uses to write elsewhere.
   */
  public void exportAsCsvWithHugeData(ArrayList print,String designFileName, HttpServletResponse response, Long loginId, Map inputParams)
  throws Exception {
	  exporter = new JRCsvExporter();
	  exportFile = designFileName + ".csv";//NO I18N
	  exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
	  response.reset();
	  response.setContentType("application/msexcel-comma"); //NO I18N
	  response.setHeader("content-disposition", "attachment;filename=" + //NO I18N
	      URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
	  exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, I18NUtil.getDefaultCSVCharEncoding(loginId));
	  out.log(Level.FINE,"CHARACTER_ENCODING: exportAsCsvWithHugeData: " + I18NUtil.getDefaultCSVCharEncoding(loginId));
	  exportReport(response, inputParams);
}

public void exportAsXlsWithHugeData(ArrayList print, String toolID,HttpServletResponse response, HashMap patternMap, String reportType)
	  throws Exception {
  	exportAsXlsWithHugeData(print, toolID, response, patternMap, reportType, new HashMap());
}

/**
 * Tests xlsx before xls because xlsx also contains xls; the xls branch does not pass patternMap or
 * inputParams, and any other type does nothing.
 */
public void exportAsXlsWithHugeData(ArrayList print, String toolID,HttpServletResponse response, HashMap patternMap, String reportType, Map inputParams)
	  throws Exception {
	  	if ((reportType.toLowerCase().indexOf("xlsx") != -1)) {
	  		exportAsXlsx(print, toolID, response, patternMap, inputParams);
	  	} else if ((reportType.toLowerCase().indexOf("xls") != -1)) {
	  		exportAsXls(print, toolID, response);
	  	}
}

/**
 * Same as the locale-aware list PDF export to a response, but without the forced line-break
 * policy; response must be non-null.
 */
public void exportAsPdfWithHugeData(ArrayList print, String toolID, HttpServletResponse response, Locale locale, Long loginId)
      throws Exception {
    exporter = new JRPdfExporter();
    exportFile = toolID + ".pdf";//NO I18N
    JRDesignReportFont font = (JRDesignReportFont) JRFieldDesignUtil.getPDFExporterFont(locale,loginId);
    for (int i = 0; i < print.size(); i++) {
      JasperPrint printObj = (JasperPrint) print.get(i);
      printObj.setDefaultFont(font);
    }
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, font.getPdfEncoding());
    out.log(Level.FINE,"CHARACTER_ENCODING: :exportAsPdfWithHugeData:" + font.getPdfEncoding());
    response.setContentType("application/pdf");
    response.setHeader("content-disposition", "attachment; filename=" + //NO I18N
        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
    if (password.length() > 0) {
      exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
      exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
    }
    OutputStream out = response.getOutputStream();
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
    exporter.exportReport();
    out.close();
}

  public void exportAsXls(JasperPrint print, String toolID, Long schedule_id, String dir)
      throws Exception {
    JRExporter exporter = new JRXlsExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exportAsXls(exporter, toolID, schedule_id, dir);
  }

  public void exportAsXls(ArrayList printList, String toolID, Long schedule_id, String dir)
      throws Exception {
    exporter = new JRXlsExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exportAsXls(exporter, toolID, schedule_id, dir);
  }

  /**
   * Writes dir/toolID.xls locally or over SMB, detecting cell types and removing empty rows and
   * columns.
   */
  private void exportAsXls(JRExporter exporter, String toolID, Long schedule_id, String dir) throws Exception {
    exportFile = toolID + ".xls";//NO I18N
    OutputStream output = null;
    File file=null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(dir, true)) {
      // Unlike the other SMB writers in this class, this call passes false as the last argument to
      // getSmbJFile.
      smbFile = SmbjUtil.getSmbJFile(dir, exportFile, false, false);
      output = smbFile.getOutputStream();
    } else {
      file = new File(dir + File.separator + exportFile);
      output=new FileOutputStream(file);
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    exporter.exportReport();
    output.flush();
    output.close();
    if (smbFile != null) {
      smbFile.close();
    }
  }

  /**
   * Streams one print as an XLS attachment named toolID.xls using the JVM file.encoding.
   */
  public void exportAsXls(JasperPrint print, String toolID, HttpServletResponse response)
      throws Exception {
    exporter = new JRXlsExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exportFile = toolID + ".xls";//NO I18N
    response.reset();
    response.setContentType("application/xls");
    response.setHeader("content-disposition", "inline;filename=" + //NO I18N
        URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
    // This path sets IS_AUTO_DETECT_CELL_TYPE, where the other XLS and XLSX paths set
    // IS_DETECT_CELL_TYPE.
    exporter.setParameter(JRXlsExporterParameter.IS_AUTO_DETECT_CELL_TYPE, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS,Boolean.TRUE);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsXls: " + System.getProperty("file.encoding"));
    exportReport(response);
  }

  /**
   * Streams several prints as XLS when response is set; this overload sets no cell type detection.
   */
  public void exportAsXls(ArrayList print, String toolID, HttpServletResponse response)
      throws Exception {
    exporter = new JRXlsExporter();
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsXls: " + System.getProperty("file.encoding"));
    if (response != null) {
      exportFile = toolID + ".xls";//NO I18N
      response.reset();
      response.setContentType("application/xls");
      response.setHeader("content-disposition", "inline;filename=" + //NO I18N
          URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));
      exportReport(response);
    }
    else {
      // With no response, the exporter writes to the path toolID itself, without adding .xls.
      exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, toolID);
      exporter.exportReport();
    }

  }
  /**
   * Writes an XLS workbook to the full path fileName locally or over SMB; exportFile is left
   * unchanged.
   */
  public void exportAsExcel(ArrayList printList, String fileName) throws Exception {
    JRExporter exporter = new JRXlsExporter();
    OutputStream output = null;
    com.hierynomus.smbj.share.File smbFile = null;
    if (SmbjUtil.isValidUNCPath(fileName, true)) {
      smbFile = SmbjUtil.getSmbJFile(fileName, "", false, true);
      output = smbFile.getOutputStream();
    } else {
      output = new FileOutputStream(new File(fileName));
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, printList);
    exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
    exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,System.getProperty("file.encoding"));
    out.log(Level.FINE,"CHARACTER_ENCODING: exportAsExcel:" + System.getProperty("file.encoding"));
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,Boolean.TRUE);
    exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS,Boolean.TRUE);
    exporter.exportReport();
    if (output != null) {
      output.close();
    }
    if (smbFile != null) {
      smbFile.close();
    }
  }

  private void exportReport(OutputStream output) throws Exception {
    exportReport(null, output);
  }

  private void exportReport(HttpServletResponse response) throws Exception {
	  exportReport(response,(Map)null);
  }

  /**
   * Chooses the stream for response output: with a true sendmail flag the bytes go to the
   * outputStream entry of inputParams and the response writer is stored under Writer; otherwise
   * they go to the response's output stream.
   */
  private void exportReport(HttpServletResponse response, Map inputParams) throws Exception {
    Boolean isSendMail = false;
    if (inputParams != null && inputParams.containsKey("sendmail")) {
    	isSendMail = (Boolean) inputParams.get("sendmail");
     }    
    if (isSendMail) {
      OutputStream output = (OutputStream) inputParams.get("outputStream");
      exportReport(response, output, inputParams);
      inputParams.put("Writer", response.getWriter());
    } else {
      OutputStream output = response.getOutputStream();
      exportReport(response, output);
    }
  }

  private void exportReport(HttpServletResponse response, OutputStream output) throws Exception {
    exportReport(response, output, new HashMap());
  }

  /**
   * Runs the current exporter. With a password it ignores the given stream, writes the URL-encoded
   * exportFile into a directory picked from sendmail and storageDir, and zips it afterwards;
   * without one it writes to output directly.
   */
  private void exportReport(HttpServletResponse response, OutputStream output, Map inputParams) throws Exception {
    Boolean isSendMail = false;
    if (isPasswordProtected) {
    	// inputParams must be non-null when password protected; every caller in this class
    	// supplies at least an empty map.
    	if (inputParams.containsKey("sendmail")) {
        	isSendMail = (Boolean) inputParams.get("sendmail");
         }
      if (isSendMail) {
        path = System.getProperty("server.home") + File.separator + "temp"+ File.separator+"SendReportAsMail"+File.separator+inputParams.get("tempFolder")+File.separator + "admp-reports";
      } else {
        if (inputParams != null && inputParams.get("storageDir") != null) {
          path = (String)inputParams.get("storageDir") + File.separator + "admp-reports";
        } else {
        // Without storageDir the directory is a new folder under server.home/temp/export named by
        // the current time in milliseconds, so successive exports get separate folders unless they
        // start in the same millisecond.
        path = System.getProperty("server.home") + File.separator + "temp" + File.separator
            + "export" + File.separator + String.valueOf(System.currentTimeMillis());
        }
      }
      File storageDir = new File(path);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      // For example, exportFile Audit Log.xlsx with storageDir /data/out gives the file
      // /data/out/admp-reports/Audit%20Log.xlsx, and makeZip later writes
      // /data/out/admp-reports.zip.
      File file = new File(path + File.separator + URLEncoder.encode(exportFile, "UTF-8").replace("+",
          "%20"));
      output = new FileOutputStream(file);
    }
    if (output != null) {
      // encoding is set to utf8 for every stream here, so whether a byte order mark is written
      // depends only on exportType containing csv.
      this.encoding="utf8";//NO I18N
      handleUtfForCSV(output);
      exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
    }
    exporter.exportReport();
    if (output != null) {
      output.flush();
      output.close();
    }
    // Zipping runs after the stream is closed, so the archived file is complete. In sendmail mode
    // no response is passed, so the zip stays on disk instead of being streamed.
    if (isPasswordProtected) {
      if(isSendMail){
        protectFilesWithPassword(null);
      }else{
        protectFilesWithPassword(response);
      }
    }
  }

  /**
   * Writes the three-byte mark only when exportType contains csv and encoding is utf8; it must run
   * before any report bytes reach the stream.
   */
  private void handleUtfForCSV(OutputStream output) throws Exception{
    if(this.exportType!=null && this.exportType.toLowerCase().indexOf("csv")!=-1 && this.encoding!=null && this.encoding.equals("utf8")){//NO I18N
      // UTF-8 byte order mark (EF BB BF)
      byte b[] = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
      output.write(b);
    }
  }

  private void exportReportToWriter(HttpServletResponse response) throws Exception {
	  exportReportToWriter(response, null);
  }

  /**
   * Character-based counterpart of exportReport for HTML. Destinations, in order: a
   * password-protected file that is zipped afterwards, a sendmail folder under
   * server.home/temp/SendReportAsMail/tempFolder, the response writer as text/html, or
   * storageDir/exportFile.
   */
  private void exportReportToWriter(HttpServletResponse response, Map inputParams) throws Exception {
    PrintWriter out=null;
    Boolean isSendMail = false;
    if(inputParams!=null && inputParams.containsKey("sendmail")){
    	isSendMail = (Boolean) inputParams.get("sendmail");
    }
    if (isPasswordProtected) {

      if (isSendMail) {
        path = System.getProperty("server.home") + File.separator + "temp"+File.separator+"SendReportAsMail"+File.separator+inputParams.get("tempFolder")+File.separator + "admp-reports";
        inputParams.put("Writer", response.getWriter());
      } else {
        if (inputParams != null && inputParams.get("storageDir") != null) {
          // An INLINEHTML attachment writes the plain file straight into storageDir and turns
          // isPasswordProtected off, so no zip is made, the name is not URL-encoded, and the flag
          // stays off for this instance.
          if (inputParams.get("attachType") != null && inputParams.get("attachType").equals("INLINEHTML")) {
            path = (String)inputParams.get("storageDir");
            isPasswordProtected = false;
          } else {
            path = (String)inputParams.get("storageDir") + File.separator + "admp-reports";
          }
        } else {
          path = System.getProperty("server.home") + File.separator + "temp" + File.separator
          + "export" + File.separator + String.valueOf(System.currentTimeMillis());
        }
      }
      File storageDir = new File(path);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      // Protected names are URL-encoded to match the name makeZip looks for; for example, My
      // Report.html is stored as My%20Report.html.
      File file = new File(path + File.separator + (isPasswordProtected ? URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20") : exportFile));
      out=new PrintWriter(file);
    }else if(isSendMail){
      path = System.getProperty("server.home") + File.separator + "temp"+File.separator+"SendReportAsMail"+File.separator+inputParams.get("tempFolder");
      File storageDir = new File(path);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      File file = new File(path + File.separator+exportFile);
      out=new PrintWriter(file);
      inputParams.put("Writer", response.getWriter());
    } else if (response!=null){
      response.setContentType("text/html");
      out = response.getWriter();
    } else if(inputParams!=null && inputParams.get("storageDir")!=null){
      PrintWriter output = new PrintWriter(new File(inputParams.get("storageDir")+File.separator+exportFile));
      out = output;
    }
    exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, out);
    exporter.exportReport();
    if (out != null) {
      out.flush();
      out.close();
    }
    if (isPasswordProtected) {
      if(isSendMail){
        protectFilesWithPassword(null);
      }else{
        protectFilesWithPassword(response);
      }
    }
  }

  /**
   * Zips the exported file into path.zip and, when a response is given, streams the zip as an
   * attachment and deletes the export folder; with a null response the zip and the folder stay on
   * disk.
   */
  private void protectFilesWithPassword(HttpServletResponse response) throws Exception {
    String zipPath = path + ".zip";//NO I18N
    makeZip();
    if (response != null) {
      response.reset();
      if (exportFile != null && !exportFile.isEmpty()) {
        // The download name swaps the last extension for .zip, so Report.v2.xlsx becomes
        // Report.v2.zip; a name with no dot, or whose only dot is its first character, gets the
        // fixed default name instead.
        int lastIndexOfDot = exportFile.lastIndexOf(".");
        if (lastIndexOfDot != 0 && lastIndexOfDot != -1) {
          exportFile = exportFile.substring(0, lastIndexOfDot) + ".zip";//NO I18N
        }
        else {
          exportFile = "ADMPReports.zip";//NO I18N
        }
      }
      else {
        exportFile = "ADMPReports.zip";//NO I18N
      }
      response.setContentType("application/zip");//NO I18N
      response.setHeader("content-disposition", "attachment;filename=" +//NO I18N
          URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20"));

      // Only the folder at path is deleted afterwards; the archive at path.zip remains, and a
      // failed delete is only printed.
      Files.copy(Paths.get(zipPath), response.getOutputStream());

      try {
        FileUtils.forceDelete(new File(path));
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Creates path.zip with deflate compression at normal level and AES-256 encryption under the
   * instance password, then adds the one URL-encoded export file found in path.
   */
  private void makeZip() throws Exception {

    ZipFile zipFile = new ZipFile(path + ".zip");//NO I18N

    ZipParameters zp = new ZipParameters();
    zp.setCompressionMethod(CompressionMethod.DEFLATE);
    zp.setCompressionLevel(CompressionLevel.NORMAL);
    zp.setEncryptFiles(true);
    zp.setEncryptionMethod(EncryptionMethod.AES);
    zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

    zipFile.setPassword(password.toCharArray());
    // The file name is encoded the same way as when it was written, so both sides resolve to the
    // same file.
    zipFile.addFile(new File(path +File.separator+ URLEncoder.encode(exportFile, "UTF-8").replace("+", "%20")), zp);

  }
  /**
   * After a protected export streamed to a response this is the .zip name; otherwise it is the
   * last name set by an export method.
   */
  public String getExportFile(){
	 return this.exportFile;
  }
  /**
   * Set by protected exports and by the sendmail branch of exportReportToWriter; other exports
   * leave the previous value in place.
   */
  public String getExportPath(){
	  return this.path;
  }
}
