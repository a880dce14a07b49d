/*
 * Builds a report of users who never logged on, collected from multiple domain controllers. The
 * LDAP filter matches person/user objects whose lastlogon is absent or 0. When the
 * LLTS_BASED_MULTIDC_REPORTS parameter is "true", the filter also requires lastlogontimestamp to
 * be absent or 0. start reads the container details from the request, prepares the description and
 * progress status, and then runs an Action that calls back into this listener. The two Criteria
 * methods apply the same rule to stored rows through LAST_LOGON_TIME and, when that parameter is
 * on, LAST_LOGON_TIMESTAMP.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class NeverLogonUsersListener extends InActiveListener 
{
    public Long getCategoryId()
    {
        Long categoryId = new Long(1003);
        return categoryId;
    }
    public NeverLogonUsersListener()
    {
        // Table whose logon columns the criteria methods below filter on; multiDC makes the Action
        // query each domain controller.
        lastLogonTableName = "ADSMUserGeneralDetails";
        mgmtIds = new int[]{1004, 1144, 1143, 1023, 1006,1145};
        multiDC = true;
    }

    public void getDescription(Object[] args)
    {
         // The single argument is the report domain text from start, which is substituted into the
         // localized description stored in desc.
         desc = MessageFormat.format(rb.getString("admp.reports.user_reports.never_logged_on.reportdesc_user_never_log_to_domain"), args);
    }

    public void doAction(Properties domainDetails,String distinguishedName,String dcName,ArrayList  attributeList, NativeListener listener,String filterString) throws Exception
    {
        // Queries with the inherited domainName and loginId fields; domainDetails, dcName and
        // filterString are not passed on.
        ADHandler.getUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }

    public String getSearchString(String filterString)
    {
         String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
         // The parameter value is compared case-insensitively, so "TRUE" also selects the stricter
         // filter that checks both logon attributes.
         if(isLLTSBasedReports.equalsIgnoreCase("true"))
		 return "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(&(|(!lastlogon=*)(lastlogon=0))(|(!lastlogontimestamp=*)(lastlogontimestamp=0))))";
         else
         return "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(!lastlogon=*)(lastlogon=0)))";
    }

    public static void updateCount(Hashtable dcVsGuidAndBadPwdCount,String columnName,String tableName){}

    public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response)
    {
	      HttpSession session  = request.getSession();
	      // Login id stored in the session identifies whose domains and containers the report may
	      // cover.
	      Long loginID = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

              // Any exception, such as missing containerDetails in the request, is printed and
              // swallowed, and then no Action is started.
              try{
                  checkAttributeList(attributeList);
                  HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
                  Hashtable domainVsExcludeChildOU = (Hashtable ) containerDetails.get("domainVsExcludeChildOU");
		  Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
                  Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
		  Hashtable excludedOUList = (Hashtable )containerDetails.get("excludedOUList");
                  ArrayList containerList = (ArrayList) containerDetails.get("containerList");
                  ArrayList domains = (ArrayList) containerDetails.get("domains");
                  // Groups the selected containers by domain for this login; the result drives
                  // both status tracking and the Action.
                  Hashtable reportDomains = this.getReportDomains(loginID, containerList, dnDomainNameMap);
                  request.setAttribute("multiDC", true);
                  // Left empty because getSearchString supplies the whole LDAP filter.
                  String filterString = "";
                  String reportDomain = getReportDomains(domains);
		  getDescription(new Object[]{reportDomain});
                  // The status controller is initialised with the domains before the Action
                  // starts, so progress updates have entries to report against.
                  statusController.init(reportDomains);
                  statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
                  Action action =  new Action(loginID, reportDomains, attributeList, filterString, this, dnDomainNameMap, multiDC, excludedOUList, domainVsExcludeChildOU);
                  action.start();
              }catch(Exception e){e.printStackTrace();}
    }
    public Criteria getMultiDCReportFilterCriteria(Criteria crit ,Long generationId , ReportFilterConfig rfConfig){
        try
        {
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            String  tableName = "ADSMUserGeneralDetails";
            String  columnName = "LAST_LOGON_TIME";		
            // With no incoming criteria, the LAST_LOGON_TIME test against 0 becomes the whole
            // criteria; otherwise it is ANDed onto the existing one.
            if (crit == null) {
                crit = new Criteria(Column.getColumn(tableName, columnName), Integer.valueOf(0), 0);
            } else {
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), Integer.valueOf(0), 0));
            }
            if(isLLTSBasedReports.equalsIgnoreCase("true"))
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), Integer.valueOf(0), 0));
      
        }catch(Exception e){
            // On failure, the criteria built up to that point, possibly null, is returned.
            e.printStackTrace();
        }
        return crit;
    }
        public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames) {
		try{
		    String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
		    String table = "ADSMUserGeneralDetails",tableName ;
		    String columnName = "LAST_LOGON_TIME";
		    tableName = table ;
		    if(crit==null){
			crit = new Criteria(Column.getColumn(tableName, columnName), Integer.valueOf(0), 0);
		    }else{
			crit  = crit.and(new Criteria(Column.getColumn(tableName, columnName), Integer.valueOf(0), 0));
		    }
		    if(isLLTSBasedReports.equalsIgnoreCase("true")) {
		       crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), Integer.valueOf(0), 0));
		    }

		    // Registers the table once so the caller's query includes it; a repeat call does not
		    // add a duplicate name.
		    if (!tableNames.contains(tableName)) {
                    tableNames.add(tableName);
                   }
		}catch(Exception e){
		    e.printStackTrace();
		}

		return crit ;
	}

}
