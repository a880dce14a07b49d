/*
 * Recomputes each user's primary source as a scheduled job. For every rule criteria, it pages
 * through the matching users who were not changed manually. Users linked to the rule's app config
 * get that app config as primary, each page is saved, and the product is notified of the changes
 * keyed by ZUID. Users claimed by a rule are excluded from later rules and from a final query,
 * which APFPrimarySourceHandler resolves by source priority. Job status moves from RUNNING to
 * COMPLETED or ERROR, and in both cases a cache entry is removed and the end time is recorded.
 */
package com.calvodex.wsmfw.apf.applications.primarysource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFPrimarySourceTask extends TaskEngineTask {
    private static final Logger LOGGER = Logger.getLogger(APFPrimarySourceTask.class.getName());

    @Override
    public void execute(long jobId) throws Exception {
        LOGGER.log(Level.INFO, "APFPrimarySourceSettings :: Update primary source task started");

        // Every status and end-time update uses this unique id, not jobId. It is read before the
        // try block, so a failure here writes no status at all.
        Long uniqueId = APFPrimarySourceUtil.getJobUniqueId(jobId);
        JobsManager.updateJobStatus(uniqueId, "RUNNING");

        try {
            // source change requests per user (ZUID), passed on to the product as notification
            Map<Long, APFUserPrimarySourceChangeRequest> srcChangeReqs = new HashMap<>();
            // Maps app config id to app type; it feeds the change requests and the final priority
            // pass.
            Map<Long, ApplicationConstants.APFAppType> appConfigVsAppName = APFPrimarySourceUtil.getPrimarySourceVsAppType();

            // Maps each rule's criteria id to the app config id that the rule assigns as primary.
            Map<Long, Long> critIdVsPrimarySrc = APFPrimarySourceUtil.getCriteriaIdVsPrimarySrc();

            Map<Long, Criteria> critIdVsCriteria = APFPrimarySourceUtil.getCritIdVsCriteria(critIdVsPrimarySrc.keySet());

            List<Long> srcChangedUserIds = new ArrayList<>();

            Criteria isManuallyCriteria = new Criteria(Column.getColumn("AaaUser", "IS_PRIMARY_CHANGED_MANUALLY"), false, 0);
            // Every rule query and the final query share this criteria, so a filter added here
            // applies to all of them.
            Criteria commonCriteria = isManuallyCriteria;// this criteria will be used as a common criteria

            DataObject aaaUsersDO = null;

            // Page size. For example, 2500 matching users are read at offsets 0, 1000 and 2000,
            // and the read at 3000 comes back empty and ends the loop.
            final int LIMIT = 1000;

            Persistence persistence = CommonUtil.getPersistence();

            for (Long criteriaId : critIdVsCriteria.keySet()) {
                int startsFrom = 0;

                Criteria ruleCriteria = critIdVsCriteria.get(criteriaId);

                SelectQuery aaaUsersSQ = APFPrimarySourceUtil.getUpdateAfterSaveQuery(ruleCriteria);

                // ruleCriteria criteria: rule applied criteria, isManuallyCriteria: to remove manually changed users.
                Criteria criteria = ruleCriteria.and(commonCriteria);

                // exclude the users already handled by an earlier rule
                if(srcChangedUserIds.size() > 0){
                    // The id array is copied when this criteria is built, so users claimed while
                    // paging this same rule are not in it. When a user matches several rules, the
                    // rule processed first wins.
                    Criteria srcChangedCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), srcChangedUserIds.toArray(), 9);
                    criteria = criteria.and(srcChangedCriteria);
                }

                aaaUsersSQ.setCriteria(criteria);

                Long assignedPrimarySrc = critIdVsPrimarySrc.get(criteriaId);

                // loops for every LIMIT.
                while (true) {
                    aaaUsersSQ.setRange(new Range(startsFrom, LIMIT));

                    aaaUsersDO = persistence.get(aaaUsersSQ);

                    if (aaaUsersDO.isEmpty()) {
                        break;
                    }

                    Iterator<Row> aaaUsersItr = aaaUsersDO.getRows("AaaUser");

                    while (aaaUsersItr.hasNext()) {
                        Row aaaRow = aaaUsersItr.next();

                        // Super admins are skipped without being recorded, so they are not
                        // excluded from the final priority query.
                        if (APFPrimarySourceUtil.isSuperAdmin(aaaRow)) {
                            continue;
                        }

                        Long userId = (Long) aaaRow.get("USER_ID");

                        Criteria isUserInAssignedSrc = new Criteria(Column.getColumn("APFDiscUserVsAAAUser",
                                "APP_CONFIG_ID"), assignedPrimarySrc, 0)
                                .and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), userId, 0));

                        // A user gets the rule's source only if linked to that app config.
                        // Otherwise the user is left for later rules or for the priority pass.
                        if (!APFPrimarySourceUtil.isUserInAssignedSrc(isUserInAssignedSrc)) {
                            continue;
                        }

                        Long currentPrimarySrc = (Long) aaaRow.get("PRIMARY_APP_CONFIG_ID");

                        // Objects.equals treats a null current source as different from the
                        // assigned one. When the two are already equal nothing is written or
                        // notified, but the user is still recorded below as claimed.
                        if (!Objects.equals(currentPrimarySrc, assignedPrimarySrc)) {
                            aaaRow.set("PRIMARY_APP_CONFIG_ID", assignedPrimarySrc);
                            aaaUsersDO.updateRow(aaaRow);

                            // change request for the notification
                            Long zuid = (Long) aaaRow.get("ZUID");
                            APFUserPrimarySourceChangeRequest srcChangeRequest = APFPrimarySourceUtil.getSrcChangeReq(appConfigVsAppName, currentPrimarySrc, assignedPrimarySrc);
                            srcChangeReqs.put(zuid, srcChangeRequest);
                        }

                        // users of src changed. Used to exclude src changed users from the rule application
                        srcChangedUserIds.add(userId);
                    }

                    // Saves all rows changed on this page in one call, before the notification is
                    // sent.
                    persistence.update(aaaUsersDO);

                    // notify about src change
                    APFPrimarySourceUtil.notifySrcChangeToProduct(srcChangeReqs);

                    // Clearing the map keeps each notification to its own page's changes.
                    srcChangeReqs.clear(); // clean up
                    startsFrom += LIMIT; // Change the start to next range
                }
            }

            // to apply src priority for users who doesn't match the above criteroia. Users whose src changed by a rule is excluded
            SelectQuery aaaUsersSQ = new SelectQueryImpl(Table.getTable("AaaUser"));
            aaaUsersSQ.addSelectColumn(Column.getColumn(null, "*"));
            // Joins each user to their discovered-user links, matching USER_ID to AAA_USER_ID.
            aaaUsersSQ.addJoin(new Join("AaaUser", "APFDiscUserVsAAAUser", new String[]{"USER_ID"}, new String[]{"AAA_USER_ID"}, 2));

            // IS_PRIMARY_CHANGED_MANUALLY criteria is already being added
            Criteria ruleNotAppliedUsersCriteria = commonCriteria;

            // When no user was claimed, the final query filters only by the manual-change
            // criteria.
            if (srcChangedUserIds.size() != 0) {
                ruleNotAppliedUsersCriteria = ruleNotAppliedUsersCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), srcChangedUserIds.toArray(), 9));
            }

            aaaUsersSQ.setCriteria(ruleNotAppliedUsersCriteria);

            APFPrimarySourceHandler.updatePrimaryBySrcPriority(aaaUsersSQ, appConfigVsAppName);

            JobsManager.updateJobStatus(uniqueId, "COMPLETED");

        } catch (Exception e) {
            // Marks the job failed and rethrows so the caller also sees the failure; the
            // completion log below is then skipped.
            JobsManager.updateJobStatus(uniqueId, "ERROR");
            LOGGER.log(Level.SEVERE, "APFPrimarySourceSettings :: Exception occured in update primary source task. Space Name :: " + ADSSaSThreadLocal.getCurrentZaaid(), e);
            throw e;
        } finally {
            // Runs on success and failure alike: it removes the cache key in this literal and
            // records the end time.
            CacheHandler.removeCache("\u00cfS_PRIMARY_SOURCE_UPDATE_SCHEDULED");
            JobsManager.updateJobEndTime(uniqueId, System.currentTimeMillis());
        }

        LOGGER.log(Level.INFO, "APFPrimarySourceSettings :: Update primary source task completed");
    }
}
