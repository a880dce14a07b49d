package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.codec.binary.Base64;

public class ReportExportUtil{

  public static void addLogoToInputParams(JasperDesign jasperDesign, Map inputParams)
  {
    try
    {
      JRDesignParameter param = new JRDesignParameter();
      param.setValueClass(String.class);
      param.setName("logo");
      jasperDesign.addParameter(param);
      // The parameter is always declared on the design, but a logo value already supplied by the
      // caller is kept.
      if (!inputParams.containsKey("logo"))
      {
        Hashtable logoDetails = ClientUtil.getPageProps(null);
        String logoPath = (String)logoDetails.get("LOGO_PATH");
        logoPath = System.getProperty("server.dir") + "/webapps/adsm/" + logoPath;
        inputParams.put("logo", logoPath);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getEncodedLogoString()
  {
    String encodedLogo = null;
    try
    {
      Hashtable logoDetails = ClientUtil.getPageProps(null);
      String logoPath = (String)logoDetails.get("LOGO_PATH");
      logoPath = System.getProperty("server.dir") + "/webapps/adsm/" + logoPath;
      File file = new File(logoPath);
      try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
        byte[] bytes = new byte[(int)file.length()];
        fileInputStreamReader.read(bytes);
        encodedLogo = new String(Base64.encodeBase64(bytes), "UTF-8");
      }
      // Builds a data URI. If reading or encoding fails, the method returns null.
      encodedLogo = "data:image/gif;base64," + encodedLogo;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return encodedLogo;
  }

  public static boolean exportReportWithSubReport(Row reportDetails, String reportType, Map inputParams, String reportList, Long schedule_id, String dir, AbstractListener listener, int reportId, ReportFilterConfig rfConfig, Long loginId, ArrayList fileList)
  {
    Locale locale = listener.getLocale();
    // Falls back to the default locale for this login when the listener has none.
    if (locale == null) {
      locale = I18NUtil.getDefaultLocale(loginId);
    }
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);

    String productHome = System.getProperty("product.home");
    // Uses server.home when product.home is not set.
    if (productHome == null) {
      productHome = System.getProperty("server.home");
    }
    String basepath = productHome + File.separator + "bin" + File.separator + ".." + File.separator + "webapps" + File.separator + "adsm" + File.separator;

    JRSwapFileVirtualizer virtualizer = null;

    JRArrayList printNameList = new JRArrayList();
    try {
      String jasperDir = basepath + "jasperreports" + File.separator + "jasper" + File.separator;
      // The swap file lives in the compiled-report folder, with 1024-byte blocks that grow by at
      // least 100 blocks at a time.
      JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
      // Keeps at most 50 pages in memory and pages the rest out to the swap file. Passing true
      // makes the virtualizer own the swap file, so cleanup() in the finally block also disposes
      // of it.
      virtualizer = new JRSwapFileVirtualizer(50, swapFile, true);

      ArrayList attributelist = new ArrayList();
      String reportFileName = (String)reportDetails.get("REPORT_FILE_NAME");
      reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
      String reportName = (String)reportDetails.get("REPORT_NAME");
      String fileName = rfConfig.getReportFileName();
      if ((fileName != null) && (!(fileName.equals(""))))
      {
        // A configured file name pattern is expanded with the input parameters. Otherwise the
        // localized report name is used, and any non-empty result replaces the report name.
        fileName = JRFieldDesignUtil.applyReportFileNamePatterns(inputParams, fileName, JRFieldDesignUtil.getReportName(reportName, rb, true));
      }
      else
      {
        fileName = JRFieldDesignUtil.getReportName(reportName, rb, true);
      }

      if ((fileName != null) && (!(fileName.equals(""))))
      {
        reportName = fileName;
      }
      // The prefix combines the schedule id with a random number from 0 to 999, which separates
      // runs of the same schedule.
      String tmpJRReportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator + schedule_id + "_" + new Random().nextInt(1000) + "_";
      File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
      file.mkdirs();

      attributelist = rfConfig.getSelectedColumnsPropList();
      Properties sortColumnProp = rfConfig.getSortColumnProp();
      // Defaults to column -1 in ascending order. Only a sortBy value of "dsc" (any case) switches
      // the order to descending.
      Integer attributeId = Integer.valueOf(-1); String ascending = "true";
      if (!(sortColumnProp.isEmpty())) {
        attributeId = (Integer)sortColumnProp.get("columnID");
        if (((String)sortColumnProp.get("sortBy")).equalsIgnoreCase("dsc")) {
          ascending = "false";
        }
      }
      Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);

      Hashtable columnFilters = new Hashtable();
      ArrayList reportFilterTableNames = new ArrayList();
      Criteria reportFilterCrit = null;
      Criteria reportColumnCrit = null;
      Criteria reportResultCrit = null;
      reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames);
      reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, "", loginId, Integer.valueOf(reportId), reportDetails, listener.generationId, rb);
      // Combines the filter criteria and the column criteria with AND. When only one of them
      // exists, that one is used. When neither exists, the result stays null, meaning no filter.
      if (reportFilterCrit == null)
        reportFilterCrit = (reportColumnCrit != null) ? reportColumnCrit : null;
      else {
        reportFilterCrit = (reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit;
      }

      ArrayList list = new ArrayList();
      Hashtable columnWidths = new Hashtable();

      JasperPrint jrPrint = null;

      int currentJrPrintNo = 0;

      SubReportJRDataSource dataSource = null;
      int exportCount = 0;

      JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
      reportName = JRFieldDesignUtil.getReportName(reportName, rb);
      // The design name is HTML-escaped, while the file name below keeps the unescaped text.
      jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportName));
      reportFileName = reportName;
      // Drop every '/' from the report name so it can serve as a file name
      if (reportFileName != null)
      {
        String reportFileName1 = reportFileName;
        Vector v = new Vector();
        String str1 = new String();
        for (int i = 0; i < reportFileName1.length(); ++i)
        {
          char c = '/';
          if (reportFileName1.charAt(i) == c) {
            v.add(str1);
            str1 = new String();
          }
          else
          {
            str1 = str1 + reportFileName1.charAt(i);
          }
        }
        // Adds the text after the last '/'. For example, "a/b/c" becomes "abc".
        v.add(str1);
        String newreportFileName = "";
        for (int j = 0; j < v.size(); ++j) {
          String name = (String)v.elementAt(j);
          newreportFileName = newreportFileName + name;
        }
        reportFileName = newreportFileName;
      }
      jrPrint = new JasperPrint();

      JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
      JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
      JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
      JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
      JasperReport jasperReport = null;

      // Inline exports embed the logo as a base64 data URI instead of a file path.
      boolean isInline = checkIsInline(schedule_id);
      if (isInline) {
        addEncodedLogoToInputParams(jasperDesign, inputParams);
      }

      // Subreports, the fill and the data fetch all run only when reportList is exactly "true".
      // For any other value, no .jrprint is made and exportReport receives an empty list.
      if (reportList.equals("true")) {
        attributelist = listener.getExportAttributesList();
      }

      inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
      inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
      inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
      inputParams.put("REPORT_VIRTUALIZER", virtualizer);

      boolean showLogo = rfConfig.getReportShowLogo();
      boolean showSerialNo = rfConfig.getReportShowSerialNumber();

      ArrayList subReportsList = listener.getSubreportDetails();

      boolean flexWidth = true;
      int pageColumnWidth = 0;

      if (reportList.equals("true"))
      {
        for (int i = 0; i < subReportsList.size(); ++i)
        {
          Properties prop = (Properties)subReportsList.get(i);
          String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
          String name = (String)prop.get("NAME");
          String subreportFileName = (String)prop.get("FILE_NAME");
          String heading = rb.getString((String)prop.get("HEADING"));

          String subReportFile = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + subreportFileName;
          String jasperFile = basepath + "jasperreports" + File.separator + "jasper" + File.separator + name + ".jasper";

          JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);

          int columnWidth = subJasperDesign.getColumnWidth();

          JRDesignBand hBand = (JRDesignBand)subJasperDesign.getColumnHeader();
          JRDesignBand dBand = (JRDesignBand)subJasperDesign.getDetail();

          subJasperDesign.setName(name);

          ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);

          listener.updateAttributeList(null, subAttributeList);

          ArrayList rowList = ReportResultUtil.getSharesRows(subAttributeList, listener, rb);

          Hashtable exportParams = JRFieldDesignUtil.exportSettings();

          int curColumnWidth = subJasperDesign.getColumnWidth();
          pageColumnWidth = curColumnWidth;

          String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
          if ((fixedExportWidth != null) && (fixedExportWidth.equalsIgnoreCase("TRUE")))
          {
            flexWidth = false;

            pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
          }

          columnWidths = JRDesignUtil.calculateWidth(subAttributeList, rowList, null, reportType, null, columnWidths, pageColumnWidth, false, showSerialNo, rb);

          // Removing the "maxColumnWidth" entry first means columnWidths.size() below counts only
          // real columns.
          Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");

          if (widthValue != null) {
            // Adds 2 units of padding per column plus one extra. With a max width of 500 and 4
            // columns: 500 + 5*2 = 510. The design's column width is set before the serial-number
            // allowance, so with serial numbers the page width is 510 + 50 + 60 = 620.
            pageColumnWidth = widthValue.intValue() + (columnWidths.size() + 1) * 2;
            subJasperDesign.setColumnWidth(pageColumnWidth);
            if (showSerialNo) {
              pageColumnWidth += 50;
            }
            subJasperDesign.setPageWidth(pageColumnWidth + 60);
          }

          JRDesignUtil.fillBandSubReport(columnWidths, subJasperDesign, hBand, dBand, subAttributeList, reportType, rb, loginId, locale, subReportFile, heading, false, showSerialNo);

          // Stores the prepared attributes and design back into the listener's subreport
          // properties, so fillBand and getExportData can read them.
          prop.put("ATTRIBUTE_LIST", subAttributeList);
          prop.put("SUBREPORT_DESIGN", subJasperDesign);

          // Compiles each subreport to <NAME>.jasper in the shared jasper folder, replacing any
          // earlier file with that name. The main report refers to the subreport through this
          // file.
          JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);
        }if (flexWidth) {
          // Uses the pageColumnWidth left by the last subreport in the loop. If that is 560, the
          // column width becomes 590 and the page width 685. When fixed export width is on, the
          // main design keeps its own widths.
          jasperDesign.setColumnWidth(pageColumnWidth + 30);
          jasperDesign.setPageWidth(pageColumnWidth + 125);
        }

        JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, rb, loginId, locale, subReportsList, showLogo);

        String serverName = "";
        for (AdmpInput admpInput : rfConfig.getInputList()) {
          // Takes the value of a single-valued input named serverName (any case). If several
          // match, the last one wins. If none match, the title suffix is empty.
          if ((admpInput.getIsMultiple()) || (!(admpInput.getName().equalsIgnoreCase("serverName")))) continue; serverName = admpInput.getValue();
        }

        Long genId = listener.generationId;
        Long value = ListenerUtil.getInputId(reportId, genId, "trusteesList");

        String inputName = serverName;
        if (reportList.equals("true")) {
          inputParams.put("title", rb.getString(listener.title) + " : " + inputName);
        }
        else {
          inputParams.put("title", " ");
        }

        ArrayList reportAttributelist = new ArrayList();

        reportAttributelist = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(reportId), loginId);
        listener.updateAttributeList(null, reportAttributelist);

        ArrayList sharesList = ReportResultUtil.getShares(value, genId, reportFilterCrit, attributeProp, Boolean.valueOf(ascending), attributelist);

        // An empty share list produces no print file. The row count stays 0, but export still runs
        // and the file path is still recorded.
        if (sharesList.size() != 0) {
          list = listener.getExportData(sharesList, attributelist, subReportsList);

          exportCount += list.size();

          dataSource = new SubReportJRDataSource(list, showSerialNo, rb);
          jasperReport = JasperCompileManager.compileReport(jasperDesign);
          // Each filled page set is written to its own numbered file in the base path. The names
          // are kept in printNameList for the export step and for deletion afterwards.
          JasperFillManager.fillReportToFile(jasperReport, basepath + "NTFSJrPrint-" + currentJrPrintNo + ".jrprint", inputParams, dataSource);

          printNameList.add(basepath + "NTFSJrPrint-" + currentJrPrintNo + ".jrprint");
          ++currentJrPrintNo;

          if (dataSource != null) {
            dataSource = null;
          }
        }
      }
      listener.setExportRowCount(exportCount);

      // A CSVDE report gets a .csv extension; every other type uses its own name in lower case.
      // The path is added before exporting, so it stays in fileList even if the export throws.
      String fileNameWithPath = ExportUtil.getStoragePath(dir) + reportFileName + "." + ((reportType.equalsIgnoreCase("CSVDE")) ? "csv" : reportType.toLowerCase());

      fileList.add(fileNameWithPath);

      exportReport(reportType, printNameList, reportFileName, loginId, locale, listener, schedule_id, dir, isInline);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure ends the export with false. Entries already added to fileList are not removed.
      return false;
    } finally {
      // Runs on success and on failure. It deletes the intermediate .jrprint files and releases
      // the swap file, so nothing filled here outlives the call.
      printNameList.deleteJRFiles();
      if (virtualizer != null) {
        virtualizer.cleanup();
      }
    }
    return true;
  }
}
