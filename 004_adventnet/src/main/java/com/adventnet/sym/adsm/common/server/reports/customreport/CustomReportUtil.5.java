package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportUtil {

  private static Logger reportLogger = Logger.getLogger(CustomReportUtil.class.getName());

  public static HashMap getReportMultiInputValue(Long reportMappingID)
  {
    String val = null;
    ArrayList<Long> inputIds = new ArrayList<Long>();
    HashMap timePeriodProps = new HashMap();
    String key = "";
    String value = "";
    int i = 0;
    try {
      Criteria crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
      DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
      if (!dataObj.isEmpty()) {
        Iterator iterator = dataObj.getRows("ADSMCRReportInputVals");
        while (iterator.hasNext()) {
          Row r = (Row) iterator.next();
          inputIds.add((Long)r.get("INPUT_ID"));
        }
      }
      // Second lookup matches every input id gathered above; an empty list still reaches this
      // query.
      crit = new Criteria(Column.getColumn("ADSMCRReportInputMultiVals", "INPUT_ID"), inputIds.toArray(new Long[inputIds.size()]), 8);
      dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputMultiVals", crit);
      if (!dataObj.isEmpty()) {
        Iterator iterator = dataObj.getRows("ADSMCRReportInputMultiVals");
        while (iterator.hasNext()) {
          // each entry is stored as two rows: its property name and its value
          for(; i < 2; i++){
            Row r = (Row) iterator.next();
            String clientValue = (String)r.get("CLIENT_VALUE");
            if(clientValue.equalsIgnoreCase("INPUT_PROPERTIES")){
              key = (String)r.get("SERVER_VALUE");
            }
            else if(clientValue.equalsIgnoreCase("INPUT_VALUE")){
              value = (String)r.get("SERVER_VALUE");
            }  
          }
          // Resets the pair counter so the next outer pass reads the following two rows; a pair
          // whose rows lack either client value keeps the key or value left from the previous
          // pair.
          i=0;
          timePeriodProps.put(key,value);
        }
      }
    } catch (Exception e) {
      reportLogger.log(Level.WARNING, "Input value is not available for reportMappingID: " + reportMappingID + " . Using default Values.");
    }
    return timePeriodProps;
  }
  
  public static String getLastLDAPTime(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,true,false, inputList, isPreviewQuery, rb);    
  }
  
  public static String getNextLDAPTime(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,false,false, inputList, isPreviewQuery, rb);    
  }

  public static String getLastLDAPTimeStamp(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,true,true, inputList, isPreviewQuery, rb);    
  }
  
  public static String getNextLDAPTimeStamp(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,false,true, inputList, isPreviewQuery, rb);    
  }
  /**
   * Shifts the current time back when isLast, otherwise forward, by the configured number of days.
   */
  public static String getLDAPTime(Long reportMappingID,boolean isLast, boolean isTimeStamp, ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    String valStr = null;
   
    // Preview reads the day count from the first input, so the list must be non-empty then.
    if (isPreviewQuery) {
		valStr = ((AdmpInput)inputList.get(0)).getValue();
	}
    else {
		valStr = getReportInputValue(reportMappingID);
	}
    
    // Defaults to 30 days when no stored value exists; a non-numeric value throws
    // NumberFormatException to the caller.
    Long valLong = 30L; 
    if(valStr != null)
    	valLong = Long.parseLong(valStr);
    
    // Days to milliseconds: 30 days gives 30*24*60*60*1000 = 2592000000, which needs long
    // arithmetic because it exceeds the int range.
    long val = valLong*24*60*60*1000;
    long t1 = System.currentTimeMillis();
    
    if(isLast)
      t1 = t1-val;
    else
      t1 = t1+val;
    // Timestamp form returns the file time built from the shifted instant without truncating to
    // midnight.
    if(isTimeStamp)
    {
      return DateTimeUtil.getFileTime(t1).toString();
    }
    Date d = new Date(t1);
    Calendar calendar  = Calendar.getInstance ();
    
    calendar. setTime (d);
    // Truncates to local midnight, then formats that instant in GMT, so the printed hour reflects
    // the server offset.
    calendar.set(Calendar.HOUR_OF_DAY,0);
    calendar.set(Calendar.MINUTE,0);
    calendar.set(Calendar.SECOND,0);
    Date startDate = calendar. getTime ();
    
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    // Output has the form yyyyMMddHHmmss.0Z, for example 20240101050000.0Z.
    return formatter.format(startDate)+".0"+"Z";
  }


  public static String getReportQuery(Integer reportId,ArrayList inputList, Boolean ispreviewQuery, AdventNetResourceBundle rb) throws Exception

  {
    return getReportQuery(reportId, inputList,null,true,rb);
  }
  
  public static String getReportQuery(Integer reportId,Long reportMappingId, AdventNetResourceBundle rb) throws Exception
  {
    return getReportQuery(reportId,null ,reportMappingId,false,rb);
  }

}
