/*
 * Gathers the management rules assigned to one layout as MgmtRule objects and converts them to and
 * from JSON shaped as "layoutId" plus a "rulesList" array. Three constructors load rules from the
 * ids returned by MgmtRuleHandler.getAssignedRuleIds: by layout alone, by layout with a table and
 * column, and by layout with cross-copy properties, which drops each rule whose init returns
 * false. Another constructor rebuilds a group from serialized JSON. Every constructor prints its
 * exceptions, so a failure leaves a group holding only the rules loaded before the error.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtRuleGroup
{	
	private Long layoutId = 1L;
	private ArrayList<MgmtRule> mgmtRuleList = new ArrayList<MgmtRule>();
	
	/**
	 * A null id array leaves the rule list empty, and the ids are loaded in the order returned.
	 */
	public MgmtRuleGroup(Long layoutId, AdventNetResourceBundle rb)
	{
		this.layoutId = layoutId;
		try
		{				
			Long[] ruleIds = MgmtRuleHandler.getAssignedRuleIds(layoutId);
			if(ruleIds!=null)
			{
				for(Long ruleId : ruleIds)
				{				
					MgmtRule mgmtRule = new MgmtRule();
					mgmtRule.init(ruleId, rb);				
					this.mgmtRuleList.add(mgmtRule);
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public MgmtRuleGroup(Long layoutId, AdventNetResourceBundle rb, Hashtable crossCopyTemplateProps)
	{
		this.layoutId = layoutId;
		try
		{				
			Long[] ruleIds = MgmtRuleHandler.getAssignedRuleIds(layoutId);
			if(ruleIds!=null)
			{
				for(Long ruleId : ruleIds)
				{				
					MgmtRule mgmtRule = new MgmtRule();
					// Keeps only the rules that init reports valid for the target template.
					boolean isRuleValid = mgmtRule.init(ruleId,rb,crossCopyTemplateProps);
					if (isRuleValid) {
						this.mgmtRuleList.add(mgmtRule);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as the layout-only form, except the lookup of assigned ids also uses the given table
	 * and column names.
	 */
	public MgmtRuleGroup(Long layoutId, AdventNetResourceBundle rb, String tableName, String columnName)
	{
		this.layoutId = layoutId;
		try
		{				
			Long[] ruleIds = MgmtRuleHandler.getAssignedRuleIds(layoutId, tableName, columnName);
			if(ruleIds!=null)
			{
				for(Long ruleId : ruleIds)
				{				
					MgmtRule mgmtRule = new MgmtRule();
					mgmtRule.init(ruleId, rb);				
					this.mgmtRuleList.add(mgmtRule);
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	
	/**
	 * A missing "layoutId" or "rulesList" key, or a bad entry, ends the loop; the rules parsed
	 * before it remain.
	 */
	public MgmtRuleGroup(JSONObject mgmtRuleGroupJsonObj)
	{	
		try
		{
			this.layoutId = mgmtRuleGroupJsonObj.getLong("layoutId");
			JSONArray mgmtRuleArray =  mgmtRuleGroupJsonObj.getJSONArray("rulesList");
			for(int i=0; i<mgmtRuleArray.length(); i++)
			{
				JSONObject mgmtRuleJsonObj = mgmtRuleArray.getJSONObject(i);
				MgmtRule mgmtRule = new MgmtRule();
				mgmtRule.init(mgmtRuleJsonObj);
				this.mgmtRuleList.add(mgmtRule);
			}
		}
		catch(Exception je)
		{
			je.printStackTrace();
		}
	}
	
	public MgmtRuleGroup()
	{
	}
	
	public JSONObject serializeToJsonObject()
	{
		JSONObject mgmtRuleGroupJsonObj = new JSONObject();
		JSONArray mgmtRuleArray = new JSONArray();
		
		try
		{
			mgmtRuleGroupJsonObj.put("layoutId", this.layoutId);
			
			for(MgmtRule mgmtRule : this.mgmtRuleList)
			{
				JSONObject mgmtRuleJsonObj = mgmtRule.serializeToJsonObject();
				mgmtRuleArray.put(mgmtRuleJsonObj);
			}
			mgmtRuleGroupJsonObj.put("rulesList", mgmtRuleArray);
		}
		catch(Exception e)
		{			
			e.printStackTrace();			
		}
		return mgmtRuleGroupJsonObj;
	}
	
	/**
	 * start is inclusive and end is exclusive, so start 10 and end 20 serialize rules 10 to 19. An
	 * end beyond the list size throws inside the loop. The exception is caught, and the returned
	 * object then has "layoutId" but no "rulesList".
	 */
	public JSONObject serializeToJsonObject(int start, int end)
	{
		JSONObject mgmtRuleGroupJsonObj = new JSONObject();
		JSONArray mgmtRuleArray = new JSONArray();
		
		try
		{
			mgmtRuleGroupJsonObj.put("layoutId", this.layoutId);
			
			for(int i=start;i<end;i++)
			{
				MgmtRule mgmtRule= this.mgmtRuleList.get(i);
				JSONObject mgmtRuleJsonObj = mgmtRule.serializeToJsonObject();
				mgmtRuleArray.put(mgmtRuleJsonObj);
			}
			mgmtRuleGroupJsonObj.put("rulesList", mgmtRuleArray);
		}
		catch(Exception e)
		{			
			e.printStackTrace();			
		}
		return mgmtRuleGroupJsonObj;
	}

	 
	public Long getLayoutId()
	{
	      return this.layoutId;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<MgmtRule> getMgmtRuleList()
	{
	      return this.mgmtRuleList;
	}
	
			
	public void setLayoutId(Long layoutId)
	{
		this.layoutId = layoutId;
	}

	public void setMgmtRuleList(ArrayList<MgmtRule> mgmtRuleList)
	{
		this.mgmtRuleList = mgmtRuleList; 
	}
}
