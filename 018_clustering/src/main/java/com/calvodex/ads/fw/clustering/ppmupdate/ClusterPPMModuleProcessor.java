/*
 * Checks, once modules have started, that a secondary node in an enabled cluster runs the same
 * build as the primary, whose build number is read from the cluster param PRODUCT_BUILD_NO. On a
 * mismatch it prints a localized message to the console and throws, so postStartProcess fails and
 * the node does not come up. The other lifecycle hooks do nothing.
 */
package com.calvodex.ads.fw.clustering.ppmupdate;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ClusterPPMModuleProcessor implements ModuleStartStopProcessor
{
    public void initialize() throws Exception
    {
    }

    public void preStartProcess() throws Exception
    {
    }

    public void postStartProcess() throws Exception
    {
        if(ClusterUtil.isClusteringEnabled(false))
        {
            if(!ClusterUtil.isPrimaryNode(false))
            {
                //Cluster-enabled - Secondary
                // Refuse to start when the primary's build number differs from this node's
                String primaryPPMBuildNo = ClusterHandler.getClusterParam(false,"PRODUCT_BUILD_NO");
                // A missing primary build number skips the check; e.g. primary "1234" and local
                // "1240" differ, so startup is aborted.
                if(primaryPPMBuildNo != null && !primaryPPMBuildNo.equals(CommonUtil.getBuildNumber())) {
                    throwException("ads.cluster.ppm.product_version_mismatch");
                }
            }
            else
            {
                //Cluster-enabled - Primary (nothing to do)
            }
        }
        else
        {
            //Cluster not enabled (nothing to do)
        }
    }

    public void stopProcess() throws Exception
    {
    }

    private static void throwException(String errorKey) throws Exception
    {
        ConsoleOut.println("\n[Clustering] " + I18N.getInstance().getBundle().getString(errorKey));
        // The console line uses the default bundle, while the exception text uses the bundle for
        // the locale from I18NUtil.getLocale(null).
        throw new Exception(I18N.getInstance().getBundle(I18NUtil.getLocale((String) null)).getString(errorKey));
    }
}
