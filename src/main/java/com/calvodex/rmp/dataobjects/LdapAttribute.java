package com.calvodex.rmp.dataobjects;

/**
 * Attributes of the backup that stand for more than one directory attribute. Gpo stands for all the
 * settings of a group policy: its id sits right below the ids of the policy settings (200 to 5500 and
 * above 8000).
 */
public enum LdapAttribute {
	/**
	 * Bit 8000 of an object type's attribute filter; when set for a group policy, that policy's
	 * setting bits are kept too.
	 */
	Gpo(8000);

	/** The attribute id, as in the attribute filters and ATTRIB_ID of the backed up attributes. */
	public final int ldapAttributeId;

	LdapAttribute(int ldapAttributeId) {
		this.ldapAttributeId = ldapAttributeId;
	}
}
