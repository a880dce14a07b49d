/*
 * Loads the date ranges a user may use and checks whether a given range is among them.
 * getTimePeriods left-joins FwDateRanges to FwUserDateRangeMapping and keeps rows that are mapped
 * to the user or are predefined. isRangeMappedToUser runs that same query and looks up the range
 * id in the result.
 */
package com.calvodex.ads.fw.common.calendar.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

public class CalendarUtil {

	public static DataObject getTimePeriods(long userId) throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwDateRanges"));
		// The left join keeps ranges that have no mapping row, so predefined ranges are still
		// returned when no user is mapped to them.
		selectQuery.addJoin(new Join("FwDateRanges","FwUserDateRangeMapping", new String[]{"RANGE_ID"},new String[]{"RANGE_ID"},Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "RANGE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "RANGE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "RANGE_DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "IS_PREDEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "START_TIME_MILLIS"));
		selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "END_TIME_MILLIS"));
		selectQuery.addSelectColumn(Column.getColumn("FwUserDateRangeMapping", "MAPPING_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwUserDateRangeMapping", "USER_ID"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwDateRanges", "RANGE_ID"), true));
		// ORDER only decides the order among rows with equal RANGE_ID, because RANGE_ID is sorted
		// first.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwDateRanges", "ORDER"), true));
		Criteria dateRangeMappingCrit =  new Criteria(Column.getColumn("FwUserDateRangeMapping", "USER_ID"), userId, QueryConstants.EQUAL); 
		// The OR makes predefined ranges visible to every user; only non-predefined ranges need a
		// mapping row for this user id.
		dateRangeMappingCrit = dateRangeMappingCrit.or(new Criteria(Column.getColumn("FwDateRanges", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL));
		selectQuery.setCriteria(dateRangeMappingCrit);

		DataObject dateRangeDO  = DBHandler.getPersistenceObject().get(selectQuery);
		return dateRangeDO;
	}

	public static boolean isRangeMappedToUser(long userId, long rangeId) throws DataAccessException {

		DataObject dateRangeDO  = getTimePeriods(userId);
		Row validRangeRow =  dateRangeDO.getRow("FwDateRanges", new Criteria(Column.getColumn("FwDateRanges","RANGE_ID"), rangeId, QueryConstants.EQUAL));
		// Predefined ranges also pass this check: for example, predefined range 3 with no mapping
		// for user 7 is still in the result, so the method returns true.
		if(validRangeRow == null) {
			return false;
		}
		return true;
	}

}
