/*
 * Keeps mobile auth tickets in a process-wide map keyed by token string, backed by the
 * AdmpMobileAuthTokens table. init loads every stored row into the map. get checks the map first
 * and, on a miss, reads the table through getFromDB, which also puts what it finds into the map.
 * add and update both overwrite the entry for a ticket's token. delete changes only memory, and
 * close does nothing.
 */
package com.adventnet.sym.adsm.mobilesso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class TicketCacheImpl implements TicketCache {

	private static Logger out = Logger.getLogger("TicketCacheImpl");
	/**
	 * Static, so every instance shares one map; access is guarded by locking the map.
	 */
	protected static HashMap tickets;
	
	static{
		tickets = new HashMap();
	}
	
	public void init()
	{
		System.out.println("Ticket Cache Provider Init called");
		try {
			DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("AdmpMobileAuthTokens", (Criteria) null);

			if ((dataObj != null) && (!(dataObj.isEmpty())))
        	{
				// Fetched once and reused for all rows; a login id missing from it gives a null
				// domain name, which setDomainName cannot take, so the catch below skips that row.
				HashMap<Long,String> loginIDsvsDomainNames = HelpdeskUtil.getLoginIDsvsDomainNames();
        		for (Iterator itr = dataObj.getRows("AdmpMobileAuthTokens"); itr.hasNext();)
        		{
        			Row r = (Row) itr.next();
        			try {
        			String authToken = (String)r.get("AuthToken");
        			Long loginId = (Long)r.get("LoginId");
        			String loginName = (String)r.get("LoginName");
        			String hostName = (String)r.get("HostName");
        			Long validDate = (Long)r.get("ValidDate");
        			
        			String authTokenName = (String)r.get("AUTHTOKEN_NAME");
        			
        			String scopes = (String)r.get("SCOPES");
        			// A null SCOPES column throws here, and a non-numeric entry makes parseLong
        			// throw; the catch below then skips the row.
        			String[] scopeArray = scopes.split(",");
        			ArrayList<Long> scopeList = new ArrayList<Long>();
        			for(String scope : scopeArray){
        				// For example, SCOPES "3,7" gives [3, 7]; an empty string splits into one
        				// empty entry, which fails to parse.
        				scopeList.add(Long.parseLong(scope));
        			}
        			
        			String domainName = loginIDsvsDomainNames.get(loginId);
        			
        			// Rows without a token are dropped silently, since the token is the map key.
        			if(authToken!=null){
	        			Ticket ticket = new Ticket(authToken);
	        			ticket.setHostName(hostName);
	        			ticket.setValidDate(validDate);
	        			ticket.setLoginId(loginId);
	        			ticket.setLoginName(loginName);
	        			ticket.setAuthTokenName(authTokenName);
	        			ticket.setScopes(scopeList);
	        			ticket.setDomainName(domainName);
	        			add(ticket);
        			}
        			} catch (RuntimeException ex) {
        				out.warning("Skipping stored token row that could not be loaded: " + ex);
        			}
        		}
        	}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		// The count includes tickets already in the shared map, because init does not clear it.
		System.out.println("Init in TicketCache Existing ticket size :"+tickets.size());
		
	}
	
	public Ticket get(String ticket)
	{
		Ticket ticketObj;
		// Only the lookup is locked, and the database read below runs unlocked. Two concurrent
		// misses on one token may both query and both store, and the later put wins.
		synchronized (tickets)
		{
			ticketObj = (Ticket)tickets.get(ticket);
		}
		if(ticketObj==null){
			// A token found nowhere returns null and is not cached, so each repeat asks the
			// database again.
			ticketObj = getFromDB(ticket);
		}
		return ticketObj;
	}
	
	/**
	 * As in init, the domain name is set on tickets built here when known; with several
	 * matching rows the last one is returned.
	 */
	public Ticket getFromDB(String ticket)
	{
		Ticket ticketObj = null;
		try {
			// Unlike init, there is no per-row catch here, so a null or unparsable SCOPES value
			// escapes get as a runtime exception. Only DataAccessException is caught, and it
			// yields null.
			DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("AdmpMobileAuthTokens", new Criteria(new Column("AdmpMobileAuthTokens", "AuthToken"), ticket, QueryConstants.EQUAL));

			if ((dataObj != null) && (!(dataObj.isEmpty())))
        	{
        		for (Iterator itr = dataObj.getRows("AdmpMobileAuthTokens"); itr.hasNext();)
        		{
        			Row r = (Row) itr.next();
        			
        			String authToken = (String)r.get("AuthToken");
        			Long loginId = (Long)r.get("LoginId");
        			String loginName = (String)r.get("LoginName");
        			String hostName = (String)r.get("HostName");
        			Long validDate = (Long)r.get("ValidDate");
        			
        			String authTokenName = (String)r.get("AUTHTOKEN_NAME");
        			
        			String scopes = (String)r.get("SCOPES");
        			String[] scopeArray = scopes.split(",");
        			ArrayList<Long> scopeList = new ArrayList<Long>();
        			for(String scope : scopeArray){
        				scopeList.add(Long.parseLong(scope));
        			}
        			if(authToken!= null){
	        			ticketObj = new Ticket(authToken);
	        			ticketObj.setHostName(hostName);
	        			ticketObj.setValidDate(validDate);
	        			ticketObj.setLoginId(loginId);
	        			ticketObj.setLoginName(loginName);
	        			ticketObj.setAuthTokenName(authTokenName);
	        			ticketObj.setScopes(scopeList);
	        			// Looked up for each row and skipped when absent, so a ticket with an
	        			// unknown login is built without a domain name.
	        			String domainName = HelpdeskUtil.getLoginIDsvsDomainNames().get(loginId);
	        			if(domainName != null){
	        				ticketObj.setDomainName(domainName);
	        			}
	        			add(ticketObj);
	        			
        			}
        		}
        	}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return ticketObj;
	}
	
	public void add(Ticket ticket)
	{
		synchronized (tickets)
		{
			tickets.put(ticket.ticket, ticket);
		}
	}
	
	public void update(Ticket ticket)
	{
		synchronized (tickets)
		{
			tickets.put(ticket.ticket, ticket);
		}
	}
	
	public void delete(String ticket)
	{
		synchronized (tickets)
		{
			// Removes only the cached entry; a later get reloads it from the table if the row
			// still exists.
			tickets.remove(ticket);
		}
	}

	@Override
	public void close() {
		
	}
}
