/*
 * Keeps tickets in memory, keyed by their ticket string, in one map shared by every instance
 * because the field is static. Each read and write locks that map. add and update both put, so a
 * later ticket with the same key replaces the earlier one.
 */
package com.calvodex.ads.fw.sso;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TicketCacheImpl implements TicketCache
{
    private static Logger out = Logger.getLogger("ADSLogger");
	protected static HashMap tickets = new HashMap();		
	
	public void init()
	{
		out.log(Level.INFO,"Ticket Cache Provider Init called");
	}

	public Ticket get(String ticket)
	{
		synchronized (tickets)
		{
			return (Ticket) this.tickets.get(ticket);
		}
	}

	public void add(Ticket t)
	{
		synchronized (tickets)
		{
			tickets.put(t.ticket, t);
		}
	}

	public void update(Ticket t)
	{
		synchronized (tickets)
		{
			tickets.put(t.ticket, t);
		}
	}

	public void delete(String ticket)
	{
		synchronized (tickets)
		{
			tickets.remove(ticket);
		}
	}

	public void close()
	{
	}
}
