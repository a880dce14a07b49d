package com.calvodex.ads.fw.onpremise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An archiver that reports a full disk on its error stream and exits with an error.
 */
class SevenZipUtilTest {

	@TempDir
	Path dir;

	@Test
	void diskFullOnErrorStreamIsReported() throws Exception {
		Path archiver = dir.resolve("7za");
		// A shell script named 7za prints the disk-full text only on its error stream and exits
		// with 2. The status has to come from that stream.
		Files.write(archiver, ("#!/bin/sh\n"
				+ "echo 'System error:' >&2\n"
				+ "echo 'There is not enough space on the disk.' >&2\n"
				+ "exit 2\n").getBytes("US-ASCII"));
		// An empty directory is enough as the entry; the script never reads it.
		Path entry = Files.createDirectory(dir.resolve("data"));
		JSONObject status = SevenZipUtil.zip(new File(dir.toFile(), "backup.zip"), entry.toFile(), null, dir.toString());
		assertEquals(SevenZipUtil.diskSpaceError, status.getInt(SevenZipUtil.statusCode));
	}
}
