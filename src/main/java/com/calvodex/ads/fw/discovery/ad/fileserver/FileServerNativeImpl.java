/*
 * Finds server computers in a domain through the native directory search and stores them through
 * the supplied DB interface in batches. getDetails resets state, starts an Action thread that runs
 * the search with this object as listener, and then polls. The native side calls addRow for each
 * computer. Both the caller and, after the search ends, the Action thread call process, which
 * swaps out the collected list and hands it to addDetails under FILE_SERVERS. Search errors are
 * printed and not rethrown, so getDetails returns normally once the list is drained.
 */
package com.calvodex.ads.fw.discovery.ad.fileserver;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileServerNativeImpl implements ADDiscoveryNativeInterface, ADSADListener {

    private static Logger logger = Logger.getLogger("ADSLogger");
    ArrayList attributeList = null;
    ArrayList list = null;
    String tableName = null;
    private ADDiscoveryDBInterface domainDB = null;
    String domainName = null;
    boolean shutDown = false;
    /**
     * Set by the Action thread; the caller's poll loop waits on it.
     */
    boolean nativeCompleted = false;

    public FileServerNativeImpl() {
    }

    @Override
    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }
        domainName = domainDetails.getProperty("DOMAIN_NAME");
        attributeList = new ArrayList();
        list = new ArrayList();
        attributeList.add("name");
        attributeList.add("objectGUID");
        attributeList.add("dNSHostName");
        attributeList.add("objectClass");
        // Reset before the thread starts so a reused instance waits for the new search rather than
        // seeing the previous run's true.
        nativeCompleted = false;
        this.domainDB = domainDB;
        Action action = new Action(domainDetails, this);
        // Action does not start itself, so this call is what launches the search.
        action.start();
        checkCompletedStatus();
    }

    private void checkCompletedStatus() {
        // Flush collected rows until the native search has finished and nothing is left
        while (!nativeCompleted || list.size() > 0) {
            try {
                process();
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class Action extends Thread {

        private FileServerNativeImpl listener;
        private Properties domainDetails;

        public Action(Properties domainDetails, FileServerNativeImpl listener) {
            this.listener = listener;
            this.domainDetails = domainDetails;
        }

        @Override
        public void run() {
            try {
                // Matches computer objects whose operatingSystem contains "server".
                String searchString = "(&(objectCategory=computer)(objectClass=computer)(operatingSystem=*server*))";
                ADSNativeHandler.getObjects(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set whether or not the search threw, which lets both poll loops terminate.
            nativeCompleted = true;

            checkCompletedStatus();
        }
    }

    @Override
    public void addRow(Properties prop) {
        try {
            // The class object is the lock shared with the swap in process, so an add cannot land
            // in a list already taken for writing.
            synchronized (FileServerNativeImpl.class) {
                list.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutDown() {
        shutDown = true;
    }

    @Override
    public boolean isCompleted() {
        return shutDown;
    }

    /**
     * Discovery reads the whole directory each run, so it never asks for an OU's full sync.
     */
    public ArrayList<String> getOUToTriggerFullSync() {
        return null;
    }

    private void process() {
        try {
            if (list.size() > 0) {
                ArrayList l = null;
                synchronized (FileServerNativeImpl.class) {
                    l = list;
                    list = new ArrayList();
                }
                // The write runs outside the lock, so new rows keep arriving in the fresh list
                // while this batch is stored.
                Properties p = new Properties();
                p.put("DOMAIN_NAME", domainName);
                p.put("FILE_SERVERS", l);
                this.domainDB.addDetails(p);
            }
        } catch (Exception e) {
            // Replacing the list discards both the failed batch and any rows queued after the
            // swap.
            list = new ArrayList();
            logger.log(Level.INFO, "clearing list when exception occurs.");
            e.printStackTrace();
        }
    }
}
