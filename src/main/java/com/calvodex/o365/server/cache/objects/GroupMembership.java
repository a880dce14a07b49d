/*
 * Records, for one group, which members belong to it, sorted into one list per member type code.
 * Callers feed members in through addMember, and unsupported codes are dropped without notice.
 * They read them back per type through getMembers. Cache lookups through get and getAllValues only
 * ever expose the group reference id, and set does nothing, so the member lists change only
 * through addMember.
 */
package com.calvodex.o365.server.cache.objects;

import java.util.ArrayList;
import java.util.List;

public class GroupMembership extends AbstractCacheObject<Integer>
{
    private int groupReferenceId;
    /**
     * Position value kept for callers through setIndex and getIndex; nothing in this class reads
     * it.
     */
    private int index;
    private ArrayList<Integer> userMembers = new ArrayList<>();
    private ArrayList<Integer> guestMembers = new ArrayList<>();
    private ArrayList<Integer> groupMembers = new ArrayList<>();
    private ArrayList<Integer> contactMembers = new ArrayList<>();
    private ArrayList<Integer> deviceMembers = new ArrayList<>();
    private ArrayList<Integer> servicePrincipalMembers = new ArrayList<>();
    private ArrayList<Integer> unknownMembers = new ArrayList<>();

    public GroupMembership(int groupReferenceId)
    {
        this.groupReferenceId = groupReferenceId;
    }

    // member type codes: 0 unknown, 2 user, 3 guest, 4 group, 5 contact, 6 device, 11 service principal
    public void addMember(int memberId, int type)
    {
        // Codes without a case, such as 1, 7 or 12, fall to the default and the member is
        // discarded.
        switch(type)
        {
            case 0:
                unknownMembers.add(memberId);
                break;
            case 2:
                userMembers.add(memberId);
                break;
            case 3:
                guestMembers.add(memberId);
                break;
            case 4:
                groupMembers.add(memberId);
                break;
            case 5:
                contactMembers.add(memberId);
                break;
            case 6:
                deviceMembers.add(memberId);
                break;
            case 11:
                servicePrincipalMembers.add(memberId);
                break;
            default:break;
        }
    }

    public int getGroupReferenceId() {
        return groupReferenceId;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it alter this group's
     * membership; an unsupported code returns null.
     */
    public ArrayList<Integer> getMembers(int type) {
        switch(type)
        {
            case 0: return unknownMembers;
            case 2: return userMembers;
            case 3: return guestMembers;
            case 4: return groupMembers;
            case 5: return contactMembers;
            case 6: return deviceMembers;
            case 11: return servicePrincipalMembers;
            default: return null;
        }
    }

    /**
     * The key is ignored, and every lookup answers with the group reference id.
     */
    @Override
    public Object get(Object key) {
        return groupReferenceId;
    }

    /**
     * Left empty, so cache writes through this method never change the object.
     */
    @Override
    public void set(Object key, Integer value) {}

    public void setIndex(int index){
        this.index=index;
    }

    public int getIndex(){
        return this.index;
    }

    /**
     * Always a one-element list holding the group reference id, e.g. [42] for a group built with
     * 42.
     */
    @Override
    public List getAllValues()
    {
        List<Integer> values = new ArrayList<>();
        values.add(groupReferenceId);
        return values;
    }
}
