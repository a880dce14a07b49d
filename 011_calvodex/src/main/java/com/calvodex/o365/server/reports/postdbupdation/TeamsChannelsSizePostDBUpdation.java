/*
 * Configures the inherited statistics pass for team channels: rows from O365TeamChannelMembers are
 * grouped by TEAM_CHANNEL_ID against O365TeamChannels OBJECT_ID, MEMBER_TYPE is read with each
 * row, and the MEMBERS, USER, GUEST and OWNER count columns are tied to the Member, User, Guest
 * and Owner types.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.ds.query.Column;

public class TeamsChannelsSizePostDBUpdation extends ObjectStatisticsUpdation
{
    @Override
    public void setBasicDetails () throws Exception
    {
        super.setBasicDetails();

        objectKeyColumn = Column.getColumn("O365TeamChannels","OBJECT_ID");
        memberShipKeyColumn = Column.getColumn("O365TeamChannelMembers", "TEAM_CHANNEL_ID");
        memberShipHashIdColumn = Column.getColumn("O365TeamChannelMembers", "HASH_ID");

        memberShipTableColumns.add(memberShipKeyColumn);
        memberShipTableColumns.add(Column.getColumn("O365TeamChannelMembers", "MEMBER_TYPE"));

        columnVsType.put("MEMBERS_COUNT",ObjectType.Member);
        columnVsType.put("USER_COUNT",ObjectType.User);
        columnVsType.put("GUEST_COUNT",ObjectType.Guest);
        columnVsType.put("OWNER_COUNT",ObjectType.Owner);
    }
}
