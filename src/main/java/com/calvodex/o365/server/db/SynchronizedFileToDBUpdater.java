package com.calvodex.o365.server.db;

/**
 * A FileToDBUpdater that several collecting threads may feed at once: rows are written to the
 * file, and the file is closed, one caller at a time.
 */
public class SynchronizedFileToDBUpdater extends FileToDBUpdater {

    public SynchronizedFileToDBUpdater(DBTable dbTable) {
        super(dbTable);
    }

    @Override
    public synchronized Object addOrUpdate(DBTable table, DBTable.DBTableRow dbTableRow) {
        return super.addOrUpdate(table, dbTableRow);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public synchronized void update() {
        // Synchronized on this instance too, so update never overlaps a row being added or the
        // file being closed.
        super.update();
    }
}
