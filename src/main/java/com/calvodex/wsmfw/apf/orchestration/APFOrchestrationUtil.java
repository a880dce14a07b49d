/*
 * Hands out the criteria service instance supplied by CriteriaAdapter.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.calvodex.ads.fw.criteriabuilder.adapter.CriteriaAdapter;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;

public class APFOrchestrationUtil {

	public static CriteriaService getCriteriaService() {
		return CriteriaAdapter.getCriteriaServiceInstance();
	}

}
