package com.calvodex.ads.fw.onpremise.roboupdate.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

public class DeltaAgentPatchInstallerTask extends PatchInstallerTask {


}
