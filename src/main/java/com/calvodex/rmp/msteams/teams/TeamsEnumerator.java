package com.calvodex.rmp.msteams.teams;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.msteams.beans.MSTeam;
import com.calvodex.rmp.msteamsframework.enumeration.TeamsCollector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TeamsEnumerator implements Runnable{

    private Long o365AccountId;
    private Long spAccountId;
    private TeamsCollector teamsCollector;
    /**
     * The live teams of each enumerated account (by spAccountId), so getTeam sees the teams of all
     * accounts. An enumeration replaces its account's set only once the set is filled.
     */
    private static final Map<Long, Set<MSTeam>> msTeamsInLive = new ConcurrentHashMap<>();

    /**
     * Creates an enumerator for the teams of the given O365 account, using its application graph client.
     *
     * @param spAccountId
     * @param o365AccountId
     */
    public TeamsEnumerator(Long spAccountId, Long o365AccountId){

        // getClient returns null when client creation fails, so the collector may be built with a
        // null client.
        this.teamsCollector = new TeamsCollector(TeamsGraphClientManager.getInstance().getClient(o365AccountId,false));
        this.o365AccountId = o365AccountId;
        this.spAccountId = spAccountId;
    }

    @Override
    public void run() {
        try {
            LogWriter.msTeams.info(String.format("Teams Enumerator doWork called: o365AccountId = %d, spAccountId = %d", o365AccountId, spAccountId));
            doWork();
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in Teams Enumerator doWork for o365AccountId = " + o365AccountId + ", spAccountId = " + spAccountId + LogWriter.getStackTrace(ex));
            // Rethrown unchecked so an executor sees the failure after it is logged.
            throw new RuntimeException(ex);
        }
    }

    private void doWork() throws Exception {
        LogWriter.msTeams.info(String.format("Started enumerating MS Teams for tenant: %d", o365AccountId));
        try {
            //Enumeration process starts here.
            teamsCollector.startEnumeration();
            // Runs after startEnumeration, since it reads the teams the collector gathered.
            fillExistingTeams(); //Getting the teams available in live
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in TeamsEnumerator::doWork - " + LogWriter.getStackTrace(ex));
            throw ex;
        }
        LogWriter.msTeams.info(String.format("MS Teams Enumeration of %d has finished running and unlocked",o365AccountId));
    }

    private void fillExistingTeams() throws Exception {
        Map<String, String> teamsInLive = teamsCollector.getTeamsInLive();
        Set<MSTeam> teams = new HashSet<>();
        for (String team : teamsInLive.keySet()) {
            // Map keys are the team GUIDs and values the titles, matching MSTeam(title, guid).
            teams.add(new MSTeam(teamsInLive.get(team), team));
        }
        msTeamsInLive.put(spAccountId, teams);
        LogWriter.msTeams.info(String.format("TeamsEnumerator::fillExistingTeams, Existing Teams Count = %d", teams.size()));
    }

    /**
     * Searches the sets of all accounts; a set is never changed once published, so it is iterated
     * as is. Matching ignores case; returns null when nothing is enumerated or no GUID matches. A
     * team with a null GUID would throw here.
     */
    public static MSTeam getTeam(String guid) {
        for (Set<MSTeam> teamsInDb : msTeamsInLive.values()) {
            Iterator<MSTeam> itr = teamsInDb.iterator();
            while (itr.hasNext()) {
                MSTeam teamInDb = itr.next();
                if (teamInDb.teamGuid.equalsIgnoreCase(guid)) {
                    return teamInDb;
                }
            }
        }
        return null;
    }
}
