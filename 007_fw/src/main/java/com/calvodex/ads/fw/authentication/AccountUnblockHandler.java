/*
 * Command-line entry point that starts a standalone persistence server, unblocks the admin account
 * through ADSAuthenticatorUtil, stops the database and exits the JVM. It acts only when the first
 * argument is "unblockAccount"; an optional second argument sets server.home before the server
 * starts.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.StandAlonePersistence;

import java.io.PrintWriter;

public class AccountUnblockHandler
{
    public static void main(String args[]) throws Exception
    {
        if ((args[0] != null)&&(args[0].equals("unblockAccount")))
        {
            if(args.length >1 && args[1] != null)
            {
                System.setProperty("server.home", args[1]);
            }
            unblockAccount();
        }
    }
    
    private static void unblockAccount() throws Exception
    {
        PrintWriter out = new PrintWriter(System.out, true);
        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        
        try
        {
            standAlonePersistence.startServer();
            ADSAuthenticatorUtil.unblockAdminAccount();
        }
        catch (Exception e)
        {
            out.println("Error while unblocking admin account: " + e);
            throw new Exception(e);   
        }
        finally
        {
            // stopDB runs whether or not unblocking failed; its own errors are printed and do not
            // replace the rethrown exception.
            try
            {
                standAlonePersistence.stopDB();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        out.println("'admin' account unblocked");
        // Exit status 0 is reached only on success; failures leave through the rethrown exception
        // instead.
        System.exit(0);
    }
}
