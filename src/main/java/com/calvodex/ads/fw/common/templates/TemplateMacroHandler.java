/*
 * Replaces %NAME% macros in the values of UI components whose definitions are listed as
 * macro-supported. Each macro resolves to a value taken from the component that declares it. A
 * per-definition flag map marks each UI component as processed once. That flag stops repeat
 * replacement and also ends recursion when macro references loop back. After each supported UI
 * component is handled, every component that contains it has its client value refreshed.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TemplateMacroHandler {

    //Replaces macros of the form %MACRO_VALUE% in the values of every macro supported UI component
    public static void applyMacro(ADSTemplateComponentContainer componentContainer) throws Exception {
        //Map containing macro (%MACRO_VALUE%) to its row as its value
        HashMap<String, Row> macroToMacroRowMap = getMacroToMacroRowMap(componentContainer);

        //Map containing Component Def Id's of Macro Supported layouts as keys, with flag to ensure duplicate parsing of macros doesn't occur
        //used to ensure that same macro replacement doesn't happen for the same string more than once.
        HashMap<Long, Boolean> macroSupportedUIComps = new HashMap<>();
        // Indexes the UI components of every registered component by definition id, so the
        // supported-definition query and lookups below work on ids.
        ADSTemplateUIComponentContainer uiComponentContainer = new ADSTemplateUIComponentContainer();
        uiComponentContainer.init(componentContainer);

        Criteria supportComponentsCrit = new Criteria(Column.getColumn("ADSTemplateMacroSupportedComponents", "TEMPLATE_UI_COMPONENT_DEFINITION_ID")
                , uiComponentContainer.keySet().toArray(), QueryConstants.IN);
        DataObject object = CommonUtil.getPersistenceLite().get("ADSTemplateMacroSupportedComponents", supportComponentsCrit);
        Iterator<Row> iteratorRows = object.getRows("ADSTemplateMacroSupportedComponents", (Criteria) null);
        while (iteratorRows.hasNext()) {
            Row row = iteratorRows.next();
            // FALSE means not yet processed; applyMacroOnUiComponent flips the flag to TRUE.
            macroSupportedUIComps.put((Long) row.get("TEMPLATE_UI_COMPONENT_DEFINITION_ID"), Boolean.FALSE);
        }

        Set<String> macroList = macroToMacroRowMap.keySet();

        for (Long compDefID : macroSupportedUIComps.keySet()) {
            TemplateUIComponent templateUIComponent = uiComponentContainer.get(compDefID);
            applyMacroOnUiComponent(templateUIComponent, componentContainer, macroToMacroRowMap, macroList, macroSupportedUIComps);
            // Scans all components for the one holding this UI component so that its client value
            // reflects the replaced text.
            for (Long componentID : componentContainer.keySet()) {
                TemplateComponent templateComponent = componentContainer.get(componentID);
                if (templateComponent.getAllUIComponents().contains(templateUIComponent)) {
                    templateComponent.updateToClientValue();
                }
            }
        }

    }

    /**
     * The flag is set to TRUE before the blank check, so a blank value also counts as done. A
     * component reached again through a chain of macro references returns at once.
     */
    private static void applyMacroOnUiComponent(TemplateUIComponent templateUIComponent, ADSTemplateComponentContainer componentContainer, HashMap<String, Row> macroToMacroRowMap, Set<String> macroList, HashMap<Long, Boolean> macroSupportedUIComps) {
        String value = templateUIComponent.getValue();
        if (macroSupportedUIComps.get(templateUIComponent.uiComponentDefinitionId)) {
            return;
        }
        macroSupportedUIComps.put(templateUIComponent.uiComponentDefinitionId, Boolean.TRUE);
        if (value == null || StringUtils.isBlank(value)) {
            return;
        }
        String newValue = value;
        // Each macro is tested against the original value, and replacements accumulate in
        // newValue. For example, "Hi %NAME%", with %NAME% giving "Bob", becomes "Hi Bob".
        for (String macro : macroList) {
            if (value.contains(macro)) {
                Row row = macroToMacroRowMap.get(macro);
                Long templateComponentId = (Long) row.get("TEMPLATE_COMPONENT_ID");
                TemplateComponent templateComponent = componentContainer.get(templateComponentId);
                String macroValue = templateComponent.getMacroValue((String) row.get("MACRO_TYPE"));
                //Resolve macros inside the referenced component first
                if (checkIfValueHasMacros(macroList, macroValue)) {
                    for (TemplateUIComponent uiComponent : templateComponent.getAllUIComponents()) {
                        if (macroSupportedUIComps.containsKey(uiComponent.uiComponentDefinitionId)) {
                            applyMacroOnUiComponent(uiComponent, componentContainer, macroToMacroRowMap, macroList, macroSupportedUIComps);
                        }
                    }
                }
                templateComponent.updateToClientValue();
                macroValue = templateComponent.getMacroValue((String) row.get("MACRO_TYPE"));
                // A macro whose source value still holds macros after resolution is left in place
                // rather than inserted half-resolved.
                if (!checkIfValueHasMacros(macroList, macroValue)) {
                    newValue = newValue.replace(macro, macroValue);
                }
            }
        }
        templateUIComponent.setValue(newValue);
    }

    private static Boolean checkIfValueHasMacros(Set<String> macroList, String macroValue) {
        for (String macroComp : macroList) {
            if (macroValue.contains(macroComp)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Keys wrap MACRO_VALUE in percent signs; for example, NAME becomes "%NAME%". When two rows
     * share a macro value, the later row read replaces the earlier one.
     */
    private static HashMap<String, Row> getMacroToMacroRowMap(ADSTemplateComponentContainer componentContainer) throws DataAccessException {
        HashMap<String, Row> macroToComponentMap = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponentMacroMap", "TEMPLATE_COMPONENT_ID"), componentContainer.keySet().toArray(), QueryConstants.IN);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateComponentMacroMap", criteria);
        Iterator<Row> iteratorRows = dataObject.getRows("ADSTemplateComponentMacroMap", (Criteria) null);
        while (iteratorRows.hasNext()) {
            Row row = iteratorRows.next();
            macroToComponentMap.put("%" + row.get("MACRO_VALUE") + "%", row);
        }
        return macroToComponentMap;
    }

}
