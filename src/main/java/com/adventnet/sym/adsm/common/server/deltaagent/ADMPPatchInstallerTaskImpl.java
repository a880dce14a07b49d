/*
 * Subclasses the library's patch installer task, adding and overriding nothing.
 */
package com.adventnet.sym.adsm.common.server.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

public class ADMPPatchInstallerTaskImpl extends PatchInstallerTask
{

}
