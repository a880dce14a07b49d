package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoAction;

/**
 * Report generation and its authorisation, and export of a photo-modification result to CSV, XLS
 * and PDF.
 */
class ReportGenerationAndExportTest {

	@BeforeAll
	static void rows() throws Exception {
		WebRequests.home();
		// The report's columns are read through the relational API, which opens a connection to the
		// database of conf/database_params.conf (PostgreSQL on localhost) as the server's start does.
		PersistenceInitializer.initializeRelationalAPI(new File("product/conf").getAbsolutePath());
		// All rows go into one data object, which is added once at the end of setup.
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		Row report = new Row("ADSMReports");
		// Report id 3 is the reportId both generation tests send.
		report.set("REPORT_ID", 3);
		report.set("REPORT_NAME", "admp.reports.enabled_users");
		report.set("CLASS_NAME", EnabledUsersListener.class.getName());
		d.addRow(report);
		// The columns of the photo-modification result (report 1038): name and logon name.
		String[][] columns = {{"3", "FULL_NAME", "Full Name", "displayName"}, {"8", "SAM_ACCOUNT_NAME", "Logon Name", "sAMAccountName"}};
		for (int i = 0; i < columns.length; i++) {
			Row attribute = new Row("ADSMAttributeDetails");
			attribute.set("ATTRIB_ID", Integer.valueOf(columns[i][0]));
			attribute.set("ATTRIB_COLUMN_NAME", columns[i][1]);
			attribute.set("ATTRIB_DISP_NAME", columns[i][2]);
			attribute.set("ATTRIB_LDAP_NAME", columns[i][3]);
			attribute.set("RELATIONAL_TYPE", 0);
			attribute.set("TABLE_NAME", "ADSMUserGeneralDetails");
			d.addRow(attribute);
			Row modified = new Row("ADSMModifiedColumns");
			modified.set("REPORT_ID", 1038);
			modified.set("ATTRIB_ID", Integer.valueOf(columns[i][0]));
			// PRIORITY_ID sets the column order: Full Name (0) comes before Logon Name (1), as the
			// CSV header below expects.
			modified.set("PRIORITY_ID", i);
			d.addRow(modified);
		}
		// A RESULT of "SUCCESS" is expected to export as the success message key; any other result
		// is exported verbatim, for example "Photo too large".
		String[][] users = {{"{11111111-0000-0000-0000-000000000001}", "Ann Lee", "ann", "SUCCESS"}, {"{11111111-0000-0000-0000-000000000002}", "Bob Roe", "bob", "Photo too large"}};
		for (int i = 0; i < users.length; i++) {
			Row user = new Row("ADSMUserGeneralDetails");
			user.set("UNIQUE_ID", 100L + i);
			user.set("OBJECT_GUID", users[i][0]);
			user.set("FULL_NAME", users[i][1]);
			user.set("SAM_ACCOUNT_NAME", users[i][2]);
			d.addRow(user);
			Row result = new Row("ADSMPhotoMgmtTempTable");
			result.set("UNIQUE_ID", 200L + i);
			result.set("OBJECT_GUID", users[i][0]);
			// Must match the uniqueOperationId the export sends; result rows join their users by
			// OBJECT_GUID.
			result.set("MGMT_UNIQUE_ID", "op-7");
			result.set("RESULT", users[i][3]);
			d.addRow(result);
		}
		CommonUtil.getPersistence().add(d);
	}

	@Test
	void generationIsRecordedAndStopsWithoutAConfiguredDomain() throws Exception {
		WebRequests web = new WebRequests().signedIn(1L, "corp.local", DelegationUtil.REPORT_TAB_ACTION_ID).param("reportId", "3");
		ReportAction.getInstance().generateReport(web.request(), web.response());
		// The generation id from the response is the key used to find the recorded generation.
		long generationId = new JSONObject(web.text()).getLong("generationId");
		DataObject generation = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails",
				new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
		assertEquals(3, ((Number) generation.getFirstValue("ADSMObjectGenerationDetails", "REPORT_ID")).intValue());
		assertEquals(1L, ((Number) generation.getFirstValue("ADSMObjectGenerationDetails", "LOGIN_ID")).longValue());
		// The status recorded when generation stops with no configured domain.
		assertEquals(0, ((Number) generation.getFirstValue("ADSMObjectGenerationDetails", "STATUS")).intValue());
	}

	@Test
	void generationIsRefusedWithoutTheReportsTab() throws Exception {
		// Login 2 has only the technician action, not the reports tab action.
		WebRequests web = new WebRequests().signedIn(2L, "corp.local", DelegationUtil.TECHNICIAN_ACTION_ID).param("reportId", "3");
		ReportAction.getInstance().generateReport(web.request(), web.response());
		assertFalse(new JSONObject(web.text()).getBoolean("isAuthorized"));
	}

	private static WebRequests export(String type) throws Exception {
		WebRequests web = new WebRequests().signedIn(1L, "corp.local")
				.param("params", new JSONObject().put("uniqueOperationId", "op-7").put("domainName", "corp.local").put("exportType", type).toString());
		ModifyPhotoAction.getInstance().exportResult(web.request(), web.response());
		return web;
	}

	@Test
	void resultIsExportedThroughTheColumnWidthsToCsvXlsAndPdf() throws Exception {
		WebRequests csv = export("csv");
		assertEquals("application/csv", csv.contentType);
		// The byte-order mark is removed and lines are split on any line break before the rows are
		// compared.
		String[] lines = csv.bytes.toString(StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\R");
		// Serial number first, then the modified columns in priority order, then status.
		assertEquals("admp.reports.common.export.Serial_no,Full Name,Logon Name,admp.mgmt.user_mgmt.naming_attribs.statmsg.status", lines[0]);
		assertEquals("1,Ann Lee,ann,admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully", lines[1]);
		assertEquals("2,Bob Roe,bob,Photo too large", lines[2]);

		WebRequests xls = export("xls");
		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(xls.bytes.toByteArray()))) {
			StringBuilder cells = new StringBuilder();
			for (Sheet sheet : book) {
				for (org.apache.poi.ss.usermodel.Row row : sheet) {
					// Cells are joined with '|' so that one row's values can be matched as a
					// sequence.
					row.forEach(cell -> cells.append(cell.toString()).append('|'));
				}
			}
			assertTrue(cells.toString().contains("Bob Roe|bob|Photo too large|"), cells.toString());
		}

		WebRequests pdf = export("pdf");
		String page = new PdfTextExtractor(new PdfReader(pdf.bytes.toByteArray())).getTextFromPage(1);
		assertTrue(page.contains("Ann Lee") && page.contains("Photo too large"), page);
	}
}
