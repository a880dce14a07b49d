/*
 * A store of Ticket objects keyed by ticket string, with init and close bracketing its use.
 */
package com.calvodex.ads.fw.sso;

public interface TicketCache
{	
	public void init();
	public Ticket get(String ticket);
	public void add(Ticket ticketObj);
	public void update(Ticket ticketObj);
	public void delete(String ticket);	
	public void close();
}
