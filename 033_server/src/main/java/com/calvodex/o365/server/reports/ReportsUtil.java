/*
 * Builds, but does not run, the database query that lists one account's non-deleted mailboxes for
 * mailbox reports, selecting DN, UPN, email, object id and GUID from O365Mailboxes. Depending on
 * the requested object type, it joins either archive-mailbox rows or mailbox-property rows. It
 * then narrows the rows by the account's recipient-management rule and by the report generation
 * recorded for the user, and orders them by UPN.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;

import org.json.JSONObject;

public class ReportsUtil {

	/**
	 * accountId scopes every row, while userId is used only to look up the report generation.
	 * objectType is checked first, so ARCHIVE_MAILBOX wins even when objectTypeDetails is
	 * MAILBOX_STATISTICS. Any other pair of values keeps just the five base columns.
	 */
	public static SelectQuery getMailboxObjectsQuery(Long accountId, Long userId, String objectType, String objectTypeDetails) throws Exception{

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DN"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "GUID"));

		Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, QueryConstants.EQUAL));
		
		if("ARCHIVE_MAILBOX".equalsIgnoreCase(objectType)) {
			selectQuery.addJoin(new Join("O365Mailboxes", "O365ArchiveMailboxes", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
			// The archive table's OBJECT_ID is aliased to ARC_MBX_OBJECT_ID so it does not clash
			// with the mailbox OBJECT_ID already selected.
			selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes", "OBJECT_ID", "ARC_MBX_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes", "ARCHIVE_GUID"));
			
			// Archive rows are kept only when their ARCHIVE_GUID differs from the fixed GUID
			// literal.
			criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveMailboxes", "ARCHIVE_GUID"), "00000000-0000-0000-0000-000000000000", QueryConstants.NOT_EQUAL));
		} else if("MAILBOX_STATISTICS".equalsIgnoreCase(objectTypeDetails)) {
			selectQuery.addJoin(new Join("O365Mailboxes", "O365MailboxProperties", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
			// Aliased to MBX_OBJECT_ID for the same reason as the archive join's OBJECT_ID.
			selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "OBJECT_ID", "MBX_OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "MAX_ITEM_SIZE"));
		}
		// A DataAccessException here is logged and swallowed, so the query is still returned but
		// with neither recipient filter. Other exceptions propagate to the caller.
		try {
			if(ReportsActionHandler.isManagedCriteriaApplicable(accountId)){
				criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
			}
			else{
				// Without managed criteria, only DiscoveryMailbox recipients are excluded.
				criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", QueryConstants.NOT_EQUAL, false));
			}
		}catch(DataAccessException dx){
			CommonConstants.logger.log(Level.INFO, dx.getMessage(), dx);
		}

		// The generation filter is added only when a REPORT_GENERATION_ID comes back. Otherwise
		// rows from every generation of the account match.
		JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ReportHandler.getReportId("O365_MAILBOXES"), userId, accountId, false, null, false);
		if(repGenDetails.has("REPORT_GENERATION_ID")) {
			criteria = criteria.and(Column.getColumn("O365Mailboxes", "GENERATION_ID"), repGenDetails.getLong("REPORT_GENERATION_ID"), 4);
		}

		SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);
		selectQuery.addSortColumn(sortColumn);
		selectQuery.setCriteria(criteria);

		return selectQuery;

	}

}
