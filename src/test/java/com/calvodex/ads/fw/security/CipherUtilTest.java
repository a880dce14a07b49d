package com.calvodex.ads.fw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/** Checksums of a stream that delivers its data in parts. */
class CipherUtilTest {

	@Test
	void sha2SumCoversTheWholeStream() throws Exception {
		byte[] a = "first part,".getBytes("UTF-8"), b = "second part".getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(a);
		// The expected digest covers both parts. %064x pads with leading zeros to 64 hex digits,
		// and signum 1 keeps the number positive.
		String expected = String.format("%064x", new BigInteger(1, md.digest(b)));
		// A SequenceInputStream read stops at the end of the first part, so the sum is right only
		// if reading continues until the whole stream is at its end.
		assertEquals(expected, CipherUtil.getSHA2Sum(new SequenceInputStream(new ByteArrayInputStream(a), new ByteArrayInputStream(b))));
	}
}
