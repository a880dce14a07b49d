// Stand-in for the host framework's patch installer: decides whether a patch may be applied to this
// installation.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface PatchValidator {

    boolean allowPatchUpgrade(XmlData xmlData);
}
