/*
 * Holds shared validation patterns and the default allowed-path list, which the static block fills
 * with the server.dir system property plus a separator.
 */
package com.calvodex.ads.fw.common.security;

import java.io.File;
import java.util.ArrayList;

public class SecurityConstants {
	public static final ArrayList<String> WHITELISTEDPATHS = new ArrayList<>();
	public static final String PORT_REGEX = "^[0-9]*$";
	public static final String HOST_NAME_REGEX = "^[a-zA-Z0-9._-]+$";

	static {
		try {
			WHITELISTEDPATHS.add(System.getProperty("server.dir") + File.separator);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
