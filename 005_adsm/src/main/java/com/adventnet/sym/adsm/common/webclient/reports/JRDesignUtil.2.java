package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

public class JRDesignUtil {

    public static int pageWidth = 595; // Width of the page in dots
    public static int pageHeight = 842; // Height of the page in dots

    public static int columnWidth = 535; // columnWidth in dots
    public static int columnSpacing = 0; // Space between two columns.. Should be 0 by default
    public static int leftMargin = 30; // Left margin in dots
    public static int rightMargin = 30; // Right margin in dots
    public static int topMargin = 20; // Top margin in dots
    public static int bottomMargin = 20; // Bottom margin in dots

    public static int normalSize = 9; // Normal font size

    public static int groupPad = 10; // Space between the groups

    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,
                                JRDesignBand detailBand, ArrayList attributeList, String reportType, String baseTable,
                                int index, AdventNetResourceBundle rb, Long loginId, boolean showSerialNo,
                                boolean isWorkflow, Locale locale, boolean newLook, boolean addLogo) {
        boolean isSplitAllowed = false;
        int x = 0, y = 0;
        // The statics are reset on every call because the serial-number path below lowers
        // columnWidth to 485; without the reset that value would carry into the next report. All
        // threads share these fields.
        pageWidth = 595;
        pageHeight = 842;
        columnWidth = 535;
        columnSpacing = 0;
        leftMargin = 30;
        rightMargin = 30;
        topMargin = 20;
        bottomMargin = 20;
        // Integer division of the base column width; with 535 and 4 attributes each column gets
        // 133 dots and 3 dots stay unused. An empty attributeList throws ArithmeticException here,
        // before the try block, so it reaches the caller instead of being printed.
        int width = columnWidth / attributeList.size();
        int height = 30;
        normalSize = 9;
        groupPad = 10;
        try {
            columnHeaderBand.setHeight(30 + 30);
            if (loginId == null) {
                loginId = DelegationUtil.ADMIN_LOGIN_ID;
            }
            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont,
                                                                     normalSize + 1, true, false);
            
            boolean enableDescription  = JRFieldDesignUtil.getEnableDescription();
            
            // Property to leave out the title header band (logo) for xlsx export.
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            // The xlsx check runs before the logo step below, so a true property suppresses the
            // logo even when the caller passed addLogo as true.
            if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {
				addLogo = false;
            }

            // The detail row grows to 63 dots when any column is a photo column, so images fit;
            // otherwise it stays at 30. This happens only when description is enabled and the type
            // is not csv.
            if (reportType.toLowerCase().indexOf("csv") == -1 && enableDescription) {
                if (addLogo) {
                    JRFieldDesignUtil.addLogo(jasperDesign, reportType); //Add logo for properties file setting
                }
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProp = (Properties)attributeList.get(i);
                    String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                    if (columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO")
                            || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR")) {
                        height = 63;
                        break;
                    }
                }
            }

            // The band height must be set before any element is placed, because the serial-number
            // field and every text field take their height from the same value.
            detailBand.setHeight(height);
            // The serial column takes the first 50 dots, so all later columns start at x = 50.
            if (showSerialNo && !newLook) { // for adding serialno field as the first column
                /** TO DO: Need to change the column width for the serial number and for other fields */
                columnWidth = 485;
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
                                                   x, y, 50, height, 60, displayName, "serialNo", rb, loginId,
                                                   reportType, locale);
                x = 50;
            }
            Boolean allowImages = true;
            if (reportType.toLowerCase().indexOf("csv") != -1) {
                allowImages = false;
            }
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties)attributeList.get(i);
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                // This check comes before any field or header is created, so attribute 11150 adds
                // nothing to the design and does not advance x.
                if(columnName.equals(new Integer(11150))){ // Attribute 11150 gets no column
                    continue;
                }
                String displayName = null;
                if (reportType.toLowerCase().equals("csvde")) {
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                } else {
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                String tableName = attributeProp.getProperty("TABLE_NAME");
                String columnName1 = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                boolean isPhotoAttribute = columnName1.equals("PHOTO_FILE")
                        || columnName1.equals("THUMBNAIL_LOGO")
                        || columnName1.equals("JPEG_PHOTO")
                        || columnName1.equals("PHOTO_ATTR");

                // Photo attributes are skipped only for csvde. Any other csv type still gets a
                // field and a header, then falls through to the text-field branch.
                if (!isPhotoAttribute || reportType.toLowerCase().indexOf("csvde")
                    == -1) // No support for Photos in CSVDE currently
                {
                    // A width from columnWidths replaces width and stays in force for every later
                    // column that has no entry of its own, so one wide column can widen those
                    // after it.
                    if ((columnWidths != null) && (columnWidths.get(columnName) != null)) {
                        width = ((Integer)columnWidths.get(columnName)).intValue();
                    }
                    Class classType = String.class;
                    JRDesignField field = new JRDesignField();
                    // The field is named by the numeric ATTRIB_ID, and the expressions below refer
                    // to it as $F{<id>}. The data source must supply values under those names.
                    field.setName(columnName.toString());
                    field.setValueClass(String.class);
                    jasperDesign.addField(field);
                    JRDesignStaticText txt =
                        JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 30 + 30, columnFont,
                                                                new Color(255, 255, 255), new Color(0, 0, 0),
                                                                (byte) 1, (byte) 2);
                    txt.setMode((byte) 1);
                    txt.setStretchType((byte) 1);
                    txt.setPositionType((byte) 2);
                    /* For Table Header  */
                    txt.setKey(columnName.toString());
                    txt.setPrintRepeatedValues(true);
                    txt.setRemoveLineWhenBlank(false);
                    txt.setPrintInFirstWholeBand(false);
                    txt.setPrintWhenDetailOverflows(false);
                    JRBaseBox box = new JRBaseBox();

                    // For PDF bars
                    final byte borderSize = 5;
                    box.setLeftPadding(1);
                    if (newLook) {
                        box.setTopBorder(borderSize);
                        box.setTopBorderColor(new Color(216, 224, 230));
                        box.setBottomBorder(borderSize);
                        box.setBottomBorderColor(new Color(216, 224, 230));
                        
                        JRBaseBox box1 = new JRBaseBox();

                        // For PDF bars
                        box1.setLeftBorder(borderSize);
                        box1.setLeftBorderColor(new Color(216, 224, 230));
                        box1.setRightBorder(borderSize);
                        box1.setRightBorderColor(new Color(216, 224, 230));
                        
                        JRDesignFrame frame1 = new JRDesignFrame();
                        frame1.setX(0);
                        frame1.setY(0);
                        // The frame width comes from the design's own column width, less 60. It
                        // does not use this class's columnWidth static.
                        frame1.setWidth(jasperDesign.getColumnWidth()-60);
                        frame1.setHeight(30);
                        frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                        frame1.setBox(box1);
                        detailBand.addElement(frame1);
                    } else {
                        box.setTopBorder(borderSize);
                        box.setTopBorderColor(new Color(155, 166, 109));
                        box.setLeftBorder(borderSize);
                        box.setLeftBorderColor(new Color(155, 166, 109));
                        box.setRightBorder(borderSize);
                        box.setRightBorderColor(new Color(155, 166, 109));
                        box.setBottomBorder((byte) 1);
                        box.setBottomBorderColor(new Color(155, 166, 109));
                    }
                    txt.setBox(box);
                    txt.setBackcolor(new Color(239, 239, 231));

                    txt.setForecolor(Color.BLACK);
                    if (newLook) {
                        txt.setBackcolor(new Color(107, 119, 126));
                        txt.setForecolor(Color.WHITE);
                    }

                    txt.setText(displayName);
                    // For xls and csv the header band prints only on page 1, so paged output does
                    // not repeat the header row. The same expression is set again for each column,
                    // and the last one set wins.
                    if ((reportType.toLowerCase().indexOf("xls") != -1)
                        || (reportType.toLowerCase().indexOf("csv") != -1)) {
                        JRDesignExpression express = new JRDesignExpression();
                        express.setValueClass(Boolean.class);
                        express.setText(
                                "$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                        columnHeaderBand.setPrintWhenExpression(express);
                    }
                    // For csv, index above zero means this call fills a continuation row, so the
                    // header cells are left out and only the first call prints them.
                    if (reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) { // Add column header as separate
                        // row for csv report when data is
                        // spread across multiple row.
                        columnHeaderBand.addElement(txt);
                    }
                    // This branch is tested before the photo branch, so an accessMask_ attribute
                    // is drawn as an icon even if its column name is also a photo column.
                    if (((ldapName != null) && ldapName.startsWith("accessMask_")) && allowImages) {
                        String allowLogo = "images/Allow1.png";
                        String denyLogo = "images/Deny.png";
                        String emptyLogo = "images/Dash.png"; //No I18N

                        String allowLogoPath =
                            JRFieldDesignUtil.getLogoPath(allowLogo, (reportType.equalsIgnoreCase("html")));
                        String denyLogoPath = JRFieldDesignUtil.getLogoPath(denyLogo, (reportType.equalsIgnoreCase("html")));
                        String emptyLogoPath = JRFieldDesignUtil.getLogoPath(emptyLogo, (reportType.equalsIgnoreCase("html")));
                        JRDesignImage image;
                        int iconheight = 30;
                        int top = 0;
                        JRDesignExpression imgexpression = new JRDesignExpression();
                        imgexpression.setValueClass(String.class);

                        // Field value "1" gives the allow icon, "0" the deny icon, and anything
                        // else the dash icon. The non-html, non-xls path below shows an empty
                        // string instead of the dash.
                        if (reportType.toLowerCase().indexOf("html") != -1) {
                            // This changes the shared height for every later column and for the
                            // photo and text branches, but not the detail band height, which was
                            // already set above.
                            height = 9;
                            top = 10;
                            imgexpression.setText("($F{" + columnName
                                                  + "}.trim().equals(\"1\"))?" + allowLogoPath
                                                  + " : ($F{"
                                                  + columnName
                                                  + "}.trim().equals(\"0\"))?" + denyLogoPath
                                                  + ":"
                                                  + emptyLogoPath);

                            image =
                                    JRFieldDesignUtil.getJRDesignImage(x, top, width, iconheight, null, null, (byte) 2, (byte) 2);

                            image.setScaleImage((byte) 5);
                            image.setStretchType(StretchTypeEnum.NO_STRETCH);
                            image.setLazy(true);
                        } else {
                            image =
                                    JRFieldDesignUtil.getJRDesignImage(x, top, width, iconheight, null, null, (byte) 2,
                                                                       (byte) 2, true);
                            image.setBox(box);
                            image.setScaleImage((byte) 1);
                            if (reportType.toLowerCase().indexOf("xls") != -1) {
                                imgexpression.setText("($F{" + columnName
                                                      + "}.trim().equals(\"1\"))?" + allowLogoPath
                                                      + " : ($F{"
                                                      + columnName
                                                      + "}.trim().equals(\"0\"))?" + denyLogoPath
                                                      + ":" + emptyLogoPath);
                            } else {
                                imgexpression.setText("($F{" + columnName
                                                      + "}.trim().equals(\"1\"))?" + allowLogoPath
                                                      + " : ($F{" + columnName + "}.trim().equals(\"0\"))?" + denyLogoPath
                                                      + ":\"\"");
                            }
                        }
                        image.setExpression(imgexpression);
                        image.setOnErrorType((byte) 2);
                        detailBand.addElement(image);
                        x = x + width;
                    } else if (isPhotoAttribute && reportType.toLowerCase().indexOf("csv") == -1) {
                        JRDesignImage image = new JRDesignImage(null);
                        image.setX(x);
                        image.setY(y);
                        image.setWidth(width);
                        image.setHeight(height);
                        image.setBox(box);
                        
                        JRDesignExpression imgexpression = new JRDesignExpression();
                        imgexpression.setValueClass(String.class);
                        if (reportType.equalsIgnoreCase("html")) {
                            image.setLazy(true);
                        }
                        imgexpression.setText("$F{"+columnName+"}");
                        image.setExpression(imgexpression);
                        detailBand.addElement(image);
                        x = x + width;
                    } else {
                        JRDesignTextField txtField =
                            JRFieldDesignUtil.getJRDesignTextField(x, y, width, height, normalFont,
                                                                   new Color(255, 255, 255),
                                                                   new Color(0, 0, 0),
                                                                   (byte) 1,
                                                                   (byte) 2);
                        txtField.setBox(box);
                        
                        detailBand.setSplitAllowed(true);
                        if (reportType.toLowerCase().indexOf("xls") != -1) {
                            // xls output keeps up to 30000 characters in one cell and never
                            // repeats an overflowing value on the next band.
                            txtField.setMaxCharsForOverflow(30000);
                            txtField.setPrintWhenDetailOverflows(false);
                        } else {
                            txtField.setPrintWhenDetailOverflows(true);
                        }

                        // Attribute 1037 is rendered as styled HTML text
                        if ( columnName.equals(new Integer(1037)) ) {
                            txtField.setStyledText(true);
                            txtField.setMarkup("html");
                        }
                        txtField.setPrintRepeatedValues(true);

                        txtField.setPrintInFirstWholeBand(true);
                        // The detail expression for this text field comes from the helper using
                        // ATTRIB_ID, so the field's value class and content rules live there.
                        JRFieldDesignUtil.setDesignExpression(detailBand,
                                                              (Integer)attributeProp.get("ATTRIB_ID"),
                                                              rb, box, txtField, width, x, loginId,
                                                              reportPDFFont, isWorkflow);

                        detailBand.addElement(txtField);
                        x = x + width;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload that leaves out the serial-number column.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,
                                JRDesignBand detailBand, ArrayList attributeList, String reportType,
                                AdventNetResourceBundle rb, Long loginId, Locale locale) {
        fillBand(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, rb, loginId,
                 false, locale);
    }

    /**
     * Older layout. Fields are named by ATTRIB_COLUMN_NAME, not ATTRIB_ID. The logo does not
     * depend on the description setting, and accessMask_ attributes are not drawn as icons.
     */
    public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,
                                JRDesignBand detailBand, ArrayList attributeList, String reportType,
                                AdventNetResourceBundle rb, Long loginId, boolean showSerialNo, Locale locale) {
        boolean isSplitAllowed = false;
        int x = 0, y = 0;
        pageWidth = 595;
        pageHeight = 842;
        columnWidth = 535;
        columnSpacing = 0;
        leftMargin = 30;
        rightMargin = 30;
        topMargin = 20;
        bottomMargin = 20;
        // Same integer division as the main overload. An empty list throws before the try block.
        int width = columnWidth / attributeList.size();
        int height = 30;
        normalSize = 9;
        groupPad = 10;
        try {
            columnHeaderBand.setHeight(30 + 30);
            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            
			// Property to leave out the title header band (logo) for xlsx export.
            boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
            
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize,
                                                                 false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont,
                                                                     normalSize + 1, true, false);
            
            boolean addLogo = true;
			if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {
				addLogo = false;
			}

            if (reportType.toLowerCase().indexOf("csv") == -1) {
                if (addLogo) {
                    JRFieldDesignUtil.addLogo(jasperDesign, reportType); //Add logo for properties file setting
                }
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProp = (Properties)attributeList.get(i);
                    String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                    if (columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO")
                            || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR")) {
                        height = 63;
                        break;
                    }
                }
            }

            detailBand.setHeight(height);
            if (showSerialNo) { // for adding serialno field as the first column
                /** TO DO: Need to change the column width for the serial number and for other fields */
                columnWidth = 485;
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
                                                   x, y, 50, height, 60, displayName, "serialNo", rb, loginId,
                                                   reportType, locale);
                x = 50;
            }
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties)attributeList.get(i);
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                String displayName = null;
                if (reportType.toLowerCase().equals("csvde")) {
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                } else {
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                String tableName = attributeProp.getProperty("TABLE_NAME");
                String columnName1 = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                boolean isPhotoAttribute = columnName1.equals("PHOTO_FILE")
                        || columnName1.equals("THUMBNAIL_LOGO")
                        || columnName1.equals("JPEG_PHOTO")
                        || columnName1.equals("PHOTO_ATTR");

                if (!isPhotoAttribute || reportType.toLowerCase().indexOf("csvde")
                    == -1) // No support for Photos in CSVDE currently
                {
                    if ((columnWidths != null) && (columnWidths.get(columnName) != null)) {
                        width = ((Integer)columnWidths.get(columnName)).intValue();
                    }
                    Class classType = String.class;
                    JRDesignField field = new JRDesignField();
                    // Here the field name and the header key use the column name, while the photo
                    // image expression below still uses the ATTRIB_ID. A photo column therefore
                    // refers to a field this method never declares.
                    field.setName(columnName1.toString());
                    field.setValueClass(String.class);
                    jasperDesign.addField(field);
                    JRDesignStaticText txt =
                        JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 30 + 30, columnFont,
                                                                new Color(255, 255, 255), new Color(0, 0, 0),
                                                                (byte) 1, (byte) 2);
                    txt.setMode((byte) 1);
                    txt.setStretchType((byte) 1);
                    txt.setPositionType((byte) 2);
                    /* For Table Header  */
                    txt.setKey(columnName1.toString());
                    txt.setPrintRepeatedValues(true);
                    txt.setRemoveLineWhenBlank(false);
                    txt.setPrintInFirstWholeBand(false);
                    txt.setPrintWhenDetailOverflows(false);
                    JRBaseBox box = new JRBaseBox();

                    // For PDF bars
                    final byte borderSize = 5;
                    box.setTopBorder(borderSize);
                    box.setTopBorderColor(new Color(155, 166, 109));
                    box.setLeftBorder(borderSize);
                    box.setLeftBorderColor(new Color(155, 166, 109));
                    box.setRightBorder(borderSize);
                    box.setRightBorderColor(new Color(155, 166, 109));
                    box.setBottomBorder((byte) 1);
                    box.setBottomBorderColor(new Color(155, 166, 109));
                    box.setLeftPadding(1);

                    txt.setBox(box);
                    txt.setBackcolor(new Color(239, 239, 231));

                    txt.setForecolor(Color.BLACK);
                    txt.setText(displayName);
                    if ((reportType.toLowerCase().indexOf("xls") != -1)
                        || reportType.toLowerCase().indexOf("csv") != -1) {
                        JRDesignExpression express = new JRDesignExpression();
                        express.setValueClass(Boolean.class);
                        express.setText(
                                "$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                        columnHeaderBand.setPrintWhenExpression(express);
                    }
                    // Unlike the main overload, every column header is added with no csv
                    // continuation check.
                    columnHeaderBand.addElement(txt);
                    if (isPhotoAttribute && reportType.toLowerCase().indexOf("csv") == -1) {
                        JRDesignImage image = new JRDesignImage(null);
                        image.setX(x);
                        image.setY(y);
                        image.setWidth(width);
                        image.setHeight(height);
                        image.setBox(box);

                        JRDesignExpression imgexpression = new JRDesignExpression();
                        imgexpression.setValueClass(String.class);
                        if (reportType.equalsIgnoreCase("html")) {
                            image.setLazy(true);
                        }
                        imgexpression.setText("$F{"+columnName+"}");
                        image.setExpression(imgexpression);
                        detailBand.addElement(image);
                        x = x + width;
                    } else {
                        JRDesignTextField txtField =
                            JRFieldDesignUtil.getJRDesignTextField(x, y, width, height, normalFont,
                                                                   new Color(255, 255, 255),
                                                                   new Color(0, 0, 0),
                                                                   (byte) 1,
                                                                   (byte) 2);
                        JRDesignExpression exp = new JRDesignExpression();
                        exp.setValueClass(String.class);
                        // Each text field reads its own column-named field, which matches the
                        // field declared above.
                        exp.setText("$F{"+columnName1+"}");
                        txtField.setBox(box);
                        txtField.setExpression(exp);
                        detailBand.setSplitAllowed(true);
                        txtField.setPrintWhenDetailOverflows(true);
                        txtField.setPrintRepeatedValues(true);

                        txtField.setPrintInFirstWholeBand(true);

                        // Attribute 1037 is rendered as styled HTML text
                        if (columnName.equals(new Integer(1037))) {
                            txtField.setStyledText(true);
                            txtField.setMarkup("html");
                        }

                        detailBand.addElement(txtField);
                        x = x + width;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with no extra argument and an empty Hashtable for the remaining arguments.
     */
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,
    																	 String reportType, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, null, new Hashtable(), rb);
    }

}
