/*
 * Variant of the frequently modified GPOs report that ranks GPOs by user-side changes only. It
 * overrides the description text and deriveData. The inherited completedAction still drives the
 * run and, through dynamic dispatch, calls this deriveData to store the top GUIDs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;

public class FreqModifiedUserGPOListener extends FreqModifiedGPOListener {
	
	protected int noOfGPOs = 10;
	
	/**
	 * Sets desc from the user-settings description pattern, filling its placeholders with the
	 * domain names.
	 */
	public void getDescription(Object[] domains){
		 desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.mod_user_setgs.reportdesc_gpos_with_user_setgs_modified_freq_of_the_domains"), domains);
	}
	
	/**
	 * Same flow as the parent's deriveData, but VERSION is USER_VERSION alone. Rows with
	 * USER_VERSION 0 are dropped whatever their computer version, so a GPO with user version 7
	 * sorts before one with 2. Results, possibly empty after a failure, are always stored for
	 * generationId.
	 */
	public void deriveData(int noOfGPOs, String domainName){
		ArrayList list = new ArrayList();
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			
			connection = relationalAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(new Table(baseTableName));
			sq.addSelectColumn(new Column("ADSMGPODetails", "OBJECT_GUID"));
			sq.setRange(new Range(0,noOfGPOs));
			Criteria cr = new Criteria(new Column("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
			sq.setCriteria(cr);
			
			// Quotes are doubled so the domain name stays inside the SQL string literal
			String safeDomainName = String.valueOf(domainName).replace("'", "''");
			String query = "select OBJECT_GUID, USER_VERSION as VERSION from ADSMGPODetails where DOMAIN_NAME='"+safeDomainName+"' and IS_DELETED =1 and USER_VERSION!=0 order by VERSION desc";
			dataSet = relationalAPI.executeQuery(sq, connection, query);
			while(dataSet.next()){
				list.add(dataSet.getValue("OBJECT_GUID"));
			}
		}
		catch(Exception e){
			
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		ReportHandler.addSIDReportResult(generationId, resultTableName, list);
	}

}
