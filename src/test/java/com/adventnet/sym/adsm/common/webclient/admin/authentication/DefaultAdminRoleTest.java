package com.adventnet.sym.adsm.common.webclient.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.web.JAASFormAuthenticator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts.action.ActionServlet;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The default admin's role (conf/data/roles.xml) through the console's sign-in and the web application's
 * Struts actions and REST filter, once a domain is configured: the shipped rows of conf/data, the host's
 * form login over conf/jaas.conf, struts-config.xml of the web application, ADSFilter and ServletAPI.
 */
class DefaultAdminRoleTest {

	/**
	 * Static, so one directory serves every test. server.home points at it for the whole class.
	 */
	@TempDir
	static Path home;

	private static Tomcat tomcat;
	private static String base;
	private static String serverHome;

	@BeforeAll
	static void startConsole() throws Exception {
		Path conf = Paths.get("product", "conf");
		Files.createDirectories(home.resolve("conf"));
		Files.copy(conf.resolve("product.conf"), home.resolve("conf/product.conf"));
		Files.copy(conf.resolve("services.xml"), home.resolve("conf/services.xml"));
		// Kept so stopConsole can restore it, or clear it if it was unset.
		serverHome = System.getProperty("server.home");
		System.setProperty("server.home", home.toString());
		// Product details are read after server.home points at the copied product.conf and
		// services.xml, and read again after it is restored.
		CommonUtil.getProductDetails(true);
		// The data dictionaries are loaded before any rows of conf/data, whose tables they define.
		for (String dictionary : new String[] {"framework-dd.xml", "signin-dd.xml", "roles-dd.xml"}) {
			MetaDataUtil.loadDataDictionary(conf.resolve("data").resolve(dictionary).toUri().toURL(), false);
		}
		// The shipped rows are added only when ADMPRoles is empty, so a store that already holds
		// them is not loaded twice.
		if (DataAccess.get("ADMPRoles", (Criteria) null).isEmpty()) {
			for (String data : new String[] {"framework.xml", "restapi.xml", "signin.xml", "roles.xml"}) {
				DataAccess.add(Xml2DoConverter.transform(conf.resolve("data").resolve(data).toUri().toURL()));
			}
		}
		// the domain the admin has added (Domain Settings): the admin's actions are those of its domains
		WebRequests.directory();

		tomcat = new Tomcat();
		tomcat.setBaseDir(home.resolve("tomcat").toString());
		// Port 0 takes any free port. The real one is read back at the end of startup.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", Paths.get("product", "webapps", "ads").toAbsolutePath().toString());
		// Struts and the actions load through the test's class path, not from WEB-INF/lib.
		context.setParentClassLoader(DefaultAdminRoleTest.class.getClassLoader());
		context.getPipeline().addValve(new JAASFormAuthenticator());
		context.setRealm(new JAASFormAuthenticator.LoginRealm(conf.resolve("jaas.conf").toFile()));
		// The form page and the error page are both /signin. A failed sign-in shows up as a status
		// other than 303 in signedIn.
		context.setLoginConfig(new LoginConfig("FORM", "ADAuthenticator", "/signin", "/signin"));
		SecurityConstraint constraint = new SecurityConstraint();
		SecurityCollection paths = new SecurityCollection();
		paths.addPattern("*.do");
		paths.addPattern("/RestAPI/*");
		constraint.addCollection(paths);
		// "**" lets any signed-in user through. Permission to each action is left to the actions
		// and ADSFilter.
		constraint.addAuthRole("**");
		context.addConstraint(constraint);
		Tomcat.addServlet(context, "signin", new javax.servlet.http.HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Only has to answer. The sign-in posts straight to j_security_check.
				response.getWriter().print("login page");
			}
		});
		context.addServletMappingDecoded("/signin", "signin");
		Wrapper action = Tomcat.addServlet(context, "action", new ActionServlet());
		action.addInitParameter("config", "/WEB-INF/struts-config.xml");
		context.addServletMappingDecoded("*.do", "action");
		Tomcat.addServlet(context, "ServletAPI", new com.calvodex.ads.fw.common.api.ServletAPI());
		context.addServletMappingDecoded("/RestAPI/*", "ServletAPI");
		// ADSFilter is mapped to the REST path only. The *.do actions check permissions
		// themselves.
		filter(context, "ADSFilter", new com.calvodex.ads.fw.filter.ADSFilter(), "/RestAPI/*");
		// the page of the forward viewADMPRoles (jsp/EmberOutlet.jsp, not compiled here): the names and the status message it shows
		Tomcat.addServlet(context, "rolesPage", new javax.servlet.http.HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				List<?> roles = (List<?>) request.getAttribute("AdmpRoleList");
				StringBuilder page = new StringBuilder();
				// No role list means an empty name part, so the page is just " " and the status
				// message.
				for (Object role : roles == null ? List.of() : roles) {
					page.append(((Hashtable<?, ?>) role).get("ADMP_ROLE_NAME")).append(';');
				}
				// Each role name followed by ';', then one space and the status message. A request
				// with no message prints "null". The role tests compare against this exact shape.
				response.getWriter().print(page + " " + request.getAttribute("statusMessage"));
			}
		});
		context.addServletMappingDecoded("/jsp/EmberOutlet.jsp", "rolesPage");
		// The connector is created before start. Without this call Tomcat starts with none and the
		// port lookup below fails.
		tomcat.getConnector();
		tomcat.start();
		// The port Tomcat actually bound, since port 0 was asked for.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	private static void filter(Context context, String name, javax.servlet.Filter filter, String path) {
		FilterDef def = new FilterDef();
		def.setFilterName(name);
		def.setFilter(filter);
		context.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName(name);
		map.addURLPattern(path);
		context.addFilterMap(map);
	}

	@AfterAll
	static void stopConsole() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		WebRequests.forgetDirectory();
		if (serverHome == null) {
			System.clearProperty("server.home");
		} else {
			System.setProperty("server.home", serverHome);
		}
		CommonUtil.getProductDetails(true);
	}

	private static HttpClient signedIn(String user) throws Exception {
		// The cookie store keeps the session across requests. Redirects are not followed, so the
		// sign-in's own 303 can be asserted.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
		get(browser, "/ADMPRoleAction.do");
		HttpResponse<String> signIn = browser.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("j_username=" + user + "&j_password=admin&AUTHRULE_NAME=ADAuthenticator")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(303, signIn.statusCode(), signIn.body());
		return browser;
	}

	private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String saveRole(HttpClient browser, String name) throws Exception {
		// The name goes into the query unencoded, so callers pass it already encoded, as
		// "Super%20Admin" is.
		return get(browser, "/ADMPRoleAction.do?methodToCall=saveADMPRole&ADMP_ROLE_DESCRIPTION=desk&actions=1012&ADMP_ROLE_NAME=" + name).body();
	}

	@Test
	void adminSavesARoleThatTheRoleListShowsButNotOneOfATakenName() throws Exception {
		HttpClient admin = signedIn("admin");

		assertTrue(saveRole(admin, "HelpdeskRole").endsWith(" admp.deleg.hdt_deleg.cre_role.statmsg.success_created_helpDesk_role"));
		String roles = get(admin, "/ADMPRoleAction.do?methodToCall=viewADMPRoles").body();
		// The shipped roles come first in this order and the new role last. No status message is
		// set when the list is only viewed.
		assertTrue(roles.startsWith("Super Admin;Self Service;Limited Admin;SDP Add-on;SDP Add-on Default;SDP Super Admin;") && roles.endsWith(";HelpdeskRole; null"), roles);
		// A taken name returns the same list, now with the exists message: nothing was added.
		assertEquals(roles.replace(" null", " admp.deleg.hdt_deleg.cre_role.statmsg.role_name_already_exists"), saveRole(admin, "Super%20Admin"));
	}

	@Test
	void adminReachesTheMailAndBackupSettingsOverTheRestAPI() throws Exception {
		HttpClient admin = signedIn("admin");

		// An empty MAIL_SETTINGS object is the answer while no mail server is configured.
		assertEquals("{\"MAIL_SETTINGS\":{}}", get(admin, "/RestAPI/WC/MailSettings?mTCall=getMailSettings").body());
		assertTrue(get(admin, "/RestAPI/WC/AutoBackupAction?mTCall=getBackupSettings").body().startsWith("{\"SCHEDULER_SETTINGS\":{}"));
	}

	@Test
	void technicianWithoutThePermissionsIsRefused() throws Exception {
		// a technician of a role that may reset passwords only, signed in with the admin's password
		DataObject tech = DataAccess.constructDataObject();
		// The role gets a single permission and no others.
		row(tech, "ADMPRoles", "ADMP_ROLE_ID", 20L, "ADMP_ROLE_NAME", "Password resets", "ADMP_ROLE_DESCRIPTION", "-");
		row(tech, "ADMPRolePermissions", "ADMP_ROLE_ID", 20L, "ACTION_ID", 1012L);
		row(tech, "ADMPUsersRoleMapping", "LOGIN_ID", 2L, "ADMP_ROLE_ID", 20L, "ADMP_DOMAIN_NAME", "All Domains", "TYPE_OF_DATA", 3, "USER_CREDENTIAL", "true");
		row(tech, "AaaUser", "USER_ID", 2L, "FIRST_NAME", "tech");
		row(tech, "AaaUserStatus", "USER_ID", 2L, "STATUS", "ACTIVE");
		// The technician's login takes the admin's DOMAINNAME, so it signs in through the same
		// authentication as the admin.
		Object productAuthentication = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), 1L, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "DOMAINNAME");
		row(tech, "AaaLogin", "LOGIN_ID", 2L, "USER_ID", 2L, "NAME", "tech", "DOMAINNAME", productAuthentication);
		row(tech, "AaaAccount", "ACCOUNT_ID", 2L, "LOGIN_ID", 2L, "SERVICE_ID", 1L);
		row(tech, "AaaAccountStatus", "ACCOUNT_ID", 2L, "STATUS", "ACTIVE");
		// PASSWORD_ID 1 is the admin's password row, which is why signedIn can use "admin" as the
		// password for "tech" too.
		row(tech, "AaaAccPassword", "ACCOUNT_ID", 2L, "PASSWORD_ID", 1L);
		DataAccess.add(tech);
		HttpClient technician = signedIn("tech");

		// Refused with 403 before the action runs, since the role lacks this permission.
		assertEquals(403, get(technician, "/NotificationTemplateAction.do?methodToCall=listTemplates").statusCode());
		assertTrue(saveRole(technician, "Other").endsWith(" admp.deleg.hdt_deleg.cre_role.statmsg.error_in_saving_helpDesk_role:Access is Denied"));
		// The refused save must leave no row behind.
		assertTrue(DataAccess.get("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), "Other", QueryConstants.EQUAL)).isEmpty());
	}

	/**
	 * Takes column/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
	 * name.
	 */
	private static void row(DataObject d, String table, Object... columnsAndValues) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		d.addRow(row);
	}
}
