/*
 * Counts REST API calls and the objects they touch, per API id, in the ADSMApiRequestCounts table,
 * and decides whether a limit built from licence properties has been used up. updateCount adds to
 * the row for an id, creating it stamped with local midnight on first use. resetExpiredCounters
 * selects rows against a point 24 hours back, zeroes them and re-stamps them. hasAPILimitExceeded
 * and getRestAPICounts both reset first, then compare or report the sum of OBJECTS_COUNT over
 * restrictedAPIs against that maximum.
 */
package com.adventnet.sym.adsm.common.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;

import java.sql.Connection;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APIRequestsCountHandler {
	private static APIRequestsCountHandler handler = null;
	private static Logger logger = Logger
			.getLogger(APIRequestsCountHandler.class.getName());

	/**
	 * Table and column names for the per-API counter table that every query in this class reads or
	 * writes.
	 */
	public final class ADSMAPIREQUESTCOUNTS {
		public static final String TABLE = "ADSMApiRequestCounts";
		public static final String API_ID = "API_ID"; // No I18N
		public static final String REQUEST_COUNT = "REQUEST_COUNT"; // No I18N
		public static final String OBJECTS_COUNT = "OBJECTS_COUNT"; // No I18N
		public static final String LAST_RESET_TIME = "LAST_RESET_TIME"; // No I18N

	}

	public static final Long CREATE_USER_API_ID = 63L;
	public static final Long SEARCH_USER_API_ID = 64L;
	public static final Long DELETE_USER_API_ID = 65L;
	public static final Long DISABLE_USER_API_ID = 66L;
	public static final Long ENABLE_USER_API_ID = 67L;
	public static final Long RESET_USER_PASSWORD_API_ID = 68L;
	public static final Long UNLOCK_USER_API_ID = 69L;
	public static final Long MODIFY_DEPARTMENT_API_ID = 70L;
	public static final Long MODIFY_MANAGER_API_ID = 71L;
	public static final Long CREATE_OU_API_ID = 82L;

	public static final Long MODIFY_USER_API_ID = 83L;
	public static final Long ADD_USERS_TO_GROUP = 85L;
	public static final Long REMOVE_USERS_FROM_GROUP = 86L;
	public static final Long CREATE_GROUP_API_ID = 87L;
	public static final Long DELETE_GROUP_API_ID = 88L;
	public static final Long MOVE_GROUP_API_ID = 89L;
	public static final Long MOVE_USER_API_ID = 90L;
	public static final Long DELETE_COMPUTER_API_ID = 165L;
	public static final Long DISABLE_COMPUTER_API_ID = 166L;
	public static final Long ENABLE_COMPUTER_API_ID = 167L;
	public static final Long RESET_COMPUTER_PASSWORD_API_ID = 168L;
	public static final Long ADD_COMPUTERS_TO_GROUP = 169L;
	public static final Long REMOVE_COMPUTERS_FROM_GROUP = 170L;
	public static final Long MOVE_COMPUTER_API_ID = 90L;
	public static final Long DELETE_OU_API_ID = 265L;
	public static final Long SET_FOLDER_PERMISSION = 1001L;
	public static final Long REMOVE_FOLDER_PERMISSION = 1002L;


	private static Long[] unlimitedAPIs = { SEARCH_USER_API_ID };
	/**
	 * These are the ids whose OBJECTS_COUNT is summed in getTotalObjectsCount. SEARCH_USER_API_ID
	 * is not listed, so searches recorded by updateCount never count against the limit.
	 */
	public static Long[] restrictedAPIs = { CREATE_USER_API_ID, CREATE_OU_API_ID, RESET_USER_PASSWORD_API_ID, ENABLE_USER_API_ID,
			DISABLE_USER_API_ID, UNLOCK_USER_API_ID, DELETE_USER_API_ID, MODIFY_USER_API_ID, MOVE_USER_API_ID, ADD_USERS_TO_GROUP,
			REMOVE_USERS_FROM_GROUP, DELETE_COMPUTER_API_ID, ENABLE_COMPUTER_API_ID, DISABLE_COMPUTER_API_ID,
			RESET_COMPUTER_PASSWORD_API_ID, ADD_COMPUTERS_TO_GROUP, REMOVE_COMPUTERS_FROM_GROUP, MOVE_COMPUTER_API_ID,
			DELETE_OU_API_ID, SET_FOLDER_PERMISSION, REMOVE_FOLDER_PERMISSION, CREATE_GROUP_API_ID, DELETE_GROUP_API_ID, MOVE_GROUP_API_ID,
			MODIFY_MANAGER_API_ID, MODIFY_DEPARTMENT_API_ID };

	/**
	 * Creates the shared instance on the first call. The second null check, inside the class lock,
	 * stops two threads that both saw null from each building an instance.
	 */
	public static APIRequestsCountHandler getInstance() {
		if (handler == null) {
			synchronized (APIRequestsCountHandler.class) {
				if (handler == null) {
					handler = new APIRequestsCountHandler();
				}
			}
		}
		return handler;
	}

	/**
	 * Records one call of apiId that touched objectsCount objects. An existing row gets an UPDATE
	 * whose SET clauses are column-plus-value expressions, so the database does the addition
	 * rather than writing back values read earlier. Example: a first call with 3 objects inserts
	 * counts 1 and 3, and a later call with 2 makes them 2 and 5. Any exception is printed, and
	 * that call goes uncounted.
	 */
	public void updateCount(Long apiId, int objectsCount) {
		Row matchRow;
		try {
			DataObject dataObj = CommonUtil.getPersistence().get(ADSMAPIREQUESTCOUNTS.TABLE, (Criteria) null);
			matchRow = dataObj

					.getRow(ADSMAPIREQUESTCOUNTS.TABLE,
							new Criteria(Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.API_ID), apiId, 0));
			if (matchRow != null) {
				UpdateQuery updateQuery = new UpdateQueryImpl(ADSMAPIREQUESTCOUNTS.TABLE);
				Column oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.REQUEST_COUNT),
						Long.valueOf(1));
				oper.setType(Types.BIGINT);
				updateQuery.setUpdateColumn(ADSMAPIREQUESTCOUNTS.REQUEST_COUNT, oper);
				oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.OBJECTS_COUNT),
						objectsCount);
				oper.setType(Types.BIGINT);
				updateQuery.setUpdateColumn(ADSMAPIREQUESTCOUNTS.OBJECTS_COUNT, oper);
				// This is the same id filter as the lookup above. Without it, the UPDATE would add
				// to every API's counters.
				Criteria c = new Criteria(Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.API_ID), apiId, 0);
				updateQuery.setCriteria(c);
				CommonUtil.getPersistence().update(updateQuery);
			} else {
				// Start of the current day in the server's default zone as epoch milliseconds. Any
				// call during a day stamps that day's 00:00.
				ZonedDateTime today = ZonedDateTime.of(LocalDate.now(), LocalTime.MIN, ZoneId.systemDefault());
				Long todayTime = today.toInstant().toEpochMilli();
				matchRow = new Row(ADSMAPIREQUESTCOUNTS.TABLE);
				matchRow.set(ADSMAPIREQUESTCOUNTS.API_ID, apiId);
				matchRow.set(ADSMAPIREQUESTCOUNTS.REQUEST_COUNT, Long.valueOf(1));
				matchRow.set(ADSMAPIREQUESTCOUNTS.OBJECTS_COUNT, Long.valueOf(objectsCount));
				matchRow.set(ADSMAPIREQUESTCOUNTS.LAST_RESET_TIME, todayTime);
				dataObj.addRow(matchRow);
				CommonUtil.getPersistence().update(dataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Selects rows by comparing LAST_RESET_TIME with the instant 24 hours before now. It sets both
	 * counts to 0 and re-stamps each row with today's midnight, then saves everything in one
	 * update call. A failure is printed and leaves the counts as they were.
	 */
	private void resetExpiredCounters() {
		DataObject expdO;
		try {
			Long currentTime = System.currentTimeMillis();
			Long yesterTime = currentTime - 86400000; //time difference of 1 day
			expdO = CommonUtil.getPersistence().get(ADSMAPIREQUESTCOUNTS.TABLE,
					new Criteria(Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.LAST_RESET_TIME), yesterTime, 6));
			ZonedDateTime today = ZonedDateTime.of(LocalDate.now(), LocalTime.MIN, ZoneId.systemDefault());
			Long todayTime = today.toInstant().toEpochMilli();
			Iterator iterator = expdO.getRows(ADSMAPIREQUESTCOUNTS.TABLE);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				row.set(ADSMAPIREQUESTCOUNTS.REQUEST_COUNT, Long.valueOf(0));
				row.set(ADSMAPIREQUESTCOUNTS.OBJECTS_COUNT, Long.valueOf(0));
				row.set(ADSMAPIREQUESTCOUNTS.LAST_RESET_TIME, todayTime);
				expdO.updateRow(row);
			}
			CommonUtil.getPersistence().update(expdO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false at once, without resetting, when any of the four counts is -1; the getters
	 * below return -1 for an "unlimited" property. Otherwise expired counters are cleared first,
	 * then the total is compared with the maximum. Example: 2 technicians, 0 add-on, 50 basic and
	 * 10 additional give a maximum of 110. A total of 109 returns false, and 110 returns true.
	 */
	public boolean hasAPILimitExceeded(Long apiId) {
		if (LicenseUtil.getHDTCount() == -1 || getBasicAPICount() == -1 || getAdditionalAPICount() == -1 || getAddonHDTCount() == -1) {
			return false;
		}
		resetExpiredCounters();
		if (getTotalObjectsCount() < getMaxAllowedCount())
			return false;

		return true;

	}

	/**
	 * A missing, empty or "false" property counts as 0. "unlimited" gives -1, and text that is not
	 * a number gives 0.
	 */
	private Long getAddonHDTCount() {
		Long count = 0L;
		String noOfAddonUsers = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "NumberOfServiceDeskUsers");

		try {
			if (noOfAddonUsers == null || noOfAddonUsers.equalsIgnoreCase("") || noOfAddonUsers.equalsIgnoreCase("false")) {
				noOfAddonUsers = "0";
			}
			if (!noOfAddonUsers.equalsIgnoreCase("unlimited")) {
				count = Long.parseLong(noOfAddonUsers);
			} else {
				return -1L;
			}
		} catch (NumberFormatException e) {
			count = 0L;
		}
		return count;
	}

	private Long getMaxAllowedCount() {
		// Example: (2 + 3) * 50 + 100 = 350. Through hasAPILimitExceeded, -1 values have already
		// been ruled out by the time this runs.
		return (LicenseUtil.getHDTCount() + getAddonHDTCount()) * getBasicAPICount() + getAdditionalAPICount();
	}

	/**
	 * "unlimited" gives -1. Any exception, including from a non-numeric value or a null property,
	 * falls back to 50.
	 */
	private Long getBasicAPICount() {
		Long basicCount = 0L;
		String basicAPIS = LicenseMgr.getInstance().getLicenseProperty("API", "NumberOfAPIs");
		try {
			if (!basicAPIS.equalsIgnoreCase("unlimited")) {
				basicCount = Long.parseLong(basicAPIS);
			} else {
				return -1L;
			}
		} catch (Exception e) {
			basicCount = 50L;
		}

		return basicCount;
	}

	/**
	 * Parses the same way as getBasicAPICount, but an unreadable value falls back to 0 instead of
	 * 50.
	 */
	private Long getAdditionalAPICount() {
		Long additionalCount = 0L;
		String additionalAPIs = LicenseMgr.getInstance().getLicenseProperty("API", "NumberOfAdditionalAPIs");
		try {
			if (!additionalAPIs.equalsIgnoreCase("unlimited")) {
				additionalCount = Long.parseLong(additionalAPIs);
			} else {
				return -1L;
			}
		} catch (Exception e) {
			additionalCount = 0L;
		}

		return additionalCount;
	}

	/**
	 * SQL SUM over no matching rows yields NULL, which the finally block turns into 0. A failed
	 * query also leaves 0. The data set and connection are closed in the finally block in every
	 * case.
	 */
	private Long getTotalObjectsCount() {
		Long count = 0L;
		SelectQuery sq;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			sq = new SelectQueryImpl(Table.getTable(ADSMAPIREQUESTCOUNTS.TABLE));
			sq.addSelectColumn(Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.OBJECTS_COUNT).summation());
			Column col = Column.getColumn(ADSMAPIREQUESTCOUNTS.TABLE, ADSMAPIREQUESTCOUNTS.API_ID);
			Criteria criteria = new Criteria(col, APIRequestsCountHandler.restrictedAPIs, 8);
			sq.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			if (dataSet.next()) {
				count = (Long) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
			count = count == null ? 0 : count;
		}
		return count;
	}

	/**
	 * Clears expired counters before reading, so the used figure matches what hasAPILimitExceeded
	 * would compare.
	 */
	public JSONObject getRestAPICounts() {
		resetExpiredCounters();
		JSONObject restApiInfo = new JSONObject();
		Long maxApiCount = getMaxAllowedCount();
		restApiInfo.put("MAX_API_COUNT", maxApiCount);
		restApiInfo.put("API_COUNT_USED", getTotalObjectsCount());
		return restApiInfo;

	}
}
