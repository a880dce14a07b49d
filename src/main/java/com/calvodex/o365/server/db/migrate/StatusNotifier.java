/*
 * Prints each migration progress message to the console after filling its format placeholders from
 * the extra objects. The status and message type are not used.
 */
package com.calvodex.o365.server.db.migrate;

import com.adventnet.mfw.ConsoleOut;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.notification.MigrationNotifier;

class StatusNotifier implements MigrationNotifier {
    @Override
    public void notify(MigrationStatus migrationStatus, MessageType messageType, String message, Object... objects) {
            ConsoleOut.println(String.format(message, objects));
    }
}
