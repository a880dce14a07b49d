package com.calvodex.ads.fw.common.compliance.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.ComplianceManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocaleBasedComplianceHandler {

	private static String countryTableName = "ADSCountries";
	private static final Logger LOGGER = Logger.getLogger(LocaleBasedComplianceHandler.class.getName());
	
	/**
	 * Disables all compliances, re-applies the already checked mappings of the given country,
	 * then enables the compliances mapped to it that have not been applied yet and marks those mappings as checked.
	 *  
	 * @param customerCountry
	 */
	public static void localeBasedComplianceChanges(String customerCountry) {

		try {
		// The first read has no criteria, so every layout row is loaded and every compliance is
		// turned off before any is turned back on.
		DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList(countryTableName,"ADSComplianceVsCountry",
					"CompliancePolicy","ADSLayout"), (Criteria) null);

		Row row;

			// disable all compliance
		Iterator itr = dobj.getRows("ADSLayout");
			while (itr.hasNext()) {
				row = (Row) itr.next();
				Long layOutId = (Long) row.get("LAYOUT_ID");
				ComplianceManager.enableOrDisableCompliance(layOutId, false);
			}
			LOGGER.log(Level.INFO,"All Region based compliances are disabled.");

			// With a null country only the disabling step runs.
			if (customerCountry != null) {

				// find compliance mapping of a customer country

				Criteria criteria = new Criteria(Column.getColumn(countryTableName, "CO"), customerCountry,
					0);

				// The second read limits rows to the given country code. Mappings already checked
				// are applied again; newly added ones are applied and marked as checked.
				dobj = CommonUtil.getPersistence().get(Arrays.asList(countryTableName,"ADSComplianceVsCountry",
					"CompliancePolicy","ADSLayout"), criteria);

				if (!dobj.isEmpty()) {
					itr = dobj.getRows("ADSLayout");
					while (itr.hasNext()) {
						row = (Row) itr.next();
						Long layOutId = (Long) row.get("LAYOUT_ID");
							// Takes the rows joined to this layout so its own country mapping
							// decides whether the compliance is enabled.
							DataObject dataObject = dobj.getDataObject(dobj.getTableNames(), row);
							row = dataObject.getFirstRow("ADSComplianceVsCountry");
							ComplianceManager.enableOrDisableCompliance(layOutId, (Boolean) row.get("IS_ENABLED"));

							// A newly added mapping is marked as checked; the change is written
							// only by the single update after the loop.
							if (!Boolean.TRUE.equals(row.get("IS_CHECKED"))) {
								row.set("IS_CHECKED", true);
								dobj.updateRow(row);
							}
					}
					LOGGER.log(Level.INFO,"Specific Region based compliances are enabled for :::" + customerCountry);
					CommonUtil.getPersistence().update(dobj);
				}else {
					LOGGER.log(Level.INFO,"No new compliance found for the country :::" + customerCountry);
				}
			}
		} catch ( BaseStatusCode | DataAccessException e) {
			LOGGER.log(Level.INFO,"Exception in handling locale based compliance");
			e.printStackTrace();
		}
	}
}
