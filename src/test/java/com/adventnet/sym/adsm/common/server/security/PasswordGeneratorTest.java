package com.adventnet.sym.adsm.common.server.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dictionary-word passwords when no word of the list fits the policy's length range. */
class PasswordGeneratorTest {

	/** The word list is read from server.home/conf/wordslist.txt when the class loads. */
	@BeforeAll
	static void wordList() throws Exception {
		File home = Files.createTempDirectory("pwdgen").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "wordslist.txt").toPath(), "apple\npear\n".getBytes("UTF-8"));
		// This must be set before PasswordGenerator loads, because it reads the list then. Both
		// words are shorter than the minimum length of 20.
		System.setProperty("server.home", home.getPath());
	}

	/** Minimum length 20 with only short words: a generated password comes back, no endless loop. */
	@Test
	void noWordInLengthRange() {
		// The preemptive timeout runs the call on another thread and fails after 5 seconds, so a
		// loop that never ends cannot hang the build.
		String pwd = assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> PasswordGenerator.generatePassword(20, 24, 0, 0, false, true, "lower", ""));
		assertTrue(pwd.length() >= 20 && pwd.length() <= 24, "length: " + pwd.length());
	}
}
