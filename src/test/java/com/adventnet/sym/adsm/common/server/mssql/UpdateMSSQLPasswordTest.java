package com.adventnet.sym.adsm.common.server.mssql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The password tool rewrites database_params.conf; every other setting must read back unchanged. */
class UpdateMSSQLPasswordTest {

	/** A URL naming a server instance (host\instance) keeps its backslash after the rewrite. */
	@Test
	void instanceUrlKeepsBackslash(@TempDir Path home) throws Exception {
		Path conf = Files.createDirectories(home.resolve("conf")).resolve("database_params.conf");
		// Java's "\\\\" writes two backslashes to the file, which Properties loads as one.
		Files.writeString(conf, "url=jdbc:sqlserver://dbhost\\\\SQLEXPRESS;databaseName=admp\n"
				+ "dbadapter=com.adventnet.sym.adsm.common.server.mssql.ADSMMssqlDBAdapter\npassword=old\n");
		String oldHome = System.getProperty("server.home");
		// Points the tool at the temporary directory. The finally block restores or clears it so
		// later tests see the old value.
		System.setProperty("server.home", home.toString());
		try {
			// The method is private and static, so it is called by reflection with a null target.
			Method update = UpdateMSSQLPassword.class.getDeclaredMethod("udateMSSQLDBParamsData", String.class);
			update.setAccessible(true);
			assertEquals(Boolean.TRUE, update.invoke(null, "newEncrypted"));
		} finally {
			if (oldHome == null) {
				System.clearProperty("server.home");
			} else {
				System.setProperty("server.home", oldHome);
			}
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(conf.toFile())) {
			props.load(in);
		}
		// A single backslash after loading means the rewrite escaped it again rather than dropping
		// it.
		assertEquals("jdbc:sqlserver://dbhost\\SQLEXPRESS;databaseName=admp", props.getProperty("url"));
		assertEquals("newEncrypted", props.getProperty("password"));
	}
}
