/*
 * Reuses the group status updater for a single object id, 7, mapped to "o365group", with its own
 * empty-result and progress messages. Progress shows one fetching-groups message unless the task
 * code reports an interruption.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

public class WAADGroupsStatusUpdater extends AdvGroupStatusUpdater implements StatusUpdater {
    @Override
    public void init(DataObject rvcDataObject, Long cvcDataId) {
        super.init(rvcDataObject, cvcDataId);

        // Clearing before the put leaves only this one mapping, whatever the parent's init added.
        this.objectIdVsObjectClass.clear();
        this.objectIdVsObjectClass.put(7,"o365group");
    }

    @Override
    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return rb.getString("admp.reports.waad.status_no_office_365_groups_available");
    }

    @Override
    protected String getCurrentStatusMessage(AdventNetResourceBundle rb) {
        String message = rb.getString("admp.reports.waad.status.fetching_groups");
        if(currentTaskCode == StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue()) {//check whether the process is stopped
            message = rb.getString("admp.reports.common.stat_msg.process_interrupted_loading_fetched_data");
        }
        return message;
    }
}
