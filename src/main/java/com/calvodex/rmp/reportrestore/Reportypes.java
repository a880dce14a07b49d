package com.calvodex.rmp.reportrestore;

import com.calvodex.rmp.constants.ObjectType;

import java.util.Arrays;
import java.util.List;

/**
 * The kind of an audited Windows security event (event number) of one object type, as found in the
 * audit report rows a revert request is made from.
 */
public class Reportypes {

	/**
	 * Each kind is found only by membership in these lists. An event in none of them is none of
	 * these kinds.
	 */
	private static final List<Integer> CREATED_EVENTS = Arrays.asList(4720, 4741, 4727, 4731, 4744, 4749, 4754, 4759, 5137);
	private static final List<Integer> DELETED_EVENTS = Arrays.asList(4726, 4743, 4730, 4734, 4748, 4753, 4758, 4763, 5141);
	private static final List<Integer> ADDED_MEMBER_EVENTS = Arrays.asList(4728, 4732, 4746, 4751, 4756, 4761);
	private static final List<Integer> REMOVED_MEMBER_EVENTS = Arrays.asList(4729, 4733, 4747, 4752, 4757, 4762);

	private final int eventId;
	private final String objectType;

	private Reportypes(int eventId, String objectType) {
		this.eventId = eventId;
		this.objectType = objectType;
	}

	/** The event of the given number on an object of the given type (a name ObjectType.parse knows). */
	public static Reportypes parse(int eventId, String objectType) {
		ObjectType type = ObjectType.parse(objectType);
		// OrganizationalUnit is kept as "OU", so table names come out as e.g.
		// ADSADOUGeneralDetails. Other types keep their enum name.
		return new Reportypes(eventId, type == ObjectType.OrganizationalUnit ? "OU" : type.name());
	}

	/** The audited object details table that holds SID_STRING and OBJECT_GUID of objects of this type. */
	public static String getGeneralDetailsTable(String objectType) {
		// For example "User" gives ADSADUserGeneralDetails.
		return "ADSAD" + objectType + "GeneralDetails";
	}

	public int getEventId() {
		return eventId;
	}

	/** "User", "Computer", "Group", "Contact" or "OU". */
	public String getObjectType() {
		return objectType;
	}

	/** The report column holding the object's GUID (as %{guid}) for OU events. */
	public String getGuidKey() {
		// This is the same column for every event.
		return "OBJECT_NAME";
	}

	/** The report column that holds the given value for this event. */
	public String getColumnkey(String key) {
		// Report columns carry the attribute names themselves, so the key is returned unchanged.
		return key;
	}

	/** The LDAP attribute an event that names none changes. */
	public String getAttrKeyFromEventId() {
		// Only these two event ids map to userAccountControl.
		if (eventId == 4722 || eventId == 4725) {
			return "userAccountControl";
		}
		// Both member-added and member-removed events change the member attribute.
		if (isAddedMemberEvent() || isRemovedMemberEvent()) {
			return "member";
		}
		if (eventId == 5139) {
			return "distinguishedName";
		}
		// An empty string means the event maps to no attribute.
		return "";
	}

	public boolean isCreatedEvent() {
		return CREATED_EVENTS.contains(eventId);
	}

	public boolean isDeletedEvent() {
		return DELETED_EVENTS.contains(eventId);
	}

	public boolean isAddedMemberEvent() {
		return ADDED_MEMBER_EVENTS.contains(eventId);
	}

	public boolean isRemovedMemberEvent() {
		return REMOVED_MEMBER_EVENTS.contains(eventId);
	}
}
