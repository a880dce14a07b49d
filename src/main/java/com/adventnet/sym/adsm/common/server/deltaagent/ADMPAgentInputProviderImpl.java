/*
 * Answers every question the delta agent asks while patching with a refusal: each consent check
 * and the halt request return false, and no schedule time is given.
 */
package com.adventnet.sym.adsm.common.server.deltaagent;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public class ADMPAgentInputProviderImpl implements AgentInputProvider
{
    @Override
    public boolean getConsentForImportCertificate(X509Certificate certificate)
    {
        return false;
    }

    @Override
    public LocalDateTime getScheduleTime(LocalDateTime baseTime, SimpleDateFormat dateFormat)
    {
        return null;
    }

    @Override
    public boolean getSelfSignedPatchConsent(PatchInfo patchInfo)
    {
        return false;
    }

    @Override
    public boolean getHotswapConsent(List<PatchInfo> updatedPatchInfo)
    {
        return false;
    }

    @Override
    public boolean haltAgent()
    {
        return false;
    }

    @Override
    public boolean getEULAConsentForPatch(PatchInfo patch)
    {
        return false;
    }
}
