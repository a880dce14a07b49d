package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

/**
 * Two criteria rows with the same key, value and comparator keep both classifiers in the one
 * comma-separated leaf that the criteria lookup reads.
 */
class PlayBookUtilTest {

	@Test
	void secondClassifierForSameCriteriaIsAddedToTheLeaf() {
		HashMap<Object, Object> criteriaVsClassifiers = new HashMap<>();

		// Each list holds key, value, comparator and classifier. Both lists share EVENT_ID, 4625
		// and 1, so they reach the same leaf.
		PlayBookUtil.iterateThroughCriteriaVsClassifiers(new LinkedList<>(Arrays.asList("EVENT_ID", "4625", "1", "BRUTE_FORCE")), criteriaVsClassifiers);
		PlayBookUtil.iterateThroughCriteriaVsClassifiers(new LinkedList<>(Arrays.asList("EVENT_ID", "4625", "1", "LOGON_FAILURE")), criteriaVsClassifiers);

		HashMap<?, ?> byValue = (HashMap<?, ?>) criteriaVsClassifiers.get("EVENT_ID");
		HashMap<?, ?> byComparator = (HashMap<?, ?>) byValue.get("4625");
		// The second classifier must be joined after the first with a comma, not replace it.
		assertEquals("BRUTE_FORCE,LOGON_FAILURE", byComparator.get("1"));
	}
}
