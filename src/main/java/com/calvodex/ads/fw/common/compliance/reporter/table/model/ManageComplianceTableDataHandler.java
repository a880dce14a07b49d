/*
 * Supplies the database query behind the compliance-policy management table. selectColumnsForTable
 * builds a query over ADSLayout inner-joined to CompliancePolicy and, when the EXTENSION feature
 * is on, adds installed-extension columns. Layouts named in the restricted security-posture list
 * are excluded. The query is set on the ClientTableDBDataAdapter before the base class runs. The
 * other overrides restrict non-admin users to their own layouts, sort by PRIORITY_ID ascending by
 * default, and use IS_PREDEFINED as the key-search column.
 */
package com.calvodex.ads.fw.common.compliance.reporter.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class ManageComplianceTableDataHandler extends ClientTableDBModel 
{
	private static final Logger LOGGER = Logger.getLogger(ManageComplianceTableDataHandler.class.getName());

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
		// The inner join keeps only layouts that have a compliance policy row.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[] {"LAYOUT_ID"}, new String[] {"LAYOUT_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"));
		selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_ENABLED"));

		boolean isExtensionFeatureEnabled = false;
		try
		{
			// If the feature check throws, the flag stays false, so the extension columns are left
			// out and the query is still built.
			isExtensionFeatureEnabled = ObjectFactory.getInstance().getFeatureAdapter().isEnabled("EXTENSION");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in checking extension feature",e);
		}
		if(isExtensionFeatureEnabled)
		{
			// Left joins keep policies that have no extension; for those, UID and DISPLAY_NAME
			// come back null.
			selectQuery.addJoin(new Join("CompliancePolicy", "FwComplianceVsInstalledExtension", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("FwComplianceVsInstalledExtension", "FwInstalledExtensions", new String[] {"EXTENSION_UID"}, new String[] {"UID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "UID"));
			selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "DISPLAY_NAME"));
		}
		
		List<String> restrictedSecurityPosturePolices = ComplianceHandler.getRestrictedSecurityPosturePolicies();
		
		if(!restrictedSecurityPosturePolices.isEmpty()) 
		{
			// Excludes layouts whose LAYOUT_NAME is in the restricted list. An empty list sets no
			// criteria at all.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), restrictedSecurityPosturePolices.toArray(), QueryConstants.NOT_IN));
		}
		// Descending on IS_ENABLED, so enabled policies sort before disabled ones.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("CompliancePolicy", "IS_ENABLED"), false));
		((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}
	
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode 
	{
		boolean isAdmin = false;
		try {
			// If the admin check throws, isAdmin stays false and the user is limited to their own
			// layouts.
			isAdmin = UserHandler.isAdmin(requestHandler.getUserID());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in checking getting admin", e);
		}
		// A null or zero user id, or an admin, falls through to the base default. For example,
		// non-admin user 42 sees only rows whose ADSLayout.USER_ID is 42.
		if (requestHandler.getUserID() != null && requestHandler.getUserID() != 0 && !isAdmin) {
			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"),
					requestHandler.getUserID(), QueryConstants.EQUAL);
			return criteria;
		}
		return super.getDefaultCriteria(requestHandler, tableRequestHandler);
	}
	
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler requestHandler) throws BaseStatusCode
	{
		// true means ascending, so lower PRIORITY_ID values come first.
		return new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"),true);
	}
	
	@Override
	protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
	{
		// Key-based search conditions are applied to CompliancePolicy.IS_PREDEFINED.
		return Column.getColumn("CompliancePolicy", "IS_PREDEFINED"); 
	}
}
