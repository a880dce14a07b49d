/*
 * Replaces the default PostgreSQL version check: it keeps the major and minor parts of the server
 * version and rejects anything below 9.2, reporting every failure as an IOException.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;

import java.io.IOException;

public class ADSMDefaultPostgresDBInitializer extends DefaultPostgresDBInitializer{
	@Override
	protected void validateVersion() throws IOException {
		try {
			String version = getVersion();
			String[] versionIndex = version.split("\\.");
			// For example, "10.5" becomes 10.5 and passes, while a version with no dot throws at
			// versionIndex[1], which is also wrapped.
			String shortVersion = versionIndex[0]+"."+versionIndex[1];
			Float dbVer = Float.valueOf(shortVersion);
			if(dbVer < Float.valueOf("9.2")) {  // NO I18N
				throw new UnsupportedOperationException("Trying to connect to an incompatible version, PostgreSQL " +  version + ". Only PostgreSQL versions 9.4 and above are supported"); // No I18N
			}   
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
