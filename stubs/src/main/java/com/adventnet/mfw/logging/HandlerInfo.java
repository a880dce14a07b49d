// Stand-in for the host framework's log archive settings (com.adventnet.mfw.logging.HandlerInfo):
// which log files one handler writes (directory, file prefix and suffix) and where and after how
// many days LogsArchiver moves them.
package com.adventnet.mfw.logging;

public class HandlerInfo {

    final String handlerClassName;
    final String prefix;
    final String suffix;
    final String logDirectory;
    final String archiveDirectory;
    final int archiveAfterDays;
    final boolean archiveEnabled;
    final int maxFilesPerDay;

    public HandlerInfo(String handlerClassName, String prefix, String suffix, String logDirectory,
            String archiveDirectory, int archiveAfterDays, boolean archiveEnabled, int maxFilesPerDay) {
        this.handlerClassName = handlerClassName;
        this.prefix = prefix;
        this.suffix = suffix;
        this.logDirectory = logDirectory;
        this.archiveDirectory = archiveDirectory;
        this.archiveAfterDays = archiveAfterDays;
        this.archiveEnabled = archiveEnabled;
        this.maxFilesPerDay = maxFilesPerDay;
    }
}
