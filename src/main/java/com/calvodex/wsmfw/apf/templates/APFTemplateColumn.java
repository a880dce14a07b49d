/*
 * Builds the components of one APF template column. When the layout provider enables the check, it
 * drops any group component whose UNIQUE_ID is in the provider's excluded set, and it supplies a
 * plain TemplateComponent as the default component.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.Template;
import com.calvodex.ads.fw.common.templates.TemplateColumn;
import com.calvodex.ads.fw.common.templates.TemplateComponent;

import java.util.HashSet;

/**
 * Template column for APF templates; skips components excluded by the layout data provider.
 */
public class APFTemplateColumn extends TemplateColumn {

    /**
     * The cast assumes the template uses an APFLayoutDataProvider. A component for which
     * createComponent returns null is not added.
     */
    protected void addComponent(Template template, DataObject templateDO, Row groupComponentRow) throws Exception {
        APFLayoutDataProvider layoutDataProvider = (APFLayoutDataProvider) template.getLayoutDataProvider();
        // When the flag is off, the excluded set is not fetched at all.
        if(layoutDataProvider.checkExcludedComponents) {
            HashSet<Long> removedComponentIds = layoutDataProvider.getExcludedComponents(templateDO);
            Long tabGroupID = (Long) groupComponentRow.get("UNIQUE_ID");
            if(removedComponentIds.contains(tabGroupID)) {
                return;
            }
        }
        TemplateComponent templateComponent = createComponent(template, templateDO, groupComponentRow);
        if(templateComponent != null) {
            componentList.add(templateComponent);
        }
    }

    @Override
    protected TemplateComponent getTemplateComponent() throws Exception {
        return new TemplateComponent();
    }
}
