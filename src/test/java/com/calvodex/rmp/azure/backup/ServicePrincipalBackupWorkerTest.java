package com.calvodex.rmp.azure.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.tenants.TenantConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Azure AD backup reads service principals with the Microsoft Graph client of the tenant from
 * a Graph stand-in of this test on 127.0.0.1 (its token endpoint and its v1.0 endpoints), which
 * the Azure cloud settings point at.
 */
class ServicePrincipalBackupWorkerTest {

	/**
	 * Each test class adds its rows under its own tenant or domain id (4101, 4102, 1801 to 1803),
	 * so the ids differ from class to class.
	 */
	private static final long TENANT_ID = 4101L;
	/**
	 * The tenant name is a path segment of the token endpoint below, so the token is asked for by
	 * name, not by id.
	 */
	private static final String TENANT_NAME = "contoso.onmicrosoft.com";

	private static HttpServer graph;
	private static String base;
	/**
	 * Synchronized because the server's handler thread adds entries while the test thread reads
	 * them.
	 */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void graphStandIn() throws Exception {
		// Resolved against the working directory, so the test has to run from the folder that
		// holds product.
		System.setProperty("server.home", new File("product").getAbsolutePath());
		// Port 0 takes any free port; base below is built from the port actually bound.
		graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		graph.createContext("/", ServicePrincipalBackupWorkerTest::answer);
		graph.start();
		base = "http://127.0.0.1:" + graph.getAddress().getPort();
		// The trailing slashes matter: the handler matches "/login/" + tenant and
		// "/graph/v1.0/...". This replaces the cloud settings for the whole JVM until stop()
		// reloads them.
		Environment.loadEnvironment(new JSONObject().put("AzureCloud", new JSONObject().put("LOGIN", base + "/login/").put("MS_GRAPH", base + "/graph/")));

		DataObject rows = new WritableDataObject();
		Row account = new Row("RMPO365AccountConfiguration");
		account.set("O365_ACCOUNT_ID", TENANT_ID);
		account.set("O365_ACCOUNT", TENANT_NAME);
		account.set("CLIENT_ID", "backup-app");
		account.set("CLIENT_SECRET", "backup-secret");
		account.set("AZURE_ENVIRONMENT", 0);
		account.set("IS_DELETED", false);
		rows.addRow(account);
		Row settings = new Row("AzureBackupSettings");
		settings.set("TENANT_ID", TENANT_ID);
		settings.set("BACKUP_REPOSITORY_ID", 1L);
		settings.set("IS_ENABLED", true);
		rows.addRow(settings);
		CommonUtil.getPersistence().add(rows);
	}

	@AfterAll
	static void stop() {
		graph.stop(0);
		// Reloads the configured environments so later test classes do not reach this closed port.
		Environment.loadEnvironment(AzureADTenantConfiguration.loadAzureEnvironments());
	}

	/** The token endpoint, the service principal delta in two pages, and the owners of a service principal. */
	private static void answer(HttpExchange exchange) throws IOException {
		// The Graph client calls the delta function as "delta()"; Graph answers it under both names.
		String path = exchange.getRequestURI().getPath().replace("/delta()", "/delta");
		// Raw query, so an encoded "%24top" stays as sent; the assertions accept both spellings.
		String query = exchange.getRequestURI().getRawQuery();
		// Each entry is "METHOD path?query Authorization". A request without that header ends in
		// "null".
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + exchange.getRequestHeaders().getFirst("Authorization"));
		JSONObject reply;
		if (path.equals("/login/" + TENANT_NAME + "/oauth2/token") && exchange.getRequestMethod().equals("POST")) {
			reply = new JSONObject().put("token_type", "Bearer").put("expires_in", "3599").put("access_token", "app-token");
		} else if (path.equals("/graph/v1.0/servicePrincipals/delta") && query != null && query.contains("skiptoken=page2")) {
			// The deltaLink ends the paging. The removed object is still handed on, with its
			// "@removed" kept.
			reply = new JSONObject().put("@odata.deltaLink", base + "/graph/v1.0/servicePrincipals/delta?$deltatoken=d1")
					.put("value", new JSONArray().put(new JSONObject().put("id", "sp-2").put("displayName", "Mail relay").put("@removed", new JSONObject().put("reason", "deleted"))));
		} else if (path.equals("/graph/v1.0/servicePrincipals/delta")) {
			reply = new JSONObject().put("@odata.nextLink", base + "/graph/v1.0/servicePrincipals/delta?$skiptoken=page2")
					.put("value", new JSONArray().put(new JSONObject().put("id", "sp-1").put("appId", "app-1").put("displayName", "Payroll").put("accountEnabled", true)));
		} else if (path.equals("/graph/v1.0/servicePrincipals/sp-1/owners/microsoft.graph.user")) {
			reply = new JSONObject().put("value", new JSONArray().put(new JSONObject().put("id", "u-1").put("displayName", "Ada Admin")));
		} else {
			// Any other request gets a Graph-style error body, and the status below is 404 for it.
			reply = new JSONObject().put("error", new JSONObject().put("code", "Request_ResourceNotFound").put("message", "No " + path));
		}
		// The content length has to be the byte count of the UTF-8 body, not its character count.
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.has("error") ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The backup, which hands each page of objects on as their Graph JSON; the pages are kept here. */
	private static class RecordingBackupWorker extends BackupWorker {
		final JSONArray backedUp = new JSONArray();
		final List<AzureConstants.AzureObjectType> types = new ArrayList<>();

		RecordingBackupWorker() throws Exception {
			super(TENANT_ID, "admin", AzureConstants.AzureOperationType.FULL_BACKUP, false);
		}

		@Override
		public void processObjectsBackupData(JSONArray objectsDataJson, AzureConstants.AzureObjectType azureObjectType, boolean deltaUnsupported, boolean isDeletedContainer) {
			for (int index = 0; index < objectsDataJson.length(); index++) {
				backedUp.put(objectsDataJson.get(index));
				types.add(azureObjectType);
			}
		}
	}

	@Test
	void servicePrincipalsAreBackedUpPageByPageAndTheirOwnersReadForRestore() throws Exception {
		RecordingBackupWorker backupWorker = new RecordingBackupWorker();
		// The assertions follow directly, so doWork has to finish every page before it returns.
		new ServicePrincipalBackupWorker(backupWorker, AzureConstants.AzureOperationType.FULL_BACKUP, TenantConstants.AzureRegion.WORLDWIDE).doWork();

		// One object on each page.
		assertEquals(2, backupWorker.backedUp.length());
		JSONObject payroll = backupWorker.backedUp.getJSONObject(0);
		assertEquals("sp-1", payroll.getString("id"));
		assertEquals("Payroll", payroll.getString("displayName"));
		assertEquals("app-1", payroll.getString("appId"));
		assertTrue(payroll.getBoolean("accountEnabled"));
		assertEquals("sp-2", backupWorker.backedUp.getJSONObject(1).getString("id"));
		assertTrue(backupWorker.backedUp.getJSONObject(1).has("@removed"));
		assertEquals(AzureConstants.AzureObjectType.SERVICE_PRINCIPAL, backupWorker.types.get(0));

		// The first page's query begins with "$"; page 2's does too, but it is recorded later and
		// findFirst takes the earliest.
		String firstPage = requests.stream().filter(request -> request.startsWith("GET /graph/v1.0/servicePrincipals/delta?$")).findFirst().get();
		assertTrue(firstPage.contains("%24top=999") || firstPage.contains("$top=999"), firstPage);
		assertTrue(firstPage.endsWith(" Bearer app-token"), firstPage);
		assertTrue(requests.stream().anyMatch(request -> request.startsWith("GET /graph/v1.0/servicePrincipals/delta?$skiptoken=page2 Bearer app-token")), requests.toString());

		// The owners are read afresh from the local server through the owners endpoint, not from
		// the backup.
		JSONObject owners = AzureRestoreUtil.getCurrentValue(TENANT_ID, "sp-1", AttributeManager.getById(AzureConstants.ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL.getId()), false);
		assertEquals("Ada Admin", owners.getJSONArray("value").getJSONObject(0).getString("displayName"));
	}
}
