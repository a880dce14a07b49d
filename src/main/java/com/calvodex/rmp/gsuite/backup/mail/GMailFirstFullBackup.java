package com.calvodex.rmp.gsuite.backup.mail;

import com.adventnet.persistence.Row;
import com.google.api.services.gmail.model.Message;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <P>
 * Backs up the messages of a user's first full mail backup through the
 * temporary backup table, one page at a time.
 */
public class GMailFirstFullBackup
{
    private final GMailBackupThread mailBackupThread;
    private final GRequestUtil.GBatchRequest<GMailMessageParser, Message> batchRequest;

    GMailFirstFullBackup(GMailBackupThread mailBackupThread)
    {
        this.mailBackupThread = mailBackupThread;
        // One batch request and parser are built per backup and reused for every page.
        this.batchRequest = new GRequestUtil.GBatchRequest<>(this.mailBackupThread.service, new GMailMessageParser(mailBackupThread), mailBackupThread.userBackupThread.errorHandler);
    }

    /**
     * <P>
     * Initializes the batch request.
     * </P>
     */
    void initialize()
    {
        // Initializing the batch request
        this.batchRequest.initialize();
    }

    /**
     * <P>
     * Adds the messages in the given collection to temporary backup table. Clears
     * the given collection.
     * </P>
     *
     * @param messagesToBeBackedUp Collection of {@linkplain Message} that is yet to
     *                             be backed up
     */
    void addToMessagesToBeBackedUp(Collection<Message> messagesToBeBackedUp)
    {
        // Dumping into temporary backup table
        GBackupTempTableDumper tempTableDumper = this.mailBackupThread.backupCollector.getTempTableDumper();

        long userUniqueId = this.mailBackupThread.userBackupThread.getUserUniqueId();

        for (Message message : messagesToBeBackedUp)
        {
            // Every message is queued under the same pair of zeros, the same pair that finish()
            // counts and pages over.
            tempTableDumper.addRow(userUniqueId, message.getId(), 0, 0);
        }

        messagesToBeBackedUp.clear();
    }

    /**
     * <P>
     * Backs up all the messages available in the temporary backup table.
     * </P>
     *
     */
    void finish()
    {
        // Handling thread termination request
        if (this.mailBackupThread.isForceTerminated())
            return;

        try
        {
            GBackupTempTableDumper tempTableDumper = this.mailBackupThread.backupCollector.getTempTableDumper();

            // Flushing
            tempTableDumper.flush();

            double pageSize = 10d;
            int pageNo = 0;
            int totalCount = tempTableDumper.getCount(this.mailBackupThread.userBackupThread.getUserUniqueId(), 0, 0);
            // For example, 25 rows at page size 10 give 3 pages of 10, 10 and 5.
            int totalPages = (int) Math.ceil((double) totalCount / pageSize);
            ArrayList<String> messagesToBeBackedUp = new ArrayList<>((int) pageSize);

            // Looping through all the pages using pageNo
            while (pageNo < totalPages)
            {
                int size = (int) pageSize;

                if
                (
                    // Last page
                    pageNo == totalPages - 1
                )
                {
                    // Only the last page can be short; when the count divides evenly, as with 20,
                    // it stays at full size.
                    if (totalCount % size != 0)
                    {
                        // Last page, and total count not divisible by page size
                        size = totalCount % size;
                    }
                }

                // Row offsets here start at 1, so page 2 begins at row 21.
                Iterator<Row> rows = tempTableDumper.getRows(this.mailBackupThread.userBackupThread.getUserUniqueId(), 0, 0, (pageNo * (int) pageSize) + 1, size, null, null);

                while (rows.hasNext())
                {
                    messagesToBeBackedUp.add((String) rows.next().get("OBJ_ID"));
                }
                pageNo++;

                // Handling thread termination request
                if (this.mailBackupThread.isForceTerminated())
                    return;

                // Backing up one page of rows
                backupMessages(messagesToBeBackedUp);
            }
        }
        catch (Exception e)
        {
            // Terminating the backup thread
            this.mailBackupThread.terminate(e);
        }
    }

    /**
     * <P>
     * Backs up the messages in the given collection. Clears the given collection.
     * </P>
     *
     * @param messagesToBeBackedUp Collection of {@linkplain Message} IDs to be
     *                             backed up
     */
    private void backupMessages(ArrayList<String> messagesToBeBackedUp)
    {
        try
        {
            this.batchRequest.initializeBatch(true);
            // The parser callback is told to expect raw format to match the format set on each
            // queued get request.
            this.batchRequest.getCallback().setFormat("raw");

            for (String messageId : messagesToBeBackedUp)
            {
                // Queueing the message for batch request
                this.batchRequest.add(this.mailBackupThread.service.users().messages().get(this.mailBackupThread.userBackupThread.getUserId(), messageId).setFormat("raw"));
            }

            // Submitting a batch request
            this.batchRequest.execute();

            if
            (
                this.batchRequest.isBatchSuccessful()
            )
            {
                // The history id is only advanced while the thread is still running, so a
                // terminated backup does not record progress.
                if (!this.mailBackupThread.isForceTerminated())
                {
                    // Saving the historyId of the last successful batch
                    this.mailBackupThread.setHistoryIdOfLastSuccessfulBatch();
                }
            }
            else
            {
                // Getting the unique batch failure message
                String failureMsg = this.batchRequest.getUniqueFailureMessage();

                // Missing messages and over-long content are skipped so one bad message does not
                // stop the whole backup; any other batch failure terminates the thread.
                if (failureMsg.startsWith("404 "))
                {
                    // Message not found; not treated as fatal
                }
                else if (failureMsg.contains("StreamReadConstraints.getMaxStringLength()"))
                {
                    // Message content too large to be parsed; not treated as fatal
                }
                else
                    this.mailBackupThread.terminate(failureMsg);
            }
        }
        catch (Exception e)
        {
            // Terminating the backup thread
            this.mailBackupThread.terminate(e);
        }

        // Always cleared, even after a failure, so the shared list holds only the next page on the
        // following loop.
        messagesToBeBackedUp.clear();
    }
}
