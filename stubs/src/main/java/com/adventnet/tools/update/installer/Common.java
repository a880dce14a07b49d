// Stand-in for the host framework's patch installer: the installer's windows. This installer runs
// on the console only, so there is no validating dialog; dialogs get the default frame.
package com.adventnet.tools.update.installer;

import java.awt.Component;

public class Common {

    /** The window of the validation step; none when the installer runs on the console. */
    public static Component getValidatingDialogBox() {
        return null;
    }
}
