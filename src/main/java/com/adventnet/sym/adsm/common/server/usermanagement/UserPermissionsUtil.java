/*
 * Builds the default permission settings for a user template: home folder, share, profile,
 * terminal-services and mailbox ACLs. Each ACL is a list of ACE Properties whose keys come from
 * the name arrays declared here. searchSIDs runs a pattern match on a domain's SID table and
 * returns each row as Properties. getDefaultPermissions uses those rows to add ACEs for SIDs it
 * finds. The parallel arrays line up by position: nine boolean props with nine defaults, and seven
 * list props with seven strings and seven ACE-name arrays.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class UserPermissionsUtil {

	/* ACL related constants */
	public static final long PROTECTED_DACL_SECURITY_INFORMATION = 0x80000000L;
	public static final long UNPROTECTED_DACL_SECURITY_INFORMATION = 0x20000000L;

	public static String ACCESS_MASK_TABLE = "ADSMAccessMasks";
	public static String INHERIT_FLAG_TABLE = "ADSMInheritFlags";
	public static String PERM_DETAILS_TABLE = "ADSMUTPermDetails";
	public static String USER_MGMT_ACL_TABLE = "ADSMUserMgmtACL";
	public static String USER_TEMPLATE_ACL_MAPPING_TABLE = "ADSMUTACLMapping";

	/*
	 * ACE property names
	 */
	public static String ACCESS_MASK = "ACCESS_MASK";
	public static String ACCESS_MASK_STRING = "ACCESS_MASK_STRING";
	public static String INHERIT_TYPE_FLAG = "INHERIT_TYPE_FLAG";
	public static String APPLIES_TO_STRING = "APPLIES_TO_STRING";
	public static String OBJECT_NAME = "OBJECT_NAME";
	public static String DN = "DN";
	public static String ACE_TYPE = "ACE_TYPE";
	public static String ACE_TYPE_STRING = "ACE_TYPE_STRING";
	public static String OBJECT_TYPE = "OBJECT_TYPE";
	/**
	 * getDefaultPermissions fills ACEs by index, so values[i] is stored under folderACEProps[i];
	 * reordering this array would put values under the wrong keys.
	 */
	public static String[] folderACEProps = new String[] { OBJECT_NAME, DN, ACCESS_MASK, ACCESS_MASK_STRING,
			INHERIT_TYPE_FLAG, APPLIES_TO_STRING, ACE_TYPE, ACE_TYPE_STRING };
	/**
	 * Has the same names as folderACEProps minus INHERIT_TYPE_FLAG and APPLIES_TO_STRING, so share
	 * value arrays have six entries instead of eight.
	 */
	public static String[] shareACEProps = new String[] { OBJECT_NAME, DN, ACCESS_MASK, ACCESS_MASK_STRING, ACE_TYPE,
			ACE_TYPE_STRING };

	/* Add new permission properties and ACL to the below arrays */
	// Properties with a single value

	public static String[] permsStringProps = new String[] { "SHARE_LOCAL_MASK", "SHARE_REMOTE_MASK",
			"TS_SHARE_LOCAL_MASK", "TS_SHARE_REMOTE_MASK" };

	// Properties with only a boolean value
	public static String[] permsBooleanProps = new String[] { "HD_INHERIT_PERMISSIONS", "IS_HOME_DIR_SHARED",
			"PROF_INHERIT_PERMISSIONS", "CREATE_PROFILE", "TS_HD_INHERIT_PERMISSIONS", "TS_IS_HOME_DIR_SHARED",
			"TS_PROF_INHERIT_PERMISSIONS", "TS_CREATE_PROFILE", "VISTA_PROFILE" };

	/**
	 * Matched by index to permsBooleanProps, so HD_INHERIT_PERMISSIONS defaults to true and
	 * IS_HOME_DIR_SHARED to false.
	 */
	public static Boolean[] permsBooleanPropsDefaultValues = new Boolean[] { true, false, true, false, true, false,
			true, false, false };

	// Properties with a list value
	public static String[] permsListProps = new String[] { "HOME_DIR_ACL", "SHARE_ACL", "PROF_DIR_ACL",
			"TS_HOME_DIR_ACL", "TS_SHARE_ACL", "TS_PROF_DIR_ACL", "MBR_ACL" };

	/**
	 * Matched by index to permsListProps, for example "homeFolder" pairs with HOME_DIR_ACL and
	 * "mailBoxRights" with MBR_ACL.
	 */
	public static String[] permListStrings = new String[] { "homeFolder", "homeFolderShare", "profilePath",
			"tsHomeFolder", "tsHomeFolderShare", "tsProfilePath", "mailBoxRights" };

	// ACE property names for each entry of permsListProps
	public static String[][] permsListPropsArray = new String[][] { folderACEProps, shareACEProps, folderACEProps,
			folderACEProps, shareACEProps, folderACEProps, folderACEProps };

	/* Till here */

	public static ArrayList searchSIDs(String searchColumn, String searchPattern, String domainName) {
		// CommonUtil picks the SID table from the domain name, so each search covers a single
		// domain.
		String tableName = CommonUtil.getSIDTableName(domainName);
		ArrayList resultList = new ArrayList();
		try {
			// comparator 2: pattern (LIKE) match
			Criteria criteria = new Criteria(Column.getColumn(tableName, searchColumn), searchPattern, 2);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if (!dataObject.isEmpty()) {
				List colNamesList = null;
				for (Iterator iterator = dataObject.getRows(tableName); iterator.hasNext();) {
					Row row = (Row) iterator.next();
					// The column list is read from the first row and reused for the rest, since
					// every row comes from the same table.
					if (colNamesList == null) {
						colNamesList = row.getColumns();
					}
					Properties props = new Properties();
					for (Iterator iter = colNamesList.iterator(); iter.hasNext();) {
						String columnName = (String) iter.next();
						// Properties rejects null values, so null columns are left out, and
						// getProperty returns null for them.
						if (row.get(columnName) != null) {
							props.put(columnName, row.get(columnName));
						}
					}
					resultList.add(props);
				}

			}
		} catch (Exception ex) {
			// On any failure the rows gathered so far are returned, possibly none, so callers see
			// an error the same way as no match.
			ex.printStackTrace();
		}
		return resultList;
	}
	
	public static Hashtable getDefaultPermissions(String domainName, AdventNetResourceBundle rb) {
		// The result is keyed by permsListProps names. Any exception is swallowed, so a partly
		// filled table can be returned.
		Hashtable permissionsTable = new Hashtable();
		try {
			/* HOME_DIR_ACL */
			ArrayList acList = new ArrayList();
			Properties aceTable1 = new Properties();
			// The values follow folderACEProps order: the "%userName%" placeholder for name and
			// DN, mask 2032127 with the full control label, inherit flag 3 with the "this folder,
			// subfolders and files" label, and type 0 with the allow label.
			Object[] values = { "%userName%", "%userName%", new Long(2032127),
					rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"), new Long(3),
					rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"),
					new Long(0), rb.getString("admp.common.permission.text_allow") };
			for (int i = 0; i < folderACEProps.length; i++) {
				aceTable1.put(folderACEProps[i], values[i]);
			}
			acList.add(aceTable1);

			// Only the first matching row is used. If nothing matches, HOME_DIR_ACL keeps just the
			// placeholder ACE.
			ArrayList list = searchSIDs("SID_STRING", "*-500", domainName);
			if (!list.isEmpty()) {
				Properties props = (Properties) list.get(0);
				// searchSIDs leaves out null columns, so these can be null. Properties.put rejects
				// a null value, so null entries are left out of the ACE.
				values[0] = props.getProperty("DISPLAY_NAME");
				values[1] = props.getProperty("DN_STRING");

				// The second ACE reuses mask, inheritance and type from the first, and only name
				// and DN are swapped.
				Properties aceTable2 = new Properties();
				for (int i = 0; i < folderACEProps.length; i++) {
					if (values[i] != null) {
						aceTable2.put(folderACEProps[i], values[i]);
					}
				}
				acList.add(aceTable2);
			}
			permissionsTable.put("HOME_DIR_ACL", acList);

			/* SHARE_ACL */
			ArrayList shareAClist = new ArrayList();
			Properties shareAceTable1 = new Properties();
			// Six values in shareACEProps order: mask 0x10000000 labelled full control, and type 0
			// labelled allow.
			values = new Object[] { "%userName%", "%userName%", new Long(0x10000000),
					rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"), new Long(0),
					rb.getString("admp.common.permission.text_allow") };
			for (int i = 0; i < shareACEProps.length; i++) {
				shareAceTable1.put(shareACEProps[i], values[i]);
			}
			shareAClist.add(shareAceTable1);
			permissionsTable.put("SHARE_ACL", shareAClist);

			/* PROF_DIR_ACL */
			ArrayList profAcList = new ArrayList();
			Properties profAceTable1 = new Properties();
			values = new Object[] { "%userName%", "%userName%", new Long(2032127),
					rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"), new Long(3),
					rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"),
					new Long(0), rb.getString("admp.common.permission.text_allow") };
			for (int i = 0; i < folderACEProps.length; i++) {
				profAceTable1.put(folderACEProps[i], values[i]);
			}
			profAcList.add(profAceTable1);
			permissionsTable.put("PROF_DIR_ACL", profAcList);

			/* TS_HOME_DIR_ACL */
			// clone the contents of HOME_DIR_ACL
			ArrayList tsHFList = (ArrayList) acList.clone();
			/* TS_SHARE_ACL */
			ArrayList tsShareList = (ArrayList) shareAClist.clone();

			permissionsTable.put("TS_HOME_DIR_ACL", tsHFList);
			permissionsTable.put("TS_SHARE_ACL", tsShareList);

			/* TS_PROF_DIR_ACL */
			ArrayList tsProfAcList = (ArrayList) profAcList.clone();
			permissionsTable.put("TS_PROF_DIR_ACL", tsProfAcList);

			/* MBR_ACL */
			ArrayList mailBoxRightsList = new ArrayList();
			Properties mbAceTable1 = new Properties();
			// Mailbox ACEs are added only if this search finds a row. Otherwise MBR_ACL is an
			// empty list, and the placeholder values below go unused.
			list = searchSIDs("SID_STRING", "S-1-5-10", domainName);
			values = new Object[] { "%userName%", "%userName%", new Long(0x00020000),
					rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_read_permissions"), new Long(2),
					rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_object_and_subcontainers"),
					new Long(0), rb.getString("admp.common.permission.text_allow") };
			if (!list.isEmpty()) {
				Properties props = (Properties) list.get(0);
				values[0] = props.getProperty("DISPLAY_NAME");
				values[1] = props.getProperty("DN_STRING");

				for (int i = 0; i < folderACEProps.length; i++) {
					if (values[i] != null) {
						mbAceTable1.put(folderACEProps[i], values[i]);
					}
				}
				mailBoxRightsList.add(mbAceTable1);

				Properties mbAceTable2 = new Properties();
				// The shared values array is changed to mask 1 with the full mailbox access label,
				// and everything else stays as before. mbAceTable1 already holds its own entries,
				// so it is not affected.
				values[2] =  new Long(1);
				values[3] = rb.getString("admp.mgmt.user_mgmt.cre_template.text.full_mailbox_access");
				for (int i = 0; i < folderACEProps.length; i++) {
					if (values[i] != null) {
						mbAceTable2.put(folderACEProps[i], values[i]);
					}
				}
				mailBoxRightsList.add(mbAceTable2);
			}
			permissionsTable.put("MBR_ACL", mailBoxRightsList);
		} catch (Exception ex) {
		}
		return permissionsTable;
	}
}
