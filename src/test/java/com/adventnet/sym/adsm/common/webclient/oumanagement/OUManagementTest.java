package com.adventnet.sym.adsm.common.webclient.oumanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;

/** Deleting and moving OUs: the steps the management action thread runs for each selected OU. */
class OUManagementTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	private static <T extends ModifyUserListener> T listener(T listener, WebRequests web) {
		listener.setRb(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
		listener.setDomainVsIds(web.auth.getDomainActionMap());
		listener.setAuthObject(web.auth);
		return listener;
	}

	private static Hashtable ou() {
		Hashtable ou = new Hashtable();
		ou.put(8001, "Old Projects");
		ou.put(8003, "OU=Old Projects,DC=corp,DC=local");
		ou.put(8007, "{0f000000-0000-0000-0000-000000000001}");
		return ou;
	}

	private static Hashtable audit() {
		Hashtable audit = new Hashtable();
		audit.put("object_id", 1L);
		return audit;
	}

	private static String delete(WebRequests web) throws Exception {
		DeleteOUListener listener = listener(new DeleteOUListener(), web);
		ReportBean bean = WebRequests.form(ReportBean.class);
		bean.setListener(listener);
		return listener.modifyUser(ou(), new ArrayList(), bean, "corp.local", 1L, audit(), CommonUtil.getPersistence().constructDataObject());
	}

	private static String move(WebRequests web, String target) throws Exception {
		MoveOUListener listener = listener(new MoveOUListener(), web);
		ReportBean bean = WebRequests.form(ReportBean.class);
		bean.setListener(listener);
		Properties layout = new Properties();
		if (target != null) {
			layout.put("moveOU", target);
		}
		return listener.modifyUser(ou(), new ArrayList(), bean, layout, "corp.local", 1L, audit(), CommonUtil.getPersistence().constructDataObject());
	}

	@Test
	void probe() throws Exception {
		try { System.out.println("DEL " + delete(new WebRequests().signedIn(1L, "corp.local", 51027L))); } catch (Throwable t) { System.out.println("DEL THROWN " + t); }
		System.out.println("DEL DENIED " + delete(new WebRequests().signedIn(1L, "corp.local", 51028L)));
		try { System.out.println("MOVE " + move(new WebRequests().signedIn(1L, "corp.local", 51028L), "OU=Archive,DC=corp,DC=local")); } catch (Throwable t) { System.out.println("MOVE THROWN " + t); }
		try { System.out.println("MOVE NONE " + move(new WebRequests().signedIn(1L, "corp.local", 51028L), null)); } catch (Throwable t) { System.out.println("MOVE NONE THROWN " + t); }
		System.out.println("MOVE DENIED " + move(new WebRequests().signedIn(1L, "corp.local", 51027L), "OU=Archive,DC=corp,DC=local"));
	}
}
