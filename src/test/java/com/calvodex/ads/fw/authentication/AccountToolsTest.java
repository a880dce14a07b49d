package com.calvodex.ads.fw.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.authentication.mickey.ChangePasswordHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account tools (password reset, unblock, technician group import) run as the README's command runs
 * them (a JVM of their own in bin/ of a product home, with the server stopped), on the lasting store
 * (PostgreSQL of conf/database_params.conf, in a schema of this class's own); what they changed is then
 * read by the next opening of persistence, a sign-in going through the console's rule ADAuthenticator of
 * conf/jaas.conf.
 */
class AccountToolsTest {

	private static final String SCHEMA = "account_tools_test";

	@TempDir
	static Path home;

	@BeforeAll
	static void productHome() throws Exception {
		WebRequests.shippedHome(home);
		Files.createDirectories(home.resolve("bin"));
		System.setProperty("server.home", home.toString());
		System.setProperty("product.home", home.toString());
		System.setProperty("db.schema", SCHEMA);
		System.setProperty("db.schema.clean", "true");
	}

	@BeforeEach
	void open() throws Exception {
		PersistenceInitializer.initializeDB(null);
	}

	@AfterEach
	void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	/** Runs the tool's main as the README's command does; persistence of this JVM is closed meanwhile. */
	private static String tool(String className, String... args) throws Exception {
		// Persistence of this JVM is closed so the tool works on the store alone, as with the
		// server stopped. It is reopened afterwards so the test reads what the tool wrote.
		PersistenceInitializer.stopDB();
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dproduct.home=" + home, "-Dserver.home=" + home, "-Ddb.schema=" + SCHEMA,
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), className));
		command.addAll(List.of(args));
		Path log = home.resolve("tool.log");
		// Runs from bin/ as the command does. Output and errors both go to tool.log, which is
		// returned.
		Process tool = new ProcessBuilder(command).directory(home.resolve("bin").toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		boolean ended = tool.waitFor(120, TimeUnit.SECONDS);
		// Killed whether or not it ended, so a hung tool never outlives the test. The assertion
		// comes after.
		tool.destroyForcibly();
		assertTrue(ended, className + " did not end");
		PersistenceInitializer.initializeDB(null);
		return Files.readString(log);
	}

	/** Signs admin in with the password through the sign-in rule; the refusal's status, or "signed in". */
	private static String signIn(String password) throws Exception {
		Configuration jaas = Configuration.getInstance("JavaLoginConfig", new URIParameter(home.resolve("conf/jaas.conf").toUri()));
		// Any callback not matched above is taken to be a DomainCallback, and its domain is set to
		// null.
		LoginContext login = new LoginContext("ADAuthenticator", new Subject(), callbacks -> {
			for (Callback c : callbacks) {
				if (c instanceof NameCallback) {
					((NameCallback) c).setName("admin");
				} else if (c instanceof PasswordCallback) {
					((PasswordCallback) c).setPassword(password.toCharArray());
				} else if (c instanceof ServiceCallback) {
					((ServiceCallback) c).setServiceName("System");
				} else if (c instanceof ServletCallback) {
					((ServletCallback) c).setHttpServletRequest(new WebRequests().param("AUTHRULE_NAME", "ADAuthenticator").request());
				} else {
					((DomainCallback) c).setDomainName(null);
				}
			}
		}, jaas);
		try {
			login.login();
			return "signed in";
		} catch (LoginException e) {
			// The refusal message is the product's status key, compared as such by the tests.
			return e.getMessage();
		}
	}

	@Test
	void passwordResetLetsAdminSignInWithTheDefaultPasswordAgain() throws Exception {
		// The password is changed first so the default one fails before the reset.
		ChangePasswordHandler.changePassword(new JSONObject().put("LOGIN_NAME", "admin").put("SERVICE_NAME", "System")
				.put("DOMAIN_NAME", ADSAuthenticator.ADS_AUTHENTICATION).put("OLD_PASSWORD", "admin").put("NEW_PASSWORD", "Forgotten#7"));
		assertEquals("ads.login.common.error.invalid_login", signIn("admin"));

		String out = tool("com.adventnet.sym.adsm.common.server.mssql.ResetADMPPassword");

		assertTrue(out.contains("admin password has been reset successfully"), out);
		assertEquals("signed in", signIn("admin"));
		assertEquals("ads.login.common.error.invalid_login", signIn("Forgotten#7"));
	}

	@Test
	void unblockLetsABlockedAdminSignInAgain() throws Exception {
		// With two attempts allowed, two wrong passwords block admin, and then even the right one
		// is refused.
		AuthConfigHandler.updateBlockUserSettings(new JSONObject().put("IS_ENABLED", true).put("MAX_ATTEMPTS", "2")
				.put("RESET_TIME", "30").put("BLOCKING_DURATION", "30"));
		signIn("wrong");
		signIn("wrong");
		assertEquals("ads.login.common.error.user_blocked", signIn("admin"));

		String out = tool("com.calvodex.ads.fw.authentication.AccountUnblockHandler", "unblockAccount", home.toString());

		assertTrue(out.contains("'admin' account unblocked"), out);
		assertEquals("signed in", signIn("admin"));
	}

	@Test
	void technicianGroupsOfACsvAreStoredWithTheirRoles() throws Exception {
		Path csv = home.resolve("groups.csv");
		// Three rows: other.local is an unknown domain and is rejected. Admins quotes its two
		// roles because of the comma. Its empty description is expected back as "-".
		Files.writeString(csv, "samAccountName,group_guid,group_description,domain_name,product_tag_names,role_names,override\n"
				+ "Helpdesk,6f1c2d3e-0000-4000-8000-000000000001,Help desk staff,corp.local,[ADSM],[Operator],false\n"
				+ "Admins,6f1c2d3e-0000-4000-8000-000000000002,,corp.local,,\"[Admin,Operator]\",false\n"
				+ "Elsewhere,6f1c2d3e-0000-4000-8000-000000000003,,other.local,,[Admin],false\n");

		String out = tool("com.calvodex.ads.fw.onpremise.delegation.BulkGroupTechnicianHandler", csv.toString());

		assertTrue(out.contains("Successfully added/updated: 2") && out.contains("Invalid domain name: other.local"), out);
		// A null criteria fetches every row of the table.
		DataObject groups = DataAccess.get("FwTechnicianGroupDetails", (Criteria) null);
		assertEquals(2, groups.size("FwTechnicianGroupDetails"));
		for (String[] group : new String[][] {{"Helpdesk", "1", "Help desk staff"}, {"Admins", "2", "-"}}) {
			Row row = groups.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), group[0], QueryConstants.EQUAL));
			assertEquals(group[2], row.get("GROUP_DESCRIPTION"));
			assertEquals(Integer.parseInt(group[1]), DataAccess.get("FwTechnicianGroupVsRoles", new Criteria(Column.getColumn("FwTechnicianGroupVsRoles", "GROUP_ID"),
					row.get("GROUP_ID"), QueryConstants.EQUAL)).size("FwTechnicianGroupVsRoles"), group[0]);
		}
	}
}
