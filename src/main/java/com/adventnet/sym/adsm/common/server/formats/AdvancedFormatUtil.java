/*
 * Reads naming-format rules, their conditions and criteria, custom formats and default-format
 * settings from persistence tables, and tests a single criterion against a value. The lookups
 * chain together: getCondnIds turns a rule id into condition ids in ascending priority,
 * getConditionCritIds turns a condition id into criterion ids, and getCritprops turns a criterion
 * id into the Properties that getResult evaluates. getResultantFormatId and
 * getDefaultNamingFormatRule supply format ids from a condition or a rule. Each lookup catches
 * every exception, prints its stack trace and returns its starting value instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class AdvancedFormatUtil
{
	/**
	 * Looks up the ADSMFormatRules row whose FORMAT_ID equals ruleId and returns its
	 * DEFAULT_FORMAT. The result is 0 both when DEFAULT_FORMAT is null and when the lookup fails,
	 * so callers cannot tell these cases apart.
	 */
	public static Long getDefaultNamingFormatRule(Long ruleId)
    {
    	Long formatId = 0L;
    	try
		{
			DataObject obj = null;
            Criteria crit = new Criteria(Column.getColumn("ADSMFormatRules", "FORMAT_ID"), ruleId, QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("ADSMFormatRules", crit);
            Row row = obj.getRow("ADSMFormatRules");
            if(row.get("DEFAULT_FORMAT") != null)
            {
            	formatId = (Long)row.get("DEFAULT_FORMAT");
            }
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
		
		return formatId;
    }
    
    /**
     * Returns CONDITION_ID values for the rule, sorted by PRIORITY ascending. For example,
     * priorities 3, 1 and 2 give the conditions in the order 1, 2, 3. The list is empty when the
     * rule has no conditions or the query fails.
     */
    public static ArrayList getCondnIds(Long ruleId)
    {
    	ArrayList condnIdList = new ArrayList();
    	try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFormatRuleConditions"));
            Criteria crit = new Criteria(Column.getColumn("ADSMFormatRuleConditions", "FORMAT_ID"), ruleId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("ADSMFormatRuleConditions", "PRIORITY", true));
            query.addSelectColumn(Column.getColumn("ADSMFormatRuleConditions","*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row r;
            Iterator it = dataObj.getRows("ADSMFormatRuleConditions");
            while(it.hasNext())
            {
	            r = (Row) it.next();
	            condnIdList.add(r.get("CONDITION_ID"));
            }
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
		return condnIdList;
    }
    
    /**
     * Returns the RESULTANT_FORMAT of the condition. The guard checks CONDITION_ID, not
     * RESULTANT_FORMAT, so a row with a null RESULTANT_FORMAT returns null rather than 0.
     */
    public static Long getResultantFormatId(Long condnId)
    {
    	Long formatId = 0L;
    	try
		{
			DataObject obj = null;
            Criteria crit = new Criteria(Column.getColumn("ADSMFormatRuleConditions", "CONDITION_ID"), condnId, QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("ADSMFormatRuleConditions", crit);
            Row row = obj.getRow("ADSMFormatRuleConditions");
            if(row.get("CONDITION_ID") != null)
            {
            	formatId = (Long)row.get("RESULTANT_FORMAT");
            }
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
		return formatId;
    }
    
    /**
     * Unlike getCondnIds, this query has no sort, so criterion ids come back in whatever order the
     * persistence layer returns them.
     */
    public static ArrayList getConditionCritIds(Long condnId) 
    {
    	ArrayList critIdList = new ArrayList();
    	try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFormatRuleCondnCrits"));
            Criteria crit = new Criteria(Column.getColumn("ADSMFormatRuleCondnCrits", "CONDITION_ID"), condnId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSMFormatRuleCondnCrits","*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row r;
            Iterator it = dataObj.getRows("ADSMFormatRuleCondnCrits");
            while(it.hasNext())
            {
	            r = (Row) it.next();
	            critIdList.add(r.get("CRITERIA_ID"));
            }
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
		return critIdList;
    }
    
    /**
     * Properties rejects null values. If any of the four columns is null, filling stops at that
     * key, the keys set before it remain, and the exception is printed. A missing criterion yields
     * empty Properties.
     */
    public static Properties getCritprops(Long critId)
    {
    	Properties critProps = new Properties();
    	try
		{
			DataObject obj = null;
            Criteria crit = new Criteria(Column.getColumn("ADSMFormatRuleCondnCrits", "CRITERIA_ID"), critId, QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("ADSMFormatRuleCondnCrits", crit);
            Row row = obj.getRow("ADSMFormatRuleCondnCrits");
            if(row.get("CRITERIA_ID") != null)
            {
            	critProps.setProperty("ATTRIBUTE_NAME", (String)row.get("ATTRIBUTE_NAME"));
            	critProps.setProperty("CRITERIA", (String)row.get("CRITERIA"));
            	critProps.setProperty("CRITERIA_VALUE", (String)row.get("CRITERIA_VALUE"));
            	critProps.setProperty("CRITERIA_DESCRIPTION", (String)row.get("CRITERIA_DESCRIPTION"));
            }
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
		return critProps;
    }
    
    public static Hashtable<String, ArrayList> getNamingFormatRules(AdventNetResourceBundle resBund)
    {
    	Hashtable<String, ArrayList> hashtable = new Hashtable<String, ArrayList>();
    	DataObject obj = null;
    	try
		{
			// Rules whose RULE_NAME is empty are excluded from the choices.
			Criteria crit = new Criteria(Column.getColumn("ADSMFormatRules", "RULE_NAME"), "", QueryConstants.NOT_EQUAL);
    		obj = CommonUtil.getPersistence().get("ADSMFormatRules", crit);
    		ArrayList<Object> displayList = new ArrayList<Object>();
    		ArrayList<Object> valueList = new ArrayList<Object>();
    		Iterator iterator = obj.getRows("ADSMFormatRules");
    		while(iterator.hasNext())
    		{
    			Row row = (Row) iterator.next();
    			// displayList and valueList grow together, so index i of the localized name
    			// matches index i of its FORMAT_ID.
    			displayList.add(resBund.getString((String)row.get("RULE_NAME")));
    			Long ruleId = (Long)row.get("FORMAT_ID");
    			valueList.add(ruleId);
    		}
    		// Both keys are added only after the loop finishes. If anything fails earlier, the
    		// returned Hashtable has no keys at all, not two empty lists.
    		hashtable.put("displayList", displayList);
    		hashtable.put("valueList", valueList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return hashtable;
    }
    
	/**
	 * ATTRIBUTE_NAME, CRITERIA and CRITERIA_VALUE must all be present, or the equals calls throw.
	 * The pseudo-attribute resultantFormatValLength compares the given length with CRITERIA_VALUE
	 * parsed as a long; for example, "<" with "20" is true for 15 and false for 20. A non-numeric
	 * value throws NumberFormatException to the caller. Otherwise the values "NULL" and "notNULL"
	 * test for an empty or a non-empty attribValue, whatever CRITERIA is.
	 */
	public static Boolean getResult(Properties critProp, String attribValue, int resultantFormatValLength)
    {
    	Boolean result = false;
    	String attribName = critProp.getProperty("ATTRIBUTE_NAME");
    	String criteria = critProp.getProperty("CRITERIA");
    	String criteriaVal = critProp.getProperty("CRITERIA_VALUE");
    	if(attribName.equals("resultantFormatValLength"))
    	{
    		Long len = Long.parseLong(criteriaVal);
    		if(criteria.equals("<"))
    		{
    			if(resultantFormatValLength < len)
    			{
    				result = true;
    			}
    		}
    		else if(criteria.equals(">"))
    		{
    			if(resultantFormatValLength > len)
    			{
    				result = true;
    			}
    		}
    	}
    	else if(criteriaVal.equals("NULL"))
		{
    		if(attribValue == null || attribValue.equals(""))
    		{
    			result = true;
    		}
		}
    	else if(criteriaVal.equals("notNULL"))
    	{
    		if(attribValue != null && !attribValue.equals(""))
    		{
    			result = true;
    		}
    	}
    	else
    	{
	    	// These string tests are case-sensitive and need a non-null attribValue. For example,
	    	// with value "adm", "sysadmin" passes contain but fails start and end. An unrecognized
	    	// CRITERIA leaves the result false.
	    	if(criteria.equals("contain"))
	    	{
	    		if(attribValue.indexOf(criteriaVal) != -1)
				{
					result = true;
				}
	    	}
	    	else if(criteria.equals("start"))
	    	{
	    		if(attribValue.startsWith(criteriaVal))
	    		{
	    			result = true;
	    		}
	    	}
	    	else if(criteria.equals("end"))
	    	{
	    		if(attribValue.endsWith(criteriaVal))
	    		{
	    			result = true;
	    		}
	    	}
    	}
	    return result;
    }

	/**
	 * Loads the whole ADSMCustomFormats table from the cached persistence and then picks the row
	 * in memory. "NORMAL" is returned when no row matches or the lookup fails, and null is
	 * returned if FORMAT_TYPE itself is null.
	 */
	public static String getFormatType(Long formatId) 
	{
		String formatType = "NORMAL";
		try 
		{
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMCustomFormats", (Criteria)null);
			Criteria criteria = new Criteria( Column.getColumn("ADSMCustomFormats","FORMAT_ID"), formatId, QueryConstants.EQUAL );
			Row row = dataObject.getRow("ADSMCustomFormats", criteria);
			if(row != null)
			{
				formatType = (String)row.get("FORMAT_TYPE");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return formatType;
	}
	
	/**
	 * Uses the same cached whole-table read as getFormatType. The result is null when no format
	 * matches or the lookup fails.
	 */
	public static Row getFormatRow(Long formatId) 
	{
		Row row = null;
		try 
		{
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMCustomFormats", (Criteria)null);
			Criteria criteria = new Criteria( Column.getColumn("ADSMCustomFormats","FORMAT_ID"), formatId, QueryConstants.EQUAL );
			row = dataObject.getRow("ADSMCustomFormats", criteria);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return row;
	}
	
	public static ArrayList<String> getFormatUsedDefSettgsList(Long formatId)
	{
		ArrayList<String> defaultSettings = new ArrayList<String>();
		try 
		{
			Criteria criteria = null;
			// ORs together one equality test per column in UserMgmtUtil.formatColumnNames, so a
			// row matches if any of those columns holds formatId.
			for(String format : UserMgmtUtil.formatColumnNames)
			{
				if(criteria == null)
				{
					criteria = new Criteria( Column.getColumn("ADSMFormatDefaultSettings", format), formatId, QueryConstants.EQUAL );
				}
				else
				{
					criteria = criteria.or(new Criteria( Column.getColumn("ADSMFormatDefaultSettings", format), formatId, QueryConstants.EQUAL ));
				}
			}
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings", criteria);
			if(!dataObject.isEmpty())
			{
				Row r;
	    		Iterator it = dataObject.getRows("ADSMFormatDefaultSettings");
	            while(it.hasNext())
	            {
	            	r = (Row) it.next();
	            	// Records which columns of the row hold formatId. For example, with a row A=5,
	            	// B=7 and formatId 5, only "A" is added. A name is added once per matching
	            	// row, so several rows can repeat it. A null column fails to unbox and ends
	            	// the scan early, keeping the names gathered so far.
	            	for(String format : UserMgmtUtil.formatColumnNames)
	    			{
	            		if(((Long)r.get(format)).longValue() == formatId.longValue())
	            		{
	            			defaultSettings.add(format);
	            		}
	            	}
	            }
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return defaultSettings;
	}
	
	/**
	 * Sorting PRIORITY descending and taking the first row gives the highest priority among the
	 * conditions whose FORMAT_ID equals formatId. For example, priorities 1, 3 and 2 give 3. The
	 * result is 0 when there are no such conditions or the query fails.
	 */
	public static Long getPriority(Long formatId)
	{
		Long priority = 0L;
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFormatRuleConditions"));
            Criteria crit = new Criteria(Column.getColumn("ADSMFormatRuleConditions", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("ADSMFormatRuleConditions", "PRIORITY", false));
            query.addSelectColumn(Column.getColumn("ADSMFormatRuleConditions","*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty())
            {
            	Row row = dataObj.getFirstRow("ADSMFormatRuleConditions");
            	priority = (Long)row.get("PRIORITY");
            }
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
		return priority;
	}
}
