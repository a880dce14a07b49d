/*
 * Maps numeric criteria type ids 1 to 3 to their constants through a map built once from values().
 * getCriteriaType throws a checked Exception for any unknown id; for example, 4 gives "Invalid
 * criteriaTypeId 4".
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import java.util.HashMap;
import java.util.Map;

public enum CriteriaType {

	// Criteria Rows
	CRITERIA_ROWS(1),

	// Criteria String
	CRITERIA_STRING(2),

	CRITERIA_ELEGANT(3);

	/**
	 * Ids must stay unique, or a later constant replaces an earlier one in the lookup map.
	 */
	private final int criteriaTypeId;

	private static final Map<Integer, CriteriaType> LOOKUP = new HashMap<>();

	static {
		for (final CriteriaType valueType : CriteriaType.values()) {
			LOOKUP.put(valueType.getCriteriaTypeId(), valueType);
		}
	}

	private CriteriaType(final int criteriaTypeId) {
		this.criteriaTypeId = criteriaTypeId;
	}

	public int getCriteriaTypeId() {
		return this.criteriaTypeId;
	}

	public static CriteriaType getCriteriaType(final int criteriaTypeId) throws Exception {
		final CriteriaType valueType = LOOKUP.get(criteriaTypeId);
		if (valueType == null) {
			throw new Exception("Invalid criteriaTypeId " + criteriaTypeId);
		}
		return valueType;
	}
}
