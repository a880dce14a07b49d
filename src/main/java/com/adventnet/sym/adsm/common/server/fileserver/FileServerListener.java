/*
 * Loads server computers of one Active Directory domain into the ADSMFileServers table.
 * addFileServers can first clear the domain's existing rows. It then starts an Action thread whose
 * directory search passes each result to addRow, which queues a Row in list. Meanwhile the calling
 * thread, and later the Action thread once the search ends, loop through process, which swaps out
 * the queued rows and saves them as one batch every 500 ms. The loops stop only when
 * nativeCompleted is set and list is empty, so addFileServers returns after the search has
 * finished and its queued rows have been handed to persistence.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FileServerListener implements NativeListener 
{
    /**
     * Table columns filled from attributeList by position, so index i here must match index i
     * there; adding an attribute needs a column in the same slot.
     */
    public static String[] columns = {"NAME", "OBJECT_GUID", "DNS_NAME", "OBJECT_CLASS"} ;

    ArrayList attributeList = null;
    ArrayList list = null;
    String domainName = null;
    boolean shutDown = false;
    /**
     * Set by the Action thread after its search ends; until then an empty queue does not end the
     * drain loop.
     */
    boolean nativeCompleted = false;
    
    public FileServerListener(String domain) 
    {
	this.domainName = domain;
	attributeList = new ArrayList();
	list = new ArrayList();

	// Order matters because addRow writes attribute i into columns[i]; for example dNSHostName, at
	// index 2, lands in DNS_NAME.
	attributeList.add("name");
	attributeList.add("objectGUID");
	attributeList.add("dNSHostName");
	attributeList.add("objectClass");
    }
    
    
    
    public void addFileServers(boolean delAndUpd, Long loginId) {
	try 
	{
	    // When true, rows selected by a DOMAIN_NAME criterion on this listener's domain are
	    // deleted before the new search, so a rerun replaces them rather than adding to them.
	    if(delAndUpd) {
		Column ncol = Column.getColumn("ADSMFileServers", "DOMAIN_NAME") ;
		Criteria criteria = new Criteria(ncol, this.domainName, 0) ;
		CommonUtil.getPersistence().delete(criteria) ;
	    }
	    nativeCompleted = false;
	    Action action = new Action(this, loginId);
	    action.start();
	    // Blocks the caller until the search finishes and the queue is empty.
	    checkCompletedStatus();
	}
	catch(Exception ex) {
	    ex.printStackTrace();    
	}
    }

   public boolean isExcludeChildOU() {
        return false;
    }
    
    public boolean isReturnData() {
		return false;
    }
    public boolean isDuplicateResultRow(Properties row) {
		return false;
    }

    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
	}
    public void setNativeError(String attribute,Hashtable errorHash) {
    }
    
    public void setNativeError(String attribute,String domain,Hashtable errorHash) {
    }
    

	 /**
	  * Both the caller and the Action thread run this loop; process is synchronized, so only one
	  * of them saves a batch at a time.
	  */
	 private void checkCompletedStatus() {

        while(!isDrained()) {
            try {
                process();
                Thread.sleep(500);

            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class Action extends Thread {

        private FileServerListener listener = null;
		private Long loginId = null;

        public Action(FileServerListener listener, Long loginId) {
            this.listener = listener;
	    this.loginId = loginId;
            super.setName("FileServerListenerThread") ;
        }

        public void run() {
            try {
             	// LDAP filter for computer objects whose operatingSystem contains "server",
             	// searched from the domain's default naming context.
             	String searchString = "(&(objectCategory=computer)(objectClass=computer)(operatingSystem=*server*))";
                Properties pro = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                ADHandler.getObjects(pro, pro.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString, listener); //NO I18N	
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            // Mark the search as finished even on failure so the waiting loops can end
            nativeCompleted = true;
            checkCompletedStatus();
        }
    }

    public void addRow(Properties row) {
        try 
	{
			Row adsmg = new Row("ADSMFileServers") ;
            
            // An attribute missing from the result becomes "-" through getString.
            for(int i = 0 ; i < attributeList.size(); i++) 
	    {
                adsmg.set(columns[i], getString((ArrayList)row.get(attributeList.get(i)))) ;
            }
            adsmg.set("DOMAIN_NAME", this.domainName) ;
            // Same class lock that process takes when swapping the list, so a row is never added
            // to a list already taken for saving.
            synchronized(FileServerListener.class) 
	    {
                list.add(adsmg) ;
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    

    /**
     * Returns the last value of a multi-valued attribute, e.g. ["x","y"] gives "y"; null or empty
     * gives "-".
     */
    private String getString(ArrayList lst) {
		String val = "-";
        if(lst != null && lst.size() > 0) {
			// Fetching last element
            val =  ( (String) lst.get(lst.size()-1));
        }
        return val;
    }

    public void shutDown() {
        shutDown = true;
    }

    public boolean isCompleted() {
        return shutDown;
    }

    private synchronized boolean isDrained() {
        return nativeCompleted && list.size() == 0;
    }

    /**
     * Hands the queued rows off by replacing list with a fresh one, then saves them after leaving
     * the class lock so addRow can keep queuing while the batch is written.
     */
    private synchronized void process() {
        try {
            if(list.size() > 0) {
                ArrayList pendingRows = null;
                synchronized(FileServerListener.class) {
                    pendingRows = list;
                    list = new ArrayList();
                }

				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                for(int i = 0; i < pendingRows.size(); i++) {
                    dataObj.addRow( (Row) pendingRows.get(i));

                }
                CommonUtil.getPersistence().add(dataObj);
            }
        } catch(Exception ex) {
            list = new ArrayList();
            System.out.println("clearing list when exception occurs.");
            ex.printStackTrace();
        }
    }
    
    public void setDomainName(String domainName) 
    {
	    this.domainName = domainName;	
    }
}
