/*
 * Console tool that grants or revokes the SHOW_ALL_GPOS=true setting for a technician or a
 * technician group. main starts the database and then loops. It reads a technician through
 * BatFilesHandlerUtil, asks for add or remove, and calls addDelegation or removeDelegation with
 * the resulting Properties. addDelegation always clears old rows through removeDelegation before
 * inserting. Both read IS_GROUP and LOGIN_ID; for a group, LOGIN_ID carries the group id.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.BatFilesHandlerUtil;

import java.util.ArrayList;
import java.util.Properties;

public class GPOMgmtCustomHandler {

	/**
	 * Group rows are keyed by GROUP_ID alone and ignore type. User rows store both LOGIN_ID and
	 * TYPE_OF_DATA.
	 */
	public static Row getRow(String tableName, Long glid, Integer type) {
		boolean isGroup = "ADMPGroupsAdvancedSettings".equalsIgnoreCase(tableName);
		Row r = new Row(tableName);
		r.set("SETTING_NAME", "SHOW_ALL_GPOS");
		r.set("SETTING_VAL", "true");
		if (!isGroup) {
			r.set("TYPE_OF_DATA", type);
			r.set("LOGIN_ID", glid);
		} else {
			r.set("GROUP_ID", glid);
		}
		return r;
	}

	/**
	 * Builds a subquery selecting the LOGIN_ID of every member row for the given group.
	 */
	public static SelectQuery getGroupUsersSQ(Long groupId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
		sq.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
		sq.setCriteria(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupId, 0));
		return sq;
	}

	public static boolean addDelegation(Properties techProps) throws Exception {
		// Removing first keeps a repeated add from stacking duplicate rows. Those deletes are
		// already done if building or writing the new rows then fails.
		removeDelegation(techProps);
		// Unboxing throws NullPointerException if IS_GROUP is absent.
		boolean isGroup = (Boolean) techProps.get("IS_GROUP");
		Long loginId = (Long) techProps.get("LOGIN_ID");
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		Row row;
		if(isGroup) {
			ArrayList<Long> usersLoginIds = ADMPGroupDelegationUtil.getLoginIdsForGroupId(loginId);
			// The lambda cannot throw the checked DataAccessException, so it is rethrown unchecked
			// and leaves addDelegation before update runs.
			usersLoginIds.forEach(id -> {
				try {
					Row r = getRow("ADMPUsersAdvancedSettings", id, DelegationUtil.GROUP_DATA);
					dataObj.addRow(r);
					r = getRow("ADMPUsersAdvancedSettings", id, DelegationUtil.RESULT_DATA);
					dataObj.addRow(r);
				} catch (DataAccessException e) {
					throw new RuntimeException(e);
				}
			});
			// Type 0 is passed but unused for the group table.
			row = getRow("ADMPGroupsAdvancedSettings", loginId, 0);
		} else {
			row = getRow("ADMPUsersAdvancedSettings", loginId, DelegationUtil.RESULT_DATA);
			dataObj.addRow(row);
			row = getRow("ADMPUsersAdvancedSettings", loginId, DelegationUtil.USER_DATA);
		}
		// Adds the row left from either branch. A single user gets 2 rows (RESULT_DATA,
		// USER_DATA); a group of 3 members gets 3×2 member rows plus 1 group row, 7 in all.
		dataObj.addRow(row);
		// All rows are written in one update call.
		CommonUtil.getPersistence().update(dataObj);
		return true;
	}

	public static boolean removeDelegation(Properties techProps) throws Exception {
		Long loginId = (Long) techProps.get("LOGIN_ID");
		boolean isGroup = (Boolean) techProps.get("IS_GROUP");
		String tableName = "ADMPUsersAdvancedSettings";
		String column = "LOGIN_ID";
		if (isGroup) {
			// This deletes SHOW_ALL_GPOS rows of every current member whatever their TYPE_OF_DATA,
			// so any member's own user-level rows with that name go too.
			DerivedColumn groupUsersColumn = new DerivedColumn("LoginIDvsADMPGroupMapping", getGroupUsersSQ(loginId));
			Criteria delCrit = new Criteria(Column.getColumn(tableName, "SETTING_NAME"), "SHOW_ALL_GPOS", 0)
					.and(new Criteria(Column.getColumn(tableName, column), groupUsersColumn, 8));
			CommonUtil.getPersistence().delete(delCrit);
			// Switches to the group table so the shared delete below removes the group's own row.
			tableName = "ADMPGroupsAdvancedSettings";
			column = "GROUP_ID";
		}
		// For a single user, rows of every TYPE_OF_DATA are removed.
		Criteria delCriteria = new Criteria(Column.getColumn(tableName, "SETTING_NAME"), "SHOW_ALL_GPOS", 0)
				.and(new Criteria(Column.getColumn(tableName, column), loginId, 0));
		CommonUtil.getPersistence().delete(delCriteria);
		return true;
	}

	public static void main(String[] args) throws Exception {
		try {
			String confFileDir = System.getProperty("server.home")+"/conf/";
			PersistenceInitializer.initializeDB(confFileDir);
			PersistenceInitializer.initializeMickey(false);

			// Clears the console through the Windows command shell.
			new ProcessBuilder("cmd","/c","cls").inheritIO().start().waitFor();

			String title = "All GPOs";
			ConsoleOut.println("************* Custom GPO Delegation *************");
			String continueLoop = "y";
			while (continueLoop.equalsIgnoreCase("y")) {
				Properties techProps = BatFilesHandlerUtil.validateTechnicianInput(title);
				if (techProps == null) {
					ConsoleOut.println("Invalid Technician input..Please try again");
					continue;
				}
				String action;
				while (true) {
					ConsoleOut.println("\nDo you want to Add(a)/Remove(r) All GPOs delegation for this selected HDT? a or r");
					// System.console() is null without an interactive console. The resulting
					// exception reaches the outer catch and exits with 1.
					action = System.console().readLine();
					try {
						// Short-circuiting calls addDelegation only for "a" and removeDelegation
						// only for "r". Both return true on success, so any other input falls
						// through to the invalid-action message.
						if ((action.equalsIgnoreCase("a") && addDelegation(techProps)) ||
								(action.equalsIgnoreCase("r") && removeDelegation(techProps))) {
							ConsoleOut.println("\nOperation completed successfully");
							break;
						}
					} catch (Exception e) {
						ConsoleOut.println(e.getMessage());
						ConsoleOut.println("Error Occured..Please try again");
						continue;
					}
					ConsoleOut.println("Invalid action name..Please try again");
				}
				ConsoleOut.println("\nDo you want to modify All GPOs delegation for another technician or group? y or n");
				continueLoop = System.console().readLine();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ConsoleOut.println("Exception occured..Please check the logs");
			System.exit(1);
		} finally {
			try {
				PersistenceInitializer.stopDB();
				new ProcessBuilder("cmd","/c","cls").inheritIO().start().waitFor();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.exit(0);
	}
}
