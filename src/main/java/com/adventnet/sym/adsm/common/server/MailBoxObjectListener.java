/*
 * Rebuilds the stored list of mail-enabled directory objects for one domain. addMailBoxObjects can
 * first delete the domain's rows in ADSMMailBoxObjects, then starts the Action thread, which runs
 * a directory search with this object as the listener. addRow turns each result into a Row and
 * queues it in list, and process writes queued rows in batches. After the search returns,
 * checkCompletedStatus keeps flushing until the queue is empty and then sets the flag that
 * isCompleted reports.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.refresh.RefreshHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class MailBoxObjectListener implements NativeListener
{
	/**
	 * Target columns in ADSMMailBoxObjects, matched by index to attributeList; this array has one
	 * entry more than attributeList, so the loop in addRow never reaches FOLDER, which is set
	 * separately.
	 */
	public static String[] columns = 
	{
		"NAME", //1
		"DISTINGUISHED_NAME", //2
		"OU_DN_NAME", //3
		"LOGON_NAME", //4
		"SAM_ACCOUNT_NAME", //5
		"EMAIL_ADDRESS", //6
		"OBJECT_CLASS",	//7
		"HOME_MDB", //8
		"OBJECT_GUID", //9	
		"RECIPIENT_TYPE", //10
		"CANONICAL_NAME", //11
		"LEGACY_EXCHANGE_DN", //12
		"MAIL_SERVER", //13
		"FOLDER" //14
	};
	
	/**
	 * Directory attribute names in the same order as columns; distinguishedName appears twice so
	 * that indexes 2 and 3 line up with DISTINGUISHED_NAME and OU_DN_NAME.
	 */
	ArrayList attributeList = null;
	/**
	 * Rows waiting to be written; process replaces it rather than clearing it, and both the swap
	 * and each append lock mailboxSyncObj.
	 */
	ArrayList list = null;
	String domainName = null;
	/**
	 * The worker thread sets nativeCompleted once the search returns; shutDown then marks that the
	 * queue has been flushed, and isCompleted reports it.
	 */
	boolean shutDown = false;
	boolean nativeCompleted = false;

	public MailBoxObjectListener(String domain)
	{
		domainName = domain;
		attributeList = new ArrayList();
		list = new ArrayList();
		
		attributeList.add("name");		//1	
		attributeList.add("distinguishedName");		//2	
		attributeList.add("distinguishedName");		//3	
		attributeList.add("userPrincipalName");		//4	
		attributeList.add("sAMAccountName");		//5	
		attributeList.add("mail");		//6
		attributeList.add("objectClass");	// 7	
		attributeList.add("homeMDB");		//8	
		attributeList.add("objectGUID");		//9	
		attributeList.add("msExchRecipientTypeDetails");		//10	
		attributeList.add("canonicalName");		//11
		attributeList.add("legacyExchangeDN");	//12
		attributeList.add("msExchHomeServerName");		//13
	}
	
	@Override
	public boolean isExcludeChildOU() 
	{
		return false;
	}
	
	@Override
	public boolean isReturnData()
	{
		return false;
	}

	@Override
	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU)
	{
	}

	public void addMailBoxObjects(boolean deleteAndUpdate, Long loginID)
	{
		try
		{
			// The domain's stored rows are deleted under the same class lock that process takes
			// for inserts, so a delete and a batch write never overlap across instances.
			if(deleteAndUpdate)
			{
				Column column = Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME");
        		Criteria criteria = new Criteria(column, domainName, 0);
        		synchronized(MailBoxObjectListener.class)
				{
					CommonUtil.getPersistenceNT().delete(criteria);
				}
			}
			
			// Both flags are reset so a listener reused for another run waits again for its own
			// search to finish.
			nativeCompleted = false;
			shutDown = false;
			Action action = new Action(this,loginID);
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Flushes queued rows until the native search is done and nothing is left to store
	private void checkCompletedStatus()
	{
		// Each pass writes whatever is queued, then waits up to 500 ms or until addRow signals a
		// large batch.
		while(!(nativeCompleted && (list.size() <= 0)))
		{
			try
			{
				process();
				synchronized(this)
				{
					wait(500);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		shutDown = true;
	}
	
	private class Action extends Thread
	{
		private MailBoxObjectListener listener;
		private Long loginId;
		
		public Action(MailBoxObjectListener listener, Long loginId)
		{
			this.listener = listener;
			this.loginId = loginId;
			super.setName("MailBoxObjectActionThread");
		}
		
		public void run()
		{
			try
			{
				// The search runs only if registration succeeds; deregistration below happens
				// either way.
				if (RefreshHandler.getInstance().register(loginId, "MailBoxObjectListener", domainName))
				{
					// Matches entries that have a mail nickname: users with both or neither of
					// homeMDB and msExchHomeServerName, contacts, groups, public folders and
					// dynamic distribution lists.
					String searchString = "(&(mailnickname=*)(|" + "(&(objectCategory=person)(objectClass=user)(!(homeMDB=*))(!(msExchHomeServerName=*)))"
					+ "(&(objectCategory=person)(objectClass=user)(homeMDB=*)(msExchHomeServerName=*))"
					+ "(&(objectCategory=person)(objectClass=contact))" + "(objectCategory=group)" + "(objectCategory=publicFolder)"
					+ "(objectCategory=msExchDynamicDistributionList)))";
					
					Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
					ADHandler.getObjects(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString, listener);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Set even if the search threw, so the flush loop still ends once the queue drains.
			nativeCompleted = true;
			checkCompletedStatus();
			
			RefreshHandler.getInstance().deregister(loginId, "MailBoxObjectListener", domainName);
		}
	}
	
	@Override
	public void addRow(Properties prop)
	{
		Row r = new Row("ADSMMailBoxObjects");
		
		for(int i=0; i< attributeList.size(); i++)
		{
			// Each value is read as a list stored under the attribute name; getString keeps its
			// last element, or "-" when the list is absent or empty.
			r.set(columns[i], getString((ArrayList)prop.get(attributeList.get(i))));
		}
		
		// Overwrites the distinguishedName the loop stored in OU_DN_NAME with the DN of its parent
		// container.
		r.set("OU_DN_NAME", StrUtil.getContainerDNFromDN(getString((ArrayList)prop.get("distinguishedName"))));
	
		String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, getString((ArrayList)prop.get("distinguishedName")));

		// An empty OU name is stored as "-", the same placeholder getString uses.
		if(ouName.length() == 0)
			ouName = "-";
		
		r.set("FOLDER", ouName);
        r.set("DOMAIN_NAME", domainName);
        
        synchronized(mailboxSyncObj)
        {
        	list.add(r);
        }
        // Wake the writer early once the batch grows large
        if(list.size() > 500)
        {
        	synchronized(this)
			{
				notifyAll();
			}
        }
		
	}

	private String getString(ArrayList l)
	{
		String s = "-";
		
		if(l != null && l.size() > 0)
			s = (String)l.get(l.size()-1);
		
		return s;
	}
	
	public void shutDown()
	{
		shutDown = true;
	}
	
	public boolean isCompleted()
	{
		return shutDown;
	}
	
	@Override
	public void setNativeError(String msg, Hashtable IP)
	{
	}
	
	
	public void setNativeError(String domain, String msg, Hashtable IP)
	{
	}
	private Object mailboxSyncObj = new Object();

	private void process()
	{
		try 
		{
				if(list.size() > 0)
				{
					ArrayList l = null;
					synchronized(mailboxSyncObj)
					{
						// The queue is swapped for a fresh list so addRow can keep appending while
						// this batch is written outside that lock.
						l = list;
						list = new ArrayList();
					}
					
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					for(int i=0; i< l.size();i++)
					{
						dataObj.addRow((Row)l.get(i));
					}
					synchronized(MailBoxObjectListener.class)
					{
						CommonUtil.getPersistence().add(dataObj);
					}
				}
		} 
		catch (Exception e) 
		{
			// On failure, only the batch that failed is dropped; rows queued since the swap stay in list.
			System.out.println("dropping failed batch when exception occurs.");
			e.printStackTrace();
		}
	}
	@Override
	public void setDomainName(String domainName) 
	{
		this.domainName = domainName;
	}
}
