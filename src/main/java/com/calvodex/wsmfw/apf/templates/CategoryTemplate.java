/*
 * Manages template categories: listing them with the one mapped to a template flagged, mapping a
 * template to a category, creating and deleting categories, and building a paged listing of
 * templates grouped by category. Category membership lives in ADSTemplateCategoryMapping rows
 * keyed by template id. saveCategory replaces a template's mapping, and deleteCategory moves
 * mapped templates to the default category before it removes a category. getTemplatesList runs one
 * joined query, with filters from getSearchCriteriaForTemplateList, then walks the fetched
 * DataObject category by category, resolving each template's directory with getAppConfigRow or
 * getAppRow.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.templates.utils.TemplateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryTemplate
{
	/**
	 * Fetches every category together with its mapping rows in one call. The mapping table is
	 * optional, so categories without any mapping are still returned. Each category becomes one
	 * entry, and IS_SELECTED is true only for the category mapped to templateId. With no mapping,
	 * customCategoryId stays null, equals(null) is false for every row, and nothing is selected.
	 */
	public static JSONArray getCategoryList(Long templateId) throws Exception
	{
		JSONArray categoryList = new JSONArray();
		List<String> tables = new ArrayList<>();
		List<String> optional = new ArrayList<>();

		optional.add("ADSTemplateCategoryMapping");

		tables.add("ADSTemplateCategory");
		tables.add("ADSTemplateCategoryMapping");

		DataObject dataObject = DBHandler.getPersistenceLiteObject().get(tables, optional, null);
		Criteria ct = new Criteria(new Column("ADSTemplateCategoryMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
		// getRow takes the first matching row; saveCategory keeps at most one mapping per template
		// by deleting before it adds.
		Row categoryRow = dataObject.getRow("ADSTemplateCategoryMapping",ct);
		Long customCategoryId = null;


		if(categoryRow != null)
		{
			customCategoryId = (Long) categoryRow.get("TEMPLATE_CATEGORY_ID");
		}

		Iterator categoryRows = dataObject.getRows("ADSTemplateCategory");
		while (categoryRows.hasNext()) 
		{
			Row row = (Row) categoryRows.next();
			JSONObject categoryListDetail = new JSONObject();
			categoryListDetail.put("LABEL", row.get("CATEGORY_NAME"));
			categoryListDetail.put("CATEGORY_ID", row.get("TEMPLATE_CATEGORY_ID"));
			// Example: the mapping points to category 5, so category rows 3 and 5 get IS_SELECTED
			// false and true.
			categoryListDetail.put("IS_SELECTED",row.get("TEMPLATE_CATEGORY_ID").equals(customCategoryId));
			categoryList.put(categoryListDetail);
		}

		return categoryList;
	}

	/**
	 * The delete must run first so the template ends with exactly one mapping, to categoryId;
	 * otherwise a second row would be added and readers using getRow would see whichever row comes
	 * first.
	 */
	public static void saveCategory(Long categoryId,Long templateId)throws Exception
	{
		// Removing if any previously saved rows are there
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateCategoryMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

		Row row = new Row("ADSTemplateCategoryMapping");
		row.set("TEMPLATE_ID", templateId);
		row.set("TEMPLATE_CATEGORY_ID", categoryId);

		WritableDataObject writableDO = new WritableDataObject();
		writableDO.addRow(row);
		CommonUtil.getPersistenceLite().add(writableDO);

	}

	/**
	 * A category is created only when no stored row has the trimmed name and the trimmed name
	 * differs from the bundle text for the general category; otherwise an error status is returned
	 * and nothing is written. On success, the response also carries the full category list with
	 * the new category flagged.
	 */
	public static JSONObject addCategory(String categoryName)throws Exception
	{
		JSONObject response = new JSONObject();
		JSONObject statusObj = new JSONObject();

		Criteria ct = new Criteria(new Column("ADSTemplateCategory", "CATEGORY_NAME"), categoryName.trim(), QueryConstants.EQUAL);
		ADSResourceBundle rb = I18N.getInstance().getBundle();

		DataObject dataObject = DataAccess.get("ADSTemplateCategory", ct);

		// Example: if the bundle text were "General", the input " General " trims to a match and
		// takes the error branch even though no row has that name.
		if(dataObject.isEmpty() && !(categoryName.trim().equals(rb.getString("ads.common.text.general"))))
		{
			JSONArray categoryList = new JSONArray();
			WritableDataObject writableDO = new WritableDataObject();
			Row row = new Row("ADSTemplateCategory");
			row.set("CATEGORY_NAME", categoryName);
			row.set("WHEN_CREATED", System.currentTimeMillis());
			row.set("CREATED_BY_USER_ID", UserHandler.getUserId());
			writableDO.addRow(row);
			CommonUtil.getPersistenceLite().add(writableDO);
			// The id is read back from the added row and used to flag the new category in the list
			// built below.
			Long customCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTemplateCategory"));
			query.addSelectColumn(Column.getColumn("ADSTemplateCategory","TEMPLATE_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("ADSTemplateCategory","CATEGORY_NAME"));

			dataObject = DataAccess.get(query);
			Iterator it = dataObject.getRows("ADSTemplateCategory");

			while (it.hasNext()) 
			{
				row = (Row) it.next();
				JSONObject categoryListDetail = new JSONObject();
				categoryListDetail.put("LABEL", row.get("CATEGORY_NAME"));
				categoryListDetail.put("CATEGORY_ID", row.get("TEMPLATE_CATEGORY_ID"));
				categoryListDetail.put("IS_SELECTED",customCategoryId.equals(row.get("TEMPLATE_CATEGORY_ID")));
				categoryList.put(categoryListDetail);
			}

			response.put("CATEGORY_LIST", categoryList);

			// The message value is a dotted key in the same form as the bundle key used above, and
			// the icon class chooses the success or error look.
			statusObj.put("icon","icn-mini-status-alert-correct");
			statusObj.put("status", "success");
			statusObj.put("message", "ads.template.category.created_success");
		}
		else
		{
			statusObj.put("icon","icn-mini-status-alert-incorrect");
			statusObj.put("status", "error");
			statusObj.put("message", "ads.template.category.name_already_exists");
		}

		response.put("statusObj", statusObj);
		return response;
	}
	
	/**
	 * Lists non-system templates for one entity and action. tableParams must hold SEARCH_VALUES,
	 * START and RANGE; SORT_VALUES and ADDITIONAL_PARAMS may be absent. In the output, templates
	 * are grouped by category and only the first row of each group carries the category name; the
	 * rest carry "".
	 */
	public static JSONObject getTemplatesList(String objectTypeName,String actionName,JSONObject tableParams)throws Exception
	{	
		JSONObject templateData = new JSONObject();
		JSONArray searchValues = tableParams.getJSONArray("SEARCH_VALUES");
		JSONObject sortValues = tableParams.optJSONObject("SORT_VALUES", new JSONObject());
		JSONObject additionalParams = tableParams.optJSONObject("ADDITIONAL_PARAMS",new JSONObject());
		JSONArray categoryFilterIds  ;
		
		if(additionalParams.has("CATEGORY_FILTER_IDS"))
		{
			categoryFilterIds = additionalParams.getJSONArray("CATEGORY_FILTER_IDS");
		}
		else
		{
			categoryFilterIds = new JSONArray();
		}
		
		JSONArray templateList = new JSONArray();
		List<String> tables = new ArrayList<>();

		Criteria criteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), objectTypeName.toLowerCase(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
		// IS_SYSTEM false keeps built-in templates out of the listing.
		criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), false, QueryConstants.EQUAL));
		criteria = getSearchCriteriaForTemplateList(criteria,searchValues,categoryFilterIds);

		tables.add("APFTemplateExecutionTypes");
		tables.add("APFTemplateExecutionDetails");
		tables.add("APFActions");
		tables.add("APFEntity");
		tables.add("APFAppVsEntity");
		tables.add("APFApplications");
		tables.add("ADSUITemplates");
		tables.add("ADSUITemplateTypes");
		tables.add("APFAppConfig");
		tables.add("ADSTemplateCategoryMapping");
		tables.add("ADSTemplateCategory");

		List<String> optional = new ArrayList<>();

		// Optional tables are outer-joined, so a template still matches when it has no app config
		// or no category rows.
		optional.add("APFAppConfig");
		optional.add("ADSTemplateCategoryMapping");
		optional.add("ADSTemplateCategory");

		SelectQuery selectQuery = QueryConstructor.get(tables,optional, criteria);
		// START and RANGE are cast directly, so a JSON value that is not an Integer, such as a
		// string, throws ClassCastException.
		Integer start = (Integer)tableParams.get("START");
		Integer range = (Integer)tableParams.get("RANGE");
		// The count is taken before setRange, so TOTAL reflects every matching row, not just this
		// page.
		Long totalRows = DBUtilHandler.getTotalCount(selectQuery);


		selectQuery.setRange(new Range(start, range));
		// Category name is the first sort key, so rows of one category are contiguous. SORT_VALUES
		// (column ID and IS_ASC) or ascending TEMPLATE_ID then orders rows within a category.
		selectQuery.addSortColumn(new SortColumn(new Column("ADSTemplateCategory", "CATEGORY_NAME"), true));

		if(!sortValues.isEmpty()){
			selectQuery.addSortColumn(new SortColumn(new Column("ADSUITemplates", sortValues.getString("ID")), sortValues.getBoolean("IS_ASC")));
		}else{
			selectQuery.addSortColumn(new SortColumn(new Column("ADSUITemplates", "TEMPLATE_ID"), Boolean.TRUE));
		}

		DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);
		// Output is driven by the categories present in the fetched page; each template is emitted
		// under the category its mapping row points to.
		Iterator<Row> categoryRows = dataObject.getRows("ADSTemplateCategory");
		HashMap<Long, Boolean> defaultTemplateIdsMap = new HashMap<>();
		// Default flags are looked up only when the page has rows. They use the template type ids
		// on the page, and the returned map is checked below by template id.
		if(!dataObject.isEmpty()){
			ArrayList<Long> templateTypeIds = new ArrayList<>();
			Iterator<Row> templateTypeRows = dataObject.getRows("ADSUITemplateTypes");
			while (templateTypeRows.hasNext()) {
				templateTypeIds.add((Long) templateTypeRows.next().get("TEMPLATE_TYPE_ID"));
			}
			defaultTemplateIdsMap = TemplateUtils.getDefaultTemplateIds(templateTypeIds);
		}

		while (categoryRows.hasNext())
		{	
			// Reset for each category, so only that category's first template row shows its name.
			boolean isFirst = true; // To set category name for first row only for each category
			Row row = categoryRows.next();

			Criteria ct = null;
			
			if(row != null)
			{
				Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
				ct = new Criteria(new Column("ADSTemplateCategoryMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			}
		
			// Selects this page's template rows that are joined to mapping rows for the current
			// category.
			Iterator<Row> templateRows = dataObject.getRows("ADSUITemplates", ct);

			if(!templateRows.hasNext())
			{
				continue;	
			}

			while(templateRows.hasNext()) {
				Row rowObj = templateRows.next();
				JSONObject rowData = new JSONObject();

				if(isFirst)
				{
					rowData.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
					isFirst = false;
				}
				else
				{
					rowData.put("CATEGORY_NAME", "");
				}

				Object templateID = rowObj.get("TEMPLATE_ID");
				Object templateTypeID = rowObj.get("TEMPLATE_TYPE_ID");

				rowData.put("TEMPLATE_ID", templateID);
				rowData.put("TEMPLATE_TYPE_ID", templateTypeID);
				rowData.put("TEMPLATE_NAME", rowObj.get("TEMPLATE_NAME"));
				String description = (String) rowObj.get("DESCRIPTION");
				// An empty description is shown as "-".
				rowData.put("DESCRIPTION", description.isEmpty() ? "-" : description);
				Boolean isSystem = (Boolean) rowObj.get("IS_SYSTEM");

				rowData.put("IS_SYSTEM", isSystem);


				String defaultTemplateIcon="idmp-inline-icon icn-selected-template pull-right idmp-mr-10";


				// Both branches use the same base icon classes; non-default templates get an extra
				// "target" class.
				if(defaultTemplateIdsMap.containsKey((Long)templateID))
				{
					rowData.put("IS_DEFAULT", true);
					rowData.put("IS_DEFAULT_ICON", defaultTemplateIcon);
				}
				else
				{
					rowData.put("IS_DEFAULT", false);
					rowData.put("IS_DEFAULT_ICON", defaultTemplateIcon+" target");
				}


				Long lastModifiedOn = (Long) rowObj.get("WHEN_MODIFIED");
				// A missing WHEN_MODIFIED is shown as "-"; otherwise PersonalizeUtil converts it
				// to the display time zone.
				String date = lastModifiedOn != null ? PersonalizeUtil.convertDateToTimeZone(lastModifiedOn) : "-";
				rowData.put("LAST_MODIFIED", date);
				// When the template has an execution detail with an app config, the directory is
				// the config name, APP_INSTANCE_ID is set and DIRECTORY_ICON is built from the
				// application's LOGO_CLASS. For example, "ad" gives "idmp-inline-icon
				// apf-app-ad-icon18 idmp-mt-m2 idmp-mr-2". Otherwise the app name found through
				// the template type is used.
				Row appConfigRow = getAppConfigRow(dataObject, templateID);

				Object displayName;
				if (appConfigRow != null) {
					displayName = appConfigRow.get("APP_CONFIG_NAME");
					Object appInstanceID = appConfigRow.get("APP_CONFIG_ID");
					rowData.put("APP_INSTANCE_ID", appInstanceID);

					Long appId = (Long) appConfigRow.get("APP_ID");
					Row applicationRow = dataObject.getRow("APFApplications", new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
					if (applicationRow != null) {
						rowData.put("DIRECTORY_ICON", "idmp-inline-icon apf-app-" + applicationRow.get("LOGO_CLASS") + "-icon18 idmp-mt-m2 idmp-mr-2");
					}
				} else {
					Row appRow = getAppRow(dataObject, templateTypeID);
					displayName = appRow.get("APP_NAME");
				}
				rowData.put("DIRECTORY", displayName);

				templateList.put(rowData);
			}
		}

		templateData.put("ROWS", templateList);
		templateData.put("TOTAL", totalRows);

		// When CATEGORY_LIST_REQ is set, every category is added, with no search filter and no
		// paging.
		if (additionalParams.optBoolean("CATEGORY_LIST_REQ",false))
		{
			JSONArray categoryList = new JSONArray();
			dataObject = DBHandler.getPersistenceLiteObject().get("ADSTemplateCategory",(Criteria)null);

			Iterator<Row> it = dataObject.getRows("ADSTemplateCategory");

			while (it.hasNext())
			{
				Row row = it.next();
				JSONObject categoryInfo = new JSONObject();
				categoryInfo.put("CATEGORY_ID",row.get("TEMPLATE_CATEGORY_ID"));
				categoryInfo.put("CATEGORY_NAME",row.get("CATEGORY_NAME"));
				categoryList.put(categoryInfo);
			}

			templateData.put("CATEGORY_LIST",categoryList);
		}

		return templateData;
	}

	/**
	 * Resolves template type to application through APFTemplateExecutionTypes and APFApplications,
	 * reading only the already fetched DataObject, with no further query. It requires the type to
	 * have an execution-type row in that data.
	 */
	private static Row getAppRow(DataObject dataObject, Object templateTypeID) throws DataAccessException
	{
		Criteria objectMapCrit = new Criteria(new Column("APFTemplateExecutionTypes", "TEMPLATE_TYPE_ID"), templateTypeID, QueryConstants.EQUAL);
		Row mapRow = dataObject.getRow("APFTemplateExecutionTypes", objectMapCrit);
		Long appId = (Long) mapRow.get("APP_ID");
		Criteria appCrit = new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
		Row appRow = dataObject.getRow("APFApplications", appCrit);
		return appRow;
	}

	/**
	 * Returns null when the template has no execution detail row, which sends the caller to
	 * getAppRow. It also returns null when the detail exists but the optional APFAppConfig join
	 * produced no row.
	 */
	private static Row getAppConfigRow(DataObject dataObject, Object templateID) throws DataAccessException
	{
		Criteria mapCrit = new Criteria(new Column("APFTemplateExecutionDetails", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
		Row mapRow = dataObject.getRow("APFTemplateExecutionDetails", mapCrit);
		if(mapRow != null){
			Long appInstanceId = (Long) mapRow.get("APP_CONFIG_ID");
			Criteria appCriteria = new Criteria(new Column("APFAppConfig","APP_CONFIG_ID"),	appInstanceId, QueryConstants.EQUAL);
			Row appRow = dataObject.getRow("APFAppConfig", appCriteria);
			return appRow;
		}
		return null;
	}

	/**
	 * The default category is the row whose stored CATEGORY_NAME equals the key
	 * "ads.common.text.general", and that row must exist. Deleting the default is refused. For any
	 * other category, its mappings are first moved to the default and then the category row is
	 * deleted. Doing it in this order keeps mapping rows from pointing at a removed category.
	 */
	public static JSONObject deleteCategory(Long customCategoryId) throws Exception
	{
		JSONObject response = new JSONObject();
		JSONObject statusObj = new JSONObject();

		Criteria ct = new Criteria(new Column("ADSTemplateCategory", "CATEGORY_NAME"), "ads.common.text.general", QueryConstants.EQUAL);
		DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSTemplateCategory",ct);
		Long defaultCategoryId = (Long)dataObject.getRow("ADSTemplateCategory").get("TEMPLATE_CATEGORY_ID");

		if(!defaultCategoryId.equals(customCategoryId)){

			ct = new Criteria(new Column("ADSTemplateCategoryMapping", "TEMPLATE_CATEGORY_ID"), customCategoryId, QueryConstants.EQUAL);

			dataObject = DBHandler.getPersistenceLiteObject().get("ADSTemplateCategoryMapping",ct);
			if(!dataObject.isEmpty()){
				Iterator<Row> it = dataObject.getRows("ADSTemplateCategoryMapping");

				while (it.hasNext())
				{
					Row row = it.next();
					row.set("TEMPLATE_CATEGORY_ID", defaultCategoryId);
					// updateRow only marks the row as changed in the DataObject; the single update
					// call after the loop writes all the changes.
					dataObject.updateRow(row);
				}

				CommonUtil.getPersistenceLite().update(dataObject);
			}

			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateCategory", "TEMPLATE_CATEGORY_ID"), customCategoryId, QueryConstants.EQUAL));

			statusObj.put("status", "success");
			statusObj.put("message", "ads.template.category.delete_category");
			statusObj.put("icon", "icn-mini-status-alert-correct");
		}
		else
		{
			statusObj.put("status", "error");
			statusObj.put("message", "ads.template.category.default_cannot_be_deleted");
			statusObj.put("icon", "icn-mini-status-alert-incorrect");
		}

		response.put("statusObj", statusObj);

		return response;
	}

	/**
	 * Returns the category mapped to templateId, or null when there is no mapping. Exceptions are
	 * printed and swallowed, so a failed lookup also returns null and callers cannot tell it from
	 * an unmapped template.
	 */
	public static Long getCustomCategoryId(Long templateId)
	{
		Long customCategoryId = null;
		try {

			Criteria ct = new Criteria(new Column("ADSTemplateCategoryMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("ADSTemplateCategoryMapping",ct);

			if(!dataObject.isEmpty()){
				Row row = dataObject.getRow("ADSTemplateCategoryMapping");
				customCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return  customCategoryId;
	}

	/**
	 * Each search entry with a non-empty VALUE is ANDed in. The key DIRECTORY matches
	 * APP_CONFIG_ID exactly; any other key is used as an ADSUITemplates column name and matched
	 * with a case-insensitive contains. Category ids are ORed together and then ANDed once: ids
	 * [3, 7] give base AND (category = 3 OR category = 7). An empty id array adds nothing.
	 */
	private static Criteria getSearchCriteriaForTemplateList(Criteria criteria, JSONArray searchValues, JSONArray categoryFilterIds) throws Exception{
		boolean isCaseSensitive = false;
		for (int i = 0; i < searchValues.length(); i++)
		{
			JSONObject searchValue = searchValues.getJSONObject(i);
			String key = searchValue.getString("ID");
			String value = searchValue.getString("VALUE");
			if (value != null && !value.isEmpty())
			{
				switch (key)
				{
					case "DIRECTORY":
					{
						criteria = criteria.and(new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), value, QueryConstants.EQUAL));
						break;
					}
					default:
					{
						// The value is formatted for a CONTAINS match by StringUtil before it is
						// placed in the criteria.
						criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", key), StringUtil.formatCriteriaValue(value,QueryConstants.CONTAINS).toString(), QueryConstants.CONTAINS, isCaseSensitive));
					}
				}
			}
		}

		Criteria categoryFilterCrt = null;
		for (Object categoryId : categoryFilterIds)
		{
			if(categoryFilterCrt == null){
				categoryFilterCrt = new Criteria(Column.getColumn("ADSTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			}else{
				categoryFilterCrt = categoryFilterCrt.or(new Criteria(Column.getColumn("ADSTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			}
		}

		if(categoryFilterCrt != null)
		{
			criteria = criteria.and(categoryFilterCrt);
		}

		return criteria;
	}
}
