package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that build attribute values for external HR integrations from naming formats, date and
 * regex expressions, and that read webhook, response-param and advanced-filter configuration from
 * the persistence layer. Most methods catch every exception, print it and return a default ("",
 * false or an empty collection), so callers cannot tell a failure from an empty result.
 */
public class ADMPExternalHCMUtil {
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";

    /**
     * Generates the formatted name from the given format and the attribute values
     */
    public static String getFormattedName(String format, HashMap ldapVsValueProps, ArrayList<String> columnList, boolean forCustomScript, ArrayList<String> customNamingFormatList) {
        int prevIndex = 0;
        Locale locale = null;

        // A format that is itself a key of the value map resolves straight to that value, before
        // the custom-format filter is checked.
        if (ldapVsValueProps.containsKey(format)) {
            return (String) ldapVsValueProps.get(format);
        }
        // Only formats registered for the webhook (see setCustomNamingFormats) are expanded;
        // anything else yields an empty string rather than the literal format.
        if(!customNamingFormatList.contains(format)) {
            return "";
        }
        // A quoted percent sign "%" is a literal, not an attribute delimiter. It is swapped for
        // the :PER: marker so the '%' scan below skips it, and the marker is turned back into '%'
        // at the end. For example, %first%"%"%last% becomes %first%:PER:%last%.
        String customTxt = "\"%\"";
        format = format.replaceAll(customTxt, ":PER:");

        int index = format.indexOf('%');

        int length = format.length();
        StringBuffer value = new StringBuffer();
        // Each pass consumes one %name% pair. The text before the opening '%' is copied as is, and
        // the attribute value, with its trailing format actions, replaces the pair.
        while (index != -1) {
            int nextIndex = format.indexOf('%', index + 1);

            String prevStr = format.substring(prevIndex, index);

            if (forCustomScript == false) {
                prevStr = prevStr.replaceAll("\"", "");    //Displays the string value without double quotes
            }
            // A bare [L] or [U] between attributes is a case-format marker, not output text, so it
            // is dropped.
            if (prevStr.equals("[L]") || prevStr.equals("[U]")) {                  //Prevents LU formats from displaying
            } else {
                value.append(prevStr);
            }
            if (nextIndex != -1) {                                          //Appends the string present in between two '%'

                String noOfLetters = "";
                // Read from just after the closing '%'. The rand and locale handlers and
                // applyFormatsToAttribute all take this same string.
                noOfLetters = FormatUtil.getNoOfLetters(format, nextIndex, length);

                String ldapName = format.substring(index + 1, nextIndex);
                String attribValue = null;

                if (ldapVsValueProps.containsKey(ldapName)) {
                    attribValue = (String) ldapVsValueProps.get(ldapName);
                }
                // rand overrides any map value with the same name.
                if (ldapName.equalsIgnoreCase("rand")) {                     //random number format is applied
                    attribValue = FormatUtil.getRandomNumber(noOfLetters, format, nextIndex);
                }

                // The locale is only remembered here and is applied to attributes that come later
                // in the format. An attribute placed before %locale% is formatted with a null
                // locale.
                if (ldapName.equalsIgnoreCase("locale")) {                   //locale format is applied
                    locale = FormatUtil.getLocale(noOfLetters, format, nextIndex);
                }

                // Exact-key lookup failed, so fall back to the first key that matches ignoring
                // case. Map iteration order decides which key wins when several differ only in
                // case.
                if (attribValue == null) {
                    Set<String> keys = ldapVsValueProps.keySet();
                    Iterator values = keys.iterator();
                    String currentKey = null;
                    while (values.hasNext()) {
                        currentKey = (String) values.next();
                        if (ldapName.equalsIgnoreCase(currentKey)) {

                            attribValue = (String) ldapVsValueProps.get(currentKey);
                            break;
                        }
                    }
                }

                // columnList records attributes already being expanded. A value that refers back
                // to one of them is not expanded again, which stops A -> B -> A recursion. Note
                // that the list is shared and never cleared, so a name expanded once is skipped
                // for the rest of the call.
                if ((attribValue != null) && (!(columnList.contains(ldapName)))) {

                    // A value that contains '%' is treated as a format of its own and expanded
                    // recursively. The same customNamingFormatList filter applies, so a nested
                    // format that is not registered expands to "".
                    if (attribValue.indexOf('%') != -1) { //Nested attributes
                        columnList.add(ldapName);
                        attribValue = getFormattedName(attribValue, ldapVsValueProps, columnList, forCustomScript,customNamingFormatList);
                    }

                    //Applies different formats for an attribute
                    nextIndex = FormatUtil.applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, 0L, null, locale);

                } else {
                    value.append("");
                    // An unresolved attribute contributes nothing, but its format actions must
                    // still be skipped so they are not copied out as literal text.
                    String actions = FormatUtil.getFormatActionString(format, nextIndex + 1);
                    nextIndex += actions.length();
                }

                prevIndex = nextIndex + 1;
                index = format.indexOf('%', nextIndex + 1);
            } else {
                prevIndex = index;
                index = nextIndex;
            }
        }

        String lastStr = format.substring(prevIndex);

        if (forCustomScript == false) {
            lastStr = lastStr.replaceAll("\"", "");     //Displays the string value without double quotes
        }
        if (lastStr.equals("[L]") || lastStr.equals("[U]")) {                  //Prevents LU formats from displaying
        } else {
            value.append(lastStr);
        }
        String s = null;
        // Restores the literal percent signs that were protected before scanning.
        s = value.toString().replaceAll("(:PER:)", "%");
        return s;
    }
    
     /**
     * Converting one date format into other
     */
    public static String stringToDateTypeCasting(String format, HashMap ldapVsValueProps) {
        // Expects a form such as (%empId%,L,"dd/MM/yyyy"): an attribute, a source format, and a
        // destination format. Only the first pair of parentheses is read. Fewer than three
        // comma-separated parts cause an index error that is not caught.
        int startIndex = format.indexOf('(');
        int endIndex = format.indexOf(')');

        format = format.substring(startIndex + 1, endIndex);
        String[] arr1 = format.split(",");
        String ldapName = "";
        String attributeValue = null;
        String sourceFormat = "";
        String destinationFormat = "";
        String value = "";

        /*
         * ( %empId%,L,"dd/MM/yyyy")
         */
        if ((arr1[0] != null) && (arr1[0].charAt(0) == '%') && (arr1[0].charAt(arr1[0].length() - 1) == '%')) {
            ldapName = arr1[0].substring(1, arr1[0].length() - 1);
        } else {
            ldapName = arr1[0];
        }

        if (ldapVsValueProps.containsKey(ldapName)) {
            attributeValue = (String) ldapVsValueProps.get(ldapName);
        }

        if (attributeValue == null) {
            Set<String> keys = ldapVsValueProps.keySet();
            Iterator values = keys.iterator();
            String currentKey = null;
            while (values.hasNext()) {
                currentKey = (String) values.next();
                if (ldapName.equalsIgnoreCase(currentKey)) {
                    attributeValue = (String) ldapVsValueProps.get(currentKey);
                    break;
                }
            }
        }
        // An unknown attribute gives "" before any date parsing is attempted.
        if (attributeValue == null) {
            return "";
        }
        // The source and destination patterns are passed to SimpleDateFormat exactly as split, so
        // any quotes or spaces around them become part of the pattern.
        sourceFormat = arr1[1];
        destinationFormat = arr1[2];

        Date tem = new Date();
        try {
            // Source "L" means the stored value is a long millisecond count that is converted
            // through DateTimeUtil.getSystemTime. Any other source is used as a SimpleDateFormat
            // pattern for parsing.
            if (sourceFormat.equalsIgnoreCase("L")) {
                value = new SimpleDateFormat(destinationFormat).format(new Date(DateTimeUtil.getSystemTime(Long.valueOf(attributeValue))));
            } else {
                SimpleDateFormat formatter1 = new SimpleDateFormat(sourceFormat);
                SimpleDateFormat formatter2 = new SimpleDateFormat(destinationFormat);

                Date d2 = formatter1.parse(attributeValue);
                value = formatter2.format(d2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Generated the attribute value using regex
     */
    public static String getValueUsingRegex(String format, HashMap ldapVsValueProps) {
        String value = "";
        // Strips the outer wrapping characters, then keeps what lies between the first '(' and the
        // last character. The part after #%attr is split on the %#, separator into the attribute
        // and the quoted regex.
        format = format.substring(1, format.length() - 1);
        int startIndex = format.indexOf('(');
        int endIndex = format.length();

        format = format.substring(startIndex + 1, endIndex - 1);
        String[] formatArray = format.split("%#,");

        String ldapName = "";
        String attributeValue = null;
        // A leading '#' and an optional '%' before the attribute name are removed. Unlike the
        // other methods, this lookup is exact-case only.
        if ((formatArray[0] != null) && (formatArray[0].charAt(0) == '#')) {
            ldapName = formatArray[0].substring(1, formatArray[0].length());
            if (ldapName.charAt(0) == '%') {
                ldapName = ldapName.substring(1, ldapName.length());
            }
        } else {
            ldapName = formatArray[0];
        }

        if (ldapVsValueProps.containsKey(ldapName)) {
            attributeValue = (String) ldapVsValueProps.get(ldapName);
        }

        if (attributeValue == null) {
            return "";
        }
        String regex = formatArray[1];
        // Quotes around the regex are part of the syntax, not the pattern, so they are removed.
        if (regex.startsWith("\"") && regex.endsWith("\"")) {
            regex = regex.substring(1, regex.length() - 1);
        }
        try {
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(attributeValue);
            // Only capture group 1 of the first match is returned, so the regex must define at
            // least one group. Without one, the exception is caught and "" is returned.
            if (matcher.find()) {
                value = matcher.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    
    /**
     * Reparses a value stored in the param's own TIME_FORMAT into formatType. On any failure the
     * original value is returned unchanged.
     */
    public static String getFomattedDateValue(JSONObject customDetails, String columnValue, String formatType) {
        try {
            String givenTimeFormat = customDetails.getString("TIME_FORMAT");
            SimpleDateFormat formatter = new SimpleDateFormat(givenTimeFormat);
            Date date = formatter.parse(columnValue);
            columnValue = new SimpleDateFormat(formatType).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnValue;
    }
    
    

    /**
     * Maps each configured param path to its value in the row, via the path-to-DB-column table. A
     * path with no column mapping would pass null to Row.get.
     */
    public static HashMap getUserPropsFromRow(Row r, JSONObject columnsObj, Hashtable<String, String> columnPathVsName) {
        HashMap<String, String> map = new HashMap();
        Iterator it =  columnsObj.keys();
        String key="";
        while(it.hasNext()){
            key = (String) it.next();
            String dBColumnName=columnPathVsName.get(key);
            map.put(key, (String)r.get(dBColumnName));
        }
        return map;

    }

    /**
     * Every primary-key path that is absent from userProperties is filled with the value of the
     * last present path. If none are present, each absent path is filled with "". For example,
     * with paths [a, b, c] where only b is present with value x, a and c are both set to x.
     */
    public static void fillPrimaryKeyAttributes(HashMap<String, String> userProperties, ArrayList<String> primaryAttrParamPaths) {
        ArrayList<String> missingPrimaryAttrList = new ArrayList<>();
        String primaryAtribValue= "";
        for(String primaryAttrParamPath : primaryAttrParamPaths) {
            if(userProperties.containsKey(primaryAttrParamPath)) {
                primaryAtribValue= userProperties.get(primaryAttrParamPath);
            } else {
                missingPrimaryAttrList.add(primaryAttrParamPath);
            }
        }
        for(int i=0; i<missingPrimaryAttrList.size(); i++) {
            userProperties.put(missingPrimaryAttrList.get(i), primaryAtribValue);
        }
    }

    /**
     * Adds the available naming format attributes in the given webhookId to the filter list
     */
    public static void setCustomNamingFormats(Long webhookId, ArrayList<String> customNamingAttributeList) {
        try {
            Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
            // In these criteria, 0 is the equality comparator and 8 is the IN comparator.
            Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppNamingFormat", crit);
            Iterator rows =  dataObject.getRows("ADSMExternalAppNamingFormat");
            while(rows.hasNext()) {
                Row r = (Row) rows.next();
                String webhookIds= (String) r.get("WEBHOOK_IDS");
                // WEBHOOK_IDS is a text list and is matched by substring, so an id such as 1 also
                // matches a row that lists 12.
                if(webhookIds.contains(String.valueOf(webhookId))) {
                    String format = (String) r.get("FORMAT_COLUMN_VALUE");

                    if(!customNamingAttributeList.contains(format)) {
                        customNamingAttributeList.add(format);

                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Checks whether the given naming format is present in the advanced filter configs.
     */
    public static Boolean isCustomAttributesInAdvFilter(Long namingFormatId, String namingFormat) {
    	// Returns true as soon as any config that uses this param as its naming-format matching
    	// attribute has an advanced-filter criterion on the given column.
    	Boolean result = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AutoIntegAdvancCriteria"));
            Join join = new Join(new Table("AutoIntegAdvancCriteria"), new Table("AutoIntegAdvancCriteriaDetails"), new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "PARAM_ID"), namingFormatId , 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"), "NamingFormat", 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigAttrMapping", crit);
            Iterator rows =  dataObject.getRows("ADSMExternalAppConfigAttrMapping");
            while(rows.hasNext()) {
                Row r = (Row) rows.next();
                // CONFIG_ID is stored as a Long but is narrowed to Integer for the criteria. A
                // value beyond the int range makes parseInt throw, and the method then returns
                // false.
                Integer configId= Integer.parseInt(String.valueOf((Long)r.get("CONFIG_ID")));
                Criteria cri = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"), configId, 0);
                cri = cri.and(new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "COLUMN_NAME"),namingFormat, 0));
                // The same query object is reused, and each row replaces the previous criteria.
                sq.setCriteria(cri);
                DataObject dataObject1 = CommonUtil.getPersistence().get(sq);
                if(!dataObject1.isEmpty() ){
                     return true;
                }
    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
	

    /**
     * Increments the value at the received jsonPath in the message body. 
     */
    public static String IncrementMessageBody(String[] jsonPath,JSONObject authJSON)  {
        
        try {
        String sMessageBody = (String) authJSON.get("messageBody");
        JSONArray jsonArray = null;
        JSONObject jSONObject = null;
        int indx=0;
        // Only a body that starts with '[' or '{' is parsed. Leading whitespace counts as invalid
        // JSON and gives "".
        if (sMessageBody.startsWith("[") || sMessageBody.startsWith("{")) {
        
            if(sMessageBody.startsWith("["))
            	{
            		jsonArray =new JSONArray(sMessageBody);	            		
            	}
            	else
            	{
            		jSONObject=new JSONObject(sMessageBody);	            		
            	}   
                // The walk moves messageBody down the tree while tMessageBody keeps the root. The
                // increment changes the nested node in place, so serialising the root shows the
                // change.
                Object messageBody = jsonArray != null ? jsonArray : jSONObject;
                Object tMessageBody = jsonArray != null ? jsonArray : jSONObject;
                
                // Each path element is an array index or an object key, depending on the node it
                // lands on. The last element must hold an integer value, which is replaced by that
                // value plus one.
                while(indx<jsonPath.length) {
                        String path = jsonPath[indx];

                        if (messageBody instanceof JSONArray) {
                                if(indx == jsonPath.length-1) {
                                        int value = ((JSONArray) messageBody).getInt(Integer.parseInt(path));
                                        ((JSONArray) messageBody).put(Integer.parseInt(path), ++value);
                                        break;
                                }else {
                                        messageBody = ((JSONArray) messageBody).get(Integer.parseInt(path));
                                }  
                        }
                        else if(messageBody instanceof JSONObject)  {
                                if(indx == jsonPath.length-1) {
                                        int value = ((JSONObject) messageBody).getInt(path);
                                        ((JSONObject) messageBody).putOpt(path, ++value);
                                        break;
                                }else {
                                        messageBody = ((JSONObject) messageBody).get(path);
                                }
                        }   
                        indx++;
                }
        
                    return tMessageBody.toString();
        }
        else {
                    sIMFLogger.log(Level.INFO, "Message body is not in a valid JSON format");
                    return "";
                }
        }
        catch (Exception e) {
                    e.printStackTrace();
                }
        return "";
        }

    /**
     * Keys the result by PARAM_PATH. A path shared by several webhooks keeps only the last row
     * read.
     */
    public static Hashtable<String, JSONObject> getMappedParamPathvsCustomDetails(int configId) {
        Hashtable<String, JSONObject> paramIdvsCustomDetails = new Hashtable<>();
        try {
            /**
             * Query to get webhookId for the given configId from ADSMExternalAppConfMatchingAttrDetails table
             */
            ArrayList<Long> webhookIds = new ArrayList<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppConfMatchingAttrDetails"));
            query.addSelectColumn(new Column("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppConfMatchingAttrDetails", "WEBHOOK_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // When no webhook is linked, the IN list below is empty and the second query runs with
            // it anyway.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    webhookIds.add((Long) row.get("WEBHOOK_ID"));
                }
            }

            /**
             * Query to get the response params of the webhookIds got from above query
             */
            query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "PARAM_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "WEBHOOK_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "PARAM_PATH"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "PARAM_NAME"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "RESPONSE_TYPE"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookIds.toArray(new Long[0]), 8));
            dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String paramPath = (String) row.get("PARAM_PATH");
                    String customDetailsStr = (String) row.get("CUSTOM_DETAILS");
                    JSONObject customDetails = new JSONObject();
                    // A param with no stored custom details is treated as data type 1.
                    if (customDetailsStr == null) {
                        customDetails.put("DATA_TYPE", "1");
                    } else {
                        customDetails = new JSONObject(customDetailsStr);
                    }
                    // Data type 3 is a timestamp. Its format is stored under a path-specific key
                    // and is moved to the common TIME_FORMAT key that getFomattedDateValue reads.
                    // XML responses key it by XMLResponse.<name> instead of the param path.
                    if (((String) customDetails.get("DATA_TYPE")).equalsIgnoreCase("3")) {
                        String paramName = row.getString("PARAM_NAME");
                        String responseType = row.getString("RESPONSE_TYPE");
                        String customDetailKey = paramPath + "_timeFormat";
						if (responseType.equalsIgnoreCase("xml")) {
							customDetailKey = XML_RESPONSE_TREE_HEAD + "." + paramName + "_timeFormat";
						}
                        String timeFormat = (String) customDetails.get(customDetailKey);
                        customDetails.remove(customDetailKey);
                        customDetails.put("TIME_FORMAT", timeFormat);
                    }
                    paramIdvsCustomDetails.put(paramPath, customDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramIdvsCustomDetails;
    }

   /**
        * Returns the config ids of that webhook and adds its matching attribute names to attrList.
        */
       public static ArrayList getConfigIds(Long webhookId, HashSet<String> attrList) {
    ArrayList configIds = new ArrayList();
    try {
        Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "WEBHOOK_ID"), webhookId, 0);
        DataObject dataObject1 = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri1); //No I18N
        Iterator it1 = dataObject1.getRows("ADSMExternalAppConfMatchingAttrDetails");
        while (it1.hasNext()) {
            Row r = (Row) it1.next();
            attrList.add((String) r.get("IS_MATCHING_ATTR_NAME")); //No I18N
            // Config ids are collected as strings and also feed the IN criteria in
            // isAdvFilterColumnDataTypeChanged.
            configIds.add((String.valueOf(r.get("CONFIG_ID"))));
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
           return configIds;
       }

       /**
        * Checks whether the data type of a column used in an advanced filter has been changed or not.
        */
    public static boolean isAdvFilterColumnDataTypeChanged(Long webhookId, Long appId, JSONObject webhookParamVsDataType, JSONObject responseObj, AdventNetResourceBundle rb, boolean checkFromResponseFields) {
        Boolean isColumnDataTypeChanged = false;
        String errorMsg = "admp.admin.integrations.customHR.unable_update_attr_datatype_changed";
        if(checkFromResponseFields) {
            errorMsg = "admp.admin.integrations.customHR.response_fields_saved_unsuccessful_datatype_changed";
        }
        try {
            ArrayList configIds = getConfigIds(webhookId, new HashSet());
            String configType = getExternalAppName(appId);
            SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteria")); //No I18N
            critQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"),configIds.toArray(),8); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "DATASOURCE_TYPE"),configType , 0));
            critQuery.addJoin(new Join("AutoIntegAdvancCriteria", "AutoIntegAdvancCriteriaDetails", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1)); //No I18N
            // The response params are joined in so each criterion column's stored data type can be
            // compared without another query.
            critQuery.addJoin(new Join("AutoIntegAdvancCriteriaDetails", "ADSMExternalAppResponseParams", new String[]{"ATTRIB_ID"}, new String[]{"PARAM_ID"}, 1)); //No I18N
            critQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(critQuery);
            if(dataObject != null) {
                Iterator it=dataObject.getRows("AutoIntegAdvancCriteriaDetails"); //No I18N
                while(it.hasNext()) {
                    Row detailsRow=(Row)it.next();
                    Long paramId = (Long)detailsRow.get("ATTRIB_ID"); //No I18N
                    Row paramDetailRow = dataObject.getRow("ADSMExternalAppResponseParams",new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId, 0)); //No I18N
                    String paramName = (String)paramDetailRow.get("PARAM_NAME"); //No I18N
                    String paramPath = (String) paramDetailRow.get("PARAM_PATH"); //No I18N
                    String oldCustomDetailStr = (String) paramDetailRow.get("CUSTOM_DETAILS"); //No I18N
                    JSONObject oldCustomDetails = new JSONObject(oldCustomDetailStr);
                    Integer oldDataType = oldCustomDetails.getInt("DATA_TYPE");
                    JSONObject newCustomDetails = webhookParamVsDataType.getJSONObject(paramName);
                    String newDataTypeStr = newCustomDetails.getString(paramPath);
                    // New type names map to the stored codes: Number is 2, Timestamp is 3, and
                    // anything else is 1.
                    String newDataType = "1";
                    if(newDataTypeStr.equalsIgnoreCase("Number")) {
                        newDataType = "2";
                    } else if(newDataTypeStr.equalsIgnoreCase("Timestamp")) {
                        newDataType = "3";
                    }
                    // Stops at the first changed column. responseObj then carries a localized
                    // error that names the column and the automations that use it.
                    if(!oldDataType.toString().equals(newDataType)) {
                        isColumnDataTypeChanged = true;
                        String critColumnName = detailsRow.get("COLUMN_NAME").toString(); //No I18N
                        String automationName = AutomationUtil.getAutomationNames(dataObject, critColumnName);
                        String statusMessage = MessageFormat.format(rb.getString(errorMsg), critColumnName, automationName);
                        responseObj.put("status", "error"); //No I18N
                        responseObj.put("message", statusMessage); //No I18N
                        break;
                    }
                }
            } 
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isColumnDataTypeChanged;
    }
}
