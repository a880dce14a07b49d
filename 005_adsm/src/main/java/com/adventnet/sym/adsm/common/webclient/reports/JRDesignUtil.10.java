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
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JRDesignUtil {

	public static int pageWidth = 595;
	public static int pageHeight = 842;
	public static int columnWidth = 535;
	public static int columnSpacing = 0;
	public static int leftMargin = 30; //left margin 
	public static int rightMargin = 30; //right margin
	public static int topMargin = 20; //top margin
	public static int bottomMargin = 20; //bottom margin
	public static int normalSize=9;  //normal font size
	public static int groupPad = 10;
	
	public static void fillBandForConsolidatedSummary(Hashtable columnWidths, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ArrayList attributeList, String reportType, String baseTable, int index, AdventNetResourceBundle rb, Long loginId, String reportFormat, boolean showSerialNo, boolean isPropsAvailabe, Locale locale, Integer objectId, boolean showLogo) {
		
		boolean isSplitAllowed = false;
		
	  	// page size for the standard and professional report formats
		
		if(reportFormat.equals("standard")){
			// These are shared static fields, so every call overwrites the layout values seen by
			// any other report built at the same time or afterwards.
			pageWidth = 1595;
		    columnWidth = 1535;
		}else{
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
         // Starting width divides the full column width by the attribute count, so an empty list
         // throws ArithmeticException before the try block. For a non-standard format with 5
         // attributes it is 535/5 = 107. Later subtraction of the serial-number column does not
         // shrink it.
         int width = columnWidth/attributeList.size();
         normalSize=9;
         groupPad = 10;
         
         try {
        	 columnHeaderBand.setHeight(60);
        	 detailBand.setHeight(30);
        		 // A missing login id falls back to the admin id so font lookup and field setup
        		 // still get a value.
        		 if(loginId == null) {
        	 	loginId = DelegationUtil.ADMIN_LOGIN_ID;
        	 	
        		 }
        		 // getting Font for the report based on the locale
        	 JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType, locale, loginId);
        	 JRDesignReportFont columnFont =  JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true, false);
        	 JRDesignReportFont normalFont =  JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false, false);
        	 JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true ,false);
        	 boolean exportDisableTitleHeaderBandXlsx = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
        		 boolean addLogo = true;
				// xlsx exports drop the logo when the title and header band is disabled for xlsx,
				// and csv never gets a logo.
				if(reportType.toLowerCase().indexOf("xlsx") !=-1){
					if(exportDisableTitleHeaderBandXlsx)
					{
						addLogo = false;
					}
				}
				if(reportType.toLowerCase().indexOf("csv") == -1 && showLogo && addLogo ){
					JRFieldDesignUtil.addLogo(jasperDesign, reportType);
				}
			if(showSerialNo){ // show serial no. column in report
				// This reduces columnWidth only after the per-column width has already been
				// computed, and the serial column takes a fixed 50 units at x = 0.
				columnWidth = columnWidth - 50;
				String displayName = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToJasper(jasperDesign, columnHeaderBand, detailBand, columnFont, normalFont, x, y, 50, 30, 60, displayName, "serialNo", rb, loginId, reportType, locale);
				x = 50;
			}
			
			for(int i = 0; i < attributeList.size(); i++){
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
				// Attribute 1037 gets no field, header or detail cell, and x is not advanced for
				// it.
				if(attributeId.equals(new Integer(1037))) {
					continue;
				}
				String displayName = null;
				// The csvde type uses the LDAP name as it stands, with no resource bundle lookup;
				// every other type translates the display name.
				if(reportType.toLowerCase().equals("csvde")) {
				displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
				}
				else {
				displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
				displayName = rb.getString(displayName);
				if(attributeId.equals(objectId)) {
					displayName = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details");
				}
				}
				String tableName = attributeProp.getProperty("TABLE_NAME");
				String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
				
				if(columnWidths != null){// setting custom width for report columns
					if(columnWidths.get(attributeId) != null){
						// A custom width replaces the running width and carries over to every
						// later attribute that has no entry of its own, not just this one.
						width = (Integer)columnWidths.get(attributeId);
					}
				}
				
				Class classType = String.class;
					
				JRDesignField field = new JRDesignField();
				// The field name is the attribute id as text, which is what the $F{...}
				// expressions below refer to, e.g. $F{19005}.
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);
					
				// adding header
				JRDesignStaticText  txt = JRFieldDesignUtil.getJRDesignStaticText( x, y, width, 60, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte) 1, (byte) 2);	
				txt.setMode( (byte) 1 );
				txt.setStretchType((byte) 1);
				txt.setPositionType((byte) 2);
				
				txt.setKey(attributeId.toString());

				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte) 5);
	  			
				if(reportFormat.equals("standard"))
				{
					box.setTopBorderColor(new Color(155, 166, 109));
					box.setLeftBorder((byte) 1);
					box.setLeftBorderColor(new Color(155, 166, 109));
					box.setRightBorder((byte) 1);
					box.setRightBorderColor(new Color(155, 166, 109));
					box.setBottomBorder((byte) 1);
					box.setBottomBorderColor( new Color( 155, 166, 109 ) );
				}
				else
				{
					box.setTopBorderColor(new Color(155, 166, 109));
					box.setLeftBorder((byte) 1);
					box.setLeftBorderColor(new Color(155, 166, 109));
					box.setRightBorder((byte) 1);
					box.setRightBorderColor(new Color(155, 166, 109));
					box.setBottomBorder((byte) 1);
					box.setBottomBorderColor( new Color( 155, 166, 109 ) );
				}
				box.setLeftPadding(1);
				txt.setBox( box );
				txt.setBackcolor( new Color( 239, 239, 231 ) );
				txt.setForecolor( Color.BLACK );
				txt.setText( displayName );
					
				// xls and csv exports print the column header only on the first page
	  			if( (reportType.toLowerCase().indexOf("xls") != -1) || (reportType.toLowerCase().indexOf("csv") != -1) ) {
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					// The band condition is set again on every attribute with the same expression;
					// the header band prints only when PAGE_NUMBER is 1.
					columnHeaderBand.setPrintWhenExpression(express);
				}
				
				// For csv, only the first call (index 0) adds header text, so repeated sections do
				// not repeat the header row.
				if((reportType.toLowerCase().indexOf("csv") != -1) && index > 0){
					
				}else{
					columnHeaderBand.addElement(txt);
				}
					
				// adding columns
				Color detailsFieldColor = null;
				if(attributeId.equals(objectId)) {
					detailsFieldColor = new Color(54,91,129);
				}
				else {
					detailsFieldColor = new Color(0, 0, 0);
				}
				JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, y, width, 30, normalFont, new Color(255, 255, 255), detailsFieldColor, (byte) 1, (byte) 2);
				// Header and detail cells share one box object, so both get the same borders and
				// padding.
				txtField.setBox( box );
				detailBand.setSplitAllowed( isSplitAllowed );
				
				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				if(attributeId.equals(objectId)) {
					if(reportType.equalsIgnoreCase("pdf") || reportType.equalsIgnoreCase("html") ) {
						
						JRDesignExpression hyperlinkAnchorExpression = new JRDesignExpression();
						hyperlinkAnchorExpression.setValueClass(java.lang.String.class);
						// The anchor and its reverse anchor both derive from the same field value,
						// with the suffixes "Audit" and "Audit_reverse", so links in pdf and html
						// resolve within the report.
						String tmpval="$F{"+objectId+"}+\"Audit\"";
						hyperlinkAnchorExpression.setText(tmpval);
						txtField.setHyperlinkType((byte) 3);
						txtField.setHyperlinkAnchorExpression(hyperlinkAnchorExpression);
						
						JRDesignExpression textExpression = new JRDesignExpression();
						textExpression.setValueClass(String.class);
						textExpression.setText("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener.getDetailsString($F{"+objectId+"})");
						txtField.setExpression(textExpression);
						
						JRDesignExpression anchorNameExpression = new JRDesignExpression();
						anchorNameExpression.setValueClass(String.class);
						anchorNameExpression.setText("$F{"+objectId+"}+\"Audit_reverse\"");
						txtField.setAnchorNameExpression(anchorNameExpression);
					}
					else {
						txtField.setMode( (byte) 2 );
						JRDesignExpression exp = new JRDesignExpression();
						exp.setValueClass(String.class);
						if(reportType.toLowerCase().equals("csv")) {
							exp.setText("$F{"+objectId+"}");
						}
						else {
							// In exports other than pdf, html and plain csv, the details column
							// shows only a dash, while plain csv keeps the raw value.
							exp.setText("\"-\"");
						}
						txtField.setExpression(exp);
					}
				}
				else if(attributeId.equals(new Integer(19005)))
				{
					txtField.setMode( (byte) 2 );
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
                           	exp.setText("$F{19005}");
					txtField.setExpression(exp);
				}
				else
				{
					JRFieldDesignUtil.setDesignExpression(detailBand, (Integer)attributeProp.get("ATTRIB_ID"), rb, box, txtField, width, x, loginId, reportPDFFont);	
				}
				detailBand.addElement(txtField);

				// Cells are laid out left to right by adding each width; nothing keeps the sum
				// within columnWidth, so custom widths can run past the page edge.
				x = x + width;
					
			 }
		} catch(Exception e){
			// Any failure part way leaves the design partly filled and is only printed, not
			// rethrown.
			e.printStackTrace();
		}
	}
}
