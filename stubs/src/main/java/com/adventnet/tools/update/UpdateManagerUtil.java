// Stand-in for the host framework's patch installer: the installation being patched (home
// directory), the patch being installed, the result of the last install, disk space and progress.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstallProgress;
import com.adventnet.tools.update.installer.InstanceConfig;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

public class UpdateManagerUtil {

    private static String homeDirectory;
    private static XmlData xmlData;
    private static boolean taskStatus;

    public static synchronized String getHomeDirectory() {
        if (homeDirectory != null) {
            return homeDirectory;
        }
        return System.getProperty("server.home", System.getProperty("product.home", System.getProperty("user.dir")));
    }

    public static synchronized void setHomeDirectory(String home) {
        homeDirectory = home;
    }

    /** The installer's window, parent of its dialogs; none, as the installer runs on the console. */
    public static Component getParent() {
        return null;
    }

    /** The description of the patch being installed. */
    public static synchronized XmlData getXmlData() {
        if (xmlData == null) {
            throw new IllegalStateException("No patch is being installed");
        }
        return xmlData;
    }

    public static synchronized void setXmlData(XmlData data) {
        xmlData = data;
    }

    /** True when the last install or revert succeeded. */
    public static synchronized boolean getTaskStatus() {
        return taskStatus;
    }

    public static synchronized void setTaskStatus(boolean status) {
        taskStatus = status;
    }

    /** The installer's settings of this installation (read from, or made at, path). */
    public static InstanceConfig getInstanceConfig(String path) throws IOException {
        return new InstanceConfig(Paths.get(path));
    }

    /**
     * True when the partition holding partitionPath has room for the patch three times over (the
     * patch, its unpacked files and the backup), plus the folder dirName under the home directory.
     */
    public static boolean isDiskSpaceAvailable(String patchFilePath, String dirName, String partitionPath) {
        long patchSize = new File(patchFilePath).length();
        long folderSize = folderSize(new File(getHomeDirectory(), dirName));
        File partition = new File(partitionPath == null ? getHomeDirectory() : partitionPath);
        return partition.getUsableSpace() > 3 * patchSize + folderSize;
    }

    private static long folderSize(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                size += folderSize(c);
            }
        }
        return size;
    }

    public static void updateProgress(int percent, String message, String status) {
        InstallProgress.getInstance().setProgress(percent, status == null ? message : message + " (" + status + ")");
    }

    /** The installer has no window here, so progress goes to the console as in updateProgress. */
    public static void updateInstallUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }
}
