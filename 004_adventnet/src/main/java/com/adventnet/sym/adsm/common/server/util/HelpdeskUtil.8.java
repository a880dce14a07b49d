package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HelpdeskUtil implements FcLayoutConstants {
    private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

    public static ArrayList<Long> getOURoleList(String domainName, Long loginId, Boolean isAudit) {
        ArrayList roleList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)domainName, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)"All Domains", 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0));
            if (isAudit.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            // Collect the role ids of each OU mapping id in turn until one has no rows
            int role_ou_id = 1;
            while (role_ou_id > 0) {
                ArrayList rowList = new ArrayList();
                Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ROLE_OU_MAPPING_ID"), (Object)role_ou_id, 0));
                DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", crit);
                if (obj.isEmpty()) {
                    return roleList;
                }
                Iterator it = obj.getRows("ADMPUsersRoleMapping");
                while (it.hasNext()) {
                    Row r = (Row)it.next();
                    rowList.add((Long)r.get("ADMP_ROLE_ID"));
                }
                roleList.add(rowList);
                ++role_ou_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roleList;
    }

    public static Hashtable getLoginIdVsDomainCredentials(Long[] loginIds) {
        return HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds, false, new ArrayList());
    }

    public static Hashtable getLoginIdVsDomainCredentials(Long[] loginIds, boolean isHDTEdit) {
        return HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds, isHDTEdit, TechnicianDataHandler.getDirectUsers());
    }

    public static Hashtable getLoginIdVsDomainCredentials(Long[] loginIds, boolean isHDTEdit, ArrayList directUsersList) {
        Hashtable loginIdVsDomainCredentials = new Hashtable();
        try {
            Criteria criteria = null;
            if (isHDTEdit) {
                ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
                ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
                for (Long id : loginIds) {
                    if (directUsersList.contains(id)) {
                        selectedDirectUserArrayList.add(id);
                        continue;
                    }
                    selectedInDirectUserArrayList.add(id);
                }
                Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
                selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);
                Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
                selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)selectedDirectUserArray, 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)selectedInDirectUserArray, 8);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
                criteria = criteria.or(crit);
            } else {
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginIds, 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", criteria);
            if (dataObject.isEmpty()) {
                return loginIdVsDomainCredentials;
            }
            Iterator it = dataObject.getRows("ADMPUsersRoleMapping");
            while (it.hasNext()) {
                Row row = (Row)it.next();
                Long loginID = (Long)row.get("LOGIN_ID");
                Hashtable domainVsCredential = (Hashtable)loginIdVsDomainCredentials.get(loginID);
                if (domainVsCredential == null) {
                    domainVsCredential = new Hashtable<String, Object>();
                    loginIdVsDomainCredentials.put(loginID, domainVsCredential);
                }
                String domainName = (String)row.get("ADMP_DOMAIN_NAME");
                String cred = (String)row.get("USER_CREDENTIAL");
                domainVsCredential.put(domainName, cred);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return loginIdVsDomainCredentials;
    }

    public static Hashtable getDomainVsCredential(Long loginId) {
        return HelpdeskUtil.getDomainVsCredential(loginId, false);
    }

    public static Hashtable getDomainVsCredential(Long loginId, boolean isHDTEdit) {
        DataObject dataObject;
        Hashtable domainVsCredential = new Hashtable();
        ArrayList<String> configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            if (isHDTEdit) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria)null);
            if (dataObject.isEmpty()) {
                return domainVsCredential;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping", criteria);
            if (row != null) {
                if (row.get("ADMP_DOMAIN_NAME").toString().equalsIgnoreCase("All Domains")) {
                    String cred = row.get("USER_CREDENTIAL").toString();
                    for (String domainName : configuredDomains) {
                        domainVsCredential.put(domainName, cred);
                    }
                    return domainVsCredential;
                }
                for (String domainName : configuredDomains) {
                    Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)domainName, 0);
                    crit = crit.and(criteria);
                    row = dataObject.getRow("ADMPUsersRoleMapping", crit);
                    if (row == null) continue;
                    domainVsCredential.put(domainName, row.get("USER_CREDENTIAL").toString());
                }
                return domainVsCredential;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return domainVsCredential;
    }

    public static boolean checkCredentialAndAuthendicate(Long loginId, String loginName, String domainName) throws Exception {
        if (!HelpdeskUtil.isImpersonated(loginId)) {
            return ADHandler.authenticateUser(domainName, loginName, ADMPUserHandler.getUserPersonalDetails(loginId, "ADMP_SESSION_LOGIN_PWD"));
        }
        return true;
    }

    public static boolean getUserCredentialForDomain(Long loginId, String domainName) {
        return HelpdeskUtil.getUserCredentialForDomain(loginId, domainName, Boolean.FALSE);
    }

    public static boolean getUserCredentialForDomain(Long loginId, String domainName, Boolean isHDTEdit) {
        String cred;
        DataObject dataObject;
        Hashtable domainVsCredential = new Hashtable();
        ArrayList<String> configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)domainName, 0));
            if (isHDTEdit.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria)null);
            if (dataObject.isEmpty()) {
                return true;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping", criteria);
            if (row == null) {
                return true;
            }
            cred = row.get("USER_CREDENTIAL").toString();
            if (cred.equalsIgnoreCase("true")) {
                return true;
            }
            if (cred.equalsIgnoreCase("false")) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
            return true;
        }
        return true;
    }

    public static boolean isImpersonated(Long loginId) {
        DataObject dataObject;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "USER_CREDENTIAL"), (Object)false, 0));
            dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria)null);
            if (dataObject.isEmpty()) {
                return true;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping", criteria);
            if (row != null) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
            return true;
        }
        return true;
    }

    public static ArrayList<Long> getNotImpersonatedLoginIds(ArrayList<Long> loginIds) {
        ArrayList<Long> notImpersonatedLoginIds = new ArrayList<Long>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID").distinct());
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "USER_CREDENTIAL"), (Object)false, 0));
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                notImpersonatedLoginIds.add((Long)dataSet.getValue(1));
            }
        }
        catch (Exception ex) {
            logger.log(Level.FINE, "Error while checking whether isImpersonated :: " + loginIds);
            ex.printStackTrace();
            return new ArrayList<Long>();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return notImpersonatedLoginIds;
    }

    public static Properties getUserConfigProps(Long loginId) {
        return HelpdeskUtil.getUserConfigProps(loginId, Boolean.FALSE);
    }

    public static Properties getUserConfigProps(Long loginId, Boolean isHDTEdit) {
        DataObject dataObject;
        Row row;
        Properties configProps = new Properties();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            if (isHDTEdit.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
            row = null;
            if (dataObject != null) {
                row = dataObject.getRow("ADMPUsersRoleMapping");
            }
            if (row == null) {
                configProps.put("CREDENTIALS", HelpdeskUtil.getDomainVsCredential(loginId, isHDTEdit.booleanValue()));
                configProps.put("APPEND_GROUPS", "false");
                return configProps;
            }
            configProps.put("CREDENTIALS", HelpdeskUtil.getDomainVsCredential(loginId, isHDTEdit.booleanValue()));
            configProps.put("APPEND_GROUPS", row.get("APPEND_GROUPS").toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return configProps;
    }

    public static String getUserDescription(Long loginId) {
        String columnValue = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), (Object)loginId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
            query.setCriteria(criteria);
            query.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AaaUser");
                if (row.get("DESCRIPTION") != null) {
                    columnValue = row.get("DESCRIPTION").toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting user description");
            e.printStackTrace();
        }
        return columnValue;
    }

    public static void getValuesForAllList(Long loginId, Hashtable domainVsIds, ArrayList domainList, ArrayList totalTabList, ArrayList totalMethodsList, ArrayList totalActionList, Long[] totalids, ArrayList<Long> list) {
        for (int i = 0; i < domainList.size(); ++i) {
            Long[] ids;
            String domainName = (String)domainList.get(i);
            HashSet<Long> domainVsRoleId = HelpdeskUtil.getRoleList(domainName, loginId);
            ArrayList idList = new ArrayList();
            Iterator<Long> itr = domainVsRoleId.iterator();
            while (itr.hasNext()) {
                Long admpRoleId = itr.next();
                ArrayList<Properties> tabList = ADMPRoleHandler.getTabsForRole(admpRoleId);
                for (int k = 0; k < tabList.size(); ++k) {
                    if (totalTabList.contains(tabList.get(k))) continue;
                    totalTabList.add(tabList.get(k));
                }
                HelpdeskUtil.sortTabList(totalTabList);
                ArrayList<Hashtable> methodsList = ADMPRoleHandler.getRoleMethodDetails(admpRoleId);
                for (int k = 0; k < methodsList.size(); ++k) {
                    if (totalMethodsList.contains(methodsList.get(k))) continue;
                    totalMethodsList.add(methodsList.get(k));
                }
                ArrayList<Hashtable> actionList = new ArrayList<Hashtable>();
                ids = ADMPRoleHandler.getActions(admpRoleId, actionList);
                for (int k = 0; k < actionList.size(); ++k) {
                    if (totalActionList.contains(actionList.get(k))) continue;
                    totalActionList.add(actionList.get(k));
                }
                for (int k = 0; k < ids.length; ++k) {
                    if (!list.contains(ids[k])) {
                        list.add(ids[k]);
                    }
                    if (idList.contains(ids[k])) continue;
                    idList.add(ids[k]);
                }
            }
            domainVsIds.put(domainName, idList);
        }
        Boolean isRequester = WorkFlowUserHandler.isRequester(loginId);
        Boolean isWorkFlowTechnician = WorkFlowUserHandler.isWorkflowTechnician(null, loginId);
        if (isWorkFlowTechnician.booleanValue() || isRequester.booleanValue()) {
            Properties workflowTab = ADMPRoleHandler.getWorkFlowTabProperties();
            if (!totalTabList.contains(workflowTab)) {
                if (isRequester.booleanValue() && !isWorkFlowTechnician.booleanValue()) {
                    workflowTab.setProperty("displayName", "Requests");
                }
                totalTabList.add(workflowTab);
            }
        }
        totalids = list.toArray(new Long[list.size()]);
    }

    public static boolean isAdminUser(Long loginId) {
        HashSet<Long> list = HelpdeskUtil.getActionsForRoles(loginId);
        return list.contains(7000L);
    }

    public static void sortTabList(ArrayList totalTabList) {
        int size = totalTabList.size();
        for (int i = 0; i < size - 1; ++i) {
            for (int j = 0; j < size - (i + 1); ++j) {
                Properties prop = (Properties)totalTabList.get(j);
                Properties propNext = (Properties)totalTabList.get(j + 1);
                Long priority = Long.parseLong(prop.getProperty("priorityId"));
                Long priorityNext = Long.parseLong(propNext.getProperty("priorityId"));
                if (priority <= priorityNext) continue;
                totalTabList.set(j, propNext);
                totalTabList.set(j + 1, prop);
            }
        }
    }

    public static void validateUserPersonalDetails(Long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), (Object)loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("ADMPUsersPersonal", criteria);
            if (obj.isEmpty()) {
                ADMPUserHandler.addUserPersonalRow(loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getHDTTimeZoneBias(Long loginId) {
        int timeZoneBias = 0;
        try {
            Hashtable tzProps = DateTimeUtil.getDateTimeFormats(loginId);
            String tzId = (String)tzProps.get("timeZone");
            TimeZone tz = TimeZone.getTimeZone(tzId);
            Long current = System.currentTimeMillis();
            timeZoneBias = tz.getRawOffset() / 60000 / 60;
            if (timeZoneBias > 0) {
                int extra = 0;
                extra = tz.getRawOffset() / 60000 % 60 <= 30 ? 0 : 1;
                timeZoneBias += extra;
            } else if (timeZoneBias < 0) {
                int extra = 0;
                extra = tz.getRawOffset() / 60000 % 60 <= -30 ? 1 : 0;
                timeZoneBias -= extra;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeZoneBias;
    }
}
