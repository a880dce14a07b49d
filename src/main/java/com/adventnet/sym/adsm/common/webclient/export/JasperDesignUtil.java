package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.OnErrorTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class JasperDesignUtil {

    /**
     * Creates JasperPrint with PageHeader and ColumnHeaders
     * @param dataModel              SelectionTableModel must not be null
     * @param heading                text that is to be displayed as header
     * @param rb                     resource bundle to get the internal strings from properties file
     * @param exportType             type of export file to be generated
     * @param viewName               view name which will be set as the jasper report name
     * @param loginId                to identify the user
     * @param locale                 locale to get proper language resources
     * @return JasperPrint object
     */
    public static JasperPrint createJRPrintForView(SelectionTableModel dataModel, String heading, AdventNetResourceBundle rb, String exportType, String viewName, Long loginId, Locale locale) {
        return createJRPrintForView(dataModel, heading, rb, exportType, viewName, loginId, locale, false);
    }

    /**
     * Creates JasperPrint with PageHeader and ColumnHeaders
     * @param dataModel              SelectionTableModel must not be null
     * @param heading                text that is to be displayed as header
     * @param rb                     resource bundle to get the internal strings from properties file
     * @param exportType             type of export file to be generated
     * @param viewName               view name which will be set as the jasper report name
     * @param loginId                to identify the user
     * @param locale                 locale to get proper language resources
     * @param isPage                 to set flag for page no generation
     * @return JasperPrint object
     */
    public static JasperPrint createJRPrintForView(SelectionTableModel dataModel, String heading, AdventNetResourceBundle rb,
            String exportType, String viewName, Long loginId, Locale locale, boolean isPage) {
        return createJRPrintForView(dataModel, heading, rb, exportType, viewName, loginId, locale, isPage, JRFieldDesignUtil.getShowSerialNo(), true);
    }

    /**
     * Creates JasperPrint with PageHeader and ColumnHeaders
     * @param dataModel              SelectionTableModel must not be null
     * @param heading                text that is to be displayed as header
     * @param rb                     resource bundle to get the internal strings from properties file
     * @param exportType             type of export file to be generated
     * @param viewName               view name which will be set as the jasper report name
     * @param loginId                to identify the user
     * @param locale                 locale to get proper language resources
     * @param isPage                 to set flag for page no generation
     * @param showSerialNo           true for displaying serial no
     * @param showLogo               true for displaying logo in reports
     * @return JasperPrint object
     */
    public static JasperPrint createJRPrintForView(SelectionTableModel dataModel, String heading, AdventNetResourceBundle rb,
            String exportType, String viewName, Long loginId, Locale locale, boolean isPage, boolean showSerialNo, boolean showLogo) {
        return createJRPrintForView(dataModel, heading, rb, exportType, viewName, loginId, locale, isPage, showSerialNo, showLogo, null);
    }

    /**
     * Creates JasperPrint with PageHeader and ColumnHeaders
     * @param dataModel              SelectionTableModel must not be null
     * @param heading                text that is to be displayed as header
     * @param rb                     resource bundle to get the internal strings from properties file
     * @param exportType             type of export file to be generated
     * @param viewName               view name which will be set as the jasper report name
     * @param loginId                to identify the user
     * @param locale                 locale to get proper language resources
     * @param isPage                 to set flag for page no generation
     * @param showSerialNo           true for displaying serial no
     * @param showLogo               true for displaying logo in reports
     * @param addToPageNumber        The number to add to actual page number to get the correct pagination(applicable for html only for now)
     * @return JasperPrint object
     */
    public static JasperPrint createJRPrintForView(SelectionTableModel dataModel, String heading, AdventNetResourceBundle rb,
            String exportType, String viewName, Long loginId, Locale locale, boolean isPage,
            boolean showSerialNo, boolean showLogo, Integer addToPageNumber) {

        // Stays null if any step below throws.
        JasperPrint print = null;
        try {

            Map inputParams = new HashMap();

            JasperDesign jasperDesign = createJasperDesign(viewName);

            JRDesignBand titleBand = new JRDesignBand();
            titleBand.setHeight(0);
            jasperDesign.setTitle(titleBand);

            // adding page header
            if(exportType.toLowerCase().indexOf("pdf") != -1 || exportType.toLowerCase().indexOf("html") != -1 || exportType.toLowerCase().indexOf("xls") != -1) {
                addPageHeader(jasperDesign, heading, exportType, locale, loginId);
            }
            // adding Page footer
            if(exportType.toLowerCase().indexOf("pdf") != -1) {
                addPageFooter(jasperDesign, rb, isPage);
            }
            if(exportType.toLowerCase().indexOf("csv") == -1 && showLogo) {
                JRFieldDesignUtil.addLogo(jasperDesign,exportType);  // adding page company logo
            }
            JRDesignBand columnheaderband = new JRDesignBand();
            columnheaderband.setHeight(30);
            jasperDesign.setColumnHeader(columnheaderband);

            JRDesignBand detailband = new JRDesignBand();
            detailband.setHeight(50);
            jasperDesign.setDetail(detailband);

            Hashtable<String, Integer> columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);

            // The total is removed before columnWidths.size() is used below, so the size counts
            // only real columns. It is present only when calculateWidth had at least one column
            // and flexible widths are on; otherwise the 535/615 defaults from createJasperDesign
            // stay.
            Integer widthValue = columnWidths.remove("maxColumnWidth");
            if(widthValue != null) {
                // Adds 2 units per column plus one more. Example: a total of 600 with 4 columns
                // gives 600 + (5 * 2) = 610 for the column width and 670 for the page width. The
                // extra 60 matches the 30 + 30 left and right margins.
                int pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }
            // adding page header
            if(exportType.toLowerCase().indexOf("pdf") != -1 || exportType.toLowerCase().indexOf("html") != -1) {
                addPageHeader(jasperDesign, heading, exportType, locale, loginId);
            }
            // adding Page footer
            if(exportType.toLowerCase().indexOf("pdf") != -1) {
                addPageFooter(jasperDesign, rb, isPage);
            } else if (exportType.toLowerCase().indexOf("html") != -1) {
                // The html footer expression refers to $P{AddToPgNumber}, so the parameter must be
                // declared before compileReport, or compiling fails.
                JRDesignParameter pageParam = new JRDesignParameter();
                pageParam.setName("AddToPgNumber");
                pageParam.setForPrompting(false);
                pageParam.setValueClass(Integer.class);
                jasperDesign.addParameter(pageParam);
                JRFieldDesignUtil.alignBands(exportType, jasperDesign, inputParams);
                // The footer is always numbered for html and adds AddToPgNumber; a null parameter
                // counts as 0.
                addPageFooter(jasperDesign, rb, true, true);
            }


            fillBand(jasperDesign, columnheaderband, detailband, dataModel, rb, exportType, showSerialNo, columnWidths, loginId, locale);


            JRDesignBand band = new JRDesignBand();
            band.setHeight(30);
            jasperDesign.setColumnFooter(band);


            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            JRCustomTableDataSource dataSource = new JRCustomTableDataSource(dataModel, showSerialNo, exportType);


            // These are exact matches, unlike the substring checks above, so only plain "pdf" and
            // "html" keep pagination. Every other type, including ones that merely contain "pdf",
            // is filled as one unpaginated page.
            if(exportType.equals("pdf") || exportType.equals("html")) {
                inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
            } else {
                inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            }

            // The offset is passed only when the parameter was declared above, which happens only
            // in the html branch.
            if(exportType.equals("html") && addToPageNumber != null) {
                inputParams.put("AddToPgNumber", addToPageNumber);
            }

            print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
        } catch(JRException jrEx) {
            jrEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return print;
    }

    /**
     * Creates the jrxml file and returns the compiled(jasper report) object
     * @param dataModel        SelectionTableModel object used for generating the data for export       
     * @param heading          title to be displayed in the report
     * @param rb               Resource bundle that will be used to resolve the keys in the data model
     * @param exportType       type of export (eg. pdf, html, xls or csv)
     * @param viewName         name of the jasper report
     * @param loginId          used to get user specific details
     * @param locale           locale for displaying text in proper language
     * @param isPage           flag to check whether to generate page numbers or not
     * @return JasperReport    Compiled jrxml file, which will be further used by JasperFillManager
     */
    public static JasperReport getJasperReportObject(SelectionTableModel dataModel, String heading, AdventNetResourceBundle rb,
            String exportType, String viewName, Long loginId, Locale locale, boolean isPage, int fromIndex, boolean isSingleSheet) {
        return getJasperReportObject(dataModel, heading, rb, exportType, viewName, loginId, locale, isPage, fromIndex, isSingleSheet, JRFieldDesignUtil.getShowSerialNo(), true);
    }

    /**
     * Creates the jrxml file and returns the compiled(jasper report) object
     * @param dataModel        SelectionTableModel object used for generating the data for export       
     * @param heading          title to be displayed in the report
     * @param rb               Resource bundle that will be used to resolve the keys in the data model
     * @param exportType       type of export (eg. pdf, html, xls or csv)
     * @param viewName         name of the jasper report
     * @param loginId          used to get user specific details
     * @param locale           locale for displaying text in proper language
     * @param isPage           flag to check whether to generate page numbers or not
     * @param showSerialNo     true for displaying serial no
     * @param showLogo         true for displaying logo in reports
     * @return JasperReport    Compiled jrxml file, which will be further used by JasperFillManager
     */
    public static JasperReport getJasperReportObject(SelectionTableModel dataModel, String heading, AdventNetResourceBundle rb,
            String exportType, String viewName, Long loginId, Locale locale, boolean isPage, int fromIndex, boolean isSingleSheet,
            boolean showSerialNo, boolean showLogo) {
        JasperReport jasperReport = null;
        try {

            Map inputParams = new HashMap();

            JasperDesign jasperDesign = createJasperDesign(viewName);

            // Only the report starting at index 1 counts as first. It alone gets the logo and, in
            // single-sheet mode, the page header and the header row.
            boolean isFirstReport = fromIndex == 1;

            JRDesignBand columnheaderband = new JRDesignBand();
            columnheaderband.setHeight(30);
            jasperDesign.setColumnHeader(columnheaderband);

            JRDesignBand detailband = new JRDesignBand();
            detailband.setHeight(50);
            jasperDesign.setDetail(detailband);

            JRDesignBand titleBand = new JRDesignBand();
            titleBand.setHeight(0);
            jasperDesign.setTitle(titleBand);

            // adding page header
            if((exportType.toLowerCase().indexOf("pdf") != -1 || exportType.toLowerCase().indexOf("html") != -1 || exportType.toLowerCase().indexOf("xls") != -1)
                    && (!isSingleSheet || isFirstReport)) {
                addPageHeader(jasperDesign, heading, exportType, locale, loginId);
            }
            // adding Page footer
            if(exportType.toLowerCase().indexOf("pdf") != -1) {
                addPageFooter(jasperDesign, rb, isPage, true);
            }
            if(fromIndex == 1 && showLogo && exportType.toLowerCase().indexOf("csv") == -1) {
                JRFieldDesignUtil.addLogo(jasperDesign,exportType);  // adding page company logo
            }

            Hashtable<String, Integer>  columnWidths = JasperDesignUtil.calculateWidth(dataModel, exportType, rb, showSerialNo);

            Integer widthValue = columnWidths.remove("maxColumnWidth");
            if(widthValue != null) {
                int pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }

            // adding page header
            if(exportType.toLowerCase().indexOf("pdf") != -1 || exportType.toLowerCase().indexOf("html") != -1) {
                addPageHeader(jasperDesign, heading, exportType, locale, loginId);
            }
            // adding Page footer
            if(exportType.toLowerCase().indexOf("pdf") != -1) {
                addPageFooter(jasperDesign, rb, isPage, true);
            }

            fillBand(jasperDesign, columnheaderband, detailband, dataModel, rb, exportType, showSerialNo, columnWidths, loginId, locale, isFirstReport);

            JRDesignBand band = new JRDesignBand();
            band.setHeight(30);
            jasperDesign.setColumnFooter(band);


            // Declared for every export type, because the pdf footer built with addToPageNo refers
            // to this parameter. Callers may supply the value at fill time.
            JRDesignParameter pageParam = new JRDesignParameter();
            pageParam.setName("AddToPgNumber");
            pageParam.setForPrompting(false);
            pageParam.setValueClass(Integer.class);
            jasperDesign.addParameter(pageParam);

            JRFieldDesignUtil.alignBands(exportType, jasperDesign, inputParams);

            // Returns the compiled report unfilled. Callers fill it, and get null if anything
            // above threw.
            jasperReport = JasperCompileManager.compileReport(jasperDesign);

        } catch(JRException jrEx) {
            jrEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jasperReport;
    }

    /**
     * Creates the front page(table of contents) jrxml file and returns the JasperPrint object
     * @param tocDesignFile                     the main design file path for Table of Content 
     * @param exportViewsList                   ArrayList object contain the selected exported views
     * @param outputFilterVsViewsResultCount    ArrayList object which contain the selected exported views with their count and View column
     * @param jrParameterMap                    HashMap containing the variables and value used for the Table
     * @param rb                                Resource bundle that will be used to resolve the keys in the data model
     * @param loginId                           used to get user specific details
     * @param exportType                        type of export (eg. pdf or html)
     * @param locale                            locale for displaying text in proper language
     * @param isIntersect                       is intersect report
     * @return JasperPrint    filled report for the table of contents
     */
    public static JasperPrint getTocPrintObject(String tocDesignFile, ArrayList exportViewsList, ArrayList outputFilterVsViewsResultCount,
            HashMap jrParameterMap, AdventNetResourceBundle rb, Long loginId, String exportType, Locale locale, boolean isIntersect) {
        return getTocPrintObject(tocDesignFile, exportViewsList, outputFilterVsViewsResultCount,
                jrParameterMap, rb, loginId, exportType, locale, isIntersect, false, true);
    }

    /**
     * Creates the front page(table of contents) jrxml file and returns the JasperPrint object
     * @param tocDesignFile                     the main design file path for Table of Content 
     * @param exportViewsList                   ArrayList object contain the selected exported views
     * @param outputFilterVsViewsResultCount    ArrayList object which contain the selected exported views with their count and View column
     * @param jrParameterMap                    HashMap containing the variables and value used for the Table
     * @param rb                                Resource bundle that will be used to resolve the keys in the data model
     * @param loginId                           used to get user specific details
     * @param exportType                        type of export (eg. pdf or html)
     * @param locale                            locale for displaying text in proper language
     * @param isIntersect                       is intersect report
     * @param showSerialNumber                  true for displaying serial no
     * @param showLogo                          true for displaying logo in reports
     * @return JasperPrint    filled report for the table of contents
     */
    public static JasperPrint getTocPrintObject(String tocDesignFile, ArrayList exportViewsList, ArrayList outputFilterVsViewsResultCount,
            HashMap jrParameterMap, AdventNetResourceBundle rb, Long loginId, String exportType, Locale locale, boolean isIntersect,
            boolean showSerialNumber, boolean showLogo) {

        JasperPrint print = null;
        try {
            // The template location depends on the "server.home" system property. If it is unset,
            // the path starts with "null".
            String jrxmlDir = System.getProperty("server.home") + File.separator+"webapps" + File.separator + "adsm" + File.separator+"jasperreports"+File.separator+"jrxml";
            String reportFileName = jrxmlDir + File.separator + "ExportReport.xml";
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            jasperDesign.setWhenNoDataType((byte) 3);
            if (exportType.toLowerCase().indexOf("csv") == -1 && showLogo) {
                JRFieldDesignUtil.addLogo(jasperDesign, exportType);  // adding page company logo
            }

            JRDesignBand titlebBand = (JRDesignBand) jasperDesign.getTitle();
            JRDesignStaticText staticText = null;
            if (isIntersect) {
                staticText = getStaticText(4, 245, 150, 18, rb.getString("admp.reports.common.export.specified_groups"));
            } else {
                staticText = getStaticText(4, 245, 150, 18, rb.getString("admp.reports.common.export.report_summary"));
            }
            JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
            // The TOC title is built with the PDF font for every export type.
            JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_Column", reportPDFFont, 12, false, false);
            staticText.setFont(columnFont);
            titlebBand.addElement(staticText);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand("pdf", jasperDesign, locale, loginId);

            JRDesignBand columnheaderband = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detailband = (JRDesignBand) jasperDesign.getDetail();

            if (isIntersect) {
                fillBandForTOCIntersect(jasperDesign, columnheaderband, detailband, rb, loginId, exportType, locale);
            } else {
                fillBandForTOC(jasperDesign, columnheaderband, detailband, exportViewsList, rb, loginId, exportType, locale, showSerialNumber);
            }

            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            JRDataSourceReport dataSource = null;

            // The intersect layout always has a serial-number column, so the data source must emit
            // serial numbers whenever isIntersect is true, not only when showSerialNumber is set.
            if (isIntersect || showSerialNumber) {
                dataSource = new JRDataSourceReport(outputFilterVsViewsResultCount, true);
            } else {
                dataSource = new JRDataSourceReport(outputFilterVsViewsResultCount, false);
            }

            HashMap inputParams = new HashMap();
            Long date = new Long(System.currentTimeMillis());
            DateTimeUtil.getDateFormat(loginId).format(new Date(date.longValue()));
            // Every caller-supplied entry is passed to the fill unchanged. The keys must be
            // Strings, or the cast throws and the method returns null.
            Set keys = jrParameterMap.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                inputParams.put(key, jrParameterMap.get(key));
            }
            print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
        } catch (JRException jrEx) {
            jrEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return print;
    }

    /**
     * Fills the cells of the jrxml file for header and detail band with data and column names
     * @param jasperDesign                      JasperDesign which was created on top
     *
     * @param columnHeaderBand                  <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                        <code>JRDesignBand</code> for detail band in the report
     * @param datamModel                        SelectionTableModel which is used to generate report data
     * @param rb                                Resource Bundle to get the internal strings
     * @param exportType                        type of export to be done
     * @param showSerialNo                      to set the flag for showing serial no or not
     * @param columnWidths                      columnWidths map containing column names and widths
     * @param loginId                           loginId to check logged in user
     *
     */
    public static void fillBand(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, SelectionTableModel datamModel, AdventNetResourceBundle rb,
            String exportType, boolean showSerialNo, Hashtable<String, Integer> columnWidths, Long loginId, Locale locale) {
        fillBand(jasperDesign, columnHeaderBand, detailBand, datamModel, rb, exportType, showSerialNo, columnWidths, loginId, locale, true);
    }

    /**
     * Fills the cells of the jrxml file for header and detail band with data and column names
     * @param jasperDesign                      JasperDesign which was created on top
     *
     * @param columnHeaderBand                  <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                        <code>JRDesignBand</code> for detail band in the report
     * @param datamModel                        SelectionTableModel which is used to generate report data
     * @param rb                                Resource Bundle to get the internal strings
     * @param exportType                        type of export to be done
     * @param showSerialNo                      to set the flag for showing serial no or not
     * @param columnWidths                      columnWidths map containing column names and widths
     * @param loginId                           loginId to check logged in user
     *
     */
    public static void fillBand(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, SelectionTableModel datamModel, AdventNetResourceBundle rb,
            String exportType, boolean showSerialNo, Hashtable<String, Integer> columnWidths, Long loginId, Locale locale, boolean isFirstReport) {

        int columnWidth = jasperDesign.getColumnWidth();
        int x = 0;
        int defaultHeight=30;

        try {
            // A single photo attribute among the header columns doubles the row height for both
            // bands, from 30 to 60, so images have room.
            for(int i=0; i<datamModel.getHeaderColumnCount(); i++) {
                String columnName = (String) datamModel.getColumnMap(i).get("ATTRIB_COLUMN_NAME");
                if(ReportAttributesUtil.isPhotoAttribute(columnName)) {
                    defaultHeight=60;
                    break;
                }
            }
            columnHeaderBand.setHeight(defaultHeight);
            detailBand.setHeight(defaultHeight);
            // Throws ArithmeticException when the model has no header columns. The catch below
            // then leaves both bands with no fields.
            int width = columnWidth/datamModel.getHeaderColumnCount();
            if(showSerialNo){ 
                // Fixed at 25 to match the 25 that calculateWidth holds back from 535 when serial
                // numbers are shown.
                width = 25;
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, 0, width, defaultHeight, displayName, rb, loginId, exportType, locale);
                x += width + 0;
            }
            for(int i=0; i<datamModel.getHeaderColumnCount(); i++) {
                String displayName = rb.getString(datamModel.getColumnName(i).toString());
                HashMap columnMap = datamModel.getColumnMap(i);
                // The width is looked up by the localized display name, which is the same key
                // calculateWidth uses. This has to happen before the csvde rename below. A name
                // missing from the map throws, and the catch stops any further columns being
                // added.
                width = columnWidths.get(displayName).intValue();
                if(exportType.toLowerCase().equals("csvde")) {
                    // csvde headers show the LDAP attribute name, while field binding still uses
                    // columnMap.
                    displayName = (String) columnMap.get("ATTRIB_LDAP_NAME");
                }
                addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, 0, width, defaultHeight, displayName, rb, loginId, columnMap, exportType, locale);
                x += width + 0;
            }

            // pdf and html stop here, so their header row repeats on every page.
            if((exportType.toLowerCase().indexOf("xls")==-1) && (exportType.toLowerCase().indexOf("csv")==-1)){
                return;
            }

            JRDesignExpression express = new JRDesignExpression();
            express.setValueClass(java.lang.Boolean.class);
            if (isFirstReport) {
                // xls and csv are filled unpaginated, so PAGE_NUMBER 1 covers the whole output.
                // The header row is printed once, and only for the first report; later reports
                // appended to a single sheet get none.
                express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
            } else {
                express.setText("Boolean.FALSE");
            }
            columnHeaderBand.setPrintWhenExpression(express);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a field with its data and column name
     * @param jasperDesign               JasperDesign which was created on top

     * @param columnHeaderBand           <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                 <code>JRDesignBand</code> for detail band in the report
     * @param x                          the x coordinate to place the cell in header and detail band
     * @param y                          the y coordinate to place the cell in header and detail band
     * @param width                      width of the cell in header and detail band
     * @param height                     height of the cell in header and detail band
     * @param displayName                column name obtained from data model and rb
     * @param rb                         Resource Bundle to get the internal strings
     * @param loginId                    current loginId
     */
    private static void addFieldToJasper(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
            int x, int y, int width, int height,
            String displayName, AdventNetResourceBundle rb, Long loginId, String reportType, Locale locale) throws Exception {

        addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, y, width, height, displayName, rb, loginId, null, reportType, locale);
    }

    /**
     * Adds a field with its data and column name
     * @param jasperDesign               JasperDesign which was created on top

     * @param columnHeaderBand           <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                 <code>JRDesignBand</code> for detail band in the report
     * @param x                          the x coordinate to place the cell in header and detail band
     * @param y                          the y coordinate to place the cell in header and detail band
     * @param width                      width of the cell in header and detail band
     * @param height                     height of the cell in header and detail band
     * @param displayName                column name obtained from data model and rb
     * @param rb                         Resource Bundle to get the internal strings
     * @param loginId                    current loginId
     * @param columnProps                ColumnProperties to get more information about the the field
     */
    private static void addFieldToJasper(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
            int x, int y, int width, int height, String displayName,
            AdventNetResourceBundle rb, Long loginId, HashMap columnProps, String reportType, Locale locale) throws Exception {

        int columnFontSize = 10;
        int normalFontSize = 9;

        JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
        JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, columnFontSize, true, false);
        JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalFontSize, false, false);
        JRDesignTextField txt = JRFieldDesignUtil.getJRDesignTextField(x, 0,width,height,columnFont,new Color(255, 255, 255),new Color(0,0,0),JRAlignment.HORIZONTAL_ALIGN_CENTER,JRAlignment.VERTICAL_ALIGN_MIDDLE);
        txt.setMode(JRElement.MODE_OPAQUE );
        // The element key is the unescaped display name.
        txt.setKey(displayName);//No I18N
        txt.setPrintRepeatedValues(true);
        txt.setRemoveLineWhenBlank(false);
        txt.setPrintInFirstWholeBand(false);
        txt.setPrintWhenDetailOverflows(true);

        JRBaseBox box = new JRBaseBox();

        box.setTopBorder((byte) 5);
        box.setTopBorderColor(new Color(155, 166, 109));
        box.setBottomBorder((byte) 5);
        box.setBottomBorderColor(new Color(155, 166, 109));
        box.setLeftBorder((byte) 5);
        box.setLeftBorderColor(new Color(155, 166, 109));
        box.setRightBorder((byte) 5);
        box.setRightBorderColor(new Color(155, 166, 109));
        box.setLeftPadding(1);
        txt.setBox(box);
        txt.setBackcolor(new Color(239, 239, 231));
        txt.setForecolor(Color.BLACK);

        JRDesignExpression exp = new JRDesignExpression();
        exp.setValueClass(String.class);
        // Backslashes are escaped first, then quotes, to form a Java string literal for the
        // expression. In the reverse order, the backslash added for each quote would be doubled
        // again. Example: a"b\ becomes "a\"b\\".
        displayName = displayName.replaceAll("\\\\","\\\\\\\\");
        displayName = displayName.replaceAll("\\\"","\\\\\"");
        exp.setText("\""+displayName+"\"");
        txt.setExpression(exp);

        columnHeaderBand.addElement(txt);

        JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, height, normalFont,new Color(255, 255, 255), new Color(0,0,0),JRAlignment.HORIZONTAL_ALIGN_LEFT,JRAlignment.VERTICAL_ALIGN_MIDDLE);

        if(columnProps != null) {
            Integer attribId = (Integer) columnProps.get("ATTRIB_ID");
            // Falls back to COLUMN_ID, as calculateWidth does, when the column has no attribute
            // id. If both are missing, toString below throws a NullPointerException.
            if(attribId == null) {
                attribId = (Integer) columnProps.get("COLUMN_ID");
            }
            String colName=columnProps.containsKey("ATTRIB_COLUMN_NAME")?(String) columnProps.get("ATTRIB_COLUMN_NAME"):null;
            if(colName!=null && ReportAttributesUtil.isPhotoAttribute(colName) && reportType.toLowerCase().indexOf("csv") == -1) {
                JRDesignField field = new JRDesignField();
                // The field is named by the id, so the data source must supply the value under
                // that same id string.
                field.setName(attribId.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                JRDesignImage image = new JRDesignImage(null);
                image.setX(x);
                image.setY(0);
                image.setWidth(width);
                image.setHeight(height);
                image.setBox(box);
                // A photo that fails to load is drawn as an icon instead of failing the fill.
                image.setOnErrorType(OnErrorTypeEnum.ICON);
                JRDesignExpression imgExpression = new JRDesignExpression();
                imgExpression.setValueClass(String.class);
                if (reportType.equalsIgnoreCase("html")) {
                    // For html the image is not loaded at fill time; the expression value is kept
                    // as its location.
                    image.setLazy(true);
                }
                imgExpression.setText("$F{"+attribId+"}");
                image.setExpression(imgExpression);
                detailBand.addElement(image);
            } else {
                JRDesignField field = new JRDesignField();
                field.setName(attribId.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                txtField.setBox(box);
                // Detail rows are never split across pages.
                detailBand.setSplitAllowed(false);
                txtField.setPrintWhenDetailOverflows(true); 
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);
                // The detail expression is set by JRFieldDesignUtil, not here.
                JRFieldDesignUtil.setDesignExpression(detailBand, attribId, rb, box, txtField, width, x, loginId, reportPDFFont );
                detailBand.addElement(txtField);
            }

        } else {
            JRDesignField field = new JRDesignField();
            // Without column properties, the display name itself is both the field name and the
            // $F{} reference. It is used unescaped there, unlike the header text above.
            field.setName(displayName.toString());
            field.setValueClass(String.class);
            jasperDesign.addField(field);
            exp = new JRDesignExpression();
            exp.setValueClass(String.class);
            exp.setText("$F{"+displayName+"}");
            txtField.setBox(box);
            txtField.setExpression(exp);
            detailBand.setSplitAllowed(false);
            txtField.setPrintWhenDetailOverflows(true); 
            txtField.setPrintRepeatedValues(true);
            txtField.setPrintInFirstWholeBand(true);
            detailBand.addElement(txtField);
        }
    }

    /**
     * Fills the cells of the jrxml file for header and detail band with data and column name.
     * @param jasperDesign                      JasperDesign which was created on top
     * @param columnHeaderBand                  <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                        <code>JRDesignBand</code> for detail band in the report
     * @param exportViewsList                   ArrayList object contain the selected exported views
     * @param rb                                Resource Bundle to get the internal strings
     * @param loginId                           current loginId
     * @param locale                            locale object
     * @param showSerialNo                      to set the flag for showing serial no or not
     */  
    public static void fillBandForTOC(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList exportViewsList,
            AdventNetResourceBundle rb, Long loginId, String reportType, Locale locale, boolean showSerialNo) {

        fillBandForTOC(jasperDesign, columnHeaderBand, detailBand, exportViewsList, rb, loginId, null, reportType, locale, showSerialNo);
    }

    /**
     * Fills the cells of the jrxml file for header and detail band with data and column name.
     * @param jasperDesign                      JasperDesign which was created on top
     * @param columnHeaderBand                  <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                        <code>JRDesignBand</code> for detail band in the report
     * @param exportViewsList                   ArrayList object contain the selected exported views
     * @param rb                                Resource Bundle to get the internal strings
     * @param loginId                           current loginId
     * @param summaryTitle                      Name to be shown against summary
     * @param locale                            locale object
     * @param showSerialNo                      to set the flag for showing serial no or not
     */  
    public static void fillBandForTOC(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList exportViewsList,
            AdventNetResourceBundle rb, Long loginId, String summaryTitle, String reportType, Locale locale, boolean showSerialNo) {

        int columnWidth = jasperDesign.getColumnWidth();
        int x = 0;

        // Works on a copy so that inserting the summary entry does not change the caller's list.
        ArrayList tempViewsList = (ArrayList) exportViewsList.clone();
        if (summaryTitle != null) {
            Hashtable dummyViewConfig = new Hashtable();
            dummyViewConfig.put("filterName", summaryTitle);
            // The summary entry goes first, so it becomes the leftmost column after any
            // serial-number column.
            tempViewsList.add(0, dummyViewConfig);
        }
        try {
            columnHeaderBand.setHeight(20);
            detailBand.setHeight(30);

            int width = 0;
            if(showSerialNo){
                width = 30;
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, 0, width, 20, displayName, rb, loginId, reportType, locale);
                x += width + 0;
                // The serial column's width is taken from the total before the rest is shared.
                columnWidth -= width;
            }
            // An equal share for each view. Example: 535 - 30 = 505 over 4 views gives 126 each,
            // and the remainder of 1 is left unused. An empty list with no summary divides by
            // zero, and the catch leaves only the serial column.
            width = columnWidth/tempViewsList.size();

            for(int viewIndex=0;viewIndex<tempViewsList.size();viewIndex++) {
                Hashtable viewConfig = (Hashtable)tempViewsList.get(viewIndex);
                String viewName = (String)viewConfig.get("filterName");
                addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, 0, width, 20, viewName, rb, loginId, reportType, locale);
                x += width + 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the cells of the jrxml file(for intersect report) for header and detail band with data and column name.
     * @param jasperDesign                      JasperDesign which was created on top
     * @param columnHeaderBand                  <code>JRDesignBand</code> for columnHeaders of the report
     * @param detailBand                        <code>JRDesignBand</code> for detail band in the report
     * @param rb                                Resource Bundle to get the internal strings
     * @param loginId                           current loginId
     * @param locale                            locale object
     */
    public static void fillBandForTOCIntersect(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
            AdventNetResourceBundle rb, Long loginId, String reportType, Locale locale) {

        jasperDesign.getColumnWidth();
        int x = 0; 
        try {
            columnHeaderBand.setHeight(20);
            detailBand.setHeight(30);

            // Serial at 30 plus a group-name column at 150. These widths are fixed and do not
            // depend on the design's column width.
            int width = 30;
            String displayName = rb.getString("admp.reports.common.export.Serial_no");
            addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, 0, width, 20, displayName, rb, loginId, reportType, locale);
            x += width + 0;
            width = 150;
            displayName = rb.getString("admp.common.attrib_disp_name.group_name");
            addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, x, 0, width, 20, displayName, rb, loginId, reportType, locale);
            x += width + 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the JRDesignReportFont object
     */
    public static JRDesignReportFont getJRDesignReportFont(String name,String fontName,int size, boolean bold, boolean isDefault) {
        JRDesignReportFont font = new JRDesignReportFont();
        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setFontSize(size);
        font.setBold(bold);
                // The PDF font is always Helvetica with Cp1252, whatever fontName is given.
                font.setPdfFontName("Helvetica");
                font.setPdfEncoding("Cp1252");
        font.setPdfEmbedded(false);
        return font;
    }

    /**
     * Creates a JasperDesign object with default settings
     */
    private static JasperDesign createJasperDesign(String name) {
        JasperDesign jasperDesign = new JasperDesign();
        jasperDesign.setName(name);
        // The 535 column width is the base width that calculateWidth starts from. The 30 + 30
        // margins are the 60 that createJRPrintForView adds back when it widens the page.
        jasperDesign.setPageWidth(615);
        jasperDesign.setPageHeight(842);
        jasperDesign.setColumnWidth(535);
        jasperDesign.setColumnSpacing(0);
        jasperDesign.setLeftMargin(30);
        jasperDesign.setRightMargin(30);
        jasperDesign.setTopMargin(20);
        jasperDesign.setBottomMargin(20);
        jasperDesign.addImport("com.adventnet.sym.adsm.security.server.util.DateTimeUtil");
        return jasperDesign;
    }

    /**
     * Places the static text on the jrxml file
     */
    public static JRDesignStaticText getStaticText(int x, int y, int width, int height, String text) throws Exception {
        JRDesignStaticText staticText = new JRDesignStaticText();
        staticText.setX(x);
        staticText.setY(y);
        staticText.setWidth(width);
        staticText.setHeight(height);
        staticText.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
        staticText.setText(text);
        return staticText;
    }

    /**
     * Returns a JRDesignTextField
     */
    private static JRDesignTextField getTextField(int x, int y, int width, int height) {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setStretchWithOverflow(false);
        textField.setBlankWhenNull(true);
        textField.setX(x);
        textField.setY(y);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);
        textField.setHyperlinkType((byte) 1);
        textField.setHyperlinkTarget((byte) 1);
        textField.setForecolor(new Color(41, 89, 148));
        return textField;
    }

    /**
     * Adds the page header to the jrxml
     */
    private static void addPageHeader(JasperDesign jasperDesign, String objectName, String exportType, Locale locale, Long loginId) throws Exception {

        JRDesignBand titleBand = new JRDesignBand();
        titleBand.setHeight(40);

        JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(exportType, locale, loginId);
        JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);
        JRDesignStaticText staticText = getStaticText(5, 6, 500, 16, objectName);
        staticText.setFont(columnFont);
        staticText.setPrintWhenDetailOverflows(true);
        titleBand.addElement(staticText);

        JRDesignLine line = new JRDesignLine();
        line.setX(1);
        line.setY(30);
        // Page width minus 62 keeps the line inside the 60 units of side margins. Example: 615
        // gives a line 553 wide.
        line.setWidth(jasperDesign.getPageWidth() - 62);
        line.setHeight(1);
        line.setStretchType(JRElement.STRETCH_TYPE_NO_STRETCH);
        titleBand.addElement(line);

        jasperDesign.setPageHeader(titleBand);
    }

    /**
     * Adds the page footer to the jrxml
     */
    private static void addPageFooter(JasperDesign jasperDesign, AdventNetResourceBundle rb, boolean isPage) throws Exception {
        addPageFooter(jasperDesign, rb, isPage, false);
    }

    private static void addPageFooter(JasperDesign jasperDesign, AdventNetResourceBundle rb, boolean isPage, boolean addToPageNo) throws Exception {
        JRDesignBand titleBand = new JRDesignBand();
        titleBand.setHeight(30);

        JRDesignLine line = new JRDesignLine();
        line.setX(1);
        line.setY(5);
        line.setWidth(jasperDesign.getPageWidth() - 62);
        line.setHeight(1);
        line.setStretchType(JRElement.STRETCH_TYPE_NO_STRETCH);
        titleBand.addElement(line);
        if(isPage) {
            JRDesignStaticText staticText = JasperDesignUtil.getStaticText(230, 10, 30, 15, rb.getString("admp.reports_export.pagefooter.page"));
            titleBand.addElement(staticText);
            JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(260, 10, 30, 15, null, new Color(255, 255, 255), new Color(0,0,0), JRAlignment.HORIZONTAL_ALIGN_LEFT, JRAlignment.VERTICAL_ALIGN_MIDDLE);
            JRDesignExpression exp = new JRDesignExpression();
            exp.setValueClass(Integer.class);
            String text = "$V{PAGE_NUMBER}";
            if (addToPageNo) {
                // A null AddToPgNumber counts as 0, so the footer also works when the caller does
                // not pass the parameter.
                text = "$V{PAGE_NUMBER} + ($P{AddToPgNumber}==null?0:$P{AddToPgNumber})";
            }
            exp.setText(text);
            txtField.setExpression(exp);
            txtField.setPrintWhenDetailOverflows(true); 
            txtField.setPrintRepeatedValues(true);
            txtField.setPrintInFirstWholeBand(true);
            titleBand.addElement(txtField);
        }
        jasperDesign.setPageFooter(titleBand);
    }

    /**
     * Calculates the width of each column in jrxml from the data model and returns it
     */
    public static Hashtable calculateWidth(SelectionTableModel dataModel, String reportType, AdventNetResourceBundle rb, boolean showSerialNo) {
        // Base total width. When serial numbers are shown, 25 of it is held back for that column,
        // which gives the 510 below.
        int columnWidth = 535;
        Hashtable exportParams = JRFieldDesignUtil.exportSettings();
        boolean hasFlexibleWidth = true;
        String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
        if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
            hasFlexibleWidth = false;
        }
        Hashtable<String, Integer> columnWidths = new Hashtable<String, Integer>();
        if(showSerialNo) {
            columnWidth = 510;
        }

        int width = columnWidth/dataModel.getHeaderColumnCount();
        // Each column's width becomes the largest needed over all rows, so the cost grows with
        // rows times columns. An empty model leaves the map empty, and no maxColumnWidth is
        // returned.
        for(int j=0; j<dataModel.getRowCount(); j++) {
            for(int k=0; k<dataModel.getColumnCount(); k++) {
                HashMap columnMap = dataModel.getColumnMap(k);
                Integer attributeId = (Integer)RVUtil.getColumnValue(columnMap, "ATTRIB_ID");
                // These entries may be absent for raw db columns; see the fallback below.
                String displayName = (String)columnMap.get("ATTRIB_DISP_NAME");
                // When performing export for summary view without any filter applied,
                // the column names may be the db column names only.
                // In that case the ATTRIB_ID & ATTRIB_DISP_NAME will be missing in column map.
                // Hence take COLUMN_ID & DISPLAY_NAME from column map.
                if (attributeId == null) {
                    attributeId = (Integer)RVUtil.getColumnValue(columnMap, "COLUMN_ID");
                    displayName = (String)columnMap.get("DISPLAY_NAME");
                }
                displayName = rb.getString(displayName);
                Object obj = dataModel.getValueAt(j, attributeId);
                if(obj == null) {
                    obj="";
                }
                String str = obj.toString();
                // csvde treats "-" as an empty value, so a placeholder does not widen the column.
                if(reportType.toLowerCase().equals("csvde")&& str.equals("-")) {
                    str = "";
                }
                int strLength = str.length();
                if(displayName.length() > strLength) {
                    strLength = displayName.length();
                }
                // About 6 units per character plus 20 padding, sized from whichever is longer, the
                // value or the header. Example: 10 characters gives 80.
                int length = (strLength*6) + 20;
                // fixed width for these attributes in xlsx export
                if(reportType.toLowerCase().equals("xlsx") && (attributeId.intValue() == 1040 || attributeId.intValue() == 1039 || attributeId.intValue() == 1029 || 
                        attributeId.intValue() == 1035 || attributeId.intValue() == 1030 || attributeId.intValue() == 1044 || attributeId.intValue() == 2008 || 
                        attributeId.intValue() == 2009 || attributeId.intValue() == 3011 || attributeId.intValue() == 3012|| attributeId.intValue() == 3019 || attributeId.intValue() == 5039 || 
                        attributeId.intValue() == 5040 || attributeId.intValue() == 6023 || attributeId.intValue() == 6024|| attributeId.intValue() == 8005 || attributeId.intValue() == 8006 || 
                        attributeId.intValue() == 1022 || attributeId.intValue() == 9054 || attributeId.intValue() == 9056 || attributeId.intValue() == 9057|| attributeId.intValue() == 10013 || 
                        attributeId.intValue() == 10014 || attributeId.intValue() == 11013 || attributeId.intValue() == 11014 || attributeId.intValue() == 1192 || attributeId.intValue() == 3033
                        || attributeId.intValue() == 7036 || attributeId.intValue() == 7037 || attributeId.intValue() == 1033 || attributeId.intValue() == 3025 || attributeId.intValue() == 1031 ||
                        attributeId.intValue() == 17039 || attributeId.intValue() == 17040)) {
                    // These attributes get a fixed 120 in xlsx, whatever their content length.
                    length = 120;
                }

                if(attributeId.intValue() == 1203 || attributeId.intValue() == 1221 || attributeId.intValue() == 1222 || attributeId.intValue() == 1223) {
                    length = 120;
                }
                // Widths are keyed by localized display name, so two columns with the same name
                // share one entry and one width.
                if(columnWidths.get(displayName)!=null) {
                    if(length>(columnWidths.get(displayName).intValue())) {
                        columnWidths.put(displayName, new Integer(length));
                    }
                } else {
                    columnWidths.put(displayName, new Integer(length));
                }
            }
        }

        int calculatedMaxWidth = 0;

        if(hasFlexibleWidth) {
            Enumeration<String> keys = columnWidths.keys();
            while(keys.hasMoreElements()) {
                String key = keys.nextElement();
                int columnSize = columnWidths.get(key).intValue();
                // Adds roughly 5%, rounded up. Example: 80 becomes 80 + 4 + 1 = 85.
                columnSize = columnSize + ((columnSize/20)+1); // add 5% to each column width, round it off to the next integer
                columnWidths.put(key, new Integer(columnSize));
                calculatedMaxWidth += columnSize;
            }
        }

        ArrayList lengthyList = new ArrayList();
        int remTotalWidth = 0;

        // The upper limit on the total width, less 2 for each header column.
        int maxPDFColWidth = 14200 - (dataModel.getHeaderColumnCount() * 2);
        if(!reportType.toLowerCase().equals("csvde") && hasFlexibleWidth) {
            if(!columnWidths.isEmpty() && (calculatedMaxWidth < columnWidth)) {
                int remainingWidth = columnWidth - calculatedMaxWidth;
                // Leftover space is split evenly when the content is narrower than the base width.
                // The remainder of the integer division is dropped, but the total is still
                // recorded as the full columnWidth.
                int widthToAddForEachColumn = remainingWidth / columnWidths.size();
                Enumeration<String> keys = columnWidths.keys();
                while(keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    int columnSize = columnWidths.get(key).intValue();
                    columnSize = columnSize + widthToAddForEachColumn;
                    columnWidths.put(key, new Integer(columnSize));
                }
                calculatedMaxWidth = columnWidth;
            } else if(calculatedMaxWidth > maxPDFColWidth) { // cap the total width at the maximum allowed
                calculatedMaxWidth = maxPDFColWidth;
            }
        } else {
            // With fixed width, or for csvde, the total is always the base width.
            calculatedMaxWidth = columnWidth;
        }

        // Each header column's fair share of the total.
        width = calculatedMaxWidth / dataModel.getHeaderColumnCount();

        if(!reportType.toLowerCase().equals("csvde")) {
            for(int i=0; i<dataModel.getHeaderColumnCount(); i++) {
                String displayName = rb.getString(dataModel.getColumnName(i).toString());
                if(!columnWidths.isEmpty()) {
                    if(columnWidths.get(displayName) != null) {
                        int w = columnWidths.get(displayName).intValue();
                        if(w > width) {
                            // Columns wider than the fair share are collected here; narrower ones
                            // give their unused share to them. Example: a share of 100 with widths
                            // 60, 80 and 150 frees 40 + 20 = 60. The 150 column is then set to 100
                            // + 60 = 160, and the narrow columns keep their widths.
                            lengthyList.add(displayName);
                        } else {
                            remTotalWidth = remTotalWidth + (width - w); // calculates the remaning width
                        }
                    }
                }
            }


            int extraWidth = 0;

            if(lengthyList.size()>0) {
                extraWidth = remTotalWidth/lengthyList.size();
            }


            for(int i = 0;i < lengthyList.size();i++) {
                String columnName = (String) lengthyList.get(i);
                columnWidths.get(columnName).intValue();
                columnWidths.put(columnName, new Integer(width + extraWidth));
            }
            // The total is reported only for flexible widths, which is why callers find no
            // maxColumnWidth in fixed mode and keep the default page size.
            if(!columnWidths.isEmpty() && hasFlexibleWidth) {
                columnWidths.put("maxColumnWidth", new Integer(calculatedMaxWidth));
            }
        }

        return columnWidths;
    }
}
