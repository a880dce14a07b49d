package com.calvodex.rmp.util;

import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;

import java.util.Properties;

/**
 * A directory attribute of one object type as the backup keeps it: its ATTR_ID and its mask index
 * within the type (the bit of the type's change mask, and the key "b" + index of its value in the
 * backed up data).
 */
public class Attribute {

	public final int objectTypeId;
	/** ATTR_ID of the attribute; null when the attribute is not known for the type. */
	public Integer attributeId;
	/** Mask index of the attribute within the object type; null when the attribute is not known for the type. */
	public Integer attributeMaskIndex;

	/** The attribute with the LDAP name on objects of the type (ObjectType id). */
	public Attribute(int objectTypeId, String attributeName) {
		this.objectTypeId = objectTypeId;
		// A negative result means the name is not known for the type; both fields then stay null.
		long maskIndex = RmpAttributeUtil.getAttributeIdFromAttrName(RmpAttributeUtil.getAttributeUniqueIdFromAttributeNameDO(), objectTypeId, attributeName);
		if (maskIndex >= 0) {
			this.attributeMaskIndex = (int) maskIndex;
			this.attributeId = RmpAttributeUtil.getAttributeIdFromMask(RmpAttributeUtil.getAttributeMaskFromObjectType(objectTypeId, attributeMaskIndex));
		}
	}

	/** The attribute with the ATTR_ID on objects of the type (ObjectType id). */
	public Attribute(int objectTypeId, Integer attributeId) {
		this.objectTypeId = objectTypeId;
		this.attributeId = attributeId;
		Properties properties = RmpAttributeUtil.getAttributeProperties(attributeId);
		if (properties != null) {
			// With no properties for the id, attributeId keeps the given value and the mask index
			// stays null. A missing ATTRIB_MASK_INDEX makes parseLong throw.
			this.attributeMaskIndex = (int) RmpAttributeUtil.getAttrIdFromAttrmask(objectTypeId, Long.parseLong(properties.getProperty("ATTRIB_MASK_INDEX")));
		}
	}
}
