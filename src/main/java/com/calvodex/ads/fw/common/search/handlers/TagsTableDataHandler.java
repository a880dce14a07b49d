/*
 * Supplies rows of the ADSTagDetails table to a client table view. initializeDataAdapters puts a
 * base query on the adapter, selectColumnsForTable adds the tag columns, and finalizeSelectQuery
 * adds a criterion on USER_ID with the current user's id when that user is not an admin.
 * loadResult reads that query back from the adapter, applies the request's offset and limit, and
 * turns each row into a JSON object. An autocomplete request skips the adapter query and returns
 * only names and ids. getCriteriaString and getOperator render a tag's stored JSON criteria as
 * readable text.
 */
package com.calvodex.ads.fw.common.search.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsTableDataHandler extends ClientTableDBModel {
	private static Logger logger = Logger.getLogger(TagsTableDataHandler.class.getName());
	/**
	 * Prefixes for the JSON keys of each result row, so a column key reads like
	 * "ADSTagDetails_TAG_NAME" or "ADSTagNote_TAG_NOTE".
	 */
	private static String adsTagDetails = "ADSTagDetails_";
	private static String adsTagNote = "ADSTagNote_";

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler aRequestHandler, ClientTableDBRequestHandler aTableRequestDBCObject) throws BaseStatusCode {
		// Tag name is the sort column this model hands back by default.
		return new SortColumn(Column.getColumn("ADSTagDetails","TAG_NAME"),true);
	}

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler aRequestHandler, ClientTableDBRequestHandler aTableRequestDBCObject) throws BaseStatusCode {
		return Column.getColumn("ADSTagDetails","TAG_NAME");
	}

	@Override
	public void finalizeSelectQuery(ClientRequestHandler aRequestHandler, BaseClientTableRequestHandler aTableRequestCObject, ClientTableDataAdapter aTableDataObject, ResponseBuilder aResponseJsonObject) {
		try{
			// Admins get no user criterion and see every tag. A failure here is logged and not
			// rethrown, so the method still returns normally.
			if(! ObjectFactory.getInstance().getUserAdapter().isCurrentUserAdmin()){
				Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
				((ClientTableDBDataAdapter) aTableDataObject).addCriteria(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), userId, 0));
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while finalizing Query",e);
		}
	}

	@Override
	public void initializeDataAdapters(ClientRequestHandler aRequestHandler, BaseClientTableRequestHandler aTableRequestCObject, ClientTableDataAdapter aTableDataObject, ResponseBuilder aResponseJsonObject) {
		// Only the table is set here; the columns come from selectColumnsForTable, and loadResult
		// later fetches this same query through getSelectQuery.
		SelectQuery tagsQuery =  new SelectQueryImpl(Table.getTable("ADSTagDetails"));
		((ClientTableDBDataAdapter)aTableDataObject).setSelectQuery(tagsQuery);
	}

	@Override
	public void selectColumnsForTable(ClientRequestHandler aRequestHandler, BaseClientTableRequestHandler aTableRequestCObject, ClientTableDataAdapter aTableDataAdapterableDataObject) throws BaseStatusCode, JSONException {
		// TAG_CRITERIA has to be selected because loadResult parses it for every row, and USER_ID
		// is the column the non-admin criterion tests.
		ArrayList<Column> selectedColumns = new ArrayList<Column>();
		selectedColumns.add(Column.getColumn("ADSTagDetails","TAGID"));
		selectedColumns.add(Column.getColumn("ADSTagDetails","TAG_CRITERIA"));
		selectedColumns.add(Column.getColumn("ADSTagDetails","TAG_NAME"));
		selectedColumns.add(Column.getColumn("ADSTagDetails", "USER_ID"));
		((ClientTableDBDataAdapter) aTableDataAdapterableDataObject).addSelectColumn(selectedColumns);
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler aRequestHandler, BaseClientTableRequestHandler aTableRequestCObject, ClientTableDataAdapter aTableDataAdapterableDataObject, ResponseBuilder aResponseJsonObject) throws BaseStatusCode, JSONException {
		JSONArray tagArray = new JSONArray();
		try{
			// Autocomplete mode: a direct lookup by the search column and value, returning only
			// name and id pairs.
			if (((ClientTableDBRequestHandler) aTableRequestCObject).isAutoComplete()) {
				Criteria tagNameCrit =new Criteria(((ClientTableDBRequestHandler)aTableRequestCObject).getSQLSearchByColumn(),((ClientTableDBRequestHandler)aTableRequestCObject).getSQLSearchActionValue(),12,false);
				if(!ObjectFactory.getInstance().getUserAdapter().isCurrentUserAdmin())
				{ 	
					Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
					// Same owner restriction that finalizeSelectQuery applies to the table query,
					// added here because this lookup does not go through the adapter's query.
					tagNameCrit = tagNameCrit.and(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), userId, 0));
				}
				// Fetched without a Range, so every matching tag is returned, not one page.
				DataObject tagsDO = DBHandler.getPersistenceObject().get("ADSTagDetails",tagNameCrit);
				Iterator tagsIterator = tagsDO.getRows("ADSTagDetails");
				for (; tagsIterator.hasNext();) {
					Row row = (Row) tagsIterator.next();
					String tagName = (String) row.get("TAG_NAME");
					JSONObject obj = new JSONObject();
					obj.put(adsTagDetails+"TAG_NAME", tagName);
					obj.put(adsTagDetails+"TAGID", row.get("TAGID"));
					tagArray.put(obj);
				}
			} else {
				// A tag id in the request is deleted before the list is built, if the tag is one the current user owns (admins may delete any tag)
				Long tagId = aTableRequestCObject.getOptLong("ID",null);
				if (tagId != null) {
					boolean canDelete = ObjectFactory.getInstance().getUserAdapter().isCurrentUserAdmin();
					if (!canDelete) {
						Long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
						Criteria ownerCrit = new Criteria(Column.getColumn("ADSTagDetails", "TAGID"), tagId, 0);
						ownerCrit = ownerCrit.and(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), userId, 0));
						// The tag may be deleted only if some row matches both the given TAGID and
						// the current user's id; an id owned by someone else is silently ignored.
						canDelete = DBHandler.getPersistenceObject().get("ADSTagDetails", ownerCrit).getRows("ADSTagDetails").hasNext();
					}
					if (canDelete) {
						TagHandler tagHandler = new TagHandler();
						// The delete runs before the page query, so the removed tag does not
						// appear in the list returned with it.
						tagHandler.delete(tagId,"ADSTagDetails");
					}
				}
				SelectQuery tagQuery = ((ClientTableDBDataAdapter)aTableDataAdapterableDataObject).getSelectQuery();
				// Paging comes from the request's offset and limit, e.g. offset 20 and limit 10
				// give the third page of ten.
				tagQuery.setRange(new Range(((ClientTableDBRequestHandler) aTableRequestCObject).getOffset(),((ClientTableDBRequestHandler) aTableRequestCObject).getLimit()));
				logger.log(Level.INFO,"Formed Query : {0}",tagQuery);
				DataObject tagsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(tagQuery);
				Iterator tagsIterator = tagsDO.getRows("ADSTagDetails");
				for (; tagsIterator.hasNext();) {
					Row row = (Row) tagsIterator.next();
					String tagName = (String) row.get("TAG_NAME");
					JSONObject obj = new JSONObject();
					obj.put(adsTagDetails+"TAG_NAME", tagName);
					obj.put(adsTagDetails+"TAGID", row.get("TAGID"));
					// TAG_CRITERIA must hold a JSON string in the layout getCriteriaString
					// expects; if it does not, the JSONException falls through to the generic
					// catch below.
					obj.put(adsTagDetails+"TAG_CRITERIA", getCriteriaString(new JSONObject((String)row.get("TAG_CRITERIA"))).toString());
					tagsDO.getRows("ADSTagNote", new Criteria(Column.getColumn("ADSTagNote", "TAGID"), row.get("TAGID"), 0));
					// A separate count query runs for each tag in the page, counting ADSTagNote
					// rows that carry this tag's TAGID.
					SelectQuery notesCountQuery = new SelectQueryImpl(Table.getTable("ADSTagNote"));
					notesCountQuery.setCriteria(new Criteria(Column.getColumn("ADSTagNote", "TAGID"),row.get("TAGID"), 0));
					notesCountQuery.addSelectColumn(Column.getColumn("ADSTagNote","*"));
					long tagnotesCounts = DBUtilHandler.getTotalCount(notesCountQuery);
					// A count of zero is sent as "-" rather than 0.
					obj.put(adsTagNote + "TAG_NOTE", tagnotesCounts == 0 ? "-" : tagnotesCounts);
					// Blank values so the action and search columns exist in each row for the
					// client.
					obj.put(adsTagDetails+"TAG_ACTION"," ");
					obj.put(adsTagDetails+"SEARCH"," ");
					tagArray.put(obj);
				}
				// The range is set back to start at 0, keeping the request's limit, before the
				// adapter computes the total count.
				tagQuery.setRange(new Range(0,((ClientTableDBRequestHandler) aTableRequestCObject).getLimit()));
				long totalCount =((ClientTableDBDataAdapter)aTableDataAdapterableDataObject).getTotalCount(); 
				aResponseJsonObject.setTotalCount(totalCount);
			}
		}catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception while getting tag Details  ",e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while getting tag details  ",e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return tagArray;
	}
	/**
	 * Reads the array at crit[0].crit and joins its entries with " AND ". Each entry's
	 * comma-separated value becomes one term per value joined by " OR ", wrapped in parentheses
	 * when there is more than one. Example: entries {key:"host",condi:1,value:"a,b"} and
	 * {key:"port",condi:12,value:"80"} give "(host = a OR host = b) AND port > 80".
	 */
	public String getCriteriaString(JSONObject criteria) throws JSONException {
		StringBuilder criteriaString = new StringBuilder();
		JSONArray critArray = criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
		for (int index = 0; index < critArray.length(); index++) {
			if (criteriaString.length() > 0) {
				criteriaString.append(" AND ");
			}
			JSONObject critObject = critArray.getJSONObject(index);
			// A missing key leaves field null, and the string concatenation below then writes
			// "null".
			String field = critObject.optString("key", null);
			int operator = critObject.getInt("condi");
			// A missing value gives a single empty element, so the term ends right after the
			// operator.
			String[] values = critObject.optString("value").split(",");
			StringBuilder crit = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (crit.length() > 0) {
					crit.append(" OR ");
				}
				crit.append(field + " ");
				// An operator code getOperator does not know yields null here, which is appended
				// as "null".
				crit.append(getOperator(operator) + " ");
				crit.append(values[i]);
			}
			if (values.length > 1) {
				crit.insert(0, "(").append(")");
			}
			criteriaString.append(crit.toString());
		}
		return criteriaString.toString();
	}

	/**
	 * Maps the six known condition codes to operator text; any other code returns null.
	 */
	public static String getOperator(int value) {
		String operator = null;
		switch (value) {
		case 1:
			operator = "=";
			break;
		case 2:
			operator = "!=";
			break;
		case 3:
			operator = "starts_with";
			break;
		case 11:
			operator = "<";
			break;
		case 12:
			operator = ">";
			break;
		case 15:
			operator = "ends_with";
			break;
		}
		return operator;
	}

}
