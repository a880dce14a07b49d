/*
 * Reads, saves and deletes rows of ADSUITableViews on behalf of a user. Each public method takes
 * an access flag from its caller; when the flag is false, the query is narrowed to the rows the
 * user created, or to predefined views as well when reading. saveView first calls isValidViewName
 * to check that the user has no other view of that name on the table. It then either loads the
 * existing row or resolves TABLEID from the table name for a new row, and writes it back through
 * the persistence layer.
 */
package com.calvodex.ads.fw.common.table.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSUITableViewsHandler {	

	private static final Logger LOGGER = Logger.getLogger(ADSUITableViewsHandler.class.getName());

	/**
	 * method to fetch view details from view_id
	 * @param user
	 * @param view
	 * @param conversionLocale 
	 * @return
	 * @throws DataAccessException
	 * @throws BaseStatusCode 
	 */
	public static JSONObject getViewDetails(Long user, Long view,Locale conversionLocale,boolean isViewAccessGranted) throws DataAccessException, BaseStatusCode {
		// Throws status 7426 when no row matches. That includes a view that exists but is neither
		// the user's nor predefined while access is not granted, so callers cannot tell the two
		// cases apart.
		JSONObject viewObject=null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableViews"));

		Criteria criteria = new Criteria(Column.getColumn("ADSUITableViews", "VIEW_ID"), view, 0);
		//without view access, only the user's own views and predefined views are visible
		if(!isViewAccessGranted){ 
			Criteria userOrPredefinedCriteria = new Criteria(Column.getColumn("ADSUITableViews", "CREATED_BY"), user, 0);
			userOrPredefinedCriteria=userOrPredefinedCriteria.or(Column.getColumn("ADSUITableViews", "IS_PREDEFINED"), true, 0);
			criteria=criteria.and(userOrPredefinedCriteria);
		}		
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableViews", "*"));

		DataObject dataObject=DBHandler.getPersistenceObject().get(selectQuery);

		if(dataObject.containsTable("ADSUITableViews")){
			ADSResourceBundle adsResourceBundle=null;
			try {
				// The locale goes straight to getBundle, with no fallback to the default bundle as
				// in getAllViews.
				adsResourceBundle=I18N.getInstance().getBundle(conversionLocale);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO,"Exception while resource bundle for view : ",ex);
				throw  BaseStatusCode.getBaseStatusCode(1003);				
			}				

			Row viewRow=dataObject.getRow("ADSUITableViews");
			viewObject=new JSONObject();
			viewObject.put("VIEW_ID", viewRow.get("VIEW_ID"));			

			boolean isPredefined=(boolean) viewRow.get("IS_PREDEFINED");	
			viewObject.put("IS_PREDEFINED",isPredefined);



			//if predefined, we only show language specific names and labels
			if(isPredefined){
				String viewName1= (String)viewRow.get("VIEW_NAME");	
				viewObject.put("VIEW_NAME",adsResourceBundle.getString(viewName1));
			}
			else {				
				viewObject.put("VIEW_NAME", viewRow.get("VIEW_NAME"));
			}

			// Description and criteria are returned as stored, even for predefined views, whose
			// names alone are translated here.
			viewObject.put("VIEW_DESCRIPTION", viewRow.get("VIEW_DESCRIPTION"));
			viewObject.put("FILTER_CRITERIA", viewRow.get("FILTER_CRITERIA"));

		}
		else {
			throw  BaseStatusCode.getBaseStatusCode(7426);
		}

		return viewObject;


	}

	/**
	 * Mandatory fields VIEW_NAME and TABLE_NAME
	 * @param requestJson
	 * @param isCreateOrUpdateAccessAllowed 
	 * @return
	 * @throws DataAccessException
	 * @throws BaseStatusCode 
	 */
	public static JSONObject saveView(Long user,JSONObject requestJson, boolean isCreateOrUpdateAccessAllowed) throws DataAccessException, BaseStatusCode  {
		JSONObject responseJson=new JSONObject();

		boolean isUpdateRequest=false;		
		// A missing VIEW_ID reads as -1 and selects the create path; for example
		// {"VIEW_NAME":"a","TABLE_NAME":"t"} inserts a new row.
		Long viewId=requestJson.optLong("VIEW_ID",-1);

		if(viewId!=-1) {			
			isUpdateRequest=true;
		}

		// getString throws when VIEW_NAME or TABLE_NAME is missing, before any database work.
		String viewName=requestJson.getString("VIEW_NAME");
		String tableName=requestJson.getString("TABLE_NAME");

		// Runs before any row is loaded, so a duplicate name is rejected with status 2000 on both
		// create and update.
		if(!isValidViewName(user,viewId,viewName,tableName,isUpdateRequest)) {
			throw BaseStatusCode.getBaseStatusCode(2000);
		}

		Row viewRow=null;
		DataObject dataObject=null;
		if(isUpdateRequest) {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableViews"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			//adding the criteria
			Criteria criteria = new Criteria(Column.getColumn("ADSUITableViews", "VIEW_ID"), viewId, 0);

			
			// Without the access flag, the row must also match the same CREATED_BY and
			// IS_PREDEFINED conditions that deleteView applies.
			if(!isCreateOrUpdateAccessAllowed){
				Criteria userCriteria=new Criteria(Column.getColumn("ADSUITableViews", "CREATED_BY"), user, 0);
				criteria= criteria.and(userCriteria);

				Criteria predefinedCriteria = new Criteria(Column.getColumn("ADSUITableViews", "IS_PREDEFINED"), true, 1);			
				criteria=criteria.and(predefinedCriteria);
			}

			//setting the criteria
			selectQuery.setCriteria(criteria);

			//getting data object
			dataObject=DBHandler.getPersistenceObject().get(selectQuery);
			if(!dataObject.containsTable("ADSUITableViews")){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			viewRow=dataObject.getFirstRow("ADSUITableViews");
			//if predefined, throw exception
			if((boolean)viewRow.get("IS_PREDEFINED")){
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
		else {			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));			
			selectQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "TABLEID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "NAME"));
			//setting the criteria of query
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0));
			dataObject = DBHandler.getPersistenceObject().get(selectQuery);
			if(!dataObject.containsTable("ADSUITableDetails")){
				// An unknown table name also yields status 7427, the same code used when an update
				// targets a predefined view.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			//getting the table row
			Row tableRow=dataObject.getRow("ADSUITableDetails");
			Long tableId=(Long) tableRow.get("TABLEID");
			// TABLEID and CREATED_BY are set only on create; an update keeps the values already in
			// the loaded row.
			viewRow=new Row("ADSUITableViews");
			viewRow.set("TABLEID", tableId);
			viewRow.set("CREATED_BY", user);
		}
		viewRow.set("VIEW_NAME", viewName);
		viewRow.set("VIEW_DESCRIPTION", requestJson.optString("VIEW_DESCRIPTION",null));
		// An absent FILTER_CRITERIA is stored as an empty string, while an absent VIEW_DESCRIPTION
		// is stored as null.
		viewRow.set("FILTER_CRITERIA", requestJson.optString("FILTER_CRITERIA"));

		if(isUpdateRequest) {
			dataObject.updateRow(viewRow);
		}
		else {
			dataObject.addRow(viewRow);
		}

		//updating the row
		DBHandler.getPersistenceObject().update(dataObject);

		// VIEW_ID is read from the row after the write. On create, this method never sets it, so
		// the value comes from the persistence update.
		viewId=(Long) viewRow.get("VIEW_ID");
		responseJson.put("VIEW_ID", viewId);
		
		return responseJson;
	}

	/**
	 * Counts the user's views on the same table that have this name. The name is valid when there
	 * are none, or when this is an update and the single match is the view being saved. For
	 * example, saving view 5 under its own name finds only row 5 and passes, while a name held by
	 * view 7 fails because 7 is not 5. Predefined views created by other users are not counted.
	 */
	private static boolean isValidViewName(Long user, Long view, String viewName, String tableName, boolean isUpdateRequest)throws DataAccessException {
		SelectQuery selectQuery;
		DataObject dataObject;
		selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableViews"));	
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));				
		//adding the join
		selectQuery.addJoin(new Join("ADSUITableViews", "ADSUITableDetails", new String[] { "TABLEID" }, new String[] { "TABLEID" }, 1));		
		//creating criteria and setting it to the query
		Criteria criteria = new Criteria(Column.getColumn("ADSUITableViews", "VIEW_NAME"), viewName, 0,false);
		criteria=criteria.and(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0);
		criteria=criteria.and(Column.getColumn("ADSUITableViews", "CREATED_BY"), user, 0);

		selectQuery.setCriteria(criteria);

		dataObject = DBHandler.getPersistenceObject().get(selectQuery);		
		int size=dataObject.size("ADSUITableViews");

		if(isUpdateRequest&&size==1){
			Row row=dataObject.getFirstRow("ADSUITableViews");
			Long viewIdFromDB= (Long) row.get("VIEW_ID");

			// Long.equals compares the values, so two distinct Long objects holding the same id
			// still match.
			if(viewIdFromDB.equals(view)){
				return true;
			}
		}

		return size<1;
	}

	/**
	 * Returns true whenever the delete call does not throw, including when the criteria matched no
	 * row.
	 */
	public static boolean deleteView(Long user, Long viewId,boolean isDeleteAccessAllowed) throws DataAccessException {
		boolean isDeleted=false;
		DeleteQuery deleteQuery = new DeleteQueryImpl("ADSUITableViews");
		Criteria deleteCriteria=new Criteria(Column.getColumn("ADSUITableViews", "VIEW_ID"), viewId, 0);


		//without delete access, only the user's own non-predefined views can be deleted
		if(!isDeleteAccessAllowed){ 
			deleteCriteria=deleteCriteria.and(Column.getColumn("ADSUITableViews", "CREATED_BY"), user, 0);
			deleteCriteria=deleteCriteria.and(Column.getColumn("ADSUITableViews", "IS_PREDEFINED"), true, 1);
		}

		deleteQuery.setCriteria(deleteCriteria);
		DBHandler.getPersistenceObject().delete(deleteQuery);
		isDeleted=true;

		return isDeleted;
	}

}
