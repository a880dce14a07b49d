/*
 * Holds REST attributes keyed by attribute ID in the map kept by APFLinkedMap, plus a
 * case-insensitive index from REST display name to ID. The index supports lookup by name, and
 * toJSON emits the attributes by position.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.util.APFLinkedMap;
import com.calvodex.wsmfw.apf.util.ModelsInterface;

import java.util.TreeMap;

import org.json.JSONArray;

public class APFRestAttributeList extends APFLinkedMap<Long, APFRestAttribute> implements ModelsInterface{

	/**
	 * Filled only when the base map accepts an attribute. Names that differ only in case share one
	 * key, and the later ID replaces the earlier one.
	 */
	private TreeMap<String, Long> restNameVsAttrID = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);

	APFRestAttributeList() {

	}

	@Override
	public boolean add(APFRestAttribute apfRestAttribute) {
		if(super.add(apfRestAttribute.getAttributeId(), apfRestAttribute)){
			restNameVsAttrID.put(apfRestAttribute.getRestAttributeDisplayName(), apfRestAttribute.getAttributeId());
			return true;
		}
		return false;
	}

	public APFRestAttribute get(String restAttributeName) {
		return super.get(restNameVsAttrID.get(restAttributeName));
	}

	@Override
	public JSONArray toJSON() {
		JSONArray newArray = new JSONArray();
		// Walks positions 0 to getSize() - 1 through the index-based get, so the array follows the
		// base map's order.
		for (int i = 0; i < super.getSize(); i++) {
			newArray.put(super.get(i).toJSON());
		}
		return newArray;
	}

}
