/*
 * Registers, refreshes and removes directory domains in the product database and keeps the
 * in-memory domain caches in step with those rows. Adding or editing first runs getDomainDetails,
 * which asks ADHandler for live domain, forest and domain controller data and ranks the
 * controllers. addUpdateDomains then writes the domain, controller and UPN-suffix rows in one
 * update and fills in each controller's site and operating system with LDAP lookups. Data
 * refreshes, report syncs and scheduled updates are handed to DomainProcess under an operation
 * name, and some calls then block on the returned key. Deletion clears dependent data module by
 * module under syncObj, the same lock the licensed-domain-count check uses, and domain discovery
 * runs on a GetDomains thread that records its progress in an ADSMSchedulerStatus row.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterWideChangeHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.adsync.RangedAttributeSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds only static state, a lock and a logger; every operation is a static method, and the nested
 * runnables call back into them.
 */
public class DomainHandler
{

    /**
     * Lock shared by checkNoOfDomains and deleteDomain, so a domain count taken for the license
     * check cannot run while a deletion is in progress. The private addDomain is synchronized on
     * the class object instead, which is a different monitor.
     */
    private static Object syncObj = new Object();

    private static Logger logger = Logger.getLogger("DomainLogger");

    public DomainHandler()
    {
    }

    /**
     * This method is called from native side.
     */
    public static void addDomain(String domainName, ArrayList domainControllerName)
    {
        // Entry point for domains reported by native code. It builds the property set and
        // delegates with contextValues false, so a SEVERE connection error found by
        // getDomainDetails is recorded in MESSAGE instead of stopping the add. Any failure is
        // printed and never thrown back to the caller.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        logger.log(Level.INFO, " Add Domains called from Native..... " + domainName + " and the DC : " + domainControllerName);
        // A null domain name or a null controller list is ignored, and nothing is stored.
        if ((domainName == null) || (domainControllerName == null))
        {
            return;
        }

        Properties p = new Properties();
        p.put("DOMAIN_NAME", domainName);
        p.put("DOMAIN_CONTROLLER_LIST", domainControllerName);
        p.put("IS_AUTHENTICATION_REQUIRED", "false");

        // Checking for default Domain
        if (HDTDomainHandler.getSelectedDomain(Long.valueOf(1L)).size() > 0)
        {
            // A domain becomes the default only when login id 1 has no selected domain yet. The
            // private addDomain repeats the same lookup and sets this flag again, so its result is
            // what gets stored.
            p.put("IS_DEFAULT_DOMAIN", "false");
        }

        else
        {
            p.put("IS_DEFAULT_DOMAIN", "true");
        }
        try
        {
            addDomain(p, false, rb);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * contextValues true makes a SEVERE native error throw with its localized text. The result is
     * true whenever no exception escapes. The flags choose the persistence used, and a true
     * flags[0] skips the immediate DB sync after the add.
     */
    public static boolean addDomainDetails(Properties domainDetails, AdventNetResourceBundle rb, boolean ... flags) throws Exception
    {
        boolean status = true;
        addDomain(domainDetails, true, rb, flags);
        return status;
    }

    /**
     * Returns true or throws a localized exception; it never returns false. An 'unlimited' license
     * value, in any case, skips the check. Any other value is parsed, and if parsing fails, which
     * includes a missing property, a limit of 2 is used.
     */
    private static boolean checkNoOfDomains(AdventNetResourceBundle rb) throws Exception
    {
        synchronized (syncObj)
        {
            ArrayList domainList = DomainUtil.getConfiguredDomainNamesList();
            String noOfDomains = (String) LicenseMgr.getInstance().getLicenseProperty("Domains", "NumberOfDomains");
            if (noOfDomains != null && noOfDomains.equalsIgnoreCase("unlimited"))
            {
                return true;
            }
            int no = 2;

            try
            {
                no = Integer.parseInt(noOfDomains);
            }
            catch (Exception ex)
            {
                no = 2;// Default number of domains is 2
                ex.printStackTrace();
            }
            // Example: with a limit of 3 and 3 configured domains, the add is over the limit. The
            // message thrown depends on the edition. If none of the three edition checks match,
            // control falls through and the add is allowed.
            if (domainList.size() >= no)
            {
                if (LicenseMgr.getInstance().isTrailEdition())
                {
                    throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.cant_add_more_dom_in_trail_license"));
                }
                else if (LicenseMgr.getInstance().isFreeEdition())
                {
                    // In the free edition, exactly one configured domain and two or more
                    // configured domains get different messages.
                    if (domainList.size() == 1)
                    {
                        throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.cant_add_more_dom_in_free_edition"));
                    }
                    else if (domainList.size() >= 2)
                    {
                        throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.cant_add_further_dom_in_free_edition"));
                    }
                }
                else if (LicenseMgr.getInstance().isRegisteredEdition())
                {
                    // Licensed number of domains exceeded
                    throw new Exception(MessageFormat.format(rb.getString("admp.domain_settings.add-edit_domain.statmsg.license_apply_for_domains"), Integer.valueOf(no)));

                }
            }
            return true;
        }
    }

    /**
     * Synchronized on the class, so two adds cannot both pass the duplicate lookup for the same
     * name. The steps run in this order: license check, default flag, duplicate lookup, native
     * fetch and database write, then the SID table, caches and sync objects, and last a DB sync.
     * It throws 'already exist' when a configured domain matches the name, and 'problem adding'
     * when addUpdateDomains reports failure.
     */
    private static synchronized void addDomain(Properties domainDetails, boolean contextValues, AdventNetResourceBundle rb, boolean ... flags) throws Exception
    {
        if (!checkNoOfDomains(rb))
        {
            throw new Exception("Exception occured");
        }

        // Recomputed here so that callers of addDomainDetails need not supply IS_DEFAULT_DOMAIN.
        if (HDTDomainHandler.getSelectedDomain(Long.valueOf(1L)).size() > 0)
        {
            domainDetails.put("IS_DEFAULT_DOMAIN", "false");
        }

        else
        {
            domainDetails.put("IS_DEFAULT_DOMAIN", "true");
        }

        DataObject dataObj = null;
        String domainName = (String) domainDetails.getProperty("DOMAIN_NAME");
        boolean caseSensitivity = false;
        Column col = Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME");
        // The given name is matched with caseSensitivity false against the stored name, DNS name
        // and flat name. For example, adding 'CORP' is rejected as a duplicate when an existing
        // domain has the flat name 'corp'.
        Criteria crit = new Criteria(col, domainName, 0, caseSensitivity);
        Criteria criter = crit.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, 0, caseSensitivity));
        Criteria criteria = criter.or(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, 0, caseSensitivity));

        dataObj = CommonUtil.getPersistence(flags).get("ADSMDomainConfiguration", criteria);

        if (dataObj.isEmpty())
        {
            ArrayList forestValues = new ArrayList();
            // getDomainDetails rewrites domainDetails with the live values and appends exactly one
            // forest Properties to forestValues, which is why index 0 is read below. A SEVERE
            // connection error throws here, before anything is written.
            domainDetails = getDomainDetails(domainDetails, contextValues, rb, forestValues);

            dataObj = CommonUtil.getPersistence(flags).constructDataObject();
            // The forest rows go into the same DataObject as the domain rows, so the single update
            // inside addUpdateDomains writes them too.
            dataObj.merge(ForestHandler.addForestDetails(forestValues, false));

            Properties forestProp = (Properties) forestValues.get(0);
            String forestDN2 = (String) forestProp.get("FOREST_DN");

            String statusMessage = (String) domainDetails.get("MESSAGE");
            // Read before addUpdateDomains, because that method removes DOMAIN_CONTROLLER_LIST and
            // UPN_SUFFIXES from the map; the controller list is put back afterwards.
            ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");

            // The zone and forest keys are held aside while addUpdateDomains fills the domain row
            // from the map. They are restored below so that RMPDomainHandler.addDetails receives
            // the full set.
            String domainDnsZone = (String) domainDetails.remove("DOMAIN_DNS_ZONES");
            String forestDnsZone = (String) domainDetails.remove("FOREST_DNS_ZONES");
            String forestName = (String) domainDetails.remove("FOREST_NAME");
            String forestDN = (String) domainDetails.remove("FOREST_DN");
            String forestFunctionalLevel = (String) domainDetails.remove("FOREST_FUNCTIONAL_LEVEL");

            // The caches and follow-up steps below run only when the database write succeeded.
            if (addUpdateDomains(domainDetails, dataObj, "add", flags))
            {
                domainDetails.put("DOMAIN_DNS_ZONES", domainDnsZone);
                domainDetails.put("FOREST_DNS_ZONES", forestDnsZone);
                domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
                domainDetails.put("STATUS_MESSAGE", statusMessage);
                if (forestName != null)
                {
                    domainDetails.put("FOREST_NAME", forestName);
                }
                // A FOREST_DN from the native details takes precedence. Otherwise the forest
                // entry's DN is used, which is ROOT_DOMAIN_NAMING_CONTEXT when no forest name came
                // back.
                if (forestDN != null)
                {
                    domainDetails.put("FOREST_DN", forestDN);
                }
                else
                {
                    domainDetails.put("FOREST_DN", forestDN2);
                }
                domainDetails.put("FOREST_FUNCTIONAL_LEVEL", forestFunctionalLevel);

            RMPDomainHandler addDcsApi = new RMPDomainHandler();
            addDcsApi.addDetails(domainDetails);

                // A SID table is created for the domain, and its initial population through
                // DomainProcess runs only when createSIDTable returns true.
                String sidTableName = CommonUtil.getSIDTableName(domainName);
                if (SidTableUtil.createSIDTable(sidTableName))
                {
                    populateTable(sidTableName, domainName);
                }
                addDefaultMailMobileAttributes(domainName);
                // The domain caches, report attribute values and helpdesk auth object are
                // refreshed only after the rows are stored. The SID cache entry takes the flat
                // name and DOMAIN_SID from the native details.
                DomainInfoCache.getInstance().updateDomainVsDefaultNamingContext(domainName);
                DomainInfoCache.getInstance().updateDomainSidCache(domainName, (String) domainDetails.get("DOMAIN_FLAT_NAME"), (String) domainDetails.get("DOMAIN_SID"));
                DomainInfoCache.getInstance().reinitForestDetails();
                ReportAttributeHandler.getInstance().resetValues();
                HDTApi.getInstance().updateAuthObject();
                ADSyncUtil.addDomainSyncObjects(domainName, CommonUtil.ADMIN_LOGIN_ID);
                ACCUtil.addDefaultCampaign(domainName);
                // The immediate DB sync runs when no flags are given or flags[0] is false; passing
                // true as the first flag skips it.
                if (flags.length == 0 || (flags.length > 0 && !flags[0]))
                {
                    DBSyncHandler.synchronizeNow("Domain Add Sync");
                }
                return;
            }
            throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_adding_domain"));
        }
        throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.domain_already_exist"));
    }

    /**
     * Single-domain form; the list form catches and prints its own exceptions.
     */
    public static void addDefaultMailMobileAttributes(String domainName) throws Exception
    {
        ArrayList domainList = new ArrayList();
        domainList.add(domainName);
        addDefaultMailMobileAttributes(domainList);
    }

    /**
     * Adds two predefined, selected rows per domain: 'mail' with ATTRIBUTE_TYPE 1 and 'mobile'
     * with ATTRIBUTE_TYPE 2, both with PRIORITY 1. For two domains that is four new rows, written
     * in one update. Any failure is printed and swallowed, so the caller is not told.
     */
    public static void addDefaultMailMobileAttributes(ArrayList domainList)
    {
        String defaultAttributes[] = {"mail", "mobile"};
        try
        {
            Row r = null;
            DataObject obj = CommonUtil.getPersistence().get("ADSMMailMobileAttributes", (Criteria) null);
            for (int index = 0; index < domainList.size(); index++)
            {
                String domainName = (String) domainList.get(index);
                for (int i = 0; i < defaultAttributes.length; i++)
                {
                    r = new Row("ADSMMailMobileAttributes");
                    r.set("DOMAIN_NAME", domainName);
                    if (defaultAttributes[i].equalsIgnoreCase("mail"))
                    {
                        r.set("ATTRIBUTE_TYPE", Integer.valueOf(1));
                        r.set("PRIORITY", Integer.valueOf(1));
                    }
                    else
                    {
                        r.set("ATTRIBUTE_TYPE", Integer.valueOf(2));
                        r.set("PRIORITY", Integer.valueOf(1));
                    }
                    r.set("ATTRIBUTE_NAME", defaultAttributes[i]);
                    r.set("IS_SELECTED", Boolean.valueOf(true));
                    r.set("IS_PREDEFINED", Boolean.valueOf(true));
                    obj.addRow(r);
                }
            }
            // The whole table was loaded at the start only as the container for the new rows; the
            // update writes the added rows.
            CommonUtil.getPersistence().update(obj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads live data for an existing domain and rewrites its configuration. contextValues is
     * true, so a SEVERE connection error throws before the database is touched. The returned value
     * is the addUpdateDomains status; the ADSDomainHandler result only decides whether the SID
     * cache is refreshed. Cache clearing and the cleanup of OU-mapped controllers run whatever
     * either status is.
     */
    public static boolean updateDomainDetails(Properties domainDetails, AdventNetResourceBundle rb, boolean ... flags) throws Exception
    {
        boolean status = true;
        ArrayList forestValues = new ArrayList();
        domainDetails = getDomainDetails(domainDetails, true, rb, forestValues);

        String domainName = domainDetails.getProperty("DOMAIN_NAME");

        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
        query.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "*"));
        query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "*"));
        // Loads the domain row together with its controller rows into one DataObject.
        query.addJoin(new Join("ADSMDomainConfiguration", "ADSMDCConfiguration", new String[]
            {
                "DOMAIN_NAME"
            }, new String[]
            {
                "DOMAIN_NAME"
            }, 1));
        Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
        query.setCriteria(criteria);
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        Criteria dcCrit = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0);
        // The existing controller rows are dropped in memory so addUpdateDomains can add the
        // freshly ranked list. The deletion and the new rows are persisted by the same update
        // call.
        dataObj.deleteRows("ADSMDCConfiguration", dcCrit);
        // Passes true to addForestDetails, the update variant; the add path passes false.
        dataObj.merge(ForestHandler.addForestDetails(forestValues, true));

        Properties forestProp = (Properties) forestValues.get(0);
        String forestDN2 = (String) forestProp.get("FOREST_DN");

        // Read before addUpdateDomains removes it from the map, and put back below for the
        // ADSDomainHandler call.
        ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");
        String statusMessage = (String) domainDetails.get("MESSAGE");

        String domainDnsZone = (String) domainDetails.remove("DOMAIN_DNS_ZONES");
        String forestDnsZone = (String) domainDetails.remove("FOREST_DNS_ZONES");
        String forestName = (String) domainDetails.remove("FOREST_NAME");
        String forestDN = (String) domainDetails.remove("FOREST_DN");
        String forestFunctionalLevel = (String) domainDetails.remove("FOREST_FUNCTIONAL_LEVEL");

        // addUpdateDomains removes DOMAIN_CONTROLLER_LIST and UPN_SUFFIXES from the map. The keys
        // held aside above are restored before the next handler call.
        status = addUpdateDomains(domainDetails, dataObj, "update", flags);

        domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
        domainDetails.put("STATUS_MESSAGE", statusMessage);
        domainDetails.put("DOMAIN_DNS_ZONES", domainDnsZone);
        domainDetails.put("FOREST_DNS_ZONES", forestDnsZone);
        if (forestName != null)
        {
            domainDetails.put("FOREST_NAME", forestName);
        }
        if (forestDN != null)
        {
            domainDetails.put("FOREST_DN", forestDN);
        }
        else
        {
            domainDetails.put("FOREST_DN", forestDN2);
        }

        domainDetails.put("FOREST_FUNCTIONAL_LEVEL", forestFunctionalLevel);

        // ADSDomainHandler receives the full map, including the restored forest and zone keys.
        boolean rmpstatus = ADSDomainHandler.updateDomainDetails(domainDetails);

        // The SID cache is refreshed only when both the local write and
        // ADSDomainHandler.updateDomainDetails succeed.
        if (status && rmpstatus)
        {
            DomainInfoCache.getInstance().updateDomainSidCache(domainName, (String) domainDetails.get("DOMAIN_FLAT_NAME"), (String) domainDetails.get("DOMAIN_SID"));
        }

        // The cache is cleared here, after the site and OS refresh, because those methods skip
        // their own cache clear when the operation is 'update'.
        DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
        ReportAttributeHandler.getInstance().resetValues();
        String adsmoumappeddcs = "ADSMOUMappedDCs";
        String adsmoumapping = "ADSMOUMapping";

        // subQuery1 yields the controller names configured for the domain after the update.
        // subQuery2 joins the OU-mapped controllers to their OU mappings to select ids for this
        // domain, checking DC_NAME against that list. The delete then removes ADSMOUMappedDCs rows
        // by those ids.
        SelectQueryImpl subQuery1 = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
        subQuery1.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"));
        subQuery1.setCriteria(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0));

        DerivedColumn column = new DerivedColumn("ADSMDCConfiguration", subQuery1);

        SelectQueryImpl subQuery2 = new SelectQueryImpl(Table.getTable(adsmoumappeddcs));
        subQuery2.addSelectColumn(Column.getColumn(adsmoumappeddcs, "UNIQUE_ID"));
        subQuery2.addJoin(new Join(adsmoumappeddcs, adsmoumapping, new String[]
            {
                "MAPPED_OU_ID"
            }, new String[]
            {
                "UNIQUE_ID"
            }, 1));

        // Mapped DCs of this domain that are no longer configured
        subQuery2.setCriteria((new Criteria(Column.getColumn(adsmoumappeddcs, "DC_NAME"), column, 9)).and(new Criteria(Column.getColumn(adsmoumapping, "DOMAIN_NAME"), domainName, 0)));

        DerivedColumn column1 = new DerivedColumn(adsmoumappeddcs, subQuery2);
        DeleteQuery delquery = new DeleteQueryImpl(adsmoumappeddcs);
        // The delete is keyed on UNIQUE_ID alone; the condition on the joined ADSMOUMapping table
        // is applied inside subQuery2.
        Criteria crit = new Criteria(Column.getColumn(adsmoumappeddcs, "UNIQUE_ID"), column1, 8);
        delquery.setCriteria(crit);
        CommonUtil.getPersistence().delete(delquery);

        return status;
    }

    /**
     * Writes the domain row, one ADSMDCConfiguration row per controller and the UPN-suffix rows
     * through one DataObject update, then refreshes site and OS data. An operation of 'add' adds
     * the domain row; any other value updates it. Any exception is printed and reported as false,
     * and the site and OS refresh and the cache reset are then skipped. As a side effect it
     * removes DOMAIN_CONTROLLER_LIST and UPN_SUFFIXES from domainDetails.
     */
    private static boolean addUpdateDomains(Properties domainDetails, DataObject dataObj, String operation, boolean ... flags) throws Exception
    {
        boolean status = true;

        ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");

        ArrayList upnSuffixes = new ArrayList();
        // UPN_SUFFIXES may be a list or a single string. A single string becomes a one-element
        // list, and a value of any other type stays in the map and is not used here.
        if (domainDetails.get("UPN_SUFFIXES") != null && domainDetails.get("UPN_SUFFIXES") instanceof ArrayList)
        {
            upnSuffixes = (ArrayList) domainDetails.remove("UPN_SUFFIXES");
        }
        else if (domainDetails.get("UPN_SUFFIXES") != null && domainDetails.get("UPN_SUFFIXES") instanceof String)
        {
            upnSuffixes.add((String) domainDetails.remove("UPN_SUFFIXES"));
        }

        String domainName = domainDetails.getProperty("DOMAIN_NAME");

        try
        {
            Row row = new Row("ADSMDomainConfiguration");
            // Controllers come from getDomainDetails as one Properties each, carrying the name,
            // the domain and PRIORITY_ID.
            for (int j = 0; j < dcDetails.size(); j++)
            {
                Row dcRow = new Row("ADSMDCConfiguration");
                Properties dconList = (Properties) dcDetails.get(j);
                Long priorityId = (Long) dconList.get("PRIORITY_ID");

                // The domain row is written when the controller with priority 1 is reached, and it
                // takes that controller row's DOMAIN_CONTROLLER_ID. getDomainDetails gives
                // priority 1 to the first reachable controller, or to the last one when none is
                // reachable. With an empty list, no domain row is written. A missing PRIORITY_ID
                // fails the Long unboxing, and the whole write returns false.
                if (priorityId == 1)
                {
                    domainDetails.put("DOMAIN_CONTROLLER_ID", dcRow.get("DOMAIN_CONTROLLER_ID"));
                    CommonUtil.updateRow(row, domainDetails);

                    if (operation.equals("add"))
                    {
                        dataObj.addRow(row);
                    }
                    else
                    {
                        dataObj.updateRow(row);
                    }
                }
                // Every controller, reachable or not, gets its own row, filled from its
                // Properties; failed ones also carry their MESSAGE.
                CommonUtil.updateRow(dcRow, dconList);
                dataObj.addRow(dcRow);
            }

            // The existing UPN_SUFFIX rows for the domain are deleted directly in persistence
            // before the new ones are queued, so the stored suffixes are replaced rather than
            // extended.
            Criteria crit = new Criteria(Column.getColumn("ADSMOrgAttributes", "DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_TYPE"), "UPN_SUFFIX", 0));
            CommonUtil.getPersistence().delete(crit);
            if (upnSuffixes != null)
            {
                for (int i = 0; i < upnSuffixes.size(); i++)
                {
                    Row upnRow = new Row("ADSMOrgAttributes");
                    upnRow.set("ORG_ATTRIB_NAME", upnSuffixes.get(i));
                    upnRow.set("ORG_ATTRIB_TYPE", "UPN_SUFFIX");
                    upnRow.set("DOMAIN_NAME", domainName);
                    dataObj.addRow(upnRow);
                }
            }

            // The domain's DNS name is always stored as a UPN suffix as well. For example, the
            // suffix list ['corp.com'] with the DNS name 'corp.local' gives two rows.
            Row upnRow = new Row("ADSMOrgAttributes");
            upnRow.set("ORG_ATTRIB_NAME", domainDetails.get("DOMAIN_DNS_NAME"));
            upnRow.set("ORG_ATTRIB_TYPE", "UPN_SUFFIX");
            upnRow.set("DOMAIN_NAME", domainName);
            dataObj.addRow(upnRow);

            // The flags choose the same persistence used for the duplicate lookup in addDomain.
            CommonUtil.getPersistence(flags).update(dataObj);
            // The site and OS lookups read the controller rows back from the database, so they
            // must run after the update above.
            updateDCSiteInfo(domainName, operation);
            updateDCOsInfo(domainName, operation);
            ReportAttributeHandler.getInstance().resetValues();
            // After an update, the nearest GC cached for the domain is reset to null, which drops
            // any value chosen for the old controller list.
            if (!operation.equals("add"))
            {
                DomainInfoCache.getInstance().setNearestGC(domainName, null);
            }
        }
        catch (Exception e)
        {
            status = false;
            e.printStackTrace();
        }
        return status;
    }

    /**
     * With a null operation, the domain cache is cleared after the write.
     */
    public static ArrayList<String> updateDCSiteInfo(String domainName)
    {
        return updateDCSiteInfo(domainName, null);
    }

    /**
     * Looks up every configured controller of the domain in the directory and stores its site in
     * SITE_ASSOCIATED. It returns the distinct site names across all controller rows, skipping
     * '-'. Errors are printed, and whatever was collected so far, possibly an empty list, is
     * returned.
     */
    public static ArrayList<String> updateDCSiteInfo(String domainName, String operation)
    {
        ArrayList<String> siteArray = new ArrayList<String>();
        DataObject dObj = null;
        try
        {
            // The connection settings come from HDTDomainHandler for login id 1, and the search
            // starts at the domain's DEFAULT_NAMING_CONTEXT.
            Properties domainInfo = HDTDomainHandler.getConfiguredValues(domainName, 1L);
            ArrayList<String> siteAttributes = new ArrayList<String>();

            siteAttributes.add("dNSHostName");
            siteAttributes.add("name");
            siteAttributes.add("cn");
            siteAttributes.add("msDS-SiteName");
            siteAttributes.add("serverReferenceBL");

            Criteria c = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "*"));
            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration", "PRIORITY_ID"), true));
            dObj = CommonUtil.getPersistence().get(query);
            Iterator it = dObj.getRows("ADSMDCConfiguration");
            // Builds one LDAP filter for all controllers, matching each by dNSHostName, name or
            // cn. With dc1 and dc2 the filter is
            // (&(objectCategory=computer)(objectClass=computer)(|(|(dNSHostName=dc1)(name=dc1)(cn=dc1))(|(dNSHostName=dc2)(name=dc2)(cn=dc2)))).
            String searchString = "(&(objectCategory=computer)(objectClass=computer)(|";
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                String dcName = (String) r.get("DOMAIN_CONTROLLER_NAME");
                searchString += ("(|(dNSHostName=" + dcName + ")(name=" + dcName + ")(cn=" + dcName + "))");
            }
                // Closes the inner OR and the outer AND opened in the prefix.
                searchString += "))";
            logger.log(Level.INFO, "Starts to fetching sites for domain : "+domainName);
            ArrayList siteList = ADHandler.getObjectsWithOutListener(domainInfo, (String) domainInfo.get("DEFAULT_NAMING_CONTEXT"), siteAttributes, searchString);
            logger.log(Level.INFO, "Finished fetching sites. Site List :: "+siteList);
            for (int i = 0; i < siteList.size(); i++)
            {
                Properties props = (Properties) siteList.get(i);
                String siteName = StrUtil.getString(props, "msDS-SiteName");

                // msDS-SiteName is preferred. When it is empty, StrUtil derives the site from
                // serverReferenceBL, and a result with neither value is skipped.
                if (siteName == null || siteName.equals(""))
                {
                    String serverReferenceBL = StrUtil.getString(props, "serverReferenceBL");

                    if (serverReferenceBL != null && !serverReferenceBL.equals(""))
                    {
                        siteName = StrUtil.getSiteNameFromServerReferenceBL(serverReferenceBL);
                    }
                }

                if (siteName != null && !siteName.equals(""))
                {
                    String dnsHostName = StrUtil.getString(props, "dNSHostName");
                    String name = StrUtil.getString(props, "name");
                    String cn = StrUtil.getString(props, "cn");

                    // Each directory result is matched back to its controller row by any of its
                    // three names, because the filter matched on any of them. A result with no
                    // matching row is ignored.
                    Criteria crit = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), dnsHostName, 0);
                    crit = crit.or(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), name, 0));
                    crit = crit.or(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), cn, 0));

                    Row r = dObj.getRow("ADSMDCConfiguration", crit);
                    if (r != null)
                    {
                        r.set("SITE_ASSOCIATED", siteName);
                        dObj.updateRow(r);
                    }
                }
            }

            CommonUtil.getPersistence().update(dObj);
            // Skipped for 'update', because updateDomainDetails clears the cache itself
            // afterwards.
            if (operation == null || !operation.equals("update"))
                DomainUtil.getDomainCacheMgr().removeCacheData(domainName);

            // Iterates the in-memory rows, so the sites set above are included. A controller for
            // which no site was found keeps its previously stored SITE_ASSOCIATED.
            Iterator it1 = dObj.getRows("ADSMDCConfiguration");
            while(it1.hasNext())
            {
                Row r = (Row)it1.next();
                String site=(String)r.get("SITE_ASSOCIATED");
                if (!siteArray.contains(site) && !site.equals("-"))
                    siteArray.add(site);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return siteArray;
    }


    /**
     * Follows the same lookup pattern as updateDCSiteInfo but stores the operatingSystem attribute
     * in OPERATING_SYSTEM. Results with no OS value or no matching controller row are skipped, and
     * errors are printed and swallowed.
     */
    public static void updateDCOsInfo(String domainName, String operation)
    {
        DataObject dObj = null;
        try
        {
            // Uses the same connection settings for login id 1 and the same naming-context root as
            // the site lookup.
            Properties domainInfo = HDTDomainHandler.getConfiguredValues(domainName, 1L);
            ArrayList<String> osAttributes = new ArrayList<String>();
            osAttributes.add("operatingSystem");
            osAttributes.add("dNSHostName");
            osAttributes.add("name");
            osAttributes.add("cn");
            Criteria c = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "*"));
            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration", "PRIORITY_ID"), true));
            dObj = CommonUtil.getPersistence().get(query);
            Iterator it = dObj.getRows("ADSMDCConfiguration");
            String searchString = "(&(objectCategory=computer)(objectClass=computer)(|";
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                String dcName = (String) r.get("DOMAIN_CONTROLLER_NAME");
                searchString += ("(|(dNSHostName=" + dcName + ")(name=" + dcName + ")(cn=" + dcName + "))");
            }
            searchString += "))";
            logger.log(Level.INFO, "Starts fetching os details of DCs of domain : "+domainName);
            ArrayList osDetailsList = ADHandler.getObjectsWithOutListener(domainInfo, (String) domainInfo.get("DEFAULT_NAMING_CONTEXT"), osAttributes, searchString);
            logger.log(Level.INFO, "Finished fetching os details of DCs");
            for (int i = 0; i < osDetailsList.size(); i++)
            {
                Properties props = (Properties) osDetailsList.get(i);
                String osName = StrUtil.getString(props, "operatingSystem");
                if (osName != null && !osName.equals(""))
                {
                    String dnsHostName = StrUtil.getString(props, "dNSHostName");
                    String name = StrUtil.getString(props, "name");
                    String cn = StrUtil.getString(props, "cn");

                    Criteria crit = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), dnsHostName, 0);
                    crit = crit.or(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), name, 0));
                    crit = crit.or(new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), cn, 0));

                    Row r = dObj.getRow("ADSMDCConfiguration", crit);
                    if (r != null)
                    {
                        r.set("OPERATING_SYSTEM", osName);
                        dObj.updateRow(r);
                    }
                }
            }

            CommonUtil.getPersistence().update(dObj);
            if (operation == null || !operation.equals("update"))
            {
                DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits the login into a user name and a user domain, fetches live details from ADHandler,
     * and replaces the controller names in DOMAIN_CONTROLLER_LIST with ranked Properties. It
     * appends one forest Properties to forestValues and returns the map it was given, now
     * modified.
     */
    private static Properties getDomainDetails(Properties domainDetails, boolean contextValues, AdventNetResourceBundle rb, ArrayList forestValues) throws Exception
    {

        NativeError nativeError = new NativeError();
        String userName = "";
        String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");

        String userDomain = (String) domainDetails.get("DOMAIN_NAME");
        if (userDNName != null)
        {
            if (userDNName.contains("@"))
            {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                userDomain = userDNName.substring(pos + 1, userDNName.length());
                domainDetails.put("USER_NAME", userName);
            }
            else if (userDNName.contains("\\"))
            {
                int pos = userDNName.indexOf('\\');
                userDomain = userDNName.substring(0, pos);
                userName = userDNName.substring(pos + 1, userDNName.length());
                userDNName = userDomain + "\\" + userName;
                domainDetails.put("USER_NAME", userName);
            }
            else
            {
                domainDetails.put("USER_NAME", userDNName);
            }

        }

        domainDetails.put("USER_DOMAIN_NAME", userDomain);

        // SSL is 'true' only when the user's domain is in the LDAP-SSL list. The flag is removed
        // again after the native call, so it is not stored with the details.
        ArrayList LdapSSLenabledDomainList = DomainInfoCache.getInstance().getLdapSSLEnabledDomainList();
        String enableLDAPSSL = "false";
        if (LdapSSLenabledDomainList.contains(userDomain))
        {
            enableLDAPSSL = "true";
        }
        domainDetails.put("SSL", enableLDAPSSL);

        // Get Actual Details From Native Side
        Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);

        domainDetails.remove("SSL");

        // Values from the native side overwrite any input keys with the same names.
        domainDetails.putAll(details);

        String domainName = (String) domainDetails.get("DOMAIN_NAME");

        // Connection Status For a Domain.
        Hashtable domainError = nativeError.getError(domainName);

        ArrayList dcs = new ArrayList();
        JSONObject statusMsgs = new JSONObject();

        // No Error means Succesfully Connected.
        statusMsgs.put("authStatus", "admp.domain_settings.common.statmsg.success");

        // authStatus starts as the success key and is replaced by the native ERROR_MESSAGE when
        // the domain has an error. In both branches MESSAGE then holds the JSON, for example
        // {"authStatus":"<key>"}.
        if (domainError != null)
        {
            String mess = (String) domainError.get("ERROR_SEVERITY");
            String level = (String) domainError.get("ERROR_MESSAGE");

            statusMsgs.put("authStatus", level);

            // A SEVERE error throws only when contextValues is true, using the localized text. For
            // one specific error code, a formatted troubleshooting sentence naming the domain is
            // appended.
            if (mess.equals("SEVERE") && contextValues)
            {
                level = rb.getString(level);
                String errorCode = (String) domainError.get("ERROR_CODE");
                if (errorCode.equalsIgnoreCase("8007203a"))
                {
                    level += "."
                        + (MessageFormat.format(rb.getString("admp.domain_settings.add-edit_domain.trouble_shooting_msg.reasons"), domainName));
                }
                throw new Exception(level);
            }
            domainDetails.put("MESSAGE", statusMsgs.toString());
        }
        else
        {
            domainDetails.put("MESSAGE", statusMsgs.toString());
        }

        // The native controller list holds plain names. It is replaced below by one Properties per
        // controller.
        ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");

        int priorityId = 1;

        for (int i = 0; i < dcDetails.size(); i++)
        {
            String domainControllerName = (String) dcDetails.get(i);
            // Per-controller errors are looked up in the same NativeError, under the controller's
            // name.
            Hashtable error = nativeError.getError(domainControllerName);
            Properties p = new Properties();
            p.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
            p.put("DOMAIN_NAME", domainName);

            // Failed DCs are placed after the reachable ones
            if (error != null)
            {
                p.put("MESSAGE", (String) error.get("ERROR_MESSAGE"));
                // Reachable controllers get 1, 2, 3 in list order, and a failed controller at
                // index i gets size - i + (reachable count so far), which places it after them.
                // For [A ok, B failed, C ok]: A=1, B=3-1+1=3, C=2. When every controller fails,
                // the last one gets 1; for [A, B] both failed, A=2 and B=1.
                p.put("PRIORITY_ID", (long) dcDetails.size() - i + (priorityId - 1));
            }
            else
            {
                p.put("PRIORITY_ID", (long) priorityId);
                priorityId++;
            }
            dcs.add(p);
        }

        // Contains Both Sucess and Failure DC Details.
        domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
        // USER_DOMAIN_NAME is only an input to the native call, so it is dropped before the map
        // goes on to be stored.
        domainDetails.remove("USER_DOMAIN_NAME");

        Properties forestDetails = new Properties();

        String forestName = (String) domainDetails.get("FOREST_NAME");
        String forestDN = (String) domainDetails.get("FOREST_DN");
        String forestFunctionalLevel = (String) domainDetails.get("FOREST_FUNCTIONAL_LEVEL");
        if (forestName != null)
        {
            forestDetails.put("FOREST_NAME", forestName);
            forestDetails.put("FOREST_DN", forestDN);
            forestDetails.put("FOREST_FUNCTIONAL_LEVEL", forestFunctionalLevel);
        }
        else // no forest name: fall back to the root domain naming context
        {
            forestDetails.put("FOREST_DN", domainDetails.get("ROOT_DOMAIN_NAMING_CONTEXT"));
            forestDetails.put("FOREST_FUNCTIONAL_LEVEL", forestFunctionalLevel);
        }

        // Each forest entry also carries the domain's name, DNS name and flat name.
        forestDetails.put("DOMAIN_NAME", domainDetails.get("DOMAIN_NAME"));
        forestDetails.put("DOMAIN_DNS_NAME", domainDetails.get("DOMAIN_DNS_NAME"));
        forestDetails.put("DOMAIN_FLAT_NAME", domainDetails.get("DOMAIN_FLAT_NAME"));

        forestValues.add(forestDetails);

        return domainDetails;
    }

    /**
     * Shortest form: waits for completion and treats the run as a domain refresh.
     */
    public static String updateDomain(String domainName, Long loginId, String[] selectedUpdates) throws Exception
    {
        return updateDomain(domainName, loginId, selectedUpdates, true);
    }

    /**
     * Fixes domainRefresh to true and passes waitForCompletion through.
     */
    public static String updateDomain(String domainName, Long loginId, String[] selectedUpdates, boolean waitForCompletion) throws Exception
    {
        return updateDomain(domainName, loginId, selectedUpdates, true, waitForCompletion);
    }

    /**
     * Queues an 'update' DomainProcess run with the selected actions and isFullSync set. When
     * domainRefresh is false, the props also request checkAdminPrivilegeGC. Returns the process
     * key, which a caller that did not wait can later pass to waitForProcessCompletion.
     */
    public static String updateDomain(String domainName, Long loginId, String[] selectedUpdates, boolean domainRefresh, boolean waitForCompletion) throws Exception
    {
        String key = "";
        Hashtable props = new Hashtable();
        ArrayList updates = new ArrayList();
        for (int j = 0; j < selectedUpdates.length; j++)
        {
            updates.add(selectedUpdates[j]);
        }
        props.put("actionList", updates);
        props.put("isFullSync", true);
        if (!domainRefresh)
        {
            props.put("checkAdminPrivilegeGC", true);
        }
        key = DomainProcess.getInstance().process(domainName, loginId, "update", props, Boolean.FALSE, Boolean.FALSE);
        if (waitForCompletion)
        {
            DomainProcess.getInstance().waitForProcessCompletion(domainName, key);
        }
        return key;
    }

    /**
     * Runs a 'home' process with the report ids as actionList, an int array rather than the list
     * used by the update calls, and blocks until it finishes.
     */
    public static void updatehomePage(String domainName, Long loginId, int[] selectedReports) throws Exception
    {
        Hashtable props = new Hashtable();
        props.put("actionList", selectedReports);
        String key = DomainProcess.getInstance().process(domainName, loginId, "home", props);
        DomainProcess.getInstance().waitForProcessCompletion(domainName, key);
    }

    /**
     * Blocking form of updateDomainDatas.
     */
    public static void updateDomainDatas(String domainName, Long loginId, String[] selectedUpdates)
    {
        updateDomainDatas(domainName, loginId, selectedUpdates, true);
    }

    /**
     * Search-profile form; a null reportId selects the display-column query.
     */
    public static void updateOtherColumnData(String domainName, Long loginId, String searchPattern, String objectClass, Long searchProfileId)
    {
        updateOtherColumnData(domainName, loginId, searchPattern, objectClass, searchProfileId, null);
    }

    /**
     * Report form; a null searchProfileId selects the report-attribute query.
     */
    public static void updateOtherColumnData(String domainName, Long loginId, String searchPattern, String objectClass, Integer reportId)
    {
        updateOtherColumnData(domainName, loginId, searchPattern, objectClass, null, reportId);
    }

    /**
     * Refreshes extra attribute columns for objects of one class that match searchPattern. The
     * attribute ids and LDAP names come from the report's attributes when reportId is set.
     * Otherwise they come from the search profile's display columns, checked against the
     * attributes synced for that object class. Nothing is refreshed when the query returns no
     * rows, and errors are printed; the data set and connection are closed in every case.
     */
    public static void updateOtherColumnData(String domainName, Long loginId, String searchPattern, String objectClass, Long searchProfileId, Integer reportId)
    {
        ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
        ArrayList additionalAttrList = new ArrayList();
        ArrayList ldapAttributeList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

        try
        {
            String tableName = null;
            SelectQuery query = null;
            // reportId takes precedence, so when both ids are given searchProfileId is ignored.
            if (reportId != null)
            {
                tableName = "ADSMTotalReports";
                String baseTableName = "ADSMAttributeDetails";
                query = new SelectQueryImpl(Table.getTable(baseTableName));
                query.addJoin(new Join(baseTableName, tableName, new String[]
                    {
                        "ATTRIB_ID"
                    }, new String[]
                    {
                        "ATTRIB_ID"
                    }, 2));
                Criteria criteria = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
                query.setCriteria(criteria);
                query.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_ID"));
                query.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            }
            else
            {
                tableName = "ADSMSPDisplayColumns";
                String syncTableName = "ADSADSyncObjAttributes";
                // The subquery lists the LDAP names set up for sync on this object class, and it
                // is used as the set operand of the search-profile criteria.
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(syncTableName));
                subQuery.addSelectColumn(Column.getColumn(syncTableName, "ATTRIB_LDAP_NAME"));
                subQuery.setCriteria(new Criteria(Column.getColumn(syncTableName, "OBJECT_ID"), object.getId(), 0));
                DerivedColumn column = new DerivedColumn(syncTableName, subQuery);

                query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_LDAP_NAME"));
                Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "ATTRIB_LDAP_NAME"), column, 9));
                query.setCriteria(criteria);
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next())
            {
                additionalAttrList.add((Integer) dataSet.getValue("ATTRIB_ID"));
                ldapAttributeList.add((String) dataSet.getValue("ATTRIB_LDAP_NAME"));
            }

            if (!additionalAttrList.isEmpty() || !ldapAttributeList.isEmpty())
            {
                ArrayList<Integer> mandatoryAttribs = object.getNativeMandatoryAttributes();
                additionalAttrList.addAll(mandatoryAttribs);
                // Id 1150 brings in ids 1169 and 1201 without checking whether they are already
                // present.
                if (additionalAttrList.contains(1150))
                {
                    additionalAttrList.add(Integer.valueOf(1169));
                    additionalAttrList.add(Integer.valueOf(1201));
                }

                // Id 1255 brings in id 1022, id 1201 and the LDAP attributes lockoutTime and
                // msDS-ResultantPSO, each only if it is not already present.
                if (additionalAttrList.contains(1255))
                {
                    if (!additionalAttrList.contains(1022))
                        additionalAttrList.add(Integer.valueOf(1022));
                    if (!ldapAttributeList.contains("lockoutTime"))
                        ldapAttributeList.add("lockoutTime");
                    if (!additionalAttrList.contains(1201))
                        additionalAttrList.add(Integer.valueOf(1201));
                    if (!ldapAttributeList.contains("msDS-ResultantPSO"))
                        ldapAttributeList.add("msDS-ResultantPSO");
                }
                if (ldapAttributeList.contains("objectSID"))
                {
                    ldapAttributeList.remove("objectSID"); // replaced by objectSid below
                }
                // objectSid is appended every time; objectGUID is added only when it is missing.
                ldapAttributeList.add("objectSid");
                if (!ldapAttributeList.contains("objectGUID"))
                {
                    ldapAttributeList.add("objectGUID");
                }
                // The widened id list, with the mandatory and companion ids added, is converted to
                // an int[] for the RefreshListener, which is then run with searchPattern.
                int[] additionalAttrIds = StrUtil.getIntArray(additionalAttrList);

                RefreshListener li = new RefreshListener(loginId, domainName, objectClass, additionalAttrIds, ldapAttributeList, rb);
                li.refresh(searchPattern);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Queues an 'update' process. Unlike updateDomain it sets no isFullSync, and it passes true
     * and isWaitForComplete as the two flags. Errors are printed, not thrown.
     */
    public static void updateDomainDatas(String domainName, Long loginId, String[] selectedUpdates, boolean isWaitForComplete)
    {
        try
        {
            String key = "";
            Hashtable props = new Hashtable();
            ArrayList updates = new ArrayList();
            for (int j = 0; j < selectedUpdates.length; j++)
            {
                updates.add(selectedUpdates[j]);
            }
            props.put("actionList", updates);
            key = DomainProcess.getInstance().process(domainName, loginId, "update", props, true, Boolean.valueOf(isWaitForComplete));
            if (isWaitForComplete)
            {
                DomainProcess.getInstance().waitForProcessCompletion(domainName, key);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts a 'reportSync' process for the given object types and returns its key without
     * waiting. An empty string is returned when starting fails.
     */
    public static String doReportSync(String domainName, Long loginId, String[] objectTypes)
    {
        String key = "";
        try
        {
            Properties props = new Properties();
            props.put("objectTypes", objectTypes);
            key = DomainProcess.getInstance().process(domainName, loginId, "reportSync", props, true, Boolean.TRUE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return key;
    }

    public static boolean checkForBaseTableRefresh(String domainName, Long loginId, String[] selectedUpdates)
    {
        return Boolean.TRUE;
    }

    public static void checkForBaseTableRefresh(String domainName, Long loginId, String[] selectedUpdates, boolean runReport)
    {
    }

    /**
     * Runs the scheduled update as login id 1 and blocks until it completes; errors are only
     * printed.
     */
    public static void scheduleUpdate(String domainName)
    {

        String key = null;
        try
        {
            Hashtable prop = new Hashtable();
            logger.log(Level.INFO, "Populating table in AD update schedule");

            key = DomainProcess.getInstance().process(domainName, Long.valueOf(1L), "scheduleUpdate", prop, Boolean.TRUE, Boolean.TRUE);

            DomainProcess.getInstance().waitForProcessCompletion(domainName, key);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as scheduleUpdate, but with the 'otherObjectsUpdate' operation.
     */
    public static void updateOtherObjects(String domainName)
    {

        String key = null;
        try
        {
            logger.log(Level.INFO, "Populating table in AD update schedule");
            Hashtable prop = new Hashtable();

            key = DomainProcess.getInstance().process(domainName, Long.valueOf(1L), "otherObjectsUpdate", prop, Boolean.TRUE, Boolean.TRUE);

            DomainProcess.getInstance().waitForProcessCompletion(domainName, key);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the initial 'add' process for a new domain as login id 1 and waits for it, then starts
     * 'addOtherSync' with the same props without waiting. Returns true once both have been
     * started, and false if either step throws.
     */
    public static boolean populateTable(String sidTableName, String domainName)
    {

        String key = null;
        try
        {
            logger.log(Level.INFO, "Populating table .............");
            Hashtable hash = new Hashtable();
            key = DomainProcess.getInstance().process(domainName, Long.valueOf(1L), "add", hash);
            DomainProcess.getInstance().waitForProcessCompletion(domainName, key);

            DomainProcess.getInstance().process(domainName, Long.valueOf(1L), "addOtherSync", hash);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes a domain and everything tied to it. It returns true or throws, and an exception in
     * any cleanup step skips the steps after it. The DNS name is read first, before the caches are
     * cleared below, and the SSO configuration keyed by it is removed last, outside the lock.
     */
    public static boolean deleteDomain(String domainName) throws Exception
    {
        boolean status = true;

        String domainDnsName = (ADSDomainHandler.getDomainDetails(domainName)).optString("DOMAIN_DNS_NAME");
        String defaultDomain = null;
        // syncObj is held for the whole cleanup, so checkNoOfDomains cannot count the domain while
        // it is partly removed.
        synchronized (syncObj)
        {
            SchedulerHandler.deleteScheduler(null, domainName); // Deleting all schedulers in configuration page.
            AdvancedSchedulerUtil.deleteAdvanceSchedulers(domainName); // Deleting all advanced schedulers.
            // Marks the domain with a 'delete' process. finished is called with this key only
            // after the data and caches are cleared.
            String key = DomainProcess.getInstance().set(domainName, "delete");
            // The flat name and the default naming context are read before
            // DomainUtil.deleteDomainDatas runs, because several cleanups and the cache removal
            // are keyed by them.
            Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
            String domainFlatName = (String) properties.getProperty("DOMAIN_FLAT_NAME");
            String defaultNamingContext = (String) properties.getProperty("DEFAULT_NAMING_CONTEXT");

            ADSyncUtil.deleteDomainSyncObjects(domainName, CommonUtil.ADMIN_LOGIN_ID);
            // Users, groups and requester policies are removed by flat name; the other cleanups
            // use the domain name.
            HelpdeskUtil.deleteDomainADMPusers(domainFlatName);
            GPOMgmtUtil.clearGPOFolders(domainName);
            ADMPGroupDelegationUtil.deleteDomainADMPGroups(domainFlatName);
            HelpdeskUtil.deleteDomainsFromADMPusersRoleMapping(domainName);
            HelpdeskUtil.deleteDomainsFromADMPgroupsRoleMapping(domainName);
            UserTemplateHandler.deleteDomainTemplates(domainName);
            FcLayoutUpdateHandler.deleteDomainTemplates(domainName);
            WorkFlowUtil.deleteRequestAssociatedForDomain(domainName);
            WFRequesterUtil.deleteDomainsFromRequesterRoleMapping(domainName);
            RequesterPolicyHandler.deletePolicyByDomain(domainFlatName);
            AutomationUtil.deleteAutomationAndRequestDetails(domainName, false);
            AutomationUtil.deletePolicy(domainName);
            ACCUtil.deleteACCAndRequestDetails(domainName);
            ManageFileServerList.removeFileServers(domainName);
            CustomReportHandler.deleteDomainEntries(domainName);
            ExchangeUtil.deleteDomainExportStatusEntries(domainName);
            RangedAttributeSyncUtil.deleteLinkedAttrTables(domainName);
            DomainUtil.deleteDomainDatas(domainName);
            ReplicationUtil.deleteEnvDetailsForDomain(domainName);
            ReplicationUtil.deleteReportEntries(domainName);
            RiskReportUtil.deleteRiskScoreHistroyEntries(domainName);
            ReportHandler.deleteFSMReportGenerationDetails(domainName);

            // Clears both domain caches before the process is marked finished.
            DomainInfoCache.getInstance().removeCacheData(domainName, domainFlatName, defaultNamingContext);
            DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
            DomainProcess.getInstance().finished(key, domainName);
            DomainSettings.deleteDomain(domainName);

            // If no remaining domain has IS_DEFAULT_DOMAIN 'true', the last row the iterator
            // visited becomes the default. For example, remaining domains A and B, both 'false',
            // make B the default. Clustered nodes are told of the new default.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Criteria) null);
            if (!dataObj.isEmpty())
            {
                Row r = null;
                Boolean hasDefaultDomain = false;
                Iterator it = dataObj.getRows("ADSMDomainConfiguration");

                while (it.hasNext())
                {
                    r = (Row) it.next();
                    defaultDomain = (String) r.get("DOMAIN_NAME");
                    String isDefaultDomain = (String) r.get("IS_DEFAULT_DOMAIN");

                    if (isDefaultDomain.equals("true"))
                    {
                        hasDefaultDomain = true;
                        break;
                    }
                }

                if (!hasDefaultDomain)
                {
                    DomainUtil.setDefaultDomain(defaultDomain);
                    if (ClusterUtil.isClusteringEnabled())
                    {
                        ClusterWideChangeHandler.updateDomainCacheOnNodes(defaultDomain);
                    }
                }
            }
            // The auth-object refresh and the cluster-wide cache removal run even when no domains
            // remain.
            HDTApi.getInstance().updateAuthObject();

            if (ClusterUtil.isClusteringEnabled())
            {
                ClusterWideChangeHandler.removeDomainCacheOnNodes(domainName, domainFlatName, defaultNamingContext);
            }
        }
        // Uses the DNS name captured before the lock, since the cached details for the domain are
        // gone by this point.
        NTLMSSOSettings.deleteSSOConfiguration(domainDnsName);
        return status;
    }

    /**
     * Does not force a new discovery while one is still pending.
     */
    public static synchronized boolean startDomainDiscovery()
    {
        return startDomainDiscovery(false);
    }

    /**
     * Works from the ADSMSchedulerStatus row named DomainDiscovery, where STATUS 'false' means
     * discovery was started but not yet recorded as finished, and 'true' means it finished. With
     * no row, one is inserted as 'false' and a GetDomains thread is started. With 'false', a new
     * thread starts only when forceFully is true. It returns true in both of those cases and false
     * once discovery has finished or on an error.
     */
    public static synchronized boolean startDomainDiscovery(boolean forceFully)
    {
        boolean status = false;
        try
        {
            Column col = Column.getColumn("ADSMSchedulerStatus", "SCHEDULER_NAME");
            Criteria criteria = new Criteria(col, "DomainDiscovery", 0);

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus", criteria);
            if (dataObj.isEmpty())
            {
                Row row = new Row("ADSMSchedulerStatus");
                row.set("SCHEDULER_NAME", "DomainDiscovery");
                row.set("STATUS", "false");
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
                // The row is inserted before the thread starts, and the method is synchronized on
                // the class, so a concurrent call sees the row and starts no second thread unless
                // forced.
                Thread domainDiscoveryThread = new Thread(new GetDomains());
                domainDiscoveryThread.setName("DomainDiscoveryThread");
                domainDiscoveryThread.start();
                status = true;
            }
            else
            {
                Row row = dataObj.getRow("ADSMSchedulerStatus");
                String stat = (String) row.get("STATUS");

                if (stat.equals("false"))
                {
                    if (forceFully)
                    {
                        Thread domainDiscoveryThread = new Thread(new GetDomains());
                        domainDiscoveryThread.setName("DomainDiscoveryThread");
                        domainDiscoveryThread.start();
                    }
                    status = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * True only when the status row exists and its STATUS is anything other than 'false'. A
     * missing row or an error gives false.
     */
    public static boolean isDomainDiscoveryCompleted()
    {
        boolean status = false;
        try
        {
            Column col = Column.getColumn("ADSMSchedulerStatus", "SCHEDULER_NAME");
            Criteria criteria = new Criteria(col, "DomainDiscovery", 0);

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus", criteria);
            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getRow("ADSMSchedulerStatus");
                String stat = (String) row.get("STATUS");

                if (!stat.equals("false"))
                {
                    status = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Callers get their own Properties object, filled from the cached domain data; the values
     * inside are the same objects the cache returned. Failures are printed and rethrown.
     */
    public static Properties getConfiguredValuesForModify(String domainName) throws Exception
    {
        Properties p = new Properties();

        try
        {
            p.putAll(DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return p;
    }

    /**
     * Returns the DNS name from DomainInfoCache, or null when the lookup fails.
     */
    public static String getDomainDNSName(String domainName)
    {
        String domainDNSName = null;

        try
        {
            domainDNSName = (String) DomainInfoCache.getInstance().getDomainNameVsDomainDNSName().get(domainName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return domainDNSName;
    }

    /**
     * The DN here is DEFAULT_NAMING_CONTEXT from the cached domain data; null is returned on
     * error.
     */
    public static String getDomainDNName(String domainName)
    {
        String domainDNName = null;

        try
        {
            Properties p = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
            domainDNName = (String) p.get("DEFAULT_NAMING_CONTEXT");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return domainDNName;
    }

    /**
     * Background discovery task. After ADHandler.getValidDomains returns, it records STATUS 'true'
     * in the DomainDiscovery row, inserting the row if it is absent. If discovery throws, the row
     * keeps 'false', so isDomainDiscoveryCompleted stays false and a forced startDomainDiscovery
     * can run it again.
     */
    static class GetDomains implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                ADHandler.getValidDomains();
                Column col = Column.getColumn("ADSMSchedulerStatus", "SCHEDULER_NAME");
                Criteria criteria = new Criteria(col, "DomainDiscovery", 0);

                DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus", criteria);
                Row row = new Row("ADSMSchedulerStatus");
                row.set("SCHEDULER_NAME", "DomainDiscovery");
                row.set("STATUS", "true");

                if (dataObj.isEmpty())
                {
                    dataObj.addRow(row);
                    CommonUtil.getPersistence().add(dataObj);
                }
                else
                {
                    dataObj.updateRow(row);
                    CommonUtil.getPersistence().update(dataObj);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runnable wrapper that runs the blocking three-argument updateDomainDatas; its fields are set
     * once in the constructor.
     */
    static class UpdateDomainDatas implements Runnable
    {
        String domainName = null;
        String[] selectedUpdates = null;
        Long loginId = null;

        public UpdateDomainDatas(String domainName, Long loginId, String[] selectedUpdates)
        {
            this.domainName = domainName;
            this.selectedUpdates = selectedUpdates;
            this.loginId = loginId;
        }

        public void run()
        {
            try
            {
                DomainHandler.updateDomainDatas(domainName, loginId, selectedUpdates);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a flat name, DNS name or domain name. The flat-name map is checked first, then the
     * DNS-name map, and any other input is used as it is. Returns the cached data as JSON, or an
     * empty object for null input or on error.
     */
    public static JSONObject getDomainDetails(String domainName)
    {
        JSONObject domainDetails = new JSONObject();
        try
        {
            if (domainName != null)
            {

                String cachedDomainName = domainName;
                if (DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName) != null)
                {
                    cachedDomainName = (String) DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName);
                }
                else if (DomainInfoCache.getInstance().getDomainDNSNameVsDomainName().get(domainName) != null)
                {
                    cachedDomainName = (String) DomainInfoCache.getInstance().getDomainDNSNameVsDomainName().get(domainName);
                }
                domainDetails = DomainUtil.getDomainCacheMgr().getDomainDataAsJSONObject(cachedDomainName);
            }
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return domainDetails;
    }

    /**
     * Acts only when the stored MESSAGE equals the no-admin-privilege key, ignoring case. It then
     * takes the first GC row of the forest that contains the domain. If ADHandler confirms admin
     * privilege on that GC for login id 1, MESSAGE is replaced by the success authStatus JSON.
     * Otherwise the row is left as it is, and errors are printed.
     */
    public static void updateAdminPrivilegeStatus(String domainName)
    {
        String tableGCName = "ADSMGCConfiguration";
        String tableForestDomains = "ADSMForestDomains";
        String statusMessage = null;

        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("ADSMDomainConfiguration");
                statusMessage = (String) row.get("MESSAGE");
                if (statusMessage.equalsIgnoreCase("admp.domain_confg.native.warning.user/system.no_adminprivilege"))
                {
                    SelectQuery query = new SelectQueryImpl(Table.getTable(tableGCName));
                    query.addSelectColumn(Column.getColumn(tableGCName, "FOREST_ID"));
                    query.addSelectColumn(Column.getColumn(tableGCName, "GC_NAME"));
                    query.addSelectColumn(Column.getColumn(tableForestDomains, "FOREST_ID"));
                    query.addSelectColumn(Column.getColumn(tableForestDomains, "DOMAIN_NAME"));
                    query.addJoin(new Join(tableGCName, tableForestDomains, new String[]
                        {"FOREST_ID"}, new String[]
                        {"FOREST_ID"}, 2));
                    Criteria criteria1 = new Criteria(Column.getColumn(tableForestDomains, "DOMAIN_NAME"), domainName, 0);
                    query.setCriteria(criteria1);
                    DataObject dataObject1 = CommonUtil.getPersistence().get(query);
                    String gcName = null;
                    if (!dataObject1.isEmpty())
                    {
                        Row row1 = dataObject1.getFirstRow(tableGCName);
                        gcName = (String) row1.get("GC_NAME");
                        // Only the first GC returned for the forest is checked.
                        if (ADHandler.checkAdminPrivilegeGC(domainName, 1L, gcName))
                        {
                            JSONObject statusMsg = new JSONObject();
                            statusMsg.put("authStatus", "admp.domain_settings.common.statmsg.success");
                            row.set("MESSAGE", statusMsg.toString());
                            dataObject.updateRow(row);
                            CommonUtil.getPersistence().update(dataObject);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Finds the domain's ROOT_DOMAIN_NAMING_CONTEXT among the configured domains and returns every
     * configured domain that shares it, the given domain included. The whole table is loaded and
     * filtered in memory.
     */
    public static ArrayList<String> getForestDomains(String domainName)
    {
        ArrayList<String> list = new ArrayList<>();
        try
        {
            Row row;
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Criteria) null);
            if (!dataObject.isEmpty())
            {
                Criteria criteria1 = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
                row = dataObject.getRow("ADSMDomainConfiguration", criteria1);
                String root_DN = (String) row.get("ROOT_DOMAIN_NAMING_CONTEXT");
                criteria1 = new Criteria(Column.getColumn("ADSMDomainConfiguration", "ROOT_DOMAIN_NAMING_CONTEXT"), root_DN, 0);

                Iterator rowItr = dataObject.getRows("ADSMDomainConfiguration", criteria1);
                while (rowItr.hasNext())
                {
                    row = (Row) rowItr.next();
                    list.add((String) row.get("DOMAIN_NAME"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Keeps the replError key inside the domain's MESSAGE JSON in step with hasErrors. With true,
     * '{"authStatus":"k"}' gains replError with the replication error key. If replError is already
     * present, the JSON is unchanged and the cache is not cleared. With false, the key is removed
     * and the cache entry is cleared every time. The row is written back in both cases.
     */
    public static void updateReplicationErrors(String domainName, Boolean hasErrors)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", crit);
            if (!dObj.isEmpty())
            {
                Row r = dObj.getFirstRow("ADSMDomainConfiguration");
                String msg = (String) r.get("MESSAGE");
                // MESSAGE must hold JSON text here, as written by getDomainDetails; any other text
                // makes the JSONObject constructor throw, and the error is printed.
                JSONObject msgObj = new JSONObject(msg);
                if (hasErrors)
                {
                    if (!msgObj.has("replError"))
                    {
                        msgObj.put("replError", "admp.replication.domain_settings.error_msg");
                        DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
                    }
                }
                else
                {
                    msgObj.remove("replError");
                    DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
                }
                r.set("MESSAGE", msgObj.toString());
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns DOMAIN_CONTROLLER_LIST from the cached domain data; on error the initial empty list
     * is returned.
     */
    public static ArrayList getDCNames(String domainName)
    {
        ArrayList dcNameList = new ArrayList();
        try
        {
            Properties p = (Properties) DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
            dcNameList = (ArrayList) p.get("DOMAIN_CONTROLLER_LIST");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dcNameList;
    }

    /**
     * Writes DOMAIN_FUNCTIONAL_LEVEL with one UPDATE on the domain row. A null or empty value
     * leaves the stored level unchanged, and errors are printed.
     */
    public static void updateDomainFunctionalLevel(String domainName, Properties domainDetails)
    {
        try
        {
            String domainFunctionalLevel = (String) domainDetails.get("DOMAIN_FUNCTIONAL_LEVEL");
            if ((domainFunctionalLevel != null) && (!domainFunctionalLevel.isEmpty()))
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("ADSMDomainConfiguration");
                updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0));
                updateQuery.setUpdateColumn("DOMAIN_FUNCTIONAL_LEVEL", domainFunctionalLevel);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
