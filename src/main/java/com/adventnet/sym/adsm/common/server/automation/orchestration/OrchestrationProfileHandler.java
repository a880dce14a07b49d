/*
 * Static helpers that read and maintain orchestration profiles and shape them into JSON or request
 * attributes for list and detail views. Both list builders page the OrchestrationProfile table,
 * take the total from getCount, then hand the page's profile ids to setAssociatedTemplates and
 * setAssociatedRules, which fill caller-supplied JSONObjects keyed by the profile id as a string.
 * Rule text is assembled from one joined query whose DataObject getActionDetails reuses, while
 * field and match-criteria names are cached per call through getFieldName and getMatchCritName.
 * Association deletes run before a profile update, and rule deletes run before a profile delete.
 * getTriggeredActionIDandMatchedProfiles evaluates enabled profiles' rules against target objects.
 * No state is kept between calls beyond the shared logger.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and one logger. Most public entry points catch their exceptions, print
 * the stack trace and return the default or partial result they had built, so callers see empty
 * JSON, 0, empty strings or failure codes. deleteAssociatedTemplates and
 * createNotificationDirectory let exceptions reach the caller.
 */
public class OrchestrationProfileHandler {
	
/**
 * Shared logger, used here only for the informational message logged when a profile has no
 * template that passes the STATUS filter.
 */
protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

/**
 * Builds one page of the profile list for a JSON request. reqParams must carry startIndex, range,
 * isNavigate and searchText; sortingOrder and sortCol are optional and default to ascending by
 * ORCHESTRATION_PROFILE_NAME. The response holds resultList, the page of profiles, and count, the
 * total number of matches. On any exception the response is returned as far as it was built,
 * possibly empty.
 */
public static JSONObject getProfileList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb)
{
	JSONObject responseObj = new JSONObject();
	JSONArray profileList = new JSONArray();
	JSONObject profileDetails = new JSONObject();
	JSONObject profileVsTemplate = new JSONObject();
	JSONObject associatedTemplates = new JSONObject();
	JSONObject showTemplatesDiv = new JSONObject();
	JSONObject profileVsCriteira = new JSONObject();
	JSONObject associatedCriteria = new JSONObject();
	JSONObject showCriteriaDiv = new JSONObject();
	
	try
	{
		Long userId = CommonUtil.getUserId(loginId);
		// getInt and the cast of isNavigate throw when a key is missing or has the wrong type,
		// which lands in the catch and yields an empty response.
		Integer startIndex = reqParams.getInt("startIndex");
		Integer range = reqParams.getInt("range");
		boolean isNavigate = (Boolean) reqParams.get("isNavigate");
		
		// When the user navigates pages, the requested range is saved as that login's default for
		// OrchestrationProfile, so later list loads start with it.
		if(isNavigate){
			NavigateRangeUtil.setDefaultRange("OrchestrationProfile", reqParams.getInt("range"), loginId); //Updating user defined range
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
		
		//Sorting
		Boolean ascending = reqParams.has("sortingOrder") ? (Boolean) reqParams.get("sortingOrder") : true;
		// sortCol is used directly as a column name of OrchestrationProfile, so it has to name one
		// of that table's columns.
		String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "ORCHESTRATION_PROFILE_NAME";
		query.addSortColumn(new SortColumn(Column.getColumn("OrchestrationProfile", sortColumn), ascending));
		query.addSelectColumn(Column.getColumn(null, "*"));
		
		//Searching
		String searchText = (String)reqParams.get("searchText");
		// An empty search becomes "*" alone; any other text is wrapped in asterisks, e.g. "sales"
		// becomes "*sales*". The pattern then passes through DBUtil.escapeDBWildChars before it is
		// placed in the name criterion.
		if(!searchText.equals("")){
			searchText = "*" + searchText + "*";
		}
		else
		{
			searchText = "*";
		}
		
		searchText = DBUtil.escapeDBWildChars(searchText);
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_NAME"), searchText, 2);
		
		// Login id 1 sees every profile; any other login is limited to profiles whose CREATED_BY
		// equals the user id resolved from that login above.
		if(!loginId.equals(1L))
		{
			crit = crit.and(new Criteria(Column.getColumn("OrchestrationProfile", "CREATED_BY"), userId, 0));
		}
		query.setCriteria(crit);
		
		// The total is counted with the same criteria before the range is set, so count is the
		// number of all matching profiles rather than the size of this page. For example, 60
		// matches with a range of 25 give a count of 60 and at most 25 rows.
		int count = getCount(crit);
		
		// Range takes the start index and the page size exactly as the client sent them.
		query.setRange(new Range(startIndex, range));
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		ArrayList<Long> profileIds = new ArrayList<Long>();
		
		if(!dataObj.isEmpty())
		{
			Iterator rows = dataObj.getRows("OrchestrationProfile");
			while(rows.hasNext())
			{
				JSONObject json = new JSONObject();
				Row row = (Row)rows.next();
				Long profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
				json.put("uniqueId", profileId);
				// Name and description pass through rb.getString before they are sent;
				// CREATED_TIME and CREATED_BY are sent as strings.
				json.put("ORCHESTRATION_PROFILE_NAME", rb.getString((String)row.get("ORCHESTRATION_PROFILE_NAME")));
				json.put("DESCRIPTION", rb.getString((String)row.get("DESCRIPTION")));
				json.put("CREATED_TIME", row.get("CREATED_TIME").toString());
				json.put("CREATED_BY", row.get("CREATED_BY").toString());
				json.put("IS_ENABLED", row.get("IS_ENABLED"));
				// Both association fields start as empty strings and are replaced with objects in
				// the merge loop below.
				json.put("ASSOCIATED_TEMPLATES","");
				json.put("ASSOCIATED_RULES","");
				profileList.put(json);
				profileIds.add(profileId);
			}
			// The helpers run only when the page has rows. They receive this page's ids and fill
			// the six JSONObjects keyed by the profile id string.
			setAssociatedTemplates(profileIds, profileVsTemplate, associatedTemplates, showTemplatesDiv, rb);
			setAssociatedRules(profileIds, profileVsCriteira, associatedCriteria, showCriteriaDiv, rb);
		}
		// Merges the helper maps into each profile. values is the full list, and it is absent when
		// the profile has none because org.json drops a key that is put with null. valueStr is the
		// capped summary or an empty string, and isMoreExists tells the view whether the summary
		// was cut.
		for(int i=0; i<profileList.length(); i++)
		{
			JSONObject profile = profileList.getJSONObject(i);
			Long profileId = (Long)profile.get("uniqueId");
			String profileIdStr = profileId.toString();
			
			JSONObject valueProp = new JSONObject();
			valueProp.put("values", profileVsTemplate.optJSONArray(profileIdStr));
			valueProp.put("valueStr", associatedTemplates.optString(profileIdStr));
			valueProp.put("isMoreExists", false);
			if(showTemplatesDiv.has(profileIdStr))
			{
				valueProp.put("isMoreExists", true);
			}
			profile.put("ASSOCIATED_TEMPLATES", valueProp);
			
			valueProp = new JSONObject();
			valueProp.put("values", profileVsCriteira.optJSONArray(profileIdStr));
			valueProp.put("valueStr", associatedCriteria.optString(profileIdStr));
			valueProp.put("isMoreExists", false);
			if(showCriteriaDiv.has(profileIdStr))
			{
				valueProp.put("isMoreExists", true);
			}
			profile.put("ASSOCIATED_RULES", valueProp);
		}
		responseObj.put("resultList", profileList);
		responseObj.put("count", count);
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return responseObj;
}

/**
 * Reads every template mapping for the given profile ids in one query joined to ADSIMDataTemplate
 * and fills three caller-owned maps keyed by the profile id string. profileVsTemplate gets a
 * JSONArray of translated template names, asscoiatedTemplates gets a comma-separated summary, and
 * showTemplatesDiv gets a true flag once that summary passes 100 characters. The maps are appended
 * to, not cleared, so callers pass fresh objects.
 */
public static void setAssociatedTemplates(ArrayList<Long> profileIds, JSONObject profileVsTemplate, JSONObject asscoiatedTemplates, JSONObject showTemplatesDiv, AdventNetResourceBundle rb)
{
	try
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsTemplate"));
		query.addJoin(new Join("OrchestrationProfileVsTemplate", "ADSIMDataTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "ORCHESTRATION_PROFILE_ID"), profileIds.toArray(new Long[profileIds.size()]) , 8);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if(!dataObj.isEmpty())
		{
			Iterator rows = dataObj.getRows("OrchestrationProfileVsTemplate");
			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				Long profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
				Long templateId = (Long)row.get("TEMPLATE_ID");
				
				// The template row is picked from the joined result by TEMPLATE_ID, so no further
				// query runs for each mapping row.
				Row row1 = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
				String templateName = rb.getString((String)row1.get("TEMPLATE_NAME"));
				// isNull is true for a missing key, so the first template seen for a profile
				// creates both its array and its empty summary.
				if(profileVsTemplate.isNull(profileId.toString()))
				{
					profileVsTemplate.put(profileId.toString(), new JSONArray());
				}
				JSONArray templateNames = (JSONArray)profileVsTemplate.get(profileId.toString());
				templateNames.put(templateName);
				
				if(asscoiatedTemplates.isNull(profileId.toString()))
				{
					asscoiatedTemplates.put(profileId.toString(), "");
				}
				String templates = (String)asscoiatedTemplates.get(profileId.toString());
				if(!templates.equals(""))
				{
					templates += ", ";
				}
				templates += templateName ;
				// The summary is capped. For example, a 95-character string plus ", " and a
				// 10-character name makes 107 characters, which is cut to its first 99, and the
				// profile is flagged. Later names are appended to the cut string and cut the same
				// way.
				if(templates.length() > 100)
				{
					templates = templates.substring(0,99);
					showTemplatesDiv.put(profileId.toString(), true);
				}
				asscoiatedTemplates.put(profileId.toString(), templates);
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Builds readable rule summaries for the given profiles from one query that joins the
 * profile-to-rule mapping with rule field details, their input details and multiple-input rows.
 * For each mapping row it walks that rule's field rows. Each field row adds an object to
 * profileVsCriteria with processing order and level, PROCESS_MATCH_CRITERIA, the translated field
 * name, the translated match criteria and the action text. It also updates the " + "-joined
 * summary in associatedCriteria and sets showCriteriaDiv once the summary passes 100 characters.
 */
public static void setAssociatedRules(ArrayList<Long> profileIds, JSONObject profileVsCriteria, JSONObject associatedCriteria, JSONObject showCriteriaDiv, AdventNetResourceBundle rb)
{
	try
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsCriteria"));
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfileVsCriteria", "ORCHESTRATION_PROFILE_ID"), profileIds.toArray(new Long[profileIds.size()]) , 8);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("OrchestrationProfileVsCriteria", "FcFieldsInRuleDetails", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 1));
		query.addJoin(new Join("FcFieldsInRuleDetails", "FcFieldsInRuleInputDetails", new String[] {"RULE_FIELD_ID"}, new String[] {"RULE_FIELD_ID"}, 1));
		query.addJoin(new Join("FcFieldsInRuleInputDetails", "FcFieldsInRuleMultipleInputs", new String[] {"RULE_FIELD_SINGLE_INPUT_ID"}, new String[] {"RULE_FIELD_SINGLE_INPUT_ID"}, 1));
		query.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if(!dataObj.isEmpty())
		{
			Iterator rows = dataObj.getRows("OrchestrationProfileVsCriteria");
			// Field names and match-criteria names are cached for the length of this call, so each
			// distinct id costs one lookup query however many rules use it.
			Hashtable<Long,String> fieldIdVsFieldName = new Hashtable<Long,String>();
			Hashtable<Integer,String> matchCritIdVsName = new Hashtable<Integer,String>();
			while(rows.hasNext())
			{
				JSONArray associatedCrit = new JSONArray();
				// The summary string restarts for each mapping row, so when a profile maps to
				// several rules its stored summary covers the mapping row processed last.
				String profileVsCritStr = "";
				Row row = (Row)rows.next();
				Long profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
				Long ruleId = (Long)row.get("RULE_ID"); 
				// The rule's field rows are filtered out of the DataObject already loaded rather
				// than queried again.
				Iterator ruleRows =  dataObj.getRows("FcFieldsInRuleDetails", new Criteria(Column.getColumn("FcFieldsInRuleDetails", "RULE_ID"), ruleId, 0));
				while(ruleRows.hasNext())
				{
					Row ruleDetailsRow = (Row)ruleRows.next();
					Long ruleFieldId = (Long)ruleDetailsRow.get("RULE_FIELD_ID");
					Long fieldId = (Long)ruleDetailsRow.get("FIELD_ID");
					if(fieldIdVsFieldName.get(fieldId)==null)
					{	
						fieldIdVsFieldName.put(fieldId, getFieldName(fieldId));
					}
					String fieldName = rb.getString(fieldIdVsFieldName.get(fieldId));
					
					Integer matchCritId = (Integer)ruleDetailsRow.get("MATCH_CRITERIA_ID");
					if(matchCritIdVsName.get(matchCritId)==null)
					{
						matchCritIdVsName.put(matchCritId, getMatchCritName((Integer)ruleDetailsRow.get("MATCH_CRITERIA_ID")));	
					}
					String matchCriteria = rb.getString(matchCritIdVsName.get(matchCritId));
					
					if(profileVsCriteria.isNull(profileId.toString()))
					{
						profileVsCriteria.put(profileId.toString(), new JSONArray());
					}
					associatedCrit = profileVsCriteria.getJSONArray(profileId.toString());
					JSONObject ruleCrit = new JSONObject();
					ruleCrit.put("PROCESSING_ORDER", ruleDetailsRow.get("PROCESSING_ORDER").toString());
					ruleCrit.put("PROCESSING_LEVEL", ruleDetailsRow.get("PROCESSING_LEVEL").toString());
					
					// Only the first criterion recorded for a profile gets an empty
					// PROCESS_MATCH_CRITERIA; every later one carries the value from its own row.
					if(associatedCrit.length() == 0)
					{
						ruleCrit.put("PROCESS_MATCH_CRITERIA", "");	
					}
					else
					{
						ruleCrit.put("PROCESS_MATCH_CRITERIA", ruleDetailsRow.get("PROCESS_MATCH_CRITERIA").toString());
					}
					
					ruleCrit.put("FIELD_NAME", fieldName);
					ruleCrit.put("MATCH_CRITERIA", matchCriteria);
					// Action text comes from the same DataObject through getActionDetails. The
					// summary entry reads field, criteria and actions separated by spaces. For
					// example, parts "A", "B" and "C" give "A B C", and a second entry makes it "A
					// B C + ...".
					String actions = getActionDetails(profileId,ruleFieldId, dataObj, rb);
					ruleCrit.put("ACTIONS", actions);
					if(!profileVsCritStr.equals(""))
					{
						profileVsCritStr += " + ";
					}
					profileVsCritStr += fieldName + " " + matchCriteria + " " + actions;
					// Capped like the template summary: a string over 100 characters keeps its
					// first 99, and the profile is flagged in showCriteriaDiv.
					if(profileVsCritStr.length() > 100)
					{
						profileVsCritStr = profileVsCritStr.substring(0,99);
						showCriteriaDiv.put(profileId.toString(), true);
					}
					associatedCriteria.put(profileId.toString(), profileVsCritStr);
					associatedCrit.put(ruleCrit);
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
 * Returns the rule criteria of one profile, keyed by the profile id string, in the shape
 * setAssociatedRules writes to profileVsCriteria. It omits PROCESSING_LEVEL, the summary string
 * and the cut flag. An empty object comes back when the profile has no mapping rows or the query
 * fails.
 */
public static JSONObject getProfileVsCriteria(Long profileId, AdventNetResourceBundle rb)
{
	JSONObject profileVsCriteria = new JSONObject();
	try
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsCriteria"));
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfileVsCriteria", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("OrchestrationProfileVsCriteria", "FcFieldsInRuleDetails", new String[] {"RULE_ID"}, new String[] {"RULE_ID"}, 1));
		query.addJoin(new Join("FcFieldsInRuleDetails", "FcFieldsInRuleInputDetails", new String[] {"RULE_FIELD_ID"}, new String[] {"RULE_FIELD_ID"}, 1));
		query.addJoin(new Join("FcFieldsInRuleInputDetails", "FcFieldsInRuleMultipleInputs", new String[] {"RULE_FIELD_SINGLE_INPUT_ID"}, new String[] {"RULE_FIELD_SINGLE_INPUT_ID"}, 1));
		query.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if(!dataObj.isEmpty())
		{
			Iterator rows = dataObj.getRows("OrchestrationProfileVsCriteria");
			Hashtable<Long,String> fieldIdVsFieldName = new Hashtable<Long,String>();
			Hashtable<Integer,String> matchCritIdVsName = new Hashtable<Integer,String>();
			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				// profileId is reassigned from the row; it equals the argument because the query
				// filtered on that id.
				profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
				Long ruleId = (Long)row.get("RULE_ID"); 
				Iterator ruleRows =  dataObj.getRows("FcFieldsInRuleDetails", new Criteria(Column.getColumn("FcFieldsInRuleDetails", "RULE_ID"), ruleId, 0));
				while(ruleRows.hasNext())
				{
					Row ruleDetailsRow = (Row)ruleRows.next();
					Long ruleFieldId = (Long)ruleDetailsRow.get("RULE_FIELD_ID");
					Long fieldId = (Long)ruleDetailsRow.get("FIELD_ID");
					if(fieldIdVsFieldName.get(fieldId)==null)
					{	
						fieldIdVsFieldName.put(fieldId, getFieldName(fieldId));
					}
					String fieldName = rb.getString(fieldIdVsFieldName.get(fieldId));
					
					Integer matchCritId = (Integer)ruleDetailsRow.get("MATCH_CRITERIA_ID");
					if(matchCritIdVsName.get(matchCritId)==null)
					{
						matchCritIdVsName.put(matchCritId, getMatchCritName((Integer)ruleDetailsRow.get("MATCH_CRITERIA_ID")));	
					}
					String matchCriteria = rb.getString(matchCritIdVsName.get(matchCritId));
					
					if(profileVsCriteria.isNull(profileId.toString()))
					{
						profileVsCriteria.put(profileId.toString(), new JSONArray());
					}
					JSONArray associatedCrit = profileVsCriteria.getJSONArray(profileId.toString());
					JSONObject ruleCrit = new JSONObject();
					ruleCrit.put("PROCESSING_ORDER", ruleDetailsRow.get("PROCESSING_ORDER").toString());
					if(associatedCrit.length() == 0)
					{
						ruleCrit.put("PROCESS_MATCH_CRITERIA", "");	
					}
					else
					{
						ruleCrit.put("PROCESS_MATCH_CRITERIA", ruleDetailsRow.get("PROCESS_MATCH_CRITERIA").toString());
					}
					ruleCrit.put("FIELD_NAME", fieldName);
					ruleCrit.put("MATCH_CRITERIA", matchCriteria);
					
					String actions = getActionDetails(profileId,ruleFieldId, dataObj, rb);
					ruleCrit.put("ACTIONS", actions);
					associatedCrit.put(ruleCrit);
				}
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return profileVsCriteria;
}

/**
 * Counts OrchestrationProfile rows that match crit with a COUNT(*) query run directly on a
 * connection from RelationalAPI; a null crit counts all rows. The data set and connection are
 * closed in finally even when the query fails, and 0 is returned in that case.
 */
public static int getCount(Criteria crit)
{
	int count = 0;
	Connection connection = null;
	DataSet dataSet = null;
    try 
    {
		SelectQuery sq = new SelectQueryImpl(new Table("OrchestrationProfile"));
		Column col = Column.getColumn(null, "*").count();
		sq.addSelectColumn(col);
		sq.setCriteria(crit);
		RelationalAPI relAPI = RelationalAPI.getInstance();
     	connection = relAPI.getConnection();
     	dataSet = relAPI.executeQuery(sq, connection);
     	while(dataSet.next())
		{
			// The count query yields a single row, whose first column is read as an Integer.
			count = (Integer)dataSet.getValue(1);
		}
	
	} catch (Exception ex) 
	{
		ex.printStackTrace();
	} finally 
	{
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}
	return count;
}
/**
 * Builds the action text for one rule field from rows already in dataObj. The input-details row
 * for ruleFieldId decides between a single translated VALUE and a comma-joined list of translated
 * CLIENT_VALUE entries from the multiple-inputs rows. Entries equal to DomainName, ignoring case,
 * are skipped, but the separator before them is still added.
 */
private static String getActionDetails(Long profileId, Long ruleFieldId, DataObject dataObj, AdventNetResourceBundle rb){
	String actionDetails="";
	try
	{
		Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleInputDetails", "RULE_FIELD_ID"), ruleFieldId, 0);
		Row row = dataObj.getRow("FcFieldsInRuleInputDetails", crit);
		if((Boolean)row.get("IS_MULTIPLE_VALUE"))
		{
			Iterator rows = dataObj.getRows("FcFieldsInRuleMultipleInputs",new Criteria(Column.getColumn("FcFieldsInRuleMultipleInputs", "RULE_FIELD_SINGLE_INPUT_ID"), (Long)row.get("RULE_FIELD_SINGLE_INPUT_ID"), 0));
			while(rows.hasNext())
			{
				Row r1 = (Row)rows.next();
				if(!actionDetails.equals(""))
				{
					actionDetails += ", ";
				}
				String cValue = (String)r1.get("CLIENT_VALUE");
				if(!cValue.equalsIgnoreCase("DomainName")){
				actionDetails += rb.getString(cValue);
				}

			}
		}
		else
		{	
			actionDetails = rb.getString((String)row.get("VALUE"));
		} 
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	// Strips a dangling separator left by a skipped last entry. For example, the values "A" and
	// "DomainName" build "A, ", whose trimmed form ends with a comma, so the last two characters
	// are dropped to give "A".
	if(actionDetails.trim().endsWith(",")){
		actionDetails =actionDetails.substring(0, actionDetails.length()-2);
	}
	return actionDetails;
}
/**
 * Reads MATCH_CRITERIA_NAME for one id from ADMPMgmtRulesMatchCriterias. It returns an empty
 * string rather than null when no row matches or the lookup fails, which keeps the result storable
 * in the callers' Hashtable caches, since Hashtable rejects null values.
 */
private static String getMatchCritName(Integer matchCritId)
{
	String matchCriteriaName = "";
	try
	{
		Criteria crit = new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), matchCritId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias", crit);
		if(!dataObj.isEmpty())
		{
			Row row = dataObj.getFirstRow("ADMPMgmtRulesMatchCriterias");
			matchCriteriaName = (String)row.get("MATCH_CRITERIA_NAME");
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return matchCriteriaName;
}
/**
 * Reads FIELD_NAME for one id from OrchestrationConditionFields. As with getMatchCritName, the
 * result is an empty string rather than null when nothing is found, so the callers' Hashtable
 * cache accepts it.
 */
private static String getFieldName(Long fieldId)
{
	String fieldName = "";
	try
	{
		Criteria crit = new Criteria(Column.getColumn("OrchestrationConditionFields", "FIELD_ID"), fieldId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationConditionFields", crit);
		if(!dataObj.isEmpty())
		{
			Row row = dataObj.getFirstRow("OrchestrationConditionFields");
			fieldName = (String)row.get("FIELD_NAME");
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return fieldName;
}
/**
 * Removes the profile's rule through deleteAssociatedRules first, then the OrchestrationProfile
 * row itself. The returned code is 0 on success and also after a caught exception, because no
 * other value is ever assigned.
 */
public static Integer deleteProfile(Long profileId, AdventNetResourceBundle rb)
{
	Integer statusCode = 0;
	try
	{
		deleteAssociatedRules(profileId);
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		CommonUtil.getPersistence().delete(crit);
		statusCode = 0;
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return statusCode;
}

/**
 * Loads one profile and serializes it through OrchestrationProfile, whose rules come from a
 * MgmtRuleGroup over OrchestrationProfileVsCriteria keyed by ORCHESTRATION_PROFILE_ID. Template
 * ids and a selectedTemplateNames map from id to translated name are added from
 * getAssociatedTemplates. An unknown id or a failure yields an empty JSONObject.
 */
public static JSONObject getProfileDetails(Long profileId, AdventNetResourceBundle rb){
	JSONObject profileDetails = new JSONObject();
	try{
		Criteria criteria = new Criteria(new Column("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationProfile", criteria);
		if(!dataObj.isEmpty()){
			Row row = dataObj.getFirstRow("OrchestrationProfile");
			HashMap templateDetails = getAssociatedTemplates(profileId,rb);
			// Template ids follow the HashMap's key order, which need not match the order in which
			// the rows were read.
			ArrayList<Long> templateIDsList =new ArrayList<Long>(templateDetails.keySet());
			 OrchestrationProfile profile = new OrchestrationProfile(profileId,
							row.get("ORCHESTRATION_PROFILE_NAME").toString(),
							row.get("DESCRIPTION").toString(), new MgmtRuleGroup(profileId, rb, "OrchestrationProfileVsCriteria", "ORCHESTRATION_PROFILE_ID"));
			 profile.setIsNewUI(row.get("IS_NEW_UI"));
			 profile.setTemplateIds(templateIDsList.toArray(new Long[templateIDsList.size()]));
			 profileDetails = profile.serializeToJsonObject();
			 profileDetails.put("selectedTemplateNames", templateDetails);
		}
	} catch(Exception e){
		e.printStackTrace();
	}
	return profileDetails;
}
/**
 * Returns a map from template id to translated template name for one profile, keeping only
 * templates that pass the STATUS criterion over the values 1 and 2. When none qualify, the map is
 * empty and an info message is logged.
 */
public static HashMap getAssociatedTemplates(Long profileId, AdventNetResourceBundle rb){
	HashMap associatedTemplates = new HashMap();
	try{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsTemplate"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("OrchestrationProfileVsTemplate", "ADSIMDataTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate","STATUS"), new int[]{1, 2}, 8));
		query.setCriteria(criteria); 
		DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator ite = dataObject.getRows("OrchestrationProfileVsTemplate");
				while(ite.hasNext()){
					Row row = (Row) ite.next();
					Long templateID = (Long) row.get("TEMPLATE_ID");
					criteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateID, 0);
					Row templateSpecificRow = dataObject.getRow("ADSIMDataTemplate", criteria);
					associatedTemplates.put(templateID, rb.getString((String)templateSpecificRow.get("TEMPLATE_NAME")));
				}
			}else{
				LOGGER.log(Level.INFO, "No any enabled template found for profile id : "+ profileId);
			}
	}catch(Exception e){
		e.printStackTrace();
	}
	return associatedTemplates;
}

/**
 * Builds the profile list page for a servlet view. Paging, sorting and search come from the
 * optional params request parameter; without it, the first page is served with the login's saved
 * page size, ascending by name and unfiltered. Results reach the view as request attributes, and
 * the profile array is also returned. Unlike the JSON variant, rows are not limited to their
 * creator and names are not passed through rb.
 */
public static JSONArray getProfileList(HttpServletRequest request, ArrayList viewColumnList, AdventNetResourceBundle rb)
{
	JSONArray profileList = new JSONArray();
	JSONObject profileVsTemplate = new JSONObject();
	JSONObject associatedTemplates = new JSONObject();
	JSONObject showTemplatesDiv = new JSONObject();
	JSONObject profileVsCriteira = new JSONObject();
	JSONObject associatedCriteria = new JSONObject();
	JSONObject showCriteriaDiv = new JSONObject();
	JSONObject jsonObj = new JSONObject();
	
	try{
		if(request.getParameter("params") != null)
		{
			jsonObj = new JSONObject(request.getParameter("params"));
		}
		// Pages start at index 1 by default, and the page size comes from the range saved for the
		// session's login id.
		Integer startIndex = 1;
		Integer range = NavigateRangeUtil.getDefaultRange("OrchestrationProfile", (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
		
		if(jsonObj.has("pageNavigation"))
		{
			JSONObject pageNavigate = (JSONObject)jsonObj.get("pageNavigation");
			startIndex = (Integer) pageNavigate.get("startIndex");
			Integer newRange = (Integer) pageNavigate.get("range");
			// A page size that differs from the saved one becomes the new saved default. For
			// example, a saved 25 and a requested 50 stores 50 and uses it for this query.
			if(!newRange.equals(range)){
				NavigateRangeUtil.setDefaultRange("OrchestrationProfile", newRange,(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID")); //Updating user defined range
				range = newRange;
			}
		}

		
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
		
		//Sorting
		Boolean ascending = jsonObj.has("isAscending") ? (Boolean) jsonObj.get("isAscending"): true;
		String sortColumn = jsonObj.has("sortColumn") ? (String) jsonObj.get("sortColumn"): "ORCHESTRATION_PROFILE_NAME";
		query.addSortColumn(new SortColumn(Column.getColumn("OrchestrationProfile", sortColumn), ascending));
		// Only the id, name and enabled flag are selected, so each row carries just those three
		// values.
		query.addSelectColumn(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"));
		query.addSelectColumn(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_NAME"));
		query.addSelectColumn(Column.getColumn("OrchestrationProfile", "IS_ENABLED"));
		//Searching
		Criteria crit = null;
		// Without searchString the criteria stay null, which leaves both the page query and
		// getCount unfiltered.
		if(jsonObj.has("searchString")){
			crit = getSearchCriteria(jsonObj, viewColumnList, rb);
		}
		query.setCriteria(crit);
		int count = getCount(crit);
		query.setRange(new Range(startIndex, range));
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		ArrayList<Long> profileIds = new ArrayList<Long>();
		
		if(!dataObj.isEmpty())
		{
			Iterator rows = dataObj.getRows("OrchestrationProfile");
			while(rows.hasNext())
			{
				JSONObject json = new JSONObject();
				Row row = (Row)rows.next();
				Long profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
				json.put("ORCHESTRATION_PROFILE_ID", profileId);
				json.put("ORCHESTRATION_PROFILE_NAME", row.get("ORCHESTRATION_PROFILE_NAME"));
				json.put("IS_ENABLED", row.get("IS_ENABLED"));
				profileList.put(json);
				profileIds.add(profileId);
			}
			setAssociatedTemplates(profileIds, profileVsTemplate, associatedTemplates, showTemplatesDiv, rb);
			setAssociatedRules(profileIds, profileVsCriteira, associatedCriteria, showCriteriaDiv, rb);
		}
		
		// The seven helper maps, the total and the column list passed in are exposed as request
		// attributes under these names.
		request.setAttribute("profileList", profileList);
		request.setAttribute("profileVsTemplate", profileVsTemplate);
		request.setAttribute("associatedTemplates", associatedTemplates);
		request.setAttribute("showTemplatesDiv", showTemplatesDiv);
		request.setAttribute("profileVsCriteria", profileVsCriteira);
		request.setAttribute("associatedCriteria", associatedCriteria);
		request.setAttribute("showCriteriaDiv", showCriteriaDiv);
		request.setAttribute("count", count);
		request.setAttribute("columnList", viewColumnList);
	
	}catch(Exception e){
		e.printStackTrace();
		}
	return profileList;
}

/**
 * Turns the per-column search object into one criteria. Each entry in attributeList is a HashMap
 * whose COLUMN_NAME, after translation through rb, names both the key in searchString and the
 * OrchestrationProfile column. Non-empty values become wildcard patterns, e.g. "abc" becomes
 * "*abc*", and all such conditions are ANDed. The result is null when no column has a value or
 * parsing fails.
 */
private static Criteria getSearchCriteria(JSONObject params, ArrayList attributeList, AdventNetResourceBundle rb)
{
	Criteria crit = null;
	try
	{
		JSONObject searchString = (JSONObject) params.get("searchString");
		if(searchString != null)
			{
			for(int i=0; i<attributeList.size(); i++)
			{
				HashMap attributeProp = (HashMap)attributeList.get(i);
				String columnName = rb.getString((String)attributeProp.get("COLUMN_NAME"));
				String val = null;
				if(searchString.has(columnName))
				{	
					val = searchString.get(columnName).toString();
				}
				if((val != null) && !(val.equalsIgnoreCase("")))
				{
					String defaultVal = val;
					val = "*"+val+"*";
					if(crit == null)
					{
						crit = new Criteria(Column.getColumn("OrchestrationProfile", columnName), val, 2);
					}
					else
					{
						crit = crit.and(new Criteria(Column.getColumn("OrchestrationProfile", columnName), val, 2));
					}
				}

			}
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return crit;
}

/**
 * Sets IS_ENABLED on one profile and persists it. The enable or disable success code is returned
 * only after the update. A missing profile or any exception falls through to the matching failure
 * code, chosen by the requested flag.
 */
public static int enableDisableProfile(Long profileId, Boolean isEnabled)
{
	try
	{
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationProfile", crit);
		if(!dataObj.isEmpty())
		{
			Row row = dataObj.getFirstRow("OrchestrationProfile");
			row.set("IS_ENABLED", isEnabled);
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
			if(isEnabled){
				return OrchestrationConstants.ENABLE_PROFILE_SUCCESS;
			}else{
				return OrchestrationConstants.DISABLE_PROFILE_SUCCESS;
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	if(isEnabled)
	{
		return OrchestrationConstants.ENABLE_PROFILE_FAILURE;
	}
	else
	{
		return OrchestrationConstants.DISABLE_PROFILE_FAILURE;
	}
}
/**
 * Creates or updates a profile from json, which OrchestrationProfile parses. With action "Update",
 * the template and rule associations of json's profileId are removed, profile.update() runs, and
 * its code is returned. Otherwise addRow inserts a new profile for userId, and an id of 0 maps to
 * the failure constant. The result is a Properties holding statusCode and profileId as strings;
 * after an exception statusCode stays 0 and profileId keeps whatever was assigned.
 */
public static Properties addProfileDetails(JSONObject json, Long userId, AdventNetResourceBundle rb)
{
	Properties prop = new Properties();
	Long profileId =0L;
	Integer statusCode = 0;
	try
	{
		String action= json.optString("action");
		OrchestrationProfile profile = new OrchestrationProfile(json);
		
		if(json.has("action") && "Update".equals(action))
		{
			profileId=json.getLong("profileId");
			// Both association deletes run before update, so an exception from either one skips
			// the update entirely.
			deleteAssociatedTemplates(profileId);
			deleteAssociatedRules(profileId);
			statusCode = profile.update();
			
		}
		else{
			profileId = profile.addRow(userId);
			if(profileId.equals(0L))
			{
				statusCode = OrchestrationConstants.CREATE_TEMPLATE_FAILURE;
			}
			else
			{
				statusCode = OrchestrationConstants.CREATE_TEMPLATE_SUCCESS;
			}
		}
			
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	prop.setProperty("statusCode", statusCode.toString());
	prop.setProperty("profileId", profileId.toString());
	return prop;
}
/**
 * Deletes the ADMPMgmtRules row whose RULE_ID comes from the profile's mapping. Only the first
 * mapping row is read, and with no mapping the delete runs with rule id 0. Exceptions reach the
 * caller.
 */
private static void deleteAssociatedRules(Long profileId) throws Exception
{
	Criteria crit = new Criteria(Column.getColumn("OrchestrationProfileVsCriteria", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
	DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationProfileVsCriteria", crit);
	Long ruleId = 0L;
	if(!dataObj.isEmpty())
	{
		Row r = dataObj.getFirstRow("OrchestrationProfileVsCriteria");
		ruleId = (Long)r.get("RULE_ID");
	}
	crit = new Criteria(Column.getColumn("ADMPMgmtRules", "RULE_ID"), ruleId, 0);
	CommonUtil.getPersistence().delete(crit);
}
/**
 * Deletes every template mapping of the profile; exceptions propagate to the caller.
 */
public static void deleteAssociatedTemplates(Long profileId) throws Exception
{
	Criteria crit = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
	CommonUtil.getPersistence().delete(crit);	
}
/**
 * Returns the id of the first profile whose name matches profileName, or 0 when none matches or
 * the lookup fails.
 */
public static Long getProfileId(String profileName)
{
	Long profileId = 0L;
	try
	{
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_NAME"), profileName, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationProfile", crit);
		if(!dataObj.isEmpty())
		{
			Row row = dataObj.getFirstRow("OrchestrationProfile");
			profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return profileId;
}

/**
 * Returns the stored name for the id, or an empty string when the profile is missing or the lookup
 * fails; unlike the list views, the name is not passed through rb.
 */
public static String getProfileName(Long profileId)
{
	String profileName = "";
	try
	{
		Criteria crit = new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("OrchestrationProfile", crit);
		if(!dataObj.isEmpty())
		{
			Row row = dataObj.getFirstRow("OrchestrationProfile");
			profileName = (String)row.get("ORCHESTRATION_PROFILE_NAME");
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return profileName;
}
/**
 * Checks enabled profiles against each target object and records the matches in the caller's
 * objectGUIDvsMatchedProfiles, which this method mutates. Each match adds a Hashtable with
 * templateList, profileID and createdBy to the list kept under that object GUID. The return value
 * is the last non-null action id produced by any check, or null when nothing matched or the query
 * failed.
 */
public static String getTriggeredActionIDandMatchedProfiles(List<String> actionIdList, Long loginId,String domainName,AdventNetResourceBundle rb,Hashtable objectGUIDvsMatchedProfiles, LinkedHashMap<String, String> targetObjectsGUIDOUName, Hashtable objectGUIDVsProps)
{
	String actionId = null;
	String matchedActionId = null;
	try
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("OrchestrationProfile", "OrchestrationProfileVsCriteria", new String[] {"ORCHESTRATION_PROFILE_ID"}, new String[] {"ORCHESTRATION_PROFILE_ID"}, 2));
		query.setCriteria(new Criteria(Column.getColumn("OrchestrationProfile", "IS_ENABLED"), true, 0));
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if(!dataObj.isEmpty())
		{
			// Iteration runs over the criteria mapping rows, so a profile linked to several rules
			// is evaluated once per row, each time with its whole MgmtRuleGroup.
			Iterator ite = dataObj.getRows("OrchestrationProfileVsCriteria");
			while(ite.hasNext()){
				Row row = (Row) ite.next();
				Long profileID = (Long) row.get("ORCHESTRATION_PROFILE_ID");
				Row profileRow = dataObj.getRow("OrchestrationProfile",new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileID, 0));
				String profileName = (String) profileRow.get("ORCHESTRATION_PROFILE_NAME");
				String description = (String) profileRow.get("DESCRIPTION");
				Long createdBy = (Long) profileRow.get("CREATED_BY");
				MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(profileID, rb, "OrchestrationProfileVsCriteria", "ORCHESTRATION_PROFILE_ID");
				OrchestrationProfile profile = new OrchestrationProfile (profileID, profileName, description, mgmtRuleGroup);
				profile.setIsNewUI(profileRow.get("IS_NEW_UI"));
				ArrayList<IMDataTemplate> templateList = new ArrayList<IMDataTemplate>();
				Set<String> objectGUIDs = targetObjectsGUIDOUName.keySet();
				// Every target object is checked against the profile. layoutId is taken from
				// objectGUIDVsProps when that object has an entry with it; otherwise null is
				// passed.
				for(String objectGUID : objectGUIDs){
					String layoutId = null;
					int n = 9;
					if(objectGUIDVsProps.containsKey(objectGUID))
					{
						layoutId = ((Hashtable)objectGUIDVsProps.get(objectGUID)).containsKey("layoutId") ? (String)((Hashtable)objectGUIDVsProps.get(objectGUID)).get("layoutId") : null;
					}
					String ouName = targetObjectsGUIDOUName.get(objectGUID);
					matchedActionId = profile.isRuleConditionsSatisfied(actionIdList, loginId, domainName, ouName, objectGUID ,layoutId );
					// A match is appended to any profiles already recorded for the same object
					// GUID, and the list is written back under that GUID.
					if(matchedActionId != null){
						actionId = matchedActionId;
						Hashtable matchedProfileDetails = new  Hashtable();
						// Templates are loaded on the first match and the same list is reused for
						// later matches of this row; an empty result is fetched again on the next
						// match.
						templateList = templateList.isEmpty() ? getAssociatedTemplateDetails(profileID) : templateList;
						matchedProfileDetails.put("templateList", templateList);
						matchedProfileDetails.put("profileID", profileID);
						matchedProfileDetails.put("createdBy", createdBy);
						ArrayList<Hashtable> matchedProfiles = new ArrayList<Hashtable>();
						if(objectGUIDvsMatchedProfiles.containsKey(objectGUID))
						{
							matchedProfiles = (ArrayList)objectGUIDvsMatchedProfiles.get(objectGUID);
						}	
						matchedProfiles.add(matchedProfileDetails);
						objectGUIDvsMatchedProfiles.put(objectGUID, matchedProfiles);
					}
				}
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return actionId ;
}

/**
 * Returns an IMDataTemplate for each template mapped to the profile that passes the STATUS
 * criterion on the value 1. This filter is narrower than the values 1 and 2 used by
 * getAssociatedTemplates. When none qualify, the list is empty and an info message is logged.
 */
public static ArrayList<IMDataTemplate> getAssociatedTemplateDetails(Long profileId){
	ArrayList <IMDataTemplate> associatedTemplates = new ArrayList<IMDataTemplate>();
	try{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsTemplate"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("OrchestrationProfileVsTemplate", "ADSIMDataTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate","STATUS"), Integer.valueOf(1), 0));
		query.setCriteria(criteria); 
		DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator ite = dataObj.getRows("OrchestrationProfileVsTemplate");
				while(ite.hasNext()){
					Row row = (Row) ite.next();
					Long templateId = (Long) row.get("TEMPLATE_ID");
					IMDataTemplate OrchestrationTemplate = new IMDataTemplate(templateId);
					associatedTemplates.add(OrchestrationTemplate);
				}
			}else{
				LOGGER.log(Level.INFO, "No any enabled template found for profile id : "+ profileId);
			}
	}catch(Exception e){
		e.printStackTrace();
	}
	return associatedTemplates;
}

/**
 * Returns a Webhook for each WEBHOOK_ID mapped to the profile in NotificationProfileVsWebhooks,
 * matched on that table's ORCHESTRATION_PROFILE_ID column. The list is empty when there are no
 * rows or the lookup fails.
 */
public static ArrayList<Webhook> getAssociatedWebhookDetails(Long profileId){
	ArrayList <Webhook> associatedWebhooks = new ArrayList<Webhook>();
	try{
		Criteria criteria = new Criteria(new Column("NotificationProfileVsWebhooks", "ORCHESTRATION_PROFILE_ID"), profileId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("NotificationProfileVsWebhooks", criteria);
			if(!dataObj.isEmpty()){
				Iterator ite = dataObj.getRows("NotificationProfileVsWebhooks");
				while(ite.hasNext()){
					Row row = (Row) ite.next();
					Long webhookId = (Long) row.get("WEBHOOK_ID");
					Webhook webhook = new Webhook(webhookId);
					associatedWebhooks.add(webhook);
				}
			}
	}catch(Exception e){
		e.printStackTrace();
	}
	return associatedWebhooks;
}

/**
 * Creates the directory for the given scheduler under fileDir, or empties it if it already exists.
 * @param schedulerName scheduler name, spaces removed to form the directory name
 * @param fileDir parent directory
 * @return directory path
 */
public static String createNotificationDirectory(String schedulerName, String fileDir){
	String filePath = null;
	// Spaces are removed before validation, e.g. "Daily Report" becomes "DailyReport".
	schedulerName = schedulerName.replaceAll(" ", "");
	// The name has to be a single path element. File.getName returns only the last element, so any
	// separator makes it differ and the name is rejected, as are "." and "..", which would point
	// at fileDir or its parent.
	if (!new File(schedulerName).getName().equals(schedulerName) || ".".equals(schedulerName) || "..".equals(schedulerName))
	{
		throw new IllegalArgumentException("Invalid scheduler name: " + schedulerName);
	}
	filePath = fileDir+File.separator+schedulerName;
	File file = new File(filePath);
	if (!file.exists())
    {
        file.mkdirs();
    }
	else{
		// An existing directory is emptied of its direct entries with File.delete, which removes
		// files and empty subdirectories only.
		File[] fList = file.listFiles();
		for (int i = 0; i < fList.length; i++) {
			fList[i].delete();
		}
		
	}
	return filePath;
}

}
