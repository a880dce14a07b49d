// Stand-in for the maker's PostgreSQL migration library: reports migration progress during a patch
// install to the log, and also to the console when the install runs in console mode.
package com.zoho.postgres;

import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.notification.MigrationNotifier;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMUpgradeNotifier implements MigrationNotifier {

    private static final Logger LOGGER = Logger.getLogger(PPMUpgradeNotifier.class.getName());
    private final boolean consoleMode;

    public PPMUpgradeNotifier(boolean consoleMode) {
        this.consoleMode = consoleMode;
    }

    @Override
    public void notify(MigrationStatus status, MessageType type, String message, Object... additionalInfo) {
        String text = "[" + status + "] " + MessageFormat.format(message, additionalInfo);
        LOGGER.log(type == MessageType.ERROR ? Level.SEVERE : type == MessageType.WARNING ? Level.WARNING : Level.INFO, text);
        if (consoleMode) {
            System.out.println(text);
        }
    }
}
