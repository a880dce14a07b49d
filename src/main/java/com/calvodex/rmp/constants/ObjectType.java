package com.calvodex.rmp.constants;

/**
 * Active Directory object types of the backup. The id (1 to highValue, 0 for other objects) is
 * stored with object counts; the mask value, 2 to the power of (id - 1), is what a backed-up
 * object's OBJECT_TYPE holds, so several types can be selected in one mask.
 */
public enum ObjectType {
	Other(0, null),
	User(1, "user"),
	Computer(2, "computer"),
	Contact(3, "contact"),
	Group(4, "group"),
	OrganizationalUnit(5, "organizationalUnit"),
	Container(6, "container"),
	Site(7, "site"),
	GroupPolicy(8, "groupPolicyContainer"),
	DnsZone(9, "dnsZone"),
	DnsNode(10, "dnsNode");

	/** The highest id (and the number of mask bits in use). */
	public static final int highValue = 10;

	public final Integer id;
	public final Long maskValue;
	/** The LDAP objectClass of the type. */
	public final String objectClass;

	ObjectType(int id, String objectClass) {
		this.id = id;
		// For example, Group (id 4) has mask 8 and DnsNode (10) has mask 512. Other has 0, so it
		// never shows in a mask.
		this.maskValue = id == 0 ? 0L : 1L << (id - 1);
		this.objectClass = objectClass;
	}

	/** The type named by its LDAP objectClass or its name (any case), or by its id as text; Other when unknown. */
	public static ObjectType parse(String name) {
		if (name != null) {
			String trimmed = name.trim();
			for (ObjectType type : values()) {
				// The id as text also matches, so "4" gives Group. Other's null objectClass never
				// matches here.
				if (trimmed.equalsIgnoreCase(type.name()) || trimmed.equalsIgnoreCase(type.objectClass) || trimmed.equals(String.valueOf(type.id))) {
					return type;
				}
			}
			// "OU" is an extra alias for OrganizationalUnit.
			if ("OU".equalsIgnoreCase(trimmed)) {
				return OrganizationalUnit;
			}
		}
		return Other;
	}

	/** The type with this mask value; Other when unknown. */
	public static ObjectType parse(Long maskValue) {
		if (maskValue != null) {
			for (ObjectType type : values()) {
				// Only a single-bit mask, or 0 for Other, finds a type; a combined mask such as 3
				// gives Other.
				if (type.maskValue.equals(maskValue)) {
					return type;
				}
			}
		}
		return Other;
	}

	/** The name of the type with this id; "Other" when unknown. */
	public static String getObjectName(int id) {
		for (ObjectType type : values()) {
			if (type.id == id) {
				return type.name();
			}
		}
		return Other.name();
	}
}
