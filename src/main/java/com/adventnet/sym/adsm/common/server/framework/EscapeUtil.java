package com.adventnet.sym.adsm.common.server.framework;

import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that escape or unescape text for HTML, XML, JavaScript, PowerShell, LDAP, DN and
 * SQL use; the class cannot be instantiated.
 */
public class EscapeUtil {

    public static final char[] SPECIALCHARS_HTML = {'&','\'','"','<','>'};
    public static final String[] REPL_SPECIALCHARS_HTML = new String[]{"&amp;","&#39;","&quot;","&lt;","&gt;"};

    public static String[] chars=new String[]{"\t", "\\", "\""};

    public static final char[]   JS_SPECIALCHARS  = new char[]  {'\r',  '\n',  '"',  '\'',  '/',  '\\'};
    public static final String[] JS_REPL_SPECIALCHARS = new String[]{"\\r",  "\\n", "\\\"",  "\\'", "\\/", "\\\\"};
    public static final String INVALID_CHAR = new String("-");

    public static final char[] SPECIALCHARS_XML = {'&','\'','"','<','>'};
    public static final String SPECIALCHARS_DB[] = new String[]{"#", ";", "<", ">", "\"", "+", "=", ","};
    public static final String DEFAULT_SPECIALCHARS[] = new String[] {"#", ";", "<", ">", "\"", "+", "=", ","};
    public static final String[] REPL_SPECIALCHARS_XML = new String[]{"&amp;","&apos;","&quot;","&lt;","&gt;"};
        /**
     * This API is used to resuse in xml , html, js escaping functionality's
     * By default numbers will not be checked.
     * @param str
     * @param matchChar
     * @param replaceStr
     * @return the string that need to be replaced
     */
    public static String replaceCharExcludeNumbersFromCheck(Object str , char[] matchChar, String replaceStr[]) {
        if (str == null) {
            return null;
        }
        if (str instanceof Number || str instanceof Boolean) {
            return String.valueOf(str);
        }
        return replaceChar(str, matchChar, replaceStr);
    }

    //Escape the script ' and " char, this is used for scripts
    public static String scriptEscape(String str){
        if(str == null){
            return null;
        }
        String[] chars={"\\","\"","'","\n","\r"};
        String ret=str;
        for(String s : chars) {
            if(ret.contains(s)) {
                if(s.equalsIgnoreCase("\\")) {
                    ret = ret.replaceAll("\\\\","\\\\\\\\");
                } else if(s.equalsIgnoreCase("\n")) {
                    ret = ret.replaceAll(s,"");
                } else if(s.equalsIgnoreCase("\r")) {
                    ret = ret.replaceAll(s,"\\\\r");
                } else {
                    ret = ret.replaceAll(s,"\\\\"+s);
                }

            }
        }
        return ret;
    }

    /**
     * Replaces each occurrence of matchChar[j] with replaceStr[j].
     * @param str
     * @param matchChar
     * @param replaceStr
     * @return the escaped string
     */
    public static String replaceChar(Object str , char[] matchChar, String replaceStr[]){
        if(str == null){
            return null;
        }
        String strToEsc = String.valueOf(str);
        StringBuilder sbf=null;
        final int length = strToEsc.length();
        final int splSize = matchChar.length;
        for (int i = 0; i < length; i++){
            final char ch = strToEsc.charAt(i);
            boolean replaced = false;
            for (int j = 0; j < splSize; j++){
                if(matchChar[j] == ch){
                    if(sbf == null){
                        sbf=new StringBuilder( strToEsc.length() + 10 );//appending short length of chars.
                        // Copies the untouched prefix before the first match, e.g. "ab<c" copies
                        // "ab" before appending "&lt;".
                        sbf.append(strToEsc.substring(0,i));
                    }
                    sbf.append(replaceStr[j]);
                    replaced = true;   //escaped character not required to process more, come out of loop
                    break;
                }
            }
            if(sbf != null && !replaced){
                sbf.append(ch);
            }
        }
        return sbf != null ? sbf.toString() : strToEsc;
    }

    public static String escSplCharsAsHTML(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, SPECIALCHARS_HTML, REPL_SPECIALCHARS_HTML);
    }

    public static String escSplCharsAsJS(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, JS_SPECIALCHARS, JS_REPL_SPECIALCHARS);
    }


    // Escapes a value for use inside a single quoted PowerShell string:
    // a single quote within the string is escaped by doubling it.
    public static String powershellEscape(String val) {
    		try {
    		val=val.replaceAll("(?i)'","''");
    		// The typographic single quotes (U+2018 to U+201B), which also end a quoted string, are doubled as well
            String frenchChar = URLDecoder.decode("%E2%80%99", "UTF-8");
	    	val=val.replace(frenchChar, frenchChar + frenchChar );   	
	    	val=val.replaceAll("([\\u2018\\u201A\\u201B])", "$1$1");
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
    	return val;
    } 

    /**
     * The JS pass runs first and its output is then HTML escaped, e.g. a quote becomes \" and then
     * \&quot;. Booleans, unlike numbers, go through both passes.
     */
    public static String escSplCharsAsJSThenHtml(Object str) {
        if(str == null){
            return null;
        }
        if(str instanceof Number){//No need to check further for the number esc,need to return as is.
            return String.valueOf(str);
        }
        String val = escSplCharsAsJS(str);
        return escSplCharsAsHTML(val);
    }

    /**
     * Accepts digits, '-', spaces and sepChar in any order, so "--" or an empty string also pass;
     * no range check is made against long.
     */
    public static boolean isListOfLongNumbers( String value, char sepChar ){
        final int j = value.length();
        for (int i = 0; i < j; i++) {
            final char c = value.charAt(i);
            if( c < '0' || c > '9' ){
                if( c == '-' || c==sepChar || c==' ' ){
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    public static String escSplCharsAsXML(Object str) {
        return replaceCharExcludeNumbersFromCheck(str, SPECIALCHARS_XML, REPL_SPECIALCHARS_XML);
    }

    private EscapeUtil(){}

    public static String getEscapedQuotedString(Object value)
    {
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        return queryGen.getEscapedString(value);
    }

    public static void appendEscapedQuotedString(Object value,StringBuilder appendString)
    {
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        queryGen.getEscapedString(value,appendString);
    }

    /**
     * A null value yields INVALID_CHAR instead of null. Only String values are escaped; other
     * objects are returned through toString. The backslash comes second in chars, after tab, and
     * before the quote, so the backslash added before a quote is not doubled again.
     */
    public static String getEscapedString(Object value) {
        if(value != null) {
            if(value instanceof String) {
                for(String s : chars) {
                    if(value.toString().contains(s)) {
                        if(s.equalsIgnoreCase("\\")) {
                            value = value.toString().replaceAll("\\\\","\\\\\\\\");
                        } else if(s.equalsIgnoreCase("\t")) {
                            value = value.toString().replaceAll(s,"\\" + s);
                        } else {
                            value = value.toString().replaceAll(s,"\\\\"+s);
                        }

                    }
                }
            }
            return value.toString();
        } else {
            return INVALID_CHAR;
        }
    }

    /**
     * Each backslash is doubled, so a single backslash becomes two. A single quote is doubled,
     * while other characters get a backslash prefix, e.g.
     * "a,b" becomes "a\\,b".
     */
    public static String getEscapedOuDN(String str,String[] chars) {
    	String ret=str;
    	/*Replacing each "\\" with "\\\\" if the value contains "\\"*/
        ret = ret.replace("\\", "\\\\");
        for(String s : chars) {
    		if(ret.contains(s)){
                if(s.equalsIgnoreCase("'")) {
                    ret = ret.replaceAll("'","''");
                } else {
                    ret = ret.replace(s, "\\" + s);
                }

            }
    	}
    	return ret;
    }

    public static String getEscapedOuDN(String str) {
    	return getEscapedOuDN(str, DEFAULT_SPECIALCHARS);
    }

    public static String getEscapedOuDNStr(String str){
    	return getEscapedOuDN(str, SPECIALCHARS_DB);
    }

    /**
     * Every element must be a String or the cast throws ClassCastException.
     */
    public static ArrayList getEscapedOUDNList(ArrayList ouList){
    	ArrayList escapedOUList = new ArrayList();

    	Iterator iter = ouList.iterator();

    	while (iter.hasNext()) {
    		String myValue = (String) iter.next();
    		escapedOUList.add(getEscapedOuDN(myValue));
    	}
    	return escapedOUList;
    }

   /**
     * Escapes the special characters in the given String and returns it
     * @param string
     * @param escapeChars
     * @return the escaped string
     */

    public static String escapeLdapSearchString(String string,String[] escapeChars) {
    	String escapedString=string;
        String toBeEscapedChars = "|*?+[";
        for(String s : escapeChars) {
    		if(escapedString.contains(s)){
                if(s.equalsIgnoreCase("\\5c")) {
                    escapedString = escapedString.replaceAll("\\\\5c","\\\\\\\\5c");
                }else {
                    if (toBeEscapedChars.contains(s))
                        s = "\\" + s;
                    escapedString = escapedString.replaceAll(s,"\\\\"+s);
                }
            }
    	}
    	return escapedString;
    }


   /**
    * Each LDAP filter special character is replaced by a backslash and its two-digit hex code,
    * e.g. "a*b" becomes "a\\2ab". The backslash is handled in the same single pass, so codes
    * already written are never escaped again.
    */
   public static String escapeLdapSearchStr(String searchstringvalue) {
        StringBuilder searchString = new StringBuilder();
        for (int i = 0; i < searchstringvalue.length(); i++) {
            char c = searchstringvalue.charAt(i);
            switch (c) {
                case '\\':
                    searchString.append("\\5c");
                    break;
                case '*':
                    searchString.append("\\2a");
                    break;
                case '(':
                    searchString.append("\\28");
                    break;
                case ')':
                    searchString.append("\\29");
                    break;
                case '/':
                    searchString.append("\\2f");
                    break;
                case '=':
                    searchString.append("\\3d");
                    break;
                case '&':
                    searchString.append("\\26");
                    break;
                case '<':
                    searchString.append("\\3c");
                    break;
                case '>':
                    searchString.append("\\3e");
                    break;
                case '~':
                    searchString.append("\\7e");
                    break;
                case '|':
                    searchString.append("\\7c");
                    break;
                default:
                    searchString.append(String.valueOf(c));
                    break;
            }
        }
        return searchString.toString();
    }

    //    for search string (*,(,),|)
    public static String escapeSpecialCharactersForLdapSearch(String dn) {
        dn = dn.replaceAll("\\*", "\\\\2a");
        dn = dn.replaceAll("\\(", "\\\\28");
        dn = dn.replaceAll("\\)", "\\\\29");
        dn = dn.replaceAll("\\|", "\\\\7c");
        return dn.toString();
    }


    public static String decodeHTMLChars(String str) {
        return EscapeUtil.htmlEscape(str,false);
    }

    /**
     * After escaping, only <b>...</b> pairs are restored as markup; "<br/>" tags, including those
     * made from '\r', are removed.
     */
    public static String htmlEscapeForAuditReport(String str){
        if(str != null) {
            str = htmlEscape(str);
            str = str.replaceAll("(&lt;[bB]&gt;)(.*?)(&lt;/[bB]&gt;)","<b>$2</b>");
            str = str.replaceAll("&lt;[bB][rR]/&gt;","");
            str = str.replaceAll("&apos;","'");
        }

        return str;
    }

    public static String htmlEscape(String str){
        return htmlEscape(str, true);
    }

    /**
     * Even js script special chars needed to esc properly, it has been added.
     * @param str
     * @param encode
     * @return encoded value (if encode = true)/decoded value (if encode = false)
     */
    public static String htmlEscape(String str, boolean encode){
        String[] chars=new String[]{"&",">","<","\"","\r","'"};
        String[] vals=new String[]{"&amp;","&gt;","&lt;","&quot;","<br/>","&#39;"};
        return htmlEscape(str,encode,chars,vals);
    }

    /**
     * used to escape the Cross-site scripting related xss filter, 
     * the filter for which <script> function is included in the response.  
     * @param str
     * @param encode
     * @return encoded value (if encode = true)/decoded value (if encode = false)
     */
    public static String xssSecurityFilterHtmlEscape(String str, boolean encode){
        String[] chars=new String[]{"&",">","<","\"","'"};
        String[] vals=new String[]{"&amp;","&gt;","&lt;","&quot;","&#39;"};
        return htmlEscape(str,encode,chars,vals);
    }

    /**
     * Pairs are applied in array order, each one on the output of the one before, so "&" must stay
     * first when encoding or the "&" in "&lt;" would itself become "&amp;lt;". Patterns are
     * regular expressions, so an entry like "|" would need escaping.
     */
    public static String htmlEscape(String str, boolean encode,String[] chars, String[] vals){
        if(str == null){
            return null;
        }
        if(encode){//need to encode
            for(int i=0;i<chars.length;i++){
                String s = chars[i];
                if(str != null && str.contains(s)){//not to allot null to str, if it has -ve occurance.
                    str = str.replaceAll(s, vals[i]);
                }
            }
        }
        else{//need to decode
            // Decoding runs the same order, so "&amp;lt;" decodes to "&lt;" and then to "<"; a
            // literal "&amp;lt;" therefore does not round-trip.
            for(int i=0;i<vals.length;i++){
                String s = vals[i];
                if(str != null && str.contains(s)){//not to allot null to str, if it has -ve occurance.
                    str = str.replaceAll(s, chars[i]);
                }
            }
        }
        return str;
    }

    /**
     * " {3}" is a regular expression for three spaces, so contains() never matches it and
     * matcher.find() does the check. "\n" goes first, so the "<br>" it adds has no spaces to
     * replace.
     */
    public static String getEscapedMailContent(String str){
        if (str == null) {
            return null;
        }
        String[] chars = new String[] { "\n"," {3}"};
        String[] vals = new String[] { "<br>"," &nbsp; "};
        for (int i = 0; i < chars.length; i++) {
            String s = chars[i];
            Pattern pattern = Pattern.compile(s);
            Matcher matcher = pattern.matcher(str);
            if (str != null && (str.contains(s) || matcher.find() )) {//not to allot null to str, if it has -ve occurance.
                str = str.replaceAll(s, vals[i]);
            }
        }
        
        return str;
    }

    /**
     * Escapes a lone "$" or backslash so it can be used literally in a replacement string; any
     * other value is returned as given.
     */
    public static String escapeNamingFormat(String replChar) {
    	String str = replChar;
    	if (str.equals("$")) {
			str = "\\$";
		} else if (str.equals("\\")) {
			str = "\\\\";
		}
    	
    	return str;
    }
    
    /**
     * Reverses escapeNamingFormat for exactly those two escaped values.
     */
    public static String unEscapeNamingFormat(String replChar) {
    	String str = replChar;
    	if (str.equals("\\\\")) {
			str = "\\";
		} else if (str.equals("\\$")) {
			str = "$";
		}
    	return str;
    }

    /**
     * Only the trailing run of backslashes is doubled, e.g. "a\\b\\\\" keeps its inner backslash
     * and doubles the last two. Backslashes before the first other character from the end are left
     * as they are.
     */
    public static String escapeBlackslashAtEnd(String value) {
    if (value.endsWith("\\")) {
        char[] chars = value.toCharArray();
        String[] strArry = new String[chars.length];
        Boolean checkBackSlash = true;
        for (int i = (chars.length - 1); i >= 0; i--) {
            if (checkBackSlash && chars[i] == '\\') {
                strArry[i] = "\\\\";
            } else {
                strArry[i] = "" + chars[i];
                checkBackSlash = false;
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String s : strArry) {
            builder.append(s);
        }
        return builder.toString();
    }
    return value;
}
    /**
     * Doubles double quotes, the escaping used inside a quoted Windows command-line argument.
     */
    public static String escapeCMDChars(String input) {
       return input.replace("\"","\"\"");
    }

    /*
          Escapes each double quote with a backslash.
     */
    public static String escapeQuote(String str) {
        return str.replaceAll("\"", "\\\\\"");
    }

    /*
         Encoding the new line chars from value
    */
    public static String escapeNewLineChars(String str) {
        if (str == null) {
            return null;
        }

        // "\r" is escaped before "\n", and deEscapeNewLineChars undoes them in the same order.
        str = str.replace("\r", "\\r");
        str = str.replace("\n", "\\n");
        return str;
    }

    public static String deEscapeNewLineChars(String str) {
        if (str == null) {
            return null;
        }

        str = str.replace("\\r", "\r");
        str = str.replace("\\n", "\n");
        return str;
    }

    /**
     * For PATH and LOCAL_PATH, "\\ " becomes a space, then backslash pairs and escaped quotes are
     * unescaped. Any other criteria drops single backslashes and turns each backslash pair into
     * one backslash, e.g. "a\\b\\\\c" becomes "ab\\c".
     */
    public static String deEscapeBackslash(String searchText,String escapeCriteria) {

        /*
        * used to de-escape the path which is encoded with backslash.
        * */

        if(escapeCriteria.equalsIgnoreCase("PATH") || escapeCriteria.equalsIgnoreCase("LOCAL_PATH")) {

            searchText = searchText.replace("\\ ", " ");
            searchText = searchText.replace("\\\\", "\\").replace("\\\"", "\"");

        } else {
          /*
        *  used to de-escape other search text: single backslashes are dropped,
        *  "\\\\" pairs become a single backslash.
        * */
            if(searchText.contains("\\\\")) {
                String temp = searchText;
                StringBuilder sb = new StringBuilder();
                // The loop keeps going only while a pair remains; the tail after the last pair is
                // flushed and searchText is cleared to end the loop.
                while (searchText.length() != 0) {
                    int splIndex = searchText.indexOf("\\\\");
                    sb.append(searchText.substring(0, splIndex).replaceAll("\\\\", ""));
                    sb.append("\\");
                    searchText = searchText.substring(splIndex + 2, searchText.length());
                    if (!searchText.contains("\\\\")) {
                        sb.append(searchText.replaceAll("\\\\", ""));
                        searchText = "";
                    }

                }
                searchText = sb.toString();
            }else{
                searchText = searchText.replaceAll("\\\\", "");
            }

        }
        return searchText;
    }
   
    public static String replaceNewLineChar(String str) {	
		if (str == null) {
			return null;
		}
		// Only a carriage return followed by a space is changed; the space is replaced by a line
		// feed.
		str = str.replace("\r ", "\r"+"\n");
		return str;
	}
}
