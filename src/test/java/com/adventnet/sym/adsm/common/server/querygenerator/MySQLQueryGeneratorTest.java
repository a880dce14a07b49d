package com.adventnet.sym.adsm.common.server.querygenerator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Union queries built for MySQL. */
class MySQLQueryGeneratorTest {

	@Test
	void descendingWithoutSortColumnAddsNoDesc() {
		ArrayList queries = new ArrayList(Arrays.asList("SELECT A FROM T1", "SELECT A FROM T2"));
		// With 1 and 10 the query is expected to end in LIMIT 10 OFFSET 0, with no ORDER BY or
		// DESC when no sort column is given.
		String sql = new MySQLQueryGenerator().getUnionQuery(1, 10, null, false, queries, false);
		assertEquals("SELECT A FROM T1 UNION SELECT A FROM T2 LIMIT 10 OFFSET 0", sql);
	}
}
