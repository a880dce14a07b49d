/*
 * Resolves where the risk-posture view should redirect. A child product whose integrated parent
 * supports the feature gets the parent's PRODUCT_NAME and URL. Otherwise the call goes to the
 * ComplianceDataHandler registered under COMPLIANCE_DATA_HANDLER_IMPL. The method returns null
 * when no handler is registered or when any exception occurs, and the exception is logged.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceAnalyzerUtil {

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerUtil.class.getName());

    public static JSONObject getRiskPostureRedirectionParams()
    {
        ComplianceDataHandler complianceDatahandler = null;
        try
        {
            JSONObject redirectionParam = new JSONObject();
            Long parentProductId = CommonUtil.getParentProductId();
            // The parent redirect applies only when this product is not itself the parent and a
            // parent id is known.
            if (!CommonUtil.isParentProduct() && parentProductId != null)
            {
                JSONObject parentProductDetails = JumpToHandler.getProductSettings(CommonUtil.getParentAppName()).optJSONObject(parentProductId.toString());
                // All three checks must hold. If the parent entry is missing, not integrated or
                // lacks the feature, control falls through to the local handler.
                if(parentProductDetails != null && parentProductDetails.optBoolean("IS_INTEGRATED") && ComplianceHandler.isFeatureSupportedByProduct(parentProductId, true, true))
                {
                    redirectionParam.put("PRODUCT_NAME", parentProductDetails.getString("PRODUCT_NAME"));
                    redirectionParam.put("URL", parentProductDetails.getString("URL"));
                    return redirectionParam;
                }
            }
            // The handler is looked up on each call and not kept.
            complianceDatahandler = (ComplianceDataHandler)ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
            if(complianceDatahandler == null)
            {
                return null;
            }
            return complianceDatahandler.getRiskPostureRedirectionParams();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getRiskPostureRedirectionParam : ", e);
        }
        return null;
    }
}
