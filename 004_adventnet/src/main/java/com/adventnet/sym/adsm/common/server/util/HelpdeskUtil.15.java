package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;

public class HelpdeskUtil implements FcLayoutConstants {

    /**
     * Returns the domains of one Office 365 or G Suite account that a login may act on. Any
     * failure is printed and yields the list gathered so far, usually empty.
     */
    public static ArrayList getAuthorizedWaadDomainList(long waadDomainId, Long loginId, int iamAppId) {
        ArrayList authorizedDomains = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersWAADAccDetailsMapping"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "WAAD_DOMAIN_ID"), waadDomainId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersWAADAccDetailsMapping", criteria);
            Row accountDetailsRow = dataObj.getRow("ADMPUsersWAADAccDetailsMapping");
            Properties waadDomainProps = null;
            // Only Office 365 and Google Apps ids load domain properties. Any other id leaves them
            // null, the next line throws, and the catch returns an empty list.
            if (iamAppId == OFFICE_365_APPID.intValue()) {
                waadDomainProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            } else if (iamAppId == GOOGLE_APPS_APPID.intValue()) {
                waadDomainProps = (Properties) DomainInfoCache.getInstance().getGSuiteDetails(waadDomainId);
            }
            ArrayList allDomainsList = (ArrayList) waadDomainProps.get("WAAD_DOMAINS");
            // A stored result row takes priority. Without one, only the admin login or a local
            // user gets every domain, and everyone else gets an empty list.
            if (accountDetailsRow != null) {
                String domainsString = (String) accountDetailsRow.get("WAAD_DOMAINS");
                // The stored value is either this fixed marker, matched without regard to case, or
                // a JSON array of domain names.
                if (domainsString.equalsIgnoreCase("All Domains")) {
                    authorizedDomains.addAll(allDomainsList);
                } else {
                    JSONArray authorizedDomainsJsonArray = new JSONArray(domainsString);
                    for (int i = 0; i < authorizedDomainsJsonArray.length(); i++) {
                        authorizedDomains.add(authorizedDomainsJsonArray.getString(i));
                    }
                }
            } else {
                // The null check on the domain list guards addAll, which would throw on a null
                // list.
                if ((loginId.longValue() == CommonUtil.ADMIN_LOGIN_ID.longValue() || isADMPLocalUser(loginId, true)) && allDomainsList != null) {
                    authorizedDomains.addAll(allDomainsList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return authorizedDomains;
    }

    /**
     * Builds one HTML summary per app id from account details keyed by account name. Each account
     * needs iamAppId, isWaadAccountSelected and WaadSelectedDomainsHash. Office 365 accounts may
     * also carry the licence tables.
     */
    public static Hashtable getIamAppIdVsSummaryString(Hashtable iamAppAccountsVsDetails, AdventNetResourceBundle rb) {
        Hashtable resultHash = new Hashtable();
        try {
            Enumeration e = iamAppAccountsVsDetails.keys();
            // Both app ids are seeded up front so the read-back after the loop finds a builder
            // even when no account of that app is present.
            resultHash.put(OFFICE_365_APPID, new StringBuilder());
            resultHash.put(GOOGLE_APPS_APPID, new StringBuilder());
            boolean o365Configured = false, gSuiteConfigured = false;
            while (e.hasMoreElements()) {
                StringBuilder accountString = new StringBuilder();
                String iamAppAccount = (String) e.nextElement();
                Hashtable iamAppAccountDetails = (Hashtable) iamAppAccountsVsDetails.get(iamAppAccount);
                int iamAppId = (int) iamAppAccountDetails.get("iamAppId");
                // The configured flags are set before the skip below. Unselected accounts still
                // count as configured for the placeholder text.
                o365Configured = o365Configured || iamAppId == OFFICE_365_APPID.intValue();
                gSuiteConfigured = gSuiteConfigured || iamAppId == GOOGLE_APPS_APPID.intValue();
                if (!(boolean) iamAppAccountDetails.get("isWaadAccountSelected")) {
                    continue;
                }
                if (iamAppId == OFFICE_365_APPID.intValue()) {
                    accountString.append("<h4><strong>"+rb.getString("admp.mgmt.fc_layout.o365_account")+":</strong> "+iamAppAccount+" <strong>"+rb.getString("admp.deleg.o365.summary_domains")+":</strong> ");
                } else if (iamAppId == GOOGLE_APPS_APPID.intValue()) {
                    accountString.append("<h4><strong>"+rb.getString("admp.mgmt.fc_layout.gsuite_account")+":</strong> "+iamAppAccount+" <strong>"+rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_selected_gsuite_domain")+":</strong> ");
                }
                Hashtable waadSelectedDomainsHash = (Hashtable) iamAppAccountDetails.get("WaadSelectedDomainsHash");
                String selectedDomainsString = "";
                Enumeration waadDomains = waadSelectedDomainsHash.keys();
                int count = 0;
                while (waadDomains.hasMoreElements()) {
                    String waadDomain = (String) waadDomains.nextElement();
                    if ((boolean) waadSelectedDomainsHash.get(waadDomain)) {
                        count++;
                        if (selectedDomainsString.length() > 0) {
                            selectedDomainsString = selectedDomainsString + ", ";
                        }
                        selectedDomainsString = selectedDomainsString+waadDomain;
                    }
                }
                // The count is compared with the total number of domains, so 3 selected out of 3
                // reads as all domains. An empty domain table also matches, since 0 equals 0.
                if (count == waadSelectedDomainsHash.size()) {
                    accountString.append(rb.getString("admp.mgmt.fc_layout_common.all_domains"));
                } else {
                    accountString.append(selectedDomainsString);
                }
                if (iamAppId == OFFICE_365_APPID.intValue()) {
                    boolean allLicensesSelected = true;
                    String licensesString = "";
                    accountString.append(" <strong>"+rb.getString("admp.reports.o365.Licenses")+":</strong> ");
                    Hashtable selectedLicenseServiceHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceHash");
                    Hashtable selectedLicenseServiceCountHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceCountHash");
                    // A missing licence table means the account has no licences at all, which is
                    // different from having none selected.
                    if (selectedLicenseServiceHash == null) {
                        accountString.append(rb.getString("admp.common.o365.no_licenses_available"));
                    } else {
                        Enumeration skuIds = selectedLicenseServiceHash.keys();
                        while (skuIds.hasMoreElements()) {
                            String skuId = (String) skuIds.nextElement();
                            // Each licence id in the selection table is assumed to have an entry
                            // in the count table carrying both flags.
                            boolean allServicesSelected = (boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("AllServicesSelected");
                            // The all-licences flag is cleared before the no-services skip. A
                            // licence with nothing selected therefore still stops the summary from
                            // reading as all licences.
                            if (!allServicesSelected) {
                                allLicensesSelected = false;
                            }
                            if ((boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("NoServicesSelected")) {
                                continue;
                            }
                            if (licensesString.length() > 0) {
                                licensesString += ", ";
                            }
                            licensesString += rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId));
                            if (!allServicesSelected) {
                                licensesString += "("+rb.getString("admp.deleg.o365.summary_services_restricted")+")";
                            }
                        }
                        // If the licence table is empty, the flag is never cleared and the summary
                        // reads as all licences.
                        if (allLicensesSelected) {
                            accountString.append(rb.getString("admp.common.text.o365_license_filter.all"));
                        } else {
                            // Every licence was restricted and each had no services selected, so
                            // nothing was listed and the none text is used.
                            if (licensesString.length() == 0) {
                                accountString.append(rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_none"));
                            } else {
                                accountString.append(licensesString);
                            }
                        }
                    }
                }
                accountString.append(".");
                accountString.append("</h4>");
                // The int app id is boxed to look up its builder. An id other than the two
                // pre-seeded ones finds no builder, the exception ends the loop, and only the
                // parts built so far are returned.
                StringBuilder iamAppStringBuilder = (StringBuilder) resultHash.get(iamAppId);
                iamAppStringBuilder.append(accountString.toString());
            }
            String o365SummaryString = ((StringBuilder)resultHash.get(OFFICE_365_APPID)).toString();
            String gSuiteSummaryString = ((StringBuilder)resultHash.get(GOOGLE_APPS_APPID)).toString();
            // The no-accounts text appears only when an account of that app exists but none was
            // selected. An app with no accounts at all keeps an empty string.
            if ((o365SummaryString.length() == 0) && o365Configured) {
                o365SummaryString = rb.getString("admp.common.iamapps.no_o365_accounts_delegated");
            }
            if ((gSuiteSummaryString.length() == 0) && gSuiteConfigured) {
                gSuiteSummaryString = rb.getString("admp.common.iamapps.no_gsuite_accounts_delegated");
            }
            // The builders are replaced by plain strings, so callers get String values under both
            // app ids.
            resultHash.put(OFFICE_365_APPID, o365SummaryString);
            resultHash.put(GOOGLE_APPS_APPID, gSuiteSummaryString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultHash;
    }

    /**
     * Same selection rules as getIamAppIdVsSummaryString, but each selected account becomes a map
     * of account, domains and licences instead of HTML. No placeholder text is added for apps
     * without selected accounts.
     */
    public static Hashtable getIamAppIdVsSummaryDetails(Hashtable iamAppAccountsVsDetails, AdventNetResourceBundle rb) {
        Hashtable resultHash = new Hashtable();
        try {
            Enumeration e = iamAppAccountsVsDetails.keys();
            // Seeded so callers always find a list for both app ids, empty when no account of that
            // app was selected.
            resultHash.put(OFFICE_365_APPID, new ArrayList());
            resultHash.put(GOOGLE_APPS_APPID, new ArrayList());
            boolean o365Configured = false, gSuiteConfigured = false;
            while (e.hasMoreElements()) {
                Hashtable account = new Hashtable();
                String iamAppAccount = (String) e.nextElement();
                Hashtable iamAppAccountDetails = (Hashtable) iamAppAccountsVsDetails.get(iamAppAccount);
                int iamAppId = (int) iamAppAccountDetails.get("iamAppId");
                o365Configured = o365Configured || iamAppId == OFFICE_365_APPID.intValue();
                gSuiteConfigured = gSuiteConfigured || iamAppId == GOOGLE_APPS_APPID.intValue();
                if (!(boolean) iamAppAccountDetails.get("isWaadAccountSelected")) {
                    continue;
                }
                account.put("account", iamAppAccount);
                Hashtable waadSelectedDomainsHash = (Hashtable) iamAppAccountDetails.get("WaadSelectedDomainsHash");
                String selectedDomainsString = "";
                Enumeration waadDomains = waadSelectedDomainsHash.keys();
                int count = 0;
                while (waadDomains.hasMoreElements()) {
                    String waadDomain = (String) waadDomains.nextElement();
                    if ((boolean) waadSelectedDomainsHash.get(waadDomain)) {
                        count++;
                        if (selectedDomainsString.length() > 0) {
                            selectedDomainsString = selectedDomainsString + ", ";
                        }
                        selectedDomainsString = selectedDomainsString+waadDomain;
                    }
                }
                // Same rule as the string summary: every domain selected, or none present, is
                // reported as all domains rather than as a list.
                if (count == waadSelectedDomainsHash.size()) {
                    account.put("domains", rb.getString("admp.mgmt.fc_layout_common.all_domains"));
                } else {
                    account.put("domains", selectedDomainsString);
                }
                if (iamAppId == OFFICE_365_APPID.intValue()) {
                    boolean allLicensesSelected = true;
                    String licensesString = "";
                    Hashtable selectedLicenseServiceHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceHash");
                    Hashtable selectedLicenseServiceCountHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceCountHash");
                    if (selectedLicenseServiceHash == null) {
                        account.put("licenses", rb.getString("admp.common.o365.no_licenses_available"));
                    } else {
                        Enumeration skuIds = selectedLicenseServiceHash.keys();
                        while (skuIds.hasMoreElements()) {
                            String skuId = (String) skuIds.nextElement();
                            boolean allServicesSelected = (boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("AllServicesSelected");
                            if (!allServicesSelected) {
                                allLicensesSelected = false;
                            }
                            if ((boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("NoServicesSelected")) {
                                continue;
                            }
                            if (licensesString.length() > 0) {
                                licensesString += ", ";
                            }
                            licensesString += rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId));
                            if (!allServicesSelected) {
                                licensesString += "("+rb.getString("admp.deleg.o365.summary_services_restricted")+")";
                            }
                        }
                        if (allLicensesSelected) {
                            account.put("licenses", rb.getString("admp.common.text.o365_license_filter.all"));
                        } else {
                            if (licensesString.length() == 0) {
                                account.put("licenses", rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_none"));
                            } else {
                                account.put("licenses", licensesString);
                            }
                        }
                    }
                }
                // Same lookup as in the string summary. Only the two pre-seeded app ids have a
                // list to add to.
                ArrayList iamAppList = (ArrayList) resultHash.get(iamAppId);
                iamAppList.add(account);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultHash;
    }

    public static void delegateAllIamAppAccountsToTech(Long loginId, ArrayList roleIdList, String techType, AdventNetResourceBundle rb) {
        // Same as the full overload with no SKU filter for reports-only delegation.
        delegateAllIamAppAccountsToTech(loginId, roleIdList, techType, rb, null);
    }

    /**
     * Delegates every configured Office 365 and G Suite account to a technician when any of its
     * roles grants a related action. Failures are printed and not rethrown, so a partial
     * delegation can remain.
     */
    public static void delegateAllIamAppAccountsToTech(Long loginId, ArrayList roleIdList, String techType, AdventNetResourceBundle rb, Hashtable waadDomainIdVsAccSkuIds) {
        try {
            ArrayList mgmtActionIds = new ArrayList();
            ArrayList reportActionIds = new ArrayList();
            ArrayList gAppsIds = new ArrayList();
            ArrayList allActionIds = new ArrayList();
            // Office 365 management actions
            mgmtActionIds.add(41011L);
            mgmtActionIds.add(41012L);
            mgmtActionIds.add(41013L);
            mgmtActionIds.add(41014L);
            mgmtActionIds.add(10058L);

            // Office 365 report actions
            reportActionIds.add(31307L);
            reportActionIds.add(31302L);
            reportActionIds.add(31311L);
            reportActionIds.add(90003L);
            reportActionIds.add(90013L);
            reportActionIds.add(90017L);

            // G Suite actions
            gAppsIds.add(31411L);
            gAppsIds.add(10059L);

            // This combined list only narrows the query. Which flag a row sets is still decided by
            // the separate lists.
            allActionIds.addAll(gAppsIds);
            allActionIds.addAll(mgmtActionIds);
            allActionIds.addAll(reportActionIds);

            boolean isO365MgmtRoleAssigned = false, isO365ReportsRoleAssigned = false, isGAppsRoleAssigned = false;
            // The role and action filters are combined with and. A permission row counts only if
            // it belongs to one of the given roles and is one of the actions listed above.
            Criteria crit = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleIdList.toArray(new Long[roleIdList.size()]), 8);
            crit = crit.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"), allActionIds.toArray(new Long[allActionIds.size()]), 8));
            DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions", crit);
            Iterator actionRows = obj.getRows("ADMPRolePermissions");
            while (actionRows.hasNext()) {
                Row actionRow = (Row) actionRows.next();
                // One role may hold actions from several lists. Each list is checked
                // independently, so several flags can end up set from the same rows.
                long actionId = (long) actionRow.get("ACTION_ID");
                if (mgmtActionIds.contains(actionId)) {
                    isO365MgmtRoleAssigned = true;
                }
                if (reportActionIds.contains(actionId)) {
                    isO365ReportsRoleAssigned = true;
                }
                if (gAppsIds.contains(actionId)) {
                    isGAppsRoleAssigned = true;
                }
            }
            // Both user data and result data rows are written for each delegated account, so the
            // technician's scope records stay in step with what the result lookup in
            // getAuthorizedWaadDomainList reads.
            int[] typesOfDataToBeUpdated = {DelegationUtil.USER_DATA, DelegationUtil.RESULT_DATA};
            // Nothing is delegated unless at least one role holds one of the listed actions. The G
            // Suite loop and the helpdesk update also sit inside this check.
            if (isO365MgmtRoleAssigned || isO365ReportsRoleAssigned || isGAppsRoleAssigned) {
                Hashtable waadAccountVsDomainId = O365MgmtHandlerUtil.getConfiguredIAMAppAccounts(OFFICE_365_APPID);
                Enumeration waadAccounts = waadAccountVsDomainId.keys();
                while (waadAccounts.hasMoreElements()) {
                    String tenantId = (String) waadAccounts.nextElement();
                    long waadDomainId = (long) waadAccountVsDomainId.get(tenantId);
                    // A management role takes precedence over a reports-only role. With
                    // management, the account is delegated with the flag set and no SKU filter.
                    // Only a reports-only role passes waadDomainIdVsAccSkuIds through.
                    if (isO365MgmtRoleAssigned) {
                        delegateIamAppAccountToTech(loginId, tenantId, waadDomainId, OFFICE_365_APPID, true, techType, null, typesOfDataToBeUpdated);
                    } else if (isO365ReportsRoleAssigned) {
                        delegateIamAppAccountToTech(loginId, tenantId, waadDomainId, OFFICE_365_APPID, false, techType, waadDomainIdVsAccSkuIds, typesOfDataToBeUpdated);
                    }
                }
                Hashtable gSuiteAccountVsDomainId = O365MgmtHandlerUtil.getConfiguredIAMAppAccounts(GOOGLE_APPS_APPID);
                Enumeration gSuiteAccounts = gSuiteAccountVsDomainId.keys();
                while (gSuiteAccounts.hasMoreElements()) {
                    String tenantId = (String) gSuiteAccounts.nextElement();
                    long waadDomainId = (long) gSuiteAccountVsDomainId.get(tenantId);
                    // G Suite accounts are delegated only for the G Suite actions. Office 365
                    // roles alone never touch them.
                    if (isGAppsRoleAssigned) {
                        delegateIamAppAccountToTech(loginId, tenantId, waadDomainId, GOOGLE_APPS_APPID, false, techType, waadDomainIdVsAccSkuIds, typesOfDataToBeUpdated);
                    }
                }
                // Group technicians skip the per-login helpdesk update. Every other techType value
                // gets it, compared case-insensitively.
                if(!techType.equalsIgnoreCase("Group"))
                {
                    O365MgmtHandler.updateOMPHDT(loginId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
