/*
 * Searches the domain's directory for mail-enabled objects through the native handler and streams
 * the results into the supplied DB interface in batches. getDetails resets state, starts an Action
 * thread that runs the search with this object as listener, and then polls. The native side pushes
 * each object through addRow into a shared list. Both the caller and, once the search ends, the
 * Action thread call process, which swaps the list out under mailboxSyncObj and writes the batch
 * while holding the class lock. A search failure is kept in nativeError and rethrown by getDetails
 * after the queued rows are flushed.
 */
package com.calvodex.ads.fw.discovery.ad.exchange;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailBoxObjectNativeImpl implements ADDiscoveryNativeInterface, ADSADListener {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Attribute names requested from the search; the DB handler looks up the same names in each
     * result.
     */
    ArrayList attributeList = null;
    /**
     * Volatile because process replaces this list while the native thread adds to it and the
     * polling thread reads its size.
     */
    volatile ArrayList list = null;
    String domainName = null;
    boolean shutDown = false;
    /**
     * Written by the Action thread and read by the polling caller, which needs the volatile write
     * to see completion.
     */
    volatile boolean nativeCompleted = false;
    private volatile Exception nativeError = null;
    private ADDiscoveryDBInterface domainDB = null;
    /**
     * Guards only the add and the swap, not the DB write, so the native callback does not wait on
     * persistence.
     */
    private Object mailboxSyncObj = new Object();

    @Override
    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }
        domainName = domainDetails.getProperty("DOMAIN_NAME");
        attributeList = new ArrayList();
        list = new ArrayList();
        attributeList.add("name");
        attributeList.add("distinguishedName");
        attributeList.add("samAccountName");
        attributeList.add("mail");
        attributeList.add("objectClass");
        attributeList.add("homeMDB");
        attributeList.add("objectGUID");
        attributeList.add("msExchRecipientTypeDetails");
        attributeList.add("mailNickname");
        attributeList.add("canonicalName");
        attributeList.add("userPrincipalName");
        attributeList.add("displayName");
        attributeList.add("legacyExchangeDN");
        attributeList.add("userAccountControl");
        attributeList.add("msExchMobileMailboxPolicyLink");
        attributeList.add("msExchMailboxAuditEnable");
        // Reset on every call so a reused instance neither leaves the poll loop at once nor
        // rethrows the previous run's error.
        nativeCompleted = false;
        nativeError = null;
        this.domainDB = domainDB;
        // The Action constructor starts the thread itself, so the search is already running when
        // polling begins.
        new Action(domainDetails, this);
        checkCompletedStatus();
        if (nativeError != null) {
            throw nativeError;
        }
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

        private MailBoxObjectNativeImpl listener;
        private Properties domainDetails;

        public Action(Properties domainDetails, MailBoxObjectNativeImpl listener) {
            this.listener = listener;
            this.domainDetails = domainDetails;
            start();
        }

        @Override
        public void run() {
            try {
                // LDAP filter for objects with a mailNickname that are person users with or
                // without a home mailbox, contacts, groups, public folders or dynamic distribution
                // lists.
                String searchString = "(&(mailnickname=*)(|(&(objectCategory=person)(objectClass=user)(!(homeMDB=*))(!(msExchHomeServerName=*)))(&(objectCategory=person)(objectClass=user)(|(homeMDB=*)(msExchHomeServerName=*)))(&(objectCategory=person)(objectClass=contact))(objectCategory=group)(objectCategory=publicFolder)(objectCategory=msExchDynamicDistributionList)))";
                ADSNativeHandler.getObjects(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString, listener);
            } catch (Exception e) {
                nativeError = e;
                e.printStackTrace();
            }
            // Set even after a failure, so both poll loops end instead of waiting forever.
            nativeCompleted = true;
            // This thread also drains the list, so the final batches may be written by either
            // thread.
            checkCompletedStatus();
        }
    }

    @Override
    public void addRow(Properties prop) {
        synchronized (mailboxSyncObj) {
            list.add(prop);
        }
    }

    public void shutDown() {
        shutDown = true;
    }

    @Override
    public boolean isCompleted() {
        // Reports only whether shutDown was called, not whether the search has finished.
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
                synchronized (mailboxSyncObj) {
                    l = list;
                    list = new ArrayList();
                }
                // The class-wide lock serializes addDetails across both draining threads and
                // across all instances.
                synchronized (MailBoxObjectNativeImpl.class) {
                    Properties p = new Properties();
                    p.put("DOMAIN_NAME", domainName);
                    p.put("MAIL_BOX_OBJS", l);
                    this.domainDB.addDetails(p);
                }
            }
        } catch (Exception e) {
            // On failure, only the batch that failed is dropped; rows queued since the swap stay in list.
            logger.log(Level.INFO, "dropping failed batch when exception occurs.");
            e.printStackTrace();
        }
    }
}
