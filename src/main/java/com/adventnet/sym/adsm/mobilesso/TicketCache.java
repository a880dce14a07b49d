package com.adventnet.sym.adsm.mobilesso;

/**
 * Stores, finds, replaces and removes tickets by their token string, between init and close calls.
 */
public interface TicketCache {

	public void init();
	
	public Ticket get(String ticket);
	
	public void add(Ticket ticket);
	
	public void update(Ticket ticket);
	
	public void delete(String ticket);
	
	public void close();
}
