// Stand-in for the maker's cloud identity service client (com.adventnet.iam): one member of a
// group, named by the user's ZUID.
package com.adventnet.iam;

public class GroupMember {

    private final long zuid;

    public GroupMember(long zuid) {
        this.zuid = zuid;
    }

    public long getZUID() {
        return zuid;
    }
}
