/*
 * Supplies the column layout for the technician audit table view. The structure query loads the
 * ADSUITableDetails row for the requested table. The column step builds one column per audit field
 * the current user has selected. Search, truncation, sorting and fixed-column flags come from
 * lists read once when the class initializes, two of them from service properties.
 */
package com.calvodex.ads.fw.common.technicianaudit.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.technicianaudit.fields.TechnicianAuditFieldHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAuditTableStructure extends ClientTableStructureProviderImpl {

	private static final Logger LOGGER = Logger.getLogger(TechnicianAuditTableStructure.class.getName());

	/**
	 * The comma-separated property is split without trimming, so entries must equal the lowercased
	 * field name exactly; with the default, username and time get no search option.
	 */
	private static final List<String> SEARCH_EXCLUDE_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.technician_audit.search_exclude_fields","username,time").split(","));
	private static final List<String> TRUNCATABLE_FIELDS = Arrays.asList(ObjectFactory.getServiceProperty("ads.technician_audit.truncatable_fields","").split(","));
	/**
	 * Matched against the uppercased field name, whereas the property lists are matched in
	 * lowercase.
	 */
	private static final List<String> FIXED_COLUMN_FIELDS = Arrays.asList("CLIENTNAME");
	/**
	 * Only the column whose lowercased name equals this value is marked sortable.
	 */
	private static final String TIME_FIELD =  ObjectFactory.getServiceProperty("ads.technician_audit.time_field","time");
	
	@Override
	protected SelectQuery getTableStrucutureQuery(TableUniqueIdentifier tableIdentifier) {
		// Restricts the query to ADSUITableDetails rows whose NAME matches the identifier's table
		// name.
		Criteria cr = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableIdentifier.getTableName(),0);
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		query.addSelectColumn(Column.getColumn("ADSUITableDetails", "*"));
		query.setCriteria(cr);
		return query;
	}

	@Override
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier,DataObject dataObject) throws BaseStatusCode {
		JSONArray jsonArray = new JSONArray();
		try {
			// Column order and INDEX follow the order of this per-user array.
			String[] selectedFields = TechnicianAuditFieldHandler.getSelectedFields(UserHandler.getUserId());
			for(int i=0;i<selectedFields.length;i++) {
				// The lowercase form is rebuilt for each lookup below; for example, "time" becomes
				// TIME, and under the defaults it is left out of search and marked sortable.
				String fieldName = selectedFields[i].toUpperCase();
				JSONObject json = new JSONObject();
				json.put("COLUMNNAME", fieldName);
				json.put("DISPLAY_NAME", fieldName);
				json.put("COLUMN_DISPLAY_TYPE", "Fixed");
				json.put("COLUMN_TABLENAME", "ADSTechnicianAuditTable");
				JSONObject customExpReponse = new JSONObject();
				if(!(SEARCH_EXCLUDE_FIELDS.contains(fieldName.toLowerCase()))){
					JSONObject searchJson = new JSONObject();
					searchJson.put("IS_SEARCHABLE", true);
					customExpReponse.put("SEARCH", searchJson);
				}
				if(TRUNCATABLE_FIELDS.contains(fieldName.toLowerCase())){
					customExpReponse.put("TOOLTIP_TRUNCATE", 50);
					customExpReponse.put("IGNORE_TRUNCATE_FOR_TOOLTIP", true);
				}
				// Options are stored as a JSON string, or as an empty string when neither search
				// nor truncation applied.
				json.put("CUSTOMEXPRESSION", customExpReponse.length() > 0 ? customExpReponse.toString() : "");
				json.put("INDEX", i);
				json.put("CLASS", "fw-break-all");
				json.put("ISHTML", 0);
				json.put("ISINDICATOR", 0);
				json.put("ISSORTABLE", TIME_FIELD.equals(fieldName.toLowerCase()) ? 1 : 0);
				json.put("IS_PSEUDO", false);
				json.put("IS_EXPORTABLE", false);
				if(FIXED_COLUMN_FIELDS.contains(fieldName)) {
					json.put("IS_COLUMN_FIXED", true);
				}
				jsonArray.put(json);
			}
			return jsonArray;
		} catch (Exception e) {
			// Any failure, including in the user or field lookup, drops the partly built array and
			// falls through to the status-code throw below.
			LOGGER.log(Level.SEVERE, "Exception occurred",e);
		}
		throw BaseStatusCode.getBaseStatusCode(65535);
	}
}
