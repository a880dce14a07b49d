/*
 * Extends the SSO cookie ticket with a numeric session id and a generated session id string. It
 * can also reset the ticket's expiry, counted in seconds from now, and appends both ids to the
 * parent's text form.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication.ticket;

import com.calvodex.ads.fw.sso.cookie.Ticket;

public class ADMPTicket extends Ticket {

	private Long sessionID;
	private String generatedSessionID;

	public Long getSessionID() {
		return sessionID;
	}

	public void setSessionID(Long sessionID) {
		this.sessionID = sessionID;
	}

	public String getGeneratedSessionID() {
		return generatedSessionID;
	}

	public void setGeneratedSessionID(String generatedSessionID) {
		this.generatedSessionID = generatedSessionID;
	}

	/**
	 * A negative argument sets validUpTo to -1. Otherwise validUpTo becomes the current time in
	 * whole seconds plus the argument; for example, a clock reading of 5000 s and an argument of
	 * 300 gives 5300.
	 */
	public void updateValidity(int timeInSecs) {
		if (timeInSecs < 0) {
			this.validUpTo = -1L;
		} else {
			this.validUpTo = (System.currentTimeMillis() / 1000L) + timeInSecs;
		}
	}

	@Override
	public String toString() {
		return super.toString() + "\n\tsessionID = " + this.sessionID + "\n\tgeneratedSessionID = " + generatedSessionID;
	}
}
