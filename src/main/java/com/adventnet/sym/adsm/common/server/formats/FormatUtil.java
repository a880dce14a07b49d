package com.adventnet.sym.adsm.common.server.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

/**
 * This class handles operations on naming formats: building values from format
 * templates and applying the restrictions configured for a format
 */
public class FormatUtil {

    private static final String NAMING_FORMATS_TABLE = "ADSMFormats";


    private static final String UMLAUT_CUSTOMIZATION_TABLE = "ADSMUmlautConfigurations";

    /**
     * Restrictions are applied in this order: case, character removal, length cut, then space and
     * dot trimming. Trimming comes after the cut so that a dot exposed by the cut is also removed.
     * Format ids 0 and -1 return the name unchanged.
     */
    public static String applyFormatRestrictions(Long formatId, String formattedName){
        try
        {
            if(formatId!=-1 && formatId!=0 && formattedName!=null && formattedName != "")
            {
                Hashtable restrictionHash = getFormatRestrictions(formatId);

                //applying the format case restriction
                Integer formatCase = (Integer)restrictionHash.get("FORMAT_CASE");
                Locale locale = I18NUtil.getDefultLocale();
                if(formatCase==1){
                    formattedName=formattedName.toLowerCase(locale);
                }else if(formatCase==2){
                    formattedName=formattedName.toUpperCase(locale);
                }

                //applying the data removal restrictions
                Boolean removeSpace = (Boolean)restrictionHash.get("REMOVE_SPACE");
                if(removeSpace){
                    String chars = (String)restrictionHash.get("REMOVE_CHARACTERS");
                    // The stored characters are URL-decoded and placed in a character class, so
                    // each character is removed wherever it occurs.
                    chars = URLDecoder.decode(chars, "UTF-8");
                    formattedName = formattedName.replaceAll("["+Pattern.quote(chars)+"]", "");
                }

                //applying the restriction length
                Integer restrictedLength = (Integer)restrictionHash.get("RESTRICTED_LENGTH");
                // A length of -1 means no limit. For example, "Jonathan" with 4 gives "Jona".
                if(restrictedLength!=null && restrictedLength!=-1 && restrictedLength < formattedName.length()){
                    formattedName = formattedName.substring(0, restrictedLength);
                }

                //applying the space and dot trimming restrictions
                Boolean trimSpacesDots = (Boolean)restrictionHash.get("TRIM_SPACES_DOTS");
                if(trimSpacesDots){
                    formattedName = trimSpacesDots(formattedName);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return formattedName;
    }

    /**
     * This is the same order as the id version, but with umlaut replacement before the length cut.
     * The settings come from JSON keys instead of the format row.
     */
    public static String applyFormatRestrictions(JSONObject formatSettings, String formattedName){
        try
        {
            if( formattedName!=null && formattedName != "")
            {
                //applying the format case restriction
                if(formatSettings.has("formatCase"))
                {
                    Integer formatCase = formatSettings.getInt("formatCase");
                    if(formatCase== 1){
                        formattedName=formattedName.toLowerCase();
                    }else if(formatCase== 2){
                        formattedName=formattedName.toUpperCase();
                    }
                }

                //applying the data removal restrictions
                Boolean removeSpace = formatSettings.getBoolean("removeSpace");
                if(removeSpace){
                    String chars = formatSettings.getString("removalcharacters");
                    chars = URLDecoder.decode(chars, "UTF-8");
                    formattedName = formattedName.replaceAll("["+Pattern.quote(chars)+"]", "");
                }

                //applying the umlaut accent removal restriction
                Boolean remUmlautAccent = formatSettings.getBoolean("removeUmlauts");
                if(remUmlautAccent){
                    formattedName = removeUmlautAccent(formattedName);
                }

                //applying the restriction length
                Boolean restrictedLength = formatSettings.getBoolean("restrictLength");
                if(restrictedLength){
                    // A value of -1 for noOfChars means no limit, even when restrictLength is
                    // true.
                    Integer restrictedChars = formatSettings.getInt("noOfChars");
                    if(restrictedChars!= -1  && restrictedChars < formattedName.length()){
                        formattedName = formattedName.substring(0, restrictedChars);
                    }
                }

                //applying the space and dot trimming restrictions
                Boolean trimSpacesDots = formatSettings.getBoolean("trimSpacesDots");
                if(trimSpacesDots){
                    formattedName = trimSpacesDots(formattedName);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return formattedName;
    }

    /**
     * This method is used to get the format restrictions from the ADSMFormats table
     * @param formatId : Long - The format ID
     * @return Hashtable - The restrictions applied to the format rule
     */
    public static Hashtable getFormatRestrictions(Long formatId){
        // Only non-null columns are copied, so a missing column is simply absent from the
        // Hashtable. An unknown format id gives an empty table.
        Hashtable restrictionHash = new Hashtable();
        String[] columnName={"FORMAT_CASE","REMOVE_SPACE","REMOVE_CHARACTERS","REMOVE_UMLAUTS","RESTRICTED_LENGTH","TRIM_SPACES_DOTS","WORD_DELIMITER_TEXT"};
        try{
            Row row = getFormatRow(formatId);
            if(row!=null){
                for(int i = 0 ; i < columnName.length ; i++){
                    if(row.get(columnName[i]) != null){
                        restrictionHash.put(columnName[i], row.get(columnName[i]));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return restrictionHash;
    }


    /**
     * This method is used to get the restricted length of the naming format value, based on the formatId
     * @param formatId : Long - The format ID
     * @return Integer - The restriction length of the format rule
     */
    public static Integer getNamingFormatRestrictedLength(Long formatId){
        Integer restrictedLength = null;
        try
        {
            // Id 0 and a stored length of -1 both give null, which means no restriction.
            if(!formatId.equals(0L)){
                Row row = getFormatRow(formatId);
                if(row!=null && row.get("RESTRICTED_LENGTH")!=null && ((Integer)row.get("RESTRICTED_LENGTH")).intValue() != -1){
                    restrictedLength = (Integer)row.get("RESTRICTED_LENGTH");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return restrictedLength;
    }

    /**
     * This method is used to fetch the Format value of the naming formats
     * @param formatId : Long - The format ID
     * @return String - The format value of the ADSMFormats based on the format ID
     */
    public static String getFormatValue(Long formatId){
        String strValue = "";
        try{
            Row row = getFormatRow(formatId);
            if(row!=null){
                strValue = (String)row.get("FORMAT_VALUE");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return strValue;
    }

    /**
     * This method is used to fetch the format row based on the formatId
     * @param formatId : Long - The format ID
     * @return Row - The format row of the format table based on the gien format id
     */
    public static Row getFormatRow(Long formatId){
        Row row = null;
        try{
            // The whole formats table is read through the cached persistence and then filtered in
            // memory by FORMAT_ID.
            DataObject dataObject = CommonUtil.getCachedPersistence().get(NAMING_FORMATS_TABLE, (Criteria)null);
            Criteria criteria = new Criteria(Column.getColumn(NAMING_FORMATS_TABLE,"FORMAT_ID"),formatId,0);
            row = dataObject.getRow(NAMING_FORMATS_TABLE,criteria);
        }catch(Exception e){
            e.printStackTrace();
        }
        return row;
    }

    /**
     * This method is used to remove trailing dots from the FORMAT rule formatted name
     * @param attribValue : String - The formatted name of the from the format rule
     * @return String - The attribute value after removal of trailing dots
     */
    public static String removeTrailingDots(String attribValue){
        // At most one trailing dot and one leading dot are removed. For example, "..a.." becomes
        // ".a.".
        String[] strEndInValidArray = {"."};

        for(int i=0;i<strEndInValidArray.length;i++){
            //For removing ending with given symbol
            if(attribValue.endsWith(strEndInValidArray[i])){
                attribValue = attribValue.substring(0, attribValue.lastIndexOf(strEndInValidArray[i]));
            }
            //For removing starting with given symbol
            if(attribValue.startsWith(strEndInValidArray[i])){
                attribValue = attribValue.substring(1, attribValue.length());
            }
        }
        return attribValue;
    }

    /**
     * This method is used to remove umlaut accent characters from the FORMAT rule formatted name
     * @param formatValue : String - The formatted name of the from the format rule
     * @return String - The attribute value after removal of umlaut accents
     */
    public static String removeUmlautAccent(String formatValue){
        try{
            DataObject dataObject= getUmlautConfigurationsDO();

            Iterator iterator = dataObject.getRows(UMLAUT_CUSTOMIZATION_TABLE);
            while(iterator.hasNext()){
                Row row= (Row)iterator.next();
                // Each UMLAUT value is used as a regular expression. Rows are applied in iteration
                // order, so a later row sees the output of the earlier ones.
                formatValue = formatValue.replaceAll((String)row.get("UMLAUT"), (String)row.get("REPLACE_CHAR"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return formatValue;
    }

    /**
     * This method is used to remove umlaut accent characters from the FORMAT rule formatted name
     * @param formatValue : String - The formatted name of the from the format rule
     * @param dataObject: DataObject
     * @return String - The attribute value after removal of umlaut accents
     */
    public static String removeUmlautAccent(String formatValue,DataObject dataObject){
        try{
            Iterator iterator = dataObject.getRows(UMLAUT_CUSTOMIZATION_TABLE);
            while(iterator.hasNext()){
                Row row= (Row)iterator.next();
                formatValue = formatValue.replaceAll((String)row.get("UMLAUT"), (String)row.get("REPLACE_CHAR"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return formatValue;
    }
    /**
     * This method is used to delete special characters from the FORMAT rule formatted name
     * @param formatValue : String - The formatted name of the from the format rule
     * @return String - The attribute value after removal of special characters
     */
    public static String deleteSpecialChar(String formatValue){
        try{
            // Only ASCII letters, digits and the listed punctuation are kept. All other
            // characters, including spaces and accented letters, are removed.
            formatValue = formatValue.replaceAll("[^a-zA-Z0-9.!*%&'+_{}?-]","");
        }catch(Exception e){
            e.printStackTrace();
        }
        return formatValue;
    }

    /**
     * The method is used to check whether the value exists for the given column name
     * @param h : Hashtable - The hash table which contains the value of the user
     * @param columnName : String - The column name to check
     * @return String - The attribute value
     */
    public static String getValue(Hashtable h, String columnName){
        String s=(String)h.get(columnName);

        // The text "null" and "-", in any case, count as no value, the same as a missing key.
        if(s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")) {
            s="";
        }
        return s;
    }

    /**
     * The method is used to check whether the value exists for the given ATTRIB_ID
     * @param h : Hashtable - The hash table which contains the value of the user
     * @param i : int - The attribute id to check
     * @return String - The value of the attribute
     */
    public static String getValue(Hashtable h, int i){
        return getValue(h, Integer.valueOf(i));
    }

    /**
     * The method is used to check whether the value exists for the given ATTRIB_ID
     * @param h : Hashtable - The hash table which contains the value of the user
     * @param i : Integer - The attribute id to check
     * @return String - The value of the attribute
     */
    public static String getValue(Hashtable h, Integer i){
        String s=(String)h.get(i);

        if(s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")) {
            s="";
        }
        return s;
    }


    /**
     * The method is used to check whether the value exists for the given attribute column name
     * @param dynaValidatorForm : Dyna validator form - The form which contains the value of the user
     * @param attribColumnName : String - The attribute column name to check
     * @return String - The value of the attribute
     */
    public static String getValue(DynaValidatorForm dynaValidatorForm, String attribColumnName){
        String s= "";
        try{
            // EMPLOYEE_NUMBER is never read from the form, so it always gives "".
            if(!attribColumnName.equals("EMPLOYEE_NUMBER")){
                s = (String)dynaValidatorForm.get(attribColumnName);
                if(s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")) {
                    s="";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The method used to get the value of the no of characters to be taken from the format string
     * Eg, %c#4% or %email_id#%
     * @param format : String - The template from which the values has to be taken for formatting
     * @param nextIndex : int - The next format index to take as the ending of the current attribute
     * @param length : int - The length of the template
     * @return noOfLetters : String - The no of characters to be taken for the sub string
     */
    public static String getNoOfLetters(String format,int nextIndex, int length){
        // This reads the count that follows the closing "%" at nextIndex, and returns "" when
        // there is none. "%givenName%3" gives "3", meaning the first 3 letters. "%sn%2#" gives
        // "2#", meaning the last 2 letters. "%sn%[2-4]" gives "2-4", a 1-based inclusive range.
        // "%sn%[3]" gives "3th", meaning only the 3rd letter. updateBufferValue interprets these
        // forms.
        String noOfLetters = "";
        if(nextIndex+1<length){
            int hashInd = format.indexOf('#', nextIndex);
            int perInd = format.indexOf('%', nextIndex+1);
            int wordInd = format.indexOf('(', nextIndex+1);
            // An index that is not found is set to the template length, so the comparisons below
            // treat "no next token" as "end of template".
            if(perInd==-1)  perInd = length;
            if(wordInd==-1) wordInd = length;
            if(wordInd>perInd) wordInd = perInd;

            int squareInd = format.indexOf('[', nextIndex+1);
            // The "#" form is taken only when "#" comes before the next "%" and the next "(". This
            // keeps a "()#" word action from being read as a count.
            if(hashInd!=-1 && hashInd <=perInd && (wordInd==-1 || hashInd <=wordInd)){
                for(int i=nextIndex+1;i<hashInd;i++){
                    if(Character.isDigit(format.charAt(i))){
                        noOfLetters += format.charAt(i);
                    }else{
                        break;
                    }
                }
                // noInd is the position just after the digits, so the "#" suffix is kept only when
                // it directly follows them. For example "2#" stays "2#", but "2x#" keeps "2"
                // without the marker.
                if(!noOfLetters.equals("")){
                    int noInd = format.indexOf(noOfLetters, nextIndex+1) + noOfLetters.length();
                    if(format.substring(noInd, noInd+1).equals("#")){
                        noOfLetters += "#";
                    }
                }
            }else if(length>nextIndex+1 && Character.isDigit(format.charAt(nextIndex+1))){
                for(int i=nextIndex+1;i<perInd;i++){
                    if(Character.isDigit(format.charAt(i))){
                        noOfLetters += format.charAt(i);
                    }else{
                        break;
                    }
                }
            }else if(squareInd!=-1 && squareInd<perInd && Character.isDigit(format.charAt(nextIndex+2))){
                for(int i=nextIndex+2;i<perInd;i++){
                    if(format.charAt(i)==']'){
                        break;
                    }
                    noOfLetters += format.charAt(i);
                }
                // A single position without "-" is tagged "th" so updateBufferValue takes exactly
                // that one character.
                if(!noOfLetters.contains("-")){
                    noOfLetters += "th";
                }
            }
        }
        return noOfLetters;
    }

    /**
     * The method used to change the text case given for this attribute
     * @param nextIndex : int - The next format index to take as the ending of the current attribute
     * @param format : String - The template from which the values has to be taken for formatting
     * @param attribValue : String - The attribute value
     * @return attribValue : String - The attribute value after case conversion
     */
    public static String getCaseChangedAttribValue(int nextIndex,String format,String attribValue,Locale locale){
        int length = format.length();
		if(locale==null) {
			locale = I18NUtil.getDefultLocale();
		}
		if(nextIndex+1<length){
            int perInd = format.indexOf('%', nextIndex+1);
            if(perInd==-1)	perInd=length;
            String nextStr = format.substring(nextIndex+1, perInd);
            if(nextStr.startsWith("[L]")){
                attribValue = attribValue.toLowerCase(locale);
            }else if(nextStr.startsWith("[U]")){
                attribValue = attribValue.toUpperCase(locale);
            }else if(nextStr.startsWith("[S]")){
                attribValue = capitalizeFully(attribValue, locale);
            }
        }
        return attribValue;
    }

    /**
     * The method used to update the user name to be generated from the template to the stringbuffer, which will be used to save to the database
     * @param noOfLetters : String - The no of characters to spare from the given attribute value
     * @param value : StringBuffer - The buffer to which the final generated value has to be stored, which will be used to save to the database
     * @param attribValue : String - The attribute value after case conversion
     */
    public static void updateBufferValue(String noOfLetters,StringBuffer value,String attribValue,Locale locale){
        updateBufferValue(noOfLetters, value, attribValue, false, false, locale);
    }

    /**
     * The method used to update the user name to be generated from the template to the stringbuffer, which will be used to save to the database
     * @param noOfLetters : String - The no of characters to spare from the given attribute value
     * @param value : StringBuffer - The buffer to which the final generated value has to be stored, which will be used to save to the database
     * @param attribValue : String - The attribute value after case conversion
     */
    public static void updateBufferValue(String noOfLetters,StringBuffer value,String attribValue,boolean isInitCaps,boolean isCapitalize,Locale locale){
        // Without a count, the whole value is appended. begInd and endInd start as 0 and the full
        // length.
        int attribValueLen = attribValue.length();
        int begInd = 0, endInd = attribValueLen, letters = 0;
		if(locale==null) {
			locale = I18NUtil.getDefultLocale();
		}
		// "#" means "take from the end". For "Smith" with "2#", begInd = 5 - 2 = 3, which gives
		// "th".
		if(noOfLetters.endsWith("#")){
            noOfLetters = noOfLetters.substring(0, noOfLetters.length()-1);
            letters = Integer.parseInt(noOfLetters);
            begInd = attribValue.length() - letters;
        }else if(noOfLetters!=null && !noOfLetters.equals("")){
            // A range is 1-based and inclusive. For "Smith" with "2-4", the result is substring(1,
            // 4), which is "mit".
            if(noOfLetters.contains("-")){
                String[] ranges = noOfLetters.split("-");
                begInd = Integer.parseInt(ranges[0]) - 1;
                endInd = Integer.parseInt(ranges[1]);
                letters = Integer.parseInt(ranges[1]);
            }else if(noOfLetters.endsWith("th")){
                letters = Integer.parseInt(noOfLetters.replaceAll("th", ""));
                begInd = letters-1;
                endInd = letters;
            }else{
                letters = Integer.parseInt(noOfLetters);
                endInd = letters;
            }
        }

        // When the value is shorter than the requested count, the substring is skipped and the
        // whole value is appended unchanged. For example, "Li" with count "5" stays "Li".
        if(attribValueLen>=letters && begInd<=attribValueLen && begInd>-1){
            attribValue = attribValue.substring(begInd,endInd);
        }
        // Init caps only raises the first letter of each word. Capitalize also lowers the rest
        // first. Init caps wins when both are set.
        if(isInitCaps) {
			attribValue = capitalizeFirstLetter(attribValue, locale);
		} else if(isCapitalize) {
			attribValue = capitalizeFully(attribValue, locale);
		}
		value.append(attribValue);
    }

    /** Capitalizes first letter of the given word.
     *
     * @param attribValue
     *            : the string to capitalize
     * @param locale
     *            : the locale to be used
     * @return attribValue : String
     *            the capitalized string
     */
    public static String capitalizeFirstLetter(String attribValue, Locale locale) {

        // Letters after whitespace are upper-cased. Only the first char of the upper-cased form is
        // kept, so the string length never changes.
        final char[] buffer = attribValue.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < buffer.length; i++) {
            final char ch = buffer[i];
            if (WordUtils.isDelimiter(ch, null)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                final String titleCasedCharacter = String.valueOf(ch).toUpperCase(locale);
                buffer[i] = titleCasedCharacter.charAt(0);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    /**
     * Capitalize each word of the given string and set the rest of the charcters to lower case.
     *
     * @param str
     *            : the string to capitalize
     * @param locale
     *            : the locale to be used
     * @return String the capitalized string
     */
    public static String capitalizeFully(final String str, Locale locale) {


        if (StringUtils.isEmpty(str)) {
            return str;
        }

        String attribValue = str.toLowerCase(locale);
        return capitalizeFirstLetter(attribValue, locale);
        
    }

    /**
     * After spaces and dots are collapsed, a single trailing dot is removed. For example, " a.. b.
     * " becomes "a. b".
     */
    public static String trimSpacesDots(String attribValue) {
        attribValue = removeMultipleSpecialChars(attribValue);
        String[] strEndInValidArray = {"."};
        for(int i=0;i<strEndInValidArray.length;i++){
            //For removing ending with given symbol
            if(attribValue.endsWith(strEndInValidArray[i])){
                attribValue = attribValue.substring(0, attribValue.lastIndexOf(strEndInValidArray[i]));
            }
        }
        return attribValue;
    }

    public static String removeMultipleSpecialChars(String attribValue){
        // Each pattern is applied in one non-overlapping pass. For example, "a...b" becomes
        // "a..b", because only the first pair is matched.
        attribValue = attribValue.trim();
        String[] toBeReplacedArray = {"\\.\\.","  ", "\\. \\."};
        String[] replacedArray = {".", " ", "."};

        for(int i=0;i<toBeReplacedArray.length ;i++){
            attribValue = attribValue.replaceAll(toBeReplacedArray[i], replacedArray[i]);
        }
        return attribValue;
    }

    public static String getStringColumnValue(String tableName,String critColumnName,Long critValue,String columnName){
        String strValue = "";
        try{
            DataObject obj = null;
            Criteria crit = new Criteria(Column.getColumn(tableName,critColumnName),critValue,0);
            obj = CommonUtil.getPersistence().get(tableName, crit);
            if(!obj.isEmpty()){
                Row row = obj.getRow(tableName);
                if(row.get(columnName) != null){
                    strValue = (String)row.get(columnName);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return strValue;
    }

    public static Hashtable getDefaultNamingFormatSettings(){
        Hashtable hash = new Hashtable();
        try{
            Criteria crit = null;
            DataObject obj = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings", crit);
            Iterator it = obj.getRows("ADSMFormatDefaultSettings");
            while(it.hasNext()){
                Row r = (Row)it.next();
                // When there are several rows, the last row's values win. If no rows are found,
                // the defaults in UserMgmtUtil are used.
                for (String colName : UserMgmtUtil.formatColumnNames) {
                    hash.put(colName, (Long) r.get(colName));
                }
            }
            if(hash.isEmpty()){
                hash = UserMgmtUtil.defaultFormatValueHash;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * An ADVANCED format is first resolved to the format chosen by its conditions, and only then
     * is it rendered and restricted.
     */
    public static String getFormattedName(Long formatId,Hashtable resultHash, String domainName, String logonName, ArrayList customAttribList){
        String formattedName = "";
        try{
            String formatType = AdvancedFormatUtil.getFormatType(formatId);
            if(formatType.equals("ADVANCED")){
                Long resultantFormatId = FormatUtil.getAdvancedFormatIdValue(formatId, null,resultHash,domainName,logonName,"",customAttribList);
                formatId = resultantFormatId;
            }
            String format=FormatUtil.getFormatValue(formatId);
            Hashtable restrictionHash = FormatUtil.getFormatRestrictions(formatId);
            Boolean remUmlautAccent =(Boolean)restrictionHash.get("REMOVE_UMLAUTS");

            formattedName = FormatUtil.getFormattedName(format, resultHash, domainName, logonName, customAttribList,"",formatId, remUmlautAccent);
            formattedName = applyFormatRestrictions(formatId,formattedName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return formattedName;
    }


    /**
     * The default format is rendered first so that its length can be tested by criteria on
     * "resultantFormatValLength".
     */
    public static Long getAdvancedFormatIdValue(Long formatId,DynaValidatorForm dynaValidatorForm,Hashtable resultHash, String domainName, String logonName, String objectClass, ArrayList customAttribList){
        Long resultantFormatId = 0L;
        try{

            Long defFormatId = AdvancedFormatUtil.getDefaultNamingFormatRule(formatId);
            String defFormat = FormatUtil.getFormatValue(defFormatId);
            String defFormattedName = "";

            Hashtable restrictionHash = FormatUtil.getFormatRestrictions(defFormatId);
            Boolean remUmlautAccent =(Boolean)restrictionHash.get("REMOVE_UMLAUTS");

            defFormattedName = FormatUtil.getFormattedName(defFormat, resultHash, domainName, logonName, customAttribList,objectClass,formatId, remUmlautAccent);
            defFormattedName = applyFormatRestrictions(defFormatId,defFormattedName);

            int formattedNameLen = defFormattedName.length();

            resultantFormatId = getAdvancedFormatIdValue(formatId, dynaValidatorForm,resultHash,domainName,logonName,objectClass,customAttribList, defFormatId,formattedNameLen);
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultantFormatId;
    }


    /**
     * The conditions are checked in order, and the first one whose criteria pass decides the
     * format. The loop stops as soon as resultantFormatId is no longer 0.
     */
    public static Long getAdvancedFormatIdValue(Long formatId,DynaValidatorForm dynaValidatorForm,Hashtable resultHash, String domainName, String logonName,String objectClass, ArrayList customAttribList,Long defFormatId, int formattedNameLen){
        Long resultantFormatId = 0L;
        try{
            ArrayList condnIdList = AdvancedFormatUtil.getCondnIds(formatId);
            for(int i=0;i<condnIdList.size() && resultantFormatId == 0;i++){
                Long condnId = (Long)condnIdList.get(i);
                String matchingCriteria = FormatUtil.getStringColumnValue("ADSMFormatRuleConditions", "CONDITION_ID", condnId, "MATCHING_CRITERIA");
                ArrayList<Long> critIdList = AdvancedFormatUtil.getConditionCritIds(condnId);
                // AND starts from true and OR starts from false, so each stays neutral until a
                // criterion is combined with it. Any other MATCHING_CRITERIA value leaves the
                // result false.
                Boolean condnResult = false;
                if(matchingCriteria.equals("AND")){
                    condnResult = true;
                }
                for(Long critId : critIdList){

                    Boolean critResult = null;
                    // A non-empty objectClass takes priority over the form, and the form takes
                    // priority over resultHash. The form path passes an empty
                    // Hashtable instead of resultHash.
                    if(!objectClass.equals("")){
                        critResult = checkCriteria(critId, resultHash, null, "", objectClass, formattedNameLen);
                    }else if(dynaValidatorForm != null){
                        critResult = checkCriteria(critId, new Hashtable(), dynaValidatorForm, logonName, "", formattedNameLen);
                    }else{
                        critResult = checkCriteria(critId, resultHash, null, logonName,"" , formattedNameLen);
                    }


                    if(matchingCriteria.equals("AND")){
                        condnResult = condnResult && critResult;
                    }else if(matchingCriteria.equals("OR")){
                        condnResult = condnResult || critResult;
                    }
                }
                if(condnResult){
                    resultantFormatId = AdvancedFormatUtil.getResultantFormatId(condnId);
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // A result of 0 means no condition matched, so the rule's default format is used.
        if(resultantFormatId == null || resultantFormatId == 0L){
            resultantFormatId = defFormatId;
        }
        return resultantFormatId;
    }

    public static Boolean checkCriteria(Long critId, Hashtable resultHash, DynaValidatorForm dynaValidatorForm,String logonName, String objectClass, int resultantFormatValLength){
        Boolean result = null;
        Integer id = null;
        try{
            Properties critProp = new Properties();
            critProp = AdvancedFormatUtil.getCritprops(critId);
            String attribName = critProp.getProperty("ATTRIBUTE_NAME");
            String str = null;
            // Criteria on the rendered length have no attribute to read, so str stays null and
            // only the length is passed on.
            if(!attribName.equalsIgnoreCase("resultantFormatValLength")){

                Hashtable hashtable = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attribName);

                if(!objectClass.equals("")){
                    String ldapName = (String)hashtable.get("ATTRIB_LDAP_NAME");
                    id = UserMgmtUtil.getAttributeId(ldapName);
                    if("contact".equalsIgnoreCase(objectClass)){
                        ArrayList<Hashtable> attributeDetailsMap = ContactUserHandler.getInstance().getAttributeList();
                        for(Hashtable hash :attributeDetailsMap){
                            if(ldapName.equalsIgnoreCase((String)hash.get("ATTRIB_LDAP_NAME"))){
                                id = (Integer)hash.get("ATTRIB_ID");
                            }
                        }
                    }else{
                        id = UserMgmtUtil.getAttributeId(ldapName);
                    }

                    if(id != null){
                        str = FormatUtil.getValue(resultHash, id);
                    }
                }else{
                    String attribColumnName = (String)hashtable.get("ATTRIB_COLUMN_NAME");

                    if(attribColumnName != null){

                        if(attribColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") || attribColumnName.equalsIgnoreCase("LOGON_NAME")){
                            str = logonName;
                            // fall back to the stored value when no logon name is given
                            if(str==null || str.equals("")){
                                if(dynaValidatorForm != null){
                                    str = FormatUtil.getValue(dynaValidatorForm, attribColumnName);
                                }else{
                                    str = FormatUtil.getValue(resultHash, attribColumnName);
                                }
                            }
                        }else{
                            if(dynaValidatorForm != null){
                                str = FormatUtil.getValue(dynaValidatorForm, attribColumnName);
                            }else{
                                str = FormatUtil.getValue(resultHash, attribColumnName);
                            }

                        }
                    }
                }
            }
            result = AdvancedFormatUtil.getResult(critProp,str, resultantFormatValLength);

        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static String getFormattedName(String format,Hashtable resultHash, String domainName, String logonName, ArrayList customAttribList, String objectClass, Long formatId){
        return getFormattedName(format, resultHash, domainName, logonName, customAttribList, objectClass, formatId, false);
    }

    /**
     * The template is scanned as pairs of "%"; the text between each pair is the attribute name.
     * Text outside the pairs is copied with double quotes removed. The locale chosen by a
     * "%locale%[xx-YY]" token applies only to the tokens after it.
     */
    public static String getFormattedName(String format,Hashtable resultHash, String domainName, String logonName, ArrayList customAttribList, String objectClass, Long formatId, boolean remUmlautAccent){
        int prevIndex = 0;
        Locale locale = null;
        // a quoted "%" stands for a literal percent sign
        String customTxt = "\"%\"";
        // A quoted "%" is first swapped to ":PER:" so it is not read as a token delimiter, and it
        // is turned back into "%" at the end.
        format = format.replaceAll(customTxt, ":PER:");
        int index = format.indexOf("%");
        int length = format.length();
        StringBuffer value = new StringBuffer();
        DataObject umlautConfigObject = null;

        // The umlaut table is loaded once here and reused for every token, instead of once per
        // attribute.
        if(remUmlautAccent){
            umlautConfigObject = getUmlautConfigurationsDO();
        }

        while(index != -1){
            int nextIndex = format.indexOf("%",index+1);
            String prevStr = format.substring(prevIndex, index);
            prevStr = prevStr.replaceAll("\"", "");
            value.append(prevStr);
            if(nextIndex != -1){
                String noOfLetters = getNoOfLetters(format, nextIndex, length);
                String ldapName = format.substring(index+1, nextIndex);
                String attribValue = getAttributeValue(ldapName, logonName, domainName, null, resultHash, customAttribList,objectClass);
                // rand, randl and -D tokens replace whatever attribute value was looked up. A
                // "locale" token keeps its looked-up value and only changes the locale.
                if(ldapName.equalsIgnoreCase("rand")){
                    attribValue = getRandomNumber(noOfLetters, format, nextIndex);
                }else if(ldapName.equalsIgnoreCase("randl")){
                    attribValue = getRandomLetters(noOfLetters);
                }else if(ldapName.startsWith("-D")){
                    attribValue = getCurrentDate(ldapName);
                }else if(ldapName.equalsIgnoreCase("locale")) {
					locale = getLocale(noOfLetters, format, nextIndex);
				}

                if(attribValue != null){
                    if(remUmlautAccent){
                        attribValue = removeUmlautAccent(attribValue, umlautConfigObject);
                    }
                    nextIndex = applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, formatId, null, locale);
                }else{
                    value.append(format.substring(index, nextIndex+1));
                    String actions = getFormatActionString(format, nextIndex+1);
                    nextIndex += actions.length();
                }

                // Copying resumes after the end index returned for the token. That index already
                // includes the count and actions, so they are not copied as literal text.
                prevIndex = nextIndex+1;
                index = format.indexOf("%",nextIndex+1);
            }else{
                prevIndex = index;
                index = nextIndex;
            }
        }
        String lastStr = format.substring(prevIndex);
        lastStr = lastStr.replaceAll("\"", "");
        value.append(lastStr);

        //replace "%" of double quotes with % symbol
        String s = value.toString().replaceAll("(:PER:)", "%");
        return s;
    }

    /**
     * The method used to get the attribute value corresponding to the ldap name
     * @param ldapName : String - The ldap name of the attribute
     * @param logonName : String - The logon name of the user
     * @param domainName : String - The domain name
     * @param dynaValidatorForm : Dyna validator form - The dyna validator form
     * @param resultHash : Hashtable - The hash table containing the values got from template computation
     * @param customAttribList : ArrayList - The custom attribute names and values
     * @param objectClass : contact/user
     * @return attribValue : String - The attribute value
     */
    public static String getAttributeValue(String ldapName,String logonName, String domainName,DynaValidatorForm dynaValidatorForm,Hashtable resultHash, ArrayList customAttribList,String objectClass ){
        String attribValue = "";
        Hashtable hashtable = new Hashtable();
        // "userName" and "logonName" are aliases for sAMAccountName.
        if("userName".equalsIgnoreCase(ldapName) || "logonName".equalsIgnoreCase(ldapName)){
            ldapName = "sAMAccountName";
        }
        if(objectClass.equals("contact")){
            hashtable = ContactUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);
        }else if(objectClass.equalsIgnoreCase("group")){
            hashtable = GroupUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);
        }else if(objectClass.equalsIgnoreCase("computer")){
            hashtable = ComputerUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",ldapName);
        } else{
            hashtable = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);
        }

        try{
            // A custom attribute with a matching name is returned right away and takes priority
            // over every other source.
            if(customAttribList.size() > 0){
                for(int i=0; i < customAttribList.size(); i++){
                    Properties prop = (Properties)customAttribList.get(i);
                    if(prop.getProperty("CUSTOM_ATTRIB_NAME").equals(ldapName)){
                        attribValue = prop.getProperty("CUSTOM_ATTRIB_VALUE");
                        return attribValue;
                    }
                }
            }

            if(attribValue == null || attribValue.equals("")){

                if("domainName".equalsIgnoreCase(ldapName) || "domainDNSName".equalsIgnoreCase(ldapName)){
                    if(domainName != null){
                        attribValue = DomainHandler.getDomainDNSName(domainName);
                    }else{
                        // Without a domain, "domain.com" is used so that the template still
                        // renders.
                        attribValue = "domain.com";
                    }

                } else{
                    String attribColumnName = (String)hashtable.get("ATTRIB_COLUMN_NAME");

                    Integer attribId = (Integer)hashtable.get("ATTRIB_ID");

                    if(attribColumnName != null){

                        // A non-empty logon name overrides the stored logon value. An empty one
                        // falls back to the form or resultHash.
                        if(attribColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") || attribColumnName.equalsIgnoreCase("LOGON_NAME")){
                            attribValue = logonName;
                        }
                        if(attribValue==null || attribValue.equals("")){
                            if(dynaValidatorForm != null){
                                attribValue = getValue(dynaValidatorForm, attribColumnName);
                            }else{
                                attribValue = getValue(resultHash, attribId);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return attribValue;
    }


    /**
     * The method is used get the string of addvanced formats whose which has the given format in defualt or result format
     * @param formatId : Long - The format id to check
     * @return ArrayList - Returns the names of all the advance formats
     */
    public static ArrayList<String> getFormatUsedAdvFmtList(Long formatId){
        ArrayList<String> advancedFormats = new ArrayList<String>();

        try{
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSMFormatRules"));
            Join join = new Join(Table.getTable("ADSMFormatRules"),Table.getTable("ADSMFormatRuleConditions") , new String[]{"FORMAT_ID"},new String[]{"FORMAT_ID"},2);
            query.addJoin(join);

            Criteria criteria =  new Criteria(Column.getColumn("ADSMFormatRules","DEFAULT_FORMAT"),formatId,0);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSMFormatRuleConditions","RESULTANT_FORMAT"),formatId,0));

            query.addSelectColumn(Column.getColumn("ADSMFormatRules","FORMAT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMFormatRules","DEFAULT_FORMAT"));
            query.addSelectColumn(Column.getColumn("ADSMFormatRules","RULE_NAME"));

            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows("ADSMFormatRules");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    advancedFormats.add((String)r.get("RULE_NAME"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return advancedFormats;
    }

    public static DataObject getUmlautConfigurationsDO(){
        DataObject dataObject= null;
        try{
            Criteria crit = new Criteria(Column.getColumn(UMLAUT_CUSTOMIZATION_TABLE,"UMLAUT"),"",1);
            dataObject = CommonUtil.getPersistence().get(UMLAUT_CUSTOMIZATION_TABLE, crit);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObject;
    }

    /**
     * formatId restrictions override the wordDelimiter argument. An empty delimiter or "<space>"
     * means a single space. Each character of the delimiter is a separate split point, because it
     * is placed in a character class.
     */
    private static String getWordsValue(String noOfLetters,String attribValue,boolean isLastWord,boolean isEveryWord,int nthWord,boolean isInitCaps, boolean isCapitalize, Long formatId, String wordDelimiter,Locale locale) {
        String delimiterSymbol = " ";

        if(wordDelimiter != null && (!wordDelimiter.equalsIgnoreCase("<space>"))) {
            delimiterSymbol = wordDelimiter;
        }

        if(formatId != null && formatId != 0){
            Hashtable formatRestrictions = getFormatRestrictions(formatId);
            String delimiterText  = (String) formatRestrictions.get("WORD_DELIMITER_TEXT");
            if (delimiterText == null || delimiterText.isEmpty()){
                delimiterSymbol = " ";
            } else{
                if(delimiterText.equalsIgnoreCase("<space>")) {
					delimiterSymbol = " ";
				} else{
					delimiterSymbol = delimiterText;
				}
            }
        }

        String[] words = attribValue.split("[" + Pattern.quote(delimiterSymbol) + "]");
        StringBuffer value = new StringBuffer();
        // nthWord is 1-based. A value of 0 or more than the word count appends nothing, which
        // gives "".
        if(nthWord != -1 ){
            if(nthWord <= words.length && nthWord != 0){
                updateBufferValue(noOfLetters, value, words[nthWord-1],isInitCaps, isCapitalize,locale);
            }
        }else if(isEveryWord){
            for(int i=0;i<words.length;i++){
                updateBufferValue(noOfLetters, value, words[i],isInitCaps, isCapitalize,locale);
                // Words selected with "every word" are joined again with a single space, whatever
                // delimiter split them.
                if(i!=words.length-1){
                    value.append(" ");
                }
            }
        }else{
            int index = isLastWord?words.length-1:0;
            updateBufferValue(noOfLetters, value, words[index],isInitCaps, isCapitalize,locale);
        }
        return value.toString();
    }

    /**
     * The method used to get action String which consists of case [L] to lower, [U] to upper, [S] to capitalize each word or [I] to initial caps
     * @param format : String - The template from which the values has to be taken for formatting
     * @param startIndex : int - The string from where the action string has to be parsed
     * @return actions : String - The action string parsed till any of the other character different from letter case
     */
    public static String getFormatActionString(String format, int startIndex){
        // The action string is the text after the token up to the next "%", cut at a quote or ":".
        // Examples: "()#" for the last word, "()[2]" for the second word, "*()" for every word,
        // "[U]" for a case action. Text with none of these forms yields "", which means no
        // actions.
        int nextAttribIndex = format.indexOf("%", startIndex);
        if(nextAttribIndex==-1){
            nextAttribIndex = format.length();
        }
        String actions = format.substring(startIndex, nextAttribIndex);
        if(actions.contains("\"")){
            actions = actions.substring(0, actions.indexOf("\""));
        }
        if(actions.contains(":")){
            actions = actions.substring(0, actions.indexOf(":"));
        }
        if(actions.contains("()#")){
            actions = actions.substring(0, actions.indexOf("()#")+3);
        }else if(actions.contains("()[")){
            int sqrIndex = actions.indexOf("]", actions.indexOf("()[")+3);
            actions = actions.substring(0, sqrIndex+1);
        }else if(actions.contains("()")){
            actions = actions.substring(0, actions.indexOf("()")+2);
        }else if(actions.contains("]")){
            actions = actions.substring(0, actions.indexOf("]")+1);
        } else{
            return "";
        }
        return actions;
    }

    /**
     * The method used to get apply the formats to the attribute value
     * @param format : String - The template from which the values has to be taken for formatting
     * @param attribValue : String - The attribute value
     * @param noOfLetters : String - The no of characters to spare from the given attribute value
     * @param nextIndex : int - The end of the current attribute
     * @param value : StringBuffer - The buffer to which the final generated value has to be stored, which will be used to save to the database
     * @return nextIndex : int - The new end of the current attribute
     */
    public static int applyFormatsToAttribute(String format, String attribValue, String noOfLetters, int nextIndex, StringBuffer value,Locale locale ){
        return applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, null, null,locale);
    }
    /**
     * The method used to get apply the formats to the attribute value
     * @param format : String - The template from which the values has to be taken for formatting
     * @param attribValue : String - The attribute value
     * @param noOfLetters : String - The no of characters to spare from the given attribute value
     * @param nextIndex : int - The end of the current attribute
     * @param value : StringBuffer - The buffer to which the final generated value has to be stored, which will be used to save to the database
     * @return nextIndex : int - The new end of the current attribute
     */
    public static int applyFormatsToAttribute(String format, String attribValue, String noOfLetters, int nextIndex, StringBuffer value, Long formatId, String wordDelimiter, Locale locale){
        try{
            // nextIndex has to be moved past the count text so the action string is read from
            // after it. For "%sn%3[U]" the count "3" adds 1. For "%sn%2#" the text "2#" adds 2.
            if(!noOfLetters.equals("")){
                nextIndex += noOfLetters.length();
                // The range form "2-4" is written as "[2-4]", so the two brackets are added to the
                // skip. The "3th" form is written as "[3]", which has the same length as "3th", so
                // it needs no extra skip.
                if(noOfLetters.contains("-")) {
					nextIndex = nextIndex+2;
				}
            }

            String actions = getFormatActionString(format, nextIndex+1);

            if(!actions.equals("")){
                if(actions.contains("[L]") || actions.contains("[U]") || actions.contains("[S]")){
                    attribValue = getCaseChangedAttribValue(nextIndex,format,attribValue,locale);
                }
                boolean isCapitalize = actions.contains("[S]");
                boolean isInitCaps = actions.contains("[I]");
                // Word actions first pick the words and apply the count inside getWordsValue. The
                // result is then appended with an empty count, so the count is not applied a
                // second time.
                if(actions.contains("()")){
                    boolean isLastWord = actions.substring(actions.indexOf(")")+1).equals("#");
                    boolean isEveryWord = !actions.startsWith("(") && actions.substring(actions.indexOf("(")-1, actions.indexOf("(")).equals("*");
                    // isEveryWord needs the character just before "(" to be "*", so an action such
                    // as "*()" applies the count and case to every word. isLastWord needs "#" to
                    // be the only thing after ")", as in "()#". When "[n]" occurs more than once,
                    // the last match sets nthWord.
                    int nthWord = -1;

                    Pattern pattern = Pattern.compile("\\[([0-9]+)\\]");
                    Matcher matcher = pattern.matcher(actions);


                    while (matcher.find()) {
                        nthWord = Integer.parseInt(matcher.group(1));
                    }

                    attribValue = getWordsValue(noOfLetters, attribValue, isLastWord, isEveryWord,nthWord,isInitCaps,isCapitalize,formatId,wordDelimiter,locale);
                    updateBufferValue("", value, attribValue,locale);
                }else{
                    updateBufferValue(noOfLetters, value, attribValue,isInitCaps,isCapitalize,locale);
                }
                // The returned index ends after the actions, so the caller resumes copying literal
                // text past them.
                nextIndex += actions.length();
            }else{
                // With no actions, only the count is applied and no case change is made.
                updateBufferValue(noOfLetters, value, attribValue,locale);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return nextIndex;
    }

    public static String getCurrentDate(String dateFormat) {
        // The two-character "-D" prefix is removed, and the rest is used as a DateTimeFormatter
        // pattern. For example, "-DyyyyMMdd" gives the pattern "yyyyMMdd". A pattern that fails to
        // parse results in "".
        String datePattern = dateFormat.substring(2,dateFormat.length());
        String dateString = "";
        try{
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern(datePattern);
            LocalDateTime now = LocalDateTime.now();
            dateString = dtf.format(now);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * This method is used to get random letters
     * @param noOfLetters : String - The no of characters
     * @return String - The random letters value
     */
    public static String getRandomLetters(String noOfLetters){
        // The letter count defaults to 5 when the count is missing or not a number. The letters
        // are lowercase a to z.
        String randomLetters = "";
        int digits = 0;
        try
        {
            digits = Integer.parseInt(noOfLetters);
        }
        catch (NumberFormatException nfe)
        {
            digits = 5;
        }
        for(int i=0; i < digits; i++){
            Random r = new Random( );
            char c = (char)(r.nextInt(26) + 'a');
            randomLetters = randomLetters + c;
        }
        return randomLetters;
    }

    /**
     * This method is used to get the random number
     * @param noOfLetters : String - The no of digits
     * @param format : String - The format string
     * @param nextIndex: int - Next index
     * @return String - The random number
     */
    public static String getRandomNumber(String noOfLetters, String format, int nextIndex){
        // idx points just past the count, where an optional "[start-end]" range may follow. For
        // "%rand%[100-200]" the count is "" and the range is 100 to 200.
        // A range written directly after the token is read as the count text, so it is cleared.
        if(noOfLetters.contains("-")){
            noOfLetters = "";
        }
        int idx = nextIndex+noOfLetters.length()+1;
        int rangeStart = -1;
        int rangeEnd = -1;
        if((idx < format.length()) && format.charAt(idx) == '[') {
            int endIdx = format.indexOf("]", idx + 1);
            String rangeStr = format.substring(idx+1, endIdx);
            if(rangeStr.contains("-")){
                String[] ranges = rangeStr.split("-");
                rangeStart = Integer.parseInt(ranges[0]);
                rangeEnd = Integer.parseInt(ranges[1]);
            }
        }
        int digits = 0;
        String randomNumber = "";

        if(noOfLetters.endsWith("#")){
            noOfLetters = noOfLetters.substring(0, noOfLetters.length()-1);
        }

        try
        {
            digits = Integer.parseInt(noOfLetters);
        }
        catch (NumberFormatException nfe)
        {
            digits = (rangeStart != -1) ? 0 : 5;
        }

        // The digit count defaults to 5 when no number and no range is given and is capped at 255.
        if(digits > 255){
            digits = 255;
        }
        if(rangeStart != -1){
            // The digit count is raised to at least the width of rangeStart. A value is drawn only
            // when the largest value below rangeEnd is at least that wide. Each draw is in [start, end) and is repeated
            // until it has enough digits. When rangeEnd is too narrow, the result is "".
            if(String.valueOf(rangeStart).length() > digits) {
				digits = String.valueOf(rangeStart).length();
			}
            if(String.valueOf(rangeEnd - 1).length() >= digits) {
				while(randomNumber.length() < digits) {
					Long number = (ThreadLocalRandom.current().nextLong(rangeEnd - rangeStart) + rangeStart);
					randomNumber = number.toString();
				}
			}
        } else{
            // Each block is a 5-digit number from 10000 to 99999, and (digits+4)/5 blocks are
            // joined. For example, 7 digits gives 2 blocks, so 10 digits are returned.
            for(int i=0;i<((digits+4)/5);i++){
                Random rand = new Random();
                Double rando =  (rand.nextDouble())*89999;
                Long random = 10000L+rando.longValue();
                randomNumber = randomNumber + random.toString();
            }
        }
        return randomNumber;
    }

    /**
     * The locale is read from "[lang-COUNTRY]" after the token, such as "[en-US]". Without "-" or
     * brackets, the result is null and callers fall back to the default locale.
     */
    public static Locale getLocale(String noOfLetters, String format, int nextIndex) {
        int idx = nextIndex + noOfLetters.length() + 1;
        String[] localeString = null;
        Locale locale = null;
        if ((idx < format.length()) && format.charAt(idx) == '[') {
            int endIdx = format.indexOf("]", idx + 1);
            String localeValue = format.substring(idx + 1, endIdx);
            if (localeValue.contains("-")) {
                localeString = localeValue.split("-");
            }
        }
        if (localeString != null && localeString.length > 0) {
            locale = new Locale(localeString[0], localeString[1]);
        }
        return locale;
    }

    public static JSONObject getFormatIdVsFormatValue(Long[] formatId){
        JSONObject idValue = new JSONObject();
        try{
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSMFormats"));
            Criteria criteria =  new Criteria(Column.getColumn("ADSMFormats","FORMAT_ID"),formatId,8);
            query.addSelectColumn(Column.getColumn("ADSMFormats","FORMAT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMFormats","FORMAT_VALUE"));

            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(query);

            Iterator it = dataObject.getRows("ADSMFormats");
            while(it.hasNext()){
                Row row = (Row)it.next();
                idValue.put(String.valueOf(row.get("FORMAT_ID")), (String)row.get("FORMAT_VALUE"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return idValue;
    }

    public static ArrayList<String> getAllFormatsForId(Long formatId){
        ArrayList<String> returnList = new ArrayList<String>();
        try{
            AdvancedFormatUtil.getFormatType(formatId);
            // The default format's value comes first. The values from conditions follow in query
            // order, with duplicates removed.
            Long defaultFormatId = AdvancedFormatUtil.getDefaultNamingFormatRule(formatId);
            returnList.add(FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", defaultFormatId, "FORMAT_VALUE"));

            ArrayList<Long> formatIdList  = getAllConditionFormats(formatId);

            for (Long conditionFormatId : formatIdList) {
                String formatValue = FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", conditionFormatId, "FORMAT_VALUE");
                if(!returnList.contains(formatValue)){
                    returnList.add(formatValue);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return returnList;
    }
    public static ArrayList<Long> getAllConditionFormats(Long advancedFormatId){
        ArrayList<Long> returnList = new ArrayList<Long>();
        try{
            Criteria cri = new Criteria(Column.getColumn("ADSMFormatRuleConditions","FORMAT_ID"), advancedFormatId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMFormatRuleConditions", cri);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows("ADSMFormatRuleConditions");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Long formatId = (Long)r.get("RESULTANT_FORMAT");
                    if(formatId != null && !returnList.contains(formatId)){
                        returnList.add(formatId);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return returnList;
    }

    public static void parseLdapNames(String format, ArrayList ldapNamesArray){

        int prevIndex = 0;
        int index = format.indexOf("%");

        while(index != -1){
            int nextIndex = format.indexOf("%",index+1);
            if(nextIndex != -1){
                String ldapName = format.substring(index+1, nextIndex);
                if(!ldapNamesArray.contains(ldapName)){
                    ldapNamesArray.add(ldapName);
                }
                // "c" and "co" also require countryCode, so it is added once whenever either one
                // appears.
                if(ldapName.equalsIgnoreCase("c") || ldapName.equalsIgnoreCase("co")){
                    if(!ldapNamesArray.contains("countryCode")){
                        ldapNamesArray.add("countryCode");
                    }
                }
                index = format.indexOf("%",nextIndex+1);
            }else{
                index = nextIndex;
            }
        }

    }
}
