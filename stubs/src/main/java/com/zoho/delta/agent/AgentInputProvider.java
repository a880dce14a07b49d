// Stand-in for the maker's update agent: the answers the agent asks the product for before it
// installs patches.
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public interface AgentInputProvider {

    boolean getConsentForImportCertificate(X509Certificate certificate);

    /** When to install, from the base time; null for no installation. */
    LocalDateTime getScheduleTime(LocalDateTime baseTime, SimpleDateFormat dateFormat);

    boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

    boolean getHotswapConsent(List<PatchInfo> updatedPatchInfo);

    boolean haltAgent();

    boolean getEULAConsentForPatch(PatchInfo patch);
}
