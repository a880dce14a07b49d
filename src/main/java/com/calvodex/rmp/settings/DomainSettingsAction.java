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

import org.json.JSONObject;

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
			// Sorting by DOMAIN_ID ascending makes the first enabled row the oldest domain, so
			// that is the one kept. Without the sort, the kept domain would depend on the order
			// the store returns rows.
			rmpDomains.sortRows("RMPDomainConfiguration", new SortColumn[]{new SortColumn(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), true)});
			List<Long> toDisable = new ArrayList<Long>();
			boolean kept = false;
			Iterator<?> rows = rmpDomains.getRows("RMPDomainConfiguration");
			while (rows.hasNext()) {
				Long domainId = (Long) ((Row) rows.next()).get("DOMAIN_ID");
				// Disabled domains are neither kept nor disabled again. Example: ids 3 (disabled),
				// 5 and 8 keep 5 and disable 8.
				if (DomainSettings.getDomainStatus(domainId) == DomainSettings.DOMAIN_DISABLED) {
					continue;
				}
				if (!kept) {
					kept = true;
				} else {
					toDisable.add(domainId);
				}
			}
			// With one or no enabled domain nothing is written, and the IN criteria below is never
			// built from an empty list.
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
			// Failures are only logged. The caller gets no sign, and the rows may be left
			// unchanged.
			LogWriter.general.log(Level.WARNING, "Unable to disable the domains beyond the first", e);
		}
	}

	/**
	 * The code the UI shows for a domain credential check result of DomainSettings (the context names
	 * the action the check belongs to): 0 success, 1 invalid credentials, 2 server not operational,
	 * 3 domain not found, 4 for any other message.
	 */
	public static int getErrorCode(String errorMessage, String context)
	{
		// The index in this array is the returned code, so the order is what the UI relies on.
		// Adding a message moves the "other" code, which is messages.length (4 now).
		String[] messages = {DomainSettings.SUCCESS, DomainSettings.INVALID_CREDENTIALS, DomainSettings.SERVER_NOT_OPERATIONAL, DomainSettings.DOMAIN_NOT_FOUND};
		for (int code = 0; code < messages.length; code++) {
			// Equality is tested on the constant, so a null errorMessage gets the "other" code
			// instead of throwing here.
			if (messages[code].equals(errorMessage)) {
				return code;
			}
		}
		LogWriter.general.log(Level.INFO, "No error code for " + context + " message " + errorMessage);
		return messages.length;
	}

	/**
	 * Enables ("toSet" "true") or disables ("false") the backup of the domain named by "domain".
	 * Returns 1 when done, 0 for an unknown domain or a failure, -1 when the stored credentials of
	 * the domain to enable do not work.
	 */
	public static int enableDomain(JSONObject obj)
	{
		try {
			// getString throws when "domain" is missing; the catch turns that into 0.
			String domainName = obj.getString("domain");
			// A missing toSet, or any value but "false" in any case, means enable.
			boolean enable = !"false".equalsIgnoreCase(obj.optString("toSet", "true"));
			DataObject domains = CommonUtil.getPersistence().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			if (domains.isEmpty()) {
				return 0;
			}
			// When several rows share the name, only the first one is changed.
			Row row = domains.getFirstRow("ADSDomainConfiguration");
			// Credentials are checked only when enabling; disabling never checks them.
			if (enable && !DomainSettings.SUCCESS.equals(DomainSettings.checkForCredentialError((Long) row.get("DOMAIN_ID"), false, true))) {
				return -1;
			}
			row.set("ADMIN_STATUS", enable ? DomainSettings.DOMAIN_ENABLED : DomainSettings.DOMAIN_DISABLED);
			domains.updateRow(row);
			CommonUtil.getPersistence().update(domains);
			return 1;
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to change the status of domain " + obj, e);
			return 0;
		}
	}
}
