/*
 * Adapts the inherited group status updater to gapps user reports. After the parent init, the
 * object-class mapping is narrowed to the single entry 11 to "gappsuser". It also supplies its own
 * empty-result and in-progress messages.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

public class GAppsUsersStatusUpdater extends AdvGroupStatusUpdater implements StatusUpdater {

    @Override
    public void init(DataObject rvcDataObject, Long cvcDataId) {
        super.init(rvcDataObject, cvcDataId);
        // Clearing after super.init drops every mapping the parent set up, so only id 11 remains.
        objectIdVsObjectClass.clear();
        objectIdVsObjectClass.put(11, "gappsuser");
    }

    @Override
    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return rb.getString("admp.reports.iam.status_no_gapps_users_available");
    }

    @Override
    protected String getCurrentStatusMessage(AdventNetResourceBundle rb) {
        // Any task code other than PROCESS_INTERRUPTED, read from the inherited currentTaskCode,
        // shows the fetching message.
        String message = rb.getString("admp.reports.iam.status.fetching_gapps_users");
        if (this.currentTaskCode == StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue()) {
            message = (rb.getString("admp.reports.common.stat_msg.process_interrupted_loading_fetched_data"));
        }
        return message;
    }

}
