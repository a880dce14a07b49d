package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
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

	public static int pageWidth=595;
	public static int pageHeight=842;
	public static int columnWidth=535;//535 fits A4 portrait
	public static int columnSpacing=0;
	public static int leftMargin=30;
	public static int rightMargin=30;
	public static int topMargin=20;
	public static int bottomMargin=20;
	public static int normalSize=9;
	public static int groupPad=10;


	/**
	 * Builds one header cell and one detail cell per attribute for the delayed task report,
	 * placing columns left to right. The class's static layout fields are overwritten on every
	 * call, so concurrent calls share and overwrite one another's page sizes.
	 */
	public static void fillBandForDelayedTaskReport(
			Hashtable columnWidths,
			JasperDesign jasperDesign,
			JRDesignBand columnHeaderBand,
			JRDesignBand detailBand,
			ArrayList attributeList,
			String reportType,
			String baseTable,
			int index,
			AdventNetResourceBundle rb,
			Long loginId,
			String reportFormat,
			boolean showSerialNo, boolean isPropsAvailabe, Locale locale
	)
	{

		boolean isSplitAllowed= false ;
		// Standard format widens the page to 1595 with a 1535 column width; every other format
		// uses A4 portrait, 595 wide.
		if(reportFormat.equals("standard")){//No I18N
			pageWidth = 1595;
			columnWidth = 1535;
		}else{
			pageWidth = 595;
			columnWidth = 535;//535 fits A4 portrait
		}
		// These layout fields are reset on every call because the serial number step below
		// subtracts 50 from columnWidth, and without the reset each later report would start
		// narrower.
		pageHeight = 842;
		columnSpacing=3;
		leftMargin=30;
		rightMargin=30;
		topMargin=20;
		bottomMargin=20;
		int x=0; /*x-axis position of the TextField object */
		int y=0; /* y-axis position of the TextField object */
		// The even share is taken from the full column width before any serial number column is
		// deducted, e.g. 1535 / 5 attributes = 307, or 535 / 5 = 107. An empty attributeList
		// throws ArithmeticException here, outside the try, so the caller receives it.
		int width = columnWidth/attributeList.size(); /* width of individual column */
		normalSize = 9; /* default size of the column header text */
		groupPad=10;

		try {
			columnHeaderBand.setHeight(60);
			detailBand.setHeight(30);
			// A null login falls back to the admin login, so font lookup and field expressions
			// always receive a login id.
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			JRDesignReportFont columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont,  normalSize, true, false);//No I18N
			JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);//No I18N
			JRDesignReportFont pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, (normalSize+1), true, false);
			boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
			boolean addLogo = true;
			// For xlsx the logo is dropped when the title header band is disabled for xlsx export;
			// csv never receives a logo.
			if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {//No I18N
				addLogo = false;
			}
			if((reportType.toLowerCase().indexOf("csv") == -1) && addLogo) {//No I18N
				JRFieldDesignUtil.addLogo(jasperDesign, reportType);
			}
			/**
			 * adding serial numbers to csv, pdf and xls reports
			 **/
			if(showSerialNo){
				// The serial number column is a fixed 50 wide at the left edge, so the attribute
				// columns start at x = 50.
				columnWidth -=50;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
						x, 0, 50, 30, 60, displayName,"serialNo", rb, loginId, reportType, locale);//No i18N
				x=50+x;
			}
			
			/*form the bands based on the attribList objects*/
			for(int i=0 ; i<attributeList.size(); i++){
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");	//Attribute Id to identify the column//No I18N
				String displayName = null;
				if(reportType.toLowerCase().equals("csvde")){//No I18N
					displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");//No I18N
				}else {
					displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					displayName = rb.getString(displayName); /* the display name holds the resource key */
					// Attribute 11175 is the Details column; it takes its header from a fixed key
					// instead of its own display name key.
					if(attributeId.equals(new Integer(11175))) {	//Details	 
						displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");	//No I18N
					}
				}
				String tableName = attributeProp.getProperty("TABLE_NAME");	//name of the table that column belongs to//No I18N
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");	//No I18N
				// A width from columnWidths replaces the even share and stays in effect for later
				// attributes that have no entry of their own.
				if( columnWidths != null && columnWidths.get(attributeId) != null ) {
					width = (Integer)columnWidths.get(attributeId);
				}


				Class classType = String.class;
				JRDesignField field = new JRDesignField();
				// The field is named after the attribute id, which is why detail expressions refer
				// to it as $F{11175} and similar.
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				/*
				 * Creating staticText object (Column header) and setting the border of the element and text*/

				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 60, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				/*setting the border of the objects*/
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				if(reportFormat.equals("standard")){
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}else{
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231)); /*setting the background color of the object (color of the column header) */
				txt.setForecolor(Color.BLACK);
				txt.setText(displayName);
				// For xls and csv, the whole header band prints only on page 1, so the column
				// titles appear once rather than on every page.
				if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){  //No i18N
					JRDesignExpression express= new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No i18N
					columnHeaderBand.setPrintWhenExpression(express);
				}
				// For csv, headers are added only when index is zero or less. Later calls that
				// reuse the band therefore add no duplicate title row.
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) {
					columnHeaderBand.addElement(txt);
				}

				Color detailsFieldColor = null;
				// The Details value is drawn in a link colour only outside standard format,
				// because only that path turns it into a hyperlink.
				if(attributeId.equals(new Integer(11175)) && !reportFormat.equals("standard")) {
					detailsFieldColor = new Color(54,91,129);
				} else {
					detailsFieldColor = new Color(0,0,0);
				}
				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(
						x,
						y,
						width,
						30,
						normalFont,
						new Color(255,255,255),
						detailsFieldColor,
						(byte)1,
						(byte)2);
				txtField.setBox(box);
				// detailBand split permission is shared by every column; whichever call sets it
				// last wins, and the props column below switches it back to true.
				detailBand.setSplitAllowed(false);

				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true); 

				if(attributeId.equals(new Integer(11175))) {
					// In standard format the Details cell is opaque and blank, except in csv,
					// where the raw field value is written out.
					if(reportFormat.equals("standard")){//No I18N
						txtField.setMode((byte)2);
						JRDesignExpression exp = new JRDesignExpression();
						exp.setValueClass(String.class);
						if(reportType.toLowerCase().equals("csv")) {//No i18N
							exp.setText("$F{11175}");
						} else {
							exp.setText("\" \"");
						}
						txtField.setExpression(exp);
					} else {
						JRDesignExpression exp1 = new JRDesignExpression();
						exp1.setValueClass(String.class);
						String tmpval = "$F{11175}";
						exp1.setText(tmpval);//No i18N
						// Outside standard format the cell links to an anchor named by the field
						// value and defines its own anchor as that value plus "_reverse", so the
						// two can link back and forth. The shown text comes from
						// HDTAuditReportListener.getDetailsString.
						txtField.setHyperlinkType((byte)3);
						txtField.setHyperlinkAnchorExpression(exp1);
						JRDesignExpression exp2 = new JRDesignExpression();
						exp2.setValueClass(String.class);
						exp2.setText("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener.getDetailsString($F{11175})");//No i18N
						txtField.setExpression(exp2);

						JRDesignExpression exp3 = new JRDesignExpression();
						exp3.setValueClass(String.class);

						exp3.setText("$F{11175}+\"_reverse\"");//No i18N
						txtField.setAnchorNameExpression(exp3);
					}
				} else {
					JRFieldDesignUtil.setDesignExpression(detailBand,(Integer)attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);//No I18N
				}
				detailBand.addElement(txtField);


				// Advance by the width just used, so the next column starts where this one ends.
				x = x + width;
			}

			// Appends one extra Details column after the last attribute, keyed as field -2. It
			// reuses x and the last width from the loop.
			if(isPropsAvailabe){
				Integer attributeId = new Integer(-2);
				JRDesignField field = new JRDesignField();
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				/*
				 * Creating staticText object (Column header) and setting the border of the element and text*/

				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 60, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				/*setting the border of the objects*/
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);

				if(reportFormat.equals("standard")){
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}else{
					box.setTopBorderColor(new Color(155,166,109));
					box.setLeftBorder((byte)1);
					box.setLeftBorderColor(new Color(155,166,109));
					box.setRightBorder((byte)1);
					box.setRightBorderColor(new Color(155,166,109));
					box.setBottomBorder((byte)1);
					box.setBottomBorderColor(new Color(155,166,109));
				}
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231));  
				txt.setForecolor(Color.BLACK);
				txt.setText(rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
				if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){  //No i18N
					JRDesignExpression express= new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No i18N
					columnHeaderBand.setPrintWhenExpression(express);
				}
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) {
					columnHeaderBand.addElement(txt);
				}

				Color detailsFieldColor = null;
				if(!reportFormat.equals("standard")) {
					detailsFieldColor = new Color(54,91,129);
				} else {
					detailsFieldColor = new Color(0,0,0);
				}
				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(
						x,
						y,
						width,
						30,
						normalFont,
						new Color(255,255,255),
						detailsFieldColor,
						(byte)1,
						(byte)2);
				txtField.setBox(box);
				// This column permits the detail band to split, which overrides the false set for
				// Details cells in the loop.
				detailBand.setSplitAllowed(true);

				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true); 
				if(reportFormat.equals("standard")){//No I18N
					txtField.setMode((byte)2);
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					if(reportType.toLowerCase().equals("csv")) {//No i18N
						exp.setText("$F{-2}");
					} else {
						exp.setText("\" \"");	//No I18N
					}
					txtField.setExpression(exp);
				} else {
					JRDesignExpression exp1 = new JRDesignExpression();
					exp1.setValueClass(String.class);
					// The link and anchor use field -1 while the shown text comes from field -2.
					// The data source must therefore supply both.
					String tmpval = "$F{-1}";
					exp1.setText(tmpval);//No i18N
					txtField.setHyperlinkType((byte)3);
					txtField.setHyperlinkAnchorExpression(exp1);
					JRDesignExpression exp2 = new JRDesignExpression();
					exp2.setValueClass(String.class);
					exp2.setText("$F{-2}");
					txtField.setExpression(exp2);

					JRDesignExpression exp3 = new JRDesignExpression();
					exp3.setValueClass(String.class);

					exp3.setText("$F{-1}+\"_reverse\"");//No i18N
					txtField.setAnchorNameExpression(exp3);
				}

				detailBand.addElement(txtField);
			}
		}
		catch(Exception e){e.printStackTrace();}
	}


/**
 * Rewrites photo attribute values in detailsList in place. csv and html get base64 image data;
 * other formats get a logo path derived from the file. Empty, null or "null" values become "-".
 */
public static void addUserPhotos(ArrayList detailsList, String reportType,
    AdventNetResourceBundle rb) {
  try {
    String serverHomePath = null;
    for (Hashtable ht : (ArrayList<Hashtable>) detailsList) {
      String attribName = (String) ht.get("AttrName");
      for (String photoAttrib : UserPhotoMgmtUtil.photoAttribLdapNames) {
        // A row matches on any configured photo LDAP name, ignoring case, or on "userPhoto" or the
        // localised display name. A null AttrName throws, and the outer catch then stops
        // processing the remaining rows.
        if (photoAttrib.equalsIgnoreCase(attribName)
            || attribName.equals("userPhoto")
            || attribName.equals(rb.getString("admp.common.attrib_disp_name.user_photo"))) {
          String attribValue = (String) ht.get("AttrValue");
          if (attribValue == null || attribValue.equalsIgnoreCase("null") || attribValue.equals("")) {
            attribValue = "-";
          } else {
            File file = new File(attribValue);
            // A photo path that does not exist is replaced by trans.gif under server.home, so the
            // cell still has an image.
            if (!file.exists()) {
              serverHomePath = System.getProperty("server.home");
              attribValue = serverHomePath + "\\webapps\\adsm\\images\\trans.gif";
              file = new File(attribValue);
            }
            String relativeFilePath = null;
            if (reportType.toLowerCase().indexOf("csv") != -1 || reportType.toLowerCase().indexOf("html") != -1) {
              attribValue = UserPhotoMgmtUtil.encodeImageFileToBase64(file);
            } else {
              relativeFilePath = UserPhotoMgmtUtil.getRelativeFilePath(file);
              attribValue = JRFieldDesignUtil.getLogoPath(relativeFilePath,reportType.toLowerCase().indexOf("html") != -1);
            }
          }
          // Double quotes are stripped from the final value, including base64 and path results.
          attribValue = attribValue.replaceAll("\"", "");
          ht.put("AttrName", attribName);
          ht.put("AttrValue", attribValue);
          // Stop after the first matching photo name so a row is rewritten only once.
          break;
        }
      }
    }
  } catch (Exception ex) {
    ex.printStackTrace();
  }

}




	/**
	 * Same column layout as the delayed task report, but always on A4 portrait with no column
	 * spacing, no Details hyperlink handling and thicker side borders on the header.
	 */
	public static void fillBandForHDTReport(
			Hashtable columnWidths,
			JasperDesign jasperDesign,
			JRDesignBand columnHeaderBand,
			JRDesignBand detailBand,
			ArrayList attributeList,
			String reportType,
			String baseTable,
			int index,
			AdventNetResourceBundle rb,
			Long loginId, boolean showSerialNo, Locale locale
	)
	{

		boolean isSplitAllowed= false ;
		// Reset every call, because showSerialNo subtracts 50 from the shared columnWidth.
		pageWidth = 595;
		pageHeight = 842;
		columnWidth = 535;//535 fits A4 portrait
		columnSpacing=0;
		leftMargin=30;
		rightMargin=30;
		topMargin=20;
		bottomMargin=20;
		int x=0; /*x-axis position of the TextField object */
		int y=0; /* y-axis position of the TextField object */
		// Example: 535 / 7 attributes = 76, integer division. An empty list throws
		// ArithmeticException before the try.
		int width = columnWidth/attributeList.size(); /* width of individual column */
		normalSize = 9; /* default size of the column header text */
		groupPad=10;

		try {
			columnHeaderBand.setHeight(60);
			detailBand.setHeight(30);
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont,  normalSize, true, false);//No I18N
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont , normalSize, false, false);//No I18N
			pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont , (normalSize+1), true, false);
			boolean addLogo = true;
			if((reportType.toLowerCase().indexOf("xlsx") != -1) && exportDisableTitleHeaderBandXlsx) {//No I18N
				addLogo = false;
			}
			if((reportType.toLowerCase().indexOf("csv") == -1) && addLogo) {//No I18N
				JRFieldDesignUtil.addLogo(jasperDesign, reportType);
			}
			/**
			 * adding serial numbers to csv, pdf and xls reports
			 **/
			if(showSerialNo){
				columnWidth -=50;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont,
						x, 0, 50, 30, 60, displayName,"serialNo", rb, loginId, reportType, locale);//No i18N
				x=50+x;
			}

			/*form the bands based on the attribList objects*/
			for(int i=0 ; i<attributeList.size(); i++){
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");	//Attribute Id to identify the column//No I18N
				String displayName = null;
				if(reportType.toLowerCase().equals("csvde")){//No I18N
					displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");//No I18N
				}else {
					displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					displayName = rb.getString(displayName); /* the display name holds the resource key */
				}
				String tableName = attributeProp.getProperty("TABLE_NAME");	//name of the table that column belongs to//No I18N
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");	//No I18N
				// An override width also carries over to following columns that have no entry of
				// their own.
				if( columnWidths != null && columnWidths.get(attributeId) != null ) {
					width = (Integer)columnWidths.get(attributeId);
				}


				Class classType = String.class;
				JRDesignField field = new JRDesignField();
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);

				/*
				 * Creating staticText object (Column header) and setting the border of the element and text*/

				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, y, width, 60, columnFont, new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
				txt.setMode((byte)1);
				txt.setStretchType((byte)1);
				txt.setPositionType((byte)2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				/*setting the border of the objects*/
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte)5);
				box.setTopBorderColor(new Color(155,166,109));
				box.setLeftBorder((byte)5);
				box.setLeftBorderColor(new Color(155,166,109));
				box.setRightBorder((byte)5);
				box.setRightBorderColor(new Color(155,166,109));
				box.setBottomBorder((byte)1);
				box.setBottomBorderColor(new Color(155,166,109));
				box.setLeftPadding(1);
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231)); /*setting the background color of the object (color of the column header) */  
				txt.setForecolor(Color.BLACK);
				txt.setText(displayName);
				if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){  //No i18N
					JRDesignExpression express= new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");//No i18N
					columnHeaderBand.setPrintWhenExpression(express);
				}
				// For csv, only a call with index 0 or less adds header cells, so repeated calls
				// produce one header row.
				if(reportType.toLowerCase().indexOf("csv") == -1 || index <= 0) {
					columnHeaderBand.addElement(txt);
				}

				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(
						x,
						y,
						width,
						30,
						normalFont,
						new Color(255,255,255),
						new Color(0,0,0),
						(byte)1,
						(byte)2);
				txtField.setBox(box);
				detailBand.setSplitAllowed(true);

				if(reportType.toLowerCase().indexOf("xls")!=-1){//No I18N
					// For xls, overflow text is capped at 30000 characters, which stays under the
					// Excel per-cell text limit of 32,767.
					txtField.setMaxCharsForOverflow(30000L);
				}
				// Unlike the delayed task report, detail cells are not reprinted when the band
				// overflows.
				txtField.setPrintWhenDetailOverflows(false);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true); 

				JRFieldDesignUtil.setDesignExpression(detailBand,(Integer)attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);//No I18N

				detailBand.addElement(txtField);


				x = x + width;
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
}
