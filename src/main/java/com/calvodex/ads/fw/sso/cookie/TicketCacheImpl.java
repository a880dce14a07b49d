package com.calvodex.ads.fw.sso.cookie;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TicketCacheImpl implements TicketCache 
{

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * A static map shared by every instance; access is guarded by locking the map, and it is keyed by the ticket
	 * string, so adding a ticket with an existing key replaces the old one.
	 */
	protected static HashMap tickets = new HashMap();

	public TicketCacheImpl() 
	{
	}

	public void add(Ticket t) 
	{
		synchronized (tickets)
		{
			tickets.put(t.ticket, t);
		}
	}

	public void close() 
	{
	}

	public void delete(String ticket) 
	{
		synchronized (tickets)
		{
			tickets.remove(ticket);
		}
	}

	public Ticket get(String ticket) 
	{
		Ticket t;
		synchronized (tickets)
		{
			t = (Ticket) tickets.get(ticket);
		}
		return t;
	}

	public void init() 
	{
		out.log(Level.INFO, "Ticket Cache Provider Init called");
	}

	public void update(Ticket t) 
	{
		synchronized (tickets)
		{
			tickets.put(t.ticket, t);
		}
	}

}
