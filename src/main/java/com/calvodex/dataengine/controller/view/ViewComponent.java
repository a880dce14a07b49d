/*
 * Abstract base for view components, keeping an id, a ViewComponentType and a list of dependent
 * types behind protected accessors.
 */
package com.calvodex.dataengine.controller.view;

import java.util.ArrayList;

public abstract class ViewComponent {
    private ViewComponentType componentType;
    private long componentId;
    private ArrayList<ViewComponentType> dependentComponents;

    /**
     * Sets only the id; type and dependents stay null until their setters run.
     */
    public ViewComponent(long componentId) {
        this.componentId = componentId;

    }

    protected ViewComponentType getComponentType() {
        return componentType;
    }

    protected void setComponentType(ViewComponentType componentType) {
        this.componentType = componentType;
    }

    protected long getComponentId() {
        return componentId;
    }

    /**
     * Takes an int that widens into the long field, so larger ids must come through the
     * constructor.
     */
    protected void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    protected ArrayList<ViewComponentType> getDependentComponents() {
        return dependentComponents;
    }

    protected void setDependentComponents(ArrayList<ViewComponentType> dependentComponents) {
        this.dependentComponents = dependentComponents;
    }
}
