// Stand-in for the host framework's build-version contract (com.adventnet.mfw.VersionHandler): a
// product class that tells the backup/restore and patch tools which build it is and whether a
// backup taken by another build can be restored.
package com.adventnet.mfw;

public interface VersionHandler {

    String getCurrentVersion();

    boolean isCompatible(String buildNumberOfBackup);

    long getCurrentBuildNumber();
}
