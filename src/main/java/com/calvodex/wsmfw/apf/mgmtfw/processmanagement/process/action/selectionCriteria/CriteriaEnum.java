/*
 * Turns the words AND and OR, in any letter case, into enum constants through a name table filled
 * once when the class loads.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.selectionCriteria;

import java.util.HashMap;
import java.util.Map;

enum CriteriaEnum {

	AND , 
	OR ;

	private static final Map<String, CriteriaEnum> CONSTANT_MAP = new HashMap<>();

	static {
		for (CriteriaEnum queryConstant : CriteriaEnum.values()) {
			CONSTANT_MAP.put(queryConstant.name(), queryConstant);
		}
	}

	/**
	 * Any name other than AND or OR gives null, and a null argument throws NullPointerException.
	 */
	public static CriteriaEnum fromString(String constant) {
		return CONSTANT_MAP.get(constant.toUpperCase());
	}
}
