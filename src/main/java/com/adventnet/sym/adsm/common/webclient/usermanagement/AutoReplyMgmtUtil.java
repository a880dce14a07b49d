/*
 * Exports the results of a bulk auto-reply management run and supports the records that run
 * depends on. getNewGenerationId inserts a generation record and returns its generated id, and
 * getMgmtActionDetails reads a report's script handler and action class. exportMgmtResult loads
 * the result rows for a generation id, or the rows of a CSV user-creation batch. It turns them
 * into hashtables keyed by attribute id, adds a status column and gathers multi-valued attributes.
 * It then hands everything to ExportDataSource and to an exporter chosen by export type. Each
 * method prints and swallows exceptions, so callers see 0, an empty object or no output instead of
 * an error.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoReplyMgmtUtil                                          
{
    
	/**
	 * Synchronized on the class, so concurrent callers insert one at a time. It adds an
	 * ADSMObjectGenerationDetails row with STATUS 1 and the current date text as its name. It
	 * returns 0 when the insert or the id read fails.
	 */
	public static synchronized long getNewGenerationId(Integer reportId, Long loginId)
    {
        long generationId = 0;
       
        try
        {
        	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADSMObjectGenerationDetails");
            r.set("LOGIN_ID", loginId);
            r.set("REPORT_ID", reportId);
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", 1L);
            r.set("REPORT_GENERATION_NAME", (new Date()).toString());
            r.set("DESCRIPTION", "");
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // The id is read back from the same Row after add, so it relies on the persistence
            // layer filling the generated key into r.
            generationId = (Long)r.get("REPORT_GENERATION_ID");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return generationId;
    }
    
	/**
	 * Only the first O365BulkMgmtOperations row for the report is used. If there is no row or the
	 * lookup fails, the object comes back empty, so callers must check for keys rather than assume
	 * them.
	 */
	public static JSONObject getMgmtActionDetails(Integer reportId)
    {
        JSONObject mgmtActionDetails = new JSONObject();
        
        try
        {
        	Criteria crit = new Criteria(Column.getColumn("O365BulkMgmtOperations", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("O365BulkMgmtOperations", crit);
            
            if(!dataObj.isEmpty())
            {
            	Row r = dataObj.getFirstRow("O365BulkMgmtOperations");
            	
                mgmtActionDetails.put("REPORT_ID", reportId);
                mgmtActionDetails.put("SCRIPT_HANDLER", (String)r.get("SCRIPT_HANDLER"));
                mgmtActionDetails.put("ACTION_CLASS", (String)r.get("ACTION_CLASS"));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return mgmtActionDetails;
    }

	/**
	 * A null listener keeps the default mailbox tables, the NAME sort column and the shared
	 * AddUserHandler.
	 */
	public static void exportMgmtResult(HttpServletRequest request, HttpServletResponse response) {
		exportMgmtResult(request, response, null);
	}

	public static void exportMgmtResult(HttpServletRequest request, HttpServletResponse response,
			AutoReplyListener listener) {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Locale locale = request.getLocale();
			Hashtable multipleValuesSids = new Hashtable();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			// The login id comes from the session and is used for the view columns, the export
			// inputs and the audit record.
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject params = new JSONObject(request.getParameter("params"));
			// generationId and exportType are read before the CSV branch, so a CSV request must
			// still send generationId or getLong throws and the export is abandoned.
			long generationId = params.getLong("generationId");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			String exportType = params.getString("exportType");

			String baseTableName = "ADSMMailBoxObjects";
			String joinTableName = "ADSMModifyUserResult";
			String joinGeneralTable = "ADSMUserGeneralDetails";
			String sortColumnName = "NAME";
			AddUserHandler handler = AddUserHandler.getInstance();
			// A listener replaces the tables, the default sort column and the attribute handler,
			// and it is also passed on to ExportDataSource.
			if (listener != null) {
				baseTableName = listener.baseTableName;
				joinTableName = listener.joinTableName;
				joinGeneralTable = listener.joinGeneralTable;
				sortColumnName = listener.sortColumnName;
				handler = listener.handler;
			}
			ArrayList<Integer> attributeIdList = new ArrayList<Integer>();
			ArrayList resultList = new ArrayList();
			// The CSV branch always reads ADSMAUNamingAttributes and ignores the listener's
			// tables. It keeps only rows of the given userCreationID that carry a creation
			// message, ordered by USER_INDEX.
			if (params.optBoolean("isCSV", false)) {
				baseTableName = "ADSMAUNamingAttributes";
				long userCreationID = params.getInt("userCreationID");
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
				ArrayList<Column> selectColumnList = new ArrayList<Column>();
				ArrayList<String> selectColumnNames = new ArrayList<String>();
				ArrayList<String> selectAttribNames = new ArrayList<String>();
				selectColumnList.add(Column.getColumn(baseTableName, "USER_INDEX"));
				JSONArray columnList = params.getJSONArray("columns");
				for (int i = 0; i < columnList.length(); i++) {
					JSONObject column = columnList.getJSONObject(i);
					String attribName = column.getString("columnName");
					String attribColumnName = null;
					Integer attribId = null;
					// Two names map straight to fixed columns and ids. Every other name is
					// resolved by its LDAP name through the handler.
					if (attribName.equalsIgnoreCase("UserPrincipalName")) {
						attribColumnName = "LOGON_NAME";
						attribId = 1005;
					} else if (attribName.equalsIgnoreCase("ObjectId")) {
						attribColumnName = "OBJECT_GUID";
						attribId = 4011;
					} else {
						Hashtable attributesdetails = handler.getAttributeDetails("ATTRIB_LDAP_NAME", attribName);
						attribColumnName = (String) attributesdetails.get("ATTRIB_COLUMN_NAME");
						attribId = (Integer) attributesdetails.get("ATTRIB_ID");
					}
					// The three lists stay parallel by index. For columns [UserPrincipalName,
					// ObjectId], the column names are [LOGON_NAME, OBJECT_GUID] and the ids are
					// [1005, 4011].
					selectColumnNames.add(attribColumnName);
					selectAttribNames.add(attribName);
					attributeIdList.add(attribId);
					selectColumnList.add(Column.getColumn(baseTableName, attribColumnName));
				}
				selectColumnList.add(Column.getColumn(baseTableName, "CREATION_MESSAGE"));
				query.addSelectColumns(selectColumnList);
				Criteria criteria = new Criteria(Column.getColumn(baseTableName, "USER_CREATION_ID"),
						(Object) userCreationID, QueryConstants.EQUAL);
				// Both null and empty messages are excluded, so only users that got some creation
				// outcome are exported.
				Criteria msgCrit = new Criteria(Column.getColumn(baseTableName, "CREATION_MESSAGE"),
						null, QueryConstants.NOT_EQUAL);
				msgCrit = msgCrit.and(new Criteria(Column.getColumn(baseTableName, "CREATION_MESSAGE"),
						"", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(msgCrit);
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn(baseTableName, "USER_INDEX", true));
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					Hashtable resultTable = new Hashtable();
					for (int i = 0; i < selectColumnNames.size(); ++i) {
						// Cells are keyed by attribute id and null cells are left out.
						// CREATION_MESSAGE holds a resource key, which is turned into localized
						// text.
						Object cellValue = dataSet.getValue(selectColumnNames.get(i));
						if (cellValue != null) {
							resultTable.put(attributeIdList.get(i), cellValue);
						}
					}
					resultTable.put("MESSAGE", rb.getString((String) dataSet.getValue("CREATION_MESSAGE")));
					resultList.add(resultTable);
				}
			} else {
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
				// An empty table name skips that join, so listeners can drop either joined table.
				// Both joins match rows on OBJECT_GUID.
				if (!joinTableName.isEmpty()) {
					Join join = new Join(baseTableName, joinTableName, new String[] { "OBJECT_GUID" },
							new String[] { "OBJECT_GUID" }, 2);
					query.addJoin(join);
				}
				if (!joinGeneralTable.isEmpty()) {
					Join join = new Join(baseTableName, joinGeneralTable, new String[] { "OBJECT_GUID" },
							new String[] { "OBJECT_GUID" }, 2);
					query.addJoin(join);
				}
				String sortTable = baseTableName;
				// Sorting defaults to ascending. A sortAttributeId of -1 matches no column, so the
				// default sort column on the base table stays in effect.
				boolean sortOrder = params.optBoolean("sortOrder", true);
				Integer sortAttribId = params.optInt("sortAttributeId", -1);
				ArrayList<Column> selectColumnList = new ArrayList<Column>();
				ArrayList<String> selectColumnNames = new ArrayList<String>();
				selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
				JSONArray columnList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb,
						new JSONArray());
				// A status column with id 702 is appended so MESSAGE from the result table is
				// selected and can be chosen as the sort column.
				JSONObject statusColumn = new JSONObject()
						.put("ATTRIB_COLUMN_NAME", "MESSAGE")
						.put("ATTRIB_DISP_NAME", rb.getString("admp.common.text.status"))
						.put("ATTRIB_ID", 702).put("RELATIONAL_TYPE", 0)
						.put("TABLE_NAME", joinTableName).put("IS_SORT", true);
				columnList.put(statusColumn);
				for (int i = 0; i < columnList.length(); i++) {
					JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					selectColumnList.add(Column.getColumn(column.getString("TABLE_NAME"), columnName));
					selectColumnNames.add(columnName);
					Integer attribId = column.getInt("ATTRIB_ID");
					attributeIdList.add(attribId);
					// When the requested sort id matches a column, sorting moves to that column
					// and its table. MESSAGE is always sorted on joinTableName.
					if (sortAttribId.compareTo(attribId) == 0) {
						sortColumnName = columnName;
						sortTable = column.getString("TABLE_NAME");
						if (sortColumnName.equals("MESSAGE")) {
							sortTable = joinTableName;
						}
					}
				}
				query.addSelectColumns(selectColumnList);
				query.addSortColumn(new SortColumn(sortTable, sortColumnName, sortOrder));
				// The filter sits on joinTableName, so only results of the generation passed in
				// params are exported.
				Criteria criteria = new Criteria(Column.getColumn(joinTableName, "REPORT_GENERATION_ID"),
						(Object) generationId, QueryConstants.EQUAL);
				query.setCriteria(criteria);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					Hashtable resultTable = new Hashtable();
					for (int i = 0; i < columnList.length(); i++) {
						JSONObject column = columnList.getJSONObject(i);
						String columnName = column.getString("ATTRIB_COLUMN_NAME");
						Integer attributeId = column.getInt("ATTRIB_ID");
						// Each column may name its own transformer, otherwise DefaultTransformers
						// is used. A new instance is created by reflection for every non-null
						// cell.
						String transformerClassName = column.optString("TRANSFORMER_CLASS",
								"com.adventnet.sym.adsm.common.webclient.transformers.DefaultTransformers");
						// Null cells are never put into resultTable, so the export sees a missing
						// key rather than a null value.
						if (dataSet.getValue(columnName) != null) {
							Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim())
									.newInstance();
							Object columnValue = uiTransformer.renderCell(rb, columnName, dataSet.getValue(columnName),
									new HashMap(), new HashMap(), true);
							resultTable.put(attributeId, columnValue);
						}
					}
					// OBJECT_GUID is stored under a string key that matches the tableKey input
					// below. MESSAGE is added again as localized, trimmed text on top of the
					// transformed value stored under id 702.
					String objId = (String) dataSet.getValue("OBJECT_GUID");
					String message = (String) dataSet.getValue("MESSAGE");
					if (objId != null) {
						resultTable.put("OBJECT_GUID", objId);
					}
					if (message != null) {
						resultTable.put("MESSAGE", rb.getString(message).trim());
					}
					resultList.add(resultTable);
				}
			}
			// The attribute properties follow the order of attributeIdList. A synthetic STATUS
			// column with id 100000 is then appended as the last export column.
			ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributeProps(attributeIdList);
			Properties props = new Properties();
			props.put("ATTRIB_COLUMN_NAME", "STATUS");
			props.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
			props.put("ATTRIB_LDAP_NAME", "status");
			props.put("ATTRIB_ID", 100000);
			props.put("RELATIONAL_TYPE", 0);
			attributeList.add(props);
			// Fills multipleValuesSids with a table per object id that maps attribute ids to value
			// lists, the shape read back in getCustomizedMultipleValues.
			ReportHandler.getMultipleValues(attributeList, multipleValuesSids);
			getCustomizedMultipleValues(multipleValuesSids, reportId, rb);
			String title = "jsp.UserManagement.UserAdmin.auto_reply";
			// Report 6058 uses the forced GPO update action name as its title. Every other report
			// uses the auto-reply title.
			if (reportId == 6058) {
				title = "admp.deleg.hdt_deleg.cre_role.action_name.force_gpo_update";
			}
			Map inputParams = new HashMap();
			inputParams.put("tableKey", "OBJECT_GUID");
			inputParams.put("loginId", loginId);
			inputParams.put("domainTxt", rb.getString("admp.mgmt.fc_layout_common.text_domain"));
			inputParams.put("domain", params.getString("domainName"));
			inputParams.put("actionTxt", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
			inputParams.put("modifyType", rb.getString(title));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			// The base file name is fixed. The same name is used in the audit entry, with the
			// export type as its extension.
			String reportFileName = "ADMPReport";
			inputParams.put("fileName", reportFileName);
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			String reportName = (String) r.get("REPORT_NAME");
			inputParams.put("reportName", reportName);
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList, resultList, multipleValuesSids,
					exportType, request, new Hashtable(), JRDesignUtil.columnWidth, true, ExportUtil.getShowSerialNo(),
					rb);
			// Widths, rows, multi-values and labels all go into one data source. That source then
			// sets up the request and response for the chosen export type.
			ExportDataSource exportDS = new ExportDataSource(inputParams, attributeList, resultList, multipleValuesSids,
					columnWidths, listener);
			exportDS.handleRequestAndResponseParameters(request, response, exportType);
			ADMPExportFactory aef = new ADMPExportFactory();
			// An unknown export type gives a null exporter, so nothing is written. The audit below
			// still runs in that case.
			ADMPExport exportObj = aef.createExportInstance(exportType);
			if (exportObj != null) {
				exportObj.startCustomExport(exportDS);
			}
			// The audit logs the row count and a file name built from exportType as given, but
			// with the format lowercased. For example, "PDF" gives ADMPReport.PDF and pdf.
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId),
						request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", reportName,
						reportId, "-", Boolean.FALSE, reportFileName + "." + exportType, exportType.toLowerCase(), "-",
						resultList.size());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on success and on failure. Either argument may still be null when the failure
			// came before the query.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * For each object id in multipleValueSids, every multi-valued column of the report's view is
	 * passed through its transformer. inputValues carries OBJECT_ID so the transformer knows which
	 * object the values belong to.
	 */
	private static void getCustomizedMultipleValues(Hashtable multipleValueSids, Integer reportId,
			AdventNetResourceBundle rb) {
		try {
			ArrayList attributeList = RVColumnUtil.getViewColumnList(1L, reportId);
			Enumeration e = multipleValueSids.keys();
			while (e.hasMoreElements()) {
				HashMap inputValues = new HashMap();
				Object objectId = e.nextElement();
				inputValues.put("OBJECT_ID", objectId);
				Hashtable attributeIds = (Hashtable) multipleValueSids.get(objectId);
				if (attributeIds != null) {
					for (int index = 0; index < attributeList.size(); ++index) {
						HashMap attributeProperties = (HashMap) attributeList.get(index);
						String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
						Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
						String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
						// Only columns with RELATIONAL_TYPE 1 are rendered. An exception from any
						// transformer ends the loop for all remaining objects, because the catch
						// sits outside it.
						if (!relationalType.equals(1)) continue;
						ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
						Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
						uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties, inputValues, true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
