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
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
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
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Builds report bands, frames, headers and sub-report elements for the
 * group view and band sub-report layouts.
 */
public class JRDesignUtil {

	/**
	 * These layout values are shared static state. Both fill methods reset them on every call, so
	 * a value set between calls does not carry into the next layout.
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
	 * Builds the group view layout. Each attribute gets a cell inside one dark frame in a new
	 * detail band, and each entry of subrptlist gets its own 60-high detail band holding a
	 * sub-report. Any exception is printed and the method returns, leaving jasperDesign partly
	 * built.
	 */
	public static void fillGroupViewBand(Hashtable htColumnSizes,	JasperDesign jasperDesign, 
	        JRDesignBand columnHeaderBand, JRDesignBand detailBand, 
	        ArrayList attrList, String rType,AdventNetResourceBundle rb, Long loginId, Locale locale,ArrayList subrptlist, boolean isIncludeCompLogo) {
		
		boolean splitAllowed = false;
	    
	    /** This page includes report layout properties**/
										
		columnWidth = jasperDesign.getColumnWidth();
		columnSpacing = 0;
		leftMargin = 30;
		rightMargin = 30;
		topMargin = 20;
		bottomMargin = 20;
		int x = 0;
		int y = 0;
		int width = columnWidth;
		// The column width is split evenly across the attributes, for example 535 / 5 = 107. A
		// list with one or zero entries keeps the full column width.
		if(attrList.size() > 1){
			width = columnWidth / attrList.size();
		}		
		normalSize =9;
		groupPad = 10;
		
		try {
		    JRDesignBand columnDetailedBand = new JRDesignBand();
		    JRDesignBand definedBand = new JRDesignBand();
		    ((JRDesignSection) jasperDesign.getDetailSection()).addBand(columnDetailedBand);
		    
	   		/**  This method test whether to disable title, paging Header, page Footer and Column Header band or not in excel**/ 	
	   		boolean exportBoolean = JRFieldDesignUtil.getExportDisableTitleHeaderBandXlsx();
	   		columnDetailedBand.setHeight(30);
		    definedBand.setHeight(30);
			columnHeaderBand.setHeight(0);
						
			// A null login falls back to the admin login id, which is then used to pick the report
			// font.
			if(loginId == null){
				loginId = DelegationUtil.ADMIN_LOGIN_ID;
			}
			// When the xlsx export flag disables the title and header bands, the logo is dropped
			// as well. CSV output never gets a logo.
			if((rType.toLowerCase().indexOf("xlsx") != -1) && exportBoolean){
				isIncludeCompLogo = false;
			} 
			if (rType.toLowerCase().indexOf("csv") == -1){
				if(isIncludeCompLogo)
					JRFieldDesignUtil.addLogo(jasperDesign, rType);
			}
			
			JRBaseBox framebox = new JRBaseBox();
			framebox.setLeftBorder((byte)5);
			framebox.setLeftBorderColor(new Color(216,224,230));
			framebox.setRightBorder((byte)5);
			framebox.setRightBorderColor(new Color(216,224,230));
			JRDesignFrame frame = new JRDesignFrame();
			frame.setX(0);
			frame.setY(0);
			frame.setWidth(columnWidth);
			frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			frame.setBackcolor(new Color(51,51,51));
			frame.setBox(framebox);
			columnDetailedBand.addElement(frame);
						
			JRDesignReportFont columnFont = null;
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			
			 /** Calling method to get language specified font**/			 
			JRFont jrFont = JRFieldDesignUtil.getReportFont(rType, locale, loginId);
	         
	        /** Passing font key, report font, font size and style flags**/
	        columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,true, false);
	         
	        /** Passing font key, report font, font size and style flags**/
	     	normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,false, false);
			
	     	/** Passing font key, report font, font size and style flags**/
	     	pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", jrFont,normalSize+1,true, false);			
										
			/** Adding static text for column headers **/
			for (int i = 0; i < attrList.size(); i++) {
			    Properties p = (Properties) attrList.get(i);
				Integer name = (Integer) p.get("ATTRIB_ID");
				if(name.equals(new Integer(11150))){
				    continue;
				}
				String text = null;				
				if(rType.toLowerCase().equals("csvde")){//CSVDE_SUPPORT				    
					text = p.getProperty("ATTRIB_LDAP_NAME");
				}else{
					text = p.getProperty("ATTRIB_DISP_NAME");
					text = rb.getString(text);
				}
				
				// && binds tighter than ||, so every column passes for any rType other than
				// "csvde". For "csvde" only, the listed LDAP names are skipped and take no space.
				if (!text.equals("lockoutTime") && !text.equals("memberOf") && !text.equals("lastLogon") && !text.equals("badPasswordTime")&& !text.equals("badPwdCount") && !text.equals("lastLogoff") && !text.equals("pwdLastSet")|| !rType.toLowerCase().equals("csvde")) {				
    				// A size from htColumnSizes replaces width for this column and stays in effect
    				// for every later column that has no entry of its own.
    				if(htColumnSizes != null && htColumnSizes.get(name) != null) {
    				    width = (Integer) htColumnSizes.get(name);
    				}
    				JRDesignField field = new JRDesignField();
    				field.setName(name.toString());
    				field.setValueClass(String.class);
    				jasperDesign.addField(field);
    				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x,y, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte) 1,
    						(byte) 2);
    				txt.setMode((byte)1);
    				txt.setStretchType((byte)1);
    				txt.setPositionType((byte)2);
    				txt.setKey(name.toString());
    				txt.setPrintRepeatedValues(true);
    				txt.setRemoveLineWhenBlank(false);
    				txt.setPrintInFirstWholeBand(false);
    				txt.setPrintWhenDetailOverflows(false);
    				JRBaseBox box = new JRBaseBox();
    				box.setTopBorder((byte)5);
    				box.setTopBorderColor(new Color(216,224,230));
    				box.setBottomBorder((byte)5);
    				box.setBottomBorderColor(new Color(216,224,230));
    				box.setLeftPadding(8);
    				txt.setBox(box);
    				txt.setBackcolor(new Color(107,119,126));
    				txt.setForecolor(Color.WHITE);
    				txt.setText(text);
    				
    				if(rType.toLowerCase().indexOf("xls") != -1 || rType.toLowerCase().indexOf("csv") != -1){
	    				JRDesignExpression express = new JRDesignExpression();
	    				express.setValueClass(Boolean.class);
	    				// For xls and csv output the column header band prints only on page 1, so
	    				// the headers are not repeated down the sheet.
	    				express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
	    				columnHeaderBand.setPrintWhenExpression(express);
    				}
					 JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, y, width, 30, normalFont,
		                        new Color(255,255,255), new Color(0,0,0), (byte) 1,(byte) 2);
					 txtField.setBox(box);
		             txtField.setBackcolor(new Color(107,119,126));
		             txtField.setForecolor(Color.WHITE);
		             definedBand.setSplitAllowed(true);
		            
		             if(rType.toLowerCase().indexOf("xls") != -1) {
		                // For xls, long values are kept in one cell of up to 30000 characters
		                // rather than overflowing into a new band.
		                txtField.setMaxCharsForOverflow(30000);
		                txtField.setPrintWhenDetailOverflows(false);
		             } else {
		                txtField.setPrintWhenDetailOverflows(true);
		             }
		           
		             txtField.setPrintRepeatedValues(true);
		             txtField.setPrintInFirstWholeBand(true);
		           
		             if(name.equals(new Integer(1037))) {
		            	 txtField.setStyledText(true);
		            	 txtField.setMarkup("html");
		             }
		             
		             JRDesignExpression exp = new JRDesignExpression();
		           
		             exp.setValueClass(String.class);
		             exp.setText("$F{" + name + "}");
		             txtField.setExpression(exp);
		             frame.addElement(txtField);
		             // Columns are laid out left to right. x is the running sum of the widths
		             // already placed.
		             x += width + 0;
				}
			 }
			
			// ------------------------- Subreports ------------------------ //
	         
			for (int i = 0; i < subrptlist.size(); i++) {
		        Properties p = (Properties) subrptlist.get(i);
		        String subname = (String)p.get("NAME");
		        JRDesignField field = new JRDesignField();
		        field.setName(subname);
		        field.setValueClass(JRDataSource.class);
		        jasperDesign.addField(field);

		        JasperDesign subJrDesign =  (JasperDesign)p.get("SUBREPORT_DESIGN");
		         JRDesignSubreport subreport = new JRDesignSubreport(subJrDesign);
		         String jdir = (String) System.getProperty("server.home");
		         String des = jdir + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
		         // The sub-report is looked up by its NAME under server.home. The same NAME is the
		         // field that supplies its data source.
		         des = des + File.separator + subname + ".jasper";
		         JRDesignExpression exp = new JRDesignExpression();
		         exp.setValueClass(JRDataSource.class);
		         exp.setText("$F{" + subname + "}");
		         JRDesignExpression exp1 = new JRDesignExpression();
		         exp1.setValueClass(String.class);
		         // The path goes inside a quoted string expression, so backslashes are doubled.
		         // For example, C:\a\b.jasper becomes "C:\\a\\b.jasper" in the expression text.
		         des = des.replace("\\", "\\\\");
		         exp1.setText("\"" + des + "\"");
		         subreport.setDataSourceExpression(exp);
		         subreport.setExpression(exp1);
		         JRDesignFrame frame1 = new JRDesignFrame();
		         frame1.setX(0);
		         frame1.setY(0);
		         frame1.setWidth(columnWidth);
		         frame1.setHeight(60);
		         frame1.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		         // Only the last sub-report band gets a bottom border, which closes the outline
		         // drawn by the side borders of framebox.
		         if(i == subrptlist.size()-1){
		        	 framebox.setBottomBorder((byte)5);
					 framebox.setBottomBorderColor(new Color(216,224,230));
				}
				frame1.setBox(framebox);
		        JRDesignBand subBand = new JRDesignBand();
		        subBand.setHeight(60);
		        subBand.addElement(frame1);
		        frame1.addElement(subreport);
		        ((JRDesignSection) jasperDesign.getDetailSection()).addBand(subBand);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a two-part layout. The first attribute is placed in a frame in the main detail band.
	 * Every other attribute goes into a sub-report loaded from fileName, which is then compiled
	 * next to the report as <design name>_sub.jasper. Any exception is printed and the method
	 * returns.
	 */
	public static void fillBandSubReport(Hashtable htColumnSizes,JasperDesign jasperDesign, 
	            JRDesignBand columnHeaderBand, JRDesignBand detailBand,
	             ArrayList attrList, String rType,AdventNetResourceBundle rb, Long loginId, Locale locale,String fileName,String heading,boolean isAddPadding, boolean isInsertSerialNo) {
		
		boolean splitAllowed = false;
	     
	    /** This page includes report layout properties**/
										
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
		// This division runs before the try block, so an empty attrList throws ArithmeticException
		// to the caller.
		int width = columnWidth / attrList.size();		
		normalSize = 9;
		groupPad = 10;
		
		try {
		    
		    columnHeaderBand.setHeight(30);
		    detailBand.setHeight(30);
		    detailBand.setSplitType(SplitTypeEnum.PREVENT);
		    
		    JRStyle[] styles = jasperDesign.getStyles();
		    
		    JRDesignReportFont columnFont = null;			
			JRDesignReportFont normalFont = null;
			JRDesignReportFont pageFooterFont = null;
			
			 JRFont jrFont = JRFieldDesignUtil.getReportFont(rType, locale, loginId);			 
		     columnFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,true, false);
		     normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", jrFont,normalSize,false, false);
			 pageFooterFont = JRFieldDesignUtil.getJRDesignReportFont("pagefooter_reportname", jrFont,normalSize+1,true, false);			

			 JRDesignBand titleBand =  ((JRDesignBand)jasperDesign.getTitle());			
			 titleBand.setHeight(30);

			JRDesignStaticText headTxt = JRFieldDesignUtil.getJRDesignStaticText(x,y, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte) 1,(byte) 2);
			headTxt.setMode((byte)1);
			headTxt.setStretchType((byte)1);
			headTxt.setPositionType((byte)2);
			headTxt.setForecolor(Color.BLACK);
			headTxt.setText(heading);
			titleBand.addElement(headTxt);
		 
		    
		     JasperDesign subJrDesign =  JRXmlLoader.load(fileName);
		     // The sub-report is sized to the columns after the first, using the even-split width
		     // computed above. For example, 535 - 107 = 428 with five attributes. Sizes taken
		     // later from htColumnSizes do not change it.
		     subJrDesign.setPageWidth(columnWidth - width);
		     // The sub-report page is one 30-high row with no margins, so each of its detail rows
		     // lines up with the main detail band.
		     subJrDesign.setPageHeight(30);
		     subJrDesign.setColumnWidth(columnWidth - width);
		     subJrDesign.setTopMargin(0);
		     subJrDesign.setBottomMargin(0);
		     subJrDesign.setLeftMargin(0);
		     subJrDesign.setRightMargin(0);
             
		    
		    JRDesignBand dBand  =  ((JRDesignBand)subJrDesign.getDetail());
		    dBand.setHeight(30);
		     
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

			
			JRDesignFrame frame = new JRDesignFrame();
			frame.setX(0);
			frame.setY(0);
			// With padding the frame is narrowed by 12, leaving a gap at the right edge of the
			// column.
			if(isAddPadding){
				frame.setWidth(columnWidth-12);
			}else{
				frame.setWidth(columnWidth);
			}
			
			frame.setHeight(30);
			frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		
			frame.setBox(box);
			// This needs the main design to define at least one style. An empty array throws and
			// ends the build.
			frame.setStyle(styles[0]);
			detailBand.addElement(frame);
									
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
			
			// The serial number column takes the first 50 units, so the attribute columns start at
			// x = 50.
			if(isInsertSerialNo){
				String text = "serialNo";
				String nameTxt = rb.getString("admp.reports.common.export.Serial_no");
				JRFieldDesignUtil.addFieldToSubJasper(jasperDesign, columnHeaderBand, columnFont, normalFont, box, frame, 0, 0, 50, 30, nameTxt, text);
				x = 50;
			}
			
			for (int i = 0; i < attrList.size(); i++) {
			    Properties p = (Properties) attrList.get(i);
				Integer name = (Integer) p.get("ATTRIB_ID");
				if(name.equals(new Integer(11150))){
				    continue;
				}
				String text = null;
				
				if(rType.toLowerCase().equals("csvde")){//CSVDE_SUPPORT
					text = p.getProperty("ATTRIB_LDAP_NAME");
				}else{
					text = p.getProperty("ATTRIB_DISP_NAME");
					text = rb.getString(text);
				}
				String tableName =  p.getProperty("TABLE_NAME");
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				
				if (!text.equals("lockoutTime") && !text.equals("memberOf") && !text.equals("lastLogon") && !text.equals("badPasswordTime")&& !text.equals("badPwdCount") && !text.equals("lastLogoff") && !text.equals("pwdLastSet")|| !rType.toLowerCase().equals("csvde")) {				
    				if(htColumnSizes != null && htColumnSizes.get(name) != null) {
    				    width = (Integer) htColumnSizes.get(name);
    				}
    				JRDesignField field = new JRDesignField();
    				field.setName(name.toString());
    				field.setValueClass(String.class);
    				// Only the attribute at index 0 is a field of the main design. It is added
    				// together with "permission", which feeds the sub-report its rows. All other
    				// attribute fields belong to the sub-report design. If index 0 is the skipped
    				// attribute, neither field is added to the main design.
    				if(i == 0){
        			    jasperDesign.addField(field);
        			    JRDesignField field1 = new JRDesignField();
        				field1.setName("permission");
        				field1.setValueClass(JRRewindableDataSource.class);
        				jasperDesign.addField(field1);
    			     }else{
                        subJrDesign.addField(field);
    			     }
    				
    				JRDesignStaticText txt = JRFieldDesignUtil.getJRDesignStaticText(x,y, width, 30, columnFont, new Color(255,255,255), new Color(0,0,0),(byte) 1,
    						(byte) 2);
    				txt.setMode((byte)1);
    				txt.setStretchType((byte)1);
    				txt.setPositionType((byte)2);
    				txt.setKey(name.toString());
    				txt.setPrintRepeatedValues(true);
    				txt.setRemoveLineWhenBlank(false);
    				txt.setPrintInFirstWholeBand(false);
    				txt.setPrintWhenDetailOverflows(false);
    				txt.setBox(box);
    				txt.setBackcolor(new Color(218,225,231));
    				txt.setForecolor(Color.BLACK);
    				txt.setText(text);
    				
    				 // The header band prints only on the first page for xls and csv, as in the
    				 // group view.
    				 if(rType.toLowerCase().indexOf("xls") != -1 || rType.toLowerCase().indexOf("csv") != -1){
	    				JRDesignExpression express = new JRDesignExpression();
	    				express.setValueClass(Boolean.class);
	    				express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
	    				columnHeaderBand.setPrintWhenExpression(express);
    				}
    				
    				columnHeaderBand.addElement(txt);

					JRDesignTextField txtField = JRFieldDesignUtil.getJRDesignTextField(x, y, width, 30, normalFont,
		                        new Color(255,255,255), new Color(0,0,0), (byte) 1,(byte) 1);
					
		             if(rType.toLowerCase().indexOf("xls") != -1) {
		                txtField.setMaxCharsForOverflow(30000);
		                txtField.setPrintWhenDetailOverflows(false);
		             } else {
		                txtField.setPrintWhenDetailOverflows(true);
		             }
		           
		             if(name.equals(new Integer(1037))) {
		            	 txtField.setStyledText(true);
		            	 txtField.setMarkup("html");
		             }
		             txtField.setPrintInFirstWholeBand(true);
		             txtField.setMode((byte)2);
		                
		             // The first column goes into the main frame; the rest go into the sub-report detail band
		             if(i == 0){
		            	 txtField.setPrintRepeatedValues(false);
		                 txtField.setPrintWhenDetailOverflows(false);
		                 txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
		                                
		                 JRDesignExpression exp = new JRDesignExpression();
		                 exp.setValueClass(String.class);
			             exp.setText("$F{" + name + "}");
			             txtField.setExpression(exp);
			             frame.addElement(txtField);
		                 txtField.setBox(box);
		             } else{
		                 txtField.setPrintRepeatedValues(true);
		                 txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
		                 txtField.setBox(box);
	                     JRFieldDesignUtil.setDesignExpression(detailBand, ((Integer)p.get("ATTRIB_ID")),rb, box,txtField, width, x, loginId, jrFont);		                     
	                     dBand.addElement(txtField);
		             } 
			             
		             x += width + 0; 
				   }
			}
			
			// The sub-report reads its rows from $F{permission}. It loads the compiled file
			// written below, so the file name here must match the compile target.
			JRDesignSubreport subreport = new JRDesignSubreport(subJrDesign);
	         String jdir = (String) System.getProperty("server.home");
	         String des = jdir + File.separator + "webapps" + File.separator + "adsm" + File.separator + "jasperreports" + File.separator + "jasper";
	         des = des + File.separator + jasperDesign.getName() + "_sub.jasper";
	         JRDesignExpression exp = new JRDesignExpression();
	         exp.setValueClass(JRDataSource.class);
	         exp.setText("$F{permission}");
	         JRDesignExpression exp1 = new JRDesignExpression();
	         exp1.setValueClass(String.class);
	         des = des.replace("\\", "\\\\");
	         exp1.setText("\"" + des + "\"");
	         subreport.setDataSourceExpression(exp);
	         subreport.setExpression(exp1);
	         subreport.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
	         subreport.setX(0);
	         subreport.setHeight(30);
	       
	         frame.addElement(subreport);
             // Compiling after every column is added makes the .jasper file on disk include all
             // the fields and text fields placed in subJrDesign.
             JasperCompileManager.compileReportToFile(subJrDesign,des);
		 } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
