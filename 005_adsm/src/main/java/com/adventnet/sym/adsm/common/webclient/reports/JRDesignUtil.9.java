package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRStyle;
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
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

/**
 * Layout helpers that fill the header and detail bands of a JasperReports
 * design with attribute columns, and that add sub-report bands for categories.
 */
public class JRDesignUtil
{
  // ==== PAGE LAYOUT PARAMETERS ============================================================

  public static int pageWidth= 595;
  public static int pageHeight= 842;
  public static int columnWidth= 535;
  public static int columnSpacing= 0;
  public static int leftMargin= 30;
  public static int rightMargin= 30;
  public static int topMargin= 20;
  public static int bottomMargin= 20;

  public static int normalSize= 9;
  public static int groupPad= 10;

  /*
      Puts the heading into the title band, one header cell per attribute into the
      column header band and one text field per attribute into a frame of the
      detail band.
   */
  public static void fillObjectBandSubReport(Hashtable columnWidths, JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList,String reportType,AdventNetResourceBundle rb,Long loginId,Locale locale,String subReportFile, String heading,String name){
		boolean isSplitAllowed=false;
		// These statics are shared by all callers and are reset on every call, so concurrent
		// report builds overwrite each other's values.
		pageWidth= 595;
        pageHeight= 842;
        columnWidth= jasperDesign.getColumnWidth();
        columnSpacing= 0;
        leftMargin= 30;
        rightMargin= 30;
        topMargin= 20;
        bottomMargin= 20;
        int x=0;
		int y=0;
		// Each attribute gets an equal share of the column width as its starting width, e.g. 535 /
		// 5 = 107. An empty attributeList divides by zero here, which is outside the try block, so
		// the ArithmeticException reaches the caller.
		int width=columnWidth/attributeList.size();
		normalSize= 9;
        groupPad= 10;
		
        try{
			columnHeaderBand.setHeight(35);
			detailBand.setHeight(30);
			detailBand.setSplitType(SplitTypeEnum.PREVENT);
			
			JRStyle[] styles=jasperDesign.getStyles();
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			
            JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true,false);
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false,false);
			pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true,false);
            JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
            
            /**
			 * This is for heading
			 */
			titleBand.setHeight(30);
			// The heading takes the width of one column, not of the whole page.
			JRDesignStaticText headTxt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width,30, columnFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
			headTxt.setText(heading);
			headTxt.setMode((byte)1);
			headTxt.setStretchType((byte)1);
			headTxt.setPositionType((byte)2);
			headTxt.setForecolor(Color.BLACK);
			titleBand.addElement(headTxt);
			
            // A missing login id falls back to the admin id, but only after the report font has
            // already been looked up with the original value.
            if(loginId==null){
                loginId=DelegationUtil.ADMIN_LOGIN_ID;
            }            
			JRBaseBox box=new JRBaseBox();
			box.setTopBorder((byte)5);
			box.setTopBorderColor(new Color(216,224,230));
			box.setLeftBorder((byte)5);
			box.setLeftBorderColor(new Color(216,224,230));
			box.setBottomBorder((byte)5);
			box.setBottomBorderColor(new Color(216,224,230));
			JRDesignFrame frame=new JRDesignFrame();
			frame.setX(0);
  	        frame.setY(0);
			frame.setWidth(columnWidth);
	        frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame.setBox(box);
			// This uses the first style defined in the design; a design with no styles throws
			// ArrayIndexOutOfBoundsException, which the catch below prints and then swallows,
			// leaving the bands partly filled.
			frame.setStyle(styles[0]);//applying the first report style
			detailBand.addElement(frame);

			box=new JRBaseBox();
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
			// one header cell and one detail field per attribute
			for(int i=0;i<attributeList.size();i++){
				Properties attributeProp= (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID"); 
				
				// Attribute 11150 gets no column: no field, header cell or detail field, and x
				// does not move forward.
				if(!attributeId.equals(new Integer(11150))){ 					
					String displayName=null;
					String ldapName=attributeProp.getProperty("ATTRIB_LDAP_NAME");
					if(reportType.toLowerCase().equals("csvde")) { 
						displayName=ldapName;
					}else{
						displayName=attributeProp.getProperty("ATTRIB_DISP_NAME");
						displayName=rb.getString(displayName);
					}
					String tableName=attributeProp.getProperty("TABLE_NAME");
					 
					String columnName=attributeProp.getProperty("ATTRIB_COLUMN_NAME");
					 if(columnWidths!=null && columnWidths.get(attributeId)!=null){
						// A configured width replaces the current width and stays in force for
						// every later attribute that has no entry of its own.
						width=(Integer)columnWidths.get(attributeId);
					} 
					// Attribute 11163 is bound to the field named PERMISSION instead of its own
					// column name, so the data source has to supply a value under that key.
					if(attributeId.intValue()==11163){
						columnName="PERMISSION";
					}
					JRDesignField field = new JRDesignField();
	        		// The field name must match the $F{...} reference built below, otherwise the
	        		// design will not compile.
	        		field.setName(columnName.toString());
					field.setValueClass(String.class);
					jasperDesign.addField(field);
					JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width,35, columnFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
					txt.setMode((byte)1);
					txt.setStretchType((byte)1);
					txt.setPositionType((byte)2);
					txt.setKey(columnName.toString());
					txt.setPrintRepeatedValues(true);
					txt.setRemoveLineWhenBlank(false);
					txt.setPrintInFirstWholeBand(false);
					txt.setPrintWhenDetailOverflows(true);
					txt.setBox(box);
					txt.setBackcolor(new Color(218,225,231));
					txt.setForecolor(Color.BLACK);
					txt.setText(displayName);
					columnHeaderBand.addElement(txt);//add the column name.
					
					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)1); 
					txtField.setPrintWhenDetailOverflows(true);
					// Attribute 1037 is rendered as HTML markup rather than plain text.
					if(attributeId.equals(new Integer(1037))){
						txtField.setStyledText(true);
						txtField.setMarkup("html");
					}
					txtField.setPrintInFirstWholeBand(true);
					txtField.setMode((byte)2);
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintWhenDetailOverflows(true);
					txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
					
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					exp.setText("$F{"+columnName+"}");
					txtField.setExpression(exp);
					frame.addElement(txtField);
					txtField.setBox(box);
					// The next cell starts where this one ends, so header cells and detail fields
					// stay in step only while both use the same x and width.
					x+=width+0;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void fillObjectBand(Hashtable columnWidths,JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList,String reportType,AdventNetResourceBundle rb,Long loginId,Locale locale,ArrayList subAttributeList,int noOfHeadingsForAClass,ArrayList subHeadingArray){
		boolean isSplitAllowed=false;
        columnWidth =jasperDesign.getColumnWidth();
        columnSpacing= 0;
        leftMargin= 30;
        rightMargin= 30;
        topMargin= 20;
        bottomMargin= 20;
        int x=0;
		int y=0;
		// A single attribute spans the full column width; with more, each gets an equal share,
		// e.g. 535 / 5 = 107. An empty list keeps the full width and adds no columns.
		int width=columnWidth;
		
		if(attributeList.size()>1)
			width=columnWidth/attributeList.size();
		
		normalSize= 9;
        groupPad= 10;
        try{
			JRDesignBand headerBand = new JRDesignBand();
			JRDesignBand detailBand1 = new JRDesignBand();
			((JRDesignSection)jasperDesign.getDetailSection()).addBand(headerBand);
			((JRDesignSection)jasperDesign.getDetailSection()).addBand(detailBand1);
			headerBand.setHeight(30);
			detailBand1.setHeight(30);
			// The column header band is collapsed because the attribute headings go into the
			// header band of the detail section.
			columnHeaderBand.setHeight(0);
			if(loginId==null){
                loginId=DelegationUtil.ADMIN_LOGIN_ID;
            }
			if(reportType.toLowerCase().indexOf("csv")==-1){
				// add the logo unless it is a csv report
				JRFieldDesignUtil.addLogo(jasperDesign,reportType);
			}
			JRBaseBox frameBox=new JRBaseBox();
			frameBox.setLeftBorder((byte)5);
			frameBox.setLeftBorderColor(new Color(216,224,230));
			frameBox.setRightBorder((byte)5);
			frameBox.setRightBorderColor(new Color(216,224,230));
			JRDesignFrame frame=new JRDesignFrame();
			frame.setX(0);
  	        frame.setY(0);
			frame.setWidth(columnWidth);
	        frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame.setBackcolor(new Color(51,51,51));
			frame.setBox(frameBox);
			
			headerBand.addElement(frame);
			JRDesignFrame frame1=new JRDesignFrame();
			frame1.setX(0);
  	        frame1.setY(0);
			frame1.setWidth(columnWidth);
	        frame1.setHeight(30);
			frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame1.setBox(frameBox);
			detailBand1.addElement(frame1);
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			JRFont reportPDFFont = JRFieldDesignUtil.getReportFont(reportType,locale,loginId);
			columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, true,false);
			normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, normalSize, false,false);
			pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", reportPDFFont, normalSize+1, true,false);
			// one header cell and one detail field per attribute
			for(int i=0;i<attributeList.size();i++){
				Properties attributeProp= (Properties)attributeList.get(i);
				Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID"); 
				
				if(!attributeId.equals(new Integer(11150))){ 
					String displayName=null;
					if(reportType.toLowerCase().equals("csvde")) {
						displayName=attributeProp.getProperty("ATTRIB_LDAP_NAME");
					}else{
						displayName=attributeProp.getProperty("ATTRIB_DISP_NAME");
						displayName=rb.getString(displayName);
					}
					
					// These names are compared after the display name has been chosen, so for
					// csvde they are LDAP names, and only csvde reports skip them.
					if(displayName.equals("lockoutTime") || displayName.equals("memberOf") || displayName.equals("lastLogon") || displayName.equals("badPasswordTime") || displayName.equals("badPwdCount") || displayName.equals("lastLogoff") || displayName.equals("pwdLastSet")){// csvde reports leave out these ldap attributes
						if(reportType.toLowerCase().equals("csvde")){
							continue;
						}
					}
					
					if(columnWidths!=null && columnWidths.get(attributeId)!=null){
						width=(Integer)columnWidths.get(attributeId);
					}
					JRDesignField field = new JRDesignField();
					// Here fields are named by attribute id, not by column name, so the data
					// source for this layout must be keyed by the id.
					field.setName(attributeId.toString());
					field.setValueClass(String.class);
					jasperDesign.addField(field);
					JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x, 0, width,30, columnFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);
					txt.setMode((byte)1);
					txt.setStretchType((byte)1);
        			txt.setPositionType((byte)2);
					txt.setKey(attributeId.toString());
					txt.setPrintRepeatedValues(true);
					txt.setRemoveLineWhenBlank(false);
					txt.setPrintInFirstWholeBand(false);
					txt.setPrintWhenDetailOverflows(false);
					JRBaseBox box=new JRBaseBox();
					box.setTopBorder((byte)5);
					box.setTopBorderColor(new Color(216,224,230));
					box.setBottomBorder((byte)5);
					box.setBottomBorderColor(new Color(216,224,230));
					box.setLeftPadding(8);
					txt.setBox(box);
					txt.setBackcolor(new Color(107,119,126));
					txt.setForecolor(Color.WHITE);
					txt.setText(displayName);
					
					if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1){
						JRDesignExpression express = new JRDesignExpression();
						express.setValueClass(Boolean.class);
  						// For spreadsheet and CSV output the column header band prints only on
  						// page 1, which keeps the header from repeating between rows. The
  						// expression is set again for every attribute but always has the same
  						// value.
  						express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
						columnHeaderBand.setPrintWhenExpression(express);
					}

					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, 0, width, 30, normalFont,new Color(255,255,255), new Color(0,0,0), (byte)1, (byte)2);

					txtField.setBox(box);
					txtField.setBackcolor(new Color(107,119,126));
					txtField.setForecolor(Color.WHITE);

					detailBand1.setSplitAllowed(true);
					if(reportType.toLowerCase().indexOf("xls")!=-1){
						// XLS output caps overflowing text at 30000 characters and does not
						// reprint the field on overflow.
						txtField.setMaxCharsForOverflow(30000L);
						txtField.setPrintWhenDetailOverflows(false);
					}else{
						txtField.setPrintWhenDetailOverflows(true);
					}
					txtField.setPrintRepeatedValues(true);
					txtField.setPrintInFirstWholeBand(true);
					
					if(attributeId.equals(new Integer(1037))){
						txtField.setStyledText(true);
						txtField.setMarkup("html");
					}
					JRDesignExpression exp = new JRDesignExpression();
					exp.setValueClass(String.class);
					exp.setText("$F{"+attributeId+"}");
					txtField.setExpression(exp);
					// The value fields are added to the header band's frame, the same one as the
					// headings, while frame1 in detailBand1 stays empty.
					frame.addElement(txtField);
					x+=width+0;
				}
			}
			
			// one sub-report band per heading of the class
			for(int i=0;i<noOfHeadingsForAClass;i++){
				// Every sub-report reuses the first entry's NAME and compiled design; only the
				// field suffix and the category file change with i.
				Properties subReportProp = (Properties)subAttributeList.get(0);
				String name = (String)subReportProp.get("NAME");
				
				JRDesignField field = new JRDesignField();
				// The loop index is appended so each sub-report gets its own data source field,
				// e.g. NAME0, NAME1.
				name = name.concat(String.valueOf(i));
				field.setName(name);
				field.setValueClass(JRDataSource.class);
				jasperDesign.addField(field);
				
				JasperDesign subJasperDesign = (JasperDesign)subReportProp.get("SUBREPORT_DESIGN");
				JRDesignSubreport jasperReport = new JRDesignSubreport(subJasperDesign);
				String subCategoryName = (String)((Properties)subHeadingArray.get(i)).get("CATEGORY_NAME");
				
				// The compiled sub-report is found on disk under server.home as
				// <CATEGORY_NAME>.jasper; subHeadingArray needs at least noOfHeadingsForAClass
				// entries.
				String jasperDir = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"adsm"+File.separator+"jasperreports"+File.separator+"jasper";
				String des = jasperDir+File.separator+subCategoryName+".jasper";
				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(JRDataSource.class);
				exp.setText("$F{"+name+"}");
				JRDesignExpression exp1 = new JRDesignExpression();
				exp1.setValueClass(String.class);
				// Backslashes are doubled because the path is placed inside a string literal in
				// the report expression; without this, Windows separators would be read as
				// escapes.
				des = des.replace("\\","\\\\");
				exp1.setText("\""+des+"\"");
				  
				jasperReport.setDataSourceExpression(exp);
				jasperReport.setExpression(exp1);
				
				JRDesignFrame subFrame = new JRDesignFrame();
				subFrame.setX(0);
				subFrame.setY(0);
				subFrame.setWidth(columnWidth);
				subFrame.setHeight(60);
				subFrame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				
				// frameBox is shared by every frame, so adding the bottom border for the last
				// heading also draws it on the header frame, the row frame and every earlier
				// sub-report frame.
				if(i==noOfHeadingsForAClass-1){
					frameBox.setBottomBorder((byte)5);
					frameBox.setBottomBorderColor(new Color(216,224,230));					
				}
				subFrame.setBox(frameBox);
				JRDesignBand subReportBand = new JRDesignBand();
				subReportBand.setHeight(60);
				subReportBand.addElement(subFrame);
				subFrame.addElement(jasperReport);
				
				((JRDesignSection)jasperDesign.getDetailSection()).addBand(subReportBand);
			}
		}catch(Exception e){
			// Any failure is printed and swallowed, so the caller gets a partly built design and
			// no exception.
			e.printStackTrace();
		}
	}
}
