package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

//All util methods related to Template, such as iterating the entire template object structure hierarchy. Also includes all util classes(eg. TemplateTypeDetails) required for the same.
public class TemplateHelper {

    //function to get the up to date template type details(templateTypeId and templateTypeName) of the specified template
    public static TemplateTypeDetails getTemplateTypeDetails(Long templateId) throws DataAccessException {
        // ADSUITemplateTypes is joined as a required table, so a template with no type row yields
        // no rows at all.
        List<String> tables = new ArrayList<String>();
        tables.add("ADSUITemplates");
        tables.add("ADSUITemplateTypes");
        List<String> optional = new ArrayList<String>();
        Criteria templateIDCriteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, templateIDCriteria);
        // Assumes exactly one template matches. If none exists, row is null and the next line
        // throws a NullPointerException.
        Row row = dataObject.getRow("ADSUITemplates");
        Long templateTypeId = (Long) row.get("TEMPLATE_TYPE_ID");
        Row templateType = dataObject.getRow("ADSUITemplateTypes");
        String templateTypeName = (String) templateType.get("TEMPLATE_TYPE_NAME");
        TemplateTypeDetails result = new TemplateTypeDetails(templateTypeId, templateTypeName);
        return result;
    }

    //Util class to store Template Type Details(templateTypeId and templateTypeName)
    public static class TemplateTypeDetails {
        public Long templateTypeId;
        public String templateTypeName;

        public TemplateTypeDetails(Long templateTypeId, String templateTypeName) {
            this.templateTypeId = templateTypeId;
            this.templateTypeName = templateTypeName;
        }
    }

    //Function to iterate through each component available in the Entire Template.
    public static void iterateTemplate(Template template, Consumer<TemplateComponent> consumer) {
        // Visits only components inside child tabs; tabs are expected to hold their groups through
        // CHILD_TABS, so groups attached directly to a top-level tab are never reached.
        ArrayList<TemplateTab> tabList = template.getTabList();
        for (TemplateTab templateTab : tabList) {
            ArrayList<TemplateTab> childTabsList = templateTab.getChildTabsList();
            for (TemplateTab childTab : childTabsList) {
                ArrayList<TemplateTabGroup> groupList = childTab.getGroupList();
                for (TemplateTabGroup templateTabGroup : groupList) {
                    ArrayList<TemplateColumn> columnList = templateTabGroup.getColumnList();
                    for (TemplateColumn templateColumn : columnList) {
                        ArrayList<TemplateComponent> componentList = templateColumn.getComponentList();
                        for (TemplateComponent templateComponent : componentList) {
                            consumer.accept(templateComponent);
                        }
                    }
                }
            }
        }
    }

    //Function to iterate through each layout available in a Component.
    public static void iterateUIComponents(TemplateComponent templateComponent, Consumer<TemplateUIComponent> consumer) {
        // An anonymous class is used because the recursive accept call needs to refer to itself,
        // which a lambda cannot do.
        Consumer<TemplateUIComponent> uiComponentIterator = new Consumer<TemplateUIComponent>() {
            @Override
            public void accept(TemplateUIComponent templateUIComponent) {
                // Pre-order walk: the parent is passed to the consumer before its children. Null
                // child lists end the branch.
                consumer.accept(templateUIComponent);
                ArrayList<TemplateUIComponent> childComponentGroups = templateUIComponent.childUIComponents;
                if (childComponentGroups == null) {
                    return;
                }
                for (TemplateUIComponent childComponentGroup : childComponentGroups) {
                    // The recursion assumes the tree has no cycles; a cycle would overflow the
                    // stack.
                    accept(childComponentGroup);
                }
            }
        };

        for (TemplateUIComponent templateUIComponent : templateComponent.templateUIComponents) {
            uiComponentIterator.accept(templateUIComponent);
        }
    }


    //Note: All the below two functions are related to JsonObjects representing Template or Components, but it is same as the above version of these functions that deal with Template or Component Objects directly.

    //Function to iterate through each component available in a template(represented as a JSONObject).
    public static void iterateTemplate(JSONObject template, Consumer<JSONObject> consumer) {
        // Every level must contain its array key, or getJSONArray throws; empty arrays are fine.
        JSONArray tabsArray = template.getJSONArray("TABS");
        for (int i = 0; i < tabsArray.length(); i++) {
            JSONArray childTabArray = tabsArray.getJSONObject(i).getJSONArray("CHILD_TABS");
            for (int j = 0; j < childTabArray.length(); j++) {
                JSONArray groups = childTabArray.getJSONObject(j).getJSONArray("GROUPS");
                for (int k = 0; k < groups.length(); k++) {
                    JSONArray colsList = groups.getJSONObject(k).getJSONArray("COLUMN_LIST");
                    for (int l = 0; l < colsList.length(); l++) {
                        JSONArray compsList = colsList.getJSONObject(l).getJSONArray("COMPONENTS_LIST");
                        for (int m = 0; m < compsList.length(); m++) {
                            JSONObject componentObj = compsList.getJSONObject(m);
                            consumer.accept(componentObj);
                        }
                    }

                }
            }
        }
    }

    //Function to iterate through each layouts available in an component(represented as a JSONObject)
    public static void iterateUIComponents(JSONObject compObject, Consumer<JSONObject> consumer) {

        Consumer<JSONObject> uiComponentIterator = new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject layoutDetail) {
                consumer.accept(layoutDetail);
                // Unlike the object version, a missing key ends the branch, but a key holding null
                // fails on getJSONArray.
                if (!layoutDetail.has("CHILD_UI_COMPONENTS")) {
                    return;
                }
                JSONArray childGroups = layoutDetail.getJSONArray("CHILD_UI_COMPONENTS");
                for (Object childGroup : childGroups) {
                    accept((JSONObject) childGroup);
                }
            }
        };

        JSONArray layoutDetails = compObject.getJSONArray("UI_COMPONENTS");
        for (Object layoutDetail : layoutDetails) {
            uiComponentIterator.accept((JSONObject) layoutDetail);
        }
    }
}
