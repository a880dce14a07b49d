/*
 * Builds and tunes JasperReports designs for exported reports: it picks PDF fonts from a user
 * setting or the locale, creates header cells and value cells and binds them to report fields,
 * adds a logo to the title band, clears or keeps bands for each export format, and derives sheet
 * names and file names. Four export flags are read from system parameters once, when the class
 * loads, and every method that consults them sees those load-time values. A design is usually
 * filled in steps: fields and cells are added with addFieldToJasper or setDesignExpression, then
 * addLogo, alignBands and setPDFFontForPageHeaderTitleBand adjust the bands before the report is
 * filled.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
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
import net.sf.jasperreports.engine.type.StretchTypeEnum;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class JRFieldDesignUtil 
{
	/**
	 * These flags are fixed at class load through getDBValue, so a parameter changed later has no
	 * effect here until the class is loaded again.
	 */
	private static boolean showSerialNo 					= getDBValue("EXPORT_SHOW_SERIAL_NO");
	private static boolean showSummary  					= getDBValue("EXPORT_SHOW_SUMMARY");
	private static boolean enableDescription  				= getDBValue("EXPORT_ENABLE_DESCRIPTION");
	private static boolean exportDisableTitleHeaderBandXlsx = getDBValue("EXPORT_DISABLE_TITLE_HEADER_BAND_XLSX");

	/**
	 * Excel limits a worksheet name to 31 characters; getXlsxSheetName cuts names to this length.
	 */
	private static int XLSX_SHEETNAME_MAX_LENGTH			= 31;
	
	/**
	 * A missing parameter counts as true. A stored value is true only when it equals "true"
	 * ignoring case, so "yes" or "1" gives false.
	 */
	public static boolean getDBValue(String columnName)
	{
		boolean value = true;
		String dbValue = ADSMPersUtil.getSyMParameter(columnName);
		if(dbValue!=null)
		{
			value = Boolean.valueOf(dbValue);
		}
		return value;
	}

	/**
	 * Copies the PDF font name and encoding from reportPDFFont into a new named report font. The
	 * PDF font name is also used as the font name, and the font is not embedded in the PDF.
	 */
	public static JRDesignReportFont getJRDesignReportFont( String name, JRFont reportPDFFont, int size, boolean bold, boolean isDefault)
	{
		JRDesignReportFont font = new JRDesignReportFont();
		
		font.setName(name);
		font.setDefault(isDefault);
		String fontName = reportPDFFont.getPdfFontName();
		String fontEncoding = reportPDFFont.getPdfEncoding();
		
		font.setFontName(fontName);
		font.setSize(size);
		font.setBold(bold);
		font.setPdfFontName(fontName);
		font.setPdfEncoding(fontEncoding);
		font.setPdfEmbedded(false);
		return font;
	}
	
	/**
	 * Helvetica with the Cp1252 code page, used for every export type other than PDF.
	 */
	public static JRFont getDefaultReportFont()
	{
		JRFont reportPDFFont = new JRDesignReportFont();
		reportPDFFont.setPdfFontName("Helvetica");
		reportPDFFont.setPdfEncoding("Cp1252");
		return reportPDFFont;
	}

	/**
	 * Only a type equal to "pdf" ignoring case gets the user or locale font. The check is exact
	 * equality, while setPDFFontForPageHeaderTitleBand matches any type that contains "pdf".
	 */
	public static JRFont getReportFont(String reportType, Locale locale, Long loginId)
	{
		JRFont reportPDFFont = new JRDesignReportFont();
		if(reportType.toLowerCase().equals("pdf"))
		{
			reportPDFFont = getPDFExporterFont(locale, loginId);
		}
		else
		{
			reportPDFFont = getDefaultReportFont();
		}
		return reportPDFFont;
	}
	
	/**
	 * A per-user JSON setting with "format" and "font" keys wins over the locale. When that
	 * setting is absent or empty, the locale's language picks the font; if the language is not
	 * listed, the result is Helvetica with CP1252. If an exception is thrown before the two
	 * setters, for example when a JSON key is missing, it is printed and the font comes back
	 * without a PDF name or encoding.
	 */
	public static JRFont getPDFExporterFont(Locale locale, Long loginId)
	{
		JRFont font = new JRDesignReportFont();
		try
		{
			String pdfEncoding = "CP1252";
			String	 pdfFont   = "Helvetica";

			String encodingFormat = "";
			if(loginId != null)
			{
				encodingFormat = ADMPUserHandler.getUserPersonalDetails(loginId,"EXPORT_ENCODING_FORMAT");//No i18n
			}
			if(encodingFormat == null || encodingFormat.equalsIgnoreCase(""))
			{
				// Japanese, Chinese and Korean switch to a built-in CJK font with a matching UCS-2
				// encoding. Polish and Turkish keep Helvetica and change only the code page.
				// Arabic and Hebrew ("iw" is Java's code for Hebrew) load a TrueType file with the
				// Identity-H encoding.
				String lang = locale.getLanguage();
				if("ja".equals(lang))//No i18n
				{
					pdfFont =  "KozMinPro-Regular";
					pdfEncoding = "UniJIS-UCS2-H";//No i18n
				}
				else if("zh".equals(lang))//No i18n
				{
					pdfFont =  "STSong-Light";
					pdfEncoding = "UniGB-UCS2-H";//No i18n
				}
				else if("pl".equals(lang))//No i18n
				{
					pdfEncoding = "Cp1250";//No i18n
				}
				else if("ko".equals(lang))//No i18n
				{
					pdfFont =  "HYGoThic-Medium";
					pdfEncoding = "UniKS-UCS2-H";//No i18n
				}
				else if("tr".equals(lang))//No i18n
				{
					pdfEncoding = "Cp1254";//No i18n
				}
				else if("ar".equals(lang) || "iw".equals(lang))//No i18n
				{
					pdfFont = getLocalFontPath("arial.ttf");
					pdfEncoding = "Identity-H";//No i18n
				}
			}
			else
			{
				// get throws when a key is absent, so both "format" and "font" must be present in
				// the stored JSON.
				JSONObject encodingObject = new JSONObject(encodingFormat);
				pdfEncoding = (String) encodingObject.get("format");//No i18n
				pdfFont = (String) encodingObject.get("font");//No i18n
			}
			font.setPdfEncoding(pdfEncoding);
			font.setPdfFontName(pdfFont);
			System.out.println("The getPDFExporterFont - pdfFont and pdfEncoding :: " + pdfFont + " - " + pdfEncoding);//No i18n
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return font;
	}
	
	/**
	 * Builds a path under the Windows font directory, taken from the WINDIR variable, with forward
	 * slashes. For example, a WINDIR of C:\Windows and the name arial.ttf give
	 * C:/Windows/Fonts/arial.ttf.
	 */
	public static String getLocalFontPath(String fontName)
	{
		String fontPath = "";
		try
		{
			fontPath = System.getenv("WINDIR");//No i18n
			fontPath = fontPath.replace("\\", "/");//No i18n
			fontPath = fontPath.concat("/Fonts/"+fontName);//No i18n
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fontPath;
	}
	
	/**
	 * Applies the user or locale PDF font at size 10 to the text fields of the title, column
	 * header, detail, page header and page footer bands. Static text elements keep their fonts.
	 * All five bands must exist, because a null band throws here and nothing catches it.
	 */
	public static void setPDFFontForPageHeaderTitleBand(String reportType,JasperDesign jasperDesign, Locale locale, Long loginId)
	{
		if(reportType.toLowerCase().indexOf("pdf") != -1)//No i18n
		{
			JRFont reportPDFFont = getPDFExporterFont(locale,loginId);
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", reportPDFFont, 10, false, false);//No i18n
			
			JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
			JRElement []elements = titleBand.getElements();
			for(int i=0; i< elements.length; i++)
			{
				if(elements[i] instanceof JRDesignTextField)
				{
					((JRDesignTextField)elements[i]).setFont(normalFont);
				}
			}
			JRDesignBand columnHeaderBand = (JRDesignBand)jasperDesign.getColumnHeader();
			JRElement []columnHeaderelements = columnHeaderBand.getElements();
			for(int i=0; i< columnHeaderelements.length; i++)
			{
				if(columnHeaderelements[i] instanceof JRDesignTextField)
				{
					((JRDesignTextField)columnHeaderelements[i]).setFont(normalFont);
				}
			}
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			JRElement []detailelements = detailBand.getElements();
			for(int i=0; i< detailelements.length; i++)
			{
				if(detailelements[i] instanceof JRDesignTextField)
				{
					((JRDesignTextField)detailelements[i]).setFont(normalFont);
				}
			}
			JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader();
			JRElement []elements1 = pageHeaderBand.getElements();
			for(int i=0; i< elements1.length; i++)
			{
				if(elements1[i] instanceof JRDesignTextField)
				{
					((JRDesignTextField)elements1[i]).setFont(normalFont);
				}
			}
			JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
			JRElement []elements2 = pageFooterBand.getElements();
			for(int i=0; i< elements2.length; i++)
			{
				if(elements2[i] instanceof JRDesignTextField)
				{
					((JRDesignTextField)elements2[i]).setFont(normalFont);
				}
			}
		}
	}
	
	/**
	 * Creates an opaque static text at the given position. A negative alignment byte or a null
	 * color leaves the JasperReports default in place.
	 */
	public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign)
	{
		JRDesignStaticText stxt = new JRDesignStaticText();
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(height);	
		stxt.setMode((byte)1);
		stxt.setPositionType( (byte)2 );
		JRPropertiesMap prep = stxt.getPropertiesMap();
		// Asks JasperReports to keep the whole text in the printed element even when it does not
		// fit the box.
		prep.setProperty("net.sf.jasperreports.print.keep.full.text", "true");
		if(font != null)
			stxt.setFont(font);
		if(hAlign >= 0)
			stxt.setTextAlignment(hAlign);
		if(vAlign >= 0)
			stxt.setVerticalAlignment(vAlign);
		if(backColor != null)
			stxt.setBackcolor(backColor);
		if(foreColor != null)
			stxt.setForecolor(foreColor);
		
		return stxt;
	}
	
	/**
	 * Same as the ten-argument form with stretching turned on, so the cell grows with the tallest
	 * element in its row.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign)
	{
		return getJRDesignTextField(x, y, width, height, font, backColor, foreColor, hAlign, vAlign, true);
	}

	/**
	 * A null value prints as blank. Stretch-with-overflow lets a long value add height instead of
	 * being cut. When isStrech is false, the field keeps its own height while the rest of the row
	 * stretches.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign, boolean isStrech)
	{
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(height);
		textField.setMode((byte)1);
		textField.setStretchWithOverflow(true);
		if(isStrech)
		{
			textField.setStretchType((byte)1);
		}
		textField.setPositionType( (byte) 2 );
		if(font != null)
			textField.setFont(font);
		if(hAlign >= 0)
			textField.setTextAlignment(hAlign);
		if(vAlign >= 0)
			textField.setVerticalAlignment(vAlign);
		if(backColor != null)
			textField.setBackcolor(backColor);
		if(foreColor != null)
			textField.setForecolor(foreColor);
		
		return textField;
	}

	/**
	 * Note the argument order: vertical alignment comes before horizontal here, unlike the text
	 * helpers. This overload does not stretch.
	 */
	public static JRDesignImage getJRDesignImage(int x, int y, int width, int height, Color backColor, Color foreColor, byte vAlign, byte hAlign)
	{
		return getJRDesignImage( x,  y,  width,  height,  backColor,  foreColor,  vAlign,  hAlign, false);
	}
	
	public static JRDesignImage getJRDesignImage(int x, int y, int width, int height, Color backColor, Color foreColor, byte vAlign, byte hAlign, boolean isStrech)
	{
		// The image starts with no expression; callers must set one before the design is compiled.
		JRDesignImage imgField = new JRDesignImage(null);
		imgField.setX(x);
		imgField.setY(y);
		imgField.setWidth(width);
		imgField.setHeight(height);
		imgField.setMode( (byte) 2 );	
		if(isStrech)
		{
			imgField.setStretchType((byte)1);
		}
		imgField.setPositionType( (byte) 2 );
		if(vAlign >= 0)
			imgField.setVerticalAlignment(vAlign);
		if(hAlign >= 0)
			imgField.setHorizontalAlignment(hAlign);
		if(backColor != null)
			imgField.setBackcolor(backColor);
		if(foreColor != null)
			imgField.setForecolor(foreColor);
		
		return imgField;
	}

	/**
	 * Binds the text field to the report field of that name as a String value. Any exception from
	 * building the expression is printed, not thrown.
	 */
	public static void setDesignExpression(JRDesignBand detailBand, String columnName1, AdventNetResourceBundle rb, JRBaseBox box, JRDesignTextField txtField, int width, int x, JRFont reportPDFFont)
	{
		try
    	{
			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText("$F{"+columnName1+"}");//No i18n
			txtField.setExpression(exp);
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Treats the field as a non-workflow attribute, so date handling below applies when the id is
	 * in the date list.
	 */
	public static void setDesignExpression(JRDesignBand detailBand, Integer columnName1, AdventNetResourceBundle rb, JRBaseBox box, JRDesignTextField txtField, int width, int x, Long loginId, JRFont reportPDFFont)
	{
		setDesignExpression( detailBand,  columnName1,  rb,  box,  txtField,  width,  x,  loginId,  reportPDFFont,  false);
	}
	
	/**
	 * Field names here are numeric attribute ids, so the expression reads like $F{1039}. For a
	 * workflow, or an id not in the date list, the field only shows the raw string. For a listed
	 * id, the given field becomes a formatted date that prints only when the print-when test is
	 * true, and a second text field with the same position and width is added to detailBand to
	 * show the raw or replacement text.
	 */
	public static void setDesignExpression(JRDesignBand detailBand, Integer columnName1, AdventNetResourceBundle rb, JRBaseBox box, JRDesignTextField txtField, int width, int x, Long loginId, JRFont reportPDFFont, boolean isWorkflow)
	{
		try
    	{
			// The font is built once here but is only used by the extra text field created for
			// date attributes.
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", reportPDFFont, 9, false, false);//No i18n

			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText("$F{"+columnName1+"}");//No i18n
			txtField.setExpression(exp);

			if(isWorkflow)
			{
				return;
			}
			
			// Attribute ids whose values are dates / times
			Integer[] attribIds = {1039, 1040, 1029, 1035, 1030, 1044, 2008, 2009, 3011, 3012, 3019, 5039, 5040, 6023, 6024, 8005, 8006, 1022, 9054, 9056, 9057, 10013, 10014, 11013, 11014, 1192, 3033, 1033, 3025, 1150, 11146, 7036, 7037, 1031, 17039, 17040};
			if(Arrays.asList(attribIds).contains(columnName1))
			{
				exp.setValueClass(Date.class);

				// The pattern joins the user's date format and time format with a space, and it is
				// also written as a literal into the generated expressions so that the conversion
				// uses the same format.
				Hashtable props = DateTimeUtil.getDateTimeFormats(loginId);
				String format = props.get("dateFormat")+" "+props.get("timeFormat");//No i18n
				txtField.setPattern(format);
			    
				// Ids 1031 and 1150 are converted with getDateFromLong, id 11146 is formatted
				// straight to a String, and every other listed id goes through
				// getDateFromFileTime. The login id is written into the expression text as a
				// literal.
				if(columnName1.intValue() == 1031 || columnName1.intValue() == 1150)
				{
					exp.setText("DateTimeUtil.getDateFromLong(new String(\""+format+"\"),Long.parseLong($F{"+columnName1+"}),Long.parseLong(String.valueOf("+loginId+")))");//No i18n
				}
				else if(columnName1.intValue() == 11146)
				{
					exp.setValueClass(String.class);
					exp.setText("DateTimeUtil.formatDate(Long.parseLong($F{"+columnName1+"}),Long.parseLong(String.valueOf("+loginId+")))");//No i18n
				}
				else
				{
					exp.setText("DateTimeUtil.getDateFromFileTime(new String(\""+format+"\"),Long.parseLong($F{"+columnName1+"}),Long.parseLong(String.valueOf("+loginId+")))");//No i18n
				}
			    
			    JRDesignExpression dateHandlingExp = new JRDesignExpression();

				dateHandlingExp.setValueClass(Boolean.class);
				// By default, "0" and "-" hide the formatted date, because those values cannot be
				// converted.
				dateHandlingExp.setText("$F{"+columnName1+"}.equals(\"0\") || $F{"+columnName1+"}.equals(\"-\")? Boolean.FALSE : Boolean.TRUE");//No i18n
				txtField.setPrintWhenExpression(dateHandlingExp);

				// This field has no print-when test of its own, and it keeps the raw field value
				// unless a branch below replaces its expression.
				JRDesignTextField staticTxtField = getJRDesignTextField(x,0, width, 30, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
				staticTxtField.setBox(box);
				staticTxtField.setPrintWhenDetailOverflows( true );
				staticTxtField.setPrintRepeatedValues( true );
				staticTxtField.setPrintInFirstWholeBand( true );
				detailBand.addElement(staticTxtField);
				
				JRDesignExpression staticTxtExp = new JRDesignExpression();
				staticTxtExp.setValueClass(String.class);
				staticTxtExp.setText("$F{"+columnName1+"}");//No i18n
				staticTxtField.setExpression(staticTxtExp);
				
				// For 1033, the second field always shows the localized "must change at next
				// logon" text in place of the raw value.
				if(columnName1.equals(new Integer(1033)))
				{
					dateHandlingExp.setText("$F{"+columnName1+"}.equals(\"0\") || $F{"+columnName1+"}.equals(\"-\")? Boolean.FALSE : Boolean.TRUE");//No i18n
					String defaultValue=rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");//No i18n
					staticTxtExp.setText("\""+defaultValue+"\"");//No i18n
				}
				else if(columnName1.equals(new Integer(17039))|| columnName1.equals(new Integer(17040)))
				{
					// For 17039 and 17040, the date prints only when DateTimeUtil.isLong accepts
					// the value, in place of the "0" or "-" check.
					dateHandlingExp.setText("DateTimeUtil.isLong($F{"+columnName1+"})?Boolean.TRUE :Boolean.FALSE");//No i18n
				}
				else if(columnName1.equals(new Integer(1150)))
				{
					// For 1150, "-1" is hidden as well. The second field maps "0" to the "must
					// change" text, "-1" to the "never expires" text, and any other value to "-".
					dateHandlingExp.setText("$F{"+columnName1+"}.equals(\"0\") || $F{"+columnName1+"}.equals(\"-1\") || $F{"+columnName1+"}.equals(\"-\")? Boolean.FALSE : Boolean.TRUE");//No i18n
					JRDesignExpression exp1 = new JRDesignExpression();
					exp1.setValueClass(String.class);
					exp1.setText("$F{"+columnName1+"}.equals(\"0\")? \""+rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon")+"\": ($F{"+columnName1+"}.equals(\"-1\")?\""+rb.getString("admp.reports.user.pwd_exp_date.never_expires")+"\":\"-\")");//No i18n
					staticTxtField.setExpression(exp1);
				}
				else if(columnName1.equals(new Integer(1031)))
				{
					// For 1031, the field value is parsed back with the user's date format,
					// replacing the getDateFromLong expression set above. The date is hidden when
					// the value is one of three localized phrases or "-".
					exp.setText("DateTimeUtil.getDateFormat(new Long("+loginId+")).parse("+"$F{"+columnName1+"})");//No i18n
					dateHandlingExp.setText("$F{"+columnName1+"}.equals(\""+rb.getString("admp.reports.common.customized_column_values.end_of_yesterday")+"\") || $F{"+columnName1+"}.equals(\""+rb.getString("admp.reports.common.customized_column_values.end_of_today")+"\") || $F{"+columnName1+"}.equals(\""+rb.getString("admp.reports.user.account_exp_date.never_expires")+"\") || $F{"+columnName1+"}.equals(\"-\")? Boolean.FALSE : Boolean.TRUE");//No i18n
					JRDesignExpression exp1 = new JRDesignExpression();
					exp1.setValueClass(String.class);
					exp1.setText("$F{"+columnName1+"}.equals(\"-\")?\"-\":$F{"+columnName1+"}");//No i18n
					staticTxtField.setExpression(exp1);
				}
			}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a header cell to the column header band and a value cell to the detail band at the same
	 * x and width, and registers a String field for the value. When fieldName is null, the display
	 * name is also the field name. JasperDesign.addField throws on a duplicate field name, and
	 * that exception reaches the caller.
	 */
	public static void addFieldToJasper(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, JRDesignReportFont columnFont, JRDesignReportFont normalFont, int x, int y, int width, int height,int columnHeight,String displayName,String fieldName, AdventNetResourceBundle rb, Long loginId, String reportType, Locale locale) throws Exception
	{
        if(fieldName==null)
        {
        	fieldName = displayName;
        }

        JRDesignStaticText txt 	= getJRDesignStaticText(x, 0, width, columnHeight, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
		txt.setMode( (byte) 1 );
		txt.setStretchType((byte)1);
		txt.setPositionType( (byte) 2 );
		txt.setKey(displayName.toString());
		txt.setPrintRepeatedValues( true );
		txt.setRemoveLineWhenBlank( false );
		txt.setPrintInFirstWholeBand( false );
		txt.setPrintWhenDetailOverflows( false );
		
		// One box instance is shared by the header cell and the value cell, so a later change to
		// it affects both.
		JRBaseBox box = new JRBaseBox();
		box.setTopBorder((byte)5);
		box.setTopBorderColor(new Color(155, 166, 109));
		box.setLeftBorder((byte)5);
		box.setLeftBorderColor(new Color(155, 166, 109));
		box.setRightBorder((byte)5);
		box.setRightBorderColor(new Color(155, 166, 109));
		box.setBottomBorder((byte)1);
		box.setBottomBorderColor(new Color(155, 166, 109));
		box.setLeftPadding(1);

		txt.setBox(box);
		txt.setBackcolor(new Color(239, 239, 231));
		txt.setForecolor(Color.BLACK);
		txt.setText(displayName);
		columnHeaderBand.addElement(txt);
		
		JRDesignTextField txtField = getJRDesignTextField(x, 0, width, height, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
		
		JRDesignField field = new JRDesignField();
		field.setName(fieldName.toString());
		field.setValueClass(String.class);
		jasperDesign.addField(field);

		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(String.class);
		exp.setText("$F{"+fieldName+"}");//No i18n
		txtField.setBox(box);
		txtField.setExpression(exp);
		
		// Keeps each detail row whole, so a row is never split across a page break.
		detailBand.setSplitAllowed(false);
		
		txtField.setPrintWhenDetailOverflows( true );
		txtField.setPrintRepeatedValues( true );
		txtField.setPrintInFirstWholeBand( true );
		detailBand.addElement(txtField);
	}

	/**
	 * Sub-report version: the field is registered first, the header goes to columnHeaderBand, and
	 * the value cell goes into the given frame at the same x and y. Both cells use the caller's
	 * box, and the value is top-aligned and stretches with the tallest object in the frame.
	 */
	public static void addFieldToSubJasper(JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignReportFont columnFont, JRDesignReportFont normalFont, JRBaseBox box, JRDesignFrame frame, int x, int y, int width, int height,String displayName,String fieldName) throws Exception
	{
        if(fieldName==null)
        {
        	fieldName = displayName;
        }
        
		JRDesignField field = new JRDesignField();
		field.setName(fieldName.toString());
		field.setValueClass(String.class);
		jasperDesign.addField(field);

		JRDesignStaticText txt 	= getJRDesignStaticText(x, y, width, height, columnFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)2);
		txt.setMode( (byte) 1 );
		txt.setStretchType((byte)1);
		txt.setPositionType( (byte) 2 );
		txt.setKey(displayName.toString());
		txt.setPrintRepeatedValues( true );
		txt.setRemoveLineWhenBlank( false );
		txt.setPrintInFirstWholeBand( false );
		txt.setPrintWhenDetailOverflows( false );
		txt.setBox(box);
		txt.setBackcolor(new Color(218, 225, 231));
		txt.setForecolor(Color.BLACK);
		txt.setText(displayName);
		columnHeaderBand.addElement(txt);
		
		JRDesignTextField txtField = getJRDesignTextField(x, y, width, height, normalFont, new Color(255, 255, 255), new Color(0, 0, 0), (byte)1, (byte)1);
		
		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(String.class);
		exp.setText("$F{"+fieldName+"}");//No i18n
		txtField.setBox(box);
		txtField.setExpression(exp);

		txtField.setPrintWhenDetailOverflows( true );
		txtField.setPrintRepeatedValues( true );
		txtField.setPrintInFirstWholeBand( true );
		txtField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
		frame.addElement(txtField);
	}

	/**
	 * The result is wrapped in double quotes because it is used as a string literal in an image
	 * expression. For example, "images/logo.png" becomes "\"../webapps/adsm/images/logo.png\"" for
	 * a file export, or the product URL plus "/images/logo.png" in quotes for HTML. On failure,
	 * the path is returned unchanged.
	 */
	public static String getLogoPath(String logoPath, boolean isHtml)
	{
		try
		{
			if(isHtml)
			{
				String url = EnvUtil.getProductURL();
				logoPath   = "\""+url+ "/" + logoPath + "\"";
			}
			else
			{
				logoPath   = "\"../webapps/adsm/"+logoPath+"\"";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return logoPath;
	}
	
	/**
	 * Reads LOGO_PATH from the page properties and quotes it for the given report type. It returns
	 * null only when an exception is thrown before the path is assigned.
	 */
	public static String getLogoPath(String reportType)
	{
		String logoPath = null;
		try
		{
			Hashtable logoDetails = ClientUtil.getPageProps(null);
			logoPath = (String) logoDetails.get("LOGO_PATH");
			logoPath = getLogoPath(logoPath,reportType.equalsIgnoreCase("html"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return logoPath;
	}
	
	/**
	 * Adds the logo only when the summary flag is on. For file exports, the quotes are removed and
	 * the file must exist on disk, or nothing is added.
	 */
	public static void addLogo(JasperDesign jasperDesign,String reportType)
	{
		try
		{
			if(showSummary)
			{
				String logoPath = getLogoPath(reportType);
				if(logoPath != null)
				{
					if(!reportType.equalsIgnoreCase("html"))
					{
						File logoFile = new File(logoPath.replace("\"", ""));
						if(!logoFile.exists())
						{
							return;
						}
					}

					JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
					// A title band of height 0 is raised to 45 so that the 200 by 45 image fits. A
					// band that already has some height keeps it.
					if(titleBand.getHeight()==0)
						titleBand.setHeight(45);
					JRDesignImage image = new JRDesignImage(null);
			        image.setX(0);
			        image.setY(0);
			        image.setWidth(200);
			        image.setHeight(45);
			        JRDesignExpression imgexpression = new JRDesignExpression();
			        imgexpression.setValueClass(String.class);
			        boolean isInline = false;
			        if(reportType.equalsIgnoreCase("html"))//No i18n
			        {
			        	// For HTML, the image is lazy, so the exporter refers to its location
			        	// instead of loading it while the report is filled.
			        	image.setLazy(true);
			        }
			        // When the design declares a parameter named logo (any case), the image reads
			        // $P{logo} and the image is passed at fill time; otherwise the quoted path is
			        // used.
			        List paramList = jasperDesign.getParametersList();
			        for(Iterator it = paramList.iterator();it.hasNext();)
			        {
			        	JRParameter param = (JRParameter) it.next();
			        	if(param.getName().equalsIgnoreCase("logo"))//No i18n
			        	{
			        		isInline = true;
			        		break;
			        	}
			        }
			        if(isInline)
			        {
			        	imgexpression.setText("$P{logo}");//No i18n
			        }
			        else
			        {
			        	imgexpression.setText(logoPath);
			        }
			        image.setExpression(imgexpression);
			        titleBand.addElement(image);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getReportName( String reportName, AdventNetResourceBundle rb)
	{
		return getReportName(reportName, rb, false);
	}
	
	/**
	 * Looks up the localized name. For a file name, invalid file-name characters are replaced;
	 * otherwise the name is made into an XLSX sheet name of at most 31 characters.
	 */
	public static String getReportName( String reportName, AdventNetResourceBundle rb, boolean forFileName)
	{
		String repName = rb.getString(reportName);
		if(forFileName)
		{
			repName = CommonUtil.replaceInvalidCharsForFileName(repName);
		}
		else
		{
			repName = getXlsxSheetName(repName);
		}
		return repName;
	}
	
	/**
	 * Rewrites the array in place; each entry is cleaned with getXlsxSheetName.
	 */
	public static void removeSplCharsFromSheetNames(String[] sheetNames)
	{
		for(int i=0; i<sheetNames.length; i++)
		{
			sheetNames[i] = getXlsxSheetName(sheetNames[i]);
		}
	}
	
	/**
	 * Invalid sheet characters are replaced first, then special characters are escaped as HTML
	 * entities, and the result is cut to the 31-character limit.
	 */
	public static String getXlsxSheetName(String key)
	{
		key  = EscapeUtil.escSplCharsAsHTML(CommonUtil.replaceInvalidCharsForXlsxSheetName(key));
		if(key.length() > XLSX_SHEETNAME_MAX_LENGTH)
		{
			key = key.substring(0, XLSX_SHEETNAME_MAX_LENGTH);
		}
		// Escaping can turn one character into an HTML entity, and cutting to 31 characters can
		// split that entity. If the last '&' comes after the last ';', the entity was split and is
		// removed. Example: 29 characters plus "&amp;" is 34 characters; cutting to 31 leaves
		// "...&a", and cutting at the '&' leaves 29.
		int ind = key.lastIndexOf('&');
		if(ind != -1 && ind > key.lastIndexOf(';'))
		{
			key = key.substring(0, ind);
		}
		int keyLength = key.length();
		// ind is still the position of the last '&' before any entity was removed. When the name
		// is still exactly 31 characters, one trailing complete entity from the escape table is
		// dropped too. For example, 26 characters followed by a five-character entity make exactly
		// 31, and the result keeps the first 26.
		if(ind != -1 && keyLength == XLSX_SHEETNAME_MAX_LENGTH)
		{
			for(String encodedValue : EscapeUtil.REPL_SPECIALCHARS_HTML)
			{
				if(key.endsWith(encodedValue))
				{
					key = key.substring(0, keyLength-encodedValue.length());
					return key;
				}
			}
			return key;
		}
		
		return key;
	}


	/**
	 * Clears the title and page header when descriptions are off, for CSV, or for XLSX when the
	 * flag is set. It clears the page footer for any type containing "xls", so XLSX too, and for
	 * CSV. It also sets the IS_IGNORE_PAGINATION fill parameter.
	 */
	public static void alignBands(String reportType,JasperDesign jasperDesign,Map inputParams)
	{
		//Align the bands to remove the header and footer if neccessary
		if(!enableDescription || reportType.toLowerCase().indexOf("csv") != -1 || (exportDisableTitleHeaderBandXlsx && reportType.toLowerCase().indexOf("xlsx") != -1))//No i18n
		{
			JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
			JRElement []elements = titleBand.getElements();
			// getElements returns an array, so removing elements inside the loop does not disturb
			// the iteration.
			for(int i=0; i< elements.length; i++)
			{
				titleBand.removeElement((JRDesignElement)elements[i]);
			}
			titleBand.setHeight(0);
			JRDesignBand pageHeaderBand = (JRDesignBand)jasperDesign.getPageHeader(); // No I18N
			if(pageHeaderBand != null)
			{
				JRElement []elements1 = pageHeaderBand.getElements();
				for(int i=0; i< elements1.length; i++)
				{
					pageHeaderBand.removeElement((JRDesignElement)elements1[i]);
				}
				pageHeaderBand.setHeight(0);//No i18n
			}
		}
		
		if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1)//No i18n
		{
			JRDesignBand pageFooterBand = (JRDesignBand)jasperDesign.getPageFooter();
			if(pageFooterBand != null)/*No I18N*/
			{
				JRElement []elements2 = pageFooterBand.getElements();
				for(int i=0; i< elements2.length; i++)
				{
					pageFooterBand.removeElement((JRDesignElement)elements2[i]);
				}
				pageFooterBand.setHeight(0);
				// Pagination is turned off only when a page footer exists. Without a footer, the
				// parameter is not set in this block.
				inputParams.put("IS_IGNORE_PAGINATION",Boolean.TRUE);/*No I18N*/
			}
		}
		
		// HTML and PDF keep pagination unless a value was already set, so an earlier TRUE is never
		// overwritten.
		if((reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1) && (!inputParams.containsKey("IS_IGNORE_PAGINATION")))//No i18n
		{
			inputParams.put("IS_IGNORE_PAGINATION",Boolean.FALSE);
		}
	}
	
	/**
	 * Loads the three export parameters from the SystemParams table into a name-to-value table. A
	 * name with no row is absent from the table, and a failed query gives an empty table, because
	 * the finally block always returns it.
	 */
	public static Hashtable exportSettings()
	{
		Hashtable exportParams = new Hashtable();
		try
		{
	        String []params = {"EXPORT_PER_ROW_COUNT","FIXED_EXPORT_WIDTH","EXPORT_PAGE_SIZE"};//No i18n
	        Criteria crit = new Criteria(new Column("SystemParams","PARAM_NAME"),params,8);
	    	DataObject dataObj = (CommonUtil.getPersistence()).get("SystemParams",crit);//No i18n

	    	for(Iterator it=dataObj.getRows("SystemParams"); it.hasNext(); )//No i18n
	    	{
	        	Row r = (Row)it.next();
	        	exportParams.put((String)r.get("PARAM_NAME"), r.get("PARAM_VALUE"));//No i18n
	    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			return exportParams;
		}
	}
	
	/**
	 * This getter and the three that follow return the values read at class load.
	 */
	public static boolean getShowSerialNo()
	{
		return showSerialNo;
	}
	public static boolean getShowSummary()
	{
		return showSummary;
	}
	public static boolean getEnableDescription()
	{
		return enableDescription;
	}
	
	public static boolean getExportDisableTitleHeaderBandXlsx()
	{
		return exportDisableTitleHeaderBandXlsx;
	}

	/**
	 * Replaces %REPORTNAME% and %TIMESTAMP% in the file-name pattern. inputParams must hold a
	 * "date" String, or the replace call throws. Colons become dots because Windows file names
	 * cannot contain a colon. For example, the pattern %REPORTNAME%_%TIMESTAMP%, the name Users
	 * and the time 12:30:05 give Users_12.30.05.
	 */
	public static String applyReportFileNamePatterns(Map inputParams,String reportFileName,String reportName)	
	{	
		Map<String,String> patternValuesMapping = new HashMap<String,String>();//No I18N
		patternValuesMapping.put("%REPORTNAME%",reportName);	
		String date = (String)inputParams.get("date");/*No I18N*/	
		date = date.replace(":","."); /*No I18N*/	
		patternValuesMapping.put("%TIMESTAMP%",date); /*No I18N*/	
		for(Map.Entry<String,String> entry:patternValuesMapping.entrySet())	
		{	
			reportFileName = reportFileName.replace(entry.getKey(),entry.getValue());	
		}	
		return reportFileName;	
	}	
	
	/**
	 * Any non-null EXPORT_PAGE_SIZE value forces A4 portrait, 595 by 842 points, with a column
	 * width of 535. The setting's own value is not read. Without the setting, the design's column
	 * width is returned unchanged.
	 */
	public static int getPageColumnWidth(Hashtable exportParams, JasperDesign jasperDesign)
	{
		int pageWidth = 595; //A4 595 x 842
		int pageHeight = 842;
		int columnWidth = 535;
		
		String exportPageSize = (String)exportParams.get("EXPORT_PAGE_SIZE");/*No I18N*/
		if(exportPageSize != null)
		{
			jasperDesign.setPageWidth(pageWidth);
			jasperDesign.setPageHeight(pageHeight);
			jasperDesign.setColumnWidth(columnWidth);
		}
		
		return jasperDesign.getColumnWidth();
	}	


	/**
	 * The logo value "-" or null means the row has no image. For CSV, the method returns localized
	 * true or false text in place of an image.
	 */
	public static String getImagePath(String reportType, String logo,AdventNetResourceBundle rb){

		if(reportType.equalsIgnoreCase("csv")){   //No I18N
			String rtn = "admp.mgmt.fc_layout_common.text_false";
			if(logo!= null && !logo.equals("-"))
			{
				rtn = "admp.mgmt.fc_layout_common.text_true";
			}
			return rb.getString(rtn);
		}
		String logoPath = "../webapps/adsm/emberapp/assets/images/avatar.png"; //No I18N
		try{
			if(logo!=null && !logo.equals("-"))
			{
				// Backslashes become forward slashes, so a file export of C:\img\a.png gets
				// C:/img/a.png. Without a logo, the default avatar path is used.
				logoPath = logo.replaceAll("\\\\","/");
			}
			if(!reportType.equalsIgnoreCase("html"))
				return logoPath;

			// For HTML, the slashes are turned back into backslashes, and the file is read and
			// returned as a base64 data URI whose MIME type comes from Files.probeContentType. If
			// reading fails, the path with backslashes is returned instead.
			logoPath = logoPath.replaceAll("/","\\\\");						
			File file =  new File(logoPath);
			return "data:"+Files.probeContentType(Paths.get(logoPath))+";base64,"+new String(Base64.encodeBase64(FileUtils.readFileToByteArray(file)),"UTF-8"); //No I18N			
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		
		return logoPath;
		
	}

}
