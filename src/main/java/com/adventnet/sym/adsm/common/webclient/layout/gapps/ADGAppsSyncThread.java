/*
 * Links Active Directory accounts to Google Workspace accounts on a background thread by rewriting
 * rows of the IAMObjectIds table. The caller supplies a map from email to AD object GUID and
 * per-tenant settings; run looks up Google object ids for those emails and rebuilds the links. For
 * emails that get no Google id on the first pass, it runs a Google Workspace report for each
 * matching domain and then looks them up once more. Old rows matching any involved GUID or Google
 * id are deleted before the new rows are added.
 */
package com.adventnet.sym.adsm.common.webclient.layout.gapps;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADGAppsSyncThread extends Thread
{
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	AdventNetResourceBundle rb;
	Long loginId;

	/**
	 * Each key is an email and each value is the AD object GUID for it; run removes entries
	 * through the key set view as their links are found.
	 */
	Hashtable<String, String> emailVsGuidMap = null;
    /**
     * Each value is a Properties object keyed by tenant id, read for WAAD_DOMAIN_ID and the
     * WAAD_DOMAINS list.
     */
    Hashtable GSuiteDetails = null;

	public ADGAppsSyncThread(Long loginId, AdventNetResourceBundle rb, Hashtable<String, String> emailVsGuidMap, Hashtable GSuiteDetails)
	{
		this.loginId = loginId;
		this.rb = rb;
		this.emailVsGuidMap = emailVsGuidMap;
		this.GSuiteDetails = GSuiteDetails;
	}

	public HashSet getDomainIds(Set<String> emailList)
	{
	    HashSet<Long> domainIds = new HashSet<>();

	    HashMap<String, Long> domains = new HashMap<>();
	    Set<String> tenantIds = GSuiteDetails.keySet();

	    for(String tenantId:tenantIds)
	    {
	        Properties domainProps = (Properties) GSuiteDetails.get(tenantId);
	        Long domainId = (Long) domainProps.get("WAAD_DOMAIN_ID");
	        ArrayList<String> waadDomains = (ArrayList<String>) domainProps.get("WAAD_DOMAINS");

	        for(String domain : waadDomains)
	        {
	            domains.put(domain, domainId);
	        }
	    }

	    for(String email : emailList)
		{
            if(email.split("@").length == 2)
            {
                domainIds.add(domains.get(email.split("@")[1]));
            }
		}

		return domainIds;
	}
	
	public void run()
	{
		// With no login, no tenant settings or empty settings there is nothing to sync or report,
		// so the thread ends at once.
		if (this.loginId == null || this.GSuiteDetails == null || this.GSuiteDetails.isEmpty())
		{
			return;
		}

        Connection connection = null;
        
        Hashtable resultSet = null;

        String email = "";
        String objId = "";
        Criteria crit = null;

        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            DataObject toBeUpdatedDS = CommonUtil.getPersistence().constructDataObject();
            Row row = null;

			Set<String> emailList = emailVsGuidMap.keySet();

            reportLogger.log(Level.FINE, "ADGAppsSyncThread called for "+emailList.size()+" User(s)");

            // ORs together one criterion per AD GUID, so the later delete covers every old link
            // held for these users.
            for (String email1 : emailList)
			{
			    if (crit == null)
			    {
			        crit = new Criteria(Column.getColumn("IAMOBJECTIDS", "AD_OBJECT_GUID"), emailVsGuidMap.get(email1), 0);
			    }
			    else
			    {
			        crit = crit.or(new Criteria(Column.getColumn("IAMOBJECTIDS", "AD_OBJECT_GUID"), emailVsGuidMap.get(email1), 0));
			    }
			}

            resultSet = GoogleAppMgmtHandler.getObjectIdFromEmail(emailList);

            Iterator result = resultSet.keySet().iterator();
            while (result.hasNext())
            {
                email = (String)result.next();
                objId = (String)resultSet.get(email);
                // Each Google id found is also added to the delete criteria, so a stale row
                // holding that id under another GUID is replaced too.
                crit = crit.or(Column.getColumn("IAMOBJECTIDS", "GAPPS_OBJECT_ID"), objId, 0);
                row = new Row("IAMObjectIds");
                // The GUID must be read before the remove below, because removing from the key set
                // view also drops the entry from emailVsGuidMap.
                row.set("AD_OBJECT_GUID", emailVsGuidMap.get(email));
                row.set("GAPPS_OBJECT_ID", objId);
                // A new Row instance is filled and added on every pass.
                toBeUpdatedDS.addRow(row);
                // Leaves in emailList only the emails that still have no Google id.
                emailList.remove(email);
            }

            // Clearing matters: if no report runs, the second loop below walks this empty table
            // and adds no duplicate rows.
            resultSet.clear();

            boolean isReportGenerated=false;
            if(emailList.size() > 0)
            {
                reportLogger.log(Level.FINE, "Google workspace report needed for "+emailList.size()+" User(s)");

                HashSet<Long> waadDomainIds = getDomainIds(emailList);

                // One report runs per distinct domain id, not per user, so ten unlinked users in
                // one domain trigger one report.
                for(Long waadDomainId : waadDomainIds)
                {
                    GAppsRefreshListener.runGAppsReport(55, loginId, waadDomainId, rb, true);
                    reportLogger.log(Level.INFO, "Google workspace report ran for WaadDomainId :: "+waadDomainId+" and report ran by :: "+loginId);

                    isReportGenerated = true;
                }
            }
            if(emailList.size() > 0)
            {
				if(isReportGenerated)
				{
					// Only a report that ran can add new Google ids, so the lookup is repeated
					// only then.
					resultSet = GoogleAppMgmtHandler.getObjectIdFromEmail(emailList);
				}
            }

			result = resultSet.keySet().iterator();
		    while (result.hasNext())
		    {
		        email = (String)result.next();
		        objId = (String)resultSet.get(email);

		        crit = crit.or(Column.getColumn("IAMOBJECTIDS", "GAPPS_OBJECT_ID"), objId, 0);

		        row = new Row("IAMObjectIds");
		        row.set("AD_OBJECT_GUID", this.emailVsGuidMap.get(email));
		        row.set("GAPPS_OBJECT_ID", objId);

			    toBeUpdatedDS.addRow(row);
		    }

			reportLogger.log(Level.FINE, "No of unlinked AD and Google workspace user(s) are : "+emailList.size());

            // Deleting first and then adding the collected rows replaces each user's link rather
            // than adding a second row for it.
            DataAccess.delete("IAMOBJECTIDS", crit);
            CommonUtil.getPersistence().add(toBeUpdatedDS);        
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (SQLException ex1)
            {
                // ignore
            }
        }
	}
}
