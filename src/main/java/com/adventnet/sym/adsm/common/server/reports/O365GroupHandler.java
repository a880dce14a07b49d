/*
 * Counts and reads Office 365 group rows from the O365Groups table, leaving out rows marked
 * deleted and limiting them to the current generation of the chosen report. The rows are scoped to
 * the account resolved from a WAAD domain id. getGroupsCount can first have the relevant reports
 * refreshed through init and then runs a COUNT(*) query, while getGroups runs a sorted, optionally
 * paged select of five columns. getGroupHashFromObjectId reuses getGroups to build per-group
 * property tables, and getIsDistributionGroup checks one group's recipient type. Failures are
 * printed and become 0, null, an empty table or false instead of being thrown.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365GroupHandler 
{
	
	/**
	 * Returns 0 when the query fails or yields no row.
	 */
	public static int getGroupsCount(Criteria criteria ,Long loginId,PopupReqParams popupReqParams,Long waadDomainId,String objectClass,JSONArray recipientType)
	{
		// Declared outside the try so the finally block can hand both the data set and the
		// connection to DBUtil for closing, even when the query was never run.
		Connection connection=null;
		Integer ret = null;
		String domainName =null;
		DataSet dataSet = null;
		Boolean requireDDG=false;
		try 
		{
			// The resolved account id scopes the report refresh, the account filter and the
			// generation criteria, so all three refer to the same account.
			Long O365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			String updateList =popupReqParams.getRefreshFlag();
			String sessionId=popupReqParams.getSessionId();
			AdventNetResourceBundle rb = popupReqParams.getRb();
			Criteria DDGReportGenCriteria = null;
			// The all-groups report id may be replaced below, and whichever id remains also drives
			// the generation criteria built later in this method.
			Long reportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(O365ReportConstants.OMP_ALL_GROUPS);
			Long  DDGReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId("DYNAMIC_DISTRIBUTION_GROUPS");
			ArrayList<Long> reportIdList  = new ArrayList<>();
			// For these object classes only distribution groups are counted; otherwise all groups
			// plus dynamic distribution groups are refreshed.
			if(objectClass != null && (objectClass.equalsIgnoreCase("WaadTenantId") || objectClass.equalsIgnoreCase("ADDomain") || objectClass.equals("fullAccessO365") || objectClass.equals("sendAsO365") || objectClass.equals("sendOnBehalfO365") || objectClass.equalsIgnoreCase("FcO365Refresh")))
	        {
	        	// Because reportId is overwritten, the generation criteria follow the
	        	// distribution-group report too. The count then matches what getGroups lists for
	        	// the same objectClass.
	        	reportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId("DISTRIBUTION_GROUP");
	        	reportIdList.add(reportId);
	        }
			else
			{
				reportIdList.add(reportId);
				reportIdList.add(DDGReportId);
			}
			// Reports are regenerated before counting only when the refresh flag is the string
			// "true".
			if(updateList != null && updateList.equalsIgnoreCase("true"))
	        {
				// init is called before any criteria are built, so the generation criteria read
				// further down are taken after the refresh has been requested.
				init(reportIdList,loginId,O365AccountId,rb,sessionId);
	        }
			
			String tableName = "O365Groups";
			// Unlike getGroups, the account filter is added here even when the resolved id is null
			// or -1.
			Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"),O365AccountId,QueryConstants.EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),true,QueryConstants.NOT_EQUAL));
    		
    		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    		Boolean applyOURestriction = popupReqParams.getApplyOURestriction();						
	        JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
	        // requireDDG is read only when the key is present. A value that getBoolean cannot read
	        // as a boolean throws, and the method returns 0.
	        if(inputParamsMap != null && inputParamsMap.has("requireDDG")){
				requireDDG=inputParamsMap.getBoolean("requireDDG");
				if(requireDDG){
					DDGReportGenCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(O365AccountId, DDGReportId);
				}
			}
	        // Workflow requests skip OU restriction unless IAM-apps delegation is asked for;
	        // getGroups applies the same rule.
	        if(inputParamsMap!= null && inputParamsMap.has("isWorkflow") && inputParamsMap.getBoolean("isWorkflow") && (inputParamsMap == null || !inputParamsMap.has("applyIamAppsDelegation") || !inputParamsMap.getBoolean("applyIamAppsDelegation"))) {
				applyOURestriction = false;
			}
	        if(applyOURestriction){
	        	O365DelegationUtil.addOURestrictionToQuery(popupReqParams.getAuthOUList(), null,null, false, waadDomainId, sq, "group", tableName);
	        }
	        // objectClass is dereferenced here, so a non-empty recipientType with a null
	        // objectClass throws and the count comes back 0.
	        if(recipientType!=null && recipientType.length() > 0 && !objectClass.equals("fullAccessO365") && !objectClass.equals("sendAsO365") && !objectClass.equals("sendOnBehalfO365")){
	        	// The JSON array becomes a String[] for the IN criteria. For example,
	        	// ["MailUniversalDistributionGroup","MailUniversalSecurityGroup"] keeps only rows
	        	// with those two recipient types.
	        	String[] recipientTypeArr = StrUtil.getStringArray(recipientType);
	        	Criteria filterCrit = new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"),recipientTypeArr,QueryConstants.IN);
	        	if(crit != null)
	        	{
	        		crit = crit.and(filterCrit);
	        	}
	        	else
	        	{
	        			crit = filterCrit;
	        	}
	        }
	        // Limits rows to the current generation of the report; the DDG generation is OR-ed in
	        // so both sets count when requireDDG is set.
	        Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(O365AccountId, reportId);
	        if(reportGenIdCriteria != null)
	        {
	        	// With requireDDG set, the filter becomes account AND not deleted AND
	        	// (groups-report generation OR DDG generation). When the main generation criteria
	        	// are null, the DDG criteria are dropped as well.
	        	if(DDGReportGenCriteria!=null){
	        		reportGenIdCriteria = reportGenIdCriteria.or(DDGReportGenCriteria);
	        	}
	        	crit = crit.and(reportGenIdCriteria);
	        }
	        
	        if(criteria == null)
	        {
	        	sq.setCriteria(crit);
	        }
	        else
	        {
	        	// The caller's criteria are ANDed with the built filter, so they can only narrow
	        	// the count, never widen it.
	        	sq.setCriteria(criteria.and(crit));
	        }
			// Selects COUNT(*); the loop keeps the value of the last row read.
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq,connection);
			while(dataSet.next())
			{
				ret = (Integer) dataSet.getValue(1);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return ret != null ? ret : 0;
	}
	
	public static DataObject getGroups(Criteria criteria , Integer startIndex , Integer numOfObjects , Long loginId , Long waadDomainId)
	{
		// With objectClass, recipientType and popupReqParams all null, no recipient or OU filter
		// applies and the all-groups report id stays. objectClass.equals is never reached because
		// the null recipientType check fails first.
		return getGroups(criteria, startIndex, numOfObjects, loginId, waadDomainId, null, null,null);
	}
	/**
	 * Unlike the count, the account filter is skipped when the account id is null or -1, and
	 * recipient-type filtering merges into the caller's criteria.
	 */
	public static DataObject getGroups(Criteria criteria , Integer startIndex , Integer numOfObjects , Long loginId , Long waadDomainId,String objectClass,JSONArray recipientType,PopupReqParams popupReqParams)
	{
		DataObject dataObj = null;
		try 
		{
			Long O365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			String tableName = "O365Groups";
			Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DELETED"),true,QueryConstants.NOT_EQUAL);
			
			// For example, with an id of -1 only the not-deleted and generation criteria remain,
			// so the account filter is not applied.
			if(O365AccountId != null && O365AccountId != -1)
			{
				crit = crit.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"),O365AccountId,QueryConstants.EQUAL));
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

			// As in the count, a non-empty recipientType with a null objectClass throws here; in
			// this method the caller gets null back.
			if(recipientType!=null && recipientType.length() > 0 && !objectClass.equals("fullAccessO365") && !objectClass.equals("sendAsO365") && !objectClass.equals("sendOnBehalfO365"))
			{
				String[] recipientTypeArr = StrUtil.getStringArray(recipientType);
				Criteria filterCrit = new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),recipientTypeArr,QueryConstants.IN);
				if(criteria != null)
				{
					// The recipient filter goes into the caller's criteria instead of crit. Both
					// are ANDed together below, so the result is the same.
					criteria = criteria.and(filterCrit);
				}
				else
				{
					criteria = filterCrit;
				}
			}
			if(popupReqParams != null && popupReqParams.getApplyOURestriction())
			{
				JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
				if(inputParamsMap == null || !inputParamsMap.has("isWorkflow") || !inputParamsMap.getBoolean("isWorkflow")
						|| (inputParamsMap != null && inputParamsMap.has("applyIamAppsDelegation") && inputParamsMap.getBoolean("applyIamAppsDelegation")))
				{
					O365DelegationUtil.addOURestrictionToQuery(popupReqParams.getAuthOUList(), null,null, false, waadDomainId, sq, "group", tableName);
				}
			}
			// Unlike getGroupsCount, no dynamic-distribution generation is ever ORed in here.
			Long reportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(O365ReportConstants.OMP_ALL_GROUPS);
			if(objectClass != null && (objectClass.equalsIgnoreCase("WaadTenantId") || objectClass.equalsIgnoreCase("ADDomain") || objectClass.equals("fullAccessO365") || objectClass.equals("sendAsO365") || objectClass.equals("sendOnBehalfO365") || objectClass.equalsIgnoreCase("FcO365Refresh")))
	        {
	        	reportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId("DISTRIBUTION_GROUP");
	        }
			Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(O365AccountId, reportId);
	        if(reportGenIdCriteria != null)
	        {
	        	crit = crit.and(reportGenIdCriteria);
	        }
	        
	        if(criteria == null)
	        {
	        	sq.setCriteria(crit);
	        }
	        else
	        {
	        	sq.setCriteria(criteria.and(crit));
	        }
			// Sorting ascending by display name gives each page of a ranged query a fixed order.
			sq.addSortColumn(new SortColumn(tableName, "DISPLAY_NAME",true));
			// startIndex -1 means no paging; any other value with numOfObjects forms the range.
			if(startIndex!=-1)
			{
				sq.setRange(new Range(startIndex, numOfObjects));
			}
			// Only these five columns are selected. getGroupHashFromObjectId reads four of them.
			String[] columns={"GROUP_ID","DISPLAY_NAME","EMAIL_ADDRESS","GROUP_TYPE","IDENTITY"};
			for(String columnss: columns)
			{
				sq.addSelectColumn(Column.getColumn(tableName, columnss));
			}
			// If anything above throws, dataObj stays null and callers get null.
			dataObj = CommonUtil.getPersistence().get(sq);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Maps GROUP_ID to properties renamed to the keys in columns; null values become empty
	 * strings.
	 */
	public static Hashtable getGroupHashFromObjectId(ArrayList objectId)
	{
		// The elements of objectId form the IN list that picks the groups. objectId itself must
		// not be null, because toArray is called before the try.
		Criteria crit = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), objectId.toArray(), QueryConstants.IN);
		// Uses the five-argument overload, so no recipient, OU or object-class filter applies.
		DataObject dataObj = getGroups(crit,-1,0,CommonUtil.ADMIN_LOGIN_ID,null);
		Hashtable groupHash = new Hashtable();
		try 
		{
		// The arrays are parallel: the value of dbColumns[i] is stored under columns[i]. For
		// example, GROUP_ID is stored as OBJECT_ID and GROUP_TYPE as GROUPTYPE.
		String[] columns = {"OBJECT_ID","DISPLAY_NAME","EMAIL_ADDRESS","GROUPTYPE"};
		String[] dbColumns = {"GROUP_ID","DISPLAY_NAME","EMAIL_ADDRESS","GROUP_TYPE"};
		// If getGroups failed, dataObj is null; the resulting exception is caught and an empty
		// table is returned.
		Iterator it = dataObj.getRows("O365Groups");
		while (it.hasNext())
		{
			Row groupRow = (Row) it.next();
			Properties prop = new Properties();
			String key = "";
			int iteration = 0;
			for(String column:dbColumns)
			{
				if(groupRow.get(column) != null)
				{
					prop.put(columns[iteration], groupRow.get(column));
				}
				else
				{
					prop.put(columns[iteration], "");
				}
				if(column.equalsIgnoreCase("GROUP_ID"))
				{
					// The map key is the raw GROUP_ID string. If two rows share an id, the later
					// row replaces the earlier one in groupHash.
					key = (String)groupRow.get(column);
				}
				iteration++;
			}
			groupHash.put(key,prop);
		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return groupHash;
	}
	
	
	/**
	 * True only when the group exists with a mail-enabled distribution or security recipient type;
	 * query errors give false.
	 */
	public static boolean getIsDistributionGroup(String groupObjectId)
	{
		try 
		{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Groups"));
		// Only GROUP_ID is selected, because the result is used just to test whether any row
		// matches.
		sq.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
		Criteria crit = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"),groupObjectId,QueryConstants.EQUAL);
		
		Criteria crit1 = new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),"MailUniversalDistributionGroup",QueryConstants.EQUAL);
		crit1 = crit1.or(new Criteria(Column.getColumn("O365Groups", "RECIPIENT_TYPE_DETAILS"),"MailUniversalSecurityGroup",QueryConstants.EQUAL));
		// Matches only when the id exists AND the type is one of the two mail-enabled values. No
		// deleted, account or generation filter applies, so a row marked deleted still yields
		// true.
		crit = crit.and(crit1);
		sq.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(sq);
		if(dataObj.isEmpty())
		{
			return false;
		}
		return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
		
	}
	public static void init(Long reportId, Long loginId,Long  O365AccountId,AdventNetResourceBundle rb)
    {
    	// Wraps the single id in a list and passes a null sessionId.
    	init(new ArrayList<Long>(Arrays.asList(reportId)), loginId, O365AccountId, rb, null);
    }
    
    /**
     * Each report is refreshed in order; an exception stops the remaining ones and is only
     * printed. sessionId is not used.
     */
    public static void init(ArrayList<Long> reportIdList,Long loginId,Long  O365AccountId,AdventNetResourceBundle rb,String sessionId)
    {
    	try
    	{
	    		for(Long reportId:reportIdList)
	    		{
	    			// A new listener is built for each report id with the same account id and
	    			// resource bundle.
	    			O365ReportRefreshListener listener=new O365ReportRefreshListener(O365AccountId, reportId, rb);
	    			listener.refreshO365Reports();
	    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace( );
    	}
    }
}
