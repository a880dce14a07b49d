/*
 * Lists compliance layouts from ADSLayout, sorted by PRIORITY_ID. A signed-in user other than the
 * default admin sees only layouts with their own USER_ID. The default admin, or a null or zero
 * user ID, falls back to the base class criteria.
 */
package com.calvodex.ads.fw.compliance.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.model.BaseClientDBTableModel;
import com.calvodex.ads.fw.table.request.handler.ADSUITableRequestHandler;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;

public class ManageComplianceTableDataHandler extends BaseClientDBTableModel{
	
	@Override
	protected Criteria getDefaultCriteria(final ClientRequestHandler requestHandler,
			final ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode {

		// The null check comes first because comparing the Long with 0 unboxes it, and a null ID
		// would otherwise throw NullPointerException.
		if(requestHandler.getUserID() != null && requestHandler.getUserID() != 0 && !PersonalizeHandler.isDefaultAdmin(requestHandler.getUserID())) {
			final Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), requestHandler.getUserID(), 0);
			return criteria;
		}
		// Users not filtered above get whatever default criteria BaseClientDBTableModel supplies.
		return super.getDefaultCriteria(requestHandler, tableRequestHandler);
}
	
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,
			ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode {
		return new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"),true);
	}
}
