/*
 * Runs one background ACE search at a time and streams each result row into an HTML response as
 * script calls. searchACE registers the search with SearchHandler, keeps the returned searchId and
 * starts an Action thread that calls ADHandler.searchACE with this listener. addRow normalizes
 * each row, stores it under searchId and writes it through updateUI. controlUI blocks the request,
 * polling isCompleted until the thread's finally block sets it, then reloads the page. setWriter
 * must supply the writer before output is wanted, and controlUI clears it again.
 */
package com.adventnet.sym.adsm.security.webclient.model;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.SearchHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SearchListener implements NativeListener, DynamicController {
	private Long searchId = null;
	private PrintWriter out = null;
	/**
	 * The first poll in controlUI waits 700 ms, and every later poll waits 200 ms; the value stays
	 * at 200 for later searches on the same instance.
	 */
	private long sleepMillis = 700L;
	/**
	 * True means idle. The request thread in controlUI reads it while the Action thread sets it.
	 */
	private boolean isCompleted = true;
	/**
	 * Rows received in the current search; searchACE resets it to zero.
	 */
	private int count = 0;
	private Action action = null;
	AdventNetResourceBundle rb = null;
	
	public SearchListener(AdventNetResourceBundle rb) {
		this.rb = rb;
	}
	
	public void setWriter(PrintWriter out) {
		this.out = out;
	}
	
	public Long getSearchId() {
		return this.searchId;
	}
	
	public void init(HttpServletRequest request) {
	}
	
	@Override
	public void addRow(Properties prop) {
		// The last element of a non-empty objectClass list is used, so [top, person, user] gives
		// "user"; an empty list throws IndexOutOfBoundsException.
		ArrayList objectClasses = (ArrayList) prop.get("objectClass");
		String objectClass = (String) objectClasses.get(objectClasses.size() - 1);
		prop.setProperty("OBJECT_CLASS", objectClass);
		// Copies attributes into the upper-case keys that SearchHandler and updateUI read.
		// Properties rejects null values, so a missing name, FQDN or distinguishedName throws
		// NullPointerException.
		prop.setProperty("NAME", prop.getProperty("name"));
		prop.setProperty("LOCATION", prop.getProperty("FQDN"));
		prop.setProperty("DISTINGUISHED_NAME", prop.getProperty("distinguishedName"));
		SearchHandler.addSearchResult(this.searchId, prop);
		updateUI(prop);
	}
	
	/**
	 * Only one search runs at a time: a call made while isCompleted is false or while the previous
	 * search thread is still running is ignored, and synchronized keeps two callers from both
	 * passing the check.
	 */
	public synchronized void searchACE(String dialogId, String domainName, Long loginId, String clientName, String adsPath, String securityPrincipal, ArrayList aceList, ArrayList dnSIDList) {
		if (isCompleted == false || (action != null && action.isAlive())) {
			return;
		}
		isCompleted = false;
		try {
			count = 0;
			Hashtable hash = new Hashtable();
			hash.put("SESSION_ID", dialogId);
			hash.put("ADS_PATH", adsPath);
			hash.put("SECURITY_PRINCIPAL", securityPrincipal);
			hash.put("USER_NAME", clientName);
			// Status 1 marks a running search; Action.run sets it to 0 when ADHandler returns
			// normally.
			hash.put("STATUS", new Integer(1));
			hash.put("aceList", aceList);
			SearchHandler.add(hash);
			// The id is read back from the same table after SearchHandler.add.
			searchId = (Long) hash.get("SEARCH_ID");
			action = new Action(domainName, loginId, adsPath, securityPrincipal, aceList, dnSIDList, this);
			action.start();
		} catch (Exception exc) {
			exc.printStackTrace();
			// Resets the flag when setup fails before the thread starts, so the next call is not
			// blocked.
			isCompleted = true;
		}
	}
	
	public void stopSearch() {
		// Only ends the controlUI polling loop; the Action thread keeps running, and searchACE
		// still refuses new searches while it is alive.
		isCompleted = true;
	}
	
	private void updateUI(Properties prop) {
		count++;
		if (out != null) {
			// Only the first 25 rows are drawn, but the count is sent for every row: the 30th row
			// writes only updateCount('30').
			if (count <= 25) {
				out.write("<script> updateUI('"+ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("NAME")))+"','"+prop.getProperty("OBJECT_CLASS")+"','"+ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("LOCATION")))+"')</script>");
				out.flush();
			}
			out.write("<script> updateCount('"+count+"')</script>");
			out.flush();
		}
	}
	
	@Override
	public boolean isCompleted() {
		return this.isCompleted;
	}
	
	public boolean isExcludeChildOU() {
		return false;
	}
	
	public boolean isReturnData() {
		return false;
	}
	
	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}
	
	@Override
	public void setIsExcludeChildOU(Boolean flag) {
	}

	public void setNativeError(String operation, Hashtable errorHashTable) {
	}
	public void setNativeError(String operation, String processor, Hashtable errorHashTable) {
	}
	
	private class Action extends Thread {
		private String domainName = null;
		private Long loginId = null;
		private String adsPath = null;
		private String securityPrincipal = null;
		private ArrayList aceList = null;
		private SearchListener listener = null;
		private Properties dnSIDMap = null;

		public Action (String domainName, Long loginId, String adsPath, String securityPrincipal, ArrayList aceList, ArrayList dnSIDList, SearchListener listener) {
			this.domainName = domainName;
			this.loginId = loginId;
			this.adsPath = adsPath;
			this.securityPrincipal = securityPrincipal;
			// Each ACE table is rebuilt with just these keys. GUIDs are dropped when they are null
			// or the text "null"; a null ACE_TYPE, ACCESS_MASK or INHERIT_TYPE_FLAG makes
			// Properties.put throw.
			this.aceList = new ArrayList();
			this.listener = listener;
			dnSIDMap = new Properties();
			for (int i = 0; i < dnSIDList.size(); i++) {
				Properties tmpProp = (Properties) dnSIDList.get(i);
				// For duplicate DN strings the last SID wins.
				dnSIDMap.setProperty(tmpProp.getProperty("DN_STRING"), tmpProp.getProperty("SID_STRING"));
			}
			for (int i = 0; i < aceList.size(); i++) {
				Hashtable ht = (Hashtable) aceList.get(i);
				Properties tmpProp = new Properties();
				tmpProp.put("ACE_TYPE", ht.get("ACE_TYPE"));
				tmpProp.put("ACCESS_MASK", ht.get("ACCESS_MASK"));
				tmpProp.put("INHERIT_TYPE_FLAG", ht.get("INHERIT_TYPE_FLAG"));
				if ( ht.get("PERMISSION_GUID") != null &&  !ht.get("PERMISSION_GUID").equals("null")) {
					tmpProp.put("PERMISSION_GUID", ht.get("PERMISSION_GUID"));
				}
				if ( ht.get("APPLIES_GUID") != null && !ht.get("APPLIES_GUID").equals("null")) {
					tmpProp.put("APPLIES_GUID", ht.get("APPLIES_GUID"));
				}
				this.aceList.add(tmpProp);
			}
		}

		//method written for testing sake
		public void test() {
			for (int i = 0; i < 3; i++) {
				Properties prop = new Properties();
				prop.setProperty("name", "name"+i);
				ArrayList oclasses = new ArrayList();
				oclasses.add("objectClass"+i);
				prop.put("objectClass", oclasses);
				prop.setProperty("FQDN", "FQDN"+i);
				addRow(prop);
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}
		
		@Override
		public void run() {
			try {
				ADHandler.searchACE(domainName, loginId, adsPath, securityPrincipal, aceList, dnSIDMap, listener);
				// The status is set to 0 only on success. The finally block always marks
				// completion, so controlUI stops waiting even after an exception.
				SearchHandler.update(searchId, 0);
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				isCompleted = true;
			}
		}
	}

	private void writeDivTags() {
		// Writes three hidden divs, each holding an iframe that loads one Search.do view: AD
		// objects, SIDs and permissions.
		out.write("<div id=\"ADObjects\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"ADObjects\" src=\"Search.do?methodToCall=getADObjects\"> </iframe>\n");
		out.write("</div>\n");
		
		out.write("<div id=\"SIDs\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"SIDs\" src=\"Search.do?methodToCall=getSIDs\"> </iframe>\n");
		out.write("</div>\n");
		
		out.write("<div id=\"Permissions\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"Permissions\" src=\"Search.do?methodToCall=getPermissions\"> </iframe>\n");
		out.write("</div>\n");
	}
	
	private void setClientButtons(boolean set) {
		// The boolean reaches the page as the string 'true' or 'false'.
		out.write("<script> setClientButtons('"+set+"'); </script>");
		out.flush();
	}
	
	public void stop(HttpServletRequest request) {
	}
	
	public void start(Integer tableCount, HttpServletRequest request) {
		
	}
	
	// Polls until the search thread finishes, then resets the client buttons and reloads the page
	@Override
	public void controlUI(PrintWriter o) {
		// Returns at once when no search is running. Output goes through the field set by
		// setWriter, not through o.
		if (isCompleted) {
			return;
		}
		boolean startButtonSet = false;	
		while (isCompleted == false) {
			try {
				if (startButtonSet == false) {
					setClientButtons(true);
					startButtonSet = true;
				}
				Thread.sleep(sleepMillis);
				if (sleepMillis == 700L) {
					sleepMillis = 200L;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				// An interrupted sleep writes the localized error and polling continues.
				out.write(MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.statmsg.error_occurred_message"),exc.getMessage()));
			}
		}
		try {
			// The reload is sent only if the writer is still usable; checkError also flushes it.
			if ((out != null) && (!out.checkError()) && (isCompleted)) {
				setClientButtons(false);
				out.write("<script>window.location.href='Search.do?methodToCall=search&selectedTab=admin'</script>");
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Dropping the writer makes later addRow calls render nothing until setWriter is called
		// again.
		out = null;
	}

	@Override
	public void setDomainName(String domainName) {
	}
}
