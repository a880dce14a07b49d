/*
 * Base status updater that gives default behaviour for several StatusUpdater callbacks. It holds a
 * display-attribute array that is set and read through its setter and getter, and a stop flag that
 * subclasses can read because it is protected. The defaults are either empty or return null.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractStatusUpdater implements StatusUpdater{
    
    private JSONArray displayAttributes;
    protected boolean isStopped = false;
    
    public void initFilterDetails(Long loginId, String domainName){
       
    }
    /**
     * The updatedCount argument is dropped, and the call goes to the three-argument updateStatus,
     * so objects are handled the same whatever count comes with them.
     */
    public void updateStatus(Properties prop, String objClass, String guid, int updatedCount){
        updateStatus(prop, objClass, guid);
    }

    public JSONObject getJSONObject(AdventNetResourceBundle rb) {
        return null;
    }
    public void setDisplayAttributes(JSONArray displayAttributes) {
        this.displayAttributes = displayAttributes;
    }

    public JSONArray getDisplayAttributes() {
        return this.displayAttributes;
    }
    public void setIsStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }
}
