package com.calvodex.o365.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.handler.ProfileReportHandler;
import com.calvodex.o365.server.query.ReportQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Report handler of audit profiles: the profile's rows of the tenant, narrowed to the profile's
 * audit actions (O365AuditVsActions on the operation column) and to its workload.
 */
public class AuditReportHandler extends ProfileReportHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/** O365ProfileCriteriaMap.CRITERIA_TYPE of the column the audit actions are matched on. */
	private static final Long OPERATION_CRITERIA = 1L;

	/** O365ProfileCriteriaMap.CRITERIA_TYPE of the workload column; CRITERIA_VALUE holds the workload. */
	private static final Long WORKLOAD_CRITERIA = 2L;

	public AuditReportHandler(JSONObject details) {
		super(details);
	}

	@Override
	public ReportQuery getQuery(JSONObject details) throws Exception {
		// UI components are loaded only when the details do not already carry them and the handler
		// is not told to ignore them; the excluded components are left out.
		if (!details.has("UI_COMPONENTS") && !ignoreUIComponents) {
			ProfileHandler.getUIComponents(details, Arrays.asList(excludeComponents));
		}
		return super.getQuery(details);
	}

	@Override
	public Criteria getCriteria(JSONObject profileDetails, DataObject dO) {
		Criteria criteria = null;
		try {
			String baseTable = profileDetails.optString("BASE_TABLE", null);
			Long profileId = profileDetails.getLong("PROFILE_ID");
			// When the details name no O365_ACCOUNT_ID, the rows are limited to the default
			// account.
			criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"),
					profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL));
			// The operation, workload and inherited criteria are ANDed onto the account criteria,
			// so each one can only narrow the rows.
			criteria = DBUtil.andCriteria(criteria, getOperationCriteria(profileId, columnIdMap));
			criteria = DBUtil.andCriteria(criteria, getWorkLoadCriteria(profileId, columnIdMap));
			criteria = DBUtil.andCriteria(criteria, super.getCriteria(profileDetails, dO));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return criteria;
	}

	/** The profile's criteria-map rows of the given type. */
	private static Iterator<Row> getCriteriaMapRows(Long profileId, Long criteriaType) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), criteriaType, QueryConstants.EQUAL));
		return CommonUtil.getPersistenceLite().get("O365ProfileCriteriaMap", criteria).getRows("O365ProfileCriteriaMap");
	}

	/**
	 * An OR of the profile's audit actions on its operation column: EQUAL for values of
	 * VALUE_TYPE 2, CONTAINS for the rest. Null when the profile has no actions or no operation
	 * column among the given columns.
	 */
	private static Criteria getOperationCriteria(Long profileId, Map<Long, DBColumn> profileColumnIdvsColumns) throws Exception {
		Iterator<Row> criteriaRows = getCriteriaMapRows(profileId, OPERATION_CRITERIA);
		// Only the first operation row names the column. Any further operation rows of the profile
		// are not read.
		DBColumn operationColumn = criteriaRows.hasNext() ? profileColumnIdvsColumns.get((Long) criteriaRows.next().get("COLUMN_ID")) : null;
		if (operationColumn == null) {
			return null;
		}
		Column column = Column.getColumn(operationColumn.getTableAlias(), operationColumn.getColumnName());
		List<String> tables = new ArrayList<>();
		tables.add("O365AuditVsActions");
		tables.add("O365ParameterValues");
		DataObject actions = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
		Criteria operationsCrit = null;
		for (Iterator<Row> it = actions.getRows("O365AuditVsActions"); it.hasNext();) {
			// Each action is paired with its parameter row from the same fetch. An action with no
			// parameter row adds no condition.
			Row param = actions.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), it.next().get("PARAMETER_VALUE_ID"), QueryConstants.EQUAL));
			if (param != null) {
				// VALUE_TYPE 2 is matched exactly. Any other value type, including null, is a
				// substring match.
				int queryConst = Long.valueOf(2L).equals(param.get("VALUE_TYPE")) ? QueryConstants.EQUAL : QueryConstants.CONTAINS;
				operationsCrit = DBUtil.orCriteria(operationsCrit, new Criteria(column, param.get("PARAMETER_VALUE"), queryConst));
			}
		}
		return operationsCrit;
	}

	/**
	 * The profile's workload criteria: its workload column (a column of the given map) equal to
	 * one of its workloads. Null when the profile has no workload, so every row of its table is
	 * its own.
	 */
	public static Criteria getWorkLoadCriteria(Long profileId, Map<Long, DBColumn> profileColumnIdvsColumns) throws Exception {
		Criteria workloadCriteria = null;
		for (Iterator<Row> rows = getCriteriaMapRows(profileId, WORKLOAD_CRITERIA); rows.hasNext();) {
			Row row = rows.next();
			DBColumn workloadColumn = profileColumnIdvsColumns.get((Long) row.get("COLUMN_ID"));
			// Rows whose column is not among the given columns, or whose value is null, are
			// skipped. The remaining workloads are ORed, so a row matches any one of them.
			if (workloadColumn != null && row.get("CRITERIA_VALUE") != null) {
				workloadCriteria = DBUtil.orCriteria(workloadCriteria, new Criteria(Column.getColumn(workloadColumn.getTableAlias(), workloadColumn.getColumnName()),
						row.get("CRITERIA_VALUE"), QueryConstants.EQUAL, false));
			}
		}
		return workloadCriteria;
	}

	/** The profile's workload criteria, on the given (archive) table. */
	public static Criteria getWorkLoadCriteria(Long profileId, Map<Long, DBColumn> profileColumnIdvsColumns, String tableName) throws Exception {
		return DBUtil.alterTableInCriteria(getWorkLoadCriteria(profileId, profileColumnIdvsColumns), tableName);
	}
}
