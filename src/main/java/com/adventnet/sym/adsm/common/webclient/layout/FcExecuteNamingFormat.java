/*
 * Builds a naming string, such as an account or object name, by expanding %attribute% tokens in a
 * naming format against a Properties map of attribute values, then applying the format's stored
 * restrictions. A format whose type is ADVANCED is first resolved to one concrete format: its
 * default rule is expanded, and each rule condition is evaluated in order against the attribute
 * values and that default result, with the first passing condition choosing the format.
 * getFormattedValue drives that choice, getFormatValue handles restrictions and umlaut settings,
 * and getFormattedName does the token scan, recursing into values that themselves contain tokens.
 * getInvolvedLDAPAttributes separately lists the attribute names the rule criteria of a format
 * depend on.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @function This class is used to execute the format values for the Naming Format during the execution
 * *
 */

public class FcExecuteNamingFormat
{
    /**
     * Shared logger: INFO records the format id and value finally chosen, FINE records each token
     * and the value substituted for it.
     */
    private static Logger log = Logger.getLogger("FcLogger");
    
    /**
     * Unpacks the id and pattern from the naming format object and delegates; attributeLdapName is
     * the attribute being generated, which lets criteria that test that same attribute see the
     * default result when it has no value yet.
     */
    public static String getFormattedValue(Properties ldapVsValueProps, FcNamingFormat fcNamingFormat, String attributeLdapName){
    
    String formattedName = "";
    Long formatId = new Long(fcNamingFormat.getFormatId().longValue());
    String formatValue = fcNamingFormat.getFormatValue();
    return getFormattedValue(formatValue, formatId, ldapVsValueProps, attributeLdapName);
}
     /**
      * Variant with no target attribute, so the empty-value substitution in checkCriteria never
      * applies.
      */
     public static String getFormattedValue(String formatValue, Long formatId, Properties ldapVsValueProps){
        return getFormattedValue(formatValue, formatId, ldapVsValueProps, "");
     }
    /**
     * Returns "" when an exception is thrown before any name is built, because the exception is
     * only printed here.
     */
    public static String getFormattedValue(String formatValue, Long formatId, Properties ldapVsValueProps,String attributeLdapName){
String formattedName = "";
try{
        if(formatId != null) {
            // A null formatId skips rule resolution and the pattern is expanded as given.
            String formatType = AdvancedFormatUtil.getFormatType(formatId);
            if(formatType.equals("ADVANCED")){
                    Long defaultFormatId = AdvancedFormatUtil.getDefaultNamingFormatRule(formatId);
                    String defaultFormat = FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", defaultFormatId, "FORMAT_VALUE");
                    // The default rule is expanded up front because its text and length are inputs
                    // to the conditions that decide whether another rule replaces it.
                    String defaultFormattedName = getFormatValue(defaultFormat, defaultFormatId, ldapVsValueProps);
                    formatId = getAdvancedFormatIdValue(formatId, ldapVsValueProps, defaultFormatId, defaultFormattedName.length(), defaultFormattedName,attributeLdapName);
                    // If format id is equal to default format id, setting format value to be the default format value without executing again
                    if(formatId.equals(defaultFormatId)){
                        formatValue = defaultFormat;
                        formattedName = defaultFormattedName;
                    }else{
                        // A different rule was chosen, so its pattern is loaded and expanded by
                        // the step below; the default result is not reused.
                        formatValue = FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", formatId, "FORMAT_VALUE");
                    }
            }
             log.log(Level.INFO," Naming Format Id :" + formatId + " value "+ formatValue);
        }
        
        // An empty result means nothing was computed yet; a default rule that expanded to "" is
        // also run once more here.
        if(formattedName.length()==0) {
            formattedName = getFormatValue(formatValue, formatId, ldapVsValueProps);
        }
          
}catch(Exception e){
         e.printStackTrace();
}
        // Holds the expanded name, or whatever was assigned before an exception.
        return formattedName;
    }

   /**
    * Evaluates the conditions of an advanced format in list order and returns the resultant format
    * id of the first one that passes, or defaultFormatId when none pass, when the passing
    * condition maps to 0, or when an exception occurs. Example: c1 is AND over results true,false
    * and fails; c2 is OR over false,true and passes, so the id mapped to c2 is returned and the
    * loop stops.
    */
   public static Long getAdvancedFormatIdValue(Long formatId, Properties ldapVsValueProps, Long defaultFormatId, int defaultFormatLength, String defaultFormatValue,String attributeLdapName){
// Zero acts as the "nothing chosen yet" marker that keeps the loop going.
Long resultantFormatId = 0L;
try{
        ArrayList conditionIdList = AdvancedFormatUtil.getCondnIds(formatId);
        Long conditionId = null;

        /* Iterates through the conditions list until there is one whose result is TRUE */
        for(int conditionIndex=0; ((conditionIndex < conditionIdList.size()) && (resultantFormatId==0L)); conditionIndex++){
            conditionId = (Long)conditionIdList.get(conditionIndex);
            // MATCHING_CRITERIA picks how this condition's criteria combine; a value other than
            // AND or OR leaves the condition false.
            String matchingCriteria = FormatUtil.getStringColumnValue("ADSMFormatRuleConditions","CONDITION_ID", conditionId, "MATCHING_CRITERIA");
            ArrayList<Long> criteriaIdList = AdvancedFormatUtil.getConditionCritIds(conditionId);
            // Starting values are the identity for each operator: true for AND, false for OR.
            Boolean conditionResult = false;
            /* If all criteria must be satisfied */
            if (matchingCriteria.equals("AND")) {
                conditionResult = true;
            }
            
            for(Long criteriaId : criteriaIdList){
                Boolean criteriaResult = null;
                // All criteria are evaluated even after the result is settled; there is no
                // short-circuit exit.
                criteriaResult = checkCriteria(criteriaId,ldapVsValueProps,defaultFormatLength,defaultFormatValue,attributeLdapName);
                
                if (matchingCriteria.equals("AND")) {
                    conditionResult = conditionResult && criteriaResult;
                } /* If at least one criteria must be satisfied */
                else if(matchingCriteria.equals("OR")){
                    conditionResult = conditionResult || criteriaResult;
                }
            }
            
            /* If condition's result is TRUE, resultant value is obtained. This will end the loop */
            if(conditionResult){
                // A condition that passes but maps to 0 does not stop the loop, so later
                // conditions are still tried.
                resultantFormatId = AdvancedFormatUtil.getResultantFormatId(conditionId);
            }
        }
}catch(Exception ex){
            ex.printStackTrace();
}
        // Falls back to the default rule when no condition gives a usable id.
        if(resultantFormatId == null || resultantFormatId == 0L){
            resultantFormatId = defaultFormatId;
        }
        
        return resultantFormatId;
    }

   /**
    * Tests one criterion: reads its stored properties, looks up the value of the named attribute
    * ("" if absent) and lets AdvancedFormatUtil.getResult compare it, also passing the length of
    * the default result. Returns null if an exception is thrown.
    */
   public static Boolean checkCriteria(Long criteriaId, Properties ldapVsValueProps, int defaultFormatLength, String defaultFormatValue, String attributeLdapName){
            Boolean returnValue = null;
            try{
            Properties criteriaProp = new Properties();
            criteriaProp = AdvancedFormatUtil.getCritprops(criteriaId);
            String attributeName = criteriaProp.getProperty("ATTRIBUTE_NAME");
            String ldapAttribVal = ldapVsValueProps.getProperty(attributeName,"");
            // When the criterion tests the attribute being generated and it has no value yet, the
            // default rule's output stands in, so a rule can react to the default name itself, for
            // example to its length.
            if(attributeName.equalsIgnoreCase(attributeLdapName) && ldapAttribVal.isEmpty()){
                ldapAttribVal = defaultFormatValue;
            }
            returnValue = AdvancedFormatUtil.getResult(criteriaProp, ldapAttribVal,defaultFormatLength);
            }catch(Exception ex){
                ex.printStackTrace();
        }
        return returnValue;
        }
   
    /**
     * Shorthand with no custom-script mode and no umlaut removal.
     */
    public static String getFormatValue(String formatName, Long formatId, Properties ldapVsValueProps){
        return getFormatValue(formatName, formatId, ldapVsValueProps, false,false);
    }

    public static String getFormatValue(String formatName, Long formatId, Properties ldapVsValueProps, boolean forCustomScript){
        return getFormatValue(formatName, formatId, ldapVsValueProps, forCustomScript,false);
    }

    /**
     * Expands a pattern and applies restrictions. Patterns with a format id go through
     * FormatUtil.applyFormatRestrictions; patterns without one only get umlaut removal when
     * removeUmlatChars is set.
     */
    public static String getFormatValue(String formatName, Long formatId, Properties ldapVsValueProps, boolean forCustomScript, boolean removeUmlatChars){
        String formattedName = formatName;
                String regexForStringContainingANamingFormat = "(.)*([%].+[%])+(.)*";
                // A quoted percent sign, "%", is literal text, so it is swapped for the :PER:
                // placeholder so the token scan and the regex do not treat it as a delimiter.
                String customTxt= "\"%\"";
                formattedName = formattedName.replaceAll(customTxt, ":PER:");
           // Without a format id, a string with no %...% pair is returned directly with its
           // literal percent signs restored.
           if(formatId==null && !formattedName.matches(regexForStringContainingANamingFormat)){
              return formattedName.replaceAll("(:PER:)", "%");
           }
        if(ldapVsValueProps != null){
            Boolean remUmlautAccent = false;
            if(formatId != null) {
                // The REMOVE_UMLAUTS restriction of the format decides whether substituted
                // attribute values lose accents before formatting.
                Hashtable restrictionHash = FormatUtil.getFormatRestrictions(formatId);
                if(restrictionHash.containsKey("REMOVE_UMLAUTS")){
                    remUmlautAccent = (Boolean) restrictionHash.get("REMOVE_UMLAUTS");
                }
            }
           
            // The original pattern is passed, not the placeholder copy, because getFormattedName
            // does its own placeholder swap.
            formattedName = getFormattedName(formatName, formatId, ldapVsValueProps, new ArrayList(), forCustomScript,null,remUmlautAccent);
        }
        
        if(formatId != null){
            formattedName = FormatUtil.applyFormatRestrictions(formatId, formattedName);
        }
        else if(removeUmlatChars){
            // Umlaut removal on request only applies when there is no format id to supply
            // restrictions.
            formattedName = FormatUtil.removeUmlautAccent(formattedName);
        }
        return formattedName;
    }

    /*
     * This function builds the formatted name from the format and the attribute properties.
     */
    public static String getFormattedName( String format,Long formatId, Properties ldapVsValueProps, ArrayList<String> ldapList, boolean forCustomScript,String wordDelimiter,boolean remUmlautAccent) {

        // Resource bundle and date formats follow the requesting login, with 1 used when the map
        // holds no loginId.
        Long loginId = (Long) ldapVsValueProps.get("loginId");
        loginId = loginId == null ? 1L : loginId;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        Locale locale = null;
        Long technicianLoginId = null;
        // triggeredBy, when present, chooses whose name the Technician token shows; its value is
        // parsed from its string form.
        if(ldapVsValueProps.containsKey("triggeredBy") && ldapVsValueProps.get("triggeredBy") != null) {
            technicianLoginId = Long.valueOf((ldapVsValueProps.get("triggeredBy").toString()));
        }
        int prevIndex = 0;
        DataObject umlautConfigObject = null;
        // The umlaut configuration is loaded once per call and reused for every token.
        if(remUmlautAccent){
            umlautConfigObject = FormatUtil.getUmlautConfigurationsDO();
        }
        String customTxt = "\"%\"";
        format = format.replaceAll(customTxt , ":PER:");
        int index = format.indexOf("%");
        int length = format.length();
        StringBuffer value = new StringBuffer();

        // Scans tokens left to right: prevIndex marks where literal text starts, index is an
        // opening percent sign and nextIndex its closing one. Example for %givenName%.%sn%: index
        // 0 and nextIndex 10 give the token givenName, and if applyFormatsToAttribute leaves
        // nextIndex at 10, prevIndex becomes 11 and the next token starts at 12.
        while(index != -1) {
            int nextIndex = format.indexOf("%", index + 1);
            // Literal text before the token has its double quotes removed, except in custom-script
            // mode where quotes are kept as written.
            String prevStr = format.substring(prevIndex, index);
            if(!forCustomScript) {
                prevStr = prevStr.replaceAll("\"", "");
            }
            // A segment that is exactly [L] or [U] is not copied into the output as text.
            if(!prevStr.equals("[L]") && !prevStr.equals("[U]")) {
                value.append(prevStr);
            }
            if(nextIndex != -1) {
              //Getting no of letters and if action is changed in between ldap attributes aplyinf them.
                String noOfLetters = "";
                // Reads the action text that follows the closing percent sign; it feeds rand,
                // locale and applyFormatsToAttribute.
                noOfLetters = FormatUtil.getNoOfLetters(format,nextIndex, length);
                String ldapName = format.substring(index + 1, nextIndex);
                String attribValue = ldapVsValueProps.getProperty(ldapName);
                // accountExpires is parsed with the deprecated Date(String) constructor and
                // reformatted with the login's date-only pattern; when empty it becomes "0".
                if (ldapName.equalsIgnoreCase("accountExpires")) {
                    if(attribValue != null && !attribValue.isEmpty()){
                        SimpleDateFormat selectedFormat = DateTimeUtil.getOnlyDateFormat(loginId);
                        attribValue = selectedFormat.format(new Date(attribValue));
                    }else {
                        attribValue = "0";//No expiry date given
                    }
                }   
                
                if (ldapName.equalsIgnoreCase("logonName")) {
                     attribValue = ldapVsValueProps.getProperty("upn");
                }
                /* Checking for Random Number attribute */
                if (ldapName.equalsIgnoreCase("rand")){
                    attribValue = FormatUtil.getRandomNumber(noOfLetters, format, nextIndex);
                } /* Checking for Random Letters attribute */
                else if (ldapName.equalsIgnoreCase("randl")){
                    attribValue = FormatUtil.getRandomLetters(noOfLetters);
                } /* Checking for Current Date attribute */
                else if (ldapName.startsWith("-D")){
                    attribValue = FormatUtil.getCurrentDate(ldapName);
                }else if(ldapName.equalsIgnoreCase("locale")) {
                    // locale only sets the locale passed to later formatting; unless the map holds
                    // a value under that name, the token itself produces no text.
                    locale = FormatUtil.getLocale(noOfLetters, format, nextIndex);
                }
                // Fallbacks for names that have no exact-case entry in the map; the
                // case-insensitive scan after them overrides them if any key matches.
                if (attribValue == null) {
                   if(ldapName.equalsIgnoreCase("createdTime") || ldapName.equalsIgnoreCase("executionTime")){
                       attribValue = DateTimeUtil.getTimeZoneDate(loginId);
                   }
                   if(ldapName.equalsIgnoreCase("Technician") ){
                       
                       if(technicianLoginId != null){
                           attribValue = rb.getString(HelpdeskUtil.getLoginUserName(technicianLoginId));
                       }else{
                           attribValue = rb.getString(HelpdeskUtil.getLoginUserName(loginId));
                       }                   
                   }  
                   if(ldapName.equalsIgnoreCase("domainName")) {
                       attribValue = ldapVsValueProps.getProperty("domainDNSName");
                   }
                   // The e-mail is looked up for loginId, not for triggeredBy, and is "" when none
                   // is found.
                   if(ldapName.equalsIgnoreCase("technicianEmail")) {
                       ArrayList<Long> loginIds = new ArrayList();
                       loginIds.add(loginId);
                       Hashtable<Long, String> loginIdVsEmail = HelpdeskUtil.getEmailIdsOfTechniciansFromAaaUser(loginIds);
                       attribValue = loginIdVsEmail.containsKey(loginId) ? loginIdVsEmail.get(loginId) : "";
                   }
                  //Trying to get the value by a case-insensitive match of the attribute name.
                    Enumeration e = ldapVsValueProps.propertyNames();
                    String currentKey = null;
                    while (e.hasMoreElements()) {
                        currentKey = (String) e.nextElement();
                        if (ldapName.equalsIgnoreCase(currentKey)) {
                            attribValue = ldapVsValueProps.getProperty(currentKey);
                            break;
                        }
                    }
                }


                log.log(Level.FINE," Ldap name " + ldapName + " ldap value " + attribValue + " is used in Naming Format " );
                
                if(attribValue != null) {
                        // A value that contains tokens is expanded recursively and written back
                        // into the map so later uses of the same name get the expanded text.
                        // ldapList is never emptied, so each name is expanded at most once per
                        // top-level call, which stops self-referencing values from recursing
                        // forever.
                        if(attribValue.indexOf("%")!= -1 && !ldapList.contains(ldapName)){
                        ldapList.add(ldapName);
                        attribValue = getFormattedName(attribValue, formatId, ldapVsValueProps, ldapList, forCustomScript,null,remUmlautAccent);
                        ldapVsValueProps.setProperty(ldapName, attribValue);
                       }
                    if(remUmlautAccent){
                        attribValue = FormatUtil.removeUmlautAccent(attribValue, umlautConfigObject);
                    }
                     // applyFormatsToAttribute appends the formatted value to the output and
                     // returns the index where the action text ends, which moves the scan past it.
                     nextIndex = FormatUtil.applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value,formatId,wordDelimiter,locale);
                }
                else {
                    // Custom scripts keep unresolved tokens as %name% so they can be filled in
                    // later; otherwise the token disappears.
                    if(forCustomScript) {
                        value.append("%" + ldapName + "%");
                    }
                    else {
                        value.append("");
                    }
                    // The action text of a missing attribute is skipped so it is not copied into
                    // the output as literal text.
                    String actions = FormatUtil.getFormatActionString(format, nextIndex + 1);
                    nextIndex = nextIndex +  actions.length();
                    
                }

                prevIndex = nextIndex + 1;
                index = format.indexOf("%", nextIndex + 1);
            }
            else {
                // An opening percent sign with no closing one ends the scan; it and the rest of
                // the pattern become trailing literal text, so a%b stays a%b.
                prevIndex= index;
                index = nextIndex;
            }
        }
        String lastStr = format.substring(prevIndex);
        if(!forCustomScript) {
            lastStr = lastStr.replaceAll("\"", "");
        }
        if(!lastStr.equals("[L]") && !lastStr.equals("[U]")) {
            value.append(lastStr);
        }
        String s = value.toString();
        // Restores the literal percent signs that were hidden behind :PER: during the scan.
        s = s.replaceAll("(:PER:)", "%");
        return s;
    }
    
    /**
     * Joins each rule of the format to its conditions and their criteria and collects the distinct
     * non-null ATTRIBUTE_NAME values in the order they are first seen. An empty result or an
     * exception gives an empty list, or the names collected up to the exception.
     */
    public static ArrayList<String> getInvolvedLDAPAttributes(Long formatId){
        ArrayList<String> returnList = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("ADSMFormatRules", "FORMAT_ID"),formatId,0);
               SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFormatRules"));
                query.addSelectColumn(new Column(null, "*"));
                query.addJoin(new Join("ADSMFormatRules", "ADSMFormatRuleConditions", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
                query.addJoin(new Join("ADSMFormatRuleConditions", "ADSMFormatRuleCondnCrits", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
                query.setCriteria(criteria);
                try{
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if(!dataObject.isEmpty()){
                    Iterator it = dataObject.getRows("ADSMFormatRuleCondnCrits");
                        while(it.hasNext()){
                            Row r = (Row) it.next();
                            String ldapName = (String) r.get("ATTRIBUTE_NAME");
                            // contains keeps duplicates out when several criteria test the same
                            // attribute.
                            if(ldapName != null && !returnList.contains(ldapName)){
                                returnList.add(ldapName);
                            }
                    }
                }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return returnList;
    }
}
