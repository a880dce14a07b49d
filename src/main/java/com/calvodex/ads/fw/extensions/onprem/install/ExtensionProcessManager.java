package com.calvodex.ads.fw.extensions.onprem.install;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.extensions.common.install.ExtensionHandler;
import com.calvodex.ads.fw.extensions.onprem.ExtensionActionDetails;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the queued extension actions (install, update, modify, uninstall) one after another on
 * a single background thread, so two actions never change extensions at the same time. Each
 * action runs with the credential of the user who asked for it.
 */
public class ExtensionProcessManager {

    private static final Logger LOGGER = Logger.getLogger(ExtensionProcessManager.class.getName());
    private static volatile ExtensionProcessManager instance = null;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExtensionProcessManager");
        thread.setDaemon(true);
        return thread;
    });

    private ExtensionProcessManager() {
    }

    public static ExtensionProcessManager getInstance() {
        if (instance == null) {
            synchronized (ExtensionProcessManager.class) {
                if (instance == null) {
                    instance = new ExtensionProcessManager();
                }
            }
        }
        return instance;
    }

    /**
     * Queues the action; it runs after the actions queued before it.
     */
    public void addNewExtensionAction(final ExtensionActionDetails extensionActionDetails) {
        LOGGER.log(Level.INFO, "Extension action queued : {0}", extensionActionDetails.getExtensionAction());
        executor.execute(() -> processExtensionAction(extensionActionDetails));
    }

    private void processExtensionAction(ExtensionActionDetails details) {
        String action = details.getExtensionAction();
        try {
            AuthUtil.setUserCredential(details.getUserDetails());
            LOGGER.log(Level.INFO, "Extension action started : {0}", action);
            if ("install".equals(action)) {
                ExtensionHandler.installExtension(details.getExtensionObject(), details.getSelectedModuleItems());
            } else if ("update".equals(action)) {
                ExtensionHandler.updateExtension(details.getExtensionObject(), details.getOldExtensionObject(), details.getSelectedModuleItems(), details.getOldSelectedModuleItems());
            } else if ("modify".equals(action)) {
                ExtensionHandler.modifyExtension(details.getExtensionObject(), details.getOldExtensionObject(), details.getSelectedModuleItems(), details.getOldSelectedModuleItems());
            } else if ("uninstall".equals(action)) {
                ExtensionHandler.unInstallExtension(details.getExtensionObject(), details.getSelectedModuleItems());
            } else {
                LOGGER.log(Level.WARNING, "Unknown extension action : {0}", action);
                return;
            }
            LOGGER.log(Level.INFO, "Extension action completed : {0}", action);
        } catch (Throwable throwable) {
            // The handler has already set the ERROR status and told the manager.
            LOGGER.log(Level.SEVERE, "Exception while processing extension action : " + action, throwable);
        } finally {
            AuthUtil.flushCredentials();
        }
    }
}
