/*
 * Confirms email addresses for users whose primary email ends in a given domain and who are not
 * yet domain-verified or deleted. It pages through the joined user, mapping, discovered-user and
 * synced-user rows 20 at a time. It asks the user API to confirm each address, and when confirmed
 * it sets the verified flags on the user row and on both detail rows, then saves each page in one
 * update. Because confirmed users leave the filter, the next page offset grows only by the number
 * of users left unverified.
 */
package com.calvodex.wsmfw.apf.sync.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;

import java.util.Iterator;
import java.util.logging.Logger;

public class APFUserDomainVerification extends TaskEngineTask {

    @Override
    public void execute(long jobId) throws Exception
    {
        try
        {
            // Offset of the next page and page size for the user query.
            int startIndex = 0;
            int numberOfObjects = 20;
            String domainName = this.defaultInputs.get("DOMAIN_NAME");
            long currentUserZuid = Long.parseLong(this.defaultInputs.get("ZUID"));
            ADSSaSThreadLocal.initialize(currentUserZuid, ADSSaSThreadLocal.getCurrentZaaid());
            UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
            // A missing or empty domain is only logged, and processing continues.
            if (domainName == null || domainName.isEmpty())
            {
                Logger.getLogger(APFUserDomainVerification.class.getName()).info("Domain name is empty");
            }

            SelectQuery aaaUserQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            // The joins chain each user to its discovered-user mapping, then to the discovered
            // details and the synced details, each matched by the listed columns.
            aaaUserQuery.addJoin(new Join("AaaUser","APFDiscUserVsAAAUser",new String[] {"USER_ID"},new String[]{"AAA_USER_ID"},2));
            aaaUserQuery.addJoin(new Join("APFDiscUserVsAAAUser","APFDiscZohoUserDetails",new String[] {"DISCOVERED_USER_ID"},new String[]{"UNIQUE_ID"},2));
            aaaUserQuery.addJoin(new Join("APFDiscZohoUserDetails", "APFSyncZohoUserDetails", new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"} , 2));
            // 11: primary e-mail ends with "@" + domain, 0: equals
            aaaUserQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "PRIMARY_EMAIL"), "@" + domainName, 11)
                    .and(new Criteria(Column.getColumn("AaaUser", "IS_DOMAIN_VERIFIED"), Boolean.valueOf(false), 0))
                    .and(new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), Boolean.valueOf(false), 0)));

            // The key columns of each joined table are selected so that rows can be looked up and
            // updated within the fetched DataObject.
            aaaUserQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            aaaUserQuery.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
            aaaUserQuery.addSelectColumn(Column.getColumn("AaaUser", "IS_DOMAIN_VERIFIED"));
            aaaUserQuery.addSelectColumn(Column.getColumn("AaaUser", "PRIMARY_EMAIL"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFDiscZohoUserDetails", "UNIQUE_ID"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFDiscZohoUserDetails", "HAS_VERIFIED_MOBILE"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFSyncZohoUserDetails", "UNIQUE_ID"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFSyncZohoUserDetails", "HAS_VERIFIED_MOBILE"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "MAPPING_ID"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"));
            aaaUserQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"));


            // The paging relies on the query's row order staying stable between pages. Verified
            // users drop out of the filter, so the offset advances only past rows left unverified.
            aaaUserQuery.setRange(new Range(startIndex, numberOfObjects));
            DataObject userDO = CommonUtil.getPersistence().get(aaaUserQuery);
            // The loop ends on the first fetch that returns no AaaUser rows.
            while(userDO.containsTable("AaaUser"))
            {
                Iterator<Row> userItr = userDO.getRows("AaaUser");
                int unverifiedCount = 0;

                while(userItr.hasNext())
                {
                    Row aaaUserRow = userItr.next();
                    // Finds this user's mapping row by AAA_USER_ID equal to USER_ID, then uses
                    // each related row to locate the next joined row.
                    Row mappingRow = userDO.getRow("APFDiscUserVsAAAUser", new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserRow.get("USER_ID"), 0));
                    Row discUserRow = userDO.getRow("APFDiscZohoUserDetails", mappingRow);
                    Row syncBaseRow = userDO.getRow("APFSyncZohoUserDetails", discUserRow);
                    Long zuid = (Long) aaaUserRow.get("ZUID");
                    String primaryEmail = (String) aaaUserRow.get("PRIMARY_EMAIL");

                    try
                    {
                        // All three rows are updated only when confirmation succeeds. A false
                        // result leaves them unchanged and the user counts as unverified.
                        if(userAPI.confirmEmailAddress(zuid, primaryEmail))
                        {
                            aaaUserRow.set("IS_DOMAIN_VERIFIED", true);
                            discUserRow.set("HAS_VERIFIED_EMAIL", true);
                            syncBaseRow.set("HAS_VERIFIED_EMAIL", true);
                            userDO.updateRow(discUserRow);
                            userDO.updateRow(syncBaseRow);
                            userDO.updateRow(aaaUserRow);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure for one user is logged, and the loop moves on to the next
                        // user, who is counted as unverified.
                        Logger.getLogger(APFUserDomainVerification.class.getName()).severe("Exception while verifying domain for email : " + primaryEmail + e);
                    }
                    if(!Boolean.TRUE.equals(aaaUserRow.get("IS_DOMAIN_VERIFIED")))
                    {
                        unverifiedCount++;
                    }
                }
                // The changes for the whole page are saved in one update before the next page is
                // fetched.
                CommonUtil.getPersistence().update(userDO);
                // For example, on a page of 20 where 15 are confirmed, the 15 drop out of the
                // filter and the 5 unverified users remain at the front, so the offset moves from
                // 0 to 5 to skip past them.
                startIndex += unverifiedCount;
                aaaUserQuery.setRange(new Range(startIndex, numberOfObjects));
                userDO = CommonUtil.getPersistence().get(aaaUserQuery);
            }
        }
        catch(Exception e)
        {
            // Any other exception is logged at INFO and swallowed, so the job still ends normally.
            Logger.getLogger(APFUserDomainVerification.class.getName()).info("Exception while verifying domain name " + e);
        }
    }
}
