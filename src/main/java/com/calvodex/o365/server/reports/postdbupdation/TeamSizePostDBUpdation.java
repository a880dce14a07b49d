/*
 * Configures the inherited statistics pass to count team membership: O365Teams rows are keyed by
 * OBJECT_ID, and O365TeamMembers rows are grouped by TEAM_ID and carry MEMBER_TYPE. MEMBERS_COUNT,
 * USER_COUNT and GUEST_COUNT are each tied to an ObjectType.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.ds.query.Column;

public class TeamSizePostDBUpdation extends ObjectStatisticsUpdation {
    @Override
    public void setBasicDetails() {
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
