/*
 * Takes compliance policies from creation to report reading against an in-process HTTP server that
 * answers the compliance data API for two product contexts, audit and file. Setup loads the
 * compliance data dictionary, starts that server and sets a current technician. It also stores a
 * catalogue linking each report group to a criterion name and to a product whose address is the
 * server's port. Tests save policies through ComplianceManager, read reports through
 * ComplianceHandler, and check both the rows returned and the requests the server recorded in
 * asked. Rows and the server persist across tests, so each test uses its own policy names and
 * clears asked before the reads it counts.
 */
package com.calvodex.ads.fw.common.compliance.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.compliance.ComplianceManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ComplianceHandlerTest {

    /**
     * USER_ID owns the policies the tests create. The product and report ids tie the catalogue
     * rows below to the requests the tests make, and each report id comes back as REPORT_ID in the
     * server's rows.
     */
    private static final long USER_ID = 1420L;
    private static final long AUDIT_PRODUCT = 14201L;
    private static final long FILE_PRODUCT = 14202L;
    private static final long PASSWORD_REPORT = 142111L;
    private static final long FILE_REPORT = 142112L;

    /** The two integrated products: each answers its compliance data API with one row per element selected for it. */
    private static HttpServer products;
    /**
     * Every request body either context receives, in arrival order, with SOURCE and ASKED_BY
     * added; entries are appended under a lock on the list.
     */
    private static final List<JSONObject> asked = new ArrayList<>();

    @BeforeAll
    static void integratedProductsAndReportCatalogue() throws Exception {
        // Both homes resolve the relative product folder against the working directory, which is
        // also where the shipped dictionary is read from.
        System.setProperty("server.home", new File("product").getAbsolutePath());
        System.setProperty("product.home", new File("product").getAbsolutePath());
        ObjectFactory.getInstance();
        // The criteria a policy stores per tab are kept as text, as the shipped dictionary defines them.
        MetaDataUtil.loadDataDictionary(new File("product/conf/data/compliance-dd.xml").toURI().toURL(), false);
        // Port 0 takes a free port, which addProduct reads back; a backlog of 0 leaves the system
        // default.
        products = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String source : new String[] {"audit", "file"}) {
            // The path is the product CONTEXT followed by the API_URL stored in addProduct, for
            // example /audit/RestAPI/ComplianceData.
            products.createContext("/" + source + "/RestAPI/ComplianceData", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = null;
                String user = null;
                // The body is form-encoded. The text after request= (8 characters) is the JSON
                // request, and the text after userName= (9 characters) is the asking user, each
                // URL-decoded; for example, request=%7B%7D&userName=auditor gives {} and auditor.
                for (String pair : body.split("&")) {
                    if (pair.startsWith("request=")) {
                        request = new JSONObject(URLDecoder.decode(pair.substring(8), "UTF-8"));
                    } else if (pair.startsWith("userName=")) {
                        user = URLDecoder.decode(pair.substring(9), "UTF-8");
                    }
                }
                synchronized (asked) {
                    // put returns the same object, so the recorded entry is the decoded request
                    // itself with the two tags added.
                    asked.add(request.put("SOURCE", source).put("ASKED_BY", user));
                }
                JSONArray rows = new JSONArray();
                JSONObject criteria = request.optJSONObject("REPORT_CRITERIA");
                // With criteria there is one row per selected element, so two selected domains
                // give COUNT 2 with the rows in selection order. Without criteria there is a
                // single row named after the source, such as every file source.
                JSONArray selected = criteria != null ? criteria.getJSONArray("SELECTED_ELEMENTS") : new JSONArray().put("every " + source + " source");
                for (int i = 0; i < selected.length(); i++) {
                    rows.put(new JSONObject().put("SOURCE", selected.getString(i)).put("REPORT_ID", request.getLong("REPORT_ID")));
                }
                byte[] answer = new JSONObject().put("ROWS", rows).put("COUNT", rows.length()).toString().getBytes(StandardCharsets.UTF_8);
                // The exact length can be sent because the body is built first; closing the stream
                // then ends the exchange.
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
        }
        products.start();
        // The technician signed in to the console, on whose behalf the products are asked.
        AuthUtil.setUserCredential(new Credential(USER_ID, null, null, null, null, "auditor", "System", "en", "US", null, null, "corp.test"));

        DataObject rows = new WritableDataObject();
        // This status row lets a refused request carry 7427 with its description, as checked in
        // the last test.
        rows.addRow(row("ADSResponseStatusCodes", "STATUS_CODE", 7427L, "DESCRIPTION", "Invalid request", "DISPLAYTEXT",
                "ads.errorcode.displaytext.invalid_request", "TROUBLESHOOTING_LINK", "", "IS_WINDOWS_ERROR_CODE", false));
        // A compliance policy already shipped, whose layout group a new policy joins.
        rows.addRow(row("ADSLayout", "LAYOUT_ID", 14200L, "LAYOUT_NAME", "Shipped policy", "LAYOUT_GROUP_ID", 142L, "PRIORITY_ID", 1L));
        // Links policy 14200 to the shipped layout as an enabled, non-predefined policy.
        rows.addRow(row("CompliancePolicy", "POLICY_ID", 14200L, "LAYOUT_ID", 14200L, "IS_PREDEFINED", false, "IS_ENABLED", true));
        // The report groups offered to policies, each read from the product its criterion belongs to.
        addReportGroup(rows, 14211L, "Password reports", "domainList", AUDIT_PRODUCT, PASSWORD_REPORT, "Password never expires");
        addReportGroup(rows, 14212L, "File server reports", "serverList", FILE_PRODUCT, FILE_REPORT, "Files modified");
        addProduct(rows, AUDIT_PRODUCT, "AuditSource", "audit");
        addProduct(rows, FILE_PRODUCT, "FileSource", "file");
        // All catalogue rows go in with one call; addProduct has already read the port of the
        // server created above.
        DataAccess.add(rows);
    }

    @AfterAll
    static void stopProducts() {
        AuthUtil.flushCredentials();
        // stop(0) closes at once without waiting for exchanges still in progress.
        products.stop(0);
    }

    /**
     * Values alternate between column name and value; for example, row("T", "A", 1L, "B", "x")
     * sets A to 1 and B to x. An odd count makes values[i + 1] run past the end.
     */
    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /**
     * COMPONENT_NAME is the name a tab refers to by GROUP_NAME; CRITERIA_NAME and PRODUCT_ID
     * decide which selection is sent and which product answers.
     */
    private static void addReportGroup(DataObject rows, long componentId, String groupName, String criteria, long productId, long reportId, String reportName) throws Exception {
        rows.addRow(row("ADSModuleVsComponent", "COMPONENT_ID", componentId, "MODULE_ID", 142L, "COMPONENT_NAME", groupName));
        rows.addRow(row("ComplianceReportGroup", "COMPONENT_ID", componentId, "CRITERIA_NAME", criteria, "PRODUCT_ID", productId));
        rows.addRow(row("ComplianceReportDetails", "REPORT_ID", reportId, "COMPONENT_ID", componentId, "REPORT_NAME", reportName));
    }

    private static void addProduct(DataObject rows, long productId, String name, String context) throws Exception {
        rows.addRow(row("ADSProducts", "PRODUCT_ID", productId, "PRODUCT_NAME", name));
        rows.addRow(row("ADSProductDetails", "PRODUCT_ID", productId, "PROTOCOL", "http", "HOST", "127.0.0.1",
                "PORT", products.getAddress().getPort(), "CONTEXT", context));
        // API_ID is the product id times ten, so 14201 gives 142010 and the two products' API rows
        // get distinct ids.
        rows.addRow(row("ADSProductAPIs", "API_ID", productId * 10, "PRODUCT_ID", productId, "API_NAME", "GET_COMPLIANCE_DATA",
                "API_URL", "/RestAPI/ComplianceData", "TOKEN_HANDSHAKE", false));
    }

    /**
     * Returns the selection twice: as plain strings in SELECTED_ELEMENTS, and as one group whose
     * ELEMENTS use each string as both id and display name. For example, criterion("serverList",
     * "fs01") carries fs01 once in each form.
     */
    private static JSONObject criterion(String name, String... selected) {
        JSONArray elements = new JSONArray();
        for (String element : selected) {
            elements.put(new JSONObject().put("ELEMENT_ID", element).put("ELEMENT_DISPLAY_NAME", element));
        }
        return new JSONObject().put("CRITERIA_NAME", name).put("SELECTED_ELEMENTS", new JSONArray(selected))
                .put("GROUP_DATA", new JSONArray().put(new JSONObject().put("ELEMENTS", elements)));
    }

    /**
     * The tab names its criterion and one report group by the COMPONENT_NAME given in
     * addReportGroup.
     */
    private static JSONObject tab(String name, String criteria, String group) {
        return new JSONObject().put("TAB_NAME", name).put("CRITERIA_NAME", criteria)
                .put("REPORT_GROUP_LIST", new JSONArray().put(new JSONObject().put("GROUP_NAME", group)));
    }

    /** Saves a policy as the compliance screen does and returns its layout id from the policy list. */
    private static long createPolicy(JSONObject policy) throws Exception {
        ResponseBuilder created = new ResponseBuilder();
        // The response builder is not inspected; success is judged by whether the policy shows up
        // in the list.
        ComplianceManager.manageCompliance(USER_ID, new JSONObject().put("ACTION", "CREATE_COMPLIANCE").put("REQUIRED_DATA", policy),
                created, Locale.ENGLISH);
        // Policies are matched by LAYOUT_NAME, so every test that saves a policy uses a name no
        // other test saves.
        JSONArray policies = ComplianceHandler.getCompliancePolicies(USER_ID, true);
        for (int i = 0; i < policies.length(); i++) {
            if (policies.getJSONObject(i).getString("LAYOUT_NAME").equals(policy.getString("LAYOUT_NAME"))) {
                return policies.getJSONObject(i).getLong("LAYOUT_ID");
            }
        }
        throw new AssertionError("policy not saved: " + policy.getString("LAYOUT_NAME"));
    }

    @Test
    void aPolicyWithTwoCriteriaReadsEachReportFromItsCriterionsProduct() throws Exception {
        // Two tabs, each naming its criterion and group; the criteria themselves sit in the
        // policy, keyed by criterion name.
        long layoutId = createPolicy(new JSONObject().put("LAYOUT_NAME", "Quarterly audit").put("DESCRIPTION", "Two sources")
                .put("COMP_DATA", new JSONArray().put(tab("Directory", "domainList", "Password reports"))
                        .put(tab("File servers", "serverList", "File server reports")))
                .put("domainList", criterion("domainList", "DC=east,DC=test", "DC=west,DC=test"))
                .put("serverList", criterion("serverList", "fs01")));
        // Cleared after creation so that asked holds only the two report reads below, in call
        // order.
        asked.clear();

        JSONObject passwordReport = ComplianceHandler.getReportData(new JSONObject().put("LAYOUT_ID", layoutId).put("REPORT_ID", PASSWORD_REPORT), Locale.ENGLISH);
        JSONObject fileReport = ComplianceHandler.getReportData(new JSONObject().put("LAYOUT_ID", layoutId).put("REPORT_ID", FILE_REPORT), Locale.ENGLISH);

        assertEquals(2, passwordReport.getInt("COUNT"));
        assertEquals("DC=east,DC=test", passwordReport.getJSONArray("ROWS").getJSONObject(0).getString("SOURCE"));
        assertEquals("DC=west,DC=test", passwordReport.getJSONArray("ROWS").getJSONObject(1).getString("SOURCE"));
        assertEquals(1, fileReport.getInt("COUNT"));
        assertEquals("fs01", fileReport.getJSONArray("ROWS").getJSONObject(0).getString("SOURCE"));
        // One request per report, each sent to the product of that report's criterion and carrying
        // only that criterion.
        assertEquals(2, asked.size());
        assertEquals("audit", asked.get(0).getString("SOURCE"));
        assertEquals("auditor", asked.get(0).getString("ASKED_BY"));
        assertEquals("domainList", asked.get(0).getJSONObject("REPORT_CRITERIA").getString("CRITERIA_NAME"));
        assertEquals("file", asked.get(1).getString("SOURCE"));
        assertEquals("serverList", asked.get(1).getJSONObject("REPORT_CRITERIA").getString("CRITERIA_NAME"));
    }

    @Test
    void aCriterionWithNothingSelectedLeavesTheChoiceOfSourcesToTheProduct() throws Exception {
        // serverList is an empty object, so nothing is selected for it.
        long layoutId = createPolicy(new JSONObject().put("LAYOUT_NAME", "File review").put("DESCRIPTION", "-")
                .put("COMP_DATA", new JSONArray().put(tab("File servers", "serverList", "File server reports")))
                .put("serverList", new JSONObject()));
        asked.clear();

        JSONObject fileReport = ComplianceHandler.getReportData(new JSONObject().put("LAYOUT_ID", layoutId).put("REPORT_ID", FILE_REPORT), Locale.ENGLISH);

        assertEquals(1, asked.size());
        // The product is asked without REPORT_CRITERIA, so it answers with its default row.
        assertEquals(false, asked.get(0).has("REPORT_CRITERIA"));
        assertEquals("every file source", fileReport.getJSONArray("ROWS").getJSONObject(0).getString("SOURCE"));
    }

    @Test
    void deletingAPolicyDeletesItsOwnSchedulesOnly() throws Exception {
        // policyId * 10 is 143000, whose text begins with 14300. The two schedules' names and JSON
        // POLICY_ID values differ only by the trailing 0, as in Compliance 14300 and Compliance
        // 143000.
        long policyId = 14300L;
        DataObject rows = new WritableDataObject();
        // Stored directly with USER_ID as owner and priority 2, beside the shipped policy in
        // layout group 142.
        rows.addRow(row("ADSLayout", "LAYOUT_ID", policyId, "LAYOUT_NAME", "Monthly audit", "LAYOUT_GROUP_ID", 142L, "PRIORITY_ID", 2L, "USER_ID", USER_ID));
        rows.addRow(row("CompliancePolicy", "POLICY_ID", policyId, "LAYOUT_ID", policyId, "IS_PREDEFINED", false, "IS_ENABLED", true));
        // Its schedule, and the schedule of a policy whose id begins with the same digits.
        for (long id : new long[] {policyId, policyId * 10}) {
            rows.addRow(row("Schedule", "SCHEDULE_ID", id, "SCHEDULE_NAME", "Compliance " + id));
            rows.addRow(row("ExportScheduleConfigurations", "EXPORT_ID", id, "SCHEDULE_ID", id, "SCHEDULE_DISPLAY_NAME", "Compliance " + id,
                    "TABLE_NAME", "COMPLIANCE_SCHEDULE", "ADDITIONAL_PARAMS", new JSONObject().put("POLICY_ID", id).toString()));
        }
        DataAccess.add(rows);

        // The delete names the policy by LAYOUT_ID, which here equals its POLICY_ID.
        ComplianceManager.manageCompliance(USER_ID, new JSONObject().put("ACTION", "DELETE_COMPLIANCE")
                .put("REQUIRED_DATA", new JSONObject().put("LAYOUT_ID", policyId)), new ResponseBuilder(), Locale.ENGLISH);
        assertTrue(DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), policyId, QueryConstants.EQUAL)).isEmpty());
        // The longer id must survive, so deletion by a text-prefix match on the id would fail this
        // check.
        assertFalse(DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), policyId * 10, QueryConstants.EQUAL)).isEmpty(),
                "the other policy's schedule was deleted too");
    }

    @Test
    void aPolicyOfAnotherTechnicianIsNotUpdated() throws Exception {
        JSONObject policy = new JSONObject().put("LAYOUT_NAME", "Weekly audit").put("DESCRIPTION", "-")
                .put("COMP_DATA", new JSONArray().put(tab("File servers", "serverList", "File server reports")))
                .put("serverList", criterion("serverList", "fs01"));
        // Created by USER_ID + 1, a second technician, and then found by name, because
        // createPolicy always acts as USER_ID.
        ComplianceManager.manageCompliance(USER_ID + 1, new JSONObject().put("ACTION", "CREATE_COMPLIANCE").put("REQUIRED_DATA", policy),
                new ResponseBuilder(), Locale.ENGLISH);
        Criteria saved = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), "Weekly audit", QueryConstants.EQUAL);
        long layoutId = (Long) DataAccess.get("ADSLayout", saved).getFirstRow("ADSLayout").get("LAYOUT_ID");

        // The same object is reused, so the update differs only by the added LAYOUT_ID and the new
        // name.
        policy.put("LAYOUT_ID", layoutId).put("LAYOUT_NAME", "Weekly audit, renamed")
                .put("COMP_DATA", new JSONArray().put(tab("File servers", "serverList", "File server reports")));
        // An update by USER_ID to the other technician's layout is expected to be refused with a
        // status code.
        assertThrows(BaseStatusCode.class, () -> ComplianceManager.manageCompliance(USER_ID,
                new JSONObject().put("ACTION", "UPDATE_COMPLIANCE").put("REQUIRED_DATA", policy), new ResponseBuilder(), Locale.ENGLISH));
        // The original name can still be found, which shows the row was not renamed.
        assertFalse(DataAccess.get("ADSLayout", saved).isEmpty(), "the other technician's policy was renamed");
    }

    @Test
    void aReportRequestWithoutAReportIsRefused() {
        // The request has the shipped policy's LAYOUT_ID but no REPORT_ID.
        BaseStatusCode refused = assertThrows(BaseStatusCode.class,
                () -> ComplianceHandler.getReportData(new JSONObject().put("LAYOUT_ID", 14200L), Locale.ENGLISH));
        // 7427 is the status row stored during setup.
        assertEquals(7427L, refused.getOrgStatusCode());
    }
}
