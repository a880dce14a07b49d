/*
 * Supplies JasperReports rows for one security role template, one row per ADSMACEList entry joined
 * to ADSMTemplates, and adds delegation details as a subreport. The constructor saves the request
 * and the session login id, then runs getDefaultTableModel. getReportParams builds a new
 * DelegationDetailsDataProvider from the same request, so both queries select the template by the
 * same rule. It then passes that provider's data source, its parameters and the compiled design
 * path to the report. Jasper walks the rows with next and reads them with getFieldValue, which
 * formats MODIFIED_TIME in the login's date format and fills in empty descriptions.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class TemplateDataProvider extends ReportBaseClass {

	private Logger logger = Logger.getLogger(TemplateDataProvider.class
			.getName());

	private TableNavigatorModel tableModel = null;
	private int index = -1;
	/**
	 * Static, so each construction replaces the bundle that getReportParams reads header text
	 * from.
	 */
	public static AdventNetResourceBundle rb;
	Locale locale;
	/**
	 * Read from the session attribute ADMP_SESSION_LOGIN_ID. getFieldValue uses it to choose the
	 * date format for MODIFIED_TIME.
	 */
	private Long loginId = 0L;
	/**
	 * Kept so that getReportParams can later build the subreport provider and find the web root.
	 */
	public HttpServletRequest request = null;
	/**
	 * Null until getDelegationDataSource runs. getReportParams assigns it and then reads it.
	 */
	public DelegationDetailsDataProvider delegationDataProvider = null;

	public TemplateDataProvider(HttpServletRequest request) {
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		loginId = (Long) request.getSession().getAttribute(
		"ADMP_SESSION_LOGIN_ID");
		this.request = request;
		try {
			tableModel = getDefaultTableModel(request);
		} catch (Exception e) {
			data_available = false;
			e.printStackTrace();
		}
	}

	public Map getReportParams() {
		// Path of the web root on disk, used to locate the compiled subreport design.
		String basePath = request.getSession().getServletContext().getRealPath(
		"/");
		HashMap hm = new HashMap();
		// Fixed values stored under the field names. Only the entries after the subreport ones
		// carry localized header text.
		hm.put("TEMPLATE_NAME", "name");
		hm.put("MODIFIED_TIME", new Long(0));
		hm.put("MODIFIED_BY", "owner");
		hm.put("TEMPLATE_ID", new Long(0));
		hm.put("DESCRIPTION", "desc");
		hm.put("ACE_ID", new Long(0));
		hm.put("TYPE_STRING", "type");
		hm.put("PERMISSION_STRING", "perm");
		hm.put("APPLIESTO_STRING", "appl");
		// With a web root of /opt/web/ and "/" as the separator, this gives
		// /opt/web/jasper/delegationDetailsReport.jasper.
		hm.put("delegationDetailsFile", basePath + "jasper" + File.separator
				+ "delegationDetailsReport.jasper");
		// Must run before the next line, because it creates delegationDataProvider and the next
		// put reads it. Each call to getReportParams runs a new delegation query.
		hm.put("delegationDetailsDataSource", getDelegationDataSource());
		hm.put("delegationDetailsParams", delegationDataProvider
				.getReportParams());
		// Key Headers
		hm.put("role_details", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_role_details"));
		hm.put("role_name", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_role_name"));
		hm.put("role_description", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_description"));
		hm.put("role_modified_by", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_modified_by"));
		hm
				.put(
						"role_last_modified",
						rb
								.getString("admp.deleg.security_deleg.view_sec_role.export_last_modified"));
		hm
				.put(
						"role_permissions_defined",
						rb
								.getString("admp.deleg.security_deleg.view_sec_role.export_permissions_defined"));
		hm.put("role_type", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_type"));
		hm.put("role_permission", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_permission"));
		hm.put("role_apply_permission_to", rb
						.getString("admp.deleg.security_deleg.view_sec_role.export_apply_permission_to"));
		return hm;
	}

	public JRDataSource getDelegationDataSource() {
		// Constructing the provider also resets DelegationDetailsDataProvider's static rb to this
		// request's locale bundle.
		delegationDataProvider = new DelegationDetailsDataProvider(request);
		return delegationDataProvider;
	}

	public TableNavigatorModel getDefaultTableModel(HttpServletRequest request)
			throws Exception {

		Long templateId = null;
		String templateNameString = null;
		// Uses the same order of sources as the delegation provider, so the two queries agree on
		// which template they select. A non-numeric templateId throws, and the constructor catches
		// it.
		if (request.getAttribute("templateNameString") != null)
			templateNameString = (String) request
					.getAttribute("templateNameString");
		else if (request.getParameter("templateNameString") != null)
			templateNameString = request
					.getParameter("templateNameString");
		else if (request.getParameter("templateId") != null)
			templateId = Long.valueOf(request.getParameter("templateId"));

		System.out.println("templateNameString : " + templateNameString);
		Table baseTable = new Table("ADSMTemplates");
		Table aceJoinTable = new Table("ADSMACEList");
		SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
		// Links templates to their ACE rows on TEMPLATE_ID. The join type passed here is 2, while
		// the delegation query passes 1.
		Join aceJoin = new Join(baseTable, aceJoinTable,
				new String[] { "TEMPLATE_ID" },
				new String[] { "TEMPLATE_ID" }, 2);
		selectQuery.addJoin(aceJoin);
		ArrayList columnList = new ArrayList();
		Column templateID = new Column("ADSMTemplates", "TEMPLATE_ID");
		Column templateName = new Column("ADSMTemplates", "TEMPLATE_NAME");
		Column modifiedTime = new Column("ADSMTemplates", "MODIFIED_TIME");
		Column modifiedBy = new Column("ADSMTemplates", "MODIFIED_BY");
		Column description = new Column("ADSMTemplates", "DESCRIPTION");
		Column aceID = new Column("ADSMACEList", "ACE_ID");
		Column typeString = new Column("ADSMACEList", "TYPE_STRING");
		Column permissionString = new Column("ADSMACEList", "PERMISSION_STRING");
		Column appliesToString = new Column("ADSMACEList", "APPLIESTO_STRING");

		columnList.add(templateID);
		columnList.add(templateName);
		columnList.add(modifiedTime);
		columnList.add(modifiedBy);
		columnList.add(description);
		columnList.add(aceID);
		columnList.add(typeString);
		columnList.add(permissionString);
		columnList.add(appliesToString);
		// The template columns come back on every ACE row, so the report can read them from any
		// row.
		selectQuery.addSelectColumns(columnList);

		Criteria criteria = null;
		if (templateId != null)
			criteria = new Criteria(templateID, templateId, 0);
		else
			criteria = new Criteria(templateName, templateNameString,
					0);
		selectQuery.setCriteria(criteria);

		// ACE rows come out in ascending ACE_ID order.
		SortColumn sortColumn = new SortColumn("ADSMACEList", "ACE_ID", true);
		selectQuery.addSortColumn(sortColumn);

		tableModel = SecurityClientUtil.getTableNavigatorModel(selectQuery);
		tableModel.showRange(tableModel.getStartIndex(), tableModel
				.getTotalRecordsCount());
		// This is the only place that sets data_available to true. When there are no rows it keeps
		// its default of false.
		if (tableModel.getTotalRecordsCount() > 0) {
			data_available = true;
		} else {
			System.out.println("No Data available");
		}
		return tableModel;
	}

	public JRDataSource getJRDataSource() {
		return this;
	}

	public Object getFieldValue(JRField jRField) throws JRException {
		String fieldname = jRField.getName();
		// MODIFIED_TIME must hold a Long. SimpleDateFormat.format accepts a Number and treats it
		// as milliseconds since the epoch.
		Object value = getFieldValue(tableModel, fieldname, index);
		if (fieldname.equals("MODIFIED_TIME")) {
			Long longObj = (Long) value;
			SimpleDateFormat simpleDateFormat = DateTimeUtil
					.getDateFormat(loginId);
			return simpleDateFormat.format(longObj);
		} else if (fieldname.equals("DESCRIPTION")) {
			String desc = (String) value;
			// Both null and an empty string show as "--". Any other description is returned
			// unchanged.
			if (desc == null || desc.equals("")) {
				return new String("--");
			}
		}
		return value;
	}

	public Object getFieldValue(TableNavigatorModel tm, String fieldname,
			int idx) {
		// Scans column names in order, ignoring case. The first match wins, and an unknown name
		// gives null.
		for (int i = 0; i < tm.getColumnCount(); i++) {
			String colname = tm.getColumnName(i);
			if (colname.equalsIgnoreCase(fieldname)) {
				return tm.getValueAt(idx, i);
			}
		}
		return null;
	}

	public TableNavigatorModel getTableModel() {
		return tableModel;
	}

	public boolean next() throws JRException {
		// The cursor advances before the check. With 2 ACE rows, the calls return true at 0 and 1
		// and false at 2.
		index++;
		return (index < tableModel.getRowCount());
	}

	public String getDesignFileName() {
		// Base name of the main design. It embeds the delegationDetailsReport subreport through
		// the parameters built above.
		return "templateReport";
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}
}
