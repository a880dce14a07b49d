// Stand-in for the host framework's patch installer: progress of the running install (percent and
// message), also written to the console.
package com.adventnet.tools.update.installer;

public class InstallProgress {

    private static final InstallProgress INSTANCE = new InstallProgress();

    private int percent;
    private String message = "";

    public static InstallProgress getInstance() {
        return INSTANCE;
    }

    public synchronized void setProgress(int percent, String message) {
        this.percent = percent;
        this.message = message == null ? "" : message;
        ConsoleOut.println("[" + percent + "%] " + this.message);
    }

}
