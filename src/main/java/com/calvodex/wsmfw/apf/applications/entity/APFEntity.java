/*
 * Abstract base for entity models that resolve a value and a display value for each entity ID; its
 * toJSON returns null by default.
 */
package com.calvodex.wsmfw.apf.applications.entity;

import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import org.json.JSONObject;

public abstract class APFEntity implements ModelInterface {

	public abstract Object getValue(Long entityID);
	public abstract String getDisplayValue(Long entityID);

	@Override
	public JSONObject toJSON() {
		return null;
	}
}
