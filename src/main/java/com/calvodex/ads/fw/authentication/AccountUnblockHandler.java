/*
 * Command-line tool that unblocks the 'admin' account when the first argument is "unblockAccount":
 * it starts the database in stand-alone mode, calls ADSAuthenticatorUtil.unblockAdminAccount, then
 * stops the database and exits.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.StandAlonePersistence;

import java.io.PrintWriter;

/**
 * Starts the DB server in stand-alone mode, unblocks 'admin' account
 *
 */
public class AccountUnblockHandler {
	
	public static void main(String[] args) throws Exception{
		if(args.length > 0 && args[0] != null && args[0].equals("unblockAccount")){
			unblockAccount();
		}
	}
	
	private static void unblockAccount() throws Exception{
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence=new StandAlonePersistence();
		try{
			standAlonePersistence.startServer();
			ADSAuthenticatorUtil.unblockAdminAccount();
		}catch(Exception e){
			out.println("Error while unblocking admin account: "+e);
			// The failure is printed and rethrown wrapped, so main ends with an exception and the
			// success message and exit below are skipped.
			throw new Exception(e);
		}finally{
			// Runs on success and failure alike, so the stand-alone database is always stopped.
			try {
				standAlonePersistence.stopDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		out.println("'admin' account unblocked");
		// Reached only after a successful unblock.
		System.exit(0);
	}
}
