/*
 * Streams report rows into a multi-page PDF by buffering them in batches of 5000, turning each
 * full batch into a JasperReports print saved to its own .jrprint file, and merging all saved
 * prints into one PDF at completion. Each batch loads the JRXML template again and sizes it to the
 * column widths measured on the first batch. The title band with header properties and the
 * optional chart appears only in the first batch. The page header's print condition relies on
 * `exportedPages` and the first-batch flags so that the logo header is skipped on the very first
 * page. Intermediate print files and the chart file are deleted whether completion succeeds or
 * fails.
 */
package com.calvodex.o365.server.export;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;

public class PDFExporter extends ReportExporter {

    /**
     * Rows buffered per batch; onNext builds a print as soon as the buffer holds exactly this
     * many.
     */
    private static final int MAX_BATCH_COUNT = 5000;
    ArrayList<String[]> valuesArray = new ArrayList<>();
    /**
     * Computed once from the first batch and reused so columns keep the same widths in every
     * batch.
     */
    LinkedHashMap<Integer, Integer> colIndexVsWidth = null;
    JRExportList jrExportList = null;
    /**
     * Counter used only to give each batch's .jrprint file a distinct name.
     */
    private int currentJasperPage = 0;
    /**
     * Running page total over all filled batches; zero means the batch being built is the first.
     */
    private int exportedPages = 0;
    private String chartSVG;
    /**
     * Copy of the chart path kept for deletion in onComplete, because chartSVG is cleared after
     * the first batch.
     */
    private String chartFile;
    /**
     * Values for the "Prop-" header parameters created in setTitle, merged into the fill
     * parameters of each batch.
     */
    private Map<String,String> prms = new HashMap<>();

    /**
     * Returns the length of the longest key, or 0 for an empty map; setTitle turns it into the
     * label column width.
     */
    private static int normalize(LinkedHashMap<String, String> extraProperties) {
        int maxLength = 0;
        for (Map.Entry<String, String> extraProperty : extraProperties.entrySet()) {
            String key = extraProperty.getKey();
            maxLength = maxLength > key.length() ? maxLength : key.length();
        }
        return maxLength;
    }

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        // The chart is exported once here and is drawn only in the first batch.
        super.onStart(exporter);
        jrExportList = new JRExportList();
        chartSVG = exportChart();
        chartFile = chartSVG;
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        // Each row is converted to strings on arrival, so the buffer only ever holds display
        // values.
        valuesArray.add(handleData(values));
        if (valuesArray.size() == MAX_BATCH_COUNT) {
            constructJasperForCurrentBatch();
        }
    }

    @Override
    public String[] handleData(Object[] values) {
        // exportedRows counts every row passed in, before any conversion.
        exportedRows++;
        String[] customValues = new String[this.exportColumns.size()];
        // With a data handler every value, null included, is formatted by it; otherwise nulls
        // become "-" and other values their string form.
        if (dataHandler != null) {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                customValues[i] = dataHandler.handleValue(this.exportColumns.get(i).columnName, this.exportColumns.get(i).columnDisplayName, val, this.exporter);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                if (isNull(val)) {
                    customValues[i] = "-";
                } else {
                    // Strings can have surrogate characters replaced by "?" when the config asks
                    // for it; other objects use toString.
                    String strValue = (val instanceof String) ? (exporter.getReplaceUnSupportedChars() ? replaceUnsupportedChars(((String) val)) : ((String) val)) : val.toString();
                    customValues[i] = strValue;
                }

            }
        }
        return customValues;
    }

    private void constructJasperForCurrentBatch() throws Exception {
        // An empty buffer builds nothing, so the flush in onComplete right after a full batch adds
        // no empty print.
        if (!valuesArray.isEmpty()) {
            calculateWidth();
            JasperDesign jasperDesign = JRXmlLoader.load(ExportConfig.JRXML_MODEL);
            JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
            JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
            JRDesignBand columnHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            JRDesignBand footerBand = (JRDesignBand) jasperDesign.getPageFooter();
            pageHeader.setHeight(60);
            Properties properties = new Properties();
            properties.put("TITLE", this.exporter.title);
            properties.put("EXS_LOGO_IN_ALL_HEADER", this.exporter.isLogoExcludedInAllHeader() ? "TRUE" : "FALSE");
            // Page width is the column widths plus 10 padding per column and 60 margin, e.g.
            // widths 100, 150 and 200 give 450 + 30 + 60 = 540.
            int pageWidth = JRDesignUtil.calculateTotalWidth(colIndexVsWidth) + (exportColumns.size() * 5 * 2) + 60;
            jasperDesign.setPageWidth(pageWidth);
            String lang = this.exporter.getResourceBundle().getLocale().getLanguage();
            JRDesignReportFont fontDetails = JRDesignUtil.getJRDesignReportFont("Arial_normal", "Verdana", 9, true, false, lang);
            setFooter(footerBand, pageWidth, fontDetails);
            // The title band is always built, so its "Prop-" parameters are declared in every
            // batch's design and the fill parameters in prms always match one.
            setTitle(jasperDesign, titleBand, pageWidth, properties.getProperty("TITLE"), properties, this.exporter.headerProperties, this.exporter.isLogoExcludedInAllHeader(), fontDetails);
            // Later batches remove all title elements and zero the band, so title, properties and
            // chart print only once.
            if (exportedPages > 0) {
                JRElement[] elements = titleBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    titleBand.removeElement((JRDesignElement) elements[i]);
                }
                titleBand.setHeight(0);
                properties.setProperty("IS_FIRST_BATCH", "FALSE");
            } else {
                // On the first batch the flag is forced to "FALSE" so the page header print
                // condition depends only on the page number.
                properties.put("EXS_LOGO_IN_ALL_HEADER", "FALSE");
                properties.setProperty("IS_FIRST_BATCH", "TRUE");
            }
            setLogo(pageHeader, this.exporter.isLogoExcludedInAllHeader());
            int titleHeight = titleBand.getHeight() + 0;
            int pageHeaderHeight = pageHeader.getHeight() + 0;
            int columnHeaderHeight = columnHeaderBand.getHeight() + 0;
            int detailHeight = detailBand.getHeight() + 0;
            int pageFooterHeight = footerBand.getHeight() + 0;
            // Required height is both margins plus every band; if the template page is shorter, it
            // is grown by the shortfall rounded up to the next 100.
            int pageHeight = jasperDesign.getTopMargin() + titleHeight + pageFooterHeight + pageHeaderHeight + columnHeaderHeight + detailHeight + jasperDesign.getBottomMargin();
            if (pageHeight > jasperDesign.getPageHeight()) {
                int diff = (pageHeight - jasperDesign.getPageHeight());
                // Example: required 950 against a template height of 842 gives a shortfall of 108,
                // so (108 / 100) + 1 = 2 and the page height becomes 950 + 200 = 1150.
                diff = (diff / 100) + 1;
                jasperDesign.setPageHeight(pageHeight + (diff * 100));
            }
            JRDesignUtil.fillBand(colIndexVsWidth, jasperDesign, columnHeaderBand, detailBand, this.exporter);
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            // Passing the page count so far lets the template continue page numbers from earlier
            // batches.
            properties.put("EXPORTED_PAGES", exportedPages);
            if (chartSVG != null) {
                properties.put("PRINT_CHART", "TRUE");
                properties.put("CHART_PATH", chartSVG);
            } else {
                properties.put("PRINT_CHART", "FALSE");
            }
            if (this.exporter.getLogoPath() != null) {
                File logoPath = new File(ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory() + this.exporter.getLogoPath());
                properties.put("EXS_LOGO_PATH", logoPath.getCanonicalPath());
            }
            // The name comes from the current result file path, which onComplete replaces with the
            // .pdf path only after the last batch is filled.
            String jprintPath = resultfile.getPath() + currentJasperPage + ".jrprint";
            properties.putAll(prms);
            JasperFillManager.fillReportToFile(jasperReport, jprintPath, properties, new ReportJRDataSource(this.valuesArray, this.exporter));
            jrExportList.add(jprintPath);
            this.currentJasperPage++;
            // Reads the print just added back from the list to add its page count to the running
            // total.
            JasperPrint jprint = jrExportList.get(jrExportList.size() - 1);
            exportedPages += jprint.getPages().size();
            // A new buffer and a null chart path leave the next batch with no rows and no chart.
            valuesArray = new ArrayList<>();
            chartSVG = null;
        }
    }

    private void calculateWidth() {
        // Only the rows of the first batch are measured; later rows never widen a column.
        if (colIndexVsWidth == null) {
            colIndexVsWidth = JRDesignUtil.calculateWidth(this.exporter.exportColumns, JRDesignUtil.report_export_font.equalsIgnoreCase("en") ? 9 : 12, valuesArray);
        }
    }

    @Override
    public void onComplete() throws Exception {
        OutputStream output = null;
        try {
            super.onComplete();
            // With no rows at all, one placeholder row with the localized "no data" text and a
            // single blank column stand in, so the PDF still has a page.
            if (valuesArray.isEmpty() && exportedPages == 0) {
                valuesArray.add(new String[]{this.exporter.getResourceBundle().getString("o365.charts.no_data_available")});
                this.exporter.exportColumns = new ArrayList<>();
                this.exporter.exportColumns.add(new ExportColumn("", "", 0));
                this.exporter.markEmpty();
            }
            // Flushes the last partial batch, or the placeholder row, before the prints are
            // merged.
            constructJasperForCurrentBatch();
            String password = this.exporter.password;
            // The result file is switched from the batch name prefix to the final .pdf path.
            resultfile = new File(this.exporter.storagePath + File.separator + this.exporter.fileName + ".pdf");
            JRExporter exporter = new JRPdfExporter();
            // The exporter writes the saved prints in list order into a single PDF.
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jrExportList);
            output = new FileOutputStream(resultfile);
            exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
            // A non-empty password is set as both owner and user password and turns on encryption.
            if (password.length() > 0) {
                exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
                exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
                exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
            }
            exporter.exportReport();
        } finally {
            if (output != null) {
                output.close();
            }
            // Intermediate print files and the chart file are removed even when the export throws.
            jrExportList.deleteJRFiles();
            if(chartFile != null){
                FileUtils.deleteQuietly(new File(chartFile));
            }
        }
    }

    @Override
    public void onException(Exception e) {
        super.onException(e);
        // Removes the batch print files written before the failure.
        jrExportList.deleteJRFiles();
    }

    private void setTitle(JasperDesign jasperDesign, JRDesignBand titleBand, int pageWidth, String titleText, Properties properties, LinkedHashMap<String, String> extraProperties, boolean excludeLogo, JRDesignReportFont fontDetails) throws Exception {
        // Running vertical offset in the title band; it grows by each placed element and ends as
        // the band height.
        int height = 60;
        JRDesignTextField title = (JRDesignTextField) titleBand.getElementByKey("title");
        JRDesignStaticText breadCrumb = JRDesignUtil.getJRDesignStaticText(10, height, pageWidth, 30, null, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
        // Without the logo the title sits higher; with it the title moves to 50 and the content
        // below moves down 30.
        if (excludeLogo) {
            title.setY(20);
        } else {
            title.setY(50);
            height += 30;
        }
        int fontSize = title.getFontSize();
        // This PDF font forces the title, and the property labels and values below, to size 9.
        if (fontDetails.getPdfFontName().equalsIgnoreCase("KozMinPro-Regular")) {
            fontSize = 9;
            title.setFontSize(fontSize);
        }
        title.setWidth(pageWidth - 60);
        title.setTextAlignment(HorizontalAlignEnum.CENTER.getValue());
        title.setPdfFontName(fontDetails.getPdfFontName());
        title.setPdfEncoding(fontDetails.getPdfEncoding());

        if (!extraProperties.isEmpty()) {
            // Label column width comes from the longest key, clamped to 100..400, and also gives
            // the x position of the values.
            int maxLength = JRDesignUtil.getWidthForLength(normalize(extraProperties), fontSize);
            maxLength = maxLength < 100 ? 100 : (maxLength > 400 ? 400 : maxLength);
            for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
                String key = entry.getKey();
                // Line breaks in values become spaces so the line count from splitStrings matches
                // what prints.
                String value = entry.getValue().replace("\r\n", " ");
                JRDesignStaticText property = JRDesignUtil.getJRDesignStaticText(10, height, pageWidth, 30, null, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
                property.setText(key + ":");
                property.setFontSize(fontSize);
                property.setPdfFontName(fontDetails.getPdfFontName());
                property.setPdfEncoding(fontDetails.getPdfEncoding());
                titleBand.addElement(property);
                // Value width is what remains after the label column and a 30 margin, e.g. 540 -
                // 150 - 30 = 360; with three lines at that width the value is 90 high.
                int allowedsize = (pageWidth - maxLength - 30);
                int valueHeight = 30 * JRDesignUtil.splitStrings(value, allowedsize, property.getFontSize()).size();
                JRDesignTextField valueTxt = JRDesignUtil.getJRDesignTextField(maxLength, height, allowedsize, valueHeight, null, null, null, (byte) 1, (byte) 2, true);
                // The value is printed through a report parameter, declared below and filled from
                // prms, not as static text.
                JRDesignUtil.setText(valueTxt, "$P{Prop-" + key + "}");
                JRDesignParameter parameter = new JRDesignParameter();
                parameter.setName("Prop-" + key);
                valueTxt.setStretchWithOverflow(false);
                valueTxt.setStretchType(StretchTypeEnum.NO_STRETCH);
                valueTxt.setForecolor(Color.BLACK);
                valueTxt.setMode(ModeEnum.OPAQUE);
                valueTxt.setVerticalAlignment(VerticalAlignEnum.TOP);
                valueTxt.setFontSize(fontSize);
                valueTxt.setFontName(fontDetails.getFontName());
                valueTxt.setPdfFontName(fontDetails.getPdfFontName());
                valueTxt.setPdfEncoding(fontDetails.getPdfEncoding());
                parameter.setValueClass(String.class);
                parameter.setForPrompting(false);
                jasperDesign.addParameter(parameter);
                titleBand.addElement(valueTxt);
                prms.put("Prop-"+key,value);
                height += valueHeight;
            }
        }
        JRDesignImage chart = (JRDesignImage) titleBand.getElementByKey("chart");
        if(chartSVG != null){
            // A chart wider than the page is narrowed to the page width minus 60; this changes the
            // width stored in the export config.
            if(this.exporter.getChartWidth() > pageWidth){
                this.exporter.setChartWidth(pageWidth-60);
            }
            // The chart is centered on the page and then moved 50 left, placed 15 below the last
            // property row.
            chart.setX((pageWidth/2) - (this.exporter.getChartWidth()/2) - 50);
            chart.setY(height+15);
            chart.setWidth(this.exporter.getChartWidth());
            chart.setHeight(this.exporter.getChartHeight());
            height += this.exporter.getChartHeight()+15;
        }else{
            // Without a chart the image element is removed from the band so it takes no space.
            chart.setHeight(0);
            titleBand.removeElement(chart);
        }
        titleBand.setHeight(height);
    }

    private void setFooter(JRDesignBand footerBand, int pageWidth, JRDesignReportFont fontDetails) {
        setFooter(footerBand, pageWidth, fontDetails, this.exporter.getResourceBundle());
    }

    private void setFooter(JRDesignBand footerBand, int pageWidth, JRDesignReportFont fontDetails, ADSResourceBundle resourceBundle) {
        JRDesignTextField pageNumber = (JRDesignTextField) footerBand.getElementByKey("pageNumber");
        pageNumber.setHeight(20);
        // Number and "Page" label sit either side of the page center, e.g. a 540-wide page puts
        // the label at x 200 and the number at x 250.
        pageNumber.setX(((pageWidth - 60) / 2) + 10);
        JRDesignStaticText pageNumberText = (JRDesignStaticText) footerBand.getElementByKey("pageNumberText");
        pageNumberText.setX(((pageWidth - 60) / 2) - 40);
        pageNumberText.setHeight(20);
        pageNumberText.setPdfFontName(fontDetails.getPdfFontName());
        pageNumberText.setPdfEncoding(fontDetails.getPdfEncoding());
        pageNumberText.setText(resourceBundle.getString("o365.common.text.page"));
        if (fontDetails.getPdfFontName().equalsIgnoreCase("KozMinPro-Regular")) {
            pageNumberText.setFontSize(fontDetails.getFontSize());

        }
        footerBand.setHeight(20);
    }

    private void setLogo(JRDesignBand pageHeader, boolean excludeLogo) {
        // With the logo excluded the header band is emptied and set to zero height.
        if (excludeLogo) {
            JRDesignImage logo = (JRDesignImage) pageHeader.getElementByKey("logo");
            logo.setHeight(0);
            pageHeader.removeElement(logo);
            pageHeader.setHeight(0);
        }
        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(Boolean.class);
        // The header is suppressed when EXS_LOGO_IN_ALL_HEADER is "TRUE" or on page 1 of the first
        // batch, where the title band is shown instead.
        jrDesignExpression.setText("new Boolean(($P{EXS_LOGO_IN_ALL_HEADER}).equals(\"TRUE\")||(($V{PAGE_NUMBER}).equals(1)&&($P{IS_FIRST_BATCH}).equals(\"TRUE\"))?Boolean.FALSE:Boolean.TRUE)");
        pageHeader.setPrintWhenExpression(jrDesignExpression);
    }

    /**
     * Each surrogate char is replaced on its own, so one supplementary character such as an emoji
     * becomes "??".
     */
    public static String replaceUnsupportedChars(String text) {
        try {
            StringBuffer uniString = new StringBuffer();
            for (char c : text.toCharArray()) {
                if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
                    uniString.append("?");
                } else {
                    uniString.append(c);
                }
            }
            return uniString.toString();
        } catch (Exception e) {
            // On any failure the input is logged and returned unchanged.
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        return text;
    }

}
