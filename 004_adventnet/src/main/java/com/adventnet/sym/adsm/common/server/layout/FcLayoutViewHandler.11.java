package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

    //Sets domain names and its corresponding layouts in loginIdVsDomainLayout Hashtable 
    private static void setDomainNameVsLayoutName(Long loginId, Hashtable loginIdVsDomainLayout, String templateCategory, ArrayList<Long> list, Hashtable layoutVsDomain, ArrayList<String> configuredDomains) {
        if (loginIdVsDomainLayout.get(loginId) == null) {
            loginIdVsDomainLayout.put(loginId, new Hashtable<String, Hashtable<String, String>>());
        }

        if (list != null && list.size() > 0) {
            for (Long layoutId : list) {
                Properties prop = (Properties) layoutVsDomain.get(layoutId);
                String domainName = prop.getProperty("DOMAIN_NAME");
                String layoutName = prop.getProperty("LAYOUT_NAME");

                Hashtable domainVsTemplates = (Hashtable) loginIdVsDomainLayout.get(loginId);

                if (domainName.equals("")) {

                    for (String domain : configuredDomains) {
                        setDomainNameForLayouts(domainVsTemplates, domain, templateCategory, layoutName);
                    }
                } else {
                    setDomainNameForLayouts(domainVsTemplates, domainName, templateCategory, layoutName);
                }
            }
        }

    }

    private static void setDomainNameForLayouts(Hashtable domainVsTemplates, String domainName, String templates, String layoutName) {
        if (domainVsTemplates.get(domainName) == null) {
            Hashtable<String, String> templateCategoryVsName = new Hashtable<String, String>();
            templateCategoryVsName.put(templates, layoutName);
            domainVsTemplates.put(domainName, templateCategoryVsName);
        } else {
            Hashtable<String, String> temp = (Hashtable) domainVsTemplates.get(domainName);
            String values = temp.get(templates);
            if (values == null || values.length() == 0) {
                values = layoutName;
            } else {
                values += ", " + layoutName;
            }
            temp.put(templates, values);
        }
    }

    //Collects all layouts except the default ones into the given tables
    public static void getAllLayouts(Hashtable categoryVsLayout, Hashtable layoutVsDomain, AdventNetResourceBundle rb) {
        try {

            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("FcLayout", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("FcLayout");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();

                    Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
                    Long layoutId = (Long) row.get("LAYOUT_ID");
                    String layoutName = (String) row.get("LAYOUT_NAME"); // No I18N
                    String domainName = (String) row.get("DOMAIN_NAME"); // NO I18N

                    if (layoutName.equalsIgnoreCase("admp.mgmt.fc_layout.template_name_default_template") == false && layoutName.equalsIgnoreCase("admp.mgmt.fc_layout.template_name_default_bulk_edit_template") == false && layoutName.equalsIgnoreCase("admp.mgmt.fc_layout.template_name_all_fields_template") == false) {

                        if (categoryVsLayout.get(templateCategoryId) == null) {
                            ArrayList<Long> list = new ArrayList<Long>();
                            list.add(layoutId);
                            categoryVsLayout.put(templateCategoryId, list);
                        } else {
                            ArrayList<Long> list = (ArrayList<Long>) categoryVsLayout.get(templateCategoryId);
                            list.add(layoutId);
                        }
                        Properties prop = new Properties();
                        prop.setProperty("LAYOUT_NAME", rb.getString(layoutName));
                        if (domainName == null) {
                            domainName = "";
                        }
                        prop.setProperty("DOMAIN_NAME", domainName);
                        layoutVsDomain.put(layoutId, prop);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param loginId
     * @param rb
     * @return - JSONString which contains the authorized layouts for each object type
     * ("user", "contact", "computer", "OU", "group"), split into "creation" and "modification"
     */
    public static String getAllAuthorizedLayouts(Long loginId, AdventNetResourceBundle rb) {
        return getAllAuthorizedLayouts(loginId, rb, false);
    }

    public static String getAllAuthorizedLayouts(Long loginId, AdventNetResourceBundle rb,Boolean isHDTEdit) {

        JSONObject layoutsJSONObj = new JSONObject();
        try {
            JSONObject userLayoutsObj = new JSONObject();
            JSONObject contactLayoutsObj = new JSONObject();
            JSONObject computerLayoutsObj = new JSONObject();
            JSONObject groupLayoutsObj = new JSONObject();
            JSONObject ouLayoutsObj = new JSONObject();

            JSONObject userCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userCreationTemplateCategoryId, rb,isHDTEdit);
            userLayoutsObj.put("creation", userCreationTemplatesObj);

            JSONObject userModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userModificationTemplateCategoryId, rb,isHDTEdit);
            userLayoutsObj.put("modification", userModificationTemplatesObj);

            layoutsJSONObj.put("user", userLayoutsObj);

            JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactCreationTemplateCategoryId, rb,isHDTEdit);
            contactLayoutsObj.put("creation", contactCreationTemplatesObj);

            JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactModificationTemplateCategoryId, rb,isHDTEdit);
            contactLayoutsObj.put("modification", contactModificationTemplatesObj);

            layoutsJSONObj.put("contact", contactLayoutsObj);

            JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.computerCreationTemplateCategoryId, rb,isHDTEdit);
            computerLayoutsObj.put("creation", computerCreationTemplatesObj);

            layoutsJSONObj.put("computer", computerLayoutsObj);
            JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouCreationTemplateCategoryId, rb,isHDTEdit);
            ouLayoutsObj.put("creation", ouCreationTemplatesObj);

            JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouModificationTemplateCategoryId, rb,isHDTEdit);
            ouLayoutsObj.put("modification", ouModificationTemplatesObj);
            layoutsJSONObj.put("OU", ouLayoutsObj);
            JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupCreationTemplateCategoryId, rb,isHDTEdit);
            groupLayoutsObj.put("creation", groupCreationTemplatesObj);

            JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupModificationTemplateCategoryId, rb,isHDTEdit);
            groupLayoutsObj.put("modification", groupModificationTemplatesObj);
            layoutsJSONObj.put("group", groupLayoutsObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutsJSONObj.toString();
    }

    public static Long[] getAuthorizedLayoutIds(Long templateCategoryId, Long loginId) {
        return getAuthorizedLayoutIds(templateCategoryId,loginId,false);
    }
    public static Long[] getAuthorizedLayoutIds(Long templateCategoryId, Long loginId,Boolean isHDTEdit) {
        Long[] layoutIds = null;

        JSONObject layoutList = getAuthorizedLayoutIdsJSON(templateCategoryId, loginId,isHDTEdit);
        layoutIds = layoutList.has("layoutIds") ? (Long[]) layoutList.get("layoutIds") : null;

        return layoutIds;
    }

    public static JSONObject getAuthorizedLayoutIdsJSON(Long templateCategoryId, Long loginId, Boolean isHDTEdit) {

        JSONObject layoutList = new JSONObject();
        Long[] layoutIds = null;

        layoutList.put("isAllSelected", false);

        try {
            if (!(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense())) {
                Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // NO I18N
                if (isHDTEdit) {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0)); // NO I18N
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0)); // NO I18N
                }
                DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria); // No I18N
                Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping"); // NO I18N
                boolean isAllSelected = (Boolean) r.get("IS_ALL_SELECTED"); // No I18N
                if (isAllSelected) {
                    layoutList.put("isAllSelected", true);
                } else {
                    Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0); // No I18N
                    crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // NO I18N
                    if (isHDTEdit) {
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0)); // NO I18N
                    } else {
                        crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0)); // NO I18N
                    }
                    DataObject dataObject = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", crit); // No I18N

                    Iterator it = dataObject.getRows("FcHDTtoLayoutMapping"); // No I18N
                    ArrayList l = new ArrayList();
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        l.add(row.get("LAYOUT_ID")); // NO I18N
                    }
                    if (l.size() != 0) {
                        layoutIds = StrUtil.getLongArray(l);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        layoutList.put("layoutIds", layoutIds);
        return layoutList;
    }

    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId, String[] domainNameList, String searchText, boolean isADMPGroup) {
        ArrayList<Properties> list = new ArrayList<Properties>();
        String tableName = "ADSMUserTemplates"; // No I18N

        try {
            Criteria criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainNameList, 8); // No I18N
            criteria = criteria.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1)); // No I18N

            Long[] layoutIds = null;
            if (isADMPGroup) {
                layoutIds = getAuthorizedLayoutIdsForGroup(templateCategoryId, loginId);
            } else {
                layoutIds = getAuthorizedLayoutIds(templateCategoryId, loginId);
            }
            // null means every layout is allowed
            if (layoutIds != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8)); // No I18N
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout")); // No I18N
            if (searchText != null && !searchText.equals("")) {
                searchText = "*" + searchText + "*";
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, 2, false)); // No I18N
            }
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true)); // No I18N
            query.addSelectColumn(Column.getColumn("FcLayout", "*")); // No I18N

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("FcLayout"); // No I18N
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("LAYOUT_NAME")); // No I18N
                p.put("LAYOUT_ID", r.get("LAYOUT_ID")); // No I18N
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public static ArrayList<Properties> getLayoutsForADMPGroup(Long templateCategoryId, Long loginId, String[] domainName, String searchText) {
        return getLayoutsForHDT(templateCategoryId, loginId, domainName, searchText, true);
    }

    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId, String[] domainName, String searchText) {
        return getLayoutsForHDT(templateCategoryId, loginId, domainName, searchText, false);
    }

    public static ArrayList<Properties> getLayoutsForHDT(Long templateCategoryId, Long loginId, String domainName, String searchText) {
        ArrayList<Properties> list = new ArrayList<Properties>();
        String tableName = "ADSMUserTemplates"; // No I18N

        try {
            Criteria criteria = null;
            if (domainName != null && domainName.equalsIgnoreCase("All")) {
                criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 1); // No I18N
            } else {
                criteria = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0); // No I18N
            }
            criteria = criteria.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1)); // No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1)); // No I18N

            Long[] layoutIds = getAuthorizedLayoutIds(templateCategoryId, loginId);
            if (layoutIds != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8)); // No I18N
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout")); // No I18N
            if (searchText != null && !searchText.equals("")) {
                searchText = "*" + searchText + "*";
                criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText, 2, false)); // No I18N
            }
            query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME", true)); // No I18N
            query.addSelectColumn(Column.getColumn("FcLayout", "*")); // No I18N

            // the criteria is applied to the cached rows, not to the query
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            Iterator it = dataObj.getRows("FcLayout", criteria); // No I18N
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                p.put("LAYOUT_NAME", r.get("LAYOUT_NAME")); // No I18N
                p.put("LAYOUT_ID", r.get("LAYOUT_ID")); // No I18N
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     *
     * @param loginId
     * @return JSONobject -
     *
     * <pre>
     * {
     * 	"defaultLayoutId": 1,
     * 	"layoutList": [
     * 		{
     * 			"layoutId": 1,
     * 			"layoutName": "Default Template"
     * 		}
     * 	],
     * 	"isAllSelected": true
     * }</pre>
     */
    public static JSONObject getAuthorizedUserTemplates(Long loginId, AdventNetResourceBundle rb) {
        JSONObject layoutListObj = new JSONObject();
        JSONArray layoutList = new JSONArray();
        String tableName = "ADSMUserTemplates"; // No I18N

        try {
            Long defaultTemplateId = getDefaultTemplate(loginId);
            Criteria criteria = null;

            Long[] templateIds = getTemplateIds(loginId);
            if (templateIds != null) {
                layoutListObj.put("isAllSelected", false);
                criteria = new Criteria(Column.getColumn(tableName, "TEMPLATE_ID"), templateIds, 8); // No I18N

            } else {
                layoutListObj.put("isAllSelected", true);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSelectColumn(Column.getColumn(tableName, "*")); // No I18N

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                JSONObject layoutJSONObj = new JSONObject();
                Long templateId = (Long) r.get("TEMPLATE_ID");

                layoutJSONObj.put("layoutId", templateId); //No I18N
                layoutJSONObj.put("layoutName", (String) r.get("TEMPLATE_NAME") == null ? "" : rb.getString((String) r.get("TEMPLATE_NAME")));

                layoutList.put(layoutJSONObj);

            }
            layoutListObj.put("defaultLayoutId", defaultTemplateId);
            layoutListObj.put("layoutList", layoutList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return layoutListObj;
    }

    public static Long[] getTemplateIds(Long loginId) {
        Long[] templateIds = null;

        try {
            if (!(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense())) {
                Criteria crit = new Criteria(Column.getColumn("ADMPUserTemplateMapping", "LOGIN_ID"), loginId, 0); // No I18N
                DataObject obj = CommonUtil.getPersistence().get("ADMPUserTemplateMapping", crit); // No I18N

                Iterator iter = obj.getRows("ADMPUserTemplateMapping"); // No I18N
                ArrayList l = new ArrayList();
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    l.add(r.get("TEMPLATE_ID")); // NO I18N
                }
                if (l.size() != 0) {
                    templateIds = StrUtil.getLongArray(l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return templateIds;
    }

    public static Long getDefaultTemplate(Long loginId) {
        Long defaultTemplate = 0l;

        try {
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, 0); // No I18N

            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersPersonal", (Criteria) null);

            Row row = (Row) dataObject.getRow("ADMPUsersPersonal", crit);
            defaultTemplate = (Long) row.get("DEFAULT_TEMPLATE");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultTemplate;
    }
}
