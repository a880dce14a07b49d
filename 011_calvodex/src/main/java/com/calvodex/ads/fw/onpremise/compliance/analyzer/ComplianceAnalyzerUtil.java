/*
 * Two static helpers for the compliance analyzer. One decides whether risk-posture redirection
 * should go to an integrated parent product or come from the configured compliance data handler.
 * The other installs the default admin credential when no user credential is set.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceAnalyzerUtil {
	
	private static final Logger LOGGER =  Logger.getLogger(ComplianceAnalyzerUtil.class.getName());
    
	/**
	 * Returns the parent product's name and URL when this product is not the parent, the parent is
	 * integrated and it supports the feature. Otherwise it asks the handler registered under
	 * COMPLIANCE_DATA_HANDLER_IMPL. Returns null when no handler is registered or when any step
	 * throws.
	 */
	public static JSONObject getRiskPostureRedirectionParams(){
		ComplianceDataHandler complianceDatahandler = null;
        try {
            JSONObject redirectionParam = new JSONObject();
    		Long parentProductId = CommonUtil.getParentProductId();
    		if (!CommonUtil.isParentProduct() && parentProductId != null) {
				// optJSONObject yields null when the settings lack the parent's id. The following
				// call then throws, and the method returns null without trying the handler.
				JSONObject parentProductDetails = JumpToHandler
						.getProductSettings(CommonUtil.getParentAppName())
						.optJSONObject(parentProductId.toString());
				// A parent that is not integrated or does not support the feature falls through to
				// the handler lookup.
				if (parentProductDetails.optBoolean("IS_INTEGRATED") && ComplianceHandler.isFeatureSupportedByProduct(parentProductId,true, true)){
					redirectionParam.put("PRODUCT_NAME", parentProductDetails.getString("PRODUCT_NAME"));
					redirectionParam.put("URL", parentProductDetails.getString("URL"));
					return redirectionParam;
				}
    		}
            complianceDatahandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
            if(complianceDatahandler == null){
                return null;
            }
            return complianceDatahandler.getRiskPostureRedirectionParams();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getRiskPostureRedirectionParam : ",e);
            return null;
        }
    }
	
	/**
	 * Sets the default admin credentials when no user credential is set.
	 */
	public static void setUserCredentials(){
		try {
		    if(AuthUtil.getUserCredential() == null){
				ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
				JSONObject adminCredentials = dataProvider.getDefaultAdminCredentials();
		        // Missing ADMIN_USER_NAME, SERVICE_NAME or DOMAIN_NAME entries become empty
		        // strings, and the remaining constructor arguments are null.
		        AuthUtil.setUserCredential(new Credential(TechnicianUtil.getDefaultAdminuserId(), null, null, null, null, adminCredentials.optString("ADMIN_USER_NAME",""), adminCredentials.optString("SERVICE_NAME",""), null, null, null, null, adminCredentials.optString("DOMAIN_NAME","")));    
		    }
		}
		catch (Exception e){
			// Failures are only logged, so callers continue without a credential.
			LOGGER.log(Level.SEVERE, "Exception occurred while setting the user credentials : ", e);
		}
	}
}
