/*
 * Builds a permissions report of the trustees on a directory object's access control list, and
 * serves the report pages that read the saved rows back. doAction fetches the ACL entries and
 * groups them per trustee SID, and the one-argument addRow enriches each entry from the SID cache.
 * Entries with no cache hit are parked in permissionsPropList until addPermissions passes them
 * back. Cached entries go through the five-argument addRow into base and relational table rows.
 * Those rows are keyed by an ACLS_ID kept in the static genIdTableKeyMap, then queued and pushed
 * to the UI. setReportRows and the criteria builders filter, count and page the stored rows, and
 * start launches the generation threads.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.SIDCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionOverObjectsListener extends AbstractNTFSReportsListener {

	/**
	 * ACL entries whose SID was not yet in the SID cache when addRow saw them; doAction polls this
	 * list until it is empty.
	 */
	protected ArrayList					permissionsPropList		= new ArrayList();

	/**
	 * Server name handed to the SID cache lookup in addRow; it is not assigned anywhere in this
	 * class.
	 */
	protected String					lookupServer;

	protected static Logger				reportLogger			= Logger.getLogger("ReportLogger");

	/**
	 * Shared by all instances: generationId maps to a table of guid, and each guid maps to a table
	 * holding that trustee's ACLS_ID and SECURITY_PRINCIPAL. Relational rows read the key from
	 * here so they link to their base row.
	 */
	protected static Hashtable			genIdTableKeyMap		= new Hashtable();

	UpdateAction updateAction;

	@Override
	public Long getCategoryId() {
		Long categoryId = new Long(-1);
		return categoryId;
	}

	@Override
	public boolean isResultViewOutputFilterAvailable() {
		return true;
	}

	@Override
	public String getOutputFilterLabelText() {
		return "admp.reports.shares_report.text.showing_shares_of";
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		if (!attributeList.contains("userAccountControl")) {
			attributeList.add("userAccountControl");
		}
	}

	@Override
	public void setESIndexPattern() {
		this.indexPattern = "securityacls";
	}

	@Override
	public ArrayList getSubreportDetails() {
		ArrayList propList = new ArrayList();
		Properties prop = new Properties();
		prop.put("SUBREPORT_ID", "1");
		prop.put("NAME", "Security");
		prop.put("FILE_NAME", "SubReportDesign.xml");
		prop.put("HEADING", "");
		// The object id 17 and the DETAILS_TABLE name tie this single subreport to the ACL details
		// table that fillObjectType also queries.
		prop.put("OBJECT_ID", 17);
		prop.put("OBJECT_CLASS", "security");
		prop.put("DETAILS_TABLE", "ADSMReportAclsDetails");
		propList.add(prop);
		return propList;
	}

	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

		// For each ACL entry i, the inner loop gathers every entry whose property values include
		// the same sid list, entry i among them. Each collected entry keeps its permission, input,
		// applies-to, ACE type and inherited flag. Only the first entry seen for a SID (compared
		// by its first string) fills finalProp. Later duplicates leave it empty, so addRow is
		// skipped for them.
		Properties prop = ADHandler.getTrusteeForObjects(domainName, loginId, distinguishedName, attributeList, listener);
		if (prop != null) {
			ArrayList propList = (ArrayList) prop.get("acls");
			ArrayList trustees = new ArrayList();
			for (int i = 0; i < propList.size(); i++) {
				Properties finalProp = new Properties();
				Properties values = (Properties) propList.get(i);
				ArrayList val = (ArrayList) values.get("sid");
				ArrayList finalList = new ArrayList();
				for (int j = 0; j < propList.size(); j++) {
					Properties values1 = (Properties) propList.get(j);
					Properties permissionProp = new Properties();
					if (values1.contains(val)) {
						permissionProp.put("permissionStr", (ArrayList) values1.get("permissionStr"));
						permissionProp.put("inputName", (ArrayList) values1.get("inputName"));
						permissionProp.put("appliesTo", (ArrayList) values1.get("appliesTo"));
						permissionProp.put("aceType", (ArrayList) values1.get("aceType"));
						if (values1.get("isInherited") != null) {
							permissionProp.put("isInherited", (ArrayList) values1.get("isInherited"));
						}
						finalList.add(permissionProp);
					}
				}

				if (!trustees.contains((String) val.get(0))) {
					finalProp.put("permission", finalList);
					finalProp.put("trustee", values.get("trustee"));
					finalProp.put("objectType", values.get("objectType"));
					finalProp.put("sid", val);
					// A missing domain is stored as an empty list so later readers of "domain"
					// always find a list.
					if (values.get("domain") != null) {
						finalProp.put("domain", values.get("domain"));
					} else {
						finalProp.put("domain", new ArrayList());
					}
					trustees.add((String) val.get(0));
				}
				if (finalProp.size() > 0) {
					addRow(finalProp);
				}
			}
		}

		// Polls the deferred list every 500 ms under the listener's lock. doAction returns only
		// once addPermissions has emptied it, so the action is not seen as finished while rows are
		// still pending.
		int size = 0;

		// Wait until the pending permission entries have been processed
		do {
			try {
				synchronized (listener) {
					size = permissionsPropList.size();
				}
				Thread.sleep(500L);

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		while (size > 0);
	}

	public void doAction(String domainName, Long loginId, String distinguishedName, String trustee, ArrayList attributeList, NativeListener listener)
			throws Exception {
	}

	/**
	 * The result rows are keyed by ACLS_ID. Relational rows also carry TRUSTEE_SID, filled with
	 * the guid in the five-argument addRow. The sid attribute identifies each entry.
	 */
	public PermissionOverObjectsListener() {
		super();
		this.tableKey = "ACLS_ID";
		this.tempTableKey = "TRUSTEE_SID";
		this.attrKey = "sid";

	}

	/**
	 * "addUniqueValues" with ACLS_ID as tableKey describes how queued results are stored. These
	 * are the same key column and table names used when rows are queued in addRow.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "addUniqueValues");
		tableProps.put("tableKey", "ACLS_ID");
		return tableProps;
	}

	/**
	 * Each filter object's value is looked up in errorList. Every matching ERROR_MESSAGE is
	 * appended to errorMessage, comma-separated, so a null errorMessage means no filtered input
	 * had an error.
	 */
	public void updateNativeErrorMessage(ReportReqParams reqParams) {

		JSONArray rvcFiltersArray = reqParams.getRvcFilters();

		try {
			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();

					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						Hashtable errorValues = (Hashtable) errorList.get((String) rvcFilterObject.get(inputId));
						if (errorValues != null) {
							if (this.errorMessage == null) {
								this.errorMessage = (String) errorValues.get("ERROR_MESSAGE");
							}
							else {
								this.errorMessage = this.errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads rvcFilter.trusteeList and builds INPUT_ID IN (keys), ANDed onto crit when crit is
	 * given. If a filter object has several keys, the last key overwrites its slot. Any JSON
	 * failure returns crit unchanged or partly built.
	 */
	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		
		try {
			JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
			JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
			String columnName = "INPUT_ID";
			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();

					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						// Only the key is used here, unlike getMultiValueCrit, which collects the
						// values. The key is also the errorList lookup key.
						inputFiltervalues[index] = inputId;
						Hashtable errorValues = (Hashtable) errorList.get(inputId);

						if (errorValues != null) {
							if (this.errorMessage == null) {
								this.errorMessage = (String) errorValues.get("ERROR_MESSAGE");
							}
							else {
								this.errorMessage = this.errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
							}
						}
					}
				}
				if (crit == null) {
					crit = new Criteria(Column.getColumn(this.resultTableName, columnName), inputFiltervalues, QueryConstants.IN);
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn(this.resultTableName, columnName), inputFiltervalues, QueryConstants.IN));
				}
			}

		}
		catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return crit;
	}

	@Override
	public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit, String inputId) {

		try {
			String columnName = "INPUT_ID";
			ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
			ReportAttributeHandler.getInstance().getTableNames(this.reportId);
			String permissionTableName = "ADSMPermissionDetails";
			// Reports 958 and 307 read the DN from the subnet permission table instead of the
			// default one.
			if (this.reportId == 958 || this.reportId == 307) {
				permissionTableName = "ADSMSubnetPermissionDetails";
			}

			Map inputParams = (HashMap) bean.get("reportInputParams");
			// Maps each trustee's INPUT_ID (as a string) to its DISTINGUISHED_NAME so the inputId
			// argument can be turned into the DN for the INPUT_DN condition.
			Hashtable inputs = new Hashtable();
			ArrayList inputList = (ArrayList) inputParams.get("trusteesList");
			for (int i = 0; i < inputList.size(); i++) {
				Hashtable hash = (Hashtable) inputList.get(i);
				Long input = (Long) hash.get("INPUT_ID");
				inputs.put(input.toString(), (String) hash.get("DISTINGUISHED_NAME"));
			}
			String inputName = (String) inputs.get(inputId);

			if (inputObjects.contains(inputId) || inputObjects.size() == 0) {

				if (crit == null) {
					crit = new Criteria(new Column(this.resultTableName, columnName), inputId, QueryConstants.EQUAL);
				}
				else {
					crit = crit.and(new Criteria(new Column(this.resultTableName, columnName), inputId, QueryConstants.EQUAL));
				}

			}
			else {
				if (crit == null) {
					crit = new Criteria(new Column(this.resultTableName, columnName), Long.valueOf(0), QueryConstants.EQUAL);
				}
				else {
					crit = crit.and(new Criteria(new Column(this.resultTableName, columnName), Long.valueOf(0), QueryConstants.EQUAL));
				}
			}

			crit = crit.and(new Criteria(new Column(permissionTableName, "INPUT_DN"), inputName, QueryConstants.EQUAL));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return crit;

	}

	/**
	 * Collects the values, not the keys, of each filter object into an INPUT_DN IN condition on
	 * ADSMPermissionDetails. Returns null when there are no filters, so the multiple-value lookup
	 * is then unfiltered by DN.
	 */
	public Criteria getMultiValueCrit(HttpServletRequest request, String resultTableName, DynaValidatorForm bean, ReportReqParams reqParams) {
		Criteria crit = null;
		JSONArray rvcFiltersArray = reqParams.getRvcFilters();
		try {

			String columnName = "INPUT_DN";
			String permissionTableName = "ADSMPermissionDetails";
			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();

					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						inputFiltervalues[index] = (String) rvcFilterObject.get(inputId);
					}
				}
				crit = new Criteria(new Column(permissionTableName, columnName), inputFiltervalues, QueryConstants.IN);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return crit;

	}

	/**
	 * Turns one trustee's properties into rows for each report table. Single-valued tables get one
	 * Row per table. Relational-type-1 tables get one Row per value position, so the k-th value of
	 * every attribute lands in the same row. Rows go into tableRowMap when the table's last
	 * attribute has relational type 0, otherwise into relationalTableRowMap. Errors are printed
	 * and the method returns with whatever it has filled.
	 */
	public void addRow(Properties prop, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties uiValues) {

		try {
			ArrayList values = null;
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(this.reportId);
			// The base table is moved to the front so its row is generated first. That stores the
			// guid's ACLS_ID in genIdTableKeyMap before getUniqueId reads it for the relational
			// rows, and makes tableRowMap non-empty for the check further down.
			int baseTableIndex = tableNames.indexOf(this.baseTableName);
			if (baseTableIndex > 0) {
				tableNames.remove(baseTableIndex);
				tableNames.add(0, this.baseTableName);
			}
			ReportAttributeHandler.getInstance().getWriterTables();
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, this.reportId);
				ArrayList rowList = new ArrayList();
				Row r = null;
				Integer relationalType = null;
				ArrayList multipleTableRowList = new ArrayList();
				for (int j = 0; j < attributeList.size(); j++) {
					Properties p = (Properties) attributeList.get(j);
					String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
					String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
					Integer attributeId = (Integer) p.get("ATTRIB_ID");
					relationalType = (Integer) p.get("RELATIONAL_TYPE");
					if (toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName)) {
						values = (ArrayList) prop.get(ldapName);
						// The customized values replace the raw property list read just above. For
						// "permission" this is the localized per-entry list from
						// getDBCustomizedValues.
						values = getDBCustomizedValues(columnName, ldapName, prop);
						StringBuffer buf = new StringBuffer();
						// For multi-valued attributes the UI string starts with "-" followed by
						// the comma-joined values, for example values [a, b] give "-a,b".
						// Single-valued attributes show only the first value or "-".
						if (relationalType.equals(new Integer(1))) {
							buf.append("-");
							if (values != null && !values.isEmpty()) {
								for (int k = 0; k < values.size(); k++) {
									String value = (String) values.get(k);
									Row r1 = null;
									if (multipleTableRowList.size() > k) {
										r1 = (Row) multipleTableRowList.get(k);
									}
									else {
										r1 = new Row(tableName);
										multipleTableRowList.add(k, r1);
									}
									r1.set(columnName, value);
									// Relational rows receive the shared ACLS_ID and the guid only
									// once the base table has been put into tableRowMap, which the
									// earlier reordering ensures.
									if (tableRowMap.size() > 0) {
										getUniqueId(this.generationId, r1, guid);
										r1.set(this.tempTableKey, guid);
									}
									buf.append(value);
									if (k != values.size() - 1) {
										buf.append(",");
									}
								}
							}
							else {
								if (r == null) {
									r = new Row(tableName);
								}
								r.set(columnName, "-");
							}
						}
						else {
							if (values != null && !values.isEmpty()) {
								if (r == null) {
									r = new Row(tableName);
								}
								r.set(columnName, values.get(0));
								buf.append(values.get(0));
							}
							else {
								if (r == null) {
									r = new Row(tableName);
								}
								r.set(columnName, "-");
								buf.append("-");
							}
						}
						// Only attributes in the user's view list reach uiValues, which
						// addRow(Properties) turns into the UI row string.
						if (this.viewAttributeList.contains(attributeId)) {
							uiValues.put(attributeId, buf.toString());
						}
					}

				}
				if (r != null) {
					// The first row seen for a guid in this generation gets generated key values.
					// Its ACLS_ID and SECURITY_PRINCIPAL are recorded, and it is added for
					// insertion. A later call with the same guid adds no row for this table, so
					// the trustee's base row is written once per generation.
					Hashtable sidVsAclIdMap = (Hashtable) genIdTableKeyMap.get(this.generationId);
					if (sidVsAclIdMap == null) {
						sidVsAclIdMap = new Hashtable();
					}

					if (sidVsAclIdMap.get(guid) == null) {
						Hashtable securityprincipalMap = new Hashtable();
						fillGeneratedValues(r);
						sidVsAclIdMap.put(guid, securityprincipalMap);
						securityprincipalMap.put(this.tableKey, r.get(this.tableKey));
						securityprincipalMap.put("SECURITY_PRINCIPAL", r.get("SECURITY_PRINCIPAL"));
						rowList.add(r);
					}
					genIdTableKeyMap.put(this.generationId, sidVsAclIdMap);
				}
				if (multipleTableRowList.size() > 0) {
					rowList.addAll(multipleTableRowList);
				}
				// relationalType still holds the value from the last attribute processed for this
				// table, and that value decides the target map. An empty base-table row list is
				// still stored, which marks the base table as handled.
				if (relationalType.equals(new Integer(0))) {
					tableRowMap.put(tableName, rowList);
				}
				else {
					if (rowList.size() > 0) {
						relationalTableRowMap.put(tableName, rowList);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * DataAccess.generateValues leaves UniqueValueHolder placeholders in generated columns. This
	 * loop swaps each placeholder for its concrete value so the key can be read from the row and
	 * stored in maps. Row columns are indexed from 1.
	 */
	public static void fillGeneratedValues(Row rowToFill) throws DataAccessException {
		DataAccess.generateValues(rowToFill);
		int size = rowToFill.getColumns().size();
		for (int i = 1; i <= size; i++) {
			Object value = rowToFill.get(i);
			if (value instanceof UniqueValueHolder) {
				rowToFill.set(i, ((UniqueValueHolder) value).getValue());
			}
		}
	}

	/**
	 * Copies the base row's ACLS_ID and SECURITY_PRINCIPAL onto a relational row, then writes the
	 * row's key value back into the map. This fails, and only prints, if addRow has not yet
	 * recorded the guid for this generation.
	 */
	public void getUniqueId(Long generationId, Row r, String guid) {
		try {
			Hashtable sidVsAclIdMap = (Hashtable) genIdTableKeyMap.get(generationId);
			Hashtable aclIdVsSecurityPrincipal = (Hashtable) sidVsAclIdMap.get(guid);
			r.set(this.tableKey, aclIdVsSecurityPrincipal.remove("ACLS_ID"));
			r.set("SECURITY_PRINCIPAL", aclIdVsSecurityPrincipal.get("SECURITY_PRINCIPAL"));
			fillGeneratedValues(r);
			aclIdVsSecurityPrincipal.put(this.tableKey, r.get(this.tableKey));

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assumes "sid" is a non-empty list; only its first string is used as the SID.
	 */
	private String getSid(Properties prop) {
		ArrayList sid = (ArrayList) prop.get("sid");
		return((String) sid.get(0));
	}

	/**
	 * Copies every cache entry into prop, overwriting equal keys, and returns prop itself rather
	 * than a copy.
	 */
	private Properties setProps(Properties prop, Properties sidProp) {
		Set keys = sidProp.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			prop.put(key, sidProp.get(key));
		}
		return prop;
	}

	/**
	 * Processes one grouped ACL entry. It enriches the entry from the SID cache, checks the
	 * licensed object count, resolves the guid, builds the rows through the five-argument addRow
	 * and queues them under the guid's ACLS_ID. It then sends a quoted, comma-separated row string
	 * to the UI.
	 */
	public void addRow(Properties prop) {
		String sid = getSid(prop);
		Properties props = new Properties();
		try {
			Properties sidProp = SIDCacheManager.getInstance().get(this.domainName, this.loginId, sid, lookupServer);
			props.putAll(prop);

			// A cache miss defers the entry. The copy is queued for addPermissions to retry, and
			// doAction keeps waiting while it is there.
			if (sidProp == null) {
				permissionsPropList.add(props);
				return;
			}
			else {
				props = setProps(prop, sidProp);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (this.noOfObjects != null && this.reportId != null) {
			if (!this.noOfObjects.equalsIgnoreCase("unlimited")) {
				try {
					int licensedCount = Integer.parseInt(this.noOfObjects);
					// The limit stops processing when reportId is below 100 and totalCount has
					// reached it, or when the limit is exactly 100. For example, limit 50 with
					// report 500 never stops here, but limit 100 with report 500 stops at the
					// hundredth object.
					if ((this.reportId.intValue() < 100 && this.totalCount >= licensedCount) || (this.totalCount >= licensedCount && licensedCount == 100)) {
						updateQueue();
						this.continueAction = false;
						System.out.println("Number Of Objects exceeded beyond the License Limit");
						return;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				String guid = getGuid(props);
				if (guid == null) {
					PermissionOverObjectsListener.reportLogger.log(Level.INFO, "SID is NULL for the Properties : " + props);
					return;
				}
				this.totalCount++;
				Hashtable tableRowMap = new Hashtable();
				Hashtable relationalTableRowMap = new Hashtable();
				Properties uiValues = new Properties();
				// The view attribute list is loaded only while updatedCount is below 1;
				// setReportRows and the Action thread reset that count.
				if (this.updatedCount < 1) {
					this.viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(this.reportId, this.loginId);
				}

				addRow(props, guid, tableRowMap, relationalTableRowMap, uiValues);

				Hashtable sidVsAclIdMap = (Hashtable) genIdTableKeyMap.get(this.generationId);
				Hashtable sidVsAclId = (Hashtable) sidVsAclIdMap.get(guid);

				// The queue key is the ACLS_ID recorded for this guid, not the guid itself, so
				// every row for a trustee in this generation shares one key.
				String uniqueGuid = ((Long) sidVsAclId.get(this.tableKey)).toString();

				this.queue.add(this.generationId, uniqueGuid, tableRowMap, relationalTableRowMap, this.baseTableName);

				if (!this.guidList.contains(uniqueGuid)) {
					this.guidList.add(uniqueGuid);
				}

				// Builds a string such as ['name','-','x'], where blank values become '-' and
				// others pass through ListenerUtil.getDynamicUpdateValues.
				StringBuffer b = new StringBuffer();
				b.append("[");
				for (int i = 0; i < this.viewAttributeList.size(); i++) {
					Integer attributeId = (Integer) this.viewAttributeList.get(i);
					b.append("'");
					String s = (String) uiValues.get(attributeId);
					if (s == null || s.trim().equalsIgnoreCase("")) {
						b.append("-");
					}
					else {
						s = ListenerUtil.getDynamicUpdateValues(attributeId, s);
						b.append(s);
					}
					b.append("'");
					if (i != this.viewAttributeList.size() - 1) {
						b.append(",");
					}
				}
				b.append("]");
				updateUI(uiValues, null, guid, b.toString());

				this.queue.checkForNextUpdate(this.generationId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			this.continueAction = false;
			System.out.println("Number Of Objects exceeded beyond the License Limit");
		}
	}

	/**
	 * For the "permission" attribute, each permission entry is mapped to one localized string for
	 * the requested column, looking up its first value in the resource bundle. Other attributes
	 * keep the superclass result.
	 */
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop) {
		ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);
		ArrayList values = (ArrayList) prop.get(ldapName);
		if (ldapName.equalsIgnoreCase("permission")) {
			ret = new ArrayList();
			for (int i = 0; i < values.size(); i++) {
				Properties p = (Properties) values.get(i);
				if (columnName.equalsIgnoreCase("ACE_TYPE")) {
					ArrayList val = (ArrayList) p.get("aceType");
					ret.add(this.rb.getString((String) val.get(0)));
				}
				else if (columnName.equalsIgnoreCase("APPLIES_TO")) {
					ArrayList val = (ArrayList) p.get("appliesTo");
					ret.add(this.rb.getString((String) val.get(0)));
				}
				else if (columnName.equalsIgnoreCase("INPUT_DN")) {
					ArrayList val = (ArrayList) p.get("inputName");
					ret.add(this.rb.getString((String) val.get(0)));
				}
				else if (columnName.equalsIgnoreCase("INHERITED_ACE")) {
					ArrayList val = (ArrayList) p.get("isInherited");
					ret.add(this.rb.getString((String) val.get(0)));
				}
				else if (columnName.equalsIgnoreCase("PERMISSION")) {
					ArrayList val = (ArrayList) p.get("permissionStr");
					Object object = val.get(0);
					// A list of permission phrases is localized word by word with no separator
					// between words, and the phrases are joined by ", ". A string is split on
					// commas and then spaces, with words joined by a space. For example
					// "Read,Write Owner" becomes the bundle text for Read, then ", ", then Write
					// and Owner separated by a space.
					if (object instanceof List) {
						ArrayList permList = (ArrayList) object;
						StringBuffer permissionsBuffer = new StringBuffer();
						for (int j = 0; j < permList.size(); j++) {
							String[] permListKeys = ((String) permList.get(j)).split(" ");
							if (j != 0) {
								permissionsBuffer.append(", ");
							}
							for (int k = 0; k < permListKeys.length; k++) {
								permissionsBuffer.append(this.rb.getString(permListKeys[k]));
							}
						}
						ret.add(permissionsBuffer.toString());
					}
					else if (object instanceof String) {
						String permString = (String) object;
						String[] permList = permString.split(",");
						StringBuffer permissionsBuffer = new StringBuffer();
						for (int j = 0; j < permList.length; j++) {
							String[] permListKeys = permList[j].split(" ");
							if (j != 0) {
								permissionsBuffer.append(", ");
							}
							for (int k = 0; k < permListKeys.length; k++) {
								if (k != 0) {
									permissionsBuffer.append(" ");
								}
								permissionsBuffer.append(this.rb.getString(permListKeys[k]));
							}
						}
						ret.add(permissionsBuffer.toString());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Hands deferred entries back to addRow, removing each from the list as it is passed on. An
	 * entry whose SID still misses the cache is appended to the list again by addRow.
	 */
	public synchronized void addPermissions() {

		for (int i = 0; i < permissionsPropList.size(); i++) {
			addRow((Properties) permissionsPropList.remove(i));
		}
	}

	/**
	 * Thread started by start. Its run resets the counters and finishes the generation through
	 * completedAction; the stored constructor arguments are not read in run.
	 */
	public class Action extends Thread {

		private String		directoryPath	= null;
		private Map		inputParams		= null;
		private String		domainName		= null;
		private ArrayList		attributeList	= null;
		private NativeListener	listener		= null;
		private Long			loginId			= null;
		private String		distinguishedName;

		public Action(Long loginId, String domainName, Map inputParams, ArrayList attributeList, NativeListener li, String distinguishedName) {
			this.domainName = domainName;
			this.loginId = loginId;
			this.attributeList = attributeList;
			this.listener = li;
			this.inputParams = inputParams;
			this.distinguishedName = distinguishedName;
			super.setName("PermissionOverObjectsActionThread");
		}

		public void run() {
			PermissionOverObjectsListener.this.updatedCount = 0;
			PermissionOverObjectsListener.this.totalCount = 0;
			completedAction();
		}
	}

	/**
	 * Closes a generation. It deregisters it from the queue, marks it with status 1 and waits for
	 * a pending directory sync if one was triggered. It then flags completion to the status
	 * controller and resets the counters for the next run.
	 */
	public void completedAction() {
		reportLogger.log(Level.INFO, "Receiving Completed Action");

		this.queue.deRegister(this.generationId);
		reportLogger.log(Level.INFO, "Updating Completed Action");
		ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);

		if (this.syncStatusObject != null) {
			waitForSyncCompletion();
		}
		this.isCompleted = true;
		if (this.statusController != null) {
			this.statusController.setIsCompleted(this.isCompleted);
		}
		this.totalCount = 0;
		this.updatedCount = 0;
		reportLogger.log(Level.INFO, "Manual report generation completed for the reportID : " + this.reportId + " and generationId : " + this.generationId);
	}

	/**
	 * Serves one result page. It combines the column search and report filter criteria, counts the
	 * matching rows and, when there are any, fetches the sorted page with object types and
	 * multiple values. When there are none, it reports an error message instead.
	 */
	public void setReportRows(HttpServletRequest request, ReportBean bean, Long generationId, ArrayList attributelist, ReportReqParams reqParams) {
		Integer reportId = (Integer) bean.get("reportId");
		ArrayList tableNames = new ArrayList();
		Criteria crit = null;
		String[] inputFiltervalues = request.getParameterValues("inputs");
		String inputChange = request.getParameter("inputChange");

		// New input selections reset the counter and error text. A changed input also sends paging
		// back to the first page.
		if (inputFiltervalues != null && inputFiltervalues.length > 0) {
			this.updatedCount = 0;
			this.errorMessage = null;
			if (inputChange != null) {
				bean.set("FROM_INDEX", 1L);
				bean.set("PAGE_NUMBER", "1");
			}

		}

		Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist, reqParams, tableNames);
		Criteria reportFiltercriteria = getReportResultFilterCriteria(reqParams, crit);

		if (columnSearchCriteria != null) {
			crit = columnSearchCriteria;
		}
		if (reportFiltercriteria != null) {
			crit = (crit != null) ? crit.and(reportFiltercriteria) : reportFiltercriteria;
		}

		SelectQuery sq = ReportResultUtil.getCountSQ(crit, generationId, getResultTableName(), tableNames, this.tableKey);

		Integer count = DBUtil.getCount(sq);
		request.setAttribute("recordsCount", count);

		reportLogger.log(Level.INFO, "REPORT COUNT : " + count);

		if (count != null && count.intValue() != 0) {
			// updatedCount -1 records that results have been shown, so a later empty count does
			// not show "No Reports Available".
			if (this.updatedCount == 0) {
				this.updatedCount = -1;
			}
			Integer attributeId = reqParams.getSortAttribId();
			if (attributeId == null || attributeId.equals(new Integer(-1))) {
				attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
			}
			String ascending = String.valueOf(reqParams.isSortOrder());
			Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);

			// An invalid sort attribute falls back to the report's default sorting attribute.
			if (attributeProp == null) {
				attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributelist);
				attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
			}

			Hashtable multipleValuesSids = new Hashtable();

			ArrayList list = ReportResultUtil.getRows(this, generationId, getResultTableName(), attributelist, attributeProp, new Boolean(reqParams
					.isSortOrder()).booleanValue(), reqParams.getFromIndex(), reqParams.getRange(), multipleValuesSids, reportFiltercriteria,
					columnSearchCriteria, this.tableKey, new ArrayList());

			fillObjectType(list);

			// The multiple-value lookup is narrowed to the DNs in the current filters, or left
			// unrestricted when getMultiValueCrit returns null.
			Criteria criteria = getMultiValueCrit(request, getResultTableName(), bean, reqParams);

			ReportHandler.getMultipleValues(attributelist, multipleValuesSids, this.tableKey, criteria);
			ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
			request.setAttribute("multipleValuesSids", multipleValuesSids);
			request.setAttribute("result", list);
			request.setAttribute("tableKey", this.tableKey);
			if (ascending.equals("true")) {
				request.setAttribute("sortImage", "images/sortdown.gif");
			}
			else {
				request.setAttribute("sortImage", "images/sortup.gif");
			}
			request.setAttribute("errorList", this.errorList);

		}
		else {
			if (this.errorMessage != null) {
				request.setAttribute("errorMsg", this.errorMessage);
			}
			else {
				if (this.updatedCount != -1) {
					request.setAttribute("errorMsg", "No Reports Available");
				}
			}
		}
	}

	/**
	 * Reads the trustee from attribute id 11101 of each row and queries ADSMReportACLsDetails for
	 * a row with that SECURITY_PRINCIPAL. The first match's OBJECT_CLASS is copied into
	 * "objectType". Each row costs one query, and an error stops the loop with earlier rows
	 * already filled.
	 */
	public static void fillObjectType(ArrayList list) {
		try {
			for (int i = 0; i < list.size(); i++) {
				Hashtable prop = (Hashtable) list.get(i);
				String trustee = (String) prop.get(new Integer(11101));
				Criteria crit = new Criteria(new Column("ADSMReportACLsDetails", "SECURITY_PRINCIPAL"), trustee, QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMReportACLsDetails", crit);
				if (dataObj != null) {
					Row r = dataObj.getFirstRow("ADSMReportACLsDetails");
					prop.put("objectType", r.get("OBJECT_CLASS"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillObjectType(JSONArray list) {
		try {
			for (int i = 0; i < list.length(); i++) {
				JSONObject prop = list.getJSONObject(i);
				String trustee = prop.getString("11101");
				Criteria crit = new Criteria(new Column("ADSMReportACLsDetails", "SECURITY_PRINCIPAL"), trustee, QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMReportACLsDetails", crit);
				if (dataObj != null) {
					Row r = dataObj.getFirstRow("ADSMReportACLsDetails");
					prop.put("objectType", r.get("OBJECT_CLASS"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
		try {
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			String domain = params.getString("selectedDomain");
			JSONObject selectedObjects = params.getJSONObject(key);
			ArrayList valuesList = new ArrayList();
			Iterator<String> idIter = selectedObjects.keys();
			while (idIter.hasNext()) {
				String id = idIter.next();
				String inputName = ComputerHandler.getDN(id, domain);
				String dn = ComputerHandler.getDistinguishedName(id, domain);
				Hashtable inputs = new Hashtable();
				if (inputTable.equalsIgnoreCase("ADSMReportGUIDInputDetails")) {
					inputName = ComputerHandler.getSubnetName(id);
					dn = ComputerHandler.getSubnetDistinguishedName(id);
				}
				inputs.put("INPUT_NAME", inputName);
				inputs.put("INPUT_OBJECT_ID", id);
				inputs.put("DISTINGUISHED_NAME", dn);
				inputs.put("REPORT_GENERATION_ID", this.generationId);
				ListenerUtil.fillValues(inputTable, this.reportId, inputs, this.generationId);
				valuesList.add(inputs);
			}
			request.setAttribute(key, valuesList);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			// Only checks that "params" parses as JSON; a parse failure jumps to the catch before
			// any generation state changes.
			new JSONObject(request.getParameter("params"));
			Map reportInputParams = new HashMap();
			reportInputParams.put("trusteesList", request.getAttribute("trusteesList"));
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			String reportDomains = getReportDomains(domains);
			// Only the first domain and first container are used for this run, though every domain
			// appears in the description.
			this.domainName = domains.get(0).toString();
			String dn = containerList.get(0).toString();
			getDescription(new Object[] { reportDomains });
			ReportHandler.updateReportGenerationDetails(this.generationId, 0, this.desc, loginId, this.indexPattern);
			reportLogger.log(Level.INFO, "Manual report generation starts for the reportID : " + this.reportId + " and generationId : " + this.generationId);
			triggerSync(this.domainName);
			Action action = new Action(loginId, this.domainName, reportInputParams, attributeList, this, dn);
			action.start();
			updateAction = new AbstractNTFSReportsListener.UpdateAction(this);
			updateAction.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
