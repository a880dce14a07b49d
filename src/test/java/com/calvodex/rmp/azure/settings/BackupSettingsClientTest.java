package com.calvodex.rmp.azure.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BackupSettingsClientTest {

	private static final long TENANT_ID = 4102L;

	@Test
	void backupNowOfASetUpTenantIsRefusedWhileTheLicenceHasNoAzureADObjects() throws Exception {
		System.setProperty("server.home", new File("product").getAbsolutePath());
		DataObject rows = new WritableDataObject();
		Row account = new Row("RMPO365AccountConfiguration");
		account.set("O365_ACCOUNT_ID", TENANT_ID);
		account.set("O365_ACCOUNT", "fabrikam.onmicrosoft.com");
		// Unlike the tenant of the service principal test, this one has no client id or secret.
		account.set("AZURE_ENVIRONMENT", 0);
		account.set("IS_DELETED", false);
		rows.addRow(account);
		Row settings = new Row("AzureBackupSettings");
		settings.set("TENANT_ID", TENANT_ID);
		settings.set("BACKUP_REPOSITORY_ID", 1L);
		settings.set("IS_ENABLED", true);
		rows.addRow(settings);
		CommonUtil.getPersistence().add(rows);

		// The handler reads its input from the "req" parameter as URL-encoded JSON.
		String req = URLEncoder.encode(new JSONObject().put("tenantId", TENANT_ID).put("backupType", 1).toString(), StandardCharsets.UTF_8);
		// Every other call returns null. A method of this proxy with a primitive return type would
		// therefore throw NullPointerException.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") && "LOGIN_NAME".equals(args[0]) ? "admin" : null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") && "req".equals(args[0]) ? req : method.getName().equals("getSession") ? session : null);
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// Only getWriter answers; the other calls get null.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);

		BackupSettingsClient.getInstance().backupNow(request, response);
		writer.flush();

		assertEquals("rmp.azure.license_limit_reached", new JSONObject(body.toString()).getString("ERROR_MSG"));
		// The refused request leaves no active operation behind.
		assertEquals(0, BackupSettingsUtil.getActiveOperationsCount(TENANT_ID).getInt("count"));
	}
}
