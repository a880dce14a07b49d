package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import org.json.JSONObject;

public class HDTReportListener {

    private ArrayList<String> delegatedDomain = new ArrayList<String>();
    private ArrayList<String> nonADIAMAppDomains = new ArrayList<String>();

    // IAM application ids whose delegated domains are listed per technician or group
    private static final int[] iamAppIdArray = {1, 3, 2};

    /**
     * Holds the value stored by setExportRowCount; nothing in this class sets it otherwise.
     */
    private int exportCount = 0;
    /**
     * This field is never assigned here, because getReportRows uses its own local bundle of the
     * same name.
     */
    AdventNetResourceBundle rb = null;

    /**
     * This method is used for set font for PDF export
     *
     * @param reportType, jasperDesign, locale, loginId
     */
    public static void setPDFFontForTitleBand(String reportType, JasperDesign jasperDesign, Locale locale, Long loginId) {
        // The font is only changed for PDF exports, found by a case-insensitive "pdf" match on
        // reportType. Only text fields in the title and page header bands get the 12-point normal
        // font.
        if (reportType.toLowerCase().indexOf("pdf") != -1) {
            JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale, loginId);
            JRDesignReportFont normalFont = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal", reportPDFFont, 12, false, false);
            if (jasperDesign.getTitle() != null) {
                JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
                JRElement[] elements = titleBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] instanceof JRDesignTextField) {
                        ((JRDesignTextField) elements[i]).setFont(normalFont);
                    }
                }
            }
            if (jasperDesign.getPageHeader() != null) {
                JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
                JRElement[] elements = pageHeaderBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] instanceof JRDesignTextField) {
                        ((JRDesignTextField) elements[i]).setFont(normalFont);
                    }
                }
            }
        }
    }

    /**
     * Set/get exportCount value
     *
     * @param exportCount
     */
    public void setExportRowCount(int exportCount) {
        this.exportCount = exportCount;
    }

    public int getExportRowCount() {
        return this.exportCount;
    }

    /**
     * Prepare the HDT report result based on the selected domains, range and filter criteria
     *
     * @param request
     * @param attributeList
     * @param isReportResult
     * @param isExport
     */
    public void getReportRows(HttpServletRequest request, ArrayList attributeList, boolean isReportResult, boolean isExport) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject jsonObject = new JSONObject();
            String params = request.getParameter("params");
            JSONObject jsonObj = new JSONObject(params);
            ArrayList<String> tableNames = new ArrayList<String>();
            // delegatedDomain is cleared on every call, but nonADIAMAppDomains is not, so repeated
            // calls on the same instance keep appending the configured WAAD and GSuite accounts.
            this.delegatedDomain.clear();
            this.nonADIAMAppDomains.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
            this.nonADIAMAppDomains.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
            Criteria filterCriteria = getReportResultFilterCriteria(jsonObj, tableNames, "User");
            Criteria searchCriteria = null;
            Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            request.setAttribute("searchString", "");
            if (jsonObj.has("search") && (Boolean) jsonObj.get("search")) {
                searchCriteria = getColumnSearchCriteria(request, jsonObj, attributeList);
            }
            // The technician criteria, the report filter and the column search are joined with
            // AND, and any part that is null is left out; if all three are null, the query has no
            // criteria.
            Criteria crit = TechnicianHandler.getTechnicianSearchCriteria("HelpDeskUser", null, null);
            if (crit == null) {
                crit = filterCriteria;
            } else if (filterCriteria != null) {
                crit = crit.and(filterCriteria);
            }
            // The admin login never fills delegatedDomain. Other logins fill it once, from domain
            // names and from the delegated accounts of IAM apps 3 and 2.
            if (!sessionLoginId.equals(CommonUtil.ADMIN_LOGIN_ID) && this.delegatedDomain.isEmpty()) {
                this.delegatedDomain.addAll(HDTDomainHandler.getDomainNamesList(sessionLoginId));
                this.delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(3, DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));
                this.delegatedDomain.addAll(HelpdeskUtil.getDelegatedIamAppAccounts(2, DelegationUtil.RESULT_DATA.intValue(), sessionLoginId, "User"));
            }
            if (crit == null) {
                crit = searchCriteria;
            } else if (searchCriteria != null) {
                crit = crit.and(searchCriteria);
            }

            String baseTableName = "AaaLogin";
            SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", crit);
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USERID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
            query.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), true));

            // Default paging starts at row 1 with the saved range for this login. A pageNavigation
            // object replaces both values, and its range is saved as the new default only when
            // isNavigate is true.
            Integer startIndex = 1;
            Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
            if (jsonObj.has("pageNavigation")) {
                JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
                startIndex = (Integer) pageNavigate.get("startIndex");
                range = (Integer) pageNavigate.get("range");
                Boolean isNavigate = (Boolean) pageNavigate.get("isNavigate");
                if (isNavigate != null && isNavigate) {
                    NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId);
                }
            }
            int keySize = 0;
            int count = 0;
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            TechnicianDataHandler.getDirectUsers();
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("AaaLogin");
                ArrayList keys = new ArrayList();
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Long loginId = (Long) r.get("LOGIN_ID");
                    int totalDomainCount = 0;
                    Hashtable iamAppIdVsDomains = new Hashtable();
                    for (int iamAppId : iamAppIdArray) {
                        ArrayList<String> domains = this.getDelegatedDomainsForTechnician(loginId, Boolean.FALSE, iamAppId);
                        iamAppIdVsDomains.put(iamAppId, domains);
                        totalDomainCount = totalDomainCount + domains.size();
                    }
                    // This "-" placeholder never reaches the output, because the check below drops
                    // any row whose total domain count is zero.
                    if (totalDomainCount == 0) {
                        ArrayList domains = new ArrayList();
                        domains.add("-");
                        iamAppIdVsDomains.put(1, domains);
                    }
                    // The keys list keeps a technician that appears in several rows from being
                    // counted or shown twice, and count grows for every such technician, on the
                    // page or not, so it holds the full total for paging.
                    if (!keys.contains(loginId) && totalDomainCount != 0) {
                        keys.add(loginId);
                        // Rows are paged by their position among technicians that have at least
                        // one delegated domain, counted from 1 and inclusive at both ends; with
                        // startIndex 11 and range 10, only the 11th to 20th such technicians are
                        // put in the result. An export ignores paging and includes every one.
                        if (isExport || ((keys.size() >= startIndex) && (keys.size() <= ((startIndex + range) - 1)))) {
                            JSONObject json = new JSONObject();
                            String domName = (String) r.get("DOMAINNAME");
                            // The built-in authentication domain is shown under a localized label
                            // instead of its stored name.
                            if (domName.equalsIgnoreCase("ADManager Plus Authentication")) {
                                domName = rb.getString("admp.deleg.hdt_deleg.view_hdt.text.built_in_technician");
                            }
                            json.put("DOMAINNAME", domName);

                            Row r1 = dataObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long) r.get("USER_ID"), 0));
                            // Both the name lookup and the label use the localized domName, so
                            // built-in technicians show the translated label in brackets.
                            String fullName = rb.getString((String) r1.get("FULL_NAME")) + " (" + domName + ")";

                            // 19006: full name column, 19008: delegated domains column
                            json.put(Integer.toString(19006), fullName);
                            json.putOpt(Integer.toString(19008), FcJSONUtility.mapToJSONObject(iamAppIdVsDomains));
                            jsonObject.put("User_" + loginId.toString(), json);
                        }
                        count += 1;
                    }
                }
                // Kept so the group loop below can offset its positions by the number of
                // technicians already counted; it stays zero when the technician query returns no
                // rows.
                keySize = keys.size();
            }

            query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1));
            query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADMPGroupsRoleMapping"), new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
            Criteria admpGroupCrit = null;

            if (jsonObj.has("search") && (Boolean) jsonObj.get("search")) {
                admpGroupCrit = getColumnSearchCriteriaForGroup(request, jsonObj, attributeList);
            }
            if (admpGroupCrit != null) {
                // The group filter is built with its own fresh table-name list, so the table names
                // gathered for the technician filter are not reused here.
                admpGroupCrit = admpGroupCrit.and(getReportResultFilterCriteria(jsonObj, new ArrayList<String>(), "Group"));
            } else {
                admpGroupCrit = getReportResultFilterCriteria(jsonObj, new ArrayList<String>(), "Group");
            }

            // With neither a search nor a filter, the query fetches every group-based technician
            // row.
            if (admpGroupCrit != null) {
                query.setCriteria(admpGroupCrit);
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator ite = dataObject.getRows("ADMPGroupBasedHDT");
                ArrayList keys = new ArrayList();
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Long groupId = (Long) r.get("GROUP_ID");
                    int totalDomainCount = 0;
                    Hashtable iamAppIdVsDomains = new Hashtable();
                    for (int iamAppId : iamAppIdArray) {
                        ArrayList<String> domains = this.getDelegatedDomainsForADMPGroup(groupId, iamAppId);
                        iamAppIdVsDomains.put(iamAppId, domains);
                        totalDomainCount = totalDomainCount + domains.size();
                    }
                    if (totalDomainCount == 0) {
                        ArrayList domains = new ArrayList();
                        domains.add("-");
                        iamAppIdVsDomains.put(1, domains);
                    }
                    // Same rule as for technicians: a group is shown and counted once, and only
                    // when it has at least one delegated domain.
                    if (!keys.contains(groupId) && totalDomainCount != 0) {
                        keys.add(groupId);
                        // Group rows continue the numbering after the technicians, so a group's
                        // position is its own count plus keySize; with 25 technicians, startIndex
                        // 21 and range 10, only the first five groups reach the result.
                        if (isExport || (((keys.size() + keySize) >= startIndex) && ((keys.size() + keySize) <= ((startIndex + range) - 1)))) {
                            JSONObject json = new JSONObject();
                            String domName = (String) r.get("DOMAIN_NAME");
                            json.put("DOMAIN_NAME", domName);
                            Row r1 = dataObject.getRow("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), (String) r.get("OBJECT_GUID"), 0));
                            String fullName = rb.getString((String) r1.get("GROUP_NAME")) + " (" + domName + ")";
                            json.put(Integer.toString(19006), fullName);
                            json.put(Integer.toString(19008), FcJSONUtility.mapToJSONObject(iamAppIdVsDomains));
                            jsonObject.put("Group_" + groupId.toString(), json);
                        }
                        count += 1;
                    }
                }
            }
            // The final count is whatever getReportResultRows returns, so it may differ from the
            // technician plus group total worked out above.
            count = getReportResultRows(attributeList, jsonObject, rb, isReportResult, count);
            request.setAttribute("resultList", jsonObject);
            // The key order of jsonObject is not the insertion order, so the loginIdList keys come
            // out in no fixed order.
            request.setAttribute("loginIdList", jsonObject.keys());
            request.setAttribute("count", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
