package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Elements of an XML file selected through a combination of criteria. */
class CombinedCriteriaTest {

	@TempDir
	Path dir;

	/** A criterion left without values (an empty filter) does not spoil the others of its combination. */
	@Test
	void criterionWithoutValuesIsLeftOut() throws Exception {
		Path file = dir.resolve("users.xml");
		Files.writeString(file, "<users><user name=\"ann\" dept=\"sales\"/><user name=\"bob\" dept=\"it\"/></users>");
		// The dept criterion and the nested group's title criterion have no values, so only name =
		// ann is left to filter on.
		CombinedCriteria criteria = new CombinedCriteria(Arrays.asList(new AttributeCriteria("dept", (String) null),
				new CombinedCriteria(Arrays.asList(new AttributeCriteria("title", (String) null)), true),
				new AttributeCriteria("name", "ann")), true);

		List<Map<String, Object>> users = new XmlQueryBuilder(file.toString(), new TagCriteria("user", criteria)).getElements();

		assertEquals(1, users.size(), users.toString());
		// dept is read from the element itself. Its empty criterion must leave that attribute in
		// the result.
		assertEquals("sales", users.get(0).get("dept"));
	}
}
