package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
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
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportExportUtil {

    static Logger reportLogger = Logger.getLogger("ReportLogger");
    public static AdventNetResourceBundle rb = null;

    public static void exportReportWithSubReport(final Row reportDetails, final String reportType,
            final ArrayList attributelist, final Map inputParams, final HttpServletRequest request,
            final HttpServletResponse response,
            final String reportList, final AbstractListener listener, final ArrayList trusteesList,
            final ReportReqParams reqParams) {

        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        // Falls back to server.home when product.home is unset. If both are unset, the path starts
        // with the text "null".
        final String basepath = productHome + File.separator + "temp" + File.separator + "result_data" + File.separator;
        JRSwapFileVirtualizer virtualizer = null;
        final JRArrayList printNameList = new JRArrayList();
        try {
            String basepathForFile = request.getSession().getServletContext().getRealPath("/");
            final String jasperDir = basepathForFile + "jasperreports" + File.separator + "jasper" + File.separator;
            // Swap file lives in the webapp's jasper directory, with 1024-byte blocks and an
            // initial 100 blocks; the virtualizer below keeps at most 50 pages in memory and
            // writes the rest to this file.
            final JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
            // The third argument lets the virtualizer shrink the swap file as pages are freed. It
            // is passed to every fill through REPORT_VIRTUALIZER and must be cleaned up in the
            // finally block, even when a fill throws.
            virtualizer = new JRSwapFileVirtualizer(50, swapFile, true);
            String reportFileName = (String) reportDetails.get("REPORT_FILE_NAME");
            reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
            final String reportName = (String) reportDetails.get("REPORT_NAME");
            final String reportId = String.valueOf(reportDetails.get("REPORT_ID"));
            final String type = request.getParameter("type");
            final Locale locale = I18NUtil.getDefaultLocale(request);
            // This local bundle shadows the static rb field, which this method never reads or
            // sets.
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final HttpSession session = request.getSession();
            final ArrayList tableNames = new ArrayList();
            Criteria crit = null;
            ArrayList list = new ArrayList();
            int exportCount = 0;
            final ArrayList inputList = new ArrayList();
            Hashtable columnWidths = new Hashtable();
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            int currentJrPrintNo = 0;
            SubReportJRDataSource dataSource = null;
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(JRFieldDesignUtil.getReportName(reportName, rb)));
            new JasperPrint();
            JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(
                    reportType, jasperDesign, locale, loginId);
            final JRDesignBand headerBand = (JRDesignBand) jasperDesign
                    .getColumnHeader();
            final JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();

            JasperReport jasperReport = null;
            Properties sortAttributeProp = null;
            if (reportList.equals("true")) {
                Integer sortAttributeId = reqParams.getSortAttribId();
                // Id -1 means no sort column was chosen. An id that no longer matches an attribute
                // in attributelist falls back to the report's default sorting attribute.
                if (sortAttributeId != null
                        && !sortAttributeId.equals(new Integer(-1))) {
                    sortAttributeProp = ListenerUtil.getAttributeProp(
                            sortAttributeId, attributelist);
                    if (sortAttributeProp == null) {
                        sortAttributeId = ReportAttributesUtil
                                .getDefaultSortingProp(Integer
                                        .parseInt(reportId), attributelist);
                        sortAttributeProp = ListenerUtil.getAttributeProp(
                                sortAttributeId, attributelist);
                    }
                }
            }

            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            inputParams.put("REPORT_VIRTUALIZER", virtualizer);
            // showLogo defaults to true when the key is absent. showSerialNumber falls back to the
            // global export setting.
            final boolean showLogo = !inputParams.containsKey("showLogo") ? true : (Boolean)inputParams.get("showLogo");
            final boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? ((Boolean)inputParams.get("showSerialNumber")).booleanValue() : JRFieldDesignUtil.getShowSerialNo();
            final ArrayList subReportsList = listener.getSubreportDetails();
            final HashMap formatPatternMap = DateTimeUtil.getFormatPatternsMap(loginId);
            boolean flexWidth = true;
            int pageColumnWidth = 0;
            if (reportList.equals("true")) {
                for (int i = 0; i < subReportsList.size(); i++) {
                    final Properties prop = (Properties) subReportsList.get(i);
                    final String subReportId = String.valueOf(prop.get("SUBREPORT_ID"));
                    final String name = (String) prop.get("NAME");
                    final String subreportFileName = (String) prop.get("FILE_NAME");
                    final String heading = rb.getString((String) prop.get("HEADING"));
                    final String subReportFile = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + subreportFileName;
                    final String jasperFile = basepathForFile + "jasperreports" + File.separator + "jasper" + File.separator + name + ".jasper";
                    final JasperDesign subJasperDesign = JRXmlLoader.load(subReportFile);
                    subJasperDesign.getColumnWidth();
                    final JRDesignBand hBand = (JRDesignBand) subJasperDesign.getColumnHeader();
                    final JRDesignBand dBand = (JRDesignBand) subJasperDesign.getDetail();
                    subJasperDesign.setName(name);
                    final ArrayList subAttributeList = listener.getSubReportAttributes(subReportId);
                    final ArrayList rowList = ReportResultUtil.getSharesRows(subAttributeList, listener, rb);
                    exportCount += rowList.size();
                    final Hashtable exportParams = JRFieldDesignUtil.exportSettings();
                    pageColumnWidth = subJasperDesign.getColumnWidth();
                    final String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
                    if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
                        flexWidth = false;
                        pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, subJasperDesign);
                    }
                    // columnWidths is passed in and returned, so widths accumulate across
                    // subreports rather than being recomputed from scratch.
                    columnWidths = JRDesignUtil.calculateWidth(subAttributeList, rowList, null, reportType, request, columnWidths, pageColumnWidth, false, showSerialNo, rb);
                    // The max width is stored in the same table as the per-column widths, so it is
                    // removed before columnWidths.size() counts only real columns and before the
                    // table is reused by the next subreport and the main band.
                    final Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                    if (widthValue != null) {
                        // Width is the widest layout reported plus 2 units of padding per column,
                        // counting one extra slot. For example, a maxColumnWidth of 500 with 4
                        // remaining columns gives 500 + 5*2 = 510.
                        pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
                        subJasperDesign.setColumnWidth(pageColumnWidth);
                        if (showSerialNo) {
                            // Serial number column adds 50 to the page width only; the column
                            // width already set above excludes it.
                            pageColumnWidth = pageColumnWidth + 50;
                        }
                        subJasperDesign.setPageWidth(pageColumnWidth + 60);
                    }
                    JRDesignUtil.fillBandSubReport(columnWidths, subJasperDesign, hBand, dBand, subAttributeList, reportType, rb, loginId, locale, subReportFile, heading, false, showSerialNo);
                    prop.put("ATTRIBUTE_LIST", subAttributeList);
                    prop.put("SUBREPORT_DESIGN", subJasperDesign);
                    // Each subreport is compiled to <name>.jasper under the jasper directory. The
                    // main design filled below presumably loads these files, so all must be
                    // written before any fill.
                    JasperCompileManager.compileReportToFile(subJasperDesign, jasperFile);
                }
                // Main design is sized from the last subreport's pageColumnWidth, and only when no
                // subreport forced a fixed export width. One FIXED_EXPORT_WIDTH=TRUE turns flex
                // sizing off for the whole export.
                if (flexWidth) {
                    jasperDesign.setColumnWidth(pageColumnWidth + 30);
                    jasperDesign.setPageWidth(pageColumnWidth + 125);
                }
                JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributelist, reportType, rb, loginId, locale, subReportsList, showLogo);
                final JSONArray rvcList = reqParams.getRvcFilters();
                final ArrayList rvcListKeys = new ArrayList();
                // Collects every key from every RVC filter object. An empty result means no
                // filter, and every trustee input is exported.
                for (int rl = 0; rl < rvcList.length(); rl++) {
                    final JSONObject inputs = rvcList.getJSONObject(rl);
                    final Iterator e = inputs.keys();
                    while (e.hasNext()) {
                        final String key = e.next().toString();
                        rvcListKeys.add(key);
                    }
                }

                for (int i = 0; i < trusteesList.size(); i++) {
                    final Hashtable inputs = (Hashtable) trusteesList.get(i);
                    final Long value = (Long) inputs.get("INPUT_ID");
                    final Long genId = (Long) inputs.get("REPORT_GENERATION_ID");
                    final String key = value.toString();
                    // Trustee entries may carry the display name under INPUT_PROPERTY_VALUE
                    // instead of INPUT_NAME.
                    final String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
                    final String inputName = (String) inputs.get(INPUT_NAME_KEY);
                    // Inputs are kept when no filter is given or their INPUT_ID string is among
                    // the filter keys.
                    if (rvcListKeys.size() <= 0 || rvcListKeys.contains(key)) {
                        final Hashtable hash = new Hashtable();
                        hash.put("INPUT_ID", value);
                        hash.put("INPUT_NAME", inputName);
                        inputList.add(hash);
                        // Design name and title are reset for each input. The design is recompiled
                        // per input so each print carries that input's name.
                        jasperDesign.setName(inputName);
                        if (reportList.equals("true")) {
                            inputParams.put("title", rb.getString(listener.title)+" : "+inputName);
                        } else {
                            inputParams.put("title", " ");
                        }
                        ArrayList reportAttributelist = new ArrayList();
                        reportAttributelist = ReportAttributeHandler.getInstance()
                                .getViewColumn((Integer) inputParams.get("reportId"), loginId);
                        crit = ReportResultUtil.getColumnSearchCriteria(reportAttributelist, reqParams, tableNames);
                        final ArrayList sharesList = ReportResultUtil.getShares(value, genId, crit, sortAttributeProp, Boolean.valueOf(reqParams.isSortOrder()), attributelist);
                        // exportCount sums subreport rows and share rows for every matching input,
                        // including inputs whose list is empty.
                        exportCount += sharesList.size();
                        // Inputs with no rows produce no .jrprint file, so file numbers stay
                        // contiguous and the exporter only sees non-empty prints.
                        if (sharesList.size() != 0) {
                            list = listener.getExportData(sharesList, attributelist, subReportsList);
                            dataSource = new SubReportJRDataSource(list, showSerialNo, rb);
                            jasperReport = JasperCompileManager.compileReport(jasperDesign);
                            // Each filled input is written to disk as NTFSJrPrint-<n>.jrprint
                            // rather than kept in memory. Its path is recorded in printNameList so
                            // the exporter can merge the files in order and the finally block can
                            // delete them.
                            JasperFillManager.fillReportToFile(jasperReport, basepath + "NTFSJrPrint-" + currentJrPrintNo + ".jrprint", inputParams, dataSource);
                            printNameList.add(basepath + "NTFSJrPrint-" + currentJrPrintNo + ".jrprint");
                            currentJrPrintNo++;
                            if (dataSource != null) {
                                dataSource = null;
                            }
                        }
                    }
                }
            }
            listener.setExportRowCount(exportCount);
            // From here reportFileName stops being the jrxml path and becomes the download name,
            // defaulting to ADMPReport.
            if (inputParams.containsKey("fileName")) {
                reportFileName = inputParams.get("fileName").toString();
            } else {
                reportFileName = "ADMPReport";
            }
            request.setAttribute("reportFileName", reportFileName);
            final String password = PasswordUtil.getExportFilePassword(loginId);
            final ReportExporter exporter = new ReportExporter(reportType, password);
            // Format is chosen by substring of reportType, checked in this order. A type
            // containing both pdf and xls is exported as PDF.
            if (reportType.toLowerCase().indexOf("pdf") != -1) {
                // Clears any buffered output and headers before the PDF bytes are streamed.
                response.reset();
                exporter.exportAsPdfWithHugeData(printNameList, reportFileName, response, locale, loginId);
            } else if (reportType.toLowerCase().indexOf("jpg") != -1) {
                exporter.exportAsJpeg(printNameList, reportFileName, response);
            } else if (reportType.toLowerCase().indexOf("html") != -1) {
                reportLogger.log(Level.INFO, "The reportFileName in abs " + "exportreport is : " + reportFileName);
                // Only type=print passes false to the HTML exporter; every other value, including
                // none, passes true.
                if (type != null && type.equals("print")) {
                    exporter.exportAsHtmlWithHugeData(printNameList, reportFileName, response, request.getSession(), false);
                } else {
                    exporter.exportAsHtmlWithHugeData(printNameList, reportFileName, response, request.getSession(), true);
                }
            } else if (reportType.toLowerCase().indexOf("xls") != -1) {
                exporter.exportAsXlsWithHugeData(printNameList, reportFileName, response, formatPatternMap, reportType);
            } else if (reportType.toLowerCase().indexOf("csv") != -1) {
                exporter.exportAsCsvWithHugeData(printNameList, reportFileName, response, loginId);
            } else {
                reportLogger.log(Level.INFO, "Invalid Report Type");
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs whether export succeeds or fails, so intermediate .jrprint files under
            // temp/result_data never outlive the request. The virtualizer is cleaned only if it
            // was created, since JRSwapFile construction can fail first.
            printNameList.deleteJRFiles();
            if(virtualizer != null){
                virtualizer.cleanup();
            }
        }
    }
}
