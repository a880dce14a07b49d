package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Rows for the bulk copy of a per-value table: every row carries one field per column of ColumnOrder. */
class DBWriterUtilTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/** A listener whose attribute values are those of the object read from the directory. */
	private static AbstractListener listener() {
		// doAction and checkAttributeList are left empty. getDBCustomizedValues returns the
		// object's own value list for the LDAP name.
		AbstractListener listener = new AbstractListener() {
			@Override
			protected void doAction(String resultTableName1, Long loginId1, String categoryName, ArrayList delegatedAllDoamins, NativeListener out1) {
			}

			@Override
			protected void checkAttributeList(ArrayList attributeList) {
			}

			@Override
			public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop) {
				return (ArrayList) prop.get(ldapName);
			}
		};
		listener.baseTableName = "ADSMUserGeneralDetails";
		return listener;
	}

	/**
	 * Attribute properties with RELATIONAL_TYPE 1. ATTRIB_ID comes from the column name's hash, so
	 * each column gets a distinct id.
	 */
	private static Properties multiValued(String ldapName, String columnName) {
		Properties p = new Properties();
		p.put("ATTRIB_LDAP_NAME", ldapName);
		p.put("ATTRIB_COLUMN_NAME", columnName);
		p.put("RELATIONAL_TYPE", Integer.valueOf(1));
		p.put("ATTRIB_ID", Integer.valueOf(columnName.hashCode()));
		return p;
	}

	private static ArrayList<String> rows(Hashtable<String, String> extra) throws Exception {
		// trustee has one value and rights has two, so the counts differ. That gives two rows, and
		// the shorter column must still fill its field on each row.
		ArrayList attributes = new ArrayList(Arrays.asList(multiValued("trustee", "TRUSTEE"), multiValued("rights", "RIGHTS")));
		Properties object = new Properties();
		object.put("trustee", new ArrayList(Arrays.asList("alice")));
		object.put("rights", new ArrayList(Arrays.asList("read", "write")));
		Hashtable stringRowMap = new Hashtable();
		// The rows for the table go into stringRowMap under the table name, keyed "Rows". ACL_ID
		// 42 is passed as the key column.
		DBWriterUtil.createStringRows("ADSMFolderPermissionDetails_7", attributes, stringRowMap, object, new Hashtable(), listener(), "ACL_ID", "42", extra);
		Hashtable table = (Hashtable) stringRowMap.get("ADSMFolderPermissionDetails_7");
		return (ArrayList<String>) table.get("Rows");
	}

	private static int fields(String row) {
		// Limit -1 keeps trailing empty fields, so "a|b|" counts as 3 fields and a row ending in
		// an empty value still shows every column.
		return row.split(java.util.regex.Pattern.quote(QueueUtil.COPY_FILE_TO_DB_DELIMITER), -1).length;
	}

	@Test
	void attributesWithDifferentValueCountsGiveFullRows() throws Exception {
		ArrayList<String> rows = rows(new Hashtable<>());
		// ACL_ID,TRUSTEE,RIGHTS
		assertEquals(2, rows.size(), rows.toString());
		for (String row : rows) {
			assertEquals(3, fields(row), rows.toString());
		}
	}

	@Test
	void anExtraColumnGoesOnEveryRowOfAPerValueTable() throws Exception {
		Hashtable<String, String> extra = new Hashtable<>();
		// INPUT_ID is not one of the attributes, yet it must be appended to both rows and not only
		// to the first.
		extra.put("INPUT_ID", "5");
		ArrayList<String> rows = rows(extra);
		// ACL_ID,TRUSTEE,RIGHTS,INPUT_ID
		assertEquals(2, rows.size(), rows.toString());
		for (String row : rows) {
			assertEquals(4, fields(row), rows.toString());
		}
	}
}
