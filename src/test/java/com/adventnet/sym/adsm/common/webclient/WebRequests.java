package com.adventnet.sym.adsm.common.webclient;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** The request, session and response a test hands a web client action, made with java.lang.reflect.Proxy. */
public final class WebRequests {

	/** The technician's delegation, as the sign-in builds it (set by {@link #signedIn}). */
	public com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject auth;

	/**
	 * A parameter may have several values; getParameter answers with the first.
	 */
	public final Map<String, String[]> params = new HashMap<>();
	public final Map<String, Object> attributes = new HashMap<>();
	public final Map<String, Object> sessionAttributes = new HashMap<>();
	public final Map<String, String> headers = new HashMap<>();
	/**
	 * Text written through getWriter lands in body and bytes written through getOutputStream land
	 * in bytes; text() joins the two in that order.
	 */
	public final StringWriter body = new StringWriter();
	public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public String contentType;
	/** The path the request asks for (getRequestURI). */
	public String uri = "/test.do";

	/** The product home the persistence stand-in and the resource bundles read (conf/services.xml). */
	public static void home() {
		// Resolved against the working directory of the test run.
		String home = new java.io.File("product").getAbsolutePath();
		System.setProperty("server.home", home);
		System.setProperty("product.home", home);
	}

	/**
	 * Opens persistence on the conf of a product home (made the server's home) in a schema of its own,
	 * emptied first, so this is a first start with the shipped rows.
	 */
	public static void openStore(java.nio.file.Path home, String schema) throws Exception {
		System.setProperty("server.home", home.toString());
		System.setProperty("product.home", home.toString());
		System.setProperty("db.schema", schema);
		System.setProperty("db.schema.clean", "true");
		com.adventnet.persistence.PersistenceInitializer.initializeDB(home.resolve("conf").toString());
	}

	/** Copies the shipped product home (the files of product/ that git tracks, none that a start wrote) into the folder. */
	public static java.nio.file.Path shippedHome(java.nio.file.Path to) throws Exception {
		// -z separates names with NUL, so names holding spaces or line breaks come through whole.
		Process git = new ProcessBuilder("git", "ls-files", "-z", "product").redirectErrorStream(true).start();
		for (String f : new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\0")) {
			// Converted to a String before resolving, so the target can lie on a file system other
			// than the default one.
			java.nio.file.Path target = to.resolve(java.nio.file.Path.of("product").relativize(java.nio.file.Path.of(f)).toString());
			java.nio.file.Files.createDirectories(target.getParent());
			// Without REPLACE_EXISTING, the copy throws when the folder already holds the file.
			java.nio.file.Files.copy(java.nio.file.Path.of(f), target, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
		}
		// The exit code is read only after all output is consumed, so a full output pipe cannot
		// stall the process.
		if (git.waitFor() != 0) {
			throw new IllegalStateException("git ls-files failed");
		}
		return to;
	}

	/**
	 * The directory object classes (user, group, computer, contact, OU) as rows of ADMPObjects,
	 * loaded again into the object class cache as the product does after a change; made once.
	 */
	public static synchronized void objectClasses() throws Exception {
		com.adventnet.persistence.Persistence store = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
		// Rows are added only to an empty ADMPObjects; the cache is reloaded on every call.
		if (store.get("ADMPObjects", (com.adventnet.ds.query.Criteria) null).isEmpty()) {
			com.adventnet.persistence.DataObject d = store.constructDataObject();
			// Per class: object id, class name, base table, first and last attribute id, and first
			// custom attribute id.
			Object[][] classes = {{1, "user", "ADSMUserGeneralDetails", 1000, 1999, 16001}, {2, "group", "ADSMGroupGeneralDetails", 2000, 2999, 17001},
					{3, "computer", "ADSMComputerGeneralDetails", 3000, 3999, 18001}, {4, "contact", "ADSMContactGeneralDetails", 10000, 10999, 19001},
					{5, "organizationalUnit", "ADSMOUGeneralDetails", 8000, 8999, 20001}};
			for (Object[] c : classes) {
				com.adventnet.persistence.Row objectClass = new com.adventnet.persistence.Row("ADMPObjects");
				objectClass.set("OBJECT_ID", c[0]);
				objectClass.set("OBJECT_CLASS", c[1]);
				objectClass.set("OBJECT_DISP_NAME", c[1]);
				objectClass.set("BASE_TABLE_NAME", c[2]);
				objectClass.set("START_ATTRIB_ID", c[3]);
				objectClass.set("END_ATTRIB_ID", c[4]);
				objectClass.set("CUSTOM_ATTRIB_START_ID", c[5]);
				d.addRow(objectClass);
			}
			store.add(d);
		}
		com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI.getInstance().updateDirectoryObject();
	}

	/** The configuration the product keeps of a managed domain: its row and one domain controller (removed by {@link #forgetDirectory()}). */
	public static synchronized void directory() throws Exception {
		com.adventnet.persistence.Persistence store = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
		com.adventnet.persistence.DataObject d = store.constructDataObject();
		com.adventnet.persistence.Row domain = new com.adventnet.persistence.Row("ADSMDomainConfiguration");
		domain.set("DOMAIN_NAME", "corp.local");
		domain.set("DOMAIN_FLAT_NAME", "CORP");
		domain.set("DOMAIN_DNS_NAME", "corp.local");
		domain.set("DEFAULT_NAMING_CONTEXT", "DC=corp,DC=local");
		domain.set("IS_DC_SORT_ENABLED", Boolean.FALSE);
		d.addRow(domain);
		com.adventnet.persistence.Row dc = new com.adventnet.persistence.Row("ADSMDCConfiguration");
		dc.set("DOMAIN_NAME", "corp.local");
		dc.set("DOMAIN_CONTROLLER_NAME", "dc1.corp.local");
		dc.set("PRIORITY_ID", 1L);
		d.addRow(dc);
		store.add(d);
	}

	/** Drops the managed domain of {@link #directory()} again, with what the domain cache holds of it. */
	public static synchronized void forgetDirectory() throws Exception {
		com.adventnet.persistence.Persistence store = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
		// Rows are removed by domain name. Clearing the domain cache keeps later lookups from
		// still finding the domain.
		store.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "corp.local", com.adventnet.ds.query.QueryConstants.EQUAL));
		store.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), "corp.local", com.adventnet.ds.query.QueryConstants.EQUAL));
		com.adventnet.sym.adsm.common.server.cache.DomainCacheManager.getInstance().clearCacheData();
	}

	/** A signed-in technician: the login id and, per domain, the delegated actions, as the sign-in stores them in the session. */
	public WebRequests signedIn(long loginId, String domain, Long... actionIds) {
		// With no action ids the set is empty. The same set object is both actionList and the
		// domain's entry.
		java.util.HashSet<Long> actions = new java.util.HashSet<>(java.util.Arrays.asList(actionIds));
		// An anonymous subclass sets the fields in its initializer.
		com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject auth = new com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject() {
			{
				this.loginId = loginId;
				this.actionList = actions;
				this.domainNameList = new java.util.ArrayList<>(Collections.singletonList(domain));
				this.domainActionMap.put(domain, actions);
			}
		};
		sessionAttributes.put("ADMP_SESSION_LOGIN_ID", loginId);
		sessionAttributes.put("ADMP_AUTH_OBJECT", auth);
		this.auth = auth;
		return this;
	}

	/** Limits one delegated action of the technician to one OU of the domain (OU based delegation). */
	public WebRequests onlyInOU(Long actionId, String domain, String ouDN) throws Exception {
		// Needs signedIn first: with auth null, Field.set throws a NullPointerException.
		java.lang.reflect.Field field = com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject.class.getDeclaredField("actionDomainOUsMap");
		field.setAccessible(true);
		Hashtable<Long, Hashtable<String, Object>> map = new Hashtable<>();
		java.util.HashMap<String, Boolean> ous = new java.util.HashMap<>();
		ous.put(ouDN, Boolean.FALSE);
		Hashtable<String, Object> domains = new Hashtable<>();
		domains.put(domain, ous);
		map.put(actionId, domains);
		// Replaces any earlier map, so only the last call's action is limited.
		field.set(auth, map);
		return this;
	}

	public WebRequests param(String name, String... values) {
		params.put(name, values);
		return this;
	}

	public WebRequests session(String name, Object value) {
		sessionAttributes.put(name, value);
		return this;
	}

	public String text() {
		return body.toString() + bytes.toString(StandardCharsets.UTF_8);
	}

	public HttpSession httpSession() {
		// Every call makes a new proxy over the same attribute map, so all sessions of one
		// WebRequests share their attributes.
		return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute": return sessionAttributes.get(a[0]);
			case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
			case "removeAttribute": sessionAttributes.remove(a[0]); return null;
			case "getAttributeNames": return Collections.enumeration(sessionAttributes.keySet());
			case "getId": return "test-session";
			case "getMaxInactiveInterval": return 1800;
			case "isNew": return false;
			// hashCode, equals and toString also reach the handler. Identity is used so the proxy
			// can serve as a map key.
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			case "toString": return "test session";
			default: return null;
			}
		});
	}

	public HttpServletRequest request() {
		// One session proxy serves every getSession call on this request.
		HttpSession session = httpSession();
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter": { String[] v = params.get(a[0]); return v == null ? null : v[0]; }
			case "getParameterValues": return params.get(a[0]);
			// The live map is returned, so changes through it show in params.
			case "getParameterMap": return params;
			case "getParameterNames": return Collections.enumeration(params.keySet());
			case "getAttribute": return attributes.get(a[0]);
			case "setAttribute": attributes.put((String) a[0], a[1]); return null;
			case "removeAttribute": attributes.remove(a[0]); return null;
			case "getAttributeNames": return Collections.enumeration(attributes.keySet());
			case "getSession": return session;
			case "getHeader": return headers.get(a[0]);
			// Only one value is kept per header name.
			case "getHeaders": return Collections.enumeration(headers.containsKey(a[0]) ? Collections.singletonList(headers.get(a[0])) : Collections.emptyList());
			case "getHeaderNames": return Collections.enumeration(headers.keySet());
			case "getLocale": return Locale.ENGLISH;
			case "getLocales": return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
			case "getRemoteHost": case "getRemoteAddr": case "getServerName": case "getLocalAddr": return "127.0.0.1";
			case "getServerPort": case "getLocalPort": return 8080;
			case "getScheme": return "http";
			case "getMethod": return "POST";
			case "getContextPath": return "";
			// Only the URI follows uri; the servlet path and URL stay fixed at /test.do.
			case "getRequestURI": return uri;
			case "getServletPath": return "/test.do";
			case "getRequestURL": return new StringBuffer("http://127.0.0.1:8080/test.do");
			case "getCharacterEncoding": return "UTF-8";
			case "getCookies": return new javax.servlet.http.Cookie[0];
			case "isSecure": return false;
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			case "toString": return "test request";
			// Unknown methods with boolean, int or long results answer false, 0 or 0L, so unboxing
			// does not fail. All others answer null.
			default: return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null;
			}
		});
	}

	public HttpServletResponse response() {
		PrintWriter writer = new PrintWriter(body, true);
		ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { bytes.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener listener) { }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getWriter": return writer;
			case "getOutputStream": return out;
			case "setContentType": contentType = (String) a[0]; return null;
			case "getContentType": return contentType;
			// Response headers share the headers map under a "response:" prefix, apart from
			// request headers. A second addHeader overwrites the first.
			case "setHeader": case "addHeader": headers.put("response:" + a[0], String.valueOf(a[1])); return null;
			case "getCharacterEncoding": return "UTF-8";
			case "encodeURL": case "encodeRedirectURL": return a[0];
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			case "toString": return "test response";
			// Unknown methods answer false for boolean, 0 for int, and null otherwise.
			default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	/** A form bean of the web application's kind (a Struts dynamic form) with the named properties, as the action servlet makes it from struts-config.xml. */
	@SuppressWarnings("unchecked")
	public static <T extends ActionForm> T form(Class<T> type, String... properties) {
		org.apache.struts.config.FormBeanConfig config = new org.apache.struts.config.FormBeanConfig();
		config.setName(type.getSimpleName());
		config.setType(type.getName());
		for (String property : properties) {
			// "name" is a text property; "name:type" names the property's class.
			String[] nameAndType = property.split(":");
			// Properties start with no initial value.
			config.addFormPropertyConfig(new org.apache.struts.config.FormPropertyConfig(nameAndType[0], nameAndType.length > 1 ? nameAndType[1] : "java.lang.String", null));
		}
		try {
			// The form is made without an action servlet.
			return (T) config.createActionForm((org.apache.struts.action.ActionServlet) null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a Struts action as the web application's action servlet does: mapping with methodToCall, forwards by name. */
	public ActionForward run(Action action, ActionForm form, String... forwards) throws Exception {
		ActionMapping mapping = new ActionMapping();
		mapping.setPath("/test");
		// The action's method is chosen by the methodToCall request parameter.
		mapping.setParameter("methodToCall");
		mapping.setModuleConfig(new org.apache.struts.config.impl.ModuleConfigImpl(""));
		for (String f : forwards) {
			// Each name forwards to "/<name>.jsp" without a redirect.
			mapping.addForwardConfig(new ActionForward(f, "/" + f + ".jsp", false));
		}
		// New request and response proxies each time, over the same maps of this WebRequests.
		return action.execute(mapping, form, request(), response());
	}
}
