package com.calvodex.ads.fw.db.changedb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * Pointing a product that runs on PostgreSQL at a Microsoft SQL Server without data migration
 * rewrites the copied product home's conf/database_params.conf for the new server. The copied home
 * is given the SQL Server classes and persistence settings an installation ships for that server.
 */
class ChangeDBServerTest {

	@TempDir
	Path home;

	@Test
	void postgresProductIsPointedAtMssql() throws Exception {
		// The temp home starts as a shipped home. The two writes below add what an installation
		// ships for SQL Server.
		WebRequests.shippedHome(home);
		// APPEND keeps the shipped entries and adds the mssql driver, adapter, SQL generator and
		// exception sorter keys.
		Files.writeString(home.resolve("conf/DefaultDBProps.properties"), "mssql_drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver\n"
				+ "mssql_dbadapter=com.adventnet.db.adapter.mssql.MssqlDBAdapter\nmssql_sqlgenerator=com.adventnet.db.adapter.mssql.MssqlSQLGenerator\n"
				+ "mssql_exceptionsorterclassname=com.adventnet.db.adapter.mssql.MssqlExceptionSorter\n", StandardOpenOption.APPEND);
		Path persistence = home.resolve("conf/Persistence/persistence-configurations.xml");
		// The mssql configuration goes in before the closing tag, so the file stays well-formed
		// XML.
		Files.writeString(persistence, Files.readString(persistence).replace("</persistence-configurations>",
				"<configuration name=\"mssql\"><property name=\"DBCrashHandler\" value=\"com.adventnet.db.adapter.mssql.MssqlExceptionSorter\"/></configuration></persistence-configurations>"));
		WebRequests.openStore(home, "change_db_server_test");
		try {
			Properties dest = new Properties();
			dest.put("HOST", "localhost");
			dest.put("PORT", "1433");
			dest.put("DB_NAME", "adsm");
			dest.put("DESTINATION_DB", "mssql");
			dest.put("USERNAME", "sa");
			dest.put("PASSWORD", "");
			dest.put("DOMAIN", "");
			dest.put("IS_WIN_AUTH", "false");
			dest.put("IS_BUNDLED", "false");
			// With MIGRATE_DATA false, the server is changed without data migration, and only
			// database_params.conf is checked afterwards.
			dest.put("MIGRATE_DATA", "false");
			ChangeDBServer.updateDBConfigFile(dest);
			Properties db = new Properties();
			try (Reader in = Files.newBufferedReader(home.resolve("conf/database_params.conf"))) {
				db.load(in);
			}
			// Only the scheme, host and port prefix of the url are checked. On failure the actual
			// url is shown.
			assertTrue(db.getProperty("url").startsWith("jdbc:sqlserver://localhost:1433"), db.getProperty("url"));
		} finally {
			PersistenceInitializer.stopDB();
		}
	}
}
