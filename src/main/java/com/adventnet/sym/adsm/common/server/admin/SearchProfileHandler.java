/*
 * Reads and writes the search-profile configuration kept in persistence tables: the profile row,
 * one row per object class, the ordered search and display columns of each class, and the domains
 * and OUs a profile searches. Read methods load a DataObject or run a select query and reshape the
 * rows into Hashtable, Properties, ArrayList or JSON structures. Write methods load every affected
 * row into one DataObject, delete and re-add child rows in memory, and then commit with a single
 * persistence update. Instance methods are reached through the lazily created singleton, while the
 * column and attribute lookups are static. Almost every method that touches the database catches
 * exceptions, prints them and returns what it has built so far, so callers get empty or partial
 * results instead of an exception.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProfileHandler {
    /**
     * The single shared instance, created the first time getInstance is called and reused after
     * that.
     */
    private static SearchProfileHandler handler = null;
    /**
     * setSearchProfileDetails walks these object classes, and each one must already have an
     * ADSMSPObjects row under profile 1. supportedObjTxt holds the same two resource keys that
     * getSearchProfileProperties assigns to user and contact.
     */
    public static String[] supportedObjClass = { "user", "contact" };
    public static String[] supportedObjTxt = { "admp.common.attrib_disp_name.users",
	    "admp.mgmt.contact_mgmt.text.contacts" };
    /**
     * The flag value kept in the IS_ENABLED columns. saveSearchProfileDetails compares incoming
     * flags with it, ignoring case.
     */
    public static String ENABLED = "1";

    /**
     * The outer null test avoids taking the class lock once the instance exists. The inner test,
     * under the lock, makes a thread that waited for the lock reuse the instance that another
     * thread has just created.
     */
    public static SearchProfileHandler getInstance() {
	if (handler == null) {
	    synchronized (SearchProfileHandler.class) {
		if (handler == null) {
		    handler = new SearchProfileHandler();
		}
	    }
	}
	return handler;
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain an instance.
     */
    private SearchProfileHandler() {
    }

    /**
     * Gives true only when the module license check passes, the limited-feature flag is not set,
     * and profile 1 is enabled or the system security setting is "false" in any case. For example,
     * a licensed install with profile 1 disabled and the setting "FALSE" gives true, and the same
     * install with "true" gives false. Any exception leaves the result false.
     */
    public boolean showPeopleFinder() {
	boolean ret = false;
	try {
	    boolean license_check = LicenseMgr.getInstance().isModuleLicensed("Employee Search");
	    if (license_check && !CommonUtil.isADMPLimitedFeatureupdated()) {
		boolean isSearchProfileEnabled = isSearchProfileEnabled(1L);
		String securitySettingsEnabled = ADSMPersUtil.getSyMParameter("DEFAULT_SYSTEM_SECURITY_SETTING_ENABLED");
		// The condition reduces to "profile enabled, or setting equals false". The string
		// comparison is reached only when the profile is disabled, so the setting's value does not
		// matter while the profile is enabled.
		if (isSearchProfileEnabled || !isSearchProfileEnabled && securitySettingsEnabled.equalsIgnoreCase("false")) {
		    ret = true;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return ret;
    }

    /**
     * Reads IS_ENABLED from the given profile row. Only the exact string "1" gives true; a missing
     * row, a null value or a failed read all give false.
     */
    public Boolean isSearchProfileEnabled(Long spId) {
	String isEnabled = "0";
	try {
	    Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, 0);
	    DataObject dO = CommonUtil.getPersistence().get("ADSMSearchProfile", c);
	    if (!dO.isEmpty()) {
		Row r = dO.getRow("ADSMSearchProfile");
		isEnabled = (String) r.get("IS_ENABLED");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Putting the literal first makes a null IS_ENABLED give false instead of throwing.
	return "1".equals(isEnabled);
    }

    /**
     * Uses the same gating as showPeopleFinder and only disables when showPeopleFinder would show
     * the feature solely because of the security setting. It returns false without writing when
     * the license fails, the limited flag is set, the setting is not "false", profile 1 is
     * missing, or an exception occurs. True means the update was committed.
     */
    public boolean disablePeopleFinder() {
	try {
	    boolean license_check = LicenseMgr.getInstance().isModuleLicensed("Employee Search");
	    String securitySettingsEnabled = ADSMPersUtil.getSyMParameter("DEFAULT_SYSTEM_SECURITY_SETTING_ENABLED");
	    // An absent parameter is treated as "false", so disabling is still allowed when the
	    // setting was never stored.
	    if (securitySettingsEnabled == null) {
		securitySettingsEnabled = "false";
	    }

	    if (!license_check || CommonUtil.isADMPLimitedFeatureupdated() || !securitySettingsEnabled.equalsIgnoreCase("false")) {
		return false;
	    }
	    // Disable the feature by disabling the search profile with id 1
	    Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), 1L, 0);
	    DataObject dO = CommonUtil.getPersistence().get("ADSMSearchProfile", c);
	    if (dO.isEmpty()) {
		return false;
	    }
	    Row r = dO.getRow("ADSMSearchProfile");
	    // The change is first recorded in the in-memory DataObject; nothing reaches the database
	    // until persistence update runs on the next lines.
	    r.set("IS_ENABLED", "0");
	    dO.updateRow(r);
	    CommonUtil.getPersistence().update(dO);
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
	return true;
    }

    /**
     * Does the same update as disablePeopleFinder but for any profile id and without the license
     * or setting checks. A missing profile is a silent no-op, and failures are only printed.
     */
    public void disableSearchProfile(Long spId) {
	try {
	    Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, 0);
	    DataObject dO = CommonUtil.getPersistence().get("ADSMSearchProfile", c);
	    if (!dO.isEmpty()) {
		Row r = dO.getRow("ADSMSearchProfile");
		r.set("IS_ENABLED", "0");
		dO.updateRow(r);
		CommonUtil.getPersistence().update(dO);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Returns every ADSMSPObjects row of the profile because no extra criteria is given.
     */
    public ArrayList getObjectClassValues(Long searchProfileId) {
	return getObjectClassValues(searchProfileId, (Criteria) null);
    }

    /**
     * Narrows the result to one object class by adding criteria on ADSMSPObjects.OBJECT_CLASS, for
     * example "user".
     */
    public ArrayList getObjectClassValues(Long searchProfileId, String objectClass) {
	Criteria crit = new Criteria(Column.getColumn("ADSMSPObjects", "OBJECT_CLASS"), objectClass, 0);
	return getObjectClassValues(searchProfileId, crit);
    }

    /**
     * Loads the profile row and its object rows in one read under criteria on the profile id,
     * adding the caller's criteria when given. It returns the ADSMSPObjects Row objects
     * themselves, so callers read OBJECT_ID, OBJECT_CLASS or IS_ENABLED from them. An unknown
     * profile or a failure gives an empty list.
     */
    public ArrayList getObjectClassValues(Long searchProfileId, Criteria crit) {
	ArrayList list = new ArrayList();
	try {
	    ArrayList tablesList = new ArrayList();
	    tablesList.add("ADSMSearchProfile");
	    tablesList.add("ADSMSPObjects");

	    Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    if (crit != null) {
		// Criteria.and returns the combined criteria rather than changing c, so the result has to
		// be assigned back.
		c = c.and(crit);
	    }
	    DataObject dataObject = CommonUtil.getPersistence().get(tablesList, c);
	    Iterator it = dataObject.getRows("ADSMSPObjects");
	    while (it.hasNext()) {
		Row r = (Row) it.next();
		list.add(r);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return list;
    }

    /**
     * Delegates to the DirectoryObjectAPI singleton; getAllAttributes uses the same lookup to get
     * attribute id ranges.
     */
    public ObjectClass getObjectClass(String objClass) {
	return DirectoryObjectAPI.getInstance().getObjectClass(objClass);
    }    
    
    /**
     * Builds one Hashtable that holds the profile's id, name and flag, one entry per object class
     * (for example "user") and ALL_OBJECT_ATTRIBUTES. It makes three reads (profile with objects,
     * search columns, display columns) and then filters the two column DataObjects in memory by
     * OBJECT_ID for each object, so each list keeps the query's PRIORITY order.
     */
    public Hashtable getSearchProfileDetails(Long searchProfileId) {
	Hashtable hashtable = new Hashtable();
	try {
	    ArrayList tablesList = new ArrayList();
	    tablesList.add("ADSMSearchProfile");
	    tablesList.add("ADSMSPObjects");

	    Criteria colCri = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), searchProfileId,
		    0);
	    DataObject dataObject = CommonUtil.getPersistence().get(tablesList, colCri);
	    // The column tables are read with explicit select queries so that they can be sorted by
	    // ascending PRIORITY. The per-object iteration below relies on that order instead of
	    // sorting again.
	    colCri = new Criteria(Column.getColumn("ADSMSPSearchColumns", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMSPSearchColumns"));
	    sq.addSelectColumn(Column.getColumn("ADSMSPSearchColumns", "*"));
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPSearchColumns", "PRIORITY"), true));
	    sq.setCriteria(colCri);
	    DataObject sCDObj = CommonUtil.getPersistence().get(sq);
	    colCri = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    sq = new SelectQueryImpl(Table.getTable("ADSMSPDisplayColumns"));
	    sq.addSelectColumn(Column.getColumn("ADSMSPDisplayColumns", "*"));
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPDisplayColumns", "PRIORITY"), true));
	    sq.setCriteria(colCri);
	    DataObject dCDObj = CommonUtil.getPersistence().get(sq);

	    Row row = dataObject.getRow("ADSMSearchProfile");
	    // Hashtable rejects null values, so a null profile column throws here, and the catch then
	    // returns the table with only the entries added so far.
	    hashtable.put("SEARCH_PROFILE_ID", row.get("SEARCH_PROFILE_ID"));
	    hashtable.put("SEARCH_PROFILE_NAME", row.get("SEARCH_PROFILE_NAME"));
	    hashtable.put("IS_ENABLED", row.get("IS_ENABLED"));

	    Iterator iterator = dataObject.getRows("ADSMSPObjects");
	    while (iterator.hasNext()) {
		Properties objProp = new Properties();
		Row objRow = (Row) iterator.next();
		Integer objId = (Integer) objRow.get("OBJECT_ID");
		String obj = (String) objRow.get("OBJECT_CLASS");
		String isObjEn = (String) objRow.get("IS_ENABLED");

		// Display columns are kept in three parallel lists in priority order: display names,
		// attribute ids, and one Properties per column with id, LDAP name, display name and
		// priority.
		ArrayList dCs = new ArrayList();
		ArrayList dCDetails = new ArrayList();
		ArrayList dCIds = new ArrayList();
		Criteria c = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "OBJECT_ID"), objId, 0);
		Iterator it = dCDObj.getRows("ADSMSPDisplayColumns", c);
		while (it.hasNext()) {
		    Row r = (Row) it.next();
		    String disName = (String) r.get("ATTRIB_DISP_NAME");
		    dCs.add(disName);

		    Properties prop = new Properties();
		    Integer disAttrId = (Integer) r.get("ATTRIB_ID");
		    dCIds.add(disAttrId);
		    prop.put("ATTRIB_ID", disAttrId);
		    prop.put("ATTRIB_LDAP_NAME", r.get("ATTRIB_LDAP_NAME"));
		    prop.put("ATTRIB_DISP_NAME", disName);
		    prop.put("PRIORITY", r.get("PRIORITY"));
		    dCDetails.add(prop);
		}

		// Search columns keep names and full details, including each column's stored LDAP_CRITERIA
		// filter, but no separate id list, unlike display columns.
		ArrayList sCs = new ArrayList();
		ArrayList sCDetails = new ArrayList();
		c = new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), objId, 0);
		Iterator it1 = sCDObj.getRows("ADSMSPSearchColumns", c);
		while (it1.hasNext()) {
		    Row r = (Row) it1.next();
		    String disName = (String) r.get("ATTRIB_DISP_NAME");
		    sCs.add(disName);

		    Properties prop = new Properties();
		    prop.put("ATTRIB_ID", r.get("ATTRIB_ID"));
		    prop.put("ATTRIB_LDAP_NAME", r.get("ATTRIB_LDAP_NAME"));
		    prop.put("ATTRIB_DISP_NAME", disName);
		    prop.put("LDAP_CRITERIA", r.get("LDAP_CRITERIA"));
		    prop.put("PRIORITY", r.get("PRIORITY"));
		    sCDetails.add(prop);
		}

		// Each object's Properties carries its own LDAP_CRITERIA and enable flag next to the
		// column lists, under the SEL_* keys that callers read.
		objProp.put("OBJECT_LDAP_CRITERIA", objRow.get("LDAP_CRITERIA"));
		objProp.put("IS_OBJECT_ENABLED", isObjEn);
		objProp.put("SEL_DIS_COLS", dCs);
		objProp.put("SEL_DIS_IDS", dCIds);
		objProp.put("SEL_SEA_CRIS", sCs);
		objProp.put("SEL_DIS_COLS_DET", dCDetails);
		objProp.put("SEL_SEA_CRIS_DET", sCDetails);
		// The entry key is the raw OBJECT_CLASS value, so a profile with user and contact objects
		// gives the keys "user" and "contact" next to the profile-level keys.
		hashtable.put(obj, objProp);
	    }

	    // The attribute catalog always covers both user and contact, whichever objects this
	    // profile holds.
	    hashtable.put("ALL_OBJECT_ATTRIBUTES", getAllAttributes(new String[] { "user", "contact" }));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return hashtable;
    }

    /**
     * Saves the submitted form to profile 1. It loads the profile, object, display-column and
     * search-column rows into one DataObject, sets the enable flags from which checkbox parameters
     * are present, replaces the column rows of each enabled class, and commits once. When search
     * is turned off, only the profile flag changes and the object and column rows stay as stored.
     */
    public void setSearchProfileDetails(HttpServletRequest request) {
	try {
	    Long spId = 1L;
	    ArrayList tablesList = new ArrayList();
	    tablesList.add("ADSMSearchProfile");
	    tablesList.add("ADSMSPObjects");
	    tablesList.add("ADSMSPDisplayColumns");
	    tablesList.add("ADSMSPSearchColumns");

	    Criteria colCri = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, 0);
	    DataObject dataObject = CommonUtil.getPersistence().get(tablesList, colCri);
	    // A checkbox counts as on whenever its parameter is present, whatever its value; an absent
	    // parameter stores "0".
	    String isEnabled = (request.getParameter("enableSearch") != null) ? "1" : "0";
	    Row spRow = dataObject.getRow("ADSMSearchProfile");
	    spRow.set("IS_ENABLED", isEnabled);
	    dataObject.updateRow(spRow);
	    if (isEnabled.equals("1")) {
		for (String obj : supportedObjClass) {
		    String isObjEn = (request.getParameter(obj + "_search") != null) ? "1" : "0";
		    Criteria crit = new Criteria(Column.getColumn("ADSMSPObjects", "OBJECT_CLASS"), obj, 0);
		    // Each supported class must already have an ADSMSPObjects row, because this method
		    // only updates object rows and never inserts them.
		    Row rObj = dataObject.getRow("ADSMSPObjects", crit);
		    Integer objId = (Integer) rObj.get("OBJECT_ID");
		    rObj.set("IS_ENABLED", isObjEn);
		    dataObject.updateRow(rObj);

		    if (isObjEn.equals("1")) {
			crit = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "OBJECT_ID"), objId, 0);
			// The object's old display columns are deleted before the new ones are added, so the
			// submitted list replaces the stored one instead of merging with it.
			dataObject.deleteRows("ADSMSPDisplayColumns", crit);
			// The expected format is comma-separated entries of "id;;;ldapName;;;displayName". For
			// example, "12;;;mail;;;E-mail,7;;;cn;;;Name" gives two rows: mail with PRIORITY 1 and
			// cn with PRIORITY 2.
			String[] selDisCols = request.getParameter(obj + "_DC_SEL").split(",");
			int priority = 1;
			for (String selDC : selDisCols) {
			    String[] vals = selDC.split(";;;");
			    Row rDC = new Row("ADSMSPDisplayColumns");
			    rDC.set("SEARCH_PROFILE_ID", spId);
			    rDC.set("OBJECT_ID", objId);
			    rDC.set("ATTRIB_ID", Integer.parseInt(vals[0]));
			    rDC.set("ATTRIB_LDAP_NAME", vals[1]);
			    rDC.set("ATTRIB_DISP_NAME", vals[2]);
			    // Priority follows submission order starting at 1, and the counter restarts at 1
			    // for the search columns below.
			    rDC.set("PRIORITY", priority++);
			    dataObject.addRow(rDC);
			}

			crit = new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), objId, 0);
			dataObject.deleteRows("ADSMSPSearchColumns", crit);
			String[] selSeaCri = request.getParameter(obj + "_SC_SEL").split(",");
			priority = 1;
			for (String selSC : selSeaCri) {
			    String[] vals = selSC.split(";;;");
			    Row rSC = new Row("ADSMSPSearchColumns");
			    rSC.set("SEARCH_PROFILE_ID", spId);
			    rSC.set("OBJECT_ID", objId);
			    rSC.set("ATTRIB_ID", Integer.parseInt(vals[0]));
			    rSC.set("ATTRIB_LDAP_NAME", vals[1]);
			    rSC.set("ATTRIB_DISP_NAME", vals[2]);
			    // The search filter is built from the LDAP name, so mail becomes
			    // "(mail=%searchString%)", with the placeholder stored literally.
			    rSC.set("LDAP_CRITERIA", "(" + vals[1] + "=%searchString%)");
			    rSC.set("PRIORITY", priority++);
			    dataObject.addRow(rSC);
			}
		    }
		}
	    }
	    // This single update writes every change made above. An exception before this point means
	    // nothing is written.
	    CommonUtil.getPersistence().update(dataObject);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Finds the configured domain whose IS_DEFAULT_DOMAIN is "true" and saves it as the profile's
     * only search domain with no OUs. It returns {domainName → {distinguishedName → empty list}},
     * the same shape getSearchDomainsAndOus returns. With no default domain, nothing is saved and
     * the result is empty.
     */
    public Hashtable updateDefaultValues(Long searchProfileId) {
	Hashtable ret = new Hashtable();
	try {
	    String distinguishedName = null;
	    String domainName = null;
	    Hashtable hash = DomainUtil.getConfiguredDomains();
	    Enumeration e = hash.keys();
	    while (e.hasMoreElements()) {
		String dn = (String) e.nextElement();
		Properties p = (Properties) hash.get(dn);
		// The keys of getConfiguredDomains are distinguished names and the values are Properties.
		// The loop stops at the first default it meets, and Hashtable iteration order decides
		// which one that is if several are flagged.
		if (p.getProperty("IS_DEFAULT_DOMAIN").equals("true")) {
		    distinguishedName = dn;
		    domainName = p.getProperty("DOMAIN_NAME");
		    break;
		}
	    }
	    if (distinguishedName != null) {
		Hashtable h = new Hashtable();
		h.put(distinguishedName, new ArrayList());
		// Passing an empty unauthorized list makes setSearchDomainsAndOus drop every loaded OU row
		// of the profile before storing this domain.
		setSearchDomainsAndOus(searchProfileId, h, (new ArrayList<String>()));
		ret.put(domainName, h);
	    }
	    return ret;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return ret;
    }
    
    /**
     * Returns {domainName → {defaultNamingContext → list of OU DNs}} for the profile. When the
     * profile has no domain rows, it first stores the default domain through updateDefaultValues
     * and returns that, so this read can write to the database.
     */
    public Hashtable getSearchDomainsAndOus(Long searchProfileId) {
	Hashtable domainAndOusList = new Hashtable();
	try {
	    DataObject dataObject = CommonUtil.getPersistence().get("ADSMSPDomains",
		    new Criteria(Column.getColumn("ADSMSPDomains", "SEARCH_PROFILE_ID"), searchProfileId, 0));
	    if (dataObject.isEmpty()) {
		domainAndOusList = updateDefaultValues(searchProfileId);
	    } else {
		Iterator iterator = dataObject.getRows("ADSMSPDomains");
		while (iterator.hasNext()) {
		    Hashtable hashtable = new Hashtable();
		    Row row2 = (Row) iterator.next();
		    Long searchDomainId = (Long) row2.get("SEARCH_DOMAIN_ID");
		    String domainName = (String) row2.get("DOMAIN_NAME");
		    // The inner key comes from the configured domain values returned by HDTDomainHandler,
		    // not from the stored row, so a domain with no configuration entry fails here and ends
		    // the loop through the catch.
		    Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,1L); 
		    String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
		    Criteria criteria = new Criteria(Column.getColumn("ADSMSPOUs", "SEARCH_DOMAIN_ID"),
			    searchDomainId,0);
		    ArrayList ousList = new ArrayList();
		    // Runs one OU query per domain row, using the domain's SEARCH_DOMAIN_ID to select its
		    // OUs.
		    DataObject object=CommonUtil.getPersistence().get("ADSMSPOUs", criteria);
		    Iterator iterator2= object.getRows("ADSMSPOUs");		     
		    while (iterator2.hasNext()) {
			Row row3 = (Row) iterator2.next();
			ousList.add((String) row3.get("OU_DISTINGUISHED_NAME"));
		     
		    }
		    hashtable.put(defaultNamingContext, ousList);
		    domainAndOusList.put(domainName, hashtable);
		}
	    }	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return domainAndOusList;
    }
    

    /**
     * Maps each stored domain name to its IS_EXCLUDE_CHILD_OU flag. Unlike getSearchDomainsAndOus
     * it writes no defaults, so a profile without domain rows gives an empty table.
     */
    public Hashtable getSearchDomainVsExcludeChildOu(Long searchProfileId) {
	Hashtable excludeChildOUHash = new Hashtable();
	try {
	    DataObject dataObject = CommonUtil.getPersistence().get("ADSMSPDomains", new Criteria(
		    Column.getColumn("ADSMSPDomains", "SEARCH_PROFILE_ID"), searchProfileId, 0));
	    if (!dataObject.isEmpty()) {
		Iterator iterator = dataObject.getRows("ADSMSPDomains");
		while (iterator.hasNext()) {
		    Hashtable hashtable = new Hashtable();
		    Row row2 = (Row) iterator.next();
		    Long searchDomainId = (Long) row2.get("SEARCH_DOMAIN_ID");
		    String domainName = (String) row2.get("DOMAIN_NAME");
		    Boolean exlcudeChildOu = (Boolean) row2.get("IS_EXCLUDE_CHILD_OU");

		    // Hashtable rejects a null flag, so a row with no value ends the loop through the
		    // catch, keeping the entries already added.
		    excludeChildOUHash.put(domainName, exlcudeChildOu);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return excludeChildOUHash;
    }
    

    /**
     * Finds the SEARCH_DOMAIN_ID of every ADSMSPDomains row whose name is in the list. No profile
     * criteria is applied, so matching rows of any profile are included. A null or empty list
     * skips the query and converts an empty list.
     */
    public Long[] getDomainsIds(ArrayList<String> domainList) {
	ArrayList domainIds = new ArrayList();
	try {
	    if (domainList != null && domainList.size() != 0) {
		String[] str = StrUtil.getStringArray(domainList);

		DataObject dataObject = CommonUtil.getPersistence().get("ADSMSPDomains",
			new Criteria(Column.getColumn("ADSMSPDomains", "DOMAIN_NAME"), str, 8));
		Iterator iterator = dataObject.getRows("ADSMSPDomains");
		while (iterator.hasNext()) {
		    Row row2 = (Row) iterator.next();
		    // Ids are gathered as strings because StrUtil.getLongArrayFromString builds the Long
		    // array from string values.
		    String domainId = row2.get("SEARCH_DOMAIN_ID").toString();
		    domainIds.add(domainId);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return StrUtil.getLongArrayFromString(domainIds);
    }
    
    /**
     * Replaces the profile's search domains and OUs; domainOUList maps a default naming context to
     * a list of OU DNs. It loads the profile's domain rows joined with its OU rows, deletes OU
     * rows, applies criteria on domain names to the domain rows, reuses or adds a row for each
     * requested domain, adds that domain's OUs, and commits once.
     */
    public void setSearchDomainsAndOus(Long searchProfileId, Hashtable domainOUList, ArrayList<String> unauthorizedDomainList) {
	try {
	    SelectQuery selDomainsAndOus = new SelectQueryImpl(Table.getTable("ADSMSPDomains"));
	    selDomainsAndOus.addSelectColumn(new Column(null,"*"));
	    Join join = new Join("ADSMSPDomains", "ADSMSPOUs", new String[] { "SEARCH_PROFILE_ID" },
		    new String[] { "SEARCH_PROFILE_ID" }, 1);
	    selDomainsAndOus.addJoin(join);
	    Criteria crit = new Criteria(Column.getColumn("ADSMSPDomains", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    selDomainsAndOus.setCriteria(crit);
	    DataObject dataObject =  CommonUtil.getPersistence().get(selDomainsAndOus);
	    if (unauthorizedDomainList != null && unauthorizedDomainList.size() != 0) {
		Long[] unAuthorizedDomainIds = getDomainsIds(unauthorizedDomainList);
		// With unauthorized domains, OU deletion is limited by criteria on those domains' ids.
		// Without them, the other branch deletes every loaded OU row.
		crit = new Criteria(Column.getColumn("ADSMSPOUs", "SEARCH_DOMAIN_ID"), unAuthorizedDomainIds, 9);
		dataObject.deleteRows("ADSMSPOUs", crit);
	    }else{
		dataObject.deleteRows("ADSMSPOUs", (Criteria)null);
	    }
	    
	    int unauthorizedCount = (unauthorizedDomainList != null) ? unauthorizedDomainList.size() : 0;
	    // The array holds both the requested and the unauthorized domain names, so both sets take
	    // part in the domain-row criteria. For example, 2 requested and 1 unauthorized give a
	    // length of 3.
	    String[] domainArr = new String[domainOUList.size() + unauthorizedCount];
	    int z = 0;
	    Enumeration enumeration = domainOUList.keys();
	    while (enumeration.hasMoreElements()) {
		String defaultNamingContext = (String) enumeration.nextElement();
		// domainOUList keys are naming contexts, while ADSMSPDomains stores domain names, so each
		// key is converted through DomainUtil before use.
		String domainName = DomainUtil.getDomainName(defaultNamingContext);
		domainArr[z++] = domainName;
	    }
	    if (unauthorizedDomainList != null) {
		for (String domainName : unauthorizedDomainList) {
		    domainArr[z++] = domainName;
		}
	    }
	    crit = new Criteria(Column.getColumn("ADSMSPDomains", "DOMAIN_NAME"), domainArr, 9);
	    dataObject.deleteRows("ADSMSPDomains", crit);
	    Enumeration enumeration1 = domainOUList.keys();
	    while (enumeration1.hasMoreElements()) {
		String defaultNamingContext = (String) enumeration1.nextElement();
		String domainName = DomainUtil.getDomainName(defaultNamingContext);

		crit = new Criteria(Column.getColumn("ADSMSPDomains", "DOMAIN_NAME"), domainName, 0);

		// A domain row still in the DataObject after the deletion is reused with its stored id;
		// otherwise a new row is added for this profile.
		Iterator it = dataObject.getRows("ADSMSPDomains", crit);
		Long domainId = null;
		UniqueValueHolder uniqueValueHolder = null;
		boolean isNew = false;
		Row domainRow = null;
		if (it.hasNext()) {
		    domainRow = (Row) it.next();
		    domainId = (Long) domainRow.get("SEARCH_DOMAIN_ID");
		} else {
		    isNew = true;
		    domainRow = new Row("ADSMSPDomains");
		    domainRow.set("SEARCH_PROFILE_ID", searchProfileId);
		    domainRow.set("DOMAIN_NAME", domainName);
		    // A new row's id column holds a UniqueValueHolder until commit. Setting that holder on
		    // the OU rows lets persistence fill in the generated id for them during the same
		    // update.
		    uniqueValueHolder = (UniqueValueHolder) domainRow.get("SEARCH_DOMAIN_ID");
		    dataObject.addRow(domainRow);
		}

		// Every key must map to a list; an empty list stores the domain with no OUs.
		ArrayList ouList = (ArrayList) domainOUList.get(defaultNamingContext);
                for (Object object : ouList) {
		    String ouName = (String) object;
		    Row ouRow = new Row("ADSMSPOUs");
		    ouRow.set("SEARCH_PROFILE_ID", searchProfileId);
		    if (isNew) {
			ouRow.set("SEARCH_DOMAIN_ID", uniqueValueHolder);
		    } else {
			ouRow.set("SEARCH_DOMAIN_ID", domainId);
		    }
		    ouRow.set("OU_DISTINGUISHED_NAME", ouName);
		    dataObject.addRow(ouRow);
		}
	    }
	    CommonUtil.getPersistence().update(dataObject);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * A wrapper that maps each naming context to an empty OU list, so the domains are stored
     * without OUs, with the same handling of unauthorized domains.
     */
    public void setSearchDomains(Long searchProfileId, String[] domains, ArrayList<String> unauthorizedDomainList) {
    	try {
    	    Hashtable domainOUList = new Hashtable();
    	    for (String defaultNamingContext : domains) {
    		domainOUList.put(defaultNamingContext, new ArrayList());
    	    }
    	    setSearchDomainsAndOus( searchProfileId, domainOUList, unauthorizedDomainList);
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
        }
    
    /**
     * For each object class, takes the ATTRIB_ID range from its ObjectClass model and lists the
     * attributes in that range, giving class name → list from getReportDisplayNames. An exception
     * on one class ends the loop and keeps the classes already done.
     */
    public Hashtable getAllAttributes(String[] objClasses) {
        Hashtable objAttributes = new Hashtable();
        try {
            for (int j = 0; j < objClasses.length; j++) {
        	ObjectClass obj = DirectoryObjectAPI.getInstance().getObjectClass(objClasses[j]);
        	Integer startRange = obj.getStartRange();
        	Integer endRange = obj.getEndRange();
        	objAttributes.put(objClasses[j], getReportDisplayNames(startRange, endRange));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objAttributes;
    }

   
    /**
     * Calls the filtering overload with no LDAP-name filter, so every attribute in the range is
     * eligible.
     */
    public ArrayList getReportDisplayNames(Integer startRange, Integer endRange) {
	return getReportDisplayNames(startRange, endRange, null);
    }

    /**
     * Runs a raw select over ADSMAttributeDetails joined with ADSMTotalReports for one fixed
     * REPORT_ID. Rows are limited by two ATTRIB_ID bounds, RELATIONAL_TYPE 0 and, optionally, a
     * list of LDAP names. It returns one Properties per distinct display name.
     */
    public ArrayList getReportDisplayNames(Integer startRange, Integer endRange, List<String> selectedLDAPParams) {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList allAttList = new ArrayList();
        ArrayList uniAttName = new ArrayList();
        try {
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable("ADSMTotalReports");
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);

            sq.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SHOW_SEARCH"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TRANSFORMER_CLASS"));
            Criteria c = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), Integer.valueOf(10001), 0);
            // Both bounds come from the ObjectClass model in getAllAttributes, which keeps each
            // class to its own block of attribute ids.
            c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), startRange, 4);
            c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), endRange, 6);
            c = c.and(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"), Long.valueOf(0), 0);
	    // An empty list adds no LDAP-name criteria, so it behaves the same as null.
	    if (selectedLDAPParams != null && !selectedLDAPParams.isEmpty()) {
		String[] selectedLDAPParamArray = selectedLDAPParams.toArray(new String[0]);
		c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), selectedLDAPParamArray, 8);
	    }
	    sq.setCriteria(c);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                String disName = (String) dataSet.getValue("ATTRIB_DISP_NAME");
                // Deduplication is by display name: if two attributes are both labelled
                // "Department", only the first one read is kept. uniAttName is a List, so each
                // check scans every name seen so far.
                if (!uniAttName.contains(disName)) {
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", (Integer) dataSet.getValue("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME", disName);
                    prop.put("ATTRIB_LDAP_NAME", (String) dataSet.getValue("ATTRIB_LDAP_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME", (String) dataSet.getValue("ATTRIB_COLUMN_NAME"));
                    prop.put("TABLE_NAME", (String) dataSet.getValue("TABLE_NAME"));
                    prop.put("RELATIONAL_TYPE", (Integer) dataSet.getValue("RELATIONAL_TYPE"));
                    prop.put("SHOW_SEARCH", (String) dataSet.getValue("SHOW_SEARCH"));
		    prop.put("DATA_HANDLER_TYPE", (Long) dataSet.getValue("DATA_HANDLER_TYPE"));
		    prop.put("TRANSFORMER_CLASS", (String) dataSet.getValue("TRANSFORMER_CLASS"));
                    allAttList.add(prop);
                    uniAttName.add(disName);
                }
            }
            dataSet.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on success and on failure, so the data set and connection are
            // handed to DBUtil for closing even after an exception; the data set was already
            // closed once on the normal path.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return allAttList;
    }



    // Returns the LDAP names of the search attributes of the given profile and object
    public static ArrayList getSearchAttributes(int spId, int objId) {
	// No sort column is added, so the names come back in the query's natural order, unlike the
	// JSON overload that sorts by PRIORITY.
	ArrayList attributeList = new ArrayList();
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSPSearchColumns"));
	    Criteria criteria = new Criteria(Column.getColumn("ADSMSPSearchColumns", "SEARCH_PROFILE_ID"), Integer.valueOf(spId),
		    0);
	    criteria = criteria.and(new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), Integer.valueOf(objId),
		    0));
	    sq.setCriteria(criteria);
	    sq.addSelectColumn(Column.getColumn("ADSMSPSearchColumns", "*"));
	    DataObject dObject = CommonUtil.getPersistence().get(sq);
	    Row r = new Row("ADSMSPSearchColumns");
	    Iterator i = dObject.getRows("ADSMSPSearchColumns");
	    while (i.hasNext()) {
		r = (Row) i.next();
		attributeList.add((String) r.get("ATTRIB_LDAP_NAME"));

	    }
	} catch (Exception e) {
	    // The message is printed before the stack trace, and the list built so far is returned.
	    System.out.println("DB Exception : " + e.getMessage());
	    e.printStackTrace();
	}
	return attributeList;
    }

    /**
     * Builds the JSON for the domain settings. With no stored domains, it saves the default domain
     * and returns only selectedDomains. Otherwise it returns selectedDomains (domain names),
     * domainVsOUList (naming context → array of {ouDN, ouPath, ouName}) and domainVsExcludeChildOU
     * (naming context → flag).
     */
    public JSONObject getSearchDomainDetails(Long searchProfileId) {
	JSONObject domainAndOusList = new JSONObject();
	try {
	    DataObject dataObject = CommonUtil.getPersistence().get("ADSMSPDomains",
		    new Criteria(Column.getColumn("ADSMSPDomains", "SEARCH_PROFILE_ID"), searchProfileId, 0));
	    // OU rows are read once without criteria and filtered per domain id in memory below,
	    // instead of one query per domain.
	    DataObject object = CommonUtil.getPersistence().get("ADSMSPOUs", (Criteria)null);
	    if (dataObject.isEmpty()) {
		JSONArray selectedDomains = new JSONArray();
		Hashtable domainHash = updateDefaultValues(searchProfileId);
		Enumeration e = domainHash.keys();
		while (e.hasMoreElements() ) {
		    String domainName = (String) e.nextElement();
		    selectedDomains.put(domainName);
		}
		domainAndOusList.put("selectedDomains", selectedDomains);

	    } else {
		JSONArray selectedDomains = new JSONArray();
		JSONObject domainVsOUList = new JSONObject();
		JSONObject domainVsExcludeChildOU = new JSONObject();
		Iterator iterator = dataObject.getRows("ADSMSPDomains");
		while (iterator.hasNext()) {
		    JSONObject hashtable = new JSONObject();
		    Row row2 = (Row) iterator.next();
		    Long searchDomainId = (Long) row2.get("SEARCH_DOMAIN_ID");
		    String domainName = (String) row2.get("DOMAIN_NAME");
		    boolean isExcludeChildOu = (Boolean)row2.get("IS_EXCLUDE_CHILD_OU");
		    // The naming context from DomainInfoCache keys both JSON maps, while selectedDomains
		    // lists plain domain names, so the UI receives both forms.
		    String domainDNName = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
		    selectedDomains.put(domainName);
		    domainVsExcludeChildOU.put(domainDNName, isExcludeChildOu);
		    
		    Criteria criteria = new Criteria(Column.getColumn("ADSMSPOUs", "SEARCH_DOMAIN_ID"), searchDomainId, 0);
		    JSONArray ouList = new JSONArray();
		    Iterator iterator2 = object.getRows("ADSMSPOUs",criteria);
		     while(iterator2.hasNext())
		     {
			 Row ouRow = (Row)iterator2.next();
			 String ouDN = (String)ouRow.get("OU_DISTINGUISHED_NAME");
			 JSONObject ouProp = new JSONObject();
			 // An OU equal to the domain root, ignoring case, is labelled with the domain name for
			 // both path and name. Any other OU gets its path and name from OUUtil.
			 if(ouDN.equalsIgnoreCase(domainDNName)){
			     ouProp.put("ouDN", ouDN);
			     ouProp.put("ouPath", domainName);
			     ouProp.put("ouName", domainName);
			 }else{
			     Properties prop = OUUtil.getOULocationProp(domainName, ouDN, domainDNName);
			     ouProp.put("ouDN", ouDN);
			     ouProp.put("ouPath", prop.getProperty("OU_PATH"));
			     ouProp.put("ouName", prop.getProperty("OU_NAME"));
			 }
			 ouList.put(ouProp);
		     }
		     domainVsOUList.put(domainDNName, ouList);
		}
		domainAndOusList.put("selectedDomains", selectedDomains);
		domainAndOusList.put("domainVsOUList", domainVsOUList);
		domainAndOusList.put("domainVsExcludeChildOU", domainVsExcludeChildOU);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return domainAndOusList;
    }

    /**
     * The JSON counterpart of getSearchProfileDetails. It makes the same three reads and returns
     * the profile's id, name and flag plus an "objects" array. Each object carries its id, class,
     * label key, LDAP criteria, enable flag, and priority-ordered column ids and details. Its keys
     * objectName, IS_ENABLED, selDispColDetails and selSearchCritDetails are the ones
     * saveSearchProfileDetails reads back.
     */
    public JSONObject getSearchProfileProperties(Long searchProfileId) {

	JSONObject hashtable = new JSONObject();
	try {
	    ArrayList tablesList = new ArrayList();
	    tablesList.add("ADSMSearchProfile");
	    tablesList.add("ADSMSPObjects");

	    Criteria colCri = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), searchProfileId,
		    0);
	    DataObject dataObject = CommonUtil.getPersistence().get(tablesList, colCri);
	    colCri = new Criteria(Column.getColumn("ADSMSPSearchColumns", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMSPSearchColumns"));
	    sq.addSelectColumn(Column.getColumn("ADSMSPSearchColumns", "*"));
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPSearchColumns", "PRIORITY"), true));
	    sq.setCriteria(colCri);
	    DataObject sCDObj = CommonUtil.getPersistence().get(sq);
	    colCri = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    sq = new SelectQueryImpl(Table.getTable("ADSMSPDisplayColumns"));
	    sq.addSelectColumn(Column.getColumn("ADSMSPDisplayColumns", "*"));
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPDisplayColumns", "PRIORITY"), true));
	    sq.setCriteria(colCri);
	    DataObject dCDObj = CommonUtil.getPersistence().get(sq);

	    Row row = dataObject.getRow("ADSMSearchProfile");
	    hashtable.put("SEARCH_PROFILE_ID", row.get("SEARCH_PROFILE_ID"));
	    hashtable.put("SEARCH_PROFILE_NAME", row.get("SEARCH_PROFILE_NAME"));
	    hashtable.put("IS_ENABLED", (String) row.get("IS_ENABLED"));

	    JSONArray avaliableObjects = new JSONArray();
	    Iterator iterator = dataObject.getRows("ADSMSPObjects");
	    while (iterator.hasNext()) {
		JSONObject objProp = new JSONObject();
		Row objRow = (Row) iterator.next();
		Integer objId = (Integer) objRow.get("OBJECT_ID");
		String obj = (String) objRow.get("OBJECT_CLASS");
		String isObjEn = (String) objRow.get("IS_ENABLED");

		JSONArray dCs = new JSONArray();
		JSONArray dCDetails = new JSONArray();
		JSONArray dCIds = new JSONArray();
		Criteria c = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "OBJECT_ID"), objId, 0);
		Iterator it = dCDObj.getRows("ADSMSPDisplayColumns", c);
		while (it.hasNext()) {
		    Row r = (Row) it.next();
		    String disName = (String) r.get("ATTRIB_DISP_NAME");
		    dCs.put(disName);

		    JSONObject prop = new JSONObject();
		    Integer disAttrId = (Integer) r.get("ATTRIB_ID");
		    dCIds.put(disAttrId);
		    prop.put("ATTRIB_ID", disAttrId);
		    prop.put("ATTRIB_LDAP_NAME", (String) r.get("ATTRIB_LDAP_NAME"));
		    prop.put("ATTRIB_DISP_NAME", disName);
		    prop.put("PRIORITY", (Integer) r.get("PRIORITY"));
		    dCDetails.put(prop);
		}

		JSONArray sCs = new JSONArray();
		JSONArray sCDetails = new JSONArray();
		// Search-criteria ids are listed separately here, which the Hashtable version does not do,
		// so the UI can preselect by id.
		JSONArray sCIds = new JSONArray();
		c = new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), objId, 0);
		Iterator it1 = sCDObj.getRows("ADSMSPSearchColumns", c);
		while (it1.hasNext()) {
		    Row r = (Row) it1.next();
		    Integer sCAttribId = (Integer) r.get("ATTRIB_ID");
		    sCIds.put(sCAttribId);
		    String disName = (String) r.get("ATTRIB_DISP_NAME");
		    sCs.put(disName);

		    JSONObject prop = new JSONObject();
		    prop.put("ATTRIB_ID", sCAttribId);
		    prop.put("ATTRIB_LDAP_NAME", (String) r.get("ATTRIB_LDAP_NAME"));
		    prop.put("ATTRIB_DISP_NAME", disName);
		    prop.put("LDAP_CRITERIA", (String) r.get("LDAP_CRITERIA"));
		    prop.put("PRIORITY", (Integer) r.get("PRIORITY"));
		    sCDetails.put(prop);
		}
		objProp.put("objectId", objId);
		objProp.put("objectName", obj);
		// Every class other than "user", ignoring case, gets the contacts label key.
		if (obj.equalsIgnoreCase("user")) {
		    objProp.put("objectDispName", "admp.common.attrib_disp_name.users");
		} else {
		    objProp.put("objectDispName", "admp.mgmt.contact_mgmt.text.contacts");
		}
		// The cast to Object selects JSONObject's put(String, Object) overload for the stored
		// criteria value.
		objProp.put("objectLdapCrit", (Object) objRow.get("LDAP_CRITERIA"));
		objProp.put("IS_ENABLED", isObjEn);
		objProp.put("selDispIds", dCIds);
		objProp.put("selSearchCritIds", sCIds);
		objProp.put("selDispColDetails", dCDetails);
		objProp.put("selSearchCritDetails", sCDetails);
		avaliableObjects.put(objProp);
	    }

	    hashtable.put("objects", avaliableObjects);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return hashtable;
    }
    
 
    
    /**
     * The JSON counterpart of setSearchProfileDetails, always for profile 1. Only the objects
     * listed in "objects" are touched, each one's column rows are replaced when it is enabled, and
     * everything is committed in one update.
     */
    public void saveSearchProfileDetails(JSONObject profileDetails) {
	try {
	    Long spId = 1L;
	    ArrayList tablesList = new ArrayList();
	    tablesList.add("ADSMSearchProfile");
	    tablesList.add("ADSMSPObjects");
	    tablesList.add("ADSMSPDisplayColumns");
	    tablesList.add("ADSMSPSearchColumns");
	    Criteria colCri = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, 0);
	    DataObject dataObject = CommonUtil.getPersistence().get(tablesList, colCri);
	    // toString lets a numeric 1 or the string "1" both match ENABLED.
	    String isEnabled = profileDetails.get("IS_ENABLED").toString();
	    Row spRow = dataObject.getRow("ADSMSearchProfile");
	    spRow.set("IS_ENABLED", isEnabled);
	    dataObject.updateRow(spRow);
	    if (isEnabled.equalsIgnoreCase(ENABLED)) {
		JSONArray objects = profileDetails.getJSONArray("objects");
		for(int i=0; i<objects.length(); i++){
		    JSONObject objectProp = (JSONObject) objects.get(i);
		    String isObjEn = objectProp.get("IS_ENABLED").toString();
		    String obj = objectProp.getString("objectName");
		    Criteria crit = new Criteria(Column.getColumn("ADSMSPObjects", "OBJECT_CLASS"), obj, 0);
		    // Each listed objectName must match an existing ADSMSPObjects row of profile 1; rows
		    // are never inserted here.
		    Row rObj = dataObject.getRow("ADSMSPObjects", crit);
		    Integer objId = (Integer) rObj.get("OBJECT_ID");
		    rObj.set("IS_ENABLED", isObjEn);
		    dataObject.updateRow(rObj);

		    if (isObjEn.equalsIgnoreCase(ENABLED)) {
			crit = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "OBJECT_ID"), objId, 0);
			dataObject.deleteRows("ADSMSPDisplayColumns", crit);
			JSONArray selDisCols = objectProp.getJSONArray("selDispColDetails");
			int priority = 1;
			for (int j= 0; j<selDisCols.length(); j++) {
			    JSONObject vals = (JSONObject)selDisCols.get(j);
			    Row rDC = new Row("ADSMSPDisplayColumns");
			    rDC.set("SEARCH_PROFILE_ID", spId);
			    rDC.set("OBJECT_ID", objId);
			    // ATTRIB_ID must be a JSON integer for this cast; a string such as "12" throws,
			    // and the catch then skips the final update, so nothing is saved.
			    rDC.set("ATTRIB_ID", (Integer)vals.get("ATTRIB_ID"));
			    rDC.set("ATTRIB_LDAP_NAME", vals.getString("ATTRIB_LDAP_NAME"));
			    rDC.set("ATTRIB_DISP_NAME", vals.getString("ATTRIB_DISP_NAME"));
			    // PRIORITY is taken from each entry rather than from its position, so the input's
			    // ordering values, including gaps or ties, are stored as given.
			    rDC.set("PRIORITY", Integer.valueOf(vals.getInt("PRIORITY")));
			    dataObject.addRow(rDC);
			}

			crit = new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), objId, 0);
			dataObject.deleteRows("ADSMSPSearchColumns", crit);
			JSONArray selCritCols = objectProp.getJSONArray("selSearchCritDetails");
			priority = 1;
			for (int j= 0; j<selCritCols.length(); j++) {
			    JSONObject vals = (JSONObject)selCritCols.get(j);
			    Row rSC = new Row("ADSMSPSearchColumns");
			    rSC.set("SEARCH_PROFILE_ID", spId);
			    rSC.set("OBJECT_ID", objId);
			    rSC.set("ATTRIB_ID", (Integer)vals.get("ATTRIB_ID"));
			    rSC.set("ATTRIB_LDAP_NAME", vals.getString("ATTRIB_LDAP_NAME"));
			    rSC.set("ATTRIB_DISP_NAME", vals.getString("ATTRIB_DISP_NAME"));
			    // The filter is built the same way as in setSearchProfileDetails, for example cn
			    // becomes "(cn=%searchString%)".
			    rSC.set("LDAP_CRITERIA", "(" + vals.getString("ATTRIB_LDAP_NAME") + "=%searchString%)");
			    rSC.set("PRIORITY", Integer.valueOf(vals.getInt("PRIORITY")));
			    dataObject.addRow(rSC);
			}
		    }
		}
	    }
	    CommonUtil.getPersistence().update(dataObject);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Without an exclude map, every selected domain is stored with IS_EXCLUDE_CHILD_OU false.
     */
    public void saveSearchDomainsAndOus(Long searchProfileId, JSONArray selectedDomains, JSONObject domainOUList) {
	saveSearchDomainsAndOus(searchProfileId, selectedDomains, domainOUList, new JSONObject());
    }
    
    /**
     * The JSON counterpart of setSearchDomainsAndOus. Both maps are keyed by the naming context
     * that DomainInfoCache gives for each selected domain name. Every loaded OU row is deleted,
     * the domain rows are filtered against the selected names, kept rows get their exclude flag
     * updated, new ones are created, and the OUs are re-added before one commit.
     */
    public void saveSearchDomainsAndOus(Long searchProfileId, JSONArray selectedDomains, JSONObject domainOUList, JSONObject domainVsExcludeChildOU) {
 	try {
 	    SelectQuery selDomainsAndOus = new SelectQueryImpl(Table.getTable("ADSMSPDomains"));
 	    selDomainsAndOus.addSelectColumn(new Column(null,"*"));
 	    Join join = new Join("ADSMSPDomains", "ADSMSPOUs", new String[] { "SEARCH_PROFILE_ID" },
 		    new String[] { "SEARCH_PROFILE_ID" }, 1);
 	    selDomainsAndOus.addJoin(join);
 	    Criteria crit = new Criteria(Column.getColumn("ADSMSPDomains", "SEARCH_PROFILE_ID"), searchProfileId, 0);
 	    selDomainsAndOus.setCriteria(crit);
 	    DataObject dataObject =  CommonUtil.getPersistence().get(selDomainsAndOus);
 	   
 	    // Every OU row of the profile is dropped here, so the OUs sent for each domain fully
 	    // replace the stored ones.
 	    dataObject.deleteRows("ADSMSPOUs", (Criteria)null);
 	    String[] domainArr = new String[selectedDomains.length()];
 	    
 	    for (int i = 0; i<selectedDomains.length();i++) {
 		domainArr[i] = (String)selectedDomains.get(i);
 	    }
	    crit = new Criteria(Column.getColumn("ADSMSPDomains", "DOMAIN_NAME"), domainArr, 9);
	    dataObject.deleteRows("ADSMSPDomains", crit);
 	    
 	    for (int i = 0; i<selectedDomains.length();i++) {
		String domainName = (String)selectedDomains.get(i);
		String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
		boolean isExcludeChildOu = false;
		// A domain missing from the exclude map keeps the default of false.
		if(domainVsExcludeChildOU.has(defaultNamingContext)){
		    isExcludeChildOu = (Boolean) domainVsExcludeChildOU.get(defaultNamingContext);
		}
		
		crit = new Criteria(Column.getColumn("ADSMSPDomains", "DOMAIN_NAME"), domainName, 0);

		Iterator it = dataObject.getRows("ADSMSPDomains", crit);
		Long domainId = null;
		UniqueValueHolder uniqueValueHolder = null;
		boolean isNew = false;
		Row domainRow = null;
		if (it.hasNext()) {
		    domainRow = (Row) it.next();
		    domainId = (Long) domainRow.get("SEARCH_DOMAIN_ID");
		    domainRow.set("IS_EXCLUDE_CHILD_OU", Boolean.valueOf(isExcludeChildOu));
		    dataObject.updateRow(domainRow);
		} else {
		    isNew = true;
		    domainRow = new Row("ADSMSPDomains");
		    domainRow.set("SEARCH_PROFILE_ID", searchProfileId);
		    domainRow.set("DOMAIN_NAME", domainName);
		    domainRow.set("IS_EXCLUDE_CHILD_OU", Boolean.valueOf(isExcludeChildOu));
		    uniqueValueHolder = (UniqueValueHolder) domainRow.get("SEARCH_DOMAIN_ID");
		    dataObject.addRow(domainRow);
		}

		// Every selected domain needs an entry in domainOUList under its naming context.
		// JSONObject.get throws on a missing key, and the catch then skips the update, so nothing
		// is saved.
		JSONArray ouList = (JSONArray) domainOUList.get(defaultNamingContext);
                for (int j= 0; j<ouList.length(); j++) {
                    JSONObject ou = (JSONObject)ouList.get(j);
                    String ouDNName = ou.getString("ouDN");
                    // The domain root is skipped when child OUs are excluded
                    if(ouDNName.equalsIgnoreCase(defaultNamingContext)&&isExcludeChildOu){
                	continue;
                    }
		    Row ouRow = new Row("ADSMSPOUs");
		    ouRow.set("SEARCH_PROFILE_ID", searchProfileId);
		    if (isNew) {
			ouRow.set("SEARCH_DOMAIN_ID", uniqueValueHolder);
		    } else {
			ouRow.set("SEARCH_DOMAIN_ID", domainId);
		    }
		    ouRow.set("OU_DISTINGUISHED_NAME", ou.getString("ouDN"));
		    dataObject.addRow(ouRow);
		}
	    }
	    CommonUtil.getPersistence().update(dataObject);
 	} catch (Exception e) {
 	    e.printStackTrace();
 	}
     }
    
    /**
     * Groups the profile's search columns by OBJECT_ID, each group in PRIORITY order, and adds
     * ATTRIB_COLUMN_NAME and TABLE_NAME from the joined attribute details.
     */
    public static Hashtable<Integer,ArrayList<Properties>> getSearchProfileColumns(Long searchProfileId) {
	Hashtable<Integer,ArrayList<Properties>> columnList = new Hashtable<Integer,ArrayList<Properties>>();
	try {
	    Criteria colCri = new Criteria(Column.getColumn("ADSMSPSearchColumns", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSPSearchColumns"));
	    Join join = new Join(Table.getTable("ADSMSPSearchColumns"), Table.getTable("ADSMAttributeDetails"), new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" },
		    2);
	    sq.addJoin(join);
	    sq.addSelectColumn(Column.getColumn("ADSMSPSearchColumns", "*"));
	    sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	    sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
	    sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPSearchColumns", "PRIORITY"), true));
	    sq.setCriteria(colCri);
	    DataObject dCDObj = CommonUtil.getPersistence().get(sq);
		Iterator it = dCDObj.getRows("ADSMSPSearchColumns");
		while (it.hasNext()) {
		    Row r = (Row) it.next();
		    Integer objectId = (Integer)r.get("OBJECT_ID");
		    ArrayList<Properties> columns = new ArrayList<Properties>();
		    // The first row of an object creates and registers its list; later rows of the same
		    // object append to that list.
		    if(columnList.containsKey(objectId)){
			columns = columnList.get(objectId);
		    }else{
			columnList.put(objectId,columns);	
		    }
		    String disName = (String) r.get("ATTRIB_DISP_NAME");
		    Properties prop = new Properties();
		    Integer disAttrId = (Integer) r.get("ATTRIB_ID");
		    Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), disAttrId, 0);
		    // The joined attribute row is found again in the same DataObject by ATTRIB_ID, which
		    // is how its column and table names are paired with this search column.
		    Row attribRow = dCDObj.getRow("ADSMAttributeDetails", c);
		    String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		    prop.put("ATTRIB_ID", disAttrId);
		    prop.put("ATTRIB_LDAP_NAME", (String) r.get("ATTRIB_LDAP_NAME"));
		    prop.put("ATTRIB_DISP_NAME", disName);
		    prop.put("ATTRIB_COLUMN_NAME", columnName);
		    prop.put("TABLE_NAME", (String) attribRow.get("TABLE_NAME"));
		    prop.put("PRIORITY", (Integer) r.get("PRIORITY"));
		    columns.add(prop);
		}
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return columnList;
    }
    
    
    /**
     * Like getSearchProfileColumns, but for the display columns of one object, returned as a flat
     * JSON array in PRIORITY order.
     */
    public static JSONArray getSearchProfileDisplayColumns(Long searchProfileId, Integer objectId) {
	JSONArray columns = new JSONArray();
	try {
	    Criteria colCri = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "SEARCH_PROFILE_ID"), searchProfileId, 0);
	    colCri = colCri.and(new Criteria(Column.getColumn("ADSMSPDisplayColumns", "OBJECT_ID"), objectId, 0));
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSPDisplayColumns"));
	    Join join = new Join(Table.getTable("ADSMSPDisplayColumns"), Table.getTable("ADSMAttributeDetails"), new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" },
		    2);
	    sq.addJoin(join);
	    sq.addSelectColumn(Column.getColumn("ADSMSPDisplayColumns", "*"));
	    sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	    sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
	    sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPDisplayColumns", "PRIORITY"), true));
	    sq.setCriteria(colCri);
	    DataObject dCDObj = CommonUtil.getPersistence().get(sq);
		Iterator it = dCDObj.getRows("ADSMSPDisplayColumns");
		while (it.hasNext()) {
		    Row r = (Row) it.next();
		    String disName = (String) r.get("ATTRIB_DISP_NAME");
		    JSONObject prop = new JSONObject();
		    Integer disAttrId = (Integer) r.get("ATTRIB_ID");
		    Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), disAttrId, 0);
		    Row attribRow = dCDObj.getRow("ADSMAttributeDetails", c);
		    String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		    prop.put("ATTRIB_ID", disAttrId);
		    prop.put("ATTRIB_LDAP_NAME", (String) r.get("ATTRIB_LDAP_NAME"));
		    prop.put("ATTRIB_DISP_NAME", disName);
		    prop.put("ATTRIB_COLUMN_NAME", columnName);
		    prop.put("TABLE_NAME", (String) attribRow.get("TABLE_NAME"));
		    prop.put("PRIORITY", (Integer) r.get("PRIORITY"));
		    columns.put(prop);
		}
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return columns;
    }    
    
    // Adds the search attributes of the given profile and object, with localized labels, to attributeList
    public static void getSearchAttributes(Long adSearchProfileId, int objId, AdventNetResourceBundle rb, JSONArray attributeList) {
	// Appends in PRIORITY order after whatever attributeList already holds. LABEL resolves the
	// stored display name as a resource key, and if that lookup throws, the rows already added
	// stay in the array.
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSPSearchColumns"));
	    Criteria criteria = new Criteria(Column.getColumn("ADSMSPSearchColumns", "SEARCH_PROFILE_ID"), adSearchProfileId, 0);
	    criteria = criteria.and(new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), Integer.valueOf(objId), 0));
	    sq.setCriteria(criteria);
	    sq.addSortColumn(new SortColumn(Column.getColumn("ADSMSPSearchColumns", "PRIORITY"), true));
	    sq.addSelectColumn(Column.getColumn("ADSMSPSearchColumns", "*"));
	    DataObject dObject = CommonUtil.getPersistence().get(sq);
	    Iterator i = dObject.getRows("ADSMSPSearchColumns");
	    while (i.hasNext()) {
		Row r = (Row) i.next();
		JSONObject attrib = new JSONObject();
		attrib.put("VALUE", (Object) r.get("ATTRIB_LDAP_NAME"));
		attrib.put("LABEL", rb.getString((String) r.get("ATTRIB_DISP_NAME")));
		attrib.put("ATTRIB_ID", (Object) r.get("ATTRIB_ID"));
		attributeList.put(attrib);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Maps OBJECT_ID to the list of LDAP names for several objects in one query. An object with no
     * search columns gets no key, so callers must handle a missing entry.
     */
    public static Hashtable getSearchAttributes(int spId, int[] objId) {
   	Hashtable objVsAttributes = new Hashtable();
   	try {
   	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSPSearchColumns"));
   	    Criteria criteria = new Criteria(Column.getColumn("ADSMSPSearchColumns", "SEARCH_PROFILE_ID"), Integer.valueOf(spId),
   		    0);
   	    criteria = criteria.and(new Criteria(Column.getColumn("ADSMSPSearchColumns", "OBJECT_ID"), objId,
   		    8));
   	    sq.setCriteria(criteria);
   	    sq.addSelectColumn(Column.getColumn("ADSMSPSearchColumns", "*"));
   	    DataObject dObject = CommonUtil.getPersistence().get(sq);
   	    Row r = new Row("ADSMSPSearchColumns");
   	    Iterator i = dObject.getRows("ADSMSPSearchColumns");
   	    while (i.hasNext()) {
   		r = (Row) i.next();
   		// The key is autoboxed to Integer, so callers look entries up with Integer object ids.
   		int objectId = (Integer) r.get("OBJECT_ID");
   		ArrayList attributeList;
   		if(objVsAttributes.containsKey(objectId)){
   		    attributeList = (ArrayList) objVsAttributes.get(objectId);
   		}else{
   		    attributeList = new ArrayList();
   		    objVsAttributes.put(objectId, attributeList);
   		}
   		attributeList.add((String) r.get("ATTRIB_LDAP_NAME"));
   	    }
   	} catch (Exception e) {
   	    e.printStackTrace();
   	}
   	return objVsAttributes;
       }    

    
    /**
     * Gets the AD attribute list from ADSMAttributeDetails for the selected parameters.
     * 
     * @param selectedParams
     *            List of selected attributes (LDAP names).
     * @param joinTable
     *            Table from where the selected params comes.
     * @param profileId
     *            Profile ID
     * @param objectId
     *            Object ID, or null for all objects.
     * @return ArrayList, list of all selected parameters and their mapping columns from ADSMAttributeDetails.
     */
    public static ArrayList getSPAttributeList(List<String> selectedParams, String joinTable, Long profileId,Integer objectId){
        // Reorders the arguments into the five-argument form, with no mandatory attribute ids.
        return getSPAttributeList(joinTable, profileId, null ,selectedParams, objectId);
    }
    /**
     * Gets the AD attribute list including the mandatory params of the UI table.
     * 
     * @param joinTable
     *            Table from where the attributes comes.
     * @param profileId
     *            Profile ID
     * @param uiMandatoryAttribs
     *            List of mandatory attribute ids.
     * @return ArrayList, list of the attributes and their mapping columns from ADSMAttributeDetails.
     */
    public static ArrayList getSPAttributeList(String joinTable, Long profileId,ArrayList uiMandatoryAttribs){
        // Passes no LDAP-name filter and no object id, so only the profile criteria and the
        // mandatory ids apply.
        return getSPAttributeList(joinTable, profileId, uiMandatoryAttribs ,null, null);
    }
    /**
     * Gets the AD attribute list using joinTable and profileID.
     * 
     * @param joinTable
     *            Table from where the attributes comes.
     * @param profileID
     *            Profile ID
     * @return ArrayList, list of all attributes and their mapping columns from ADSMAttributeDetails.
     */
    public static ArrayList getSPAttributeList(String joinTable, Long profileID){        
        return getSPAttributeList(joinTable, profileID, null , null, null);
    }
    /**
     * Gets the AD attribute list using joinTable, profileID and objectId.
     * 
     * @param joinTable
     *            Table from where the attributes comes.
     * @param profileID
     *            Profile ID
     * @param objectId
     *            Object ID
     * @return ArrayList, list of all attributes and their mapping columns from ADSMAttributeDetails.
     */ 
    public static ArrayList getSPAttributeList(String joinTable, Long profileID,Integer objectId){        
        return getSPAttributeList(joinTable, profileID, null , null, objectId);
    }
    
    /**
     * Gets the mapping details of the attributes of the given profile from ADSMAttributeDetails,
     * optionally filtered by LDAP names and object, plus the given mandatory attributes.
     * 
     * @param joinTable
     *            Table from where the attributes comes.
     * @param profileID
     *            Profile ID
     * @param uiMandatoryAttribs
     *            List of mandatory attribute ids, or null.
     * @param selectedLDAPParams
     *            List of selected LDAP names, or null.
     * @param objectId
     *            Object ID, or null.
     * @return ArrayList
     */

    public static ArrayList getSPAttributeList(String joinTable, Long profileID,ArrayList uiMandatoryAttribs, List<String> selectedLDAPParams, Integer objectId){
        // Criteria are combined in order: profile id AND LDAP names, then OR mandatory ids, then
        // AND object id. Because each step wraps everything built so far, mandatory ids can bring
        // in rows outside the profile or name filter, and the object filter applies to the whole
        // result.
        String baseTableName = "ADSMAttributeDetails";
        ArrayList attributeList = new ArrayList();
        try{            
            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
            Criteria crit = new Criteria(Column.getColumn(joinTable, "SEARCH_PROFILE_ID"), profileID, 0);
	    if (selectedLDAPParams != null && !selectedLDAPParams.isEmpty()) {
		String[] selectedLDAPParamArray = selectedLDAPParams.toArray(new String[0]);
		Criteria criteria = new Criteria(Column.getColumn(baseTableName, "ATTRIB_LDAP_NAME"),selectedLDAPParamArray, 8);
		crit = crit.and(criteria);
	    }             
            if(uiMandatoryAttribs != null){
                 Criteria criteria = new Criteria(Column.getColumn(baseTableName, "ATTRIB_ID"), StrUtil.getIntArray(uiMandatoryAttribs), 8);
                 crit = crit.or(criteria);             
            } 
            
		if (objectId != null) {
		    Criteria criteria = new Criteria(Column.getColumn(joinTable, "OBJECT_ID"), objectId, 0);
		    crit = crit.and(criteria);

		}
		sq.setCriteria(crit);
            // The join on ATTRIB_ID links attribute details to joinTable rows. Results are read
            // from the attribute-details side and sorted by joinTable's PRIORITY.
            sq.addJoin(new Join(baseTableName,joinTable,
                    new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"}, 1));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn(joinTable,"PRIORITY"), true));            
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObject.getRows(baseTableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties prop = new Properties();
                // Properties rejects null values, so an attribute row with a null column ends the
                // loop through the catch, keeping the entries already built.
                prop.put("ATTRIB_COLUMN_NAME", r.get("ATTRIB_COLUMN_NAME"));
                prop.put("ATTRIB_DISP_NAME", r.get("ATTRIB_DISP_NAME"));
                prop.put("ATTRIB_LDAP_NAME", r.get("ATTRIB_LDAP_NAME"));
		prop.put("DATA_HANDLER_TYPE", r.get("DATA_HANDLER_TYPE"));
                prop.put("TABLE_NAME", r.get("TABLE_NAME"));
                prop.put("ATTRIB_ID", r.get("ATTRIB_ID"));  
                prop.put("IS_SORT", r.get("IS_SORT"));
                prop.put("SHOW_SEARCH", r.get("SHOW_SEARCH"));
                attributeList.add(prop);
            }            
        }catch(Exception e){
            e.printStackTrace();
        }
        return attributeList;
    }
    
    /**
     * This method is used to get LDAP parameter List
     * 
     * @param tableName
     *            Search Profile Table Name
     * @param searchProfileId
     *            Search Profile ID
     * @return ArrayList Ldap parameter
     */
    public static ArrayList getLDAPAttributeList(String tableName, Long searchProfileId) {
	// Returns the profile's LDAP names from the given column table in PRIORITY order, across all
	// objects of the profile.
	ArrayList attribs = new ArrayList();
	DataObject dataObject = null;
	String[] propArray = new String[] { "ATTRIB_LDAP_NAME" };
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	Criteria crit = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
	sq.setCriteria(crit);
	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY"), true));
	sq.addSelectColumn(Column.getColumn(tableName, "*"));
	try {
	    dataObject = CommonUtil.getPersistence().get(sq);
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	try {
	    Iterator it = dataObject.getRows(tableName);
	    while (it.hasNext()) {
		Row row = (Row) it.next();
		attribs.add(row.get("ATTRIB_LDAP_NAME"));
	    }
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	return attribs;
    }

    /**
     * This method is used to get LDAP parameter List
     * 
     * @param tableName
     *            Search Profile Table Name
     * @param searchProfileId
     *            Search Profile ID
     * @param objectId
     *            Object ID
     * @return ArrayList Ldap parameter
     */
    public static ArrayList getLDAPAttributeList(String tableName, Long searchProfileId,int objectId) {
	// Same as the two-argument form but limited to one object; the list is typed as String since
	// each value is cast on the way in.
	ArrayList<String> attributes = new ArrayList<>();
	DataObject dataObject = null;
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
	criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, 0));
	sq.setCriteria(criteria);
	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY"), true));
	sq.addSelectColumn(Column.getColumn(tableName, "*"));
	try {
	    dataObject = CommonUtil.getPersistence().get(sq);
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	try {
	    Iterator it = dataObject.getRows(tableName);
	    while (it.hasNext()) {
		Row row = (Row) it.next();
		attributes.add(((String)row.get("ATTRIB_LDAP_NAME")));
	    }
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	return attributes;
    }

    /**
     * Maps the profile's column rows in tableName to ATTRIB_COLUMN_NAME through the join with
     * ADSMAttributeDetails, ordered by tableName's PRIORITY.
     */
    public static ArrayList getColumnsList(String tableName, Long searchProfileId) {
	DataObject dataObject = null;
	ArrayList columns = new ArrayList();
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	sq.addJoin(new Join(tableName, "ADSMAttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	sq.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));
	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY"), true));
	Criteria crit = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
	sq.setCriteria(crit);
	try {
	    dataObject = CommonUtil.getPersistence().get(sq);
	    Iterator it = dataObject.getRows("ADSMAttributeDetails");
	    while (it.hasNext()) {
		Row row = (Row) it.next();
		columns.add(row.get("ATTRIB_COLUMN_NAME"));
	    }
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	return columns;
    }

    /**
     * Same lookup as the two-argument form, also limited to one OBJECT_ID.
     */
    public static ArrayList getColumnsList(String tableName, Long searchProfileId, int objectId) {
	DataObject dataObject = null;
	ArrayList columns = new ArrayList();
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	sq.addJoin(new Join(tableName, "ADSMAttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	sq.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));
	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY"), true));
	Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
	criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, 0));
	sq.setCriteria(criteria);
	try {
	    dataObject = CommonUtil.getPersistence().get(sq);
	    Iterator it = dataObject.getRows("ADSMAttributeDetails");
	    while (it.hasNext()) {
		Row row = (Row) it.next();
		columns.add(row.get("ATTRIB_COLUMN_NAME"));
	    }
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	return columns;
    }

    
    /**
     * Same lookup, also limited to attributes whose TABLE_NAME in ADSMAttributeDetails equals
     * customColumnsTable.
     */
    public static ArrayList getCustomColumnsList(String tableName, Long searchProfileId, String customColumnsTable) {
	DataObject dataObject = null;
	ArrayList columns = new ArrayList();
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	sq.addJoin(new Join(tableName, "ADSMAttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	sq.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));
	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY"), true));
	Criteria crit = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
	crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), customColumnsTable, 0));
	sq.setCriteria(crit);
	try {
	    dataObject = CommonUtil.getPersistence().get(sq);
	    Iterator it = dataObject.getRows("ADSMAttributeDetails");
	    while (it.hasNext()) {
		Row row = (Row) it.next();
		columns.add(row.get("ATTRIB_COLUMN_NAME"));
	    }
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	return columns;
    }

    /**
     * Returns attribute ids instead of column names, read from the attribute-details side of the
     * join in tableName's PRIORITY order.
     */
    public static ArrayList getColumnIdsList(String tableName, Long searchProfileId) {
	DataObject dataObject = null;
	ArrayList columns = new ArrayList();
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	sq.addJoin(new Join(tableName, "ADSMAttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
	sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	sq.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));
	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY"), true));
	Criteria crit = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
	sq.setCriteria(crit);
	try {
	    dataObject = CommonUtil.getPersistence().get(sq);
	    Iterator it = dataObject.getRows("ADSMAttributeDetails");
	    while (it.hasNext()) {
		Row row = (Row) it.next();
		columns.add(row.get("ATTRIB_ID"));
	    }
	} catch (DataAccessException e) {
	    e.printStackTrace();
	}
	return columns;
    }
    
}
