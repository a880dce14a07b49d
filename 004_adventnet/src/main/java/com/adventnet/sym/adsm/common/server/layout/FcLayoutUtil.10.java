package com.adventnet.sym.adsm.common.server.layout;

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
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

@SuppressWarnings({"rawtypes"})
public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants 
{
    // An explicit templateActionId overrides every field; otherwise the id comes from the field's
    // first attribute, taking the modify id for modify-object categories. Fields with no
    // attributes keep their current action id. Any exception is printed and leaves the remaining
    // fields untouched.
    public static void setActionIDsForFields(FcFormDataContainer fcFormDataContainer, Long templateCategoryId, Long templateActionId){
		
        try {
            boolean isModifyObjectCategory = isModifyObjectCategory(templateCategoryId);
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while(e.hasMoreElements()){
                FcLayoutField fcField = (FcLayoutField) e.nextElement();
                ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
                if(fcAttributesList != null && fcAttributesList.size() > 0){
                    FcAttributes fcAttributes = fcAttributesList.get(0);
                    Long actionId = null;
                    if(templateActionId == null){
                        if(isModifyObjectCategory){
                            actionId = fcAttributes.getModifyId();
                        } else {
                            actionId = fcAttributes.getActionId();
                        }
                    } else {
                        actionId = templateActionId;
                    }
                    fcField.setActionId(actionId);
                }
            }
        }catch (Exception e) {
        	e.printStackTrace();
        } 
	}
    
    // "-" selects the built-in formats tried in the else branch of the two-argument overload.
    public static Long getADLongValueForDate (String expiryDate) throws Exception{
        return getADLongValueForDate(expiryDate, "-");
    }
    /*
     * @param expiryDate : the expiry date.
     * @param formatType : date format e.g. ( dd/MM/yyyy or yyyy-MM-dd etc.), or "-" to try the built-in formats
     * @return : the expiryDate in the form of Long.
     */
     
    public static Long getADLongValueForDate (String expiryDate, String formatType) throws Exception {
        try {
            // "-1" short-circuits to 0 before any parsing; a null expiryDate fails here and
            // surfaces as the generic "Error in converting Date" exception.
            if (expiryDate.equals("-1")) {
                return 0L;
            }

            Date date = new Date();
            if(formatType != null && !formatType.equals("-")) {
                String regex = DateTimeUtil.regexConstructor(formatType);
                // A second pattern is built with "/" replaced by "-", so a caller format of
                // dd/MM/yyyy also accepts 25-12-2024.
                String regex1 = DateTimeUtil.regexConstructor(formatType.replaceAll("/", "-"));
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expiryDate);
                Pattern pattern1 = Pattern.compile(regex1);
                Matcher matcher1 = pattern1.matcher(expiryDate); 
                if(matcher.matches() || matcher1.matches()) {
                    // When the dashed variant matched, the format itself must be switched to
                    // dashes too, or SimpleDateFormat would fail on the separators.
                    if(matcher1.matches()) {
                    	formatType = formatType.replaceAll("/", "-");
                    }
                    DateFormat formatter = new SimpleDateFormat(formatType);
                    date = (Date) formatter.parse(expiryDate);
                    // Formats carrying an hour field go through getFileTime; date-only formats use
                    // getFileTimeFromSystemTime, and the built-in branches below follow the same
                    // split.
                    if(formatType.contains("HH") || formatType.contains("hh")) {
                        return DateTimeUtil.getFileTime(date.getTime());
                    }
                    return DateTimeUtil.getFileTimeFromSystemTime(date.getTime()); 
                }
            }
            else {
                // The five patterns differ in separators or length, so at most one can match and
                // the order of the checks below does not change the result.
                String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$"; // regex for MM-dd-yyyy
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expiryDate);          
                String regex1 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$"; // regex for yyyy/MM/dd
                Pattern pattern1 = Pattern.compile(regex1);
                Matcher matcher1 = pattern1.matcher(expiryDate);
                String regex2 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$"; // regex for yyyy/MM/dd HH:mm:ss
                Pattern pattern2 = Pattern.compile(regex2);
                Matcher matcher2 = pattern2.matcher(expiryDate);
                String regex3 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$"; // regex for yyyy/MM/dd hh:mm:ss a
                Pattern pattern3 = Pattern.compile(regex3);
                Matcher matcher3 = pattern3.matcher(expiryDate);
                String regex4 = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$"; // regex for yyyy-MM-dd HH:mm:ss
                Pattern pattern4 = Pattern.compile(regex4);
                Matcher matcher4 = pattern4.matcher(expiryDate);
                if(matcher.matches()) {
                    DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                    date =(Date)formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
                }
                else if(matcher1.matches()) {
                    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                    date = (Date)formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
                }
                else if(matcher2.matches()) {
                    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    date = (Date)formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTime(date.getTime());
                }
                else if(matcher3.matches()) {
                    // Locale.US makes the AM/PM marker parse independently of the server's default
                    // locale. The pattern allows hours 00 to 23 beside the marker, so the parsed
                    // value is reformatted as 24-hour text and parsed again before conversion.
                    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US);
                    DateFormat targetFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String convertedExpiryDate = targetFormatter.format(formatter.parse(expiryDate));
                    date = targetFormatter.parse(convertedExpiryDate);
                    return DateTimeUtil.getFileTime(date.getTime());
                }
                else if(matcher4.matches()) {
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = (Date)formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTime(date.getTime());
                }    
            }
            // Input that matches none of the accepted patterns is not rejected: date still holds
            // the current time from its initialisation, so the current instant is returned.
            return DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
        } catch(Exception e) {
            e.printStackTrace();
            throw new Exception("Error in converting Date");
        }
    }
    
    // Returns null when the query fails, so callers must handle a null DataObject.
    public static DataObject comboAttribs(String attribType, int range, int startIndex){
        DataObject obj=null;
        String tableName = "ADSMOrgAttributes";
        try{
            Criteria crit = new Criteria(Column.getColumn(tableName, "ORG_ATTRIB_TYPE"), attribType, 0);
            crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "FALSE", 0));
            SelectQuery query= new SelectQueryImpl(Table.getTable(tableName));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(tableName,"ORG_ATTRIB_NAME",true));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // A negative startIndex disables paging and returns all matching rows; otherwise range
            // rows are read from startIndex.
            if(startIndex > -1)
            	query.setRange(new Range(startIndex,range));
            obj = CommonUtil.getPersistence().get(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return obj;
    }
    
    // Counts the same non-deleted rows comboAttribs selects, so it can size paging; returns 0 on
    // failure.
    public static int comboAttribsCount(String attribType){
        int count = 0;
        String tableName = "ADSMOrgAttributes";
        try{
            Criteria crit = new Criteria(Column.getColumn(tableName, "ORG_ATTRIB_TYPE"), attribType, 0);
            crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "FALSE", 0));
            SelectQuery query= new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.setCriteria(crit);
            count = DBUtil.getCount(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }
    
    public static Hashtable getTeamsandChannelsvalIdvsVal(ArrayList teamsList, ArrayList channelsList)
    {
    	 DataSet dataSet = null;
         Connection connection=null;
         Hashtable<String,String> objectIdvsVal=new Hashtable<String,String>();
    	 try{
    		 SelectQuery query = new SelectQueryImpl(Table.getTable("O365Teams"));
    		 query.addJoin(new Join(Table.getTable("O365Teams"),Table.getTable("O365TeamChannels"), new String[]{"OBJECT_ID"}, new String[]{"TEAM_ID"},1));
             query.addSelectColumn(Column.getColumn("O365Teams","OBJECT_ID","TEAM_ID"));
             query.addSelectColumn(Column.getColumn("O365TeamChannels","OBJECT_ID","CHANNEL_ID"));
             query.addSelectColumn(Column.getColumn("O365TeamChannels","MEMBERSHIP_TYPE"));
             query.addSelectColumn(Column.getColumn("O365TeamChannels","DISPLAY_NAME","CHANNEL_DISPLAY_NAME"));
             query.addSelectColumn(Column.getColumn("O365Teams","DISPLAY_NAME","TEAMS_DISPLAY_NAME"));
             
             // A row qualifies when either its channel id or its team id is in the given lists, so
             // the lists select channels and whole teams independently.
             Criteria cri = new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"),channelsList.toArray(),8);
             Criteria cri1 = new Criteria(Column.getColumn("O365Teams", "OBJECT_ID"),teamsList.toArray(),8);
             cri=cri.or(cri1);
             query.setCriteria(cri);
             
             
             RelationalAPI relAPI = RelationalAPI.getInstance();
             connection = relAPI.getConnection();
             dataSet = relAPI.executeQuery(query, connection);
             
             while(dataSet.next())
             {
            	 String membershipType=(String )dataSet.getValue("MEMBERSHIP_TYPE");
            	 String valId="",val="",teamId="";
            	 
            	 // Channels whose membership type is not "standard" are keyed as team id, two
            	 // backslash characters, channel id, e.g. team T1 and channel C1 give the key
            	 // t1\\c1. Standard rows are keyed by the team id and carry the team's display
            	 // name. A null membership type throws and ends the loop.
            	 if(!membershipType.equalsIgnoreCase("standard"))
            	{
            	     valId=(String )dataSet.getValue("CHANNEL_ID");
            		 val=(String )dataSet.getValue("CHANNEL_DISPLAY_NAME");
            		 teamId=(String )dataSet.getValue("TEAM_ID");
            		 valId=teamId+"\\\\"+valId;
            		
            	}
            	 else
            	 {
            		 valId=(String )dataSet.getValue("TEAM_ID");
            		 val=(String )dataSet.getValue("TEAMS_DISPLAY_NAME");
            	 }
            	 
            	 // Keys are lower-cased, so ids differing only in case collapse, and a later row
            	 // replaces an earlier one with the same key.
            	 objectIdvsVal.put(valId.toLowerCase(), val);
             }
    		 
    	 }
    	 catch(Exception e)
    	    	{
    	    		e.printStackTrace();
    	    		// On failure the entries collected so far are returned; the finally block
    	    		// still closes the data set and connection.
    	    		return objectIdvsVal;
    	    	}
    	 finally
			{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
    	return objectIdvsVal;
    }
    public static DataObject getQueryForValidatingGAppGroups(String[] list, String domainName, HttpServletRequest request){
    	DataObject dataObj=null;
    	try{
    		String tableName = "GAppsGroupGeneralDetails";
    		SelectQuery query=new SelectQueryImpl(Table.getTable("GAppsGroupGeneralDetails"));
    		Long WaadDomainId=GoogleAppMgmtHandler.getWaadDomainIdUsingDomainName(domainName);
    		Criteria cri=new Criteria(Column.getColumn("GAppsGroupGeneralDetails","WAAD_DOMAIN_ID"),WaadDomainId,0);
    		cri=cri.and(new Criteria(Column.getColumn("GAppsGroupGeneralDetails","GROUP_EMAIL"),list,8));
    		query.setCriteria(cri);
    		query.addSelectColumn(Column.getColumn(null,"*"));
    		dataObj=CommonUtil.getPersistence().get(query);
    	}catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
    }
    @SuppressWarnings("rawtypes")
	public static DataObject getQueryForValidatingO365Groups(String[] list, String domainName, HttpServletRequest request){
    	DataObject dataObj=null;
    	try{
    		String tableName = "O365Groups";
    		Boolean isApplyOURestriction=false;
			ArrayList authOUList = new ArrayList();
    		SelectQuery sq=new SelectQueryImpl(Table.getTable(tableName));
    		Criteria criteria = null;
    		// The cached account id is preferred; the handler lookup is the fallback when the
    		// cache holds none.
    		Long o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
            if(o365AccountId == null)
            {
            	o365AccountId = O365MgmtHandler.getWaadDomainId(domainName);
            }
    		String waadTenantId = O365MgmtHandler.getWaadTenantId(o365AccountId);
    		// Delegation and OU restrictions are applied only when the account has a non-empty
    		// tenant id; otherwise only the deleted flag, account and id list filter the groups.
    		if(waadTenantId.length()>0)
			{
    			HttpSession session=request.getSession();
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
    			ArrayList delegatedO365Domains = authObject.getDelegatedIamAppDomains(waadTenantId, new int[] {3});
    			
    			Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, o365AccountId, "group","O365GroupGeneralDetails");
				if(authO365DomainCrit != null)	{
					if(criteria == null)
						criteria = authO365DomainCrit;
					else
					criteria = criteria.and(authO365DomainCrit);
				}
				
				if(authObject.getApplyOURestriction(o365AccountId, "group")){
					authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, waadTenantId);
					isApplyOURestriction = true;
				}
			}
    		Criteria crit=new Criteria(Column.getColumn(tableName,"IS_DELETED"),Boolean.valueOf(true),1);
    		if(o365AccountId!=null)
    		{
    			crit=crit.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),o365AccountId,0));
    		}
    		if(isApplyOURestriction){
    			O365DelegationUtil.addOURestrictionToQuery(authOUList,null, null, false, o365AccountId, sq, "group", tableName);	
			}
    		String[] columns={"GROUP_ID","DISPLAY_NAME"};
    		for(String columnss:columns)
    		{
    			sq.addSelectColumn(Column.getColumn(tableName,columnss));
    		}
    		Criteria listCriteria = new Criteria(Column.getColumn(tableName, "GROUP_ID"),list,8);
    		crit=crit.and(listCriteria);
    		// The delegated-domain criterion, when present, is ANDed in front of the base
    		// criteria.
    		if(criteria == null)
				sq.setCriteria(crit);
			else
				sq.setCriteria(criteria.and(crit));
			dataObj = CommonUtil.getPersistence().get(sq); 
    	}catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
    }
    
    public static String getQueryForValidatingAuthOrg(String[] list, String domainName, Long templateCategoryId, Long loginId, ADMPAuthObject authObject, Boolean isUnAuthOrg){
    	
    	String queryString = "";
    	try {
    		String tableName = "ADSMMailBoxObjects";
    		String [] objClassArray = {"user","contact","msExchDynamicDistributionList"};
    		String [] recipientType = {"-", "1", "8", "128", "4", "16", "32", "64", "2147483648", "8589934592", "17173869184", "34359738368"};
    		ArrayList<SelectQuery> queryList = new ArrayList<SelectQuery>();
    		boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
    		String [] attrArray = {"authOrg","unAuthOrg","dLMemSubmitPerms","dLMemRejectPerms"};
    		HashMap attribAndActionMap = getActionIdMapByLdapNames(templateCategoryId, attrArray, false);
    		Long roleActionId = (isUnAuthOrg)?(Long)attribAndActionMap.get("dLMemRejectPerms"):(Long)attribAndActionMap.get("dLMemSubmitPerms");
    		HashMap ouAndExcludeMap = null;
    		ArrayList ouList = new ArrayList();
    		// OU-based delegation is used only when the parameter is on and a non-zero action id
    		// exists for the attribute; otherwise the login's OU list is used.
    		if(isOuBasedDelegation && (roleActionId != null && roleActionId != 0))
			{
    			ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, authObject);
			}
			if(ouAndExcludeMap != null)
			{
				ouList = new ArrayList(ouAndExcludeMap.keySet());	
			}
			else {
				ouList = HelpdeskUtil.getOUList(domainName, loginId);	
			}
    		Table table = Table.getTable(tableName);
    		SelectQuery query = new SelectQueryImpl(table);
    		Column.getColumn(tableName, "NAME");
    		Column domainColumn = Column.getColumn(tableName, "DOMAIN_NAME");
    		Criteria criteria = new Criteria(domainColumn, domainName, 0);
    		criteria = criteria.and(new Criteria (Column.getColumn(tableName, "RECIPIENT_TYPE"), recipientType, 8));
    		// The clone is taken before the object-class filter, so the group query is not limited
    		// to users, contacts and dynamic lists; it is limited to Universal or unset group
    		// scope instead.
    		Criteria criteria1 = (Criteria) criteria.clone();
    		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_CLASS"),objClassArray,8 ));
    		Criteria ouCrit = null;
    		if(ouList != null && !ouList.isEmpty())
    		{
    			// A non-empty exclude map takes precedence and replaces the plain ends-with OU
    			// criterion.
    			if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty())
    			{
    				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList);
    			}
    			if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
    			{
    				ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
    			}
        		if(criteria != null){
        			criteria = criteria.and(ouCrit);
    			}
    			else{
    				criteria = ouCrit;
    			}
    			
    		}
    		
    		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), list, 8));
    		query.setCriteria(criteria);
    		query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME", "DISTINGUISHED_NAME_ALIAS"));
    		query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID", "OBJECT_GUID_ALIAS"));
    		queryList.add(query);
    		// Cloned before the join is added, so the first query stays join-free while both share
    		// the same aliased select columns needed for the union.
    		SelectQuery groupQuery = (SelectQuery) query.clone(); 
    		groupQuery.addJoin(new Join (tableName,"ADSMGroupGeneralDetails",new String[] {"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
    		Criteria groupCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Universal", 0);
    		groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), null, 0));
    		criteria1 = criteria1.and(groupCriteria);
    		if (loginId != null) {
    			String grouptableName = "ADSMGroupGeneralDetails";
    			String columnName = "DISTINGUISHED_NAME";
    			Criteria groupAuthCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName, ouList, ouAndExcludeMap);
    			if(groupAuthCriteria!=null){
    				criteria1 = criteria1.and(groupAuthCriteria);
    			}
    		}	
    		criteria1 = criteria1.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), list, 8));
    		groupQuery.setCriteria(criteria1);
    		queryList.add(groupQuery);
    		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
    		ArrayList unionQueryList = new ArrayList(); 
    		for(int q = 0; q < queryList.size(); q++){
    			unionQueryList.add(RelationalAPI.getInstance().getSelectSQL(queryList.get(q)));
    		}
    		// Both SELECTs are combined into a single union string keyed on OBJECT_GUID_ALIAS; an
    		// empty string is returned if building it fails.
    		queryString = queryGen .getUnionQuery(-1,-1,"OBJECT_GUID_ALIAS",true,unionQueryList);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return queryString;
    }
    
}
