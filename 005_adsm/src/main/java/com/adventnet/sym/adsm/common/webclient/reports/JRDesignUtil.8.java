package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAConstants;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

/**
 * Static layout helpers that size report columns and build band elements.
 */
public class JRDesignUtil {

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
     * Lays out a sub-report: heading in the title band, one header label per attribute in the
     * column header band, and one value cell per attribute inside a single bordered frame in the
     * detail band. Resets the shared static layout fields on every call, so calls on different
     * threads see each other's values.
     */
    public static void fillBandGroupViewSubReport(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand,JRDesignBand detailBand, ArrayList attributeList, String reportType, AdventNetResourceBundle rb, Long loginId, Locale locale, String subReportFile, String heading, boolean flexWidth, boolean isInline , boolean showSerialNo) {
        boolean isSplitAllowed = false;
        pageWidth = 595;
        pageHeight = 842;
        columnWidth = jasperDesign.getColumnWidth();
        columnSpacing = 0;
        leftMargin = 30;
        rightMargin = 30;
        topMargin = 20;
        bottomMargin = 20;
        int x = 0;
        int y = 0;
        // Default column width when columnWidths has no entry; an empty attributeList divides by
        // zero here, before the try, so the exception reaches the caller. Example: 535 / 5
        // attributes = 107.
        int width = columnWidth / attributeList.size();
        normalSize = 9;
        groupPad = 10;
        try{
            JRDesignTextField txtField = null;
            JRDesignStaticText txt = null;
            columnHeaderBand.setHeight(30);
            detailBand.setHeight(30);
            detailBand.setSplitType(SplitTypeEnum.PREVENT);
            JRStyle[] styles = jasperDesign.getStyles();
            JRDesignReportFont columnFont = null;
            JRDesignReportFont normalFont = null;
            JRDesignReportFont pageFooterFont = null;
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
            columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
            normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
            pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true, false);
           //create the title band
            JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
            titleBand.setHeight(30);
            JRDesignStaticText headTxt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
            headTxt.setMode((byte)1);
            headTxt.setStretchType((byte)1);
            headTxt.setPositionType((byte)2);
            headTxt.setForecolor(Color.BLACK);
            headTxt.setText(heading);
            titleBand.addElement(headTxt);
            if(loginId == null){
                loginId = DelegationUtil.ADMIN_LOGIN_ID;
            }
            JRBaseBox box = new JRBaseBox();
            box.setTopBorder((byte)5);
            box.setTopBorderColor(new Color(216,224,230));
            box.setLeftBorder((byte)5);
            box.setLeftBorderColor(new Color(216,224,230));
            box.setBottomBorder((byte)5);
            box.setBottomBorderColor(new Color(216,224,230));
           //create the frame for columns
            JRDesignFrame frame = new JRDesignFrame();
            frame.setX(0);
            frame.setY(0);
            frame.setWidth(columnWidth);
            frame.setHeight(30);
            frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            frame.setBox(box);
            // Takes the first style of the design; a design with no styles throws here and the
            // catch below stops the whole layout.
            frame.setStyle(styles[0]);
            detailBand.addElement(frame);
            // A fresh box for the cells, so the frame keeps its own border set without a right
            // border and without padding.
            box = new JRBaseBox();
            box.setTopBorder((byte)5);
            box.setTopBorderColor(new Color(216,224,230));
            box.setLeftBorder((byte)5);
            box.setLeftBorderColor(new Color(216,224,230));
            box.setRightBorder((byte)5);
            box.setRightBorderColor(new Color(216,224,230));
            box.setBottomBorder((byte)5);
            box.setBottomBorderColor(new Color(216,224,230));
            box.setLeftPadding(5);
            box.setTopPadding(5);
            box.setBottomPadding(5);
            //create the serial number column if it is enabled
            if (showSerialNo) {
                String fieldName = "serialNo";
                String displayName = rb.getString("admp.reports.common.export.Serial_no");
                JRFieldDesignUtil.addFieldToSubJasper(jasperDesign, columnHeaderBand, columnFont, normalFont, box, frame, x, y, 50, 30, displayName, fieldName);
                // Attribute columns start after the fixed 50-wide serial number column.
                x = 50;
            }
            //create the columns for all the attributes
            for(int i=0;i<attributeList.size();i++){
                Properties attributeProp = (Properties)attributeList.get(i);
                Integer columnName1 = (Integer)attributeProp.get("ATTRIB_ID");
                // Attribute 11150 never gets a header, field or cell, and x does not advance for
                // it.
                if (columnName1.equals(new Integer(11150)) ) {
                    continue;
                }
                String displayName =null;
                String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                if(reportType.toLowerCase().equals("csvde")){
                    displayName = ldapName;
                }else{
                    displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
                    displayName = rb.getString(displayName);
                }
                String tableName = attributeProp.getProperty("TABLE_NAME");
                String attribColumnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                // In csvde output these attributes are dropped; the check runs after displayName
                // was set to the LDAP name.
                if(displayName.equals("lockoutTime") || displayName.equals("memberOf") || displayName.equals("lastLogon") || displayName.equals("badPasswordTime") || displayName.equals("badPwdCount") || displayName.equals("lastLogoff") || displayName.equals("pwdLastSet")) {
                   if(reportType.toLowerCase().equals("csvde")) {
                       continue;
                   }
                }
                // A missing entry keeps whatever width the previous column used, not the default
                // for the first column.
                if(columnWidths != null && columnWidths.get(columnName1) != null) {
                    width = ((Integer)columnWidths.get(columnName1)).intValue();
                }
                JRDesignField field = new JRDesignField();
                field.setName(columnName1.toString());
                field.setValueClass(String.class);
                // Field names are the attribute ids; a repeated id makes addField throw, and the
                // catch stops all later columns.
                jasperDesign.addField(field);
                txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte)1,(byte)2);
                txt.setMode((byte)1);
                txt.setStretchType((byte)1);
                txt.setPositionType((byte)2);
                txt.setKey(columnName1.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);
                txt.setBox(box);
                txt.setBackcolor(new Color(218,225,231));
                txt.setForecolor(Color.BLACK);
                txt.setText(displayName);
                // For xls and csv the whole header band prints only on page 1, so the exported
                // sheet has a single header row. The expression is set once per attribute, but it
                // is the same each time.
                if(reportType.toLowerCase().indexOf("xls") != -1 || (reportType.toLowerCase().indexOf("csv") != -1)){
                    JRDesignExpression express = new JRDesignExpression();
                    express.setValueClass(Boolean.class);
                    express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
                    columnHeaderBand.setPrintWhenExpression(express);
                }
                columnHeaderBand.addElement(txt);
                Boolean allowImages = true;
                if ((reportType.toLowerCase().indexOf("csv") != -1) || (reportType.toLowerCase().indexOf("html") != -1 && isInline)) {
                    allowImages = false; //no images for CSV or inline HTML
                }
                // accessMask_ columns show an allow, deny or empty image chosen from the cell
                // value: "1" allows, "0" denies, anything else is empty. For formats other than
                // html and xls, the empty case gives an empty string instead of the dash image.
                if (ldapName.startsWith("accessMask_") && allowImages) {
                    int height = 30;
                    int top = 0;
                    String allowLogo = "images/Allow1.png";
                    String denyLogo = "images/Deny.png";
                    String emptyLogo = "images/Dash.png";
                    String allowLogoPath = JRFieldDesignUtil.getLogoPath(allowLogo, reportType.equalsIgnoreCase("html") ? true : false);
                    String denyLogoPath = JRFieldDesignUtil.getLogoPath(denyLogo, reportType.equalsIgnoreCase("html") ? true : false);
                    String emptyLogoPath = JRFieldDesignUtil.getLogoPath(emptyLogo, reportType.equalsIgnoreCase("html") ? true : false);
                    JRDesignExpression imgexpression = new JRDesignExpression();
                    imgexpression.setValueClass(String.class);
                    JRDesignImage image;
                    if (reportType.toLowerCase().indexOf("html") != -1) {
                        // In html the image is 9 high and placed 10 down, so it is centred in the
                        // 30-high row.
                        height = 9;
                        top = 10;
                        imgexpression.setText("($F{" + columnName1 + "}.trim().equals(\"1\"))?" + allowLogoPath + " : ($F{" + columnName1 + "}.trim().equals(\"0\"))?" + denyLogoPath + ":" + emptyLogoPath);
                        image = JRFieldDesignUtil.getJRDesignImage(x, top, width, height, null, null, (byte)2, (byte)2);
                        image.setScaleImage((byte)5);
                        image.setStretchType(StretchTypeEnum.NO_STRETCH);
                        image.setLazy(true);
                    } else {
                        image = JRFieldDesignUtil.getJRDesignImage(x, top, width, height, null, null, (byte)2, (byte)2, true);
                        image.setBox(box);
                        image.setScaleImage((byte)1);
                        if (reportType.toLowerCase().indexOf("xls") != -1) {
                            imgexpression.setText("($F{" + columnName1 + "}.trim().equals(\"1\"))?" + allowLogoPath + " : ($F{" + columnName1 + "}.trim().equals(\"0\"))?" + denyLogoPath + ":" + emptyLogoPath);
                        } else {
                            imgexpression.setText("($F{" + columnName1 + "}.trim().equals(\"1\"))?" + allowLogoPath + " : ($F{" + columnName1 + "}.trim().equals(\"0\"))?" + denyLogoPath + ":\"\"");
                        }
                    }
                    image.setExpression(imgexpression);
                    // The onError setting decides what is drawn when an image path cannot be
                    // loaded.
                    image.setOnErrorType((byte)2);
                    frame.addElement(image);
                } else {
                //create the field for the column
                    txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)1);
                    // For xls the cell keeps up to 30000 characters when its text overflows. The
                    // print-on-overflow flag set in either branch is set to true again further
                    // down, so the later call decides the result.
                    if (reportType.toLowerCase().indexOf("xls") != -1) {
                        txtField.setMaxCharsForOverflow(30000L);
                        txtField.setPrintWhenDetailOverflows(false);
                    } else {
                        txtField.setPrintWhenDetailOverflows(true);
                    }
                    // Attribute 1037 holds HTML markup and is rendered as styled text rather than
                    // shown as literal tags.
                    if (columnName1.equals(new Integer(1037))) {
                        txtField.setStyledText(true);
                        txtField.setMarkup("html");
                    }

                    txtField.setPrintInFirstWholeBand(true);
                    txtField.setMode((byte) 2);
                    txtField.setPrintRepeatedValues(true);
                    txtField.setPrintWhenDetailOverflows(true);
                    // Cells stretch to the tallest cell in the row, so the borders of one record
                    // line up.
                    txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClass(String.class);
                    exp.setText("$F{" + columnName1 + "}");
                    txtField.setExpression(exp);
                    frame.addElement(txtField);
                    txtField.setBox(box);
                }
                // Columns are placed side by side with no gap between them.
                x += width + 0;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload for callers without a custom page width.
     */
    public static Hashtable calculateWidthForAuditReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat,Integer objectId,boolean showSerialNo,boolean showDetailsColumn){
        return calculateWidthForAuditReport(attributeList, results, multipleValuesSids, reportType, reportFormat, objectId, showSerialNo, showDetailsColumn, false);
    }

    /**
     * Builds a map from attribute id to column width for audit reports. Details and status columns
     * get fixed widths, and the rest share what is left equally.
     */
    public static Hashtable calculateWidthForAuditReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat,Integer objectId,boolean showSerialNo,boolean showDetailsColumn,Boolean isCustomPageWidth) {

        Boolean isStatusPresent = false;
        Hashtable columnWidths = new Hashtable();
        int totalWidth =  isCustomPageWidth ? 800 : 535;
        int detailsWidth = 80;
        int statusWidth = 0;
        
        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            // Properties.contains checks the values, not the keys, so this is true when any
            // property holds 11149.
            if (attributeProp.contains(new Integer(11149))) {
                isStatusPresent = true;
                break;
            }
        }

        if(isStatusPresent){
            statusWidth = 90;
        }

        // The standard format uses a wide canvas, replacing the custom page width total.
        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            detailsWidth = 500;
            if(isStatusPresent){
                statusWidth = 300;
            }
        }
        int balanceWidth = totalWidth;
        if(showSerialNo){
            totalWidth = totalWidth - 50;
            balanceWidth = totalWidth;
        }
        int size = attributeList.size();
        List largeAttr = Arrays.asList(new Integer[]{ 11151 ,11147});
        // For a custom page width, two wide attributes are taken out of the shared pool at 120
        // each. Example: (800 - 240) over size - 2.
        if(isCustomPageWidth) { 
        	size = size -  largeAttr.size(); 
        	balanceWidth = balanceWidth -  (120 * largeAttr.size()); 
        }
        int averageWidth = 0;
        if(showDetailsColumn){
            if(size > 2){
                balanceWidth = balanceWidth - detailsWidth - statusWidth;
                // Divides among the remaining columns, leaving out details and, when present,
                // status. Example: 535 - 80 - 90 = 365; with 5 columns, 365 / 3 = 121. When
                // isStatusPresent and size is 2, the divisor would be zero, but that case takes
                // the else branch instead.
                averageWidth = balanceWidth / (size - (isStatusPresent ? 2 : 1));
            }
            else{
                balanceWidth = balanceWidth - detailsWidth - statusWidth;
                averageWidth = balanceWidth;
                // With two or fewer columns, the average and status widths both take the whole
                // remaining balance.
                statusWidth = balanceWidth;
            }
        }else{
            // An empty attributeList divides by zero here.
            averageWidth = balanceWidth/size;
        }
       
        
        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");            
            
            if(isCustomPageWidth && largeAttr.contains(fname)) {
            	columnWidths.put(fname, new Integer(120));
            } else {
            	columnWidths.put(fname, new Integer(averageWidth));
            }
            // Done inside the loop, so for an empty list the fixed details and status widths are
            // never set.
            if(objectId != null && objectId.equals(new Integer(11150)) ) {
                columnWidths.put(new Integer(11150), new Integer(detailsWidth));
                columnWidths.put(new Integer(11149), new Integer(statusWidth));
            } else if(objectId != null && objectId.equals(ADMPUEBAConstants.ANOMALY_ID)){
                columnWidths.put(ADMPUEBAConstants.ANOMALY_ID, new Integer(detailsWidth));
            }
        }
        return columnWidths;
    }

    /**
     * Delayed-task widths: details (11175) and status (11177) are fixed, 50 is held back for the
     * serial number, and 11178 gets 5 more than the average. Example: 535 - 80 - 90 - 50 = 315;
     * with 5 columns, 315 / 3 = 105, so 11178 gets 110.
     */
    public static Hashtable calculateWidthForDelayedTaskReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 535;
        int detailsWidth = 80;
        int statusWidth = 90;

        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            detailsWidth = 500;
            statusWidth = 300;
        }
        int balanceWidth = totalWidth;
        int averageWidth = 0;

        if(attributeList.size() > 2){
            balanceWidth = totalWidth - detailsWidth - statusWidth - 50;
            averageWidth = balanceWidth / (attributeList.size() - 2);
        }
        else{
            balanceWidth = totalWidth - detailsWidth - 50;
            averageWidth = balanceWidth;
            statusWidth = balanceWidth;
        }

        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
            columnWidths.put(fname, new Integer(averageWidth));
        }
        columnWidths.put(new Integer(11175), new Integer(detailsWidth));
        columnWidths.put(new Integer(11177), new Integer(statusWidth));
        columnWidths.put(new Integer(11178), new Integer(averageWidth + 5));
        return columnWidths;
    }

    /**
     * Splits 485, which is 535 minus the 50 serial column, evenly; keys are COL_NAME strings. An
     * empty list divides by zero.
     */
    public static Hashtable calculateWidthForHDTReport(ArrayList attributeList) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 485;
        int averageWidth = totalWidth / attributeList.size();
        for(int i=0;i<attributeList.size();i++){
            HashMap attributeProp = (HashMap)attributeList.get(i);
            String fname = (String)attributeProp.get("COL_NAME");
            columnWidths.put(fname, new Integer(averageWidth));
        }
        return columnWidths;
    }

    /**
     * Needs at least three entries: the first two get 100 and the third 335, which adds up to 535.
     */
    public static Hashtable calculateWidthForHDTDetails(ArrayList attributeList) {

        Hashtable columnWidths = new Hashtable();
        for(int i=0;i<3;i++){
            HashMap attributeProp = (HashMap)attributeList.get(i);
            String fname = (String)attributeProp.get("COL_NAME");
            if(i != 2){
                int averageWidth = 100;
                columnWidths.put(fname, averageWidth);
            }else{
                int averageWidth = 335;
                columnWidths.put(fname, averageWidth);
            }
        }
        return columnWidths;
    }

    public static Hashtable calculateWidthForImportExportReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat, Boolean showSerialNo, Boolean isPropsAvailabe) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 535;
        int noOfColumns = attributeList.size();
        if(showSerialNo){
            totalWidth = 485;
        }
        // Reserves one more equal share for the properties column, which is not itself put into
        // the map.
        if(isPropsAvailabe) {
            noOfColumns++;
        }

        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            if(showSerialNo){
                totalWidth = 1450;
            }
        }
        // Example: 485 / (4 + 1) = 97.
        int averageWidth = totalWidth / noOfColumns;

        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
            columnWidths.put(fname, new Integer(averageWidth));
        }
        return columnWidths;
    }


    public static Hashtable calculateWidthForDelegationAuditReport(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids,String reportType,String reportFormat, Boolean showSerialNo, Boolean isPropsAvailabe) {

        Hashtable columnWidths = new Hashtable();
        int totalWidth = 535;
        int noOfColumns = attributeList.size();
        if(showSerialNo){
            totalWidth = 485;
        }
        if(isPropsAvailabe) {
            noOfColumns++;
        }
        
        // For the standard format this value is recomputed below. With a single column and no
        // properties, noOfColumns - 1 is zero and that division throws.
        int averageWidth = totalWidth / noOfColumns;

        if(reportFormat.equals("standard")){
            totalWidth = 1500;
            if(showSerialNo){
                totalWidth = 1450;
            }
            int detailsWidth = 600;
            averageWidth = (totalWidth - detailsWidth) / (noOfColumns - 1);
        }
        

        for(int i=0;i<attributeList.size();i++){
            Properties attributeProp = (Properties)attributeList.get(i);
            Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
            // In the standard format, attribute 19005 is the 600-wide details column that the
            // average above already left out.
            if(fname.intValue() == 19005 && (reportFormat.equals("standard"))){
                columnWidths.put(fname, 600);
            }else{
                columnWidths.put(fname, new Integer(averageWidth));
            }
        }
        return columnWidths;
    }

    /**
     * Empties a band and sets its height to 0 so it takes no space. The element array is read
     * before the loop, so removing elements does not skip any.
     */
    public static void hideBand(JRDesignBand designBand) {
        JRElement[] elements = designBand.getElements();
        for(int i=0;i<elements.length;i++){
            designBand.removeElement((JRDesignElement)elements[i]);
        }
        designBand.setHeight(0);
    }
}
