package com.calvodex.ads.fw.db.adapter.postgres;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the client authentication file (pg_hba.conf) of the bundled PostgreSQL for the product; the
 * file itself is changed through PostgresConfUtil.
 */
public class ADSPostgresConfUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/** Keys of a record returned by getExistingConfFileRecords. */
	public static final class HBAFields {
		public static final String ADDRESS = PostgresConfUtil.HBAFields.ADDRESS;
	}

	/**
	 * The authentication method new host records get: db.default.authmode of the DB adapter, md5 when
	 * it is not set (as for the records DBUserCreator switches from trust).
	 */
	public static String getAuthMode() {
		String authMode = null;
		try {
			authMode = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("db.default.authmode");
		} catch (Exception e) {
			// A failure to reach the adapter is only logged, and the md5 fallback is returned
			// instead of an error.
			logger.log(Level.INFO, "Unable to read db.default.authmode", e);
		}
		// A blank setting counts as unset, and a set value is trimmed, so " md5 " is returned as
		// "md5".
		return (authMode == null || authMode.trim().isEmpty()) ? "md5" : authMode.trim();
	}

	/**
	 * Every record of pg_hba.conf, comments and blank lines left out; each as TYPE, DATABASE, USER,
	 * ADDRESS (empty for a local record) and METHOD.
	 */
	public static List<Properties> getExistingConfFileRecords() throws IOException {
		List<Properties> records = new ArrayList<Properties>();
		File hbaFile = PostgresConfUtil.getHBAFile();
		for (String line : Files.readAllLines(hbaFile.toPath(), StandardCharsets.UTF_8)) {
			int hash = line.indexOf('#');
			String record = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (record.isEmpty()) {
				continue;
			}
			String[] fields = record.split("\\s+");
			Properties prop = new Properties();
			prop.setProperty(PostgresConfUtil.HBAFields.TYPE, fields[0]);
			prop.setProperty(PostgresConfUtil.HBAFields.DATABASE, fields.length > 1 ? fields[1] : "");
			prop.setProperty(PostgresConfUtil.HBAFields.USER, fields.length > 2 ? fields[2] : "");
			int methodIndex = 3;
			// A local record has no address column, so its method is the fourth field. A non-local
			// record with only three fields also gets an empty address.
			if (!"local".equals(fields[0]) && fields.length > 3) {
				prop.setProperty(PostgresConfUtil.HBAFields.ADDRESS, fields[3]);
				methodIndex = 4;
			} else {
				prop.setProperty(PostgresConfUtil.HBAFields.ADDRESS, "");
			}
			// Missing trailing fields become "" rather than causing an index error.
			prop.setProperty(PostgresConfUtil.HBAFields.METHOD, fields.length > methodIndex ? fields[methodIndex] : "");
			records.add(prop);
		}
		return records;
	}
}
