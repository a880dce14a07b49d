/*
 * Declares an abstract contract for tracking view ids and building a DRQuery for a given view id;
 * subclasses supply all behaviour.
 */
package com.calvodex.dataengine.controller.view;

import com.calvodex.dataengine.controller.datarepository.DRQuery;

import java.util.ArrayList;

public abstract class DELegacyViewHandler {

    public abstract boolean isDEView(long viewId);

    public abstract void addDEViewId(long viewId);

    public abstract void addDEViewId(ArrayList<Long> viewId);

    public abstract void updateDEViewId(long viewId, boolean status);

    public abstract DRQuery buildDRQuery(long viewId) throws Exception;
}
