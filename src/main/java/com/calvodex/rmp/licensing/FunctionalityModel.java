package com.calvodex.rmp.licensing;

/**
 * Reordering these constants changes their ordinal(), and renaming one changes its name().
 */
public enum FunctionalityModel
{
    InstantBackup,
    Restore,
    Rollback,
    EditBackupSettings,
    AddDomain,
    EnableDomain,
    isFreeEdition
}
