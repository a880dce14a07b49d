/*
 * Client-side helpers for naming formats: they turn a stored format into a name built from form or
 * directory values, list formats, rules and their conditions for display, and check where a format
 * is used. Name-building methods resolve an "ADVANCED" format to the concrete format id chosen by
 * its rule, read that format's value and restriction flags from the ADSMFormats table, build the
 * name, and then apply the restrictions. Listing methods query the persistence layer and return
 * Hashtables, TreeMaps or JSON arrays with localized text from the given resource bundle. Most
 * methods catch every exception, print it, and return an empty or zero default rather than
 * throwing; the thin delegating methods let exceptions pass through.
 */
package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormatClientUtil 
{
	/**
	 * Table that holds each format's value, display-name key and restriction flags; every
	 * format-id lookup in this class reads it.
	 */
	private static final String NAMING_FORMATS_TABLE = "ADSMFormats";
        /**
         * Table whose rows tie a format to duplicate-avoidance settings; it is checked by
         * FORMAT_ID or inside FORMAT_ID_LIST.
         */
        private static final String FC_AVOID_DUPLICATION_MENU = "FcAvoidDuplicationMenuItem";
	
	/**
	 * Delegates the whole job to FormatUtil and does no ADVANCED resolution of its own; any
	 * exception yields "".
	 */
	public static String getFormattedName(Long formatId,Hashtable resultHash,String domainName,String logonName,ArrayList customAttribList)
	{
		String formattedName = "";
		try
		{
			formattedName = FormatUtil.getFormattedName(formatId,resultHash,domainName,logonName,customAttribList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formattedName;
	}
	
	/**
	 * Builds a name from submitted form values; if the type lookup, the restriction map or any
	 * later step throws, the result is "".
	 */
	public static String getFormattedName(Long formatId,DynaValidatorForm dynaValidatorForm,String domainName,String logonName,ArrayList customAttribList)
	{		
		String formattedName = "";
		try
		{
			String formatType = AdvancedFormatUtil.getFormatType(formatId);
			// An ADVANCED format is first swapped for the id its rule picks, so the value and
			// restrictions below come from that concrete format.
			if(formatType.equals("ADVANCED"))
			{
				Long resultantFormatId= getAdvancedFormatIdValue(formatId,dynaValidatorForm,new Hashtable(),domainName,logonName,"",customAttribList);
				formatId = resultantFormatId;
			}
			String format= getStringColumnValue(NAMING_FORMATS_TABLE,"FORMAT_ID",formatId,"FORMAT_VALUE");
			Hashtable restrictionHash = FormatUtil.getFormatRestrictions(formatId);
			// The unboxing below throws if the restriction map has no REMOVE_UMLAUTS entry, which
			// ends in the empty result.
			Boolean remUmlautAccent = (Boolean)restrictionHash.get("REMOVE_UMLAUTS");
			formattedName = UserCreationFormatUtil.getFormattedName(format,dynaValidatorForm,domainName,logonName,customAttribList,remUmlautAccent.booleanValue());
			// Restrictions are applied after the name is built, so the flags of the resolved id,
			// not of the ADVANCED id, decide the final text.
			formattedName = FormatUtil.applyFormatRestrictions(formatId,formattedName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formattedName;
	}
	
	/**
	 * Picks the concrete format for an ADVANCED id; it returns 0L on any failure, and callers then
	 * look up format 0.
	 */
	private static Long getAdvancedFormatIdValue(Long formatId,DynaValidatorForm dynaValidatorForm,Hashtable resultHash,String domainName,String logonName,String objectClass,ArrayList customAttribList)
	{
		Long resultantFormatId = 0L;
		try
		{
			// The rule's default format is rendered in full first, because its restricted length
			// is an input to the rule evaluation below.
			Long defFormatId = AdvancedFormatUtil.getDefaultNamingFormatRule(formatId);
			String defFormat = getStringColumnValue(NAMING_FORMATS_TABLE,"FORMAT_ID",defFormatId,"FORMAT_VALUE");
			String defFormattedName = "";
			Hashtable restrictionHash = FormatUtil.getFormatRestrictions(defFormatId);
			Boolean remUmlautAccent = (Boolean)restrictionHash.get("REMOVE_UMLAUTS");
			defFormattedName = UserCreationFormatUtil.getFormattedName(defFormat,dynaValidatorForm,domainName,logonName,customAttribList,remUmlautAccent.booleanValue());
			defFormattedName = FormatUtil.applyFormatRestrictions(defFormatId,defFormattedName);
			// Length is taken after restrictions; for example, a default that renders "jsmith"
			// passes 6 to FormatUtil together with the default id.
			int formattedNameLen = defFormattedName.length();
			resultantFormatId = FormatUtil.getAdvancedFormatIdValue(formatId,dynaValidatorForm,resultHash,domainName,logonName,"",customAttribList,defFormatId,formattedNameLen);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultantFormatId;
	}
	
	/**
	 * Same path as the form overload, but values come from a Hashtable of attribute results and an
	 * object class, with no logon name.
	 */
	public static String getFormatValue(Long formatId,Hashtable resultHash,String domainName,String objectClass)
	{
		String formattedName = "";
		try
		{
			String formatType = AdvancedFormatUtil.getFormatType(formatId);
			if(formatType.equals("ADVANCED"))
			{
				// Uses the FormatUtil overload with a null form, an empty logon name and an empty
				// custom-attribute list, so the rule is evaluated only against resultHash.
				Long resultantFormatId = FormatUtil.getAdvancedFormatIdValue(formatId,null,resultHash,domainName,"",objectClass,new ArrayList());
				formatId = resultantFormatId;
			}
			String format= getStringColumnValue(NAMING_FORMATS_TABLE,"FORMAT_ID",formatId,"FORMAT_VALUE");
			Hashtable restrictionHash = FormatUtil.getFormatRestrictions(formatId);			
			Boolean remUmlautAccent = (Boolean)restrictionHash.get("REMOVE_UMLAUTS");
			// The false flag and the resolved formatId go to UserModificationFormatUtil along with
			// the umlaut flag taken from that format's restrictions.
			formattedName = UserModificationFormatUtil.getFormatValue(format,resultHash,domainName,objectClass,false,formatId,remUmlautAccent.booleanValue());
			formattedName = FormatUtil.applyFormatRestrictions(formatId,formattedName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formattedName;
	}
	
	/**
	 * Works on a literal format string, so no id lookup, ADVANCED resolution or restriction step
	 * happens here.
	 */
	public static String getFormatValue(String format,Hashtable resultHash,String domainName,String objectClass)
	{
		String formattedName = "";
		try
		{
			formattedName = UserModificationFormatUtil.getFormatValue(format,resultHash,domainName,objectClass);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formattedName;
	}
	
	/**
	 * Same as the literal-format overload except that Boolean.TRUE is passed as the extra argument
	 * to UserModificationFormatUtil.
	 */
	public static String getFormatValueForCustomScript(String format,Hashtable resultHash,String domainName,String objectClass)
	{
		String formattedName = "";
		try
		{
			formattedName = UserModificationFormatUtil.getFormatValue(format,resultHash,domainName,objectClass,Boolean.TRUE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formattedName;
	}
	
	/**
	 * Returns two parallel lists under "displayList" and "valueList"; index i in both refers to
	 * the same row.
	 */
	public static Hashtable<String, ArrayList> getNamingFormats(AdventNetResourceBundle resBund)
	{
		DataObject dataObject = UserMgmtUtil.getFormats();
		Hashtable<String, ArrayList> hashtable = new Hashtable<String, ArrayList>();
		try
		{
			ArrayList<Object> displayList = new ArrayList<Object>(),valueList = new ArrayList<Object>();
			// Both lists are stored only after the loop ends, so a failure on any row leaves the
			// Hashtable empty instead of half filled.
			for(Iterator iterator = dataObject.getRows(NAMING_FORMATS_TABLE); iterator.hasNext();)
			{
				Row row = (Row)iterator.next();
				// FORMAT_DISPLAY_NAME holds a resource key, and the shown text is its localized
				// value.
				displayList.add(resBund.getString((String)row.get("FORMAT_DISPLAY_NAME")));
				Long formatId = (Long)row.get("FORMAT_ID");
				valueList.add(formatId);
			}			
			hashtable.put("displayList",displayList);
			hashtable.put("valueList",valueList);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return hashtable;
	}
	
	/**
	 * Returns the localized display name for one format id, or "" when the stored key is null or
	 * the lookup throws.
	 */
	public static String getNamingFormatDisplayName(Long formatId,AdventNetResourceBundle resBund)
	{
		String formatValue = "";
		try
		{
			Criteria criteria = new Criteria(new Column(NAMING_FORMATS_TABLE,"FORMAT_ID"),formatId,0);
			DataObject dataObject = CommonUtil.getPersistence().get(NAMING_FORMATS_TABLE,criteria);
			Row row = dataObject.getRow(NAMING_FORMATS_TABLE);
			if(row.get("FORMAT_DISPLAY_NAME") != null){
				formatValue = resBund.getString(row.get("FORMAT_DISPLAY_NAME").toString());
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return formatValue;
	}
	
	/**
	 * Plain pass-through; any exception from FormatUtil reaches the caller.
	 */
	public static Hashtable getDefaultNamingFormatSettings()
	{
		Hashtable hash = FormatUtil.getDefaultNamingFormatSettings();
		return hash;
	}
	
	/**
	 * Pass-throughs from here to getNamingFormatRules call UserModificationFormatUtil directly,
	 * without a try block, so its exceptions reach the caller.
	 */
	public static String getFormatValue(String domainName,String format,UserBean userBean,ArrayList customAttribList)
	{
		String formatValue = UserModificationFormatUtil.getFormatValue(domainName,format,userBean,customAttribList);
		return formatValue;
	}
	
	public static String getFormatValue(String domainName,String format,UserBean userBean,ArrayList customAttribList,boolean homedir)
	{
		String formatValue = UserModificationFormatUtil.getFormatValue(domainName,format,userBean,customAttribList, homedir);
		return formatValue;
	}
	
	public static String getFormatValue(String domainName,String format,ArrayList<Hashtable> valuesList,String sAMAccountName,String userName,ArrayList customAttribList)
	{
		String formatValue = UserModificationFormatUtil.getFormatValue(domainName,format,valuesList,sAMAccountName,userName,customAttribList);
		return formatValue;
	}
	
	public static String getFormatValue(String domainName,String format,ArrayList<Hashtable> valuesList,String sAMAccountName,String userName,ArrayList customAttribList,boolean homedir)
	{
		String formatValue = UserModificationFormatUtil.getFormatValue(domainName,format,valuesList,sAMAccountName,userName,customAttribList,homedir);
		return formatValue;
	}
	
	/**
	 * Starts with an empty Hashtable so that a failure in AdvancedFormatUtil still returns a
	 * non-null map.
	 */
	public static Hashtable<String, ArrayList> getNamingFormatRules(AdventNetResourceBundle resBund)
	{
		Hashtable ruleHash = new Hashtable();
		try
		{
			ruleHash = AdvancedFormatUtil.getNamingFormatRules(resBund);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return ruleHash;
	}
	
	/**
	 * Used throughout this class to read FORMAT_VALUE for a given FORMAT_ID; exceptions are not
	 * caught here.
	 */
	public static String getStringColumnValue(String tableName,String critColumnName,Long critValue,String columnName)
	{
		String strValue = FormatUtil.getStringColumnValue(tableName,critColumnName,critValue,columnName);
		return strValue;
	}
	
	public static Integer getNamingFormatRestrictedLength(Long formatId)
	{
		Integer restrictedLen = FormatUtil.getNamingFormatRestrictedLength(formatId);
		return restrictedLen;
	}
	
	/**
	 * Despite its name, this inserts a new ADSMCustomFormats row with the given FORMAT_TYPE and
	 * returns the FORMAT_ID read from that row after the add, or 0L if anything throws.
	 */
	public static Long getFormatId(String formatType)
	{
		Long formatId = 0L;
		try
		{
			Row r = new Row("ADSMCustomFormats");
			r.set("FORMAT_TYPE",formatType);
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			obj.addRow(r);
			CommonUtil.getPersistence().add(obj);
			// The id is read from the same DataObject that was passed to add, not from a fresh
			// query.
			Row newRow = obj.getFirstRow("ADSMCustomFormats");
			formatId = (Long)newRow.get("FORMAT_ID");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formatId;
	}
	
	/**
	 * Keys are resource-bundle keys for the two usage groups; if the second lookup throws, the map
	 * keeps only the first entry.
	 */
	public static Hashtable<String,ArrayList<String>> getFormatUsedInInfo(Long formatId)
	{
		Hashtable<String,ArrayList<String>> formatUsedIn = new Hashtable<String,ArrayList<String>>();
		try
		{
			formatUsedIn.put("admp.admin.custom_settgs.naming_formt.text_def_settgs",AdvancedFormatUtil.getFormatUsedDefSettgsList(formatId));
			formatUsedIn.put("admp.admin.custom_settgs.naming_formt.text_advanced_format",FormatUtil.getFormatUsedAdvFmtList(formatId));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return formatUsedIn;
	}
	
	/**
	 * Like getFormatUsedInInfo but reports only default-settings usage, under the same key.
	 */
	public static Hashtable<String,ArrayList<String>> getAdvFormatUsedInInfo(Long formatId)
	{
		Hashtable<String,ArrayList<String>> advFormatUsedIn = new Hashtable<String,ArrayList<String>>();
		try
		{
			advFormatUsedIn.put("admp.admin.custom_settgs.naming_formt.text_def_settgs",AdvancedFormatUtil.getFormatUsedDefSettgsList(formatId));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return advFormatUsedIn;
	}
	/**
	 * No try block, so a failure in AdvancedFormatUtil propagates.
	 */
	public static Long getPriority(Long formatId)
	{
		Long priority = 0L;
		priority = AdvancedFormatUtil.getPriority(formatId);
		return priority;
	}
	
	/**
	 * Loads the rule's data object through the ADSMCustomFormats personality and returns its
	 * conditions in ascending PRIORITY order, or null on failure.
	 */
	public static Collection getConditionProps(Long ruleId,AdventNetResourceBundle rb)
	{
		Collection collection = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMFormatRules","FORMAT_ID"),ruleId,0);
			DataObject obj = CommonUtil.getPersistence().getForPersonality("ADSMCustomFormats",crit);
			TreeMap map = getConditionProps(obj,rb);
			// The TreeMap orders values by their Long priority keys, which gives the ascending
			// order.
			collection = map.values();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return collection;
	}
	/**
	 * Maps each condition's PRIORITY to Properties with "condnDesc", "condnId" and the localized
	 * "format" name; two conditions with the same priority collapse to the one read last.
	 */
	public static TreeMap getConditionProps(DataObject dataObject,AdventNetResourceBundle rb)
	{
		TreeMap sortedConditions = new TreeMap();
		try
		{
			Properties prop;
			for(Iterator it = dataObject.getRows("ADSMFormatRuleConditions");it.hasNext();)
			{
				prop = new Properties();
				Row r = (Row)it.next();
				Long condnId = (Long)r.get("CONDITION_ID");
				String matching = (String)r.get("MATCHING_CRITERIA");
				Long priority = (Long)r.get("PRIORITY");
				String condnDesc = "";
				// Only criteria rows of the current condition are taken from the already loaded
				// data object, so this step runs no query.
				Criteria crit = new Criteria(Column.getColumn("ADSMFormatRuleCondnCrits","CONDITION_ID"),condnId,0);
				Iterator it1 = dataObject.getRows("ADSMFormatRuleCondnCrits",crit);
				while(it1.hasNext())
				{
					Row r1 = (Row)it1.next();
					String desc = (String)r1.get("CRITERIA_DESCRIPTION");
					if(!condnDesc.equals(""))
						condnDesc = condnDesc + " " + desc;
					else
						condnDesc = desc;
					// The matching keyword is placed only between criteria; descriptions "A", "B",
					// "C" with "AND" give "A AND B AND C", and one criterion gives just "A".
					if(it1.hasNext())
						condnDesc = condnDesc + " " + matching;
				}
				prop.put("condnDesc",condnDesc);
				prop.put("condnId",condnId);
				Long resultFormat = (Long)r.get("RESULTANT_FORMAT");
				String format = getNamingFormatDisplayName(resultFormat,rb);
				prop.put("format",format);
				// A null PRIORITY makes TreeMap.put throw, which ends the loop and returns only
				// the conditions gathered so far.
				sortedConditions.put(priority,prop);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sortedConditions;
	}
	/**
	 * Returns false only when a row matches the format id and has IS_APPLY_NAMING_FORMAT true; any
	 * error, including a null criColumn, leaves true.
	 */
	public static boolean isFormatNotSelectedToAvoidDuplication(Long formatId,String criColumn)
	{
		boolean formatNotInUse=true;
		try
		{	
			SelectQuery query=new SelectQueryImpl(Table.getTable(FC_AVOID_DUPLICATION_MENU));
			Criteria criteria =null;
			
			// FORMAT_ID is compared to the id directly; any other column is treated as holding a
			// list and is searched for the quoted id.
			if(criColumn.equals("FORMAT_ID")) {
			criteria =new Criteria(Column.getColumn(FC_AVOID_DUPLICATION_MENU,criColumn),formatId,0);
			} else {
			// For id 42 the search text is "42" with the quotes included, and the asterisks around
			// it make the pattern "*\"42\"*", so 142 does not match.
			String searchStringFormatId =  "\"" + String.valueOf(formatId) + "\"";
			 criteria =new Criteria(Column.getColumn(FC_AVOID_DUPLICATION_MENU,criColumn),"*"+searchStringFormatId+"*",2);
			}
			criteria = criteria.and(new Criteria(Column.getColumn(FC_AVOID_DUPLICATION_MENU,"IS_APPLY_NAMING_FORMAT"),true,0));
			// Only UNIQUE_ID is selected because the answer depends only on whether any row
			// exists.
			query.addSelectColumn(Column.getColumn(FC_AVOID_DUPLICATION_MENU,"UNIQUE_ID"));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				formatNotInUse=false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return formatNotInUse;
	}
	
	/**
	 * Checks the single FORMAT_ID column first and searches FORMAT_ID_LIST only if the first check
	 * finds no use.
	 */
	public static boolean isFormatNotInUseInTemplate(Long formatId) {
        boolean formatNotInUse=true;
		formatNotInUse = isFormatNotSelectedToAvoidDuplication(formatId,"FORMAT_ID");
		if(formatNotInUse)
		{
			formatNotInUse = isFormatNotSelectedToAvoidDuplication(formatId,"FORMAT_ID_LIST");
		}
        return formatNotInUse;
	}
	
	/**
	 * JSON counterpart of getConditionProps: each condition also carries its criteria as objects,
	 * and the array keeps data-object row order rather than sorting by priority.
	 */
	public static JSONArray getConditionDetails(DataObject dataObject,AdventNetResourceBundle rb)
    {
        JSONArray sortedConditions = new JSONArray();
        try
        {
            JSONObject prop;
            JSONObject crit;
            for(Iterator it = dataObject.getRows("ADSMFormatRuleConditions");it.hasNext();)
            {
                prop = new JSONObject();
                Row r = (Row)it.next();
                Long condnId = (Long)r.get("CONDITION_ID");
                String matching = (String)r.get("MATCHING_CRITERIA");
                Long priority = (Long)r.get("PRIORITY");
                String condnDesc = "";
                Criteria criteria = new Criteria(Column.getColumn("ADSMFormatRuleCondnCrits","CONDITION_ID"),condnId,0);
                Iterator it1 = dataObject.getRows("ADSMFormatRuleCondnCrits",criteria);
                JSONArray crits = new JSONArray();
                while(it1.hasNext())
                {
                    crit = new JSONObject();
                    Row r1 = (Row)it1.next();
                    String desc = (String)r1.get("CRITERIA_DESCRIPTION");
                    crit.put("id",(Long)r1.get("CRITERIA_ID"));
                    crit.put("attribute",(String)r1.get("ATTRIBUTE_NAME"));
                    crit.put("constraint",(String)r1.get("CRITERIA"));
                    crit.put("constraintValue",(String)r1.get("CRITERIA_VALUE"));
                    crit.put("desc",desc);
                    crits.put(crit);
                    // The description is joined exactly as in getConditionProps, with the matching
                    // keyword placed only between criteria.
                    if(!condnDesc.equals(""))
                        condnDesc = condnDesc + " " + desc;
                    else
                        condnDesc = desc;
                    if(it1.hasNext())
                        condnDesc = condnDesc + " " + matching;
                }
                prop.put("matchingCriteria",matching);
                prop.put("desc",condnDesc);
                prop.put("condId",condnId);
                Long resultFormat = (Long)r.get("RESULTANT_FORMAT");
                String format = getNamingFormatDisplayName(resultFormat,rb);
                prop.put("formatName",format);
                // A null RESULTANT_FORMAT throws here and stops the loop, so only the conditions
                // before it are returned.
                prop.put("formatId",resultFormat.toString());
                prop.put("priority",priority);
                prop.put("crits",crits);
                sortedConditions.put(prop);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return sortedConditions;
    }
    /**
     * Builds one page of rules: startIndex and numOfObjects set the range, and sortingOrder sets
     * the direction on RULE_NAME.
     */
    public static JSONArray getNamingFormatRuleDetails(Criteria crit,int startIndex,int numOfObjects,boolean sortingOrder,AdventNetResourceBundle rb)
    {
        JSONArray formatRuleList  = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFormatRules"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.setCriteria(crit);
            query.setRange(new Range(startIndex,numOfObjects));
            query.addSortColumn(new SortColumn("ADSMFormatRules","RULE_NAME",sortingOrder));
            // All formats are loaded once with a null criteria so that each rule's default format
            // is found in memory rather than by its own query.
            DataObject formatsDO = CommonUtil.getPersistence().get(NAMING_FORMATS_TABLE,(Criteria)null);
            DataObject formatRuleDO = CommonUtil.getPersistence().get(query);
            if(!formatRuleDO.isEmpty())
            {
                Iterator it = formatRuleDO.getRows("ADSMFormatRules");
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    JSONObject formatRule = new JSONObject();
                    Long ruleId = (Long)r.get("FORMAT_ID");
                    formatRule.put("uniqueId", ruleId);
                    formatRule.put("ruleName", (String)r.get("RULE_NAME"));
                    Long defaultFormat = (Long)r.get("DEFAULT_FORMAT");
                    // If the default format id has no row here, r1 is null, the next line throws,
                    // and the list built so far is returned.
                    Row r1 = formatsDO.getRow(NAMING_FORMATS_TABLE,new Criteria(Column.getColumn(NAMING_FORMATS_TABLE,"FORMAT_ID"),defaultFormat,0));
                    formatRule.put("defaultFormat", rb.getString((String)r1.get("FORMAT_DISPLAY_NAME")));                    
                    // This runs one more query per rule; a null result from a failed lookup makes
                    // the iterator call throw and ends the whole list.
                    Collection condnProps = FormatClientUtil.getConditionProps(ruleId,rb);                    
                    int j = 0;
                    String condnStr = "";
                    for (Iterator itr = condnProps.iterator(); itr.hasNext();)
                    {
                        Properties prop = (Properties)itr.next();
                        if(j > 0) {
                        	condnStr += "<br>";
                        }
                        // Each condition fills the localized "if condition, use format" message;
                        // values are HTML-escaped first and then script-escaped, and lines are
                        // joined with "<br>".
                        condnStr += MessageFormat.format(rb.getString("admp.admin.custom_settgs.naming_formt.text.if_condn_use_format"),ClientUtil.scriptEscape(ClientUtil.htmlEscape((String)prop.get("condnDesc"))),ClientUtil.scriptEscape(ClientUtil.htmlEscape((String)prop.get("format"))));
                    	j++;
                    }
                    formatRule.put("condition",condnStr);
                    formatRuleList.put(formatRule);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return formatRuleList;
    }
    /**
     * Builds one page of formats sorted by display name, each with its raw settings and a
     * localized "advSettings" table for display.
     */
    public static  JSONArray getNamingFormatDetails( Criteria crit,int startIndex,int numOfObjects,boolean sortingOrder,AdventNetResourceBundle rb)
    {
        JSONArray formats = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFormats"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.setCriteria(crit);
            query.setRange(new Range(startIndex,numOfObjects));
            query.addSortColumn(new SortColumn("ADSMFormats","FORMAT_DISPLAY_NAME",sortingOrder));
            DataObject formatDO = CommonUtil.getPersistence().get(query);            
            if(!formatDO.isEmpty())
            {
                Iterator it = formatDO.getRows("ADSMFormats");
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    JSONObject format = new JSONObject();
                    format.put("uniqueId",(Long)r.get("FORMAT_ID"));
                    format.put("formatDispName",rb.getString((String)r.get("FORMAT_DISPLAY_NAME")));
                    format.put("formatValue",(String)r.get("FORMAT_VALUE"));
                    Integer noOfChars = (Integer)r.get("RESTRICTED_LENGTH");
                    format.put("noOfChars", noOfChars.toString());
                    // Any negative RESTRICTED_LENGTH means no length limit; a null value throws
                    // here and ends the list.
                    if(noOfChars < 0){
                       	format.put("restrictLength", false); 
                    }else{
                    	format.put("restrictLength", true);
                    }
                    format.put("removeSpace", (Boolean)r.get("REMOVE_SPACE"));
                    format.put("removeSpace", (Boolean)r.get("REMOVE_SPACE"));
                    format.put("removeUmlauts", (Boolean)r.get("REMOVE_UMLAUTS"));
                    format.put("trimSpacesDots", (Boolean)r.get("TRIM_SPACES_DOTS"));
                    if(r.get("REMOVE_CHARACTERS") != null){
                    	format.put("removalcharacters",(String)r.get("REMOVE_CHARACTERS"));
                    }else{
                    	format.put("removalcharacters", "");
                    }
                    
                    format.put("wordDelimiterText",(String)r.get("WORD_DELIMITER_TEXT"));
                    JSONArray advSettings = new JSONArray();
                    String restricLen = "";                    
                    Integer restrictlen = (Integer)r.get("RESTRICTED_LENGTH");
                    String removalchars = "False";
                    if(r.get("REMOVE_CHARACTERS") != null){
                     // Stored characters are URL-decoded as UTF-8, so "+" becomes a space and
                     // percent escapes become characters.
                     removalchars = URLDecoder.decode(r.get("REMOVE_CHARACTERS").toString(), "UTF-8");
                     // A space goes after every character except the last: "a-b" becomes "a - b".
                     removalchars = removalchars.replaceAll(".(?=.)", "$0 ");
                     // A stored space ends up next to an inserted space, so "a b" becomes "a   b"
                     // after the step above and then "a <space>  b".
                     removalchars = removalchars.replaceAll("  "," <space> ");
                     // A value that is a single space is not changed by the regex, so it is
                     // replaced by "<space>" here.
                     if(removalchars.equalsIgnoreCase(" ")){
                    	removalchars = "<space>"; 
                     }
                    }
                    
                    // Only exactly -1 is shown as "-"; other negative lengths are shown as their
                    // number even though restrictLength is false for them.
                    if(restrictlen == -1){
                    	restricLen = "-";
                    }else{
                    	restricLen = restrictlen.toString();
                    }
                    JSONObject advProp = new JSONObject();
                    advProp.put("NAME",rb.getString("admp.admin.custom_settgs.naming_formt.attribname_restricted_len"));
                    advProp.put("VALUE", restricLen);
                    advSettings.put(advProp);
                    advProp = new JSONObject();
                    advProp.put("NAME",rb.getString("admp.admin.custom_settgs.naming_formt.attribname_rem_umlaut_accents"));
                    advProp.put("VALUE", (Boolean)r.get("REMOVE_UMLAUTS")?rb.getString("admp.common.attribvalue.true"):rb.getString("admp.common.attribvalue.false"));
                    advSettings.put(advProp);
                    advProp = new JSONObject();
                    advProp.put("NAME",rb.getString("admp.admin.custom_settgs.naming_formt.attribname_rem_specified_characters"));
                    String remSpecChars = rb.getString("admp.common.attribvalue.false");
                    // This row's true/false comes from REMOVE_SPACE, and the tooltip shows the
                    // spaced character list, or the literal "False" when no characters are stored.
                    if((Boolean)r.get("REMOVE_SPACE")){                    
                    remSpecChars = rb.getString("admp.common.attribvalue.true");
                    advProp.put("imgClass", "admp-icon icn-info");
                    advProp.put("imgTitle",removalchars);
                    } 
                    advProp.put("VALUE", remSpecChars);
                    advSettings.put(advProp);  
                    advProp = new JSONObject();
                    advProp.put("NAME",rb.getString("admp.admin.custom_settgs.naming_formt.attributename_trim_spaces_dots"));
                    advProp.put("VALUE", (Boolean)r.get("TRIM_SPACES_DOTS")?rb.getString("admp.common.attribvalue.true"):rb.getString("admp.common.attribvalue.false"));
                    advSettings.put(advProp);
                    format.put("advSettings", advSettings);
                    formats.put(format);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return formats;
    }

	
}
