/*
 * Configures the inherited statistics pass for Teams: membership rows from O365TeamMembers are
 * grouped by TEAM_ID against O365Teams OBJECT_ID, MEMBER_TYPE is read with each row, and
 * MEMBERS_COUNT, USER_COUNT and GUEST_COUNT are tied to the Member, User and Guest types.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.ds.query.Column;

public class TeamSizePostDBUpdation extends ObjectStatisticsUpdation
{
    @Override
    public void setBasicDetails () throws Exception
    {
        super.setBasicDetails();

        objectKeyColumn = Column.getColumn("O365Teams", "OBJECT_ID");
        memberShipKeyColumn = Column.getColumn("O365TeamMembers", "TEAM_ID");
        memberShipHashIdColumn = Column.getColumn("O365TeamMembers", "HASH_ID");

        memberShipTableColumns.add(memberShipKeyColumn);
        memberShipTableColumns.add(Column.getColumn("O365TeamMembers", "MEMBER_TYPE"));

        columnVsType.put("MEMBERS_COUNT", ObjectType.Member);
        columnVsType.put("USER_COUNT", ObjectType.User);
        columnVsType.put("GUEST_COUNT", ObjectType.Guest);
    }

}
