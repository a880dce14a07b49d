/*
 * Keeps a shared, lazily created registry that maps each login ID to a list of string identifiers,
 * each built by joining its parts with underscores. register adds an identifier only if it is
 * absent, deregister removes it, and checkStatus reports whether it is present. register and
 * deregister lock the shared map while they change it.
 */
package com.adventnet.sym.adsm.common.server.refresh;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefreshHandler {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile RefreshHandler handler=null;
    /**
     * A login's list is created on its first register and stays in the map even after deregister
     * empties it; Hashtable rejects null keys, so loginId must not be null.
     */
    private Hashtable<Long, ArrayList<String>> loginIdVsIdentifiers=null;

    private static Logger logger=Logger.getLogger(RefreshHandler.class.getName());

    private RefreshHandler() {
        loginIdVsIdentifiers=new Hashtable<>();
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static RefreshHandler getInstance() {
        if(handler==null) {
            synchronized (RefreshHandler.class) {
                if(handler==null) {
                    handler=new RefreshHandler();
                }
            }
        }

        return handler;
    }

    /**
     * Null parts are skipped without leaving an empty separator, so ("a", null, "b") gives "a_b";
     * no parts, or only nulls, gives an empty string.
     */
    public static String identifierBuilder(String... identifierParts)
    {
        String identifier="";
        boolean isNotFirst=false;

        for(String i : identifierParts)
        {
            if(i!=null)
            {
                if(isNotFirst)
                {
                    identifier+="_"+i;
                }
                else
                {
                    identifier+=i;
                    isNotFirst=true;
                }
            }
        }

        return String.valueOf(identifier);
    }

    /**
     * Returns true only when the identifier was newly added and false when it was already listed,
     * so each login's list never holds duplicates.
     */
    public boolean register(Long loginId, String... identifierParts) {

        String identifier=identifierBuilder(identifierParts);

        synchronized (loginIdVsIdentifiers)
        {
            if(loginIdVsIdentifiers.get(loginId)==null)
            {
                loginIdVsIdentifiers.put(loginId, new ArrayList<>());
            }

            ArrayList<String> identifiers=loginIdVsIdentifiers.get(loginId);

            if(identifiers.contains(identifier))
            {
                logger.log(Level.INFO,identifier+" is already present for loginId: "+loginId);
                return false;
            }

            identifiers.add(identifier);
            logger.log(Level.FINE,identifier+" is registered for loginId: "+loginId);

            return true;
        }
    }

    public void deregister(Long loginId, String... identifierParts) {
        String identifier=identifierBuilder(identifierParts);

        synchronized (loginIdVsIdentifiers)
        {
            ArrayList<String> identifiers=loginIdVsIdentifiers.get(loginId);

            if(identifiers==null)
            {
                logger.log(Level.INFO,loginId+" is not initialized for any refresh");
                return;
            }

            // Because register never stores duplicates, removing the first equal element clears
            // the identifier fully.
            if(identifiers.contains(identifier))
            {
                identifiers.remove(identifier);
                logger.log(Level.FINE,identifier+" is deregistered for loginId: "+loginId);
            }
            else
            {
                logger.log(Level.INFO,identifier+" is not present for loginId: "+loginId);
            }
        }
    }

    /**
     * Reads the map without taking its lock; returns false both for an unknown login and for an
     * identifier that is not listed.
     */
    public boolean checkStatus(Long loginId, String... identifierParts) {

        String identifier=identifierBuilder(identifierParts);
        ArrayList<String> identifiers=loginIdVsIdentifiers.get(loginId);

        if(identifiers!=null) {
            return identifiers.contains(identifier);
        }

        return false;
    }
}
