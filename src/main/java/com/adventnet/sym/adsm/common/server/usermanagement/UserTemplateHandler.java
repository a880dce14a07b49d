/*
 * Stores and reads user templates: one ADSMUserTemplates base row per template, plus child rows
 * for multi-valued attributes, custom attributes, proxy addresses and iteration settings, all
 * keyed by TEMPLATE_ID. Writers build rows in a persistence DataObject and add them together. A
 * new base row's UniqueValueHolder links each child row to the id that is generated on add. Update
 * paths delete a template's child rows by TEMPLATE_ID and then insert them again. Readers filter
 * templates by domain and, outside the free and standard editions, by the login's
 * ADMPUserTemplateMapping rows; a login with no mapping rows sees every template. Most methods
 * catch every exception, print or log it, and return a default such as an empty list, an empty
 * string, null or -1; updateTemplate alone rethrows.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserTemplateHandler {
	/**
	 * Shared logger; only some methods write to it, and the rest print stack traces instead.
	 */
	private static Logger out = Logger.getLogger( "ADMangLogger" );
	
	/**
	 * Base table with one row per template; its TEMPLATE_ID is the column that every child table
	 * here is filtered and linked on.
	 */
	public static String USER_TEMPLATE_BASE_TABLE = "ADSMUserTemplates"; 
	/**
	 * Child table holding a template's custom attributes, replaced as a whole by
	 * updateCustomAttributes.
	 */
	public static String TEMPLATE_CUSTOM_ATTRIB_TABLE = "ADSMUTCustomAttributes";
	public static String CUSTOM_SCRIPT_TABLE = "ADSMCustomScript";
	/**
	 * Child table holding one row of iteration settings per template.
	 */
	public static String TEMPLATE_ITERATION_SETTING_TABLE = "ADSMUTIterationSettings";
	
	/**
	 *
	 * This method is to get the Table Names for User Template Attributes from 
	 * ADSMAttributeDetails token table
	 * 
	 * @param  attributes - attribute column names to look up
	 * @return  ArrayList of Hashtables
	 *
	 * */
	
	public static ArrayList<Hashtable> getAttributeTableMap(ArrayList<String> attributes){
		
		// Stays empty if the query below throws, so the result then holds only the fixed
		// ADSMUserTemplates entries appended after the catch.
		ArrayList<Hashtable> attributesInfo = new ArrayList<Hashtable>();
		
		try{
			
			Table table=Table.getTable("ADSMAttributeDetails");
			SelectQuery aQuery=new SelectQueryImpl(table);
			
			Column col = Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME");
			
			Criteria attributeCriteria = null;
			
			// Builds one condition on ATTRIB_COLUMN_NAME per requested name and OR-s them
			// together. With an empty list attributeCriteria stays null, the and() call below
			// throws, and the catch only logs it.
			for(String attribute : attributes) {				
				if(attributeCriteria == null) {
					attributeCriteria = new Criteria(col,attribute,0);
				}else {
					attributeCriteria = attributeCriteria.or(col,attribute,0);
				}				
			}
			aQuery.addSelectColumn(col);
			aQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			aQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "UT_TABLE_NAME"));
			
			col = Column.getColumn("ADSMAttributeDetails","ATTRIB_ID");
			// The ATTRIB_ID and UT_TABLE_NAME conditions are AND-ed onto the whole OR chain built
			// above, narrowing which detail rows come back.
			attributeCriteria = attributeCriteria.and( new Criteria(col,2000,7));
			attributeCriteria = attributeCriteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "UT_TABLE_NAME"),null,1));
			
	        aQuery.setCriteria(attributeCriteria);
	        
	        DataObject attributeDO = CommonUtil.getPersistence().get(aQuery);         
	       
	        // Each returned Hashtable comes from CommonUtil.getList over the detail rows;
	        // saveTemplate and updateTemplate read its UT_TABLE_NAME and ATTRIB_COLUMN_NAME keys.
	        attributesInfo = CommonUtil.getList(attributeDO ,"ADSMAttributeDetails");
	        
		}catch(Exception exe){
			out.log(Level.SEVERE, exe.getMessage());
		}
		
		// Every base-table column group from UserTemplateUtil is appended regardless of what was
		// requested, each mapped to ADSMUserTemplates, so save and update always consider these
		// columns.
		for(String attribute : UserTemplateUtil.userTemplateProps){
			Hashtable attributeInfo = new Hashtable();
			attributeInfo.put("ATTRIB_COLUMN_NAME", attribute);
			attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
			attributesInfo.add(attributeInfo);
		}
		
		for(String attribute : UserTemplateUtil.namingTableColumns){
			Hashtable attributeInfo = new Hashtable();
			attributeInfo.put("ATTRIB_COLUMN_NAME", attribute);
			attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
			attributesInfo.add(attributeInfo);
		}
		
		for(String attribute : UserTemplateUtil.exchangeNamingColumns){
			Hashtable attributeInfo = new Hashtable();
			attributeInfo.put("ATTRIB_COLUMN_NAME", attribute);
			attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
			attributesInfo.add(attributeInfo);
		}
		
		
		for(String attribute : UserTemplateUtil.mailEnableNamingColumns){
			Hashtable attributeInfo = new Hashtable();
			attributeInfo.put("ATTRIB_COLUMN_NAME", attribute);
			attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
			attributesInfo.add(attributeInfo);
		}
		
		for(String attribute : UserTemplateUtil.userTemplateLCSAttributesFormat){
			Hashtable attributeInfo = new Hashtable();
			attributeInfo.put("ATTRIB_COLUMN_NAME", attribute);
			attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
			attributesInfo.add(attributeInfo);
		}
		
		// Adding ADSMUserTemplates attributes which doesn't present in ADSMAttributeDetails table
		Hashtable attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "mailEnabled");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "MAIL_SERVER_DOMAIN_NAME");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "TEMPLATE_DOMAIN_NAME");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "container");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "ITERATE_NAMES");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "ITERATE_BEGIN_INDEX");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "CUSTOM_SCRIPT");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		attributeInfo = new Hashtable();
		attributeInfo.put("ATTRIB_COLUMN_NAME", "UPN_SUFFIX");
		attributeInfo.put("UT_TABLE_NAME", "ADSMUserTemplates");
		attributesInfo.add(attributeInfo);
		
		return attributesInfo;
	}	
	
	/**
	 *
	 * This method returns the TemplateIds associated to specific login id
	 * 
	 * @param  loginId - login id of the technician
	 * @return  returns the TemplateIds associated to specific login id
	 * */

	public static Long[] getTemplateIds( Long loginId ) {	
		// Null means no restriction. It is returned for the free and standard editions, when the
		// login has no mapping rows, and when the lookup throws; callers then skip the TEMPLATE_ID
		// filter.
		Long[] templateIds = null;
		try {
			if( ! ( LicenseMgr.getInstance().isFreeEdition() ) && !( LicenseMgr.getInstance().isStandardLicense() ) ) {
				Criteria aCri = new Criteria( Column.getColumn("ADMPUserTemplateMapping","LOGIN_ID"), loginId, 0);
				DataObject dataObj = CommonUtil.getPersistence().get("ADMPUserTemplateMapping", aCri);
				Iterator iter = dataObj.getRows("ADMPUserTemplateMapping");
				ArrayList l = new ArrayList();
				while( iter.hasNext() ) {
					Row r = (Row)iter.next();
					l.add( r.get("TEMPLATE_ID"));
				}
				// The size check turns an empty result into null rather than an empty array, so
				// callers never filter by an empty id set.
				if(l.size() != 0) {
					templateIds = StrUtil.getLongArray( l );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateIds;
	}	
	
	/**
	 * Lists templates visible to the login, sorted by the caller's column and direction, as
	 * Properties with both times formatted for that login by DateTimeUtil. columnName goes
	 * straight into the SortColumn, so it must be a column of ADSMUserTemplates.
	 */
	public static ArrayList getTemplates( Long loginId, String columnName, Boolean isAscending ) {
		ArrayList list = new ArrayList();
		String tableName = USER_TEMPLATE_BASE_TABLE;
		try {
			
			Long[] templateIds = getTemplateIds( loginId );
			Criteria crit = null;
			// Without mapped ids no criteria is set, so every template is selected.
			if( templateIds != null ) {
				crit = new Criteria( Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(crit != null) {
				query.setCriteria(crit);
			}
			query.addSortColumn( new SortColumn( tableName, columnName, isAscending ) );
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows( tableName );
			while( it.hasNext() ) {
				Row r = (Row) it.next();
				// Properties is a Hashtable and rejects null values, so a null TEMPLATE_NAME,
				// TEMPLATE_ID or TEMPLATE_DESCRIPTION throws here and the catch returns only the
				// rows collected before it.
				Properties p = new Properties();
				p.put("TEMPLATE_NAME", r.get("TEMPLATE_NAME"));
				p.put("TEMPLATE_ID", r.get("TEMPLATE_ID"));
				p.put("TEMPLATE_DESCRIPTION", r.get("TEMPLATE_DESCRIPTION"));
				
				Long modifiedOn = (Long) r.get("MODIFIED_TIME");
				p.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedOn, loginId));
				p.put("CREATION_TIME", r.get("CREATION_TIME"));
				Long creationTime = (Long) r.get("CREATION_TIME");
				p.put("CREATION_TIME", DateTimeUtil.formatDate(creationTime, loginId));
				// A template without a domain shows "-" instead, which also keeps the put from
				// receiving null.
				p.put("TEMPLATE_DOMAIN_NAME", r.get("TEMPLATE_DOMAIN_NAME") != null ? (String) r.get("TEMPLATE_DOMAIN_NAME") : "-"); //No I18N
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Same listing as the three-argument form but without the TEMPLATE_DOMAIN_NAME key. Mapped
	 * template ids take precedence; authorizedDomainNames apply only when the login has none, and
	 * with both absent every template is returned.
	 */
	public static ArrayList getTemplates( Long loginId, String columnName, Boolean isAscending, String[] authorizedDomainNames ) {
		ArrayList list = new ArrayList();
		String tableName = USER_TEMPLATE_BASE_TABLE;
		Criteria crit;
		
		try {			
			Long[] templateIds = getTemplateIds( loginId );			
			crit = null;
			if( templateIds != null ) {				
				crit = new Criteria( Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8);
			}else if(authorizedDomainNames != null) {
				// Templates with no domain are kept alongside those whose domain is one of the
				// authorized names.
				crit = new Criteria( Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, 0);
				crit = crit.or(new Criteria( Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), authorizedDomainNames, 8));
			}	
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(crit != null) {
				query.setCriteria(crit);
			}
			
			query.addSortColumn( new SortColumn( tableName, columnName, isAscending ) );
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows( tableName );
			while( it.hasNext() ) {
				Row r = (Row) it.next();
				Properties p = new Properties();
				p.put("TEMPLATE_NAME", r.get("TEMPLATE_NAME"));
				p.put("TEMPLATE_ID", r.get("TEMPLATE_ID"));
				p.put("TEMPLATE_DESCRIPTION", r.get("TEMPLATE_DESCRIPTION"));
				
				Long modifiedOn = (Long) r.get("MODIFIED_TIME");
				p.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedOn, loginId));
				p.put("CREATION_TIME", r.get("CREATION_TIME"));
				Long creationTime = (Long) r.get("CREATION_TIME");
				p.put("CREATION_TIME", DateTimeUtil.formatDate(creationTime, loginId));
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	//	return list of templates available for the user
	// if startIndex is -1 then the entire list will be returned.
	public static ArrayList<Properties> getTemplates( Long loginId, String domainName, String searchText, int startIndex ) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		String tableName = USER_TEMPLATE_BASE_TABLE;
		try {
			
			Criteria crit = null;
			if(domainName != null && domainName.equalsIgnoreCase("All")){
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), null, 1);
			}else {
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), domainName, 0);
			}
			// The null-domain condition is OR-ed in before the id and search filters are AND-ed
			// on, so those filters apply to both domain branches.
			crit = crit.or(new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, 0));
			Long[] templateIds = getTemplateIds( loginId );
			if( templateIds != null ) {
				crit = crit.and(new Criteria( Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			// Null or empty text adds no condition. Otherwise the text is wrapped in asterisks, so
			// "sales" becomes "*sales*", and matched against TEMPLATE_NAME.
			if(searchText != null && !searchText.equals("")){
				searchText = "*" + searchText + "*";
				crit = crit.and( new Criteria( Column.getColumn(tableName,"TEMPLATE_NAME"), searchText, 2,false ));
			}
			query.setCriteria(crit);
			query.addSortColumn( new SortColumn( tableName, "TEMPLATE_NAME", true ) );
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			// A startIndex other than -1 limits the result to a Range of 10 rows beginning at
			// startIndex, taken from the TEMPLATE_NAME order set above.
			if( startIndex != -1 ) {
				query.setRange( new Range( startIndex, 10 ) );
			}
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows( USER_TEMPLATE_BASE_TABLE );
			while( it.hasNext() ) {
				Row r = (Row) it.next();
				Properties p = new Properties();
				p.put("TEMPLATE_NAME", r.get("TEMPLATE_NAME"));
				p.put("TEMPLATE_ID", r.get("TEMPLATE_ID"));
				p.put("TEMPLATE_DESCRIPTION", r.get("TEMPLATE_DESCRIPTION"));
				
				Long modifiedOn = (Long) r.get("MODIFIED_TIME");
				p.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedOn, loginId));
				p.put("CREATION_TIME", r.get("CREATION_TIME"));
				Long creationTime = (Long) r.get("CREATION_TIME");
				p.put("CREATION_TIME", DateTimeUtil.formatDate(creationTime, loginId));
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Applies the same domain and mapping filter as the paged listing, without search or paging,
	 * and returns name and id under LAYOUT_NAME and LAYOUT_ID instead of the TEMPLATE_ keys.
	 */
	public static ArrayList<Properties> getTemplates(Long loginId, String domainName) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		String tableName = USER_TEMPLATE_BASE_TABLE;
		try {
			
			Criteria crit = null;
			if(domainName != null && domainName.equalsIgnoreCase("All")){
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), null, 1);
			}else {
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), domainName, 0);
			}
			crit = crit.or(new Criteria(Column.getColumn(tableName, "TEMPLATE_DOMAIN_NAME"), null, 0));
			Long[] templateIds = getTemplateIds( loginId );
			if( templateIds != null ) {
				crit = crit.and(new Criteria( Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.setCriteria(crit);
			query.addSortColumn( new SortColumn( tableName, "TEMPLATE_NAME", true ) );
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			Iterator it = dataObj.getRows( USER_TEMPLATE_BASE_TABLE );
			while( it.hasNext() ) {
				Row r = (Row) it.next();
				Properties p = new Properties();
				p.put("LAYOUT_NAME", r.get("TEMPLATE_NAME"));
				p.put("LAYOUT_ID", r.get("TEMPLATE_ID"));
				p.put("TEMPLATE_DESCRIPTION", r.get("TEMPLATE_DESCRIPTION"));
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Counts templates under the same domain, mapping and search filter as the paged getTemplates,
	 * so the total matches what paging walks through; -1 means the count could not be read.
	 */
	public static int getTemplatesCount(Long loginId,String domainName, String searchText){
		
		int templateCount = -1 ;
		String tableName = USER_TEMPLATE_BASE_TABLE;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet ds = null;
		try {
			
			Criteria crit = null;
			if(domainName != null && domainName.equalsIgnoreCase("All")){
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), null, 1);
			}else {
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), domainName, 0);
			}
			crit = crit.or(new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), null, 0));
			Long[] templateIds = getTemplateIds( loginId );
			if( templateIds != null ) {
				crit = crit.and(new Criteria( Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8));
			}
			// searchText must not be null, because equals is called on it; the text "Search
			// Template Name" is treated like an empty search.
			if( ! searchText.equals("") && !searchText.equals("Search Template Name")){
				searchText = "*" + searchText + "*";
				crit = crit.and( new Criteria( Column.getColumn(tableName,"TEMPLATE_NAME"), searchText, 2,false ));
			}
						
			// The count runs through RelationalAPI on its own connection rather than through the
			// persistence layer, so the DataSet and connection must be closed in the finally
			// block.
			connection = relationalAPI.getConnection();
			SelectQuery selectQuery =new SelectQueryImpl(Table.getTable(tableName));
			Column c = Column.getColumn(tableName, "TEMPLATE_ID");
			Column col2 = c.count();
	        selectQuery.addSelectColumn(col2);
	        selectQuery.setCriteria(crit);
	        ds = relationalAPI.executeQuery(selectQuery,connection);
	        // The count is read from the first column of the single result row and cast to
	        // Integer.
	        if(ds.next()){
	        	templateCount = (Integer)ds.getValue(1);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Each close has its own try, so a failure while closing the DataSet still lets the
			// connection close.
			try{
				if(ds != null)
					ds.close();
			}catch(Exception eds){
				eds.printStackTrace();
			}
			try{
				if(connection != null)
					connection.close();
			}catch(Exception econn){
				econn.printStackTrace();
			}
		}
		return templateCount;
	}
	
	//	return ids of templates available for the user
	public static ArrayList<Long> getTemplateIds( Long loginId, String domainName ) {
		ArrayList<Long> list = new ArrayList<Long>();
		try {
			Criteria crit = null;
			if(domainName != null && domainName.equalsIgnoreCase("All")){
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), null, 1);
			}else {
				crit = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), domainName, 0);
			}
			crit = crit.or(new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_DOMAIN_NAME"), null, 0));
			Long[] templateIds = getTemplateIds( loginId );
			if( templateIds != null ) {
				crit = crit.and(new Criteria( Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_ID"), templateIds, 8));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(USER_TEMPLATE_BASE_TABLE, crit);
			Iterator it = dataObj.getRows( USER_TEMPLATE_BASE_TABLE );
			while( it.hasNext() ) {
				Row r = (Row) it.next();
				Long tempId = (Long) r.get("TEMPLATE_ID");
				list.add(tempId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	//	return list of templates for the given template ids
	public static ArrayList getTemplates( ArrayList templateIds ) {
		ArrayList list = new ArrayList();
		try {
			Criteria crit = new Criteria( Column.getColumn("ADSMUserTemplates", "TEMPLATE_ID"), StrUtil.getLongArrayFromString( templateIds ), 8);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMUserTemplates", crit);
			Iterator it = dataObj.getRows("ADSMUserTemplates");
			while( it.hasNext() ) {
				Row r = (Row) it.next();
				Properties p = new Properties();
				p.put("TEMPLATE_NAME", r.get("TEMPLATE_NAME"));
				p.put("TEMPLATE_ID", r.get("TEMPLATE_ID"));
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Looks up the first template whose TEMPLATE_NAME equals templateName; returns null if none is
	 * found or the lookup throws.
	 */
	public static Long getTemplateId( String templateName ) {
		Long templateId = null;
		try {
			Criteria crit = new Criteria( Column.getColumn("ADSMUserTemplates", "TEMPLATE_NAME"), templateName, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADSMUserTemplates", crit);
			if( obj.isEmpty() == false) {
				Row r = obj.getFirstRow("ADSMUserTemplates");
				templateId = (Long) r.get("TEMPLATE_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateId;
	}
	
	/**
	 * Resolves the name to an id first, so an unknown name passes a null id to the id-based check.
	 */
	public static boolean isAuthorized( Long loginId, String templateName ) {
		boolean ret = false;
		try {
			Long templateId = getTemplateId( templateName );
			ret = isAuthorized( loginId, templateId );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * The free and standard editions, and logins with no ADMPUserTemplateMapping rows, see every
	 * template; otherwise the template must appear among that login's mapping rows. Any exception
	 * yields false.
	 */
	public static boolean isAuthorized( Long loginId, Long templateId ) {
		boolean ret = false;
		try {
			if( ! ( LicenseMgr.getInstance().isFreeEdition() ) && !( LicenseMgr.getInstance().isStandardLicense() ) ) {
				Criteria crit = new Criteria( Column.getColumn("ADMPUserTemplateMapping", "LOGIN_ID"), loginId, 0);
				DataObject obj = CommonUtil.getPersistence().get("ADMPUserTemplateMapping", crit);
				if(obj.isEmpty() == true) {
					ret = true;
				} else {
					crit = new Criteria( Column.getColumn( "ADMPUserTemplateMapping" , "TEMPLATE_ID"), templateId, 0 );
					// Looks among the login's fetched mapping rows for one carrying this
					// TEMPLATE_ID.
					Row r = obj.getRow("ADMPUserTemplateMapping", crit);
					if( r != null ) {
						ret = true;
					}
				}
			} else {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns "" rather than null when no template has this id.
	 */
	public static String getTemplateName( Long templateId ) {
		String templateName = "";
		try {
			Criteria crit = new Criteria( Column.getColumn( USER_TEMPLATE_BASE_TABLE , "TEMPLATE_ID"), templateId, 0 );
			DataObject obj = CommonUtil.getPersistence().get( USER_TEMPLATE_BASE_TABLE, crit);
			if( obj.isEmpty() == false ) {
				Row row = obj.getFirstRow( USER_TEMPLATE_BASE_TABLE );
				templateName = (String) row.get("TEMPLATE_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateName;
	}
	
	/**
	 * Reads only the userTemplatePropsWithId columns of one template into a map, which stays empty
	 * when the id matches no row.
	 */
	public static Hashtable<String, Object> getTemplateGeneralDetails(Long templateId){
		
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		
		try{
			
			String tableName = USER_TEMPLATE_BASE_TABLE;
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);

			Column templateIdColumn = Column.getColumn(tableName, "TEMPLATE_ID");
			Criteria criteria = new Criteria(templateIdColumn , templateId , 0);
			query.setCriteria(criteria);
			
			for (String attribute : UserTemplateUtil.userTemplatePropsWithId) {
				query.addSelectColumn(Column.getColumn(tableName, attribute));
			}
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if(!(dataObject.isEmpty())){
				
				Row row = dataObject.getRow(tableName);
				
				for (String attribute : UserTemplateUtil.userTemplatePropsWithId){
						// Hashtable rejects null values, so a null column here throws and the
						// catch returns the entries put so far.
						hashtable.put(attribute, row.get(attribute));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hashtable;
	}
	
	/**
	 * status starts true, so a lookup that throws reports the name as already present.
	 */
	public static boolean isExist( String templateName ) {
		boolean status = true;
		try {
			Column col = Column.getColumn("ADSMUserTemplates", "TEMPLATE_NAME");
			Criteria criteria =new Criteria(col , templateName , 0);
			
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMUserTemplates", criteria);
			status = ! dataObj.isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Clones a template under newTemplateName. The base row, every multi-valued child row, the
	 * custom attributes and the iteration settings are gathered into one DataObject and added in a
	 * single call; permissions are then copied and the clone is assigned to the login. templateId
	 * is parsed with Long.parseLong, and a non-numeric value throws NumberFormatException, which
	 * the catch prints.
	 */
	public static void copyTemplate(Long loginId, String templateId, String newTemplateName ) {
		try {
			
			Long templateIdLong = Long.parseLong( templateId );
			
			Criteria criteria =new Criteria(Column.getColumn( USER_TEMPLATE_BASE_TABLE , "TEMPLATE_ID") , templateIdLong , 0);
			DataObject dataObject = CommonUtil.getPersistence().get( USER_TEMPLATE_BASE_TABLE, criteria );
			Row row = dataObject.getRow( USER_TEMPLATE_BASE_TABLE );
			
			List<String> list = row.getColumns();
			
			DataObject toBeAddedDataObject = CommonUtil.getPersistence().constructDataObject();

			Row toBeAddedRow = new Row( USER_TEMPLATE_BASE_TABLE );
			
			// Every column except TEMPLATE_ID is copied. The name is replaced, both timestamps are
			// set to now, and null source values are skipped rather than set.
			for (String column : list) {
				
				if(column.equalsIgnoreCase("TEMPLATE_NAME")){
					
					toBeAddedRow.set(column, newTemplateName);
					
				}else if(column.equalsIgnoreCase("CREATION_TIME")){
					
					toBeAddedRow.set(column, System.currentTimeMillis());
					
				}else if(column.equalsIgnoreCase("MODIFIED_TIME")){
					
					toBeAddedRow.set(column, System.currentTimeMillis());
					
				}else if(!column.equalsIgnoreCase("TEMPLATE_ID")){
					
					if(row.get(column)!= null){
						
						toBeAddedRow.set(column, row.get(column));
					}	
				}
			}
			
			toBeAddedDataObject.addRow(toBeAddedRow);
			
			// A fresh Row holds a UniqueValueHolder for TEMPLATE_ID until it is added; setting
			// that holder on each child row ties them all to the id generated when the DataObject
			// is persisted.
			UniqueValueHolder holder = (UniqueValueHolder)toBeAddedRow.get("TEMPLATE_ID");

			// userTemplateMultiValuAttribsTables lists the child tables whose rows are copied
			// column by column, with TEMPLATE_ID swapped for the holder.
			for (String multiValueTable : UserTemplateUtil.userTemplateMultiValuAttribsTables) {
				
				Criteria mvCriteria = new Criteria( Column.getColumn(multiValueTable, "TEMPLATE_ID") , templateIdLong , 0);

				DataObject mvDataObject = CommonUtil.getPersistence().get(multiValueTable, mvCriteria );
				
				Iterator mvIterator = mvDataObject.getRows(multiValueTable);
                 
				while (mvIterator.hasNext()) {
					
					Row mvRow = (Row) mvIterator.next();
					Row toBeAddedmvRow = new Row(multiValueTable);
					
					List<String> mvlist = mvRow.getColumns();
					for (String mvColumn : mvlist) {
						
						if(mvColumn.equalsIgnoreCase("TEMPLATE_ID")){
							
							toBeAddedmvRow.set(mvColumn, holder);
							
						}else{
							if(mvRow.get(mvColumn)!= null){
								
								toBeAddedmvRow.set(mvColumn, mvRow.get(mvColumn));
							}							
						}
					}
					
					toBeAddedDataObject.addRow(toBeAddedmvRow);

				}
			}
			
			//Copy Custom Attributes of template
			Criteria addlAttribCriteria = new Criteria( Column.getColumn(TEMPLATE_CUSTOM_ATTRIB_TABLE, "TEMPLATE_ID") , templateIdLong , 0);
			
			DataObject addlAttribDataObject = CommonUtil.getPersistence().get(TEMPLATE_CUSTOM_ATTRIB_TABLE, addlAttribCriteria);
			
			Iterator customAttribIterator = addlAttribDataObject.getRows(TEMPLATE_CUSTOM_ATTRIB_TABLE);
			
			while(customAttribIterator.hasNext()) {
				
				Row addlAttribRow = (Row) customAttribIterator.next();
				Row toBeAddedaddlAttribRow = new Row(TEMPLATE_CUSTOM_ATTRIB_TABLE);
			
				List<String> mvlist = addlAttribRow.getColumns();
				
				for (String addlColumn : mvlist) {
					
					// CUSTOM_ATTRIB_ID is not copied, so the new row does not reuse the source
					// row's value.
					if (addlColumn.equalsIgnoreCase("TEMPLATE_ID")) {
						
						toBeAddedaddlAttribRow.set(addlColumn, holder);
						
					} else if(!addlColumn.equalsIgnoreCase("CUSTOM_ATTRIB_ID")) {
						
						if(addlAttribRow.get(addlColumn)!= null){
							
							toBeAddedaddlAttribRow.set(addlColumn, addlAttribRow.get(addlColumn));
						}
					}
				}
				
				toBeAddedDataObject.addRow(toBeAddedaddlAttribRow);
			}
			
			// Copy Iteration Settings
			Criteria iterationCriteria = new Criteria( Column.getColumn(TEMPLATE_ITERATION_SETTING_TABLE, "TEMPLATE_ID") , templateIdLong , 0);
			
			DataObject iterationDataObject = CommonUtil.getPersistence().get(TEMPLATE_ITERATION_SETTING_TABLE, iterationCriteria);
			
			Iterator iterationIterator = iterationDataObject.getRows(TEMPLATE_ITERATION_SETTING_TABLE);
			
			while(iterationIterator.hasNext()) {
				
				Row iterationRow = (Row) iterationIterator.next();
				Row toBeAddedIterationRow = new Row(TEMPLATE_ITERATION_SETTING_TABLE);
				
				List<String> mvlist = iterationRow.getColumns();					
				
				for (String iterationColumn : mvlist) {
					
					if (iterationColumn.equalsIgnoreCase("TEMPLATE_ID")) {
						
						toBeAddedIterationRow.set(iterationColumn, holder);
						
					} else if(!iterationColumn.equalsIgnoreCase("CUSTOM_ATTRIB_ID")) {
						
						if(iterationRow.get(iterationColumn)!= null) {
							toBeAddedIterationRow.set(iterationColumn, iterationRow.get(iterationColumn));
						}
					}
				}				
				toBeAddedDataObject.addRow(toBeAddedIterationRow);
			}
			
			// One add persists the base row and all children together; holder.getValue only yields
			// the new Long id after this call.
			CommonUtil.getPersistence().add(toBeAddedDataObject);
			
			UserPermissionsHandler handler = UserPermissionsHandler.getInstance();
			
			// Permissions are read from the source template and saved under the new id before the
			// new id is added to the login's template list.
			Hashtable userTemplatePerms = handler.getTemplatePermissions( templateIdLong );
			
			handler.saveTemplatePermissions(userTemplatePerms, (Long) holder.getValue());
			
			UserTemplateHandler.assignTechnician(loginId, ((Long) holder.getValue()).toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
	}
	
	
	/**
	 *
	 * This method is to save the user template details into corresponding
	 * tables 
	 * 
	 * @param  detailsTable - template details
	 * @return  returns the result message
	 *
	 * */
	
	public static String saveTemplate( AdventNetResourceBundle rb, Long loginId,
							Hashtable detailsTable , ArrayList<String> toBeAddedAttributes, 
							Hashtable userTemplatePerms, ArrayList <Properties> customAttribsList, 
							Hashtable customScriptTable, Hashtable iterationTable ){
	
		// This success text is returned whatever happens below; failures only print a stack trace,
		// and any steps already persisted stay in place.
		String message = rb.getString(("server.usermanagement.UserTemplateHandler.successfully_saved_the_user_template")); //No I18N
		UniqueValueHolder uniqueValueHolder = null;
		
		try{
							
			// The column map combines the attribute details with the fixed base-table columns;
			// only entries mapped to ADSMUserTemplates are written into the base row.
			ArrayList<Hashtable> attributeTableMap = getAttributeTableMap( toBeAddedAttributes );
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			Row row = new Row(USER_TEMPLATE_BASE_TABLE);
			// The new row's TEMPLATE_ID is a UniqueValueHolder; the child rows below reference it
			// so they link to the id generated on add.
			uniqueValueHolder = (UniqueValueHolder) row.get("TEMPLATE_ID"); 
			for(Hashtable hashtable : attributeTableMap){
				
				String tableName = (String) hashtable.get("UT_TABLE_NAME");
				
				if(tableName.equalsIgnoreCase(USER_TEMPLATE_BASE_TABLE)){
					
					String attribName = (String) hashtable.get("ATTRIB_COLUMN_NAME");
										
					// detailsTable is keyed by column name; an absent or null value leaves that
					// column unset on the new row.
					Object attribValue = detailsTable.get(attribName);
								
					if(attribValue != null){
						row.set(attribName, attribValue);
					}
				}
			}
						
			dataObject.addRow(row);
			
			// userTemplateMultiValuAttribs and userTemplateMultiValuAttribsTables are parallel
			// arrays: entry i names both the detailsTable key and column, and the child table that
			// stores it.
			for(int i=0; i<UserTemplateUtil.userTemplateMultiValuAttribs.length ; i++){
				
				ArrayList list = (ArrayList) detailsTable.get(UserTemplateUtil.userTemplateMultiValuAttribs[i]);
				// These two attributes arrive as lists of strings and are deduplicated while
				// keeping first occurrences, so [a, b, a] becomes [a, b]. Every other multi-valued
				// attribute is a list of Properties, and only its Distinguished_Name is stored.
				if(UserTemplateUtil.userTemplateMultiValuAttribs[i].equalsIgnoreCase("PROTOCOL_SETTINGS") || UserTemplateUtil.userTemplateMultiValuAttribs[i].equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){
					if(list!=null && !list.isEmpty()){
						ArrayList newList = new ArrayList();
						for (Object itr : list) {
							if(!(newList.contains(itr))){
								newList.add(itr);
							}
						}
						
						for (Object itr : newList) {
							String str = (String) itr;
							Row roww = new Row(UserTemplateUtil.userTemplateMultiValuAttribsTables[i]);
							roww.set("TEMPLATE_ID", uniqueValueHolder);
							roww.set(UserTemplateUtil.userTemplateMultiValuAttribs[i], str);
							dataObject.addRow(roww);
						}
						
					}
				}else{ 
					if(list != null && ! list.isEmpty()){
						
						for(Object obj : list ){
							Properties properties = (Properties) obj;
							Row roww = new Row(UserTemplateUtil.userTemplateMultiValuAttribsTables[i]);
							roww.set("TEMPLATE_ID", uniqueValueHolder);
							roww.set(UserTemplateUtil.userTemplateMultiValuAttribs[i], properties.getProperty("Distinguished_Name"));
							dataObject.addRow(roww);
						}
					}
				}
				
			}
			// The base row and all child rows are added in one call; uniqueValueHolder.getValue is
			// read only after this, so it returns the generated id.
			CommonUtil.getPersistence().add(dataObject);
			
			UserPermissionsHandler.getInstance().saveTemplatePermissions( userTemplatePerms, (Long) uniqueValueHolder.getValue() );
			
			saveCustomAttributes( (Long) uniqueValueHolder.getValue(), customAttribsList );
			
			UserTemplateHandler.assignTechnician(loginId, ((Long) uniqueValueHolder.getValue()).toString());
			
			// CUSTOM_SCRIPT and ITERATE_NAMES must be present as Boolean. A missing entry makes
			// the unboxing in the if throw, after the template, permissions, custom attributes and
			// technician assignment are already saved.
			Boolean customScript = (Boolean)detailsTable.get("CUSTOM_SCRIPT");
			
			System.out.println("CUSTOM_SCRIPT:"+customScript);
			
			if( customScript ) {
			
				UserCreationScriptHandler.saveCustomScriptProps( (Long) uniqueValueHolder.getValue(), customScriptTable );
			}
			
			Boolean iterationEnabled = (Boolean)detailsTable.get("ITERATE_NAMES");
			
			if( iterationEnabled ) {
				
				saveIterationSettings( (Long) uniqueValueHolder.getValue(), iterationTable );
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return message;
	}
	
	
	/**
	 *
	 * This method is to update the user template details into corresponding
	 * tables
	 * 
	 * @param  detailsTable - user template details
	 *
	 * */
	public static void updateTemplate( Long templateId, Hashtable detailsTable, 
								ArrayList<String> toBeAddedAttributes, 
								Hashtable userTemplatePerms, ArrayList <Properties> customAttribsList,
								Hashtable iterationTable ) throws Exception{
		
		out.log(Level.INFO,"Into updateUserDetails method");	
	
		try{
								
			
			// Builds the same column map as saveTemplate; the stored base row is then fetched and
			// changed in place rather than recreated.
			ArrayList<Hashtable> attributeTableMap = getAttributeTableMap( toBeAddedAttributes );
			
			//Updating General Attributes of User	
			Criteria updateCriteria = new Criteria( Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_ID"), templateId, 0);
			DataObject updateDO = CommonUtil.getPersistence().get(USER_TEMPLATE_BASE_TABLE, updateCriteria);
			Row updateRow = updateDO.getRow(USER_TEMPLATE_BASE_TABLE);				
			
			for(Hashtable hashtable : attributeTableMap){
				
				String tableName = (String) hashtable.get("UT_TABLE_NAME");
				
				if(tableName.equalsIgnoreCase(USER_TEMPLATE_BASE_TABLE)){
					
					String attribName = (String) hashtable.get("ATTRIB_COLUMN_NAME");
										
					// An empty or null password leaves the stored one unchanged.
					if(attribName.equals("PASSWORD")){
						
						String attribValue = (String) detailsTable.get(attribName);
						//Setting null in PASSWORD can cause violation of NOT NULL constraint
						if( attribValue != null && attribValue.equalsIgnoreCase("") == false)
							updateRow.set(attribName, detailsTable.get(attribName));
						
					}else if(attribName.equals("COUNTRY_CODE") || attribName.equals("COUNTRY") || attribName.equals("COUNRTY_TWO_DIGIT_CODE")){
						// COUNTRY_CODE, COUNTRY and COUNRTY_TWO_DIGIT_CODE all follow
						// COUNTRY_CODE: a code of -1 sets whichever of the three is being
						// processed to null, so all three are cleared when all are mapped.
						// detailsTable must hold an Integer COUNTRY_CODE, or this throws.
						Integer countryCode = (Integer) detailsTable.get("COUNTRY_CODE");
						
						if(countryCode.equals(-1)){
							updateRow.set(attribName, null);
						}else {
							updateRow.set(attribName, detailsTable.get(attribName));
						}
					}else{
						// Other attributes are only overwritten when detailsTable has a non-null
						// value, so omitted keys keep their stored values.
						Object attribValue = detailsTable.get(attribName);
						if(attribValue != null){
							updateRow.set(attribName, attribValue);
						}
					}
				}
			}
			// The base row is written before the child tables are touched, so a later failure
			// leaves the new base values in place.
			updateDO.updateRow(updateRow);
			CommonUtil.getPersistence().update(updateDO);
			
			//updating multi valuded columns of the template
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
									
			// Each child table's rows for this template are deleted and rebuilt from detailsTable,
			// so an absent or empty list clears that attribute. Rows carry the existing Long id
			// directly, since no key is generated.
			for(int i=0; i<UserTemplateUtil.userTemplateMultiValuAttribs.length ; i++){
				Criteria criteria =new Criteria(Column.getColumn(UserTemplateUtil.userTemplateMultiValuAttribsTables[i] , "TEMPLATE_ID"), templateId, 0);
				CommonUtil.getPersistence().delete(criteria);
				ArrayList list = (ArrayList) detailsTable.get(UserTemplateUtil.userTemplateMultiValuAttribs[i]);
				if(UserTemplateUtil.userTemplateMultiValuAttribs[i].equalsIgnoreCase("PROTOCOL_SETTINGS") || UserTemplateUtil.userTemplateMultiValuAttribs[i].equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")){
					if(list!=null && !list.isEmpty()){
						ArrayList newList = new ArrayList();
						for (Object itr : list) {
							if(!(newList.contains(itr))){
								newList.add(itr);
							}
						}
						
						for (Object itr : newList) {
							String str = (String) itr;
							Row roww = new Row(UserTemplateUtil.userTemplateMultiValuAttribsTables[i]);
							roww.set("TEMPLATE_ID", templateId);
							roww.set(UserTemplateUtil.userTemplateMultiValuAttribs[i], str);
							dataObject.addRow(roww);
						}
						
					}
				}else{	
					if(list != null && ! list.isEmpty()){					
						for(Object obj : list ){
							Properties properties = (Properties) obj;
							Row roww = new Row(UserTemplateUtil.userTemplateMultiValuAttribsTables[i]);
							roww.set("TEMPLATE_ID", templateId);
							roww.set(UserTemplateUtil.userTemplateMultiValuAttribs[i], properties.getProperty("Distinguished_Name"));
							dataObject.addRow(roww);
						}
					}
				}
				
			}
			// All rebuilt child rows are inserted in one add, after every delete has run.
			CommonUtil.getPersistence().add(dataObject);
			
			UserPermissionsHandler.getInstance().updateTemplatePermissions( userTemplatePerms, templateId );
			
			updateCustomAttributes( templateId, customAttribsList );
			
			// ITERATE_NAMES must be a non-null Boolean; when it is false, the stored iteration
			// settings are left as they are.
			Boolean iterationEnabled = (Boolean)detailsTable.get("ITERATE_NAMES");
			
			if( iterationEnabled ) {
				
				updateIterationSettings( templateId, iterationTable );
			}
			
		}catch(Exception e){
			// Unlike the other methods here, the exception is rethrown to the caller after
			// printing.
			e.printStackTrace();
			throw e;
		}
		
	}
	
	
	/**
	 *
	 * This method is to delete the user details from corresponding
	 * tables 
	 * 
	 * @param  templateId - ID of User template to be deleted
	 * @return  returns the result message
	 *
	 * */
	
	public static String deleteTemplate( AdventNetResourceBundle rb, Long templateId ){
		
		// Templates reported as default by UserTemplateUtil.checkDefaultTemplate are refused with
		// a separate message, and nothing is deleted.
		String message = rb.getString("server.usermanagement.UserTemplateHandler.successfully_deleted_the_template"); //No I18N
		
		Boolean isDefault = UserTemplateUtil.checkDefaultTemplate(templateId);
		
		if( isDefault == false) {
			try{
				
				// Deletes by a Row holding only TEMPLATE_ID; on failure the exception message
				// replaces the success text.
				Row row = new Row("ADSMUserTemplates");
				row.set("TEMPLATE_ID", templateId);
				CommonUtil.getPersistence().delete(row); 
			
			}catch(Exception e){
				e.printStackTrace();
				message = e.getMessage();
			}
		}else{
			message = rb.getString("server.usermanagement.UserTemplateHandler.illegal_operation_default_template_cannot_be_deleted"); //No I18N
		}
		return message;
	}
	
	/**
	 * Removes every template whose TEMPLATE_DOMAIN_NAME equals domainName through
	 * CommonUtil.getPersistenceNT; returns true on success and false if the delete throws.
	 */
	public static boolean deleteDomainTemplates(String domainName){
		
		try{
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMUserTemplates", "TEMPLATE_DOMAIN_NAME"), domainName, 0) ;
			
			CommonUtil.getPersistenceNT().delete(criteria);
			
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Reads one multi-valued attribute of a template from its child table, in the order the
	 * DataObject yields the values.
	 */
	public static ArrayList<String> getMultiValues( Long templateId, String attribName){
		ArrayList<String> list = new ArrayList<String>();
		
		int index = 0 ;
		
		// Finds the attribute's index in the parallel arrays, ignoring case. With no match, index
		// stays 0 and the first child table is queried with attribName as its column; a failure
		// there is logged at INFO and the list stays empty.
		for(int i=0 ; i<UserTemplateUtil.userTemplateMultiValuAttribs.length; i++){
			String attribute = UserTemplateUtil.userTemplateMultiValuAttribs[i];
			
			if(attribute.equalsIgnoreCase(attribName)){
				index = i;
			}
		}
		try{
			
			String tableName = UserTemplateUtil.userTemplateMultiValuAttribsTables[index];
			
			Table table = Table.getTable(tableName);
			
			SelectQuery query = new SelectQueryImpl(table);
			
			query.setCriteria(new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"),templateId,0));
			
			query.addSelectColumn(Column.getColumn(tableName, "TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, attribName));
			
			DataObject dataObject =  CommonUtil.getPersistence().get(query);
			
			if(!dataObject.isEmpty()){
				
				// dataObject.get with a table and a column iterates that column's values, and each
				// is cast to String.
				Iterator iterator = dataObject.get(tableName, attribName);
				
				while(iterator.hasNext()){
					
					String element = (String) iterator.next();
					
					list.add(element);
				}
				
			}
						
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());
		}
		
		return list;
	}
	
	
	/**
	 *
	 * This method is to get details of User template from corresponding
	 * tables
	 * 
	 * @param  templateId - templateId of user template
	 * @return  returns the details of user tempalte 
	 *
	 * */
	
	public static Hashtable<String, Object> getTemplateDetails(Long templateId){
		
		Hashtable<String, Object> templateDetails = new Hashtable<String, Object>();
		
		
		// Id 0 yields defaults without reading the database: naming format values from FormatUtil
		// plus fixed string settings. templateId must not be null, because equals is called
		// outside any try.
		if(templateId.equals(0l)){
			try{
				Hashtable formatValueHash = FormatUtil.getDefaultNamingFormatSettings();

				for(String colName : UserMgmtUtil.formatColumnNames) {
					
					templateDetails.put(colName, (Long)formatValueHash.get(colName));
				}
				
				templateDetails.put("ACCOUNT_STATUS", "512");
				templateDetails.put("PASSWORD_LAST_SET", "0");
				templateDetails.put("USER_FLAGS", "0");
				templateDetails.put("PASSWORD_TYPE" , "sameasusername");
				
			}catch(Exception e){
				out.log(Level.INFO, e.getMessage());
			}
		}else{
			
			Connection connection = null;
			DataSet dataSet = null;
			
			try{
				
				Table table = Table.getTable(USER_TEMPLATE_BASE_TABLE);
				
				SelectQuery selectQuery = new SelectQueryImpl(table);
				
				Column templateIdColumn = Column.getColumn(USER_TEMPLATE_BASE_TABLE , "TEMPLATE_ID");
				
				Criteria criteria = new Criteria(templateIdColumn, templateId, 0);
				
				selectQuery.setCriteria(criteria);
								
				// All base columns are read through RelationalAPI so each value can be fetched
				// from the DataSet by column name.
				selectQuery.addSelectColumn(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "*"));
				
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				
				connection = relationalAPI.getConnection();
				
				dataSet = relationalAPI.executeQuery(selectQuery,connection);
				
				
				while(dataSet.next()){
					
					// UserTemplateUtil.allAttributes holds String arrays of column names. Only
					// non-null values are copied, so callers must treat a missing key as null.
					for(Object attributeGroup : UserTemplateUtil.allAttributes){
						
						String[] strings =  (String[]) attributeGroup;
						
						for(String attribute : strings ){
														
							Object attribValue = dataSet.getValue(attribute);
							if(attribValue != null) {
								templateDetails.put(attribute, attribValue);
							}
						}
					}
					
					//	get the PASSWORD
					templateDetails.put("PASSWORD", dataSet.getValue("PASSWORD"));
					// PASSWORD and LCS_ENABLED are put without a null check. Hashtable rejects
					// null, so a null value here throws and the details gathered so far are
					// returned after logging.
					templateDetails.put("LCS_ENABLED", dataSet.getValue("LCS_ENABLED"));
					
					// Each multi-valued attribute adds one more query through getMultiValues and
					// is stored as a list of strings, even when that list is empty.
					for (String attribute : UserTemplateUtil.userTemplateMultiValuAttribs) {
						
						ArrayList<String> list = getMultiValues(templateId,attribute);
						templateDetails.put(attribute, list);
						
					}
				}
				out.log(Level.INFO, "templateDetails : "+templateDetails);
			}catch(Exception e){
				
				out.log(Level.SEVERE,"DB Exception : "+e.getMessage());
				e.printStackTrace();
				
			}finally{
				
				// Closes both the DataSet and its connection whether or not the read succeeded.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}
		
		return templateDetails;
	}
	
	/**
	 *
	 * This method is to get naming formats associated with specific 
	 * user template from corresponding tables
	 * 
	 * @param  templateId - templateId of user template
	 * @return  returns the naming formats of particular user template plan
	 *
	 * */
	
	public static Hashtable getTemplateNamingFormats(Long templateId){
		
		// Holds the template's naming format values by column name; stays empty when the id
		// matches no row.
		Hashtable hashtable = new Hashtable() ;
		
		Connection connection = null;
		DataSet dataSet = null;
		
		try{
			
			SelectQuery selectQuery = null;
			
			String baseTableName = USER_TEMPLATE_BASE_TABLE ; 
			
			Table baseTable = Table.getTable(baseTableName);
			
			selectQuery = new SelectQueryImpl(baseTable);
			
			Column templateIdColumn = Column.getColumn(baseTableName, "TEMPLATE_ID");
	        Criteria criteria =new Criteria(templateIdColumn , templateId , 0);
			selectQuery.setCriteria(criteria);
			
			selectQuery.addSelectColumn(templateIdColumn);
			
			// Three column groups from UserTemplateUtil are selected on the base table, along with
			// TEMPLATE_ID.
			for(String attribute : UserTemplateUtil.namingTableColumns){
				selectQuery.addSelectColumn(Column.getColumn( USER_TEMPLATE_BASE_TABLE , attribute));
			}
			for(String attribute : UserTemplateUtil.exchangeNamingColumns){
				selectQuery.addSelectColumn(Column.getColumn( USER_TEMPLATE_BASE_TABLE , attribute));
			}
			for(String attribute : UserTemplateUtil.mailEnableNamingColumns){
				selectQuery.addSelectColumn(Column.getColumn( USER_TEMPLATE_BASE_TABLE , attribute));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery,connection);
			
			while(dataSet.next()){
				
				for(String attribute : UserTemplateUtil.namingTableColumns){
					
					// namingTableColumns values are put without a null check, so a null one throws
					// and ends the read; the other two groups skip nulls.
					hashtable.put(attribute, (Long) dataSet.getValue(attribute));
				}
				for(String attribute : UserTemplateUtil.exchangeNamingColumns){
					
					Long formatValue = (Long)dataSet.getValue(attribute);
					if(formatValue != null){
						hashtable.put(attribute, formatValue);
					}
				}
				for(String attribute : UserTemplateUtil.mailEnableNamingColumns){
					
					Long formatValue = (Long)dataSet.getValue(attribute);
					if(formatValue != null){
						hashtable.put(attribute, formatValue);
					}
				}
				
			}
			
		}catch(Exception e){
			out.log(Level.SEVERE,"DB Exception : "+e.getMessage());
			e.printStackTrace();
		}finally{
			
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return hashtable;
	}
	
	/**
	 * Returns the template's MAIL_SERVER_DOMAIN_NAME, or "" when the template or the value is
	 * absent.
	 */
	public static String getMailserverDNSName( Long templateId ) {
		String tableName = USER_TEMPLATE_BASE_TABLE;
		String mailServerDomainName = "";
		try {
			Criteria criteria =new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"), templateId, 0 );
			
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if(!dataObject.isEmpty()) {
				Row row  = dataObject.getRow(tableName);
				String mailServer = (String) row.get("MAIL_SERVER_DOMAIN_NAME");
				if(mailServer != null) {
					mailServerDomainName = mailServer;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailServerDomainName;
	}
	
	/**
	 * Returns TEMPLATE_DOMAIN_NAME the same way, giving "" when there is no row or the value is
	 * null.
	 */
	public static String getTemplateDomainName(Long templateId){
		
		String tableName = USER_TEMPLATE_BASE_TABLE;
		String templateDomainName = "";
		try{
			
			Criteria criteria =new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"), templateId, 0 );
			
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			
			if(!dataObject.isEmpty()){
				
				Row row  = dataObject.getRow(tableName);
				
				if( (String) row.get("TEMPLATE_DOMAIN_NAME") != null) {
					
					templateDomainName = (String) row.get("TEMPLATE_DOMAIN_NAME");
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return templateDomainName;	
	}
	
	
	/**
	 * Inserts one ADSMUTCustomAttributes row per Properties, copying each
	 * UserMgmtUtil.customAttributeProps key as a column. A null list throws and is only printed,
	 * and an empty list stores no rows.
	 */
	public static void saveCustomAttributes(Long templateId, ArrayList <Properties> customAttribsList ){
		
		try{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			for(Properties properties : customAttribsList){
				
				Row row = new Row(TEMPLATE_CUSTOM_ATTRIB_TABLE);
				
				row.set("TEMPLATE_ID", templateId);
				for(String attribute : UserMgmtUtil.customAttributeProps){
					row.set(attribute, properties.getProperty(attribute));
				}
				
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores one ADSMUTIterationSettings row for the template, holding each
	 * UserTemplateUtil.TEMPLATE_ITERATION_SETTINGS key from iterationTable; missing keys are set
	 * as null.
	 */
	public static void saveIterationSettings(Long templateId,  Hashtable iterationTable ) {
		
		try {
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			Row row = new Row( TEMPLATE_ITERATION_SETTING_TABLE );
			row.set( "TEMPLATE_ID", templateId );
			for( String attribute : UserTemplateUtil.TEMPLATE_ITERATION_SETTINGS ) {
				row.set(attribute, iterationTable.get(attribute));
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Id 0, or no stored row, gives an empty table. Otherwise each setting is copied, and because
	 * Hashtable rejects null, a null column throws and the partial table is returned.
	 */
	public static Hashtable getIterationSettings( Long templateId ){
		
		Hashtable iterationTable = new Hashtable();
		
		try{
			if( templateId.equals(0l) == false ){				
				
				Criteria criteria =new Criteria(Column.getColumn( TEMPLATE_ITERATION_SETTING_TABLE , "TEMPLATE_ID"), templateId, 0 );				
				DataObject dataObject = CommonUtil.getPersistence().get( TEMPLATE_ITERATION_SETTING_TABLE , criteria);
				
				if( dataObject.isEmpty() == false ){
					
					Row row = dataObject.getRow( TEMPLATE_ITERATION_SETTING_TABLE );
					for (String attribute : UserTemplateUtil.TEMPLATE_ITERATION_SETTINGS) {
						iterationTable.put(attribute, row.get(attribute));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return iterationTable;
	}
	
	/**
	 * Adds one ADSMUTProxyAddresses row per string as given; unlike saveTemplate, it does not
	 * remove duplicates.
	 */
	public static void saveAdditionalEmailFormats (Long templateId,  ArrayList EMAIL_PROXY_ADDRESSES ) {
		
		try {
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			for (Object object : EMAIL_PROXY_ADDRESSES) {
				
				String str = (String) object;
				
				Row row = new Row( "ADSMUTProxyAddresses" );
				row.set( "TEMPLATE_ID", templateId );
				row.set( "EMAIL_PROXY_ADDRESSES", str );

				dataObject.addRow(row);
			}
			
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the template's proxy addresses by deleting them all and then saving the new list.
	 * The two steps are separate calls, so if saving fails the old addresses are already gone.
	 */
	public static void updateAdditionalEmailFormats (Long templateId,  ArrayList EMAIL_PROXY_ADDRESSES ) {
		
		try {
			
			CommonUtil.getPersistence().delete(new Criteria( Column.getColumn("ADSMUTProxyAddresses", "TEMPLATE_ID"), templateId, 0 ));
			
			saveAdditionalEmailFormats( templateId, EMAIL_PROXY_ADDRESSES );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored proxy address values for the template, or an empty list on failure.
	 */
	public static ArrayList getAdditionalEmailFormats(Long templateId) {
		
		ArrayList arrayList = new ArrayList();
		
		try {
			
			DataObject dataObject = CommonUtil.getPersistence().get( "ADSMUTProxyAddresses" ,new Criteria( Column.getColumn("ADSMUTProxyAddresses", "TEMPLATE_ID"), templateId, 0 ));
			
			Iterator iterator = dataObject.getRows( "ADSMUTProxyAddresses" );
			
			while(iterator.hasNext()) {
				
				Row row = (Row) iterator.next();
				arrayList.add(row.get("EMAIL_PROXY_ADDRESSES"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}

	/**
	 * setProperty passes each value to Hashtable.put, so a null column in any row throws and only
	 * the earlier rows are returned.
	 */
	public static ArrayList <Properties> getCustomAttributes(Long templateId){
		
		ArrayList <Properties> arrayList = new ArrayList<Properties>();
		
		try{
			
			DataObject dataObject = CommonUtil.getPersistence().get(TEMPLATE_CUSTOM_ATTRIB_TABLE,new Criteria(Column.getColumn(TEMPLATE_CUSTOM_ATTRIB_TABLE, "TEMPLATE_ID"), templateId, 0 ));
			
			Iterator iterator = dataObject.getRows(TEMPLATE_CUSTOM_ATTRIB_TABLE);
			
			while(iterator.hasNext()) {
				
				Row row = (Row) iterator.next();
				Properties properties = new Properties();
				for(String attribute : UserMgmtUtil.customAttributeProps){				
					properties.setProperty(attribute, (String)row.get(attribute));
				}
				arrayList.add(properties);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		
		out.log(Level.INFO, "TemplateCustomAttributes : "+arrayList);
		return arrayList;
		
	}
	
	/**
	 * Replaces custom attributes by deleting and then inserting; an empty list leaves the template
	 * with no custom attribute rows.
	 */
	public static void updateCustomAttributes(Long templateId, ArrayList <Properties> customAttribsList){
		
		try{
			
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TEMPLATE_CUSTOM_ATTRIB_TABLE, "TEMPLATE_ID"),templateId,0));
			
			saveCustomAttributes(templateId, customAttribsList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces iteration settings the same way, deleting the row before saving the new one.
	 */
	public static void updateIterationSettings( Long templateId, Hashtable iterationTable ) {
		
		try {
			
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn( TEMPLATE_ITERATION_SETTING_TABLE , "TEMPLATE_ID"),templateId,0));
			
			saveIterationSettings(templateId, iterationTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to assign Technician with the templateId
	 * 
	 * @param loginId
	 * @param templateId
	 */
	public static void assignTechnician(Long loginId, String templateId) {
		try {			
			// Login id 1 is skipped entirely. For any other login, the template is appended only
			// when the login's current list is non-empty, so ["3","5"] with "7" gives
			// ["3","5","7"], while an empty list is passed on unchanged.
			if( !loginId.equals(1L) ) {
				ArrayList templateList = getTemplateList(loginId);
				if(!templateList.isEmpty()) {
					// Ids are compared as strings, matching the toString values that
					// getTemplateList returns.
					if(! templateList.contains(templateId) ) {
						templateList.add(templateId);
					}
				}
				ADMPUserHandler.addTemplates(loginId, templateList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills in domain-related fields only for a template with no TEMPLATE_DOMAIN_NAME, taking them
	 * from the login's domain details, and then writes them back with updateTemplate.
	 */
	public static void checkForUpdate(Long loginId, Long templateId){
		try{

			Hashtable hash = UserTemplateHandler.getTemplateDetails(templateId);
			String templateDomainName = (String) hash.get("TEMPLATE_DOMAIN_NAME");
			
			if(templateDomainName == null){
				Properties domainProps = HDTDomainHandler.getUserDomainDetails(loginId);
			
				templateDomainName = (String)domainProps.get("DOMAIN_NAME");
			
				hash.put("TEMPLATE_DOMAIN_NAME", templateDomainName);
				hash.put("UPN_SUFFIX", (String)domainProps.get("DOMAIN_DNS_NAME"));
				// container is built as "CN=Users," followed by the domain's
				// DEFAULT_NAMING_CONTEXT.
				hash.put("container", "CN=Users,"+(String)domainProps.get("DEFAULT_NAMING_CONTEXT"));
				hash.put("MAIL_SERVER_DOMAIN_NAME", (String)domainProps.get("DOMAIN_DNS_NAME")); 
			
				String mailEnabled = (String)hash.get("mailEnabled");
				System.out.println("Mail Enabled : ....... "+mailEnabled);
				ArrayList legacyExchList = new ArrayList();
				ArrayList storeDNList = new ArrayList();
				ArrayList adminList = new ArrayList();
				String legacyExchDN = "";
				String mailBoxStore = "";
				String exchAdminGroup = "";


				// Each lookup returns a list whose element 1 is itself a list, and its first entry
				// is used; empty or null results leave the value as "".
				ArrayList exchangeServerList = ExchangeHandler.getExchangeServers(templateDomainName);
				if(exchangeServerList != null && ! exchangeServerList.isEmpty()){
					legacyExchList = (ArrayList) exchangeServerList.get(1);
					if(legacyExchList != null && ! legacyExchList.isEmpty()){
						legacyExchDN = (String) legacyExchList.get(0);
					}
				}
				ArrayList mailStoreList = ExchangeHandler.getMailBoxStores(templateDomainName ,legacyExchDN );

				if(mailStoreList != null  && !mailStoreList.isEmpty()){

					storeDNList = (ArrayList) mailStoreList.get(1);
					if(storeDNList != null && !storeDNList.isEmpty()){
						mailBoxStore = (String) storeDNList.get(0);
					}
				}
				ArrayList exchAdminList = ExchangeUtil.getExchangeAdminGroups(templateDomainName);
				if(exchAdminList != null && !exchAdminList.isEmpty()){
					adminList = (ArrayList)exchAdminList.get(1);
					if(adminList != null && !adminList.isEmpty()){
						exchAdminGroup = (String)adminList.get(0);
					}
				}
				// mailEnabled must be present. "mailBox" sets the server and store, "mail" sets
				// the admin group, and any other value adds neither.
				if(mailEnabled.equalsIgnoreCase("mailBox")){
					hash.put("MAIL_SERVER", legacyExchDN);
					hash.put("MAIL_BOX_STORE",mailBoxStore);	
				}else if(mailEnabled.equalsIgnoreCase("mail")){
					hash.put("MS_EXCH_ADMIN_GROUP", exchAdminGroup);	
				}
				// An empty attribute list makes getAttributeTableMap return only its fixed
				// ADSMUserTemplates columns, so only those columns are updated. The empty custom
				// attribute list also makes updateCustomAttributes clear the template's custom
				// attributes.
				UserTemplateHandler.updateTemplate(templateId, hash, new ArrayList<String>(), new Hashtable(), new ArrayList<Properties>(), new Hashtable());
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	//	return list of templates available for the user
	public static ArrayList getTemplateList(Long loginId) {
		// Holds template ids as strings from the login's mapping rows; stays empty on the free and
		// standard editions or when the login has no mapping rows.
		ArrayList templateList = new ArrayList();
		try {
			if( ! ( LicenseMgr.getInstance().isFreeEdition() ) && !( LicenseMgr.getInstance().isStandardLicense() ) ) {
				Criteria crit = new Criteria( Column.getColumn("ADMPUserTemplateMapping","LOGIN_ID"), loginId, 0 );
				DataObject roleObj = CommonUtil.getPersistence().get( "ADMPUserTemplateMapping",crit );
				Iterator it = roleObj.getRows("ADMPUserTemplateMapping");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					templateList.add(r.get("TEMPLATE_ID").toString());
				}

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return templateList;
	}
	
}
