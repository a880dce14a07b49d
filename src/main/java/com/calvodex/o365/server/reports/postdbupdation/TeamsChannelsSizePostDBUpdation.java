/*
 * Configures the inherited statistics pass for channel membership: O365TeamChannels rows are keyed
 * by OBJECT_ID, and O365TeamChannelMembers rows are grouped by TEAM_CHANNEL_ID with MEMBER_TYPE.
 * Four count columns, for members, users, guests and owners, are each tied to an ObjectType.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.ds.query.Column;

public class TeamsChannelsSizePostDBUpdation extends ObjectStatisticsUpdation {
    @Override
    public void setBasicDetails() {
        super.setBasicDetails();

        objectKeyColumn = Column.getColumn("O365TeamChannels", "OBJECT_ID");

        memberShipKeyColumn = Column.getColumn("O365TeamChannelMembers", "TEAM_CHANNEL_ID");
        memberShipHashIdColumn = Column.getColumn("O365TeamChannelMembers", "HASH_ID");
        memberShipTableColumns.add(memberShipKeyColumn);
        memberShipTableColumns.add(Column.getColumn("O365TeamChannelMembers", "MEMBER_TYPE"));

        columnVsType.put("MEMBERS_COUNT", ObjectType.Member);
        columnVsType.put("USER_COUNT", ObjectType.User);
        columnVsType.put("GUEST_COUNT", ObjectType.Guest);
        // OWNER_COUNT is the one column beyond the team-level setup.
        columnVsType.put("OWNER_COUNT", ObjectType.Owner);
    }
}
