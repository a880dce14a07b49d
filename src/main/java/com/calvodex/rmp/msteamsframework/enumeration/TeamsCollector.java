package com.calvodex.rmp.msteamsframework.enumeration;

import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.TeamCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the teams of the tenant through Microsoft Graph (/teams, every page).
 */
public class TeamsCollector {

    private final GraphServiceClient graphServiceClient;
    /** Team GUID vs display name of the teams found by the last enumeration. */
    private final Map<String, String> teamsInLive = new ConcurrentHashMap<>();

    public TeamsCollector(GraphServiceClient graphServiceClient) {
        this.graphServiceClient = graphServiceClient;
    }

    public void startEnumeration() throws Exception {
        // The map is cleared first, so teams gone from the tenant drop out. A reader during the
        // enumeration sees a partly filled map.
        teamsInLive.clear();
        TeamCollectionResponse page = graphServiceClient.teams().get(requestConfiguration -> {
            // Only id and displayName are stored, so only those two fields are requested.
            requestConfiguration.queryParameters.select = new String[]{"id", "displayName"};
        });
        while (page != null) {
            if (page.getValue() != null) {
                for (Team team : page.getValue()) {
                    if (team.getId() != null) {
                        // Teams without an id are skipped. A missing name is stored as "" because
                        // ConcurrentHashMap refuses null values.
                        teamsInLive.put(team.getId(), team.getDisplayName() != null ? team.getDisplayName() : "");
                    }
                }
            }
            String nextLink = page.getOdataNextLink();
            // Pages are followed until one has no nextLink. The link is requested as given, with
            // no request configuration of its own.
            page = (nextLink == null || nextLink.isEmpty()) ? null : graphServiceClient.teams().withUrl(nextLink).get();
        }
        LogWriter.msTeams.info("TeamsCollector::startEnumeration, teams found = " + teamsInLive.size());
    }

    public Map<String, String> getTeamsInLive() {
        // This is the live map, not a copy, so a later enumeration changes what callers hold.
        return teamsInLive;
    }
}
