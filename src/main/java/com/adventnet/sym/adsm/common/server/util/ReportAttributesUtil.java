/*
 * Static helpers that turn report and attribute metadata from the ADSMAttributeDetails and
 * ADMPReportsMandatoryAttributes tables into the lists, maps and strings that report code needs.
 * getAttributeIds builds a report's attribute id list from custom columns, object-class mandatory
 * attributes, table-defined mandatory attributes and filter columns. getTableColumns and
 * getAttributeList then resolve those ids into table-to-column maps or property lists. Other
 * methods read per-report table and attribute lists from the ReportAttributeHandler singleton,
 * merge mandatory attributes into them, or look up single rows by id, LDAP name or column name.
 * getLogonHoursAsString separately renders a 168-bit hex logon-hours value as grouped,
 * time-zone-shifted day ranges. Most methods catch every exception, print it and return whatever
 * was built so far.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAttributesUtil {
    /**
     * Used both as a table column name and as the key into Properties and JSON entries that carry
     * an attribute's column name.
     */
    private static final String ATTRIB_COLUMN_NAME = "ATTRIB_COLUMN_NAME";
    private static Logger logger;   
    static
    {
        logger = Logger.getLogger(ReportAttributesUtil.class.getName());
    }
    public static final Integer LAPS_PWD_ATTR_ID = 3045;
    public static final Integer LAPS_EXPIRATION_ATTR_ID = 3046;
    
    /**
     * Maps each TABLE_NAME to the list of column names that the report's attributes occupy in it,
     * so a caller can query each table once. The ids come from getAttributeIds; an id listed twice
     * still yields one column, because the database returns one ADSMAttributeDetails row per
     * matching id. If anything throws, the map built so far is returned.
     */
    public static Hashtable getTableColumns(DataObject cvcDataDO)
    {
        Hashtable hash = new Hashtable();

        try {
            //Get all the columns for the report
            ArrayList attributeIds = getAttributeIds(cvcDataDO);
            
            //Get ADSMAttributeDetails for all the attributeIds and construct the table vs columns hash.
            DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
            Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
            while(attributeIt.hasNext())
            {
                Row r = (Row)attributeIt.next();
                String tableName =(String) r.get("TABLE_NAME");
                String columnName =(String) r.get(ATTRIB_COLUMN_NAME);
                
                // A table's column list is created the first time the table appears, then reused
                // for its later rows.
                ArrayList columns = (ArrayList) hash.get(tableName);
                if(columns == null)
                {
                    columns = new ArrayList();
                    hash.put(tableName, columns);
                }
                columns.add(columnName);       
            }   
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Turns an hour index from 0 to 24 into a 12-hour label. Both 0 and 24 give 12 AM, so the end
     * of a range running to midnight reads as 12 AM. For example, 9 gives "9 AM" and 17 gives 17 %
     * 12 = "5 PM".
     */
    public static String getFormattedTime(int i, AdventNetResourceBundle rb)
    {
        if(i==0 || i==24)
        {
            return "12 "+rb.getString("admp.common.text.am");
        }
        else if(i==12)
        {
            return "12 "+rb.getString("admp.common.text.pm");
        }
        else if(i<12)
        {
            return i+" "+rb.getString("admp.common.text.am");
        }
        else
        {
            return (i%12)+" "+rb.getString("admp.common.text.pm");
        }
    }

    /**
     * Renders a logonHours value of 42 hex digits (21 bytes, 168 bits, one bit per hour for seven
     * days of 24 hours) as readable permitted-hour ranges. Consecutive days with identical ranges
     * are merged into one "day through day" entry, and days with no permitted hours are left out.
     * A null value gives "-". If any step throws, the exception is printed and the text assembled
     * so far is returned, which is usually empty.
     */
    public static String getLogonHoursAsString(String logonHours, AdventNetResourceBundle rb, Long loginId, String reportType) {
        String[] resultString = new String[7];
        boolean[][] result = new boolean[7][24];
        String returnStr = "";
        try {
            if (logonHours == null) {
                return "-";
            }
            // "-", or a value with all 168 bits set, means there is no restriction, so the single
            // all-days text is returned without any bit decoding.
            if (logonHours.equalsIgnoreCase("-") || logonHours.equalsIgnoreCase("ffffffffffffffffffffffffffffffffffffffffff")) {
                return rb.getString("admp.reports.user_reports.logonhour_report.reportresulttxt.all_days_permitted");
            }

            // The helpdesk bias is negated and then used as a count of hour bits to rotate. Its
            // magnitude must stay below 168; a larger value makes substring throw, and the catch
            // returns an empty string.
            int timeZoneBias = HelpdeskUtil.getHDTTimeZoneBias(loginId) * -1;

            String weekdays = rb.getString("admp.reports.common.filter.weekdays_expanded");
            String[] days = weekdays.split(",");
            // Only the length (24) of this array is used, as the count of hours in a day.
            int[] hours = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
            // Reads the two hex digits of each byte with the low digit first: 1 then 0, 3 then 2,
            // and so on. Combined with the bit reversal below, this places bit k of byte b at
            // position 8*b + k of the bit string.
            int[] dayByte = {1, 0, 3, 2, 5, 4, 7, 6, 9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20, 23, 22, 25, 24, 27, 26, 29, 28, 31, 30, 33, 32, 35, 34, 37, 36, 39, 38, 41, 40};
            int byteArray[] = new int[42];
            int bytes = 0;
            for (int p = 0; p < dayByte.length; p++) {
                char c = logonHours.charAt(dayByte[bytes++]);
                // A non-hex character gives -1 here, which the binary conversion below turns into
                // an unusable pattern.
                int t = Character.digit(c, 16);
                byteArray[p] = t;
            }
            StringBuilder binaryBuilder = new StringBuilder();
            String binaryString = "";
            String leftString = "";
            String rightString = "";
            String tempString = "";
            int totalBits = 168;
            int indexPosition = 0;
            for (int q = 0; q < dayByte.length; q++) {
                // Pads the binary form to at least four digits, keeps the last four, and reverses
                // them so the least significant bit comes first. For example, 5 becomes "101",
                // then "000101", then "0101", then "1010"; 0 becomes "0000".
                StringBuffer tempBuffer = new StringBuffer("000");
                tempBuffer.append(Integer.toString(byteArray[q], 2));
                tempBuffer = tempBuffer.delete(0, tempBuffer.length() - 4);
                tempString = tempBuffer.reverse().toString();
                binaryBuilder.append(tempString);
            }
            binaryString = binaryBuilder.toString();
            // The string is rotated left by indexPosition. A positive bias of 5 makes new position
            // 0 hold old hour bit 5. A bias of -3 gives 168 - 3 = 165, a left rotation by 165 that
            // equals a right rotation by 3. A zero bias leaves the string unchanged.
            if (timeZoneBias > 0) {
                indexPosition = timeZoneBias;
            } else if (timeZoneBias < 0) {
                indexPosition = totalBits + timeZoneBias;
            }
            if (indexPosition != 0) {
                leftString = binaryString.substring(indexPosition);// Chars till indexPosition would be eliminated from the string
                rightString = binaryString.substring(0, indexPosition);
                binaryBuilder = new StringBuilder();
                binaryBuilder.append(leftString);
                binaryBuilder.append(rightString);
                binaryString = binaryBuilder.toString();
            }
            int notPermittedCount = 0;
            // Assumes the weekdays resource lists seven comma-separated names. Day d reads bits
            // 24*d through 24*d + 23, and resultString holds only seven entries.
            for (int daysCount = 0; daysCount < days.length; daysCount++) {
                int m = 0;
                for (int hoursCount = 0; hoursCount < hours.length; hoursCount++) {
                    m = (24 * daysCount + hoursCount);
                    char ch = binaryString.charAt(m);
                    int t1 = Character.digit(ch, 10);
                    if (t1 > 0) {
                        result[daysCount][hoursCount] = true;
                    } else {
                        result[daysCount][hoursCount] = false;
                    }
                }
                boolean[] arr = result[daysCount];

                boolean curState = false;
                String res = "";

                // Walks the day's 24 hours and opens a "[start - " bracket where a permitted run
                // begins and closes it with "end] " where the run ends. For example, hours 9 to 16
                // permitted give "[9 AM - 5 PM] ", because the run closes at the first hour (17)
                // that is not permitted.
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] == false && curState == true) {
                        res += getFormattedTime(i, rb) + "] ";
                        curState = !curState;
                    } else if (arr[i] == true && curState == false) {
                        res += "[" + getFormattedTime(i, rb) + " - ";
                        curState = !curState;
                    }
                }
                // A run still open after hour 23 is closed with getFormattedTime(24), which is 12
                // AM.
                if (curState) {
                    res += getFormattedTime(arr.length, rb) + "]";
                }
                // Each non-empty day string ends in "\n". That newline is later used as the marker
                // for days worth printing and as the separator between entries.
                if (res.length() > 0) {
                    res += "\n";
                } else {
                    notPermittedCount++;
                }
                resultString[daysCount] = res;
            }
            // Every day has an empty range string, so no hour is permitted at all.
            if (notPermittedCount == days.length) {
                return rb.getString("admp.common.text.not_permitted");
            }
            // Groups consecutive days. tmpString holds the first day of the current group, and
            // curState records whether the day being compared repeats the previous day's ranges.
            // When a group ends, it is written either as "first through last" followed by two
            // non-breaking spaces and the shared ranges, or as the single day name followed
            // directly by its ranges.
            String tmpString = days[0];
            boolean curState = false;
            for (int i = 1; i < days.length; i++) {
                if (resultString[i].equals(resultString[i - 1])) {
                    curState = true;
                } else {
                    if (curState) {
                        curState = false;
                        tmpString = MessageFormat.format(rb.getString("admp.common.text.dayoftheweek_through_dayoftheweek"), tmpString, days[i - 1]);// NO I18N
                        tmpString += "\u00A0\u00A0" + resultString[i - 1];// NO I18N
                    } else {
                        tmpString += resultString[i - 1];// NO I18N
                    }
                    // Groups whose range string is empty contain no "\n" and are dropped here, so
                    // days with no permitted hours do not appear.
                    if (tmpString.contains("\n")) {
                        returnStr += tmpString;//NO I18N
                    }
                    tmpString = days[i];
                }  
            }
            // Flushes the final group, which the loop above never closes because it only writes a
            // group when the next day differs.
            if (curState) {
                tmpString = MessageFormat.format(rb.getString("admp.common.text.dayoftheweek_through_dayoftheweek"), tmpString, days[days.length - 1]);// NO I18N
                tmpString += "\u00A0\u00A0" + resultString[days.length - 1];// NO I18N
            } else {
                tmpString += resultString[days.length - 1];// NO I18N
            }
            if (tmpString.contains("\n")) {
                returnStr += tmpString;//NO I18N
            }           
            // Cuts the trailing newline. At least one day had permitted hours, or the method would
            // have returned above, so returnStr contains a "\n" at this point.
            returnStr = returnStr.substring(0, returnStr.lastIndexOf("\n"));//NO I18N
            if (reportType != null) {
                // For CSV output, newlines become ";" so the whole value fits in one cell.
                if (reportType.equalsIgnoreCase("csv")) {
                    returnStr = returnStr.replaceAll("\n", ";");
                }
            }
            // For any locale other than en_US, the remaining newlines become spaces. This runs
            // after the CSV replacement, so CSV output has no newlines left to change.
            if (!rb.getLocale().toString().equalsIgnoreCase("en_US")) {
                returnStr = returnStr.replaceAll("\n", " ");
            }

        } catch (Exception e) {      
            e.printStackTrace();
        }       
        return returnStr;
    }
    
    /**
     * Resolves the report's attribute ids (see getAttributeIds) into one entry per matching
     * ADSMAttributeDetails row, holding the display name, column, handler, relational type, LDAP
     * name, data type and id. It returns an empty list when nothing matches or when the lookup
     * fails.
     */
    public static ArrayList getAttributeList(DataObject cvcDataDO)
    {
        ArrayList attributeList = new ArrayList();
        DataObject attributeDO = null;
        
        try {
            ArrayList attributeIds = getAttributeIds(cvcDataDO);
            attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
            
            if (!attributeDO.isEmpty()) {
                attributeList = CommonUtil.getList(attributeDO, new String[]{"ATTRIB_DISP_NAME", ATTRIB_COLUMN_NAME,"DATA_HANDLER_TYPE", "RELATIONAL_TYPE", "ATTRIB_LDAP_NAME", "ATTRIB_DATA_TYPE", "ATTRIB_ID"}, "ADSMAttributeDetails");
            }            
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Attributes list is : "+attributeList);
        return attributeList;
    }
    
    public static ArrayList getAttributeIds(DataObject cvcDataDO)
    {
        return getAttributeIds(cvcDataDO, null);
    }
    
    /**
     * Builds the ordered id list for a report in four steps: custom columns stored in cvcDataDO,
     * each object class's native mandatory attributes, NATIVE rows of
     * ADMPReportsMandatoryAttributes, then filter columns. A non-null objectId restricts every
     * step to that one object; null uses all object ids of the report. Only the third step skips
     * ids already present, so the result can hold duplicates. A failure returns the ids gathered
     * so far.
     */
    public static ArrayList getAttributeIds(DataObject cvcDataDO,Integer objectId)
    {
        ArrayList attributeIds = new ArrayList();
        
        try {
            ArrayList objectIds = new ArrayList();
            if(objectId != null) {
                objectIds.add(objectId);
            } else {
                objectIds = CVCDataUtil.getObjectIds(cvcDataDO);
            }

            //Get the custom columns for the objectids and add their respective attribute ids to the attributeIds list
            Iterator attributeIterator = cvcDataDO.getRows("CVCColumnCustomData", new Criteria(Column.getColumn("CVCColumnCustomData", "OBJECT_ID"), objectIds.toArray(), 8));
            while (attributeIterator.hasNext()) {
                Row attributeRow = (Row) attributeIterator.next();
                Integer attribId = (Integer) attributeRow.get("ATTRIB_ID");
                attributeIds.add(attribId);
            }
            
            // Add all the native mandatory columns for this objectid
            for(int i=0; i<objectIds.size(); i++) {
                ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass((Integer)objectIds.get(i));
                //Add the mandatory attributes from ObjectClass
                ArrayList nativeMandatoryAttributes = object.getNativeMandatoryAttributes();
                attributeIds.addAll(nativeMandatoryAttributes);
            }
                
            //Add the necessary attributes from table
            Criteria reportManCrit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectIds.toArray(), 8);
            reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "NATIVE", 0));
            DataObject reportMandDO = CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", reportManCrit);
            Iterator reportMandIt = reportMandDO.getRows("ADMPReportsMandatoryAttributes");
            while(reportMandIt.hasNext()){
                Row r = (Row) reportMandIt.next();
                Integer attId = (Integer)r.get("ATTRIB_ID");
                if(!attributeIds.contains(attId))
                {
                    attributeIds.add(attId);
                }
            }
            
            //get the filter columns and add them to the attributeIds list
            ArrayList filterAttribs = FiltersUtil.getFilterColumns(cvcDataDO, objectId);
            
            attributeIds.addAll(filterAttribs);           
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return attributeIds;
    }
    
    public static ArrayList getAttributeIds(Hashtable reportDetails) {
        return getAttributeIds(reportDetails, null);
    }
    
    /**
     * Same steps as the DataObject overload, but the starting ids come from the reportDetails
     * keys: "objVsAttribIds" per object when objectId is given, otherwise "objectIds" and
     * "attributeIds". The list stored in reportDetails is itself extended, not copied, so each
     * call adds to the same list the hashtable holds. An object with no entry in "objVsAttribIds"
     * leaves the list null; the addAll below then throws, and null is returned.
     */
    public static ArrayList getAttributeIds(Hashtable reportDetails, Integer objectId) {
        ArrayList attributeIds = new ArrayList();
        
        try {
            ArrayList objectIds = new ArrayList();
            if(objectId != null) {
                objectIds.add(objectId);
                Hashtable objVsAttribIds = (Hashtable)reportDetails.get("objVsAttribIds");
                attributeIds = (ArrayList)objVsAttribIds.get(objectId);
            } else {
                objectIds = (ArrayList)reportDetails.get("objectIds");
                attributeIds = (ArrayList)reportDetails.get("attributeIds");
            }
            
            // Add all the native mandatory columns for this objectid
            for(int i=0; i<objectIds.size(); i++) {
                ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass((Integer)objectIds.get(i));
                //Add the mandatory attributes from ObjectClass
                ArrayList nativeMandatoryAttributes = object.getNativeMandatoryAttributes();
                attributeIds.addAll(nativeMandatoryAttributes);
            }
                
            //Add the necessary attributes from table
            Criteria reportManCrit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectIds.toArray(), 8);
            reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "NATIVE", 0));
            DataObject reportMandDO = CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", reportManCrit);
            Iterator reportMandIt = reportMandDO.getRows("ADMPReportsMandatoryAttributes");
            while(reportMandIt.hasNext()){
                Row r = (Row) reportMandIt.next();
                Integer attId = (Integer)r.get("ATTRIB_ID");
                if(!attributeIds.contains(attId))
                {
                    attributeIds.add(attId);
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return attributeIds;
    }        
    
    /**
     * Returns the ADSMAttributeDetails data, in the column layout of
     * RVCConstants.rvTableModelColumnList, for attributes listed as NATIVE mandatory for the
     * object in any report. The list is created before any query runs, so the method returns an
     * empty list rather than null when there are no rows or the query fails.
     */
    public static ArrayList getReportMandatoryAttributes(int objectId){
        ArrayList attributeList = null;
        
        try {
            attributeList = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            Join join = new Join("ADSMAttributeDetails", "ADMPReportsMandatoryAttributes", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1);
            Criteria reportManCrit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectId, 0);
            reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "NATIVE", 0));	

            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(join);
            sq.setCriteria(reportManCrit);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                attributeList = CommonUtil.getListOfHash(dataObject, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }
    
    /**
     * Like getReportMandatoryAttributes(int), but restricted to one report. It reads through the
     * cached persistence layer and returns the column set that getAttributeList and
     * addMissingAttributes work with, including TABLE_NAME. The result is an empty list when
     * nothing matches.
     */
    public static ArrayList getReportMandatoryAttributeProps(int objectId, int reportId){
        ArrayList attributeList = null;
        
        try {
            attributeList = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            Join join = new Join("ADSMAttributeDetails", "ADMPReportsMandatoryAttributes", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1);
            Criteria reportManCrit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectId, 0);
            reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "NATIVE", 0));
            reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "REPORT_ID"), reportId, 0));

            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(join);
            sq.setCriteria(reportManCrit);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            if (!dataObject.isEmpty()) {                
                attributeList = CommonUtil.getList(dataObject, new String[]{"ATTRIB_DISP_NAME", "TABLE_NAME", ATTRIB_COLUMN_NAME, "DATA_HANDLER_TYPE", "RELATIONAL_TYPE", "ATTRIB_LDAP_NAME", "ATTRIB_DATA_TYPE", "ATTRIB_ID"}, "ADSMAttributeDetails"); //No I18N                
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }
    
    /**
     * Returns the distinct COLUMN_ALIAS_NAME values mapped to NATIVE mandatory attributes of the
     * given objects. The query runs on a raw connection from RelationalAPI instead of a
     * DataObject, and the finally block closes both the data set and the connection even when the
     * query throws.
     */
    public static ArrayList getReportMandatoryAttributes(JSONArray objectIdList){
        ArrayList attributeList = null;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            attributeList = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPReportsMandatoryAttributes"));
            Join join = new Join("ADMPReportsMandatoryAttributes", "ADSMSubTabAttributeMapping", new String[] {"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2);
            Criteria reportManCrit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), StrUtil.getObjectArray(objectIdList), 8);
            reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "NATIVE", 0));
            
            Column col = Column.getColumn("ADSMSubTabAttributeMapping", "COLUMN_ALIAS_NAME");
            sq.addSelectColumn(col.distinct());
            sq.addJoin(join);
            sq.setCriteria(reportManCrit);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            
            while(dataSet.next()) {
                // Reads the single selected column by its 1-based index. The contains check keeps
                // the first-seen order and drops any repeat.
                String columnName = (String) dataSet.getValue(1);
                if(!attributeList.contains(columnName)) {
                    attributeList.add(columnName);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return attributeList;
    }
    
    /**
     * Distinct TABLE_NAME values of the DataObject's ADSMAttributeDetails rows, in the order they
     * first appear.
     */
    public static ArrayList getTableNames(DataObject attributeDO) {    
        ArrayList tablesList = new ArrayList();
        try {
            Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
            while(attributeIt.hasNext())
            {
                Row r = (Row)attributeIt.next();
                String tableName =(String) r.get("TABLE_NAME");
                if (!tablesList.contains(tableName)) {
                    tablesList.add(tableName);
                }              
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return tablesList;
    }
    
    /**
     * Collects the distinct values found under the TABLE_NAME key, in order of first
     * appearance.
     */
    public static ArrayList getTableNames(ArrayList attributePropList) {
        ArrayList tablesList = new ArrayList();
        for(int j=0; j<attributePropList.size(); j++)
        {
            Properties p = (Properties)attributePropList.get(j);
            String tableName = (String)p.get("TABLE_NAME");
            if (!tablesList.contains(tableName)) {
                tablesList.add(tableName);
            } 
        }
        
        return tablesList;
    }
    
    /**
     * Returns the LDAP name stored for a table and column pair, reading through the cached
     * persistence layer. It returns null when no row matches or the lookup fails.
     */
    public static String getLdapName(String tableName, String columnName) {   
        DataObject dataObj = null;
        String ldapName = null;
        
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", ATTRIB_COLUMN_NAME), columnName, 0));

            dataObj = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", crit);
            if(!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAttributeDetails");
                ldapName = (String) row.get("ATTRIB_LDAP_NAME");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ldapName;
    }
    
    /**
     * Maps an LDAP name to its column name. When objectID is given, the match is limited to
     * ATTRIB_ID values between the object class's start and end range, because the same LDAP name
     * can exist for several classes. If several rows still match, the first row's column is used;
     * with no match the result is null.
     */
    public static String getColumnName(String ldapName, Integer objectID) {   
        DataObject dataObj = null;
        String columnName = null;
        
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, 0);
            
            if(objectID != null) {
                ObjectClass objClass =DirectoryObjectAPI.getInstance().getObjectClass(objectID);
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), objClass.getStartRange(), 4));
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), objClass.getEndRange(), 6));
            }
            dataObj = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", crit);
            
            
            if(!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAttributeDetails");
                columnName = (String) row.get(ATTRIB_COLUMN_NAME);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return columnName;
    }

    /**
     * Produces one entry per input name, in the same order, with null where no column was found,
     * so results line up with ldapNames index by index.
     */
    public static ArrayList getTableColumnNames(ArrayList ldapNames, Integer objectID) {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < ldapNames.size(); i++) {
            ret.add(getColumnName((String)ldapNames.get(i), objectID));
        }
        return ret;
    }
        
    /**
     * Looks up attributes whose columnName column matches any of columnValues, optionally limited
     * to the id range of the named object class. Each row becomes its own Properties holding only
     * the non-null fields named in UserMgmtUtil.attributeProp, so a caller must expect absent keys
     * rather than null values.
     */
    public static ArrayList<Hashtable> getAttributeProps(String[] columnValues, String columnName, String objectClass){
        ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
        
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", columnName), columnValues, 8);

            if(objectClass != null) {
                ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), new Integer[]{object.getStartRange(), object.getEndRange()}, 14));
            }

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails",crit);
            if(!dataObj.isEmpty()) {
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
                Hashtable attributeProps = new Properties();
                while(iterator.hasNext()) {
                    attributeProps = new Properties();
                    Row row = (Row)iterator.next();
                    for(String string : UserMgmtUtil.attributeProp) {
                        Object object = row.get(string);
                        if(object != null){
                            attributeProps.put(string, object);
                        }
                    }
                    attributeList.add(attributeProps);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return attributeList;
    }
    
    /**
     * Returns the resultColumnName value of every attribute whose id is in attribIds, in the order
     * the DataObject yields the rows. That column must hold String values; anything else throws
     * inside the try and leaves a partial list.
     */
    public static ArrayList<String> getAttributeNameList(String[] attribIds, String resultColumnName) {
        ArrayList<String> attributeNameList = new ArrayList<String>();

        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribIds, 8);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);
            if(!dataObj.isEmpty()){
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    attributeNameList.add((String)row.get(resultColumnName));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return attributeNameList;
    }
    
    /**
     * Searches the JSON column list for the first entry whose ATTRIB_ID matches and returns its
     * column name, or an empty string when none does. An entry missing either key makes org.json
     * throw a JSONException, which this method does not catch.
     */
    public static String getColumnName(Integer attrib_Id, JSONArray colList) {
        String columnName ="";
        for(int i=0;i<colList.length();i++)
        {
            JSONObject attrinfo=colList.getJSONObject(i);
            Integer attribId = attrinfo.getInt("ATTRIB_ID");
            if(attribId.equals(attrib_Id))
            {
                columnName = attrinfo.getString(ATTRIB_COLUMN_NAME);
                break;
            }
        }
        return columnName;
    }
    /**
     * Returns the ADSMAttributeDetails row for the id, or null when it is absent or the lookup
     * fails.
     */
    public static Row getAttributeDetailsRow(Integer attribId) {
        Row row = null;
        
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);
            if(!dataObj.isEmpty()){
                row = dataObj.getFirstRow("ADSMAttributeDetails");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }
    
    /**
     * Follows ESFieldToAttributes from the attribute id to its FIELD_ID and returns the first
     * matching ESFieldDetails row, or null.
     */
    public static Row getIndexFieldDetailsRow(Integer attribId) {
        Row row = null;
        
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ESFieldDetails"));
            query.addJoin(new Join(Table.getTable("ESFieldDetails"), new Table("ESFieldToAttributes"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), attribId, 0));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                row = dataObj.getFirstRow("ESFieldDetails");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }
    
    /**
     * Returns the LDAP names of those property maps whose ATTRIB_ID, turned into a string, equals
     * an element of attribIdArray. The order follows attribPropsMap, and an id repeated in the
     * array adds the name once per repeat. A map without ATTRIB_ID throws inside the try and stops
     * the scan with a partial list.
     */
    public static ArrayList<String> getAttributeProps(ArrayList<Hashtable> attribPropsMap, String[] attribIdArray) {
        ArrayList<String> attributeNameList = new ArrayList<String>();
        try{
            for(Hashtable attribProps : attribPropsMap){         
                Integer attribId = (Integer)attribProps.get("ATTRIB_ID");
                for(int index = 0;  index < (attribIdArray.length); index++){
                    if(attribId.toString().equals(attribIdArray[index])){
                        attributeNameList.add((String)attribProps.get("ATTRIB_LDAP_NAME"));
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return attributeNameList;
    }
    
    /**
     * Lists the report's UI-type mandatory attributes as JSON objects holding ATTRIB_ID and
     * OBJECT_ID, for the client side.
     */
    public static JSONArray getUIMandatoryAttribs(Integer reportId) {
        JSONArray attribsList = new JSONArray();
        
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "REPORT_ID"), reportId, 0);
            crit=crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "UI", 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", crit);
            Iterator it = dataObj.getRows("ADMPReportsMandatoryAttributes");
            while(it.hasNext())
            {
                JSONObject attributeDetails = new JSONObject();
                Row r = (Row)it.next();
                attributeDetails.put("ATTRIB_ID", r.get("ATTRIB_ID"));
                attributeDetails.put("OBJECT_ID",r.get("OBJECT_ID"));
                attribsList.put(attributeDetails);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return attribsList;
    }
    
    /**
     * Returns only the ids of the report's UI-type mandatory attributes, limited to the given
     * objects.
     */
    public static ArrayList getUIMandatoryAttribs(Integer reportId,ArrayList objectIdList) {
        ArrayList attribsList = new ArrayList();
        
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "REPORT_ID"), reportId, 0);
            crit=crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "UI", 0));
            crit=crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectIdList.toArray(), 8));
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", crit);
            Iterator it = dataObj.getRows("ADMPReportsMandatoryAttributes");
            while(it.hasNext())
            {
                JSONObject attributeDetails = new JSONObject();
                Row r = (Row)it.next();
                attribsList.add(r.get("ATTRIB_ID"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return attribsList;
    }
    /**
     * Distinct LDAP names from a list of attribute Properties, in the order they first appear.
     */
    public static ArrayList getAttributeListFromProps(ArrayList attributeProps)
    {
        ArrayList attributeList = new ArrayList();
        for(int j=0;j<attributeProps.size();j++)
        {
            Properties p = (Properties)attributeProps.get(j);
            String ldap = (String)p.get("ATTRIB_LDAP_NAME");
            if(!attributeList.contains(ldap))
            {
                attributeList.add(ldap);
            }
        }
        
        return attributeList;
    }
    
    /**
     * Returns the "co" value for a numeric country code, or an empty string when the code is
     * unknown or the lookup fails.
     */
    public static String getCountryValue(Integer countryCode)
    {
        String countryValue = "";
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), countryCode, 0));
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMCountriesList");
                countryValue = (String) row.get("co");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return countryValue;
    }
    
    /**
     * Writes the accented spelling into the "co" column of every ADSMCountriesList row whose
     * countryCode is 384. Running it again just rewrites the same value.
     */
    public static void  updateCountryName() {
        try {
            String tableName = "ADSMCountriesList";
            UpdateQuery query = new UpdateQueryImpl(tableName);
            query.setUpdateColumn("co", "C\u00f4te d'Ivoire");
            query.setCriteria(new Criteria(Column.getColumn(tableName, "countryCode"), 384, 0));
            CommonUtil.getPersistence().update(query);            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static Integer getDefaultSortingProp(Integer reportId, ArrayList list)
    {
        return getDefaultSortingProp(reportId, list, new ArrayList());
    }
    
    /**
     * Returns the id of the first sortable entry (IS_SORT true) that is not excluded. If every
     * sortable entry is excluded, the last sortable id seen is returned instead of null. For
     * example, sortable ids 5 and 7 with both excluded give 7. The result is null only when no
     * entry is sortable. An entry without IS_SORT fails on unboxing, and this overload does not
     * catch that.
     */
    public static Integer getDefaultSortingProp(Integer reportId, ArrayList list, ArrayList excludeAttributes)
    {
        Integer columnID = null;
        for(int i=0; i<list.size(); i++)
        {
            Properties p = (Properties)list.get(i);
            boolean sortable = (Boolean)p.get("IS_SORT");
            if(sortable)
            {
                columnID = (Integer)p.get("ATTRIB_ID");
                if(!excludeAttributes.contains(columnID))
                {
                    return columnID;
                }
            }
           
        }
        return columnID;
    }
    
    public static Integer getDefaultSortingProp(Integer reportId, JSONArray list)
    {
        return getDefaultSortingProp(reportId, list, new ArrayList());
    }
    /**
     * JSON version of the same choice. Here a missing key or a bad cast is caught, and the id
     * chosen so far, possibly null, is returned.
     */
    public static Integer getDefaultSortingProp(Integer reportId, JSONArray list, ArrayList excludeAttributes)
    {
        Integer columnID = null;
        try {
            for(int i=0; i<list.length(); i++)
            {
                JSONObject p = (JSONObject)list.get(i);
                boolean sortable = (Boolean)p.get("IS_SORT");
                if(sortable)
                {
                    columnID = (Integer)p.get("ATTRIB_ID");
                    if(!excludeAttributes.contains(columnID))
                    {
                        return columnID;
                    }
                }           
            } 
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return columnID;
    }
    
    /**
     * Collects the distinct LDAP names of all attributes on every table that
     * ReportAttributeHandler lists for the report and object class. objectSID and objectGUID are
     * then appended if absent, so these two identifiers are always present.
     */
    public static ArrayList getAttributeList(int reportId, Integer objectID) {
        ArrayList attributeList = new ArrayList();
        
        String objClass = null;
        if(objectID != null) {
            objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectID).getObjectClass();
        }
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, objClass);
        for(int i=0; i<tableNames.size(); i++) {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
            for(int j=0; j<l.size(); j++) {
                Properties p = (Properties)l.get(j);
                if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
                   attributeList.add(p.get("ATTRIB_LDAP_NAME")); 
                }                
            }
        }
        if(!attributeList.contains("objectSID"))
        {
            attributeList.add("objectSID");
        }
        if(!attributeList.contains("objectGUID"))
        {
            attributeList.add("objectGUID");
        }
                
        return attributeList;
    }
    
    /**
     * Clears the handler's per-table attribute maps and its table list for the report. The table
     * names are read before resetTableNames runs, so each of the report's tables still gets its
     * map reset.
     */
    public static void resetAttributeList(int reportId, Long loginId, Integer objectID) {        
        String objClass = null;
        if(objectID != null) {
            objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectID).getObjectClass();
        }
        
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId,objClass);
        for(int i=0; i<tableNames.size(); i++) {            
            ReportAttributeHandler.getInstance().resetTableAttriburesMap((String)tableNames.get(i),reportId, null);
        }
        ReportAttributeHandler.getInstance().resetTableNames(reportId, loginId, objClass);
    }
    
    public static ArrayList getAttributeDetailsList(int reportId, Integer objectID) {
        return getAttributeDetailsList(reportId, objectID, null);
    }
    
    /**
     * Gathers attribute properties from the report's tables, preferring the login-specific table
     * list. It falls back to the report-wide list when the login has none. The report's NATIVE
     * mandatory attributes for the object are then merged in by ATTRIB_ID, so none is duplicated.
     */
    public static ArrayList getAttributeDetailsList(int reportId, Integer objectID, Long loginId) {
        ArrayList attributeList = new ArrayList();
        
        String objClass = null;
        if(objectID != null) {
            objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectID).getObjectClass();
        }
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, loginId, objClass);
        if((tableNames == null || tableNames.size() == 0) && loginId != null) {
            tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, objClass);
        }
        
        for(int i=0; i<tableNames.size(); i++) {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
            attributeList.addAll(l);
        }
        
        // A null objectID adds no mandatory attributes.
        ArrayList mandatoryAttributes = objectID != null ? ReportAttributesUtil.getReportMandatoryAttributeProps(objectID, reportId) : new ArrayList();
        attributeList = ReportAttributesUtil.addMissingAttributes(attributeList, mandatoryAttributes);
        
        return attributeList;
    }
        
    /**
     * Builds a table-to-columns map for the report from three sources, each added only if absent:
     * non-multi-DC attribute columns other than "password", columns of that table's rows in
     * additionalAttribDO, and the table's primary key columns. The last two steps catch their own
     * exceptions, so a failure in one still leaves the other columns in that table's entry.
     */
    public static Hashtable getNonMultiDCTableColumns(int reportId, DataObject additionalAttribDO) {
        Hashtable hash = new Hashtable();

        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0; i<tableNames.size(); i++) {
            String tableName = (String)tableNames.get(i);
            ArrayList attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getAttributes(tableName,reportId));
            ArrayList columns = new ArrayList();
            for(int j=0; j<attributeList.size(); j++) {
                Properties p = (Properties)attributeList.get(j);
                String columnName = (String)p.getProperty("ATTRIB_COLUMN_NAME");
                if(!columnName.equalsIgnoreCase("password"))
                    columns.add(columnName);
            }
            
            try {
                if(additionalAttribDO != null && !additionalAttribDO.isEmpty()) {
                    Iterator it = additionalAttribDO.getRows("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"), tableName, 0));
                    while(it.hasNext()) {
                        Row r = (Row)it.next();
                        String colName = (String)r.get("ATTRIB_COLUMN_NAME");
                        if(!columns.contains(colName)) {
                            columns.add(colName);
                        }
                    }
                }
            }
            catch (DataAccessException e1) {
                e1.printStackTrace();
            }
            
            // Primary key columns are added even when no attribute maps to them, so each table's
            // column set can identify its rows.
            try {
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
                List<String> primaryColumns = primaryKeyDef.getColumnList();
                for(int j=0; j<primaryColumns.size(); j++) {
                    if(!columns.contains((String) primaryColumns.get(j)))
                    columns.add((String) primaryColumns.get(j));
                }
            }
            catch (MetaDataException e) {
                e.printStackTrace();
            }
            
            hash.put(tableName, columns);
        }
        return hash;
    }
        
    /**
     * Same criteria as getAttributeProps(String[], String, String), but returns the raw
     * DataObject, or null when the lookup fails.
     */
    public static DataObject getAttributeDO(String[] columnValues, String columnName, String objectClass){
        DataObject dO = null;
        
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", columnName), columnValues, 8);

            if(objectClass != null) {
                ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), new Integer[]{object.getStartRange(), object.getEndRange()}, 14));
            }

            dO = CommonUtil.getPersistence().get("ADSMAttributeDetails",crit);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return dO;
    }
    
    /**
     * Modifies the list in place: a report that shows memberOf also needs primaryGroupID.
     */
    public static void addGroupDependencyAttribs(ArrayList attributeList) {
        if(attributeList.contains("memberOf") && !attributeList.contains("primaryGroupID")) {
            attributeList.add("primaryGroupID");
        }
    }
    
    /**
     * Modifies the list in place, adding dLMemSubmitPerms for authOrig and dLMemRejectPerms for
     * unauthOrig, each only if missing.
     */
    public static void addExchDependencyAttribs(ArrayList attributeList) {
        if(attributeList.contains("authOrig") && !attributeList.contains("dLMemSubmitPerms")) {
            attributeList.add("dLMemSubmitPerms");
        }
        
        if(attributeList.contains("unauthOrig") && !attributeList.contains("dLMemRejectPerms")) {
            attributeList.add("dLMemRejectPerms");
        }
    }
    
    /**
     * Returns the last entry whose ATTRIB_ID equals attributeId, because the loop does not stop at
     * the first match, or null when none matches. An entry without ATTRIB_ID throws a
     * NullPointerException here.
     */
    public static Properties getAttributeProp(Integer attributeId, ArrayList list) {
        Properties p = null;
        for(int i=0; i<list.size(); i++) {
            if(((Properties)list.get(i)).get("ATTRIB_ID").equals(attributeId)) {
                p = (Properties) list.get(i);
            }
        }
       
        return p;
    }
    
    /**
     * Appends to attributeList, in place, each additional entry whose ATTRIB_ID is not yet
     * present, and returns the same list. Because each added entry joins the list being searched,
     * a second entry in additionalList with the same id is skipped. Each lookup is a linear scan,
     * so the cost is the product of the two list sizes.
     */
    public static ArrayList addMissingAttributes(ArrayList attributeList, ArrayList additionalList) {
       for (int i = 0; i < additionalList.size(); i++) {
           Properties attributeProp = (Properties) additionalList.get(i);
           Integer attribID = (Integer) attributeProp.get("ATTRIB_ID");
           boolean existing = false;
           for (int j = 0; j < attributeList.size(); j++) {
               Properties existingProp = (Properties) attributeList.get(j);
               Integer existingAttrib = (Integer) existingProp.get("ATTRIB_ID");
               if(existingAttrib.equals(attribID)){
                  existing = true;
                  break;
               }
           }
           if(!existing){
               attributeList.add(attributeProp);
           }
       }
       return attributeList;
    }

    /**
     * Matches four fixed column names exactly and with case; a null columnName throws.
     */
    public static boolean isPhotoAttribute(String columnName) {
        return columnName.equals("PHOTO_FILE") || columnName.equals("THUMBNAIL_LOGO") || columnName.equals("JPEG_PHOTO") || columnName.equals("PHOTO_ATTR");
    }
    
    /**
     * Column-name version of getAttributeProp. It also returns the last match, and here exceptions
     * are caught, giving null or the match found before the failure.
     */
    public static Properties getAttributeProp(String attribColumnName, ArrayList list) {
        Properties p = null;
        try {
            for (int i = 0; i < list.size(); i++) {
                if (((Properties) list.get(i)).get(ATTRIB_COLUMN_NAME).equals(attribColumnName)) {
                    p = (Properties) list.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Returns the given ids followed by the ATTRIB_ID, as a string, of each attribute whose LDAP
     * name is in customAttrs and whose table is ADSMUserGeneralDetails. No de-duplication is done.
     * A null attributeList fails in Arrays.asList and gives an empty array.
     */
    public static String[] getUpdatedAttributeList(String[] attributeList, String[] customAttrs) {
        
        ArrayList<String> customAttributeIds = new ArrayList<>();
        
        try {
            // Copied into a new ArrayList because the fixed-size list from Arrays.asList cannot
            // grow to take the custom ids.
            customAttributeIds = new ArrayList(Arrays.asList(attributeList));
            
            if(customAttrs != null && customAttrs.length > 0) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
                Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"),customAttrs, 8);
                criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), "ADSMUserGeneralDetails", 0);
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                
                if(dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("ADSMAttributeDetails");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String attribId = Integer.toString(((Integer)row.get("ATTRIB_ID")).intValue());
                        customAttributeIds.add(attribId);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return customAttributeIds.toArray(new String[0]);
    }
}
