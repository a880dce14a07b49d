/*
 * Fills a report result with GPO GUIDs from one domain, ordered by computer-settings version,
 * highest first. deriveData runs a query over ADSMGPODetails, collects OBJECT_GUID values in order
 * and stores them under the current generation id in resultTableName.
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

public class FreqModifiedComputerGPOListener  extends FreqModifiedGPOListener{
    /**
     * Default of 30 held on the instance; deriveData works from its own parameter of the same
     * name.
     */
    protected int noOfGPOs=30;
    @Override
    public void getDescription(Object[] params)
    {
        desc=MessageFormat.format(rb.getString("admp.reports.gpo_reports.mod_comp_setgs.reportdesc_gpos_with_comp_setgs_modified_freq_of_the_domains"),params);
    }
    @Override
    public void deriveData(int noOfGPOs,String domainName) {
        ArrayList list=new ArrayList();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;

        try{
            connection = relationalAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table(baseTableName));
            sq.addSelectColumn(new Column("ADSMGPODetails","OBJECT_GUID"));
            // Range and domain criteria are set on the built query, which is passed along with the
            // SQL string below.
            sq.setRange(new Range(0,noOfGPOs));
            sq.setCriteria(new Criteria(new Column("ADSMGPODetails","DOMAIN_NAME"),domainName,0));
            // Escape quotes so the domain name cannot break out of the SQL literal
            String safeDomainName = domainName == null ? null : domainName.replace("'", "''");
            // Rows with COMPUTER_VERSION 0 are excluded, and the alias VERSION drives the
            // descending sort; a domain like O'Neil becomes O''Neil in the literal.
            String query = "select OBJECT_GUID, COMPUTER_VERSION as VERSION from ADSMGPODetails where DOMAIN_NAME='"+safeDomainName+"' and IS_DELETED =1 and COMPUTER_VERSION!=0 order by VERSION desc";
            dataSet = relationalAPI.executeQuery(sq, connection, query);

            while(dataSet.next())
            {
                // GUIDs are appended in result order, so the list keeps the sort.
                list.add(dataSet.getValue("OBJECT_GUID"));
            }
        }
        catch(Exception e)
        {
            // On failure the list holds whatever was read before the error and is still stored
            // below.
            e.printStackTrace();

        }
        finally
        {
            // Runs on success and failure alike, releasing the data set and connection.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // Stored after the connection is closed, even when the list is empty.
        ReportHandler.addSIDReportResult(generationId,resultTableName,list);
    }
}
