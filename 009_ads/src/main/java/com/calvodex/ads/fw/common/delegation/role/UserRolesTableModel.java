/*
 * Supplies the data for a client table of delegation roles. The query is rooted at the ADSRoles
 * table, rows are sorted by ROLE_ID by default, and searches run against ROLE_NAME by default.
 * customizeSearchResults then reworks the fetched rows. It translates role names into the request
 * locale and filters by the search keyword. For full table loads it also adds copy, edit and
 * delete flags and a per-role count of technicians taken from ADSTechnicianDelegatedRoles.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.RoleAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRolesTableModel extends ClientTableDBModel {
	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		// A fresh query on ADSRoles is put on the adapter before the superclass call. The cast
		// requires a DB-backed adapter and throws ClassCastException for any other kind.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
		((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		super.selectColumnsForTable(clientRequestHandler, tableRequestHandler, tableDataAdapter);
	}

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		return new SortColumn("ADSRoles", "ROLE_ID", true);
	}

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		return Column.getColumn("ADSRoles", "ROLE_NAME");
	}

	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJSONArray) throws BaseStatusCode {
		// A null input skips all processing and is returned unchanged at the end.
		if (resultJSONArray != null) {
			JSONArray resultantJSONArray = new JSONArray();
			try {
				RoleAdapter roleAdapter = ObjectFactory.getInstance().getRoleAdapter();
				ProductAdapter productAdapter = ObjectFactory.getInstance().getProductAdapter();
				ClientTableDBRequestHandler reqHandler = ((ClientTableDBRequestHandler) tableRequestHandler);
				boolean isSearchRequest = reqHandler.isSearchRequest();
				// Autocomplete is honoured only inside a search request, so a non-search request
				// always takes the full branch below.
				boolean autoComplete = (isSearchRequest) && reqHandler.isAutoComplete();
				String keyword = reqHandler.getSQLSearchActionValue();
				// Autocomplete keeps only rows whose translated name contains the keyword,
				// ignoring case. For example, keyword "adm" keeps a role translated as "Admin".
				// Only the name is rewritten; no flags or counts are added.
				if (autoComplete) {
					for (int i = 0; i < resultJSONArray.length(); i++) {
						JSONObject roleObject = resultJSONArray.getJSONObject(i);
						String roleName1 = productAdapter.getTranslatedText("DELEGATION", roleObject.getString("ADSRoles_ROLE_NAME"), clientRequestHandler.getLocale());
						if (roleName1.toLowerCase().contains(keyword.toLowerCase())) {
							roleObject.put("ADSRoles_ROLE_NAME", roleName1);
							resultantJSONArray.put(roleObject);
						}
					}
				} else {
					// All delegation rows are loaded once before the loop, and each role's count
					// is then taken from this in-memory DataObject rather than by a query per
					// role.
					SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
					sq.addSelectColumn(Column.getColumn(null, "*"));

					DataObject technicianDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(sq);
					for (int i = 0; i < resultJSONArray.length(); i++) {
						JSONObject roleJSONObject = resultJSONArray.getJSONObject(i);
						String roleName = productAdapter.getTranslatedText("DELEGATION", roleJSONObject.getString("ADSRoles_ROLE_NAME"), clientRequestHandler.getLocale());
						// Non-search loads keep every row, while searches keep only rows whose
						// translated name contains the keyword.
						if (!isSearchRequest || (roleName.toLowerCase().contains(keyword.toLowerCase()))) {
							int count = 0;
							Long roleId = roleJSONObject.getLong("ADSRoles_ROLE_ID");
							roleJSONObject.put("COPY_ENABLED", roleAdapter.canCopyThisRole(roleId));
							roleJSONObject.put("EDIT_ENABLED", roleAdapter.canEditThisRole(roleId));
							roleJSONObject.put("DELETE_ENABLED", roleAdapter.canDeleteThisRole(roleId));
							// comparator 0: equality match on ROLE_ID
							Iterator<?> itr = technicianDO.getRows("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"),
									roleId, 0));
							// ASSOCIATED_TECHNICIANS is written only when at least one delegation
							// row matches. A role with no technicians therefore gets no such key
							// from this code.
							if (itr.hasNext()) {
								while (itr.hasNext()) {
									count++;
									itr.next();
								}
								roleJSONObject.put("ADSRoles_ASSOCIATED_TECHNICIANS", count);
							}
							roleJSONObject.put("ADSRoles_ROLE_NAME", roleName);
							String roleDesc = roleJSONObject.optString("ADSRoles_ROLE_DESCRIPTION");
							// optString yields "" for a missing description, so both absent and
							// empty descriptions are dropped rather than sent for translation.
							if (roleDesc.isEmpty()) {
								roleJSONObject.remove("ADSRoles_ROLE_DESCRIPTION");
							} else {
								roleJSONObject.put("ADSRoles_ROLE_DESCRIPTION",
										productAdapter.getTranslatedText("DELEGATION", roleDesc, clientRequestHandler.getLocale()));
							}
							resultantJSONArray.put(roleJSONObject);
						}
					}
				}
				// An empty filtered result is returned as null, not as an empty array.
				return resultantJSONArray.length() > 0 ? resultantJSONArray : null;
			} catch (Exception e) {
				// After any failure the exception is only logged, and the original unprocessed
				// array is returned below.
				Logger.getLogger(UserRolesTableModel.class.getName()).log(Level.WARNING, "Exception {0} in UserRolesTableModel.customizeSearchResults", e);
			}
		}
		return resultJSONArray;
	}
}
