// Stand-in for the host framework's patch installer: a step that a patch runs before or after its
// files are put in place, and undoes on revert.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {

    /** Runs the step; 0 on success, else an error code. */
    int install(Properties props);

    /** Undoes the step; 0 on success, else an error code. */
    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
