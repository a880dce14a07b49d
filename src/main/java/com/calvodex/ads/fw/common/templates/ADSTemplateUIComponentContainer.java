/*
 * Indexes the UI components of every template component by uiComponentDefinitionId, either from a
 * Template or from an already built component container. UI components sharing a definition id
 * collapse to the last one visited, giving one entry per definition id.
 */
package com.calvodex.ads.fw.common.templates;

import java.util.Hashtable;

public class ADSTemplateUIComponentContainer extends Hashtable<Long, TemplateUIComponent>
{
    public void init(Template template)
    {
        TemplateHelper.iterateTemplate(template, templateComponent -> {
            TemplateHelper.iterateUIComponents(templateComponent, templateUIComponent -> {
                this.put(templateUIComponent.uiComponentDefinitionId, templateUIComponent);
            });
        });
    }

    public void init(ADSTemplateComponentContainer templateComponentContainer)
    {
        for (Long componentID: templateComponentContainer.keySet())
        {
            TemplateComponent templateComponent = templateComponentContainer.get(componentID);

            TemplateHelper.iterateUIComponents(templateComponent, templateUIComponent -> {
                this.put(templateUIComponent.uiComponentDefinitionId, templateUIComponent);
            });
        }
    }
}
