/*
 * Creates and edits risk assessment profiles, stored in the RAProfile table and two mapping
 * tables: one links a profile to source (host) ids, the other to policy ids. Each profile is tied
 * to a periodic scheduler entry. Creating a profile validates the name and host-policy overlap,
 * registers a schedule, then writes the profile row and all its mapping rows together. Editing
 * applies the same checks while excluding the profile itself, renames only on change and applies
 * set differences to the mappings. Removing a host deletes its mappings and disables every profile
 * this leaves with no source, and rescheduling swaps a profile's schedule for a new one built from
 * its stored name and interval.
 */
package com.calvodex.ads.fw.common.risk.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.RelationalAPIImpl;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskAssessmentProfileUtil
{

	/**
	 * Rejects the request before any scheduler or database write: a name already used by any
	 * profile, or another profile that already pairs one of these hosts with one of these
	 * policies, throws IllegalArgumentException. Only after both checks pass is the schedule
	 * created, because persistProfile needs the schedule id from the scheduler's reply to fill
	 * SCHEDULE_ID.
	 */
	public static void addNewFileReader(String profileName, List<String> hostIds, List<String> policyIds, int interval) throws Exception
	{
		if (isProfileNameExists(profileName, null))
		{
			throw new IllegalArgumentException(
					RiskAssessmentConstants.ValidationMessages.PROFILE_NAME_DUPLICATE_PREFIX + profileName);
		}

		if (isHostPolicyConflict(hostIds, policyIds, null))
		{
			throw new IllegalArgumentException(
					RiskAssessmentConstants.ValidationMessages.HOST_POLICY_CONFLICT);
		}

		JSONObject scheduleResult = getScheduleResult(profileName, interval);
		persistProfile(scheduleResult, profileName, hostIds, policyIds, interval);
	}

	/**
	 * Loads the profile with its current host and policy ids in one query and rejects an unknown
	 * id. It then validates the new name and host-policy pairs against other profiles, renames if
	 * needed, and writes only the mapping rows that differ. The interval and schedule are left
	 * unchanged, and an empty hostIds or policyIds list removes every current mapping of that
	 * kind.
	 */
	public static void editProfile(long profileId, String profileName, List<String> hostIds,
			List<String> policyIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(new Table(RiskAssessmentConstants.Tables.RA_PROFILE));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE,
				RiskAssessmentConstants.RAProfile.RA_PROFILE_ID));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE,
				RiskAssessmentConstants.RAProfile.PROFILE_NAME));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES,
				RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES,
				RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY,
				RiskAssessmentConstants.RAProfileVsPolicy.RA_POLICY_ID));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY,
				RiskAssessmentConstants.RAProfileVsPolicy.RA_PROFILE_ID));
		// LEFT joins keep the profile row in the result even when it has no hosts or no policies,
		// so an existing profile with empty mappings is not reported as missing.
		query.addJoin(new Join(RiskAssessmentConstants.Tables.RA_PROFILE,
				RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES,
				new String[]{RiskAssessmentConstants.RAProfile.RA_PROFILE_ID},
				new String[]{RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID},
				Join.LEFT_JOIN));
		query.addJoin(new Join(RiskAssessmentConstants.Tables.RA_PROFILE,
				RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY,
				new String[]{RiskAssessmentConstants.RAProfile.RA_PROFILE_ID},
				new String[]{RiskAssessmentConstants.RAProfileVsPolicy.RA_PROFILE_ID},
				Join.LEFT_JOIN));
		query.setCriteria(new Criteria(
				Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE,
						RiskAssessmentConstants.RAProfile.RA_PROFILE_ID),
				profileId, QueryConstants.EQUAL));

        DataObject resultDO = DBHandler.getPersistence().get(query);
        if (resultDO == null || resultDO.isEmpty())
        {
            throw new IllegalArgumentException(RiskAssessmentConstants.ValidationMessages.PROFILE_NOT_FOUND_PREFIX + profileId);
        }

        // Rows are read per table from the DataObject, and a result with no RAProfile row is
        // treated the same as no result.
        Iterator<Row> profileRows = resultDO.getRows(RiskAssessmentConstants.Tables.RA_PROFILE);
        if (!profileRows.hasNext())
        {
            throw new IllegalArgumentException(RiskAssessmentConstants.ValidationMessages.PROFILE_NOT_FOUND_PREFIX + profileId);
        }
        String currentName = (String) profileRows.next().get(RiskAssessmentConstants.RAProfile.PROFILE_NAME);

        Set<Long> currentHostIds = new HashSet<>();
        Iterator<Row> hostRows = resultDO.getRows(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES);
        while (hostRows.hasNext())
        {
            Long hid = (Long) hostRows.next().get(RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID);
            // Null ids are skipped, so a profile without mapping rows gives an empty current set.
            if (hid != null)
            {
                currentHostIds.add(hid);
            }
        }

        Set<Long> currentPolicyIds = new HashSet<>();
        Iterator<Row> policyRows = resultDO.getRows(RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY);
        while (policyRows.hasNext())
        {
            Long pid = (Long) policyRows.next().get(RiskAssessmentConstants.RAProfileVsPolicy.RA_POLICY_ID);
            if (pid != null)
            {
                currentPolicyIds.add(pid);
            }
        }

        // Passing the profile's own id excludes it, so keeping the current name does not count as
        // a duplicate.
        if (isProfileNameExists(profileName, profileId))
        {
            throw new IllegalArgumentException(RiskAssessmentConstants.ValidationMessages.PROFILE_NAME_DUPLICATE_PREFIX + profileName);
        }

        // Pairs already held by this profile are ignored; only pairs held by other profiles count
        // as a conflict.
        if (isHostPolicyConflict(hostIds, policyIds, profileId))
        {
            throw new IllegalArgumentException(RiskAssessmentConstants.ValidationMessages.HOST_POLICY_CONFLICT);
        }

        // The rename runs only when the name actually changes, so an unchanged name causes no
        // update.
        if (!profileName.equals(currentName))
        {
            UpdateQuery rename = new UpdateQueryImpl(RiskAssessmentConstants.Tables.RA_PROFILE);
            rename.setCriteria(new Criteria(
                    Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.RA_PROFILE_ID),
                    profileId, QueryConstants.EQUAL));
            rename.setUpdateColumn(RiskAssessmentConstants.RAProfile.PROFILE_NAME, profileName);
            DBHandler.getPersistenceObject().update(rename);
        }

        // Requested ids arrive as strings and are parsed to Long so they compare equal to the Long
        // values read from the database.
        applyMappingDiff(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES,
                RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID,
                RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID,
                profileId, currentHostIds, toLongSet(hostIds));

        applyMappingDiff(RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY,
                RiskAssessmentConstants.RAProfileVsPolicy.RA_PROFILE_ID,
                RiskAssessmentConstants.RAProfileVsPolicy.RA_POLICY_ID,
                profileId, currentPolicyIds, toLongSet(policyIds));
	}

	/**
	 * Parses each id with Long.parseLong, so a non-numeric id throws NumberFormatException before
	 * the diff it feeds is applied; duplicate ids collapse into one entry.
	 */
	private static Set<Long> toLongSet(List<String> ids)
	{
		Set<Long> out = new HashSet<>();
		for (String id : ids)
		{
			out.add(Long.parseLong(id));
		}
		return out;
	}

    /**
     * Brings one profile's mapping rows from current to desired with at most one delete and one
     * insert, leaving rows present in both sets untouched. For example, current {1,2,3} and
     * desired {2,3,4} give toRemove {1} and toAdd {4}, so only the row for 1 is deleted and a row
     * for 4 is added. Both sets are copied before removeAll, so the caller's sets stay as they
     * were.
     */
    private static void applyMappingDiff(String tableName, String profileFkColumn, String idColumn, long profileId,Set<Long> current, Set<Long> desired) throws DataAccessException
    {
        Set<Long> toAdd = new HashSet<>(desired);
        toAdd.removeAll(current);

        Set<Long> toRemove = new HashSet<>(current);
        toRemove.removeAll(desired);

        // Each step is skipped when its set is empty, so no IN criteria is built from an empty
        // array.
        if (!toRemove.isEmpty())
        {
            DeleteQuery del = new DeleteQueryImpl(tableName);
            // The delete is limited by the profile foreign key, so rows linking the same ids to
            // other profiles stay.
            del.setCriteria(new Criteria(
                    Column.getColumn(tableName, profileFkColumn),
                    profileId, QueryConstants.EQUAL)
                    .and(new Criteria(
                            Column.getColumn(tableName, idColumn),
                            toRemove.toArray(), QueryConstants.IN)));
            DBHandler.getPersistenceObject().delete(del);
        }

        if (!toAdd.isEmpty())
        {
            DataObject dataObject = new WritableDataObject();
            for (Long id : toAdd)
            {
                Row row = new Row(tableName);
                row.set(profileFkColumn, profileId);
                row.set(idColumn, id);
                dataObject.addRow(row);
            }
            DBHandler.getPersistenceObject().add(dataObject);
        }
    }

	/**
	 * Builds the parameters for a periodic schedule that runs every interval minutes, with a
	 * three-minute retry time, and returns the scheduler's JSON reply; callers read the new id
	 * from its ScheduleId entry.
	 */
	private static JSONObject getScheduleResult(String profileName, int interval) throws Exception
	{
		JSONObject params = new JSONObject();
		params.put(RiskAssessmentConstants.Scheduler.SCHEDULE_TYPE_KEY, RiskAssessmentConstants.Scheduler.PERIODIC_SCHEDULE);
		// The millisecond clock value makes the name differ on each call, so alterScanSchedule can
		// register a second schedule for the same profile name before deleting the old one.
		params.put("SCHEDULE_NAME", RiskAssessmentConstants.Scheduler.SCHEDULE_NAME_PREFIX + profileName + "_" + System.currentTimeMillis());
		params.put("SCHEDULE_CLASS",ObjectFactory.getImplClass(RiskAssessmentConstants.ObjectFactoryKey.SCHEDULE_CLASS));
		// The schedule runs on the thread pool reported by the RiskAssessmentAdapter singleton.
		params.put("THREAD_POOL", RiskAssessmentAdapter.getInstance().getThreadPool());
		params.put("TIME", new JSONObject().put("MINUTES", interval));
		params.put("RETRY_TIME", new JSONObject().put("MINUTES", 3));
		params.put("FREQUENCY", 5);
		params.put("FAIL_MAX_COUNT", 50);
		params.put("EXECUTE_IMMEDIATELY", true);
		SchedulerAdapter schedulerAdapter = ObjectFactory.getInstance().getScheduler();
		 return schedulerAdapter.addPeriodicRepetitiveSchedule(params, null);
	}

	/**
	 * Deletes every mapping of the host to any profile, then disables those of its profiles that
	 * are left without any source. Example: host 101 is in profiles 7 and 9, and profile 7 also
	 * has host 102; after the delete only profile 7 still has a source, so only profile 9 gets
	 * IS_ENABLED false. Profiles are disabled, not deleted, and their schedules are not touched
	 * here.
	 */
	public static void removeHost(Object hostId) throws DataAccessException
	{
		// The affected profiles are collected before the delete, since the mapping rows that
		// identify them are gone afterwards.
		Set<Object> affectedProfileIds = fetchProfileIdsForSource(hostId);
		DeleteQuery delete = new DeleteQueryImpl(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES);
		delete.setCriteria(new Criteria(
				Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID),
				hostId, QueryConstants.EQUAL));
		DBHandler.getPersistenceObject().delete(delete);
		// The early returns also avoid building IN criteria from an empty set.
		if (affectedProfileIds.isEmpty())
		{
			return;
		}
		// Drops profiles that still have another source mapped, leaving only those the delete made
		// empty.
		affectedProfileIds.removeAll(fetchProfileIdsWithAnySource(affectedProfileIds));
		if (affectedProfileIds.isEmpty())
		{
			return;
		}
        UpdateQuery update = new UpdateQueryImpl(RiskAssessmentConstants.Tables.RA_PROFILE);
        update.setCriteria(new Criteria(
                Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE,RiskAssessmentConstants.RAProfile.RA_PROFILE_ID),
                affectedProfileIds.toArray(), QueryConstants.IN));
        update.setUpdateColumn(RiskAssessmentConstants.RAProfile.IS_ENABLED, false);
        DBHandler.getPersistenceObject().update(update);
	}

	/**
	 * Returns the distinct profile ids that map the given source id, or an empty set when none do;
	 * the SOURCE_ID column is selected but not read.
	 */
	private static Set<Object> fetchProfileIdsForSource(Object hostId) throws DataAccessException
	{
		Set<Object> profileIds = new HashSet<>();
		SelectQuery query = new SelectQueryImpl(new Table(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID));
		query.setCriteria(new Criteria(
				Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID),
				hostId, QueryConstants.EQUAL));
        DataObject result = DBHandler.getPersistenceObject().get(query);
		if (result == null || result.isEmpty())
		{
			return profileIds;
		}
        Iterator<Row> rows = result.getRows(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES);
        while (rows.hasNext())
        {
            Row row = rows.next();
            profileIds.add(row.get(RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID));
        }
        return profileIds;
	}

	/**
	 * Returns those candidate profiles that still have at least one source mapping; removeHost
	 * calls it only with a non-empty candidate set.
	 */
	private static Set<Object> fetchProfileIdsWithAnySource(Set<Object> candidateProfileIds) throws DataAccessException
	{
		Set<Object> profileIds = new HashSet<>();
		SelectQuery query = new SelectQueryImpl(new Table(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID));
		query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID));
		query.setCriteria(new Criteria(
				Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID),
				candidateProfileIds.toArray(),QueryConstants.IN));
        DataObject result = DBHandler.getPersistenceObject().get(query);
        if (result == null || result.isEmpty())
        {
            return profileIds;
        }
        Iterator<Row> rows = result.getRows(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES);
        while (rows.hasNext())
        {
            Row row = rows.next();
            profileIds.add(row.get(RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID));
        }
        return profileIds;
	}

	/**
	 * Writes the profile row and every host and policy mapping row through a single add call. The
	 * profile id is generated up front because each mapping row must carry it before the add.
	 * JSONObject.getLong throws JSONException if the scheduler reply lacks ScheduleId, and in that
	 * case nothing is written.
	 */
	private static void persistProfile(JSONObject scheduleResult, String profileName, List<String> hostIds, List<String> policyIds, int interval) throws DataAccessException
	{
        long scheduleId = scheduleResult.getLong(RiskAssessmentConstants.Scheduler.SCHEDULE_ID_RESPONSE);
        long profileId = (Long) DBUtilHandler.generateUniqueId(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.RA_PROFILE_ID);
        DataObject dataObject = buildProfileDataObject(profileId, scheduleId, profileName, interval);
		for (String hostId : hostIds)
		{
			Row row = new Row(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES);
			row.set(RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID,profileId);
			// Ids are set as the strings received; unlike editProfile, nothing is parsed on this
			// path.
			row.set(RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID, hostId);
			dataObject.addRow(row);
		}
		for (String policyId : policyIds)
		{
			Row row = new Row(RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY);
			row.set(RiskAssessmentConstants.RAProfileVsPolicy.RA_PROFILE_ID, profileId);
			row.set(RiskAssessmentConstants.RAProfileVsPolicy.RA_POLICY_ID, policyId);
			dataObject.addRow(row);
		}
        DBHandler.getPersistenceObject().add(dataObject);
	}

	/**
	 * Builds the initial profile row: created now, never scanned (LAST_SCAN_TIME 0), status
	 * SCAN_STATUS_PENDING, enabled, and linked to the given schedule id.
	 */
	private static DataObject buildProfileDataObject(long profileId, long scheduleId, String profileName, int interval) throws DataAccessException
	{
		Row row = new Row(RiskAssessmentConstants.Tables.RA_PROFILE);
		row.set(RiskAssessmentConstants.RAProfile.RA_PROFILE_ID, profileId);
		row.set(RiskAssessmentConstants.RAProfile.PROFILE_NAME, profileName);
		row.set(RiskAssessmentConstants.RAProfile.CREATED_TIME, System.currentTimeMillis());
		row.set(RiskAssessmentConstants.RAProfile.LAST_SCAN_TIME, 0L);
		row.set(RiskAssessmentConstants.RAProfile.INTERVAL,(long) interval);
		row.set(RiskAssessmentConstants.RAProfile.LAST_SCAN_STATUS, RiskAssessmentConstants.RAProfile.SCAN_STATUS_PENDING);
		row.set(RiskAssessmentConstants.RAProfile.IS_ENABLED, true);
		row.set(RiskAssessmentConstants.RAProfile.SCHEDULE_ID, scheduleId);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		return dataObject;
	}

	/**
	 * Counts pairs of a source mapping and a policy mapping that belong to the same profile, where
	 * the source is in hostIds and the policy is in policyIds. For example, if profile 7 maps host
	 * 101 and policy 5, a request with hosts [101, 102] and policies [5] matches that pair, so the
	 * result is true. A profile that has the host but only other policies does not conflict, and
	 * excludeProfileId, when given, leaves out that profile's own pairs.
	 */
	private static boolean isHostPolicyConflict(List<String> hostIds, List<String> policyIds, Long excludeProfileId)
	{
		SelectQuery query = new SelectQueryImpl(new Table(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES));
		query.addJoin(new Join(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY,new String[]{RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID},new String[]{RiskAssessmentConstants.RAProfileVsPolicy.RA_PROFILE_ID},Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*").count());
		Criteria hostCriteria = new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES,RiskAssessmentConstants.RAProfileVsSources.SOURCE_ID), hostIds.toArray(),QueryConstants.IN);
		Criteria policyCriteria = new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_POLICY,RiskAssessmentConstants.RAProfileVsPolicy.RA_POLICY_ID), policyIds.toArray(),QueryConstants.IN);
		Criteria criteria = hostCriteria.and(policyCriteria);
		if (excludeProfileId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE_VS_SOURCES, RiskAssessmentConstants.RAProfileVsSources.RA_PROFILE_ID),excludeProfileId,QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(criteria);
		return toCount(RelationalAPIImpl.getCount(query)) > 0;
	}

	/**
	 * True when a profile other than excludeProfileId already has this name; a null
	 * excludeProfileId excludes nothing, as when creating a profile.
	 */
	private static boolean isProfileNameExists(String profileName, Long excludeProfileId)
	{
		SelectQuery query = new SelectQueryImpl(new Table(RiskAssessmentConstants.Tables.RA_PROFILE));
		query.addSelectColumn(Column.getColumn(null, "*").count());
		Criteria criteria = new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.PROFILE_NAME),profileName, QueryConstants.EQUAL, false);
		if (excludeProfileId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.RA_PROFILE_ID),excludeProfileId, QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(criteria);
		return toCount(RelationalAPIImpl.getCount(query)) > 0;
	}

	/**
	 * Returns the count only when getCount hands back an Integer; null or any other type is read
	 * as 0, which both checks treat as no match.
	 */
	private static int toCount(Object countObject)
	{
		if (countObject instanceof Integer)
		{
			return (Integer) countObject;
		}
		return 0;
	}

    /**
     * Reads only the columns alterScanSchedule needs, and returns null when no profile has this
     * id.
     */
    private static Row getProfileRow(long profileId) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(new Table(RiskAssessmentConstants.Tables.RA_PROFILE));
        query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.RA_PROFILE_ID));
        query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.PROFILE_NAME));
        query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.INTERVAL));
        query.addSelectColumn(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.SCHEDULE_ID));
        query.setCriteria(new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE, RiskAssessmentConstants.RAProfile.RA_PROFILE_ID),profileId, QueryConstants.EQUAL));
        DataObject resultDO = DBHandler.getPersistence().get(query);
        if (resultDO == null || resultDO.isEmpty())
        {
            return null;
        }
        return resultDO.getRow(RiskAssessmentConstants.Tables.RA_PROFILE);
    }

    /**
     * Replaces the profile's schedule with a new one built from its stored name and interval; an
     * unknown profile id is ignored. The new schedule is registered and its id stored before the
     * old one is deleted, so the profile row never points at a removed schedule. If registration
     * throws, the old schedule and the stored id stay as they were.
     */
    public static void alterScanSchedule(long profileId) throws Exception
    {
        Row row = getProfileRow(profileId);
        if (row == null)
        {
            return;
        }

        String profileName = (String) row.get(RiskAssessmentConstants.RAProfile.PROFILE_NAME);
        // INTERVAL is read as any Number, since buildProfileDataObject stores it as a long.
        int interval = ((Number) row.get(RiskAssessmentConstants.RAProfile.INTERVAL)).intValue();
        // Requires SCHEDULE_ID to be set; every profile written by persistProfile has one.
        long oldScheduleId = (Long) row.get(RiskAssessmentConstants.RAProfile.SCHEDULE_ID);

        JSONObject scheduleResult = getScheduleResult(profileName, interval);
        long newScheduleId = scheduleResult.getLong(RiskAssessmentConstants.Scheduler.SCHEDULE_ID_RESPONSE);

        UpdateQuery update = new UpdateQueryImpl(RiskAssessmentConstants.Tables.RA_PROFILE);
        update.setCriteria(new Criteria(Column.getColumn(RiskAssessmentConstants.Tables.RA_PROFILE,RiskAssessmentConstants.RAProfile.RA_PROFILE_ID),profileId, QueryConstants.EQUAL));
        update.setUpdateColumn(RiskAssessmentConstants.RAProfile.SCHEDULE_ID, newScheduleId);
        DBHandler.getPersistenceObject().update(update);

        // The scheduler's delete takes an array of ids, so the single old id is wrapped in a
        // JSONArray.
        ObjectFactory.getInstance().getScheduler().deleteSchedule(new JSONArray().put(oldScheduleId));
    }
}
