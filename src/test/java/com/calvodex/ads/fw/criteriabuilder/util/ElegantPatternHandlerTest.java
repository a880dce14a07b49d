package com.calvodex.ads.fw.criteriabuilder.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Editing parsed criteria patterns. */
class ElegantPatternHandlerTest {

	@Test
	void removingTwoRowsGivesOneTreeWithoutBoth() {
		List<Object> parsed = ElegantPatternHandler.parseExpression("1 and 2 and 3 and 4");

		// Removing rows 2 and 3 from 1 to 4 leaves two rows. They are numbered 1 and 2 in a single
		// and-tree.
		List<Object> removed = ElegantPatternHandler.getRowsRemovedList(parsed, Arrays.asList(2, 3));

		assertEquals("(1 and 2)", ElegantPatternHandler.constructExpression(removed));
	}
}
