package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowUtil
{
	/*
	 * The time summary is a JSON object whose first key names the unit (days, hours or minutes)
	 * and whose value is the amount to add to the schedule time.
	 */
	public static Long getSuccessiveTaskExecutionTime(String timeSummary, Long scheduleTime)
	{
		// On any parse failure the method returns 0 rather than null, so callers cannot tell
		// failure from a zero epoch time.
		Long time = 0L;
		String timeType = null;
		String timeValue = null;
		try {
			JSONObject obj = new JSONObject(timeSummary);
			Iterator<String> keys = obj.keys();
			if(keys.hasNext()){
				String key = keys.next();
				timeType = key;
				timeValue = obj.get(key).toString();
			}
			// If the summary has no keys, timeType stays null, the comparison throws, and the
			// catch leaves the result at 0. An unknown unit also returns 0, not the schedule time.
			// Example: {"...days": 2} adds 2 * 86,400,000 = 172,800,000 ms.
			if(timeType.equalsIgnoreCase("admp.reports.user_reports.logonhour_report.reportinput.days"))
				time = scheduleTime + Long.parseLong(timeValue) * 24L * 3600000L;
			else if(timeType.equalsIgnoreCase("admp.date_picker.common.text_hours"))
				time = scheduleTime + Long.parseLong(timeValue) * 3600000L;
			else if(timeType.equalsIgnoreCase("admp.date_picker.common.text_minutes"))
				time = scheduleTime + Long.parseLong(timeValue) * 60000L;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return time;
	}

	public static HashMap getUserObjectDetails(Long objectCreationId, String domainName)
	{
		HashMap prop = new HashMap();
		try {
			String samAccountName = "";
			String password = "";
			// Columns come from a search profile; SAM_ACCOUNT_NAME, PASSWORD and
			// DISTINGUISHED_NAME are always appended, so a duplicate entry yields a repeated
			// select column and a repeated criterion.
			ArrayList columns = SearchProfileHandler.getColumnsList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_KEY_ATTRIBUTES_SEARCH_PROFILE_ID,1);
			columns.add("SAM_ACCOUNT_NAME");
			columns.add("PASSWORD");
			columns.add("DISTINGUISHED_NAME");
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), objectCreationId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
			for(Object column: columns){
				query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", (String)column));
			}

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMAUNamingAttributes");
				List<Criteria> criteriaList = new ArrayList<Criteria>();
				while(it.hasNext()){
					Row r = (Row)it.next();
					for(Object column: columns){
						String columnName = (String)column;
						if(r.get(columnName)!=null){
							String value = (String)r.get(columnName);
							// Passwords from all rows are joined with commas in row order; every
							// other non-null column becomes an OR criterion for matching existing
							// users.
							if(columnName.equals("PASSWORD")){
								if(!password.equals(""))
									password = password+","+value;
								else
									password = value;
							}
							else {
								/* Wrap the GUID in curly braces when it does not already contain a left curly brace
								 */
								if(columnName.equals("OBJECT_GUID")){
									// Only the presence of '{' is checked, so a value with just a
									// leading brace is left unwrapped.
									boolean isPresent = value.contains(Character.toString('{'));
									if(!isPresent)
									{
										value = '{' + value + '}';
									}		
								}
								criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", columnName), value, 0));
							}
						}
					}
				}
				// parseUserNameMacro needs at least one criterion, since an empty list leaves its
				// criteria null.
				if(!criteriaList.isEmpty()){
					samAccountName = parseUserNameMacro(criteriaList,domainName);
				}
				if(!samAccountName.equals(""))
					prop.put("jsp.login.user_name", samAccountName);
				// The password key is always set once rows exist, even when empty; the user name
				// key is set only when a match was found.
				prop.put("admp.common.attrib_disp_name.password",password);
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return prop;
	}

	public static HashMap getEachUserObjectDetails(Long objectCreationId, String domainName)
	{
		HashMap userProperties = new HashMap();
		try {
			String samAccountName = "";
			String password = "";
			String fullName = "",logonName ="";
			String mail = "", manager = "";
			String mobile = "", objectGUID = "";
			String dName = "";
			List<Criteria> criteriaList = new ArrayList<Criteria>();
			Criteria criteria = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), objectCreationId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			// The join to ADSMUserGeneralDetails is on SAM_ACCOUNT_NAME. MOBILE is never selected,
			// so mobile stays empty unless the row carries it anyway.
			query.addJoin(new Join("ADSMAUNamingAttributes" , "ADSMUserGeneralDetails", new String[]{"SAM_ACCOUNT_NAME"}, new String[] {"SAM_ACCOUNT_NAME"}, 2));
			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "PASSWORD"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "LOGON_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "DISTINGUISHED_NAME"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("ADSMAUNamingAttributes");
			Row r;
			Criteria crit = null;
			while(iterator.hasNext())
			{
				r = (Row) iterator.next();
				Long userIndex = (Long) r.get("USER_INDEX");

				if(!userProperties.containsKey(userIndex.toString()))
					userProperties.put(userIndex.toString(), new HashMap());

				// Results are grouped per USER_INDEX. Values such as password, mail and mobile
				// carry over from earlier rows when the current row lacks them.
				HashMap prop = (HashMap) userProperties.get(userIndex.toString());
						if( r.get("SAM_ACCOUNT_NAME") != null )
						{
							samAccountName = (String) r.get("SAM_ACCOUNT_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), samAccountName, 0));
						}
						if( r.get("PASSWORD") != null )
							password = (String) r.get("PASSWORD");
						if( r.get("FULL_NAME") != null )
						{
							fullName = (String) r.get("FULL_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "FULL_NAME"), fullName, 0));
						}
						if( r.get("LOGON_NAME") != null )
						{
							logonName = (String) r.get("LOGON_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LOGON_NAME"), logonName, 0));
						}
						if( r.get("MOBILE") != null )
							mobile = (String) r.get("MOBILE");
						if( r.get("OBJECT_GUID") != null )
						{
							String str = (String) r.get("OBJECT_GUID");
							/* Wrap the GUID in curly braces when it does not already contain a left curly brace
							 */
							boolean isPresent = str.contains(Character.toString('{'));
							if(isPresent)
								objectGUID = (String) r.get("OBJECT_GUID");
							else 
							{
								objectGUID = '{' + (String)r.get("OBJECT_GUID") + '}';
							}
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), objectGUID, 0));
						}
						if( r.get("DISTINGUISHED_NAME") != null )
						{
							dName = (String) r.get("DISTINGUISHED_NAME");
							criteriaList.add(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), dName, 0));
						}
						// crit and criteriaList are shared across rows and never reset, so each
						// row's lookup ORs in the criteria of every earlier row as well.
						for(Criteria c: criteriaList){
							if(crit==null)
								crit = c;
							else
								crit = crit.or(c);
						}

						// The lookup is restricted to the given domain and to IS_DELETED equal to
						// 1; the same rule is applied in parseUserNameMacro.
						crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0));
						crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
						DataObject dataobj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", crit);
						if(!dataobj.isEmpty()){
							Iterator it = dataobj.getRows("ADSMUserGeneralDetails");
							// When several users match, the last row's name and non-null email
							// win.
							while(it.hasNext()){
								Row row = (Row)it.next();
								samAccountName = (String)row.get("SAM_ACCOUNT_NAME");
								if(row.get("EMAIL_ADDRESS")!=null)
									mail = (String)row.get("EMAIL_ADDRESS");
							}

						}

						if(!samAccountName.equals(""))
							prop.put("jsp.login.user_name", samAccountName);
						prop.put("admp.common.attrib_disp_name.password",password);
						prop.put("mail", mail);
						prop.put("mobile", mobile);
					}
		}catch(DataAccessException e){
			e.printStackTrace();
		}

		return userProperties;

	}

	public static String parseUserNameMacro(List<Criteria> criteriaList, String domainName){
		String samAccountName = "";
		Criteria crit =null; 
		try{
			for(Criteria c: criteriaList){
				if(crit==null)
					crit = c;
				else
					crit = crit.or(c);
			}
			// A null criteria list, meaning an empty input, throws a NullPointerException here;
			// only DataAccessException is caught, so it reaches the caller.
			crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
			DataObject dataobj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", crit);
			if(!dataobj.isEmpty()){
				Iterator iterator = dataobj.getRows("ADSMUserGeneralDetails");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					// Every matching user is returned as a comma-separated list of SAM account
					// names, for example "a,b".
					if(!samAccountName.equals(""))
						samAccountName = samAccountName+","+(String)row.get("SAM_ACCOUNT_NAME");
					else
						samAccountName = (String)row.get("SAM_ACCOUNT_NAME");	
				}

			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return samAccountName;
	}

	public static Long getRequestActionId(Long requestMonitorTaskId)
	{
		Long actionId = null;
		try{
			// Returns null when no task row exists or the lookup fails.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), requestMonitorTaskId, 0));
			Row row = dataObject.getRow("ADSMReqMonitorTask");
			if(row!=null){
				actionId = (Long)row.get("REQUEST_ACTION");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return actionId;
	}

	public static Integer getSubCategoryFromWFActionId(Long actionId){
		Integer subcategory = null;
		try{
			DataObject dataObj = DataAccess.get(AutomationConstants.ADSMWorkFlowActions,new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),actionId,0));		
			// getFirstValue takes the first matching action row; null is returned if the read
			// fails.
			subcategory = (Integer)dataObj.getFirstValue(AutomationConstants.ADSMWorkFlowActions, "SUB_CATEGORY");
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		return subcategory;
	}

	public static Integer getCategoryFromWFActionId(Long actionId)
	{
		Integer category = null;
		try {
			DataObject dataObj = DataAccess.get(AutomationConstants.ADSMWorkFlowActions,new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),actionId,0));
			// Same lookup as getSubCategoryFromWFActionId, but reading CATEGORY.
			category = (Integer)dataObj.getFirstValue(AutomationConstants.ADSMWorkFlowActions, "CATEGORY");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return category;
	}

	public static void getCertifiedObjectHistory(JSONObject timeVsHistory, Long requestId, Long loginId, Long taskDetailId, Long reqActionId, String taskName, ArrayList<HashMap> list, AdventNetResourceBundle rb){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "*"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "*"));
			selectQuery.addJoin(new Join(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP), Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS), new String[]{"TASK_OBJECT_ID_MAP"}, new String[]{"TASK_OBJECT_ID_MAP"}, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "REQ_MONITOR_TASK_ID"), taskDetailId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP);
			ArrayList<Long> taskObjectIdMaps = new ArrayList<Long>();
			ArrayList<Long> modifiedTime = new  ArrayList<Long>();
			while(iterator.hasNext())
			{
				String auditMessage = "";
				JSONObject objectHistory = new JSONObject();
				Row reqMonitorIdMapRow = (Row)iterator.next();
				Long taskObjectIdMap = (Long)reqMonitorIdMapRow.get("TASK_OBJECT_ID_MAP");
				// The join returns one map row per detail row, so the same TASK_OBJECT_ID_MAP can
				// repeat; only its first occurrence becomes a history entry.
				if(taskObjectIdMaps.contains(taskObjectIdMap))
				 continue;
				taskObjectIdMaps.add(taskObjectIdMap);
				String techName =  rb.getString((String)reqMonitorIdMapRow.get("TECHNICIAN_NAME"));
				Long time = (Long)reqMonitorIdMapRow.get("MODIFIED_TIME");
				Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
				String dateFormat = (String) dateTimeFormat.get("dateFormat");
				String timeFormat = (String) dateTimeFormat.get("timeFormat");
				Format formatter = new SimpleDateFormat(dateFormat);
				String date = formatter.format(new Date(time));
				Format timeFormatter = new SimpleDateFormat(timeFormat);
				String timeDetail = timeFormatter.format(new Date(time));
				// Exactly one detail row per map id is expected here; a missing one raises a
				// NullPointerException, which ends the whole loop through the catch below.
				Row reqMonitorDetailsRow = dataObject.getRow(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "TASK_OBJECT_ID_MAP"),taskObjectIdMap,0));
				String comments = (String)reqMonitorDetailsRow.get("COMMENTS");
				Integer certificationStatus = (Integer)reqMonitorDetailsRow.get("CERTIFICATION_STATUS");
				Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "TASK_OBJECT_ID_MAP"),taskObjectIdMap,0);
				Integer count = DBUtil.getCount(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, dataObject, criteria);
				Integer attributeId = 0;
				boolean hasData = false;
				Hashtable multipleValuesSids = new Hashtable();
				// The column list is cloned so that appending the MODIFIED_OBJ column below never
				// changes the caller's list between iterations.
				ArrayList<HashMap> list1 = (ArrayList)list.clone();
				HashMap revokeValColumn = new HashMap();
				ArrayList reportlist =  WorkFlow.getReqMonitorTaskAccObjectDetails(taskObjectIdMap, requestId, reqActionId, -1, 0, attributeId, list1, "false", multipleValuesSids, Boolean.FALSE, null, false, taskDetailId);
				boolean isACCResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId);
				// Revoked resource history is fetched only outside the result flow; the empty
				// object keeps later lookups from needing a null check.
				JSONObject certResourceValueList = isACCResultFlow ? new JSONObject() : WorkFlow.getRevokedResourcesHistory(taskObjectIdMap, null);
				objectHistory.put("date",date);
				objectHistory.put("time",timeDetail);
				if(certificationStatus.equals(ACCConstants.APPROVED_STATUS))
				{
					objectHistory.put("action",MessageFormat.format(rb.getString("admp.workflow.object_history.access_status_approved"),count));
					objectHistory.put("actionTypeClass","admp-green-txt");
				}
				else if(certificationStatus.equals(ACCConstants.REVOKED_STATUS))
				{
					objectHistory.put("action",MessageFormat.format(rb.getString("admp.workflow.object_history.access_status_revoked"),count));
					objectHistory.put("actionTypeClass","error-txt");
				}
				else
				{
					objectHistory.put("action", rb.getString("admp.workflow.object_history.status_pending_by"));
					objectHistory.put("actionTypeClass","link-yellow");
				}
				revokeValColumn = new HashMap();
				revokeValColumn.put("ATTRIB_LDAP_NAME", "ModifiedObjects");
				revokeValColumn.put("ATTRIB_DISP_NAME",rb.getString("admp.workflow.object_history.modified_access_disp_name"));
				revokeValColumn.put("ATTRIB_COLUMN_NAME", "MODIFIED_OBJ");
				revokeValColumn.put("ATTRIB_ID",1101455);
				revokeValColumn.put("RELATIONAL_TYPE",0);
				list1.add(revokeValColumn);
				objectHistory.put("requestorName",techName);
				objectHistory.put("auditMessage",auditMessage);
				objectHistory.put("comments",comments);
				objectHistory.put("imgPath","emberapp/assets/images/avatar.png");
				objectHistory.put("taskName",taskName);
				JSONObject moreDetails = new JSONObject();
				JSONArray colData = new JSONArray();
				JSONArray tableData = new JSONArray();
				if(reportlist.size()!=0)
				{
				hasData = true;
				}
				// Objects with no report rows are skipped entirely and never added to
				// timeVsHistory.
				if( hasData )
				{  		
					// Integer division: with 3 columns each gets 33%, so the widths may not sum to
					// 100. The width is computed over every column, including the OBJECT_GUID and
					// MESSAGE columns that are left out of the header.
					int columnWidth = 100/list1.size();
					for(int i=0; i<list1.size(); i++)
					{
						JSONObject colObj = new JSONObject();
						colObj.put("colWidth",columnWidth+"%");
						HashMap attributeProp = list1.get(i);
						String column = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
						if(!(column.equals("OBJECT_GUID") || column.equals("MESSAGE")))
						{
							String dispName = rb.getString((String)attributeProp.get("ATTRIB_DISP_NAME"));
							colObj.put("columnName",column);
							colObj.put("columnDispName",dispName);
							colData.put(colObj);
						}
					}
					for(int i=0 ; i<reportlist.size() ; i++)
					{
						JSONObject tableObj = new JSONObject();
						HashMap prop = (HashMap)reportlist.get(i);
						String guidValue = (String)prop.get("OBJECT_GUID");
						for(int j=0 ; j<list1.size(); j++)
						{
							HashMap attributeProp = list1.get(j);
							String column = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
							Integer attId = (Integer)attributeProp.get("ATTRIB_ID");
							// Report rows are keyed by the Integer attribute id, not by the column
							// name; a missing value is shown as "-".
							String val = (String)prop.get(attId);
							if(val == null )
								{
									val = "-";
								}
							else
							{
								val = rb.getString(val);

							}
							// For result-flow actions the MODIFIED_OBJ cell takes the looked-up
							// value like any other column; otherwise it holds the revoked
							// resources for this object's GUID, or null when the GUID has none.
							if(column.equals("MODIFIED_OBJ") && !isACCResultFlow)
							{
								tableObj.put(column,certResourceValueList.optJSONArray(guidValue));
							}
							else if(column.equals("OBJECT_GUID") || column.equals("MESSAGE"))
							{
							tableObj.put(column,val);
							}
							else
							tableObj.put(column,val);
						}
						tableData.put(tableObj);
					}
					moreDetails.put("cols",colData);
					moreDetails.put("data",tableData);
					objectHistory.put("moreDetails",moreDetails);
					// Two entries that share a modification time get 10 ms added so the second
					// does not overwrite the first under the same key; if a third entry lands on
					// the shifted value it is shifted only once, so it can still collide and
					// replace an earlier entry.
					if(modifiedTime.contains(time))
					{
						time = time+10;
					}
					modifiedTime.add(time);
					timeVsHistory.put(time.toString(),objectHistory);
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
