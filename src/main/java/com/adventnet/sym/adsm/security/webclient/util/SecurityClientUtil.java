/*
 * Builds the template, ACE and common-schema data that the security web pages show, reading each
 * table through CommonUtil's persistence layer. Query rows are turned into Properties or JSON
 * objects, and values are localized through the resource bundle for the request's locale. Dates
 * are formatted per login via DateTimeUtil. updateCommonSchema syncs the ADSMCommonSchemas table
 * to a given list through getResultList, addRows and deleteRows. Most methods catch every
 * exception, print it and return whatever they had built so far, so callers get a partial or empty
 * result rather than an error.
 */
package com.adventnet.sym.adsm.security.webclient.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityClientUtil {

    /**
     * Lazily created singleton, set only inside getInstance; the class keeps no other instance
     * state.
     */
    private static SecurityClientUtil instance = null;

    public static SecurityClientUtil getInstance() {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            //Synchronized block to remove overhead
            synchronized (SecurityClientUtil.class) {
                if (instance == null) {
                    // if instance is null, initialize
                    instance = new SecurityClientUtil();
                }

            }
        }
        return instance;
    }


    /**
     * Returns one Properties per ADSMTemplates row with no filter applied, so every template is
     * listed. If the fetch fails, the list is empty or holds only the rows added before the
     * failure.
     */
    public static ArrayList getTemplates(Long loginId) {
        ArrayList list = new ArrayList();
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMTemplates", (Row) null);

            Iterator it = dataObj.getRows("ADSMTemplates");

            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                p.put("TEMPLATE_NAME", r.get("TEMPLATE_NAME"));
                p.put("MODIFIED_BY", r.get("MODIFIED_BY"));
                p.put("DESCRIPTION", r.get("DESCRIPTION"));
                Long modifiedOn = (Long)r.get("MODIFIED_TIME");
                // The stored epoch value is turned into display text for the given login's
                // settings, not kept as a Long.
                p.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedOn,loginId));
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

	/**
	 * Lists each template with its ACEs flattened into one localized string, using the request's
	 * locale for every bundle lookup.
	 */
	public static ArrayList getTemplateDetails(HttpServletRequest request)
	{
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		ArrayList list= new ArrayList();
		try
		{
			// This criterion compares TEMPLATE_NAME against the empty string with comparator 1.
			Criteria crit = new Criteria(new Column("ADSMTemplates","TEMPLATE_NAME"), "", 1);
			// A personality fetch brings back the template rows together with their related
			// ADSMACEList rows, so the inner loop needs no second query.
			DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMTemplates",crit);
			Iterator it = dataObj.getRows("ADSMTemplates");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				// Only the ACE rows tied to the current template row r are returned here.
				Iterator aceIt = dataObj.getRows("ADSMACEList",r);
				StringBuffer buf = new StringBuffer();
				while( aceIt.hasNext())
				{
					Row ace = (Row) aceIt.next();
					if (buf.length() > 0)
						buf.append(", ");
					String typeString=(String)ace.get("TYPE_STRING");
					// Each ACE becomes "type-permission-appliesTo", with each part used as a
					// bundle key, and entries are joined by ", ". For example, two ACEs give
					// "A-B-C, D-E-F".
					buf.append(rb.getString(typeString)+"-"+rb.getString((String)ace.get("PERMISSION_STRING"))+"-"+rb.getString((String)ace.get("APPLIESTO_STRING")));
				}
				String description = (String)r.get("DESCRIPTION");
				Properties p = new Properties();
				p.put("TEMPLATE_NAME", (String)r.get("TEMPLATE_NAME"));
				p.put("TEMPLATE_ID",r.get("TEMPLATE_ID"));
				// The description is a bundle key, so only a non-empty value is looked up; null or
				// "" is stored as it is.
				if(description != null && !description.equals("")){
					p.put("DESCRIPTION", rb.getString(description));
				}else{
					p.put("DESCRIPTION", description);
				}
				p.put("ACEs", buf.toString());
				list.add(p);
			}

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

    //Gets the recent templates list

    public static ArrayList getRecentTemplates(Long loginId)
     {



	  // The result is newest-first, per the sort on CREATION_TIME below. Each entry holds the
	  // name, formatted creation and modified times, and MODIFIED_BY.
	  ArrayList templateList = new ArrayList();

			try
			{
				//Table and columns

				Table table = new Table("ADSMTemplates");
				Column templateCol = new Column("ADSMTemplates","TEMPLATE_NAME");
				SortColumn sortColumn = new SortColumn("ADSMTemplates","CREATION_TIME",false);  //third parameter sorts them in descending order of creation time
				ArrayList selectColumnList = new ArrayList();
				selectColumnList.add(new Column("ADSMTemplates","TEMPLATE_NAME"));
				selectColumnList.add(new Column("ADSMTemplates","TEMPLATE_ID"));
				selectColumnList.add(new Column("ADSMTemplates","CREATION_TIME"));
				selectColumnList.add(new Column("ADSMTemplates","MODIFIED_TIME"));
				selectColumnList.add(new Column("ADSMTemplates","MODIFIED_BY"));


				//Query to find the recent five templates created according to time.

				SelectQueryImpl selectQuery = new SelectQueryImpl(table);
				selectQuery.addSortColumn(sortColumn);
				selectQuery.addSelectColumns(selectColumnList);

				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				// The first query loads every template only to count them. The count decides
				// whether a second, range-limited query is needed.
				int size=dataObject.size("ADSMTemplates");


				if(size>5)
				{

				   // With more than five templates the same sorted query is run again with
				   // Range(1,5). This limits the rows to the first five newest, replacing the full
				   // result.
				   Range range = new Range(1,5);
				   selectQuery.setRange(range);
				   dataObject = CommonUtil.getPersistence().get(selectQuery);

				}



				Iterator itr =dataObject.getRows("ADSMTemplates");
				while(itr.hasNext())
					{

						Row row = (Row)itr.next();
						Properties templateProperties =  new Properties();
						templateProperties.put("TEMPLATE_NAME",row.get("TEMPLATE_NAME"));
						Long createdOn = (Long)row.get("CREATION_TIME");
						// Both CREATION_TIME and MODIFIED_TIME are formatted for the login before
						// they are stored.
						templateProperties.put("CREATION_TIME",DateTimeUtil.formatDate(createdOn,loginId));
						Long modifiedOn = (Long)row.get("MODIFIED_TIME");
		                templateProperties.put("MODIFIED_TIME",DateTimeUtil.formatDate(modifiedOn,loginId));
						templateProperties.put("MODIFIED_BY",row.get("MODIFIED_BY"));
						templateList.add(templateProperties);

					  }

			}

			catch(Exception e)

			{

			 e.printStackTrace();

			}

	return templateList;
 }


	/**
	 * Builds the schema list in two passes over ADSMCommonSchemas and localizes each SCHEMA_OBJECT
	 * through the request's bundle.
	 */
	public static ArrayList getCommonSchemas(HttpServletRequest request)
	{
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		ArrayList list=new ArrayList();
		try
		{
			Table table = new Table("ADSMCommonSchemas");
			Column schemaIdCol = new Column("ADSMCommonSchemas","SCHEMAID_GUID");
			Column schemaObjCol = new Column("ADSMCommonSchemas","SCHEMA_OBJECT");
			// The first pass selects rows whose SCHEMAID_GUID matches the literal string "null"
			// under comparator 0. These rows are appended first, with no sort.
			Criteria criteria = new Criteria(schemaIdCol,"null", 0);
	
			ArrayList selectColumnList = new ArrayList();
			selectColumnList.add(schemaIdCol);
			selectColumnList.add(schemaObjCol);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			selectQuery.setCriteria(criteria);

			selectQuery.addSelectColumns(selectColumnList);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator it = dataObject.getRows("ADSMCommonSchemas");

			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Properties p = new Properties();
				p.setProperty("SCHEMAID_GUID",(String)r.get("SCHEMAID_GUID"));
				// SCHEMA_OBJECT is used as a bundle key, so the stored name is shown in the
				// request's language.
				p.setProperty("SCHEMA_OBJECT",rb.getString((String)r.get("SCHEMA_OBJECT")));
				list.add(p);
			}
			// The second pass uses the same column and value with comparator 1 and the extra flag
			// false. Its rows are sorted ascending by SCHEMA_OBJECT and appended after the first
			// pass.
			criteria = new Criteria(schemaIdCol,"null", 1, false);
			SortColumn sortColumn = new SortColumn("ADSMCommonSchemas","SCHEMA_OBJECT",true);
			selectQuery = new SelectQueryImpl(table);
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(sortColumn);
			selectQuery.addSelectColumns(selectColumnList);

			dataObject = CommonUtil.getPersistence().get(selectQuery);

			it = dataObject.getRows("ADSMCommonSchemas");

			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Properties p = new Properties();
				p.setProperty("SCHEMAID_GUID",(String)r.get("SCHEMAID_GUID"));
				p.setProperty("SCHEMA_OBJECT",rb.getString((String)r.get("SCHEMA_OBJECT")));
				list.add(p);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Writes {"commonSchemas": ...} as the JSON response body. TemplateHandler builds the value
	 * from the request's bundle. Unlike the list overload, this one throws any failure to the
	 * caller.
	 */
	public static void getCommonSchemas(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		JSONObject out = new JSONObject().put("commonSchemas", TemplateHandler.getCommonSchema(rb));
		response.setContentType("application/json");
		response.getWriter().write(out.toString());
		
	}
	
	/**
	 * Makes ADSMCommonSchemas match schemaList by SCHEMAID_GUID. Stored rows are read raw, not
	 * localized, so the ids compare against the table's own values.
	 */
	public static void updateCommonSchema(ArrayList schemaList)
	{
		ArrayList list=new ArrayList();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCommonSchemas", (Row) null);
			Iterator it = dataObject.getRows("ADSMCommonSchemas");

			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Properties p = new Properties();
				p.setProperty("SCHEMAID_GUID",(String)r.get("SCHEMAID_GUID"));
				p.setProperty("SCHEMA_OBJECT",(String)r.get("SCHEMA_OBJECT"));
				list.add(p);
			}
		ArrayList additionList = new ArrayList();
		ArrayList deletionList = new ArrayList();

		// additionList holds the entries in schemaList whose id is not stored, and deletionList
		// holds the stored entries whose id is not in schemaList. For example, stored {A,B} and
		// given {B,C} give additions {C} and deletions {A}.
		additionList = getResultList(schemaList,list);
		deletionList = getResultList(list,schemaList);

		System.out.println ("additionList : "+additionList);
		System.out.println ("deletionList : "+deletionList);

		// Additions run before deletions, and each step is skipped when its list is empty.
		if (additionList.size()>0)
		{
			addRows(additionList);
		}

		if (deletionList.size()>0)
		{
			deleteRows(deletionList);
		}
    }catch(Exception e)
    {
		e.printStackTrace();
    }

	}



    /**
     * Collects every new row in one DataObject and persists them all with a single add call. Each
     * entry must carry both SCHEMAID_GUID and SCHEMA_OBJECT.
     */
    private static void addRows(ArrayList list) {

    try{

		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		
		for (int i=0;i<list.size();i++)
		{
			Properties p = new Properties();
			p = (Properties) list.get(i);
			Row row = new Row("ADSMCommonSchemas");
			row.set("SCHEMAID_GUID",p.getProperty("SCHEMAID_GUID"));
		    System.out.println("Adding row - schema id : "+p.getProperty("SCHEMAID_GUID"));
		    row.set("SCHEMA_OBJECT",p.getProperty("SCHEMA_OBJECT"));
		    System.out.println("Adding row - schema name : "+p.getProperty("SCHEMA_OBJECT"));
		    dataObject.addRow(row);
		}

		CommonUtil.getPersistence().add(dataObject);

    	}catch(Exception e)
    	{
			e.printStackTrace();
    	}

    }

    /**
     * Issues one delete per entry, matching SCHEMAID_GUID with comparator 0.
     */
    private static void deleteRows(ArrayList list) {
		try{

			// The loop sits inside the try, so an exception stops every deletion after the failing
			// one.
			for (int i=0;i<list.size();i++)
			{
				Properties p = new Properties();
				p = (Properties) list.get(i);
				String schemaId = p.getProperty("SCHEMAID_GUID");
				Column column = new Column("ADSMCommonSchemas","SCHEMAID_GUID");
				Criteria criteria = new Criteria(column,schemaId,0);
				CommonUtil.getPersistence().delete(criteria);
			}
		}catch(Exception e)
    	{
			e.printStackTrace();
		}
	}

    /**
     * Returns the entries of list1 whose SCHEMAID_GUID appears in no entry of list2, keeping
     * list1's order. Entries are compared by id alone, so a matching id with a different
     * SCHEMA_OBJECT counts as present.
     */
    private static ArrayList getResultList(ArrayList list1, ArrayList list2)
    {
		ArrayList resultList = new ArrayList();

		for (int i=0;i<list1.size(); i++)
		{
			boolean flag=true;
			Properties p = new Properties();
			p = (Properties) list1.get(i);
			String string1 = p.getProperty("SCHEMAID_GUID");
			for (int j=0;j<list2.size(); j++)
			{
				Properties prop = new Properties();
				prop = (Properties) list2.get(j);
				String string2 = prop.getProperty("SCHEMAID_GUID");
				// string1 comes from list1's entry, so every entry in list1 needs a SCHEMAID_GUID.
				if (string1.equals(string2))
				{
					flag=false;
				}
			}
			if (flag)
			{
				resultList.add(p);
			}
		}

		return resultList;
	}


  /**
  * This function returns TableNavigatorModel for the passed in selectQuery.
  * @param selectQuery
  * @return TableNavigatorModel
  */
  public static TableNavigatorModel getTableNavigatorModel(SelectQuery selectQuery)
  {
    TableNavigatorModel tableModel = null;
    try
    {
      // The "TableViewManager" bean runs the query, and its view data model is cast to
      // TableNavigatorModel.
      CustomViewManager cvMan = (CustomViewManager)BeanUtil
                                                .lookup("TableViewManager");
      CustomViewRequest cvReq = new CustomViewRequest(selectQuery);

      ViewData vData = cvMan.getData(cvReq);

      tableModel = (TableNavigatorModel)vData.getModel();
      return tableModel;

    }catch(Exception ex)
    {
      ex.printStackTrace();
    }

    // Reached only after an exception, so the caller gets null here.
    return tableModel;



  }
  //temparory method for testing

  public static ArrayList getMyList()
  {
 	try
	{
	DataObject dobj = CommonUtil.getPersistence().get("testtable",(Row) null);
	Iterator itr = dobj.getRows("testtable");
	while(itr.hasNext())
	{
	Row row = (Row) itr.next();
	System.out.println("column1"+row.get("column1"));
	System.out.println("column2"+row.get("column2"));
	}

	 }catch(Exception e){
	 System.out.println("My Exception is +"+ e);
	 }


			// The testtable rows are only printed, so this always returns a new empty list.
			ArrayList list = new ArrayList();



    return list;
  }

	/**
	 * Builds the same template and ACE data as getTemplateDetails, but as JSON objects in a
	 * JSONArray. The bundle is obtained from the request itself.
	 */
	public static JSONArray getTemplateDetailsJSON(HttpServletRequest request)
	{
		JSONArray list= new JSONArray();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			Criteria crit = new Criteria(new Column("ADSMTemplates","TEMPLATE_NAME"), "", 1);
			DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMTemplates",crit);
			Iterator it = dataObj.getRows("ADSMTemplates");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Iterator aceIt = dataObj.getRows("ADSMACEList",r);
				StringBuffer buf = new StringBuffer();
				while( aceIt.hasNext())
				{
					Row ace = (Row) aceIt.next();
					if (buf.length() > 0)
						buf.append(", ");
					String typeString=(String)ace.get("TYPE_STRING");
					buf.append(rb.getString(typeString)+"-"+rb.getString((String)ace.get("PERMISSION_STRING"))+"-"+rb.getString((String)ace.get("APPLIESTO_STRING")));
				}
				String description = (String)r.get("DESCRIPTION");
				JSONObject p=new JSONObject();
				p.put("TEMPLATE_NAME", (String)r.get("TEMPLATE_NAME"));
				p.put("TEMPLATE_ID",r.get("TEMPLATE_ID"));
				// With org.json, putting a null description leaves no DESCRIPTION key in the
				// object.
				if(description != null && !description.equals("")){
					p.put("DESCRIPTION", rb.getString(description));
				}else{
					p.put("DESCRIPTION", description);
				}
				p.put("ACEs", buf.toString());
				list.put(p);
			}

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	* This will return the Delegation details Criteria based on the delegation filter.
	**/
	public static Criteria getDelegatedSecurityRoleTemplateCriteria(String filter){
		Criteria templatesCritera = null;
		try{
			// Only filters "1" and "2" build a criterion. Any other value, null, or a failed query
			// returns null.
			if(filter!= null && (filter.equals("1") ||filter.equals("2"))){
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDelegationDetails"));
				query.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "DELEGATION_ID"));
				query.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"));
				DataObject dObj = CommonUtil.getPersistence().get(query);
				Iterator it = dObj.getRows("ADSMDelegationDetails");
				// Template ids are gathered without duplicates, so delegation rows for templates
				// 3, 3 and 7 give [3, 7].
				ArrayList<Long> tempIdList = new ArrayList<Long>();
				while(it.hasNext()){
					Row r = (Row)it.next();
					Long templateId = (Long)r.get("TEMPLATE_ID");
					if(!tempIdList.contains(templateId))
						tempIdList.add(templateId);
				}
				 if(filter.equals("1")){
					 // Filter "1" builds a comparator-8 criterion on ADSMTemplates.TEMPLATE_ID
					 // over the collected ids, even when that list is empty.
					 templatesCritera = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), StrUtil.getLongArray(tempIdList), 8);
					 }
				 else if(filter.equals("2") && !tempIdList.isEmpty()){
					 // Filter "2" builds a comparator-9 criterion over the same ids, but only when
					 // at least one id was found; otherwise the result stays null.
					 templatesCritera = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), StrUtil.getLongArray(tempIdList), 9);
					 }
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return templatesCritera;
		
	}
}
