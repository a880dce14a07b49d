/*
 * Maps value-type ids to constants through a static map filled from values(). The ids are sparse
 * (1–5, 10, 100–500, 5000), so lookup goes through the map rather than ordinal position.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import java.util.HashMap;
import java.util.Map;

public enum CriteriaValueType {

	SINGLE_LINE_VALUE_TYPE(1),

	DATE_VALUE_TYPE(2),

	POPUP_OBJECT_VALUE_TYPE(3),

	DEFAULT_SINGLE_LINE(4),

	DEFAULT_SELECT(5),

	DATE_WINDOWS_VALUE_TYPE(10),

	ELEGANT_SINGLE_LINE(100),

	ELEGANT_MULTI_VALUE(200),

	ELEGANT_NUMBER_VALUE(300),

	ELEGANT_LEGO_VALUE(400),

	ELEGANT_DATE_VALUE(500),

	ELEGANT_CUSTOM_VALUE(5000);

	private final int valueTypeId;

	private static final Map<Integer, CriteriaValueType> LOOKUP = new HashMap<>();

	static {
		for (final CriteriaValueType valueType : CriteriaValueType.values()) {
			LOOKUP.put(valueType.getCriteriaValueTypeId(), valueType);
		}
	}

	private CriteriaValueType(final int valueTypeId) {
		this.valueTypeId = valueTypeId;
	}

	public int getCriteriaValueTypeId() {
		return this.valueTypeId;
	}

	/**
	 * Any id outside the defined set, such as 6 or 11, throws a checked Exception that names the
	 * id.
	 */
	public static CriteriaValueType getCriteriaValueType(final int valueTypeId) throws Exception {
		final CriteriaValueType valueType = LOOKUP.get(valueTypeId);
		if (valueType == null) {
			throw new Exception("Invalid Criteria valueTypeId " + valueTypeId);
		}
		return valueType;
	}
}
