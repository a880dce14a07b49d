/*
 * Listener whose run and status defer entirely to AbstractListener, adding a class-level logger
 * that the shown code never uses.
 */
package com.calvodex.o365.server.reports.listener;

import java.util.logging.Logger;

public class SkypeListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("SkypeListener");

    @Override
    public State getReportStatus() {
        return getState();
    }

    @Override
    public void run() {
        super.run();
    }
}
