/*
 * Builds and delivers report export files. It reads export switches and settings from stored
 * parameters, derives export file names and xlsx sheet names, picks PDF fonts and logo or image
 * paths per report type, sizes summary columns, and sends the finished file to a stream or storage
 * location. saveExportedFile either copies the file directly or goes through
 * exportFilesWithPassword, which stages an AES-256 zip from makePasswordProtectedZip in a temp
 * folder, copies it out and deletes it. The three display flags are read once when the class loads
 * and are not refreshed. Most helpers catch exceptions, print the stack trace and return whatever
 * value they had reached.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.lowagie.text.pdf.BaseFont;
import com.calvodex.ads.fw.ha.HAHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ExportUtil {
   public static int columnWidth = 535;
   /**
    * Each flag is fixed at class initialization through getDBValue, so later edits to the stored
    * parameter are not seen until the class is loaded again.
    */
   private static boolean showSerialNo = getDBValue("EXPORT_SHOW_SERIAL_NO");
   private static boolean showSummary = getDBValue("EXPORT_SHOW_SUMMARY");
   private static boolean enableDescription = getDBValue("EXPORT_ENABLE_DESCRIPTION");
   /**
    * Sheet-name length limit applied by getXlsxSheetName after escaping.
    */
   private static int XLSX_SHEETNAME_MAX_LENGTH = 31;
   
   public static String SUCCESS = "SUCCESS";
	public static String FAILURE = "FAILURE";
	public static String PROCESSING = "PROCESSING";
	
   /**
    * A parameter that is not stored yields true; a stored value becomes true only for "true" in
    * any case, so text such as "yes" or "1" gives false.
    */
   public static boolean getDBValue(String columnName){
	boolean value= true;
	String dbValue=ADSMPersUtil.getSyMParameter(columnName);
	if(dbValue!=null){
		value=Boolean.valueOf(dbValue);
	}
	return value;
   }
   
   /**
    * Writes one file into the zip named zipFileName, compressed with DEFLATE at normal level and
    * encrypted with 256-bit AES, stored under fileNameToAppear rather than the source file's own
    * name.
    */
   public static void makePasswordProtectedZip(String zipFileName, String filePath, String password, String fileNameToAppear) throws Exception {
       ZipFile zipFile = new ZipFile(zipFileName);
       ZipParameters zp = new ZipParameters();
       zp.setCompressionMethod(CompressionMethod.DEFLATE);
       zp.setCompressionLevel(CompressionLevel.NORMAL);
       zp.setEncryptFiles(true);
       zp.setEncryptionMethod(EncryptionMethod.AES);
       zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
       zp.setFileNameInZip(fileNameToAppear);
       // The password is set whenever one is given, whether or not a display name is supplied.
       if(password != null) {
    	   zipFile.setPassword(password.toCharArray());
       }
       zipFile.addFile(new File(filePath), zp);
   }
   
   public static void exportFilesWithPassword(String filePath, String password, String fileNameToAppear, OutputStream outputStream) throws Exception {
	    // The temp zip lives under product.home, or under server.home when that property is unset;
	    // the millisecond timestamp keeps names apart unless two exports start in the same
	    // millisecond.
	    String productHome = System.getProperty("product.home");
		if(productHome == null)
			productHome = System.getProperty("server.home");
		String zipFileName = productHome + File.separator + "temp" + File.separator +"jaspertemp" + File.separator + "_ADMPReports" + System.currentTimeMillis() + ".zip";
		makePasswordProtectedZip(zipFileName, filePath, password, fileNameToAppear);
		// The zip must be fully copied out before it is deleted on the next line.
		Files.copy(Paths.get(zipFileName), outputStream);
		FileUtils.forceDelete(new File(zipFileName)); // after response is copied into the outputStream, zip file had to be deleted.
   }
   
   public static void saveExportedFile(String filePath, String password, String fileNameToAppear, OutputStream outputStream) throws Exception {
	    // A null or empty password sends the original file unchanged, and fileNameToAppear is then
	    // not used.
	    if (password != null && !password.isEmpty()) {
	    	exportFilesWithPassword(filePath, password, fileNameToAppear, outputStream);
	    } else {
	    	Files.copy(Paths.get(filePath), outputStream);
	    }
   }
   
   public static boolean getShowSerialNo(){
	return showSerialNo;
   }
   
   public static boolean getShowSummary(){
	return showSummary;
   }
   
   public static boolean getEnableDescription(){
	return enableDescription;
   }
	
	/**
	 * Substitutes %REPORTNAME% and %TIMESTAMP% wherever they occur, with colons in the time turned
	 * into dots, so "%REPORTNAME%_%TIMESTAMP%" with "Users" and "10:30:00" gives "Users_10.30.00".
	 * With a null time, %TIMESTAMP% stays in the name literally.
	 */
	public static String applyReportFileNamePatterns(String rptGenerationTime, String reportFileName, String reportDisplayName)
	{
		Map<String,String> patternValuesMapping = new HashMap<String, String>();
		patternValuesMapping.put("%REPORTNAME%", reportDisplayName);
		if (rptGenerationTime != null) {
			rptGenerationTime = rptGenerationTime.replace(":", ".");
			patternValuesMapping.put("%TIMESTAMP%", rptGenerationTime);
		}
		
		for (Map.Entry<String,String> entry : patternValuesMapping.entrySet()) {
			reportFileName = reportFileName.replace(entry.getKey(), entry.getValue());
		}
		return reportFileName;
	}
	
	/**
	 * Only parameters that are stored end up in the table; absent ones are left out rather than
	 * defaulted, so callers supply their own fallbacks.
	 */
	public static Hashtable exportSettings(){
		Hashtable exportParams = new Hashtable();
		try{
		String[] params = { "EXPORT_PER_ROW_COUNT","FIXED_EXPORT_WIDTH", "EXPORT_PAGE_SIZE"};
		for(String param:params){
			String value = ADSMPersUtil.getSyMParameter(param);
			if (value!= null){
				exportParams.put(param,value);
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return exportParams;
	}
	
	/**
	 * The localized name is cleaned for use as a file name when isForFile is true, otherwise
	 * shaped into an xlsx sheet name.
	 */
	public static String getReportName(String rptName, AdventNetResourceBundle rb, boolean isForFile)
	{
		String repName = rb.getString(rptName);
		if (isForFile) {
			repName = CommonUtil.replaceInvalidCharsForFileName(repName);
		} else {
			repName = getXlsxSheetName(repName);
		}
		return repName;
	}
   
	public static String getXlsxSheetName(String key) {
		// Escaping happens before truncation, so the 31-character limit counts escaped text, e.g.
		// "&amp;" uses five characters.
		key = EscapeUtil.escSplCharsAsHTML(CommonUtil.replaceInvalidCharsForXlsxSheetName(key));
		// truncate the sheet name to the maximum allowed length
		if (key.length() > XLSX_SHEETNAME_MAX_LENGTH) {
			key = key.substring(0, XLSX_SHEETNAME_MAX_LENGTH);
		}
		// Truncation can cut an entity in half, e.g. leaving "...&am"; an '&' after the last ';'
		// marks such a fragment, and everything from it on is dropped.
		int ind = key.lastIndexOf('&');
		if (ind != -1 && ind > key.lastIndexOf(';')) {
			key = key.substring(0, ind);
		}
		int keyLength = key.length();

		// When an '&' was seen and the name still fills all 31 characters, a complete entity at
		// the very end is removed too, checking the entities in REPL_SPECIALCHARS_HTML order and
		// stopping at the first match.
		if ((ind != -1) && (keyLength == XLSX_SHEETNAME_MAX_LENGTH)) {
			for (String encodedValue : EscapeUtil.REPL_SPECIALCHARS_HTML) {
				if (key.endsWith(encodedValue)) {
					key = key.substring(0, keyLength - encodedValue.length());
					break;
				}
			}
		}
		return key;
	}
	
	/**
	 * Builds "<WINDIR>/Fonts/<fontName>" with forward slashes; if WINDIR is unset, getenv gives
	 * null, replace throws, and null is returned.
	 */
	public static String getLocalFontPath(String fontName){
		String fontPath="";
		try{
			fontPath = System.getenv("WINDIR");
			fontPath = fontPath.replace("\\", "/");
			fontPath = fontPath.concat("/Fonts/" + fontName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return fontPath;
	}
	
	/**
	 * Reads LOGO_PATH from the page properties and hands it on with the HTML flag; any failure
	 * yields null.
	 */
	public static String getLogoPath(String reportType){
		String logoPath = null;
		try{
			Hashtable logoDetails = ClientUtil.getPageProps(null);
			logoPath = (String)logoDetails.get("LOGO_PATH");
			logoPath = getLogoPath(logoPath, reportType.equalsIgnoreCase("html") ? true : false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return logoPath;
	}
	
	/**
	 * The result is wrapped in double quotes. HTML reports get an absolute URL whose host is the
	 * HA virtual host when HA is on, else the load-balance URL's host and port, else the local
	 * host name with the http or https port. Other reports get a path relative to ../webapps/adsm.
	 * On an exception the path is returned as it was at that point.
	 */
	public static String getLogoPath(String logoPath, boolean isHTMLReport) {
		String hostName = null;
		String port = null;
		try {
			if (isHTMLReport) {
				String protocol = System.getProperty("connect.protocol");
				if (protocol.equalsIgnoreCase("http")) {
					port = System.getProperty("http.port");
				} else {
					port = System.getProperty("https.port");
				}
				String productName = com.calvodex.ads.fw.util.CommonUtil.getProductName();
				if (HAHandler.isHAEnabled(productName)) {
					hostName = HAHandler.getVirtualHostName(productName);
				} else {
					String url = CommonUtil.getLoadBalanceUrl();
					if (url != null) {
						URL aURL = new URL(url);
						hostName = aURL.getHost();
						// URL.getPort gives -1 when the load-balance URL carries no explicit port,
						// and that becomes the port text.
						port = Integer.toString(aURL.getPort());
					} else {
						InetAddress addr = InetAddress.getLocalHost();
						hostName = addr.getHostName();
					}
				}
				logoPath = "\"" + protocol + "://" + hostName + ":" + port + "/" + logoPath + "\"";
			} else {
				logoPath = "\"../webapps/adsm/" + logoPath + "\"";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logoPath;
	}
	
	/**
	 * For CSV the result is only a localized true or false text telling whether a logo is set,
	 * with "-" counting as none. Otherwise it is a file path, defaulting to the avatar image. For
	 * HTML the image is inlined as a base64 data URI whose MIME type is probed from the file.
	 */
	public static String getImagePath(String reportType,String logo,AdventNetResourceBundle rb){
	
		 if(reportType.equalsIgnoreCase("csv")){
		    String rtn= "admp.mgmt.fc_layout_common.text_false";
		   if (logo != null && !logo.equals("-")){
			   rtn= "admp.mgmt.fc_layout_common.text_true";
		   }
		   return rb.getString(rtn);
		}
		String logoPath="../webapps/adsm/emberapp/assets/images/avatar.png";
		try{
			if(logo!=null && !logo.equals("-")){
				logoPath = logo.replaceAll("\\\\", "/");
			}
			if(reportType.equalsIgnoreCase("html")){
				logoPath = logoPath.replaceAll("/", "\\\\");
				File file = new File(logoPath);
				logoPath = "data:"+Files.probeContentType(Paths.get(logoPath))+";base64,"+new String(Base64.encodeBase64(FileUtils.readFileToByteArray(file)), "UTF-8");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return logoPath;		
	}
	
	/**
	 * Same as the four-argument form with no extension appended.
	 */
	public static String getExportFileName(String rptGenerationTime, String exportFileName, String rName)
	{
		return getExportFileName(rptGenerationTime, exportFileName, rName, null);
	}
	
	/**
	 * Applies the name patterns when a name is given, otherwise uses rName, then strips every '/'
	 * and appends ".extension" if one is given; e.g. "Users/Groups" with "csv" gives
	 * "UsersGroups.csv". If an exception occurs, the name reached so far is returned without the
	 * extension.
	 */
	public static String getExportFileName(String rptGenerationTime, String exportFileName, String rName, String extension)
	{
		try{
		  if(exportFileName!=null&&!exportFileName.equals("")){
			exportFileName = applyReportFileNamePatterns(rptGenerationTime, exportFileName, rName);
		  }else{
			exportFileName = rName;
		  }
		  if(exportFileName!=null){
			String reportFileName=exportFileName;
			Vector parts;
			parts = new Vector();
			String currentPart;
			currentPart = new String();
			for(int i = 0; i < reportFileName.length(); i++){
				// 47 is the char code of '/', the separator being removed.
				char d = 47;
			   	if(reportFileName.charAt(i) == d){
					parts.add(currentPart);
					currentPart = new String();
				}else{
					currentPart = currentPart + reportFileName.charAt(i);
				}
			}
			parts.add(currentPart);
			String newreportFileName="";
			for (int j = 0; j < parts.size(); j++){
				String name=(String)parts.elementAt(j);
				newreportFileName=newreportFileName+name;
			}
			exportFileName=newreportFileName;
		 }
			if(extension == null) {
				return exportFileName;
			} else {
				return exportFileName + "." + extension;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return exportFileName;
	}
	
	/*
	* This function checks the attribute id and changes the date format based on the logged in user's timezone.
	* Note: Any other columns which need timezone formatting can added as exception condition.
	*/
	public static String fieldCustomization(Integer attribId, String value, AdventNetResourceBundle rb, Long loggedInId, boolean isWFTaskReport) {
		String val = value;
		try {
			// Workflow task reports and columns with no attribute id are returned untouched.
			if(isWFTaskReport) {
				return val;
			}
			if(attribId == null) {
				return val;
			}
			Integer[] attribIds= new Integer[] {1039, 1040, 1029, 
					1035, 1030, 1044, 1241,
					1243, 2008, 2009,
					3011, 3012, 3019,
					3111, 5039, 5040,
					6023, 6024, 8005,
					8006, 1022, 9054,
					9056, 9057, 10013,
					10014, 11013, 11014,
					1192, 3033, 1033, 
					3025, 1150, 11146, 7036, 7037, 17039, 17040};
		       
		   
		   // Id 1150 maps "0" to the must-change text and "-1" to never-expires, keeps "-", and
		   // formats any other number with formatDate. Id 11146 always goes to formatDate. Id 1033
		   // maps "0" and "-" to the must-change text and converts other values with
		   // getDateFromFileTime. Every other listed id keeps "0" and "-" and converts the rest
		   // the same way. A non-numeric value throws inside the try, so the value comes back
		   // unchanged.
		   if(Arrays.asList(attribIds).contains(attribId)) {
			   if(attribId.equals(new Integer(1150))){
					if (value.equalsIgnoreCase("0")){
						val = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
					}else if (value.equalsIgnoreCase("-1")){
						val = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
					}else if (value.equalsIgnoreCase("-")){
						val = "-";
					}else{
						val = DateTimeUtil.formatDate(Long.parseLong(value), Long.parseLong(String.valueOf(loggedInId)));
					}
	           }
			   else if(attribId.intValue() == 11146) {
				   val = DateTimeUtil.formatDate(Long.parseLong(value), Long.parseLong(String.valueOf(loggedInId)));
			   }
	           else if(attribId.equals(new Integer(1033))) {
	        	   if(value.equalsIgnoreCase("0") || value.equalsIgnoreCase( "-")){
	        		   val = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
	        	   }else{
	        		   val = DateTimeUtil.getDateFromFileTime(Long.parseLong(value), Long.parseLong(String.valueOf(loggedInId)));
	        	   }
	           }else{
                    if(!value.equalsIgnoreCase("0")&& !value.equalsIgnoreCase( "-")){
	        	    val = DateTimeUtil.getDateFromFileTime(Long.parseLong(value), Long.parseLong(String.valueOf(loggedInId)));
	        	    }
                }
		   }
		   
		   // Runs independently of the list above; it tests val for being empty or "-" but parses
		   // the original value, and formats with user id 1 rather than loggedInId.
		   if(Arrays.asList(O365RiskReportUtil.O365_RISK_DATE_TIME_COLS_ATTRIBUTE_IDS).contains(attribId)) {
			   if (val == null || val.isEmpty() || val.equalsIgnoreCase("-")) {
				val = "-";	   
			   } else {
				   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				   Date parsedDate = dateFormat.parse(value);
				   val = DateTimeUtil.formatDate(parsedDate.getTime(),Long.parseLong("1"));
			   }
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
     /**
      * Reverses fieldCustomization's display text: the must-change and never-expires texts, "-"
      * and "0" give null. Anything else is parsed with the logged-in user's date format, and a
      * parse failure also gives null.
      */
     public static Date getDateValue(String value, AdventNetResourceBundle rb, Long loggedInId){
    	Date date = null;   
    	try{
    		if(!value.equalsIgnoreCase(rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon")) && !value.equalsIgnoreCase(rb.getString("admp.reports.user.pwd_exp_date.never_expires")) && !value.equalsIgnoreCase(rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon"))&& !value.equalsIgnoreCase( "-") && !value.equalsIgnoreCase("0")){
    			SimpleDateFormat sdf = DateTimeUtil.getDateFormat(loggedInId);
    				date = sdf.parse(value);
    		 }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return date;
    }
   
   /**
    * Each entry of columns is paired with the data list at the same index and yields one table of
    * widths. A column's width is twice the longest of its localized display name and every row's
    * value text, e.g. header "Name" with values "Alice" and "Bob" gives 10. Widths are keyed by
    * localized display name, so two columns with the same name keep only the later width.
    */
   public static  ArrayList calcualteSummaryColumnWidths(ArrayList columns, ArrayList data, AdventNetResourceBundle rb){
						ArrayList columnWidthsList = new ArrayList();
						for(int i=0;i<columns.size();i++){
							ArrayList colTable = (ArrayList)columns.get(i);
							ArrayList dataTable = (ArrayList)data.get(i);
							Hashtable columnWidth = new Hashtable();
							for(int j=0; j < colTable.size(); j++){
								Map col =FcJSONUtility.getMapFromObject(colTable.get(j));
								String dispName = (String)col.get("ATTRIB_DISP_NAME");
								String columnName = (String)col.get("ATTRIB_COLUMN_NAME");
								dispName = rb.getString(dispName);
								Integer currentlength = dispName.length()*2;
								Integer length = 0;
								for(int k=0;k<dataTable.size();k++){
									Map rowData = FcJSONUtility.getMapFromObject(dataTable.get(k));
									String value  = rowData.get(columnName).toString();
									if(currentlength<(value.length()*2)){
	  									  currentlength = value.length()*2;
									}
								}
								if(length<currentlength){
									length = currentlength;
	 							}
								columnWidth.put(dispName,length);
							}
							columnWidthsList.add(columnWidth);
						}
						return columnWidthsList;
			}
   	/**
   	 * ATTRIB_ID decides whenever it is present, so the column name is checked only for maps
   	 * without an id.
   	 */
   	public static boolean isPhotoAttribute(HashMap col){
	   	boolean isPhotoAttribute = false;
		if(col.get("ATTRIB_ID")!=null) {
			Integer attribId = (Integer)col.get("ATTRIB_ID");
			if(attribId==1203 || attribId==1221 || attribId==1222 || attribId==1223) {
				isPhotoAttribute = true;
			}
		} else if(col.get("ATTRIB_COLUMN_NAME")!=null) {
			String columnName = (String)col.get("ATTRIB_COLUMN_NAME");
			if(columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO") || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR")) {
				isPhotoAttribute = true;
			}
					
		}
		return isPhotoAttribute;
	}
	   
   	/**
   	 * Copies the file line by line with println, so line endings become the platform's separator,
   	 * then flushes but does not close the writer.
   	 */
   	public static void sendFileToWriter(String filePath, PrintWriter writer) {
		try {
						BufferedReader bReader = new BufferedReader(new FileReader(filePath));
						String sCurrentLine;

						while ((sCurrentLine = bReader.readLine()) != null) {
							writer.println(sCurrentLine);
						}
   			bReader.close();
   			writer.flush();
		}catch(Exception e) {
			e.printStackTrace();
   	  }
	
	}
	
	/**
	 * A UNC path gets a trailing backslash only if it lacks one; any other path always gets
	 * File.separator appended, even when it already ends with one.
	 */
	public static String getStoragePath(String storagePath){
		if(SmbjUtil.isValidUNCPath(storagePath, true)) {
		 	 return storagePath += (storagePath.endsWith("\\")?"":"\\");
		}
		return storagePath+=File.separator;
	}
   
	/**
	 * UNC locations are written over SMB. Local ones open fileName inside storagePath, or treat
	 * storagePath itself as the file when fileName is null or empty.
	 */
	public static OutputStream getStorageOutputStream(String storagePath, String fileName) throws Exception { 
  	if(SmbjUtil.isValidUNCPath(storagePath, true)) {
  		return SmbjUtil.getSmbJFile(storagePath, fileName, false, true).getOutputStream();
     }
    	if(fileName!=null&&!fileName.isEmpty()) {
    		return new FileOutputStream(storagePath+File.separator+fileName);
    	}else {
    		return new FileOutputStream(storagePath);
    	}
  }
	
	
	/**
	 * A user's stored EXPORT_ENCODING_FORMAT JSON, with "format" and "font" keys, takes precedence
	 * over the locale. Otherwise Japanese, Chinese and Korean get CJK fonts with Unicode CMaps,
	 * Polish and Turkish change only the code page, and Arabic and Hebrew use the local arial.ttf
	 * with Identity-H. Fonts are created without embedding and returned under defaultFont and
	 * defaultBoldFont.
	 */
	public static HashMap<String,BaseFont> getFonts(Locale locale, Long userID) throws Exception{
		HashMap<String,BaseFont> fonts= new HashMap<String,BaseFont>();
		String lang=  locale.getLanguage();
		String fontBold = "Helvetica-Bold";
		String fontRegular = "Helvetica";
		String fontEncoding = "CP1252";
		
		String encodingFormat = "";
		if(userID!= null){
			encodingFormat = ADMPUserHandler.getUserPersonalDetails(userID, "EXPORT_ENCODING_FORMAT");
		}
		// Any non-empty stored value takes the JSON path, so a value lacking either key makes
		// JSONObject.get throw out of this method.
		if(encodingFormat != null && !encodingFormat.equalsIgnoreCase("")){
			JSONObject encodingObject = new JSONObject(encodingFormat);
			fontEncoding = (String) encodingObject.get("format");
			fontBold = fontRegular = (String) encodingObject.get("font");
		}else if("ja".equals(lang)){
			fontRegular = "KozMinPro-Regular";
			fontBold = "KozMinPro-Regular";
			fontEncoding = "UniJIS-UCS2-H";
		}else if("zh".equals(lang)){
			fontRegular = "STSong-Light";
			fontBold = "STSong-Light";
			fontEncoding = "UniGB-UCS2-H";
		}else if("pl".equals(lang)){
			fontEncoding = "CP1250";
		}else if("ko".equals(lang)){
			fontRegular = "HYGoThic-Medium";
			fontBold = "HYGoThic-Medium";
			fontEncoding = "UniKS-UCS2-H";
		} else if("tr".equals(lang)){
			fontEncoding = "CP1254";
		}else if("ar".equals(lang) ||  "iw".equals(lang)){
			fontBold = fontRegular = ExportUtil.getLocalFontPath("arial.ttf");
			fontEncoding = "Identity-H";
		}
		fonts.put( "defaultFont", BaseFont.createFont(fontRegular, fontEncoding, BaseFont.NOT_EMBEDDED));
		fonts.put("defaultBoldFont",BaseFont.createFont(fontBold, fontEncoding, BaseFont.NOT_EMBEDDED));
		return fonts;
	}
	
	/**
	 * Works like calcualteSummaryColumnWidths for a single table, but rows are Properties keyed by
	 * attribute id, rows with no value for a column are skipped, and widths are keyed by that id.
	 */
	public static Hashtable calcualteWFTaskSummaryColumnWidths(ArrayList columns, ArrayList data, AdventNetResourceBundle rb) {
		Hashtable columnWidth = new Hashtable();
		for(int i=0; i < columns.size(); i++){
			Properties colProp = (Properties)columns.get(i);
			String columnName = colProp.getProperty("ATTRIB_DISP_NAME");
			Integer columnId =(Integer)colProp.get("ATTRIB_ID"); 			
			Integer currentlength = columnName.length()*2;
			Integer length = 0;
			for(int k=0;k<data.size();k++){
					Properties prop = (Properties)data.get(k);
					String value  = (String)prop.get(columnId);
					if(value == null){
						continue;
					}
					if(currentlength<(value.length()*2)){
							  currentlength = value.length()*2;
					}
			}
			if(length<currentlength){
					length = currentlength;
			}
			columnWidth.put(columnId,length);
		}
		return columnWidth;
   }
   
}
