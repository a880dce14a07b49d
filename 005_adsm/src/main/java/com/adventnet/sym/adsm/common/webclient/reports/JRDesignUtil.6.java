package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

/**
 * Page and layout settings and helpers that fill report bands with column
 * headers, detail fields and sub-report frames for the HDT and general report designs.
 */
public class JRDesignUtil
{
    /**
     * These layout fields are static and shared by every caller; each fill method overwrites them
     * on entry, so values left by one report carry into the next until reset.
     */
    public static int pageWidth = 595;
    public static int pageHeight = 842;
    public static int columnWidth = 535;
    public static int columnSpacing = 0;
    public static int leftMargin = 30;
    public static int rightMargin = 30;
    public static int topMargin = 20;
    public static int bottomMargin = 20;
    public static int normalSize = 9;
    public static int groupPad = 10;

    /**
     * Builds one column-header cell and one detail cell per attribute, laid left to right, with an
     * optional serial-number column first. Any exception inside the try is printed and swallowed,
     * so the caller may get a partly filled design.
     */
    public static void fillBandForHDTReport(Hashtable columnWidths,
                                            JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand,
                                            ArrayList attributeList, String reportType, String baseTable, int newTableIndex,
                                            AdventNetResourceBundle rb, Locale locale, boolean isHDT, boolean isFullNameSelected,
                                            boolean showSerialNo,  boolean isDetailPage, boolean addLogo, Long loginId)
    {
        boolean isSplitAllowed = false;
        JRDesignUtil.pageWidth = 595;
        JRDesignUtil.columnWidth = 535;
        JRDesignUtil.pageHeight = 842;
        JRDesignUtil.columnSpacing = 3;
        JRDesignUtil.leftMargin = 30;
        JRDesignUtil.rightMargin = 30;
        JRDesignUtil.topMargin = 20;
        JRDesignUtil.bottomMargin = 20;
        final int x = 0;
        final int y = 0;
        // Default cell width is an even split of the usable width, e.g. 535 / 5 attributes = 107.
        // An empty list throws ArithmeticException here, before the try, so it reaches the caller.
        // This runs before the serial-number deduction, so that column does not narrow the even
        // split.
        int width = JRDesignUtil.columnWidth / attributeList.size();
        JRDesignUtil.normalSize = 9;
        JRDesignUtil.groupPad = 10;
        try {
            columnHeaderBand.setHeight(60);
            detailBand.setHeight(30);
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            final JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, true, false);
            final JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, false, false);
            final JRDesignReportFont pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, JRDesignUtil.normalSize + 1, true, false);

            // When the setting to drop the title band for xlsx is on, the logo is suppressed for
            // any report type containing "xlsx".
            if (reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx){
                addLogo = false;
            }
            // CSV output never gets a logo.
            if(addLogo && reportType.toLowerCase().indexOf("csv") == -1) {
                JRFieldDesignUtil.addLogo(jasperDesign, reportType);
            }
            int newX = 0;

            if(showSerialNo) {
                // Takes 50 units for the serial-number column; newX starts the attribute columns
                // after it.
                JRDesignUtil.columnWidth -= 50;
                final String displayName = rb.getString("admp.reports.common.export.Serial_no");
                JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, 0, 0, 50, 30, 60, displayName, "serialNo", rb ,1L, reportType, locale);
                newX = 50;

            }
            // Anchor expression for detail hyperlinks: the role name by default, the full name for
            // HDT reports.
            String anchorName = "$F{ADMP_ROLE_NAME}";
            if(isHDT) {
                anchorName="$F{FULL_NAME}";

            }
            for (int i = 0; i < attributeList.size(); ++i) {
                final HashMap attributeProp = (HashMap)attributeList.get(i);
                final String columnName1 = (String)attributeProp.get("COL_NAME");
                String displayName = null;

                displayName = (String)attributeProp.get("COLUMN_NAME");
                displayName = rb.getString(displayName);

                // An override from columnWidths stays in width, so a later column with no entry
                // keeps the previous column's width, not the even split.
                if (columnWidths != null && columnWidths.get(columnName1) != null) {
                    width = (int)columnWidths.get(columnName1);
                }
                Class classType =String.class;

                final JRDesignField field = new JRDesignField();
                field.setName(columnName1);
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                // The same box instance is also set on the detail field below, so header and
                // detail cells share one border style.
                final JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(newX, 0, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
                txt.setMode((byte)1);//mode
                txt.setStretchType((byte)1);//stretchtype
                txt.setPositionType((byte)2);//positiontype

                txt.setKey(columnName1);
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);

                final JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte)5);
                box.setTopBorderColor(new Color(155, 166, 109));

                box.setLeftBorder((byte)5);
                box.setLeftBorderColor(new Color(155, 166, 109));
                box.setRightBorder((byte)5);
                box.setRightBorderColor(new Color(155, 166, 109));
                box.setBottomBorder((byte)1);
                box.setBottomBorderColor(new Color(155, 166, 109));
                box.setLeftPadding(5);
                box.setTopPadding(2);

                txt.setBox(box);
                final Color titlebackgroundColor = new Color(239, 239, 231);
                txt.setBackcolor(titlebackgroundColor);
                txt.setForecolor(Color.BLACK);
                txt.setText(displayName);

                // For xlsx and csv the whole column-header band prints only on page 1, giving one
                // header row in the export. It is set on the band, not the cell, and repeated each
                // iteration.
                if(reportType.toLowerCase().indexOf("xlsx") != -1 || reportType.toLowerCase().indexOf("csv") != -1)// No I18N
                {
                JRDesignExpression express = new JRDesignExpression();
                express.setValueClass(Boolean.class);
                express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                columnHeaderBand.setPrintWhenExpression(express);
                }
                columnHeaderBand.addElement(txt);
                Color detailsFieldColor = null;
                detailsFieldColor = new Color(0, 0, 0);
                // Full-name cells, and role-name cells in non-HDT reports, get a distinct text
                // color.
                if(columnName1.equalsIgnoreCase("FULL_NAME") || (!isHDT && columnName1.equalsIgnoreCase("ADMP_ROLE_NAME"))) {

                    detailsFieldColor = new Color(54, 91, 129);
                }

                final JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(newX, 0, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte)1, (byte)1);

                txtField.setStyledText(true);
                txtField.setMarkup("html");
                txtField.setBox(box);
                detailBand.setSplitAllowed(false);
                txtField.setPrintWhenDetailOverflows(false);
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(false);
                // Hyperlinks are added only when the type is not exactly "xlsx", this is not a
                // detail page, and either the report is not HDT or the full name is selected.
                // Elsewhere the xlsx test is a substring match; this one is exact.
                if(!reportType.equalsIgnoreCase("xlsx") && !isDetailPage && (!isHDT || isFullNameSelected) ){//NO I18N
                    JRDesignExpression exp11 = new JRDesignExpression();
                    exp11.setValueClass(String.class);
                    String tmpval = anchorName;
                    exp11.setText(tmpval);
                    txtField.setHyperlinkType((byte)3);
                    txtField.setHyperlinkAnchorExpression(exp11);

                    JRDesignExpression exp33 = new JRDesignExpression();
                    exp33.setValueClass(String.class);

                    // Builds the anchor name as the field plus a suffix, e.g.
                    // $F{FULL_NAME}+"_reverse".
                    String anch = anchorName+"+"+"\"_reverse\"";//NO I18N

                    exp33.setText(anch);
                    txtField.setAnchorNameExpression(exp33);
                }
                JRFieldDesignUtil.setDesignExpression(detailBand, (String)attributeProp.get("COL_NAME"), rb, box, txtField, width, newX, reportPDFFont);

                detailBand.addElement(txtField);
                // Advances the next cell's x by this cell's width, so cells abut with no gap.
                newX += width + 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out a general report inside the detail section. The bands are added in order: a header
     * band with a dark frame, a detail band with a frame holding the values, then one band per
     * sub-report. The column-header band passed in is set to zero height. As above, an empty
     * attributeList throws before the try, and exceptions inside it are printed and swallowed.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, AdventNetResourceBundle rb, Long loginId, Locale locale, ArrayList subReportList, boolean addLogo) {
        boolean isSplitAllowed = false;
        // Width comes from the design rather than a constant, so callers must set the column width
        // on jasperDesign first.
        JRDesignUtil.columnWidth = jasperDesign.getColumnWidth();
        JRDesignUtil.columnSpacing = 0;
        JRDesignUtil.leftMargin = 30;
        JRDesignUtil.rightMargin = 30;
        JRDesignUtil.topMargin = 20;
        JRDesignUtil.bottomMargin = 20;
        int x = 0;
        final int y = 0;
        final int frmWidth = JRDesignUtil.columnWidth;
        // Same even split as the HDT layout. Skipped attributes still count in the divisor, so the
        // cells may not fill the frame.
        int width = JRDesignUtil.columnWidth / attributeList.size();
        JRDesignUtil.normalSize = 9;
        JRDesignUtil.groupPad = 10;
        try {

            final JRDesignBand headerBand = new JRDesignBand();
            final JRDesignBand detailBand1 = new JRDesignBand();
            ((JRDesignSection)jasperDesign.getDetailSection()).addBand(headerBand);
            ((JRDesignSection)jasperDesign.getDetailSection()).addBand(detailBand1);
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            headerBand.setHeight(30);
            detailBand1.setHeight(30);
            columnHeaderBand.setHeight(0);
            // A missing login falls back to the admin login for font lookup.
            if (loginId == null)
            {
                loginId = DelegationUtil.ADMIN_LOGIN_ID;
            }
            if (reportType.toLowerCase().indexOf("xlsx") != -1 && exportDisableTitleHeaderBandXlsx){
                addLogo = false;
            }
            if(reportType.toLowerCase().indexOf("csv") == -1  && addLogo)
            {
                JRFieldDesignUtil.addLogo(jasperDesign, reportType);
            }

            // This one box is set on the header frame, the detail frame and every sub-report
            // frame. The bottom border added on the last sub-report changes this same instance
            // after the others have been given it.
            final JRBaseBox frameBox = new JRBaseBox();
            frameBox.setLeftBorder((byte)5);
            frameBox.setLeftBorderColor(new Color(216, 224, 230));
            frameBox.setRightBorder((byte)5);
            frameBox.setRightBorderColor(new Color(216, 224, 230));
            final JRDesignFrame frame = new JRDesignFrame();
            frame.setX(0);
            frame.setY(0);
            frame.setWidth(frmWidth);
            frame.setHeight(30);
            frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            frame.setBackcolor(new Color(51, 51, 51));
            frame.setBox(frameBox);
            headerBand.addElement(frame);

            final JRDesignFrame frame1 = new JRDesignFrame();
            frame1.setX(0);
            frame1.setY(0);
            frame1.setWidth(frmWidth);
            frame1.setHeight(30);
            frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            frame1.setBox(frameBox);
            detailBand1.addElement(frame1);

            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, JRDesignUtil.normalSize, false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, JRDesignUtil.normalSize + 1, true, false);
            for (int i = 0; i < attributeList.size(); ++i) {

                final Properties attributeProp = (Properties)attributeList.get(i);
                final Integer columnName1 = (Integer)attributeProp.get("ATTRIB_ID");
                // Attribute 11150 is never output as a column.
                if(columnName1.equals(new Integer(11150))){
                    continue;
                }
                String displayName = null;
                // Exact "csvde" output uses LDAP attribute names as headers, not resource-bundle
                // labels. The attributes listed below are dropped from it.
                if (reportType.toLowerCase().equals("csvde")) {
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                }
                else {
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                final String tableName = attributeProp.getProperty("TABLE_NAME");
                final String attributeColumn = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                if ((displayName.equals("lockoutTime") || displayName.equals("memberOf") || displayName.equals("lastLogon") || displayName.equals("badPasswordTime") || displayName.equals("badPwdCount") || displayName.equals("lastLogoff") || displayName.equals("pwdLastSet")) && reportType.toLowerCase().equals("csvde")) {
                    continue;
                }
                if (columnWidths != null && columnWidths.get(columnName1) != null) {
                    width = (int)columnWidths.get(columnName1);
                }
                final JRDesignField field = new JRDesignField();
                // The field name is the attribute id as text, matching the $F{id} expression built
                // below.
                field.setName(columnName1.toString());
                field.setValueClass(String.class);
                jasperDesign.addField(field);
                final JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
                txt.setMode((byte)1);//mode
                txt.setStretchType((byte)1);//stretchtype
                txt.setPositionType((byte)2);//positiontype

                txt.setKey(columnName1.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);

                final JRBaseBox box = new JRBaseBox();
                box.setTopBorder((byte)5);
                box.setTopBorderColor(new Color(216, 224, 230));
                box.setBottomBorder((byte)5);
                box.setBottomBorderColor(new Color(216, 224, 230));
                box.setLeftPadding(8);

                txt.setBox(box);
                final Color titlebackgroundColor = new Color(107, 119, 126);
                txt.setBackcolor(titlebackgroundColor);
                txt.setForecolor(Color.WHITE);

                txt.setText(displayName);
                // "xls" also matches "xlsx", so this covers both spreadsheet formats plus csv.
                if( reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){//NO I18N
                    JRDesignExpression express = new JRDesignExpression();
                    express.setValueClass(Boolean.class);
                    express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No I18N
                    columnHeaderBand.setPrintWhenExpression(express);
                }
                frame.addElement(txt);
                final JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
                txtField.setBox(box);
                detailBand1.setSplitAllowed(true);

                // Spreadsheet cells cap overflow text at 30000 characters and do not reprint on
                // overflow. Other formats reprint the value when the detail overflows.
                if(reportType.toLowerCase().indexOf("xls") != -1){
                    txtField.setMaxCharsForOverflow(30000L);
                    txtField.setPrintWhenDetailOverflows(false);
                }else{
                    txtField.setPrintWhenDetailOverflows(true);

                }
                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);

                // attribute 1037 is rendered as HTML
                if(columnName1.equals(new Integer(1037))){
                    txtField.setStyledText(true);
                    txtField.setMarkup("html");//NO I18N

                }

                final JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$F{" + columnName1 + "}");
                txtField.setExpression(exp);
                frame1.addElement(txtField);
                x += width + 0;
            }

            for(int i=0; i<subReportList.size(); i++){

                final Properties subReportProp = (Properties)subReportList.get(i);

                // The data-source field takes the sub-report's NAME, so the report data must
                // supply a JRDataSource under that name.
                String name = (String)subReportProp.get("NAME");
                final JRDesignField field = new JRDesignField();
                field.setName(name);

                field.setValueClass(JRDataSource.class);
                jasperDesign.addField(field);

                JasperDesign subJasperDesign = (JasperDesign)subReportProp.get("SUBREPORT_DESIGN");
                final JRDesignSubreport jasperReport = new JRDesignSubreport(subJasperDesign);

                // The compiled sub-report is expected at
                // <server.home>/webapps/adsm/jasperreports/jasper/<NAME>.jasper.
                String jasperDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
                String des = jasperDir + File.separator + name + ".jasper";

                final JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(JRDataSource.class);
                exp.setText("$F{" + name + "}");

                final JRDesignExpression exp1 = new JRDesignExpression();
                exp1.setValueClass(String.class);

                // Doubles backslashes so the path survives as a Java string literal in the
                // expression, e.g. C:\a becomes "C:\\a".
                des = des.replace("\\", "\\\\");
                exp1.setText("\"" + des + "\"");
                jasperReport.setDataSourceExpression(exp);
                jasperReport.setExpression(exp1);
                final JRDesignFrame subFrame = new JRDesignFrame();
                subFrame.setX(0);
                subFrame.setY(0);
                subFrame.setWidth(frmWidth);
                subFrame.setHeight(60);
                subFrame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // Only the last sub-report frame gets a bottom border, closing the outline under
                // the final block.
                if(i == subReportList.size()-1){
                    frameBox.setBottomBorder((byte)5);
                    frameBox.setBottomBorderColor(new Color(216, 224, 230));

                }
                subFrame.setBox(frameBox);
                final JRDesignBand subReportBand = new JRDesignBand();
                subReportBand.setHeight(60);
                subReportBand.addElement(subFrame);

                subFrame.addElement(jasperReport);
                ((JRDesignSection)jasperDesign.getDetailSection()).addBand(subReportBand);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
