// Stand-in for the host framework's custom views: the data of a view, as its table model.
package com.adventnet.customview;

public class ViewData {

    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    /** The table model (a CVTableModel for table views). */
    public Object getModel() {
        return model;
    }
}
