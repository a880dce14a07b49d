/*
 * Builds the navigation data a web console shows per user: the main tabs grouped by product
 * category, left-hand-panel and quick-link menu trees for the report, management, audit, security,
 * monitoring and admin tabs, a usage check and a ranked search history. Query builders join a menu
 * table through role-to-tab tables (and, for admin-style tabs, role-to-menu tables) and
 * delegated-tenant tables to the AaaUser row. They narrow the rows by the license maps held in
 * LicenseManager and by the caller's delegated ids, and return a DataObject sorted by PRIORITY.
 * getLHSMenu and getQLMenu find which menu table that DataObject holds, and getMenuHierarchy turns
 * rows linked by PARENT_MENU_ID into nested JSON carrying DEPTH, LEVEL and MODEL_ID. The per-tab
 * builders call these several times and reshape the trees into the views the page reads, and most
 * methods log exceptions at INFO and return null or what they had built so far.
 */
package com.calvodex.o365.server.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.util.FeatureUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no fields besides its table-name constants and logger; what its methods read is
 * the database and the maps exposed by LicenseManager and HDTAuthObject.
 */
public class TabHandler {

  /**
   * Menu table names. getLHSMenu, getParentMenus and getChildMenus decide which one to walk by
   * testing which of them a DataObject contains, in a fixed order, so a DataObject holding two of
   * them is read through the first match.
   */
  public static final String MGMT_MENU_TABLE = "O365MgmtLHSPanelMenus";
  public static final String MGMT_QL_MENU = "O365MgmtQLMenus";
  public static final String TABS_TABLE = "O365Tabs";
  public static final String USER_VS_TAB = "O365UserVsTab";
  public static final String CATEGORY_TABLE = "O365ProductCategory";
  public static final String AUDIT_MENU_TABLE = "O365ProfileLHSPanelMenus";
  public static final String MONITORING_MENU_TABLE = "O365MonitorLHSPanelMenus";
  public static final String REPORTS_MENU_TABLE = "O365ReportLHSPanelMenus";
  public static final String LHS_MENU_TABLE = "O365LHSPanelMenus";
  public static final String REPORTS_QL_TABLE = "O365ReportQLMenus";
  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("O365Logger"); //No I18N

  /**
   * Returns the tabs a user's roles grant. When the license lists PRODUCT_CATEGORY names, the
   * result holds one object per category, ordered by category PRIORITY, with SERVER_VALUE, a
   * translated CLIENT_VALUE, an icon DATA_CONTENT and its TAB_DETAILS. Otherwise it holds a single
   * object whose TAB_DETAILS lists every granted tab by tab PRIORITY. On an exception the error is
   * logged and whatever was built, possibly null, is returned.
   */
  public static JSONArray getCategoryVsMainTabs(Long userId) {
    JSONArray categoryListArray = null;

    try {
      ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
      // Every query built here starts from this user; the license checks below are AND-ed onto it.
      Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);//No I18N
      // With a UI-restricted license, only tabs whose names are keys of the licensed or
      // promotional module map survive; for example, a license exposing only REPORTS drops every
      // other tab row.
      if (LicenseManager.getInstance().uiRestricted) {
        Criteria tabCriteria = new Criteria(Column.getColumn(TABS_TABLE, "TAB_NAME"), LicenseManager.getInstance().moduleVsMenu.keySet().toArray(), QueryConstants.IN);
        tabCriteria = tabCriteria.or(new Criteria(Column.getColumn(TABS_TABLE, "TAB_NAME"), LicenseManager.getInstance().promotionalModuleVsMenu.keySet().toArray(), QueryConstants.IN));//No I18N

        crit = crit.and(tabCriteria);
      }
      SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser")); //No I18N
      // Inner joins walk from the user to delegated tenants to roles to tabs, so a user without a
      // delegated role gets no tabs at all.
      sq.addJoin(new Join("AaaUser", "O365DelegatedVTenants", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN)); //No I18N      
      sq.addJoin(new Join("O365DelegatedVTenants", "O365RoleVsTab", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN)); //No I18N
      sq.addJoin(new Join("O365RoleVsTab", TABS_TABLE, new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN)); //No I18N

      HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;
      if (moduleVsMenu.containsKey("PRODUCT_CATEGORY")) {//No I18N
        // The category tables are left-joined, but the IN test on CATEGORY_NAME then removes any
        // tab whose category is missing from the licensed PRODUCT_CATEGORY set, including tabs
        // with no category at all.
        sq.addJoin(new Join(TABS_TABLE, "O365CategoryVsTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));//No I18N
        sq.addJoin(new Join("O365CategoryVsTabs", CATEGORY_TABLE, new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));//No I18N
        crit = crit.and(new Criteria(Column.getColumn(CATEGORY_TABLE, "CATEGORY_NAME"), moduleVsMenu.get("PRODUCT_CATEGORY").toArray(), QueryConstants.IN));//No I18N
        sq.addSelectColumn(Column.getColumn("O365CategoryVsTabs", "*"));//No I18N 
        sq.addSelectColumn(Column.getColumn(CATEGORY_TABLE, "*"));//No I18N 
      }

      sq.setCriteria(crit);
      // Tab rows are selected in every case; category and mapping rows come in only through the
      // PRODUCT_CATEGORY join, which is what the containsTable test below relies on.
      sq.addSelectColumn(Column.getColumn("O365Tabs", "*"));//No I18N      

      DataObject dObj = CommonUtil.getPersistenceLite().get(sq);    //No I18N
      
      // The category branch runs only when category rows were fetched; a license without
      // PRODUCT_CATEGORY falls to the flat list in the else branch.
      if (dObj.containsTable(CATEGORY_TABLE)) {
        dObj.sortRows(CATEGORY_TABLE, new SortColumn[] {new SortColumn(Column.getColumn(CATEGORY_TABLE, "PRIORITY"), true)}); //No I18N
        Iterator<Row> categories = dObj.getRows(CATEGORY_TABLE);
        List<Integer> excludableCategories = new ArrayList<>();
        // Dashboard categories are fetched once per call and used to hide the HOME tab of
        // categories whose dashboard the user's roles do not allow.
        HashSet<String> allowedDashboardCategories = getAllowedDashboards(userId);
        while (categories.hasNext()) {
          if(categoryListArray==null){
            categoryListArray = new JSONArray();
          }
          Row categoryRow = categories.next();
          JSONObject object = new JSONObject();
          object.put("SERVER_VALUE", categoryRow.get("CATEGORY_NAME"));//No I18N
          // The MANAGEMENT category is relabelled with the reporting text when the license is
          // UI-restricted and has no MANAGEMENT service entry; in every other case the label is
          // the translated CATEGORY_DISPLAY_NAME key.
          if("MANAGEMENT".equals(categoryRow.get("CATEGORY_NAME"))){//No I18N
            if(LicenseManager.getInstance().uiRestricted){
              if(!LicenseManager.getInstance().moduleVsService.containsKey("MANAGEMENT")){//No I18N
                object.put("CLIENT_VALUE", rb.getString("o365.common.category_name.reporting"));//No I18N
              }else{
                object.put("CLIENT_VALUE", rb.getString((String)categoryRow.get("CATEGORY_DISPLAY_NAME")));//No I18N
              }
            }else{
              object.put("CLIENT_VALUE", rb.getString((String)categoryRow.get("CATEGORY_DISPLAY_NAME")));//No I18N
            }
          }else{
            object.put("CLIENT_VALUE", rb.getString((String)categoryRow.get("CATEGORY_DISPLAY_NAME")));//No I18N
          }
          // Renders the label after an icon span: for an icon class "ic-mgmt" and label
          // "Management" the value is <span class="o365-inline-icon ic-mgmt"></span>Management.
          object.put("DATA_CONTENT", MessageFormat.format("<span class=\"o365-inline-icon {0}\"></span>{1}", new String[] {(String)categoryRow.get("CATEGORY_ICON"), object.optString("CLIENT_VALUE", null)}));//No I18N
          
          // Mapping rows are sorted by their own PRIORITY, so tabs inside a category follow the
          // category's order rather than the tab's global one.
          dObj.sortRows("O365CategoryVsTabs", new SortColumn[] {new SortColumn(Column.getColumn("O365CategoryVsTabs", "PRIORITY"), true)}); //No I18N
          JSONArray tabDetails = new JSONArray();
          // ADMIN and SUPPORT count as common tabs; a category whose visible tabs are all common
          // is marked for removal below.
          List<String> commonTabs = new ArrayList<>();
          commonTabs.add("ADMIN");//No I18N
          commonTabs.add("SUPPORT");//No I18N
          // Starts true, so a category whose tabs were all skipped, for example one whose only tab
          // is a disallowed HOME, is also marked as removable.
          boolean onlyCommonTabs = true;
          
          Iterator<Row> categoryVsTabs = dObj.getRows("O365CategoryVsTabs", new Criteria(Column.getColumn("O365CategoryVsTabs","CATEGORY_ID"), categoryRow.get("CATEGORY_ID"), QueryConstants.EQUAL));//No I18N
          while(categoryVsTabs.hasNext()){
            Row categoryVsTab = categoryVsTabs.next();
            Row tabRow = dObj.getRow(TABS_TABLE, new Criteria(Column.getColumn(TABS_TABLE, "TAB_ID"), categoryVsTab.get("TAB_ID"), QueryConstants.EQUAL));
            List<String> columns = tabRow.getColumns();
            JSONObject tabDetail = new JSONObject();
            // HOME is skipped before it is added and before onlyCommonTabs is updated, so a hidden
            // HOME tab neither shows nor keeps its category alive.
            if("HOME".equals(tabRow.get("TAB_NAME")) && !allowedDashboardCategories.contains(object.optString("SERVER_VALUE", null))){//No I18N
              continue;
            }
            // Only non-null columns are copied. TAB_DISPLAY_NAME is translated, and PRIORITY is
            // taken from the category mapping row, so the client sees each tab's position within
            // this category.
            for (String column : columns) {
              if(tabRow.get(column) != null){
                if (column.equals("TAB_DISPLAY_NAME")) {//No I18N
                  tabDetail.put(column, rb.getString((String) tabRow.get(column)));
                } else if(column.equals("PRIORITY")) {
                  tabDetail.put(column, categoryVsTab.get(column));
                }else{
                  tabDetail.put(column, tabRow.get(column));
                }
              }
            }
            tabDetails.put(tabDetail);
            // For tabs ADMIN and SUPPORT the flag stays true; a single REPORTS tab turns it false
            // for the rest of the category.
            onlyCommonTabs &= commonTabs.contains(tabDetail.optString("TAB_NAME", null));//No I18N
          }
          object.put("TAB_DETAILS", tabDetails);
          categoryListArray.put(object);
          if(onlyCommonTabs){
            // Stores the index the category just received in categoryListArray, which the filter
            // below compares against.
            excludableCategories.add(categoryListArray.length()-1);
          }
        }
        // Removal happens only if at least one category would remain. With three categories of
        // which one is removable, 3 > 1 and two are returned; with two categories that are both
        // removable, 2 > 2 fails and both are kept.
        if(categoryListArray.length() > excludableCategories.size()){
          JSONArray array = new JSONArray();
          for(int i=0;i<categoryListArray.length();i++){
            if(!excludableCategories.contains(i)){
              array.put(categoryListArray.get(i));
            }
          }
          categoryListArray = array;
        }
      }else{
        // Flat case: tabs are ordered by their own PRIORITY and wrapped in one object that has
        // TAB_DETAILS but no category keys.
        dObj.sortRows(TABS_TABLE, new SortColumn[] {new SortColumn(Column.getColumn(TABS_TABLE, "PRIORITY"), true)}); //No I18N
        JSONArray tabDetails = new JSONArray();
        Iterator<Row> tabRows=dObj.getRows(TABS_TABLE);
        if(categoryListArray==null){
          categoryListArray=new JSONArray();
        }
        while (tabRows.hasNext()) {
          Row tabRow = tabRows.next();
          List<String> columns = tabRow.getColumns();
          JSONObject tabDetail = new JSONObject();
          for (String column : columns) {
            if(tabRow.get(column) != null){
              if (column.equals("TAB_DISPLAY_NAME")) {//No I18N
                tabDetail.put(column, rb.getString((String) tabRow.get(column)));
              } else{
                tabDetail.put(column, tabRow.get(column));
              }
            }
          }
          tabDetails.put(tabDetail);
        }
        categoryListArray.put(new JSONObject().put("TAB_DETAILS", tabDetails));
      }
      
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return categoryListArray;
  }
  
  /**
   * Maps the dashboard actions granted to a user's roles onto category names. The query walks from
   * actions to role grants to delegated tenants to the user. It keeps TAB-type actions with one of
   * three dashboard names and reads the UVHValues rows whose GENVALUES equals the action id and
   * that describe ADSActions.ACTION_ID. Each row's PATTERN decides which category is added.
   * Returns an empty set when nothing matches or the query fails.
   */
  public static HashSet<String> getAllowedDashboards(Long userId){
    HashSet<String> allowedDashboardCategories = new HashSet<>();
    try{
      SelectQuery actionsQuery = new SelectQueryImpl(Table.getTable("ADSActions"));//No I18N
      actionsQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));//No I18N
      actionsQuery.addJoin(new Join("ADSRoleVsActions", "O365DelegatedVTenants", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));//No I18N
      actionsQuery.addJoin(new Join("O365DelegatedVTenants", "AAAUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));//No I18N
      actionsQuery.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));//No I18N
      // This join links each action to its UVHValues row, whose PATTERN text is what the switch
      // below reads.
      actionsQuery.addJoin(new Join("ADSActions", "UVHValues", new String[]{"ACTION_ID"}, new String[]{"GENVALUES"}, Join.INNER_JOIN));//No I18N

      Criteria actionsCriteria = new Criteria(Column.getColumn("AAAUser", "USER_ID"), userId, QueryConstants.EQUAL);//No I18N
      actionsCriteria = DBUtil.andCriteria(actionsCriteria, new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "TAB", QueryConstants.EQUAL));//No I18N
      actionsCriteria = DBUtil.andCriteria(actionsCriteria, new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[]{"MANAGEMENT_DASHBOARD", "AUDIT_DASHBOARD", "SECURITY_DASHBOARD"}, QueryConstants.IN));//No I18N
      actionsCriteria = DBUtil.andCriteria(actionsCriteria, new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "ADSActions", QueryConstants.EQUAL, false));//No I18N
      actionsCriteria = DBUtil.andCriteria(actionsCriteria, new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), "ACTION_ID", QueryConstants.EQUAL, false));//No I18N

      actionsQuery.setCriteria(actionsCriteria);
      actionsQuery.addSelectColumn(Column.getColumn("UVHValues", "*"));//No I18N
      DataObject uvhObj = CommonUtil.getPersistenceLite().get(actionsQuery);//No I18N
      if(!uvhObj.isEmpty()){
        Iterator itr = uvhObj.getRows("UVHValues");//No I18N
        while(itr.hasNext()){
          Row uvhRow = (Row)itr.next();
          String pattern = (String) uvhRow.get("PATTERN");//No I18N
          // Patterns other than the three cases add nothing, and duplicates collapse in the set. A
          // null PATTERN makes the switch throw, which the catch turns into returning the
          // categories gathered so far.
          switch(pattern){
            case "ADSActions:ACTION_ID:HOME"://No I18N
              allowedDashboardCategories.add("MANAGEMENT");//No I18N
              break;
            case "ADSActions:ACTION_ID:AUDIT_DASHBOARD"://No I18N
              allowedDashboardCategories.add("AUDITING");//No I18N
              break;
            case "ADSActions:ACTION_ID:SECURITY_DASHBOARD"://No I18N
              allowedDashboardCategories.add("SECURITY");//No I18N
              break;
          }
        }
      }
    }catch(Exception e){
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return allowedDashboardCategories;
  }

  /**
   * Replaces the user's saved tab order with the given list. Existing rows are marked for deletion
   * and new rows are added in the same DataObject, and a single update writes both. An entry
   * lacking TAB_ID or PRIORITY therefore throws before the update, leaving the stored order
   * untouched and STATUS false. An empty array deletes the saved order and returns STATUS true.
   */
  public static JSONObject customizeMainTabs(Long userId, JSONArray tabDetails) throws JSONException {
    JSONObject result = new JSONObject();
    try {
      DataObject dO = CommonUtil.getPersistenceLite().get(USER_VS_TAB, new Criteria(Column.getColumn(USER_VS_TAB, "USER_ID"), userId, QueryConstants.EQUAL));//No I18N
      if(!dO.isEmpty()){
        dO.deleteRows(USER_VS_TAB, new Criteria(Column.getColumn(USER_VS_TAB, "USER_ID"), userId, QueryConstants.EQUAL));//No I18N
      }
      for (int itr = 0; itr < tabDetails.length(); itr++){
        JSONObject tab=tabDetails.getJSONObject(itr);
        Row userVsTabRow = new Row(USER_VS_TAB);
        userVsTabRow.set("USER_ID", userId);
        userVsTabRow.set("TAB_ID", tab.getLong("TAB_ID"));
        userVsTabRow.set("PRIORITY", tab.getLong("PRIORITY"));
        dO.addRow(userVsTabRow);
      }
      CommonUtil.getPersistenceLite().update(dO);
      result.put("STATUS", true);
    } catch (Exception e) {
      result.put("STATUS", false);
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return result;
  }

  /**
   * Convenience overload with no extra criteria and no delegated-action filter.
   */
  public static DataObject getLHSMenuDO(Long userId, String tabName) {
    return getLHSMenuDO(userId, tabName, null, null);
  }

  /**
   * actions holds the menu names or model ids a delegated user may see; null turns the action
   * filter off.
   */
  public static DataObject getLHSMenuDO(Long userId, String tabName, ArrayList actions) {
    return getLHSMenuDO(userId, tabName, null, actions);
  }

  public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {
    return getLHSMenuDO(userId, tabName, crit, actions, null, true);
  }

  /**
   * Builds and runs the query for one tab's left-panel menu rows visible to a user. ADMIN,
   * DELEGATION, AUTOMATION and EXCHANGE_BACKUP read O365LHSPanelMenus joined to roles per menu as
   * well as per tab; other tabs choose a menu table by tab name and reach roles only through the
   * tab. Both shapes end in the same joins to delegated tenants, AaaUser and O365Tabs, AND the
   * caller's crit, and sort by the menu table's PRIORITY. includeWarningDeprecation only affects
   * MONITORING. Returns null when anything fails.
   */
  public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions, Join[] customJoin, boolean includeWarningDeprecation) {
    try {
      DerivedColumn supportedMenus = null;
      HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.getInstance().moduleVsMenu;
      HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
      HashMap<String, HashSet<String>> promotionalModuleVsMenu = LicenseManager.getInstance().promotionalModuleVsMenu;
      Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);//No I18N           
      if (tabName != null) {
        // Management templates live under the MANAGEMENT tab, so that tab name is used when
        // matching O365Tabs.
        c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabName.equalsIgnoreCase("MANAGEMENT_TEMPLATES")?"MANAGEMENT":tabName, QueryConstants.EQUAL));
      }
      String menuTable = "O365LHSPanelMenus";//No I18N
      SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable)); 
      if(tabName.equals("ADMIN") || tabName.equals("DELEGATION") || tabName.equals("AUTOMATION") || tabName.equals("EXCHANGE_BACKUP")){//No I18N
        if (actions != null) {
          c = c.or(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), actions.toArray(), QueryConstants.IN));//No I18N
        }
        // Admin-style menus must be granted to the role menu by menu, in addition to the role
        // owning the tab.
        query.addJoin(new Join(menuTable, "O365RoleVsLHSMenu", new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, Join.INNER_JOIN)); //No I18N
        query.addJoin(new Join("O365RoleVsLHSMenu", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));//No I18N
        query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN)); //No I18N
        // PRODUCT_SCHEDULERS is shown on the ADMIN tab only to the default admin user.
        if(tabName.equals("ADMIN") && !RoleHandler.getDefaultAdminUserId().equals(userId)){//No I18N
          c = c.and(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), "PRODUCT_SCHEDULERS", QueryConstants.NOT_EQUAL, false));
        }
        if(tabName.equals("ADMIN")){
          // With a UI-restricted license whose ADMIN list lacks ALL, only admin menus named in
          // that list or in the promotional ADMIN list remain.
          if (LicenseManager.getInstance().uiRestricted && moduleVsMenu.containsKey("ADMIN") && !moduleVsMenu.get("ADMIN").contains("ALL")) {
            Criteria supportedMenusCriteria = new Criteria(Column.getColumn(menuTable, "MENU_NAME"), moduleVsMenu.get("ADMIN").toArray(), QueryConstants.IN);
            if (LicenseManager.getInstance().promotionalModuleVsMenu.containsKey("ADMIN")) {
              Column column = Column.getColumn(menuTable, "MENU_NAME");
              supportedMenusCriteria = supportedMenusCriteria.or(new Criteria(column, LicenseManager.getInstance().promotionalModuleVsMenu.get("ADMIN").toArray(), QueryConstants.IN));
            }
            c = c.and(supportedMenusCriteria);
          }
        }
        if(tabName.equals("DELEGATION") ){
          // The four license-delegation menus are removed when the licensed DELEGATION set lacks
          // LICENSE_DELEGATION and the promotional set, if present, lacks it too. For example, a
          // licensed set {X} with no promotional DELEGATION entry removes them, while a license
          // with no DELEGATION key at all removes nothing here.
          if (moduleVsMenu.containsKey("DELEGATION")
              && !moduleVsMenu.get("DELEGATION").contains("LICENSE_DELEGATION")
              && (!promotionalModuleVsMenu.containsKey("DELEGATION")
                  || (promotionalModuleVsMenu.containsKey("DELEGATION")
                      && !promotionalModuleVsMenu.get("DELEGATION").contains("LICENSE_DELEGATION")))) {
            String[] restrictedMenus = new String[] {"M365_LICENSE_DELEGATION", "LICENSE_DELEGATION", "LICENSE_USAGE", "MY_LICENSE_USAGE" };
            Criteria supportedMenusCriteria = new Criteria(Column.getColumn(menuTable, "MENU_NAME"), restrictedMenus, QueryConstants.NOT_IN);
            c = c.and(supportedMenusCriteria);
          }
          // This check reads the credential of the logged-in session, not userId: the login named
          // admin in the AuthConstants.O365_AUTHENTICATION domain does not see MY_LICENSE_USAGE.
          if (AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase("admin") && AuthUtil.getUserCredential().getDomainName().equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
            Criteria adminSupportedMenuCriteria = new Criteria(Column.getColumn(menuTable, "MENU_NAME"), "MY_LICENSE_USAGE", QueryConstants.NOT_EQUAL);
            c = c.and(adminSupportedMenuCriteria);
          }
        }
      }else{
        // column names the menu table's model-id column, which the delegated-action filter below
        // matches.
        String column = "";
        if (tabName.equals("REPORTS")) {//No I18N
          column = "REPORT_ID";//No I18N
          menuTable = REPORTS_MENU_TABLE;
          // The report-id subquery serves two filters: the licensed-service restriction when the
          // license limits REPORTS services, and the deprecation and hidden-report filter applied
          // in every case.
          SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365Reports"));//No I18N
          subQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));//No I18N
          Criteria subQueryCriteria = null;
          if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("REPORTS") && !moduleVsServices.get("REPORTS").contains("ALL")) {//No I18N
            subQueryCriteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), moduleVsServices.get("REPORTS").toArray(), QueryConstants.IN);//No I18N
            supportedMenus = new DerivedColumn("REPORT_ID", subQuery);
            // Rows with a null REPORT_ID, such as group headings, pass, so the tree keeps the
            // parents of the licensed reports.
            c = c.and(new Criteria(Column.getColumn(menuTable, column), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL)));
          }
          //do not show removed reports
          subQueryCriteria = com.calvodex.ads.fw.db.util.DBUtil.andCriteria(new Criteria[]{subQueryCriteria, new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 1, QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("O365Reports", "IS_HIDDEN"), false, QueryConstants.EQUAL))});
          subQuery.setCriteria(subQueryCriteria);
          // Drops menu rows that point at reports with DEPRECATION_STATUS 1 or IS_HIDDEN true,
          // again letting rows without a report through.
          c = c.and(new Criteria(Column.getColumn(menuTable, column), new DerivedColumn(column, subQuery), QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL)));
        } else if (tabName.equals("MANAGEMENT")) {
          // Management tasks and templates share this table. The TASK_ID restriction applies only
          // when the license limits MANAGEMENT services, and rows without a task pass.
          menuTable = MGMT_MENU_TABLE;
          column = "TASK_ID";//No I18N
          if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MANAGEMENT") && !moduleVsServices.get("MANAGEMENT").contains("ALL")) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365MgmtTasks"));//No I18N
            subQuery.addSelectColumn(Column.getColumn("o365MgmtTasks", "TASK_ID"));//No I18N
            subQuery.setCriteria(new Criteria(Column.getColumn("o365MgmtTasks", "O365_SERVICE"), moduleVsServices.get("MANAGEMENT").toArray(), QueryConstants.IN));//No I18N
            supportedMenus = new DerivedColumn("TASK_ID", subQuery);
            c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, QueryConstants.EQUAL)));            
          }
          // Rows with a TEMPLATE_TYPE_ID belong to MANAGEMENT_TEMPLATES, which keeps the rows
          // whose TASK_ID is null instead.
          c = c.and(new Criteria(Column.getColumn(menuTable, "TEMPLATE_TYPE_ID"), null, QueryConstants.EQUAL));//No I18N
        } else if (tabName.equals("MANAGEMENT_TEMPLATES")) {
          // Complement of the MANAGEMENT branch: template rows only, with TEMPLATE_TYPE_ID as the
          // delegated-action column.
          menuTable = MGMT_MENU_TABLE;
          column = "TEMPLATE_TYPE_ID";
          c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, QueryConstants.EQUAL));//No I18N
        } else if (tabName.equalsIgnoreCase("SECURITY") || tabName.equalsIgnoreCase("AUDIT")) {//No I18N
          // Audit and security menus point at profiles. A restricted license keeps the profiles of
          // its AUDIT services plus those marked ALL_ALERT, and profiles with DEPRECATION_STATUS 1
          // are dropped in every case.
          column = "REPORT_PROFILE_ID";//No I18N
          menuTable = AUDIT_MENU_TABLE;
          SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365ProfileDetails"));//No I18N
          subQuery.addSelectColumn(Column.getColumn("o365ProfileDetails", "PROFILE_ID"));//No I18N
          Criteria subQueryCriteria = null;
          if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("AUDIT") && !moduleVsServices.get("AUDIT").contains("ALL")) {//No I18N
            subQueryCriteria = new Criteria(Column.getColumn("o365ProfileDetails", "O365_SERVICE"), moduleVsServices.get("AUDIT").toArray(), QueryConstants.IN);//No I18N
            subQueryCriteria = subQueryCriteria.or(new Criteria(Column.getColumn("o365ProfileDetails", "O365_SERVICE"), "ALL_ALERT", QueryConstants.EQUAL));
            supportedMenus = new DerivedColumn("PROFILE_ID", subQuery);
            c = c.and(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), null, QueryConstants.EQUAL)));
          }
          //do not show removed(deleted) profiles
          subQueryCriteria = com.calvodex.ads.fw.db.util.DBUtil.andCriteria(new Criteria[]{subQueryCriteria, new Criteria(Column.getColumn("o365ProfileDetails", "DEPRECATION_STATUS"), 1, QueryConstants.NOT_EQUAL)});
          subQuery.setCriteria(subQueryCriteria);
          c = c.and(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), new DerivedColumn("PROFILE_ID", subQuery), QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "PROFILE_ID"), null, QueryConstants.EQUAL)));
        }else if(tabName.equalsIgnoreCase("MONITORING")){
          // Monitoring menus point at monitor profiles, restricted by CATEGORY when the license
          // limits MONITORING services.
          column = "MONITOR_REPORT_PROFILE_ID";      //No I18N
          menuTable = MONITORING_MENU_TABLE;
          SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MonitorProfileDetails"));//No I18N
          Criteria subQueryCriteria = null;
          subQuery.addSelectColumn(Column.getColumn("O365MonitorProfileDetails", "MONITOR_PROFILE_ID"));//No I18N
          if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MONITORING") && !moduleVsServices.get("MONITORING").contains("ALL")) {//No I18N
            subQueryCriteria = new Criteria(Column.getColumn("O365MonitorProfileDetails", "CATEGORY"), moduleVsServices.get("MONITORING").toArray(), QueryConstants.IN);//No I18N
            supportedMenus = new DerivedColumn("MONITOR_PROFILE_ID", subQuery);
            c = c.and(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), null, QueryConstants.EQUAL)));
          }
          Criteria deprecationCrit;
          // With includeWarningDeprecation, profiles of any status but 1 stay; without it only
          // status 0 stays, so a status-2 profile is shown in the first case and hidden in the
          // second.
          if(includeWarningDeprecation){
            deprecationCrit = new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 1, QueryConstants.NOT_EQUAL);
          }else{
            deprecationCrit = new Criteria(Column.getColumn("O365MonitorProfileDetails", "DEPRECATION_STATUS"), 0, QueryConstants.EQUAL);
          }
          //do not show removed profiles
          subQueryCriteria = com.calvodex.ads.fw.db.util.DBUtil.andCriteria(new Criteria[]{subQueryCriteria, deprecationCrit});
          subQuery.setCriteria(subQueryCriteria);
          c = c.and(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), new DerivedColumn("MONITOR_PROFILE_ID", subQuery), QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "MONITOR_PROFILE_ID"), null, QueryConstants.EQUAL)));

        }

        // The query is rebuilt on the table picked above, replacing the one created on
        // O365LHSPanelMenus.
        query = new SelectQueryImpl(Table.getTable(menuTable));
        // Users other than the default admin who pass an action list see only menus whose model id
        // is in it, plus rows without a model id; AUDIT and SECURITY are never narrowed here.
        if (actions != null && !HDTAuthObject.getHDTAuthObject(userId).isDefaultAdmin && !tabName.equalsIgnoreCase("AUDIT") && !tabName.equalsIgnoreCase("SECURITY")) {
          Criteria c1 = new Criteria(Column.getColumn(menuTable, column), actions.toArray(), QueryConstants.IN);
          c1 = c1.or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL));
          c = c.and(c1);
        }

        // These tables reach roles only through the tab, unlike the per-menu role join of the
        // admin-style tabs.
        query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN)); //No I18N
        query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));//No I18N

      }      
      // The caller's criteria are AND-ed last, so they bind the whole expression built above.
      if (crit != null) {
        c = c.and(crit);
      }
      // Selecting every column of every joined table puts O365Tabs rows into the result, which the
      // ADMIN merge below reads.
      query.addSelectColumn(Column.getColumn(null, "*"));//No I18N
      // These joins supply the AaaUser and O365Tabs columns that the user and tab criteria refer
      // to; customJoin entries are appended after them.
      query.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN)); //No I18N        
      query.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN)); //No I18N        
      query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN)); //No I18N
      if (customJoin != null) {
        for (Join eachJoin : customJoin) {
          query.addJoin(eachJoin);
        }
      }
      query.setCriteria(c);
      DataObject dObj = CommonUtil.getPersistence().get(query);
      // For ADMIN, all top-level O365LHSPanelMenus rows of the tab are merged in, so the tree
      // keeps its roots even when the role grants only their children. If no tab row was fetched,
      // this step fails and the method returns null.
      if(tabName.equalsIgnoreCase("ADMIN")){
        Object tabId= dObj.getFirstRow("O365Tabs").get("TAB_ID");
        DataObject mergeObj=CommonUtil.getPersistence().get(LHS_MENU_TABLE,
                new Criteria(Column.getColumn(LHS_MENU_TABLE, "PARENT_MENU_ID"),null, QueryConstants.EQUAL).and(Column.getColumn(LHS_MENU_TABLE, "TAB_ID"),tabId, QueryConstants.EQUAL));
        dObj.merge(mergeObj);
      }
      SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
      dObj.sortRows(menuTable, new SortColumn[] {
        sortCol
      });

      return dObj;
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
      return null;
    }
  }

  /**
   * Convenience overload with no extra criteria.
   */
  public static DataObject getQLMenuDO(Long userId, String tabName, ArrayList actions) {
    return getQLMenuDO(userId, tabName, null, actions);
  }

  /**
   * Quick-link counterpart of getLHSMenuDO for REPORTS, MANAGEMENT and MANAGEMENT_TEMPLATES. The
   * caller's crit is AND-ed right after the user and tab test, before the tab-specific conditions.
   * The delegated-action filter is skipped for super admins rather than for the default admin.
   * Returns null when anything fails.
   */
  public static DataObject getQLMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {
    try {
      DerivedColumn supportedMenus = null;
      HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.getInstance().moduleVsService;
      HashMap<String, HashSet<String>> moduleVsMenu = LicenseManager.moduleVsMenu;

      Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);//No I18N

      c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabName.equalsIgnoreCase("MANAGEMENT_TEMPLATES")?"MANAGEMENT":tabName, QueryConstants.EQUAL));
      if (crit != null) {
        c = c.and(crit);
      }
      String menuTable = null;
      String column = "";//No I18N
      if (tabName.equals("REPORTS")) {//No I18N
        menuTable = REPORTS_QL_TABLE;
        column = "REPORT_ID";//No I18N
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365Reports"));//No I18N
        subQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_ID"));//No I18N
        Criteria subQueryCriteria = null;
        if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("REPORTS") && !moduleVsServices.get("REPORTS").contains("ALL")) {//No I18N
          subQueryCriteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), moduleVsServices.get("REPORTS").toArray(), QueryConstants.IN);//No I18N
          supportedMenus = new DerivedColumn("REPORT_ID", subQuery);
          c = c.and(new Criteria(Column.getColumn(menuTable, column), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL)));
        }
        // Shared quick links have no USER_ID. The user's own links are OR-ed against the whole
        // expression built so far, so for them only the conditions AND-ed after this line still
        // apply.
        c = c.and(new Criteria(Column.getColumn(menuTable, "USER_ID"), null, QueryConstants.EQUAL));
        c = c.or(new Criteria(Column.getColumn(menuTable, "USER_ID"), userId, QueryConstants.EQUAL));

        //do not show removed reports
        subQueryCriteria = com.calvodex.ads.fw.db.util.DBUtil.andCriteria(new Criteria[]{subQueryCriteria, new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 1, QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("O365Reports", "IS_HIDDEN"), false, QueryConstants.EQUAL))});
        subQuery.setCriteria(subQueryCriteria);

        // The same deprecation and hidden-report filter as the left panel, AND-ed after the OR
        // above, so it applies to shared and own links alike.
        c = c.and(new Criteria(Column.getColumn(menuTable, column), new DerivedColumn(column, subQuery), QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL)));
      } else if (tabName.equals("MANAGEMENT")) {
        menuTable = MGMT_QL_MENU;
        column = "TASK_ID";//No I18N
        if (LicenseManager.getInstance().uiRestricted && moduleVsServices.containsKey("MANAGEMENT") && !moduleVsServices.get("MANAGEMENT").contains("ALL")) {
          SelectQuery subQuery = new SelectQueryImpl(Table.getTable("o365MgmtTasks"));//No I18N
          subQuery.addSelectColumn(Column.getColumn("o365MgmtTasks", "TASK_ID"));//No I18N
          subQuery.setCriteria(new Criteria(Column.getColumn("o365MgmtTasks", "O365_SERVICE"), moduleVsServices.get("MANAGEMENT").toArray(), QueryConstants.IN));//No I18N
          supportedMenus = new DerivedColumn("TASK_ID", subQuery);
          c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), supportedMenus, QueryConstants.IN).or(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, QueryConstants.EQUAL)));            
        }
        c = c.and(new Criteria(Column.getColumn(menuTable, "TEMPLATE_TYPE_ID"), null, QueryConstants.EQUAL));//No I18N
      } else if (tabName.equals("MANAGEMENT_TEMPLATES")) {
        menuTable = MGMT_QL_MENU;
        column = "TEMPLATE_TYPE_ID";
        c = c.and(new Criteria(Column.getColumn(menuTable, "TASK_ID"), null, QueryConstants.EQUAL));//No I18N
      }

      SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable));
      if (menuTable != null) {
        query = new SelectQueryImpl(Table.getTable(menuTable));
        // Only super admins bypass the action list here.
        if (actions != null && !HDTAuthObject.getHDTAuthObject(userId).isSuperAdmin) {
          Criteria c1 = new Criteria(Column.getColumn(menuTable, column), actions.toArray(), QueryConstants.IN);
          c1 = c1.or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL));
          c = c.and(c1);
        }

        query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN)); //No I18N
        query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));//No I18N

      }
      query.addSelectColumn(Column.getColumn(null, "*"));//No I18N
      query.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN)); //No I18N        
      query.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN)); //No I18N        
      query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN)); //No I18N
      query.setCriteria(c);
      DataObject dObj = CommonUtil.getPersistence().get(query);
      SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
      dObj.sortRows(menuTable, new SortColumn[] {
        sortCol
      });

      return dObj;
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return null;
  }

  /**
   * Full-depth tree (-1 means no depth limit) for one tab, with no delegated-action filter.
   */
  public static JSONArray getLHSMenu(Long userId, String tabName) {
    try {
      DataObject dObj = getLHSMenuDO(userId, tabName);
      return getLHSMenu(dObj, -1);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return null;
  }

  /**
   * Uses the default resource bundle for display names.
   */
  public static JSONArray getLHSMenu(DataObject dObj, int depth) {
    return getLHSMenu(dObj, depth, HDTAuthHandler.getDefaultADSResourceBundle());
  }

  /**
   * Chooses the menu table by which one the DataObject holds and walks it into a tree. Report rows
   * are sorted by USER_ID before PRIORITY, so saved reports group apart from shared ones. The four
   * model-based tables make getMenuHierarchy drop leaves that have no MODEL_ID. The tree then
   * passes through FeatureUtil.ApplicationIntegration.updateAutomationMenus. On failure the error
   * is logged and null or the partly built result is returned.
   */
  public static JSONArray getLHSMenu(DataObject dObj, int depth, ADSResourceBundle rb) {
    JSONArray fLMenus = null;
    try {
      String menuTable;
      Boolean isModelBased = false;
      if(dObj.containsTable(REPORTS_MENU_TABLE)){
        SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "USER_ID"), true);
        SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "PRIORITY"), true);
        dObj.sortRows(REPORTS_MENU_TABLE, new SortColumn[] {savedReportSortCol, sortCol});
        menuTable = REPORTS_MENU_TABLE;
        isModelBased = true; 
      }else if(dObj.containsTable(MGMT_MENU_TABLE)){
        SortColumn sortCol = new SortColumn(Column.getColumn(MGMT_MENU_TABLE, "PRIORITY"), true);
        dObj.sortRows(MGMT_MENU_TABLE, new SortColumn[] {sortCol});
        menuTable = MGMT_MENU_TABLE;
        isModelBased = true;
      }else if (dObj.containsTable(AUDIT_MENU_TABLE)){
        menuTable = AUDIT_MENU_TABLE;
        isModelBased = true;
      }
      else if (dObj.containsTable(MONITORING_MENU_TABLE)){
        menuTable = MONITORING_MENU_TABLE;
        isModelBased = true;
      }
      else{
        menuTable = LHS_MENU_TABLE;
      }
      fLMenus = getMenuHierarchy(dObj, menuTable, null,depth,isModelBased,rb);
      FeatureUtil.ApplicationIntegration.updateAutomationMenus(fLMenus);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return fLMenus;
  }

  /**
   * Quick-link version: any DataObject without the report quick-link table is read as the
   * management one, and both are treated as model-based.
   */
  public static JSONArray getQLMenu(DataObject dObj, int depth) {
    JSONArray fLMenus = null;
    try {
      String menuTable;
      Boolean isModelBased = false;
      if(dObj.containsTable(REPORTS_QL_TABLE)){
        SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "USER_ID"), true);
        SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "PRIORITY"), true);
        dObj.sortRows(REPORTS_QL_TABLE, new SortColumn[] {savedReportSortCol, sortCol});
        menuTable = REPORTS_QL_TABLE;
        isModelBased = true;
      }else{
        menuTable = MGMT_QL_MENU;
        isModelBased = true;
      }
      fLMenus = getMenuHierarchy(dObj, menuTable, null,depth,isModelBased);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return fLMenus;
  }
  
  /**
   * Starts the walk at currentDepth 0.
   */
  private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int toDepth, Boolean isModelBased) throws JSONException, DataAccessException {
    return getMenuHierarchy(dObj, menuTable, menuId, 0, toDepth, isModelBased);
  }
  
  private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int toDepth, Boolean isModelBased, ADSResourceBundle rb) throws JSONException, DataAccessException {
    return getMenuHierarchy(dObj, menuTable, menuId, 0, toDepth, isModelBased, rb);
  }

  private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, Boolean isModelBased) throws JSONException, DataAccessException {
    return getMenuHierarchy(dObj, menuTable, menuId, currentDepth, toDepth, isModelBased, HDTAuthHandler.getDefaultADSResourceBundle());
  }
  
  /**
   * Recursively builds the children of menuId (null for the roots) from the rows of menuTable.
   * Each row becomes a JSON object of its non-null columns plus MODEL_ID, IS_SAVED_REPORT, LEVEL
   * (its distance from the roots) and usually DEPTH (the height of its subtree, taken along first
   * children). A toDepth of -1 means unlimited; with toDepth 1 the roots expand but their children
   * do not, so those children report DEPTH 0. Returns null when no row has this parent.
   */
  private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, Boolean isModelBased, ADSResourceBundle rb) throws JSONException, DataAccessException {
    JSONArray fLMenus = null;
    Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), menuId, QueryConstants.EQUAL);//No I18N
    Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);

    while (fLIt.hasNext()) {
      boolean hasSubMenu = false;
      JSONObject fLMDetails = new JSONObject();
      if(fLMenus == null){
        fLMenus = new JSONArray();
      }
      Row fLR = fLIt.next();
      List<String> fLCs = fLR.getColumns();
      // MENU_ID is read as a Long; it becomes the parent id of the next level.
      Long newMenuId = (Long) fLR.get("MENU_ID");//No I18N
      for (String column : fLCs) {
        if (fLR.get(column) != null) {
          // The model-id column becomes MODEL_ID. TEMPLATE_TYPE_ID counts only on rows without a
          // TASK_ID, so task rows keep their task id even when a template type is also set.
          if(column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID") || column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID") || (column.equalsIgnoreCase("TEMPLATE_TYPE_ID") && fLR.get("TASK_ID") == null)){
            fLMDetails.put("MODEL_ID", fLR.get(column));
          }
          // QUERY_PARAMS is stored as JSON text and parsed here; text that is not a JSON object
          // throws out of the method.
          if(column.equalsIgnoreCase("QUERY_PARAMS")){
            JSONObject jobj = new JSONObject((String)fLR.get(column));
            fLMDetails.put(column, jobj);
          }else if(column.equalsIgnoreCase("MENU_DISPLAY_NAME")){//No I18N
            fLMDetails.put(column, rb.getString((String) fLR.get(column)));
          }else if(column.equalsIgnoreCase("LINK_TO") && fLR.get(column).toString().contains(",")){
            String subMenuLink = fLR.get(column).toString();
            String subLinksArr[] = subMenuLink.split(",");
            fLMDetails.put(column, subLinksArr[0]);
            JSONArray subLinks = new JSONArray();
            for(int index = 1 ; index < subLinksArr.length ; index++){
              subLinks.put(subLinksArr[index]);
            }
            fLMDetails.put("SUB_LINKS", subLinks);
          }else{
            fLMDetails.put(column, fLR.get(column));
          }
        }
        // Set for every row of a table that has a USER_ID column, so shared rows get false and
        // user-saved rows get true.
        if(column.equals("USER_ID")){
          fLMDetails.put("IS_SAVED_REPORT", fLR.get(column)!=null);
        }
      }
      
      // Recurses only when some row names this one as its parent and the depth limit allows;
      // currentDepth < toDepth stops expansion at toDepth.
      if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), newMenuId, QueryConstants.EQUAL)) != null && (toDepth == -1 || currentDepth < toDepth)) {//No I18N
        JSONArray subMenu = getMenuHierarchy(dObj, menuTable, newMenuId, currentDepth+1, toDepth, isModelBased, rb);
        if(subMenu != null && subMenu.length() > 0){
          hasSubMenu = true;
          // DEPTH follows the first child only: children with DEPTH 1 and 0, in that order, give
          // the parent DEPTH 2, and in the opposite order DEPTH 1. If every child is dropped, the
          // row gets neither SUB_MENU nor DEPTH.
          if (subMenu.getJSONObject(0).has("DEPTH")) {
            fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH")+1);
          } else {
            fLMDetails.put("DEPTH", 0);
          }
          fLMDetails.put("SUB_MENU", subMenu);
        }
      } else {
        fLMDetails.put("DEPTH", 0);
      }
      fLMDetails.put("LEVEL", currentDepth);
      
      // FILTERED_REPORTS is kept only when it has children. Any other row is kept if it has
      // children or a LINK_TO, and in model-based tables a LINK_TO leaf also needs a MODEL_ID.
      if((fLMDetails.optString("MENU_NAME", null).equalsIgnoreCase("FILTERED_REPORTS") && fLMDetails.has("SUB_MENU"))//No I18N
          || (!(fLMDetails.optString("MENU_NAME", null).equalsIgnoreCase("FILTERED_REPORTS"))//No I18N
               && (fLMDetails.has("SUB_MENU") || (fLMDetails.has("LINK_TO") && ((fLMDetails.has("MODEL_ID") && isModelBased) || (!isModelBased)))))){//No I18N
        fLMenus.put(fLMDetails);
      }
     
    }
    return fLMenus;
  }

  /**
   * Returns the nodes the panel uses as section heads: for each root, its children that have
   * children of their own, or the root itself when none of them do. A root R with children A
   * (which has children) and B (a leaf) yields A; a root S with only leaf children yields S. Rows
   * are converted by fillJSON without depth data, the list passes through updateAutomationMenus,
   * and null comes back when there are no roots.
   */
  public static JSONArray getParentMenus(DataObject dObj) {
    JSONArray parentNodes = null;
    try {
      String menuTable = null;
      if (dObj.containsTable(REPORTS_MENU_TABLE)) {
        menuTable = REPORTS_MENU_TABLE;
      } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
        menuTable = MGMT_MENU_TABLE;
      }else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
        menuTable = AUDIT_MENU_TABLE;
      }
      else {
        menuTable = LHS_MENU_TABLE;
      }
      Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.EQUAL);//No I18N
      Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);

      while (fLIt.hasNext()) {
        Row fLR = fLIt.next();
        if(parentNodes == null){
          parentNodes = new JSONArray();
        }
        boolean isMoreLevelAvail = false;
        Criteria sLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), fLR.get("MENU_ID"), QueryConstants.EQUAL);//No I18N
        Iterator<Row> sLIt = dObj.getRows(menuTable, sLCrit);
        while (sLIt.hasNext()) {
          Row sLR = sLIt.next();
          Criteria tLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), sLR.get("MENU_ID"), QueryConstants.EQUAL);//No I18N
          if (dObj.getRow(menuTable, tLCrit) != null) {
            JSONObject menus = new JSONObject();
            fillJSON(sLR, sLR.getColumns(), menus);
            parentNodes.put(menus);
            isMoreLevelAvail = true;
          }
        }
        if(!isMoreLevelAvail){
          JSONObject menus = new JSONObject();
          fillJSON(fLR, fLR.getColumns(), menus);
          parentNodes.put(menus);
        }
      }
      FeatureUtil.ApplicationIntegration.updateAutomationMenus(parentNodes);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return parentNodes;

  }

  /**
   * All leaves of the tree, with no extra filter.
   */
  public static JSONArray getChildMenus(DataObject dObj) {
    return getChildMenus(dObj, null);
  }

  /**
   * Returns the leaf menus: rows that have a parent and are no row's parent, optionally narrowed
   * by crit. Outside O365LHSPanelMenus, only leaves carrying a MODEL_ID are kept. The result is
   * null when no leaf row matches, and an empty array when rows matched but none had a MODEL_ID.
   */
  public static JSONArray getChildMenus(DataObject dObj, Criteria crit) {
    JSONArray childMenus = null;
    try {
      String menuTable = null;
      if (dObj.containsTable(REPORTS_MENU_TABLE)) {
        menuTable = REPORTS_MENU_TABLE;
      } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
        menuTable = MGMT_MENU_TABLE;
      }else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
        menuTable = AUDIT_MENU_TABLE;
      } else if (dObj.containsTable(MONITORING_MENU_TABLE)) {
        menuTable = MONITORING_MENU_TABLE;
      }else {
        menuTable = LHS_MENU_TABLE;
      }
      List parentMenuIDs = new ArrayList();
      // Collects every id used as a parent so that parents can be excluded below; an id shared by
      // several children is simply listed several times.
      Iterator<Row> pIt = dObj.getRows(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.NOT_EQUAL));//No I18N
      while (pIt.hasNext()) {
        Row pR = pIt.next();
        parentMenuIDs.add(pR.get("PARENT_MENU_ID"));
      }
      Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.NOT_EQUAL);//No I18N
      fLCrit = fLCrit.and(new Criteria(Column.getColumn(menuTable, "MENU_ID"), parentMenuIDs.toArray(), QueryConstants.NOT_IN));//No I18N
      if (crit != null) {
        fLCrit = fLCrit.and(crit);
      }
      Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);

      while (fLIt.hasNext()) {
        Row fLR = fLIt.next();
        JSONObject menus = new JSONObject();
        fillJSON(fLR, fLR.getColumns(), menus);
        if (childMenus == null) {
          childMenus = new JSONArray();
        }
        if(menuTable.equalsIgnoreCase(LHS_MENU_TABLE) || menus.has("MODEL_ID")){//No I18N
          childMenus.put(menus);
        }
      }
      FeatureUtil.ApplicationIntegration.updateAutomationMenus(childMenus);
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return childMenus;
  }

  /**
   * Produces three views of one tab from a single query: the full tree, the section heads and the
   * leaves. getLHSMenu runs first and may sort the DataObject's rows in place before the other two
   * read it.
   */
  public static JSONObject getLHS(Long userId, String tabName) {
    return getLHS(userId, tabName, null);
  }

  public static JSONObject getLHS(Long userId, String tabName, ArrayList actions) {
    try {
      DataObject dObj = getLHSMenuDO(userId, tabName, actions);
      JSONObject dataModel = new JSONObject();
      dataModel.put("MENUS", getLHSMenu(dObj, -1));
      dataModel.put("PARENT_MENUS", getParentMenus(dObj));
      dataModel.put("CHILD_MENUS", getChildMenus(dObj));
      return dataModel;
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return null;
  }

  /**
   * The same three views, with extra criteria passed through to getLHSMenuDO.
   */
  public static JSONObject getLHS(Long userId, String tabName, Criteria crit, ArrayList actions) {
    try {
      DataObject dObj = getLHSMenuDO(userId, tabName, crit, actions);
      JSONObject dataModel = new JSONObject();
      dataModel.put("MENUS", getLHSMenu(dObj, -1));
      dataModel.put("PARENT_MENUS", getParentMenus(dObj));
      dataModel.put("CHILD_MENUS", getChildMenus(dObj));
      return dataModel;
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return null;
  }

  /**
   * Builds the report tab model; users other than the default admin see only their delegated
   * report ids. getLHSMenu is called afresh for each view because the views edit their JSON
   * objects in place (NO_LOWER_BRANCHES, blocked or removed SUB_MENU), and a new tree keeps those
   * edits from leaking between views. QL_MENU lists the second-level entries, QL_BLOCKED adds
   * five-per-block children and width hints, QL_BLOCKED_T blocks the quick-link entries, and
   * TOP_MENU keeps roots at least two levels deep.
   */
  public static JSONObject getReportLHS(Long userId) {
    try {
      ArrayList reportIds = null;
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      if (!authObject.isDefaultAdmin) {
        reportIds = new ArrayList(authObject.getDelegatedActions(authObject.accountsVTsReports));
      }
      DataObject dObj = getLHSMenuDO(userId, "REPORTS", reportIds);//No I18N
      DataObject qlDO = getQLMenuDO(userId, "REPORTS", reportIds);//No I18N

      JSONObject dataModel = new JSONObject();
      JSONArray qlmenus = new JSONArray();
      JSONArray menus = getLHSMenu(dObj, -1);

      for (int i = 0; menus != null && i < menus.length(); i++) {
        JSONObject topMenuObject = menus.getJSONObject(i);
        if (topMenuObject.has("SUB_MENU")) {
          JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            // Entries with DEPTH 0 or 1 get NO_LOWER_BRANCHES; a missing DEPTH reads as 0 through
            // optInt.
            if (subMenuEl.optInt("DEPTH") < 2) {
              subMenuEl.put("NO_LOWER_BRANCHES", true);
            }
            qlmenus.put(subMenuEl);
          }
        }
      }

      dataModel.put("QL_MENU", qlmenus);
      JSONArray qlmenus_c = new JSONArray();
      JSONArray menus1 = getLHSMenu(dObj, -1);
      for (int i = 0; i < menus1.length(); i++) {
        JSONObject topMenuObject = menus1.getJSONObject(i);
        if (topMenuObject.has("SUB_MENU")) {
          JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.optInt("DEPTH") < 2) {
              subMenuEl.put("NO_LOWER_BRANCHES", true);
            }
            if (subMenuEl.has("SUB_MENU")) {
              JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
              // Leaf children are regrouped into rows of five; children that have their own
              // SUB_MENU are kept as they are, as breakArrayIntoBlocks describes.
              elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
              subMenuEl.put("SUB_MENU", elSubMenu);
            }
            qlmenus_c.put(subMenuEl);
          }
        }
      }
      // setUIParams then sizes each DEPTH 1 entry from its number of blocks.
      setUIParams(qlmenus_c);
      dataModel.put("QL_BLOCKED", qlmenus_c);
      
      JSONArray qlmenus_cc = new JSONArray();
      JSONArray menus2 = getQLMenu(qlDO, -1);
      for (int i = 0; i < menus2.length(); i++) {
        JSONObject topMenuObject = menus2.getJSONObject(i);
        if (topMenuObject.has("SUB_MENU")) {
          JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.optInt("DEPTH") < 2) {
              subMenuEl.put("NO_LOWER_BRANCHES", true);
            }
            qlmenus_cc.put(subMenuEl);
          }
        }
      }
      // Quick-link second-level entries are regrouped five per block.
      dataModel.put("QL_BLOCKED_T", breakArrayIntoBlocks(qlmenus_cc, 5));
      
      JSONArray topMenu = new JSONArray();
      JSONArray menus3 = getLHSMenu(dObj, -1);

      for (int i = 0; i < menus3.length(); i++) {
      JSONObject classiObject =menus3.getJSONObject(i);
      // TOP_MENU keeps roots with DEPTH 2 or more and strips the SUB_MENU from their children of
      // DEPTH 1 or more, so it holds exactly two levels.
      if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
        JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1) {
                subMenuEl.remove("SUB_MENU");
              }
          }
          topMenu.put(classiObject);
        }
      }
      dataModel.put("TOP_MENU", topMenu);
      // DEFAULT_MODEL is the MENU_ID, not the MODEL_ID, of the first child of the first top menu;
      // with no qualifying root this throws and the method returns null.
      dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
      
      dataModel.put("CHILD_MENUS", getChildMenus(dObj));
      return dataModel;
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return null;
  }

  /**
   * Splits an array of menu objects into blocks of size i, unless any element has a SUB_MENU. In
   * that case each such SUB_MENU is blocked recursively and the original array is returned with
   * those replacements, with leaf elements left in place. For example, with i = 5 and 12 leaves,
   * indexes 0-4, 5-9 and 10-11 become three blocks. An empty array gives an empty array.
   */
  private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int i) throws JSONException {
    JSONArray blockedArray = new JSONArray();
    JSONArray block = null;
    boolean returnOrg = false;
    for(int j=0,k=0 ; j<qlmenus.length() ; j++, k++){
      JSONObject menuObj = qlmenus.getJSONObject(j);
      if(menuObj.has("SUB_MENU")){
        JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
        subMenuArr = breakArrayIntoBlocks(subMenuArr, i);
        menuObj.put("SUB_MENU", subMenuArr);
        returnOrg = true;
      }else{
        // k counts positions within the current block. When it reaches i, the block is flushed and
        // k drops back by i, so the element just placed starts the next block at 0.
        if(k<i){
          if(block == null){
            block = new JSONArray();
          }
          block.put(menuObj);
        }else{
          k -= i;
          blockedArray.put(block);
          block = new JSONArray();
          block.put(menuObj);
        }
      }
    }
    if(block!=null){
      blockedArray.put(block);
    }
    return returnOrg ? qlmenus : blockedArray;
  }

  /**
   * Adds layout hints to DEPTH 1 entries, whose SUB_MENU must already hold blocks. BLOCK_COUNT is
   * the number of blocks, MENU_WIDTH is three per block, and SUB_MENU_WIDTH is 12 divided by that
   * count in integer arithmetic, so three blocks give 3, 9 and 4 and five blocks give 5, 15 and 2.
   * Deeper entries are handled recursively, and DEPTH 0 entries are left alone.
   */
  private static void setUIParams(JSONArray ql_blocked) throws JSONException {
    for(int i=0 ; i<ql_blocked.length() ; i++){
      JSONObject menuObj = ql_blocked.getJSONObject(i);
      if(menuObj.optInt("DEPTH") == 1){
        JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
        int block_count = subMenuArr.length();
        menuObj.put("BLOCK_COUNT", block_count);
        menuObj.put("MENU_WIDTH", block_count*3);
        menuObj.put("SUB_MENU_WIDTH", 12/block_count);
      }else if(menuObj.optInt("DEPTH") > 1){
        setUIParams(menuObj.getJSONArray("SUB_MENU"));
      }
    }
  }

  /**
   * Uses the default resource bundle.
   */
  private static void fillJSON(Row row, List<String> columns, JSONObject obj) {
    fillJSON(row, columns, obj, HDTAuthHandler.getDefaultADSResourceBundle());
  }
   
  /**
   * Copies a row's non-null columns into obj, with the same display-name translation and LINK_TO
   * splitting as getMenuHierarchy but without parsing QUERY_PARAMS. MODEL_ID is put outside the
   * null check, and org.json's put removes a key given null, so a model column that is null
   * removes MODEL_ID rather than storing null. Errors are logged and leave obj partly filled.
   */
  private static void fillJSON(Row row, List<String> columns, JSONObject obj, ADSResourceBundle rb) {
    try {
      for (String column : columns) {
        if (row.get(column) != null) {
          if(column.equalsIgnoreCase("MENU_DISPLAY_NAME")){
            obj.put(column, rb.getString((String) row.get(column)));
          }
          else if(column.equalsIgnoreCase("LINK_TO") && row.get(column).toString().contains(",")){
            String subMenuLink = row.get(column).toString();
            String subLinksArr[] = subMenuLink.split(",");
            obj.put(column, subLinksArr[0]);
            JSONArray subLinks = new JSONArray();
            for(int index = 1 ; index < subLinksArr.length ; index++){
              subLinks.put(subLinksArr[index]);
            }
            obj.put("SUB_LINKS", subLinks);
          }
          else{
            obj.put(column, row.get(column));
          }
        }
        if(column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID") || column.equalsIgnoreCase("MONITOR_REPORT_PROFILE_ID") || (column.equalsIgnoreCase("TEMPLATE_TYPE_ID") && row.get("TASK_ID") == null)){
          obj.put("MODEL_ID", row.get(column));
        }
        if (column.equals("USER_ID")) {
          obj.put("IS_SAVED_REPORT",row.get(column)!=null);
        }

      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }
  
  /**
   * Looks up the MENU_ID of a report left-panel menu by MENU_NAME. With several matches the first
   * row is used; no match or any failure gives null.
   */
  public static Object getReportLHSMenuId(String menuName){
    DataObject dataObj = null;
    Long menuId = null;
    try {
      Column col = Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME");//No I18N
      Criteria criteria = new Criteria(col, menuName, QueryConstants.EQUAL);
      dataObj = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
      Row reportRow = dataObj.getFirstRow("O365ReportLHSPanelMenus");
      menuId = (Long) reportRow.get("MENU_ID");//No I18N
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return menuId;
  }
  
  /**
   * The same lookup in the report quick-link table.
   */
  public static Object getReportQLMenuId(String menuName){
    DataObject dataObj = null;
    Long menuId = null;
    try {
      Column col = Column.getColumn("O365ReportQLMenus", "MENU_NAME");//No I18N
      Criteria criteria = new Criteria(col, menuName, QueryConstants.EQUAL);
      dataObj = CommonUtil.getPersistence().get("O365ReportQLMenus", criteria);
      Row reportRow = dataObj.getFirstRow("O365ReportQLMenus");
      menuId = (Long) reportRow.get("MENU_ID");//No I18N
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return menuId;
  }

   /**
    * Builds the management tab model in the same shape as getReportLHS, from the MANAGEMENT and
    * MANAGEMENT_TEMPLATES rows appended into one DataObject per menu kind. Users other than super
    * admins are limited to their delegated task ids and template-type ids. Each quick-link view
    * passes through FeatureUtil.ManagementV2FeatureHandler.updateManagementMenus: for QL_BLOCKED
    * before setUIParams, and for QL_BLOCKED_T before the array is cut into blocks.
    */
   public static JSONObject getTasksLHS(Long userId) {
    try {
      ArrayList actions = null, templateTypeActions = null;
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      if (!authObject.isSuperAdmin) {
        actions = new ArrayList(authObject.getDelegatedActions(authObject.accountsVTsTasks));
        templateTypeActions = new ArrayList(authObject.getDelegatedActions(authObject.accountsVTsTemplateTypes));
      }
      
      DataObject dObj = getLHSMenuDO(userId, "MANAGEMENT", actions);
      // If the MANAGEMENT query fails, dObj is null, this call ends in the catch, and the method
      // returns null.
      dObj.append(getLHSMenuDO(userId, "MANAGEMENT_TEMPLATES", templateTypeActions));
      DataObject qlDO = getQLMenuDO(userId, "MANAGEMENT", actions);
      qlDO.append(getQLMenuDO(userId, "MANAGEMENT_TEMPLATES", templateTypeActions));
      
      JSONObject dataModel = new JSONObject();
      JSONArray qlmenus = new JSONArray();
      // Task and template rows sit in the same management menu table, so one tree covers both.
      JSONArray menus0 = getLHSMenu(dObj, -1);
      
      for (int i = 0; i < menus0.length(); i++) {
        JSONObject topMenuObject = menus0.getJSONObject(i);
        if (topMenuObject.has("SUB_MENU")) {
          JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.optInt("DEPTH") < 2) {
              subMenuEl.put("NO_LOWER_BRANCHES", true);
            }
            qlmenus.put(subMenuEl);
          }
        }
      }
      FeatureUtil.ManagementV2FeatureHandler.updateManagementMenus(qlmenus);

      dataModel.put("QL_MENU", qlmenus);
      JSONArray qlmenus_c = new JSONArray();
      JSONArray menus1 = getLHSMenu(dObj, -1);
      for (int i = 0; i < menus1.length(); i++) {
        JSONObject topMenuObject = menus1.getJSONObject(i);
        if (topMenuObject.has("SUB_MENU")) {
          JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.optInt("DEPTH") < 2) {
              subMenuEl.put("NO_LOWER_BRANCHES", true);
            }
            if (subMenuEl.has("SUB_MENU")) {
              JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
              elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
              subMenuEl.put("SUB_MENU", elSubMenu);
            }
            qlmenus_c.put(subMenuEl);
          }
        }
      }

      FeatureUtil.ManagementV2FeatureHandler.updateManagementMenus(qlmenus_c);
      setUIParams(qlmenus_c);
      dataModel.put("QL_BLOCKED", qlmenus_c);

      JSONArray qlmenus_cc = new JSONArray();
      JSONArray menus2 = getQLMenu(qlDO, -1);
      for (int i = 0; i < menus2.length(); i++) {
        JSONObject topMenuObject = menus2.getJSONObject(i);
        if (topMenuObject.has("SUB_MENU")) {
          JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.optInt("DEPTH") < 2) {
              subMenuEl.put("NO_LOWER_BRANCHES", true);
            }
            qlmenus_cc.put(subMenuEl);
          }
        }
      }

      FeatureUtil.ManagementV2FeatureHandler.updateManagementMenus(qlmenus_cc);
      dataModel.put("QL_BLOCKED_T", breakArrayIntoBlocks(qlmenus_cc, 5));

      JSONArray topMenu = new JSONArray();
      JSONArray menus3 = getLHSMenu(dObj, -1);

      for (int i = 0; i < menus3.length(); i++) {
        JSONObject classiObject =menus3.getJSONObject(i);
        if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
          JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
          for (int j = 0; j < subMenu.length(); j++) {
            JSONObject subMenuEl = subMenu.getJSONObject(j);
            if (subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1) {
                subMenuEl.remove("SUB_MENU");
            }
          }
          topMenu.put(classiObject);
        }
      }
      dataModel.put("TOP_MENU", topMenu);
      // As in the report model, DEFAULT_MODEL is a MENU_ID.
      dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
      
      dataModel.put("CHILD_MENUS", getChildMenus(dObj));
      return dataModel;
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return null;
  }


  /**
   * Builds the audit tab model for one account. The account comes from params' O365_ACCOUNT_ID,
   * else from the menu row whose REPORT_PROFILE_ID equals MODEL_ID, else from the first configured
   * audit account, and it is written back into params. Menu rows must match that account or have
   * none, match PROFILE_TYPE when given, and, for non-default admins, also pass the delegation
   * rules. Returns QL_MENU, DEFAULT_MODEL, CHILD_MENUS and the creation flags, or null on failure.
   */
  public static JSONObject getAuditLHS (Long userId, JSONObject params) {
    JSONObject dataModel = null;
    ArrayList actions = null;
    HashMap reportProfiles = null;
    try {
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      // actions holds delegated report-profile ids; null for the default admin means no profile
      // restriction.
      if (!authObject.isDefaultAdmin) {
        actions = new ArrayList(authObject.getDelegatedReportProfile());
      }

      Criteria crit = null;
      Long profileType = ProfileConstants.AUDIT_PROFILE;
      if (params != null) {
        Long accId = null;
        if (params.has("O365_ACCOUNT_ID")) {//No I18N
          accId = params.getLong("O365_ACCOUNT_ID");//No I18N
        } else if (params.has("MODEL_ID")) {//No I18N
          accId = JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence().get(AUDIT_MENU_TABLE, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),params.getLong("MODEL_ID"), QueryConstants.EQUAL)),AUDIT_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");//No I18N
          logger.info("accId" + accId);//No I18N
        } else {
          JSONObject auditCofn = AuditHandler.getAuditConfigurations(profileType);
          if (auditCofn.has("ACCOUNTS") && auditCofn.getJSONArray("ACCOUNTS").length() > 0) {//No I18N
            accId = auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE");//No I18N
          }
        }
        // params is changed in place, so the caller sees the resolved account, which may be null
        // when no account is configured.
        if(!params.has("O365_ACCOUNT_ID")){
          params.put("O365_ACCOUNT_ID", accId);
        }
        if (params.has("PROFILE_TYPE")) {
          profileType = params.getLong("PROFILE_TYPE");
          Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), profileType, QueryConstants.EQUAL);
          // Profile types are matched with either sign, so PROFILE_TYPE 2 keeps rows of type 2 and
          // -2, as well as rows without a report profile.
          c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), -profileType, QueryConstants.EQUAL));
          c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
          if (crit == null) {
            crit = c;
          } else {
            crit = crit.and(c);
          }
        }
        // Rows without an account are shared by all accounts.
        Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
        if (crit == null) {
          crit = c;
        } else {
          crit = crit.and(c);
        }
        Criteria userCriteria = null;   

        // For delegated users, a row is visible when it is shared (no USER_ID) and its profile is
        // delegated, or shared with no profile when nothing is delegated. It is also visible when
        // owned by this user, named All Alerts for profile type 2, or without any profile. Each
        // .or wraps everything before it.
        if (!authObject.isDefaultAdmin) {//No I18N
          userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, QueryConstants.EQUAL);
          if (actions != null && actions.size() > 0) {//No I18N
            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
          }
          else {
            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
          }
          userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL));          

          if(profileType == 2l){
            userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "MENU_NAME"), "All Alerts", QueryConstants.EQUAL,false));//No I18N
          }
          
          if(userCriteria==null){
            userCriteria=new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL);
          }else{
            userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
          }
          crit=crit.and(userCriteria);
        }
        
        dataModel = new JSONObject();
        // Default admins can always create profiles. Others can only when their delegated menus
        // for this account include REPORT_PROFILES or ALERT_PROFILES, and an account absent from
        // accountVsMenus gives false.
        dataModel.put("AUDIT_PROFILE_CREATION", authObject.isDefaultAdmin ? true : authObject.accountVsMenus.containsKey(accId) ? authObject.accountVsMenus.get(accId).contains("REPORT_PROFILES") : false);//No I18N
        dataModel.put("ALERT_PROFILE_CREATION", authObject.isDefaultAdmin ? true : authObject.accountVsMenus.containsKey(accId) ? authObject.accountVsMenus.get(accId).contains("ALERT_PROFILES") : false);//No I18N
      }
      // actions is passed on, but getLHSMenuDO ignores it for AUDIT; the profile restriction lives
      // in crit.
      DataObject dObj = getLHSMenuDO(userId, "AUDIT", crit, actions);//No I18N

      JSONArray qlmenus = getLHSMenu(dObj, -1);
      dataModel.put("QL_MENU", qlmenus);
      if(params != null && params.has("O365_ACCOUNT_ID")){//No I18N
        dataModel.put("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
      }

      //to get the default model//
      Long defaultModel = null;
      try {
        // Default model: for the first root with a SUB_MENU, its first grandchild's MODEL_ID; for
        // a root without children, its own MODEL_ID. A missing level throws inside this try,
        // leaving DEFAULT_MODEL null while the rest is still returned.
        if (qlmenus != null) {
          for (int i = 0; i < qlmenus.length(); i++) {
            JSONObject qlmenu = qlmenus.getJSONObject(i);
            if (qlmenu.has("SUB_MENU")) {
              defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
              break;
            } else if (qlmenu.has("MODEL_ID")) {
              defaultModel = qlmenu.getLong("MODEL_ID");
              break;
            }
          }
        }
      } catch (Exception e) {
        logger.log(Level.INFO, e.getMessage(),e);
      }
      dataModel.put("DEFAULT_MODEL", defaultModel);
      // Leaves are limited to rows without a CATEGORY_GROUP.
      dataModel.put("CHILD_MENUS", getChildMenus(dObj, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "CATEGORY_GROUP"), null, QueryConstants.EQUAL)));//No I18N
      return dataModel;
    } catch (Exception e) {
      logger.info("Error while getting audit LHS.\n"+e.getMessage());//No I18N
      logger.log(Level.INFO, e.getMessage(),e);
      return null;
    }
  }


  /**
   * Builds the security tab model, profile type 3, for one account resolved as in getAuditLHS.
   * Unlike the other tabs, it links the flat menu rows into a tree itself. Every entry gets
   * MODEL_ID, a translated MENU_DISPLAY_NAME and the account, and its LEVEL and DEPTH follow its
   * position. Third-level entries also serve as CHILD_MENUS. Returns null on failure.
   */
  public static JSONObject getSecurityLHS (Long userId, JSONObject params) {
    JSONObject dataModel = new JSONObject();
    ArrayList actions = null;
    HashMap reportProfiles = null;
    try {
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
      if (!authObject.isDefaultAdmin) {
        actions = new ArrayList(authObject.getDelegatedReportProfile());
      }

      Criteria crit = null;
      Long profileType = 3L;
      Long accId = null;
      if (params != null) {
        if (params.has("O365_ACCOUNT_ID")) {//No I18N
          accId = params.getLong("O365_ACCOUNT_ID");//No I18N
        } else if (params.has("MODEL_ID")) {//No I18N
          accId = JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence().get(AUDIT_MENU_TABLE, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"),params.getLong("MODEL_ID"), QueryConstants.EQUAL)),AUDIT_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");//No I18N
          logger.info("accId" + accId);//No I18N
        } else {
          JSONObject auditCofn = AuditHandler.getAuditConfigurations(profileType);
          if (auditCofn.has("ACCOUNTS") && auditCofn.getJSONArray("ACCOUNTS").length() > 0) {//No I18N
            accId = auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE");//No I18N
          }
        }
        if(!params.has("O365_ACCOUNT_ID")){
          params.put("O365_ACCOUNT_ID", accId);
        }
        if(reportProfiles != null){
          ArrayList reportProfilesAsList = new ArrayList(reportProfiles.keySet());
          actions = new ArrayList();
          for(int itr =0;itr<reportProfilesAsList.size();itr++){
            ArrayList<Long> accounts = new ArrayList(((Set)reportProfiles.get(reportProfilesAsList.get(itr))));
            if(accounts.contains(accId) || accounts.contains(-1l)){
              actions.add((Long)reportProfilesAsList.get(itr));
            }
          }
        }
        // Unlike getAuditLHS, the type is matched exactly and rows without a profile are not added
        // back.
        if (params.has("PROFILE_TYPE")) {
          profileType = params.getLong("PROFILE_TYPE");
          Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), profileType, QueryConstants.EQUAL);
          if (crit == null) {
            crit = c;
          } else {
            crit = crit.and(c);
          }
        }
        Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
        c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
        if (crit == null) {
          crit = c;
        } else {
          crit = crit.and(c);
        }
        Criteria userCriteria = null;   
        // For users who are neither super admin of this account nor default admin, only shared or
        // own rows remain, and MAIL_INSTANT_SEARCH is hidden unless it is delegated for this
        // account or under the -1 key.
        if (!authObject.isSuperAdmin(accId) && !authObject.isDefaultAdmin) {       
          userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, QueryConstants.EQUAL);  
          userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL));          
          if((!authObject.accountVsMenus.containsKey(accId) || !authObject.accountVsMenus.get(accId).contains("MAIL_INSTANT_SEARCH")) && (!authObject.accountVsMenus.containsKey(-1L) || !authObject.accountVsMenus.get(-1L).contains("MAIL_INSTANT_SEARCH"))){//No I18N
            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "MENU_NAME"), "MAIL_INSTANT_SEARCH", QueryConstants.NOT_EQUAL));//No I18N
          }
          crit=crit.and(userCriteria);
        }
      }
      
      DataObject dObj = getLHSMenuDO(userId, "SECURITY", crit, actions);//No I18N
      
      // Sorting first makes keys, and so each SUB_MENU, follow PRIORITY.
      dObj.sortRows(AUDIT_MENU_TABLE, new SortColumn[] {new SortColumn(Column.getColumn(AUDIT_MENU_TABLE, "PRIORITY"), true)});
      Iterator<Row> it = dObj.getRows(AUDIT_MENU_TABLE);
      Iterator<Row> it2 = dObj.getRows(AUDIT_MENU_TABLE);

      JSONObject m = new JSONObject();
      ArrayList<String> keys = new ArrayList<String>();
      ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
      // First pass: one JSON object per row, indexed by the MENU_ID text in m, with the id order
      // kept in keys.
      while(it2.hasNext()){
        Row r = it2.next();
        JSONObject o = DBUtil.rowToJson(r);
        String id = String.valueOf(o.getLong("MENU_ID"));
        // Type-3 rows take MODEL_ID from a report menu row with the same MENU_NAME when the
        // DataObject holds one, else from REPORT_PROFILE_ID, else 1 when LINK_TO is present and 0
        // when not. Other rows use REPORT_PROFILE_ID or 0.
        if(Objects.equals(o.getLong("PROFILE_TYPE"), Long.valueOf(3L))){//No I18N
          Row t = dObj.getRow(REPORTS_MENU_TABLE,new Criteria(Column.getColumn(REPORTS_MENU_TABLE, "MENU_NAME"), o.get("MENU_NAME"), QueryConstants.EQUAL));//No I18N
          if (t!=null){
            o.put("MODEL_ID", t.get("REPORT_ID"));//No I18N  
          }else{
            o.put("MODEL_ID", o.optLong("REPORT_PROFILE_ID",o.has("LINK_TO") ? 1:0));//No I18N

          }
          
        }else{
          o.put("MODEL_ID", o.optLong("REPORT_PROFILE_ID"));//No I18N  
        }
        o.put("MENU_DISPLAY_NAME",rb.getString(o.optString("MENU_DISPLAY_NAME",null)));
        o.put("O365_ACCOUNT_ID", accId);
        m.put(id ,o);
        keys.add(id);
      }
      Iterator<String> k = keys.iterator();
      JSONArray menu = new JSONArray();
      JSONArray chilmenus = new JSONArray();
      // Second pass: links each entry into its parent's SUB_MENU. Every parent of a fetched row
      // must also have been fetched, since m.getJSONObject throws for a missing id and the method
      // then returns null. Roots get LEVEL 0 and DEPTH 2, children of roots get LEVEL 1 and DEPTH
      // 1, and entries whose parent has a parent get LEVEL 2 and DEPTH 0.
      while(k.hasNext()){
        String id = k.next();
        JSONObject o = m.getJSONObject(id);
        if(o.opt("PARENT_MENU_ID")!=null){
          JSONObject par2 = m.getJSONObject(o.get("PARENT_MENU_ID").toString());//No I18N
          if(!par2.has("SUB_MENU")){//No I18N
            JSONArray sub = new JSONArray();
            par2.put("SUB_MENU", sub);//No I18N
          }
          if(par2.has("PARENT_MENU_ID")){//No I18N
            o.put("LEVEL", 2);//No I18N
            o.put("DEPTH", 0);//No I18N
            chilmenus.put(o);
          }else{
            o.put("LEVEL", 1);//No I18N
            o.put("DEPTH", 1);//No I18N
          }
          
          // Children are appended in keys order, that is, by PRIORITY.
          par2.getJSONArray("SUB_MENU").put(o);//No I18N
        }
        else{

          o.put("LEVEL", 0);//No I18N
          o.put("DEPTH", 2);//No I18N
          menu.put(o);

        }
      }
        
      JSONObject menuMap=new JSONObject();
      while(it.hasNext()){
          Row r = it.next();
          JSONObject o = DBUtil.rowToJson(r);
          JSONObject par;
          String id = String.valueOf(o.getLong("MENU_ID"));
          String parent=String.valueOf(o.optLong("PARENT_MENU_ID",0));
         if(!parent.equalsIgnoreCase("0")){//No I18N
             if(!menuMap.has(parent)){
                 menuMap.put(parent, new JSONObject());
                 menuMap.getJSONObject(parent).put("SUB_MENU",new JSONArray());
             }
                par=null;
               menuMap.getJSONObject(parent).getJSONArray("SUB_MENU").put(o);  
               do{                    
                 par = menuMap.getJSONObject(parent);
               }while(par.has("PARENT_MENU_ID"));
         }else
         {
             if(menuMap.has(id)){
                 JSONArray c=menuMap.getJSONObject(id).getJSONArray("SUB_MENU");
                 o.put("SUB_MENU",c);
                 menuMap.put(id,o);
             }else{
                 menuMap.put(id,o);
             }
         }
      }
      
      // QL_MENU holds only the roots; children reach the client through the SUB_MENU arrays filled
      // above.
      dataModel.put("QL_MENU", menu);
      if(params != null && params.has("O365_ACCOUNT_ID")){//No I18N
        dataModel.put("O365_ACCOUNT_ID", params.getLong("O365_ACCOUNT_ID"));
      }

      //to get the default model//
      String defaultModel = null;
      Long modelId= null;
      try {
        if (menu != null) {
          for (int i = 0; i < menu.length(); i++) {
            JSONObject qlmenu = menu.getJSONObject(i);
            if (qlmenu.has("SUB_MENU")) {
              JSONArray a=qlmenu.getJSONArray("SUB_MENU");//No I18N
              for(int j=0;j<a.length();j++){
                
                JSONObject b=a.getJSONObject(j);
                if(b.has("SUB_MENU")){
                  JSONArray c=b.getJSONArray("SUB_MENU");//No I18N
                  JSONObject d=c.getJSONObject(0);//No I18N
                  defaultModel = d.optString("LINK_TO",null);//No I18N
                  modelId = d.getLong("MODEL_ID");//No I18N
                  break;
                }
              }
              if(defaultModel != null){
                break;
              }
            } else if (qlmenu.has("MODEL_ID")) {//No I18N
              defaultModel = qlmenu.optString("LINK_TO",null);//No I18N
              modelId = qlmenu.getLong("MODEL_ID");//No I18N
              break;
            }
          }
        }
        
      } catch (Exception e) {
        logger.log(Level.INFO, e.getMessage(),e);
      }
      dataModel.put("CHILD_MENUS", chilmenus);
      dataModel.put("EMPTY_MODEL", "security");//No I18N
      return dataModel;
    } catch (Exception e) {
      logger.info("Error while getting audit LHS.\n"+e.getMessage());//No I18N
      logger.log(Level.INFO, e.getMessage(),e);
      return null;
    } 
  }

  /**
   * Builds the monitoring tab model and, unlike the other builders, lets exceptions reach the
   * caller. The account comes from O365_ACCOUNT_ID, else from the monitoring menu row for
   * MODEL_ID, else the default account. All delegation rules are written into crit, and
   * getLHSMenuDO gets no action list. The result carries the resolved and the default account ids
   * separately.
   */
  public static JSONObject getMonitoringLHS(Long userId, JSONObject params) throws Exception{
    HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
    ArrayList actions = null;
    ArrayList profiles = null;
    Criteria crit = null;
    Long accId = null;
    
    if(params !=null){
      if(params.has("O365_ACCOUNT_ID")){
        accId = params.getLong("O365_ACCOUNT_ID");
      }else if(params.has("MODEL_ID")){//No I18N
          accId = JSONUtil.getTableDataAsJSON(CommonUtil.getPersistence().get(MONITORING_MENU_TABLE, new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"),params.getLong("MODEL_ID"), QueryConstants.EQUAL)),MONITORING_MENU_TABLE).getJSONObject(0).getLong("O365_ACCOUNT_ID");//No I18N
        }
      else {
        accId = Office365Handler.getDefaultAccountId();
      }
      // Base filter: shared rows of the account; with params, rows without an account are added as
      // well.
      crit = new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
      crit = crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "USER_ID"), null, QueryConstants.EQUAL));
      crit = crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
    }else{
      accId = Office365Handler.getDefaultAccountId();
      crit = new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
      crit = crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "USER_ID"), null, QueryConstants.EQUAL));
    }
    if (!authObject.isDefaultAdmin) {
      actions = new ArrayList(authObject.getDelegatedMonitors(accId));
      profiles = new ArrayList(authObject.getDelegatedMonitorProfiles(accId));
    }
      
      
    // Super admins of the account and default admins see every row of the account.
    if (authObject.isSuperAdmin(accId) || authObject.isDefaultAdmin) {//No I18N
      crit = crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
    } else {
      // For delegated users, shared rows are narrowed to delegated monitors when there are any.
      // They are then OR-ed with rows lacking a report profile, the all-service profile of this
      // account, and the user's own rows of this account, the latter narrowed to delegated monitor
      // profiles when any exist. Each .and or .or wraps the whole expression built so far, so the
      // order of these calls sets the grouping.
      if (actions != null && actions.size() > 0) {//No I18N
        crit = crit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
      }
      crit = crit.or(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
      crit = crit.or((new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_PROFILE_ID"), MonitorHandler.getAllServiceProfileId(), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL)));
      Criteria userCrit = (new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL)).and(Column.getColumn(MONITORING_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
      if(profiles!=null && profiles.size() > 0){
        userCrit = userCrit.and(new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "MONITOR_PROFILE_ID"), profiles.toArray(), QueryConstants.IN));
      }
      crit = crit.or(userCrit);
    }
        
    DataObject dObj = getLHSMenuDO(userId, "MONITORING", crit, null);//No I18N

    JSONObject dataModel = new JSONObject();
    JSONArray qlmenus = getLHSMenu(dObj, -1);
    Long defaultModel = null;
    // Default model: the first root with children gives its first grandchild's MODEL_ID when its
    // first child has children, and that child's MODEL_ID otherwise; a leaf root gives its own.
    for (int i = 0; i < qlmenus.length(); i++) {
      JSONObject qlmenu = qlmenus.getJSONObject(i);
      if (qlmenu.has("SUB_MENU")) {
        if (qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).has("SUB_MENU")) {
          defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
        } else {
          defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
        }
        break;
      } else if (qlmenu.has("MODEL_ID")) {
        defaultModel = qlmenu.getLong("MODEL_ID");
        break;
      }
    }
    dataModel.put("QL_MENU", qlmenus);
    dataModel.put("O365_ACCOUNT_ID", accId);
    dataModel.put("CHILD_MENUS", getChildMenus(dObj, new Criteria(Column.getColumn(MONITORING_MENU_TABLE, "CATEGORY_GROUP"),null,QueryConstants.EQUAL)));
    dataModel.put("DEFAULT_MODEL" ,defaultModel);
    dataModel.put("DEFAULT_ACCOUNT_ID" ,Office365Handler.getDefaultAccountId());
    return dataModel;
  }

  /**
   * Reports whether the product shows real use. It first counts activity rows per category and
   * activity type: five report generations, or two exports in the alert, audit or report category,
   * are enough. Failing that, it tries in order at least two AAALogin rows outside the product's
   * own authentication domain, ten password-expiry notification rows, and two saved reports. Each
   * later count runs only when the earlier checks said no.
   */
  public static Boolean isProductUsedEfficiently(){
    Boolean isUsed = false;
    DataSet dataSet = null;
    Connection connection = null;
    try{
      Criteria reportCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_REPORT, QueryConstants.EQUAL);//No I18N
      Criteria reportsActivityCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.GENERATE, QueryConstants.EQUAL);//No I18N
      reportsActivityCount = reportsActivityCount.or(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"), HDTAuditHandler.EXPORT, QueryConstants.EQUAL));//No I18N
      reportCount = reportCount.and(reportsActivityCount);
      
      Criteria managementCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_TASK, QueryConstants.EQUAL)//No I18N
              .and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"),HDTAuditHandler.EXCECUTE, QueryConstants.EQUAL));//No I18N
      
      Criteria auditCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_AUDIT, QueryConstants.EQUAL)//No I18N
              .and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"),HDTAuditHandler.EXPORT, QueryConstants.EQUAL));//No I18N
      
      Criteria alertCount = new Criteria(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), HDTAuditHandler.ACTIVITY_ALERT, QueryConstants.EQUAL)//No I18N
              .and(new Criteria(Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID"),HDTAuditHandler.EXPORT, QueryConstants.EQUAL));//No I18N
      
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365HDTActivityDetails"));//No I18N
      List selectColumns = com.calvodex.ads.fw.db.util.DBUtil.getSelectColumnList("O365HDTActivityDetails", new String[]{"CATEGORY_ID","ACTIVITY_TYPE_ID"});
      // Grouping by category and activity type gives one COUNT per pair, limited by the criteria
      // to the pairs the checks below read.
      selectQuery.addGroupByColumns(selectColumns);
      Column countColumn = Column.getColumn("O365HDTActivityDetails", "ACTIVITY_TYPE_ID").count();
      countColumn.setColumnAlias("COUNT");//No I18N
      selectQuery.addSelectColumn(countColumn);
      selectQuery.addSelectColumns(selectColumns);
      selectQuery.setCriteria(reportCount.or(managementCount).or(alertCount).or(auditCount));
      selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365HDTActivityDetails", "CATEGORY_ID"), false));//No I18N
      RelationalAPI instance=RelationalAPI.getInstance();
      connection = instance.getConnection();
      dataSet = instance.executeQuery(selectQuery, connection);
      while(dataSet.next()){
        Long categoryID = (Long)dataSet.getAsLong("CATEGORY_ID");//No I18N
        Long activityType = (Long)dataSet.getAsLong("ACTIVITY_TYPE_ID");//No I18N
        Long count = (Long)dataSet.getAsLong("COUNT");//No I18N
        // A row such as (report, generate, 4) does not qualify; (audit, export, 2) does.
        if((categoryID == HDTAuditHandler.ACTIVITY_REPORT && activityType == HDTAuditHandler.GENERATE && count>=5) 
                || (activityType == HDTAuditHandler.EXPORT && (categoryID == HDTAuditHandler.ACTIVITY_ALERT || 
                                                        categoryID == HDTAuditHandler.ACTIVITY_AUDIT || 
                                                        categoryID == HDTAuditHandler.ACTIVITY_REPORT) && count>=2)){//No I18N
          isUsed = true;
        }
      }
    }
    catch(Exception e){
      logger.log(Level.INFO, e.getMessage(), e);
    }
    finally{
      // Closing in finally releases the connection and data set even when the query fails; in that
      // case isUsed stays false and the fallback counts decide.
      DBUtil.safeClose(connection,dataSet);
    }
    if(!isUsed){
      Long techCount = DBUtil.getCount("AAALogin", new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));//No I18N
      isUsed = techCount >= 2;
    }
    if(!isUsed){
      Long passwordExpCount = DBUtil.getCount("O365PasswordExpNotifyDetails", (Criteria) null);//No I18N
      isUsed = passwordExpCount >= 10;
    }
    if(!isUsed){
      Long savedReportCount = DBUtil.getCount("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));//No I18N
      isUsed = savedReportCount >= 2;
    }
    return isUsed;
  }
  
  /**
   * Records that the user opened the search result MENU_NAME on TAB_NAME at ACCESSED_TIME_MILLIS,
   * keeping one row per user, menu and tab. A new row starts with SEARCH_COUNT 1,
   * SEARCH_COUNT_PER_DAY 1 and SEARCH_FREQUENCY 90. ACCESSED_TIME_MILLIS is required; without it
   * nothing is written.
   */
  public static void updateFavouriteSearches(JSONObject params,Long userId){
    try{
      String O365SearchHistory = "O365SearchHistory";//No I18N
      Criteria crit = new Criteria(Column.getColumn(O365SearchHistory, "USER_ID"), userId, QueryConstants.EQUAL);//No I18N
      crit=crit.and(Column.getColumn(O365SearchHistory, "MENU_NAME"), params.optString("MENU_NAME",null), QueryConstants.EQUAL);//No I18N
      crit=crit.and(Column.getColumn(O365SearchHistory, "TAB_NAME"), params.optString("TAB_NAME",null), QueryConstants.EQUAL);//No I18N
      DataObject dtObj = CommonUtil.getPersistence().get(O365SearchHistory, crit);
      Row row = dtObj.getRow(O365SearchHistory);
      Long accessedTimeMillis = params.getLong("ACCESSED_TIME_MILLIS");//No I18N
      Timestamp accessedTime = new Timestamp(accessedTimeMillis);
      if(row == null) {
        //add a new row
        row = new Row(O365SearchHistory);
        row.set("USER_ID", userId);//No I18N
        row.set("MENU_NAME", params.optString("MENU_NAME",null));//No I18N
        row.set("TAB_NAME", params.optString("TAB_NAME",null));//No I18N
        row.set("SEARCH_COUNT", 1);//No I18N
        row.set("SEARCH_COUNT_PER_DAY", 1);//No I18N
        row.set("SEARCH_FREQUENCY", 90);//No I18N
        row.set("LAST_ACCESSED_TIME", accessedTime);//No I18N
        dtObj.addRow(row);
        CommonUtil.getPersistence().add(dtObj);
      }
      else {
        //update the existing row 
        Long searchCount = (Long) row.get("SEARCH_COUNT");//No I18N
        Double searchFrequency = (Double) row.get("SEARCH_FREQUENCY");//No I18N
        Double searchCountPerDay = (Double) row.get("SEARCH_COUNT_PER_DAY");//No I18N
        Long lastAccessedTimeMillis = ((Timestamp) row.get("LAST_ACCESSED_TIME")).getTime();//No I18N
        
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(lastAccessedTimeMillis);
        // Both times are moved to the start of their day, with hours, minutes and seconds set to
        // zero, so two searches on the same calendar day differ by zero whole days.
        cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(accessedTimeMillis);
        cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        
        // Long division truncates before the Double is made, so the gap is a whole number of days.
        Double timeDiff = new Double((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
        row.set("LAST_ACCESSED_TIME",accessedTime);//No I18N
        // On a later day, SEARCH_FREQUENCY becomes the running mean gap: with count 3 and
        // frequency 2.0, a search four days on gives (2.0 * 3 + 4) / 4 = 2.5 and count 4. A
        // same-day or earlier timestamp leaves both unchanged.
        if(timeDiff > 0){//if current search date != previous search date
          searchFrequency = ((searchFrequency * searchCount) + timeDiff) / (searchCount + 1);
          searchCount = searchCount+1;
          row.set("SEARCH_COUNT",searchCount);//No I18N
          row.set("SEARCH_FREQUENCY", searchFrequency);//No I18N
        }
        // Uses the count after any increment: a per-day value of 1.0 with count 4 becomes (4 + 1)
        // / 4 = 1.25, and a same-day search with count 3 turns 1.0 into 4 / 3.
        searchCountPerDay = ((searchCountPerDay * searchCount) + 1)/searchCount;
        row.set("SEARCH_COUNT_PER_DAY", searchCountPerDay);//No I18N
         
        dtObj.updateRow(row);
        CommonUtil.getPersistence().update(dtObj);
      }
    }catch(Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }
  
  /**
   * Removes search rows not accessed in the last 90 days and rescales the SEARCH_COUNT of the rest
   * to the searches expected in the remaining window, using LAST_ACCESSED_TIME and
   * SEARCH_FREQUENCY. Deletions and count changes go out in one update.
   */
  public static void deleteOldSearchData() {
    try {
      DataObject dtObj = CommonUtil.getPersistence().get("O365SearchHistory", (Criteria) null);//No I18N
      Long timeMillisBefore3Months = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
      dtObj.deleteRows("O365SearchHistory", new Criteria(Column.getColumn("O365SearchHistory", "LAST_ACCESSED_TIME"), new Timestamp(timeMillisBefore3Months), QueryConstants.LESS_THAN));//No I18N
      
      //Search Count which is left over after deleting old searches for more than 3 months must be adjusted
      Iterator itr = dtObj.getRows("O365SearchHistory");//No I18N
      while(itr.hasNext()) {
        Row row = (Row)itr.next();
        Long lastAccessedTime = ((Timestamp) row.get("LAST_ACCESSED_TIME")).getTime();//No I18N
        Double searchFrequency = (Double) row.get("SEARCH_FREQUENCY");//No I18N
        // Days between the cutoff and the last access, divided by the mean gap, plus one,
        // truncated: a row last used 30 days after the cutoff with frequency 10 gets 30 / 10 + 1 =
        // 4.
        Long searchCount = new Double(((lastAccessedTime - timeMillisBefore3Months)/(searchFrequency * TimeUnit.DAYS.toMillis(1))) +1).longValue();
        row.set("SEARCH_COUNT", searchCount);//No I18N
        dtObj.updateRow(row);
      }
      CommonUtil.getPersistence().update(dtObj);
    }catch(Exception e) {
        logger.log(Level.INFO, e.getMessage(), e);
    }
  }
  
  /**
   * Returns two orderings of all of the user's search rows. RECENT_SEARCHES is sorted by last
   * access, newest first. FREQUENT_SEARCHES is sorted by smallest mean gap, then most searches per
   * day, most searches and latest access. On failure the lists hold what was gathered so far.
   */
  public static JSONObject getFavouriteSearches(Long userId){
    JSONObject favourites = new JSONObject();
    JSONArray recent = new JSONArray();
    JSONArray frequent = new JSONArray();
    try {
      String O365SearchHistory = "O365SearchHistory";//No I18N
      Criteria crit = new Criteria(Column.getColumn(O365SearchHistory, "USER_ID"), userId, QueryConstants.EQUAL);//No I18N
      DataObject[] dtObj = new DataObject[2];
      dtObj[0] = CommonUtil.getPersistence().get(O365SearchHistory, crit);
      // The clone lets the second sort start from the same rows without reordering the first.
      dtObj[1]= (DataObject) dtObj[0].clone();
      SortColumn sortCol1 = new SortColumn(O365SearchHistory, "SEARCH_FREQUENCY", true);//No I18N
      SortColumn sortCol2 = new SortColumn(O365SearchHistory, "SEARCH_COUNT_PER_DAY", false);//No I18N
      SortColumn sortCol3 = new SortColumn(O365SearchHistory, "SEARCH_COUNT", false);//No I18N
      SortColumn sortCol4 = new SortColumn(O365SearchHistory, "LAST_ACCESSED_TIME", false);//No I18N
      
      dtObj[0].sortRows(O365SearchHistory, new SortColumn[] {sortCol4});
      dtObj[1].sortRows(O365SearchHistory, new SortColumn[] {sortCol1 , sortCol2, sortCol3, sortCol4});
      
      Iterator itr = dtObj[0].getRows("O365SearchHistory");//No I18N
      while(itr.hasNext()) {
        Row row = (Row)itr.next();
        JSONObject menuDetails = new JSONObject();
        menuDetails.put("MENU_NAME", (String)row.get("MENU_NAME"));//No I18N
        menuDetails.put("TAB_NAME", (String)row.get("TAB_NAME"));//No I18N
        recent.put(menuDetails);
      }
      itr = dtObj[1].getRows("O365SearchHistory");//No I18N
      while(itr.hasNext()) {
        Row row = (Row)itr.next();
        JSONObject menuDetails = new JSONObject();
        menuDetails.put("MENU_NAME", (String)row.get("MENU_NAME"));//No I18N
        menuDetails.put("TAB_NAME", (String)row.get("TAB_NAME"));//No I18N
        frequent.put(menuDetails);
      }
      
      favourites.put("RECENT_SEARCHES", recent);//No I18N
      favourites.put("FREQUENT_SEARCHES", frequent);//No I18N
      
    }catch(Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return favourites;
  }
    
}
