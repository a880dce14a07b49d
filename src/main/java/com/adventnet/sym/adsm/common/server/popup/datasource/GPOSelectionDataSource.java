/*
 * Fills a popup's paged table with Group Policy Objects from one domain, with each row drawn from
 * the ADSMGPODetails table. fillTableDataModel first calls init to load the popup data model, then
 * builds column metadata from the module's default custom view. It then settles the domain, a
 * wildcard search pattern, the location filters and the OU scope. If a refresh is asked for or no
 * GPO rows are stored for the domain, it reloads the domain's GPO data and linked-object data.
 * Finally it reads one page and a separate full result to get the total. The tree, add/remove and
 * search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class GPOSelectionDataSource implements FillDataModel {
  /**
   * Holds 1 only until init copies the request's PDM id.
   */
  protected Long pdmId = 1L;
  protected PopupDataModel pdmObject = null;
  protected PopupReqParams popupReqParams = null;
  protected Boolean isExcludeChildOu = false;

  public GPOSelectionDataSource() {

  }

  /**
   * Must run before pdmObject is read, and fillTableDataModel calls it first; each call overwrites
   * all three fields with this request's state.
   */
  public void init(PopupReqParams popupReqParams) {
    this.popupReqParams = popupReqParams;
    this.pdmId = popupReqParams.getPDMId();
    this.pdmObject = PopupSingleton.getInstance().getPopupSelection((popupReqParams.getPopupId()), popupReqParams.getLoginId()).getPDM(pdmId);
  }

  @Override
  public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
  {
    PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
    Connection connection = null;
    DataSet dataSet = null;

    init(popupReqParams);
    try {
      ResourceBundleMgr.getInstance().getBundle();
      Long cvId = ColumnConfiguration.getDefaultCvId(pdmObject.getModuleName());
      popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));

      // Each column flagged as unique value or unique display is passed to the matching setter.
      // Both flags must be present in every map, since unboxing a missing Boolean throws and the
      // outer catch ends the fill.
      ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
      for (int k = 0; k < totalColumn.size(); k++) {
        HashMap map = (HashMap)totalColumn.get(k);
        Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
        if (isUniqueColumn.booleanValue())
        {
          popupTableModel.setUniqueColumnMap(map);
        }
        Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
        if (isUniqueDisplayColumn.booleanValue())
        {
          popupTableModel.setUniqueDisplayColumnMap(map);
        }
      }

      String searchTxt = popupReqParams.getSearchTxt();
      String domainName = popupReqParams.getDomainName();
      Long loginId = popupReqParams.getLoginId();
      // With no domain in the request, the first domain configured for the login is used; an empty
      // list throws and is caught below.
      if (domainName == null) {
        ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
        domainName = configuredDomainList.get(0);
      }
      else {
        domainName = DomainUtil.getDomainName(domainName);
      }
      int count = 0;
      // Turns the search text into a contains pattern, so "sales" becomes "*sales*" and "a\b"
      // becomes "*a\\b*"; null or empty becomes "*", which matches every name.
      if ((searchTxt == null) || (searchTxt.equals("")))
      {
        searchTxt = "*";
      }
      else
      {
        searchTxt = searchTxt.replace("\\", "\\\\");
        searchTxt = "*" + searchTxt + "*";
      }
      // This criterion is not applied to sq; it filters the page and count queries further down.
      Criteria searchCrit = new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), searchTxt, 2, false);
      Table table = Table.getTable("ADSMGPODetails");
      // Reads only the stored GPO GUIDs for the domain, and the query's sole use is the emptiness
      // check that can force a refresh below.
      SelectQuery sq = new SelectQueryImpl(table);
      sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
      Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
      sq.setCriteria(crit);
      DataObject dataObject = CommonUtil.getPersistence().get(sq);

      JSONObject filtersList = popupReqParams.getFiltersList();
      // Replaces the first key that starts with "DC=" with an entry mapping the domain GUID to the
      // domain name. The loop breaks right after changing the keys, so it never keeps iterating
      // over a modified key set.
      if (filtersList.length() > 0) {
        Iterator iter = filtersList.keys();
        while (iter.hasNext()) {
          String key = (String)iter.next();
          if (key.startsWith("DC=")) {
            filtersList.remove(key);

            DomainUtil.updateDomainGuids();
            Properties domProp = DomainUtil.getDomainDetails(key, "DEFAULT_NAMING_CONTEXT");
            filtersList.put(domProp.getProperty("DOMAIN_GUID"), domProp.getProperty("DOMAIN_NAME"));
            break;
          }
        }
      }

      ArrayList ouList = new ArrayList();
      HashMap ouAndExcludeMap = null;
      Boolean isPrivileged = Boolean.valueOf(true);
      // Skips all OU scoping only for popup id 90 when the helpdesk setting is on; ouList then
      // stays empty and no OU restriction applies.
      Boolean isShowAllGPOS = (popupReqParams.getPopupId().longValue() == 90L) && (HelpdeskUtil.isSettingsEnabledForHDT(loginId, "SHOW_ALL_GPOS"));

      if (!isShowAllGPOS.booleanValue())
      {
        // Under OU-based delegation with a role action, every delegated DN is collected.
        // isPrivileged stays true only if every exclude flag is false; for example, flags false
        // and true give false, and the parent-OU reduction is then skipped.
        if ((Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) && (popupReqParams.getRoleActionId().longValue() != 0L))
        {
          ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
          if (ouAndExcludeMap != null) {
            for (Object dn : ouAndExcludeMap.keySet()) {
              isPrivileged = isPrivileged.booleanValue() & !((Boolean)ouAndExcludeMap.get(dn)).booleanValue();
              ouList.add(dn);
            }
          }
        }
        else
        {
          ouList = popupReqParams.getAuthOUList();
        }
        // When no delegated OU carries an exclude flag, the list is reduced to parent OUs.
        if (isPrivileged.booleanValue())
        {
          ouList = DirectoryObjectUtil.getParentOUs(ouList);
        }
      }
      // A scope made of just the domain's naming context covers the whole domain, so it is cleared
      // to mean no OU restriction.
      if ((ouList != null) && (ouList.size() == 1) && (ouList.contains(DomainUtil.getDefaultNamingContext(domainName)))) {
        ouList.remove(0);
      }
      if ((ouList != null) && (ouList.size() > 0)) {
        ouList = OUUtil.getOUGUIDListFromDN(ouList, domainName, ouAndExcludeMap, false, true);
      }
      // After the domain's GroupPolicyContainer data is reloaded, linked-object data is rebuilt
      // for the filter keys plus the OU GUIDs, but only when one of them is present.
      if ((popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) || (dataObject.isEmpty())) {
        DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "GroupPolicyContainer" });
        if ((filtersList.length() > 0) || (ouList.size() > 0)) {
          ArrayList locGuids = new ArrayList();
          Iterator iter = filtersList.keys();
          while (iter.hasNext()) {
            locGuids.add(iter.next());
          }
          locGuids.addAll(ouList);
          // The web-client class is loaded by name and its method is invoked with a null target,
          // so the method must be static. The last flag is false only when the custom parameter is
          // "GPOLinkPriority".
          Class gpoMgmtActionClass = Class.forName("com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOMgmtAction");
          Method populateLinkedObjectToGPOsMethod = gpoMgmtActionClass.getMethod("populateLinkedObjectToGPOs", new Class[] { String.class, Long.class, ArrayList.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
          String customParam = popupReqParams.getCustomParams();
          if ((customParam != null) && (customParam.equals("GPOLinkPriority"))){
            populateLinkedObjectToGPOsMethod.invoke(null, new Object[] { domainName, loginId, locGuids, Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false) });
          }else{
            populateLinkedObjectToGPOsMethod.invoke(null, new Object[] { domainName, loginId, locGuids, Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true) });
          }
        }
      }

      DataObject dataObj = null;
      dataObj = GPOMgmtHandler.getGPOListDO(domainName, popupReqParams.getStartingIndex(), popupReqParams.getRange(), searchCrit, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), filtersList, ouList);

      // Repeats the page query with -1 as the start index, and the size of that result becomes the
      // total count.
      DataObject countDAO = GPOMgmtHandler.getGPOListDO(domainName, -1, popupReqParams.getRange(), searchCrit, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), filtersList, ouList);

      count = countDAO.size("ADSMGPODetails");
      if (count < 0) {
        count = 0;
      }

      popupTableModel.setTableDataWithDO(dataObj, "ADSMGPODetails");

      popupTableModel.setTotalResultCount(count);
      popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
    }
    catch (Exception e)
    {
      // Errors are only printed, so the table model may be left with column metadata but no rows
      // or count.
      e.printStackTrace();
    }
    finally {
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
  }

  /**
   * Does nothing; this source fills only table models.
   */
  public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel)
  {
  }

  public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel)
  {
  }

  public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel)
  {
  }
}
