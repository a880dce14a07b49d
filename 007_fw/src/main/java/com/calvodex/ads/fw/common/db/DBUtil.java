package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;

/**
 * DBUtil is a helper providing utility methods for criteria construction
 * 
 * 
 */
public class DBUtil {

	/**
	 * Combine criteria with 'AND' condition.
	 * 
	 * @param lCriteria
	 */
	public static Criteria andCriteria(Criteria... lCriteria) {
		// Null entries are skipped; if every entry is null, or none is given, the result is null.
		return combineCriteria(" AND ", lCriteria);
	}

	/**
	 * Combine criteria with 'OR' condition
	 * 
	 * @param lCriteria
	 */
	public static Criteria orCriteria(Criteria... lCriteria) {
		return combineCriteria(" OR ", lCriteria);
	}

	/**
	 * Method for combining criteria with 'AND' & 'OR' condition.
	 * 
	 * @param condition
	 * @param lCriteria
	 */
	public static Criteria combineCriteria(String condition,
			Criteria... lCriteria) {
		Criteria resultCriteria = null;
		for (Criteria criteria : lCriteria) {
			if (criteria != null) {
				if (resultCriteria == null) {
					resultCriteria = criteria;
				} else {
					// Only the exact string " AND " (with its spaces) selects AND; every other
					// string selects OR.
					if (condition.equals(" AND ")) {
						resultCriteria = resultCriteria.and(criteria);
					} else {
						resultCriteria = resultCriteria.or(criteria);
					}
				}
			}

		}
		return resultCriteria;
	}

}
