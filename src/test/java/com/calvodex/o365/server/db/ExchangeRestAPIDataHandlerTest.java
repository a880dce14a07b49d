package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * Exchange date strings are read as UTC times.
 */
class ExchangeRestAPIDataHandlerTest {

	@Test
	void aDateWithAnOffsetIsMovedToUtc() {
		// 10:00 at +05:30 is 04:30 UTC. Seven fraction digits must still parse.
		assertEquals(LocalDateTime.of(2024, 1, 15, 4, 30),
				ExchangeRestAPIDataHandler.getParsedLocalDateTime("2024-01-15T10:00:00.0000000+05:30"));
	}
}
