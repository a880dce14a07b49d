/*
 * Writes shell scripts named mysqldump and 7z into a temporary home, points the database adapter
 * and the db.home, server.home and tools.7zip.path properties at it, and backs up one table. The
 * mysqldump script logs its arguments and then MYSQL_PWD to seen.txt, so the test can check where
 * the password went. The global adapter and properties are put back in a finally block, so later
 * tests see the previous state.
 */
package com.adventnet.sym.adsm.common.server.mysql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;

/** A table backup runs the dump tool once per table, with the database's account. */
class ADSMMysqlBackupHandlerTest {

	/** The password reaches the dump tool, but not on its command line (which any local user can list). */
	@Test
	void passwordIsNotOnDumpCommandLine(@TempDir Path home) throws Exception {
		Path bin = Files.createDirectories(home.resolve("bin"));
		Path seen = home.resolve("seen.txt");
		// The script exits at once when called with --version. Any other call appends two lines:
		// its argument list, then env= followed by the MYSQL_PWD environment value.
		Path dump = Files.writeString(bin.resolve("mysqldump"), "#!/bin/sh\n[ \"$1\" = --version ] && exit 0\n"
				+ "echo \"$@\" >> '" + seen + "'\necho \"env=$MYSQL_PWD\" >> '" + seen + "'\n");
		// 7z only has to succeed, so it does nothing and exits 0.
		Path zip = Files.writeString(bin.resolve("7z"), "#!/bin/sh\nexit 0\n");
		Files.writeString(Files.createDirectories(home.resolve("conf")).resolve("product.conf"), "product.build_number=1000\n");
		// Both scripts must be executable, or the handler cannot start them.
		dump.toFile().setExecutable(true);
		zip.toFile().setExecutable(true);
		MysqlDBAdapter adapter = new MysqlDBAdapter();
		Properties props = new Properties();
		props.setProperty("url", "jdbc:mysql://localhost:3306/adsm");
		props.setProperty("username", "admp");
		props.setProperty("password", "secret");
		adapter.initialize(props);
		// The current adapter and property values are kept so the finally block can restore them,
		// even if the backup throws.
		DBAdapter oldAdapter = RelationalAPI.getInstance().getDBAdapter();
		String oldHome = System.getProperty("db.home");
		String oldServerHome = System.getProperty("server.home");
		String old7z = System.getProperty("tools.7zip.path");
		RelationalAPI.getInstance().setDBAdapter(adapter);
		System.setProperty("db.home", home.toString());
		System.setProperty("server.home", home.toString());
		System.setProperty("tools.7zip.path", zip.toString());
		try {
			ADSMMysqlBackupHandler handler = new ADSMMysqlBackupHandler() {
				@Override
				protected List<String> getTableNamesForBackUp() {
					return new ArrayList<>(Arrays.asList("ADSBackupDB"));
				}
			};
			BackupDBParams params = new BackupDBParams();
			params.backupFolder = Files.createDirectories(home.resolve("backup")).toFile();
			params.zipFileName = "bk_1";
			handler.doBackup(params);
		} finally {
			RelationalAPI.getInstance().setDBAdapter(oldAdapter);
			restore("db.home", oldHome);
			restore("server.home", oldServerHome);
			restore("tools.7zip.path", old7z);
		}
		List<String> lines = Files.readAllLines(seen);
		// The first entry is the dump command's argument list, and the second is the environment
		// value from that same run.
		assertFalse(lines.get(0).contains("secret"), lines.get(0));
		assertEquals("env=secret", lines.get(1));
	}

	/**
	 * System.setProperty rejects a null value, so a property that was absent before is cleared
	 * instead of set.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
