/*
 * Buffers directory-object attribute sets and writes them in batches to one SID table from a
 * background thread. Producers pass a Properties whose values are lists of strings to addToQueue.
 * It flattens them into keys such as SID_STRING, OBJECT_GUID, TYPE_STRING and the times, then
 * appends them to sidList. run wakes on notify or every 500 ms, and process hands the pending
 * batch, keyed by OBJECT_GUID, to SidTableObject. setProperties supplies the table and sync mode
 * that process uses.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.adsync.SidTableObject;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SidQueue extends Thread {

	private static Logger logger = Logger.getLogger(SidQueue.class.getName());
	
	/**
	 * Set by run after a pass leaves sidList empty; cleared by every addToQueue.
	 */
	private boolean isCompleted = false;

	/**
	 * Pending entries; guarded by obj together with counter.
	 */
	private ArrayList sidList = null;

	private ArrayList list = null;

	/**
	 * Maps OBJECT_GUID to properties for the current batch. Duplicate GUIDs in one batch keep only
	 * the last entry, while updateList lists each occurrence.
	 */
	private Hashtable resultTable = null;

	private boolean isFullSync = false;

	private String sidTable = null;

	/**
	 * Count of pending entries, reset to 0 by process; it triggers an early wake at 500 and makes
	 * producers wait at 1000.
	 */
	private int counter = 0;

	private boolean shutDown = false;

	private Object obj = new Object();

	public SidQueue() {
		sidList = new ArrayList();
		list = new ArrayList();
		resultTable = new Hashtable();
		super.setName("SidQueueThread");
	}

	public boolean isCompleted() {
		// Reports true once shutDown is set, whatever is still queued; waitForCompletion reads the
		// field directly and does not see this.
		if (shutDown) {
			return true;
		}
		return isCompleted;
	}

	public void shutDown() {
		shutDown = true;
	}

	public void setProperties(String sidTable, boolean isFullSync) {
		this.sidTable = sidTable;
		this.isFullSync = isFullSync;
	}

	private Long getLong(String s) {
		// Unparsable or null input falls back to the current time, e.g. "abc" yields now.
		Long t = System.currentTimeMillis();
		try {
			t = Long.valueOf(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * Synchronized on this, the same monitor used by waitForUpdate and run, which makes notifyAll
	 * and wait legal here.
	 */
	public synchronized void addToQueue(Properties prop) {
		isCompleted = false;
		boolean isUpdate = false;
		if (prop.get("objectSID") != null) {
			ArrayList objectSID = (ArrayList) prop.get("objectSID");
			String SID_STRING = (String) objectSID.get(0);
			prop.setProperty("SID_STRING", SID_STRING);
			int index = SID_STRING.lastIndexOf("-");
			// The RID is the text after the last dash, e.g. "S-1-5-21-10-20-30-1105" gives "1105".
			String RID_STRING = SID_STRING.substring(index + 1);
			prop.setProperty("RID_STRING", RID_STRING);
			isUpdate = true;
		}
		// Runs after the SID step, so a non-empty primaryGroupID overrides RID_STRING.
		if (prop.get("primaryGroupID") != null) {
			ArrayList ridString = (ArrayList) prop.get("primaryGroupID");
			if (!ridString.isEmpty()) {
				String RID_STRING = (String) ridString.get(0);
				prop.setProperty("RID_STRING", RID_STRING);
			}
		}
		// Everything after this, including queueing, needs objectGUID; without it the entry is
		// only partly rewritten and dropped.
		if (prop.get("objectGUID") != null) {
			ArrayList objectGUID = (ArrayList) prop.get("objectGUID");
			String OBJECT_GUID = (String) objectGUID.get(0);
			prop.setProperty("OBJECT_GUID", OBJECT_GUID);
			if (prop.get("distinguishedName") != null) {
				ArrayList distinguishedName = (ArrayList) prop.get("distinguishedName");
				String DN_STRING = (String) distinguishedName.get(0);
				prop.setProperty("DN_STRING", DN_STRING);
				String ouName = ReportAttributeHandler.getInstance().getOUName(prop.getProperty("DOMAIN_NAME"),
																							DN_STRING);
				if(ouName == null || ouName.isEmpty()) {
					ouName = "-";
				}
				prop.setProperty("OU_NAME", ouName);
				prop.setProperty("OU_DN_NAME", StrUtil.getContainerDNFromDN((String)distinguishedName.get(0)));
				isUpdate = true;
			}
			if (prop.get("objectClass") != null) {
				ArrayList objectClass = (ArrayList) prop.get("objectClass");
				// Takes the last objectClass value, e.g. [top, person, organizationalPerson, user]
				// gives "user".
				String TYPE_STRING = (String) objectClass.get(objectClass.size() - 1);

				prop.setProperty("TYPE_STRING", TYPE_STRING);
				isUpdate = true;
				if (TYPE_STRING.equals("computer")) {
					prop.setProperty("IMAGE_ICON", "images/computer-small.gif");
					prop.put("SID_IDENTIFIER", 3);
				} else if (TYPE_STRING.equals("user") || TYPE_STRING.equals("inetOrgPerson")) {
					prop.setProperty("IMAGE_ICON", "images/user.gif");
					prop.put("SID_IDENTIFIER", 1);
				} else if (TYPE_STRING.equals("group")) {
					prop.setProperty("IMAGE_ICON", "images/group.gif");
					prop.put("SID_IDENTIFIER", 2);
				} else if (TYPE_STRING.equals("foreignSecurityPrincipal")) {
					prop.setProperty("IMAGE_ICON", "images/closed_dir.png");
					prop.put("SID_IDENTIFIER", 4);
				} else {
					// Any other class ends the call, so the entry is not queued.
					return;
				}
			}
			if (prop.get("whenCreated") != null) {
				ArrayList whenCreated = (ArrayList) prop.get("whenCreated");
				Long creationTime = getLong((String) whenCreated.get(whenCreated.size() - 1));
				prop.put("CREATION_TIME", creationTime);
				isUpdate = true;
			}
			if (prop.get("whenChanged") != null) {
				ArrayList whenChanged = (ArrayList) prop.get("whenChanged");
				Long modifiedTime = getLong((String) whenChanged.get(whenChanged.size() - 1));
				prop.put("MODIFIED_TIME", modifiedTime);
				isUpdate = true;
			} else {
				// A missing whenChanged stores 0 and does not by itself make the entry worth
				// queueing.
				prop.put("MODIFIED_TIME", 0L);
			}
			if (prop.get("cn") != null) {
				ArrayList l = (ArrayList) prop.get("cn");
				prop.setProperty("DISPLAY_NAME", (String) (l.get(0)));
				isUpdate = true;
			} else if (prop.get("name") != null) {
				ArrayList l = (ArrayList) prop.get("name");
				prop.setProperty("DISPLAY_NAME", (String) (l.get(0)));
				isUpdate = true;
			}
			if (prop.get("isDeleted") != null) {
				ArrayList l = (ArrayList) prop.get("isDeleted");
				if (!l.isEmpty()) {
					String isDeleted = (String) l.get(0);
					// IS_DELETED is true only for the exact string "1".
					prop.put("IS_DELETED", isDeleted.equals("1"));
					isUpdate = true;
				}
			}

			if (!isUpdate) {
				return;
			}
			synchronized (obj) {

				counter++;
				sidList.add(prop);
			}
			// At 500 pending entries, notifyAll wakes run's timed wait early instead of letting it
			// finish its 500 ms; this is logged only for non-full syncs.
			if (counter >= 500) {
				if (!isFullSync) {
					logger.log(Level.INFO, " Updation for " + sidTable + " is exceeding to " + counter);
				}
				notifyAll();
			}
			// Holds producers back while 1000 or more entries are pending. wait releases this
			// monitor in 50 ms slices so the worker can run process and reset counter.
			while (counter >= 1000 && !shutDown) {
				try {
					super.wait(50);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void process() {
		try {
			synchronized (obj) {
				if (sidList.isEmpty()) {
					return;
				}
				// The batch is copied and sidList cleared under obj, so producers can keep adding
				// while the database write runs unlocked.
				list.clear();
				list.addAll(sidList);
				sidList.clear();
				counter = 0;
			}
			resultTable.clear();
			ArrayList updateList = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				Properties p = (Properties) list.get(i);
				resultTable.put((String) p.get("OBJECT_GUID"), p);
				updateList.add((String) p.get("OBJECT_GUID"));
			}
			SidTableObject sidTableObject = new SidTableObject(sidTable);
			sidTableObject.addOrUpdateRow(resultTable, updateList, isFullSync);

		} catch (Exception e) {
			// On failure the batch is printed and not requeued, since sidList was already cleared.
			e.printStackTrace();
		}
	}

	public void waitForCompletion() {
		// Polls the field every 100 ms until a worker pass finds the queue empty.
		while (!isCompleted) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void waitForUpdate(long t) {
		try {
			// Returns on notifyAll from addToQueue or after t milliseconds.
			super.wait(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			while (!shutDown) {
				waitForUpdate(500);
				process();
				synchronized (this) {
					// Checked under this, which addToQueue holds for its whole call, so an entry
					// added during process keeps isCompleted false.
					if (sidList.size() == 0) {
						isCompleted = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
