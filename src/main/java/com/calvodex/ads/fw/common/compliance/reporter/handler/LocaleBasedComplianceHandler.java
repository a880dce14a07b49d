/*
 * Applies country-specific compliance settings to report layouts. First every ADSLayout row is
 * switched off through ComplianceManager. Then the country-to-compliance mappings for the given
 * country are read, and each linked layout is set to its mapping's IS_ENABLED value. The same four
 * tables are fetched twice: once unfiltered, once filtered on the country column. The filtered
 * DataObject is then written back, so the IS_CHECKED changes are persisted.
 */
package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.reporter.ComplianceManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocaleBasedComplianceHandler 
{
    /**
     * Shared by both fetches and by the country criteria. It is not final, so reassigning it
     * changes all three uses at once.
     */
    private static String countryTableName = "ADSCountries";
    private static final Logger LOGGER = Logger.getLogger(LocaleBasedComplianceHandler.class.getName());

    /**
     * Every layout is disabled first, then all of this country's mappings, checked or not, are
     * applied. A null country leaves everything disabled. Failures are logged, not thrown, so a
     * partial run can leave some layouts disabled.
     */
    public static void localeBasedComplianceChanges(String customerCountry) 
    {
        try 
        {
            // A null Criteria fetches every row of the four tables. Only the ADSLayout rows are
            // used in this disable pass.
            DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{countryTableName,"ADSComplianceVsCountry","CompliancePolicy","ADSLayout"}), (Criteria) null);
            Iterator iterator = dobj.getRows("ADSLayout");
            while (iterator.hasNext()) 
            {
                Row row = (Row) iterator.next();
                Long layOutId = (Long) row.get("LAYOUT_ID");
                ComplianceManager.enableOrDisableCompliance(layOutId, false);
            }
            LOGGER.log(Level.INFO, "All Region based compliance are disabled.");
            if (customerCountry != null) 
            {
                // Exact equality on the CO column, so customerCountry must match the stored value
                // exactly.
                Criteria criteria = new Criteria(Column.getColumn(countryTableName, "CO"), customerCountry,  QueryConstants.EQUAL);
                // Checked and not-yet-checked mappings are both applied; the not-yet-checked ones
                // are marked checked below.
                dobj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{countryTableName,"ADSComplianceVsCountry","CompliancePolicy","ADSLayout"}), criteria);
                if (!dobj.isEmpty()) 
                {
                    iterator = dobj.getRows("ADSLayout");
                    while (iterator.hasNext()) 
                    {
                        Row row = (Row) iterator.next();
                        Long layOutId = (Long) row.get("LAYOUT_ID");
                        // Builds a DataObject holding this layout row and the rows related to it.
                        // getFirstRow then picks this layout's country mapping. If a layout has
                        // several mappings, only the first one is applied.
                        DataObject dataObject = dobj.getDataObject(dobj.getTableNames(), row);
                        row = dataObject.getFirstRow("ADSComplianceVsCountry");
                        ComplianceManager.enableOrDisableCompliance(layOutId, (Boolean) row.get("IS_ENABLED"));
                        // Marks the mapping as checked; checked mappings are applied again on
                        // later runs.
                        row.set("IS_CHECKED", true);
                        // updateRow only records the change in dobj. Nothing reaches the database
                        // until the single update after the loop.
                        dobj.updateRow(row);
                    }
                    LOGGER.log(Level.INFO, "Specific Region based compliance are enabled for :::"+ customerCountry);
                    // All IS_CHECKED changes are written in one call. If any
                    // enableOrDisableCompliance call in the loop throws, this is skipped and no
                    // mapping is marked.
                    CommonUtil.getPersistence().update(dobj);
                }
                else 
                {
                    LOGGER.log(Level.INFO, "No new compliance found for the country :::" + customerCountry);
                }
            }
        }
        catch (BaseStatusCode | DataAccessException e) 
        {
            // Only these two types are caught. Runtime exceptions, such as a ClassCastException
            // from the row casts, propagate to the caller.
            LOGGER.log(Level.SEVERE, "Exception in handling locale based compliance", e);
        } 
    }
}
