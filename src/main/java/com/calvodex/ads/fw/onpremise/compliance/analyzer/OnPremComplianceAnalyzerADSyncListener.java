/*
 * Extends on-premise AD sync so that compliance analysis can supply its own search string during
 * sync initialization.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.onpremise.adsync.OnPremADSyncListener;

import java.util.ArrayList;

public class OnPremComplianceAnalyzerADSyncListener extends OnPremADSyncListener{


	@Override
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
		// A non-null compliance search string wins. The parent initialize still runs in every
		// case, and its result is used only when this is null.
		String tempString = ComplianceUtil.getSearchString(objectType, searchString,baseDN);
		String parentInitializeString=super.initialize(objectType, isFullSync, searchString, objectAttrib, baseDN);
		return tempString==null?parentInitializeString:tempString;
	}
}
