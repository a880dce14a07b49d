package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JRDesignUtil {
  public static int pageHeight = 842;
  public static int pageWidth = 595;

  public static int leftMargin = 30;
  public static int rightMargin = 30;
  public static int topMargin = 20;
  public static int bottomMargin = 20;

  public static int columnWidth = 535;
  public static int columnSpacing = 0;
  public static int normalSize = 9;
  public static int groupPad = 10;

  /**
   * Builds a table of column widths in points keyed by attribute id for a report layout.
   * reportType, attributeList entries and, when used, rb must be non-null; every attribute needs
   * ATTRIB_ID and ATTRIB_COLUMN_NAME.
   */
  public static Hashtable calculateWidth(ArrayList attributeList, String reportType, HttpServletRequest request,
                                         Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth,
                                         boolean showSerialNo, boolean isWorkflow, AdventNetResourceBundle rb) {
    // The static layout fields are shared by every caller, so each call must reset columnWidth
    // before deriving widths from it; 535 is the A4 portrait width of 595 less the two 30-point
    // margins.
    columnWidth = 535;
    if (showSerialNo) {
      columnWidth -= 50;
    }
    if (maxColumnWidth == -1) {
      maxColumnWidth = columnWidth;
    } else {
      if (showSerialNo) {
        maxColumnWidth -= 50;
      }
    }
    Long loginId = DelegationUtil.ADMIN_LOGIN_ID;
    if (request != null) {
      HttpSession session = request.getSession();
      loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    }
    Hashtable columnWidths = new Hashtable();
    for (int j = 0; j < attributeList.size(); j++) {
      Properties attributeProp = (Properties) attributeList.get(j);
      Integer fname = (Integer) attributeProp.get("ATTRIB_ID");
      String colname = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
      String transformer = (String) attributeProp.get("TRANSFORMER_CLASS");
      String tableName = (String) attributeProp.get("TABLE_NAME");
      String displayName = null;
      int length = 0;
      // csvde reports head columns with the LDAP attribute name instead of the localized display
      // name.
      if (reportType.toLowerCase().equals("csvde")) {
        displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
      } else {
        displayName = rb.getString(attributeProp.getProperty("ATTRIB_DISP_NAME"));
      }

      int strLength = 0;
      if (colname.startsWith("ACCESS_MASK_")) { // Access rights columns get a narrower default width.
        strLength = 10;
      } else {
        strLength = 35;
      }
      if (displayName.length() > strLength) {
        strLength = displayName.length();
      }
      int previousLength = 0;
      if (!previousColumnWidths.isEmpty() && previousColumnWidths.containsKey(fname)) {
        previousLength = (Integer) previousColumnWidths.get(fname);
      }

      // length is still 0 at this point, so this condition always holds and every report type gets
      // the character-based estimate of 5 points per character. Example: a 40-character name gives
      // 200.
      if (!reportType.toLowerCase().equals("xlsx") || length == 0)
      {
        length = strLength * 5;
      }
      // Never narrower than 30 points, and never narrower than the width the caller passed for
      // this attribute in previousColumnWidths.
      if (length < 30) {
        length = 30;
      }
      if (length < previousLength) {
        length = previousLength;
      }

      // Attributes may repeat in the list; the widest estimate for the same id is kept.
      Integer len = (Integer) columnWidths.get(fname);
      if (len != null) {
        if (length > len) {
          columnWidths.put(fname, new Integer(length));
        }
      } else {
        columnWidths.put(fname, new Integer(length));
      }
    }
    int calculatedMaxWidth = 0;
    if (hasFlexibleWidth) {
      for (Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
        Integer key = keys.nextElement();
        int columnSize = (Integer) columnWidths.get(key);
        // Pads each column by one twentieth of its width plus one, but by at least 5. Example: 175
        // becomes 175 + 9 = 184; 60 becomes 65.
        int additionalColSize = (columnSize / 20) + 1;
        columnSize = columnSize + (additionalColSize < 5 ? 5 : additionalColSize);
        columnWidths.put(key, new Integer(columnSize)); // Increase the columnsize a bit.
        calculatedMaxWidth = calculatedMaxWidth + columnSize;
      }
    }

    ArrayList lengthyList = new ArrayList();
    boolean adjustColumnWidth = true;
    int remTotalWidth = 0;
    // Upper bound for the total width, reduced by 2 per attribute. Example: 10 attributes give
    // 14180.
    int maxPDFColWidth = 14200 - attributeList.size() * 2;

    if (!reportType.toLowerCase().equals("csvde") && hasFlexibleWidth) {
      // When the padded columns fit inside the page, the leftover space is spread evenly so the
      // table fills the full column width; the integer remainder of the division is dropped.
      if (!columnWidths.isEmpty() && (calculatedMaxWidth < (columnWidth))) {
        int remainingWidth = columnWidth - calculatedMaxWidth;

        int widthToAddForEachColumn = remainingWidth / columnWidths.size();
        for (Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
          Integer key = keys.nextElement();
          int columnSize = (Integer) columnWidths.get(key);
          columnSize = columnSize + widthToAddForEachColumn;
          columnWidths.put(key, new Integer(columnSize)); // Increase the columnsize a bit.
        }
        calculatedMaxWidth = columnWidth;
      } else if (calculatedMaxWidth > maxPDFColWidth) {
        calculatedMaxWidth = maxPDFColWidth;
      } else {
        adjustColumnWidth = false;
      }
    } else if (!hasFlexibleWidth) {
      // With fixed widths the caller's maximum, already reduced for the serial number column,
      // becomes the total to share out.
      calculatedMaxWidth = maxColumnWidth;
    }

    if (adjustColumnWidth) {
      // Fair share per column, divided by the full attribute list size; an empty list would throw
      // here, and with hasFlexibleWidth false no earlier step stops that. Example: 535 over 5
      // attributes gives 107.
      int width = calculatedMaxWidth / attributeList.size();
      for (int i = 0; i < attributeList.size(); i++) {
        Properties attributeProp = (Properties) attributeList.get(i);
        Integer columnName = (Integer) attributeProp.get("ATTRIB_ID");
        if (!columnWidths.isEmpty() && columnWidths.containsKey(columnName)) {
          int w = (Integer) columnWidths.get(columnName);
          // Columns wider than the fair share become lengthy and are later set to the share plus
          // an equal part of the space that narrower columns leave unused.
          if (w > width) {
            lengthyList.add(columnName);
          } else {
            remTotalWidth = remTotalWidth + (width - w);
          }
        }
      }
      int extraWidth = 0;
      if (lengthyList.size() > 0) {
        extraWidth = remTotalWidth / lengthyList.size();
      }
      for (int i = 0; i < lengthyList.size(); i++) {
        Integer columnName = (Integer) lengthyList.get(i);
        int w = (Integer) columnWidths.get(columnName);
        // Example: share 107, two columns of 60 and 80 leave 47 + 27 = 74; with two lengthy
        // columns each becomes 107 + 37 = 144, so the total stays within calculatedMaxWidth apart
        // from integer rounding.
        columnWidths.put(columnName, new Integer(width + extraWidth));
      }
    }

    if (!columnWidths.isEmpty() && hasFlexibleWidth) {
      int newMaxSize = 0;
      for (Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
        Integer key = keys.nextElement();
        int columnSize = (Integer) columnWidths.get(key);
        newMaxSize = newMaxSize + columnSize;
      }
      // The total only shrinks to the real sum of column widths, so the stored maximum never
      // exceeds what the columns occupy; the 50-point serial number column is added back
      // afterwards.
      if (newMaxSize < calculatedMaxWidth) {
        calculatedMaxWidth = newMaxSize;
      }
      if (showSerialNo) {
        calculatedMaxWidth = calculatedMaxWidth + 50;
      }
      // This entry uses a String key in a table otherwise keyed by Integer attribute ids, so
      // readers that walk all keys must skip it.
      columnWidths.put("maxColumnWidth", new Integer(calculatedMaxWidth));
    }
    return columnWidths; // Column widths keyed by attribute id, plus the total under "maxColumnWidth".
  }

  /**
   * Adds one header cell and one detail cell per attribute to the given bands, laid out left to
   * right from x = 0. Also rewrites the shared static page and margin fields, so layouts built
   * concurrently can interfere. Any exception is printed and the bands are left partly filled.
   */
  public static void fillBandForAuditReport(Hashtable columnWidths, JasperDesign jasperDesign,
                                            JRDesignBand columnHeaderBand, JRDesignBand detailBand,
                                            ArrayList attributeList, String reportType, String baseTable,
                                            int index, AdventNetResourceBundle rb, Long loginId,
                                            String reportFormat, boolean showSerialNo, boolean isPropsAvailabe,
                                            Locale locale, Integer objectId, boolean showLogo) {
    boolean isSplitAllowed = false;
    if (reportFormat.equals("standard"))
    {
      // The standard format uses a 1595-point wide page so many columns fit; other formats use A4
      // portrait width.
      pageWidth = 1595;
      columnWidth = 1535;
    } else {
      pageWidth = 595;
      columnWidth = 535;
    }
    pageHeight = 842;
    columnSpacing = 3;

    leftMargin = 30;
    rightMargin = 30;
    topMargin = 20;
    bottomMargin = 20;

    int x = 0;
    int y = 0;
    // Even share used for any attribute that has no entry in columnWidths; an empty attribute list
    // makes this throw before the try block.
    int width = columnWidth / attributeList.size();
    normalSize = 9;
    groupPad = 10;
    try {
      columnHeaderBand.setHeight(60);
      detailBand.setHeight(30);

      if (loginId == null) {
        loginId = DelegationUtil.ADMIN_LOGIN_ID;
      }

      JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);

      JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal",reportPDFFont,normalSize,true,false);
      JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal",reportPDFFont,normalSize,false,false);
      JRDesignReportFont tenbrownbold = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname",reportPDFFont,(normalSize+1),true,false);

      boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
      boolean addLogo = true;
      if ((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {
        addLogo = false;
      }
      if (reportType.toLowerCase().indexOf("csv") == -1) {
        if (showLogo && addLogo) {
          JRFieldDesignUtil.addLogo(jasperDesign, reportType);
        }
      }

      if (showSerialNo) {
        // The serial number column takes the first 50 points, so attribute columns start at x =
        // 50.
        columnWidth = columnWidth - 50;
        String displayName = rb.getString("admp.reports.common.export.Serial_no");
        JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, (50), 30, 60, displayName, "serialNo", rb, loginId, reportType, locale);
        x = 50;
      }

      for (int i = 0; i < attributeList.size(); i++) {
        Properties attributeProp = (Properties) attributeList.get(i);

        Integer columnName = (Integer) attributeProp.get("ATTRIB_ID");

        if (columnName.equals(new Integer(1037))) { // Attribute 1037 gets no column.
          continue;
        }

        String displayName = null;
        if (reportType.toLowerCase().equals("csvde")) {
          displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
        } else {
          displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
          displayName = rb.getString(displayName);

          if (columnName.equals(objectId)) { // The object column is headed as the details column.
            displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");
          }
        }

        String tableName = attributeProp.getProperty("TABLE_NAME");
        String colname = attributeProp.getProperty("ATTRIB_COLUMN_NAME");

        // A width found in columnWidths replaces the running width, and that value carries over to
        // later attributes without an entry and to the trailing details column.
        if (columnWidths != null && columnWidths.get(columnName) != null) {
          width = ((Integer) columnWidths.get(columnName)).intValue();
        }
        Class classType = String.class;
        JRDesignField field = new JRDesignField();
        field.setName(columnName.toString());
        field.setValueClass(String.class);
        jasperDesign.addField(field);
        JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
        txt.setMode((byte) 1);
        txt.setStretchType((byte) 1);
        txt.setPositionType((byte) 2);
        txt.setKey(columnName.toString());
        txt.setPrintRepeatedValues(true);
        txt.setRemoveLineWhenBlank(false);
        txt.setPrintInFirstWholeBand(false);
        txt.setPrintWhenDetailOverflows(false);

        JRBaseBox box = new JRBaseBox();
        box.setTopBorder((byte) 5);
        if (reportFormat.equals("standard")) {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        } else {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        }
        box.setLeftPadding(1);
        txt.setBox(box);
        txt.setBackcolor(new Color(239, 239, 231));
        txt.setForecolor(Color.BLACK);
        txt.setText(displayName);
        if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
          JRDesignExpression express = new JRDesignExpression(); // For XLS and CSV reports, the column header is printed on the first page only.
          express.setValueClass(java.lang.Boolean.class);
          express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
          columnHeaderBand.setPrintWhenExpression(express);
        }

        // With index above 0 a CSV call skips the header cells, so appended sections of one file
        // do not repeat the header row.
        if (reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) { // For CSV, header needs to come only once in a file.
          columnHeaderBand.addElement(txt);
        }

        Color detailsFieldColor = null;
        if (columnName.equals(objectId) && !reportFormat.equals("standard")) { // This is for adding details field.
          detailsFieldColor = new Color(54, 91, 129);
        } else {
          detailsFieldColor = new Color(0, 0, 0);
        }

        JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte) 1, (byte) 2);
        txtField.setBox(box);
        // Detail rows for attribute columns are kept whole; adding the details column below turns
        // splitting on for the whole band.
        detailBand.setSplitAllowed(isSplitAllowed);
        txtField.setPrintWhenDetailOverflows(true);
        txtField.setPrintRepeatedValues(true);
        txtField.setPrintInFirstWholeBand(true);
        if (columnName.equals(objectId)) { // This is for adding details field.
          if (reportFormat.equals("standard")) {
            txtField.setMode((byte) 2);
            JRDesignExpression exp = new JRDesignExpression();
            exp.setValueClass(java.lang.String.class);
            // Only plain CSV output carries the object field value in the standard format; other
            // outputs show a blank cell.
            if (reportType.toLowerCase().equals("csv")) {
              exp.setText("$F{" + objectId + "}");
            } else {
              exp.setText("\" \"");
            }
            txtField.setExpression(exp);
          } else {
            JRDesignExpression exp1 = new JRDesignExpression();
            exp1.setValueClass(java.lang.String.class);
            String tmpval = "$F{" + objectId + "}";
            exp1.setText(tmpval);
            // The detail cell links to an anchor named from the object field, and its own anchor
            // name adds a "_reverse" suffix, so the pair can link to each other.
            txtField.setHyperlinkType((byte) 3);
            txtField.setHyperlinkAnchorExpression(exp1);

            JRDesignExpression exp2 = new JRDesignExpression();
            exp2.setValueClass(java.lang.String.class);
            exp2.setText("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener.getDetailsString($F{" + objectId + "})");
            txtField.setExpression(exp2);
            JRDesignExpression exp5 = new JRDesignExpression();
            exp5.setValueClass(java.lang.String.class);
            exp5.setText("$F{" + objectId + "}+\"_reverse\"");
            txtField.setAnchorNameExpression(exp5);
          }
        } else if (columnName.equals(new Integer(19005))) {
          txtField.setMode((byte) 2);
          JRDesignExpression exp = new JRDesignExpression();
          exp.setValueClass(java.lang.String.class);
          exp.setText("$F{19005}");
          txtField.setExpression(exp);
        } else {
          JRFieldDesignUtil.setDesignExpression(detailBand, (Integer) attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);
        }
        detailBand.addElement(txtField);
        // Columns are packed with no gap, so each starts where the previous one ended.
        x = x + width + 0;
      }

      // The details column uses field -2 for its text and field -1 for its link anchors; the data
      // source must supply both names.
      if (isPropsAvailabe) { // The details column is added as the last column.
        JRDesignField field = new JRDesignField();
        field.setName("-2");
        field.setValueClass(String.class);
        jasperDesign.addField(field);
        String displayName = null;
        JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);
        txt.setMode((byte) 1);
        txt.setStretchType((byte) 1);
        txt.setPositionType((byte) 2);
        txt.setKey("-2");
        txt.setPrintRepeatedValues(true);
        txt.setRemoveLineWhenBlank(false);
        txt.setPrintInFirstWholeBand(false);
        txt.setPrintWhenDetailOverflows(false);

        JRBaseBox box = new JRBaseBox();
        box.setTopBorder((byte) 5);
        if (reportFormat.equals("standard")) {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        } else {
          box.setTopBorderColor(new Color(155, 166, 109));
          box.setLeftBorder((byte) 1);
          box.setLeftBorderColor(new Color(155, 166, 109));
          box.setRightBorder((byte) 1);
          box.setRightBorderColor(new Color(155, 166, 109));
          box.setBottomBorder((byte) 1);
          box.setBottomBorderColor(new Color(155, 166, 109));
        }
        box.setLeftPadding(1);
        txt.setBox(box);
        txt.setBackcolor(new Color(239, 239, 231));
        txt.setForecolor(Color.BLACK);
        displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");
        txt.setText(displayName);
        if (reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1) {
          JRDesignExpression express = new JRDesignExpression(); // For XLS and CSV reports, the column header is printed on the first page only.
          express.setValueClass(java.lang.Boolean.class);
          express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
          columnHeaderBand.setPrintWhenExpression(express);
        }
        if (reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) { // For CSV, Header needs to come only once in a file.
          columnHeaderBand.addElement(txt);
        }

        Color detailsFieldColor = null;
        if (!reportFormat.equals("standard")) {
          detailsFieldColor = new Color(54, 91, 129);
        } else {
          detailsFieldColor = new Color(0, 0, 0);
        }
        JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte) 1, (byte) 2);
        txtField.setBox(box);
        detailBand.setSplitAllowed(true);
        txtField.setPrintWhenDetailOverflows(true);
        txtField.setPrintRepeatedValues(true);
        txtField.setPrintInFirstWholeBand(true);
        if (reportFormat.equals("standard")) {
          txtField.setMode((byte) 2);
          JRDesignExpression exp = new JRDesignExpression();
          exp.setValueClass(java.lang.String.class);
          if (reportType.toLowerCase().equals("csv")) {
            exp.setText("$F{-2}");
          } else {
            exp.setText("\" \"");
          }
          txtField.setExpression(exp);
        } else {
          JRDesignExpression exp1 = new JRDesignExpression();
          exp1.setValueClass(java.lang.String.class);
          String tmpval = "$F{-1}";
          exp1.setText(tmpval);
          txtField.setHyperlinkType((byte) 3);
          txtField.setHyperlinkAnchorExpression(exp1);

          JRDesignExpression exp2 = new JRDesignExpression();
          exp2.setValueClass(java.lang.String.class);
          exp2.setText("$F{-2}");
          txtField.setExpression(exp2);
          JRDesignExpression exp5 = new JRDesignExpression();
          exp5.setValueClass(java.lang.String.class);
          exp5.setText("$F{-1}+\"_reverse\"");
          txtField.setAnchorNameExpression(exp5);
        }
        detailBand.addElement(txtField);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Convenience overload that passes false for the flag inserted before the locale argument.
   */
  public static void fillBandForDelayedTaskReport(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb, Long loginId, String reportFormat, boolean showSerialNo, Locale locale) {
    fillBandForDelayedTaskReport(columnWidths, jasperDesign, columnHeaderBand, detailBand, attributeList, reportType, baseTable, index, rb, loginId, reportFormat, showSerialNo, false, locale);
  }

}
