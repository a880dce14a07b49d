package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class JRDesignUtil {

    public static int columnWidth = 535;

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, int maxColumnWidth, boolean hasFlexibleWidth, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, null, new Hashtable(), maxColumnWidth, hasFlexibleWidth, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, int maxColumnWidth, boolean hasFlexibleWidth,boolean showSerialNo, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, null, new Hashtable(), maxColumnWidth, hasFlexibleWidth,showSerialNo, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, new Hashtable(), rb);
    }
    /**
     *
     * This method is used to calculate width of report
     */
	@SuppressWarnings("unchecked")
	public static Hashtable calculateWidth(ArrayList attributeList,
			ArrayList results, Hashtable multipleValuesSids, String reportType,
			HttpServletRequest request,boolean showSerialNo, AdventNetResourceBundle rb)
			throws Exception {
		return calculateWidth(attributeList, results, multipleValuesSids,
				reportType, request, new Hashtable(), columnWidth, false,showSerialNo, rb);
	}
    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, new Hashtable(), columnWidth, false, rb);
    }

    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, new Hashtable(), maxColumnWidth, hasFlexibleWidth, false, rb);
    }
    /**
     *
     * This method is used to calculate width of report
     */
    @SuppressWarnings("unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, previousColumnWidths, maxColumnWidth, hasFlexibleWidth, showSerialNo, false, rb, "default");
    }

    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, boolean isWorkflow, AdventNetResourceBundle rb) throws Exception {
        return calculateWidth(attributeList, results, multipleValuesSids, reportType, request, previousColumnWidths, maxColumnWidth, hasFlexibleWidth, showSerialNo, isWorkflow, rb, "default");
    }

	/**
	 *
	 * This method is used to calculate width of report
	 */
	public static Hashtable calculateWidth(ArrayList attributeList,
			ArrayList results, Hashtable multipleValuesSids, String reportType,
			HttpServletRequest request, Hashtable previousColumnWidths,
			int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, boolean isWorkflow,
			AdventNetResourceBundle rb, String viewOf) throws Exception {
		return calculateWidth(attributeList, results, multipleValuesSids, reportType, request,
				previousColumnWidths, maxColumnWidth, hasFlexibleWidth,showSerialNo,
				isWorkflow, rb, viewOf,DelegationUtil.ADMIN_LOGIN_ID);

	}

    @SuppressWarnings(value = "unchecked")
    public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results, Hashtable multipleValuesSids, String reportType, HttpServletRequest request, Hashtable previousColumnWidths, int maxColumnWidth, boolean hasFlexibleWidth, boolean showSerialNo, boolean isWorkflow, AdventNetResourceBundle rb, String viewOf,Long loginId) throws Exception {
        // The shared static columnWidth is reset on every call before use, so a previous call's
        // serial-number deduction never carries over. With serial numbers shown, 535 becomes 485.
        columnWidth = 535;
        if(showSerialNo){
        	columnWidth -= 50;
        }
        // A maxColumnWidth of -1 means "use the default page width". Any other value is taken as
        // given, less 50 when serial numbers are shown.
        if(maxColumnWidth == -1) {
            maxColumnWidth = columnWidth;
        }else{
        	if(showSerialNo){
        		 maxColumnWidth -= 50;
        	}
        	
        }
        // When a request is supplied, the login id stored in the session replaces the loginId
        // argument. Date and logon-hour formatting below then follow that session user.
        if(request != null){
       HttpSession session = request.getSession();
       loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        }
        // Keys are Integer attribute ids while widths are gathered. Only the flexible-width path
        // later adds the String key "maxColumnWidth".
        Hashtable columnWidths = new Hashtable();
        // Every row is visited, and the widest value seen for each attribute wins. Rows are also
        // rewritten in place with their display strings.
        for(int i = 0; i < results.size(); i++) {
            Hashtable row = (Hashtable)results.get(i);
            for(int j = 0; j < attributeList.size(); j++) {
                Properties attributeProp = (Properties)attributeList.get(j);
                Integer fname = (Integer)attributeProp.get("ATTRIB_ID");
                String transformer = (String)attributeProp.get("TRANSFORMER_CLASS");
                String tableName = (String)attributeProp.get("TABLE_NAME");
                String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
                String valueType = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                boolean isPhotoAttribute = (columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO") || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR"));
                String displayName = null;
                int length = 0;
                // CSVDE headers use the LDAP name and other formats the localized display name.
                // The header length also sets a lower bound on the column width further down.
                if(reportType.toLowerCase().equals("csvde")){
                    displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
                }else{
                    displayName = rb.getString(attributeProp.getProperty("ATTRIB_DISP_NAME"));
                }
                Object val = null;
                // The row identifier is looked up in order: OBJECT_GUID, then UNIQUE_ID, then
                // OBJECT_ID. It is only used to find multi-valued entries in multipleValuesSids.
                Object objectId = (String)row.get("OBJECT_GUID");
                if(objectId == null){
                    objectId = row.get("UNIQUE_ID");
                }
                if(objectId == null){
                    objectId=row.get("OBJECT_ID");
                }
                // Photo attributes are skipped entirely for CSVDE-type reports. They get no width
                // entry, and the row value is left untouched.
                if (!(isPhotoAttribute && reportType.toLowerCase().indexOf("csvde") != -1)) {
                	  if(isWorkflow){
                          val = row.get(fname);
                          // Workflow rows may hold the value under the column name instead of the
                          // attribute id. The id is tried first, and the column name is used when
                          // the id gives null, "-" or "".
                          if((val == null || val.equals("-") || val.equals("")) ) {
                              val = row.get(columnName);
                          }
                          if(val != null){
                              // In workflow rows, these two ids hold JSON objects rather than
                              // resource keys. Every other workflow value is treated as a resource
                              // bundle key.
                              Integer assignedToAttribId = 11021;
                              Integer subjectAttribId = 11013;
                              if(fname.equals(assignedToAttribId)){
                                  String assignedTo = "";
                                  // The assignee list is built only when NOT_SELECTION is true.
                                  // Otherwise the column shows an empty string, which becomes "-"
                                  // below.
                                  if(((JSONObject)val).getBoolean("NOT_SELECTION")){
                                      JSONArray assignedTOJson = ((JSONObject)val).getJSONArray("VALUES");
                                      ArrayList assignedToList = (ArrayList) FcJSONUtility.JSONArrayToList(assignedTOJson);
                                      for ( int index = 0; index < assignedToList.size(); index++ ) {
                                          Hashtable assignedToHash = (Hashtable) assignedToList.get(index);
                                          if ( !assignedTo.equals("") ) {
                                              assignedTo += ", ";
                                          }
                                          assignedTo += rb.getString((String) assignedToHash.get("fullName"));
                                      }
                                  }
                                  val = assignedTo;
                              } else if(fname.equals(subjectAttribId)){
                                  String subject = "";
                                  if(((JSONObject)val).has("VALUE")){
                                      subject = ((JSONObject)val).getString("VALUE");
                                  }
                                  val = subject;
                              }else{
                                  // workflow resource bundle string
                                  val = rb.getString((String)val);
                              }
                          }
                      }else{
                          // attributes whose values are stored as file time
                          if(
                                  fname.intValue() == 1040 ||
                                  fname.intValue() == 1039 ||
                                  fname.intValue() == 1029 ||
                                  fname.intValue() == 1035 ||
                                  fname.intValue() == 1030 ||
                                  fname.intValue() == 1044 ||
                                  fname.intValue() == 2008 ||
                                  fname.intValue() == 2009 ||
                                  fname.intValue() == 3011 ||
                                  fname.intValue() == 3012 ||
                                  fname.intValue() == 3019 ||
                                  fname.intValue() == 5039 ||
                                  fname.intValue() == 5040 ||
                                  fname.intValue() == 6023 ||
                                  fname.intValue() == 6024 ||
                                  fname.intValue() == 8005 ||
                                  fname.intValue() == 8006 ||
                                  fname.intValue() == 1022 ||
                                  fname.intValue() == 9054 ||
                                  fname.intValue() == 9056 ||
                                  fname.intValue() == 9057 ||
                                  fname.intValue() == 10013 ||
                                  fname.intValue() == 10014 ||
                                  fname.intValue() == 11013 ||
                                  fname.intValue() == 11014 ||
                                  fname.intValue() == 11014 ||
                                  fname.intValue() == 1192 ||
                                  fname.intValue() == 3033 ||
                                  fname.intValue() == 7036 ||
                                  fname.intValue() == 7037) {
                              // The 120 preset for date columns survives only for xlsx reports
                              // (see the length check below). Every other format recomputes the
                              // width from the text length.
                              length = 120;
                              String value =(String)row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(Long.parseLong((String)value));
                              }else{
                                  // Missing, "0" or "-" file times become 0 instead of a formatted
                                  // date.
                                  val = 0;
                              }
                          }
                          else if(fname.intValue() == 1033 ||
                                  fname.intValue() == 3025
                                  ){
                              length = 120;
                              String value =(String)row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(Long.parseLong((String)value));
                              }else{
                                  val = 0;
                              }
                          }
                          else if(fname.intValue() == 1150) {
                              String value =(String)row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = Long.parseLong(value);
                              }else{
                                  // A missing, "0" or "-" value is stored as -2 rather than a
                                  // parsed number.
                                  val = -2;
                              }
                          }
                          // For every format except CSVDE, logon hours are expanded into a
                          // multi-line string unless the value already equals the localized
                          // all-days-permitted text.
                          if(fname.equals(new Integer(1037)) && !reportType.toLowerCase().equals("csvde")) {    //LOGON HOURS
                              val = (String)row.get(fname);
                              if(!((String)val).equalsIgnoreCase(rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted"))){
                                  val = ReportAttributesUtil.getLogonHoursAsString((String)(String)row.get(fname), rb, loginId,reportType);
                              }
                          }
                          else if(fname.intValue() == 1151) {    //DAYSTO EXPIRE
                              String value =(String)row.get(fname);
                              val = DateTimeUtil.getDaysToExpire(value,rb);
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }
                          else if(fname.intValue() == 1152) {    //DAYSSINCE PASSWORDSET
                              String value =(String)row.get(fname);
                              val = DateTimeUtil.getDaysSincePasswordSet(value);
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }else if(fname.intValue() == 1193){
                              // A stored value of 0 shows the localized not-applicable text. Any
                              // other value is converted to a day count first.
                              val="admp.common.text.not_applicable";
                              Long longObj=new Long((String)row.get(fname));
                              if(longObj.longValue() != 0){
                                  val=new Long(DateTimeUtil.getNoOfDays(longObj)).toString();
                              }
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }
                          else if(fname.intValue() == 1031) {    //ACCOUNT EXPIRES DATE
                              length = 120;
                              String value =(String)row.get(fname);
                              // An empty or null value shows "-". The values "0", "-" and "Never
                              // Expires" show the localized never-expires text.
                              if(value != null && !value.equals("")) {
                                  if( value != null && !value.equals("0") && !value.equals("-") && !value.equalsIgnoreCase("Never Expires")) {
                                      val = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong((String)value), rb, loginId);
                                  }else{
                                      val = "admp.reports.user.account_exp_date.never_expires";
                                  }
                                  val = ClientUtil.getLocalizedString(rb, (String)val);
                              }else{
                                  val = "-";
                              }
                          }
                          else if(fname.intValue() == 100000) {
                              // This pseudo attribute takes its text from the row's MESSAGE entry
                              // instead of the attribute id. A missing message becomes "", and
                              // later "-".
                              String value = (String) row.get("MESSAGE");
                              if(value == null) {
                                  value = "";
                                  val = value;
                              }
                              else {
                                  val = value;
                              }
                          }
                          else if(fname.intValue() == 11006) {
                              String value = (String)row.get(fname);
                              // "-1" is shown as the localized maximum-allowed text. Any other
                              // value is localized as it stands.
                              if(value.equals("-1")) {
                                  val = "admp.reports.ntfs_reports.shares_in_servers.reportresulttxt.max_allowed";
                              }else {
                                  val = value;
                              }
                              val = ClientUtil.getLocalizedString(rb, (String)val);

                          }
                          else if(fname.intValue() == 11146){
                              String value = (String)row.get(fname);
                              if(value != "0"){
                                  val = Long.valueOf(value);
                              }
                              else{
                                  val = 0;
                              }
                          }
                          else if(fname.intValue() == 7509) {
                              String value = (String)row.get(fname);
                              if (value.equals("true")) {
                                  val = rb.getString("admp.mgmt.user_mgmt.common.input.yes");
                              }
                              else {
                                  val = rb.getString("admp.mgmt.user_mgmt.common.input.no");
                              }
                          }
                          else if(fname.equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID)){
                              String value = (String) row.get(fname);
                              try {
                                  // The value is decrypted for display unless it is "-". If
                                  // decryption throws, val stays null and the column shows "-".
                                  val = !value.equals("-") ? CommonUtil.decrypt(value) : value;
                              }catch (Exception e){
                                  e.printStackTrace();
                              }
                          }
                          else if(isPhotoAttribute){
                              String value = (String) row.get(fname);
                              // The image path is what gets written back into the row, but the
                              // width for photos is fixed below.
                              val = JRFieldDesignUtil.getImagePath(reportType, value, rb);
                          }
                          else if(transformer != null && transformer.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers")){
                              String value = (String) row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  Long fileTime = Long.parseLong(value);
                                  val = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
                              }else {
                                  val = "-";
                              }
                          }
                          else if(fname.equals(ReportAttributesUtil.LAPS_EXPIRATION_ATTR_ID)){
                              length = 120;
                              String value = (String) row.get(fname);
                              if( value != null && !value.equals("0") && !value.equals("-")) {
                                  val = DateTimeUtil.getDateFromFileTime(Long.parseLong((String)value), loginId);
                              }else {
                                  val = "-";
                              }
                          }
                          else if(row.get(fname) != null){
                              val=row.get(fname);
                              val = ClientUtil.getLocalizedString(rb, (String)val);
                          }
                          else if(!multipleValuesSids.isEmpty()){
                              Hashtable h = (Hashtable)multipleValuesSids.get(objectId);
                              if(h != null && h.get(fname) != null){
                                  ArrayList list = (ArrayList)h.get(fname);
                                  StringBuffer sb = new StringBuffer();
                                  if(list != null){
                                      // Multiple values are joined with "; ", so three values a,
                                      // b, c read "a; b; c".
                                      for(int k=0;list != null && k<list.size();k++){
                                          if(sb.length() != 0){
                                              sb.append("; ");
                                          }
                                          sb.append(list.get(k));
                                      }
                                  }else{
                                      sb.append("-");
                                  }
                                  val = sb.toString();
                              }
                          }
                      }
                    // Null or empty values always display as "-". For CSVDE and xlsx output, "-"
                    // is then written as an empty cell.
                    if(val == null || val.equals("")) {
                        val = "-";
                    }
                    String str = val.toString();
                    if((reportType.toLowerCase().equals("csvde") || reportType.toLowerCase().equals("xlsx")) && str.equals("-")){
                        str = "";
                    }
                    // The row is overwritten with the display string. Later code that reads the
                    // rows, including the wrap count below, sees this text and not the raw value.
                    row.put(fname, str);
                    int strLength = 0;
                    if(fname.equals(new Integer(1037))){
                        // Logon hours span several lines separated by <br/>. Only the longest line
                        // counts toward the width.
                        String[] arr = str.split("<br/>");
                        for(String string:arr){
                            if(string.length()>strLength){
                                strLength = string.length();
                            }
                        }
                    }else if(isPhotoAttribute){
                        // Photos count as 12 characters, which gives a width of 12*6+20 = 92.
                        strLength = 12;
                    }else {
                        strLength = str.length();
                    }
                    if(displayName.length()>strLength){
                        strLength = displayName.length();
                    }
                    int previousLength = 0;
                    if(!previousColumnWidths.isEmpty() && previousColumnWidths.containsKey(fname)){
                        previousLength = (Integer)previousColumnWidths.get(fname);
                    }
                    // The width is about 6 units per character plus 20 of padding. A 10-character
                    // value gives 80. The xlsx date preset of 120 is kept as is.
                    if(!reportType.toLowerCase().equals("xlsx") || length == 0 ){
                        length = (strLength * 6) + 20;
                    }
                    // Widths are never below 30, nor below any width passed in for the same
                    // attribute.
                    if(length<30){
                        length = 30;
                    }
                    if(length < previousLength){
                        length = previousLength;
                    }
                    // Each attribute keeps the largest width found over all rows.
                    Integer len = (Integer)columnWidths.get(fname);
                    if(len != null) {
                        if(length > len.intValue()) {
                            columnWidths.put(fname, new Integer(length));
                        }
                    }
                    else {
                        columnWidths.put(fname, new Integer(length));
                    }
                }
            }
        }
        int calculatedMaxWidth = 0;
        if(hasFlexibleWidth){
            for(Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements(); ) {
                Integer key = keys.nextElement();
                int columnSize = (Integer)columnWidths.get(key);
                // Flexible mode pads each column by 1/20 of its width plus 1, with at least 5. A
                // width of 100 becomes 106, and a width of 40 becomes 45.
                int additionalColSize = (columnSize / 20) + 1;
                columnSize += ((additionalColSize < 5) ? 5 : additionalColSize);
                columnWidths.put(key, new Integer(columnSize));
                calculatedMaxWidth += columnSize;
            }
        }
        int i = 0;
        ArrayList lengthyList = new ArrayList();
        boolean adjustColumnWidth = true;
        int remTotalWidth = 0;
        // This is the upper limit on total width in flexible mode. It is 14200 less 2 per
        // attribute, so 10 attributes allow 14180.
        int maxPDFColWidth = 14200 - (attributeList.size() * 2);
        if( !reportType.toLowerCase().equals("csvde") && hasFlexibleWidth) {
            // If the padded columns fill less than the page width, the gap is shared evenly and
            // integer division drops the remainder. For example, a total of 400 on a 535 page adds
            // 135/3 = 45 to each of 3 columns.
            if(!columnWidths.isEmpty() && calculatedMaxWidth < columnWidth) {
                int remainingWidth = columnWidth - calculatedMaxWidth;
                int widthToAddForEachColumn = remainingWidth / columnWidths.size();
                for(Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements();){
                    Integer key = keys.nextElement();
                    int columnSize = (Integer)columnWidths.get(key);
                    columnSize += widthToAddForEachColumn;
                    columnWidths.put(key, new Integer(columnSize));
                }
                calculatedMaxWidth = columnWidth;
            }else if (calculatedMaxWidth > maxPDFColWidth) {
                calculatedMaxWidth = maxPDFColWidth;
            }else {
                // Flexible widths that fit between the page width and the limit are kept
                // unchanged, and no column is capped.
                adjustColumnWidth = false;
            }
        }
        else if(!hasFlexibleWidth) {
            calculatedMaxWidth = maxColumnWidth;
        }

        if(adjustColumnWidth) {
            // Each attribute gets an equal share of the total. Columns above the share are capped,
            // and narrower ones give their unused space to them. With 535 over 5 columns the share
            // is 107. Widths 50, 60 and 80 leave 57+47+27 = 131 spare, so columns of 200 and 300
            // both become 107+65 = 172.
            int width = calculatedMaxWidth/attributeList.size();
            int w = 0;
            for(i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties)attributeList.get(i);
                Integer columnName = (Integer)attributeProp.get("ATTRIB_ID");
                // Attributes without a width entry, such as skipped photo columns, still count in
                // the share but give no spare space.
                if(!columnWidths.isEmpty() && columnWidths.containsKey(columnName)) {
                    w = (Integer)columnWidths.get(columnName);
                    if(w > width) {
                        lengthyList.add(columnName);
                    }
                    else {
                        remTotalWidth += (width - w);
                    }
                }
            }
            int extraWidth = 0;
            if(lengthyList.size() > 0) {
                extraWidth = remTotalWidth/lengthyList.size();
            }
            for(i = 0; i < lengthyList.size(); i++) {
                Integer columnName = (Integer)lengthyList.get(i);
                int oldWidth = (Integer)columnWidths.get(columnName);
                columnWidths.put(columnName, new Integer(width + extraWidth));
            }
        }
        int lengthyListSize = lengthyList.size();
        Hashtable resultData = null;
        Integer attribId = null;
        int indx2 = 0;
        Object attribValue = null;
        int colWidth = 0;
        int tmpMaxRows = 0;
        // Only rows with capped columns get a "maxRows" entry. Each capped value is wrapped at
        // width/5 characters, so a 172-wide column wraps at 34. The entry is stored only when it
        // reaches at least 3 lines.
        if(lengthyListSize > 0){
            int resultSize = results.size();
            for(int indx1 = 0; indx1 < resultSize; indx1++){
                resultData = (Hashtable)results.get(indx1);
                int maxRows = 3;
                for(indx2 = 0; indx2 < lengthyListSize; indx2++){
                    attribId = (Integer)lengthyList.get(indx2);
                    attribValue = resultData.get(attribId);
                    if(attribValue != null){
                        colWidth = (Integer)columnWidths.get(attribId);
                        colWidth = colWidth / 5;
                        tmpMaxRows = StrUtil.getWrappedLineCount(attribValue.toString(), colWidth);
                        if(tmpMaxRows >= maxRows){
                            maxRows = (tmpMaxRows > maxRows ? tmpMaxRows : maxRows);
                            resultData.put("maxRows", maxRows);
                        }
                    }
                }
            }
        }
        // The returned total is never more than the sum of the final column widths. The 50 taken
        // off earlier for the serial-number column is added back. This entry exists only in
        // flexible mode and only when some width was recorded.
        if(!columnWidths.isEmpty() && hasFlexibleWidth){
            int newMaxSize =0;
            for(Enumeration<Integer> keys = columnWidths.keys(); keys.hasMoreElements();){
                Integer key = keys.nextElement();
                int columnSize = (Integer)columnWidths.get(key);
                newMaxSize += columnSize;
            }
            if(newMaxSize < calculatedMaxWidth){
                calculatedMaxWidth = newMaxSize;
            }
            if(showSerialNo){
            	calculatedMaxWidth += 50;
            }
            columnWidths.put("maxColumnWidth", new Integer(calculatedMaxWidth));
        }
        return columnWidths;
    }

}
