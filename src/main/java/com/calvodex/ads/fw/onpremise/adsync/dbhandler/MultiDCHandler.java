/*
 * Runs a multi-DC sync of user or computer data for one domain and waits for it to finish. The
 * four-argument runMultiDCSync looks up the multi-DC sync types for the object and runs the
 * six-argument form once per type. Each run picks a random result ID, creates a single-column UVH
 * table named from it, builds an ADSyncMultiDCResultProcessor and starts the load balancer sync.
 * It then blocks until the status object reports completion, processes the DC results and updates
 * the status. The run state is kept in instance fields that each run overwrites, so runs on one
 * instance must not overlap.
 */
package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.common.adsync.dbhandler.MultiDCSyncInterface;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.adsync.contants.OnPremADSyncConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCHandler implements MultiDCSyncInterface {

	private static final Logger LOGGER = Logger.getLogger(MultiDCHandler.class.getName());
	protected String dcName = null;
	String baseTableName = null;
	public ADSyncStatusObject multiSyncObject;
	protected ADSyncMultiDCResultProcessor multiDCResultObject = null;
	protected Long multiDCResultId = null;

	/**
	 * This blocks the calling thread, checking the flag once a second, and returns only once
	 * isViewSyncCompleted is true; an interrupt is logged and the loop goes on.
	 */
	public void isMultiDCSyncCompleted(ADSyncStatusObject multiSyncObject) {
		while (!(multiSyncObject.isViewSyncCompleted)) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
			}
		}

	}

	public void runMultiDCSync(String domainName, String syncObj, ArrayList<String> multiDCAttributes, Long loginId,
			Integer dataSyncId) throws Exception {
		// When no sync type matches, the loop does nothing.
		ArrayList<String> syncTypes = getSyncTypes(syncObj);
		if (multiDCAttributes == null)
			multiDCAttributes = new ArrayList<>();
		for (int index = 0; index < syncTypes.size(); index++) {
			// Each per-type run gets its own copy of the list, so nothing one run does to its list
			// reaches the next.
			runMultiDCSync(domainName, syncObj, (ArrayList) multiDCAttributes.clone(), loginId, dataSyncId,
					syncTypes.get(index));
		}
	}

	public void runMultiDCSync(String domainName, String syncObj, ArrayList<String> multiDCAttributes, Long loginId,
			Integer dataSyncId, String syncType) throws Exception {
		ArrayList<Properties> resultDomainListProp = new ArrayList<>();
		// Only "user" and "computer" map to a base table.
		baseTableName = getBaseTable(syncObj);
		// This ID names the UVH table and is passed both as RESULT_REGISTER_ID and to the load
		// balancer, which ties the results to this run.
		multiDCResultId = Math.abs(new Random().nextLong());// uvh created table
		createUvhTable();
		Hashtable otherPropertiesHash = new Hashtable();
		otherPropertiesHash.put("RESULT_REGISTER_ID", this.multiDCResultId);
		ArrayList<Properties> domainListProp = new ArrayList<Properties>();
		ArrayList reportTypes = getReportTypes(baseTableName);
		if (multiDCAttributes == null) {
			multiDCAttributes = new ArrayList<String>();
		}
		// An empty list is replaced by the attributes for the sync type. If that is still empty,
		// it is logged, the sync below is skipped, and the UVH table stays created.
		if (multiDCAttributes.isEmpty()) {
			multiDCAttributes = ADSyncUtil.getAttributeListFromObjectType(syncType);
			if (multiDCAttributes == null || multiDCAttributes.isEmpty())
				LOGGER.log(Level.SEVERE, "not able to find the respective attr list for that sync profile");
		}
		// A failure here is only logged, leaving multiDCResultObject at its earlier value or null.
		try {
			Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
			resultDomainListProp.add(domainProp);
			this.multiDCResultObject = new ADSyncMultiDCResultProcessor(resultDomainListProp, syncType, baseTableName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		if (multiDCAttributes != null && multiDCAttributes.size() > 0) {
			Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
			domainListProp.add(domainProp);
			this.multiSyncObject = ADSyncLoadBalancer.getInstance().synchronizeData(multiDCAttributes, null,
					domainListProp, reportTypes, loginId, true, otherPropertiesHash, dataSyncId, multiDCResultId);
			waitForCompletionAndProcessMultiDCSync();
		}

	}

	public ArrayList<String> getSyncTypes(String synObj) throws DataAccessException {
		// The first report type of the object's base table is used. For example, "user" gives
		// ADSADUserGeneralDetails and then USER_REPORTS.
		String syncObjectType = getReportTypes(getBaseTable(synObj)).get(0);

		SelectQuery sq = new SelectQueryImpl(new Table("ADSADSyncObjects"));
		Criteria crit = new Criteria(new Column("ADSADSyncObjects", "IS_MULTI_DC_SYNC"), true, 0);
		crit = crit.and(new Criteria(new Column("ADSADSyncObjVsReportTypes", "REPORT_TYPE"), syncObjectType, 0));

		Join join = new Join(new Table("ADSADSyncObjects"), new Table("ADSADSyncObjVsReportTypes"),
				new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
		sq.addJoin(join);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"));
		sq.addSelectColumn(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"));
		sq.addSelectColumn(Column.getColumn("ADSADSyncObjVsReportTypes", "OBJECT_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		// OBJECT_TYPE is collected from every ADSADSyncObjects row flagged for multi-DC sync whose
		// joined report type matches.
		Iterator it = dataObject.getRows("ADSADSyncObjects");
		ArrayList<String> syncType = new ArrayList<>();
		while (it.hasNext()) {
			Row row = (Row) it.next();
			syncType.add((String) row.get("OBJECT_TYPE"));
		}
		return syncType;

	}

	public String getBaseTable(String syncObj) {
		// Matching ignores case, so "User" and "USER" both map to the user table; any other value
		// gives null.
		if (syncObj.equalsIgnoreCase("user")) {
			return "ADSADUserGeneralDetails";
		} else if (syncObj.equalsIgnoreCase("computer")) {
			return "ADSADComputerGeneralDetails";
		}
		return null;
	}

	public static ArrayList<String> getReportTypes(String baseTableName) {
		ArrayList<String> reportTypes = new ArrayList<>();
		// Matching is exact, and an unrecognised table name gives an empty list.
		if (baseTableName.equals("ADSADUserGeneralDetails")) {
			reportTypes.add("USER_REPORTS");
		} else if (baseTableName.equals("ADSADComputerGeneralDetails")) {
			reportTypes.add("COMPUTER_REPORTS");
		}
		return reportTypes;
	}

	protected void waitForCompletionAndProcessMultiDCSync() {
		isMultiDCSyncCompleted(this.multiSyncObject);

		// The status update only runs when result processing succeeds; a failure in either is
		// logged and swallowed.
		try {
			this.multiDCResultObject.processDCData(this.multiDCResultId);
			ADSyncLoadBalancer.getInstance().updateMultiDCStatus(this.multiSyncObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	private void createUvhTable() throws SQLException, DataAccessException {
		// For result ID 42, this creates "MultiDC_42" with one BIGINT UNIQUE_ID primary key named
		// "MultiDC_42_pk", in module "adsf", with a MySQL option string asking for the MyISAM
		// engine.
		String uvhTable = OnPremADSyncConstants.MULTIDC_RECENTLY_CHANGED_UVH_TABLE + multiDCResultId;
		TableDefinition tempTableDef = new TableDefinition();
		tempTableDef.setTableName(uvhTable);
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(uvhTable + "_pk");
		pkDef.addColumnName("UNIQUE_ID");
		pkDef.setTableName(uvhTable);
		tempTableDef.setModuleName("adsf");

		ColumnDefinition uniqueIdColumnDef = new ColumnDefinition();
		uniqueIdColumnDef.setColumnName("UNIQUE_ID");
		uniqueIdColumnDef.setDataType("BIGINT");
		tempTableDef.addColumnDefinition(uniqueIdColumnDef);

		tempTableDef.setPrimaryKey(pkDef);
		DataAccess.createTable("adsf", tempTableDef, "TYPE=MyISAM");
	}
	

}
