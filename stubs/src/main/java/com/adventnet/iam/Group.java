// Stand-in for the maker's cloud identity service client (com.adventnet.iam): a group of an
// organisation as the identity service describes it, its attributes held under the names the
// product's sync stores them with (ZGID, GROUP_NAME, GROUP_MEMBERS_COUNT, GROUP_OWNER, ...).
package com.adventnet.iam;

import java.util.Map;

public class Group extends IAMRecord {

    public Group(Map<String, ?> attributes) {
        super(attributes);
    }

    public long getZGID() { return number("ZGID"); }
    public String getGroupName() { return string("GROUP_NAME"); }
    public int getMemberCount() { return integer("GROUP_MEMBERS_COUNT"); }
    public long getGroupOwnerZUID() { return number("GROUP_OWNER"); }
    public long getCreatedTime() { return number("CREATED_TIME"); }
    public String getDescription() { return string("DESCRIPTION"); }
    public String getZaid() { return string("ZAID"); }
    public long getZOID() { return number("ZOID"); }
    public String getDepartmentHead() { return string("DEPARTMENT_HEAD"); }
    public boolean isActive() { return flag("IS_ACTIVE"); }
    public int getType() { return integer("GROUP_TYPE"); }
    public boolean isServiceSyncEnabled() { return flag("IS_SERVICE_SYNC_ENABLED"); }
}
