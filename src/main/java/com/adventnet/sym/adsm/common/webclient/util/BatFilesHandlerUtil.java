/*
 * Resolves console-entered delegation targets, either a technician login or a group, to database
 * identifiers. validateDomainName matches a typed name against the DNS, flat and full names of
 * each configured domain held in the domain cache. validateTechnicianInput prompts on the system
 * console and resolves the domain part of "domain\name" input through validateDomainName. It then
 * queries persistence for the group or login row and returns its id with an IS_GROUP flag. Both
 * methods are static and keep no state between calls.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Properties;

public class BatFilesHandlerUtil {

    // To validate domain name.
    static public Properties validateDomainName(String inputDomainName) {
        // Stays null when no configured domain matches or when any step throws, so callers must
        // treat null as "invalid domain".
        Properties validatedDomainProps = null;
        try {
            ArrayList configuredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
            for (int k = 0; k < configuredDomainList.size(); k++) {
                String configuredDomainName = (String) configuredDomainList.get(k);
                Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(configuredDomainName);
                String domainDnsName = (String) domainProps.get("DOMAIN_DNS_NAME");
                String domainFlatName = (String) domainProps.get("DOMAIN_FLAT_NAME");
                String domainName = (String) domainProps.get("DOMAIN_NAME");
                // Matching is case-insensitive, and the first configured domain whose DNS, flat or
                // full name equals the input wins. If a domain lacks one of these properties,
                // equalsIgnoreCase is called on null and throws, which the catch below turns into
                // a null result.
                if (domainDnsName.equalsIgnoreCase(inputDomainName) || domainFlatName.equalsIgnoreCase(inputDomainName) || domainName.equalsIgnoreCase(inputDomainName)) {
                    return domainProps;
                }
            }
            return validatedDomainProps;
        } catch (Exception e) {
            e.printStackTrace();
            return validatedDomainProps;
        }
    }

    // To validate domain\tech/group input.
    static public Properties validateTechnicianInput(String actionName) {
        Properties techProps = null;
        try {
            String techInput = "";

            // Repeats until the input is exactly "1" or "2". Input is not trimmed, so " 1" is
            // rejected and the prompt repeats.
            while (true) {
                ConsoleOut.println("Please enter the number associated with the technician type for which " + actionName + " has to be delegated:");
                ConsoleOut.println("1. Technician");
                ConsoleOut.println("2. Group");
                // System.console() is null when the process has no console attached. The resulting
                // NullPointerException lands in the outer catch, and the method returns null.
                techInput = System.console().readLine();
                if (techInput.equals("1") || techInput.equals("2")) {
                    break;
                } else {
                    ConsoleOut.println("Invalid input..Try again");
                }
            }

            boolean isGroup = false;
            if (techInput.equals("2")) {
                isGroup = true;
            }

            if (isGroup) {
                while (true) {
                    ConsoleOut.println("Enter the group name(domainname\\group's samaccountname) to which " + actionName + " need to be mapped.");
                    String input = System.console().readLine();
                    // The regex "\\\\" matches a single backslash, so "CORP\Admins" splits into
                    // ["CORP", "Admins"]. Input with no backslash, or with more than one, gives a
                    // length other than 2 and reprompts.
                    String[] splitStrings = input.split("\\\\");
                    if (splitStrings.length == 2) {
                        String domainName = splitStrings[0];
                        String groupName = splitStrings[1];
                        Properties domainProps = validateDomainName(domainName);
                        if (domainProps == null) {
                            ConsoleOut.println("Domain name given for group is not valid");
                            continue;
                        }
                        // Replaces whatever form the user typed (DNS, flat or full name) with
                        // DOMAIN_NAME, the form the group details table is filtered on.
                        domainName = (String) domainProps.get("DOMAIN_NAME");
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
                        // Joins the group-based table to the group details on OBJECT_GUID, so a
                        // group is found by account name and domain but returned as its GROUP_ID.
                        query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"),Table.getTable("ADSMGroupGeneralDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
                        query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
                        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"));
                        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
                        Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"), groupName, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                        query.setCriteria(criteria);
                        DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
                        if (!dataObject.isEmpty()) {
                            // Takes only the first match if several rows satisfy the criteria.
                            Row row = dataObject.getFirstRow("ADMPGroupBasedHDT");
                            techProps = new Properties();
                            // For groups the LOGIN_ID key carries the GROUP_ID. Callers must check
                            // IS_GROUP to tell the two kinds of id apart.
                            techProps.put("LOGIN_ID", (Long) row.get("GROUP_ID"));
                            techProps.put("IS_GROUP", true);
                            return techProps;
                        } else {
                            ConsoleOut.println("Group Name not valid..Please try again");
                        }
                    } else {
                        ConsoleOut.println("Group Name not valid..Please try again");
                    }
                }
            }

            // Reached only for choice "1": the group loop above exits only by returning or by
            // throwing.
            while (true) {
                ConsoleOut.println("Please enter the technician name(domainname\\technician's samaccountname) to which " + actionName + " need to be mapped.If it is a builtin technician,simply enter the name(helpdesk or hrassociate) ");
                String input = System.console().readLine();
                String[] splitStrings = input.split("\\\\");
                // A single part is a name with no domain, such as a built-in technician, and is
                // matched on NAME alone. Two parts also filter on the domain.
                if (splitStrings.length == 1 || splitStrings.length == 2) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
                    Criteria criteria = null;
                    if (splitStrings.length == 2) {
                        String domainName = splitStrings[0];
                        String technicianName = splitStrings[1];
                        Properties domainProps = validateDomainName(domainName);
                        if (domainProps == null) {
                            ConsoleOut.println("Domain name given for technician is not valid..Please try again");
                            continue;
                        }
                        // AaaLogin is filtered on the domain's flat name, so a typed DNS or full
                        // name is first converted to DOMAIN_FLAT_NAME.
                        domainName = (String) domainProps.get("DOMAIN_FLAT_NAME");
                        criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianName, 0));
                    } else {
                        String technicianName = splitStrings[0];
                        criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), technicianName, 0);
                    }
                    query.setCriteria(criteria);
                    query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                    DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
                    if (!dataObject.isEmpty()) {
                        // Uses only the first matching login. A name without a domain can match
                        // logins in several domains.
                        Row row = dataObject.getFirstRow("AaaLogin");
                        Long loginId = (Long) row.get("LOGIN_ID");
                        // Delegation to the default admin login is refused, and the user is asked
                        // again.
                        if (loginId.compareTo(DelegationUtil.ADMIN_LOGIN_ID) == 0) {
                            ConsoleOut.println("Cannot delegate " + actionName + " to Default Admin");
                            continue;
                        }
                        techProps = new Properties();
                        techProps.put("LOGIN_ID", loginId);
                        techProps.put("IS_GROUP", false);
                        return techProps;
                    } else {
                        ConsoleOut.println("Technician Name not valid");
                    }
                } else {
                    ConsoleOut.println("Technician Name not valid..Please try again");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, since every successful path returns inside a loop;
        // techProps is still null here.
        return techProps;
    }

}
