/*
 * Standalone command that starts the persistence layer and, if the admin account of the
 * application domain is enrolled in two-factor login, deletes that enrollment. It then stops the
 * database and prints one result line, with errors reported in that line rather than thrown.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.PrintWriter;

import org.json.JSONArray;

public class ResetAdminTFAEnrollment {

	public static void main(String[] args) throws Exception {
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		String output = "";
		try {
			standAlonePersistence.startServer();
			CommonUtil.intializeCacheRepository();
			if(ADSTwoFactorHandler.isUserEnrolledInTFA("admin", CommonUtil.getApplicationDomainName())){
				Long userId = CommonUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
				JSONArray userIds = new JSONArray();
				userIds.put(userId);
				ADSTwoFactorHandler.deleteUserEnrollment(userIds);		
				output = "'admin' account TFA enrollment reset";
			}else{
				output = "'admin' account is not enrolled";
			}
		}
		catch (Exception e) {
			output = "Error : " + e;
		} finally {
			try {
				// The database is stopped whether the reset succeeded or failed; a failure here is
				// only printed.
				standAlonePersistence.stopDB();
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		out.println(output);
		// The exit status is 0 even after an error, so a calling script must read the printed line
		// to learn the outcome.
		System.exit(0);
	}
}
