/*
 * Serves computer-account records for a management layer: it counts, pages and looks up rows of
 * the ADSMComputerGeneralDetails table, and runs enable/disable, password-reset and delete actions
 * through ADHandlerForMgmt, each returning a JSON object with message and messageType. One shared
 * instance, built by getInstance and rebuilt by updateHandler, loads computer attribute metadata
 * when constructed and overrides AddUserHandler hooks, so bulk creation collects attribute rows,
 * multi-valued rows and custom-attribute rows into one DataObject that is persisted with a single
 * add call. The getComputerCount overloads each fill in a default and call the next, ending in a
 * COUNT query that adds the domain and IS_DELETED filters. The query helpers print any exception
 * and return a default value instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.computermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComputerMgmtHandler extends AddUserHandler {
	/**
	 * Shared instance; updateHandler replaces it wholesale, so a caller that kept an older
	 * reference keeps that object's attribute metadata.
	 */
	private static ComputerMgmtHandler computerMgmtHandler = null;
	private static Logger out = Logger.getLogger("ADMangLogger");

	public static ComputerMgmtHandler getInstance() {
		if (computerMgmtHandler == null) {
			synchronized (ComputerMgmtHandler.class) {
				computerMgmtHandler = new ComputerMgmtHandler();
			}
		}
		return computerMgmtHandler;
	}

	private ComputerMgmtHandler() {
		// Fills the inherited attributeDetailsMap from getAttributeDetailsFromDB, which this class
		// overrides, so the first getInstance call does a database read.
		attributeDetailsMap = getAttributeDetailsFromDB();
	}

	/**
	 * This method returns the details of the computer attributes that are
	 * mapped to a table
	 */
	@Override
	public ArrayList<Hashtable> getAttributeDetailsFromDB() {
		ArrayList<Hashtable> arrayList = new ArrayList<>();
		try {
			// Selects ATTRIB_TABLE rows by ATTRIB_ID against the values 3000 and 4000 and by
			// AU_TABLE_NAME compared with null; rows come from the cached persistence rather than
			// a direct query.
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),
					(Object[]) new Integer[] { 3000, 4000 }, 14);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), (Object) null,
					1));
			DataObject dataObject = CommonUtil.getCachedPersistence().get(ATTRIB_TABLE, criteria);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while (iterator.hasNext()) {
				Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				// Copies only the properties named in UserMgmtUtil.attributeProp, skipping null
				// columns because a Hashtable rejects null values.
				for (String string : UserMgmtUtil.attributeProp) {
					Object object = row.get(string);
					if (object == null)
						continue;
					attributesdetailsTable.put(string, object);
				}
				arrayList.add(attributesdetailsTable);
			}
		} catch (Exception exception) {
			// On failure the rows collected so far are still returned, which may be an empty list.
			exception.printStackTrace();
		}
		return arrayList;
	}

	public static Integer getComputerCount(String domain, String searchText, ArrayList ouList) {
		// Passes flag false, so a non-empty OU list is matched through getOUCriteriaWithEndsWITH
		// in the full overload.
		return getComputerCount(domain, searchText, ouList, Boolean.valueOf(false));
	}

	/**
	 * return computer count based on searchText, domanName and oulist
	 */
	public static Integer getComputerCount(String domain, String searchText, ArrayList ouList, Boolean flag) {
		// An empty map is treated the same as null below, so no excluded-OU filter is applied.
		return getComputerCount(domain, searchText, ouList, flag, new HashMap());
	}

	/**
	 * return computer count based on searchText,domanName, oulist and ouOption
	 */
	public static Integer getComputerCount(String domain, String searchText, ArrayList ouList, Boolean flag,
			HashMap ou) {
		return getComputerCount(domain, searchText, ouList, flag, ou, null);
	}

	public static Integer getComputerCount(String domain, String searchText, ArrayList ouList, Boolean flag,
			HashMap ou, Criteria cri) {
		// Returned only when building the criteria throws; otherwise the result of the
		// two-argument overload is returned.
		Integer cnt = Integer.valueOf(0);
		String[] column = { "COMPUTER_NAME", "DNS_NAME" };
		try {
			String table = "ADSMComputerGeneralDetails";
			Criteria cr = null;
			if (searchText != null && !searchText.isEmpty()) {
				Criteria crit = null;
				// The per-column criteria are OR-ed, so a search text hit in either COMPUTER_NAME
				// or DNS_NAME counts.
				for (int i = 0; i < column.length; i++) {
					if (i == 0) {
						crit = new Criteria(Column.getColumn(table, column[i]), searchText, 2, false);
					} else {
						crit = crit.or(
								new Criteria(Column.getColumn(table, column[i]), searchText, 2, false));
					}
				}

				// cr is still null here, so this just takes the search criteria.
				cr = cr != null ? cr.and(crit) : crit;
			}

			if (ouList != null && !ouList.isEmpty()) {
				Criteria criteria = null;
				// When the ou map has entries it alone decides the OU filter, built from the map
				// by getOUCriteriaForExludedOus; the contents of ouList are then not used, though
				// the list must still be non-empty for any OU filter.
				if (ou == null || ou.isEmpty()) {
					if (flag.booleanValue()) {
						criteria = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", ouList);
					} else {
						criteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
					}
				}

				if (ou != null && !ou.isEmpty()) {
					criteria = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ou);
				}

				cr = cr != null ? cr.and(criteria) : criteria;
			}

			if (cri != null) {
				cr = cr != null ? cr.and(cri) : cri;
			}

			// Example: searchText "pc", a non-empty ouList, an empty ou map, flag false and cri
			// null give (COMPUTER_NAME or DNS_NAME match "pc") AND ends-with OU criteria; the
			// domain and IS_DELETED filters are added by the callee.
			return getComputerCount(domain, cr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cnt;
	}

	/**
	 * This function will return count of computer based on criteria setted in
	 * the parameter cri
	 */
	public static Integer getComputerCount(String domain, Criteria cri) {
		Connection conn = null;
		DataSet dataset = null;
		Integer cnt = Integer.valueOf(0);
		try {
			String table = "ADSMComputerGeneralDetails";
			// Every count is limited to rows whose DOMAIN_NAME matches domain and whose IS_DELETED
			// matches "1"; cri is only AND-ed onto these.
			Criteria cr = new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domain, 0);
			cr = cr.and(Column.getColumn(table, "IS_DELETED"), "1", 0);
			if (cri != null) {
				cr = cr.and(cri);
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
			if (cr != null) {
				selectQuery.setCriteria(cr);
			}
			// Selects COUNT(*) instead of fetching rows, so the result set carries one value.
			Column count = Column.getColumn(null, "*");
			selectQuery.addSelectColumn(count.count());
			RelationalAPI api = RelationalAPI.getInstance();
			conn = api.getConnection();
			dataset = api.executeQuery(selectQuery, conn);

			// The loop keeps the value of the last row read; if no row comes back, or the query
			// fails, the count stays 0.
			while (dataset.next()) {
				cnt = (Integer) dataset.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an exception, so the connection from
			// RelationalAPI is always handed back.
			DBUtil.closeDataSetAndConnection(dataset, conn);
		}
		return cnt;
	}

	/**
	 * returns computer DataObject of the domain, sorted by computer name, based
	 * on startIndex, page size and the given criteria
	 */
	public static DataObject getComputerListDO(String oujoinedNC, int startIndex, int pageSize, Criteria cri) {
		// The domain filter uses the domain name derived from oujoinedNC by DomainUtil, not the
		// raw argument.
		String dn = DomainUtil.getDomainName(oujoinedNC);
		new ArrayList();
		String[] columns = { "UNIQUE_ID", "COMPUTER_NAME", "DNS_NAME", "OBJECT_GUID", "OPERATING_SYSTEM",
				"DISTINGUISHED_NAME", "DOMAIN_NAME", "OU_NAME", "SID_STRING" };
		String sort = "COMPUTER_NAME";
		DataObject dataObj = null;
		try {
			String table = "ADSMComputerGeneralDetails";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
			// Same IS_DELETED and DOMAIN_NAME filters as the count query, so a page drawn from
			// here agrees with getComputerCount for the same cri.
			Criteria cr = new Criteria(Column.getColumn(table, "IS_DELETED"), "1", 0);
			cr = cr.and(Column.getColumn(table, "DOMAIN_NAME"), dn, 0);
			if (cri != null) {
				cr = cr.and(cri);
			}
			selectQuery.setCriteria(cr);
			SortColumn modifiedDate = new SortColumn(table, sort, true);
			selectQuery.addSortColumn(modifiedDate);
			for (int i = 0; i < columns.length; i++) {
				selectQuery.addSelectColumn(Column.getColumn(table, columns[i]));
			}
			// A startIndex of -1 turns paging off and returns every matching row; any other value
			// is passed with pageSize as the Range.
			if (startIndex != -1) {
				Range selectRange = new Range(startIndex, pageSize);
				selectQuery.setRange(selectRange);
			}
			// dataObj stays null when the query throws, so callers must check for null as well as
			// for an empty DataObject.
			dataObj = CommonUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	public static Boolean isComputer(String compName) {
		// With no DNS name the computer name is matched against both COMPUTER_NAME and DNS_NAME.
		return isComputer(compName, null);
	}

	public static Boolean isComputer(String compName, String dnsName) {
		Boolean found;
		found = Boolean.valueOf(false);

		try {
			String table = "ADSMComputerGeneralDetails";
			// No domain or IS_DELETED filter is applied, so a matching row in any domain, with any
			// IS_DELETED value, makes the result true; for example isComputer("WS01") is true if
			// either column of some row equals "WS01".
			Criteria cri = new Criteria(Column.getColumn(table, "COMPUTER_NAME"), compName, 0);
			if (dnsName != null) {
				cri = cri.or(new Criteria(Column.getColumn(table, "DNS_NAME"), dnsName, 0));
			} else {
				cri = cri.or(new Criteria(Column.getColumn(table, "DNS_NAME"), compName, 0));
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
			selectQuery.setCriteria(cri);
			String[] columns = { "COMPUTER_NAME", "DNS_NAME", "OBJECT_GUID", "UNIQUE_ID" };
			for (int i = 0; i < columns.length; i++) {
				selectQuery.addSelectColumn(Column.getColumn(table, columns[i]));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObj.isEmpty()) {
				found = Boolean.valueOf(true);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	public static String getComputerName(String domain, String dnsName) {

		String compName = null;

		try {
			String table = "ADSMComputerGeneralDetails";
			// Requires all three of domain, DNS name and IS_DELETED to match; if several rows
			// match, only the first row's COMPUTER_NAME is returned, and null is returned when
			// none match or the query fails.
			Criteria cri = new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domain, 0);
			cri = cri.and(new Criteria(Column.getColumn(table, "DNS_NAME"), dnsName, 0));
			cri = cri.and(new Criteria(Column.getColumn(table, "IS_DELETED"), Integer.valueOf(1), 0));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
			selectQuery.setCriteria(cri);
			String[] columns = { "COMPUTER_NAME", "DNS_NAME", "OBJECT_GUID", "UNIQUE_ID" };
			for (int i = 0; i < columns.length; i++) {
				selectQuery.addSelectColumn(Column.getColumn(table, columns[i]));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObj.isEmpty()) {

				Row r = dataObj.getFirstRow(table);
				compName = (String) r.get("COMPUTER_NAME");
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return compName;
	}

	public static JSONObject getComputerdetails(String domain, String[] selectColumns, String searchColumn,
			String value) {

		JSONObject json = new JSONObject();
		try {
			String table = "ADSMComputerGeneralDetails";
			// searchColumn names any column of the table to match value exactly, within the domain
			// and the IS_DELETED filter.
			Criteria cri = new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domain, 0);
			cri = cri.and(new Criteria(Column.getColumn(table, searchColumn), value, 0));
			cri = cri.and(new Criteria(Column.getColumn(table, "IS_DELETED"), Integer.valueOf(1), 0));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
			selectQuery.setCriteria(cri);
			for (int i = 0; i < selectColumns.length; i++) {
				selectQuery.addSelectColumn(Column.getColumn(table, selectColumns[i]));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObj.isEmpty()) {

				Row r = dataObj.getFirstRow(table);
				// The JSON keys are the requested column names taken from the first matching row;
				// with org.json a null column value is not stored, so that key is absent, and no
				// match yields an empty object.
				for (String column : selectColumns) {
					json.put(column, (Object) r.get(column));
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * This function check whether attribute is custom attribute or not
	 */
	@Override
	public boolean isCustomAttribute(Integer attribId) {
		// Example with a start range of 100 and a custom start of 200: ids 50 and 250 count as
		// custom, 150 does not; the bounds are read from the computer object class on each call.
		ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
		if ((attribId.intValue() < objClass.getStartRange().intValue())
				|| (attribId.intValue() >= objClass.getCustomAttribStartRange().intValue())) {
			return true;
		}
		return false;
	}

	/**
	 * This method will insert computers details in the user attribute table
	 * and insert multivalue attributes and custom attributes into their own
	 * tables.
	 */
	@Override
	public void addUserDetailsList(Long userCreationID, ArrayList<Hashtable> userDetailsList,
			ArrayList<Hashtable> attributeList, ArrayList customAttributesList) throws Exception {
		DataObject dataObject = null;
		try {
			// Every row written below is keyed by userCreationID in the USER_CREATION_ID column,
			// so all computers of one creation batch share that key.
			String detailsTableColName = AddUserHandler.USER_CREATION_ID;
			for (Hashtable userDetails : userDetailsList) {
				UniqueValueHolder uniqueValueHolder = null;
				String[] attributesArray = new String[attributeList.size()];
				for (int j = 0; j < attributeList.size(); ++j) {
					attributesArray[j] = (String) attributeList.get(j).get("ATTRIB_COLUMN_NAME");
				}
				// Attribute names come from attributeList, and getAttributeTableMap supplies the
				// table, id and column for each one.
				ArrayList<Hashtable> attributeTableMap = getAttributeTableMap(attributesArray);
				if (dataObject == null) {
					// A single DataObject collects the rows of every entry, and it is saved once
					// after the loop.
					dataObject = CommonUtil.getPersistence().constructDataObject();
				}
				Row row = new Row(AddUserHandler.USER_ATTRIBUTE_TABLE);
				row.set(detailsTableColName, (Object) userCreationID);
				// The new row's USER_INDEX is a UniqueValueHolder; setting the same holder on the
				// multi-value and custom rows ties them to this row.
				uniqueValueHolder = (UniqueValueHolder) row.get("USER_INDEX");
				for (Hashtable hashtable : attributeTableMap) {
					String tableName = (String) hashtable.get("AU_TABLE_NAME");
					// Only attributes stored in the user attribute table are handled here;
					// attributes of other tables are skipped.
					if (!(tableName.equalsIgnoreCase(AddUserHandler.USER_ATTRIBUTE_TABLE))) {
						continue;
					}
					String attribName = (String) hashtable.get("ATTRIB_COLUMN_NAME");
					Object attribValue = userDetails.get(attribName);
					boolean isCustomAttr = this.isCustomAttribute((Integer) hashtable.get("ATTRIB_ID"));
					// Non-custom values go straight onto the row as strings; null values are
					// skipped; custom values are queued below instead of being set on the row.
					if ((attribValue != null) && (!(isCustomAttr))) {
						row.set(attribName, attribValue.toString());
						continue;
					}
					if ((attribValue == null) || (!(isCustomAttr))) {
						continue;
					}
					Hashtable customAttrDetails = new Hashtable();
					customAttrDetails.put("CUSTOM_ATTRIB_NAME", attribName);
					customAttrDetails.put("CUSTOM_ATTRIB_VALUE", attribValue);
					if (customAttributesList == null) {
						continue;
					}
					// indexOf compares Hashtables by content, so entries with identical contents
					// resolve to the first one's index; customAttributesList must hold one list
					// per details entry at the same position.
					int index = userDetailsList.indexOf(userDetails);
					ArrayList customArrList = (ArrayList) customAttributesList.get(index);
					customArrList.add(customAttrDetails);
					customAttributesList.set(index, customArrList);
				}

				dataObject.addRow(row);
				// multiValuAttribs and multiValuAttribsTables are parallel arrays, so index i
				// picks both the attribute and its table.
				for (int i = 0; i < UserMgmtUtil.multiValuAttribs.length; ++i) {
					ArrayList list = (ArrayList) userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
					if ((list == null) || (list.isEmpty())) {
						continue;
					}
					ArrayList<String> newList = new ArrayList<>();
					for (Object object : list) {
						String string = (String) object;
						if (newList.contains(string)) {
							continue;
						}
						// Strips runs of leading and trailing double quotes, so ""abc" becomes
						// abc; the duplicate check above runs on the unstripped string.
						string = string.replaceAll("(^\"+)|(\"+$)", "");
						newList.add(string);
					}
					// Each distinct value becomes its own row in the attribute's table, carrying
					// the creation id and the shared USER_INDEX holder.
					for (String string : newList) {
						Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
						row2.set(detailsTableColName, (Object) userCreationID);
						row2.set("USER_INDEX", uniqueValueHolder);
						row2.set(UserMgmtUtil.multiValuAttribs[i], (Object) string);
						dataObject.addRow(row2);
					}
				}
				int index = userDetailsList.indexOf(userDetails);
				// The index is resolved before this check, but custom rows are only written when a
				// non-empty customAttributesList was passed.
				if ((customAttributesList == null) || (customAttributesList.isEmpty())) {
					continue;
				}
				ArrayList arrayList = (ArrayList) customAttributesList.get(index);
				for (Object object : arrayList) {
					Hashtable ht = (Hashtable) object;
					// A list value becomes one row per element, with the element as
					// CUSTOM_ATTRIB_VALUE and the other customAttributeProps copied from ht; any
					// other value becomes a single row copying every prop, the value included.
					if (ht.get("CUSTOM_ATTRIB_VALUE") instanceof ArrayList) {
						ArrayList<String> valueList = (ArrayList) ht.get("CUSTOM_ATTRIB_VALUE");
						for (String value : valueList) {
							Row row2 = new Row(AddUserHandler.USER_CUSTOM_ATTRIB_TABLE);
							row2.set("USER_CREATION_ID", (Object) userCreationID);
							row2.set("USER_INDEX", uniqueValueHolder);
							row2.set("CUSTOM_ATTRIB_VALUE", value);
							for (String string : UserMgmtUtil.customAttributeProps) {
								if (string.equalsIgnoreCase("CUSTOM_ATTRIB_VALUE")) {
									continue;
								}
								row2.set(string, ht.get(string));
							}
							dataObject.addRow(row2);
						}

					} else {
						Row row2 = new Row(AddUserHandler.USER_CUSTOM_ATTRIB_TABLE);
						row2.set("USER_CREATION_ID", (Object) userCreationID);
						row2.set("USER_INDEX", uniqueValueHolder);
						for (String string : UserMgmtUtil.customAttributeProps) {
							row2.set(string, ht.get(string));
						}
						dataObject.addRow(row2);
					}

				}
			}
			// All attribute, multi-value and custom rows for the whole batch are persisted with
			// this one call.
			CommonUtil.getPersistence().add(dataObject);
		} catch (DataAccessException sE) {
			sE.printStackTrace();
			// Both handlers rethrow with only the original message, after printing the stack
			// trace.
			throw new DataAccessException(sE.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * This function check whether multi-value attribute is custom or not
	 */
	@Override
	public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation) {
		// Returns true only when the id is custom by range, an ADSMCustomFields row with this
		// LDAP_NAME exists, its DATA_TYPE is MULTIVALUE in any letter case, and MGMT_ACTIONS
		// contains computerCreation for "creation" or computerModification for "modification"; any
		// other operation, a missing row or an exception gives false.
		if (this.isCustomAttribute(attribId)) {
			try {
				Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, 0);
				DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
				if (customObj.isEmpty()) {
					return false;
				}
				Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
				String data_type = (String) rowTemp.get("DATA_TYPE");
				String mgmt_actions = (String) rowTemp.get("MGMT_ACTIONS");
				if (!(data_type.equalsIgnoreCase("MULTIVALUE"))) {
					return false;
				}
				if ((operation.equalsIgnoreCase("creation")) && (mgmt_actions.contains("computerCreation"))) {
					return true;
				}
				if ((operation.equalsIgnoreCase("modification")) && (mgmt_actions.contains("computerModification"))) {
					return true;
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Reset computerMgmtHandler object
	 */
	@Override
	public void updateHandler() {
		// Builds a fresh instance, which rereads the attribute metadata; later getInstance calls
		// return the new object.
		synchronized (ComputerMgmtHandler.class) {
			computerMgmtHandler = new ComputerMgmtHandler();
		}
	}

	/**
	 * This method used to enable or disable the computer.
	 */
	public static JSONObject EnableDisableComputer(Hashtable list, ArrayList modifyAttributeList,
			ArrayList attributeList, DataObject auditDataObj, AdventNetResourceBundle rb) {
		JSONObject jsonObj = new JSONObject();
		StringBuffer message = new StringBuffer();
		String domainName = (String) list.get("domainName");
		// loginId must be stored as a Long; this cast is outside the try, so a missing or
		// differently typed value throws to the caller instead of producing an error message.
		long loginId = (long) list.get("loginId");
		String sid = (String) list.get("sid");
		String dn = (String) list.get("dn");
		String messageType;
		try {
			// An empty modification list yields an ERROR result without any call to the directory.
			if (modifyAttributeList.size() != 0) {
				// The second argument is an empty list; the attribute changes are passed in
				// modifyAttributeList.
				ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, new ArrayList(), modifyAttributeList,
						attributeList, null);
				if (message.length() == 0) {
					messageType = "SUCCESS";
					message.append(rb.getString("admp.mgmt.computer_management.common.text.updated_successfully"));
				} else {
					messageType = "ERROR";
					message.insert(0, rb.getString(
							"client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer_error"));
				}
			} else {
				messageType = "ERROR";
				message.insert(0,
						rb.getString("client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer_error"));
			}

		} catch (LocalizedException e) {
			e.printStackTrace();
			messageType = "ERROR";
			message = new StringBuffer(rb.getString("admp.mgmt.computer_management.common.text.unable_to_process")
					+ " " + e.getMessage(rb));
		} catch (Exception e) {
			e.printStackTrace();
			messageType = "ERROR";
			// For non-localized exceptions the exception message itself is looked up as a resource
			// key in rb.
			message = new StringBuffer(rb.getString("admp.mgmt.computer_management.common.text.unable_to_process")
					+ rb.getString(e.getMessage()));
		}
		jsonObj.put("message", message);
		jsonObj.put("messageType", messageType);
		return jsonObj;
	}

	/**
	 * Resets the password of the computer account; domain controllers are not
	 * reset.
	 */
	public static JSONObject resetComputer(JSONObject list, AdventNetResourceBundle rb) {
		JSONObject jsonObj = new JSONObject();
		StringBuffer message = new StringBuffer();
		String messageType = null;
		// These reads sit outside the try, so a missing key or a wrong type throws to the caller;
		// ROLE is read inside it.
		String domainName = (String) list.get("domainName");
		long loginId = (long) list.get("loginId");
		String sid = (String) list.get("sid");
		String dn = (String) list.get("DISTINGUISHED_NAME");
		String name = (String) list.get("COMPUTER_NAME");
		try {
			String userAccountControl = list.getString("ROLE");
			// ROLE is compared with the localized domain-controller label from rb, so the role
			// text must be in the same language as the bundle.
			if (userAccountControl
					.equals(rb.getString("admp.reports.computer.customized_column_values.comp_role.domaincontroller"))) {
				String msg = MessageFormat.format(
						rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.domain_controller_cannot_reset"), name);
				message.append(msg);
				messageType = "ERROR";
			} else {
				// Example: COMPUTER_NAME "WS01" sets the account password to "WS01$".
				String password = name + "$";

				ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn, password);

				message.append(
						rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.successfully_reset"));
				messageType = "SUCCESS";
			}
		} catch (Exception e) {
			e.printStackTrace();
			messageType = "ERROR";
			// Any failure, including a missing ROLE, becomes an ERROR result that carries the
			// exception's message.
			message = new StringBuffer(
					rb.getString("admp.mgmt.comp_mgmt.reset_comp.statmsg.unable_reset_computer") + " "
							+ e.getMessage() );
		}
		jsonObj.put("message", message);
		jsonObj.put("messageType", messageType);

		return jsonObj;
	}

	/**
	 * Method to delete the computer
	 */
	public static JSONObject deleteComputer(JSONObject list, AdventNetResourceBundle rb) {
		JSONObject jsonObj = new JSONObject();
		String messageType = new String();
		StringBuffer message = new StringBuffer();
		String domainName = (String) list.get("domainName");
		Long loginId = (long) list.get("loginId");
		String dn = (String) list.get("DISTINGUISHED_NAME");
		try {
			String userAccountControl = list.getString("ROLE");
			String name = (String) list.get("COMPUTER_NAME");
			// Domain controllers are refused with an ERROR message that includes the computer
			// name, and nothing is deleted.
			if (userAccountControl
					.equals(rb.getString("admp.reports.computer.customized_column_values.comp_role.domaincontroller"))) {
				String msg = MessageFormat.format(
						rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.domain_controller_cannot_delete"), name);
				message.append(msg);
				messageType = "ERROR";
			} else {

				out.log(Level.INFO, "Delete computer listener: " + domainName + " : DN : " + dn);
				// The directory object is deleted first with an escaped DN, then
				// UserHandler.deleteUser is called with the unescaped DN; if the first call
				// throws, the second is not reached.
				ADHandlerForMgmt.deleteUser(domainName, loginId, CommonUtil.escapeDN(dn));
				UserHandler.deleteUser(domainName, loginId, dn);

				message.append(rb
						.getString("client.computermanagement.DeleteComputers.successfully_deleted_the_computer"));
				messageType = "SUCCESS";
			}
		} catch (LocalizedException e) {
			e.printStackTrace();
			messageType = "ERROR";
			message = new StringBuffer(rb
					.getString("client.computermanagement.DeleteComputers.unable_to_delete_the_computer") + " "
					+ e.getMessage(rb));
		} catch (Exception e) {
			e.printStackTrace();
			messageType = "ERROR";
			message = new StringBuffer(rb
					.getString("client.computermanagement.DeleteComputers.unable_to_delete_the_computer")
					+ rb.getString(e.getMessage()));
		}
		jsonObj.put("message", message);
		jsonObj.put("messageType", messageType);
		return jsonObj;
	}
}
