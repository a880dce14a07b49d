/*
 * Defines a tree result source that is initialized from request parameters, request data object
 * and resource bundle, and yields its root node as JSON.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import org.json.JSONObject;

public interface TreeDataSource
{
    public void initTreeDataSource(RVReqParams rvReqParams, DataObject rvReqDO, AdventNetResourceBundle rb);

    public JSONObject getRootNode();

}
