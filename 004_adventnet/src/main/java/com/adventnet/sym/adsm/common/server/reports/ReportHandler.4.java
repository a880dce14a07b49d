package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ReportHandler {
   private static String[] CustomAttribtableArray = {"ADSMUserCustomDetails","ADSMPasswordCustomDetails","ADSMGroupCustomDetails","ADSMComputerCustomDetails","ADSMExchangeCustomDetails","ADSMPolicyCustomDetails","ADSMContactCustomDetails",
       "ADSMOUCustomDetails"};

	public static Integer getSIDReportCount( Long generationId, ArrayList tableNames, Criteria c, String resultTableName, ReportFilterConfig reportFilterConfig, ESQueryBuilder colFilterQueryBuilder, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap) {
		Integer ret = null;
		Integer reportID = -1;
		String tableKey = "OBJECT_GUID";
		if(reportFilterConfig != null) {
			reportID = reportFilterConfig.getReportId();
		}
		// The key column counted depends on the result table; replication results use UNIQUE_ID,
		// linked objects COMBINED_GUID, and so on, with OBJECT_GUID as the default.
		if((resultTableName.equalsIgnoreCase("ADSMReplStatusResult")) || (resultTableName.equalsIgnoreCase("ADSMReplMgmtResult"))) {
			tableKey = "UNIQUE_ID";
		}
		else if(resultTableName.equalsIgnoreCase("ADSMLinkedObjsReportResult") ) {
			tableKey = "COMBINED_GUID";
		}
		else if(resultTableName.equalsIgnoreCase("GAppsUserReportResult")) {
			tableKey = "OBJECT_ID";
		}
		else if(reportID != null && reportID == 528) {//No I18N
			tableKey = "ACLS_ID";
		}
		else if(resultTableName.equalsIgnoreCase("ADSMACLsReportResult") || resultTableName.equalsIgnoreCase("ADSMShareReportResult")) {
			ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
			ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
			if(colFilterQueryBuilder != null) {
				queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");//No I18N
			}
			esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
			Long count = esSearchRetriever.getResultCount();
			return count.intValue();
		}
		try {
			Boolean isTempTableResult = Boolean.FALSE;
			// When a temporary table already holds this generation's results, it replaces the
			// result table and is keyed by UNIQUE_ID; it is not filtered by REPORT_GENERATION_ID,
			// because only the result table gets that criteria.
			if(useTableName(resultTableName)){
				String tempTableName = getResultAvailableForGenerationId(generationId);
				if(tempTableName != null){
					isTempTableResult = Boolean.TRUE;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
			}
			Column countColumn = Column.getColumn(resultTableName, tableKey);
			Criteria crit=null;
			if(isTempTableResult == false){
				crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"),generationId, 0);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
			for(int i=0;i< tableNames.size();i++){
				String tableName = (String)tableNames.get(i);
				// The inner check for "ADSMLinkedAttrMemberDetails" can never be true here, since
				// this condition already excludes that table, so tableUniqueKey always equals
				// tableKey.
				if (!tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails") && !(tableName.equals(resultTableName))) {
	                String tableUniqueKey = tableKey;
	                if (tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
	                    if (isMemberOfOrMembers.equalsIgnoreCase("memberOf")) {
	                        tableUniqueKey = "BACKLINK_OBJECT_ID";
	                    } else {
	                        tableUniqueKey = "FRONTLINK_OBJECT_ID";
	                    }
	                }
                    // custom attribute tables are joined with join type 1 instead of 2
                    int joinType = 2;
                    if(Arrays.asList(CustomAttribtableArray).contains(tableName)){
                        joinType = 1;
                    }
	                Join join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[]{tableKey}, new String[]{tableUniqueKey}, joinType);
	                sq.addJoin(join);
	            }
			}
			
			// Counting distinct keys keeps rows that the joins multiply from being counted twice;
			// the GPO version report counts every row instead.
			if(!(resultTableName.equalsIgnoreCase("ADSMGPOVersionReportResult"))){
				sq.addSelectColumn(countColumn.distinct().count());
			}else{
				Column col = Column.getColumn(null, "*");
				sq.addSelectColumn(col.count());
			}
			// The generation criteria and the caller's criteria are ANDed; either may be null on
			// its own.
			if(crit == null) {
				crit = c;
			}
			else if(c != null) {
				crit = crit.and(c);
			}
			
			if(reportFilterConfig !=null) {
				reportFilterConfig.getQueryForNotMemberOf(sq, resultTableName, tableKey);
			}
			
			// The map must hold a Boolean under "isMembersBasedListPresent" whenever it is
			// non-empty; a missing entry makes the unboxing throw, and the count then comes back
			// null.
			if(memberBasedCriteriaMap != null && !memberBasedCriteriaMap.isEmpty() && (Boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")) {
                CustomReportUtil.updateQueryForMemberOfCriteria(sq, resultTableName, isMemberOfOrMembers, (ArrayList)memberBasedCriteriaMap.get("memberbasedCritList"));
            }
			
            sq.setCriteria(crit);
            ret = DBUtil.getCount(sq);
             
		}catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
	}
	
   	/**
   	 * Reads the stored home page result counts and generation ids, grouped by domain.
   	 * 
   	 * @param domainName - domain to read, or null for all domains of the login
   	 * @param loginId - login whose results are read
   	 * @return Hashtable - domain name to a Hashtable holding "count" and "generationIds" Properties
   	 */
   	public static Hashtable getDailyReportResults(String domainName, Long loginId) {
   		Hashtable hash = new Hashtable();
   		try {
   			Criteria c = null;
   			// With a free edition or a single-domain license, only the selected domain may be
   			// read; a request for any other domain returns an empty table.
   			if(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().getLicenseProperty("Domains", "NumberOfDomains").equals("1")) {// No i18n
   				Properties p = HDTDomainHandler.getSelectedDomain(1L);
   				String d = p.getProperty("DOMAIN_NAME");
   				if(domainName != null && !d.equalsIgnoreCase(domainName)) {
   					System.out.println(" UnAuthorized Access to the Domain.");
   					return hash;
   				}
   				c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), d, 0);
   			} else {
   				if(domainName != null) {
   					c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domainName, 0);
   				}
   				else {
	   				// "All Domains" as the first entry expands to every configured domain.
	   				ArrayList configDomainList = HDTDomainHandler.getDomainNamesList(loginId);
	   				// An empty domain list throws at get(0); the exception is caught below and an
	   				// empty table is returned.
	   				if(((String)configDomainList.get(0)).equalsIgnoreCase("All Domains")){
	   					configDomainList = DomainUtil.getConfiguredDomainNamesList();		
	   				}
	   				if(configDomainList !=null && configDomainList.size() > 0){
	   					String[] domList = new String[configDomainList.size()];
	   					for(int k=0;k<configDomainList.size(); k++){
	   						domList[k] = (String) configDomainList.get(k);
	   					}
	   					if(c != null) {
	   						c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domList, 8));
	   					}
	   					else {
	   						c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domList, 8);
	   					}
	   				}else{
	   					c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), "", 1);
	   				}
   				}
   			}
   			// c is never null at this point: every branch above assigns it, and the empty list
   			// case uses a "not equal to empty string" criteria so the login filter still has
   			// something to attach to.
   			c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), loginId, 0));
   			DataObject obj = CommonUtil.getPersistence().get("ADSMHomeProps", c);
   			if(!obj.isEmpty()) {
   				Iterator it = obj.getRows("ADSMHomeProps");
   				while(it.hasNext()) {
   					Row r = (Row)it.next();
   					String domain = (String)r.get("DOMAIN_NAME");
   					Hashtable h = null;
   					// One entry is kept per domain; each result row adds its PROPERTY_NAME to
   					// "count", and also to "generationIds" when a generation id is stored.
   					if(hash.get(domain) == null) {
   						h = new Hashtable();
   						h.put("count",new Properties());
   						h.put("generationIds",new Properties());
   						hash.put(domain, h);
   					}
   					else {
   						h = (Hashtable)hash.get(domain);
   					}
   					Properties p = (Properties)h.get("count");
   					Properties p1 = (Properties)h.get("generationIds");
   					p.put(r.get("PROPERTY_NAME"), r.get("RESULT_COUNT")); //No I18N
   					if(r.get("REPORT_GENERATION_ID") != null){
   						p1.put(r.get("PROPERTY_NAME"), r.get("REPORT_GENERATION_ID"));
   					}
   				}
   			}
   		}
   		catch(Exception e) {
   			e.printStackTrace();
   		}
   		return hash;
   	}
    
    /**
     * Runs only the given reports against the default naming context of one domain.
     */
    public static void runSelectedReport(String domain,Long loginId, int[] reportIds){
    	ArrayList report_id = getReportInputs(reportIds);
        String dn = DomainUtil.getDefaultNamingContext(domain);
    	Hashtable domains = new Hashtable();
        domains.put(dn, domain);
        Hashtable containerList = getContainerList(domains, loginId);
        runDailyReport(domains, loginId, report_id, null, containerList, false,null ,true,false);
    }
    
    public static void runSelectedReport(String domain,Long loginId, Hashtable props){
    	// The "actionList" entry must be an int[]; a missing entry passes null on to
    	// getReportInputs.
    	int[] selectedUpdates = (int[])((int[]) props.get("actionList"));
        ArrayList report_id = getReportInputs(selectedUpdates);
        String dn = DomainUtil.getDefaultNamingContext(domain);
        Hashtable domains = new Hashtable();
        domains.put(dn, domain);
        Hashtable containerList = getContainerList(domains, loginId);
        runDailyReport(domains, loginId, report_id, null, containerList, false,null ,true,false);
    }
   /**
    * Runs the given reports for every configured domain under login id 1.
    */
   public static void runSignificantReports(ArrayList reportIds) {
	    Long loginId = Long.valueOf(1L);
        Hashtable domainList = new Hashtable();
        try {
	        Hashtable domains = DomainUtil.getConfiguredDomains();//Get all the configured domains.
	        Enumeration e = domains.keys();
	        while(e.hasMoreElements()){
	        	// A domain that fails to read is skipped, so the remaining domains still run.
	        	try {
	        		String dn = (String)e.nextElement();
	        		Properties p = (Properties)domains.get(dn);
	        		String domainName = p.getProperty("DOMAIN_NAME");//NO OUTPUT
	        		domainList.put(dn,domainName);
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        }
        }catch(Exception exp){
        	exp.printStackTrace();
        }
        Hashtable containerList = getContainerList(domainList, loginId);
    	runDailyReport(domainList, loginId, reportIds, null,containerList, false,null ,true,false);
    }
}
