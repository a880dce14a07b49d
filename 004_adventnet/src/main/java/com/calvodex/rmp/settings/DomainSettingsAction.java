package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Domain settings actions of the backup product.
 */
public class DomainSettingsAction
{
	/**
	 * Leaves only one domain of the backup product enabled: the first added (lowest DOMAIN_ID)
	 * of the enabled domains stays enabled, every other one gets ADMIN_STATUS 0.
	 */
	public static void disableAllExcept1()
	{
		try {
			DataObject rmpDomains = CommonUtil.getPersistence().get("RMPDomainConfiguration", (Criteria) null);
			rmpDomains.sortRows("RMPDomainConfiguration", new SortColumn[]{new SortColumn(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), true)});
			List<Long> toDisable = new ArrayList<Long>();
			boolean kept = false;
			Iterator<?> rows = rmpDomains.getRows("RMPDomainConfiguration");
			while (rows.hasNext()) {
				Long domainId = (Long) ((Row) rows.next()).get("DOMAIN_ID");
				if (DomainSettings.getDomainStatus(domainId) == DomainSettings.DOMAIN_DISABLED) {
					continue;
				}
				if (!kept) {
					kept = true;
				} else {
					toDisable.add(domainId);
				}
			}
			if (toDisable.isEmpty()) {
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), toDisable.toArray(new Long[toDisable.size()]), QueryConstants.IN);
			DataObject domains = CommonUtil.getPersistence().get("ADSDomainConfiguration", criteria);
			Iterator<?> domainRows = domains.getRows("ADSDomainConfiguration");
			while (domainRows.hasNext()) {
				Row row = (Row) domainRows.next();
				row.set("ADMIN_STATUS", DomainSettings.DOMAIN_DISABLED);
				domains.updateRow(row);
			}
			CommonUtil.getPersistence().update(domains);
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to disable the domains beyond the first", e);
		}
	}
}
