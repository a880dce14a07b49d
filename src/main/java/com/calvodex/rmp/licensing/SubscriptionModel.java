/*
 * Decides whether a feature may be used from edition, object-limit, expiry and enabled-domain
 * checks, and logs each decision. checkSubscription reads the shared ProductSubscriptionInfo
 * statics and LicenseUtil, then picks a rule set by product name. The ADManager and ADAudit Plus
 * rules also weigh the backup add-on flag and the licensed domain count, while other products use
 * plain edition, limit and expiry rules.
 */
package com.calvodex.rmp.licensing;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Reflector;

import org.json.JSONObject;

public class SubscriptionModel
{
    public static Boolean checkSubscription(FunctionalityModel functionality)
    {
        int domainTotalCount = DomainSettings.getEnabledDomainsCount();
        // Trial and ExtendedTrial both count as trial; each flag matches
        // ProductSubscriptionInfo.subscriptionType against an EditionType ordinal.
        Boolean isTrialVersion = ProductSubscriptionInfo.subscriptionType == EditionType.Trial.ordinal() || ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal();
        Boolean isFreeVersion = ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal();
        Boolean isStdVersion = ProductSubscriptionInfo.subscriptionType == EditionType.Standard.ordinal();
        // A subscribed count of -1 means no limit, so the limit is never exceeded then; e.g. 120
        // tracked against 100 subscribed exceeds it.
        Boolean isObjLimitExceeded = ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt && ProductSubscriptionInfo.subscribedObjectCt != -1 ;
        Boolean isLicenseExpired = LicenseUtil.getDaysToExpire() <= 0;
        Boolean allowed = true;

        // Every flag above was computed before this branch, so work done inside it does not change
        // them.
        if(LicenseUtil.getProductName().contains("ADManager") || LicenseUtil.getProductName().contains("AdventNet CalvoDex ADAudit Plus"))
        {
            try
            {
                // Exceptions from this reflective call are only printed, and the check carries on
                // with the values already read.
                Reflector.licenseMgr.invoke(Reflector.getInstance);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            int subscriptionType = LicenseUtil.getSubscriptionType();
            if(subscriptionType != EditionType.Trial.ordinal() && ProductSubscriptionInfo.subscribedObjectCt == 0)
            {
                subscriptionType = EditionType.Free.ordinal();
            }
            JSONObject jsonObject = LicenseManager.getComponentDetails();
            // The domain section arrives as JSON text and is parsed again to read the licensed
            // NumberOfDomains; a missing key throws out of this method.
            JSONObject domains = new JSONObject(jsonObject.getString("Domains"));
            Long noOfDomains = domains.getLong("NumberOfDomains");

            // The add-on flag follows whichever integration is active, with ADMP checked first;
            // with neither, it stays false and Standard counts as lacking the add-on.
            Boolean isAddon = false;
            if (GeneralUtil.isRMPIntegratedToADMP())
            {
                isAddon = ProductSubscriptionInfo.isADMPBackupAddon;
            }
            else if (GeneralUtil.isRMPIntegratedToADAP())
            {
                isAddon = ProductSubscriptionInfo.isADAPBackupAddon;
            }

            // Rollback and isFreeEdition have no case here, so for this product group they stay
            // allowed.
            switch (functionality)
            {
                case InstantBackup:
                    // Standard needs the add-on, an unexceeded object limit and an unexpired
                    // license; e.g. Standard with the add-on and 120 of 100 objects is denied.
                    if (isFreeVersion || (isStdVersion && !isAddon) || (isStdVersion && isAddon && isObjLimitExceeded) || (isStdVersion && isAddon && !isObjLimitExceeded && isLicenseExpired))
                    {
                        allowed = false;
                    }
                    break;
                case Restore:
                    if (isFreeVersion || (isStdVersion && isLicenseExpired))
                    {
                        allowed = false;
                    }
                    break;
                case EditBackupSettings:
                    if (isFreeVersion || (isStdVersion && !isAddon) || (isStdVersion && isAddon && isLicenseExpired))
                    {
                        allowed = false;
                    }
                    break;
                case AddDomain:
                    // Restricted editions are denied only once the enabled count reaches the
                    // licensed one; e.g. Free with 1 enabled and 2 licensed is still allowed.
                    if ((isFreeVersion || (isStdVersion && !isAddon) || (isStdVersion && isAddon && isLicenseExpired)) && (domainTotalCount >= noOfDomains))
                    {
                        allowed = false;
                    }
                    break;
                case EnableDomain:
                    // Outside Standard with the add-on, at most one domain may be enabled:
                    // Standard without the add-on and 1 enabled gives 1 >= 1, denied; Standard
                    // with the add-on, 2 enabled and 3 licensed passes both tests.
                    if (domainTotalCount >= noOfDomains || (!(isStdVersion && isAddon && !isFreeVersion) && domainTotalCount >= 1))
                    {
                        allowed = false;
                    }
                    break;

            }
        }
        else
        {
            // Trial editions are not limited here.
            switch (functionality)
            {
                case InstantBackup:
                    if(isFreeVersion || (isObjLimitExceeded) || (isLicenseExpired))
                    {
                        allowed = false;
                    }
                    break;
                case Restore:
                case Rollback:
                    if (isFreeVersion || (isObjLimitExceeded) || (isLicenseExpired))
                    {
                        allowed = false;
                    }
                    break;
                case EditBackupSettings:
                    if (isFreeVersion || (isLicenseExpired))
                    {
                        allowed = false;
                    }
                    break;
                case AddDomain:
                case EnableDomain:
                    if ((isFreeVersion) || (isObjLimitExceeded) || (isLicenseExpired))
                    {
                        // Only the first domain is exempt: with none enabled yet, even a
                        // restricted edition may add or enable one.
                        if(domainTotalCount != 0)
                        {
                            allowed = false;
                        }
                    }
                    break;
                case isFreeEdition:
                    // True when the edition is Free or the license has expired; any other edition
                    // with days left gives false.
                    allowed = !(ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal() && !(LicenseUtil.getDaysToExpire() <= 0));
                    break;
            }
        }

        LogWriter.general.info(functionality.name() + ": IsAllowed ? " + allowed);

        return allowed;
    }
}
