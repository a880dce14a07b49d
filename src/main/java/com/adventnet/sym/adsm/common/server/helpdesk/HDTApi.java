/*
 * Tracks the application's live HTTP sessions in one shared list, filled by session create and
 * destroy events. It finds sessions by the Long stored under their "sessionKey" attribute, either
 * to invalidate them or to test their idle time against their timeout. A single lazily built
 * instance owns the list. Adding, removing, copying and the auth refresh all lock on obj, and the
 * key lookups scan a locked copy. Other calls refresh each session's "ADMP_AUTH_OBJECT" or set the
 * timeout of every session of one login.
 */
package com.adventnet.sym.adsm.common.server.helpdesk;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class HDTApi{
	
	private static HDTApi api= null;
	private ArrayList<HttpSession> activeSessions = null;

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from building two instances.
	 */
	public static HDTApi getInstance() {
		
		if(api==null) {
			synchronized(HDTApi.class) {
				if(api==null) {
					api = new HDTApi();
				}
			}
		}
		return api;
	}
	
	private HDTApi() {
		activeSessions = new ArrayList<HttpSession> ();		
	}
	private Object obj= new Object();
	public void addActiveSessionCreateEvent(HttpSession sess) 
	{
		try {
			synchronized(obj) {
				// Duplicates are refused because ArrayList.remove drops only the first equal
				// entry, so a session added twice would outlive its destroy event.
				if(!this.activeSessions.contains(sess))
				{
					this.activeSessions.add(sess);
					System.out.println(" Adding active session with ID : "+sess+" Total Sessions "+this.activeSessions.size());
				}
				else
				{
					System.out.println("Sessions active Address is mapped already");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void sessionDestroyEvent(HttpSession sess) 
	{
		try {
			synchronized(obj) {
				this.activeSessions.remove(sess);
				System.out.println(" Removing session with ID : "+sess+" Total Sessions "+this.activeSessions.size() );

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A copy of the shared list taken while holding obj, as the add and remove paths do.
	 */
	private ArrayList<HttpSession> getActiveSessionsCopy() {
		synchronized(obj) {
			return new ArrayList<HttpSession>(this.activeSessions);
		}
	}
	
	public Boolean invalidateSession(Long sessionKey)
	{
		Boolean hasInvalidated = Boolean.FALSE;
		if(sessionKey==null) {
			return hasInvalidated;
		}
		// Scans a snapshot, so sessions added or removed meanwhile do not disturb the index loop;
		// a session lacking the attribute gives null and never matches.
		ArrayList<HttpSession> sessionList = getActiveSessionsCopy();
		for(int i=0;i<sessionList.size();i++) 
		{
			HttpSession session = sessionList.get(i);
			if(sessionKey.equals(((Long)session.getAttribute("sessionKey"))))
			{
				session.invalidate();
				hasInvalidated=Boolean.TRUE;
				break;
			}
		}
		return hasInvalidated;
	}
	
	public ArrayList<String> getAllSessionIDs(){
		ArrayList<String> sessionIDList = new ArrayList<String>();
		ArrayList<HttpSession> sessionList = this.activeSessions;
		for(int i=0;i<sessionList.size();i++)
		{
			HttpSession session = sessionList.get(i);
			sessionIDList.add(session.getId());
		}
		
		return sessionIDList;
	}
	
	public Boolean isSessionActive(Long sessionKey) 
	{
		if(sessionKey==null) {
			return Boolean.FALSE;
		}
		ArrayList<HttpSession> sessionList = getActiveSessionsCopy();
		for(int i=0;i<sessionList.size();i++) 
		{
			HttpSession session = sessionList.get(i);
			if(sessionKey.equals(((Long)session.getAttribute("sessionKey"))))
			{
				Integer sessionTimeOutLimit = session.getMaxInactiveInterval();
				// Idle seconds are truncated: a last access 90,500 ms ago gives 90, which passes
				// an 1800-second limit. An expired match does not stop the scan, so a later
				// session with the same key can still return TRUE.
				Integer idleTime = Long.valueOf((System.currentTimeMillis()-session.getLastAccessedTime())/1000).intValue();
				if(sessionTimeOutLimit>idleTime)
				{
					return Boolean.TRUE;
				}
				
			}
		}
		return Boolean.FALSE;
	}
	
  public void updateAuthObject() {
    try {
	    synchronized(obj) {
	      System.out.println("Going to update the auth object for all available sessions "+this.activeSessions.size());
	      for(int i=0;i<activeSessions.size();i++)
			{
			HttpSession sess = null;
	        try
	        {
			sess = activeSessions.get(i);
	        // Sessions with no login id are left untouched; the inner catch logs one failing
	        // session and moves on to the rest.
	        Long loginId = (Long)sess.getAttribute("ADMP_SESSION_LOGIN_ID");
	        if(loginId!=null)
	        {		
	        ADMPAuthObject authObject = new ADMPAuthObject(loginId);
			sess.setAttribute("ADMP_AUTH_OBJECT",authObject);
	        }
	        }
	        catch(Exception ex){
	          if(sess!=null)
	          {
	          System.out.println("Exception occurred while updating auth object for the session "+sess.getId()+",Exception:"+ex.getMessage());
	          }
	          else
	          {
	          ex.printStackTrace();
	          }
	        }
        } 
	    }
    }
	catch(Exception e) {
	  e.printStackTrace();
	}
	
  }
	public void setHDTActiveSessionsMaxInterval(Long loginId, int time) {
		try 
		{
			for(HttpSession session:activeSessions)
			{
				Long sessionLoginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				if(sessionLoginId!=null && sessionLoginId.equals(loginId))
				{	
					session.setMaxInactiveInterval(time);
					// The log divides by 60 on ints, so 90 seconds prints as 1.
					System.out.println("Updated Session Max Interval : "+ (time/60) + " for LoginId : "+loginId+ " & SessionID : "+session.getId());
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}

}
