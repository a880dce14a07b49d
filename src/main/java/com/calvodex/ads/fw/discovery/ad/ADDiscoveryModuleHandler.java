/*
 * Runs each enabled discovery sub-module for a domain. One query joins ADSDomainModules and
 * ADSDomainSubModules on MODULE_ID. Each resulting row names a DB handler class and a native
 * class, both created by reflection. The native class's getDetails then fetches the data and
 * stores it through that DB handler.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADDiscoveryModuleHandler {
    
    private static Logger logger = Logger.getLogger("ADSLogger");

    public static void updateDomainModules(Properties domainDetails) throws Exception {
	// The single-argument form runs the sub-modules without deleting stored data first.
	updateDomainModules(domainDetails, false);
    }

    public static void updateDomainModules(Properties domainDetails, boolean deleteAndUpdate) throws Exception {
	logger.log(Level.INFO, "Updating modules:");
	Table baseTable = new Table("ADSDomainModules");
	Table joinTable = new Table("ADSDomainSubModules");
	SelectQuery query = new SelectQueryImpl(baseTable);
	List cols = new ArrayList();
	Column col1 = Column.getColumn("ADSDomainModules", "*");
	Column col2 = Column.getColumn("ADSDomainSubModules", "*");
	cols.add(col1);
	cols.add(col2);
	query.addSelectColumns(cols);
	Criteria c = new Criteria(Column.getColumn("ADSDomainModules",
		"IS_ENABLED"), true, 0);
	c = c.and(new Criteria(Column.getColumn("ADSDomainSubModules",
		"IS_ENABLED"), true, 0));
	// A delete-and-update run takes only sub-modules that also allow it.
	if (deleteAndUpdate) {
	    c = c.and(new Criteria(Column.getColumn("ADSDomainSubModules",
		    "IS_DEL_UPDATE_ENABLED"), true, 0));
	}
	// Sorting on ORDER_ID orders the sub-module rows that the loop below reads.
	SortColumn sortCol = new SortColumn(Column.getColumn(
		"ADSDomainSubModules", "ORDER_ID"), true);
	query.addSortColumn(sortCol);
	query.setCriteria(c);
	query.addJoin(new Join(baseTable, joinTable,
		new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" },
		2));
	DataObject dataObj = CommonUtil.getPersistence().get(query);
	if (!dataObj.isEmpty()) {
	    Iterator it = dataObj.getRows("ADSDomainSubModules");
	    while (it.hasNext()) {
		Row r = (Row) it.next();
		String sub_module_name = (String) r.get("SUB_MODULE_NAME");
		String dbClassName = (String) r.get("DB_IMPL_CLASS_NAME");
		String implClassName = (String) r.get("IMPL_CLASS_NAME");		
		// Class names are trimmed and must name classes with a public no-argument constructor that
		// implement the matching interface. Otherwise loading, creation or the cast throws, and
		// the remaining sub-modules are skipped.
		Class dbClassToInvoke = Class.forName(dbClassName.trim());
		ADDiscoveryDBInterface domainDB = (ADDiscoveryDBInterface) dbClassToInvoke
			.newInstance();
		// Each sub-module works on its own copy, with stored values for the domain overwriting
		// same-named keys from domainDetails. One sub-module's changes to top-level keys therefore
		// don't reach the next.
		Properties prop = new Properties();
		prop.putAll(domainDetails);
		prop.putAll(domainDB.getDetails(domainDetails.getProperty("DOMAIN_NAME")));
		Class implClassToInvoke = Class.forName(implClassName.trim());
		ADDiscoveryNativeInterface domainImpl = (ADDiscoveryNativeInterface) implClassToInvoke
			.newInstance();
		domainImpl.getDetails(prop, domainDB, deleteAndUpdate);				
		logger.log(Level.INFO, sub_module_name + "\t----\t[COMPLETED]");
	    }
	}
    }

}
