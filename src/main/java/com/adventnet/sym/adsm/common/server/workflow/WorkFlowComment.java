/*
 * Stores and reads per-request workflow comments in the ADSMWorkFlowComment table.
 * postRequestComment inserts one row stamped with the current time and the poster's full name.
 * getRequestComments returns a request's comments newest first as JSON, with times formatted for
 * each comment's own login. Both catch every exception: posting reports false, and reading returns
 * whatever it built so far.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowComment 
{
	public WorkFlowComment()
	{
		
	}
	
	/**
	 * Returns true once the row is added and false on any exception. The name is stored as
	 * resolved here and only localized when read.
	 */
	public static boolean postRequestComment(Long requestId, Long loginId, String comment)
	{
		try
		{
			Long currentTime = new Date().getTime();
			String techName = WorkFlowUtil.getFullName(loginId);
			
			Row row = new Row(WFRuleConstants.ADSMWorkFlowComment);
			row.set("LOGIN_ID", loginId);
			row.set("COMMENT", comment);
			row.set("REQUEST_ID", requestId);
			row.set("NAME", techName);
			row.set("ADDED_TIME", currentTime);
			
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			dObj.addRow(row);
			
			DataAccess.add(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns an empty array when the request has no comments or the query fails, and a partial
	 * array if a later row fails.
	 */
	public static JSONArray getRequestComments(Long requestId, AdventNetResourceBundle rb)
	{
		JSONArray jsonComments = new JSONArray();
		
		try
		{
			Criteria criteria = new Criteria(
			    Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "REQUEST_ID"), requestId, 0);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMWorkFlowComment));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "COMMENT"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "NAME"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "ADDED_TIME"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "IS_EDITED"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "LAST_MODIFIED_TIME"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// The false flag makes the sort descending, so the newest ADDED_TIME comes first.
			SortColumn sortColumn = new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowComment, "ADDED_TIME"), false);
			dataObject.sortRows(WFRuleConstants.ADSMWorkFlowComment, new SortColumn[] { sortColumn });
			
			Iterator iterator = dataObject.getRows(WFRuleConstants.ADSMWorkFlowComment);
			
			while (iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				JSONObject jsonRow = new JSONObject();
				
				// Both times are formatted with the login id of the comment's author, not of
				// whoever is reading.
				String addedTime = DateTimeUtil.formatDate((Long)row.get("ADDED_TIME"),(Long)row.get("LOGIN_ID"));
				String modifiedTime = DateTimeUtil.formatDate((Long)row.get("LAST_MODIFIED_TIME"),(Long)row.get("LOGIN_ID"));
				
				jsonRow.put("UNIQUE_ID", row.get("UNIQUE_ID"));
				jsonRow.put("LOGIN_ID", row.get("LOGIN_ID"));
				jsonRow.put("COMMENT", row.get("COMMENT"));
				// NAME is passed through the resource bundle as a key.
				jsonRow.put("NAME", rb.getString(row.get("NAME").toString()));
				jsonRow.put("ADDED_TIME", addedTime);
				jsonRow.put("IS_EDITED", row.get("IS_EDITED"));
				jsonRow.put("LAST_MODIFIED_TIME", modifiedTime);
				
				jsonComments.put(jsonRow);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return jsonComments;
	}
}
