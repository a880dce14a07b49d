// Stand-in for the host's persistence layer: the steps a patch runs before its files are put in
// place. A product's pre-processor extends it. preInstall and installPatch take the patch step's
// properties ("home" is the server folder); the status 1 means the step succeeded.
package com.adventnet.persistence;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPreProcessor {

    private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());

    /** Takes the step's properties for UpdateManagerUtil; 1 when done. */
    public int preInstall(Properties props) throws Exception {
        UpdateManagerUtil.init(props);
        return 1;
    }

    /** Opens persistence of the server folder, for the changes a pre-processor makes before the files. */
    public void installPatch(Properties props) throws Exception {
        UpdateManagerUtil.initializeForInstall(props);
    }

    /** After a revert: records its status and stops the database the step opened. */
    public void postRevert(Properties props, int status) throws Exception {
        UpdateManagerUtil.updateStatus(status);
        LOGGER.log(Level.INFO, "Patch reverted with status {0}", status);
        UpdateManagerUtil.stopDB();
    }
}
