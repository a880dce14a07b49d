/*
 * Holds template components keyed by their templateComponentId, filled by walking a Template
 * through TemplateHelper or from a list. The container can be turned into a JSON array or
 * deep-copied by cloning each component. A LayoutDataProvider reference is stored alongside
 * through its own setter, and clone does not carry it over to the copy.
 */
package com.calvodex.ads.fw.common.templates;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONArray;

public class ADSTemplateComponentContainer extends Hashtable<Long, TemplateComponent> implements Cloneable
{
    protected LayoutDataProvider layoutDataProvider;

    public void setLayoutDataProvider(LayoutDataProvider layoutDataProvider)
    {
        this.layoutDataProvider = layoutDataProvider;
    }

    public LayoutDataProvider getLayoutDataProvider()
    {
        return this.layoutDataProvider;
    }

    /**
     * A later component with the same id replaces the earlier one, and because Hashtable rejects
     * null keys, a component whose id is null throws NullPointerException.
     */
    public void init(Template template)
    {
        TemplateHelper.iterateTemplate(template, templateComponent -> {
            this.put(templateComponent.templateComponentId, templateComponent);
        });
    }

    public void init(ArrayList<TemplateComponent> componentList)
    {
        for (TemplateComponent templateComponent: componentList)
        {
            this.put(templateComponent.templateComponentId, templateComponent);
        }
    }

    /**
     * The array follows Hashtable key iteration order, not insertion order, and any exception from
     * a component's toJSONObject propagates.
     */
    public JSONArray toJSON() throws Exception
    {
        JSONArray components = new JSONArray();

        for (Long componentID: this.keySet())
        {
            components.put(this.get(componentID).toJSONObject());
        }

        return components;
    }

    @Override
    public synchronized ADSTemplateComponentContainer clone()
    {
        ADSTemplateComponentContainer cloneContainer = null;

        try
        {
            cloneContainer = new ADSTemplateComponentContainer();
            TemplateComponent templateComponent;

            for (Long componentID: this.keySet())
            {
                templateComponent = this.get(componentID);
                cloneContainer.put(componentID, templateComponent.clone());
            }
        }
        catch (CloneNotSupportedException e)
        {
            Template.LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return cloneContainer;
    }
}
