/*
 * Describes an archive or restore job for the generic job framework and adds an archive flag to
 * the base job state. Given a resource bundle, toJson builds display fields with a localized
 * title; without one, it writes the IS_ARCHIVE flag that fromJson reads back.
 */
package com.calvodex.o365.server.archive;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles job details for archives.
 */
public class ArchiveJob extends Job {
    /**
     * True for an archive job and false for a restore; it stays true when fromJson reads JSON that
     * lacks the flag.
     */
    private boolean isArchive = true;
    public ArchiveJob() {
    }

    public ArchiveJob(final Long userId,
                      final Long accountId,
                      final String name,
                      final boolean isArchive,
                      final boolean isUserGenerated) {
        super(userId, accountId, name);
        this.isArchive = isArchive;
        this.module = "GENERAL";
        this.isUserGenerated = isUserGenerated;
    }
    @Override
    public JSONObject toJson (final ADSResourceBundle rb, final SimpleDateFormat sdf) {
        JSONObject job = super.toJson(rb, sdf);

        try {
            job.put("LINK_TO", "admin.archiveSettings");

            if (rb != null) {
                // An account id of null or -1 gives a null name; otherwise the cached O365_ACCOUNT
                // value is lowercased.
                job.put("ACCOUNT_NAME", accountId != null && accountId != -1L ? Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null).toLowerCase() : null);

                final String displayName = name != null ? rb.getString(name) : "-";
                // hasError chooses fail or success and isArchive chooses archive or restore, e.g.
                // hasError false with isArchive false gives o365.jobs.btm_archive_restore_success,
                // filled with the bundle text for the job name or a dash.
                job.put("TITLE", rb.handleGetObject(
                        this.hasError ? (this.isArchive ? "o365.jobs.btm_archive_fail" : "o365.jobs.btm_archive_restore_fail") : (this.isArchive ? "o365.jobs.btm_archive_success" : "o365.jobs.btm_archive_restore_success"),
                        new String[]{displayName})
                );
            } else {
                job.put("IS_ARCHIVE", this.isArchive);
            }
        } catch (final Exception e) {
            // A failure here is only logged; the job JSON is still returned with whatever fields
            // were already added.
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return job;
    }
    @Override
    public void fromJson(final JSONObject json) {
        if (json == null) {
            return;
        }
        super.fromJson(json);
        this.isArchive = json.optBoolean("IS_ARCHIVE", true);
    }

    @Override
    protected void printJobStatus() {

    }

    @Override
    protected void notifyError(final Set<String> errors) {

    }

    @Override
    protected JSONObject getFailureDetails() {
        return null;
    }

}
