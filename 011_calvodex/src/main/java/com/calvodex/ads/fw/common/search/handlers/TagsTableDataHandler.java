/*
 * Serves the tag list as JSON rows from the ADSTagDetails table, either as short name and ID pairs
 * for autocomplete or as full rows with a readable criteria string and a note count.
 * initializeDataAdapters gives the adapter a query on ADSTagDetails, and selectColumnsForTable
 * adds the columns it needs. finalizeSelectQuery adds an ownership criteria for users without full
 * read access. loadResult then pages and runs that same query. getCriteriaString and getOperator
 * turn a tag's stored criteria JSON into text such as "(Dept = A OR Dept = B) AND City != X".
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
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each override supplies one part of the tag table's query setup or result loading; the class
 * keeps no per-request state, only a logger and key prefixes.
 */
public class TagsTableDataHandler extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(TagsTableDataHandler.class.getName());
    /**
     * Output keys join a prefix with a column name, giving keys such as ADSTagDetails_TAG_NAME and
     * ADSTagNote_TAG_NOTE.
     */
    private static final String ADS_TAG_DETAILS = "ADSTagDetails_";
    private static final String ADS_TAG_NOTE = "ADSTagNote_";
   
    /**
     * The default order is by tag name, ascending, and the same column is the default search
     * column.
     */
    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("ADSTagDetails", "TAG_NAME"), true);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return Column.getColumn("ADSTagDetails", "TAG_NAME");
    }

    @Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
        try {
            // Users without full read access see only rows whose USER_ID equals their own ID; any
            // failure here is logged and the method returns normally.
            if (!UserHandler.hasFullReadAccess()) {
				((ClientTableDBDataAdapter) tableDataAdapter).addCriteria(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), UserHandler.getUserId(), 0));
			}
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while finalizing Query", e);
        }
    }

    @Override
    public void initializeDataAdapters(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
        // loadResult later takes this same query back from the adapter to page and run it, so the
        // adapter must be set up here first.
        SelectQuery tagsQuery = new SelectQueryImpl(Table.getTable("ADSTagDetails"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(tagsQuery);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // TAG_CRITERIA is selected because loadResult parses it for each row; USER_ID is the
        // column the ownership criteria filters on.
        ArrayList<Column> selectedColumns = new ArrayList<Column>();
        selectedColumns.add(Column.getColumn("ADSTagDetails", "TAGID"));
		selectedColumns.add(Column.getColumn("ADSTagDetails", "TAG_CRITERIA"));
        selectedColumns.add(Column.getColumn("ADSTagDetails", "TAG_NAME"));
        selectedColumns.add(Column.getColumn("ADSTagDetails", "USER_ID"));
        ((ClientTableDBDataAdapter) tableDataAdapter).addSelectColumn(selectedColumns);
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        JSONArray tagArray = new JSONArray();
        try {
            // Autocomplete builds its own criteria from the search column and the typed value
            // instead of using the adapter's query. It therefore returns only name and ID, applies
            // no offset or limit, and sets no total count.
            if (((ClientTableDBRequestHandler) tableRequestHandler).isAutoComplete()) {
                Criteria tagNameCrit = new Criteria(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchByColumn(), ((ClientTableDBRequestHandler) tableRequestHandler).getSQLSearchActionValue(), 12, false);
                // This repeats the per-user restriction from finalizeSelectQuery because this path
                // does not use the adapter query.
                if (!UserHandler.hasFullReadAccess()) {
					Long userId = UserHandler.getUserId();
					tagNameCrit.and(new Criteria(Column.getColumn("ADSTagDetails", "USER_ID"), userId, 0)); 
				}
                DataObject tagsDO = DBHandler.getPersistenceObject().get("ADSTagDetails", tagNameCrit);
                Iterator tagsIterator = tagsDO.getRows("ADSTagDetails");
                while (tagsIterator.hasNext()) {
                    Row row = (Row) tagsIterator.next();
                    String tagName = (String) row.get("TAG_NAME");
                    JSONObject obj = new JSONObject();
                    obj.put(ADS_TAG_DETAILS + "TAG_NAME", tagName);
                    obj.put(ADS_TAG_DETAILS + "TAGID", row.get("TAGID"));
                    tagArray.put(obj);
                } 
			} else {
				// A tag ID in the request means that tag is deleted before the list is loaded
				Long tagId = tableRequestHandler.getOptLong("ID", null);
				// The deletion runs before the query, so the returned page and the total count
				// already leave out the deleted tag.
				if (tagId != null) {
					TagHandler tagHandler = new TagHandler();
					tagHandler.delete(tagId, "ADSTagDetails");
				}
				SelectQuery tagQuery = ((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery();
				// Paging comes from the request's offset and limit; for example, offset 20 and
				// limit 10 ask for the third page of ten tags.
				tagQuery.setRange(new Range(((ClientTableDBRequestHandler) tableRequestHandler).getOffset(), ((ClientTableDBRequestHandler) tableRequestHandler).getLimit()));
				LOGGER.log(Level.INFO, "Formed Query : {0}", tagQuery);
				DataObject tagsDO = DBHandler.getPersistenceObject().get(tagQuery);
				Iterator tagsIterator = tagsDO.getRows("ADSTagDetails");
				while (tagsIterator.hasNext()) {
					Row row = (Row) tagsIterator.next();
					String tagName = (String) row.get("TAG_NAME");
					JSONObject obj = new JSONObject();
					obj.put(ADS_TAG_DETAILS + "TAG_NAME", tagName);
					obj.put(ADS_TAG_DETAILS + "TAGID", row.get("TAGID"));
					// The stored criteria text is parsed as JSON, so a row whose text is not valid
					// JSON fails the whole load with status 65535.
					obj.put(ADS_TAG_DETAILS + "TAG_CRITERIA", getCriteriaString(new JSONObject((String) row.get("TAG_CRITERIA"))));
					tagsDO.getRows("ADSTagNote", new Criteria(Column.getColumn("ADSTagNote", "TAGID"), row.get("TAGID"), 0));
					// Notes are counted with a separate query for each tag, so a page of N tags
					// costs N extra count queries.
					SelectQuery notesCountQuery = new SelectQueryImpl(Table.getTable("ADSTagNote"));
					notesCountQuery.setCriteria(new Criteria(Column.getColumn("ADSTagNote", "TAGID"), row.get("TAGID"), 0));
					notesCountQuery.addSelectColumn(Column.getColumn("ADSTagNote", "*"));
					long tagNotesCounts = DBUtilHandler.getTotalCount(notesCountQuery);
					obj.put(ADS_TAG_NOTE + "TAG_NOTE", tagNotesCounts == 0 ? "-" : tagNotesCounts);
					obj.put(ADS_TAG_DETAILS + "TAG_ACTION", " ");
					obj.put(ADS_TAG_DETAILS + "SEARCH", " ");

					
					tagArray.put(obj);
				}
				tagQuery.setRange(new Range(0, ((ClientTableDBRequestHandler) tableRequestHandler).getLimit()));
				// The total used for paging comes from the adapter, not from the number of rows
				// loaded on this page.
				long totalCount = ((ClientTableDBDataAdapter) tableDataAdapter).getTotalCount();
				responseBuilder.setTotalCount(totalCount);
			}
            return tagArray;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting tag Details  ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting tag details  ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
	}
	
	/**
	 * Joins the conditions in the first element of the outer crit array with AND, and turns a
	 * comma-separated value into an OR group. For example, [{key Dept, condi 1, value "A,B"}, {key
	 * City, condi 2, value X}] gives "(Dept = A OR Dept = B) AND City != X". Later elements of the
	 * outer array are ignored.
	 */
	public String getCriteriaString(JSONObject criteria) throws JSONException {
		StringBuilder criteriaString = new StringBuilder();
		JSONArray critArray = criteria.getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
		for (int index = 0; index < critArray.length(); index++) {
			if (criteriaString.length() > 0) {
				criteriaString.append(" AND ");
			}
			JSONObject critObject = critArray.getJSONObject(index);
			// A missing key leaves field null, and StringBuilder appends that as the text null.
			String field = critObject.optString("key", null);
			int operator = critObject.getInt("condi");
            // A missing value becomes an empty string, which splits into one empty entry, so that
            // condition ends with the operator and a trailing space.
            String[] values = critObject.optString("value").split(",");
            StringBuilder crit = new StringBuilder();
            for (String value : values) {
                if (crit.length() > 0) {
					crit.append(" OR ");
				}
				crit.append(field).append(" ");
				crit.append(getOperator(operator)).append(" ");
				crit.append(value);
			}
			// Only groups with more than one value get parentheses, which keeps their OR terms
			// together under the surrounding AND.
			if(values.length > 1) {
				crit.insert(0, "(").append(")");
			}
			criteriaString.append(crit.toString());
		}

		return criteriaString.toString();
	}
	
	/**
	 * Maps the condition codes stored in tag criteria to display text; any code not listed, such
	 * as 4, returns null.
	 */
	public static String getOperator(int condition) {
		String operator = null;
		switch (condition) {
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
