// Stand-in for the host's persistence layer: the steps a patch runs after its files are put in
// place: persistence is opened and the data dictionaries of the modules (which the patch may have
// changed) are loaded. A product's post-processor extends it; the status 1 means the step
// succeeded.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

    /** Takes the step's properties for UpdateManagerUtil; 1 when done. */
    public int preInstall(Properties props) throws Exception {
        UpdateManagerUtil.init(props);
        return 1;
    }

    /** Opens persistence, applies the data dictionaries and updates the configuration of the server folder. */
    public void installPatch(Properties props) throws Exception {
        UpdateManagerUtil.initializeForInstall(props);
        if (!skipStateValidation() && PersistenceInitializer.getConfigurationValue("DBName") == null) {
            throw new IllegalStateException("The persistence configuration of " + UpdateManagerUtil.getServerDir() + " names no database");
        }
        if (!initMickeyAndApplyMedataDDChanges()) {
            throw new IllegalStateException("The data dictionary changes of the patch could not be applied");
        }
        updateConfigProps(UpdateManagerUtil.getServerDir());
        UpdateManagerUtil.updateStatus(1);
    }

    /** Opens persistence completely and loads the data dictionary of every module; true when done. */
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        UpdateManagerUtil.initializeMicKey();
        SchemaBrowserUtil.setReady(true);
        SchemaBrowserUtil.loadAllDDs();
        return true;
    }

    /** Reads the persistence configuration of the server folder again (the patch may have changed it). */
    protected void updateConfigProps(String serverHome) throws Exception {
        File conf = new File(new File(serverHome, "conf"), "Persistence");
        if (conf.isDirectory()) {
            PersistenceInitializer.loadPersistenceConfigurations();
            LOGGER.log(Level.INFO, "Persistence configuration of {0} read again", serverHome);
        }
    }

    /** Whether the check of the persistence configuration before the changes is skipped. */
    protected boolean skipStateValidation() {
        return false;
    }
}
