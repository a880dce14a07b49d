package com.calvodex.rmp.msteams.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.msteamsframework.util.TeamsCommonUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsBackupUtil {

    /**
     * Builds a relative path with the platform separator, e.g. backupId 7 and identifier 12 give
     * "msteams/7/12" on Unix or "msteams\7\12" on Windows.
     */
    public static String getBackupPath(long backupId, long backupIdentifier){
        return "msteams" + File.separator + backupId + File.separator + backupIdentifier;
    }

    public static String getBackupTempPath(long backupId){
        // The prefix always uses backslashes while the rest uses File.separator, so on a
        // non-Windows system the result mixes separators, e.g. "..\esdata\msteams/7/TempData".
        return "..\\esdata\\msteams" + File.separator + backupId + File.separator + "TempData";
    }

    /**
     * Returns a 44-character Base64 string (32 SHA-256 bytes). It hashes jObject.toString(), so
     * two objects with the same content but a different key order can give different hashes.
     */
    public static String getHashForTeam(JSONObject jObject) throws Exception{
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Compute the hash of the input string
            byte[] hashBytes = digest.digest(jObject.toString().getBytes(StandardCharsets.UTF_8));

            // Encode the hash bytes as a Base64 string
            return Base64.getEncoder().encodeToString(hashBytes);
        }catch (Exception ex){
            // Logs and then rethrows the same exception, so callers still see the failure.
            LogWriter.msTeams.severe("Exception while creating Hash for Team/Channel Object : "+ LogWriter.getStackTrace(ex));
            throw ex;
        }
    }

    /**
     * It will add the new Team change token into database.
     *
     * @param backupJobId - backup job id
     * @param objGuid - team guid
     * @param siteCollectionId - site collection id
     * @param siteId - web id
     * @param objectType - object type i.e, team data
     * @param changeToken - change token
     * @throws Exception
     */
    public static Long addTeamsData(long backupJobId,
                                     String objGuid,
                                     long siteCollectionId,
                                     long siteId,
                                     int objectType,
                                     String changeToken) throws Exception{

        // Inserts a new row every time and never checks for an existing one, so calling this twice
        // with the same key fields leaves duplicate rows that getRowDOForTeamsData will both
        // match.
        DataObject newDObj = new WritableDataObject();
        Row addRow = new Row("RMPSPChangeTokens");
        // Fills generated values such as UNIQUE_ID before the add, so the id can be read back from
        // this row once the insert has run.
        DataAccess.generateValues(addRow);
        addRow.set("BACKUP_JOB_ID", backupJobId);
        addRow.set("OBJECT_TYPE", objectType);
        addRow.set("SITE_COLLECTION_ID", siteCollectionId);
        addRow.set("SITE_ID", siteId);
        addRow.set("OBJECT_GUID", objGuid);
        addRow.set("CHANGE_TOKEN", changeToken);

        newDObj.addRow(addRow);
        CommonUtil.getPersistenceLite().add(newDObj);

        return (Long) addRow.get("UNIQUE_ID");
    }

    /**
     * update the latest Teams change token in database.
     *
     * @param backupJobId - backup job id
     * @param objGuid - Channel guid/team guid
     * @param siteCollectionId - site collection id
     * @param siteId - web id
     * @param objectType - object type i.e, either team data/channels data/channel posts data
     * @param changeToken - currentChangeToken
     * @throws Exception - exception if any
     */
    public static void updateTeamsData(long backupJobId,
                                        String objGuid,
                                        long siteCollectionId,
                                        long siteId,
                                        int objectType,
                                        String changeToken) throws Exception{
        // Expects the row to exist already. When nothing matches, getFirstRow has no row to give
        // back and the update cannot go through, so addTeamsData must run first for this key.
        DataObject dObj = getRowDOForTeamsData(backupJobId, objGuid, siteCollectionId,siteId,objectType);
        Row row = dObj.getFirstRow("RMPSPChangeTokens");
        row.set( "CHANGE_TOKEN" , changeToken );
        dObj.updateRow( row );

        CommonUtil.getPersistenceLite().update( dObj );
    }

    /**
     * gets the latest change token from RMPSPChangeTokens table
     *
     * @param backupJobId - backup job id
     * @param objGuid - Channel guid/team guid
     * @param siteCollectionId - site collection id
     * @param siteId - web id
     * @param objectType - object type i.e, team data/channels data/channel posts data
     * @throws Exception -
     */
    public static String getChangeTokenForTeamsData(long backupJobId,
                                                     String objGuid,
                                                     long siteCollectionId,
                                                     long siteId,
                                                     int objectType)throws Exception {
        // Stays null when no row matches, which callers can read as "no token saved yet".
        String currentChangeToken = null;
        DataObject dObj = getRowDOForTeamsData(backupJobId, objGuid, siteCollectionId,siteId,objectType);

        if (!dObj.isEmpty()){
            Iterator itr = dObj.getRows("RMPSPChangeTokens");
            // When duplicate rows match, each one overwrites the result, so the token from the
            // last row in iteration order wins.
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                // A null CHANGE_TOKEN column makes toString throw, and the exception reaches the
                // caller.
                currentChangeToken = row.get("CHANGE_TOKEN").toString();
            }
        }

        return currentChangeToken;
    }

    /**
     * Get Data Object for Change token table based on the backup job id,guid,site collection and web id
     *
     * @param backupJobId - backup job id
     * @param objGuid - Object guid is channel guid/team guid
     * @param siteCollectionId - site collection id please pass 0 if it is a team
     * @param siteId - web id
     * @param objectType - object type i.e, either team data/channels data/channel posts data
     * @return - DataObject containing row.
     * @throws Exception - throws exception
     */
    public static DataObject getRowDOForTeamsData(long backupJobId,
                                                   String objGuid, long siteCollectionId, long siteId, int objectType)
            throws Exception {
        // All five fields must match exactly (comparator 0 is equality). Pass 0 as
        // siteCollectionId for team-level rows so the lookup matches the value they were stored
        // with.
        Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_COLLECTION_ID"),
                (siteCollectionId), 0);
        criteria = criteria
                .and(new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), (backupJobId), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_GUID"), objGuid, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"), (siteId), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_TYPE"), objectType, 0));
        return CommonUtil.getPersistenceLite().get("RMPSPChangeTokens", criteria);
    }

    /**
     * Ms Teams Backup enabled status is used to find the Ms Teams backup is enabled or not
     * @param backupId - Backup Job ID
     * */
    public static boolean getTeamsBackupEnabledStatus(Long backupId){
        boolean isTeamsBackupEnabled = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), backupId, 0);
            DataObject dObj = CommonUtil.getPersistenceLite().get("RMPSPBackupJobs", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RMPSPBackupJobs");
                // A null column value is read as disabled instead of being unboxed.
                isTeamsBackupEnabled = row.get("IS_TEAMS_BACKUP_ENABLED") != null ? row.getBoolean("IS_TEAMS_BACKUP_ENABLED") : false;
            }
        } catch (Exception e) {
            // Any failure is logged and reported as disabled instead of being thrown.
            LogWriter.msTeams.severe("Exception in SPBackupServer.getTeamsBackupEnabledStatus: " + LogWriter.getStackTrace(e));
        }
        return isTeamsBackupEnabled;
    }

    /**
     * checkBackedUpPostItem method is used to find whether the particular Ms Teams post item is already backed up
     * @param etag - etag of the post item
     * @param backupOperationId - backupOperationId indicates the particular backup job
     **/
    public static boolean checkBackedUpPostItem(Long backupId, Long backupOperationId, Long siteId, String teamGuid, String channelGuid, String chatId, String etag){
        try {
            // The index pattern covers every msteamsdata index of this backup job through the
            // trailing wildcard.
            ESRetriever retriever = new ESRetriever("msteamsdata_" + backupId + "_*");

            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermQueryBuilder("id", chatId));
            query.must(ESQueryUtil.getTermQueryBuilder("etag", etag));
            query.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", siteId));
            query.must(ESQueryUtil.getTermQueryBuilder("teamGuid", teamGuid));
            query.must(ESQueryUtil.getTermQueryBuilder("channelGuid", channelGuid));
            // Counts an item backed up by this operation or any earlier one, so the same etag from
            // a previous run is seen as already stored.
            query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_OPERATION_ID", backupOperationId));

            retriever.setQuery(query);
            retriever.setIncludeAndExcludeFields(new String[]{"*"}, new String[]{});
            retriever.executeWithRetry();
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            // A lookup error falls through to false, which makes the caller treat the item as not
            // yet backed up.
            if (searchHits.size() > 0) return true;
        }catch (Exception e){
            LogWriter.msTeams.severe("Exception in SPBackupServer.getTeamsBackupEnabledStatus: " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * To check whether the site is a Team or not
     *
     * @param siteId - site id
     * @return - boolean value
     */
    public static boolean isTeamSite(Long siteId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), siteId, 0);
            query.setCriteria(criteria);
            DataObject dObj = DataAccess.get(query);
            // A site with no row is treated as not a team.
            if (dObj.isEmpty()) return false; // It is not a Team Site.
            Row row = dObj.getFirstRow("RMPSPSites");
            // Only a non-empty TEAM_GUID marks a team site. A failed query also gives false.
            if (row.getString("TEAM_GUID") != null && !row.getString("TEAM_GUID").isEmpty()) return true;
        } catch (Exception ex) {
            LogWriter.msTeams.info("Exception in checking Team Site : "+LogWriter.getStackTrace(ex));
        }
        return false;
    }

    /**
     * Fetches the list of channels which are already present in DB i.e. RMPSPChangeTokens
     *
     * @param backupJobId - backup job id.
     * @param siteId - web id.
     * @param siteCollectionId - site collection id.
     * @return - list of channels present in DB
     */
    public static synchronized HashMap<String, Long> getChannelsListFromDB(Long backupJobId, Long siteCollectionId,
                                                                    Long siteId) {
        // Maps each channel GUID to its UNIQUE_ID. If one GUID has several rows, the last one read
        // wins. An empty map means either that nothing was found or that the query failed.
        HashMap<String, Long> channelsInDB = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPChangeTokens"));
            query.addSelectColumn(Column.getColumn("RMPSPChangeTokens", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), backupJobId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_TYPE"),
                    SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal(), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_COLLECTION_ID"), siteCollectionId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"), siteId, 0));
            query.setCriteria(criteria);

            DataObject channelsObj = CommonUtil.getPersistenceLite().get(query);
            if (!channelsObj.isEmpty()) {
                Iterator itr = channelsObj.getRows("RMPSPChangeTokens");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    channelsInDB.put(row.getString("OBJECT_GUID"), row.getLong("UNIQUE_ID"));
                }
            }
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in getting channels in DB : " + LogWriter.getStackTrace(ex));
        }
        return channelsInDB;
    }


    /**
     * Reads the backed up channel data, marks it as deleted and removes the change tokens of the channel and its posts from DB.
     *
     * @param backupJobId - backup job id.
     * @param backupOperationId - backup operation id.
     * @param siteId - web id.
     * @param repositoryId - repository path id.
     * @param siteCollectionId - site collection id.
     * @param teamGuid - team guid.
     * @param channelGuid - channel guid.
     */
    public static synchronized JSONObject markDeletedChannelsInESAndDB(Long backupJobId, Long backupOperationId, Long repositoryId,
                                                               Long siteCollectionId, Long siteId, String teamGuid,
                                                               String channelGuid) {
        JSONObject channelObj = null;
        try {
            JSONObject channelParams = new JSONObject();
            channelParams.put("BACKUP_JOB_ID", backupJobId);
            channelParams.put("BACKUP_OPERATION_ID", backupOperationId);
            channelParams.put("WEB_ID", siteId);
            channelParams.put("TEAM_GUID", teamGuid);
            channelParams.put("CHANNEL_GUID", channelGuid);

            JSONArray channelsData = SPExplorerServer.getChannels(channelParams, false).getJSONArray("CHANNELS");
            // Each matching channel replaces channelObj, so only the last one decoded is returned.
            for (int i = 0; i < channelsData.length(); i++) {
                JSONObject tmpChannelObj = channelsData.getJSONObject(i);
                // Each entry is decrypted with the secret key of the backup operation that stored
                // it, not the key of the current operation.
                channelObj = StorageManagedNative.readData(repositoryId, tmpChannelObj.getLong("PATH_ID"), tmpChannelObj.getString("COUNTER"), (String) SPBackupUtil.getBackupDetails(Long.parseLong(tmpChannelObj.get("BACKUP_OPERATION_ID").toString()), "SECRET_KEY"));
                channelObj = TeamsCommonUtil.getDecodedData(channelObj.getString("data")); // Decoded channel data
                channelObj.put("IsDeleted", true);
                //Removing the unwanted details in channels which are only required for backup purpose.
                channelObj.remove("PATH_ID");
                channelObj.remove("FILE_PATH");
                channelObj.remove("BACKUP_OPERATION_ID");
                channelObj.remove("BACKUP_OPERATION_TIME");
            }

            // When no channel is found, channelObj is still null here, and the method returns null.
            LogWriter.msTeams.info(String.format("Deleting Channel and its posts change token in DB for backup id : %d Channel Name : %s (%s), Team Guid : %s", backupJobId, channelObj != null ? channelObj.optString("displayName") : null, channelGuid , teamGuid));
            try{
                DeleteQuery deleteQuery = new DeleteQueryImpl("RMPSPChangeTokens");
                Criteria criteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "BACKUP_JOB_ID"), backupJobId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_COLLECTION_ID"), siteCollectionId,0));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "SITE_ID"), siteId,0));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_GUID"), channelGuid,0));
                // Covers both the channel properties row and the channel posts row, so neither is
                // left behind for the removed channel.
                Criteria objectTypeCriteria = new Criteria(Column.getColumn("RMPSPChangeTokens", "OBJECT_TYPE"),SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal(),0);
                objectTypeCriteria = objectTypeCriteria.or(Column.getColumn("RMPSPChangeTokens", "OBJECT_TYPE"),SPConstants.SPFileType.CHANNEL_POST_ITEMS.ordinal(),0);
                criteria = criteria.and(objectTypeCriteria);
                deleteQuery.setCriteria(criteria);
                DataAccess.delete(deleteQuery);
                LogWriter.msTeams.info(String.format("Deleting Channel and its posts change token in DB for backup id : %d Channel Name : %s (%s), Team Guid : %s completed.", backupJobId, channelObj != null ? channelObj.optString("displayName") : null, channelGuid , teamGuid));
            }catch (Exception e){
                LogWriter.msTeams.severe("Exception in Deleting Channel and its posts change token in DB for backup id : "+backupJobId+" "+LogWriter.getStackTrace(e));
            }

        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in marking deleted channels : " + LogWriter.getStackTrace(ex));
        }
        return channelObj;
    }

    /**
     * Get the Team guid using Site id
     *
     * @param siteId - The id of the site for which the team guid should be returned.
     * @return The Team guid corresponding to the provided siteId.
     */
    public static String getTeamGuidUsingSiteId(Long siteId){
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), siteId, 0);
            query.setCriteria(criteria);
            DataObject dObj = DataAccess.get(query);
            // A missing site, a missing row and a query error all return null, so callers cannot
            // tell these cases apart.
            if (dObj.isEmpty()) return null; // It is not a Team Site.
            Row row = dObj.getFirstRow("RMPSPSites");
            if(row == null) return null;
            return row.getString("TEAM_GUID");
        } catch (Exception ex) {
            LogWriter.msTeams.info("Exception in checking Team Site : "+LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
