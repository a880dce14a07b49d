/*
 * Fills a reports popup model with report categories grouped by automation sub-category, plus the
 * details of the request's domain. fillTableDataModel fetches the sub-category maps through a
 * reflective static call and turns each into JSON. It asks CategoryHandler for each sub-category's
 * categories, then picks the matching authorized domain. The other fill methods are empty.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ReportsDataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsViewDataSource implements FillDataModel {
    protected PopupReqParams popupReqParams;

    @Override
    public void fillTableDataModel(final PopupReqParams popupReqParams, final DataModel idataModel) {
        final ReportsDataModel reportsDataModel = (ReportsDataModel)idataModel;
        this.popupReqParams = popupReqParams;
		try {
            AdventNetResourceBundle rb = popupReqParams.getRb();
            JSONObject reportJSON = new JSONObject();
            // The utility class is loaded by name and its no-argument static method is invoked
            // with a null receiver; a missing class or method throws into the catch below.
            final Class objPropsClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.automation.AutomationClientUtil");
            final Method getObjPropsMethod = objPropsClassName.getMethod("getAutomationSubCategoryDetails", new Class[0]);
            final ArrayList<HashMap> subCategoryDetails = (ArrayList<HashMap>) getObjPropsMethod.invoke(null, new Object[0]);
            Boolean skipO365Reports = Boolean.FALSE;
            Long actionId = popupReqParams.getRoleActionId();
            // Only the role action id 1934 sets the skip flag that is passed to every
            // CategoryHandler call.
            if (actionId.longValue() == 1934L) {
                skipO365Reports = Boolean.TRUE;
            }
            JSONArray subCategoryArray = new JSONArray();
            for (HashMap data : subCategoryDetails) {
                final JSONObject obj = new JSONObject(data);
                subCategoryArray.put(obj);
                Integer subCategoryID = (Integer)data.get("SUB_CATEGORY");
                // Each sub-category's categories are keyed by its id as text, so sub-category 3
                // lands under "3". A repeated id overwrites the earlier entry, while the array
                // keeps both.
                reportJSON.put(String.valueOf(subCategoryID), CategoryHandler.getCategoriesJSON(subCategoryID, rb, skipO365Reports,popupReqParams.getLoginId()));
            }
            reportsDataModel.setReportsData(reportJSON);
            reportsDataModel.setSubCategoryDetails(subCategoryArray);
            ArrayList domainsList = popupReqParams.getAuthObject().getDomainList();
            reportsDataModel.setActionId(actionId);
            for (Object domains : domainsList) {
                final Properties domainProperties = (Properties) domains;
                    // The request's naming context is mapped to a domain name through
                    // DomainInfoCache and compared, ignoring case, with each authorized domain.
                    // The first match is wrapped in a one-element list for JSON and the loop
                    // stops; with no match, domain details are never set.
                    if(domainProperties.get("DOMAIN_NAME").toString().equalsIgnoreCase(DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(popupReqParams.getDomainName()))) {
                        JSONArray domainList = DomainUtil.getDomainJsonArray(new ArrayList(Arrays.asList(domains)));
                        reportsDataModel.setDomainDetails(domainList);
                        break;
                    }
            }
        }
		catch(Exception e) {
			e.printStackTrace();
		}
   }

    @Override
    public void fillTreeDataModel(final PopupReqParams popupReqParams, final DataModel idataModel) {
    }

    @Override
    public void fillAddRemoveDataModel(final PopupReqParams popupReqParams, final DataModel idataModel) {
    }

    @Override
    public void fillSearchDataModel(final PopupReqParams popupReqParams, final DataModel idataModel) {
    }

}
