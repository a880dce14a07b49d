/*
 * Command-line tool that unblocks the admin account. main acts only when the first argument is
 * unblockAccount, and it may take a server home path as the second argument. unblockAccount starts
 * a standalone persistence server, initializes the cache repository and unblocks the account, and
 * it stops the database whether or not that succeeded.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.PrintWriter;

public class AccountUnblockHandler
{
    public static void main(String[] args) throws Exception {
        if(args[0] != null && args[0].equals("unblockAccount")){
            if(args.length > 1 && args[1] != null){
                // The optional second argument becomes server.home before the persistence server
                // starts, so the server picks it up.
                System.setProperty("server.home",args[1]);
            }
            unblockAccount();
        }
    }
    
    private static void unblockAccount() throws Exception {
        PrintWriter out = new PrintWriter(System.out, true);
        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        try {
            standAlonePersistence.startServer();
            CommonUtil.intializeCacheRepository();
            ADSAuthenticatorUtil.unblockAdminAccount();
        }
        catch(Exception e) {
            out.println("Error while unblocking admin account: " + e);
            throw new Exception(e);
        }
        finally{
            try
            {
                standAlonePersistence.stopDB();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        out.println("'admin' account unblocked");
        // This line runs only on success, because a failure is rethrown after the finally block
        // has stopped the database.
        System.exit(0);
    }
}
