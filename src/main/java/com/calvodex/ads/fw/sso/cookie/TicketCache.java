package com.calvodex.ads.fw.sso.cookie;

/**
 * Store of the custom SSO tickets, keyed by the ticket string. The implementation is named by
 * TICKET_CACHE_PROVIDER in the SSO configuration (default TicketCacheImpl, an in-memory map).
 */
public interface TicketCache
{
	public void init();

	/**
	 * @return the ticket, or null when it is not in the cache
	 */
	public Ticket get(String ticket);

	public void add(Ticket ticketObj);

	public void update(Ticket ticketObj);

	/**
	 * Takes the ticket string, the same key as get, not the Ticket object.
	 */
	public void delete(String ticket);

	public void close();
}
