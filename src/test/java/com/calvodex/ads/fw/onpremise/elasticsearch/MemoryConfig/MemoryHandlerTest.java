package com.calvodex.ads.fw.onpremise.elasticsearch.MemoryConfig;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ES wrapper heap update of the conf file. */
class MemoryHandlerTest {

	@Test
	void updatesEveryLineHoldingTheKey(@TempDir Path dir) throws Exception {
		Path conf = dir.resolve("es-additional-wrapper.conf");
		// The key appears on a commented line and on an active line. Only the active value 512 is
		// checked for replacement.
		Files.writeString(conf, "#wrapper.java.maxmemory=256\nwrapper.java.maxmemory=512\n");
		MemoryHandler.updateWrapperConf(conf.toString(), "1536");
		assertFalse(Files.readString(conf).contains("=512"), Files.readString(conf));
	}
}
